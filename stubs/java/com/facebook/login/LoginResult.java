/* Stand-in for the Facebook Android SDK's LoginResult: what a successful stand-in log-in hands to
 * the app's FacebookCallback (not the real library). */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
