/*
 * Shows whether Picasa credentials are saved and lets the user sign in or out. onCreate reads the
 * saved email, wires the buttons and a handler that PicasaSharing.authorize reports back to, and
 * then calls init, which switches the buttons and the user label. Sign-out removes both credential
 * keys and refreshes the screen. On success the handler rereads the email before refreshing.
 * onRestart calls init again so the screen reflects changes made while it was in the background.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.PicasaSharing;
import com.welratro.free.utils.AndroidUtil;

import java.util.ArrayList;

public class PicasaSettings extends Activity {
	
	static final String TAG = "PicasaSettings";

	SharedPreferences preferences;
	TextView userName;
	Handler loginHandler;
	String user;
	ImageButton signInButton;
	ImageButton signOutButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// setup Ui
		setContentView(R.layout.picassa_settings);
		
		// Initialize data
		preferences = this.getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);
		user = preferences.getString("picasaemail", "");
				
		//Initialize the login and logout button and their listeners
		signInButton = (ImageButton) findViewById(R.id.picasaSignInButton);
		signOutButton = (ImageButton) findViewById(R.id.picasaSignOutButton);
		final Context context = this;
		userName = (TextView) findViewById(R.id.PicasaUser);

		
		loginHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	        	
	          Bundle b = msg.getData();
	          String error = b.getString("error");
	          
	          // An error string in the message data means the attempt failed. The toast is shown
	          // and authorization starts again with this same handler, so the next result also
	          // arrives here. A message without an error counts as success.
	          if(error != null)
	          {
	        	  AndroidUtil.showToastMessage(context, b.getString("error"));
	        	  PicasaSharing picasaSharing = new PicasaSharing(PicasaSettings.this, ApplicationController.getSelectedImages());
	        	  picasaSharing.authorize(this);
	          }
	          else
	          {
	        	  user = preferences.getString("picasaemail", "");
	        	  init();
	          }
	        }
		};
		
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				PicasaSharing picasa = new PicasaSharing(PicasaSettings.this, new ArrayList<>() );
				picasa.authorize(loginHandler);
				
			}
		});
		
		signOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				
				// Sign Out
				SharedPreferences.Editor edit = preferences.edit();
				edit.remove("picasaemail");
				edit.remove("picasapass");
				edit.commit();
				
				// Initialize UI
				init();
				
			}
		});
		
		// Initialize UI
		init();
		
	}
	
	private void init() {
		
		// Check Login
		SharedPreferences preferences = this.getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);
		String username = preferences.getString("picasaemail", "N/A");
		String password = preferences.getString("picasapass", "N/A");
		
		// Both keys must be present, so a saved email without a password shows the signed-out
		// state. The label shows the field user rather than the username read here, so user must
		// be refreshed first, as the handler does.
		if (!username.equals("N/A") && !password.equals("N/A")) {
			signInButton.setVisibility(View.INVISIBLE);
			signOutButton.setVisibility(View.VISIBLE);
			userName.setVisibility(View.VISIBLE);
			userName.setText(user);
		} else {
			signOutButton.setVisibility(View.INVISIBLE);
			signInButton.setVisibility(View.VISIBLE);
			userName.setVisibility(View.INVISIBLE);
			userName.setText("");
		}
	}
	
	@Override
    protected void onRestart() {
		
		super.onRestart();
		// Preferences are checked again each time the activity returns to the front.
		init();
		
	}
	

}
