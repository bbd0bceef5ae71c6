/*
 * Shows Flickr sign-in or sign-out controls, reading the signed-in state and user name from
 * FlickrAPI rather than from stored preferences. Sign-in starts authorization with a Handler that
 * refreshes the screen when its message arrives; sign-out calls signOut and refreshes at once.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.FlickrSharing;
import com.welratro.free.sharing.apis.flickr.FlickrAPI;

import java.util.ArrayList;

public class FlickrSettings extends Activity {

	static final String TAG = "FlickrSettings";
	
	
	
	TextView userName ;
	
	ImageButton signInButton ;
	ImageButton signOutButton ;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flickr_settings);
		
		
	    signInButton = (ImageButton)findViewById(R.id.flSignInButton);
	    signOutButton = (ImageButton)findViewById(R.id.flSignOutButton);
		
		userName = (TextView)findViewById(R.id.flUserName);
		
		// Built on the main thread, so the message sent after authorization updates views there;
		// its only action is to call init.
		final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                 Log.v(TAG,"Handling Message....");

                 init();

            }
       };	
            
            
		signInButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {

				
				
				ApplicationController applicationController = ((ApplicationController) getApplication());
				Log.v(TAG,"flickr application id = " + applicationController.getProperty("flickr.consumer.key"));
	        	
				
		    
				// A new sharing object is made on each click; the handler keeps no reference to
				// it.
				FlickrSharing flickr = new FlickrSharing(FlickrSettings.this, new ArrayList<String>());
				
				flickr.authorize(handler);
				
		
				
			}
		});


		signOutButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				
				ApplicationController applicationController = ((ApplicationController) getApplication());
				Log.v(TAG,"flicker application id = " + applicationController.getProperty("flickr.consumer.key"));

				FlickrSharing flickr = new FlickrSharing(FlickrSettings.this, new ArrayList<String>());
				flickr.signOut();

		    	// init rereads FlickrAPI, so the buttons reflect whatever state signOut left
		    	// behind.
		    	init();
	        	

				
			}
		});
		
		
		init();
	}
	
	/**
	 * Visibility depends on hasAccessToken, not on whether a user name exists; the name is read
	 * first but shown only when signed in.
	 */
	private void init()
	{
		
		FlickrAPI flickrApi = new FlickrAPI(this);
		String user = flickrApi.getUserName();

		if (flickrApi.hasAccessToken()){	
			signInButton.setVisibility(View.GONE);
			signOutButton.setVisibility(View.VISIBLE);
			userName.setVisibility(View.VISIBLE);
			userName.setText(user);
			
		}else{
			userName.setVisibility(View.GONE);
			signOutButton.setVisibility(View.GONE);
			signInButton.setVisibility(View.VISIBLE);
		}

		
	}
	/**
	 * Refreshes the buttons each time the activity comes back.
	 */
	protected void onRestart() {
		super.onRestart();
		init();
	}
	
	
}
