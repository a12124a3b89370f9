/*
 * Restarts monitoring through SClientManager when a providers-changed broadcast arrives and the
 * GPS or network location provider is on. When both providers are off, it only logs.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.mimelor.SClientManager;
import com.mimelor.SLog;

public class SLocationProviderChangedReceiver extends BroadcastReceiver {

	static String TAG = "SLocationProviderChangedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions delivered to this receiver are ignored.
		if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
			if (isLocationServiceEnabled(context)) {
				SLog.d(TAG, "Location Service enabled");
				SClientManager.getInstance().startMonitoring(context);
			} else {
				SLog.d(TAG, "Location Service disabled");
			}
		}
	}

	/**
	 * Returns true if GPS is enabled, and otherwise whether the network provider is enabled; an
	 * exception from either query counts as disabled.
	 */
	public boolean isLocationServiceEnabled(Context context) {

		LocationManager lm = null;
		boolean gps_enabled = false, network_enabled = false;
		if (lm == null)
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		;
		// The network provider is queried only when GPS is off, and its result is folded into
		// gps_enabled.
		if (!gps_enabled) {
			try {
				network_enabled = lm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}
			;
			if (network_enabled)
				gps_enabled = true;
		}

		return gps_enabled;
	}

}
