/* Stand-in for the Facebook Android SDK's ShareContent: the base type of what a ShareDialog shows
 * (not the real library). */
package com.facebook.share.model;

public abstract class ShareContent {

	ShareContent() {
	}
}
