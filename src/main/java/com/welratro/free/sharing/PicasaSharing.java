/*
 * Uploads selected image files to a Picasa Web Albums account through the GData PicasawebService,
 * logging in with an email and password kept in shared preferences. authorize shows a login dialog
 * only when a stored value is missing, and showPicasaLogin saves the typed values, logs in on a
 * new thread and reports the result to the caller's Handler. startUpload resets the batch counters
 * and runs ImageUploader, whose background step logs in, finds or creates a fixed-title album
 * through addAlbum, then posts images one at a time. albumid must be set before images are posted,
 * and imageIndex and failedImageCount are shared across these steps.
 */
package com.welratro.free.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.data.photos.UserFeed;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.AndroidUtil;
import com.welratro.free.utils.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PicasaSharing implements SharingIntf{

	static final String TAG = "PicasaSharing";
	
	private final Activity activity;
	/**
	 * Paths of the image files to upload, in upload order; imageIndex walks through them.
	 */
	private final ArrayList<String> selectedImagesUrls;
	/**
	 * Login email and password; "N/A" is the default read back when a key is absent, and authorize
	 * treats it as missing.
	 */
	private String username;
	private String password;
	/**
	 * Replaced in showPicasaLogin and startUpload, and used by addAlbum, createAlbum and upload in
	 * the background task.
	 */
	private PicasawebService picasawebService;
	/**
	 * Id of the target album, set by addAlbum or createAlbum; once set, addAlbum skips the lookup
	 * for later batches of this instance.
	 */
	private String albumid;
	/**
	 * Position of the next image to post; each attempt, good or failed, advances it by one.
	 */
	private int imageIndex = 0;
	String errorMessage;
	/**
	 * Images whose post threw; startUpload zeroes it and onPostExecute reports it when above zero.
	 */
	int failedImageCount;
	private final SharedPreferences preferences;
	private final ApplicationController applicationController;
	
	/**
	 * Reads any stored credentials once; authorize reads them again before deciding whether to ask
	 * for a login.
	 */
	public PicasaSharing(Activity activity, ArrayList<String> albumImages) {
		selectedImagesUrls = albumImages;
		this.activity = activity;
		applicationController = (ApplicationController)activity.getApplication();		
		preferences = this.activity.getSharedPreferences(ApplicationController.getPreferencesFileName(), Context.MODE_PRIVATE);
		username = preferences.getString("picasaemail", "N/A");
		password = preferences.getString("picasapass", "N/A");		
	}

	/**
	 * Asks for an email and password and logs in off the UI thread. The handler gets a message
	 * with no data on success, or one whose bundle holds the failure text under "error" when the
	 * login is refused.
	 */
	public void showPicasaLogin(final Handler handler){
		final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.picasa_login_dialog, null);
		new AlertDialog.Builder(activity).setIcon(R.drawable.picasa_icon).setTitle(R.string.alert_picasa_title).setView(textEntryView)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				EditText username_edit = (EditText)textEntryView.findViewById(R.id.username_edit);
				EditText password_edit = (EditText)textEntryView.findViewById(R.id.password_edit);
				
			    // The typed values are stored before the login is tried, so a refused login must
			    // remove them again below.
			    SharedPreferences.Editor editor = preferences.edit();			    
			    editor.putString("picasaemail", username_edit.getText().toString());
			    editor.putString("picasapass", password_edit.getText().toString());
			    editor.commit();

			    username = username_edit.getText().toString();
			    password = password_edit.getText().toString();
			    
			    
			    // setUserCredentials contacts the server, so it runs on its own thread rather than
			    // in the click callback.
			    Thread t = new Thread(new Runnable(){

					@Override
					public void run() {
					   try{
						   // Replaces any earlier service object, built from the application's
						   // login protocol and domain properties.
						   picasawebService = new PicasawebService("Welratro Photo Privacy Editor Photos", applicationController.getProperty("picasa.login.protocol"), applicationController.getProperty("picasa.login.domain"));
						   picasawebService.setUserCredentials(username, password);
						   Log.i(TAG, "Login success");
						   dialog.dismiss();
						   handler.sendMessage(handler.obtainMessage());
					   }
					   catch(AuthenticationException e){
						   ExceptionHandler.logException(e);
						   Log.d(TAG, e.getMessage());
						   // Removing both keys makes the next authorize call see the "N/A"
						   // defaults and show this dialog again.
						   SharedPreferences.Editor editor = preferences.edit();
						   editor.remove("picasaemail");			
						   editor.remove("picasapass");
						   editor.commit();
						   dialog.dismiss();
						   // The "error" key is how the handler tells a refused login from the
						   // empty success message.
						   Bundle messageBundle = new Bundle();
						   messageBundle.putString("error", e.getMessage());
						   Message message = handler.obtainMessage();
						   message.setData(messageBundle);
						   handler.sendMessage(message);
					   }										   																		
					}
			    });
			    t.start();				
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel sends no message to the handler and leaves stored credentials as they
				// were.
				dialog.dismiss();	
			}
		})
		.create().show();
	}
	
	/**
	 * Looks up the fixed-title album in the user's feed, or creates it, and keeps its id in
	 * albumid; nothing happens once albumid is set.
	 */
	public void addAlbum(String comments){	
		if(albumid == null){
			URL feedUrl = null;
			UserFeed myUserFeed = null;		
			try{
				feedUrl = new URL(applicationController.getProperty("picasa.user.feed.url"));
				// Any failure here, such as a bad feed URL property or a network error, leaves
				// myUserFeed null and leads to the alert below.
				myUserFeed = picasawebService.getFeed(feedUrl, UserFeed.class);
			}catch(Exception e){
				ExceptionHandler.logException(e);
			}
	
			if(myUserFeed != null){
				// The first entry whose plain-text title matches exactly wins; later albums with
				// the same title are ignored.
				for(@SuppressWarnings("rawtypes") GphotoEntry myAlbum : myUserFeed.getEntries()){			
					if(myAlbum.getTitle().getPlainText().equals("Welratro Photo Privacy Editor Photos")){
						albumid = myAlbum.getId();
						return;
					}
				}	
				// Reached only when no entry matched; the album is inserted into the same user
				// feed URL.
				createAlbum(feedUrl);
			}
			else{
				// addAlbum runs in the upload task, so the alert is built and shown on the UI thread.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						AndroidUtil.createAlertDialog(activity, "Unable to get user feed, please check your internet connection.").show();
					}
				});
			}
		}
		
	}
	
	/**
	 * Inserts a new album with the fixed title and description. On an IOException or
	 * ServiceException the error is only logged and albumid stays null.
	 */
	private void createAlbum(URL feedUrl){
		AlbumEntry myAlbum = new AlbumEntry();
		myAlbum.setTitle(new PlainTextConstruct("Welratro Photo Privacy Editor Photos"));
		myAlbum.setDescription(new PlainTextConstruct("Welratro Photo Privacy Editor Photos"));
		AlbumEntry insertedEntry;
		try {
			insertedEntry = picasawebService.insert(feedUrl, myAlbum);
			albumid = insertedEntry.getId();
		} catch (IOException e) {
			ExceptionHandler.logException(e);
		} catch (ServiceException e) {
			ExceptionHandler.logException(e);
		}
	}
	
	@Override
	public void startUpload(String comments) {		
		// A null or empty comment gets a fixed default text, which becomes each photo's
		// description.
		if(comments == null || comments.length() == 0){
			comments = "Share by Welratro Photo Privacy Editor.";
		}
		// Upload state is kept at class level so failures can be reported once the batch ends.
		imageIndex = 0;
		errorMessage = "";
		failedImageCount = 0;
		// Credentials are read straight from preferences into locals that shadow the fields.
		SharedPreferences preferences = activity.getSharedPreferences(ApplicationController.getPreferencesFileName(), Context.MODE_PRIVATE);
		String username = preferences.getString("picasaemail", "N/A");
		String password = preferences.getString("picasapass", "N/A");
		// The service is rebuilt for each batch; the login on it happens in doInBackground.
		picasawebService = new PicasawebService("Welratro Photo Privacy Editor Photos", applicationController.getProperty("picasa.login.protocol"), applicationController.getProperty("picasa.login.domain"));
		// Order matters: doInBackground reads comment, email and password as params 0, 1 and 2.
		new ImageUploader().execute(comments, username, password);
	}
	
	private class ImageUploader extends AsyncTask <String, Integer, Void>{
		ProgressDialog progressDialog;	
		
	    /**
	     * Posts the image at imageIndex, then calls itself for the next one, so recursion depth
	     * equals the image count. Success and failure both advance imageIndex by exactly one, so
	     * the recursion stops once it reaches the list size; an empty list posts nothing.
	     */
	    public void upload(String comments){
	    	if(imageIndex < selectedImagesUrls.size()){
				try {
					URL albumPostUrl = null;
					try{
						// albumid is the album entry's URL; replacing every "entry" with "feed"
						// turns it into the album feed URL that photos are posted to.
						albumPostUrl = new URL(albumid.replace("entry", "feed"));
					}catch(MalformedURLException e){
						ExceptionHandler.logException(e);
					}
					PhotoEntry myPhoto = new PhotoEntry();
					myPhoto.setTitle(new PlainTextConstruct("Welratro Photo Privacy Editor Photos"));
					myPhoto.setCommentsEnabled(true);	
					myPhoto.setDescription(new PlainTextConstruct(comments));
					myPhoto.setClient("Welratro Photo Privacy Editor Photos");					
					MediaFileSource myMedia = null;
					
					try{
						// Every path is sent with the image/jpeg type, whatever its extension.
						myMedia = new MediaFileSource(new File(selectedImagesUrls.get(imageIndex)), "image/jpeg");
					}catch(Exception e){
						ExceptionHandler.logException(e);
					}
				    myPhoto.setMediaSource(myMedia);
					PhotoEntry returnedPhoto = picasawebService.insert(albumPostUrl, myPhoto);
					// The share counter is bumped only after the insert returns without throwing.
					applicationController.usageMetrics.incrementSharedOnPicasaBy(1);
					Log.i(TAG, returnedPhoto.getId());
					if(imageIndex < selectedImagesUrls.size()){
						// Upload next item
						imageIndex = imageIndex + 1;
						// Hands the count of finished images to onProgressUpdate on the UI thread.
						publishProgress(imageIndex);
						upload(comments);
					}
					else{
						Log.v(TAG, "Upload Completed");
					}
							   
				} catch (Exception e) {
					// Any failure for this image, from building the URL to the insert, is counted
					// and the batch moves on; errorMessage keeps only the last message.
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
				alert.setTitle("Picasa");
				alert.setMessage(failedImageCount + " images were failed to upload.");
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
			int percentCompleted = (int)(((double)values[0]/(double)selectedImagesUrls.size()) * 100);		    
			progressDialog.setMessage("Uploaded  " + values[0] + " / " + selectedImagesUrls.size());
			progressDialog.setProgress(percentCompleted);						
		}

		@Override
		protected Void doInBackground(String... params) {
			// The login reaches the server, so it runs here and not on the UI thread. A refused
			// login counts every image as failed, which onPostExecute reports.
			try{
				picasawebService.setUserCredentials(params[1], params[2]);
			}
			catch(AuthenticationException e){
				ExceptionHandler.logException(e);
				failedImageCount = selectedImagesUrls.size();
				return null;
			}
			addAlbum(params[0]);
			upload(params[0]);
			return null;
		}
		
	}

	@Override
	public String getAccessToken() {
		return null;
	}

	@Override
	public void signOut() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("picasaemail");			
		editor.remove("picasapass");
		editor.commit();		
	}

	@Override
	public void setAccessToken(String accessToken) {		
	}

	@Override
	public void authorize(Handler handler) {
		// Read again: a sign-out or a refused login may have removed them since the constructor.
		username = preferences.getString("picasaemail", "N/A");
		password = preferences.getString("picasapass", "N/A");
		// Either value missing is enough to ask for a new login.
		if(username.equals("N/A") || password.equals("N/A")){
			showPicasaLogin(handler);
		}
		else{
			Toast.makeText(activity, "You are already logged in.", Toast.LENGTH_SHORT).show();			
		}
	}
	
}
