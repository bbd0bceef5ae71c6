/*
 * Shows a grid of the images in one media bucket, lets the user tick images to select them, and
 * then copies the selected images into a home folder under external storage. The copy is either
 * plain, or made after the personal EXIF data has been stripped and a watermark added. The
 * selection is one list of path strings that is pushed to ApplicationController whenever it
 * changes, and the metadata thread reads it back from there. Copying runs on worker threads that
 * send per-image counts to a Handler driving a progress dialog. When a batch ends, a one-shot
 * receiver waits for the media scanner to finish and then opens Home.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.adapters.ImageGridAdapter;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.AndroidUtil;
import com.welratro.free.utils.ExceptionHandler;
import com.welratro.free.utils.ImageManager;
import com.welratro.free.utils.ImageProcessor;
import com.welratro.free.utils.MediaScannerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class SelectPhotos extends Activity
{
    static final String TAG = "SelectPhotos";
    /**
     * Created in initImageGrid, shown by addPhotos or editMetaData, and dismissed either by the
     * scanner-finished receiver or by showFailure.
     */
    ProgressDialog progressDialog;
    /**
     * Both values come from the launching intent's extras and go unchanged to ImageManager and
     * ImageGridAdapter.
     */
    private String bucketId;
    private int count;
    /**
     * Shown in place of the add button while no image is ticked.
     */
    Button addbtndisable;
    private View viewLayout;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    ApplicationController applicationController;
    /**
     * Written by EditMetaDataThread for each image it processes; holds the path currently being
     * handled.
     */
    String imageURL;
    SharedPreferences preferences;
    Context context;

     /**
      * When true, initImageGrid reuses the selection stored in ApplicationController instead of
      * starting with an empty list.
      */
     private static boolean isSelected=false;
     protected void onRestart()
     {
         super.onRestart();
         // The grid is rebuilt on each restart, so the selection is reloaded or cleared according
         // to isSelected.
         initImageGrid();
     }

    protected void onSaveInstanceState (Bundle savedInstanceState )
    {
        super.onSaveInstanceState(savedInstanceState);
        // Pushes the current list to ApplicationController so it outlives this activity instance.
        saveSelection();
    }
    /**
     * Called at the end of both worker threads, just before they send the MEDIA_MOUNTED broadcast.
     * Registering first means the scanner-finished signal that follows cannot be missed. Each call
     * registers a fresh receiver.
     */
    public void registerBroadcastReceiver() {



        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    Log.v(TAG, "Scan Finished");
                    // The receiver removes itself on the first finished scan, so a later scan
                    // cannot send the user to Home a second time.
                    unregisterReceiver(this);
                    ApplicationController.resetSelectedImages();
                    // Goes on three seconds later, queued on the main thread instead of blocking it
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();

                            SharedPreferences.Editor editor = preferences.edit();
                            // Records the size of this activity's own list, which was read before
                            // the controller's copy was reset.
                            editor.putInt("selectedImages", selectedImages.size());
                            editor.commit();
                            startActivity(new Intent(getApplicationContext(), Home.class));
                            System.gc();
                        }
                    }, 3000);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner-finished intents carry a file: data URI. An IntentFilter with no data scheme
        // only matches intents without data, so leaving this out would stop the receiver from
        // firing.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);

    }

    ArrayList<String> selectedImages;
    GridView imagegrid;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_grid);
        context=this;
        // The same preferences file is read again by EditMetaDataThread through
        // context.getSharedPreferences, so the watermark setting and the remove option live side
        // by side.
        preferences= getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        bucketId = (String) extras.get("bucketId");
        // The extras must contain both keys. A missing "count" fails when the null Integer is
        // unboxed.
        count =  (Integer) extras.get("count");
        Log.v(TAG, "Directory Clicked = " + bucketId);

        // Paid installs hide the ad view. Free installs ask the AdView in the same slot for a new
        // ad.
        if(applicationController.isPaid())
         {
            View freeAd = findViewById(R.id.grid_ad);
            freeAd.setVisibility(View.GONE);
         }
        else
        {
           AdView mamedia = (AdView) findViewById(R.id.grid_ad);
           mamedia.requestFreshAd();
        }
        initImageGrid();
    }

    // Open the feedback screen
    private void infoMenuClicked()
    {
       // The selection is pushed to the controller before the next screen starts.
       saveSelection();
        Intent intent = new Intent(this, FeedBack.class);
        startActivity(intent);
    }

    // A failed add stops the batch: the progress dialog goes and the user is told
    private void showFailure(final Exception e)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                AndroidUtil.showToastMessage(context, "Adding photos failed: " + e.getMessage());
            }
        });
    }

    // Store the current selection in the application controller
    private void saveSelection()
    {
        // Worker code reads the selection through ApplicationController.getSelectedImages(), so
        // every change to the list is published here.
        ApplicationController.setSelectedImages(selectedImages);
    }

    // Open the settings screen
    private void settingsMenuClicked()
    {
        saveSelection();
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    /**
     * The stored "removePhotosOption" picks the path. "always" goes to editMetaData and "ask"
     * shows the dialog. Any other value, such as "never", goes straight to addPhotos. For example,
     * a stored "never" makes the first test true and the second false, so a plain copy starts and
     * no dialog appears.
     */
    private void addBtnClicked(View v)
    {

        ApplicationController applicationController =(ApplicationController)getApplicationContext();
        // The photo counter grows by the selection size as soon as the button is pressed, before
        // the user chooses a path and before any file is copied.
        applicationController.addToPhotoCounter(selectedImages.size());

       // A stored "always" removes the personal data without asking; any other stored option
       // goes straight to a plain copy. Only "ask" shows the dialog.
       if(!preferences.getString("removePhotosOption", "ask").equals("ask"))
       {
            if(preferences.getString("removePhotosOption", "ask").equals("always"))
                editMetaData();
            else
                addPhotos();
       }
        Log.i("edit data----------","kk"+applicationController.getdismissbox());
        // Remove Personal Data Alert Dialog
        if(preferences.getString("removePhotosOption", "ask").equals("ask"))
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog layout is inflated with viewLayout as its root view.
            View layout = inflater.inflate(R.layout.remove_personal_data, (ViewGroup) viewLayout);
            TextView title = (TextView)layout.findViewById(R.id.dialogTitle);
            title.setText(R.string.removedata);

            // When ticked, the user's answer is saved as the stored option, so the dialog is
            // skipped on later adds.
            final CheckBox ask = (CheckBox)layout.findViewById(R.id.checkBox);
            ask.setText(R.string.askfuture);

            // No Button : User will just copy the images to the Welratro directory
            Button no = (Button)layout.findViewById(R.id.no);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                 if(ask.isChecked())
                  {
                     SharedPreferences.Editor editor = preferences.edit();
                     // Storing "never" sends later presses of the add button through the
                     // plain-copy branch.
                     editor.putString("removePhotosOption", "never");
                     editor.commit();
                     Log.i("Cjecking ", preferences.getString("removePhotosOption", "no value in removePhotosOption"));
                  }

                    addPhotos();

                }
            });

            // Yes Button : User will remove the personal meta data from the selected photos
            Button yes = (Button)layout.findViewById(R.id.yes);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(ask.isChecked())
                    {

                        SharedPreferences.Editor editor = preferences.edit();
                        // Storing "always" sends later presses of the add button straight to
                        // editMetaData.
                        editor.putString("removePhotosOption", "always");
                        editor.commit();
                    }

                      editMetaData();
                }
            });


            builder = new AlertDialog.Builder(context);
            builder.setView(layout);
            alertDialog = builder.create();
            alertDialog.show();
        }

    }
    private void cancelBtnClicked(View v){

        finish();
    }

    /**
     * Rebuilds the screen state in order. It picks the selection list, wires the header and
     * buttons, attaches the adapter and the tap listener, and prepares the progress dialog. The
     * dialog must exist before either add path runs.
     */
    private void initImageGrid()
    {

        applicationController =(ApplicationController)getApplicationContext();
        if(isSelected)
             selectedImages = ApplicationController.getSelectedImages();
         else
          selectedImages = new ArrayList<String>();
        saveSelection();
        imagegrid = (GridView) findViewById(R.id.gridview);
        final TextView selectPhotos = (TextView) findViewById(R.id.photogrid_title);
        LinearLayout gridHeader = (LinearLayout)findViewById(R.id.gridHeader);
        Button add_photo = (Button)findViewById(R.id.add_photo);
        add_photo.setVisibility(View.GONE);
        Button buy = (Button)findViewById(R.id.buy);
        buy.setVisibility(View.GONE);
        gridHeader.setBackgroundResource(R.drawable.header_background);
        selectPhotos.setText(R.string.select_photos);
        // The title shows the selection count behind leading spaces, for example "Select Photos
        // (0)" on a fresh grid.
        selectPhotos.setText("                "+selectPhotos.getText()+" ("+selectedImages.size()+")");
        addbtndisable=(Button)findViewById(R.id.addBtnDisable);
        final Button addBtn = (Button) findViewById(R.id.addBtn);
        // The add button starts disabled and is enabled by the first tap that selects an image.
        addBtn.setEnabled(false);
        addBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                addBtnClicked(v);
            }
        });
        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelBtnClicked(v);
            }
        });

        final ImageManager imageManager = new ImageManager(bucketId, null, getContentResolver());
        // The adapter receives the same list object that the tap listener changes, together with
        // the image count from the intent.
        imagegrid.setAdapter(new ImageGridAdapter( this, imageManager, selectedImages, count));
        imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parent, View gridCell, int position, long id)
            {
                ImageView overlay = (ImageView)gridCell.findViewById( R.id.overlay_tick );
                // Reaches the title by climbing three parents from the tapped cell, so this lookup
                // depends on how deeply the grid is nested in the layout.
                TextView gridtitle=(TextView)((View) gridCell.getParent().getParent().getParent()).findViewById(R.id.photogrid_title);
                // Each tap toggles one entry. A present path is removed and its tick hidden, and
                // an absent one is added and its tick shown. The contains check keeps duplicates
                // out of the list.
                if( selectedImages.contains( imageManager.getImageData( position ) ) )
                {
                    overlay.setVisibility( View.GONE );
                    selectedImages.remove( imageManager.getImageData( position ) ); // deselect

                }
                else
                {
                    overlay.setVisibility( View.VISIBLE );
                    selectedImages.add( imageManager.getImageData( position ) ); // select

                }
                saveSelection();
                gridtitle.setText(R.string.select_photos);
                gridtitle.setText("                 "+gridtitle.getText()+" ("+selectedImages.size()+")");
                // With zero images selected, the disabled placeholder replaces the add button. The
                // first selection swaps them back and enables the button.
                if(selectedImages.size()<1)
                {
                    addBtn.setVisibility(View.GONE);
                    addbtndisable.setVisibility(View.VISIBLE);
                }else
                {
                    addBtn.setVisibility(View.VISIBLE);
                    addbtndisable.setVisibility(View.GONE);
                    addBtn.setEnabled(true);
                }

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the user cannot dismiss the bar while a worker thread is still
        // copying.
        progressDialog.setCancelable(false);

    }



     /**
      * The Handler is created here on the UI thread, so AddThread's messages update the dialog on
      * that thread.
      */
     public void addPhotos(){

         progressDialog.setMessage("Adding Photos");
         progressDialog.show();
         progressDialog.setProgress(0);
         Handler handler = new Handler(){
             @Override
             public void handleMessage(Message msg) {
                 int processed = msg.getData().getInt("processed");
                 // Converts the processed count into a percentage of the whole selection. For
                 // example, 3 of 4 gives 0.75 × 100 = 75 and the message "Adding Photos 3 / 4",
                 // while 4 of 4 gives 100 and the plain message. Files AddThread skips send no
                 // message, so the bar can stop below 100.
                 int percentCompleted = (int) (((double) processed / selectedImages.size()) * 100);
                 if(percentCompleted < 100){
                     progressDialog.setMessage("Adding Photos " + processed + " / " + selectedImages.size());
                 }else{
                     progressDialog.setMessage("Adding Photos");
                 }
                 progressDialog.setProgress(percentCompleted);
             }
         };
        AddThread addThread = new AddThread(handler);
        addThread.start();
    }

    private void editMetaData(){

            progressDialog.setMessage("Editing...");
            progressDialog.show();
            progressDialog.setProgress(0);

            Handler handler =  new Handler(){
                // This field shadows the activity's list and is read from ApplicationController
                // once, when the Handler is created.
                ArrayList<String> selectedImages = ApplicationController.getSelectedImages();

                @Override
                public void handleMessage(Message msg) {
                    int processed = msg.getData().getInt("processed");
                    Log.v(TAG, "Handling Message .... " + processed);
                    int percentCompleted = (int) (((double) processed / selectedImages.size()) * 100);
                    // Compares counts instead of the percentage. The last image, processed ==
                    // size, switches the message to "Adding Photos".
                    if(processed < selectedImages.size()){
                        progressDialog.setMessage("Editing  " + processed + " / " + selectedImages.size());
                    }else{
                        progressDialog.setMessage("Adding Photos ");
                    }
                    progressDialog.setProgress( percentCompleted );
                    // One processed-metric increment is made for each progress message, which is
                    // once per image that reached the end of the loop.
                    applicationController.usageMetrics.incrementProcessedBy(1);
                }
            };
            EditMetaDataThread metadataThread = new EditMetaDataThread(handler);
            metadataThread.start();
    }


    /**
     * For each selected path in turn, the thread strips the EXIF data in place and updates the
     * removal metrics. It then makes a watermarked copy unless the install is paid with
     * watermarking turned off. Finally it copies the result into the home folder and reports
     * progress. After the loop it triggers a media rescan. Any exception ends the whole batch
     * through showFailure.
     */
    private class EditMetaDataThread extends Thread{
        private final Handler handler;

        EditMetaDataThread(Handler h) {
            handler = h;
        }

        @Override
        public void run() {

            ArrayList<String> selectedImages = ApplicationController.getSelectedImages();
            int processed = 0;
            Log.v(TAG, "Starting EditMetaDataThread for " + selectedImages.size() + " Images...");
            try
            {
               for (String url : selectedImages)
               {

                 imageURL = url;
                 File image=null;
                 image = new File(imageURL);
                 File image2 = new File(imageURL);
                 Log.v(TAG, "image url =  " + imageURL);
                 Log.v(TAG, "image url =  " + image2.getAbsolutePath());


                 // editMetaDataFromFile rewrites the original file, so the source image itself
                 // loses its EXIF, not only the copy.
                 if (!editMetaDataFromFile(image))
                     throw new IOException("Could not remove the personal data of " + image.getName());
                  applicationController.usageMetrics.incrementRemovedDateBy(1);
                  applicationController.usageMetrics.incrementRemovedGPSBy(1);
                  applicationController.usageMetrics.incrementRemovedHiddenBy(1);

                   Boolean bmSharedPref=true;
                 if(bmSharedPref)
                 {
                    File watermarked = null;
                    SharedPreferences settings = context.getSharedPreferences(ApplicationController.getPreferencesFileName(), 0);
                    // The watermark preference defaults to true. Only a paid install with it
                    // switched off copies the stripped original unchanged.
                    if(applicationController.isPaid()&& !settings.getBoolean("watermark",true))
                         watermarked = new File(imageURL);
                    else
                    {
                        IImageMetadata metadata = null;
                        TiffOutputSet outputSet = null;
                        TiffImageMetadata exif = null;

                        JpegImageMetadata jpegMetadata=null;
                        try
                        {
                            // Metadata is read again after stripping. A read failure is only
                            // logged and leaves metadata null, which leads to the watermark
                            // branch.
                            metadata = Sanselan.getMetadata(image2);
                            Log.v(TAG,"No Exception ");
                        }
                        catch (ImageReadException e)
                        {
                            Log.v(TAG,"Exception 1");
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Log.v(TAG,"Exception 2");
                        }
                        if(metadata instanceof JpegImageMetadata){
                            jpegMetadata = (JpegImageMetadata) metadata;
                        }

                            // The image is watermarked when it has no metadata, or the
                            // custom-rendered tag is missing or equals "1". Any other value is
                            // copied as is, without a second watermark.
                            if(jpegMetadata == null || (jpegMetadata.findEXIFValue(ExifTagConstants. EXIF_TAG_CUSTOM_RENDERED)==null) || (jpegMetadata.findEXIFValue(ExifTagConstants. EXIF_TAG_CUSTOM_RENDERED).getStringValue().equals("1")))
                            {
                                // The watermark drawable is decoded for every image that gets
                                // watermarked.
                                Bitmap imageWatermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
                                Log.v(TAG, "Going to watermark " + image2.getAbsolutePath());
                                Bitmap waterMarkedBitmap = ImageProcessor.watermarkBitmap(image2, imageWatermark);

                                // A null result hits the continue below. That image is neither
                                // copied nor counted, and no progress message is sent for it.
                                if(waterMarkedBitmap!=null) {
                                    File tmpDir =  new File(image2.getParent() + "/.tmp/");
                                    //creating dir .tmp
                                    if(!tmpDir.exists()) {
                                        tmpDir.mkdirs();
                                    }
                                    // The watermarked JPEG goes into a .tmp folder beside the
                                    // original under the same name, so the original file is not
                                    // overwritten with the watermark.
                                    watermarked = new File(image2.getParent() + "/.tmp/", image2.getName());
                                    watermarked.createNewFile();
                                    Log.v(TAG, "watermarked " + watermarked.getAbsolutePath());
                                    FileOutputStream out = new FileOutputStream(watermarked);

                                    Log.v(TAG, "Writing Image to File");
                                    // The image is re-encoded at quality 90. The bitmap is
                                    // recycled after writing to free its pixels before the next
                                    // image.
                                    waterMarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    waterMarkedBitmap.recycle();
                                    out.close();
                                    System.gc();
                                    Log.v(TAG, "Wrote Image to File");
                                    if (jpegMetadata != null) {
                                        // Uses the EXIF data read before watermarking, because
                                        // compressing the bitmap writes a JPEG without it.
                                        exif = jpegMetadata.getExif();
                                    }
                                    if (exif != null) {

                                        try {
                                            outputSet = exif.getOutputSet();
                                        } catch (ImageWriteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (outputSet != null) {
                                        TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();

                                        // Either path leaves exactly one ASCII "2" in the
                                        // custom-rendered tag. Under the test above, a file
                                        // carrying "2" is copied without being watermarked again.
                                        if (outputSet.findField(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED) == null) {

                                            TiffOutputField welratroField = new TiffOutputField(ExifTagConstants. EXIF_TAG_CUSTOM_RENDERED, TiffFieldTypeConstants.FIELD_TYPE_ASCII, "2".length(), "2".getBytes());
                                            exifDirectory.add(welratroField);

                                        } else {

                                            outputSet.removeField(ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED);
                                            TiffOutputField welratroField = new TiffOutputField(ExifTagConstants. EXIF_TAG_CUSTOM_RENDERED, TiffFieldTypeConstants.FIELD_TYPE_ASCII, "2".length(), "2".getBytes());
                                            exifDirectory.add(welratroField);
                                        }
                                    // The lossless rewrite goes to a timestamped sibling file,
                                    // which then replaces the watermarked file under its own name.
                                    // If no output set could be built, the watermarked file keeps
                                    // no EXIF at all.
                                    File tempFile = new File(watermarked.getParent() + "/" + System.currentTimeMillis() + "-" + watermarked.getName());
                                    FileOutputStream out2 = new FileOutputStream(tempFile);
                                    new ExifRewriter().updateExifMetadataLossless(watermarked, out2, outputSet);
                                    out2.close();
                                    watermarked.delete();
                                    tempFile.renameTo(new File(watermarked.getAbsolutePath()));
                                    Log.v(TAG, "Copied Meta Data");
                                    }
                                }
                                else
                                    continue;
                            }else
                                watermarked = new File(imageURL);
                    }
                   // The copy keeps the file's own name inside the home folder. That name comes
                   // from the property "welratro.home" under external storage.
                   File fileCopy = new File(Environment.getExternalStorageDirectory() + "/" + applicationController.getProperty("welratro.home"), watermarked.getName());
                   InputStream oInStream = new FileInputStream(watermarked);
                   OutputStream oOutStream = new FileOutputStream(fileCopy);
                   // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                   byte[] oBytes = new byte[1024];
                   BufferedInputStream oBuffInputStream = new BufferedInputStream(oInStream);
                   while (true)
                   {
                           int nLength = oBuffInputStream.read(oBytes);
                           if (nLength <= 0)
                              break;
                           oOutStream.write(oBytes, 0, nLength);
                   }
                   oInStream.close();
                   oOutStream.close();
                 }

                 // Progress is reported only after an image has been fully copied.
                 processed++;
                 Message msg = handler.obtainMessage();
                 Bundle b = new Bundle();
                 b.putInt("processed", processed);
                 msg.setData(b);
                 handler.sendMessage(msg);
              }
                // The receiver is registered before the broadcast, so the scanner's finish is
                // caught and leads to Home.
                registerBroadcastReceiver();
                // Announces the external storage root as mounted so the media scanner picks up the
                // new files.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));

           }catch (Exception e){
                // An exception stops the remaining images. Files already stripped or copied stay
                // as they are.
                ExceptionHandler.logException(e);
                e.printStackTrace();
                showFailure(e);
           }

        }
        // False when the rewrite failed and the file still holds the EXIF that was read
        public boolean editMetaDataFromFile(File file)
        {
            OutputStream os = null;
            File dst = null;
            File src = file;
            IImageMetadata metadata = null;
            // Starts as an empty set, so a JPEG without EXIF is still rewritten with no EXIF data.
            TiffOutputSet outputSet = new TiffOutputSet();
            TiffImageMetadata exif = null;

            JpegImageMetadata jpegMetadata=null;
            try
            {
                metadata = Sanselan.getMetadata(file);
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(metadata instanceof JpegImageMetadata){
                jpegMetadata = (JpegImageMetadata) metadata;
            }

            if (jpegMetadata != null) {
                exif = jpegMetadata.getExif();
            }
            if (exif != null) {
                try {
                    outputSet = exif.getOutputSet();
                }
                catch (ImageWriteException e) {
                    e.printStackTrace();
                }
            }

            if ( outputSet != null ) {
                TagInfo tagInfo[] = TiffConstants.ALL_TAGS;
                try {
                    Log.v("SelectPhotos", "Removing All Meta Data");
                    for ( int i = 0; i < tagInfo.length; i++ ) {
                        if (outputSet.findField ( tagInfo[i]) != null) {
                            outputSet.removeField( tagInfo[i] );
                            Log.v("SelectPhotos", "Removed " + tagInfo[i].name);
                        }
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }

            try
            {
                // The temporary file sits in the same folder, so the rename stays on the same
                // volume.
                dst = new File(src.getParent() + "/" + System.currentTimeMillis() + "-" + src.getName());
                os = new BufferedOutputStream(new FileOutputStream(dst));
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            try {
                new ExifRewriter().updateExifMetadataLossless(src, os, outputSet);
                String n=src.getAbsolutePath();
                // The source is deleted only after the rewrite returned without an exception. Its
                // path is taken before the delete so the new file can be moved onto it.
                src.delete();
                dst.renameTo(new File(n));
                return true;
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (ImageWriteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                System.gc();
            }
            return exif == null;
        }
    }

     /**
      * Copies each selected file into the home folder unless a file with that name is already
      * there. Each new copy is counted, handed to the media scanner as image/jpeg, and reported to
      * the Handler. After the loop it triggers the same rescan and scanner-finished receiver as
      * the metadata path.
      */
     private class AddThread extends Thread
     {

        private final Handler handler;

        public AddThread(Handler h) {
            handler = h;
            // This handler is installed for every thread in the process, not only this one.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        }
         @Override
         public void run() {

             ApplicationController applicationController = (ApplicationController) getApplicationContext();
             try{
                int processed = 0;
                 // Iterates the activity's own list rather than the copy held by
                 // ApplicationController.
                 for (String url : selectedImages)
                 {
                    Log.v(TAG, "Copying Image " + url);
                    File srcFile = new File( url );
                    File destFile = new File( Environment.getExternalStorageDirectory() + "/" + applicationController.getProperty("welratro.home"), srcFile.getName() );
                    // An existing destination file is skipped completely: nothing is copied, no
                    // metric is added and no progress is sent, so processed only counts real
                    // copies.
                    if(!destFile.exists())
                    {
                        InputStream oInStream = new FileInputStream( srcFile );
                        OutputStream oOutStream = new FileOutputStream( destFile );
                        byte[] oBytes = new byte[ 1024 ];
                        BufferedInputStream oBuffInputStream = new BufferedInputStream( oInStream );
                        while (true)
                        {
                            int nLength = oBuffInputStream.read( oBytes );
                            if (nLength <= 0)
                                break;
                            oOutStream.write(oBytes, 0, nLength);
                        }
                        oInStream.close();
                        oOutStream.close();
                        applicationController.usageMetrics.incrementAddedBy( 1 );
                        processed++;

                        MediaScannerWrapper mediaScanner = new MediaScannerWrapper(getApplicationContext(), destFile.getAbsolutePath(), "image/jpeg");
                        mediaScanner.scan();

                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putInt("processed", processed);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                 }
                 registerBroadcastReceiver();
                 sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));

             }catch (Exception e)
             {
                ExceptionHandler.logException(e);
                // Only the exception is logged here. showFailure dismisses the dialog and shows
                // its message.
                showFailure(e);
             }
        }
     }

    /**
     * Builds a path in the file's folder from the base name, an optional zero-padded index and the
     * file's extension. For example, "/a/b.jpg" with base "img", idx 3 and max 12 pads 3 to two
     * digits and gives "/a/img_03.jpg". With max 1 it gives "/a/img.jpg". If the candidate exists,
     * the method calls itself with the whole candidate path as the base name. A file name without
     * a dot makes the substring call throw.
     */
    private static String getFileName( File file, String baseName, int idx, int max )
    {
        String fileName = baseName;
        if( max > 1 )
            fileName += "_" + padNumber( idx, (max + "").length() );

        String extension = file.getName().substring( file.getName().lastIndexOf( "." ), file.getName().length() );
        fileName = file.getParent() + "/" + fileName + extension;

        File newFile = new File( fileName );
        if( newFile.exists() )
        {
            fileName = getFileName( file, fileName, idx, max );
        }
        return fileName;
    }

    /**
     * Left-pads the decimal number with zeros up to the given length. For example, 7 with length 3
     * becomes "007", while 123 with length 2 stays "123".
     */
    private static String padNumber(int number, int length) {
        String result = number + "";
        int numPadding = length - result.length();

        if (numPadding > 0) {
            for (int i = 0; i < numPadding; i++) {
                result = "0" + result;
            }
        }
        return result;
    }
}
