/*
 * Turns geofence transition broadcasts into local campaign alerts. onReceive picks the first
 * triggering geofence whose request id maps to a stored location, clears the inside flag on exit
 * and drops a repeat enter within the same hour. Otherwise it calls goAsync and refreshes server
 * content on a background thread before a campaign is chosen. contentUpdateFinished applies the
 * daily cap and prefers the location's featured campaign over a fallback campaign.
 * showFeaturedAlert then fills the message template, posts the notification, bumps cap counters
 * and marks the location inside. Counters and inside flags live in two SharedPreferences files
 * under keys stamped with the date or hour, so they restart as the key changes.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.mimelor.SBeaconHandler;
import com.mimelor.SClientManager;
import com.mimelor.SLog;
import com.mimelor.device.DeviceUtility;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;

import java.util.Date;
import java.util.List;

public class SLocationGeofenceTransitionReceiver extends BroadcastReceiver {

	/**
	 * Prefix of the region identifier handed to SBeaconHandler, joined to the location id with a
	 * dash, e.g. GEOFENCE_ALERT_LOC-42.
	 */
	public static final String LOCATION_REGION_IDENTIFIER_PREFIX = "GEOFENCE_ALERT_LOC";
	/**
	 * Server default key whose value is used as the alert template, with
	 * FEATURED_ALERT_MSG_DEFAULT passed as the fallback.
	 */
	static String FEATURED_ALERT_MSG_KEY = "CAMPAIGN_ALERT_MSG";
	/**
	 * Placeholders are words wrapped in three asterisks; showFeaturedAlert replaces them with the
	 * campaign name, merchant name, location name and formatted distance.
	 */
	static String FEATURED_ALERT_MSG_DEFAULT = "***campaign_name*** at ***merchant_name*** ***location_name*** ***dist***";

	/**
	 * Prefixes for three counter families in FEATURED_ALERT_CAPPING_PREF: rule 1 counts per
	 * featured campaign with no date, rule 2 per featured campaign per day, and rule 3 all alerts
	 * per day.
	 */
	private static final String CAPPING_RULE_1_KEY = "CAPPING_RULE_1_KEY_";
	private static final String CAPPING_RULE_2_KEY = "CAPPING_RULE_2_KEY_";
	private static final String CAPPING_RULE_3_KEY = "CAPPING_RULE_3_KEY_";

	/**
	 * The key holds the location id, then an hour stamp (yyyy-MM-dd HH), so each flag only covers
	 * the clock hour in which it was written.
	 */
	static String INSIDE_KEY_FORMAT = "__inside__%d__%s";

	private static final String TAG = "SLGTransitionReceiver";

	private static final String FEATURED_ALERT_CAPPING_PREF = "FEATURED_ALERT_CAPPING_PREF";
	static String LOCATION_INSIDE_STATS_PREF = "LOCATION_INSIDE_STATS_PREF";
	/**
	 * These instance fields carry the context and resolved location id from onReceive or
	 * simulateWithLocationId into the refresh thread.
	 */
	private Context mContext;
	private Integer mLocationId;
	/** Keeps a broadcast alive until the refresh thread has shown its alert; null for a simulation. */
	private PendingResult mPendingResult;

	@Override
	public void onReceive(final Context context, final Intent intent) {

		if (SLog.available(Log.DEBUG)) {
			SLog.d(TAG, intent.getExtras().toString());
		}

		mContext = context;

		Utility.debugNotification(mContext, "onReceive GeofenceTransition");

		// Retrieve the Geofencing intent
		GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);
		List<Geofence> geofences = null;

		// fromIntent can yield null, in which case geofences stays null and the else branch only
		// logs.
		if (geofenceEvent != null)
			geofences = geofenceEvent.getTriggeringGeofences();

		SLocation location = null;
		if (geofences != null) {
			if (SLog.available(Log.DEBUG)) {
				SLog.d(TAG, "geofences count = " + geofences.size());
				Utility.debugNotification(mContext, "geofences count = "
						+ geofences.size());
			}

			// Stops at the first geofence whose request id parses as an integer and maps to a
			// stored location. A parse or lookup exception just moves on to the next geofence. A
			// parsed id with no stored location leaves mLocationId set and location null, and the
			// checks below reject that case.
			for (Geofence geofence : geofences) {
				try {
					mLocationId = Integer.parseInt(geofence.getRequestId());

					location = SClientManager.getInstance().getLocationById(
							context, mLocationId);

					if ((mLocationId != null)
							&& (location != null)
					) {
						if (SLog.available(Log.DEBUG)) {
							SLog.d(TAG, location.getName());
							Utility.debugNotification(mContext,
									location.getName());
						}

						break; // one is enough
					}
				} catch (Exception e) {
				}
			}

			// geofenceEvent is non-null here, because geofences was only assigned from it.
			int transition = geofenceEvent.getGeofenceTransition();
			// Dwell falls through to the refresh without the inside check, so it can still alert
			// in an hour when an enter already did.
			if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
				Utility.debugNotification(mContext, "dwell mall");
			} else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
				// Exit clears this hour's inside flag before any id checks; setOutside itself
				// ignores a null id.
				Utility.debugNotification(mContext, "exit mall");
				setOutside(context, mLocationId);
				return;
			} else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
				Utility.debugNotification(mContext, "enter mall");

				// An enter for a location that showFeaturedAlert already flagged inside this hour
				// is dropped, so repeated enters within one hour post at most one alert.
				if (isInside(context, mLocationId)) {
					SLog.d(TAG, "Error: already isInside");
					Utility.debugNotification(mContext,
							"Error: already isInside");
					return;
				}
			} else {
				// Any other transition code does nothing.
				return;
			}

			if (mLocationId == null) {
				SLog.d(TAG, "location id not found from geofence");
				Utility.debugNotification(mContext,
						"location id not found from geofence");
				return;
			}

			if (location == null) {
				if (SLog.available(Log.DEBUG)) {
					SLog.d(TAG, "Location not found for location id = "
							+ mLocationId);
					Utility.debugNotification(mContext,
							"Location not found for location id = "
									+ mLocationId);
				}
				return;
			}

			// Content is refreshed before a campaign is chosen, so the alert uses current data
			// when the server is reachable. The broadcast stays open until that thread ends.
			mPendingResult = goAsync();
			updateContentsWithCallbackOnFinish();

		} else {
			SLog.d(TAG, "no geofence found for this intent");
			Utility.debugNotification(mContext,
					"no geofence found for this intent");
		}
	}

	/**
	 * Runs the alert path for a given location without a geofence event. It clears the inside flag
	 * first so a flag set this hour does not block the alert. On a fresh instance mPendingResult
	 * stays null, so no broadcast is finished afterwards.
	 */
	public void simulateWithLocationId(Context context, Integer locationId) {
		mContext = context;
		mLocationId = locationId;

		setOutside(context, mLocationId);

		updateContentsWithCallbackOnFinish();
	}

	/**
	 * Refreshes campaigns, featured campaigns, merchants, locations and server configuration, in
	 * that order, on a new thread. An exception stops the remaining refreshes, but the finally
	 * block still selects and shows alerts from whatever data is stored. The pending broadcast is
	 * finished last, so the receiver stays alive until the notifications are posted.
	 */
	private void updateContentsWithCallbackOnFinish() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SClientManager.getInstance()
							.updateCampaignsSynchronusly(mContext);
					SClientManager.getInstance()
							.updateFeaturedCampaignsSynchronusly(mContext);
					SClientManager.getInstance().updateMerchantsSynchronusly(
							mContext);
					SClientManager.getInstance()
							.updateLocationsSynchronusly(mContext);
					SClientManager.getInstance()
							.updateServerConfigrations(mContext);
				} catch (Exception e) {
				} finally {
					contentUpdateFinished(mContext, mLocationId);
					showMembershipFeaturedAlertAtLocationId(mContext,
							mLocationId);
					if (mPendingResult != null) {
						mPendingResult.finish();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * An id of -1 means no id and returns null without a lookup; the four lookups below follow the
	 * same rule.
	 */
	private static SLocation getLocationById(Context context, Integer locationId) {
		return (locationId == -1) ? null
				: SClientManager.getInstance().getLocationById(context,
						locationId);
	}

	private static SFeaturedCampaign getFeaturedCampaignAtLocation(
			Context context, Integer locationId) {
		return (locationId == -1) ? null
				: SClientManager.getInstance().getPrefferedFeaturedCampaign(
						context, locationId);
	}

	private static SCampaign getRandomCampaignAtLocation(Context context,
			Integer locationId) {
		return (locationId == -1) ? null
				: SClientManager.getInstance().getPrefferedCampaign(context,
						locationId);
	}

	private static SCampaign getCampaignById(Context context,
			Integer campaignId) {
		return (campaignId == -1) ? null
				: SClientManager.getInstance().getCampaignById(context,
						campaignId);
	}

	private static SMerchant getMerchantById(Context context,
			Integer merchantId) {
		return (merchantId == -1) ? null
				: SClientManager.getInstance().getMerchantById(context,
						merchantId);
	}

	/*************************************************************
	 * Show alert methods
	 *************************************************************/

	private static synchronized void contentUpdateFinished(Context context,
			Integer locationId) {

		/************************************************
		 * 1. FC selected if any 2. FC's C selected
		 ************************************************/

		if (shouldShowFeaturedAlertFor(context)) {
			// Like showFeaturedAlert, this method is static synchronized. Threads from separate
			// broadcasts therefore choose and count alerts one at a time, and the class lock is
			// held from the daily-cap check here through the daily increment in showFeaturedAlert.
			// date is used only in the debug log below.
			Date date = new Date();

			// A location missing from the store ends selection here, before analytics, counters or
			// the inside flag are touched.
			SLocation location = getLocationById(context, locationId);
			SCampaign campaign = null;

			/************************************************
			 * location
			 ************************************************/

			if (location == null) {
				Utility.debugNotification(context, "mall not found "
						+ locationId);
				SLog.d(TAG,
						"Location not found in the database: id = "
								+ locationId);
				return;
			}

			SClientManager
					.getInstance()
					.requestTrackGoogleAnalyticsActivity(context, "GEOFENCE",
							"DID_ENTER_LOCATION", "" + location.getName(), null);

			/************************************************
			 * attempt on Featured campaign
			 ************************************************/

			SFeaturedCampaign fCampaign = getFeaturedCampaignAtLocation(
					context, locationId);

			// The featured campaign only names a campaign id; if that campaign is not in the
			// store, campaign stays null and the fallback below runs.
			if (fCampaign != null) {

				campaign = getCampaignById(context, fCampaign.getCampaignId());

			} else {
				if (SLog.available(Log.DEBUG)) {
					Utility.debugNotification(context,
							"FC not found for loc id = " + locationId);
					SLog.d(TAG,
							"Featured campaign not found for location id = "
									+ locationId + " at " + date.toString());
				}
			}

			/************************************************
			 * attempt random campaign
			 ************************************************/

			if (campaign == null) {
				// This fallback runs when there is no featured campaign or its campaign is
				// missing. fCampaign is still passed on, so its cap count is incremented even when
				// this fallback campaign is the one shown.
				campaign = getRandomCampaignAtLocation(context, locationId);
			}

			/************************************************
			 * no campaign found for an alert
			 ************************************************/

			if (campaign == null) {
				if (SLog.available(Log.DEBUG)) {
					SLog.d(TAG,
							"No random campaign fond after appliying capping rules for loc id = "
									+ locationId);
					Utility.debugNotification(context,
							"No random campaign fond after appliying capping rules for loc id = "
									+ locationId);
				}

				// With nothing to alert about, only the analytics event is sent; no counter or
				// inside flag changes, so a later enter can try again.
				SClientManager.getInstance()
						.requestTrackGoogleAnalyticsActivity(
								context,
								"GEOFENCE",
								"DID_ENTER_LOCATION",
								String.format("NO_CAMPAIGN_FOUND_FOR_ALERTS"),
								null);

				return;
			}

			/***********************************************
			 * SHOW ALERT
			 ************************************************/

			showFeaturedAlert(context, location, fCampaign, campaign);
		}
	}

	/**
	 * Called after every refresh, whether or not a featured alert was shown; ids that are null,
	 * zero or below are rejected before SBeaconHandler is reached.
	 */
	static void showMembershipFeaturedAlertAtLocationId(Context context,
			Integer locationId) {

		if ((locationId == null) || (locationId <= 0)) {
			SLog.d(TAG, "MFA - locationId null");
			return;
		}

		String regionIdentifier = LOCATION_REGION_IDENTIFIER_PREFIX + "-"
				+ locationId;

		SBeaconHandler.getInstance().performOutdoorTaskForRegionIdentifier(
				regionIdentifier, locationId);
	}

	/**
	 * Only signed-in users are checked against the FEATURED_ALERT preference; signed-out users go
	 * straight to the null checks.
	 */
	private static synchronized void showFeaturedAlert(Context context,
			SLocation location, SFeaturedCampaign fCampaign, SCampaign campaign) {

		if (SClientManager.getInstance().isSignedIn(context)) {

			if (!SClientManager.getInstance().isPreferenceEnable(context,
					SUser.Preference.FEATURED_ALERT)) {

				Utility.debugNotification(context,
						"FA are disabled from user pref");
				SClientManager.getInstance()
						.requestTrackGoogleAnalyticsActivity(
								context,
								"GEOFENCE",
								"DID_ENTER_LOCATION",
								String.format("FEATURED_PREFERENCE_DISABLED"),
								null);

				return;
			}
		}

		if ((campaign == null) || (location == null)) {
			SLog.d(TAG, "showFeaturedAlert: location or campaign is null");
			Utility.debugNotification(context,
					"showFeaturedAlert: location or campaign is null");
			return;
		}

		String merchantName = null;

		// Without a stored merchant, the app name is used as the merchant name.
		SMerchant merchant = getMerchantById(context, campaign.getMerchantId());
		if (merchant == null) {
			merchantName = Utility.getAppName(context);
		} else {
			merchantName = merchant.getName();
		}

		String format = SClientManager.getInstance().getServerDefault(context,
				FEATURED_ALERT_MSG_KEY, FEATURED_ALERT_MSG_DEFAULT);

		String msg = new String(format);

		// Each placeholder key is written with escaped asterisks, e.g. \*\*\*campaign_name\*\*\*,
		// so the asterisks are matched literally rather than as repetition.
		String k = "\\*\\*\\*" + "campaign_name" + "\\*\\*\\*";

		String v = campaign.getName();

		msg = Utility.replaceAllPatren(msg, k, v);

		k = "\\*\\*\\*" + "merchant_name" + "\\*\\*\\*";
		v = merchantName;
		msg = Utility.replaceAllPatren(msg, k, v);

		k = "\\*\\*\\*" + "location_name" + "\\*\\*\\*";
		v = location.getName();
		msg = Utility.replaceAllPatren(msg, k, v);

		k = "\\*\\*\\*" + "dist" + "\\*\\*\\*";

		v = null;

		// Distance is shown only when it is known and positive: 1534.7 m gives (1.53km), and 640.9
		// m gives (640m) because intValue truncates. Otherwise v stays null for the dist
		// placeholder.
		Float dist = Utility.distanceFromCurrentLocation(context, location);

		if (dist != null && (dist > 0.0f)) {
			if (dist >= 1000.0f) {
				v = String.format("(%.2fkm)", (dist / 1000.0f));
			} else {
				v = String.format("(%dm)", dist.intValue());
			}
		}
		msg = Utility.replaceAllPatren(msg, k, v);

		String notiMessage = msg;

		// The notification extras carry the campaign id as a string and the type c.
		Bundle b = new Bundle();
		b.putString("id", "" + campaign.getId());
		b.putString("type", "c");

		DeviceUtility.showNotification(context, Utility.getAppName(context),
				notiMessage, b, true, true);

		// Counters are bumped only after the notification is posted: first the server cap counts
		// for both campaigns, then the local daily total that the daily-cap check reads.
		incrementNumberOfTimesAlertShown(context, fCampaign, campaign);
		incrementNumberOfTimesFeaturedAlertShownToday(context);

		trackAction(context, campaign);

		// Marks the location inside for the current hour, so onReceive drops a repeat enter.
		setInside(context, location.getId());
	}

	/*************************************************************
	 * Alert track action
	 *************************************************************/

	private static void trackAction(final Context context,
			final SCampaign campaign) {
		if ((campaign != null)) {

			// The analytics event is sent on the calling thread. The server track call runs on its
			// own thread, is skipped when offline, and any exception it raises is only logged.
			SClientManager
					.getInstance()
					.requestTrackGoogleAnalyticsActivity(context, "GEOFENCE",
							"DID_ENTER_LOCATION", "FEATURED_ALERT_SENT", null);

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (Utility.isConnectedToInternet(context))
							SClientManager.getInstance().requestTrackActivity(
									context, SClientManager.TrackActionType.ALERT_SENT,
									SClientManager.TrackObjectType.CAMPAIGN, campaign.getId());
					} catch (NoInternetConnectionException e) {
						SLog.e(TAG, "No Internet Connection Exception", e);

					} catch (Exception e) {
						SLog.e(TAG, "Exception", e);
					}

				}
			});
			thread.start();
		}
	}

	/*************************************************************
	 * Capping rules
	 *************************************************************/

	private static boolean shouldShowFeaturedAlertFor(Context context) {

		// The daily cap comes from the server cap count, and the check fails once today's total
		// reaches it. For example, a cap of 3 with 3 alerts shown today returns false, and a cap
		// of 0 blocks every alert.
		int MAX_FEATURED_ALERTS_PER_DAY = SClientManager.getInstance()
				.capCountForKey(context, "MAX_CAPP_COUT_ALERTS_PER_DAY");

		// capping rule 3
		if (getNumberOfTimesFeaturedAlertShownToday(context) >= MAX_FEATURED_ALERTS_PER_DAY) {
			if (SLog.available(Log.DEBUG)) {
				SLog.d(TAG,
						"shouldShowFeaturedAlertFor returning false capping rule 3: Max alerts shown today");
				Utility.debugNotification(context,
						"capping rule 3 fail: Max alters shown today");
			}

			SClientManager
					.getInstance()
					.requestTrackGoogleAnalyticsActivity(
							context,
							"GEOFENCE",
							"DID_ENTER_LOCATION",
							String.format(
									"CAPPING_RULE_3_FAIL:%d_ALERTS_SHOWN_TODAY",
									MAX_FEATURED_ALERTS_PER_DAY), null);

			return false;
		}

		return true;
	}

	/**
	 * This variant uses fixed limits for one featured campaign. It returns false for a null
	 * campaign, after 2 alerts ever, after 1 alert today, or after 3 alerts of any campaign today.
	 * Its counters are read from the rule 1 and rule 2 keys that the increment methods below
	 * write.
	 */
	private static boolean shouldShowFeaturedAlertFor(Context context,
			SFeaturedCampaign fCampaign) {
		if (fCampaign == null) {
			return false;
		}

		// capping rule 1
		if (getNumberOfTimesFeaturedAlertShown(context, fCampaign) >= 2) {
			if (SLog.available(Log.DEBUG)) {
				SLog.d(TAG,
						"shouldShowFeaturedAlertFor returning false capping rule 1 fail fCampaignId = "
								+ fCampaign.getId());
				Utility.debugNotification(context, "capping rule 1 fail");
			}

			SClientManager
					.getInstance()
					.requestTrackGoogleAnalyticsActivity(context, "GEOFENCE",
							"DID_ENTER_LOCATION", "CAPPING_RULE_1_FAIL", null);

			return false;
		}

		// capping rule 2
		if (getNumberOfTimesFeaturedAlertShownToday(context, fCampaign) >= 1) {
			if (SLog.available(Log.DEBUG)) {
				SLog.d(TAG,
						"shouldShowFeaturedAlertFor returning false capping rule 2 fail fCampaignId = "
								+ fCampaign.getId());

				Utility.debugNotification(context, "capping rule 2 fail");
			}

			SClientManager
					.getInstance()
					.requestTrackGoogleAnalyticsActivity(context, "GEOFENCE",
							"DID_ENTER_LOCATION", "CAPPING_RULE_2_FAIL", null);

			return false;
		}

		// capping rule 3
		if (getNumberOfTimesFeaturedAlertShownToday(context) >= 3) {
			if (SLog.available(Log.DEBUG)) {
				SLog.d(TAG,
						"shouldShowFeaturedAlertFor returning false capping rule 3 fail fCampaignId = "
								+ fCampaign.getId());

				Utility.debugNotification(context, "capping rule 3 fail");
			}

			SClientManager
					.getInstance()
					.requestTrackGoogleAnalyticsActivity(context, "GEOFENCE",
							"DID_ENTER_LOCATION", "CAPPING_RULE_3_FAIL", null);

			return false;
		}

		return true;
	}

	/*************************************************************
	 * Capping Preferences
	 *************************************************************/

	private static void updateCappingPreferenceFor(Context context,
			String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(
				FEATURED_ALERT_CAPPING_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(key, value);

		// apply writes to disk in the background but updates the in-memory values at once, so a
		// read right after sees the new count.
		editor.apply();
	}

	/**
	 * Missing keys read as 0, so each date-stamped key starts a new day's count at zero.
	 */
	private static int getCappingPreferenceFor(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(
				FEATURED_ALERT_CAPPING_PREF, Context.MODE_PRIVATE);
		int count = settings.getInt(key, 0);
		return count;
	}

	/*************************************************************
	 * Capping rule 1
	 *************************************************************/

	private static int getNumberOfTimesFeaturedAlertShown(Context context,
			SFeaturedCampaign fCampaign) {

		// The key is the prefix plus the featured campaign id, e.g. CAPPING_RULE_1_KEY_7.
		String key = CAPPING_RULE_1_KEY + fCampaign.getId();

		int value = getCappingPreferenceFor(context, key);
		return value;
	}

	/**
	 * Adds one to the same key the getter above reads; for example 1 becomes 2, which makes rule 1
	 * fail from then on.
	 */
	private static void incrementNumberOfTimesFeaturedAlertShown(
			Context context, SFeaturedCampaign fCampaign) // 1
	{
		String key = CAPPING_RULE_1_KEY + fCampaign.getId();

		int value = getCappingPreferenceFor(context, key);

		value++;

		updateCappingPreferenceFor(context, key, value);
	}

	/*************************************************************
	 * Capping rule 2
	 *************************************************************/

	private static int getNumberOfTimesFeaturedAlertShownToday(
			Context context, SFeaturedCampaign fCampaign) {
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		// The date and the id follow the prefix with no separator, so the key changes each day and
		// the count restarts at zero.
		String key = CAPPING_RULE_2_KEY + dateStr + fCampaign.getId();

		int value = getCappingPreferenceFor(context, key);
		return value;
	}

	/**
	 * Bumps the per-day count that rule 2 reads; a single increment is enough to fail rule 2 for
	 * the rest of that day.
	 */
	private static void incrementNumberOfTimesFeaturedAlertShownToday(
			Context context, SFeaturedCampaign fCampaign) // 2
	{
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		String key = CAPPING_RULE_2_KEY + dateStr + fCampaign.getId();

		int value = getCappingPreferenceFor(context, key);

		value++;

		updateCappingPreferenceFor(context, key, value);
	}

	/*************************************************************
	 * Capping rule 3
	 *************************************************************/

	private static int getNumberOfTimesFeaturedAlertShownToday(Context context) {
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		// One key per day, shared by every campaign.
		String key = CAPPING_RULE_3_KEY + dateStr;

		int value = getCappingPreferenceFor(context, key);
		return value;
	}

	/**
	 * showFeaturedAlert calls this after each posted alert; both the server-cap check and the
	 * fixed limit of 3 read the count it writes.
	 */
	private static void incrementNumberOfTimesFeaturedAlertShownToday(
			Context context) {

		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		String key = CAPPING_RULE_3_KEY + dateStr;

		int value = getCappingPreferenceFor(context, key);

		value++;

		updateCappingPreferenceFor(context, key, value);
	}

	/*************************************************************
	 * Cap counts
	 *************************************************************/

	private static void incrementNumberOfTimesAlertShown(Context context,
			SFeaturedCampaign fCampaign, SCampaign campaign) {

		// These are server-side cap counts; each increment is skipped when its campaign is null.
		if (fCampaign != null) {
			SClientManager.getInstance().incrementFeaturedCampaignCapCount(
					context, fCampaign.getId());
		}
		if (campaign != null) {
			SClientManager.getInstance().incrementCampaignCapCount(context,
					campaign.getId());
		}
	}

	/*************************************************************
	 * Inside Stats
	 *************************************************************/

	private static void setInside(Context context, Integer locationId) {
		// An id of null or 0 is ignored here, and the same guard appears in setOutside and
		// isInside.
		if ((locationId == null) || (locationId == 0)) {
			return;
		}

		SharedPreferences settings = context.getSharedPreferences(
				LOCATION_INSIDE_STATS_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// The stamp has hour granularity: a flag set at 14:xx is not seen by isInside at 15:xx, so
		// an enter in a new hour can alert again.
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd HH");

		String key = String.format(INSIDE_KEY_FORMAT, locationId, dateStr);

		editor.putBoolean(key, true);

		editor.apply();
	}

	private synchronized static void setOutside(Context context,
			Integer locationId) {
		if ((locationId == null) || (locationId == 0)) {
			return;
		}

		SharedPreferences settings = context.getSharedPreferences(
				LOCATION_INSIDE_STATS_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd HH");

		String key = String.format(INSIDE_KEY_FORMAT, locationId, dateStr);

		// Writes false instead of removing the key; isInside also reads a missing key as false, so
		// both mean outside.
		editor.putBoolean(key, false);

		editor.apply();
	}

	/**
	 * Reads only the flag for the current hour.
	 */
	private synchronized static boolean isInside(Context context,
			Integer locationId) {
		if ((locationId == null) || (locationId == 0)) {
			return false;
		}

		SharedPreferences settings = context.getSharedPreferences(
				LOCATION_INSIDE_STATS_PREF, Context.MODE_PRIVATE);

		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd HH");

		String key = String.format(INSIDE_KEY_FORMAT, locationId, dateStr);

		boolean isInside = settings.getBoolean(key, false);

		return isInside;
	}
}
