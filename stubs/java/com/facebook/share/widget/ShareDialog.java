/* Stand-in for the Facebook Android SDK's ShareDialog (not the real library). Showing link content
 * shares it at once and reports success: as with the real dialog, the result comes back later, on
 * the main thread, through the fragment's onActivityResult, which the app passes to its
 * CallbackManager; that hands it to the callback registered here. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

	private static final String TAG = "ShareDialog";
	/** The request code the share result comes back with (16 bits, as fragments need). */
	private static final int SHARE_REQUEST_CODE = 0xFB02;

	private final Fragment mFragment;

	public ShareDialog(Fragment fragment) {
		mFragment = fragment;
	}

	/** The stand-in shares link content only. */
	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return contentType != null && ShareLinkContent.class.isAssignableFrom(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(SHARE_REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result());
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}

	public void show(final ShareContent content) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A fragment that has gone away gets no result, as with the real dialog.
				if (!mFragment.isAdded()) {
					return;
				}
				int resultCode = canShow(content != null ? content.getClass() : null) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
				Log.i(TAG, (resultCode == Activity.RESULT_OK ? "shared " : "not shared ") + content);
				mFragment.onActivityResult(SHARE_REQUEST_CODE, resultCode, new Intent());
			}
		});
	}
}
