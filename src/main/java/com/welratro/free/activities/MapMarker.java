package com.welratro.free.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The marker overlay of mapPic: holds the items added to it, drawn with one marker drawable.
 */
public class MapMarker extends ItemizedOverlay<OverlayItem> {
	static final String TAG = "MapMarker";

	private final ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

	/**
	 * The context is not kept.
	 */
	public MapMarker(Drawable defaultMarker, Context context) {
		super(defaultMarker);
	}

	/** Adds an item and rebuilds the overlay's item list. */
	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate() has to follow every add so the overlay reads size() and createItem() again.
		// Without it, new items are not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// i runs from 0 to size() - 1.
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}
}
