// Stand-in for the Google Maps add-on's Projection: converts between view pixels and GeoPoints
// with Web-Mercator math (256 * 2^zoom pixels around the world; the view's centre pixel is the
// map centre).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Pixel/GeoPoint conversion for the current centre, zoom level and size of a MapView.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** The point under view pixel (x, y). */
	public GeoPoint fromPixels(int x, int y) {
		double worldSize = worldSize();
		GeoPoint center = mapView.getMapCenter();
		double worldX = worldX(center, worldSize) + (x - mapView.getWidth() / 2);
		double worldY = worldY(center, worldSize) + (y - mapView.getHeight() / 2);
		double longitude = worldX / worldSize * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY / worldSize))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	/** The view pixel of the point, stored in out (a new Point when null). */
	public Point toPixels(GeoPoint point, Point out) {
		double worldSize = worldSize();
		GeoPoint center = mapView.getMapCenter();
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(point, worldSize) - worldX(center, worldSize)) + mapView.getWidth() / 2;
		out.y = (int) Math.round(worldY(point, worldSize) - worldY(center, worldSize)) + mapView.getHeight() / 2;
		return out;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getZoomLevel());
	}

	private static double worldX(GeoPoint p, double worldSize) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(GeoPoint p, double worldSize) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
