// Stand-in for the Google Maps add-on's MapView: a plain View that keeps the map state (centre,
// zoom level, satellite/street-view flags, overlays) and draws a background with a dot per
// overlay item instead of map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view without tiles.
 */
public class MapView extends View {
	static final String TAG = "MapView";

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint center = new GeoPoint(0, 0);
	/**
	 * The zoom level stays 15 in this stub, since nothing here changes it. In the add-on's
	 * MapView, the zoom controls and the MapController change it.
	 */
	private int zoomLevel = 15;
	private boolean satellite;
	private boolean streetView;
	private boolean builtInZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setColor(Color.RED);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setMapCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isStreetView() {
		return streetView;
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	/**
	 * This stub only records the flag and shows nothing, unlike the add-on's MapView, which
	 * displays zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(satellite ? Color.rgb(60, 90, 60) : Color.rgb(230, 230, 210));
		Point p = new Point();
		for (Overlay overlay : overlays) {
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					projection.toPixels(items.getItem(i).getPoint(), p);
					canvas.drawCircle(p.x, p.y, 8, dotPaint);
				}
			}
		}
	}
}
