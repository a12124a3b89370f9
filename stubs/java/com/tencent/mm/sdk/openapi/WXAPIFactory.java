/* Stand-in for the WeChat SDK's WXAPIFactory (not the real library). The WeChat app is not on
 * this device, so the handle it gives reports it missing and sends nothing. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NoWeChatApi(appId);
	}

	private static final class NoWeChatApi implements IWXAPI {
		private static final String TAG = "WXAPIFactory";

		private String mAppId;

		NoWeChatApi(String appId) {
			mAppId = appId;
		}

		/** Keeps the app id; there is no WeChat app to register with, so this answers false. */
		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return isWXAppInstalled();
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Log.i(TAG, "WeChat app not installed; request " + (req != null ? req.transaction : null) + " for app " + mAppId + " not sent");
			return false;
		}
	}
}
