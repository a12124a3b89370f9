/*
 * Robolectric tests that drive the app's coupon screens against the stub backend. The static
 * helpers call the app's own client methods to create the shared EMAIL/PASSWORD user, sign in,
 * claim coupons by campaign id and redeem them. The tests then open My coupons from the right menu
 * and follow rows into the detail and redeem screens, checking list counts, alert texts and the
 * server's coupon records. Each test runs start, createUser and signIn in that order before
 * claiming, because the claim and redeem calls act for the signed-in user. The helpers are
 * package-visible statics, so other tests in this package reuse them.
 */
package com.mimelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mimelor.AppHarness;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.app.fragments.MyCouponsFragment;
import com.mimelor.app.fragments.SigninFragment;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SUser;
import com.mimelor.stubserver.BackendServer;
import com.mimelor.supermalkarawaci.R;

import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My coupons, coupon details, redeeming a coupon. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

	/**
	 * The one account every test works with; createUser registers this pair and signIn signs in
	 * with it, so the two must stay in step.
	 */
	static final String EMAIL = "ann@example.com", PASSWORD = "secret1";

	/** Runs one of the app's requests to its end and returns what its listener got. */
	static SRequest.Response await(Function<SRequest.AsyncTaskListner, ?> request) throws Exception {
		// A one-element array, because the anonymous listener can only write to an effectively
		// final local; the polling loop below reads the same slot.
		final SRequest.Response[] got = new SRequest.Response[1];
		request.apply(new SRequest.AsyncTaskListner() {
			public void onStartRequest() {
			}

			public void onCompleteRequest(SRequest.Response r) {
				// A null response is swapped for a Response(-1, "null") so the slot still gets
				// filled. Without the swap, a request that ended with null would look the same as
				// one that never ended, and would fail as "request did not end".
				got[0] = r == null ? new SRequest.Response(-1, "null") : r;
			}
		});
		// Polls for at most 1000 rounds of AppHarness.idle(20). The loop stops as soon as the
		// listener has stored a result.
		for (int i = 0; i < 1000 && got[0] == null; i++) {
			AppHarness.idle(20);
		}
		assertNotNull("request did not end", got[0]);
		return got[0];
	}

	/** A user created on the server through the app's sign-up call, left signed out. */
	static void createUser() throws Exception {
		SClientManager scm = SClientManager.getInstance();
		await(l -> scm.requestCreateUserAndSignIn(AppHarness.app(), EMAIL, PASSWORD, SUser.AccountType.EMAIL, "Ann",
				"Lee", null, null, null, null, null, false, l));
		// The sign-up call also signs the user in, so the user is signed out here and each test
		// signs in on purpose.
		scm.signOut(AppHarness.app());
	}

	/** Signs in with the app's sign-in call and then reads the wallets, as the sign-in screen does. */
	static void signIn() throws Exception {
		// Only the sign-in call is asserted; the wallet read that follows has no assertion of its
		// own.
		assertTrue(await(l -> SClientManager.getInstance().requestSignIn(AppHarness.app(), EMAIL, PASSWORD, l)).success);
		boolean[] done = new boolean[1];
		// The wallet request runs after sign-in because the sign-in screen makes the same call;
		// its listener only raises the done flag.
		SClientManager.getInstance().requestUserWallets(AppHarness.app(), new SClientManager.GetWalletListner() {
			public void onStartRequest() {
			}

			public void onCompleteRequest(java.util.ArrayList<SUser.Wallet> wallets) {
				done[0] = true;
			}
		});
		// Waits for at most 500 rounds of idle(20), or until the wallet listener has fired.
		for (int i = 0; i < 500 && !done[0]; i++) {
			AppHarness.idle(20);
		}
	}

	static SRequest.Response getCoupon(int campaignId) throws Exception {
		// Each claim is paid with PaymentMethod.PP, and the listener's response is returned so the
		// caller can check success.
		return await(l -> SClientManager.getInstance().requestCreateCouponSynchronously(AppHarness.app(), campaignId,
				SCampaign.PaymentMethod.PP, l));
	}

	/** The start; the first-launch language screen the home screen opens is left unanswered. */
	static MimelorHomeActivity start() throws Exception {
		// launchToHome(null) puts the home activity on screen with no extra intent.
		MimelorHomeActivity home = AppHarness.launchToHome(null);
		// The empty loop takes every started-activity intent off the app's shadow queue. This
		// includes the language screen, so a later nextStartedActivity sees only what the test
		// itself triggers.
		while (shadowOf(AppHarness.app()).getNextStartedActivity() != null) {
		}
		return home;
	}

	static Fragment homePage(MimelorHomeActivity home) throws Exception {
		// Idles first so that fragment transactions from the last tap have been applied before the
		// fragments are searched.
		AppHarness.idle(1500);
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			// Takes the fragment placed in the pager container that is resumed; an older fragment
			// still in the manager is skipped.
			if (f.getId() == R.id.pager && f.isResumed()) {
				return f;
			}
		}
		// Returns null when nothing matches, and the callers' instanceof checks then fail with
		// "null" as their message.
		return null;
	}

	@Test
	public void myCouponsAfterSigningIn() throws Exception {
		MimelorHomeActivity home = start();
		createUser();
		signIn();
		// Three coupons are claimed and one is redeemed below, which leaves the two counts
		// asserted later: two on the New tab and one on the Used tab.
		assertTrue(getCoupon(103).success);
		assertTrue(getCoupon(104).success);
		assertTrue(getCoupon(101).success);
		redeem(5003, "URBAN20");
		SClientManager.getInstance().signOut(home);

		// right menu "My vouchers" while signed out: the sign-in screen first
		ListView menu = home.findViewById(R.id.rightMenuListView);
		// Row 2 of the right menu is My vouchers; both the position and the id passed are 2.
		menu.performItemClick(null, 2, 2);
		Fragment page = homePage(home);
		// The user was signed out at 114, so the sign-in page appears in place of My coupons.
		assertTrue(String.valueOf(page), page instanceof SigninFragment);
		((EditText) home.findViewById(R.id.tvSignInEmail)).setText(EMAIL);
		((EditText) home.findViewById(R.id.passwordEditText)).setText(PASSWORD);
		home.findViewById(R.id.signinBtn).performClick();
		// Sign-in ends with an alert dialog; this waits up to 200 rounds of idle(20) for it to
		// appear.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			AppHarness.idle(20);
		}
		// Confirming the alert makes the app start a new home screen, which carries the My coupons
		// request that was pending.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent back = AppHarness.nextStartedActivity(10000);
		MimelorHomeActivity again = AppHarness.open(MimelorHomeActivity.class, back);
		page = homePage(again);
		assertTrue(String.valueOf(page), page instanceof MyCouponsFragment);
		// The first visit to My coupons shows the one-time prompt to turn on expiry alerts.
		assertEquals(Constants.Defaults.EXPIRY_ALERTS_TURN_ON_MSG.getValue(again), AppHarness.alert());
		ListView list = again.findViewById(R.id.lvMyCouponsList);
		assertEquals(2, list.getAdapter().getCount());
		// search on the New tab
		again.findViewById(R.id.searchImageButton).performClick();
		((EditText) again.findViewById(R.id.edCouponsSearch)).setText("pastry");
		AppHarness.idle(500);
		// With the search text "pastry", the New list narrows from two rows to one.
		assertEquals(1, list.getAdapter().getCount());
		// the Used tab
		again.findViewById(R.id.usedCouponsBtn).performClick();
		AppHarness.idle(500);
		assertEquals(1, list.getAdapter().getCount());
	}

	static SRequest.Response redeem(int couponId, String code) throws Exception {
		// The redemption time sent is the moment of the call.
		return await(l -> SClientManager.getInstance().requestRedeemCoupon(AppHarness.app(), couponId, code, new java.util.Date(), l));
	}

	/** Signed in, the right menu's My vouchers opens My coupons; returns its list. */
	static ListView myCoupons(MimelorHomeActivity home) throws Exception {
		((ListView) home.findViewById(R.id.rightMenuListView)).performItemClick(null, 2, 2);
		// Only a signed-in user reaches My coupons here; a signed-out user would get the sign-in
		// page and this check would fail.
		assertTrue(homePage(home) instanceof MyCouponsFragment);
		return home.findViewById(R.id.lvMyCouponsList);
	}

	/** Taps a row of My coupons and opens the coupon details it starts. */
	static MimelorFragmentActivity details(ListView list, int row) throws Exception {
		list.performItemClick(null, row, row);
		// The row tap starts a detail activity. It is opened from the intent taken within 5000,
		// then idled so that its view is filled in.
		MimelorFragmentActivity detail = AppHarness.open(MimelorFragmentActivity.class, AppHarness.nextStartedActivity(5000));
		AppHarness.idle(1500);
		return detail;
	}

	static void tapRedeem(MimelorFragmentActivity redeemScreen, String code) throws Exception {
		((EditText) redeemScreen.findViewById(R.id.edRedeemCouponCode)).setText(code);
		// The action bar's right button submits the code that was typed; the idle lets the request
		// and its alert finish.
		redeemScreen.findViewById(R.id.actionbar_right_menu_btn).performClick();
		AppHarness.idle(1500);
	}

	@Test
	public void couponDetailsAndRedeem() throws Exception {
		MimelorHomeActivity home = start();
		createUser();
		signIn();
		assertTrue(getCoupon(101).success);
		ListView list = myCoupons(home);
		MimelorFragmentActivity detail = details(list, 0);
		// The expected text is built from the server's record with a "dd MMM yyyy" pattern in the
		// default locale, so it matches only if the app formats the date the same way.
		long expiry = BackendServer.current().coupons().get(0).couponExpirationTime;
		assertEquals("Valid till " + new java.text.SimpleDateFormat("dd MMM yyyy").format(new java.util.Date(expiry)),
				((android.widget.TextView) detail.findViewById(R.id.tvOfferDate)).getText().toString());
		Button redeem = detail.findViewById(R.id.btnOfferBuyNow);
		// A coupon that has not been used shows the redeem label on its button.
		assertEquals(detail.getString(R.string.redeem_upper_text), redeem.getText().toString());
		redeem.performClick();
		MimelorFragmentActivity redeemScreen = AppHarness.open(MimelorFragmentActivity.class,
				AppHarness.nextStartedActivity(5000));
		tapRedeem(redeemScreen, "WRONG1");
		assertEquals(Constants.Defaults.EM_INVALID_REDEEMPTION_CODE.getValue(home), AppHarness.alert());
		tapRedeem(redeemScreen, "URBAN20");
		// A correct code changes the server record's status, not just the screen.
		assertEquals("REDEEMED", BackendServer.current().coupons().get(0).status);
		assertEquals(redeemScreen.getString(R.string.scr_redeem_coupon_success), AppHarness.alert());
		// a second redeem of the same coupon
		Intent again = new Intent(redeemScreen.getIntent());
		redeemScreen = AppHarness.open(MimelorFragmentActivity.class, again);
		tapRedeem(redeemScreen, "URBAN20");
		assertEquals(Constants.Defaults.EM_COUPON_ALLREADY_REDEEMED.getValue(home), AppHarness.alert());
		// back in My coupons it has moved to Used
		((ListView) home.findViewById(R.id.rightMenuListView)).performItemClick(null, 4, 4);
		AppHarness.idle(500);
		list = myCoupons(home);
		// The only coupon is now redeemed, so the New tab is empty.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void redeemRulesAndStatuses() throws Exception {
		MimelorHomeActivity home = start();
		createUser();
		signIn();
		assertTrue(getCoupon(103).success);
		assertTrue(getCoupon(202).success);
		assertTrue(getCoupon(101).success);
		// Index 2 is the third coupon claimed, campaign 101. Setting its expiry one second in the
		// past makes it expired without any redeem.
		BackendServer.current().coupons().get(2).couponExpirationTime = System.currentTimeMillis() - 1000;
		ListView list = myCoupons(home);
		// the one-time expiry-alerts prompt does not come back
		ShadowAlertDialog.reset();
		((ListView) home.findViewById(R.id.rightMenuListView)).performItemClick(null, 4, 4);
		AppHarness.idle(500);
		list = myCoupons(home);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// the expired coupon is in Used, its details say so and it cannot be redeemed
		list.getRootView().findViewById(R.id.usedCouponsBtn).performClick();
		ListView used = list;
		// The list view is captured in an effectively final local for the lambda. The wait ends
		// once the adapter holds the single expired coupon.
		AppHarness.await(() -> used.getAdapter().getCount() == 1); // the Used list, not the New one it replaces
		MimelorFragmentActivity expired = details(list, 0);
		Button expiredButton = expired.findViewById(R.id.btnOfferBuyNow);
		assertEquals(expired.getString(R.string.expired_upper_text), expiredButton.getText().toString());
		// The details of an expired coupon show the expired label, and the button is disabled.
		assertTrue(!expiredButton.isEnabled());
		// redeem screens of the two new coupons (newest first: the reward, then the pastry)
		list.getRootView().findViewById(R.id.newCouponsBtn).performClick();
		AppHarness.idle(500);
		// The detail screen's intent is copied with fclass set to RedeemCouponFragment, so it
		// opens the redeem screen for that coupon directly. Rows 0 and 1 are the reward and the
		// pastry, as the comment above orders them.
		Intent reward = new Intent(details(list, 0).getIntent()).putExtra("fclass",
				com.mimelor.app.fragments.RedeemCouponFragment.class.getName());
		Intent pastry = new Intent(details(list, 1).getIntent()).putExtra("fclass",
				com.mimelor.app.fragments.RedeemCouponFragment.class.getName());
		MimelorFragmentActivity screen = AppHarness.open(MimelorFragmentActivity.class, pastry);
		tapRedeem(screen, "");
		// An empty code gives an alert whose text includes the redemption-code prompt.
		assertTrue(AppHarness.alert().contains(screen.getString(R.string.scr_redemption_code_text)));
		// no network: a non-transactional coupon is checked against the campaign's codes and kept
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) home
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Setting no active network makes the app see the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapRedeem(screen, "WRONG1");
		assertEquals(Constants.Defaults.EM_INVALID_REDEEMPTION_CODE.getValue(home), AppHarness.alert());
		// Offline, the code "pastry" is accepted, since it is checked against the campaign's codes
		// on the device.
		tapRedeem(screen, "pastry");
		assertEquals(screen.getString(R.string.scr_redeem_coupon_success), AppHarness.alert());
		// The coupon is marked REDEEMED_OFFLINE on the device, while the server record below stays
		// NEW, which shows nothing was sent.
		assertEquals(com.mimelor.model.SCoupon.CouponStatus.REDEEMED_OFFLINE,
				SClientManager.getInstance().getCouponById(home, pastry.getIntExtra("COUPON_ID", 0)).getStatus());
		assertEquals("NEW", BackendServer.current().coupons().get(0).status);
		// a reward coupon needs the network
		tapRedeem(AppHarness.open(MimelorFragmentActivity.class, reward), "NOODLE");
		// Still offline, a reward coupon is not checked on the device; the no-internet message
		// appears.
		assertEquals(Constants.Defaults.NO_INTERNET_MSG.getValue(home), AppHarness.alert());
	}
}
