/* Stand-in for the Facebook Android SDK's FacebookException: the error handed to
 * FacebookCallback.onError (not the real library). */
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
