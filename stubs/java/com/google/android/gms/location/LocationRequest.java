/* Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): the quality of service asked
 * for location updates. Not the real library. */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long mInterval = 60 * 60 * 1000;
	private long mFastestInterval = mInterval / 6;
	private int mPriority = 102;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}
}
