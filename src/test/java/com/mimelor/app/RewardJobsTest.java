/*
 * Robolectric tests of the member screens: the My account hub and its pager, the My card tier,
 * receipt upload from the gallery and the camera, feedback on a rejected receipt, the rewards
 * account, and claiming rewards with points. memberSignedIn signs up a user with a club number and
 * club password, then signs in through the coupon tests' helper. next opens whatever activity the
 * app started last, and shown searches fragment managers for a fragment of a given type. Between
 * steps the tests change BackendServer.current() records (spending, receipt status, dates) so the
 * app has new data to show. Because Robolectric does not pass activity results between screens,
 * the tests forward them by hand with receiveResult.
 */
package com.mimelor.app;

import static com.mimelor.app.CouponJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.AppHarness;
import com.mimelor.SClientManager;
import com.mimelor.app.fragments.CaptureReceiptFragment;
import com.mimelor.app.fragments.ClubSignInFragment;
import com.mimelor.app.fragments.DownloadedCouponFragment;
import com.mimelor.app.fragments.MyAccountFragment;
import com.mimelor.app.fragments.MyCardFragment;
import com.mimelor.app.fragments.OffersListingFragment;
import com.mimelor.app.fragments.RewardDetailsFragment;
import com.mimelor.app.fragments.RewardsMyAccountFragment;
import com.mimelor.app.fragments.SigninFragment;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SUser;
import com.mimelor.stubserver.BackendServer;
import com.mimelor.stubserver.Records;
import com.mimelor.supermalkarawaci.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My account, my card, my receipts, receipt upload, rewards. */
@RunWith(RobolectricTestRunner.class)
public class RewardJobsTest {

	/** Starts, and signs in a user created on the server with the Gold club membership of the seed. */
	static MimelorHomeActivity memberSignedIn() throws Exception {
		// Starting first means the home screen exists and the language screen's intent has already
		// been drained.
		MimelorHomeActivity home = CouponJobsTest.start();
		SClientManager scm = SClientManager.getInstance();
		// Sign-up here also passes the club number and the club password; clubSignIn types the
		// same password later.
		com.mimelor.SRequest.Response created = await(l -> scm.requestCreateUserAndSignIn(AppHarness.app(), CouponJobsTest.EMAIL,
				CouponJobsTest.PASSWORD, SUser.AccountType.EMAIL, "Ann", "Lee", null, null, null, "313000002", "gold5678",
				false, l));
		// On failure, the assertion message holds the server's error code and error text.
		assertTrue(created.error == null ? "" : created.error.errorCode + " " + created.error.errorMsg, created.success);
		// Signing out and back in through CouponJobsTest.signIn also loads the wallets, as the
		// sign-in screen does.
		scm.signOut(home);
		CouponJobsTest.signIn();
		return home;
	}

	/** The screen the home activity starts next (a fragment in MimelorFragmentActivity, or home). */
	static <T extends android.app.Activity> T next(Class<T> type) throws Exception {
		// Opens the activity from the intent started within 5000, as the given class, then idles
		// so that its fragments are shown.
		T a = AppHarness.open(type, AppHarness.nextStartedActivity(5000));
		AppHarness.idle(1500);
		// A new home screen queues its own language screen again, so that intent is drained the
		// same way start does.
		if (a instanceof MimelorHomeActivity) {
			// the first-launch language screen each new home screen opens is left unanswered
			while (shadowOf(AppHarness.app()).getNextStartedActivity() != null) {
			}
		}
		return a;
	}

	static Fragment shown(android.support.v4.app.FragmentActivity a, Class<?> type) {
		return shown(a.getSupportFragmentManager(), type);
	}

	/** Pages of a pager inside a fragment live in that fragment's own manager. */
	static Fragment shown(android.support.v4.app.FragmentManager fm, Class<?> type) {
		for (Fragment f : fm.getFragments()) {
			// The search is depth-first: a fragment that matches is returned as is, and otherwise
			// its child manager is searched, but only if it is added. Null entries in the
			// manager's list are skipped, and the first match in list order wins.
			Fragment found = type.isInstance(f) ? f : f != null && f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String text(android.view.View root, int id) {
		// The view with the given id must be a TextView, or the cast throws.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void myAccountHub() throws Exception {
		MimelorHomeActivity home = memberSignedIn();
		// The SCAN_RECEIPT menu type opens a new home screen showing My account and the scan
		// dialog.
		MimelorHomeActivity.fireHomeScreenIntent(home, Constants.MenuType.SCAN_RECEIPT, null);
		MimelorHomeActivity account = next(MimelorHomeActivity.class);
		assertNotNull(shown(account, MyAccountFragment.class));
		// the scan dialog with the SCAN_OPTIONS, over My receipts
		AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog has one row for each entry of Constants.SCAN_OPTIONS.
		assertEquals(Constants.SCAN_OPTIONS.length, scan.getListView().getAdapter().getCount());
		android.support.v4.view.ViewPager pager = account.findViewById(R.id.vipRewardsMember);
		// The pager starts on page 2; the My card button moves it to page 0 and the My account
		// button to page 1.
		assertEquals(2, pager.getCurrentItem());
		account.findViewById(R.id.btnRewardsMyCard).performClick();
		AppHarness.idle(500);
		assertEquals(0, pager.getCurrentItem());
		account.findViewById(R.id.btnRewardsMyAccount).performClick();
		AppHarness.idle(500);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void myCardTierAndRefresh() throws Exception {
		MimelorHomeActivity home = memberSignedIn();
		MimelorHomeActivity.fireHomeScreenIntent(home, Constants.MenuType.SCAN_RECEIPT, null);
		MimelorHomeActivity account = next(MimelorHomeActivity.class);
		account.findViewById(R.id.btnRewardsMyCard).performClick();
		AppHarness.idle(1000);
		android.view.View card = shown(account, MyCardFragment.class).getView();
		// The seeded spending gives the Gold description, and an expiry value is shown.
		assertEquals(Constants.Defaults.MEMBERSHIP_GOLD_EXPIRY_DESC.getValue(home), text(card, R.id.txtMemberShipComment));
		assertTrue(text(card, R.id.txtMemberShipExpiryValue).length() > 0);
		// the club records more spending; refresh shows Platinum
		BackendServer.current().user(CouponJobsTest.EMAIL).membership.info.addProperty("amountspent", 40000000);
		card.findViewById(R.id.image_refresh_my_receipt).performClick();
		AppHarness.idle(2000);
		assertEquals(Constants.Defaults.MEMBERSHIP_PLATINUM_EXPIRY_DESC.getValue(home), text(card, R.id.txtMemberShipComment));
	}

	/** A picture file as the gallery or camera leaves it. */
	static java.io.File photo() throws Exception {
		// The file is written to the app's cache directory, and each call overwrites the same
		// file.
		java.io.File f = new java.io.File(AppHarness.app().getCacheDir(), "receipt.png");
		// try-with-resources closes the stream before the file is returned, so a reader sees the
		// whole PNG.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** From the scan dialog of My account: UPLOAD SAVED IMAGE, the gallery answers with a picture. */
	static MimelorFragmentActivity pickSavedImage(MimelorHomeActivity account) throws Exception {
		AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
		// Dialog item 1 is UPLOAD SAVED IMAGE, and the app answers by starting a gallery pick for
		// a result.
		shadowOf(scan).clickOnItem(1);
		AppHarness.idle(300);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked file's Uri is handed back as RESULT_OK data; the app then starts the upload
		// screen, which next opens.
		shadowOf(account).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(photo())));
		return next(MimelorFragmentActivity.class);
	}

	@Test
	public void uploadSavedReceipt() throws Exception {
		MimelorHomeActivity home = memberSignedIn();
		MimelorHomeActivity.fireHomeScreenIntent(home, Constants.MenuType.SCAN_RECEIPT, null);
		MimelorFragmentActivity upload = pickSavedImage(next(MimelorHomeActivity.class));
		upload.findViewById(R.id.btnUsePhoto).performClick();
		AppHarness.idle(2000);
		// The upload ends with the success alert, and the server keeps the receipt as PENDING.
		assertEquals(Constants.Defaults.MSG_RECEIPT_UPLOAD_SUCCESSFUL.getValue(home), AppHarness.alert());
		assertEquals("PENDING", BackendServer.current().receipts().get(0).status);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// back to My account, where My receipts lists it as pending
		MimelorHomeActivity.fireHomeScreenIntent(home, Constants.MenuType.SCAN_RECEIPT, null);
		MimelorHomeActivity account = next(MimelorHomeActivity.class);
		ListView receipts = account.findViewById(R.id.recentActivityListView);
		// My receipts lists the one receipt sent.
		assertEquals(1, receipts.getAdapter().getCount());
		// the picture sent again, the screen left while it uploads: the upload still lands
		org.robolectric.android.controller.ActivityController<MimelorFragmentActivity> again = org.robolectric.Robolectric
				.buildActivity(MimelorFragmentActivity.class, upload.getIntent()).setup();
		again.get().findViewById(R.id.btnUsePhoto).performClick();
		// The screen is paused, stopped and destroyed straight after the tap. The wait below
		// passes only if the upload finishes after the screen is gone.
		again.pause().stop().destroy();
		AppHarness.await(() -> BackendServer.current().receipts().size() == 2);
		// Lets the callbacks that come after the upload run while the test is still alive.
		AppHarness.idle(500);
	}

	@Test
	public void rejectedReceiptFeedback() throws Exception {
		MimelorHomeActivity home = memberSignedIn();
		String path = photo().getPath();
		for (int i = 0; i < 2; i++) {
			// Both receipts are sent through the app's uploadImage call, without the screens, and
			// each must report success.
			assertTrue(await(l -> SClientManager.getInstance().uploadImage(home, SClientManager.UploadImageType.RECEIPT, path,
					null, l)).success);
		}
		Records.Receipt r = BackendServer.current().receipts().get(0);
		r.status = "REJECTED";
		r.reason = "The receipt is not readable";
		// The rejection data (status, reason and changed time) is written to the server record
		// that the app reads back.
		r.changedAt = System.currentTimeMillis();
		// the rejected one of 2 January lists before the pending one of 1 February
		r.dateAdded = new java.util.GregorianCalendar(2026, 0, 2).getTimeInMillis();
		BackendServer.current().receipts().get(1).dateAdded = new java.util.GregorianCalendar(2026, 1, 1).getTimeInMillis();
		MimelorHomeActivity.fireHomeScreenIntent(home, Constants.MenuType.SCAN_RECEIPT, null);
		MimelorHomeActivity account = next(MimelorHomeActivity.class);
		ListView receipts = account.findViewById(R.id.recentActivityListView);
		// Row 0 is the rejected receipt; tapping it shows the server's reason as the alert text.
		receipts.performItemClick(null, 0, 0);
		assertEquals(r.reason, AppHarness.alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the alert starts the contact screen, hosted in MimelorFragmentActivity
		// through its fclass extra.
		Intent contact = AppHarness.nextStartedActivity(3000);
		assertEquals(com.mimelor.app.fragments.ContactUsFragment.class.getName(), contact.getStringExtra("fclass"));
	}

	@Test
	public void scanReceiptWithTheCamera() throws Exception {
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back-facing camera is registered at index 0 before the app looks for one; the app's
		// camera code opens whatever the shadow reports.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		MimelorHomeActivity home = memberSignedIn();
		MimelorHomeActivity.fireHomeScreenIntent(home, Constants.MenuType.SCAN_RECEIPT, null);
		next(MimelorHomeActivity.class);
		// Dialog item 0 is the camera option, and it starts the capture screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		MimelorFragmentActivity capture = next(MimelorFragmentActivity.class);
		assertNotNull(shown(capture, CaptureReceiptFragment.class));
		// the preview surface comes up, the user takes the picture, the camera focuses
		SurfaceView preview = capture.findViewById(R.id.containerLow);
		// Robolectric creates no surface by itself, so every callback registered on the preview's
		// holder gets surfaceCreated to start the preview.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
		capture.findViewById(R.id.btn_capture).performClick();
		// The camera object is reached through the private fields cameraOldPreview and then
		// mCamera; renaming either field breaks this lookup.
		android.hardware.Camera camera = (android.hardware.Camera) field(field(shown(capture, CaptureReceiptFragment.class),
				"cameraOldPreview"), "mCamera");
		// Reporting a successful focus lets the app take the picture and start the upload screen.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		MimelorFragmentActivity upload = next(MimelorFragmentActivity.class);
		// no network: the no-internet message, nothing sent
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so that it can be put back at 479 for the second
		// attempt.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		upload.findViewById(R.id.btnUsePhoto).performClick();
		AppHarness.idle(500);
		assertEquals(Constants.Defaults.NO_INTERNET_MSG.getValue(home), AppHarness.alert());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Robolectric's camera hands over an empty picture: the upload error shows, no receipt is added
		upload.findViewById(R.id.btnUsePhoto).performClick();
		AppHarness.idle(2000);
		assertEquals(upload.getString(R.string.receipt_upload_error), AppHarness.alert());
		// Neither attempt adds a receipt on the server.
		assertEquals(0, BackendServer.current().receipts().size());
	}

	/** What the device's camera holds inside the app's camera code (the shadow camera is reached through it). */
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses; a field
		// declared higher up throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void rewardsAccount() throws Exception {
		MimelorHomeActivity home = memberSignedIn();
		MimelorFragmentActivity.fireFragmentIntent(home, RewardsMyAccountFragment.class, null);
		MimelorFragmentActivity account = next(MimelorFragmentActivity.class);
		android.view.ViewGroup balance = account.findViewById(R.id.llMyAccountBalanceLayout);
		// The balance view's first child starts with "1", the leading digit of the 1,000 welcome
		// points.
		assertTrue(((TextView) balance.getChildAt(0)).getText().toString().startsWith("1"));
		assertTrue(text(account.getWindow().getDecorView(), R.id.tvMyAccountLastUpdate).length() > 0);
		ListView activity = account.findViewById(R.id.elvMyAccountRecentActivity);
		assertEquals(1, activity.getAdapter().getCount());
		// four rewards are new until the rewards list is visited from the button
		assertEquals("4", text(account.getWindow().getDecorView(), R.id.btnAccountNewRewards));
		account.findViewById(R.id.btnMyAccountRewards).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult list = shadowOf(account).getNextStartedActivityForResult();
		// The rewards list is started for a result, with IS_SHOW_REWARD set to true.
		assertTrue(list.intent.getBooleanExtra("IS_SHOW_REWARD", false));
		// The list screen is opened and closed at once, which counts as a visit.
		AppHarness.open(MimelorFragmentActivity.class, list.intent).finish();
		shadowOf(account).receiveResult(list.intent, android.app.Activity.RESULT_CANCELED, null);
		// The badge is hidden even though the result handed back is RESULT_CANCELED.
		assertEquals(android.view.View.GONE, account.findViewById(R.id.btnAccountNewRewards).getVisibility());
	}

	/** The rewards list (as the REWARDS link opens it); taps the reward's row and returns its detail screen. */
	@SuppressWarnings("unchecked")
	static MimelorFragmentActivity rewardFromList(MimelorHomeActivity home, int campaignId) throws Exception {
		Bundle b = new Bundle();
		b.putBoolean("IS_SHOW_REWARD", true);
		MimelorFragmentActivity.fireFragmentIntent(home, OffersListingFragment.class, b);
		MimelorFragmentActivity list = next(MimelorFragmentActivity.class);
		ListView lv = list.findViewById(R.id.offerListingListView);
		// The rows are read from the fragment's private mFilteredCampaigns, so a position matches
		// the adapter's data.
		java.util.List<SCampaign> rows = (java.util.List<SCampaign>) field(shown(list, OffersListingFragment.class), "mFilteredCampaigns");
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getId() == campaignId) {
				// ListView positions count header views first, so the row index is shifted by
				// getHeaderViewsCount. If the id is not in the list, nothing is clicked and next
				// fails when no activity starts.
				lv.performItemClick(null, i + lv.getHeaderViewsCount(), 0);
			}
		}
		MimelorFragmentActivity reward = next(MimelorFragmentActivity.class);
		assertNotNull(shown(reward, RewardDetailsFragment.class));
		return reward;
	}

	/** The club sign-in screen the reward opened: the member signs in, its result is handed back. */
	static void clubSignIn(MimelorFragmentActivity reward) throws Exception {
		// Tapping the reward's button starts the club sign-in screen.
		Intent asked = AppHarness.nextStartedActivity(3000);
		assertEquals(ClubSignInFragment.class.getName(), asked.getStringExtra("fclass"));
		MimelorFragmentActivity club = AppHarness.open(MimelorFragmentActivity.class, asked);
		((EditText) club.findViewById(R.id.edClubPassword)).setText("gold5678");
		club.findViewById(R.id.btnClubSignIn).performClick();
		AppHarness.idle(2000);
		// A successful club sign-in finishes the screen and sets a result, which is then forwarded
		// to the reward screen because Robolectric does not deliver it.
		assertTrue(club.isFinishing());
		shadowOf(reward).receiveResult(asked, shadowOf(club).getResultCode(), shadowOf(club).getResultIntent());
		AppHarness.idle(500);
	}

	@Test
	public void claimRewardWithPoints() throws Exception {
		MimelorHomeActivity home = memberSignedIn();
		MimelorFragmentActivity reward = rewardFromList(home, 201);
		android.view.View v = reward.getWindow().getDecorView();
		assertEquals("Free noodle bowl", text(v, R.id.tvOfferTitle));
		// Reward 201 has 40 left, and its cost in points, 500, is shown.
		assertEquals("40", text(v, R.id.tvOfferAvailable));
		assertEquals(android.view.View.VISIBLE, v.findViewById(R.id.tvOfferYouPay).getVisibility()); // the cost in points
		assertTrue(text(v, R.id.tvOfferYouPay).contains("500"));
		reward.findViewById(R.id.btnOfferBuyNow).performClick();
		clubSignIn(reward);
		// the points dialog: 1,000 welcome points, 500 for the reward; confirm
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPopupRewardsConfirm).performClick();
		Intent coupon = AppHarness.nextStartedActivity(10000);
		assertEquals(DownloadedCouponFragment.class.getName(), coupon.getStringExtra("fclass"));
		assertEquals(201, BackendServer.current().coupons().get(0).campaignId);
		// The wallet goes from 1,000 to 1000 - 500 = 500; the assertion allows a difference of
		// 0.001.
		assertEquals(500, BackendServer.current().user(CouponJobsTest.EMAIL).wallets.get(0).balance, 0.001);
	}

	@Test
	public void rewardClaimSignsInFirstAndNeedsEnoughPoints() throws Exception {
		MimelorHomeActivity home = memberSignedIn();
		// Signing out makes the reward's button ask for the app's own sign-in before the club
		// sign-in.
		SClientManager.getInstance().signOut(home);
		MimelorFragmentActivity reward = rewardFromList(home, 204);
		reward.findViewById(R.id.btnOfferBuyNow).performClick();
		Intent asked = AppHarness.nextStartedActivity(3000);
		assertEquals(SigninFragment.class.getName(), asked.getStringExtra("fclass"));
		MimelorFragmentActivity signin = AppHarness.open(MimelorFragmentActivity.class, asked);
		((EditText) signin.findViewById(R.id.tvSignInEmail)).setText(CouponJobsTest.EMAIL);
		((EditText) signin.findViewById(R.id.passwordEditText)).setText(CouponJobsTest.PASSWORD);
		signin.findViewById(R.id.signinBtn).performClick();
		AppHarness.idle(3000);
		// The sign-in alert is confirmed before the sign-in screen's result is read and forwarded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(1000);
		shadowOf(reward).receiveResult(asked, shadowOf(signin).getResultCode(), shadowOf(signin).getResultIntent());
		AppHarness.idle(500);
		// then the club sign-in; 1,000 points are too few for this reward's 5,000
		clubSignIn(reward);
		// 1,000 points against a cost of 5,000 brings up the insufficient-points alert.
		assertEquals(Constants.Defaults.MSG_INSUFFICIENT_POINTS.getValue(home), AppHarness.alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(300);
		// Confirming the alert closes the reward screen, and no coupon is created on the server.
		assertTrue(reward.isFinishing());
		assertEquals(0, BackendServer.current().coupons().size());
	}
}
