/* Stand-in for the WeChat SDK's SendMessageToWX: the request to share a message in WeChat (not the
 * real library). */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** Share into a chat with a friend. */
		public static final int WXSceneSession = 0;

		public WXMediaMessage message;
		public int scene;
	}
}
