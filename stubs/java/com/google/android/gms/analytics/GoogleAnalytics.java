/* Stand-in for Google Analytics for Android's GoogleAnalytics (com.google.android.gms.analytics): not the real
 * library. There is no analytics service here: it hands out trackers that accept hits and send them nowhere. */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
