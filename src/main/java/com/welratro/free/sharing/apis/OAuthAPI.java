package com.welratro.free.sharing.apis;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.welratro.free.application.ApplicationController;
import com.welratro.free.sharing.SharingAuthenticationDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * OAuth 1.0 steps shared by the Twitter, Flickr and Foursquare clients. Keys and endpoints come
 * from res/raw/welratro as "&lt;service&gt;.consumer.key" and so on; the access token, its secret
 * and the user name are kept in the app's preferences as "&lt;service&gt;_access_token",
 * "&lt;service&gt;_access_token_secret" and "&lt;service&gt;_user_name".
 */
public abstract class OAuthAPI {

	static final String TAG = "OAuthAPI";

	/**
	 * This fixed boundary must never appear inside the message or the image bytes, or the parts
	 * would split in the wrong place.
	 */
	static final String BOUNDARY = "----WelratroFormBoundary7MA4YWxkTrZu0gW";

	private final Activity activity;

	private final String service;
	private final String title;
	private final int iconId;
	private final int titleColor;

	private final String consumerKey;
	private final String consumerSecret;
	private final String requestTokenUrl;
	private final String accessTokenUrl;
	private final String authorizeUrl;
	private final String uploadUrl;

	private final SharedPreferences preferences;

	/** Consumer and provider of a sign-in in progress, between authorize and the Done button. */
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	private SharingAuthenticationDialog dialog;

	/**
	 * Reads the service's settings; service is the key prefix (e.g. "twitter"), title, iconId and
	 * titleColor are shown in the sign-in dialog's title bar.
	 */
	protected OAuthAPI(Activity activity, String service, String title, int iconId, int titleColor) {
		this.activity = activity;
		this.service = service;
		this.title = title;
		this.iconId = iconId;
		this.titleColor = titleColor;

		ApplicationController applicationController = (ApplicationController) activity.getApplication();
		this.consumerKey = applicationController.getProperty(service + ".consumer.key");
		this.consumerSecret = applicationController.getProperty(service + ".consumer.secret");
		this.requestTokenUrl = applicationController.getProperty(service + ".request.token.url");
		this.accessTokenUrl = applicationController.getProperty(service + ".access.token.url");
		this.authorizeUrl = applicationController.getProperty(service + ".authorize.url");
		this.uploadUrl = applicationController.getProperty(service + ".upload.url");

		this.preferences = activity.getSharedPreferences(ApplicationController.getPreferencesFileName(), Activity.MODE_PRIVATE);
	}

	/**
	 * Gets a request token and shows the authorize page in a SharingAuthenticationDialog. Its Done
	 * button exchanges the token for an access token, stores it and messages the handler (if any).
	 */
	protected void startAuthorization(final Handler handler) {
		String url;
		try {
			// Runs on the calling thread, which must also be able to show toasts and dialogs.
			url = retrieveRequestToken();
		} catch (Exception e) {
			Log.v(TAG, title + " request token failed: " + e);
			Toast.makeText(activity, title + " sign in failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		Log.v(TAG, "Authorize URL: " + url);

		dialog = new SharingAuthenticationDialog(activity, title, iconId, titleColor, url, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message;
				boolean success = false;
				try {
					String userName = retrieveAccessToken();
					// After the exchange, the consumer holds the access token and its secret.
					saveAccessToken(consumer.getToken(), consumer.getTokenSecret(), userName);
					message = "Authentication successful";
					success = true;
				} catch (Exception e) {
					Log.v(TAG, title + " access token failed: " + e);
					message = e.getMessage();
				}
				// The dialog is dismissed on success and on failure, but the handler is messaged
				// only on success.
				dialog.dismiss();
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

				if (success && handler != null) {
					handler.sendMessage(handler.obtainMessage());
				}
			}
		});
		dialog.show();
	}

	/** Fetches a request token (OAuth 1.0, out of band) and returns the authorize URL. */
	private String retrieveRequestToken() throws Exception {
		consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		provider = new DefaultOAuthProvider(requestTokenUrl, accessTokenUrl, authorizeUrl);
		// Out of band means no callback redirect. The user finishes by pressing Done in the
		// dialog.
		return provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
	}

	/** Exchanges the request token for an access token; returns the "user_name" the server sent. */
	private String retrieveAccessToken() throws Exception {
		// A null verifier sends no oauth_verifier with the exchange.
		provider.retrieveAccessToken(consumer, null);
		// null when the server sends no "user_name". saveAccessToken stores "" in that case.
		return provider.getResponseParameters().getFirst("user_name");
	}

	private void saveAccessToken(String token, String tokenSecret, String userName) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(service + "_access_token", token);
		editor.putString(service + "_access_token_secret", tokenSecret);
		editor.putString(service + "_user_name", userName != null ? userName : "");
		editor.commit();
	}

	protected String getStoredToken() {
		return preferences.getString(service + "_access_token", "");
	}

	protected boolean hasStoredToken() {
		// Only the token is checked. A stored secret alone does not count as signed in.
		return getStoredToken().length() > 0;
	}

	protected String getStoredUserName() {
		return preferences.getString(service + "_user_name", "");
	}

	/** Forgets the access token, its secret and the user name. */
	protected void clearStoredToken() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(service + "_access_token");
		editor.remove(service + "_access_token_secret");
		editor.remove(service + "_user_name");
		editor.commit();
	}

	/** A consumer holding the stored access token and secret, or null when signed out. */
	protected OAuthConsumer getAccessConsumer() {
		if (!hasStoredToken()) {
			return null;
		}
		// The Commons HttpClient consumer is used because the upload signs an HttpPost. The
		// DefaultOAuthConsumer above signs HttpURLConnection requests.
		OAuthConsumer accessConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		accessConsumer.setTokenWithSecret(getStoredToken(), preferences.getString(service + "_access_token_secret", ""));
		return accessConsumer;
	}

	/**
	 * Uploads the file with its caption to the service's upload URL, signed with the stored access
	 * token. Returns the response body; throws when signed out or the status is not 200.
	 */
	protected String upload(File file, String message) throws Exception {
		OAuthConsumer accessConsumer = getAccessConsumer();
		if (accessConsumer == null) {
			throw new Exception("Not signed in to " + title);
		}
		return postMultipart(uploadUrl, accessConsumer, file, message);
	}

	/** Signed multipart/form-data POST with the parts "message" and "media" (image/jpeg). */
	private static String postMultipart(String url, OAuthConsumer signer, File file, String message) throws Exception {
		// The whole body, image included, is held in memory, so memory use grows with the file
		// size.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"message\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
		// message must not be null.
		body.write(message.getBytes("UTF-8"));
		// The leading CRLF ends the message part. The file name goes into the header as is.
		body.write(("\r\n--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"media\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		// A trailing "--" marks the closing delimiter, so no part may follow it.
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		// Signing comes after the entity is set. Under OAuth 1.0 only form-urlencoded bodies enter
		// the signature, so the multipart body is not signed.
		signer.sign(post);

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			// The body is read before the status check, so a failure message includes what the
			// server said.
			String responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception(response.getStatusLine() + ": " + responseBody);
			}
			Log.v(TAG, "Uploaded " + file.getName() + ": " + responseBody);
			return responseBody;
		} finally {
			// A new client is made for each upload and shut down here to free its connections,
			// whether the request succeeded or threw.
			client.getConnectionManager().shutdown();
		}
	}
}
