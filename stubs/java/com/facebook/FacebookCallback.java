/* Stand-in for the Facebook Android SDK's FacebookCallback: the result interface the app
 * implements for log-in and share (not the real library). */
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
