/* Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): not the real library.
 * The Play services host app does not exist on these machines; this stand-in does its work inside the app's process
 * (see com.google.android.gms.location), so the services are always available. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
