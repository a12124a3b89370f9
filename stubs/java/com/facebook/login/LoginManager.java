/* Stand-in for the Facebook Android SDK's LoginManager (not the real library). A log-in signs in as
 * the stand-in account (com.facebook.internal.StandInAccount) with the permissions asked for. As
 * with the real log-in screen, the result comes back later, on the main thread, through the
 * fragment's onActivityResult, which the app passes to its CallbackManager; that hands it to the
 * callback registered here. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.StandInAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

	/** The request code the log-in result comes back with (16 bits, as fragments need). */
	private static final int LOGIN_REQUEST_CODE = 0xFB01;
	private static final String EXTRA_USER_ID = "com.facebook.login.standin.USER_ID";
	private static final String EXTRA_PERMISSIONS = "com.facebook.login.standin.PERMISSIONS";
	private static final String EXTRA_ERROR = "com.facebook.login.standin.ERROR";

	private static LoginManager sInstance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
		final ArrayList<String> requested = permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A fragment that has gone away gets no result, as with the real log-in screen.
				if (!fragment.isAdded()) {
					return;
				}
				Intent data = new Intent();
				int resultCode;
				try {
					data.putExtra(EXTRA_USER_ID, StandInAccount.load().getProperty("id").trim());
					data.putStringArrayListExtra(EXTRA_PERMISSIONS, requested);
					resultCode = Activity.RESULT_OK;
				} catch (IOException e) {
					data.putExtra(EXTRA_ERROR, e.getMessage());
					resultCode = Activity.RESULT_CANCELED;
				}
				fragment.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
			}
		});
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
				String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
				if (error != null) {
					callback.onError(new FacebookException(error));
				} else if (resultCode == Activity.RESULT_OK && userId != null) {
					ArrayList<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
					AccessToken token = new AccessToken(userId,
							granted != null ? new HashSet<String>(granted) : new HashSet<String>());
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}
}
