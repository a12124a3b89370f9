/*
 * Drives the mall guide's browsing features under Robolectric. The tests tap views of the home
 * activity and of the MimelorFragmentActivity screens it starts, against BackendServer. Each test
 * starts from the home screen made in start(), which also empties the queue of started activities,
 * so later reads of that queue see only what the test's own taps launched. Taps are followed by
 * idle or await calls that let background loading settle before views are read. Picker and sign-in
 * screens are opened from the queued intent and their results are handed back to the screen that
 * asked. Assertions compare shown text, started intents and the records the server stored.
 */
package com.mimelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.AppHarness;
import com.mimelor.SClientManager;
import com.mimelor.app.fragments.ContactUsFragment;
import com.mimelor.app.fragments.DownloadedCouponFragment;
import com.mimelor.app.fragments.EventDetailsFragment;
import com.mimelor.app.fragments.LocationFragment;
import com.mimelor.app.fragments.MerchantFragment;
import com.mimelor.app.fragments.ViewOnMapFragment;
import com.mimelor.app.fragments.WebviewFragment;
import com.mimelor.app.fragments.OfferDetailsFragment;
import com.mimelor.app.fragments.OffersListingFragment;
import com.mimelor.app.fragments.PaymentWebFragment;
import com.mimelor.app.fragments.SettingsFragment;
import com.mimelor.app.fragments.StoreFinderFragment;
import com.mimelor.model.SUser;
import com.mimelor.stubserver.BackendServer;
import com.mimelor.supermalkarawaci.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Browsing jobs from the home screen, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest {
	/**
	 * Credentials shared by the sign-up call, the sign-in form and the server lookups; tests that
	 * need a user build it from them.
	 */
	static final String EMAIL = "ann@example.com", PASSWORD = "Secret123";
	MimelorHomeActivity home;
	/**
	 * Taken from BackendServer.current() once the home screen is up; assertions read the records
	 * it holds.
	 */
	BackendServer server;

	@Before
	public void start() throws Exception {
		home = AppHarness.launchToHome(null);
		server = BackendServer.current();
		// Each call removes one intent from the queue, so the loop ends only when no start is
		// left.
		while (shadowOf(AppHarness.app()).getNextStartedActivity() != null) {
			// what the first start opened over the home screen (language choice) is left aside
		}
	}

	// ------------------------------------------------------------------ helpers

	Fragment page() {
		// The page the home screen shows is read from the fragment its adapter holds, so it
		// changes after each menu tap.
		return home.mAdapter.fragment;
	}

	/** Taps a row of the left menu (0 Featured, 1 Offers, 2 What's On, 4 Getting here, 5 Stores, 6 Connect, 7 Concierge, 8 Contact). */
	void menu(int row) throws Exception {
		ListView lv = (ListView) home.findViewById(R.id.leftMenuListView);
		// The row's view is built from the adapter and passed with the row number as both position
		// and id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		// The longer wait lets the newly chosen page load before it is read.
		AppHarness.idle(1500);
	}

	static void tapRow(ListView lv, int row) throws Exception {
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		// A shorter wait than menu(), enough for the tap's own handler before the started intent
		// is read.
		AppHarness.idle(300);
	}

	/** Opens the screen the last tap started. */
	static MimelorFragmentActivity pushed() throws Exception {
		// Waits for the intent with a larger limit than the other reads, then lets the new screen
		// settle.
		MimelorFragmentActivity a = AppHarness.open(MimelorFragmentActivity.class, AppHarness.nextStartedActivity(15000));
		AppHarness.idle(1500);
		return a;
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T shown(MimelorFragmentActivity a) {
		// The shown fragment is looked up by the tag equal to the activity's class name; null
		// means nothing is under that tag.
		return (T) a.getSupportFragmentManager().findFragmentByTag("MimelorFragmentActivity");
	}

	static String fclass(Intent i) {
		return i.getStringExtra("fclass");
	}

	static void okAlert() throws Exception {
		// Only the most recent alert dialog is pressed, so callers must press it before another
		// dialog opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(1500);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Hands what a pushed screen set as its result back to the screen that asked for it. */
	static void giveBack(Activity parent, Intent asked, Activity child) throws Exception {
		// The child's result code and data are read from its shadow, so the child must have set
		// them before finishing.
		shadowOf(parent).receiveResult(asked, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppHarness.idle(1500);
	}

	/** A user made through the app's own sign-up call, then signed out again. */
	void createUser() throws Exception {
		// Signing up also signs in; the user is signed out again so that a test can sign in
		// through the app's own form.
		SClientManager.getInstance().requestCreateUserAndSignIn(home, EMAIL, PASSWORD, SUser.AccountType.EMAIL, "Ann", "Lee",
				SUser.Gender.FEMALE, null, "0812345678", null, null, false, null);
		waitSignedIn();
		assertNotNull(server.user(EMAIL));
		SClientManager.getInstance().signOut(home);
	}

	void waitSignedIn() throws Exception {
		// Polls at most 100 times with idle(200) between; it does not fail on time-out, so callers
		// check the state themselves.
		for (int i = 0; i < 100 && !SClientManager.getInstance().isSignedIn(home); i++) {
			AppHarness.idle(200);
		}
	}

	void signIn() throws Exception {
		// The same sign-up call as createUser, but the session is kept for tests that need a
		// signed-in user.
		SClientManager.getInstance().requestCreateUserAndSignIn(home, EMAIL, PASSWORD, SUser.AccountType.EMAIL, "Ann", "Lee",
				SUser.Gender.FEMALE, null, "0812345678", null, null, false, null);
		waitSignedIn();
		assertTrue(SClientManager.getInstance().isSignedIn(home));
	}

	MimelorFragmentActivity openOffer(int campaignId) throws Exception {
		// Opens the offer page directly from an intent instead of through the list, with the
		// campaign chosen by CAMPAIGN_ID.
		Intent i = new Intent(home, MimelorFragmentActivity.class).putExtra("fclass", OfferDetailsFragment.class.getName())
				.putExtra("CAMPAIGN_ID", campaignId);
		MimelorFragmentActivity a = AppHarness.open(MimelorFragmentActivity.class, i);
		AppHarness.idle(1500);
		return a;
	}

	static int rows(ListView lv) {
		// The adapter's count includes header views, so they are subtracted: 4 items with 1 header
		// give 3 rows. With no adapter yet the count is 0, which lets await calls poll before the
		// list is set.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount();
	}

	/** All text a view shows, its children's included. */
	static String texts(View v) {
		// Each TextView adds its text followed by "|", depth first, so a row with titles A and B
		// reads "A|B|".
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	static <T extends View> T find(View v, Class<T> type, String text) {
		// The view itself is tested before its children, so the outermost match is returned; a
		// null text matches any view of the type.
		if (type.isInstance(v) && (text == null || texts(v).contains(text))) {
			return type.cast(v);
		}
		T found = null;
		// The loop stops at the first child subtree that yields a match.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = find(((ViewGroup) v).getChildAt(i), type, text);
		}
		return found;
	}

	static int rowOf(ListView lv, String label) {
		// Positions include header rows, so the result can go straight to tapRow. The match
		// ignores case, a fresh view is built for each row, and -1 means no row matched or there
		// is no adapter.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (texts(lv.getAdapter().getView(i, null, lv)).toLowerCase().contains(label.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps a filter button, picks the row showing label on the picker it opens and hands the choice back. */
	void pick(View button, String label) throws Exception {
		button.performClick();
		Intent asked = AppHarness.nextStartedActivity(5000);
		MimelorFragmentActivity picker = AppHarness.open(MimelorFragmentActivity.class, asked);
		ListView lv = find(picker.getWindow().getDecorView(), ListView.class, null);
		// The picker fills its list after opening, so the label is awaited before its position is
		// taken.
		AppHarness.await(() -> rowOf(lv, label) >= 0);
		tapRow(lv, rowOf(lv, label));
		// A tap on a picker row finishes the picker; its result goes to home, which started it.
		assertTrue(picker.isFinishing());
		giveBack(home, asked, picker);
	}

	// ------------------------------------------------------------------ one test per job

	@Test
	public void featuredShowsTheFeaturedCampaign() throws Exception {
		AppHarness.idle(2000);
		// With no menu tap, the home screen opens on the featured campaign's offer page.
		assertTrue(page() instanceof OfferDetailsFragment);
		assertEquals("20% off new arrivals", text(page().getView(), R.id.tvOfferTitle));
	}

	@Test
	public void offersListTapOpensTheOffer() throws Exception {
		menu(1);
		ListView lv = (ListView) page().getView().findViewById(R.id.offerListingListView);
		int headers = lv.getHeaderViewsCount();
		assertEquals(1, headers); // the configured header images
		// Position headers is the first real row; its intent carries that offer's campaign ID.
		tapRow(lv, headers);
		Intent next = AppHarness.nextStartedActivity(5000);
		assertEquals(3, lv.getAdapter().getCount() - headers);
		assertEquals(OfferDetailsFragment.class.getName(), fclass(next));
		assertEquals(103, next.getIntExtra("CAMPAIGN_ID", 0));
	}

	@Test
	public void offersSearchZoneMerchantCategoryFiltersAndEmptyMessage() throws Exception {
		menu(1);
		View v = page().getView();
		ListView lv = (ListView) v.findViewById(R.id.offerListingListView);
		// Typing filters the list as the text changes, so the test waits for one row rather than
		// pressing anything.
		v.findViewById(R.id.llOffersListingSearchIcon).performClick();
		((EditText) v.findViewById(R.id.edOffersSearch)).setText("pastry");
		AppHarness.await(() -> rows(lv) == 1);
		pick(v.findViewById(R.id.btnOffersZoneFilter), "Food Court");
		assertEquals(2, rows(lv)); // the offers of Kopi Corner's food-court outlet
		pick(v.findViewById(R.id.btnOffersMerchantFilter), "Urban Threads");
		// Combining the merchant with the food-court zone leaves nothing, and the empty list shows
		// the no-offers alert.
		assertEquals(0, rows(lv));
		assertEquals(Constants.Defaults.MSG_NO_OFFERS_AVAILABLE.getValue(home), AppHarness.alert());
		pick(v.findViewById(R.id.btnOffersCategoryFilter), "Fashion"); // clears the zone and merchant
		assertEquals(1, rows(lv));
		assertEquals(home.getString(R.string.zone_filter_text), text(v, R.id.btnOffersZoneFilter));
	}

	@Test
	public void getNowSignsInFirstThenCreatesTheCoupon() throws Exception {
		// The user exists but is signed out, so Get Now has to go through the sign-in screen
		// first.
		createUser();
		MimelorFragmentActivity offer = openOffer(101);
		offer.findViewById(R.id.btnOfferBuyNow).performClick();
		Intent asked = AppHarness.nextStartedActivity(5000);
		MimelorFragmentActivity signin = AppHarness.open(MimelorFragmentActivity.class, asked);
		((EditText) signin.findViewById(R.id.tvSignInEmail)).setText(EMAIL);
		((EditText) signin.findViewById(R.id.passwordEditText)).setText(PASSWORD);
		// A real sign-in through the form; okAlert then dismisses the alert shown after it.
		signin.findViewById(R.id.signinBtn).performClick();
		AppHarness.idle(3000);
		okAlert();
		assertTrue(signin.isFinishing());
		// Handing the sign-in result back to the offer lets it go on to the coupon it was asked
		// for.
		giveBack(offer, asked, signin);
		Intent coupon = AppHarness.nextStartedActivity(10000);
		assertEquals(DownloadedCouponFragment.class.getName(), fclass(coupon));
		// Exactly one coupon, for campaign 101, was made on the server.
		assertEquals(1, server.coupons().size());
		assertEquals(101, server.coupons().get(0).campaignId);
	}

	@Test
	public void buyNowGoesThroughPaymentAndEndsUnpaid() throws Exception {
		signIn();
		// Campaign 102 shows a payment choice dialog, whereas 101 goes straight to a coupon in the
		// next test.
		openOffer(102).findViewById(R.id.btnOfferBuyNow).performClick();
		AppHarness.idle(300);
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.payWithPaypalBtn).performClick();
		MimelorFragmentActivity pay = pushed();
		assertTrue(shown(pay) instanceof PaymentWebFragment);
		// The purchase is recorded as started while the payment page is still open.
		assertEquals("PAYMENT_STARTED", server.purchases().get(0).state);
		WebView web = (WebView) pay.findViewById(R.id.paymentWebView);
		// Passing the return URL to the web view client ends the payment page; the app then
		// reports it not completed and the server marks the purchase revoked.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay.getString(R.string.scr_payment_return_url));
		AppHarness.idle(3000);
		assertTrue(AppHarness.alert().contains("not completed"));
		assertEquals("REVOKED", server.purchases().get(0).state);
	}

	@Test
	public void downloadedCouponShowsCodeAndTurnsOnExpiryAlerts() throws Exception {
		signIn();
		openOffer(101).findViewById(R.id.btnOfferBuyNow).performClick();
		MimelorFragmentActivity coupon = pushed();
		// The code shown to the user is the coupon's server ID, next to the campaign's promo code.
		int couponId = server.coupons().get(0).id;
		assertEquals(String.valueOf(couponId), text(coupon.findViewById(android.R.id.content), R.id.couponCodeTextView));
		assertEquals("PROMO101", text(coupon.findViewById(android.R.id.content), R.id.promoCodeTextView));
		// The tip link turns on expiry alerts and saves the preference, which shows the
		// confirmation.
		coupon.findViewById(R.id.txtTipDetails).performClick();
		AppHarness.idle(2000);
		assertEquals("Preferences updated", AppHarness.alert());
		coupon.findViewById(R.id.actionbar_right_menu_btn).performClick();
		Intent next = AppHarness.nextStartedActivity(3000);
		assertEquals(MimelorHomeActivity.class.getName(), next.getComponent().getClassName());
		// The right action bar button goes to the home screen with My Coupons attached as its menu
		// type.
		assertEquals(Constants.MenuType.MY_COUPONS, Constants.MenuType.detachFrom(next.getExtras(), null));
	}

	@Test
	public void whatsOnListsEventsAndOpensOne() throws Exception {
		menu(2);
		ListView lv = (ListView) page().getView().findViewById(R.id.offerListingListView);
		int headers = lv.getHeaderViewsCount();
		// Three events, counted with headers subtracted.
		assertEquals(3, lv.getAdapter().getCount() - headers);
		tapRow(lv, headers);
		Intent next = AppHarness.nextStartedActivity(5000);
		assertEquals(EventDetailsFragment.class.getName(), fclass(next));
		assertEquals(302, next.getIntExtra("EVENT_ID", 0));
	}

	@Test
	public void whatsOnSearchSortMallFilterAndEmptyMessage() throws Exception {
		menu(2);
		View v = page().getView();
		ListView lv = (ListView) v.findViewById(R.id.offerListingListView);
		v.findViewById(R.id.flEventsSearchIcon).performClick();
		((EditText) v.findViewById(R.id.edEventsSearch)).setText("jazz");
		// The search applies as text is typed, so the test waits rather than pressing a button.
		AppHarness.await(() -> rows(lv) == 1);
		pick(v.findViewById(R.id.btnEventsSortFilter), home.getString(R.string.sort_oldest_to_newest));
		// Sorting keeps the search text applied.
		AppHarness.await(() -> rows(lv) == 1);
		((EditText) v.findViewById(R.id.edEventsSearch)).setText("");
		AppHarness.await(() -> rows(lv) == 3);
		tapRow(lv, lv.getHeaderViewsCount());
		// With the oldest-first sort and no search, event 301 comes first, while the default order
		// put 302 first.
		assertEquals(301, AppHarness.nextStartedActivity(5000).getIntExtra("EVENT_ID", 0));
		pick(v.findViewById(R.id.btnEventsOrganiserFilter), "Harbourfront Mall");
		// After this mall is chosen, the filter button shows the app name rather than the mall
		// name.
		assertEquals(home.getString(R.string.app_name), text(v, R.id.btnEventsOrganiserFilter));
		for (int id : new int[] { 301, 302, 303 }) {
			// Marking every event as ended on the server empties the list on the next sync.
			server.changeRecord("events", id, "status", new com.google.gson.JsonPrimitive("ENDED"));
		}
		menu(0);
		menu(2); // the page syncs in the background and shows what changed when it is opened next
		// The first reopen only starts the sync; the cached list is awaited until it is empty.
		AppHarness.await(() -> SClientManager.getInstance().getEventCampaigns(home, null).isEmpty());
		menu(0);
		menu(2);
		// Only a later opening shows the empty state, as a toast with the no-event message.
		AppHarness.await(() -> Constants.Defaults.NO_EVENT_MSG.getValue(home).equals(ShadowToast.getTextOfLatestToast()));
	}

	MimelorFragmentActivity openEvent(int eventId) throws Exception {
		Intent i = new Intent(home, MimelorFragmentActivity.class).putExtra("fclass", EventDetailsFragment.class.getName())
				.putExtra("EVENT_ID", eventId);
		MimelorFragmentActivity a = AppHarness.open(MimelorFragmentActivity.class, i);
		AppHarness.idle(1500);
		return a;
	}

	@Test
	public void eventAddedToCalendarOnceAndVenueOpensMap() throws Exception {
		MimelorFragmentActivity event = openEvent(301);
		assertEquals("Weekend Jazz in the Atrium", text(event.findViewById(android.R.id.content), R.id.odPreviewTitleTextView));
		// the device's writable calendar is number 7
		org.robolectric.fakes.RoboCursor calendars = new org.robolectric.fakes.RoboCursor();
		calendars.setColumnNames(java.util.Arrays.asList("_id"));
		calendars.setResults(new Object[][] { { 7L } });
		// The cursor is returned for queries on the calendars provider, so the app finds calendar
		// 7 to write into.
		shadowOf(AppHarness.app().getContentResolver()).setCursor(android.net.Uri.parse("content://com.android.calendar/calendars"), calendars);
		event.findViewById(R.id.addToCalanderBtn).performClick();
		AppHarness.idle(500);
		assertEquals("The event has been added to your calendar.", AppHarness.alert());
		ShadowContentResolver calendar = shadowOf(event.getContentResolver());
		// The event goes into the events table with its title and calendar 7.
		assertEquals("content://com.android.calendar/events", calendar.getInsertStatements().get(0).getUri().toString());
		assertEquals("Weekend Jazz in the Atrium", calendar.getInsertStatements().get(0).getContentValues().getAsString("title"));
		assertEquals(7L, (long) calendar.getInsertStatements().get(0).getContentValues().getAsLong("calendar_id"));
		int inserts = calendar.getInsertStatements().size();
		event.findViewById(R.id.addToCalanderBtn).performClick();
		AppHarness.idle(500);
		// A second tap adds nothing, so an event is written to the calendar once.
		assertEquals(inserts, calendar.getInsertStatements().size());
		event.findViewById(R.id.eventVenueAddressTextView).performClick();
		// Tapping the venue address opens the map screen.
		assertEquals(ViewOnMapFragment.class.getName(), fclass(AppHarness.nextStartedActivity(3000)));
	}

	@Test
	public void storeDirectoryListsOutletsAndOpensTheBrand() throws Exception {
		menu(5);
		ListView lv = (ListView) page().getView().findViewById(R.id.directoryListingListView);
		int headers = lv.getHeaderViewsCount();
		assertEquals(3, lv.getAdapter().getCount() - headers); // the current mall's outlets
		assertEquals(-1, rowOf(lv, "VOLT ELECTRONICS"));
		tapRow(lv, headers);
		Intent next = AppHarness.nextStartedActivity(5000);
		assertEquals(MerchantFragment.class.getName(), fclass(next));
		// Tapping the first outlet opens its brand page with a merchant ID set.
		assertTrue(next.getIntExtra("MERCHANT_ID", 0) > 0);
	}

	@Test
	public void storeDirectorySearchCategoryLevelAndMerchantFilters() throws Exception {
		menu(5);
		View v = page().getView();
		ListView lv = (ListView) v.findViewById(R.id.directoryListingListView);
		// The store locator button shows the directory's search field.
		v.findViewById(R.id.storeLocatorBtn).performClick();
		((EditText) v.findViewById(R.id.edStoreDirectorySearch)).setText("kopi");
		AppHarness.await(() -> rows(lv) == 1);
		pick(v.findViewById(R.id.btnDirectoryCategoryFilter), "Beauty");
		assertEquals(1, rows(lv));
		assertTrue(rowOf(lv, "LUMIERE BEAUTY") >= 0);
		pick(v.findViewById(R.id.btnLevelFilter), "1"); // unit L1-05
		assertEquals(1, rows(lv));
		assertTrue(rowOf(lv, "L1-05") >= 0);
		pick(v.findViewById(R.id.btnDirectoryMerchantFilter), "Kopi Corner");
		assertEquals(1, rows(lv)); // its outlet in this mall
		assertTrue(rowOf(lv, "G-12") >= 0);
		// Choosing a merchant resets the level filter to all levels, so its outlet at G-12 is
		// listed though level 1 was picked.
		assertEquals(home.getString(R.string.FILTERS_ALL_LEVEL), text(v, R.id.btnLevelFilter));
	}

	@Test
	public void brandShowsOutletsCallsAndMaps() throws Exception {
		Intent i = new Intent(home, MimelorFragmentActivity.class).putExtra("fclass", MerchantFragment.class.getName())
				.putExtra("MERCHANT_ID", 2);
		MimelorFragmentActivity brand = AppHarness.open(MimelorFragmentActivity.class, i);
		AppHarness.idle(1500);
		ViewGroup outlets = (ViewGroup) brand.findViewById(R.id.odOutletsLayout);
		// Merchant 2 has two outlets in the layout, one child view each.
		assertEquals(2, outlets.getChildCount());
		outlets.getChildAt(0).findViewById(R.id.outletTelBtn).performClick();
		AppHarness.idle(300);
		// The phone button asks first; the positive button starts the call.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent call = AppHarness.nextStartedActivity(3000);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+62 21 5551 1201", call.getDataString());
		// The address line begins with the unit, such as G-12, then a number and two words, then
		// the rest.
		assertTrue(text(outlets.getChildAt(0), R.id.outletAddressBtn).matches("G-\\d\\d, \\d+ \\w+ \\w+, .*"));
		outlets.getChildAt(0).findViewById(R.id.outletAddressBtn).performClick();
		Intent map = AppHarness.nextStartedActivity(3000);
		assertEquals(ViewOnMapFragment.class.getName(), fclass(map));
	}

	@Test
	public void conciergeShowsTheMallAndLeadsToEnquiry() throws Exception {
		menu(7);
		View v = page().getView();
		// Concierge shows the mall's location page, whose buttons open the map and the enquiry
		// form.
		assertTrue(page() instanceof LocationFragment);
		v.findViewById(R.id.btnConciergeViewOnMap).performClick();
		assertEquals(ViewOnMapFragment.class.getName(), fclass(AppHarness.nextStartedActivity(3000)));
		v.findViewById(R.id.btnEnquiry).performClick();
		assertEquals(ContactUsFragment.class.getName(), fclass(AppHarness.nextStartedActivity(3000)));
	}

	@Test
	public void conciergePhoneAsksThenDialsAndEmailIsALink() throws Exception {
		menu(7);
		// The phone entry is found as the InfoView whose text includes the configured concierge
		// number.
		View phone = find(page().getView(), MimelorViewFactory.InfoView.class, home.getString(R.string.concierge_phone));
		phone.findViewById(R.id.descriptionTextView).performClick();
		AppHarness.idle(300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent call = AppHarness.nextStartedActivity(3000);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+62 21 5550 1001", call.getDataString());
		// The email entry is a link; clicking its first URLSpan starts a mailto intent.
		TextView email = find(page().getView(), MimelorViewFactory.InfoView.class, "Email").findViewById(R.id.descriptionTextView);
		((Spanned) email.getText()).getSpans(0, email.length(), URLSpan.class)[0].onClick(email);
		assertEquals("mailto:info@harbourfront.example", AppHarness.nextStartedActivity(3000).getDataString());
	}

	/** Calls what the indoor map page calls on the app's JS bridge. */
	static Object js(WebView web, String name, Object... args) throws Exception {
		// The object the page sees as JSInterface is taken from the web view shadow and called by
		// reflection.
		Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
		// The first declared method with that name is called, whatever its parameters; an unknown
		// name fails the test with that name.
		for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void indoorMapAnswersThePageAndGivesStoreToStoreDirections() throws Exception {
		Intent i = new Intent(home, MimelorFragmentActivity.class).putExtra("fclass", MerchantFragment.class.getName())
				.putExtra("MERCHANT_ID", 1);
		MimelorFragmentActivity brand = AppHarness.open(MimelorFragmentActivity.class, i);
		AppHarness.idle(1500);
		// From a brand page, the right action bar button opens the indoor map at that brand's
		// store.
		brand.findViewById(R.id.actionbar_right_menu_btn).performClick();
		MimelorFragmentActivity finder = pushed();
		assertTrue(shown(finder) instanceof StoreFinderFragment);
		WebView web = (WebView) finder.findViewById(R.id.storeFinderWebView);
		assertEquals("http://127.0.0.1:18080/pages/indoor-map-1.html", shadowOf(web).getLastLoadedUrl());
		// The bridge reports the selected outlet as a JSON array of map IDs.
		assertEquals("[1105]", js(web, "getSelectedOutlet"));
		assertEquals("local-indoor-map-key", js(web, "getKey"));
		// a link to another site opens in the browser, not beside the bridge
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/"));
		// Returning true keeps the web view from loading the link, and the app starts a view
		// intent for it instead.
		assertEquals("http://example.org/", AppHarness.nextStartedActivity(1000).getDataString());
		// A page on the same local server returns false and loads inside the web view.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/pages/indoor-map-2.html"));
		// offer counts per store of the first mall: Kopi Corner 2, Urban Threads 1
		java.util.Set<String> counts = new java.util.HashSet<String>();
		// getOutletIds returns a JSON array; each entry is reduced to mapid:offerscount for the
		// check below.
		for (com.google.gson.JsonElement e : new com.google.gson.JsonParser().parse((String) js(web, "getOutletIds")).getAsJsonArray()) {
			counts.add(e.getAsJsonObject().get("mapid") + ":" + e.getAsJsonObject().get("offerscount"));
		}
		assertTrue(counts.toString(), counts.contains("112:2") && counts.contains("1105:1"));
		js(web, "showOffers", "112");
		Intent offers = AppHarness.nextStartedActivity(3000);
		assertEquals(OffersListingFragment.class.getName(), fclass(offers));
		// Map ID 112 leads to the offers list for outlet 12.
		assertEquals(12, offers.getIntExtra("OUTLET_ID", 0));
		js(web, "showOffers", "2120");
		// A store with no offers shows an alert instead of an empty list.
		assertEquals(Constants.Defaults.MSG_NO_OFFERS_OUTLET.getValue(home), AppHarness.alert());
		// directions to Lumiere Beauty: the store locator, both stores needed; a store the server
		// sent without a name is left out
		server.changeRecord("outlets", 23, "name", com.google.gson.JsonNull.INSTANCE);
		server.changeRecord("outlets", 23, "locationId", new com.google.gson.JsonPrimitive(1));
		// Resyncing locations brings the changed outlet into the app before the locator reads its
		// list.
		SClientManager.getInstance().updateLocationsSynchronusly(home);
		js(web, "openDirections", 2120L);
		MimelorFragmentActivity locator = pushed();
		// The destination spinner is preset from the store on the map; the other spinner is for
		// the store the user is at.
		Spinner to = (Spinner) locator.findViewById(R.id.spnLocatorToGo);
		Spinner now = (Spinner) locator.findViewById(R.id.spnLocatorNow);
		assertEquals("Lumiere Beauty", to.getSelectedItem());
		assertEquals(4, now.getCount());
		locator.findViewById(R.id.btnLocatorGetDirections).performClick();
		// With no choice in the starting-store spinner, the locator refuses to route.
		assertEquals("Please select the store you are at and the store to go to.", AppHarness.alert());
		// Index 3 selects the starting store whose map ID appears as the route's source.
		now.setSelection(3);
		AppHarness.idle(300);
		locator.findViewById(R.id.btnLocatorGetDirections).performClick();
		MimelorFragmentActivity route = pushed();
		String data = (String) js((WebView) route.findViewById(R.id.storeFinderWebView), "routeData");
		// The route page reads the source and destination map IDs from the bridge.
		assertTrue(data, data.startsWith("{\"source\":\"1105\",\"destination\":\"2120\""));
	}

	@Test
	public void connectWithUsOpensTheSocialPage() throws Exception {
		menu(6);
		ListView lv = (ListView) page().getView().findViewById(R.id.connectWithUslistView);
		View row = lv.getAdapter().getView(0, null, lv);
		// The first row is drawn in its network's configured colour.
		assertEquals(android.graphics.Color.parseColor("#3b5998"), ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
		tapRow(lv, 0);
		Intent next = AppHarness.nextStartedActivity(3000);
		assertEquals(WebviewFragment.class.getName(), fclass(next));
		// The page opens in the app's web view screen at the configured URL.
		assertEquals("http://127.0.0.1:18080/pages/harbourfront-facebook.html", next.getStringExtra("weburl"));
	}

	@Test
	public void contactUsFormIsStoredByTheServer() throws Exception {
		menu(2); // with all malls picked in What's On, the form asks for the mall
		pick(page().getView().findViewById(R.id.btnEventsOrganiserFilter), home.getString(R.string.all_organisers_text));
		menu(8);
		View v = page().getView();
		// The description includes the configured phone number.
		assertTrue(text(v, R.id.contactUsDescription).contains("call us at 1800 555 0100"));
		Spinner malls = (Spinner) v.findViewById(R.id.spinnerMalls);
		assertEquals(3, malls.getCount()); // all malls, Harbourfront Mall, Lakeside Plaza
		// Index 2 selects the mall stored below as locationId 2.
		malls.setSelection(2);
		AppHarness.idle(300);
		((EditText) v.findViewById(R.id.nameEditText)).setText("Ann Lee");
		((EditText) v.findViewById(R.id.edContactUsEmail)).setText(EMAIL);
		((Spinner) v.findViewById(R.id.spinnerEnquiry)).setSelection(1);
		((EditText) v.findViewById(R.id.detailEditText)).setText("Where is the lost and found?");
		// Submitting with a name, email, enquiry type and details stores one message with the
		// chosen mall, and a thank-you dialog follows.
		v.findViewById(R.id.btnContactUsSubmit).performClick();
		AppHarness.idle(2000);
		assertEquals(1, server.contactMessages().size());
		assertEquals("Where is the lost and found?", server.contactMessages().get(0).get("details").getAsString());
		assertEquals(2, server.contactMessages().get(0).get("locationId").getAsInt());
		assertEquals(home.getString(R.string.thank_you_text), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void faqsOpenTheConfiguredPage() throws Exception {
		ListView right = (ListView) home.findViewById(R.id.rightMenuListView);
		// Row 4 of the right menu opens the FAQ page inside the home screen rather than as a new
		// screen.
		tapRow(right, 4);
		AppHarness.idle(1500);
		assertTrue(page() instanceof WebviewFragment);
		assertEquals("http://127.0.0.1:18080/pages/faqs.html", page().getArguments().getString("weburl"));
	}

	@Test
	public void followFromAnOfferIsStoredAndListedInSettings() throws Exception {
		signIn();
		openOffer(101).findViewById(R.id.followButton).performClick();
		MimelorFragmentActivity follow = pushed();
		// Ticking the follow box and pressing the right action bar button saves the follow on the
		// server.
		follow.findViewById(R.id.checkBoxfollow).performClick();
		follow.findViewById(R.id.actionbar_right_menu_btn).performClick();
		AppHarness.idle(2000);
		// Offer 101 belongs to outlet 11, which the user now follows.
		assertTrue(server.user(EMAIL).follows.containsKey("OUTLET:11"));
		// Settings then lists the followed store by brand name, awaited while it loads.
		tapRow((ListView) home.findViewById(R.id.rightMenuListView), 3); // Settings
		AppHarness.await(() -> page() instanceof SettingsFragment && page().getView() != null
				&& texts(page().getView().findViewById(R.id.followContainer)).contains("URBAN THREADS"));
	}

	@Test
	public void shareByMailBuildsTheMessageAndIsTracked() throws Exception {
		signIn();
		MimelorFragmentActivity offer = openOffer(101);
		offer.findViewById(R.id.shareButton).performClick();
		AppHarness.idle(300);
		// Item 0 of the share dialog is mail.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHarness.idle(1000);
		Intent mail = AppHarness.nextStartedActivity(3000);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject joins the offer title with the app name, and the body links to the offer's
		// page.
		assertEquals("20% off new arrivals on Mall Guide", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("pages/offer-101.html"));
		// Returning RESULT_OK from the mail app leads to the share being tracked as EMAIL.
		shadowOf(offer).receiveResult(mail, Activity.RESULT_OK, null);
		AppHarness.idle(1500);
		assertTrue(server.trackedActivities().toString().contains("\"actionType\":\"EMAIL\""));
	}

	// ------------------------------------------------------------------ rules the jobs rest on

	@Test
	public void contactUsFormNamesTheMissingField() throws Exception {
		menu(8);
		View v = page().getView();
		// With nothing filled, the details field is named first, then the enquiry type once
		// details are given.
		v.findViewById(R.id.btnContactUsSubmit).performClick();
		AppHarness.idle(300);
		assertEquals("Please fill in " + home.getString(R.string.details_field_text) + ".", AppHarness.alert());
		((EditText) v.findViewById(R.id.detailEditText)).setText("Hello");
		v.findViewById(R.id.btnContactUsSubmit).performClick();
		AppHarness.idle(300);
		assertEquals("Please fill in " + home.getString(R.string.enquiry_field_text) + ".", AppHarness.alert());
		// A form refused locally sends nothing.
		assertEquals(0, server.contactMessages().size());
	}

	@Test
	public void shareBySmsTwitterAndFacebookAreTracked() throws Exception {
		signIn();
		MimelorFragmentActivity offer = openOffer(101);
		offer.findViewById(R.id.shareButton).performClick();
		AppHarness.idle(300);
		// Item 1 is SMS, sent as an sms: intent with the body in sms_body.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = AppHarness.nextStartedActivity(3000);
		assertEquals("sms:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("pages/offer-101.html"));
		shadowOf(offer).receiveResult(sms, Activity.RESULT_OK, null);
		// A Twitter composer activity accepting plain-text sends is registered with the package
		// manager so that item 2 starts it.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(offer.getPackageManager()).addActivityIfNotPresent(twitter);
		shadowOf(offer.getPackageManager()).addIntentFilterForActivity(twitter, send);
		offer.findViewById(R.id.shareButton).performClick();
		AppHarness.idle(300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent tweet = AppHarness.nextStartedActivity(3000);
		assertEquals(twitter, tweet.getComponent());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("pages/offer-101.html"));
		shadowOf(offer).receiveResult(tweet, Activity.RESULT_OK, null);
		// The Facebook button is tracked too; its report is awaited because it is not recorded at
		// once.
		offer.findViewById(R.id.facebookButton).performClick();
		AppHarness.await(() -> server.trackedActivities().toString().contains("\"actionType\":\"FB\""));
		String tracked = server.trackedActivities().toString();
		assertTrue(tracked, tracked.contains("\"actionType\":\"SMS\"") && tracked.contains("\"actionType\":\"TWITTER\""));
	}

	@Test
	public void shareByWhatsAppSaysWhenItIsNotInstalledElseOpensItsChooser() throws Exception {
		signIn();
		MimelorFragmentActivity offer = openOffer(101);
		offer.findViewById(R.id.shareButton).performClick();
		AppHarness.idle(300);
		// Item 3 is WhatsApp; with no such app installed, an alert shows and nothing is started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AppHarness.idle(300);
		assertEquals("WhatsApp is not installed on this device.", AppHarness.alert());
		assertEquals(null, shadowOf(AppHarness.app()).getNextStartedActivity());

		ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		// The filter includes the default category, then WhatsApp is registered so that the share
		// resolves to it.
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(offer.getPackageManager()).addActivityIfNotPresent(whatsApp);
		shadowOf(offer.getPackageManager()).addIntentFilterForActivity(whatsApp, send);
		offer.findViewById(R.id.shareButton).performClick();
		AppHarness.idle(300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent chooser = AppHarness.nextStartedActivity(3000);
		// The share is wrapped in a chooser; the inner intent is limited to the WhatsApp package
		// and carries the offer link.
		Intent wa = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", wa.getPackage());
		assertTrue(wa.getStringExtra(Intent.EXTRA_TEXT).contains("pages/offer-101.html"));
	}
}
