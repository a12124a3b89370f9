/* Stand-in for Google Maps Android API's CameraUpdate (com.google.android.gms.maps): a camera move made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera. Not the real library. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
