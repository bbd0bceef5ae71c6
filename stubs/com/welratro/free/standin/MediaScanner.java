// Stand-in for the device's media scanner on the Robolectric host: answers ACTION_MEDIA_MOUNTED
// by rescanning external storage into the MediaStoreProvider and then sends
// ACTION_MEDIA_SCANNER_FINISHED with the same data uri.
package com.welratro.free.standin;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Register for Intent.ACTION_MEDIA_MOUNTED with data scheme "file".
 */
public class MediaScanner extends BroadcastReceiver {
	static final String TAG = "MediaScanner";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			return;
		}
		// Scans inside onReceive and never sends ACTION_MEDIA_SCANNER_STARTED, unlike the device
		// scanner.
		ContentProviderClient client = context.getContentResolver()
				.acquireContentProviderClient(MediaStore.AUTHORITY);
		if (client != null) {
			try {
				ContentProvider provider = client.getLocalContentProvider();
				if (provider instanceof MediaStoreProvider) {
					((MediaStoreProvider) provider).scan();
				}
			} finally {
				client.close();
			}
		} else {
			Log.w(TAG, "No media provider registered");
		}
		Log.v(TAG, "Scan finished for " + intent.getData());
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, intent.getData()));
	}
}
