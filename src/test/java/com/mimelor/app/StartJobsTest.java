/*
 * Drives the app's start in Robolectric against a local BackendServer: the splash screen, its
 * permission request, the first sync, push registration, deep links and notification extras, the
 * update pop-up, the side menus, the language choice and the mall picker. Each test starts a
 * server or calls AppHarness.launchToHome, then pulls started screens off the application shadow's
 * queue one by one and opens them with AppHarness.open. Because that queue is shared and read in
 * order, tests must take intents in the order the app starts them, or skip past them with
 * startedScreen. The private helpers find text by walking view trees and tap list rows through
 * their adapters, then let the looper run.
 */
package com.mimelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.AppHarness;
import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.app.fragments.EventDetailsFragment;
import com.mimelor.app.fragments.LocationFragment;
import com.mimelor.app.fragments.LocationSelectFragment;
import com.mimelor.app.fragments.OfferDetailsFragment;
import com.mimelor.stubserver.BackendServer;
import com.mimelor.supermalkarawaci.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start, from the launcher to the home screen and its shell. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * Lakeside Plaza's description, awaited both on the mall screen a deep link opens and on the
	 * Concierge screen after the mall picker.
	 */
	static final String LAKESIDE = "A lakeside shopping plaza with a food court and weekend market.";

	@Test
	public void launchAsksPermissionsSyncsRegistersPushAndShowsFeatured() throws Exception {
		// The server is kept so the end of the test can count the devices it has registered.
		BackendServer server = AppHarness.startServer();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The splash asks for permissions before it moves on; granting all of them lets it sync
		// and start the home screen, which the next line waits for.
		answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
		MimelorHomeActivity home = AppHarness.open(MimelorHomeActivity.class, AppHarness.nextStartedActivity(30000));

		SClientManager scm = SClientManager.getInstance();
		assertEquals(2, scm.getAllLocations(home).size());
		assertEquals("Kids Art Workshop", scm.getEventCampaignById(home, 302).getName());
		assertEquals("Lakeside Plaza", scm.getLocationById(home, 2).getName());
		assertNotNull(scm.getMerchantById(home, 1));
		assertNotNull(scm.getCategoryById(home, 1));
		assertNotNull(scm.getCityById(home, 1));
		// This theme value for location 2 is the colour the action bar is later expected to take
		// once Lakeside Plaza is picked.
		assertEquals("#8b3a1f", scm.getServerDefault(home, "LOCATION_THEME_ID_2"));
		AppHarness.await(() -> shows(home, "20% off new arrivals"));

		// the push service the splash started registers the device with the backend
		Intent service = shadowOf(home.getApplication()).getNextStartedService();
		// The started service is run by hand, with flags 0 and start id 1, because the test
		// environment does not run services on its own.
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		AppHarness.await(() -> server.devices().size() == 1);
	}

	@Test
	public void aFirstStartWithoutNetworkSaysSo() throws Exception {
		AppHarness.startServer();
		AppHarness.grantPermissions();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) AppHarness.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		AppHarness.await(() -> Constants.Defaults.NO_INTERNET_MSG.getValue(AppHarness.app()).equals(AppHarness.alert()));
		// With no network the splash stays put: no screen at all is started after it.
		assertEquals(null, shadowOf(AppHarness.app()).getNextStartedActivity());
	}

	@Test
	public void aDeniedPermissionShowsTheDialogAndCloseEndsTheApp() throws Exception {
		AppHarness.startServer();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		answerPermissions(splash, PackageManager.PERMISSION_DENIED);

		// Denying every permission leads to this dialog, whose text is compared with the
		// permission_all_failed string.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		assertEquals(splash.getString(R.string.permission_all_failed), message.getText().toString());
		// The positive button ends the app: the splash finishes and starts no other screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle(100);
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(splash.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aDeepLinkOrANotificationOpensItsDetailScreen() throws Exception {
		// A deep link naming CampaignID=102 should lead, after the home screen, to an offer
		// details screen carrying CAMPAIGN_ID 102.
		AppHarness.launchToHome(new Intent(Intent.ACTION_VIEW, Uri.parse("supermalkarawaci://open/CampaignID=102")));
		Intent offer = startedScreen(OfferDetailsFragment.class);
		assertEquals(102, offer.getIntExtra("CAMPAIGN_ID", 0));
		Activity offerDetails = AppHarness.open(MimelorFragmentActivity.class, offer);
		AppHarness.await(() -> shows(offerDetails, "Coffee voucher IDR 50,000"));

		// Extras in the shape of a push: type "ec" with id "302" opens the event details screen
		// and flags it as coming from an alert.
		Intent push = new Intent().putExtra("type", "ec").putExtra("id", "302");
		AppHarness.launchToHome(push);
		Intent event = startedScreen(EventDetailsFragment.class);
		assertTrue(event.getBooleanExtra("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", false));
		Activity eventDetails = AppHarness.open(MimelorFragmentActivity.class, event);
		AppHarness.await(() -> shows(eventDetails, "Kids Art Workshop"));

		// LocationID=2 opens the mall screen, whose text is expected to include LAKESIDE.
		AppHarness.launchToHome(new Intent(Intent.ACTION_VIEW, Uri.parse("supermalkarawaci://open/LocationID=2")));
		Activity mall = AppHarness.open(MimelorFragmentActivity.class, startedScreen(LocationFragment.class));
		AppHarness.await(() -> shows(mall, LAKESIDE));
	}

	@Test
	public void anOlderVersionGetsTheUpdatePopUpAndLaterGoesHome() throws Exception {
		BackendServer server = AppHarness.startServer();
		// An in-app message with force false, so it offers a Later button; requiredVersion 1.1 is
		// taken to be newer than the installed app, since the pop-up shows.
		server.setConfiguration("LAUNCH_SCREEN_IN_APP_MESSAGE", "{\"message\": \"Please update\", \"requiredVersion\": \"1.1\","
				+ " \"force\": false, \"actionUrl\": \"http://127.0.0.1:18080/pages/app.html\", \"cancelButonTitle\": \"Later\","
				+ " \"okButonTitle\": \"Update\", \"oncePerTimeInMinutes\": 1440}");
		AppHarness.grantPermissions();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		AppHarness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please update", shadowOf(dialog).getMessage().toString());
		// While the pop-up is up, the splash has not yet started the home screen.
		assertEquals(null, shadowOf(AppHarness.app()).getNextStartedActivity());
		// Later (the negative button) closes the pop-up, and only then is the home screen started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(MimelorHomeActivity.class.getName(), AppHarness.nextStartedActivity(1000).getComponent().getClassName());
	}

	@Test
	public void theMenusOpenTheirScreens() throws Exception {
		MimelorHomeActivity home = AppHarness.launchToHome(null);
		home.findViewById(R.id.actionbar_left_menu_btn).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		// Row 1 of the left menu is Offers; the tap also closes the sliding menu, as the next
		// assertions check.
		tapRow(home, R.id.leftMenuListView, 1);
		assertEquals(Constants.MenuType.OFFERS, home.mAdapter.getMenuType());
		ListView offers = (ListView) home.findViewById(R.id.offerListingListView);
		assertTrue(!home.getSlidingMenu().isMenuShowing());
		AppHarness.await(() -> lists(offers, "Coffee voucher IDR 50,000"));

		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		assertTrue(home.getSlidingMenu().isSecondaryMenuShowing());
		// Row 1 of the right menu switches the home screen to sign-in.
		tapRow(home, R.id.rightMenuListView, 1);
		assertEquals(Constants.MenuType.SIGN_IN, home.mAdapter.getMenuType());
		AppHarness.await(() -> home.findViewById(R.id.signinBtn).isShown());
	}

	@Test
	public void bahasaIsSavedAndTheContentComesInIt() throws Exception {
		MimelorHomeActivity home = AppHarness.launchToHome(null);
		// On a first launch the home screen opens the language screen, whose intent is kept to
		// send its result back.
		Intent languageIntent = AppHarness.nextStartedActivity(5000);
		Activity language = AppHarness.open(LanguageSettingsActivity.class, languageIntent);
		// The btnVI button picks Bahasa; the screen then finishes with RESULT_OK and saves the
		// locale as in_ID.
		language.findViewById(R.id.btnVI).performClick();
		AppHarness.await(language::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
		assertEquals("in_ID", SLocale.getLanguage(home));
		// Event 301's name now comes back in Bahasa, which shows that the content was fetched
		// again in the new language.
		assertEquals("Jazz Akhir Pekan di Atrium", SClientManager.getInstance().getEventCampaignById(home, 301).getName());

		// back on the home screen, the first launch then offers the sign-in
		shadowOf(home).receiveResult(languageIntent, Activity.RESULT_OK, null);
		assertTrue(AppHarness.nextStartedActivity(1000).getStringExtra("fclass").endsWith("SigninFragment"));
	}

	@Test
	public void theMallPickedInWhatsOnIsTheCurrentMallOfConciergeAndTheStoreDirectory() throws Exception {
		MimelorHomeActivity home = AppHarness.launchToHome(null);
		// The language screen is taken off the queue so the next started intent is the mall
		// picker's.
		AppHarness.nextStartedActivity(5000); // the first launch's language screen
		tapRow(home, R.id.leftMenuListView, 2); // What's On
		AppHarness.idle(1500);
		home.findViewById(R.id.btnEventsOrganiserFilter).performClick();
		Intent asked = AppHarness.nextStartedActivity(5000);
		Activity malls = AppHarness.open(MimelorFragmentActivity.class, asked);
		tapRow(malls, R.id.locationsListView, 2); // all, Harbourfront Mall, Lakeside Plaza
		// Picking a row finishes the picker, and its result carries the chosen mall.
		assertTrue(malls.isFinishing());
		// The picker's result is sent back to the home screen, which makes location 2 current and
		// changes the action bar colour.
		shadowOf(home).receiveResult(asked, shadowOf(malls).getResultCode(), shadowOf(malls).getResultIntent());
		assertEquals(Integer.valueOf(2), LocationSelectFragment.getCurrentLocationId(home));
		// The colour #8b3a1f is the LOCATION_THEME_ID_2 value the first test checks on the server
		// defaults.
		assertEquals(Color.parseColor("#8b3a1f"), ((ColorDrawable) home.getSupportActionBar().getCustomView().getBackground()).getColor());

		// Concierge is opened through the home screen's menu handler, not a row tap, and shows the
		// current mall's description.
		home.onClickLeftMenu(Constants.MenuType.CONCIERGE, null);
		AppHarness.await(() -> shows(home, LAKESIDE));
		tapRow(home, R.id.leftMenuListView, 5); // the store directory lists the mall's outlets with their units
		ListView stores = (ListView) home.findViewById(R.id.directoryListingListView);
		AppHarness.await(() -> lists(stores, "L1-02") && lists(stores, "VOLT ELECTRONICS"));
		// Header rows are subtracted so only the outlet rows are counted, three for this mall; an
		// outlet that is not in it must be absent.
		assertEquals(3, stores.getCount() - stores.getHeaderViewsCount());
		assertTrue(!lists(stores, "URBAN THREADS"));
	}

	/** The system's permission dialog for the activity's request, answered for every permission alike. */
	private static void answerPermissions(Activity activity, int answer) throws Exception {
		// The system's permission screen must be the next started intent, which also takes it off
		// the queue.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppHarness.nextStartedActivity(5000).getAction());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (answer == PackageManager.PERMISSION_GRANTED) {
			// Only a grant updates the application's permission state, so later permission checks
			// agree with the answer given.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		// Every requested permission gets the same answer, for example three PERMISSION_DENIED
		// results for three permissions.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, answer);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		AppHarness.idle(100);
	}

	/** The next MimelorFragmentActivity started with the given fragment (other started screens are passed over). */
	private static Intent startedScreen(Class<?> fragment) throws Exception {
		// Started intents are read one at a time and thrown away until one names the wanted
		// fragment class in "fclass"; each read waits with the same 5000 limit.
		Intent next;
		do {
			next = AppHarness.nextStartedActivity(5000);
		} while (!fragment.getName().equals(next.getStringExtra("fclass")));
		return next;
	}

	private static void tapRow(Activity activity, int listId, int position) throws Exception {
		ListView list = (ListView) activity.findViewById(listId);
		// The row view is built through the adapter, and its position is passed as both the
		// position and the row id the list's click listener receives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHarness.idle(200);
	}

	/** Whether a row of the list shows the text. */
	private static boolean lists(ListView list, String text) {
		// isShown is checked on each pass, so a hidden list never matches, even when its adapter
		// holds the text.
		for (int i = 0; list.isShown() && i < list.getCount(); i++) {
			// Rows are built fresh from the adapter and are not attached to a window, so their
			// visibility is not checked.
			if (has(list.getAdapter().getView(i, null, list), text, false)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a shown text view of the activity has the text. */
	private static boolean shows(Activity activity, String text) {
		return has(activity.getWindow().getDecorView(), text, true);
	}

	/**
	 * Depth-first search from the given view: the first TextView whose text contains the string
	 * ends the search.
	 */
	private static boolean has(View view, String text, boolean shownOnly) {
		// With shownOnly set, a hidden view and its whole subtree are skipped.
		if (shownOnly && !view.isShown()) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (has(((ViewGroup) view).getChildAt(i), text, shownOnly)) {
					return true;
				}
			}
		}
		return false;
	}
}
