package com.welratro.free.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

/**
 * Hands one file to the media scanner.
 */
public class MediaScannerWrapper {
	static final String TAG = "MediaScannerWrapper";

	private final Context context;
	private final String path;
	private final String mimeType;

	public MediaScannerWrapper(Context context, String path, String mimeType) {
		this.context = context;
		this.path = path;
		this.mimeType = mimeType;
	}

	/** Asks the media scanner to scan the file; the scan runs in the background. */
	public void scan() {
		Log.v(TAG, "Scanning " + path);
		// With a null listener the caller is never told when the scan ends or which URI it
		// produced.
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mimeType }, null);
	}
}
