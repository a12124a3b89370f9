/* Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): not the real library.
 * An IntentService that hands GCM intents to the app: RECEIVE to onMessage, REGISTRATION to onRegistered (keeping the
 * id in GCMRegistrar), onUnregistered or onError. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + join(senderIds));
		mSenderIds = senderIds;
	}

	private static String join(String[] ids) {
		StringBuilder s = new StringBuilder();
		if (ids != null) {
			for (String id : ids) {
				if (s.length() > 0) {
					s.append(',');
				}
				s.append(id);
			}
		}
		return s.toString();
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// Every RECEIVE intent goes to onMessage; the real class hands deleted-messages
			// notices to onDeletedMessages instead.
			onMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			String old = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, old);
		} else if (error != null) {
			// Every error goes straight to onError, whereas the real library first offers
			// SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff.
			onError(context, error);
		}
	}
}
