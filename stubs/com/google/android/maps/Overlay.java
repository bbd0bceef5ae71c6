// Stand-in for the Google Maps add-on's Overlay: something a MapView shows over the map.
package com.google.android.maps;

/**
 * Base class of the layers kept in MapView.getOverlays().
 */
public abstract class Overlay {
}
