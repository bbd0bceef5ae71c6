package com.welratro.free.sharing.apis.foursquare;

import android.app.Activity;
import android.util.Log;

import com.welratro.free.R;
import com.welratro.free.sharing.apis.OAuthAPI;

import java.io.File;

/**
 * Foursquare client: OAuth 1.0 sign-in and signed photo posts, with the endpoints of
 * res/raw/welratro.
 */
public class FoursquareAPI extends OAuthAPI {

	static final String TAG = "FoursquareAPI";

	public FoursquareAPI(Activity activity) {
		// "foursquare" selects the foursquare.* settings and preference keys.
		super(activity, "foursquare", "Foursquare", R.drawable.foursquare_icon, 0xFF0CBADF);
	}

	/** Signs in through the authorization dialog. */
	public void authorize() {
		// No handler is passed, so the caller is not told when sign-in ends and has to check
		// hasToken().
		startAuthorization(null);
	}

	/** The stored access token, "" when signed out. */
	public String getToken() {
		return getStoredToken();
	}

	public boolean hasToken() {
		return hasStoredToken();
	}

	/** Posts the image with the message as its text. */
	public void postImage(File imageFile, String message) throws Exception {
		Log.v(TAG, "Posting " + imageFile.getName());
		// The reply body is discarded. Failures arrive as exceptions.
		upload(imageFile, message);
	}
}
