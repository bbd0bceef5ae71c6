/*
 * Uploads the selected image paths to Flickr inside an AsyncTask, one file after another, and
 * counts failures. startUpload fills in a default caption when none is given and runs
 * ImageUploader. Its doInBackground calls upload, which sends the image at imageIndex, advances
 * the index through publishProgress and calls itself for the next one whether or not the send
 * threw. onPostExecute closes the progress dialog, shows the failure count if it is above zero,
 * then clears the selected images and finishes the activity. Authorization, token and sign-out
 * calls go straight to FlickrAPI.
 */
package com.welratro.free.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.apis.flickr.FlickrAPI;
import com.welratro.free.utils.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;

public class FlickrSharing implements SharingIntf {
	
	
	
	final static String TAG = "FlickrSharing";
	
	private final ArrayList<String> selectedImagesUrls;
	
	private final Activity activity;
	
	private final FlickrAPI flickrApi;
	
	private final ApplicationController applicationController ;
	
	public FlickrSharing(final Activity activity, final ArrayList<String> selectedImagesUrls){
		
		this.selectedImagesUrls = selectedImagesUrls;
		
		this.activity = activity;
		
		this.applicationController = (ApplicationController) activity.getApplication();
		
		this.flickrApi = new FlickrAPI(this.activity);
	}
	
	
	public void authorize(final Handler handler) {
		
		this.flickrApi.authorize(handler);
	}


	

	public String getAccessToken() {
		
		return this.flickrApi.getToken();
	}

	/**
	 * Has no effect; getAccessToken reads the token from flickrApi instead.
	 */
	public void setAccessToken(String accessToken) {
		
		
	}

	public void startUpload(String caption) {		
		
		if(caption == null || caption.length() == 0){
			
			caption = "Share by Welratro photo privacy editor.";
			
		}
		
		new ImageUploader().execute(caption);								
	}
	
	public boolean hasAccessToken(){
		
		return this.flickrApi.hasAccessToken();
	}
	
	/**
	 * Each new task starts with imageIndex and failedImageCount at 0; the values it publishes are
	 * the number of images handled so far, failed ones included.
	 */
	private class ImageUploader extends AsyncTask <String, Integer, Void>{

		ProgressDialog progressDialog ;
		
		int imageIndex ;
		
		int failedImageCount;		
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			this.progressDialog = new ProgressDialog(activity);
			
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			this.progressDialog.setCancelable(false);
			
			this.progressDialog.setMessage("Uploading " + 1 + "/" + selectedImagesUrls.size());
			
			this.progressDialog.show();
			
			this.progressDialog.setProgress(0);			
		}
		
		@Override
		protected void onProgressUpdate(Integer... indices) {
			
			super.onProgressUpdate(indices);
			
			// For example 1 of 4 images gives 25 and 4 of 4 gives 100.
			int percentCompleted = (int)(((double)(indices[0]))/selectedImagesUrls.size() * 100);
			
			this.progressDialog.setMessage("Uploaded" + "  " + indices[0] + " / " + selectedImagesUrls.size());
			
			this.progressDialog.setProgress(percentCompleted);
		}
		
		@Override
		protected void onPostExecute(Void voidResult) {
			
			super.onPostExecute(voidResult);
			
			this.progressDialog.dismiss();
			
			// With failures the activity is finished only when Ok is pressed; with none it is
			// finished at once.
			if(this.failedImageCount > 0){

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);							
				
				builder.setTitle("Flickr");
				builder.setMessage(this.failedImageCount +  " images were failed to upload.");
				builder.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										
										ApplicationController.resetSelectedImages();
										
										activity.finish();
									}
								}).show();								
			}
			else{
				
				ApplicationController.resetSelectedImages();
				
				activity.finish();
			}
						
		}
		
		@Override
		protected Void doInBackground(String... arg) {								
			
			upload(arg[0]);
			
			return null;
		}
		
		/**
		 * Recurses once per image, so the call depth equals the number of images, and the chain
		 * ends when imageIndex reaches the list size.
		 */
		private void upload(final String caption){
			
			if (this.imageIndex < selectedImagesUrls.size()) {

				String imageURL = selectedImagesUrls.get(this.imageIndex);
				
				final File imageFile = new File(imageURL);							
				
				// Integer division by 1024 truncates: 2500000 bytes logs as 2441 kbs.
				Log.v(TAG,"File Size = " + imageFile.length()/(1024) + " kbs" );								
				
				try {
					
					flickrApi.uploadImage(imageFile,caption);	
					
					applicationController.usageMetrics.incrementSharedOnFlickrBy(1);
					
					if(this.imageIndex < selectedImagesUrls.size() ){
						
						publishProgress(++this.imageIndex);
						
						upload(caption);
					}
					else{						
						
						Log.v(TAG,"Upload Completed");
						
					}
				
				} catch (Exception e) {
					
					// A failed image is logged and counted, and the index still advances, so one
					// bad file does not stop the rest.
					ExceptionHandler.logException(e);
					
					synchronized (this) {
						this.failedImageCount++;
					}																													
					
					publishProgress(++this.imageIndex);
					
					this.upload(caption);
				}					
			}
		}
	}

	public void signOut() {
		
		this.flickrApi.signOut();
	}	
}
