/* Stand-in for the Facebook Android SDK's internal Utility: reads the Facebook application id
 * from the app's manifest meta-data (not the real library). */
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utility {

	/** The manifest meta-data name that holds the application id. */
	private static final String APPLICATION_ID_META_DATA = "com.facebook.sdk.ApplicationId";

	private Utility() {
	}

	/** The application id, or null when the manifest gives none. */
	public static String getMetadataApplicationId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData == null) {
				return null;
			}
			Object value = info.metaData.get(APPLICATION_ID_META_DATA);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
