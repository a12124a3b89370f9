/*
 * Supplies a Gallery with one full-size image view per URL in the array given at construction, and
 * loads each picture through the shared Universal Image Loader instance. The loader options are
 * built once in the constructor and reused by every getView call. They show the same default
 * drawable while loading, for an empty URI and on failure, and they cache results in memory and on
 * disc.
 */
package com.mimelor.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mimelor.supermalkarawaci.R;

public class ImageGallaryAdater extends BaseAdapter{

	private Context mContext;
	/**
	 * Must be non-null, because getCount, getItem and getView index it directly with no check.
	 */
	private String[] lstUrls;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mLoaderOptions;
	
	public ImageGallaryAdater(Context context, String[] lstUrls) {
		mContext = context;
		this.lstUrls = lstUrls;
		mImageLoader = ImageLoader.getInstance();
		mLoaderOptions = new DisplayImageOptions.Builder()
												.showStubImage(R.drawable.n_image_default)
												.showImageForEmptyUri(R.drawable.n_image_default)
												.showImageOnFail(R.drawable.n_image_default)
												.cacheInMemory()
												.cacheOnDisc()
												.build();
	}
	
	@Override
	public int getCount() {
		return lstUrls.length;
	}

	@Override
	public String getItem(int position) {
		return lstUrls[position];
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String url = lstUrls[position];
        // Each call builds a new ImageView, and convertView is not used.
        ImageView imageView = new ImageView(mContext);
        // image view layout
        Gallery.LayoutParams imageLayoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
        imageView.setLayoutParams(imageLayoutParams);
        // image view scale type
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The picture is filled in asynchronously, and the stub drawable shows until the load
        // finishes or fails.
        mImageLoader.displayImage(url, imageView, mLoaderOptions);
        
		return imageView;
	}

}
