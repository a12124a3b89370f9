/* Stand-in for the WeChat SDK's IWXAPI: the app's handle on the WeChat app (not the real
 * library). */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
