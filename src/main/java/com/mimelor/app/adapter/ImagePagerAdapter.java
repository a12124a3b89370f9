/*
 * Backs a ViewPager with one page per image URL, each page inflated from a layout that holds the
 * image and a row of dot indicators. instantiateItem builds the page, passes the URL at that
 * position to ViewUtils for display, draws one dot per URL with the current position marked
 * active, and adds the page to the pager. destroyItem removes the same RelativeLayout again. The
 * page object the pager tracks is the layout itself, which is why isViewFromObject can compare by
 * identity.
 */
package com.mimelor.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePagerAdapter extends PagerAdapter {

	private Context             mContext;
	private LayoutInflater      mInflater;
	private String[]            mImageUrls;
	private Logger 				LOG = LoggerFactory.getLogger(getClass());
	
	public ImagePagerAdapter(Context context, String[] urls) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		
		// Swapping a null array for an empty one keeps getCount and indexing from failing, and the
		// pager then has zero pages.
		if(urls == null) 
			mImageUrls = new String[0];
		else
			mImageUrls = urls;
	}
	
	@Override
	public int getCount() {
		return mImageUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page layout itself as the key, so plain identity matches a
		// view to its key.
		return view == ((RelativeLayout) object);
	}
	
	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(ViewGroup container, int position) {
		LOG.debug("instantiateItem with position: "+position);
		// The layout is inflated with no parent, which the lint suppression above allows, and it
		// is attached to the pager below.
		RelativeLayout rlTopImageLayout = (RelativeLayout) mInflater.inflate(R.layout.offers_listing_top_image_layout, null);
		ImageView imageView = (ImageView) rlTopImageLayout.findViewById(R.id.image);
		LinearLayout indicatorWrapper = (LinearLayout) rlTopImageLayout.findViewById(R.id.indicator_wrapper);
		
		// The position must be below the array length, and the pager only asks for positions under
		// getCount.
		ViewUtils.displayImage(mContext, mImageUrls[position], imageView);
		
		//indicator wrapper
		indicatorWrapper.removeAllViews();
		// With a single image no dots are drawn. With 3 URLs at position 1, the row becomes
		// normal, active, normal.
		if(mImageUrls.length >1){
			for(int i=0;i<mImageUrls.length;i++){
				ImageView ivIndicator = new ImageView(mContext);
			    int indicatorSize = mContext.getResources().getDimensionPixelSize(R.dimen.indicator_size);
			    int indicatorMargin = mContext.getResources().getDimensionPixelSize(R.dimen.indicator_margin);
			    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
			    lp.setMargins(indicatorMargin, indicatorMargin, indicatorMargin, indicatorMargin);
			    ivIndicator.setLayoutParams(lp);
			    if(i==position){
			    	ivIndicator.setBackgroundResource(R.drawable.circle_indicator_active);
			    }else{
			    	ivIndicator.setBackgroundResource(R.drawable.circle_indicator_normal);
			    }
			    indicatorWrapper.addView(ivIndicator);
			}
		}
		
		((ViewPager) container).addView(rlTopImageLayout, 0);
		
		return rlTopImageLayout;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
}
