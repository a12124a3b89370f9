/* Stand-in for Google Maps Android API's BitmapDescriptor (com.google.android.gms.maps.model): the image of a
 * marker, here a drawable resource of the app. Not the real library. */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/** The stand-in map draws the marker with this (the real descriptor is opaque to apps). */
	public Drawable loadDrawable(Context context) {
		return context.getResources().getDrawable(mResourceId, context.getTheme());
	}
}
