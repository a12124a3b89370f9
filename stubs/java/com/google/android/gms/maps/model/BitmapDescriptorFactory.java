/* Stand-in for Google Maps Android API's BitmapDescriptorFactory (com.google.android.gms.maps.model): makes marker
 * images. Not the real library. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
