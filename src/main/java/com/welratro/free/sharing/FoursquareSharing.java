/*
 * Posts the selected image paths to Foursquare on a plain background thread and drives a progress
 * dialog through a Handler. startUpload shows the dialog and calls upload, whose thread loops over
 * the list from imageIndex. For each file it posts the image, counts the success in usage metrics,
 * and messages progressHandler whether or not the post threw. progressHandler turns imageIndex
 * into a percentage and finishes the activity at 100. imageIndex is written by the worker thread
 * and read by the handler.
 */
package com.welratro.free.sharing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.apis.foursquare.FoursquareAPI;
import com.welratro.free.utils.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FoursquareSharing {

	final static String TAG = "FoursquareSharing";

	private final SharedPreferences preferences;

	private final static String SHARED_FOURSQUARE = "sharedFoursquare";

	private ArrayList<String> selectedImagesUrls;

	private Activity activity;

	private ProgressDialog progressDialog;	

	/**
	 * Built in the constructor, so its messages are handled on the looper of the thread that
	 * creates this object, which is where the dialog is updated.
	 */
	private final Handler progressHandler;

	private int imageIndex ;

	private final FoursquareAPI foursquareApi;

	public FoursquareSharing(Activity activity, ArrayList<String> selectedImagesUrls){		

		this.selectedImagesUrls = selectedImagesUrls;

		this.activity = activity;		

		this.preferences = this.activity.getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);			

		this.foursquareApi = new FoursquareAPI(this.activity);

		this.progressDialog = new ProgressDialog(this.activity);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setCancelable(false);

		this.progressHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {

				// For example 3 of 5 images gives 60; at 100 the dialog is dismissed and the
				// activity finishes instead of the message being updated.
				int percentCompleted = (int)(((double)(imageIndex))/FoursquareSharing.this.selectedImagesUrls.size() * 100);

				if(percentCompleted < 100)
					progressDialog.setMessage("Uploaded" + "  " + (imageIndex) + " / " + selectedImagesUrls.size());
				else{

					progressDialog.dismiss();

					FoursquareSharing.this.activity.finish();
				}

				progressDialog.setProgress(percentCompleted);				
			}						
		};
	}

	public void authorize() {		
		
		this.foursquareApi.authorize();
	}

	
	/**
	 * Logs the file size in MB (3145728 bytes gives 3.0) and sets the "Uploading" message for the
	 * current index, then posts the photos from there on a background thread, messaging
	 * progressHandler after each. An empty list throws on the get call.
	 */
	private void upload(final String comments){

		InputStream fis = null ;
		
		String imageURL = this.selectedImagesUrls.get(this.imageIndex);

		try{

			File imageFile = new File(imageURL);							

			Log.v(TAG,"File Size = " + ((double)imageFile.length()/(double)(1024 * 1024)) + " MB" );									

		}catch (Exception exception) {

			exception.printStackTrace();

		}
		finally{

			if(fis != null){

				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}			

		progressDialog.setMessage("Uploading " + (this.imageIndex + 1) + "/" + this.selectedImagesUrls.size());											

		new Thread(new Runnable() {

			public void run() {

				// Failed posts are only logged, and the loop moves on; the index advances in both
				// cases, so each file is tried once.
				while (imageIndex < selectedImagesUrls.size()) {

					try {
						foursquareApi.postImage(new File(selectedImagesUrls.get(imageIndex)), comments);

						((ApplicationController) activity.getApplication()).usageMetrics.incrementSharedOnFourSquareBy(1);

					} catch (Exception e) {

						ExceptionHandler.logException(e);
					}

					imageIndex++;

					progressHandler.sendMessage(progressHandler.obtainMessage());
				}
			}
		}).start();
	}

	public String getAccessToken() {
		
		return this.foursquareApi.getToken();
	}

	/**
	 * Upload starts from imageIndex, which is 0 for a new object, since this method does not reset
	 * it.
	 */
	public void startUpload(String caption) {		
		
		progressDialog.setMessage("Preparing upload...");				

		progressDialog.show();

		progressDialog.setProgress(0);				

		upload(caption);							
	}
	
	public boolean hasAccessToken(){
		
		return this.foursquareApi.hasToken();
	}
}
