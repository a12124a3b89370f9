/* Stand-in for the Facebook Android SDK's FacebookRequestError: the error of a failed graph
 * request, as GraphResponse.getError() gives it (not the real library). */
package com.facebook;

public final class FacebookRequestError {

	private final String mMessage;

	public FacebookRequestError(String message) {
		mMessage = message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + mMessage;
	}
}
