/* Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location): not the real
 * library. Fixes come from Android's own LocationManager (see LocationHost). */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {
	/** Extra under which a fix is put into the Intent sent to a requestLocationUpdates PendingIntent. */
	String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

	Location getLastLocation(GoogleApiClient client);

	PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

	PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
