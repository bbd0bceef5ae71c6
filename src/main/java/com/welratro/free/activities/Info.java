/*
 * Builds the application information screen. It reads the shared preferences file to show how many
 * photos were modified and shared, makes the studio link clickable, and picks paid or free text
 * for the second and third info lines. On the paid build the ad view is hidden; otherwise a fresh
 * ad is requested.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

/**
 * Application information screen.
 * 
 */
public class Info extends Activity {

	static final String TAG = "Info";


	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Set the layout
        setContentView(R.layout.info);
        TextView link = (TextView) findViewById(R.id.more_about_link);
        TextView info1 = (TextView) findViewById(R.id.info_text_1);
        TextView info2 = (TextView) findViewById(R.id.info_text_2);
        TextView info3 = (TextView) findViewById(R.id.info_text_3);
    	SharedPreferences preferences = getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);
        
        // Show usage metrics
        TextView modified = (TextView) findViewById(R.id.modified);
        // A counter that was never stored reads as 0, so a fresh install shows the label followed
        // by " 0".
        modified.setText(getString(R.string.photos_modified) + " " + preferences.getInt("modified", 0));
        
        TextView shared = (TextView) findViewById(R.id.shared);
        shared.setText(getString(R.string.photos_shared) + " " + preferences.getInt("shared", 0));
                
        // Set the text content for the info screen
		info1.setText(R.string.info_text_1);
		AdView adView = (AdView)findViewById(R.id.info_ad);
		
		// Configure the more link
		link.setMovementMethod(LinkMovementMethod.getInstance());
		// The anchor opens only because the movement method set above lets the TextView handle
		// taps on link spans.
		link.setText(Html.fromHtml("<a href='http://www.studio-sample.example/'>Studio Sample</a>"));
		
		// Configure the paid / unpaid messages
		if (ApplicationController.isPaid()) {
			// Paid builds get their own text for lines two and three, while line one is the same
			// for both builds.
			info2.setText(R.string.info_text_paid_2);
			info3.setText(R.string.info_text_paid_3);
			
			// Remove the ads
			adView.setVisibility(View.GONE);
		} else {
			info2.setText(R.string.info_text_free_2);
			info3.setText(R.string.info_text_free_3);
			
			// Request fresh ad
			adView.requestFreshAd();
		}

	}



}
