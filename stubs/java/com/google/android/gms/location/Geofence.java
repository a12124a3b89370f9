/* Stand-in for Google Play services' Geofence (com.google.android.gms.location): a circular region watched for
 * enter / exit / dwell. Not the real library. */
package com.google.android.gms.location;

public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;

	String getRequestId();

	final class Builder {
		private String mRequestId;
		private int mTransitionTypes;
		private boolean mRegionSet;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;
		private int mLoiteringDelay = -1;
		private int mResponsiveness;
		private long mExpirationDuration = Long.MIN_VALUE;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			mRegionSet = true;
			return this;
		}

		public Builder setLoiteringDelay(int loiteringDelayMs) {
			mLoiteringDelay = loiteringDelayMs;
			return this;
		}

		public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
			mResponsiveness = notificationResponsivenessMs;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			mExpirationDuration = durationMillis;
			return this;
		}

		public Geofence build() {
			if (mRequestId == null) {
				throw new IllegalArgumentException("Request ID not set.");
			}
			if (mTransitionTypes == 0) {
				throw new IllegalArgumentException("Transitions types not set.");
			}
			if ((mTransitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && mLoiteringDelay < 0) {
				throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
			}
			if (mExpirationDuration == Long.MIN_VALUE) {
				throw new IllegalArgumentException("Expiration not set.");
			}
			if (!mRegionSet) {
				throw new IllegalArgumentException("Geofence region not set.");
			}
			// The responsiveness set above is never passed on, unlike the real builder, which
			// keeps it in the geofence; no latitude, longitude or radius range is checked here
			// either.
			return new CircularGeofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadius,
					Math.max(mLoiteringDelay, 0), mExpirationDuration);
		}
	}
}
