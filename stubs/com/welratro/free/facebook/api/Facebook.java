// Stand-in for the Facebook Android SDK's Facebook class: signs in and answers graph requests
// against the local stand-in server (system property "standin.url", default
// http://localhost:18089) instead of facebook.com; there is no sign-in dialog.
package com.welratro.free.facebook.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the access token of the signed-in user.
 */
public class Facebook {

	static final String TAG = "Facebook";

	/** Receives the outcome of authorize. */
	public interface DialogListener {

		/** Signed in; values holds "access_token". */
		void onComplete(Bundle values);

		void onCancel();

		/** The server could not be reached. */
		void onError(FacebookDialogError e);

		/** The server refused the sign-in. */
		void onFacebookError(FacebookError e);
	}

	private final String appId;

	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Base URL of the stand-in server. */
	static String serverUrl() {
		return System.getProperty("standin.url", "http://localhost:18089");
	}

	/**
	 * Gets a token for the application from the server, keeps it and reports it to the listener,
	 * all on the calling thread.
	 */
	public void authorize(Activity activity, DialogListener listener) {
		// onCancel is never called here; the SDK's authorize calls it when the user cancels the
		// dialog.
		String body;
		try {
			body = get(serverUrl() + "/facebook/oauth/access_token?client_id=" + URLEncoder.encode(appId, "UTF-8"));
		} catch (IOException e) {
			Log.v(TAG, "Sign in failed: " + e);
			listener.onError(new FacebookDialogError(e.getMessage()));
			return;
		}
		try {
			JSONObject json = new JSONObject(body);
			if (!json.has("access_token")) {
				listener.onFacebookError(new FacebookError(errorMessage(json)));
				return;
			}
			accessToken = json.getString("access_token");
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError("Bad sign in reply: " + body));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** The body of the graph object at graphPath (e.g. "me") for the signed-in user. */
	public String request(String graphPath) throws MalformedURLException, IOException {
		return get(serverUrl() + "/facebook/" + graphPath + "?access_token="
				+ URLEncoder.encode(accessToken != null ? accessToken : "", "UTF-8"));
	}

	/** Forgets the access token. */
	public void logout(Context context) throws MalformedURLException, IOException {
		// No server call is made, unlike the SDK's logout, which also expires the session on
		// Facebook.
		accessToken = null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	/** The "error" of a JSON reply: its "message" when it is an object, else its text. */
	static String errorMessage(JSONObject json) {
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			return error.optString("message", error.toString());
		}
		return json.optString("error", json.toString());
	}

	private static String get(String url) throws MalformedURLException, IOException {
		Log.v(TAG, "GET " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	/** The response body; an error status whose body is not JSON throws IOException. */
	static String readBody(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
		}
		String body = out.toString("UTF-8");
		if (status >= 400 && !body.trim().startsWith("{")) {
			throw new IOException("HTTP " + status + ": " + body);
		}
		return body;
	}
}
