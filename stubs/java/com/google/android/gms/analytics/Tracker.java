/* Stand-in for Google Analytics for Android's Tracker (com.google.android.gms.analytics): not the real library.
 * It accepts hits and does nothing else (there is no analytics service to send them to). */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		// Accepted; no analytics service exists here to send it to.
	}
}
