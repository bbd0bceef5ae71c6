/*
 * Uploads a list of local image paths to Facebook one at a time behind a horizontal progress
 * dialog, after an authorization step that stores the access token and user name in shared
 * preferences. authorize opens the login flow through the Facebook object, and AuthorizeListener
 * saves the result and can message a caller's handler. startUpload resets imageIndex and calls
 * upload, which sends one asynchronous photos.upload request for the image at imageIndex.
 * UploadListener.onComplete then advances imageIndex, messages progressHandler and calls upload
 * again until the list is used up. imageIndex is shared by the request callbacks and
 * progressHandler, which reads it to compute progress.
 */
package com.welratro.free.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.welratro.free.application.ApplicationController;
import com.welratro.free.facebook.api.AsyncFacebookRunner;
import com.welratro.free.facebook.api.Facebook;
import com.welratro.free.facebook.api.FacebookDialogError;
import com.welratro.free.facebook.api.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class FacebookSharing implements SharingIntf {
	
	ProgressDialog authenticationDialog;	

	ProgressDialog progressDialog;	
	
	String caption = "";
	
	/**
	 * Created in the constructor, so it handles messages on the looper of the thread that builds
	 * this object. It reads imageIndex when each message is handled; the message itself carries no
	 * data.
	 */
	final Handler progressHandler;
	
	/**
	 * Index of the next image to send, which is also the number of images uploaded so far;
	 * progressHandler reads it as that count.
	 */
	private int imageIndex ;
	
	/**
	 * Caller's handler from authorize(Handler), messaged once authorization succeeds; it stays
	 * null when authorize() is used.
	 */
	private Handler handler = null;
	
	final static String TAG = "FacebookSharing";

	final SharedPreferences preferences;
	
	private final AsyncFacebookRunner mAsyncRunner;
	
	private final Facebook facebook;
	
	private final ArrayList<String> selectedImagesUrls;
	
	private final Activity activity;
	
	ApplicationController applicationController;
	
	public FacebookSharing(Activity activity, ArrayList<String> selectedImagesUrls){						
				
		this.selectedImagesUrls = selectedImagesUrls;
		
		this.activity = activity;		
		
		this.preferences = this.activity.getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);		
		
		this.applicationController = (ApplicationController) activity.getApplication();
		
		this.facebook = new Facebook(applicationController.getProperty("facebook.application.id"));
		
		this.mAsyncRunner = new AsyncFacebookRunner(facebook);
		
		this.progressDialog = new ProgressDialog(this.activity);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setCancelable(false);
		
		this.progressHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				// Double division keeps fractions before scaling: 2 of 3 images gives 2.0 / 3 *
				// 100 = 66.66, truncated to 66, and only imageIndex equal to the list size gives
				// exactly 100.
				int percentCompleted = (int)(((double)(imageIndex))/selectedImagesUrls.size() * 100);
				
				progressDialog.setMessage("Uploaded" + "  " + (imageIndex) + " / " + selectedImagesUrls.size());
				
				progressDialog.setProgress(percentCompleted);				
				
				// Reaching 100 percent closes the dialog and finishes the hosting activity.
				if(percentCompleted == 100){
					
					progressDialog.dismiss();
					
					FacebookSharing.this.activity.finish();
				}
			}						
		};
	}	
	
	public void authorize() {
		authorize(null);
	}
	
	/**
	 * Runs a blocking "me" request and cuts the name out of the response text by searching for
	 * characters instead of parsing JSON. For ..."name":"Ann Lee","first... the first cut starts
	 * at "name":, indexOf(":") + 2 skips the colon and opening quote, and indexOf(",") - 1 drops
	 * the closing quote, giving Ann Lee. If the key is not found after position 0, the whole
	 * response is returned; if the request throws, the result is the empty string.
	 */
	public String getUserName() {
		String userName = "";
		try {
			
			userName = this.facebook.request("me");
			
			if(userName.indexOf("\"name\":") >  0){
				
				userName = userName.substring(userName.indexOf("\"name\":"));
				userName = userName.substring(userName.indexOf(":") + 2, userName.indexOf(",") - 1);
				Log.v(TAG,"Facebook UserName = " + userName);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return userName;
	}

	/**
	 * Stores the handler for AuthorizeListener, shows a progress dialog and starts authorization.
	 * The dialog is dismissed as soon as facebook.authorize returns, and each listener callback
	 * dismisses it too if the field is set.
	 */
	public void authorize(Handler handler) {
		
		this.handler = handler;
		
		this.authenticationDialog = ProgressDialog.show(this.activity, "", "Authenticating. Please wait...", true);
		
		this.facebook.authorize(this.activity, new AuthorizeListener());
		
		this.authenticationDialog.dismiss();
	}
	
	public String getAccessToken() {
		return this.facebook.getAccessToken();
	}
	
	public void setAccessToken(String accessToken) {
		this.facebook.setAccessToken(accessToken);
	}
	
	/**
	 * Every callback dismisses authenticationDialog; only onComplete saves the token and user name
	 * and notifies the handler.
	 */
	class AuthorizeListener implements
	Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			Log.v(TAG,"Logged In Successfully!");
			Log.v(TAG,"Access Token received");

			SharedPreferences preferences = activity.getSharedPreferences(ApplicationController.getPreferencesFileName(),Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// The user name is fetched with the new token before the commit, so both keys are
			// written in the same commit.
			final String userName = getUserName();
			Log.v(TAG,"Facebook Username = " + userName);
			editor.putString("facebook_access_token", facebook.getAccessToken());            
			editor.putString("facebook_user_name", userName);

			editor.commit();

			setAccessToken(facebook.getAccessToken());

			Toast toast = Toast.makeText(activity, "Authentication sucessful", Toast.LENGTH_SHORT);
			toast.show();

			if (authenticationDialog != null) {
				authenticationDialog.dismiss();
			}

			if(handler != null){

				Log.v(TAG,"Sending message to Handler");
				
				// Empty message: the receiver learns only that authorization finished.
				Message message = handler.obtainMessage();
				handler.sendMessage(message);
			}

		}

		@Override
		public void onCancel() {
			if (authenticationDialog != null) {
				authenticationDialog.dismiss();
			}
		}

		@Override
		public void onError(FacebookDialogError e) {
			if (authenticationDialog != null) {
				authenticationDialog.dismiss();
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
			if (authenticationDialog != null) {
				authenticationDialog.dismiss();
			}
		}
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}	
	
	public void signOut() {
		try {
			
			this.facebook.logout(this.activity);
			
		}
		
		catch (MalformedURLException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}				
	}
	
	
	/**
	 * The caption sent with each photo comes from the caption field set by setCaption, not from
	 * comments. imageIndex is reset so each call starts at the first image; an empty list throws
	 * in upload on get(0).
	 */
	public void startUpload(final String comments) {
		
		if(comments == null || comments.length() == 0){						
			
		}
		
		this.progressDialog.setMessage("Preparing upload...");
		
		this.progressDialog.show();
		
		this.progressDialog.setProgress(0);
		
		this.imageIndex = 0 ;
		
		this.upload();							
	}
	
	/**
	 * Builds a photos.upload request for the image at imageIndex with the current token and
	 * caption, and sends it asynchronously to a new UploadListener. The "Uploading 1/n" text is
	 * set only for the first image; later text comes from progressHandler.
	 */
	private void upload() {
		
		if(this.imageIndex == 0){
			
			this.progressDialog.setMessage("Uploading " + (this.imageIndex + 1) + "/" + this.selectedImagesUrls.size());				
		}			
		
		final Bundle params = new Bundle();
		
		params.putString("method", "photos.upload");
		
		params.putString("access_token", this.facebook.getAccessToken());
		
		params.putString("caption", getCaption());
		
		params.putSerializable("file_path", this.selectedImagesUrls.get(this.imageIndex));
		
		Log.v(TAG,"Requesting upload.....");
		
		this.mAsyncRunner.request(null,params,"POST", new UploadListener());			
	}	
	
	/** Uploads the next image after each completed one and reports failures. */
	private class UploadListener  implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String response) {

			// The increment comes before the message is sent, so the handler's count includes this
			// image.
			FacebookSharing.this.imageIndex ++ ;
			
			applicationController.usageMetrics.incrementSharedOnFacebookBy(1);
			
			Message msg = FacebookSharing.this.progressHandler.obtainMessage();

			FacebookSharing.this.progressHandler.sendMessage(msg);
			
			System.gc();
			
			Log.v(TAG,"uploaded " + FacebookSharing.this.imageIndex);

			// Any remaining image gets the next request; after the last one the shared selection
			// is cleared. The activity itself is finished by progressHandler when it handles the
			// 100 percent message.
			if(FacebookSharing.this.imageIndex < FacebookSharing.this.selectedImagesUrls.size()){

				FacebookSharing.this.upload();


			}
			else{                    

				ApplicationController.resetSelectedImages();
				
				FacebookSharing.this.progressDialog.dismiss();

				Log.v(TAG,"Upload Completed");
			}
		}

		@Override
		public void onFacebookError(final FacebookError error) {

			// After any failure the chain stops, because upload is not called again for the
			// remaining images.
			if (progressDialog != null) 
				
				progressDialog.dismiss();

			// These callbacks run on the request's background thread; each alert is built on the
			// UI thread.
			activity.runOnUiThread(new Runnable() { public void run() {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setMessage(error.getMessage())
			.setCancelable(false)
			.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {
				}       
			});
			alert.create().show();
			}});
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException error) {

			if (progressDialog != null) 

				progressDialog.dismiss();

			activity.runOnUiThread(new Runnable() { public void run() {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			// Same pattern as onFacebookError with a fixed message; the Ok button only closes the
			// alert.
			alert.setMessage("File not found !")
			.setCancelable(false)
			.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {
				}       
			});
			alert.create().show();
			}});

		}

		@Override
		public void onIOException(IOException error) {

			if (progressDialog != null) 

				progressDialog.dismiss();

			activity.runOnUiThread(new Runnable() { public void run() {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setMessage("Input/Output Error while processing images !")
			.setCancelable(false)
			.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {
				}       
			});
			alert.create().show();
			}});

		}

		@Override
		public void onMalformedURLException(MalformedURLException error) {

			if (progressDialog != null) 

				progressDialog.dismiss();

			activity.runOnUiThread(new Runnable() { public void run() {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);

			alert.setMessage("Incorrect URL for uploading !")
			.setCancelable(false)
			.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {
				}       
			});
			alert.create().show();
			}});

		}
	}	
}
