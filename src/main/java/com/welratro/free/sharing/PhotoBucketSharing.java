/*
 * Credentials move through three stages. authorize collects them in a dialog, signs in on a plain
 * Thread and saves the resulting token string. startUpload resets the failure count and starts
 * ImageUploader, which rebuilds the User from that string through getUser and uploads each
 * selected file in turn with one service. The uploader reports progress after every file. When it
 * finishes, it shows how many files failed, clears the selection and closes the activity.
 */
package com.welratro.free.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bellazo.api.service.DirectLoginStrategy;
import com.bellazo.api.service.PhotobucketService;
import com.bellazo.api.service.UploadMediaStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.utils.ExceptionHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * Signs in to Photobucket with user name and password (direct login) and uploads the selected
 * images to the user's root album on an AsyncTask background thread. The sign-in is kept in
 * the preference pb_fullToken as "oauth_token=..&oauth_token_secret=..&username=..&subdomain=..".
 */
public class PhotoBucketSharing implements SharingIntf {

	static final String TAG = "PhotoBucketSharing";

	private final Activity activity;
	private final ArrayList<String> selectedImagesUrls;
	private final SharedPreferences preferences;
	private final ApplicationController applicationController;
	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * startUpload resets this, and the background loop adds one for each image whose upload
	 * throws. onPostExecute reads it, and AsyncTask runs that only after doInBackground returns.
	 */
	int failedImageCount;

	public PhotoBucketSharing(Activity activity, ArrayList<String> selectedImagesUrls) {
		this.selectedImagesUrls = selectedImagesUrls;
		this.activity = activity;
		applicationController = (ApplicationController)activity.getApplication();
		preferences = this.activity.getSharedPreferences(ApplicationController.getPreferencesFileName(), Context.MODE_PRIVATE);
		// Both values are passed to every PhotobucketService created here, for login and for
		// uploads alike.
		consumerKey = applicationController.getProperty("photobucket.consumer.key");
		consumerSecret = applicationController.getProperty("photobucket.consumer.secret");
	}

	/**
	 * Asks for user name and password; Ok signs in on a background thread, stores pb_fullToken
	 * and messages the handler. A failed sign-in is shown as a toast and the handler is not
	 * messaged.
	 */
	@Override
	public void authorize(final Handler handler) {
		final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.picasa_login_dialog, null);
		new AlertDialog.Builder(activity).setIcon(R.drawable.photobucket_icon).setTitle("Photobucket").setView(textEntryView)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText username_edit = (EditText)textEntryView.findViewById(R.id.username_edit);
				EditText password_edit = (EditText)textEntryView.findViewById(R.id.password_edit);

				final User user = new User();
				user.setUsername(username_edit.getText().toString());
				user.setPassword(password_edit.getText().toString());

				// The login runs on its own thread so the UI thread is not blocked while the
				// service executes. The failure toast is posted back with runOnUiThread.
				Thread t = new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							// The login strategy fills the token, secret and subdomain into this
							// same User object, and the lines below read them back from it.
							new PhotobucketService(consumerKey, consumerSecret).execute(new DirectLoginStrategy(user));
							Log.i(TAG, "Login success");
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("pb_fullToken", "oauth_token=" + user.getOauthToken()
									+ "&oauth_token_secret=" + user.getOauthTokenSecret()
									+ "&username=" + user.getUsername()
									+ "&subdomain=" + user.getSubdomain());
							editor.commit();
							// The handler is messaged only after commit, so a receiver that calls
							// getAccessToken already sees the new sign-in.
							handler.sendMessage(handler.obtainMessage());
						}
						catch(final APIException e){
							ExceptionHandler.logException(e);
							Log.d(TAG, "Login failed: " + e.getMessage());
							activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				t.start();
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create().show();
	}

	/**
	 * Returns the stored pb_fullToken, or "" when signed out.
	 */
	@Override
	public String getAccessToken() {
		return preferences.getString("pb_fullToken", "");
	}

	@Override
	public void setAccessToken(String accessToken) {
		// Stores the string as given. getUser later parses it, expecting the same key=value pairs
		// joined by "&".
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pb_fullToken", accessToken);
		editor.commit();
	}

	@Override
	public void signOut() {
		SharedPreferences.Editor editor = preferences.edit();
		// After removal, getAccessToken returns "", and getUser then yields a User whose fields
		// are all empty.
		editor.remove("pb_fullToken");
		editor.commit();
	}

	@Override
	public void startUpload(String comments) {
		// This default text becomes both the title and the description of every uploaded image.
		if(comments == null || comments.length() == 0){
			comments = "Share by Welratro photo privacy editor.";
		}
		// Reset before the task starts, so a second upload from the same object counts only its
		// own failures.
		failedImageCount = 0;
		new ImageUploader().execute(comments);
	}

	/**
	 * Rebuilds the signed-in user from pb_fullToken; missing fields stay empty.
	 */
	private User getUser() {
		User user = new User();
		// For "oauth_token=t1&oauth_token_secret=s1&username=demo&subdomain=api1", the split gives
		// four pairs, one per field. When signed out, "".split("&") gives one empty pair, which
		// has no "=" and is skipped.
		for(String pair : getAccessToken().split("&")){
			// Each pair is split at its first "=", so a value may itself contain "=". Keys not
			// listed below are ignored.
			int index = pair.indexOf("=");
			if(index < 0){
				continue;
			}
			String key = pair.substring(0, index);
			String value = pair.substring(index + 1);
			if(key.equals("oauth_token")){
				user.setOauthToken(value);
			}
			else if(key.equals("oauth_token_secret")){
				user.setOauthTokenSecret(value);
			}
			else if(key.equals("username")){
				user.setUsername(value);
			}
			else if(key.equals("subdomain")){
				user.setSubdomain(value);
			}
		}
		return user;
	}

	private class ImageUploader extends AsyncTask <String, Integer, Void>{

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			// Shows "Uploading 1/N" with zero progress before the first file is sent. Later
			// messages come from onProgressUpdate.
			progressDialog.setMessage("Uploading 1/" + selectedImagesUrls.size());
			progressDialog.show();
			progressDialog.setProgress(0);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Both branches reset the selected images and finish the activity. With failures, this
			// happens only after Ok is tapped on the alert.
			if(failedImageCount > 0){
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("Photobucket");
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
			// The division is done in doubles so the fraction is not truncated to zero. Example:
			// after 2 of 5 images, 2/5 × 100 gives 40. With no images the loop never publishes, so
			// this never divides by zero.
			int percentCompleted = (int)(((double)values[0]/(double)selectedImagesUrls.size()) * 100);
			progressDialog.setMessage("Uploaded  " + values[0] + " / " + selectedImagesUrls.size());
			progressDialog.setProgress(percentCompleted);
		}

		@Override
		protected Void doInBackground(String... params) {
			String comments = params[0];
			// The user is rebuilt once from the stored token. Every image then goes to the root
			// album "/" through the same service object.
			User user = getUser();
			Album rootAlbum = new Album();
			rootAlbum.setPath("/");
			PhotobucketService service = new PhotobucketService(consumerKey, consumerSecret);

			for(int imageIndex = 0; imageIndex < selectedImagesUrls.size(); imageIndex++){
				// Each entry of selectedImagesUrls is treated as a local file path.
				File imageFile = new File(selectedImagesUrls.get(imageIndex));
				Log.v(TAG, "File Size = " + (imageFile.length()/1024) + " kbs");
				try {
					UploadMediaStrategy uploadStrategy = new UploadMediaStrategy(user, rootAlbum, imageFile);
					uploadStrategy.setTitle(comments);
					uploadStrategy.setDescription(comments);
					// Any exception thrown by the upload, including an upload error parsed from
					// the reply, lands in the catch below. That image is counted as failed, and
					// the loop goes on to the next one.
					service.execute(uploadStrategy);
					// The metric grows only when execute returns without throwing.
					applicationController.usageMetrics.incrementSharedOnPhotoBucketBy(1);
					Log.v(TAG, "uploaded " + imageIndex + " as " + uploadStrategy.getMedia().getUrl());
				} catch (Exception e) {
					ExceptionHandler.logException(e);
					synchronized (this) {
						failedImageCount++;
					}
				}
				// Called after every image, whether it failed or not, with a count that starts at
				// 1. The last call therefore reports N of N.
				publishProgress(imageIndex + 1);
			}
			Log.v(TAG, "Upload Completed");
			return null;
		}

	}

}
