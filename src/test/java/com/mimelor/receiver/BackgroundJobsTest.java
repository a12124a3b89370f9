/*
 * Exercises the app's background jobs from the trigger each one answers to: GCM broadcasts and the
 * push service, location fixes and geofences, connectivity changes, alarms, notification actions
 * and a server-side session loss. Helpers build those triggers by hand: push broadcasts a RECEIVE
 * intent and then runs every started GCMIntentService synchronously, simulate feeds a GPS fix and
 * idles the main looper, and alarmOf finds a scheduled alarm by the type its intent carries.
 * Geofence state is read by reflection from the LocationHost object's mGeofences and
 * mUpdateTargets lists. Most tests launch to the home screen, sign up with fixed details, change
 * data or configuration on the BackendServer, then wait for a notification, a server record or a
 * change in SClientManager state.
 */
package com.mimelor.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.gson.JsonPrimitive;
import com.mimelor.AppHarness;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.google.android.gcm.GCMRegistrar;
import com.mimelor.app.GCMIntentService;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.SplashScreenActivity;
import com.mimelor.app.fragments.OfferDetailsFragment;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SUser;
import com.mimelor.stubserver.BackendServer;
import com.mimelor.stubserver.Records;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The jobs the system starts (receivers, alarms, location, push), each from its trigger as the manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * The tests read and change the app's state through this single shared instance.
	 */
	private static final SClientManager SCM = SClientManager.getInstance();

	/** Lets the app's own background threads (content refreshes, notifications) end before the next test resets it. */
	@After
	public void letBackgroundWorkEnd() throws InterruptedException {
		// The idle is run after every test, whatever its outcome, so threads it started do not run
		// into the next test.
		AppHarness.idle(2000);
	}

	static Context app() {
		return AppHarness.app();
	}

	/** Runs each push-service start the app made, as the system runs an IntentService. */
	static void runPushServices() {
		Intent started;
		// Each read removes one started service from the queue, so the loop ends once the queue is
		// empty.
		while ((started = shadowOf(AppHarness.app()).getNextStartedService()) != null) {
			// Any started service other than GCMIntentService fails the test.
			assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
			// handleIntent runs the service's work on the calling thread, so the push has been
			// handled when this returns.
			Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		}
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	public static Notification waitForNotification(String text) throws InterruptedException {
		AppHarness.await(() -> find(text) != null);
		return find(text);
	}

	private static Notification find(String text) {
		for (Notification n : notifications()) {
			// String.valueOf turns a missing text into the string "null", so a notification
			// without text is skipped and does not throw.
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
				return n;
			}
		}
		return null;
	}

	/** A GCM message as the push receiver gets it from the system. */
	static void push(String message, String type, String id) {
		// The category is the app's own package name, and every push has the title "Mall" along
		// with the given message, type and id.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.putExtra("message", message).putExtra("title", "Mall").putExtra("type", type).putExtra("id", id);
		app().sendBroadcast(intent);
		// The receiver runs when the main looper is idled; only then has it started the push
		// service that the next line runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runPushServices();
	}

	public static void signUp() throws InterruptedException {
		// A fixed email account with a birth date at epoch zero; the wait below ends once the app
		// counts the user as signed in.
		SCM.requestCreateUserAndSignIn(app(), "ann@example.com", "secret12", SUser.AccountType.EMAIL, "Ann", "Lee",
				SUser.Gender.FEMALE, new Date(0), "0812345678", null, null, true, null);
		AppHarness.await(() -> SCM.isSignedIn(app()));
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The app's pending alarm whose Intent carries the given ALARM_TYPE_KEY, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarmOf(String type) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// The alarm's PendingIntent is opened through its shadow to read the intent it holds,
			// and ALARM_TYPE_KEY in that intent is compared.
			if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmReceiver.ALARM_TYPE_KEY))) {
				return alarm;
			}
		}
		return null;
	}

	static void setPreference(SUser.Preference preference, SUser.PreferenceStatus status) throws InterruptedException {
		HashMap<SUser.Preference, SUser.PreferenceStatus> change = new HashMap<>();
		change.put(preference, status);
		// The update takes a list of change maps; here there is one map with one entry.
		SCM.requestUpdateUserPreference(app(), new ArrayList<>(Collections.singletonList(change)), null);
		// The wait ends when the stored preference matches the request, enabled when ENABLE was
		// asked and disabled otherwise.
		AppHarness.await(() -> SCM.isPreferenceEnable(app(), preference) == (status == SUser.PreferenceStatus.ENABLE));
	}

	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		// Both clocks are set, so the fix carries a wall-clock time and an elapsed-realtime stamp
		// with the 20 m accuracy.
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return l;
	}

	static void simulate(Location l) {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper delivers the fix to listeners before the caller goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ push

	@Test
	public void pushOfAnUnknownCampaignFetchesItAndShowsTheNotification() throws Exception {
		BackendServer server = AppHarness.startServer();
		// With campaign 104 inactive during the first sync, the app does not have it stored, as
		// the assertion below checks.
		server.changeRecord("campaigns", 104, "status", new JsonPrimitive("INACTIVE"));
		AppHarness.grantPermissions();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		AppHarness.nextStartedActivity(30000);
		assertNull(SCM.getCampaignById(app(), 104));
		// The campaign is made active again only on the server, so the app has to fetch it when
		// the push names it.
		server.changeRecord("campaigns", 104, "status", new JsonPrimitive("ACTIVE"));

		push("Trade in your old gadget", "c", "104");
		Notification n = waitForNotification("Trade in your old gadget");
		// "Mall" is the title that push() puts in every message.
		assertEquals("Mall", n.extras.getString(Notification.EXTRA_TITLE));
		AppHarness.await(() -> SCM.getCampaignById(app(), 104) != null);
	}

	@Test
	public void splashRegistersForPushAndTheServerKeepsTheToken() throws Exception {
		AppHarness.launchToHome(null);
		runPushServices();
		String token = GCMRegistrar.getRegistrationId(app());
		assertFalse(token.isEmpty());
		// The token GCM returned must be the one the client manager keeps, and the server's device
		// list must come to contain it.
		assertEquals(token, SCM.getGCMPushToken(app()));
		AppHarness.await(() -> BackendServer.current().devices().toString().contains(token));
	}

	@Test
	public void tappingThePushNotificationOpensTheOfferThroughTheSplash() throws Exception {
		AppHarness.launchToHome(null);
		push("New arrivals are in", "c", "101");
		Intent tap = shadowOf(waitForNotification("New arrivals are in").contentIntent).getSavedIntent();
		// Tapping the notification opens the splash, not the offer screen directly.
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());

		while (shadowOf(AppHarness.app()).getNextStartedActivity() != null) {
			// the screens the first start opened
		}
		// The splash is started with the tapped intent, passes through the home screen, and then
		// opens offer 101.
		Robolectric.buildActivity(SplashScreenActivity.class, tap).setup();
		AppHarness.open(MimelorHomeActivity.class, AppHarness.nextStartedActivity(30000));
		Intent detail;
		do { // the home screen may start other screens first (the first start's language choice)
			detail = AppHarness.nextStartedActivity(5000);
		} while (detail.getStringExtra("fclass") == null);
		assertEquals(OfferDetailsFragment.class.getName(), detail.getStringExtra("fclass"));
		assertEquals(101, detail.getIntExtra("CAMPAIGN_ID", 0));
	}

	// ------------------------------------------------------------------ location and geofences

	/** The geofences the app has added (through the location stand-in): request id -> {lat, lng, radius}. */
	static Map<String, double[]> geofences() throws Exception {
		// A TreeMap orders the ids as strings, so "1", "12345" and "2" come out in that order, as
		// asserted later.
		Map<String, double[]> result = new TreeMap<>();
		for (Object kept : (List<?>) hostField("mGeofences")) {
			Object g = field(kept, "geofence");
			// The radius is a Float, widened to double to fit the array beside latitude and
			// longitude.
			result.put((String) field(g, "requestId"), new double[] { (Double) field(g, "latitude"), (Double) field(g, "longitude"), (Float) field(g, "radius") });
		}
		return result;
	}

	/** The PendingIntents the app asked location updates for. */
	static List<?> updateTargets() throws Exception {
		return (List<?>) hostField("mUpdateTargets");
	}

	private static Object hostField(String name) throws Exception {
		// LocationHost is reached by name, and its static get(Context) returns the object whose
		// fields are read.
		Method get = Class.forName("com.google.android.gms.location.LocationHost").getDeclaredMethod("get", Context.class);
		get.setAccessible(true);
		return field(get.invoke(null, app()), name);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void aFixRegistersGeofencesAroundTheMallsAndTheUser() throws Exception {
		AppHarness.launchToHome(null);
		// After launch the app has asked for location updates through exactly one PendingIntent.
		assertEquals(1, updateTargets().size());
		simulate(fix(-6.21, 106.66));
		AppHarness.idle(300);
		Map<String, double[]> g = geofences();
		// Geofence ids 1 and 2 match the two malls' location ids, and "12345" is the geofence
		// centred on the user.
		assertEquals("[1, 12345, 2]", g.keySet().toString());
		assertEquals(-6.2, g.get("1")[0], 1e-9);
		// Mall 1 has a 150 m radius around latitude -6.2; the user geofence has 500 m around the
		// fix at -6.21.
		assertEquals(150, g.get("1")[2], 0);
		assertEquals(-6.21, g.get("12345")[0], 1e-9);
		assertEquals(500, g.get("12345")[2], 0);
		// Once the geofences are set, location updates are removed, which leaves no update target.
		assertTrue("updates stop once the geofences are set", updateTargets().isEmpty());
	}

	@Test
	public void enteringAMallShowsTheFeaturedAlertAndTracksIt() throws Exception {
		AppHarness.launchToHome(null);
		simulate(fix(-6.21, 106.66));
		// The second fix is in mall 1's geofence, and entering it raises the featured alert for
		// campaign 101.
		simulate(fix(-6.2, 106.65));
		Notification n = waitForNotification("20% off new arrivals at Urban Threads Harbourfront Mall");
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("c", tap.getStringExtra("type"));
		assertEquals("101", tap.getStringExtra("id"));
		// The alert is reported to the server as a tracked ALERT_SENT activity.
		AppHarness.await(() -> BackendServer.current().trackedActivities().toString().contains("ALERT_SENT"));
	}

	@Test
	public void mallAlertFollowsTheFeaturedAlertPreferenceAndTheDailyCap() throws Exception {
		AppHarness.launchToHome(null);
		signUp();
		simulate(fix(-6.21, 106.66));
		simulate(fix(-6.2, 106.65));
		AppHarness.idle(1500);
		// A signed-in user starts with FEATURED_ALERT off, so entering the mall shows nothing
		// until the preference is enabled.
		assertTrue("FEATURED_ALERT is off for a new user", notifications().isEmpty());

		setPreference(SUser.Preference.FEATURED_ALERT, SUser.PreferenceStatus.ENABLE);
		simulate(fix(-6.21, 106.66));
		simulate(fix(-6.2, 106.65));
		waitForNotification("at Urban Threads Harbourfront Mall");

		// With a cap of one alert a day and one alert already shown, the third entry adds no
		// notification.
		BackendServer.current().setConfiguration("MAX_CAPP_COUT_ALERTS_PER_DAY", "1");
		simulate(fix(-6.21, 106.66));
		simulate(fix(-6.2, 106.65));
		AppHarness.idle(1500);
		assertEquals("one alert a day", 1, notifications().size());
	}

	@Test
	public void leavingTheUserGeofenceRebuildsTheGeofencesAroundTheNewPosition() throws Exception {
		AppHarness.launchToHome(null);
		simulate(fix(-6.21, 106.66));
		// 0.04 degrees of latitude is about 4.4 km, far outside the 500 m user geofence, so
		// leaving it restarts location updates.
		simulate(fix(-6.25, 106.70));
		assertEquals("monitoring restarted", 1, updateTargets().size());
		// The next fix rebuilds the geofences, with the user geofence now centred at -6.25,
		// 106.70.
		simulate(fix(-6.25, 106.70));
		AppHarness.idle(300);
		assertEquals(-6.25, geofences().get("12345")[0], 1e-9);
		assertEquals(106.70, geofences().get("12345")[1], 1e-9);
	}

	@Test
	public void bootAndLocationProviderChangeRestartMonitoring() throws Exception {
		AppHarness.launchToHome(null);
		simulate(fix(-6.21, 106.66));
		// The first fix ends the updates, which the boot broadcast then starts again.
		assertTrue(updateTargets().isEmpty());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHarness.idle(200);
		assertEquals(1, updateTargets().size());

		simulate(fix(-6.21, 106.66));
		assertTrue(updateTargets().isEmpty());
		// A change of location provider starts monitoring again, in the same way as boot.
		app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		AppHarness.idle(200);
		assertEquals(1, updateTargets().size());
	}

	// ------------------------------------------------------------------ offline redemption

	@Test
	public void connectivityChangeSendsOfflineRedemptions() throws Exception {
		AppHarness.launchToHome(null);
		BackendServer server = BackendServer.current();
		signUp();
		SCM.requestCreateCouponSynchronously(app(), 101, null, null);
		AppHarness.await(() -> SCM.getAllCoupons(app()) != null && SCM.getAllCoupons(app()).size() == 1);
		SCoupon coupon = SCM.getAllCoupons(app()).get(0);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the redemption is stored as REDEEMED_OFFLINE, and the server's
		// coupon stays NEW.
		shadowOf(cm).setActiveNetworkInfo(null);
		SCM.requestRedeemCoupon(app(), coupon.getId(), "URBAN20", new Date(), null);
		AppHarness.await(() -> SCM.getCouponById(app(), coupon.getId()).getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE);
		assertEquals("NEW", server.coupons().get(0).status);

		shadowOf(cm).setActiveNetworkInfo(network);
		// Restoring the network and broadcasting a connectivity change sends the stored
		// redemption: the server marks it REDEEMED, then so does the app.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		AppHarness.await(() -> "REDEEMED".equals(server.coupons().get(0).status));
		AppHarness.await(() -> SCM.getCouponById(app(), coupon.getId()).getStatus() == SCoupon.CouponStatus.REDEEMED);
	}

	// ------------------------------------------------------------------ alarms

	@Test
	public void couponExpiryAlarmShowsItsNotificationWhileThePreferenceIsOn() throws Exception {
		AppHarness.launchToHome(null);
		// The expiry time is set three days ahead (3 × 86,400,000 ms) in the server's date format.
		String inThreeDays = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3 * 86400000L));
		BackendServer.current().changeRecord("campaigns", 101, "couponExpirationTime", new JsonPrimitive(inThreeDays));
		signUp();
		SCM.requestCreateCouponSynchronously(app(), 101, null, null);
		AppHarness.await(() -> alarmOf("ALARM_TYPE_COUPON_EXPIRY") != null);
		// one day before expiry, as the default configuration picks for a three-day coupon
		assertEquals(System.currentTimeMillis() + 2 * 86400000L, alarmOf("ALARM_TYPE_COUPON_EXPIRY").triggerAtTime, 60000);

		// Firing the alarm's PendingIntent stands for the alarm going off.
		alarmOf("ALARM_TYPE_COUPON_EXPIRY").operation.send();
		AppHarness.idle(1000);
		// The alarm fires with COUPON_EXPIRY off, so no notification may appear.
		assertTrue("the preference is off for a new user", notifications().isEmpty());

		setPreference(SUser.Preference.COUPON_EXPIRY, SUser.PreferenceStatus.ENABLE);
		alarmOf("ALARM_TYPE_COUPON_EXPIRY").operation.send();
		Notification n = waitForNotification("will expire in 1 day");
		// The notification's tap intent has type "coupon".
		assertEquals("coupon", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("type"));
	}

	@Test
	public void dismissClosesThePushNotificationAndGetNowCreatesTheCoupon() throws Exception {
		AppHarness.launchToHome(null);
		BackendServer server = BackendServer.current();
		signUp();
		push("New arrivals are in", "c", "101");
		Notification n = waitForNotification("New arrivals are in");
		// Action 1 is Dismiss: it clears the notification, and the server receives no coupon.
		assertEquals("Dismiss", n.actions[1].title.toString());
		n.actions[1].actionIntent.send();
		AppHarness.await(() -> notifications().isEmpty());
		AppHarness.idle(1000);
		assertTrue("Dismiss creates no coupon", server.coupons().isEmpty());
		assertEquals("Get Now", n.actions[0].title.toString());
		// Action 0, Get Now, creates a coupon for campaign 101 on the server.
		n.actions[0].actionIntent.send();
		AppHarness.await(() -> server.coupons().size() == 1);
		assertEquals(101, server.coupons().get(0).campaignId);
	}

	// ------------------------------------------------------------------ session expiry

	@Test
	public void serverSessionExpirySignsTheUserOut() throws Exception {
		AppHarness.launchToHome(null);
		BackendServer server = BackendServer.current();
		signUp();
		// The server drops every session, so the next signed-in request is rejected.
		server.forgetSessions();
		SCM.updateCouponsSynchronusly(app());
		// The update runs synchronously, so the sign-out has already happened when it returns, and
		// no wait is needed.
		assertFalse(SCM.isSignedIn(app()));
	}
}
