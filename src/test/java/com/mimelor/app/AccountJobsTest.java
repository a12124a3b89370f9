/*
 * Runs the account flows against the backend replacement. Each test starts from the home screen,
 * picks rows of the right-hand menu by position, fills forms by view id, and reads the message of
 * the alert each action raises. It then checks both SClientManager's local state and the user
 * records the server stored. The helpers share static state: the latest ShadowAlertDialog, the
 * application's queue of started activities and BackendServer.current(). Calls must therefore
 * follow the order the UI would, and each queued start has to be consumed before the next one is
 * read.
 */
package com.mimelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.AppHarness;
import com.mimelor.SClientManager;
import com.mimelor.model.SFollow;
import com.mimelor.model.SUser;
import com.mimelor.stubserver.BackendServer;
import com.mimelor.supermalkarawaci.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Positions in the right menu list as passed to performItemClick; they depend on the menu's
	 * row order.
	 */
	static final int SIGN_IN_ROW = 1, MY_COUPONS_ROW = 2, SETTINGS_ROW = 3, SIGN_OUT_ROW = 5;

	@Test
	public void signInWithEmail() throws Exception {
		MimelorHomeActivity home = home();
		account("ana@example.com", "secret1");
		// The menu choice is made while signed out; the later sign-in returns to it, as the
		// MY_COUPONS check below shows.
		menu(home, MY_COUPONS_ROW);
		// Each click waits for a dialog other than the latest one, so the second sign-in reads its
		// own alert and not the failure from the first.
		assertEquals("Invalid email or password", signIn(home, "ana@example.com", "wrong"));
		assertEquals("Sign in to get offers and rewards.", signIn(home, "ana@example.com", "secret1"));
		button(DialogInterface.BUTTON_POSITIVE);
		Intent next = AppHarness.nextStartedActivity(5000);
		assertEquals(Constants.MenuType.MY_COUPONS, Constants.MenuType.detachFrom(next, null));
		assertEquals(1, SClientManager.getInstance().getUserWalletTransactions(home).size());
		MimelorHomeActivity again = openHome(next);
		assertEquals("Ana", menuText(again, SIGN_IN_ROW));
		// the next sign-in with this e-mail shows no first-time message and returns to Featured
		SClientManager.getInstance().signOut(again);
		menu(again, SIGN_IN_ROW);
		// Kept so the check below can show that the repeat sign-in raised no new alert.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		type(again, R.id.tvSignInEmail, "ana@example.com");
		type(again, R.id.passwordEditText, "secret1");
		again.findViewById(R.id.signinBtn).performClick();
		assertEquals(Constants.MenuType.FEATURED, Constants.MenuType.detachFrom(AppHarness.nextStartedActivity(20000), null));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void signInWithFacebook() throws Exception {
		MimelorHomeActivity home = home();
		menu(home, SIGN_IN_ROW);
		home.findViewById(R.id.signinWithFacebookBtn).performClick();
		// The Facebook flow creates the server user first; the extra idle lets the alert and the
		// local name catch up.
		AppHarness.await(() -> server().user("dewi.lestari@example.com") != null);
		AppHarness.idle(1500);
		assertEquals("FB", server().user("dewi.lestari@example.com").accountType);
		assertEquals("Lestari", server().user("dewi.lestari@example.com").familyName);
		assertEquals("Sign in to get offers and rewards.", AppHarness.alert());
		assertEquals("Dewi", SClientManager.getInstance().getGivenName(home));
	}

	@Test
	public void signUp() throws Exception {
		MimelorHomeActivity home = home();
		menu(home, SIGN_IN_ROW);
		home.findViewById(R.id.signupBtn).performClick();
		// Opened from the intent the sign-up button queued, so the form runs as the system would
		// start it.
		Activity form = AppHarness.open(MimelorFragmentActivity.class, AppHarness.nextStartedActivity(3000));
		fillSignUp(form, "budi@example.com", "Budi");
		assertEquals("Sign up to get offers and rewards.", click(form.findViewById(R.id.btnSignUpSubmit)));
		assertEquals("Budi", server().user("budi@example.com").givenName);
		// Confirming the welcome alert starts the home screen on FEATURED.
		button(DialogInterface.BUTTON_POSITIVE);
		Intent next = AppHarness.nextStartedActivity(5000);
		assertEquals(Constants.MenuType.FEATURED, Constants.MenuType.detachFrom(next, null));
		assertTrue(SClientManager.getInstance().isSignedIn(form));
	}

	@Test
	public void forgotPassword() throws Exception {
		MimelorHomeActivity home = home();
		account("ana@example.com", "secret1");
		menu(home, SIGN_IN_ROW);
		home.findViewById(R.id.forgotPasswordBtn).performClick();
		Activity form = AppHarness.open(MimelorFragmentActivity.class, AppHarness.nextStartedActivity(3000));
		type(form, R.id.edForgotPasswordEmail, "ana@example.com");
		assertEquals("We have sent a link to reset your password to your email address.", click(form.findViewById(R.id.resetBtn)));
		// One reset request leaves exactly one link on the server.
		assertEquals(1, server().resetLinks().size());
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
	}

	@Test
	public void resetPasswordFromLink() throws Exception {
		MimelorHomeActivity home = home();
		account("ana@example.com", "secret1");
		// Requested straight through the client with no callback, so the reset link exists before
		// any screen is open.
		SClientManager.getInstance().requestForgetPassword(AppHarness.app(), "ana@example.com", null);
		AppHarness.idle(1500);
		// resolveActivity checks that the manifest routes the server's link to
		// MimelorFragmentActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server().resetLinks().get(0)));
		assertEquals(MimelorFragmentActivity.class.getName(),
				AppHarness.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		String[] shown = new String[2];
		// The same link is opened twice, each time in a new activity. Pass 0 sets "newpass0" and
		// succeeds; pass 1 is refused as already used, so only "newpass0" signs in afterwards.
		for (int i = 0; i < 2; i++) {
			Activity reset = AppHarness.open(MimelorFragmentActivity.class, link);
			type(reset, R.id.edResetPasswordNew, "newpass" + i);
			type(reset, R.id.edResetPasswordConfirm, "newpass" + i);
			shown[i] = click(reset.findViewById(R.id.resetPasswordBtn));
		}
		assertEquals("Your password has been changed. Please sign in with your new password.", shown[0]);
		assertEquals("This password reset link is invalid or has already been used", shown[1]);
		menu(home, SIGN_IN_ROW);
		assertEquals("Sign in to get offers and rewards.", signIn(home, "ana@example.com", "newpass0"));
		assertTrue(SClientManager.getInstance().isSignedIn(home));
	}

	@Test
	public void editProfile() throws Exception {
		MimelorHomeActivity home = signedInHome("ana@example.com");
		menu(home, SIGN_IN_ROW);
		// The profile form fills in the background; wait until the account's family name "Lee"
		// shows.
		AppHarness.await(() -> text(home, R.id.lastNameEditText).equals("Lee"));
		type(home, R.id.firstNameEditText, "Anita");
		type(home, R.id.lastNameEditText, "Wijaya");
		assertEquals("Your profile has been updated.", click(home.findViewById(R.id.btnEditProfileSubmit)));
		assertEquals("Wijaya", server().user("ana@example.com").familyName);
		// Signing in again reloads the profile from the server. Switching to My coupons and back
		// rebuilds the form from the stored values.
		SClientManager.getInstance().requestSignIn(home, "ana@example.com", "secret1", null);
		AppHarness.await(() -> SClientManager.getInstance().isSignedIn(home));
		menu(home, MY_COUPONS_ROW);
		menu(home, SIGN_IN_ROW);
		AppHarness.await(() -> text(home, R.id.lastNameEditText).equals("Wijaya"));
		assertEquals("Anita", text(home, R.id.firstNameEditText));
	}

	@Test
	public void profilePhoto() throws Exception {
		MimelorHomeActivity home = signedInHome("ana@example.com");
		menu(home, SIGN_IN_ROW);
		home.findViewById(R.id.editProfilePictureButton).performClick();
		// Item 0 of the photo chooser is expected to start an ACTION_PICK for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 60 by 80 PNG written to the files folder is handed back as the picked result through a
		// file URI.
		java.io.File photo = new java.io.File(home.getFilesDir(), "picked.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Waits for the server to store the image; the local profile image must then equal it.
		AppHarness.await(() -> server().user("ana@example.com").image != null);
		AppHarness.idle(1000);
		assertEquals("Upload a photo for your membership card.", AppHarness.alert());
		assertEquals(server().user("ana@example.com").image, SClientManager.getInstance().getProfileImage(home));
	}

	@Test
	public void clubSignIn() throws Exception {
		MimelorHomeActivity home = signedInHome("ana@example.com");
		// A home intent carrying CLUB_313_MEMBERS opens straight on the club sign-in form.
		Activity club = openHome(homeIntent(Constants.MenuType.CLUB_313_MEMBERS));
		type(club, R.id.edClubID, "313000001");
		type(club, R.id.edClubPassword, "club1234");
		club.findViewById(R.id.btnClubSignIn).performClick();
		Intent next = AppHarness.nextStartedActivity(8000);
		assertEquals(Constants.MenuType.CLUB_313_MEMBERS, Constants.MenuType.detachFrom(next, null));
		assertTrue(SClientManager.getInstance().isMemeber(home));
		assertEquals("313000001", server().user("ana@example.com").membershipId);
	}

	@Test
	public void settings() throws Exception {
		MimelorHomeActivity home = signedInHome("ana@example.com");
		ArrayList<SFollow> follows = new ArrayList<SFollow>();
		// Two outlet follows plus one merchant follow, so the server must hold three entries
		// before Settings opens.
		for (int outlet : new int[] { 11, 12 }) {
			SFollow f = new SFollow();
			f.setObjectId(outlet);
			f.setType(SFollow.Type.OUTLET);
			f.setStatus(SFollow.Status.FOLLOW);
			follows.add(f);
		}
		SFollow brand = new SFollow(); // a brand follow, which sorts last and gets no row
		brand.setObjectId(3);
		brand.setType(SFollow.Type.MERCHANT);
		brand.setStatus(SFollow.Status.FOLLOW);
		follows.add(brand);
		SClientManager.getInstance().requestSetUserFollows(home, follows, null);
		AppHarness.await(() -> server().user("ana@example.com").follows.size() == 3);
		menu(home, SETTINGS_ROW);
		AppHarness.idle(1500);
		assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.rlSettingsContainer).getVisibility());
		assertEquals("Preferences updated.", click(home.findViewById(R.id.checkBoxGeneralAlerts)));
		assertEquals("ENABLE", server().user("ana@example.com").preferences.get("GENERAL_ALERT"));
		// the notification box shows the state the server stored
		android.widget.CheckedTextView notify = home.findViewById(R.id.checkBoxEmailNotification);
		assertEquals("Preferences updated.", click(notify));
		assertTrue(notify.isSelected());
		assertEquals("EMAIL", server().user("ana@example.com").preferences.get("CLIENT_NOTIFICATION"));
		android.view.ViewGroup rows = (android.view.ViewGroup) home.findViewById(R.id.followContainer);
		// Row 0 is expected to be outlet 12. Clicking it unfollows that outlet only, leaving the
		// keys OUTLET:11 and MERCHANT:3.
		assertEquals("KOPI CORNER", ((TextView) rows.getChildAt(0)).getText().toString());
		rows.getChildAt(0).performClick();
		AppHarness.idle(2000);
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("OUTLET:11", "MERCHANT:3")), server().user("ana@example.com").follows.keySet());
		home.findViewById(R.id.unFollowAllBtn).performClick();
		AppHarness.idle(2000);
		// Unfollow-all clears the merchant follow too, although it had no row.
		assertTrue(server().user("ana@example.com").follows.isEmpty());
		home.findViewById(R.id.imgInfoFeatured).performClick();
		// The info icon opens a plain dialog, not an alert, so its text is read from txtMessage.
		assertEquals("Featured offers change every day.", text(ShadowDialog.getLatestDialog(), R.id.txtMessage));
		home.findViewById(R.id.txtChangeLanguage).performClick();
		Intent language = AppHarness.nextStartedActivity(2000);
		assertEquals(LanguageSettingsActivity.class.getName(), language.getComponent().getClassName());
		assertTrue(language.hasExtra(LanguageSettingsActivity.CALL_FROM_SETTINGS));
	}

	@Test
	public void signOut() throws Exception {
		MimelorHomeActivity home = signedInHome("ana@example.com");
		menu(home, SIGN_OUT_ROW);
		// In this confirmation the negative button is the one that signs out; further down, the
		// neutral button cancels and keeps the session.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(SClientManager.getInstance().isSignedIn(home));
		Intent next = AppHarness.nextStartedActivity(3000);
		// Signing out restarts home on SIGN_IN, where the menu row reads "sign in" again and the
		// sign-in form is present.
		assertEquals(Constants.MenuType.SIGN_IN, Constants.MenuType.detachFrom(next, null));
		MimelorHomeActivity again = openHome(next);
		assertEquals(home.getString(R.string.RIGHT_MENU_SIGN_IN), menuText(again, SIGN_IN_ROW));
		assertNotNull(again.findViewById(R.id.tvSignInEmail));
		// from Settings: cancel keeps the session, confirm ends it
		SClientManager.getInstance().requestSignIn(again, "ana@example.com", "secret1", null);
		AppHarness.await(() -> SClientManager.getInstance().isSignedIn(again));
		menu(again, SETTINGS_ROW);
		again.findViewById(R.id.btnSignOut).performClick();
		button(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(SClientManager.getInstance().isSignedIn(again));
		again.findViewById(R.id.btnSignOut).performClick();
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(SClientManager.getInstance().isSignedIn(again));
	}

	/**
	 * account() leaves the user signed out, so the client signs in again and the test waits until
	 * that holds.
	 */
	static MimelorHomeActivity signedInHome(String email) throws Exception {
		MimelorHomeActivity home = home();
		account(email, "secret1");
		SClientManager.getInstance().requestSignIn(home, email, "secret1", null);
		AppHarness.await(() -> SClientManager.getInstance().isSignedIn(home));
		return home;
	}

	/**
	 * An explicit home intent with the menu type stored under the null prefix, which the app reads
	 * without a prefix.
	 */
	static Intent homeIntent(Constants.MenuType type) {
		Intent i = new Intent(AppHarness.app(), MimelorHomeActivity.class);
		type.attachTo(i, null);
		return i;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static BackendServer server() {
		return BackendServer.current();
	}

	/** The start; the first-launch language screen it opens is left aside. */
	static MimelorHomeActivity home() throws Exception {
		MimelorHomeActivity home = AppHarness.launchToHome(null);
		// Removes the language screen's queued start, so later nextStartedActivity calls see only
		// the starts that follow.
		shadowOf(AppHarness.app()).getNextStartedActivity();
		return home;
	}

	static MimelorHomeActivity openHome(Intent intent) throws Exception {
		MimelorHomeActivity home = AppHarness.open(MimelorHomeActivity.class, intent);
		// Drops one queued start that opening home produces, for the same reason as in home().
		shadowOf(AppHarness.app()).getNextStartedActivity();
		return home;
	}

	/** An e-mail account on the server (given name Ana), made through the app's own client and signed out again. */
	static void account(String email, String password) throws Exception {
		// The password is passed in, but the given name is always "Ana", the family name "Lee" and
		// the mobile number fixed.
		SClientManager.getInstance().requestCreateUserAndSignIn(AppHarness.app(), email, password, SUser.AccountType.EMAIL,
				"Ana", "Lee", SUser.Gender.FEMALE, null, "123456789", null, null, true, null);
		// A fixed wait lets creation and its sign-in finish before signOut, so the account ends
		// signed out.
		AppHarness.idle(1500);
		SClientManager.getInstance().signOut(AppHarness.app());
	}

	static void menu(Activity home, int row) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.rightMenuListView);
		// No row view is passed; the position and id are both the row number.
		list.performItemClick(null, row, row);
		AppHarness.idle(1500);
	}

	static String menuText(Activity home, int row) {
		ListView list = (ListView) home.findViewById(R.id.rightMenuListView);
		// Builds a fresh row view from the adapter instead of reading a visible child, and expects
		// that row view to be a TextView.
		return ((TextView) list.getAdapter().getView(row, null, list)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the sign-in form, presses Sign in and gives the message that shows. */
	static String signIn(Activity a, String email, String password) throws Exception {
		type(a, R.id.tvSignInEmail, email);
		type(a, R.id.passwordEditText, password);
		return click(a.findViewById(R.id.signinBtn));
	}

	/** Clicks a view and gives the message of the alert that follows. */
	static String click(android.view.View v) throws Exception {
		// The dialog that was latest before the click; if the click raises no new alert, await
		// fails after 20 s.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		v.performClick();
		AppHarness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return AppHarness.alert();
	}

	static void fillSignUp(Activity form, String email, String name) {
		type(form, R.id.edSignUpEmail, email);
		type(form, R.id.edSignUpFirstName, name);
		// The same fixed password that account() uses.
		type(form, R.id.edSignUpPassword, "secret1");
		type(form, R.id.edSignUpConfirmPassword, "secret1");
		type(form, R.id.edSignUpMobile, "123456789");
		((android.widget.CheckBox) form.findViewById(R.id.chkSignUpAgreeReceiveInfo)).setChecked(true);
	}

	static void button(int which) throws Exception {
		// Always presses a button of the latest alert, then idles so the work that button starts
		// can run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppHarness.idle(1500);
	}
}
