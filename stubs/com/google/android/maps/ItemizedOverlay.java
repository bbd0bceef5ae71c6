// Stand-in for the Google Maps add-on's ItemizedOverlay: an overlay holding a list of items.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Overlay of marked points. Subclasses supply the items through createItem and size and call
 * populate whenever they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Returns item i of the subclass's items. */
	protected abstract Item createItem(int i);

	/** Number of items. */
	public abstract int size();

	/** Rebuilds the item list from createItem and size. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/** Item at the given position of the last populate. */
	public final Item getItem(int position) {
		return items.get(position);
	}
}
