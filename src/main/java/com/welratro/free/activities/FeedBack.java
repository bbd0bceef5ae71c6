/*
 * Shows a feedback screen whose six table rows each launch an intent: a contact email, an
 * invitation email, the vendor website, the store page, and the Facebook and Twitter pages. The ad
 * footer is loaded for free users and hidden for paid ones.
 */
package com.welratro.free.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TableRow;

import com.admob.android.ads.AdView;
import com.welratro.free.R;
import com.welratro.free.application.ApplicationController;

public class FeedBack extends Activity {
	
	static final String TAG = "OPTIONS ACTIVITY";
		
	 	Context context;
	    TableRow send_us;
	    TableRow tell_friend;
	    TableRow rate_application;
	    TableRow try_other;
	    TableRow like_facebook;
	    TableRow follow_twitter;
	    
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.feedback);
	        
	        
	        // Only unpaid users request an ad; for paid users the footer view is hidden instead.
	        if (!ApplicationController.isPaid()){
	        	AdView adView = (AdView)findViewById(R.id.grid_ad);
	        	adView.requestFreshAd();
	        }else{
	        	findViewById(R.id.footer).setVisibility(View.GONE);
	        }
	        
            
                        
            // Kept for the contact listener, where this would refer to the listener itself.
            context = this;
            send_us = (TableRow) findViewById(R.id.sendusrow);
            tell_friend = (TableRow) findViewById(R.id.tellfriendrow);
            rate_application = (TableRow) findViewById(R.id.raterow);
            try_other = (TableRow) findViewById(R.id.tryotherrow);
            like_facebook = (TableRow) findViewById(R.id.likefacebookrow);
            follow_twitter = (TableRow) findViewById(R.id.followtwitterrow);
            
            send_us.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Opens a chooser with the support address prefilled as the recipient.
					Intent emailIntent = new Intent(Intent.ACTION_SEND); 
			        emailIntent.setType("plain/text");                                
			        String address = "support@vendor.example";
			        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});                        
			       
			        context.startActivity(Intent.createChooser(emailIntent, "Contact Us"));
				}
			});
            
            
            tell_friend .setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					String websiteUrl = "http://www.vendor.example";	
					String iphoneUrl = "http://itunes.apple.com/app/APP_ID?mt=8";
					String androidUrl = "https://market.android.com/details?id=com.welratro.free&feature=search_result";
					
					// The body is assembled as HTML text; Html.fromHtml later turns the anchors
					// into links and the br tags into line breaks, while the newline after the
					// first sentence collapses to a space.
					SpannableStringBuilder emailBody = new SpannableStringBuilder();
					emailBody.append("View, edit and remove hidden personal data, like geotags, when sharing photos online with Welratro Photo Privacy Editor – it’s free!\n");
									
					emailBody.append("<br> <a href="+websiteUrl+">Welratro for PC & Mac </a>");
					emailBody.append("<br> <a href="+iphoneUrl+">Welratro for iPhone </a>");
					emailBody.append("<br> <a href="+androidUrl+">Welratro for Android </a>");
					
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					   // message/rfc822 limits the chooser to apps that handle email.
					   i.setType("message/rfc822");

					  
					   // The recipient array holds one empty string, so no address is prefilled.
					   i.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[] {""});

					  
					   i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this app.");
					   // Passes the spanned result, so mail apps that accept styled text keep the
					   // links.
					   i.putExtra(android.content.Intent.EXTRA_TEXT   , Html.fromHtml(emailBody.toString()));

					  
					   startActivity(Intent.createChooser(i, "Select application"));
					
					
				}
			});

            
            
            
            try_other.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
				
					
					// The scheme is prepended when parsing because tempUrl has none.
					String tempUrl = "www.vendor.example";
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://" + tempUrl));

					startActivity(i);
				
				}
			});
            
            
            rate_application.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					// Opens the app's store listing in whatever app handles the link.
					String url = "https://market.android.com/details?id=com.welratro.free";

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					
					startActivity(i);
					
					
				}
			});

			// The Facebook and Twitter rows open their pages with ACTION_VIEW, in a browser or any
			// app that claims the link.
			like_facebook.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					Intent browse = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.facebook.com/vendorpage"));

					startActivity(browse);
				}
			});

			follow_twitter.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					Intent browse = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://twitter.com/#!/vendorpage"));

					startActivity(browse);
				}
			});
            
	 	
	    }	
	    

}
