/* Stand-in for the Facebook Android SDK's Sharer: holds the share result type the app's
 * FacebookCallback receives (not the real library). */
package com.facebook.share;

public interface Sharer {

	final class Result {
		public Result() {
		}
	}
}
