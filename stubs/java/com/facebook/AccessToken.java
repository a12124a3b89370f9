/* Stand-in for the Facebook Android SDK's AccessToken: the token of the stand-in account that a
 * stand-in log-in produced; the current one is kept for the process (not the real library). */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccessToken {

	private static volatile AccessToken sCurrent;

	private final String mToken;
	private final String mUserId;
	private final Set<String> mPermissions;

	public AccessToken(String userId, Set<String> permissions) {
		mToken = UUID.randomUUID().toString();
		mUserId = userId;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}

	boolean hasPermission(String permission) {
		return mPermissions.contains(permission);
	}

	@Override
	public String toString() {
		return "AccessToken{user " + mUserId + ", permissions " + mPermissions + ", " + mToken + "}";
	}
}
