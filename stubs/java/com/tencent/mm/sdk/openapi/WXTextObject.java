/* Stand-in for the WeChat SDK's WXTextObject: the text content of a WeChat message (not the real
 * library). */
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;
}
