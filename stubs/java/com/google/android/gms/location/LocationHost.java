/* Part of the stand-in for Google Play services' location API (not the real library): plays the Play services host
 * app's part inside this process. It hands on Android's own LocationManager fixes (on a device, or as a run sets them
 * through Robolectric's ShadowLocationManager) to the PendingIntents given to requestLocationUpdates, and keeps the
 * added geofences, sending a transition Intent to their PendingIntent when a fix enters, leaves or dwells in one. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationHost implements LocationListener {

	private static LocationHost sInstance;

	/** One host a process: a new application (a new process, or a new test's application) gets a new one. */
	static synchronized LocationHost get(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new LocationHost(app);
		}
		return sInstance;
	}

	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_INSIDE = 1;
	private static final int STATE_OUTSIDE = 2;

	/** One added geofence, with where the device was last seen relative to it. */
	private static final class KeptGeofence {
		final CircularGeofence geofence;
		final PendingIntent pendingIntent;
		final int initialTrigger;
		final long expiresAt;
		int state = STATE_UNKNOWN;
		long insideSince;
		boolean dwellSent;

		KeptGeofence(CircularGeofence geofence, PendingIntent pendingIntent, int initialTrigger, long now) {
			this.geofence = geofence;
			this.pendingIntent = pendingIntent;
			this.initialTrigger = initialTrigger;
			this.expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE : now + geofence.expirationDuration;
		}
	}

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final List<PendingIntent> mUpdateTargets = new ArrayList<PendingIntent>();
	private final List<KeptGeofence> mGeofences = new ArrayList<KeptGeofence>();
	private boolean mListening;

	private LocationHost(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest fix any of the device's providers has. */
	synchronized Location getLastLocation() {
		Location best = null;
		for (String provider : mLocationManager.getAllProviders()) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
					|| (location.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos() && location.getTime() > best.getTime()))) {
				best = location;
			}
		}
		return best;
	}

	/**
	 * The LocationRequest argument is ignored here. Each fix from each provider goes to every
	 * target as soon as it arrives, while Play services applies the request's interval, fastest
	 * interval and priority.
	 */
	synchronized void requestLocationUpdates(LocationRequest request, PendingIntent target) {
		if (!mUpdateTargets.contains(target)) {
			mUpdateTargets.add(target);
		}
		startListening();
	}

	synchronized void removeLocationUpdates(PendingIntent target) {
		mUpdateTargets.remove(target);
		stopListeningIfIdle();
	}

	/**
	 * No limit is kept on the number of geofences. Play services refuses an app more than 100
	 * active geofences and fails the request with GEOFENCE_TOO_MANY_GEOFENCES.
	 */
	synchronized void addGeofences(GeofencingRequest request, PendingIntent target) {
		long now = SystemClock.elapsedRealtime();
		List<KeptGeofence> added = new ArrayList<KeptGeofence>();
		for (Geofence g : request.getGeofences()) {
			CircularGeofence geofence = (CircularGeofence) g;
			// A request id names one geofence of the app: adding it again replaces the earlier one.
			for (Iterator<KeptGeofence> it = mGeofences.iterator(); it.hasNext();) {
				if (it.next().geofence.requestId.equals(geofence.requestId)) {
					it.remove();
				}
			}
			KeptGeofence kept = new KeptGeofence(geofence, target, request.getInitialTrigger(), now);
			mGeofences.add(kept);
			added.add(kept);
		}
		startListening();
		Location last = getLastLocation();
		if (last != null) {
			checkGeofences(added, last);
		}
	}

	private void startListening() {
		if (mListening) {
			return;
		}
		mListening = true;
		for (String provider : mLocationManager.getAllProviders()) {
			// The passive provider repeats the other providers' fixes.
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
			}
		}
	}

	private void stopListeningIfIdle() {
		if (mListening && mUpdateTargets.isEmpty() && mGeofences.isEmpty()) {
			mLocationManager.removeUpdates(this);
			mListening = false;
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		for (PendingIntent target : new ArrayList<PendingIntent>(mUpdateTargets)) {
			Intent fillIn = new Intent();
			fillIn.putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, location);
			try {
				target.send(mContext, 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				mUpdateTargets.remove(target);
			}
		}
		checkGeofences(new ArrayList<KeptGeofence>(mGeofences), location);
		stopListeningIfIdle();
	}

	/** Works out each geofence's transition for this fix and sends one Intent a PendingIntent and transition. */
	private void checkGeofences(List<KeptGeofence> geofences, Location location) {
		long now = SystemClock.elapsedRealtime();
		Map<PendingIntent, Map<Integer, List<CircularGeofence>>> toSend = new LinkedHashMap<PendingIntent, Map<Integer, List<CircularGeofence>>>();
		for (KeptGeofence kept : geofences) {
			if (now >= kept.expiresAt) {
				mGeofences.remove(kept);
				continue;
			}
			CircularGeofence g = kept.geofence;
			float[] distance = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.latitude, g.longitude, distance);
			boolean inside = distance[0] <= g.radius;
			int previous = kept.state;
			int transition = 0;
			if (inside && previous != STATE_INSIDE) {
				kept.state = STATE_INSIDE;
				kept.insideSince = now;
				kept.dwellSent = false;
				if (previous == STATE_OUTSIDE || (kept.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
					transition = Geofence.GEOFENCE_TRANSITION_ENTER;
				}
			} else if (!inside && previous != STATE_OUTSIDE) {
				kept.state = STATE_OUTSIDE;
				if (previous == STATE_INSIDE || (kept.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
					transition = Geofence.GEOFENCE_TRANSITION_EXIT;
				}
			}
			if (transition != 0 && (g.transitionTypes & transition) != 0) {
				queue(toSend, kept.pendingIntent, transition, g);
			}
			if (inside && previous == STATE_INSIDE && !kept.dwellSent && now - kept.insideSince >= g.loiteringDelay) {
				kept.dwellSent = true;
				if ((g.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
					queue(toSend, kept.pendingIntent, Geofence.GEOFENCE_TRANSITION_DWELL, g);
				}
			}
		}
		for (Map.Entry<PendingIntent, Map<Integer, List<CircularGeofence>>> target : toSend.entrySet()) {
			for (Map.Entry<Integer, List<CircularGeofence>> event : target.getValue().entrySet()) {
				Intent fillIn = new Intent();
				GeofencingEvent.putInto(fillIn, event.getKey(), event.getValue(), location);
				try {
					target.getKey().send(mContext, 0, fillIn);
				} catch (PendingIntent.CanceledException e) {
					for (Iterator<KeptGeofence> it = mGeofences.iterator(); it.hasNext();) {
						if (it.next().pendingIntent.equals(target.getKey())) {
							it.remove();
						}
					}
				}
			}
		}
	}

	private static void queue(Map<PendingIntent, Map<Integer, List<CircularGeofence>>> toSend, PendingIntent target,
			int transition, CircularGeofence geofence) {
		Map<Integer, List<CircularGeofence>> byTransition = toSend.get(target);
		if (byTransition == null) {
			byTransition = new LinkedHashMap<Integer, List<CircularGeofence>>();
			toSend.put(target, byTransition);
		}
		List<CircularGeofence> list = byTransition.get(transition);
		if (list == null) {
			list = new ArrayList<CircularGeofence>();
			byTransition.put(transition, list);
		}
		list.add(geofence);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
