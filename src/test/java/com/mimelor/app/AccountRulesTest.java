/*
 * Checks that the account screens refuse bad input with the expected message, for sign-in,
 * sign-up, password reset, profile editing and club sign-in. Each test opens its screen with the
 * helpers imported statically from AccountJobsTest. It then fills one field at a time, presses a
 * button and reads back the message that shows. Fields are corrected step by step, so each later
 * assertion passes only if every earlier rule is met and the form reaches its next check. Some
 * final steps get past the local checks and show the error the server returns.
 */
package com.mimelor.app;

import static com.mimelor.app.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.mimelor.AppHarness;
import com.mimelor.SClientManager;
import com.mimelor.supermalkarawaci.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input checks and error paths of the account jobs. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Test
	public void signInChecks() throws Exception {
		MimelorHomeActivity home = home();
		menu(home, SIGN_IN_ROW);
		// An empty email fails before the address format is looked at, so the combined message
		// shows rather than the email-only one.
		assertEquals("Please provide a valid email and password.", signIn(home, "", "secret1"));
		assertEquals("Please provide a valid email address.", signIn(home, "ana-example.com", "secret1"));
		// A one-character password is below the four-character minimum; the address is well
		// formed, so only the password rule fails.
		assertEquals("Please provide a valid password (at least 4 characters).", signIn(home, "ana@example.com", "s"));
		// Well-formed input for an address the server does not know reaches the server and shows
		// its rejection.
		assertEquals("Invalid email or password", signIn(home, "nobody@example.com", "secret1"));
		// a Facebook profile that shares no e-mail address
		File account = new File(getClass().getClassLoader().getResource("facebook-account.properties").toURI());
		// The resource's original bytes are kept so the finally block can put them back, since the
		// rewrite changes a file on the test class path.
		byte[] kept = Files.readAllBytes(account.toPath());
		try {
			// With (?m) the anchors match at each line, so every line starting with email= is
			// emptied while the rest of the profile stays as it was.
			Files.write(account.toPath(), new String(kept, StandardCharsets.UTF_8).replaceAll("(?m)^email=.*$", "email=")
					.getBytes(StandardCharsets.UTF_8));
			assertEquals(home.getString(R.string.error_login_facebook_missing_email_msg),
					click(home.findViewById(R.id.signinWithFacebookBtn)));
		} finally {
			Files.write(account.toPath(), kept);
		}
		// None of the attempts above may have created an account on the server.
		assertTrue(server().users().isEmpty());
	}

	@Test
	public void signUpChecks() throws Exception {
		home();
		// An account with this address exists beforehand, so the last submit, once all local
		// checks pass, hits the server's duplicate-address error.
		account("budi@example.com", "secret1");
		MimelorHomeActivity home = openHome(homeIntent(Constants.MenuType.SIGN_IN));
		home.findViewById(R.id.signupBtn).performClick();
		// The sign-up button starts a new screen; its intent is taken from the started-activity
		// queue and opened as the form.
		Activity form = AppHarness.open(MimelorFragmentActivity.class, AppHarness.nextStartedActivity(3000));
		((CheckBox) form.findViewById(R.id.chkSignUpAgreeReceiveInfo)).setChecked(true);
		// With every text field empty, the general mandatory-fields message comes before any
		// single-field rule.
		assertEquals("Please complete all mandatory fields.", submit(form, R.id.edSignUpFirstName, ""));
		fillSignUp(form, "budi@example.com", "Budi");
		// After the form is filled, emptying one field at a time shows that field's own message.
		assertEquals("Please provide your first name.", submit(form, R.id.edSignUpFirstName, ""));
		type(form, R.id.edSignUpFirstName, "Budi");
		assertEquals("Please enter your email address.", submit(form, R.id.edSignUpEmail, ""));
		assertEquals("Please provide a valid email address.", submit(form, R.id.edSignUpEmail, "budi@example"));
		type(form, R.id.edSignUpEmail, "budi@example.com");
		assertEquals("Please enter your password.", submit(form, R.id.edSignUpPassword, ""));
		// Three characters is one below the minimum of four.
		assertEquals("Please provide a valid password (at least 4 characters).", submit(form, R.id.edSignUpPassword, "abc"));
		// A valid password that differs from the confirmation field shows the mismatch; typing
		// secret1 next makes the pair agree again.
		assertEquals("The passwords do not match.", submit(form, R.id.edSignUpPassword, "secret2"));
		type(form, R.id.edSignUpPassword, "secret1");
		// Eight digits is refused and nine is accepted in the next steps, while a letter makes
		// nine characters fail as well.
		assertEquals("Please enter a valid mobile number.", submit(form, R.id.edSignUpMobile, "12345678"));
		assertEquals("Please enter a valid mobile number.", submit(form, R.id.edSignUpMobile, "12345678a"));
		type(form, R.id.edSignUpMobile, "123456789");
		((CheckBox) form.findViewById(R.id.chkSignUpMember)).setChecked(true);
		// With the member box ticked, the club ID is required first, then the club password.
		assertEquals("Please enter your club account ID.", submit(form, R.id.edSignUpMemberId, ""));
		assertEquals("Please provide your club account password.", submit(form, R.id.edSignUpMemberId, "313000001"));
		((CheckBox) form.findViewById(R.id.chkSignUpMember)).setChecked(false);
		// The member box is unticked again so the rest of the form is checked without club
		// details; a dash inside the national ID is refused, and the same digits without it pass.
		assertEquals("Please enter a valid national ID number.", submit(form, R.id.edNationalID, "31-74"));
		type(form, R.id.edNationalID, "3174");
		((CheckBox) form.findViewById(R.id.chkSignUpAgreeReceiveInfo)).setChecked(false);
		// Unticking the terms box alone blocks an otherwise valid form.
		assertEquals("Please accept the terms of use.", submit(form, R.id.edSignUpFirstName, "Budi"));
		((CheckBox) form.findViewById(R.id.chkSignUpAgreeReceiveInfo)).setChecked(true);
		assertEquals("An account with this email address already exists", submit(form, R.id.edSignUpFirstName, "Budi"));
	}

	@Test
	public void passwordResetChecks() throws Exception {
		home();
		Activity forgot = AppHarness.open(MimelorFragmentActivity.class, fragmentIntent(
				com.mimelor.app.fragments.ForgotPasswordFragment.class));
		// Empty and domain-only addresses both fail the format check.
		assertEquals("Please provide a valid email address.", press(forgot, R.id.edForgotPasswordEmail, "", R.id.resetBtn));
		assertEquals("Please provide a valid email address.", press(forgot, R.id.edForgotPasswordEmail, "ana@example", R.id.resetBtn));
		// A well-formed address that no account uses gets the server's reply.
		assertEquals("No account uses this email address", press(forgot, R.id.edForgotPasswordEmail, "ana@example.com", R.id.resetBtn));
		// The reset screen is opened through its deep link with an unknown token, so its local
		// checks can be run and the final submit meets a token the server refuses.
		Activity reset = AppHarness.open(MimelorFragmentActivity.class, new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse("supermalkarawaci://com.mimelor.supermalkarawaci.forgotPassword/unknown")));
		assertEquals("Please enter a new password.", press(reset, R.id.edResetPasswordNew, "", R.id.resetPasswordBtn));
		assertEquals("Please provide a valid password (at least 4 characters).", press(reset, R.id.edResetPasswordNew, "abc", R.id.resetPasswordBtn));
		// The confirmation field is still empty here, so a valid new password fails the match.
		assertEquals("The passwords do not match.", press(reset, R.id.edResetPasswordNew, "abcd", R.id.resetPasswordBtn));
		type(reset, R.id.edResetPasswordConfirm, "abcd");
		// With both fields agreeing, only the server's rejection of the link remains.
		assertEquals("This password reset link is invalid or has already been used", press(reset, R.id.edResetPasswordNew, "abcd", R.id.resetPasswordBtn));
	}

	@Test
	public void profileChecks() throws Exception {
		MimelorHomeActivity home = signedInHome("ana@example.com");
		menu(home, SIGN_IN_ROW);
		// The profile fields are filled after the screen opens, so the test waits for the stored
		// last name before editing.
		AppHarness.await(() -> text(home, R.id.lastNameEditText).equals("Lee"));
		int save = R.id.btnEditProfileSubmit;
		assertEquals("Please fill in first name.", press(home, R.id.firstNameEditText, "", save));
		type(home, R.id.firstNameEditText, "Ana");
		assertEquals("Please enter a valid mobile number.", press(home, R.id.edEditProfileMobile, "1234", save));
		type(home, R.id.edEditProfileMobile, "123456789");
		assertEquals("Please provide a valid password (at least 4 characters).", press(home, R.id.edEditProfilePassword, "abc", save));
		assertEquals("The passwords do not match.", press(home, R.id.edEditProfilePassword, "abcd", save));
		// Clearing the password again lets the save move on to the national ID rule.
		type(home, R.id.edEditProfilePassword, "");
		assertEquals("Please enter a valid national ID number.", press(home, R.id.edNationalID, "31 74", save));
		// None of the refused saves changed the stored password.
		assertEquals("secret1", server().user("ana@example.com").password);
		// an account that signs in with Facebook has no password to change
		SClientManager.getInstance().requestFacebookSignInSynchronously(home, "dewi@example.com", "Dewi", "Lestari", null, null, null, null);
		AppHarness.await(() -> SClientManager.getInstance().isSignedIn(home));
		MimelorHomeActivity fb = openHome(homeIntent(Constants.MenuType.SIGN_IN));
		AppHarness.await(() -> text(fb, R.id.lastNameEditText).equals("Lestari"));
		// A valid mobile number is needed so that the save reaches the password rule.
		type(fb, R.id.edEditProfileMobile, "123456789");
		assertEquals("Accounts that sign in with Facebook have no password to change.", press(fb, R.id.edEditProfilePassword, "abcd", save));
	}

	@Test
	public void clubSignInChecks() throws Exception {
		signedInHome("ana@example.com");
		Activity club = openHome(homeIntent(Constants.MenuType.CLUB_313_MEMBERS));
		int signIn = R.id.btnClubSignIn;
		// Both fields empty gives the general message first.
		assertEquals("Please complete all mandatory fields.", press(club, R.id.edClubID, "", signIn));
		type(club, R.id.edClubPassword, "club1234");
		// A single space counts as no ID once a password is present.
		assertEquals("Please enter your club account ID.", press(club, R.id.edClubID, " ", signIn));
		type(club, R.id.edClubPassword, "");
		// A valid ID with an empty password names the password.
		assertEquals("Please provide your club account password.", press(club, R.id.edClubID, "313000001", signIn));
		// Wrong credentials pass the local checks and the server refuses them.
		assertEquals("Invalid membership number or password", press(club, R.id.edClubPassword, "wrong", signIn));
		// A refused club sign-in leaves the user without membership.
		assertFalse(SClientManager.getInstance().isMemeber(club));
	}

	/**
	 * The fragment for MimelorFragmentActivity to show is named by its class name in the fclass
	 * extra.
	 */
	private static Intent fragmentIntent(Class<?> fragment) {
		return new Intent(AppHarness.app(), MimelorFragmentActivity.class).putExtra("fclass", fragment.getName());
	}

	/** Types into one field, presses the button, and gives the message that shows. */
	private static String press(Activity a, int field, String text, int button) throws Exception {
		type(a, field, text);
		return click(a.findViewById(button));
	}

	private static String submit(Activity form, int field, String text) throws Exception {
		// Every sign-up check submits through the same button.
		return press(form, field, text, R.id.btnSignUpSubmit);
	}
}
