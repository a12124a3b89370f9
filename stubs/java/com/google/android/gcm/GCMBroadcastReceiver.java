/* Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm): not the real library.
 * Declared in the app's manifest for the GCM RECEIVE and REGISTRATION intents; it hands each one to the app's own
 * push service (com.mimelor.app.GCMIntentService, the GCMBaseIntentService the manifest declares). */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMRegistrar.startPushService(context, new Intent(intent));
	}
}
