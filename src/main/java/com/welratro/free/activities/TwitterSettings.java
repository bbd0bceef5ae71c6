/*
 * Shows whether a Twitter account is signed in, and lets the user sign in or out. Each button
 * builds a TwitterSharing with an empty image list. Sign-in hands it a Handler whose messages
 * re-run init, and sign-out calls init itself right after signOut. init reads the stored state
 * through a fresh TwitterAPI and switches visibility so that only one of the two buttons shows.
 * onCreate and onRestart also call init, so the screen matches the stored state whenever it
 * appears.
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
import com.welratro.free.sharing.TwitterSharing;
import com.welratro.free.sharing.apis.twitter.TwitterAPI;

import java.util.ArrayList;

public class TwitterSettings extends Activity{

	static final String TAG = "TwitterSettings";
	
	TextView 		userName;
    ImageButton		signOutButton;
    ImageButton		signInButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
		
        setContentView(R.layout.twitter_settings);
        
        signInButton = 	(ImageButton) 	findViewById(R.id.twSignInButton);
        signOutButton = (ImageButton) 	findViewById(R.id.twSignOutButton);
        userName = 		(TextView) 		findViewById(R.id.twUserName);
        
		// The no-argument Handler binds to the looper of the thread creating it, here the UI
		// thread, so init can touch views from handleMessage; any message at all triggers the
		// refresh.
		Handler handler = new Handler() { 
            public void handleMessage(Message msg) { 
                Log.v(TAG, "Handling Message....");
                init();
            } 
        };
        
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	ApplicationController appController = (ApplicationController) getApplication();
            	// Logs only whether the consumer key property exists, never its value.
            	Log.v(TAG, "twitter application id set = " + (appController.getProperty("twitter.consumer.key") != null));
            	
        		// The image list stays empty because this screen only signs in or out.
        		ArrayList<String> images = new ArrayList<String>();

        		TwitterSharing tw = new TwitterSharing(TwitterSettings.this, images);
        		tw.authorize(handler);
            }
        });
        
        signOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	ApplicationController appController = (ApplicationController) getApplication();
            	Log.v(TAG, "twitter application id set = " + (appController.getProperty("twitter.consumer.key") != null));
            	
        		ArrayList<String> images = new ArrayList<String>();

        		TwitterSharing tw = new TwitterSharing(TwitterSettings.this, images);
        		// signOut is followed by a direct init call because no handler is passed here; the
        		// refresh relies on signOut having updated the stored state by the time it
        		// returns.
        		tw.signOut();
        		
        		init();
            }
        });
        
        init();
	}
	
	/**
	 * A new TwitterAPI is built on each call, so the screen always reflects the current stored
	 * token rather than a cached one. The screen name is read before the check but is shown only
	 * in the signed-in branch.
	 */
	private void init() {
		TwitterAPI tw = new TwitterAPI(TwitterSettings.this);
		
		String screenName = tw.getUserName();
		
		if (tw.hasAccessToken()) {
			signInButton.setVisibility(View.GONE);
			signOutButton.setVisibility(View.VISIBLE);
			userName.setVisibility(View.VISIBLE);
			userName.setText(screenName);
		} else {
			userName.setVisibility(View.GONE);
			signOutButton.setVisibility(View.GONE);
			signInButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-syncs the buttons when the activity returns from being stopped, so a sign-in or
		// sign-out finished elsewhere shows up.
		init();
	}
}
