package com.welratro.free.sharing.apis.twitter;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.welratro.free.R;
import com.welratro.free.sharing.apis.OAuthAPI;

import java.io.File;

import oauth.signpost.OAuthConsumer;

/**
 * Twitter client: OAuth 1.0 sign-in and signed photo posts, with the endpoints of res/raw/welratro.
 */
public class TwitterAPI extends OAuthAPI {

	static final String TAG = "TwitterAPI";

	public TwitterAPI(Activity activity) {
		super(activity, "twitter", "Twitter", R.drawable.twitter_icon, 0xFF33CCFF);
	}

	public boolean hasAccessToken() {
		return hasStoredToken();
	}

	/** Signs in; the handler gets one message once the access token is stored. */
	public void authorize(Handler handler) {
		startAuthorization(handler);
	}

	/** The consumer holding the access token and secret, or null when signed out. */
	public OAuthConsumer getAccessToken() {
		return getAccessConsumer();
	}

	public void signOut() {
		clearStoredToken();
	}

	public String getUserName() {
		return getStoredUserName();
	}

	/** Posts the image with the message as its text. */
	public void postImage(File imageFile, String message) throws Exception {
		// Logging first means a null imageFile fails here with a NullPointerException, before any
		// upload starts.
		Log.v(TAG, "Posting " + imageFile.getName());
		upload(imageFile, message);
	}
}
