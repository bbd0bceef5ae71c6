// Stand-in for the AdMob SDK's AdView: a plain TextView that shows an "Ad" box instead of
// fetching an advertisement.
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Ad banner placeholder; requestFreshAd shows a plain "Ad" box and fetches nothing.
 */
public class AdView extends TextView {
	static final String TAG = "AdView";

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the "Ad" box. */
	public void requestFreshAd() {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
	}
}
