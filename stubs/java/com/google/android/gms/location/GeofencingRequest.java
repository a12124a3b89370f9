/* Stand-in for Google Play services' GeofencingRequest (com.google.android.gms.location): the geofences to add and
 * which transitions fire at once for where the device already is. Not the real library. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {
	public static final int INITIAL_TRIGGER_ENTER = 1;
	public static final int INITIAL_TRIGGER_EXIT = 2;
	public static final int INITIAL_TRIGGER_DWELL = 4;

	private final List<Geofence> mGeofences;
	private final int mInitialTrigger;

	private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
		mGeofences = Collections.unmodifiableList(geofences);
		mInitialTrigger = initialTrigger;
	}

	public List<Geofence> getGeofences() {
		return mGeofences;
	}

	public int getInitialTrigger() {
		return mInitialTrigger;
	}

	public static final class Builder {
		private final List<Geofence> mGeofences = new ArrayList<Geofence>();
		private int mInitialTrigger = INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_DWELL;

		public Builder addGeofences(List<Geofence> geofences) {
			if (geofences != null) {
				for (Geofence geofence : geofences) {
					if (geofence != null) {
						mGeofences.add(geofence);
					}
				}
			}
			return this;
		}

		public Builder setInitialTrigger(int initialTrigger) {
			mInitialTrigger = initialTrigger;
			return this;
		}

		public GeofencingRequest build() {
			if (mGeofences.isEmpty()) {
				throw new IllegalArgumentException("No geofence has been added to this request.");
			}
			return new GeofencingRequest(new ArrayList<Geofence>(mGeofences), mInitialTrigger);
		}
	}
}
