/*
 * Feeds a GridView with thumbnail cells, each showing the bitmap that imageManager fetches for
 * that position. A cell also shows a "modified" marker when the image's MetaData reports a change,
 * and a tick when the image's data string is in the selection list given to the constructor. The
 * cell count is fixed when the adapter is built, and getItem and getItemId return placeholders, so
 * the grid works only by position.
 */
package com.welratro.free.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.ExceptionHandler;
import com.welratro.free.utils.ImageManager;
import com.welratro.free.utils.MetaData;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    private final Context context;

    private final ArrayList<String> selectedImages;
    /**
     * getCount returns this value unchanged, so imageManager must be able to supply bitmaps and
     * data for every position from 0 to count - 1.
     */
    private final int count;
    private final ImageManager imageManager;

    static final String TAG = "ImageGridAdapter";

    GridView imagegrid;
    private SharedPreferences preferences = null;

    public ImageGridAdapter(Context context, ImageManager imageManager, ArrayList<String> selectedImages, int count) {
        this.selectedImages = selectedImages;
        this.count = count;
        this.context = context;
        this.imageManager = imageManager;

        preferences = context.getSharedPreferences(ApplicationController.getPreferencesFileName(), Context.MODE_PRIVATE);

    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    public View getView(int position, View convertView, ViewGroup parent){
        View gridView ;
        ImageView imageView ;
        ImageView overlayView ;
        ImageView overlayWelraTro ;

        // A null convertView means there is no recycled cell, so a new one is inflated and sized
        // to 92 by 92 pixels, since AbsListView.LayoutParams take pixels; a recycled cell keeps
        // that size, so only its child views are looked up again.
        if (convertView == null) {
            Log.v(TAG, "creating grid cell for position: " + position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.images_grid_item, null);

            imageView = (ImageView)gridView.findViewById(R.id.image);
            overlayView = (ImageView)gridView.findViewById(R.id.overlay_tick);
            overlayWelraTro = (ImageView)gridView.findViewById(R.id.overlay_welratro);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gridView.setLayoutParams(new AbsListView.LayoutParams(92, 92));


        } else {
            gridView = convertView;
            imageView = (ImageView) gridView.findViewById(R.id.image);
            overlayView = (ImageView)gridView.findViewById(R.id.overlay_tick);
            overlayWelraTro = (ImageView)gridView.findViewById(R.id.overlay_welratro);
        }

        // The bitmap is set on every call, including for recycled cells, so a reused cell never
        // keeps the image of its previous position.
        imageView.setImageBitmap(imageManager.fetchBitmap(position));

        /**
         * Reads the existing metadata to show the modified marker
         * */
        try {
            // If building the MetaData or reading isModified throws, the exception is only logged,
            // and the marker keeps whatever visibility the recycled cell last had.
            MetaData meta = new MetaData(this.imageManager.getImageData(position));

            if (meta.isModified()) {
                overlayWelraTro.setVisibility(View.VISIBLE);
            } else {
                overlayWelraTro.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }

        // contains compares with equals, so the tick shows when the list holds a string equal to
        // this position's image data; both branches set visibility because a recycled cell may
        // still show the tick of another image.
        if (selectedImages.contains(this.imageManager.getImageData(position)))
            overlayView.setVisibility(View.VISIBLE);
        else
            overlayView.setVisibility(View.GONE);

        return gridView;
    }
}
