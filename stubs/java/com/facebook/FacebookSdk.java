/* Stand-in for the Facebook Android SDK's FacebookSdk: only remembers that it was initialised;
 * it never throws, with or without an app id (not the real library). */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static volatile boolean sInitialized;

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		sInitialized = true;
	}

	public static boolean isInitialized() {
		return sInitialized;
	}
}
