package com.welratro.free.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.PhotoBucketSharing;

import java.util.ArrayList;

/**
 * Photobucket info/settings screen.
 * 
 */
public class PhotobucketSettings extends Activity {
	static final String TAG = "photobucketSettings";

	SharedPreferences preferences;
	TextView userName;
	ImageButton signInButton, signOutButton;
	String user, fulltoken;
	PhotoBucketSharing pbSharing;
	Handler loginHandler;
	
	/**
	 * Initialization method.  Sets up the UI and callbacks.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// setup Ui
		setContentView(R.layout.photobucket_settings);
		
		// Initialize data
		preferences = this.getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);
		// Uses "" as the missing-token default here. init() uses "N/A" for the same key, so both
		// defaults must be kept in mind.
		fulltoken = preferences.getString("pb_fullToken", "");
		
		if (fulltoken != null && !(fulltoken.equals("")))
		{
			try
			{
				String[] arrLoginValues = fulltoken.split("&");
				// The token is '&'-separated key=value pairs, and the user name is the value of
				// the third pair. For example, "a=1&b=2&user=jo" gives "jo". With fewer than three
				// pairs this throws, and the token is dropped.
				user = arrLoginValues[2].substring(arrLoginValues[2].indexOf("=")+1);
			}
			catch (Exception e)
			{
				// The saved token is malformed, so remove it
				SharedPreferences.Editor edit = preferences.edit();
				edit.remove("pb_fullToken");
				edit.commit();
			}
			
		}
		
		//
		// Sign In / Sign Out handlers
		//
		
		//Initialize the login and logout button and their listeners
		signInButton = (ImageButton) findViewById(R.id.pbSignInButton);
		signOutButton = (ImageButton) findViewById(R.id.pbSignOutButton);
		userName = (TextView) findViewById(R.id.photobucketUser);
		
		loginHandler = new Handler(){
	        public void handleMessage(Message msg) {
	         // Re-reads the token because authorization stores it in preferences before signalling
	         // this handler. The parsing assumes the same three-pair format as onCreate.
	         fulltoken = preferences.getString("pb_fullToken", "");
         	 String[] arrLoginValues = fulltoken.split("&");
         	 user = arrLoginValues[2].substring(arrLoginValues[2].indexOf("=")+1);
         	 init();
	        }
		};

		
		
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				pbSharing = new PhotoBucketSharing(PhotobucketSettings.this, new ArrayList<>() );
				pbSharing.authorize(loginHandler);
				
			}
		});
		
		// On Sign Out, clear the saved credentials and refresh the UI
		signOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				SharedPreferences.Editor edit = preferences.edit();
				// commit writes synchronously, so init() below already sees the token removed.
				edit.remove("pb_fullToken");
				edit.commit();
				init();
			}
		});
		
		// Initialize UI
		init();
		
	}
	
	/**
	 * Initialize the UI based on Photobucket credentials that may or may not have been saved.
	 */
	private void init(){
		// Check Login
		SharedPreferences preferences = this.getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);
		// "N/A" marks an absent key. Any stored value, even an empty string, shows the signed-in
		// state.
		String fulltoken = preferences.getString("pb_fullToken", "N/A");
		
		if(!fulltoken.equals("N/A"))
		{
			signInButton.setVisibility(View.INVISIBLE);
			signOutButton.setVisibility(View.VISIBLE);
			userName.setVisibility(View.VISIBLE);
			// Shows the user parsed in onCreate or the login handler. It stays null if the token
			// could not be parsed.
			userName.setText(user);
		}
		else
		{
			signOutButton.setVisibility(View.INVISIBLE);
			signInButton.setVisibility(View.VISIBLE);
			userName.setVisibility(View.INVISIBLE);
			userName.setText("");
		}
	}
	
	@Override
    protected void onRestart() {
		
		super.onRestart();
		// Refreshes the buttons when returning to this screen, since credentials may have changed
		// elsewhere.
		init();
		
	}

	
	
}
