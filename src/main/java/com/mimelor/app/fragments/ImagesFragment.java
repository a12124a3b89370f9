/*
 * Shows one image, chosen by position from an array of URLs, centred in a LinearLayout built in
 * code. The host calls setInfo, and optionally setImagesLayoutParams, before the view is created.
 * After recreation the URLs and position come back from the saved bundle, but the size and flags
 * do not. Images load through the Universal Image Loader singleton, which is set up here with
 * defaults if it is not yet set up, and a default drawable stands in for empty or failed URLs.
 * When clicks are allowed, a tap opens GalleryUrlActivity with the whole array and the current
 * position.
 */
package com.mimelor.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mimelor.app.GalleryUrlActivity;
import com.mimelor.supermalkarawaci.R;

public final class ImagesFragment extends Fragment {
	/**
	 * Bundle keys under which onSaveInstanceState stores the URL array and position; onCreate
	 * reads them back.
	 */
	private static final String KEY_IMAGE_URLS_ID = "ImagesFragment:ImageUrl";
	private static final String KEY_IMAGE_POSITION = "ImagesFragment:ImagePosition";

	/**
	 * Width and height stay 0 unless setImagesLayoutParams is called, and 0 means the image fills
	 * its parent.
	 */
	private int mImagePosition, mImageLayoutWidth, mImageLayoutHeight;
	private String[] arrImageUrls;

	private DisplayImageOptions mLoaderOptions;
	private ImageLoader mImageLoader;
	private boolean isAllowClick, allowChangeTheme;

	public ImagesFragment() {
	}

	/**
	 * Takes effect only if called before onCreateView and both values are positive.
	 */
	public void setImagesLayoutParams(int width, int height){
		mImageLayoutWidth = width;
		mImageLayoutHeight = height;
	}
	
	/**
	 * Must be called before onCreateView with imagePosition a valid index into imageUrls, because
	 * onCreateView reads arrImageUrls[mImagePosition] directly.
	 */
	public void setInfo(String[] imageUrls, int imagePosition, final boolean allowClick, final boolean needChangeTheme){
		arrImageUrls = imageUrls;
		mImagePosition = imagePosition;
		isAllowClick = allowClick;
		allowChangeTheme = needChangeTheme;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the saved URLs and position replace what setInfo set; the click and
		// theme flags and the size are not saved and fall back to false and 0.
		if (savedInstanceState != null){
			if (savedInstanceState.containsKey(KEY_IMAGE_URLS_ID)){
				arrImageUrls = savedInstanceState.getStringArray(KEY_IMAGE_URLS_ID);
			}
			if (savedInstanceState.containsKey(KEY_IMAGE_POSITION)){
				mImagePosition = savedInstanceState.getInt(KEY_IMAGE_POSITION);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(layoutParams);
		rootView.setGravity(Gravity.CENTER);
		final ImageView imageView = new ImageView(getActivity());
		// The placeholder stays until the loader replaces it.
		imageView.setImageResource(R.drawable.n_image_default);
		// For example (300, 200) gives a 300x200 image; if either value is 0 or negative the image
		// fills the root.
		if(mImageLayoutWidth > 0 &&  mImageLayoutHeight > 0 ){
			layoutParams = new LinearLayout.LayoutParams(mImageLayoutWidth, mImageLayoutHeight);
		}else{
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);			
		}
		// FIT_XY stretches the bitmap to the view's bounds and does not keep its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(layoutParams);		
		if(isAllowClick){
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GalleryUrlActivity.class);
					// The whole URL array is passed under the "CampaignId" key, and the theme flag
					// under a key prefixed with FollowFragment.
					intent.putExtra("GalleryUrlActivity:CampaignId", arrImageUrls);
					intent.putExtra("GalleryUrlActivity:ImagePosition", mImagePosition);
					intent.putExtra("FollowFragment:AllowApplyThemeColor", allowChangeTheme);
					getActivity().startActivity(intent);
				}
			});
		}
		// The loader is a process-wide singleton, so it is given a default configuration here only
		// if it has none yet.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getActivity()).build();
			ImageLoader.getInstance().init(config);
		}
		mImageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disc; the default drawable is shown for an empty URI
		// or a failed load.
		mLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showImageForEmptyUri(R.drawable.n_image_default).showImageOnFail(R.drawable.n_image_default).build();
		mImageLoader.displayImage(arrImageUrls[mImagePosition], imageView, mLoaderOptions);
		rootView.addView(imageView);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Only the URLs and position are saved.
		outState.putStringArray(KEY_IMAGE_URLS_ID, arrImageUrls);
		outState.putInt(KEY_IMAGE_POSITION, mImagePosition);
	}
	
}
