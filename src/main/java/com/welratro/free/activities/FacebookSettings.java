/*
 * Shows Facebook sign-in or sign-out controls based on two saved preference values, the access
 * token and the user name. Sign-in starts authorization with a Handler whose message reads the
 * user name and refreshes the screen; sign-out clears both values and refreshes.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.FacebookSharing;

import java.util.ArrayList;

public class FacebookSettings extends Activity {

	static final String TAG = "FacebookSettings";
	
	SharedPreferences preferences;
	
	TextView userName ;
	
	ImageButton signInButton ;
	ImageButton signOutButton ;
	
	/**
	 * Set only by the sign-in click, and the handler uses it, so a handler message must follow an
	 * authorize call.
	 */
	FacebookSharing facebook ;
			

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_settings);
		
		preferences = this.getSharedPreferences(ApplicationController.getPreferencesFileName(), MODE_PRIVATE);
		
		
	    signInButton = (ImageButton)findViewById(R.id.fbSignInButton);
	    signOutButton = (ImageButton)findViewById(R.id.fbSignOutButton);
		
		userName = (TextView)findViewById(R.id.fbUserName);
		
		// Created on the main thread, so handleMessage runs there and can update views through
		// init.
		final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                 Log.v(TAG,"Handling Message....");
                 facebook.getUserName();
                 init();

            }
       };	
            
		signInButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {

				
				
				ApplicationController applicationController = ((ApplicationController) getApplication());
				Log.v(TAG,"facebook application id = " + applicationController.getProperty("facebook.application.id"));
	        	
				
		    
				facebook = new FacebookSharing(FacebookSettings.this, new ArrayList<String>());
				facebook.authorize(handler);
				
		
				
			}
		});


		signOutButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				
				ApplicationController applicationController = ((ApplicationController) getApplication());
				Log.v(TAG,"facebook application id = " + applicationController.getProperty("facebook.application.id"));

		    	new FacebookSharing(FacebookSettings.this, new ArrayList<String>()).signOut();
		    	
		    	// Both keys are emptied so that init, which tests the token's length, shows the
		    	// signed-out state.
		    	SharedPreferences.Editor editor = preferences.edit();

				editor.putString("facebook_access_token", "");
				editor.putString("facebook_user_name", "");
				
				editor.commit();
		    	
		    	init();
	        	

				
			}
		});
		
		
		init();
	}
	
	/**
	 * A non-empty token shows the sign-out button and user name; an empty or absent token shows
	 * only the sign-in button.
	 */
	private void init()
	{
		String accessToken = preferences.getString("facebook_access_token", "");
		String user = preferences.getString("facebook_user_name", "");
	
		if (accessToken.length() > 0){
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
	 * Refreshes the buttons from preferences each time the activity comes back.
	 */
	protected void onRestart() {
		super.onRestart();
		init();
	}
	
	
}
