/* Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm): not the real library.
 * There is no GCM service on these machines, so register() plays its part: it issues a registration id and delivers
 * the REGISTRATION intent carrying it to the app's push service (a GCMBaseIntentService), which keeps the id here
 * (SharedPreferences) and calls onRegistered. */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Checks that the app declares its C2D_MESSAGE permission and a receiver, guarded by the GCM SEND permission,
	 * for both GCM intents. */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		PackageInfo info;
		try {
			info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		Set<String> gcmReceivers = new HashSet<String>();
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
					gcmReceivers.add(receiver.name);
				}
			}
		}
		if (gcmReceivers.isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
		}
		checkReceiver(context, gcmReceivers, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		checkReceiver(context, gcmReceivers, INTENT_FROM_GCM_MESSAGE);
	}

	private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		for (ResolveInfo receiver : receivers) {
			if (allowedReceivers.contains(receiver.activityInfo.name)) {
				return;
			}
		}
		throw new IllegalStateException("No receivers for action " + action);
	}

	/** "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		startPushService(context, intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Hands the intent to the app's push service: the service it declares that extends GCMBaseIntentService. */
	static void startPushService(Context context, Intent intent) {
		intent.setClassName(context, pushServiceClassName(context));
		context.startService(intent);
	}

	private static String pushServiceClassName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					try {
						Class<?> c = Class.forName(service.name, false, context.getClassLoader());
						if (GCMBaseIntentService.class.isAssignableFrom(c)) {
							return service.name;
						}
					} catch (ClassNotFoundException e) {
						// not this one
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// fall through
		}
		throw new IllegalStateException("No GCMBaseIntentService declared in the manifest of " + context.getPackageName());
	}
}
