package com.welratro.free.sharing.apis.flickr;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.welratro.free.R;
import com.welratro.free.sharing.apis.OAuthAPI;

import java.io.File;

/**
 * Flickr client: OAuth 1.0 sign-in and signed photo uploads, with the endpoints of res/raw/welratro.
 */
public class FlickrAPI extends OAuthAPI {

	static final String TAG = "FlickrAPI";

	public FlickrAPI(Activity activity) {
		// "flickr" selects the flickr.* settings and the flickr_* preference keys.
		super(activity, "flickr", "Flickr", R.drawable.flickr_icon, 0xFFFF0084);
	}

	/** Signs in; the handler gets one message once the access token is stored. */
	public void authorize(Handler handler) {
		// handler may be null. It then gets no message after sign-in.
		startAuthorization(handler);
	}

	/** The stored access token, "" when signed out. */
	public String getToken() {
		return getStoredToken();
	}

	public boolean hasAccessToken() {
		return hasStoredToken();
	}

	/** Uploads the image with the caption. */
	public void uploadImage(File imageFile, String caption) throws Exception {
		Log.v(TAG, "Uploading " + imageFile.getName());
		// The reply body is discarded. A non-200 status still throws.
		upload(imageFile, caption);
	}

	public void signOut() {
		clearStoredToken();
	}

	public String getUserName() {
		return getStoredUserName();
	}
}
