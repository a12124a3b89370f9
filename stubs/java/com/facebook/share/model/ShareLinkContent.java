/* Stand-in for the Facebook Android SDK's ShareLinkContent: a link to share, with its title,
 * description and image, built by its Builder (not the real library). */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

	/**
	 * The SDK class exposes these values through getters such as getContentTitle; this stub has
	 * none, so they show only through toString.
	 */
	private final Uri mContentUrl;
	private final String mContentTitle;
	private final String mContentDescription;
	private final Uri mImageUrl;

	private ShareLinkContent(Builder builder) {
		mContentUrl = builder.mContentUrl;
		mContentTitle = builder.mContentTitle;
		mContentDescription = builder.mContentDescription;
		mImageUrl = builder.mImageUrl;
	}

	@Override
	public String toString() {
		return "ShareLinkContent{url " + mContentUrl + ", title " + mContentTitle + ", description " + mContentDescription
				+ ", image " + mImageUrl + "}";
	}

	public static final class Builder {
		private Uri mContentUrl;
		private String mContentTitle;
		private String mContentDescription;
		private Uri mImageUrl;

		public Builder setContentUrl(Uri contentUrl) {
			mContentUrl = contentUrl;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			mContentDescription = contentDescription;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			mImageUrl = imageUrl;
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			mContentTitle = contentTitle;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
