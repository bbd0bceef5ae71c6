// Stand-in for the Google Maps add-on's MapController: moves the centre of its MapView.
package com.google.android.maps;

/**
 * Moves the map of one MapView.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point. */
	public void setCenter(GeoPoint point) {
		mapView.setMapCenter(point);
	}
}
