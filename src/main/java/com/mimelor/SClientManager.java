/*
 * Acts as a single facade that an app uses to reach the local content store and the remote
 * service. Settings such as the app id, hosts and keys are read lazily from string resources and
 * cached in fields. The sync methods read a last-sync value stored under the name of a
 * ServiceType, ask the service handler for changes since then, and pass any result other than NOK
 * to the content handler. Each kind of sync holds its own lock. The query methods read stored
 * objects and filter them in memory, for example to choose a campaign by location, weight and cap
 * count. The account, coupon and upload requests run inside an SRequest.AsyncTask and update the
 * stored user when the server answers OK.
 */
package com.mimelor;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.PostBody;
import com.mimelor.internal.ServiceResponse;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SVenue;
import com.mimelor.model.SWalletReceipt;
import com.mimelor.model.SWalletTransaction;
import com.mimelor.receiver.AlarmReceiver;

import java.io.File;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * A singleton reached through getInstance(). The latitude and longitude used by requests and by
 * nearest-location sorting come from getLatitude() and getLongitude(), which this class inherits.
 */
public class SClientManager extends SLocationManager {

	public final static String SESSION_EXPIRED_BROADCAST_MESSAGE = "SESSION_EXPIRED_BROADCAST_MESSAGE";

	static final String SDK_VERSION = "2.2.3";
	static final String SDK_BUILD_NUMBER = "0.5";
	static final String SERVER_API_VERSION = "2.3";
	static final String TAG = "SClientManager";

	/**
	 * Each synchronous updater below holds its own monitor. Two syncs of the same content type
	 * cannot overlap, while syncs of different types may run at the same time.
	 */
	private final Object lock = new Object();
	/**
	 * Guards the compare-then-write in setSessionId, so two callers cannot both see a stale value
	 * and both write it.
	 */
	private final Object sessionLock = new Object();
	/**
	 * Shared by updateCouponsSynchronusly and syncOfflineCouponsSynchronusly. A coupon download
	 * and an upload of offline redemptions therefore never interleave.
	 */
	private final Object couponsLock = new Object();
	private final Object addressMetadaLock = new Object();
	private final Object campignsLock = new Object();
	private final Object eventsLock = new Object();
	private final Object categoriesLock = new Object();
	private final Object merchantLock = new Object();
	private final Object featuredCampaignsLock = new Object();
	private final Object locationsLock = new Object();
	private final Object configsLock = new Object();

	/**
	 * Cached resource values. Null means not yet read, so a missing resource is looked up again on
	 * every call until it is present.
	 */
	private String _primaryHost;
	private String _secondaryHost;
	private String _appId;
	private String _publicKey;
	private String _privateKey;
	private String _deviceId;
	/**
	 * These are boxed so that null can mark "not yet read from resources" as a third state beside
	 * true and false.
	 */
	private Boolean _thirdPartyAuthentication;
	private Boolean _isGoogleAnalyticsEnable;

	/**
	 * Both handlers are created on first use and then reused for the life of the process. The
	 * service handler keeps the hosts and keys it was built with.
	 */
	private SContentHandler contentHandler;
	private SServiceHandler serviceHandler;
	/**
	 * In-memory copy of the session id held in the configuration store under the key "sessionId".
	 */
	private String sessionId;
	/**
	 * Server-provided key/value configuration, persisted as JSON. It is loaded lazily by
	 * serverDefaults().
	 */
	private HashMap<String, String> _serverDefaults;

	/**
	 * Action codes passed to requestTrackActivity, together with a TrackObjectType and the id of
	 * the object acted on.
	 */
	public enum TrackActionType {
		SMS, FB, EMAIL, ALERT, BROWSE, ALERT_SENT, PAYMENT_FAILED, CALENDAR_ADDED, TWITTER, WHATS_APP, WECHAT, CLICKED_LINK, INDOOR_ALERT_SENT, INDOOR_ALERT_CLICKED;
	};

	public enum TrackObjectType {
		CAMPAIGN, EVENT_CAMPAIGN, MERCHANT, LOCATION, CAMPAIGN_LINK, EVENT_LINK, MERCHANT_LINK, LOCATION_LINK, @SerializedName("INDOOR_MSG") INDOOR_MESSAGE;
	};

	/**
	 * uploadImage uses this to decide where the returned URL is kept. MEMBER_PROFILE goes into the
	 * membership info and MAIN_PROFILE into the user. RECEIPT is not stored locally.
	 */
	public enum UploadImageType {
		MEMBER_PROFILE, MAIN_PROFILE, RECEIPT;
	};

	public static final boolean mockMembershipImfo = false;
	public static final boolean mockUserProfileImage = false;

	/**
	 * Cached result of the debug_mode resource. It is null until isDebuggingMode first reads it.
	 */
	private Boolean isDebuggingMode;

	private SClientManager() {
	}

	/**
	 * Holder idiom: the JVM creates INSTANCE the first time getInstance touches this class, and
	 * class initialisation is thread-safe by the language rules.
	 */
	private static class SClientManagerHolder {
		public static final SClientManager INSTANCE = new SClientManager();
	}

	public static SClientManager getInstance() {
		return SClientManagerHolder.INSTANCE;
	}

	public String getMimelorClientSDKVerion() {
		return SClientManager.SDK_VERSION;
	}

	public String getMimelorClientSDKBuildNo() {
		return SClientManager.SDK_BUILD_NUMBER;
	}

	public String getMimelorServerAPIVersionNo() {
		return SClientManager.SERVER_API_VERSION;
	}

	/**
	 * Reads the three required resources up front. The checks run in the order app id, primary
	 * host, secondary host. The first one found null is logged and the process is ended with
	 * System.exit(0), so later checks never run.
	 */
	public void start(Context c) {
		_appId = getAppId(c);
		_primaryHost = getPrimaryHost(c);
		_secondaryHost = getSecondaryHost(c);

		if (_appId == null) {
			SLog.e(TAG, "res->values->mimelor.xml->appid is missing", new Exception("res->values->mimelor.xml->appid is missing"));
			System.exit(0);
		}

		else if (_primaryHost == null) {
			SLog.e(TAG, "res->values->mimelor.xml->appid is missing", new Exception("res->values->mimelor.xml->primary_host is missing"));
			System.exit(0);
		}

		else if (_secondaryHost == null) {
			SLog.e(TAG, "res->values->mimelor.xml->secondary_host is missing", new Exception("res->values->mimelor.xml->appid is missing"));
			System.exit(0);
		}
	}

	/**
	 * Creates the content handler on first call. When debug_mode is "true" it also shows a long
	 * toast. Any exception from showing the toast, such as a call from a thread without a Looper,
	 * is swallowed so the handler is still returned.
	 */
	SContentHandler getContentHandler(Context c) {
		if (this.contentHandler == null) {
			this.contentHandler = new SContentHandler(c);

			try {
				if (SClientManager.getInstance().isDebuggingMode(c)) {
					Toast.makeText(c, "DEBUGGING MODE", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {

			}
		}
		return this.contentHandler;
	}

	SServiceHandler getServiceHandler(Context c) {
		if (this.serviceHandler == null) {
			// The handler is built from the resource hosts, app id, private and public keys and
			// the device id. It is not rebuilt later, even if those values change.
			this.serviceHandler = new SServiceHandler(getPrimaryHost(c), getSecondaryHost(c), getAppId(c), getPrivateKey(c), getPublicKey(c), Utility.getUniqueID(c));
		}

		return this.serviceHandler;
	}

	/**
	 * The lazy resource getters below all work the same way. They fill the field once a non-null
	 * value is found and return the cached value after that.
	 */
	private String getAppId(Context c) {
		if (_appId == null) {
			_appId = Utility.getStringResourceByName(c, "appid");
		}
		return _appId;
	}

	String getPrimaryHost(Context c) {
		if (_primaryHost == null) {
			_primaryHost = Utility.getStringResourceByName(c, "primary_host");
		}
		return _primaryHost;
	}

	private String getSecondaryHost(Context c) {
		if (_secondaryHost == null) {
			_secondaryHost = Utility.getStringResourceByName(c, "secondary_host");
		}
		return _secondaryHost;
	}

	/**
	 * Only the exact string "true" enables third-party authentication. Any other value, or a
	 * missing resource, caches false for the life of the process.
	 */
	private boolean isThirdPartyAuthenticationEnable(Context c) {
		if (_thirdPartyAuthentication == null) {
			String thirdPartyAuthentication = Utility.getStringResourceByName(c, "third_party_authentication");

			if (thirdPartyAuthentication != null && thirdPartyAuthentication.equals("true")) {
				_thirdPartyAuthentication = true;
			}
			else {
				_thirdPartyAuthentication = false;
			}
		}
		return _thirdPartyAuthentication;
	}

	private String getPublicKey(Context c) {
		if (_publicKey == null) {
			_publicKey = Utility.getStringResourceByName(c, "public_key");
		}
		return _publicKey;
	}

	private String getPrivateKey(Context c) {
		if (_privateKey == null) {
			_privateKey = Utility.getStringResourceByName(c, "private_key");
		}
		return _privateKey;
	}

	private String getDeviceId(Context c) {
		if (_deviceId == null) {
			_deviceId = Utility.getUniqueID(c);
		}
		return _deviceId;
	}

	/**
	 * On the first call it reads ga_trackingId, and a non-empty id turns the flag on. It then
	 * builds a Tracker once, re-reading the id if this call did not already fetch it. Exceptions
	 * while building the tracker are ignored, so analytics failures do not reach callers.
	 */
	private boolean isGoogleAnalyticsEnable(Context c) {
		String trackingKey = null;

		if (_isGoogleAnalyticsEnable == null) {
			trackingKey = Utility.getStringResourceByName(c, "ga_trackingId");

			if (trackingKey != null && trackingKey.length() > 0) {
				_isGoogleAnalyticsEnable = true;
			}
		}

		try {
			if (_isGoogleAnalyticsEnable && mTracker == null) {
				if (trackingKey == null) {
					trackingKey = Utility.getStringResourceByName(c, "ga_trackingId");
				}
				if (trackingKey != null) {
					// Obtain the shared Tracker instance.
					mTracker = GoogleAnalytics.getInstance(c).newTracker(trackingKey);
				}
			}
		} catch (Exception e) {

		}

		return _isGoogleAnalyticsEnable;
	}

	/**
	 * Screen name applied to the tracker on each getTracker call, so every hit sent through it
	 * carries this value.
	 */
	private static final String TRACKING_SCREEN_NAME = "BG";
	private Tracker mTracker;

	/**
	 * Builds the tracker lazily through isGoogleAnalyticsEnable, then resets its screen name. It
	 * returns null when no tracker could be created.
	 */
	private Tracker getTracker(Context c) {
		if (mTracker == null) {
			isGoogleAnalyticsEnable(c);
		}
		if (mTracker != null) {
			mTracker.setScreenName(TRACKING_SCREEN_NAME);
		}

		return mTracker;
	}

	/**
	 * Falls back to the stored "sessionId" entry and never returns null; it returns "" when
	 * nothing is stored. Once "" is cached, the store is not read again until setSessionId changes
	 * the field.
	 */
	String getSessionId(Context c) {
		if (sessionId == null) {
			String value = getContentHandler(c).getConfigration("sessionId");
			if (value != null) {
				sessionId = value;
			}
		}

		if (sessionId == null) {
			sessionId = "";
		}
		return sessionId;
	}

	/**
	 * The parameter shadows the field. The null-to-"" normalisation changes only the local value,
	 * and this.sessionId is written only when the value differs from the current one. Example:
	 * with "abc" stored, setSessionId(c, null) writes "" to the store and to the field. Calling it
	 * again with null does nothing.
	 */
	void setSessionId(Context c, String sessionId) {

		synchronized (sessionLock) {
			if (sessionId == null) {
				sessionId = "";
			}

			String currentSessionId = getSessionId(c);

			if (!currentSessionId.equals(sessionId)) {
				getContentHandler(c).updateConfigration("sessionId", sessionId);
				this.sessionId = sessionId;
			}
		}
	}

	/**
	 * Only the string "true" turns debugging on. The answer is cached after the first resource
	 * read.
	 */
	public boolean isDebuggingMode(Context c) {
		if (isDebuggingMode != null) {
			return isDebuggingMode;
		}

		String str = Utility.getStringResourceByName(c, "debug_mode");
		if (str != null && str.equals("true")) {
			isDebuggingMode = true;
		} else {
			isDebuggingMode = false;
		}

		return isDebuggingMode;
	}

	public String getGCMSenderId(Context c) {
		return Utility.getStringResourceByName(c, "gcm_sender_id");
	}

	public void test(Context c) {
	}

	/**
	 * True once at least one location is in the store, which callers can use to tell whether a
	 * location sync has already delivered data.
	 */
	public boolean shouldDownloadContent(Context c) {
		ArrayList<SLocation> locations = getAllLocations(c);
		return locations != null && locations.size() > 0;
	}

	public void verifyDomains() {
	}

	/**
	 * Generic incremental sync. It fetches changes for one service type and stores them in the
	 * given table. It returns false when the request failed or the store reported no update.
	 */
	private <T> boolean requestAndUpdateObjectsSynchronusly(Context c, DbTable table, SServiceHandler.ServiceType serviceType, Class<T> classType) {
		ServiceResponse.GResponse<ServiceResponse.GData<T>> response = requestObjectsFromServerSynchronusly(c, serviceType, classType);
		return updateObjects(c, table, serviceType, response);
	}

	private <T> ServiceResponse.GResponse<ServiceResponse.GData<T>> requestObjectsFromServerSynchronusly(Context c, SServiceHandler.ServiceType serviceType, Class<T> classType) {
		// The last sync time is kept in the configuration store under the ServiceType's enum name.
		// For example, GetCategories is stored under the key "GetCategories".
		String lastSyncTime = getContentHandler(c).getConfigration(serviceType.name());

		ServiceResponse.GResponse<ServiceResponse.GData<T>> response = null;

		// All exceptions, including having no connection, timeouts and unknown hosts, are
		// swallowed here. The caller then sees a null response and reports false.
		try {
			response = getServiceHandler(c).requestData(c, lastSyncTime, serviceType, classType);
		} catch (NoInternetConnectionException e) {

		} catch (SocketTimeoutException e) {

		} catch (UnknownHostException e) {

		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * Any result other than NOK counts as usable. The unchecked cast means T must be an SObject
	 * subtype that the content handler can write to the given table.
	 */
	private <T> boolean updateObjects(Context c, DbTable table, SServiceHandler.ServiceType serviceType, ServiceResponse.GResponse<ServiceResponse.GData<T>> response) {
		boolean isUpdated = false;

		if (response != null && response.result != ServiceResponse.Result.NOK) {
			isUpdated = getContentHandler(c).updateContent(table, (ServiceResponse.GData<? extends SObject>) response.data, serviceType);
		}
		return isUpdated;
	}

	/**
	 * These typed variants follow the same rule as updateObjects: a null response or a NOK result
	 * leaves the store untouched and returns false.
	 */
	private boolean updateCouponObjects(Context c, ServiceResponse.GResponse<ServiceResponse.GGetCoupons> response) {
		boolean isUpdated = false;

		if (response != null && response.result != ServiceResponse.Result.NOK) {
			isUpdated = getContentHandler(c).updateCoupons(response.data);
		}
		return isUpdated;
	}

	private boolean updateWalletTransactionObjects(Context c, ServiceResponse.GResponse<ServiceResponse.GGetWalletTransactions> response) {
		boolean isUpdated = false;

		if (response != null && response.result != ServiceResponse.Result.NOK) {
			isUpdated = getContentHandler(c).updateWalletTransactions(response.data);
		}

		return isUpdated;
	}

	private boolean updateWalletReceiptObjects(Context c, ServiceResponse.GResponse<ServiceResponse.GGetWalletReceipts> response) {
		boolean isUpdated = false;

		if (response != null && response.result != ServiceResponse.Result.NOK) {
			isUpdated = getContentHandler(c).updateWalletReceipts(response.data);
		}

		return isUpdated;
	}

	private boolean updateAddressMatadata(Context c, ServiceResponse.GResponse<ServiceResponse.GGetAddressMetaData> response) {
		boolean isUpdated = false;

		if (response != null && response.result != ServiceResponse.Result.NOK) {
			isUpdated = getContentHandler(c).updateAddressMatadata(response.data);
		}
		return isUpdated;
	}

	public boolean isSignedIn(Context c) {
		return getContentHandler(c).isSignedIn();
	}

	/**
	 * Any exception while checking membership, for example when nobody is signed in, is treated as
	 * "not a member".
	 */
	public boolean isMemeber(Context c) {
		boolean isM = false;
		try {
			isM = getContentHandler(c).isMemeber();
		} catch (Exception e) {

		}
		return isM;
	}

	/**
	 * Stores the user through the content handler and always reports true.
	 */
	boolean signIn(Context c, SUser user) {
		getContentHandler(c).signIn(user);
		return true;
	}

	/**
	 * The expiry alarm of every stored coupon is cancelled first, ignoring failures. The session
	 * id is then cleared, and finally the content handler signs out.
	 */
	public void signOut(Context c) {
		SLog.d(TAG, "sign out");

		try {
			ArrayList<SCoupon> coupons = getAllCoupons(c);

			for (SCoupon coupon : coupons) {
				AlarmReceiver.cancelScheduledCouponExpiryNotification(c, coupon);
			}

		} catch (Exception e) {

		}

		getInstance().setSessionId(c, null);

		getContentHandler(c).signOut();
	}

	/**
	 * Rewards and campaigns share the CAMPAIGN table, but each keeps its own sync key. The
	 * non-short-circuit &= runs both requests even if the first fails, and returns true only if
	 * both succeed.
	 */
	public boolean updateCampaignsSynchronusly(Context c) {
		synchronized (campignsLock) {
			boolean isUpdated = true;

			isUpdated &= requestAndUpdateObjectsSynchronusly(c, DbTable.CAMPAIGN, SServiceHandler.ServiceType.GetActiveRewards, SCampaign.class);
			isUpdated &= requestAndUpdateObjectsSynchronusly(c, DbTable.CAMPAIGN, SServiceHandler.ServiceType.GetActiveCampaigns, SCampaign.class);
			return isUpdated;

		}
	}

	/**
	 * Event campaigns use a dedicated request and store method instead of the generic path. Any
	 * exception leaves isUpdated false.
	 */
	public boolean updateEventCampaignsSynchronusly(Context c) {
		synchronized (eventsLock) {
			boolean isUpdated = false;
			String lastSyncTime = getContentHandler(c).getConfigration(SServiceHandler.ServiceType.GetActiveEventCampaigns.name());

			ServiceResponse.GResponse<ServiceResponse.GGetEventCampaigns> response = null;
			try {
				response = getServiceHandler(c).requestEventCampaigns(c, lastSyncTime);
			} catch (Exception e) {

			}

			if (response != null && response.result != ServiceResponse.Result.NOK) {
				isUpdated = getContentHandler(c).updateEventCampaigns(response.data);
			}

			return isUpdated;
		}
	}

	public boolean updateCategoriesSynchronusly(Context c) {
		synchronized (categoriesLock) {
			boolean isUpdated = false;
			isUpdated = requestAndUpdateObjectsSynchronusly(c, DbTable.CATEGORY, SServiceHandler.ServiceType.GetCategories, SCategory.class);
			return isUpdated;
		}
	}

	public boolean updateMerchantsSynchronusly(Context c) {
		synchronized (merchantLock) {

			boolean isUpdated = false;
			isUpdated = requestAndUpdateObjectsSynchronusly(c, DbTable.MERCHANT, SServiceHandler.ServiceType.GetMerchants, SMerchant.class);
			return isUpdated;
		}
	}

	public boolean updateFeaturedCampaignsSynchronusly(Context c) {
		synchronized (featuredCampaignsLock) {
			boolean isUpdated = false;
			isUpdated = requestAndUpdateObjectsSynchronusly(c, DbTable.FEATURED_CAMPAIGN, SServiceHandler.ServiceType.GetActiveFeaturedCampaigns, SFeaturedCampaign.class);
			return isUpdated;
		}
	}

	/**
	 * Locations and outlets arrive in one response and are stored together. Unlike most syncs
	 * here, a failure is logged rather than silently dropped.
	 */
	public boolean updateLocationsSynchronusly(Context c) {
		synchronized (locationsLock) {
			boolean isUpdated = false;
			String lastSyncTime = getContentHandler(c).getConfigration(SServiceHandler.ServiceType.GetLocations.name());

			ServiceResponse.GResponse<ServiceResponse.GDataLocationOutlet> response = null;
			try {
				response = getServiceHandler(c).requestLocationOutletData(c, lastSyncTime);
			} catch (Exception e) {
				SLog.e(TAG, "UpdateLocations Exception", e);
			}

			if (response != null && response.result != ServiceResponse.Result.NOK) {
				isUpdated = getContentHandler(c).updateLocationsAndOutlets(response.data);
			}

			return isUpdated;
		}
	}

	/**
	 * Coupons are user data, so nothing is requested while signed out. The check happens before
	 * taking couponsLock.
	 */
	public boolean updateCouponsSynchronusly(Context c) {
		boolean isUpdated = false;

		if (isSignedIn(c)) {
			synchronized (couponsLock) {
				SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetCoupons;
				String lastSyncTime = getContentHandler(c).getConfigration(serviceType.name());

				ServiceResponse.GResponse<ServiceResponse.GGetCoupons> response = null;
				try {
					response = getServiceHandler(c).requestCoupons(c, lastSyncTime, getContentHandler(c).getUser());
				} catch (Exception e) {

				}

				if (response != null && response.result != ServiceResponse.Result.NOK) {
					isUpdated = updateCouponObjects(c, response);

					if (response.data != null) {
						// Expiry notifications are scheduled for the coupons in this response's
						// list. It runs after the store has been updated.
						AlarmReceiver.scheduleCouponExpiryNotification(c,response.data.list);
					}
				}
			}
		}
		return isUpdated;
	}

	public interface UpdateWalletTransactionsListner {
		public void onStartRequest();

		public void onCompleteRequest(boolean isUpdated);
	}

	/**
	 * Runs the wallet-transaction sync on the background task. Any exception becomes a failed
	 * response, and the listener receives only the success flag. execute((Void) null) passes a
	 * single null argument, because the task needs no input.
	 */
	public SRequest.AsyncTask requestUpdateUserWalletTransactions(final Context c, final UpdateWalletTransactionsListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				try {

					boolean success = updateUserWalletTransactionsSynchronusly(c);

					response = new SRequest.Response(success, null, null);

				} catch (Exception e) {
					SLog.e(TAG, "UpdateUserWalletTransactions Exception", e);
					response = new SRequest.Response(false, null, null);
				}

				return response;
			}

		}, new SRequest.AsyncTaskListner() {

			@Override
			public void onStartRequest() {
				listner.onStartRequest();

			}

			@Override
			public void onCompleteRequest(SRequest.Response response) {
				listner.onCompleteRequest(response.success);
			}
		});

		task.execute((Void) null);

		return task;
	}

	public interface UpdateWalletReceiptsListner {
		public void onStartRequest();

		public void onCompleteRequest(boolean isUpdated);
	}

	/**
	 * Same shape as requestUpdateUserWalletTransactions, but it syncs wallet receipts.
	 */
	public SRequest.AsyncTask requestUpdateUserWalletReceipts(final Context c, final UpdateWalletReceiptsListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				try {
					boolean success = updateUserWalletReceiptsSynchronusly(c);

					response = new SRequest.Response(success, null, null);

				} catch (Exception e) {
					SLog.e(TAG, "UpdateUserWalletReceipts Exception", e);
					response = new SRequest.Response(false, null, null);
				}

				return response;
			}

		}, new SRequest.AsyncTaskListner() {

			@Override
			public void onStartRequest() {
				listner.onStartRequest();

			}

			@Override
			public void onCompleteRequest(SRequest.Response response) {
				listner.onCompleteRequest(response.success);
			}
		});

		task.execute((Void) null);

		return task;
	}

	/**
	 * Synchronous and incremental, using the GetWalletTransactions sync key. It does nothing and
	 * returns false while signed out.
	 */
	boolean updateUserWalletTransactionsSynchronusly(Context c) {
		boolean isUpdated = false;

		if (isSignedIn(c)) {
			SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetWalletTransactions;
			String lastSyncTime = getContentHandler(c).getConfigration(serviceType.name());

			ServiceResponse.GResponse<ServiceResponse.GGetWalletTransactions> response = null;
			try {
				response = getServiceHandler(c).requestWalletTransactions(c, lastSyncTime, getContentHandler(c).getUser());
			} catch (Exception e) {

			}

			if (response != null && response.result != ServiceResponse.Result.NOK) {
				isUpdated = updateWalletTransactionObjects(c, response);
			}
		}
		return isUpdated;
	}

	/**
	 * Receipt counterpart of updateUserWalletTransactionsSynchronusly, keyed by GetReceipts. It
	 * also returns false while signed out.
	 */
	private boolean updateUserWalletReceiptsSynchronusly(Context c) {
		boolean isUpdated = false;

		if (isSignedIn(c)) {
			SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetReceipts;
			String lastSyncTime = getContentHandler(c).getConfigration(serviceType.name());

			ServiceResponse.GResponse<ServiceResponse.GGetWalletReceipts> response = null;
			try {
				response = getServiceHandler(c).requestWalletReceipts(c, lastSyncTime, getContentHandler(c).getUser());
			} catch (Exception e) {

			}

			if (response != null && response.result != ServiceResponse.Result.NOK) {
				isUpdated = updateWalletReceiptObjects(c, response);
			}
		}
		return isUpdated;
	}

	/**
	 * Address metadata is requested only while no sync value is stored for GetAddressMetaData.
	 * Once a non-empty value exists, every call returns true without any network request.
	 */
	public boolean updateAddressMatadaSynchronusly(Context c) {
		boolean isUpdated = false;

		synchronized (addressMetadaLock) {
			SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetAddressMetaData;
			String lastSyncTime = getContentHandler(c).getConfigration(serviceType.name());

			if (lastSyncTime != null && lastSyncTime.length() > 0) {
				SLog.d(TAG, "updateAddressMatadaSynchronusly: is only for the first lunch");
				isUpdated = true;
			} else {
				ServiceResponse.GResponse<ServiceResponse.GGetAddressMetaData> response = null;

				try {
					response = getServiceHandler(c).requestGetAddressMetaData(c);
				} catch (Exception e) {
					SLog.e(TAG, "UpdateAddressMetadata Exception", e);
				}

				if (response != null && response.result != ServiceResponse.Result.NOK) {
					isUpdated = updateAddressMatadata(c, response);
				}
			}

		}
		return isUpdated;
	}


	/**
	 * The stored value for GetIndoorMessages is sent as a json code rather than a time. Only an OK
	 * result with valid data that contains beaconsConfig leads to the config being saved to disk.
	 * The new code is stored only when the server sends one. The raw response is returned in every
	 * case so the caller can inspect it.
	 */
	ServiceResponse.GResponse<SBeaconConfigs.GGetIndoorMessages> requestBeaconConfigsSynchronusly(Context c) {
		SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetIndoorMessages;
		String jsonCode = getContentHandler(c).getConfigration(serviceType.name());

		ServiceResponse.GResponse<SBeaconConfigs.GGetIndoorMessages> jsonResponse = null;
		try {
			jsonResponse = getServiceHandler(c).requestBeaconConfigs(c, jsonCode);
		} catch (Exception e) {
			SLog.e(TAG, "requestBeaconConfigsSynchronusly Exception", e);
		}

		if (jsonResponse != null && jsonResponse.result == ServiceResponse.Result.OK) {
			if (jsonResponse != null && jsonResponse.data != null && jsonResponse.data.isValid()
					&& jsonResponse.data.beaconsConfig != null) {
				SBeaconConfigs.saveBeaconConfigsJsonToDisk(c, jsonResponse.data.beaconsConfig);

				if (jsonResponse.data.jsonCode != null) {
					getContentHandler(c).updateConfigration(serviceType.name(), jsonResponse.data.jsonCode);
				}
			}
		}
		return jsonResponse;
	}

	public String getGCMPushToken(Context c) {
		return getContentHandler(c).getGCMPushToken();
	}

	/**
	 * The server add-device request runs on a new thread whose outcome is only logged. The method
	 * returns the local registration result at once, without waiting for the server.
	 */
	public boolean registerGCM(final Context c, final String pushToken) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				ServiceResponse.GResponse<ServiceResponse.ResponseData> response = null;

				try {
					response = getServiceHandler(c).requestAddUserDevice(c, pushToken, null);
				} catch (Exception e) {

				}
				if (response != null && response.result == ServiceResponse.Result.OK) {
					SLog.d(TAG, "add user device request success");
				}
			}
		}).start();

		return getContentHandler(c).registerGCM(pushToken);
	}

	public boolean unRegisterGCM(Context c) {
		return getContentHandler(c).unRegisterGCM();
	}

	public SOutlet getOutletById(Context c, Integer id) {
		return (SOutlet) getContentHandler(c).getObjectById(DbTable.OUTLET, id);
	}

	/**
	 * Ids with no stored outlet are skipped, so the result can be shorter than the input while
	 * keeping its order. Example: ids [3, 7, 9] with outlet 7 missing gives [outlet 3, outlet 9].
	 * A null or empty array gives an empty list.
	 */
	public ArrayList<SOutlet> getOutletsByIds(Context c, Integer[] ids) {
		ArrayList<SOutlet> objects;

		if (ids == null || ids.length == 0) {
			objects = new ArrayList<SOutlet>();
		} else {
			objects = new ArrayList<SOutlet>(ids.length);
			for (Integer id : ids) {
				SOutlet obj = getOutletById(c, id);
				if (obj != null) {
					objects.add(obj);
				}
			}
		}

		return objects;
	}

	public SCampaign getCampaignById(Context c, Integer id) {
		return (SCampaign) getContentHandler(c).getObjectById(DbTable.CAMPAIGN, id);
	}

	public SFeaturedCampaign getFeaturedCampaignById(Context c, Integer id) {
		return (SFeaturedCampaign) getContentHandler(c).getObjectById(DbTable.FEATURED_CAMPAIGN, id);
	}

	public SCategory getCategoryById(Context c, Integer id) {
		return (SCategory) getContentHandler(c).getObjectById(DbTable.CATEGORY, id);
	}

	public SCoupon getCouponById(Context c, Integer id) {
		return (SCoupon) getContentHandler(c).getObjectById(DbTable.COUPON, id);
	}

	public SEvent getEventCampaignById(Context c, Integer id) {
		return (SEvent) getContentHandler(c).getObjectById(DbTable.EVENT, id);
	}

	public SOrganiser getOrganiserById(Context c, Integer id) {
		return (SOrganiser) getContentHandler(c).getObjectById(DbTable.ORGANISER, id);
	}

	public SVenue getVenueById(Context c, Integer id) {
		return (SVenue) getContentHandler(c).getObjectById(DbTable.VENUE, id);
	}

	public SMerchant getMerchantById(Context c, Integer id) {
		return (SMerchant) getContentHandler(c).getObjectById(DbTable.MERCHANT, id);
	}

	public SLocation getLocationById(Context c, Integer id) {
		return (SLocation) getContentHandler(c).getObjectById(DbTable.LOCATION, id);
	}

	public SCity getCityById(Context c, Integer id) {
		return (SCity) getContentHandler(c).getObjectById(DbTable.CITY, id);
	}

	public SProvince getProvinceById(Context c, Integer id) {
		return (SProvince) getContentHandler(c).getObjectById(DbTable.PROVINCE, id);
	}

	public SState getStateById(Context c, Integer id) {
		return (SState) getContentHandler(c).getObjectById(DbTable.STATE, id);
	}

	public SCountry getCountryById(Context c, Integer id) {
		return (SCountry) getContentHandler(c).getObjectById(DbTable.COUNTRY, id);
	}

	/**
	 * Returns one campaign to feature, trying sources from most to least specific and returning
	 * the first hit. The order is: featured reward (members only), featured campaign, a random
	 * campaign at the location, then a random campaign anywhere. The random picks are uniform, not
	 * weighted.
	 */
	public SCampaign getFeaturedCampaign(Context c, Integer selectedLocationId) {
		SFeaturedCampaign fc = null;
		SCampaign campaign = null;

		boolean isMember = false;

		try {
			// Only NotSignedInException is caught. A signed-out user is therefore treated as a
			// non-member.
			isMember = getContentHandler(c).isMemeber();
		} catch (NotSignedInException e) {

		}

		// Null, 0 and -1 all mean no location was chosen, and the nearest stored location is used
		// instead.
		if (selectedLocationId == null || selectedLocationId.equals(0) || selectedLocationId.equals(-1)) {
			SLocation nearestLcoation = getNearestLocation(c);

			if (nearestLcoation != null) {

				if (isMember) {
					fc = getFeaturedCampaignAtLocation(c, SCampaign.Type.REWARD, nearestLcoation.getId(), true);

					if (fc != null) {
						campaign = getCampaignById(c, fc.getCampaignId());
						if (campaign != null) {

							return campaign;
						}
					}
				}

				fc = getFeaturedCampaignAtLocation(c, SCampaign.Type.CAMPAIGN, nearestLcoation.getId(), true);

				if (fc != null) {
					campaign = getCampaignById(c, fc.getCampaignId());
					if (campaign != null) {

						return campaign;
					}
				}

				// Members may draw any type, including rewards. Non-members are first limited to
				// CAMPAIGN. Date, merchant and cap filters are off, and only campaigns with
				// coupons available are considered.
				ArrayList<SCampaign> campaignsList = getCampaignsWith(c, isMember ? null : SCampaign.Type.CAMPAIGN, null, null, null, nearestLcoation.getId(), null, null,
						true);

				if (campaignsList != null && campaignsList.size() > 0) {

					Random r = new Random();
					int idx = r.nextInt(campaignsList.size());

					campaign = campaignsList.get(idx);

					return campaign;
				}

				// If the typed search at this location found nothing, the type filter is dropped,
				// so any campaign type at the location can be chosen.
				campaignsList = getCampaignsWith(c, null, null, null, null, nearestLcoation.getId(), null, null, true);

				if (campaignsList != null && campaignsList.size() > 0) {
					Random r = new Random();
					int idx = r.nextInt(campaignsList.size());

					campaign = campaignsList.get(idx);

					return campaign;
				}
			}

			// Reached when there is no nearest location, or when the nearest one offered nothing.
			// The same two passes are repeated with no location filter.
			ArrayList<SCampaign> campaignsList = getCampaignsWith(c, isMember ? null : SCampaign.Type.CAMPAIGN, null, null, null, null, null, null, true);

			if (campaignsList != null && campaignsList.size() > 0) {

				Random r = new Random();
				int idx = r.nextInt(campaignsList.size());

				campaign = campaignsList.get(idx);

				return campaign;

			}

			campaignsList = getCampaignsWith(c, null, null, null, null, null, null, null, true);

			if (campaignsList != null && campaignsList.size() > 0) {

				Random r = new Random();
				int idx = r.nextInt(campaignsList.size());

				campaign = campaignsList.get(idx);

				return campaign;

			}
		} else {
			// With an explicit location there is no global fallback. An unknown id, or a location
			// with no matching campaign, returns null.
			SLocation location = getLocationById(c, selectedLocationId);

			if (location != null) {
				if (isMember) {
					fc = getFeaturedCampaignAtLocation(c, SCampaign.Type.REWARD, location.getId(), true);
					if (fc != null) {
						campaign = getCampaignById(c, fc.getCampaignId());
						if (campaign != null) {

							return campaign;
						}
					}
				}

				fc = getFeaturedCampaignAtLocation(c, SCampaign.Type.CAMPAIGN, location.getId(), true);
				if (fc != null) {
					campaign = getCampaignById(c, fc.getCampaignId());
					if (campaign != null) {

						return campaign;
					}
				}

				ArrayList<SCampaign> campaignsList = getCampaignsWith(c, isMember ? null : SCampaign.Type.CAMPAIGN, null, null, null, location.getId(), null, null, true);
				if (campaignsList != null && campaignsList.size() > 0) {
					Random r = new Random();
					int idx = r.nextInt(campaignsList.size());

					campaign = campaignsList.get(idx);

					return campaign;
				}

				campaignsList = getCampaignsWith(c, null, null, null, null, location.getId(), null, null, true);
				if (campaignsList != null && campaignsList.size() > 0) {
					Random r = new Random();
					int idx = r.nextInt(campaignsList.size());

					campaign = campaignsList.get(idx);

					return campaign;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first stored featured campaign of the given type that is currently featured,
	 * whose campaign exists and is not expired, and which has an outlet at locationId whose
	 * location is stored. The result follows the store's order.
	 */
	public SFeaturedCampaign getFeaturedCampaignAtLocation(Context c, SCampaign.Type type, Integer locationId, boolean atCurrentTime) {
		ArrayList<SFeaturedCampaign> fcamps = getAllFeaturedCampaigns(c);

		// The set is shared across all featured campaigns. An outlet already checked for one entry
		// is not looked up again for later entries. Example: FC1 lists outlet 5, which is at
		// another location. When FC2 lists [5, 8], only outlet 8 is fetched.
		HashSet<Integer> processedOutletIds = new HashSet<Integer>();

		for (SFeaturedCampaign campaign : fcamps) {

			if (atCurrentTime && !campaign.isFeaturedAtCurrentMoment()) {
				continue;
			}

			if (campaign.getType() == type) {

				SCampaign campaign1 = getCampaignById(c, campaign.getCampaignId());

				if (campaign1 != null && !campaign1.isExpired()) {

					Integer[] oIds = campaign.getOutletIds();
					if (oIds != null) {
						for (Integer oId : oIds) {
							if (processedOutletIds.contains(oId)) {
								continue;
							}
							SOutlet o = getOutletById(c, oId);

							if (o != null && o.getLocationId().equals(locationId)) {
								SLocation loc = getLocationById(c, o.getLocationId());
								if (loc != null) {
									return campaign;
								}
							}

							processedOutletIds.add(oId);

						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * A positive integer server default for the key wins. Otherwise four known featured/random
	 * keys fall back to 2, the alerts-per-day key to 3, and any other key to 0. Examples: a server
	 * value "5" gives 5; "0", "abc" or no entry gives 2 for MAX_CAPP_COUT_FOR_FEATURED_CAMPAIGN. A
	 * missing entry makes parseInt see null and throw, which the catch absorbs.
	 */
	public int capCountForKey(Context c, String key) {
		if (key == null) {
			return 0;
		}

		final int DEFAULT_CAP_COUNT = 2;

		try {
			int value = Integer.parseInt(getServerDefault(c, key));
			if (value > 0) {
				return value;
			}
		} catch (Exception e) {

		}

		try {
			if (key.equals("MAX_CAPP_COUT_FOR_FEATURED_CAMPAIGN")) {
				return DEFAULT_CAP_COUNT;
			}
			if (key.equals("MAX_CAPP_COUT_FOR_FEATURED_REWARD")) {
				return DEFAULT_CAP_COUNT;
			}
			if (key.equals("MAX_CAPP_COUT_FOR_RANDOM_CAMPAIGN")) {
				return DEFAULT_CAP_COUNT;
			}
			if (key.equals("MAX_CAPP_COUT_FOR_RANDOM_REWARD")) {
				return DEFAULT_CAP_COUNT;
			}

			if (key.equals("MAX_CAPP_COUT_ALERTS_PER_DAY")) {
				return 3;
			}

		} catch (Exception e) {

		}

		return 0;
	}

	/**
	 * Both increment methods delegate to the store for the matching table and return the count it
	 * reports.
	 */
	public int incrementFeaturedCampaignCapCount(Context c, Integer itemId) {
		return getContentHandler(c).incrementCapCount(DbTable.FEATURED_CAMPAIGN, itemId);
	}

	public int incrementCampaignCapCount(Context c, Integer itemId) {
		return getContentHandler(c).incrementCapCount(DbTable.CAMPAIGN, itemId);
	}

	SCampaign getRandomCampaignBasedOnWeights(Context c, SCampaign.Type type, Integer merchnatId, Integer locationId) {
		return getRandomCampaignBasedOnWeights(c, type, merchnatId, locationId, null);
	}

	/**
	 * The cap key is chosen by type: REWARD uses the random-reward cap, and every other type,
	 * including null, uses the random-campaign cap. Candidates must be valid now, match merchant
	 * and location, and be under the cap. When outletId is given, the list is narrowed to
	 * campaigns that belong to that outlet.
	 */
	SCampaign getRandomCampaignBasedOnWeights(Context c, SCampaign.Type type, Integer merchnatId, Integer locationId, Integer outletId) {
		Date date = new Date();

		int capCount;

		if (type != null && type == SCampaign.Type.REWARD) {
			capCount = capCountForKey(c, "MAX_CAPP_COUT_FOR_RANDOM_REWARD");
		} else {
			capCount = capCountForKey(c, "MAX_CAPP_COUT_FOR_RANDOM_CAMPAIGN");
		}

		ArrayList<SCampaign> campaignsList = getCampaignsWith(c, type, null, date, merchnatId, locationId, capCount);
		SCampaign randomCampaign = null;

		if (campaignsList != null && campaignsList.size() > 0) {

			if (outletId != null) {
				ArrayList<SCampaign> filteredCampaigns = new ArrayList<SCampaign>(campaignsList.size());

				for (SCampaign camap : campaignsList) {
					if (camap.belongsToOutlet(outletId)) {
						filteredCampaigns.add(camap);
					}
				}

				campaignsList = filteredCampaigns;
			}

			Random r = new Random();

			// From API 9 up, the pick goes through Utility.RandomCollection keyed by each
			// campaign's weight. Below API 9 it falls back to a uniform index into the list.
			if (Build.VERSION.SDK_INT >= 9) {
				Utility.RandomCollection<SCampaign> randomCollecion = new Utility.RandomCollection<SCampaign>(r);
				for (SCampaign camp : campaignsList) {
					randomCollecion.add(camp.getWeight(), camp);
				}

				randomCampaign = randomCollecion.next();
			} else {
				randomCampaign = campaignsList.get(r.nextInt(campaignsList.size()));
			}

		}

		return randomCampaign;
	}

	/**
	 * Short form used for random selection. It passes false for lastAlertShownToday and true for
	 * hasCouponsAvaliable.
	 */
	private ArrayList<SCampaign> getCampaignsWith(Context c, SCampaign.Type type, SCampaign.SubType subType, Date validDate, Integer merchantId, Integer locationId, Integer lessThenCapCount) {
		return getCampaignsWith(c, type, subType, validDate, merchantId, locationId, lessThenCapCount, false, true);
	}

	/**
	 * An unknown locationId returns an empty list rather than ignoring the filter. Status, type,
	 * subtype, merchant, cap count, alert and coupon flags are applied by the store query. The
	 * date and location checks are then applied in memory.
	 */
	ArrayList<SCampaign> getCampaignsWith(Context c, SCampaign.Type type, SCampaign.SubType subType, Date validDate, Integer merchantId, Integer locationId, Integer lessThenCapCount,
			Boolean lastAlertShownToday, Boolean hasCouponsAvaliable) {

		SLocation location = null;

		if (locationId != null) {
			location = getLocationById(c, locationId);

			if (location == null) {
				return new ArrayList<SCampaign>();
			}
		}

		ArrayList<SCampaign> camps = getContentHandler(c).getCampaignsWith(SCampaign.CampaignStatus.ACTIVE, type, subType, merchantId, lessThenCapCount, lastAlertShownToday, hasCouponsAvaliable).arrayList;

		ArrayList<SCampaign> filteredArray = new ArrayList<SCampaign>();

		for (SCampaign campaign : camps) {

			if (validDate != null && campaign.isExpiredForDate(validDate)) {
				continue;
			}

			if (location == null) {
				filteredArray.add(campaign);

				continue;
			}

			// A campaign with no location ids is dropped whenever a location filter is active. A
			// campaign is added at most once, because the loop stops at the first matching id.
			Integer[] lIds = campaign.getLocationIds();

			if (lIds != null) {
				for (Integer lId : lIds) {
					if (lId.equals(locationId)) {
						filteredArray.add(campaign);
						break;
					}
				}
			}
		}

		return filteredArray;
	}

	/**
	 * Featured counterpart of getCampaignsWith. A featured entry must be featured at the date, its
	 * campaign must exist and not be expired for that date, and, when a location is given, one of
	 * its outlets must lie there.
	 */
	private ArrayList<SFeaturedCampaign> getFeaturedCampaignsWith(Context c, SCampaign.Type type, Date validDate, Integer locationId, Integer lessThenCapCount) {
		SLocation location = null;

		if (locationId != null) {
			location = getLocationById(c, locationId);

			if (location == null) {
				return new ArrayList<SFeaturedCampaign>();
			}
		}

		ArrayList<SFeaturedCampaign> fcamps = getContentHandler(c).getFeaturedCampaignsWith(SFeaturedCampaign.FeaturedStatus.ACTIVE, type, lessThenCapCount, false).arrayList;

		ArrayList<SFeaturedCampaign> filteredArray = new ArrayList<SFeaturedCampaign>();

		for (SFeaturedCampaign fcamp : fcamps) {

			if (validDate != null && fcamp.isFeaturedAtDate(validDate) == false) {
				continue;
			}

			SCampaign campaign = getCampaignById(c, fcamp.getCampaignId());

			if (campaign == null || campaign.isExpiredForDate(validDate)) {
				continue;
			}

			if (location == null) {
				filteredArray.add(fcamp);

				continue;
			}

			// Here the set is rebuilt for each featured entry, so it only skips duplicate outlet
			// ids within a single entry.
			HashSet<Integer> processedOutletIds = new HashSet<Integer>();

			Integer[] oIds = fcamp.getOutletIds();
			if (oIds != null) {
				for (Integer oId : oIds) {
					if (processedOutletIds.contains(oId)) {
						continue;
					}

					SOutlet o = getOutletById(c, oId);

					if (o != null && o.getLocationId().equals(locationId)) {
						filteredArray.add(fcamp);
						break;
					}

					processedOutletIds.add(oId);
				}
			}
		}

		return filteredArray;
	}

	/**
	 * Members first look for featured rewards under the featured-reward cap. If that is empty, or
	 * for non-members, featured campaigns under the featured-campaign cap are used. One entry is
	 * chosen uniformly. If its campaign is no longer stored, null is returned instead of trying
	 * another entry.
	 */
	public SFeaturedCampaign getPrefferedFeaturedCampaign(Context c, Integer locationId) {

		boolean isMember = isMemeber(c);

		SFeaturedCampaign prefferedFeaturedCampaign = null;

		Date searchDate = new Date();

		ArrayList<SFeaturedCampaign> featuredList = null;

		if (isMember) {
			featuredList = getFeaturedCampaignsWith(c, SCampaign.Type.REWARD, searchDate, locationId, capCountForKey(c, "MAX_CAPP_COUT_FOR_FEATURED_REWARD"));
		}

		if (featuredList == null || featuredList.size() <= 0) {
			featuredList = getFeaturedCampaignsWith(c, SCampaign.Type.CAMPAIGN, searchDate, locationId, capCountForKey(c, "MAX_CAPP_COUT_FOR_FEATURED_CAMPAIGN"));
		}

		if (featuredList != null && featuredList.size() > 0) {
			Random r = new Random();
			prefferedFeaturedCampaign = featuredList.get(r.nextInt(featuredList.size()));
			if (prefferedFeaturedCampaign != null && getCampaignById(c, prefferedFeaturedCampaign.getCampaignId()) == null) {
				prefferedFeaturedCampaign = null;
			}
		}

		return prefferedFeaturedCampaign;
	}

	public SCampaign getPrefferedCampaign(Context c, Integer locationId) {
		return getPrefferedCampaign(c, null, locationId, null);
	}

	/**
	 * Members first draw from all types. Because type is null, this uses the random-campaign cap
	 * rather than the reward cap. If nothing qualifies, or for non-members, the draw is limited to
	 * CAMPAIGN.
	 */
	SCampaign getPrefferedCampaign(Context c, Integer merchantId, Integer locationId, Integer outletId) {
		boolean isMember = isMemeber(c);

		SCampaign prefferedCampaign = null;

		prefferedCampaign = null;

		if (isMember) {
			prefferedCampaign = getRandomCampaignBasedOnWeights(c, null, merchantId, locationId, outletId);
		}

		if (prefferedCampaign == null) {
			prefferedCampaign = getRandomCampaignBasedOnWeights(c, SCampaign.Type.CAMPAIGN, merchantId, locationId, outletId);
		}

		return prefferedCampaign;
	}

	public SLocation getNearestLocation(Context c) {
		SLocation location = null;

		// The stored list is copied so the sort does not reorder the store's own list.
		ArrayList<SLocation> locations = new ArrayList<SLocation>(getAllLocations(c));

		if (locations != null && locations.size() != 0) {
			final Double lat = getLatitude();
			final Double lng = getLongitude();

			// A null coordinate, or a value of 0 or -1 in either axis, counts as having no fix.
			// The method then returns null even when locations exist.
			if (lat != null && lng != null && lat != 0 && lng != 0 && lat != -1 && lng != -1) {

				Collections.sort(locations, new Comparator<SLocation>() {
					@Override
					public int compare(SLocation lhs, SLocation rhs) {

						int i = 0;

						// A location whose coordinates cannot be read keeps Float.MAX_VALUE and so
						// sorts after every measurable location. The first element after sorting
						// is the nearest.
						Float lhsDist = Float.MAX_VALUE;
						Float rhsDist = Float.MAX_VALUE;

						try {
							lhsDist = Utility.distance(lat, lng, lhs.getCoordinates().getLatitude(), lhs.getCoordinates().getLongitude());
						} catch (Exception e) {

						}
						try {
							rhsDist = Utility.distance(lat, lng, rhs.getCoordinates().getLatitude(), rhs.getCoordinates().getLongitude());
						} catch (Exception e) {

						}
						if (lhsDist != null && rhsDist != null) {
							i = lhsDist.compareTo(rhsDist);
						}
						return i;
					}
				});

				location = locations.get(0);
			}
		}

		return location;
	}

	public ArrayList<SOutlet> getOutletsBy(Context c, Integer locationId, Integer merchantId) {
		return getContentHandler(c).getOutletsBy(locationId, merchantId);

	}

	/**
	 * The store applies the location and merchant filters. The category filter is applied here,
	 * and only when categoryId is not null.
	 */
	public ArrayList<SOutlet> getOutletsBy(Context c, Integer locationId, Integer merchantId, Integer categoryId) {
		ArrayList<SOutlet> outlets = getContentHandler(c).getOutletsBy(locationId, merchantId);

		if (categoryId != null) {
			ArrayList<SOutlet> filteredOutlets = new ArrayList<SOutlet>();

			for (SOutlet o : outlets) {
				if (o.belongsToCategory(categoryId)) {
					filteredOutlets.add(o);
				}
			}

			outlets = filteredOutlets;
		}

		return outlets;
	}

	/**
	 * Returns the stored outlets of one campaign in the campaign's outlet order. Missing outlets
	 * are skipped, and an unknown campaign gives an empty list.
	 */
	public ArrayList<SOutlet> getOutletsBy(Context c, Integer campaignId) {

		ArrayList<SOutlet> outlets = new ArrayList<SOutlet>();

		SCampaign campaign = getCampaignById(c, campaignId);

		if (campaign != null) {

			Integer[] outletIds = campaign.getOutletIds();

			if (outletIds != null) {
				for (int i = 0; i < outletIds.length; i++) {
					SOutlet o = getOutletById(c, outletIds[i]);

					if (o != null) {
						outlets.add(o);
					}
				}
			}
		}

		return outlets;
	}

	/**
	 * Uses equals against the campaign's merchant id. A null merchantId therefore matches no
	 * campaign.
	 */
	public ArrayList<SCampaign> getCampaignsBy(Context c, Integer merchantId) {
		ArrayList<SCampaign> campaigns = getAllActiveCampaigns(c);

		ArrayList<SCampaign> result = new ArrayList<SCampaign>();

		for (SCampaign campaign : campaigns) {
			if (campaign.getMerchantId().equals(merchantId)) {
				result.add(campaign);
			}
		}

		return result;
	}

	public ArrayList<SCampaign> getCampaignsBy(Context c, Integer outletId, Integer merchantId, Integer categoryId, Integer locationId) {
		return getCampaignsBy(c, null, outletId, merchantId, categoryId, locationId);
	}

	/**
	 * Every filter that is not null must match. A null filter is ignored, so passing all nulls
	 * returns every live campaign.
	 */
	public ArrayList<SCampaign> getCampaignsBy(Context c, SCampaign.Type type, Integer outletId, Integer merchantId, Integer categoryId, Integer locationId) {
		ArrayList<SCampaign> campaigns = getAllActiveCampaigns(c);

		ArrayList<SCampaign> result = new ArrayList<SCampaign>();

		for (SCampaign campaign : campaigns) {

			if ((type != null && campaign.getType() != type) || (merchantId != null && !campaign.getMerchantId().equals(merchantId)) || (outletId != null && !campaign.belongsToOutlet(outletId))
					|| (categoryId != null && !campaign.belongsToCategory(categoryId)) || (locationId != null && !campaign.belongsToLocation(locationId))) {
				continue;
			}

			result.add(campaign);
		}

		return result;
	}

	public ArrayList<SOutlet> getAllOutlets(Context c) {
		return (ArrayList<SOutlet>) getContentHandler(c).getAll(DbTable.OUTLET);
	}

	public ArrayList<SMerchant> getAllMerchants(Context c) {
		return (ArrayList<SMerchant>) getContentHandler(c).getAll(DbTable.MERCHANT);
	}

	public ArrayList<SFeaturedCampaign> getAllFeaturedCampaigns(Context c) {
		return (ArrayList<SFeaturedCampaign>) getContentHandler(c).getAll(DbTable.FEATURED_CAMPAIGN);
	}

	/**
	 * Returns null while signed out, so callers can tell "no user" from an empty list. The
	 * receipts method below follows the same rule.
	 */
	public ArrayList<SWalletTransaction> getUserWalletTransactions(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return (ArrayList<SWalletTransaction>) getContentHandler(c).getAll(DbTable.WALLET_TRANSACTION);
	}

	public ArrayList<SWalletReceipt> getUserWalletReceipts(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return (ArrayList<SWalletReceipt>) getContentHandler(c).getAll(DbTable.WALLET_RECEIPT);
	}

	public ArrayList<SCategory> getAllCategories(Context c) {
		return (ArrayList<SCategory>) getContentHandler(c).getAll(DbTable.CATEGORY);
	}

	public ArrayList<SCoupon> getAllCoupons(Context c) {
		return (ArrayList<SCoupon>) getContentHandler(c).getAll(DbTable.COUPON);
	}

	public ArrayList<SEvent> getAllEvents(Context c) {
		return (ArrayList<SEvent>) getContentHandler(c).getAll(DbTable.EVENT);
	}

	public ArrayList<SLocation> getAllLocations(Context c) {
		return (ArrayList<SLocation>) getContentHandler(c).getAll(DbTable.LOCATION);
	}

	public ArrayList<SCity> getAllCities(Context c) {
		return (ArrayList<SCity>) getContentHandler(c).getAll(DbTable.CITY);
	}

	public ArrayList<SProvince> getAllProvinces(Context c) {
		return (ArrayList<SProvince>) getContentHandler(c).getAll(DbTable.PROVINCE);
	}

	public ArrayList<SState> getAllStates(Context c) {
		return (ArrayList<SState>) getContentHandler(c).getAll(DbTable.STATE);
	}

	public ArrayList<SCountry> getAllCountries(Context c) {
		return (ArrayList<SCountry>) getContentHandler(c).getAll(DbTable.COUNTRY);
	}

	/**
	 * Null, 0 and -1 return every event. Otherwise an event is kept if its organiser or its venue
	 * is of LOCATION type with that id. The continue statements ensure each event is added at most
	 * once.
	 */
	public ArrayList<SEvent> getEventCampaigns(Context c, Integer locationId) {
		if (locationId == null || locationId.equals(0) || locationId.equals(-1)) {
			return getAllEvents(c);
		}

		ArrayList<SEvent> events = getAllEvents(c);

		ArrayList<SEvent> filteredEvents;

		if (events == null) {
			filteredEvents = new ArrayList<SEvent>();
		} else {
			filteredEvents = new ArrayList<SEvent>(events.size());

			for (SEvent event : events) {
				SEvent.Organiser organiser = event.getOrganiser();

				if (organiser != null) {
					SEvent.OrganiserType otype = organiser.getType();
					Integer oId = organiser.getId();

					if (otype != null && otype == SEvent.OrganiserType.LOCATION && (oId != null && oId.equals(locationId))) {
						filteredEvents.add(event);
						continue;
					}

				}

				SEvent.Venue venue = event.getVenue();

				if (venue != null) {
					SEvent.VenueType vtype = venue.getType();
					Integer vId = venue.getId();

					if (vtype != null && vtype == SEvent.VenueType.LOCATION && vId != null && (vId.equals(locationId))) {
						filteredEvents.add(event);
						continue;
					}
				}
			}
		}
		return filteredEvents;
	}

	/**
	 * Each organiser or venue filter applies only when both its type and its id are given. An
	 * event matching the organiser is not checked again for the venue. When both pairs are null,
	 * the result is empty.
	 */
	ArrayList<SEvent> getEventCampaigns(Context c, SEvent.OrganiserType organiserType, Integer organiserId, SEvent.VenueType venueType, Integer venuId) {
		ArrayList<SEvent> events = getAllEvents(c);

		ArrayList<SEvent> filteredEvents;

		if (events == null) {
			filteredEvents = new ArrayList<SEvent>();
		} else {
			filteredEvents = new ArrayList<SEvent>(events.size());

			for (SEvent event : events) {
				if (organiserType != null && organiserId != null) {
					SEvent.Organiser organiser = event.getOrganiser();

					if (organiser != null) {
						SEvent.OrganiserType otype = organiser.getType();
						Integer oId = organiser.getId();

						if (otype != null && otype == organiserType && (oId != null && oId.equals(organiserId))) {
							filteredEvents.add(event);
							continue;
						}

					}
				}

				if (venueType != null && venuId != null) {
					SEvent.Venue venue = event.getVenue();

					if (venue != null) {
						SEvent.VenueType vtype = venue.getType();
						Integer vId = venue.getId();

						if (vtype != null && vtype == venueType && vId != null && (vId.equals(venuId))) {
							filteredEvents.add(event);
						}
					}
				}
			}
		}
		return filteredEvents;
	}

	/**
	 * Merchants are derived from outlets at the location and category. Each merchant id is looked
	 * up once, and only ACTIVE merchants are kept, in the order their outlets appear.
	 */
	public ArrayList<SMerchant> getMerchantsBy(Context c, Integer locationId, Integer categoryId) {
		ArrayList<SOutlet> outlets = getOutletsBy(c, locationId, null, categoryId);

		ArrayList<SMerchant> filteredMerchants = new ArrayList<SMerchant>();

		HashSet<Integer> merchantIds = new HashSet<Integer>();

		for (SOutlet o : outlets) {
			if (!merchantIds.contains(o.getMerchantId())) {
				merchantIds.add(o.getMerchantId());
				SMerchant m = getMerchantById(c, o.getMerchantId());
				if (m != null && m.getStatus() == SMerchant.MerchantStatus.ACTIVE) {
					filteredMerchants.add(m);
				}
			}
		}

		return filteredMerchants;
	}

	/**
	 * Collects the union of location ids across live campaigns. Because a HashSet is used, the
	 * result carries no particular order.
	 */
	public ArrayList<SLocation> getAllActiveLocations(Context c) {
		ArrayList<SCampaign> campaigns = getAllActiveCampaigns(c);

		HashSet<Integer> locationIds = new HashSet<Integer>();
		for (SCampaign cam : campaigns) {
			Integer[] lids = cam.getLocationIds();
			if (lids != null && lids.length > 0) {
				locationIds.addAll(Arrays.asList(lids));
			}
		}

		ArrayList<SLocation> objects;

		if (locationIds.size() <= 0) {
			objects = new ArrayList<SLocation>(0);
		} else {
			objects = new ArrayList<SLocation>(locationIds.size());

			for (Integer id : locationIds) {
				SLocation obj = getLocationById(c, id);
				if (obj != null) {
					objects.add(obj);
				}
			}
		}

		return objects;
	}

	/**
	 * Keeps the store's category order and retains only categories that some live campaign
	 * references.
	 */
	public ArrayList<SCategory> getAllActiveCategories(Context c) {
		ArrayList<SCategory> categories = getAllCategories(c);
		ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();

		ArrayList<SCampaign> campaigns = getAllActiveCampaigns(c);

		HashSet<Integer> categoryIds = new HashSet<Integer>();
		for (SCampaign cam : campaigns) {
			Integer[] cids = cam.getCategoryIds();
			if (cids != null && cids.length > 0) {
				categoryIds.addAll(Arrays.asList(cids));
			}
		}

		for (SCategory cat : categories) {
			if (categoryIds.contains(cat.getId())) {
				activeCategories.add(cat);
			}
		}

		return activeCategories;
	}

	/**
	 * Same as the overload above, but only campaigns that belong to locationId contribute category
	 * ids.
	 */
	public ArrayList<SCategory> getAllActiveCategories(Context c, Integer locationId) {
		ArrayList<SCategory> categories = getAllCategories(c);
		ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();

		ArrayList<SCampaign> campaigns = getAllActiveCampaigns(c);

		HashSet<Integer> categoryIds = new HashSet<Integer>();
		for (SCampaign cam : campaigns) {
			if (cam.belongsToLocation(locationId)) {
				Integer[] cids = cam.getCategoryIds();
				if (cids != null && cids.length > 0) {
					categoryIds.addAll(Arrays.asList(cids));
				}
			}
		}

		for (SCategory cat : categories) {
			if (categoryIds.contains(cat.getId())) {
				activeCategories.add(cat);
			}
		}

		return activeCategories;
	}

	/**
	 * Unlike getAllActiveCategories, categories here come from the outlets at the location,
	 * whether or not any campaign is live there.
	 */
	public ArrayList<SCategory> getCategories(Context c, Integer locationId) {
		ArrayList<SCategory> categories = getAllCategories(c);
		ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();

		ArrayList<SOutlet> outlets = getOutletsBy(c, locationId, null);

		HashSet<Integer> categoryIds = new HashSet<Integer>();

		for (SOutlet outlet : outlets) {
			Integer[] cids = outlet.getCategoryIds();
			if (cids != null && cids.length > 0) {
				categoryIds.addAll(Arrays.asList(cids));
			}
		}

		for (SCategory cat : categories) {
			if (categoryIds.contains(cat.getId())) {
				activeCategories.add(cat);
			}
		}

		return activeCategories;
	}

	/**
	 * Passing null as the type asks the store for live campaigns of every type.
	 */
	public ArrayList<SCampaign> getAllActiveCampaigns(Context c) {
		return getContentHandler(c).getAllLiveCampaigns(null);
	}

	public ArrayList<SCampaign> getAllActiveCampaigns(Context c, SCampaign.Type type) {
		return getContentHandler(c).getAllLiveCampaigns(type);
	}

	public ArrayList<SMerchant> getAllActiveMerchants(Context c) {
		ArrayList<SCampaign> campaigns = getAllActiveCampaigns(c);

		HashSet<Integer> merchantIds = new HashSet<Integer>();

		for (SCampaign cam : campaigns) {

			Integer mid = cam.getMerchantId();

			// Null and 0 merchant ids are skipped, so campaigns without a real merchant add
			// nothing.
			if (mid != null && mid != 0) {
				merchantIds.add(mid);
			}
		}

		ArrayList<SMerchant> objects;

		if (merchantIds.size() <= 0) {
			objects = new ArrayList<SMerchant>(0);
		} else {
			objects = new ArrayList<SMerchant>(merchantIds.size());

			for (Integer id : merchantIds) {
				SMerchant obj = getMerchantById(c, id);
				if (obj != null) {
					objects.add(obj);
				}
			}
		}

		return objects;
	}

	public ArrayList<SCoupon> getAllNewCoupons(Context c) {
		return getContentHandler(c).getAllNewCoupons(c);
	}

	public ArrayList<SCoupon> getAllUsedCoupons(Context c) {
		return getContentHandler(c).getAllUsedCoupons(c);
	}

	/**
	 * Each user getter below returns null while signed out. When signed in, it reads the stored
	 * user again on every call.
	 */
	public Integer getUserId(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getContentHandler(c).getUser().getId();
	}

	public String getUsername(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getContentHandler(c).getUser().getEmail();
	}

	private String getPassword(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getContentHandler(c).getUser().getPassword();
	}

	public String getGivenName(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getContentHandler(c).getUser().getGivenName();
	}

	public String getFamilyName(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getContentHandler(c).getUser().getFamilyName();
	}

	/**
	 * Missing name parts become "" and are joined with one space. Example: given name "Ann" and no
	 * family name gives "Ann ".
	 */
	public String getFullName(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		String gn = getContentHandler(c).getUser().getGivenName();
		String fn = getContentHandler(c).getUser().getFamilyName();

		if (fn == null) {
			fn = "";
		}

		if (gn == null) {
			gn = "";
		}

		return gn + " " + fn;
	}

	public SUser.Gender getGender(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getGender();
	}

	public String getDob(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getDob();
	}

	public Object getUserInfo(Context c, String key) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getUserInfo(key);
	}

	public String getMembershipId(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getMembershipId();
	}

	/**
	 * Needs a signed-in user who is also a member. Otherwise it returns null.
	 */
	public SUser.MembershipInfo getMembershipInfo(Context c) {

		if (!isSignedIn(c) || !isMemeber(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getMermbershipInfo();
	}

	public ArrayList<SFollow> getFollowList(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getFollowList();
	}

	/**
	 * Returns null while signed out. A follow with no stored record reports UNFOLLOW.
	 */
	public SFollow.Status getFollowStatus(Context c, SFollow.Type followType, Integer objectId) {
		if (!isSignedIn(c)) {
			return null;
		}

		SFollow follow = getContentHandler(c).getUser().getFollow(objectId, followType);

		if (follow == null) {
			return SFollow.Status.UNFOLLOW;
		}

		return follow.getStatus();
	}

	public String getEmail(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getEmail();
	}

	public String getPhoneNo(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getPhoneNo();
	}

	public String getProfileImage(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getProfileImage();
	}

	public SUser.AccountType getAccountType(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getAccountType();
	}

	/**
	 * Only DISABLE counts as off. Any other status, including one never set, reports enabled. A
	 * signed-out user reports false.
	 */
	public boolean isPreferenceEnable(Context c, SUser.Preference preference) {
		if (!isSignedIn(c)) {
			return false;
		}

		SUser user = getContentHandler(c).getUser();

		boolean isEnable = (user.getPreferenceStatus(preference) == SUser.PreferenceStatus.DISABLE) ? false : true;

		return isEnable;
	}

	public SFollow getFollow(Context c, Integer followId, SFollow.Type followType) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getFollow(followId, followType);
	}

	/**
	 * The stored user's follows are updated only after an OK result. The listener receives the
	 * server response wrapped as it is.
	 */
	public SRequest.AsyncTask requestSetUserFollows(final Context c, final ArrayList<SFollow> followList, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				SUser user = getContentHandler(c).getUser();

				try {
					ServiceResponse.GResponse<ServiceResponse.ResponseData> response1 = getServiceHandler(c).requestSetUserFollow(c, user, followList);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						user.updateFollows(followList);
						getContentHandler(c).updateUser(user);
					}

					response = new SRequest.Response(response1);

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	public ArrayList<SUser.Wallet> getUserWallets(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}

		return getContentHandler(c).getUser().getWallets();
	}

	/**
	 * Synchronous. Every follow returned by the server is marked FOLLOW and replaces the stored
	 * list; an empty list also replaces it. Any exception from the request returns false.
	 */
	public boolean updateUserFollow(Context c) {
		boolean isUpdated = false;

		SUser user = getContentHandler(c).getUser();
		ServiceResponse.GResponse<ServiceResponse.GGetUserFollow> response1 = null;

		try {
			response1 = getServiceHandler(c).requestGetUserFollow(c, user);
		} catch (Exception e) {
			return isUpdated;
		}

		if (response1 != null && response1.result == ServiceResponse.Result.OK) {

			if (response1.data != null && response1.data.list != null) {
				for (SFollow f : response1.data.list) {
					f.setStatus(SFollow.Status.FOLLOW);
				}
				user.setFollowList(response1.data.list);
				getContentHandler(c).updateUser(user);
				isUpdated = true;
			}
		}

		return isUpdated;
	}

	public static interface GetWalletListner {

		public void onStartRequest();

		public void onCompleteRequest(ArrayList<SUser.Wallet> wallets);
	}

	/**
	 * The listener is given the wallets read from the store after the task, not the response. On
	 * failure it therefore sees the previously stored wallets, or null while signed out.
	 */
	public SRequest.AsyncTask requestUserWallets(final Context c, final GetWalletListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				try {
					SUser user = getContentHandler(c).getUser();

					ServiceResponse.GResponse<ServiceResponse.GGetWallets> response1 = getServiceHandler(c).requestGetUserWallets(c, user);

					if (response1.result == ServiceResponse.Result.OK) {
						user.setWallets(response1.data.wallets);
						getContentHandler(c).updateUser(user);
					}

					response = new SRequest.Response(response1);

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, new SRequest.AsyncTaskListner() {
			@Override
			public void onStartRequest() {
				listner.onStartRequest();
			}

			@Override
			public void onCompleteRequest(SRequest.Response response) {
				listner.onCompleteRequest(getUserWallets(c));
			}
		});

		task.execute((Void) null);

		return task;
	}

	/**
	 * The campaign's merchant code string is split on commas and compared without regard to case
	 * and without trimming. Example: "ABC,def" accepts "DEF". "ABC, def" rejects "def", because
	 * the second part is " def".
	 */
	public boolean isRedemptionCodeValid(Context c, Integer couponId, String redemptionCode) {
		SCoupon coupon = getCouponById(c, couponId);
		SCampaign campaign = coupon != null ? getCampaignById(c, coupon.getCampaignId()) : null;

		if (coupon == null || campaign == null) {
			return false;
		}

		String redeemptionCodesString = campaign.getMerchantRedemptionCode();
		if (redeemptionCodesString == null) {
			return false;
		}

		String[] redeemptionCodes = redeemptionCodesString.split(",");

		if (redeemptionCodes == null || redeemptionCodes.length == 0) {
			return false;
		}

		for (String code : redeemptionCodes) {
			if (code.equalsIgnoreCase(redemptionCode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Asks the server to create a coupon, then branches on the locally stored campaign. If the
	 * campaign, its type or its subtype is missing, the result is an unknown error even though the
	 * server answered OK.
	 */
	public SRequest.AsyncTask requestCreateCouponSynchronously(final Context c, final Integer campaignId, final SCampaign.PaymentMethod paymentMethod, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				try {
					ServiceResponse.GResponse<ServiceResponse.GCreateCoupon> response1 = getServiceHandler(c).requestCreateCoupon(c, getContentHandler(c).getUser(), campaignId, paymentMethod, getLatitude(),
							getLongitude());

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {

						HashMap<String, String> result = new HashMap<String, String>(2);

						final SCampaign campaign = getCampaignById(c, campaignId);

						if (campaign == null || campaign.getType() == null || campaign.getSubType() == null) {
							response = SRequest.Response.unKnownErrorRespnse();
						} else {
							SCampaign.Type type = campaign.getType();
							SCampaign.SubType subType = campaign.getSubType();

							// Transactional campaigns need a second request to start payment. The
							// result map carries token, paymentAccount name, method and
							// transactionId for the caller's payment step. User content is not
							// refreshed on this path.
							if (type == SCampaign.Type.CAMPAIGN && subType == SCampaign.SubType.TRANSACTIONAL) {
								ServiceResponse.GResponse<ServiceResponse.GMakePaymentCoupon> makePaymentresponse = getServiceHandler(c).requestMakePaymentCoupon(c, getContentHandler(c).getUser(),
										response1.data.transactionId, response1.data.paymentMethod);

								if (makePaymentresponse != null && makePaymentresponse.result == ServiceResponse.Result.OK) {
									result.put("token", makePaymentresponse.data.token);
									result.put("paypalAccount", makePaymentresponse.data.paypalAccount.name());

									if (makePaymentresponse.data.paymentMethod != null) {
										result.put("paymentMethod", makePaymentresponse.data.paymentMethod.name());
									}

									if (response1.data.transactionId != null) {
										result.put("transactionId", response1.data.transactionId.toString());
									}

									response = new SRequest.Response(true, result, null);
								} else {
									response = new SRequest.Response(response1);
								}
							} else {
								// Other coupons are issued at once. Their ids go into the result,
								// and coupons, wallet transactions and receipts are refreshed
								// synchronously before the listener is told.
								if (type == SCampaign.Type.CAMPAIGN && subType == SCampaign.SubType.BUY_ZERO_DOLLAR) {
									result.put("couponId", response1.data.couponId.toString());
									result.put("transactionId", response1.data.transactionId.toString());
									if (response1.data.paymentMethod != null) {
										result.put("paymentMethod", response1.data.paymentMethod.name());
									}

									updateUserRelatedContentsSynchronously(c);
								} else {
									result.put("couponId", response1.data.couponId.toString());
									result.put("transactionId", response1.data.transactionId.toString());
									if (response1.data.paymentMethod != null) {
										result.put("paymentMethod", response1.data.paymentMethod.name());
									}

									updateUserRelatedContentsSynchronously(c);
								}

								// For rewards, user details are also refreshed on a separate task.
								// That refresh is not awaited.
								if (type == SCampaign.Type.REWARD) {
									requestUpdateUserDetails(c, null);

								}

								response = new SRequest.Response(true, result, null);
							}
						}
					} else {
						response = new SRequest.Response(response1);
					}
				} catch (Exception e) {
					SLog.e(TAG, "CreateCoupon Exception", e);
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Refreshes coupons, wallet transactions and receipts in that order while signed in. Each step
	 * swallows its own failures, so a later step still runs.
	 */
	private void updateUserRelatedContentsSynchronously(Context c) {
		if (isSignedIn(c)) {
			updateCouponsSynchronusly(c);
			updateUserWalletTransactionsSynchronusly(c);
			updateUserWalletReceiptsSynchronusly(c);
		}
	}

	/**
	 * On OK, couponId and campaignId are put into the result when present. User content is then
	 * refreshed so the newly paid coupon appears locally.
	 */
	public SRequest.AsyncTask requestConfirmPaymentCoupon(final Context c, final String transactionToken, final Integer transactionId, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				try {
					ServiceResponse.GResponse<ServiceResponse.GConfirmPaymentCoupon> response1 = getServiceHandler(c).requestConfirmPaymentCoupon(c, getContentHandler(c).getUser(), transactionId,
							transactionToken, getLongitude(), getLatitude());

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {

						HashMap<String, String> result = new HashMap<String, String>(2);
						if (response1.data.couponId != null) {
							result.put("couponId", response1.data.couponId.toString());
						}

						if (response1.data.campaignId != null) {
							result.put("campaignId", response1.data.campaignId.toString());
						}

						updateUserRelatedContentsSynchronously(c);

						response = new SRequest.Response(true, result, null);
					} else {
						response = new SRequest.Response(response1);
					}

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Passes the server result straight to the listener without changing any local data.
	 */
	public SRequest.AsyncTask requestRevokePurchaseCoupon(final Context c, final Integer campaignId, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				try {
					ServiceResponse.GResponse<ServiceResponse.ResponseData> response1 = getServiceHandler(c).requestRevokePurchaseCoupon(c, getContentHandler(c).getUser(), campaignId);

					response = new SRequest.Response(response1);

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Redeems without the server after an online attempt found no connection. It stores enough
	 * request data for syncOfflineCouponsSynchronusly to replay later.
	 */
	private SRequest.Response redeemCouponOffline(Context c, Integer couponId, String redemptionCode, Date timestamp, Double latitude, Double longtitude) {
		SRequest.Response response;
		try {

			Date timestamp1 = new Date();

			SCoupon coupon = getCouponById(c, couponId);

			if (coupon == null) {
				response = SRequest.Response.unKnownErrorRespnse();
			} else {

				// Coupons that are REDEEMED, REDEEMED_OFFLINE or REFUNDED are reported as already
				// redeemed, and EXPIRED as expired. Any other non-NEW status goes on to the checks
				// below.
				if (coupon.getStatus() != SCoupon.CouponStatus.NEW) {
					if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED || coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE || coupon.getStatus() == SCoupon.CouponStatus.REFUNDED) {
						response = new SRequest.Response(SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED, "Coupon is already redeemed");
						return response;
					} else if (coupon.getStatus() == SCoupon.CouponStatus.EXPIRED) {
						response = new SRequest.Response(SRequest.ERROR_CODE_COUPON_EXPIRED, "Coupon is expired");
						return response;
					}
				}

				SCampaign campaign = getCampaignById(c, coupon.getCampaignId());
				if (coupon == null || coupon.isCouponExpired()) {
					response = new SRequest.Response(SRequest.ERROR_CODE_COUPON_EXPIRED, "Coupon is expired");
				}

				else if (campaign.isCampaignType() && campaign.getSubType() == SCampaign.SubType.TRANSACTIONAL) {
					response = SRequest.Response.noInternetConnectionErrorResponse();
				}

				else if (campaign.isRewardType()) {
					response = SRequest.Response.noInternetConnectionErrorResponse();
				}

				else if (!isRedemptionCodeValid(c, couponId, redemptionCode)) {
					response = new SRequest.Response(SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE, "Invalid redeemption code");
				}

				else {
					// Records the redemption as a PostBody JSON string, including an MD5 of the
					// stored password, and keeps it in the coupon's offline info. The coupon is
					// marked REDEEMED_OFFLINE with the current time, and its expiry alarm is
					// cancelled.
					PostBody postBody = new PostBody("", "", "");
					postBody.params.couponId = couponId;
					postBody.params.timestamp = Utility.getDateAsString(timestamp1);
					postBody.params.redemptionCode = redemptionCode;
					postBody.params.latitude = latitude;
					postBody.params.longitude = longtitude;
					postBody.params.userEmail = getEmail(c);
					postBody.params.password = Utility.getMD5String(getPassword(c));
					postBody.params.accountType = getAccountType(c);

					String offlineInfo = Utility.getJson(postBody);

					coupon.setStatus(SCoupon.CouponStatus.REDEEMED_OFFLINE);
					coupon.setTime(timestamp1);
					coupon.setOfflineInfo(offlineInfo);
					getContentHandler(c).updateCouponStatus(coupon.getId(), SCoupon.CouponStatus.REDEEMED_OFFLINE, timestamp1, offlineInfo);

					AlarmReceiver.cancelScheduledCouponExpiryNotification(c, Integer.valueOf(coupon.getId()));

					response = new SRequest.Response(true, null, null);

				}
			}
		} catch (Exception e) {
			response = SRequest.Response.unKnownErrorRespnse();
		}

		return response;
	}

	/**
	 * Tries the server first. On OK the store marks the coupon REDEEMED with the caller's
	 * timestamp, and its expiry alarm is cancelled.
	 */
	public SRequest.AsyncTask requestRedeemCoupon(final Context c, final Integer couponId, final String redemptionCode, final Date timestamp, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;

				try {
					ServiceResponse.GResponse<ServiceResponse.ResponseData> response1 = getServiceHandler(c).requestRedeemCoupon(c, getContentHandler(c).getUser(), couponId, redemptionCode, timestamp,
							getLongitude(), getLatitude());

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						getContentHandler(c).updateCouponStatus(couponId, SCoupon.CouponStatus.REDEEMED, timestamp, null);

						SCoupon coupon = getCouponById(c, couponId);
						coupon.setStatus(SCoupon.CouponStatus.REDEEMED);
						coupon.setTime(timestamp);

						AlarmReceiver.cancelScheduledCouponExpiryNotification(c, Integer.valueOf(coupon.getId()));
					}

					response = new SRequest.Response(response1);

				} catch (NoInternetConnectionException e) {
					SCoupon coupon = getCouponById(c, couponId);

					if (coupon == null) {
						response = SRequest.Response.unKnownErrorRespnse();
					} else {

						SCampaign campaign = getCampaignById(c, coupon.getCampaignId());
						if (campaign == null) {
							response = SRequest.Response.unKnownErrorRespnse();
						}

						else if (campaign.isCampaignType() && campaign.getSubType() == SCampaign.SubType.TRANSACTIONAL) {
							response = SRequest.Response.noInternetConnectionErrorResponse();
						}

						else if (campaign.isRewardType()) {
							response = SRequest.Response.noInternetConnectionErrorResponse();
						}

						else {
							response = redeemCouponOffline(c, couponId, redemptionCode, timestamp, getLatitude(), getLongitude());
						}
					}

				} catch (NotSignedInException e) {
					response = SRequest.Response.notSignedInErrorResponse();
				}

				catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Replays offline redemptions to the server under couponsLock. A null list reports false and
	 * an empty list reports true. Otherwise the result is true even if some coupons failed,
	 * because those keep their offline state for a later pass.
	 */
	public boolean syncOfflineCouponsSynchronusly(Context c) {

		if (!Utility.isConnectedToInternet(c)) {
			return false;
		}

		boolean success = false;

		synchronized (couponsLock) {
			ArrayList<SCoupon> coupons = getContentHandler(c).getAllOfflineRedeemedCoupons();

			if (coupons == null) {
				success = false;
			} else if (coupons.size() == 0) {
				success = true;
			} else {
				Gson gson = new Gson();

				for (SCoupon coupon : coupons) {

					if (coupon.getStatus() != SCoupon.CouponStatus.REDEEMED_OFFLINE || coupon.getOfflineInfo() == null) {
						continue;
					}

					PostBody postBody = null;

					try {
						postBody = gson.fromJson(coupon.getOfflineInfo(), PostBody.class);
					} catch (Exception e) {

					}

					// A coupon whose stored JSON cannot be parsed, or lacks a coupon id or
					// redemption code, is skipped and stays offline.
					if (postBody == null || postBody.params == null || postBody.params.couponId == null
							|| postBody.params.redemptionCode == null) {
						continue;
					}

					ServiceResponse.GResponse<ServiceResponse.ResponseData> response = null;

					try {
						response = getServiceHandler(c).requestRedeemOfflineCoupon(c, postBody.params);
					} catch (NoInternetConnectionException e) {
						return false;
					} catch (NotSignedInException e) {

					} catch (SocketTimeoutException e) {

					} catch (UnknownHostException e) {

					} catch (Exception e) {
						SLog.e(TAG, "SyncOfflineCouponsException Exception", e);
					}

					// On OK the coupon becomes REDEEMED with the time captured at offline
					// redemption, and its offline info is cleared so it is not sent again.
					if (response != null && response.result == ServiceResponse.Result.OK) {
						coupon.setStatus(SCoupon.CouponStatus.REDEEMED);
						coupon.setTime(Utility.getDate(postBody.params.timestamp));
						coupon.setOfflineInfo(null);
						getContentHandler(c).updateObject(coupon);
					}

					if (response != null && response.result == ServiceResponse.Result.OK) {
						coupon.setStatus(SCoupon.CouponStatus.REDEEMED);
						coupon.setTime(Utility.getDate(postBody.params.timestamp));
						coupon.setOfflineInfo(null);

						getContentHandler(c).updateCouponStatus(coupon.getId(), SCoupon.CouponStatus.REDEEMED, Utility.getDate(postBody.params.timestamp), null);
					}
				}
				success = true;
			}
		}

		return success;
	}


	public boolean requestTrackActivity(Context c, TrackActionType actionType, TrackObjectType objectType, Integer objectId) throws NoInternetConnectionException,
			SocketTimeoutException, UnknownHostException {
		return requestTrackActivity(c, actionType, objectType, objectId, null);
	}

	/**
	 * Synchronous, and network exceptions reach the caller. Any result other than NOK counts as
	 * success.
	 */
	public boolean requestTrackActivity(Context c, TrackActionType actionType, TrackObjectType objectType, Integer objectId, String extraInfo) throws NoInternetConnectionException,
			SocketTimeoutException, UnknownHostException {

		ServiceResponse.GResponse<ServiceResponse.ResponseData> response = getServiceHandler(c).requestTrackActivity(c, getContentHandler(c).getUser(), actionType, objectType, objectId, extraInfo, getLongitude(), getLatitude());

		return response != null && response.result != ServiceResponse.Result.NOK;
	}

	/**
	 * Does nothing when no tracking id is configured. A null category or action is thrown inside
	 * the try and only logged. Label and value are set only when given.
	 */
	public void requestTrackGoogleAnalyticsActivity(Context c, String category, String action, String label, Long value) {

		try {
			if (!isGoogleAnalyticsEnable(c)) {
				return;
			}

			if (category == null) {
				throw new Exception("Google Analytics tracking Exception: category can't be null");
			}

			if (action == null) {
				throw new Exception("Google Analytics tracking Exception: action can't be null");
			}

			Tracker t = getTracker(c);

			// Build and send an Event.
			if (t != null) {
				HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();

				if (category != null) {
					hitBuilder.setCategory(category);
				}
				if (action != null) {
					hitBuilder.setAction(action);
				}
				if (label != null) {
					hitBuilder.setLabel(label);
				}
				if (value != null) {
					hitBuilder.setValue(value);
				}
				t.send(hitBuilder.build());
			}

		} catch (Exception e) {
			SLog.e(TAG, "Google Analytics tracking Exception", e);
		}
	}

	/**
	 * Sends the contact form and hands the server response to the listener unchanged.
	 */
	public SRequest.AsyncTask requestContactUs(final Context c, final String title, final String name, final String email, final String inquirytype, final String details, final String phoneno, final Integer locationId,
			SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {
					ServiceResponse.GResponse<ServiceResponse.ResponseData> response1 = getServiceHandler(c).requestContactUs(c, title, name, email, inquirytype, details, phoneno, locationId);

					response = new SRequest.Response(response1);
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	public SRequest.AsyncTask requestSignIn(final Context c, final String useremail, final String password, SRequest.AsyncTaskListner listner) {
		// Sign-out runs at once on the calling thread, before the request task starts. Local user
		// data is therefore cleared even if the sign-in then fails.
		signOut(c);

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {
					SUser.AccountType accountType = SUser.AccountType.EMAIL;

					// The account type follows the third_party_authentication resource:
					// THIRD_PARTY when it is "true", otherwise EMAIL.
					if (isThirdPartyAuthenticationEnable(c)) {
						accountType = SUser.AccountType.THIRD_PARTY;
					}

					ServiceResponse.GResponse<SUser> response1 = getServiceHandler(c).requestSignIn(c, useremail, password, accountType);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						SUser user = response1.data;

						// the server prepares the object with id, family, givenname
						// but never the password

						if (user != null) {
							user.setPassword(password);

						}
						if (SUser.verifyUser(user)) {

							// After a verified sign-in, the campaign, reward and featured-campaign
							// sync values are set to "0". The next sync of each then sends "0"
							// instead of the time recorded earlier, and user content is refreshed.
							signIn(c, user);

							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), "0");
							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), "0");
							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveFeaturedCampaigns.name(), "0");
							updateUserRelatedContentsSynchronously(c);
						}

					}

					response = new SRequest.Response(response1);
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Needs a signed-in user. Membership credentials are checked as THIRD_PARTY together with the
	 * push token, device id and current user id. On OK, the personal fields from the reply
	 * overwrite the stored ones.
	 */
	public SRequest.AsyncTask requestCheckMemberCredentials(final Context c, final String memberShipId, final String memberShipPassword, SRequest.AsyncTaskListner listner) {

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {

					boolean isSignedIn = getContentHandler(c).isSignedIn();

					if (!isSignedIn) {
						response = SRequest.Response.notSignedInErrorResponse();
					} else {

						SUser user = getContentHandler(c).getUser();

						SUser.AccountType accountType = SUser.AccountType.THIRD_PARTY;

						String merchantsJson = null;

						ServiceResponse.GResponse<SUser> response1 = getServiceHandler(c).requestCheckUserCredentials(c, memberShipId, memberShipPassword, accountType, getGCMPushToken(c),
								getDeviceId(c), merchantsJson, user.getId());

						if (response1 != null && response1.result == ServiceResponse.Result.OK) {
							SUser updatedUserInfo = response1.data;

							user.setPassword(updatedUserInfo.getPassword());
							user.setGivenName(updatedUserInfo.getGivenName());
							user.setFamilyName(updatedUserInfo.getFamilyName());
							user.setGender(updatedUserInfo.getGender());
							user.setDob(updatedUserInfo.getDob());
							user.setPhoneNo(updatedUserInfo.getPhoneNo());
							user.setMembershipId(updatedUserInfo.getMembershipId());

							if (updatedUserInfo != null && updatedUserInfo.getMermbershipInfo() != null) {

								SUser.MembershipInfo memberInfo = updatedUserInfo.getMermbershipInfo();

								// Membership info is taken only when its id is non-zero and its
								// access string is non-empty. Otherwise the existing membership
								// info is kept.
								if (memberInfo.getId() != 0 && memberInfo.getAccess() != null && memberInfo.getAccess().length() > 0) {

									user.updateMembershipInfo(memberInfo);
								}
							}

							if (SUser.verifyUser(user)) {
								signIn(c, user);
								getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), "0");
								getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), "0");
								getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveFeaturedCampaigns.name(), "0");
							}
						}

						response = new SRequest.Response(response1);
					}
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}
		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Fetches a user's details without changing the stored user. Missing fields become "", and an
	 * UNDEFINED gender also becomes "". A string accountid is exposed under both "accountid" and
	 * "accountId".
	 */
	private SRequest.AsyncTask requestUserDetails(final Context c, final String username, final String password, final SUser.AccountType accountType, SRequest.AsyncTaskListner listner) {

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {

					String merchantsJson = null;
					ServiceResponse.GResponse<SUser> response1 = getServiceHandler(c).requestCheckUserCredentials(c, username, password, accountType, getGCMPushToken(c), getDeviceId(c), merchantsJson,
							null);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						SUser updatedUserInfo = response1.data;

						HashMap<String, String> userInfo = new HashMap<String, String>();

						userInfo.put("givenName", updatedUserInfo.getGivenName() != null ? updatedUserInfo.getGivenName() : "");
						userInfo.put("familyName", updatedUserInfo.getFamilyName() != null ? updatedUserInfo.getFamilyName() : "");

						userInfo.put("gender", updatedUserInfo.getGender() != null && updatedUserInfo.getGender() != SUser.Gender.UNDEFINED ? updatedUserInfo.getGender().name() : "");
						userInfo.put("dob", updatedUserInfo.getDob() != null ? updatedUserInfo.getDob() : "");
						userInfo.put("phoneNo", updatedUserInfo.getPhoneNo() != null ? updatedUserInfo.getPhoneNo() : "");
						userInfo.put("email", updatedUserInfo.getEmail() != null ? updatedUserInfo.getEmail() : "");

						userInfo.put("membershipId", updatedUserInfo.getMembershipId() != null ? updatedUserInfo.getMembershipId() : "");

						Object accountid = updatedUserInfo.getUserInfo("accountid");

						if (accountid != null && accountid.getClass() == String.class) {
							userInfo.put("accountid", (String) accountid);
							userInfo.put("accountId", (String) accountid);
						}

						response = new SRequest.Response(true, userInfo, null);
					} else {
						response = new SRequest.Response(response1);
					}
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	public SRequest.AsyncTask requestUserDetails(final Context c, final String username, final String password, SRequest.AsyncTaskListner listner) {
		return requestUserDetails(c, username, password, SUser.AccountType.EMAIL, listner);
	}

	/**
	 * For FB accounts the username is also sent as the password.
	 */
	public SRequest.AsyncTask requestUserDetailsForFacebookUser(final Context c, final String username, SRequest.AsyncTaskListner listner) {
		String password = username;
		return requestUserDetails(c, username, password, SUser.AccountType.FB, listner);
	}

	/**
	 * Synchronous refresh of the stored user from the server. Follow list and preferences are
	 * replaced only when the reply has a non-empty one, so an empty reply keeps local values. The
	 * user is saved only if SUser.verifyUser accepts it, and any exception returns false.
	 */
	boolean requestUpdateUserDetailsSync(Context c) {
		try {
			SUser user = getContentHandler(c).getUser();

			ServiceResponse.GResponse<SUser> response = getServiceHandler(c).requestGetUserDetails(c);

			if (response != null && response.result == ServiceResponse.Result.OK) {
				SUser updatedUserInfo = response.data;

				user.setPassword(updatedUserInfo.getPassword());
				user.setGivenName(updatedUserInfo.getGivenName());
				user.setFamilyName(updatedUserInfo.getFamilyName());
				user.setGender(updatedUserInfo.getGender());
				user.setDob(updatedUserInfo.getDob());
				user.setPhoneNo(updatedUserInfo.getPhoneNo());
				user.setMembershipId(updatedUserInfo.getMembershipId());
				user.setProfileImageUrl(updatedUserInfo.getProfileImage());
				user.extendedDetails = updatedUserInfo.extendedDetails;

				if (updatedUserInfo.getFollowList() != null && updatedUserInfo.getFollowList().size() > 0) {
					user.setFollowList(updatedUserInfo.getFollowList());
				}

				if (updatedUserInfo.getPreferences() != null && updatedUserInfo.getPreferences().size() > 0) {
					user.setPreferences(updatedUserInfo.getPreferences());
				}

				if (updatedUserInfo != null && updatedUserInfo.getMermbershipInfo() != null) {

					SUser.MembershipInfo memberInfo = updatedUserInfo.getMermbershipInfo();

					if (memberInfo.getId() != 0 && memberInfo.getAccess() != null && memberInfo.getAccess().length() > 0) {

						user.updateMembershipInfo(memberInfo);
					}
				}

				if (SUser.verifyUser(user)) {
					getContentHandler(c).updateUser(user);
					return true;
				}
			}
		} catch (Exception e) {
			SLog.e(TAG, "Error udpate user detials", e);
		}
		return false;
	}

	/**
	 * Background wrapper around requestUpdateUserDetailsSync. Signed-out users get a not-signed-in
	 * response without a request, and a false result is reported as an unknown error.
	 */
	public SRequest.AsyncTask requestUpdateUserDetails(final Context c, SRequest.AsyncTaskListner listner) {

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {

					boolean isSignedIn = getContentHandler(c).isSignedIn();

					if (!isSignedIn) {
						response = SRequest.Response.notSignedInErrorResponse();
					} else {
						boolean isUpdated = requestUpdateUserDetailsSync(c);

						if (isUpdated) {
							response = new SRequest.Response(true, null, null);

						} else {
							response = SRequest.Response.unKnownErrorRespnse();
						}
					}
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	//used for facebook
	public SRequest.AsyncTask requestFacebookSignInSynchronously(final Context c, final String useremail, final String givenName, final String familyName, final SUser.Gender gender, final Date dob,
			final String phoneNo, SRequest.AsyncTaskListner listner) {
		return requestFacebookSignInSynchronously(c, useremail, givenName, familyName, gender, dob, phoneNo, null, listner);
	}

	/**
	 * Signs out immediately, then creates or fetches an FB account whose password is the email.
	 * This path is refused with an unknown error, and no request is sent, when third-party
	 * authentication is enabled.
	 */
	public SRequest.AsyncTask requestFacebookSignInSynchronously(final Context c, final String useremail, final String givenName, final String familyName, final SUser.Gender gender, final Date dob,
			final String phoneNo, final Map<String, Object> extraInfo, SRequest.AsyncTaskListner listner) {


		signOut(c);

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {

					if (isThirdPartyAuthenticationEnable(c)) {

						SLog.e(TAG, "Facebook sign in is prevented for apps with third party authentication enabled.. string resource 'third_party_authentication' is true");

						response = SRequest.Response.unKnownErrorRespnse();
					}

					else {
						final String password = useremail;
						final SUser.AccountType accountType = SUser.AccountType.FB;

						ServiceResponse.GResponse<SUser> response1 = getServiceHandler(c).requestCreateUser(c, useremail, password, accountType, givenName, familyName, getGCMPushToken(c),
								getLatitude(), getLongitude(), gender, dob, phoneNo, null, null, false, false, false, false, extraInfo);

						if (response1 != null && response1.result == ServiceResponse.Result.OK) {
							SUser user = response1.data;

							if (user != null) {
								user.setPassword(password);
							}
							if (SUser.verifyUser(user)) {
								signIn(c, user);
								getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), "0");
								getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), "0");
								getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveFeaturedCampaigns.name(), "0");

								updateUserRelatedContentsSynchronously(c);
							}
						}

						response = new SRequest.Response(response1);
					}
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}


	/**
	 * Short form that turns off SMS, call and mail notifications and sends no extra info.
	 */
	public SRequest.AsyncTask requestCreateUserAndSignIn(final Context c, final String useremail, final String password, final SUser.AccountType accountType, final String givenName,
			final String familyName, final SUser.Gender gender, final Date dob, final String phoneNo, final String membershipId, final String membershipPassword,
			final boolean acceptEmailNotifications, SRequest.AsyncTaskListner listner) {
		return requestCreateUserAndSignIn(c, useremail, password, accountType, givenName, familyName, gender, dob, phoneNo, membershipId, membershipPassword, acceptEmailNotifications, false,
				false, false, null, listner);
	}

	public SRequest.AsyncTask requestCreateUserAndSignIn(final Context c, final String useremail, final String password, final SUser.AccountType accountTypee, final String givenName,
			final String familyName, final SUser.Gender gender, final Date dob, final String phoneNo, final String membershipId, final String membershipPassword,
			final boolean acceptEmailNotifications, final boolean acceptSmsNotifications, final boolean acceptCallNotifications, final boolean acceptMailNotifications, final Map<String, Object> extraInfo,
			SRequest.AsyncTaskListner listner) {

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {
					SUser.AccountType aType;

					// The account type sent is decided by the third_party_authentication resource.
					// Unlike requestSignIn, this path neither signs out first nor refreshes
					// coupons and wallet data afterwards.
					if (isThirdPartyAuthenticationEnable(c)) {
						aType = SUser.AccountType.THIRD_PARTY;
					}

					else {
						aType = SUser.AccountType.EMAIL;
					}

					ServiceResponse.GResponse<SUser> response1 = getServiceHandler(c).requestCreateUser(c, useremail, password, aType, givenName, familyName, getGCMPushToken(c), getLatitude(), getLongitude(),
							gender, dob, phoneNo, membershipId, membershipPassword, acceptEmailNotifications, acceptSmsNotifications, acceptCallNotifications, acceptMailNotifications, extraInfo);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						SUser user = response1.data;

						if (user != null) {
							user.setPassword(password);
						}

						if (SUser.verifyUser(user)) {
							signIn(c, user);

							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), "0");
							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), "0");
							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveFeaturedCampaigns.name(), "0");
						}
					}

					response = new SRequest.Response(response1);

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	public SRequest.AsyncTask requestUpdateUserProfile(final Context c, final String newPassword, final String givenName, final String familyName, final SUser.Gender gender, final Date dob, final String phoneNo,
			final String membershipId, final String membershipPassword, SRequest.AsyncTaskListner listner) {
		return requestUpdateUserProfile(c, newPassword, givenName, familyName, gender, dob, phoneNo, membershipId, membershipPassword, null, null, listner);
	}

	public SRequest.AsyncTask requestUpdateUserProfile(final Context c, final String newPassword, final String givenName, final String familyName, final SUser.Gender gender, final Date dob, final String phoneNo,
			final String membershipId, final String membershipPassword, final Map<String, Object> extraInfo, SRequest.AsyncTaskListner listner) {
		return requestUpdateUserProfile(c, newPassword, givenName, familyName, gender, dob, phoneNo, membershipId, membershipPassword, extraInfo, null, listner);
	}

	/**
	 * Sends the changes to the server first. On OK, only the arguments that are not null are
	 * written into the stored user, and dob is formatted with Utility.getDateAsString. Membership
	 * info and extended details are then merged from the reply, and the user is signed in again
	 * with the campaign sync values reset to "0".
	 */
	public SRequest.AsyncTask requestUpdateUserProfile(final Context c, final String newPassword, final String givenName, final String familyName, final SUser.Gender gender, final Date dob, final String phoneNo,
			final String membershipId, final String membershipPassword, final Map<String, Object> extraInfo, final ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> preferences, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {

					ServiceResponse.GResponse<SUser> response1 = getServiceHandler(c).requestUpdateUserProfile(c, getContentHandler(c).getUser(), givenName, familyName, newPassword, gender, dob, phoneNo, membershipId,
							membershipPassword, extraInfo, preferences);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {

						SUser user = getContentHandler(c).getUser();

						if (newPassword != null) {
							user.setPassword(newPassword);
						}

						if (givenName != null) {
							user.setGivenName(givenName);
						}

						if (familyName != null) {
							user.setFamilyName(familyName);
						}

						if (gender != null) {
							user.setGender(gender);
						}

						if (dob != null) {
							user.setDob(Utility.getDateAsString(dob));
						}

						if (phoneNo != null) {
							user.setPhoneNo(phoneNo);
						}

						if (membershipId != null) {
							user.setMembershipId(membershipId);
						}

						if (preferences != null && preferences.size() > 0) {

							// Each applied entry is removed through it.remove(). The caller's
							// preference maps are therefore empty after a successful update.
							for (HashMap<SUser.Preference, SUser.PreferenceStatus> p : preferences) {
								@SuppressWarnings("rawtypes")
								Iterator it = p.entrySet().iterator();
								while (it.hasNext()) {

									@SuppressWarnings("unchecked")
									Map.Entry<SUser.Preference, SUser.PreferenceStatus> pairs = (Map.Entry<SUser.Preference, SUser.PreferenceStatus>) it.next();

									user.setPreferenceStatus(pairs.getKey(), pairs.getValue());
									it.remove();

								}
							}
						}

						SUser updatedUserInfo = response1.data;

						if (updatedUserInfo != null && updatedUserInfo.getMermbershipInfo() != null) {

							SUser.MembershipInfo memberInfo = updatedUserInfo.getMermbershipInfo();

							if (memberInfo.getId() != 0 && memberInfo.getAccess() != null && memberInfo.getAccess().length() > 0) {

								user.updateMembershipInfo(memberInfo);
							}
						}

						if (updatedUserInfo != null && updatedUserInfo.extendedDetails != null) {
							user.extendedDetails = updatedUserInfo.extendedDetails;
						}

						if (SUser.verifyUser(user)) {
							signIn(c, user);
							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), "0");
							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), "0");
							getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveFeaturedCampaigns.name(), "0");
						}
					}

					response = new SRequest.Response(response1);
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Sends preference changes with the current push token. On OK it applies them to the stored
	 * user and saves it. As in requestUpdateUserProfile, the caller's maps are emptied while being
	 * applied.
	 */
	public SRequest.AsyncTask requestUpdateUserPreference(final Context c, final ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> preferences, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				final SUser user = getContentHandler(c).getUser();
				try {

					ServiceResponse.GResponse<ServiceResponse.ResponseData> response1 = getServiceHandler(c).requestUpdateUserPreference(c, user, getContentHandler(c).getGCMPushToken(), preferences);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {

						for (HashMap<SUser.Preference, SUser.PreferenceStatus> p : preferences) {

							@SuppressWarnings("rawtypes")
							Iterator it = p.entrySet().iterator();

							while (it.hasNext()) {

								@SuppressWarnings("unchecked")
								Map.Entry<SUser.Preference, SUser.PreferenceStatus> pairs = (Map.Entry<SUser.Preference, SUser.PreferenceStatus>) it.next();

								user.setPreferenceStatus(pairs.getKey(), pairs.getValue());
								it.remove();

							}

						}

						getContentHandler(c).updateUser(user);
					}

					response = new SRequest.Response(response1);

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Sends a Base64 copy of the raw bytes as a member profile image, using the membership id. On
	 * OK the returned URL is stored in the membership info and added to the result under
	 * "imageURL".
	 */
	@Deprecated
	public SRequest.AsyncTask uploadUserProfileImage(final Context c, final byte[] imageByteArray, SRequest.AsyncTaskListner listner) {

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {

				final SUser user = getContentHandler(c).getUser();
				SRequest.Response response = null;
				try {
					String encodedBase64Image = Base64.encodeToString(imageByteArray, Base64.DEFAULT);

					final SUser.MembershipInfo membershipInfo = user.getMermbershipInfo();
					ServiceResponse.GResponse<ServiceResponse.GUploadImage> response1 = getServiceHandler(c).requestUploadImage(c, user, UploadImageType.MEMBER_PROFILE, encodedBase64Image,
							membershipInfo.getId(), null);

					String profileImageUrl = null;

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						// An OK reply without an image URL is reported as an unknown error instead
						// of success.
						if (response1.data.image == null || response1.data.image.length() <= 0) {
							return SRequest.Response.unKnownErrorRespnse();
						}

						profileImageUrl = response1.data.image;

						membershipInfo.setImage(profileImageUrl);

						getContentHandler(c).updateUser(user);
					}

					response = new SRequest.Response(response1);

					if (response.success && profileImageUrl != null && response.result != null) {
						response.result.put("imageURL", profileImageUrl);
					}

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}
		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Same flow as uploadUserProfileImage, but the image is the main profile picture, no
	 * membership id is sent, and the URL is stored on the user.
	 */
	@Deprecated
	public SRequest.AsyncTask uploadProfileImage(final Context c, final byte[] imageByteArray, SRequest.AsyncTaskListner listner) {

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {

				final SUser user = getContentHandler(c).getUser();
				SRequest.Response response = null;
				try {
					String encodedBase64Image = Base64.encodeToString(imageByteArray, Base64.DEFAULT);

					ServiceResponse.GResponse<ServiceResponse.GUploadImage> response1 = getServiceHandler(c).requestUploadImage(c, user, UploadImageType.MAIN_PROFILE, encodedBase64Image, null, null);

					String profileImageUrl = null;

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						if (response1.data.image == null || response1.data.image.length() <= 0) {
							return SRequest.Response.unKnownErrorRespnse();
						}

						profileImageUrl = response1.data.image;

						user.setProfileImageUrl(profileImageUrl);

						getContentHandler(c).updateUser(user);
					}

					response = new SRequest.Response(response1);

					if (response.success && profileImageUrl != null && response.result != null) {
						response.result.put("imageURL", profileImageUrl);
					}

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}
		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Uploads a receipt image. The membership id is sent when membership info exists. No URL is
	 * stored locally.
	 */
	@Deprecated
	public SRequest.AsyncTask uploadReceiptImage(final Context c, final byte[] imageByteArray, SRequest.AsyncTaskListner listner) {

		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {

				final SUser user = getContentHandler(c).getUser();
				SRequest.Response response = null;
				try {
					String encodedBase64Image = Base64.encodeToString(imageByteArray, Base64.DEFAULT);

					final SUser.MembershipInfo membershipInfo = user.getMermbershipInfo();
					ServiceResponse.GResponse<ServiceResponse.GUploadImage> response1 = getServiceHandler(c).requestUploadImage(c, user, UploadImageType.RECEIPT, encodedBase64Image,
							(membershipInfo != null ? Integer.valueOf(membershipInfo.getId()) : null), null);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {
						if (response1.data.image == null || response1.data.image.length() <= 0) {
							return SRequest.Response.unKnownErrorRespnse();
						}
					}

					response = new SRequest.Response(response1);

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}
		}, listner);

		task.execute((Void) null);

		return task;
	}

	/**
	 * Reads and compresses the file through Utility, sized for the upload type. A null byte array
	 * reports an unknown error. Base64.DEFAULT splits the encoded text into lines.
	 */
	public SRequest.AsyncTask uploadImage(final Context c, final UploadImageType uploadImageType, final String imageFilePath, final Integer locationId, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {

				final SUser user = getContentHandler(c).getUser();
				SRequest.Response response = null;
				try {

					byte[] imageByteArray = Utility.decodeSampledBitmapAndCompressFromResource(c, imageFilePath, uploadImageType);

					if (imageByteArray == null) {
						response = SRequest.Response.unKnownErrorRespnse();
					} else {
						String encodedBase64Image = Base64.encodeToString(imageByteArray, Base64.DEFAULT);

						final SUser.MembershipInfo membershipInfo = user.getMermbershipInfo();
						ServiceResponse.GResponse<ServiceResponse.GUploadImage> response1 = getServiceHandler(c).requestUploadImage(c, user, uploadImageType, encodedBase64Image, (membershipInfo != null ? Integer.valueOf(membershipInfo.getId()) : null),
								locationId);

						if (response1 != null && response1.result == ServiceResponse.Result.OK) {
							if (response1.data.image == null || response1.data.image.length() <= 0) {
								return SRequest.Response.unKnownErrorRespnse();
							}

							// The switch decides where the returned URL is kept. RECEIPT, and any
							// type added later, falls into default and stores nothing.
							switch (uploadImageType) {
								case MEMBER_PROFILE: {
									String membershipImageUrl = response1.data.image;

									membershipInfo.setImage(membershipImageUrl);

									getContentHandler(c).updateUser(user);
									break;
								}
								case MAIN_PROFILE: {
									String profileImageUrl = response1.data.image;

									user.setProfileImageUrl(profileImageUrl);
									getContentHandler(c).updateUser(user);
									break;
								}
								default:
									break;
							}
						}

						response = new SRequest.Response(response1);

						if (response.success && response.result != null && response1.data.image != null) {
							response.result.put("imageURL", response1.data.image);
						}
					}

				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}
		}, listner);

		task.execute((Void) null);

		return task;

	}

	/**
	 * Chooses THIRD_PARTY or EMAIL from the resource, then delegates with no additional info.
	 */
	public SRequest.AsyncTask requestForgetPassword(final Context c, final String username, SRequest.AsyncTaskListner listner) {
		SUser.AccountType accountType = SUser.AccountType.EMAIL;

		if (isThirdPartyAuthenticationEnable(c)) {
			accountType = SUser.AccountType.THIRD_PARTY;
		}

		return requestForgetPassword(c, username, accountType, listner);
	}

	public SRequest.AsyncTask requestForgetPassword(final Context c, final String username, final SUser.AccountType accountType, SRequest.AsyncTaskListner listner) {
		return requestForgetPassword(c, username, accountType, null, listner);
	}

	private SRequest.AsyncTask requestForgetPassword(final Context c, final String username, final SUser.AccountType accountType, final HashMap<String, String> additionalInfo, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {
					ServiceResponse.GResponse<HashMap<String, String>> response1 = getServiceHandler(c).requestForgotPassword(c, username, additionalInfo, accountType);

					// When the reply carries data, that map replaces the response's result map, so
					// the listener sees the server's fields directly.
					if (response1 != null && response1.result == ServiceResponse.Result.OK && response1.data != null) {
						response = new SRequest.Response(response1);
						response.result = response1.data;
					} else {
						response = new SRequest.Response(response1);
					}
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;

	}

	/**
	 * Sends the reset token and new password, and passes the server result to the listener without
	 * changing local state.
	 */
	public SRequest.AsyncTask requestResetPassword(final Context c, final String token, final String newPassword, SRequest.AsyncTaskListner listner) {
		SRequest.AsyncTask task = new SRequest.AsyncTask(new SRequest.RequestRunable() {
			@Override
			public SRequest.Response run() {
				SRequest.Response response = null;
				try {
					ServiceResponse.GResponse<ServiceResponse.ResponseData> response1 = getServiceHandler(c).requestRestPassword(c, token, newPassword);

					if (response1 != null && response1.result == ServiceResponse.Result.OK) {

					}

					response = new SRequest.Response(response1);
				} catch (Exception e) {
					response = SRequest.Response.errorResponseFor(e);
				}

				return response;
			}

		}, listner);

		task.execute((Void) null);

		return task;
	}

	//////// helper

	private final String PRIVATE_CONFIG_KEY_PREFIX = "PRIVATE_CONFIG_KEY_PREFIX-";

	/**
	 * App keys are stored with a prefix so they cannot clash with SDK keys such as "sessionId" or
	 * ServiceType names. Example: CURRENT_SELECTED_LOCATION_KEY is kept as
	 * "PRIVATE_CONFIG_KEY_PREFIX-CURRENT_SELECTED_LOCATION_KEY".
	 */
	public String getUserDefault(Context c, String key) {
		return getContentHandler(c).getConfigration(PRIVATE_CONFIG_KEY_PREFIX + key);
	}

	public void setUserDefault(Context c, String key, String value) {
		getContentHandler(c).updateConfigration(PRIVATE_CONFIG_KEY_PREFIX + key, value);
	}

	/**
	 * The prefix string itself is the single configuration key under which the whole
	 * server-defaults map is stored as JSON.
	 */
	private final String PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX = "PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX-";

	/**
	 * The in-memory cache is replaced only when the map could be turned into JSON and written, so
	 * the cache and the store stay in step.
	 */
	private void setServerDefaults(Context c, HashMap<String, String> defaults) {
		String json = Utility.getJson(defaults);

		if (json != null) {
			getContentHandler(c).updateConfigration(PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX, json);
			_serverDefaults = defaults;
		}
	}

	/**
	 * Loads the map from stored JSON on first use. A parse failure is logged and leaves an empty
	 * map, so the result is never null.
	 */
	private HashMap<String, String> serverDefaults(Context c) {
		if (_serverDefaults == null) {
			String serverDefaultsJson = getContentHandler(c).getConfigration(PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX);

			if (serverDefaultsJson != null) {
				try {
					Gson gson = new Gson();
					Type typeOfSrc = new TypeToken<HashMap<String, String>>() {
					}.getType();
					_serverDefaults = gson.fromJson(serverDefaultsJson, typeOfSrc);
				} catch (Exception e) {
					SLog.e(TAG, "ServerDefaults Exception", e);

				}
			}
		}

		if (_serverDefaults == null) {
			_serverDefaults = new HashMap<String, String>();
		}

		return _serverDefaults;
	}

	/**
	 * Returns null when the key is absent. The map may also hold null for a key that is present.
	 */
	public String getServerDefault(Context c, String key) {
		HashMap<String, String> map = serverDefaults(c);

		if (map != null && map.containsKey(key)) {
			String value = map.get(key);
			return map.get(key);
		}

		return null;
	}

	/**
	 * An empty string counts as unset. Example: a stored "" with a default of "10" returns "10".
	 */
	public String getServerDefault(Context c, String key, String defaultValue) {
		String value = getServerDefault(c, key);

		if (value == null || value.length() == 0) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * New configurations are merged over the existing map, so keys missing from the reply keep
	 * their old values. The map is persisted and the sync time advanced. Any result other than NOK
	 * reports true, even when no configurations arrived.
	 */
	public boolean updateServerConfigrations(Context c) {
		synchronized (configsLock) {

			boolean isUpdated = false;

			SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetConfigurations;
			String lastSyncTime = getContentHandler(c).getConfigration(serviceType.name());

			ServiceResponse.GResponse<ServiceResponse.GGetConfigrations> response = null;
			try {
				response = getServiceHandler(c).requestServerConfigrations(c, lastSyncTime);
			} catch (Exception e) {

			}

			if (response != null && response.result != ServiceResponse.Result.NOK) {
				if (response.data != null && response.data.configurations != null && response.data.configurations.size() > 0) {

					HashMap<String, String> defaults = serverDefaults(c);

					defaults.putAll(response.data.configurations);

					setServerDefaults(c, defaults);

					if (response.data.lastSyncTime != null) {
						getContentHandler(c).updateConfigration(serviceType.name(), response.data.lastSyncTime);
					}
				}

				isUpdated = true;
			}

			return isUpdated;

		}
	}

	/**
	 * Signs out and clears the selected location. It then deletes campaigns, featured campaigns,
	 * events and coupons, and sets their sync values to null so the next sync starts without a
	 * last time. The push token entry is also cleared before the database is copied out.
	 */
	public boolean exportDb(Context c, String sdCardPath) {

		signOut(c);
		setUserDefault(c, "CURRENT_SELECTED_LOCATION_KEY", null);
		getContentHandler(c).deleteAll(DbTable.CAMPAIGN);
		getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), null);
		getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), null);

		getContentHandler(c).deleteAll(DbTable.FEATURED_CAMPAIGN);
		getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveFeaturedCampaigns.name(), null);

		getContentHandler(c).deleteAll(DbTable.EVENT);
		getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveEventCampaigns.name(), null);

		getContentHandler(c).deleteAll(DbTable.COUPON);
		getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetCoupons.name(), null);

		getContentHandler(c).updateConfigration("GCM_PUSH_TOKEN_ENTITY_KEY", null);

		// With no path given, the copy goes to a .sqlite file in an SCACHE folder under external
		// storage.
		if (sdCardPath == null) {
			File cacheDir = new File(Environment.getExternalStorageDirectory(), "SCACHE");
			sdCardPath = cacheDir.getAbsolutePath() + "/mimelor.sqlite";
		}

		return getContentHandler(c).exportDb(c, sdCardPath);
	}
}
