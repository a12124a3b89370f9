/* Stand-in for the WeChat SDK's WXMediaMessage: a message with its media object and description
 * (not the real library). */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String description;
	public IMediaObject mediaObject;
}
