/*
 * Reacts to connectivity broadcasts. When the intent has extras and the active network is
 * connected, it starts a background thread that syncs offline coupons through SClientManager. A
 * broadcast flagged with no connectivity is only logged.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mimelor.SClientManager;
import com.mimelor.SLog;

public class NetworkStateReceiver extends BroadcastReceiver
{
	final static String TAG = "NetworkStateReceiver";

	public void onReceive(final Context context, final Intent intent)
	{
		SLog.d(TAG, "Network connectivity change");
		if (intent.getExtras() != null) {
			ConnectivityManager cm =
					(ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A null active network or any state other than CONNECTED skips the sync entirely.
			if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
				if (SLog.available(Log.INFO)) {
					SLog.i(TAG, "Network " + ni.getTypeName() + " connected");
				}

				// Exceptions from starting the sync thread are swallowed, so the receiver still
				// returns normally.
				try {
					performAction(context, true);
				} catch (final Exception e) {
				}
			}
		}
		if (intent.getExtras() != null && intent.getExtras().getBoolean(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
			SLog.d(TAG, "There's no network connectivity");
		}
	}

	private void performAction(final Context context, final boolean isConnected)
	{
		final boolean networkActive = isConnected;

		if (networkActive) {
			try {
				// The coupon sync is synchronous, so it runs on its own thread rather than on the
				// thread that delivers the broadcast; a false result is not logged.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean result = SClientManager.getInstance()
														.syncOfflineCouponsSynchronusly(context);
						if (result) {
							SLog.d(TAG, "Coupons synced");
						}
					}
				});
				thread.start();
			} catch (final Exception e) {
			}
		}
	}
}
