/* Stand-in for Google Maps Android API's Polyline (com.google.android.gms.maps.model): not the real library.
 * A line the map keeps and draws until remove() takes it off the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

	/** The map that holds a polyline (the stand-in's link between Polyline and GoogleMap). */
	public interface Owner {
		void removePolyline(Polyline polyline);
	}

	private final Owner mOwner;
	private final List<LatLng> mPoints;
	private final float mWidth;
	private final int mColor;

	public Polyline(Owner owner, PolylineOptions options) {
		mOwner = owner;
		mPoints = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
		mWidth = options.getWidth();
		mColor = options.getColor();
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}

	public void remove() {
		mOwner.removePolyline(this);
	}
}
