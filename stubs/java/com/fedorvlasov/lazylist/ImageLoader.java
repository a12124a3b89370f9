/* Stand-in for LazyList's ImageLoader (not the real library): hands the loading on to
 * universal-image-loader, decoding the image no larger than the bounds the caller gives. */
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ImageLoader {

	private final Context mContext;
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

	public ImageLoader(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Loads the image at url into imageView, decoded to fit within maxWidth × maxHeight. */
	public void DisplayImage(String url, ImageView imageView, final int maxWidth, final int maxHeight) {
		com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(mContext));
		}
		loader.displayImage(url, new ImageViewAware(imageView) {
			@Override
			public int getWidth() {
				return bounded(super.getWidth(), maxWidth);
			}

			@Override
			public int getHeight() {
				return bounded(super.getHeight(), maxHeight);
			}
		}, mOptions);
	}

	/** The view's own size when known and within the bound, else the bound. */
	private static int bounded(int size, int max) {
		return (size > 0 && (max <= 0 || size <= max)) ? size : max;
	}
}
