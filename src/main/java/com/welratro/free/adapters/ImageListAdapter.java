/*
 * Builds list rows that show the same icon resource beside the string at each position of the
 * list. That list is also handed to ArrayAdapter as its backing data.
 */
package com.welratro.free.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welratro.free.R;

import java.util.ArrayList;

public class ImageListAdapter extends ArrayAdapter {

    private final int iconId;
    private Context context;
    private ArrayList <String> list;

    static final String TAG = "ImageListAdapter";

    public ImageListAdapter(Context context, ArrayList<String> list , int iconId) {
        super(context, R.layout.images_list_item, list);

        this.context = context;
        this.list = list;
        this.iconId = iconId;
    }

    /**
     * A new row is inflated on every call and convertView is not reused; list.get throws
     * IndexOutOfBoundsException when position is past the end of the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

        view = inflater.inflate(R.layout.images_list_item, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageResource(iconId);

        TextView textView = (TextView) view.findViewById(R.id.text);

        Log.v(TAG, "for position " + position + " value is " + list.get(position));
        textView.setText(list.get(position));


        return view;
    }
}
