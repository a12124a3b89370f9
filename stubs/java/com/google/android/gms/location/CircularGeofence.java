/* Part of the stand-in for Google Play services' location API (not the real library): the Geofence that
 * Geofence.Builder builds and that the stand-in's geofence monitor keeps. */
package com.google.android.gms.location;

final class CircularGeofence implements Geofence {
	final String requestId;
	final int transitionTypes;
	final double latitude;
	final double longitude;
	final float radius;
	final int loiteringDelay;
	final long expirationDuration;

	CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
			int loiteringDelay, long expirationDuration) {
		this.requestId = requestId;
		this.transitionTypes = transitionTypes;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.loiteringDelay = loiteringDelay;
		this.expirationDuration = expirationDuration;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + " transitions=" + transitionTypes + "]";
	}
}
