package com.welratro.free.sharing.apis.foursquare;

import android.app.Activity;

import com.welratro.free.R;
import com.welratro.free.sharing.apis.OAuthAPI;

/**
 * Foursquare client: OAuth 1.0 sign-in with the endpoints of res/raw/welratro.
 */
public class FoursquareAPI extends OAuthAPI {

	static final String TAG = "FoursquareAPI";

	public FoursquareAPI(Activity activity) {
		super(activity, "foursquare", "Foursquare", R.drawable.foursquare_icon, 0xFF0CBADF);
	}

	/** Signs in through the authorization dialog. */
	public void authorize() {
		startAuthorization(null);
	}

	/** The stored access token, "" when signed out. */
	public String getToken() {
		return getStoredToken();
	}

	public boolean hasToken() {
		return hasStoredToken();
	}
}
