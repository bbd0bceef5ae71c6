/*
 * Posts the selected image files to Twitter through TwitterAPI, to which authorization, token
 * access and sign-out are delegated. startUpload resets the batch counters and starts
 * ImageUploader, which posts images one at a time in the background and shows progress. At the end
 * it reports any failures, then clears the selection and closes the activity. imageIndex and
 * failedImageCount are shared between startUpload and the task.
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
import com.welratro.free.sharing.apis.twitter.TwitterAPI;
import com.welratro.free.utils.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;

public class TwitterSharing implements SharingIntf {

	static final String TAG = "TwitterSharing";
	
	private final Activity activity;
	private final ArrayList<String> selectedImagesUrls;
	private final TwitterAPI twitterApi;	
	/**
	 * Next image to post; each attempt advances it by one.
	 */
	private int imageIndex;	
	String errorMessage;
	int failedImageCount;
	ApplicationController applicationController;
	
	public TwitterSharing(Activity activity, ArrayList<String> selectedImagesUrls) {
		this.selectedImagesUrls = selectedImagesUrls;
		this.activity = activity;
		applicationController = (ApplicationController)activity.getApplication();
		twitterApi = new TwitterAPI(activity);
	}
	
	@Override
	public void authorize(Handler handler) {				
		twitterApi.authorize(handler);
	}

	@Override
	public String getAccessToken() {
		// Returns the token string, or an empty string when TwitterAPI holds no token.
		return (twitterApi.getAccessToken() != null) ? twitterApi.getAccessToken().getToken() : "";
	}

	@Override
	public void setAccessToken(String accessToken) {
	}

	@Override
	public void signOut() {
		twitterApi.signOut();
	}

	@Override
	public void startUpload(String comments) {
	   
		// Null or empty comments fall back to a fixed text, used as the post text for every image.
		if(comments == null || comments.length() == 0){
			comments = "Share by Welratro photo privacy editor.";
		}
		
		imageIndex = 0;
		errorMessage = "";
		failedImageCount = 0;
		new ImageUploader().execute(comments);		
	}

	public boolean hasAccessToken() {
		return twitterApi.hasAccessToken();
	}
	
	
	private class ImageUploader extends AsyncTask <String, Integer, Void>{
		
		ProgressDialog progressDialog;	
		
	    /**
	     * Posts the image at imageIndex and recurses for the next; success and failure both
	     * advance the index by one, so the recursion ends at the list size, and an empty list
	     * posts nothing.
	     */
	    private void upload(String comments){
	    	if(imageIndex < selectedImagesUrls.size()){
		    	String imageURL = selectedImagesUrls.get(imageIndex);				
				File imageFile = new File(imageURL);				
		    	// Logs the size in whole KB: a 2500-byte file shows as 2.
		    	Log.v(TAG, "File Size = " + (imageFile.length()/1024) + " kbs");	    	
				try {					
					twitterApi.postImage(imageFile, comments);
					// A share is counted only after postImage returns without throwing.
					applicationController.usageMetrics.incrementSharedOnTwitterBy(1);
					Log.v(TAG, "uploaded " + imageIndex);
					if(imageIndex < selectedImagesUrls.size()){
						imageIndex = imageIndex + 1;
						publishProgress(imageIndex);
						upload(comments);
					}
					else{
						Log.v(TAG, "Upload Completed");
					}
				} catch (Exception e) {
					// A failed post is counted and the batch goes on; onPostExecute shows the
					// count.
					ExceptionHandler.logException(e);
					errorMessage = e.getMessage();
					synchronized (this) {
						failedImageCount++;
					}
					imageIndex = imageIndex + 1;
					publishProgress(imageIndex);
					upload(comments);
				}
	    	}
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
	        progressDialog.setMessage("Uploading 1/" + selectedImagesUrls.size());
			progressDialog.show();
			progressDialog.setProgress(0);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			
			if(failedImageCount > 0){
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("Twitter");
				alert.setMessage(failedImageCount + " images were failed to upload, might be you have reached your twitter limit. For more information please visit: http://support.twitter.com/forums/10711/entries/15364");
				alert.setCancelable(false);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						ApplicationController.resetSelectedImages();
						activity.finish();
					}
				});
				alert.show();			
			}
			else{
				ApplicationController.resetSelectedImages();
				activity.finish();				
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The percentage is truncated: 1 of 3 gives 33.
			int percentCompleted = (int)(((double)values[0]/(double)selectedImagesUrls.size()) * 100);		    
			progressDialog.setMessage("Uploaded  " + values[0] + " / " + selectedImagesUrls.size());
			progressDialog.setProgress(percentCompleted);						
		}

		@Override
		protected Void doInBackground(String... params) {
			upload(params[0]);
			return null;
		}
		
	}
	
}
