// Stand-in for the Google Maps add-on's MapActivity: a plain Activity.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base activity of screens that show a MapView.
 */
public abstract class MapActivity extends Activity {

	/** Whether the map shows route information. */
	protected abstract boolean isRouteDisplayed();
}
