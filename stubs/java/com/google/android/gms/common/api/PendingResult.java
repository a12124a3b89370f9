/* Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): not the real library.
 * The work behind it is already done when it is handed out; the result still reaches the callback the way the real
 * one does, posted to the main thread. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(mResult);
			}
		});
	}
}
