/* Stand-in for Google Play services' LocationServices (com.google.android.gms.location): not the real library.
 * The Play services host app is not on these machines; its part (the fused provider and the geofence monitor) is
 * played in the app's own process by LocationHost, on top of Android's LocationManager. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
		@Override
		public Location getLastLocation(GoogleApiClient client) {
			return host(client).getLastLocation();
		}

		@Override
		public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
			host(client).requestLocationUpdates(request, callbackIntent);
			return new PendingResult<Status>(new Status(0));
		}

		@Override
		public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
			host(client).removeLocationUpdates(callbackIntent);
			return new PendingResult<Status>(new Status(0));
		}
	};

	public static final GeofencingApi GeofencingApi = new GeofencingApi() {
		@Override
		public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
			if (geofencingRequest == null) {
				throw new NullPointerException("geofencingRequest can't be null.");
			}
			host(client).addGeofences(geofencingRequest, pendingIntent);
			return new PendingResult<Status>(new Status(0));
		}
	};

	private LocationServices() {
	}

	private static LocationHost host(GoogleApiClient client) {
		if (client == null) {
			throw new NullPointerException("GoogleApiClient parameter is required.");
		}
		if (!client.hasApi(API)) {
			throw new IllegalArgumentException("GoogleApiClient is not configured to use the LocationServices.API Api.");
		}
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return LocationHost.get(client.getContext());
	}
}
