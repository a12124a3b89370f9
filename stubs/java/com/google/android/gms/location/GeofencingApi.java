/* Stand-in for Google Play services' GeofencingApi (com.google.android.gms.location): not the real library.
 * Geofences are kept and watched by LocationHost against Android's own LocationManager fixes. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GeofencingApi {
	PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest, PendingIntent pendingIntent);
}
