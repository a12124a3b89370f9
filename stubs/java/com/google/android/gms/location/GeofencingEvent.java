/* Stand-in for Google Play services' GeofencingEvent (com.google.android.gms.location): not the real library.
 * Reads back what this stand-in's geofence monitor (LocationHost) puts into the Intent it sends to the geofence
 * PendingIntent: the transition, the triggering geofences and the fix that triggered them. */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no hasError or getErrorCode here, unlike the real event, which reports a Play services
 * error code carried in the intent.
 */
public final class GeofencingEvent {
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION";
	static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.GEOFENCE_REQUEST_IDS";
	static final String EXTRA_TRANSITION_TYPES = "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION_TYPES";
	static final String EXTRA_LATITUDES = "com.google.android.gms.location.stand_in.GEOFENCE_LATITUDES";
	static final String EXTRA_LONGITUDES = "com.google.android.gms.location.stand_in.GEOFENCE_LONGITUDES";
	static final String EXTRA_RADII = "com.google.android.gms.location.stand_in.GEOFENCE_RADII";
	static final String EXTRA_LOITERING_DELAYS = "com.google.android.gms.location.stand_in.GEOFENCE_LOITERING_DELAYS";
	static final String EXTRA_EXPIRATIONS = "com.google.android.gms.location.stand_in.GEOFENCE_EXPIRATIONS";
	static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.stand_in.GEOFENCE_TRIGGERING_LOCATION";

	private final int mTransition;
	private final List<Geofence> mTriggeringGeofences;
	/**
	 * No getter returns this fix, whereas the real event exposes it through getTriggeringLocation.
	 */
	private final Location mTriggeringLocation;

	private GeofencingEvent(int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
		mTransition = transition;
		mTriggeringGeofences = triggeringGeofences;
		mTriggeringLocation = triggeringLocation;
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
		List<Geofence> geofences = null;
		if (ids != null) {
			int[] types = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
			double[] latitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
			double[] longitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
			float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
			int[] loitering = intent.getIntArrayExtra(EXTRA_LOITERING_DELAYS);
			long[] expirations = intent.getLongArrayExtra(EXTRA_EXPIRATIONS);
			geofences = new ArrayList<Geofence>(ids.length);
			for (int i = 0; i < ids.length; i++) {
				geofences.add(new CircularGeofence(ids[i], types[i], latitudes[i], longitudes[i], radii[i], loitering[i],
						expirations[i]));
			}
		}
		Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
		return new GeofencingEvent(transition, geofences, location);
	}

	static void putInto(Intent intent, int transition, List<CircularGeofence> geofences, Location location) {
		int n = geofences.size();
		String[] ids = new String[n];
		int[] types = new int[n];
		double[] latitudes = new double[n];
		double[] longitudes = new double[n];
		float[] radii = new float[n];
		int[] loitering = new int[n];
		long[] expirations = new long[n];
		for (int i = 0; i < n; i++) {
			CircularGeofence g = geofences.get(i);
			ids[i] = g.requestId;
			types[i] = g.transitionTypes;
			latitudes[i] = g.latitude;
			longitudes[i] = g.longitude;
			radii[i] = g.radius;
			loitering[i] = g.loiteringDelay;
			expirations[i] = g.expirationDuration;
		}
		intent.putExtra(EXTRA_TRANSITION, transition);
		intent.putExtra(EXTRA_REQUEST_IDS, ids);
		intent.putExtra(EXTRA_TRANSITION_TYPES, types);
		intent.putExtra(EXTRA_LATITUDES, latitudes);
		intent.putExtra(EXTRA_LONGITUDES, longitudes);
		intent.putExtra(EXTRA_RADII, radii);
		intent.putExtra(EXTRA_LOITERING_DELAYS, loitering);
		intent.putExtra(EXTRA_EXPIRATIONS, expirations);
		intent.putExtra(EXTRA_TRIGGERING_LOCATION, location);
	}

	public int getGeofenceTransition() {
		return mTransition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return mTriggeringGeofences;
	}
}
