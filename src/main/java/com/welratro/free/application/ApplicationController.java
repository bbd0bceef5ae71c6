/*
 * On creation, the application installs a default uncaught-exception handler and then runs
 * initialize. initialize records the start time in private preferences, increments a usage counter
 * and loads properties from a raw resource. When external storage is present, it also creates the
 * home and web-save folders if missing, asks MediaStore whether the home folder's bucket holds
 * images, restores the paid flag from a file in the app's external files directory, and starts
 * UsageMetricsService. Most state sits in static fields, so other code can read the selection
 * list, progress dialog, flags and export or remove choices without an instance.
 * purchaseSuccessful writes the paid flag to the same file that initialize reads at the next
 * start.
 */
package com.welratro.free.application;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.welratro.free.R;
import com.welratro.free.billing.Security;
import com.welratro.free.services.UsageMetricsService;
import com.welratro.free.utils.AndroidUtil;
import com.welratro.free.utils.ExceptionHandler;
import com.welratro.free.utils.UsageMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class ApplicationController extends Application {

    static final String TAG = "ApplicationController";

    public static boolean isImagesAdded() {
        return isImagesAdded;
    }

    public static void setImagesAdded(boolean isImagesAdded) {
        ApplicationController.isImagesAdded = isImagesAdded;
    }

    public static  ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public static void setProgressDialog(ProgressDialog progressDialog) {
        ApplicationController.progressDialog = progressDialog;
    }

    private static ProgressDialog progressDialog;
     /**
      * Set by initialize: true only when the home folder already existed and the MediaStore query
      * returned at least one row.
      */
     private static boolean isImagesAdded;
    public UsageMetrics usageMetrics;

    public static File getPrivateDirectory() {
        return privateDirectory;
    }

    private static File privateDirectory;

    /**
     * The list is created empty on first access, so callers never get null. The same instance is
     * returned until resetSelectedImages or setSelectedImages replaces it, so changes made through
     * the returned list are seen by later callers.
     */
    public static ArrayList<String> getSelectedImages() {
        if (selectedImages == null)
            ApplicationController.resetSelectedImages();

        return selectedImages;
    }

    public static void resetSelectedImages() {
        ApplicationController.selectedImages = new ArrayList<String>();
    }

    public static void setSelectedImages(ArrayList<String> selectedImages) {
        ApplicationController.selectedImages = selectedImages;
    }

    private static ArrayList<String> selectedImages;

    public static String getPreferencesFileName() {
        return preferencesFileName;
    }

    public  static boolean isStorageAvailable(){
        return AndroidUtil.hasStorage(true);
    }

    /**
     * Starts false and becomes true after purchaseSuccessful, or when initialize reads an isPaid
     * value other than "false" from the paid file.
     */
    private static boolean isPaid;

    private static Properties properties;
    private static Properties paidProperties;


    /**
     * These hold in-memory defaults; nothing in this class saves or reloads them, so they return
     * to these values whenever the process starts.
     */
    private static int photoCounter=0;
    private static boolean dismissbox = true;
    private static boolean tutorial = true;
    private static boolean helpreminder = false;

    private static String exportselection = "never";
    private static String removeselection = "ask";

    private static String preferencesFileName = "welraTro";

    public static boolean isPaid() {
        return isPaid;
    }

    public static void setPaid(boolean isPaid) {
        ApplicationController.isPaid = isPaid;
    }

    /**
     * Returns null before initialize has loaded the properties, or when the key is absent.
     */
    public String getProperty(String key){
        String result = null;
        if (properties != null){
            result = properties.getProperty(key);
        }
        return result;
    }


    public int  getPhotoCounter(){return photoCounter;}
    /**
     * Adds rather than replaces: starting from 0, calling this with 3 twice leaves the counter at
     * 6.
     */
    public void addToPhotoCounter(int photoCounter) {ApplicationController.photoCounter += photoCounter;}


    public void setdismissbox(boolean dismissbox){ApplicationController.dismissbox = dismissbox;}
    public boolean getdismissbox(){return dismissbox;}

    public void setHelpReminder(boolean helpreminder){ApplicationController.helpreminder = helpreminder;}
    public boolean getHelpReminder(){return helpreminder;}

    public void setHelpTutorial(boolean tutorial){ApplicationController.tutorial = tutorial;}
    public boolean getHelpTutorial(){return tutorial;}

    public void setExportValue(String exportvalue){ApplicationController.exportselection = exportvalue;}
    public String getExportValue(){return exportselection;}

    public void setRemoveValue(String removevalue){ApplicationController.removeselection = removevalue;}
    public String getRemoveValue(){return removeselection;}


    public void initialize(){
        Log.v(TAG, "Android OS " + Build.VERSION.RELEASE + " API Level " + Build.VERSION.SDK_INT + "\n"
                + "MANUFACTURER" + " : " +  Build.MANUFACTURER + "\n"
                + "MODEL" + " : " +  Build.MODEL + "\n"
                + "BRAND" + " : " +  Build.BRAND + "\n");

        SharedPreferences preferences = getSharedPreferences(getPreferencesFileName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // commit writes synchronously, so startedAt is stored by the time the metrics code below
        // runs.
        long startedAt = System.currentTimeMillis();
        editor.putLong("startedAt", startedAt);
        editor.commit();

        usageMetrics = new UsageMetrics(this);
        usageMetrics.incrementStartedBy(1);

        InputStream is;

        is = getResources().openRawResource(R.raw.welratro);
        // Both Properties objects are recreated on each initialize call; paidProperties must exist
        // before purchaseSuccessful uses it.
        this.properties = new Properties();
        paidProperties = new Properties();

        try {
            this.properties.load(is);
            is.close();
        } catch (IOException e) {
            ExceptionHandler.logException(e);
            e.printStackTrace();
        }

        if (AndroidUtil.hasStorage()) {

            // Each path joins the external storage root with a relative folder name read from the
            // websafe or welratro.home property.
            File webSaveDir = new File(Environment.getExternalStorageDirectory() + "/" + this.properties.getProperty("websafe"));
            File welraTroDir = new File(Environment.getExternalStorageDirectory() + "/" + this.properties.getProperty("welratro.home"));
            privateDirectory = this.getExternalFilesDir(null);

            /**
             * Welratro Home Directory Checks
             * */

            if (welraTroDir.exists()){

                String[] COLS= {
                        MediaStore.Images.Media.DATA };

                // The selection compares only the bucket display name with the home folder's name,
                // so images in a same-named folder elsewhere also match; only DATA is requested
                // because only the row count is used.
                String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = '" + welraTroDir.getName() + "'";

                Cursor imagecursor = MediaStore.Images.Media.query(this.getContentResolver(),
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                COLS,
                                                where,
                                                null);

                // A null cursor and an empty result both count as no images.
                if (imagecursor != null && imagecursor.getCount() > 0){
                   ApplicationController.setImagesAdded(true);
                   Log.v(TAG, "Images in Home Folder (" + imagecursor.getCount() + " Images) Found !");

                }
                else{
                    ApplicationController.setImagesAdded(false);
                    Log.v(TAG, "Images in Home Foler Not Found !");
                }
                if (imagecursor != null) {
                    imagecursor.close();
                }

            }else{

                // A folder created just now cannot hold images yet, so the flag is set to false
                // without a query; mkdir creates only the last path segment.
                welraTroDir.mkdir();
                ApplicationController.setImagesAdded(false);
                Log.v(TAG, "Home Directory Just Created!");
            }



            if(!webSaveDir.exists()){
                    webSaveDir.mkdir();
                    Log.v(TAG, "Web Safe Directory Just Created!");
            }

            /**
             * Restores the paid state saved after a purchase
             * */
            try {
                // With no paid file, FileNotFoundException is caught below and isPaid stays
                // unchanged. Any stored value other than exactly "false" counts as paid: "true"
                // gives true, and "false" or a missing key gives false.
                FileInputStream fis = new FileInputStream(ApplicationController.getPrivateDirectory() + "/welratro.paid");
                paidProperties.load(fis);
                ApplicationController.setPaid(!String.valueOf(paidProperties.getProperty("isPaid", "false")).equals("false"));
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // The metrics service is started only on this branch, that is, only when storage was
            // found.
            startService(new Intent(this, UsageMetricsService.class));

        }else{
            Log.v(TAG, "SD Card isn't Available");
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is installed before initialize runs, so an exception escaping initialize on
        // this thread reaches ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        Log.v(TAG, "Starting Welratro Application.....");

        this.initialize();
    }

    /**
     * Requires initialize to have created paidProperties and set privateDirectory. The flag is set
     * in memory first, so the current run counts as paid even if writing fails. It then saves
     * isPaid=true to welratro.paid for the next start. The purchase argument is not read.
     */
    public static void purchaseSuccessful(Security.VerifiedPurchase vp){

        ApplicationController.setPaid(true);
        try {
            paidProperties.setProperty("isPaid", "true");

            FileOutputStream outputStream = new FileOutputStream(ApplicationController.getPrivateDirectory() + "/welratro.paid");
            paidProperties.save(outputStream,"Updated after purchase");
            outputStream.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
