// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs old REST API calls
// (e.g. photos.upload) on a background thread against the local stand-in server
// ({standin.url}/facebook/method/<method>) instead of api.facebook.com.
package com.welratro.free.facebook.api;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests for a Facebook session on background threads and reports to a RequestListener.
 */
public class AsyncFacebookRunner {

	static final String TAG = "AsyncFacebookRunner";

	static final String BOUNDARY = "----WelratroFacebookBoundary3fXk9Qz";

	/** Receives the outcome of request, on the request's background thread. */
	public interface RequestListener {

		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Calls the REST method named by the "method" param (the app passes graphPath null and
	 * httpMethod "POST"): a multipart POST of the other string params as text parts and, when
	 * "file_path" is given, that file as the part "source".
	 */
	public void request(String graphPath, final Bundle params, String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// graphPath and httpMethod are ignored and no access_token is added; the SDK
					// sends a non-null graphPath to the Graph API and adds the token itself.
					String body = post(params);
					JSONObject json = null;
					try {
						json = new JSONObject(body);
					} catch (JSONException e) {
						// not JSON: passed on as it is
					}
					if (json != null && json.has("error")) {
						listener.onFacebookError(new FacebookError(Facebook.errorMessage(json)));
					} else {
						listener.onComplete(body);
					}
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	private String post(Bundle params) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			// Non-String values are dropped, where the SDK sends byte[] values as file parts.
			if (key.equals("method") || key.equals("file_path") || !(value instanceof String)) {
				continue;
			}
			body.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
					+ value + "\r\n").getBytes("UTF-8"));
		}
		Object filePath = params.get("file_path");
		if (filePath != null) {
			File file = new File(filePath.toString());
			body.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"source\"; filename=\"" + file.getName() + "\"\r\n"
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
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

		String url = Facebook.serverUrl() + "/facebook/method/" + params.getString("method");
		Log.v(TAG, "POST " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			connection.setFixedLengthStreamingMode(body.size());
			OutputStream out = connection.getOutputStream();
			try {
				body.writeTo(out);
			} finally {
				out.close();
			}
			return Facebook.readBody(connection);
		} finally {
			connection.disconnect();
		}
	}
}
