/*
 * Feeds a FragmentPagerAdapter with one ImagesFragment per URL. Each fragment gets the full URL
 * array, its own position, a fixed layout size and the theme flag. The constructor fixes the click
 * flag to false, so every fragment is told that image clicks are off. Returning POSITION_NONE from
 * getItemPosition makes the pager treat every current page as removed whenever the data set
 * changes.
 */
package com.mimelor.app.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mimelor.app.fragments.ImagesFragment;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagesFragmentAdapter  extends FragmentPagerAdapter {

	private int mCount = 0;
	public static final int MAX_IMAGES_FOR_GALLERY = 5;
	private String[] arrImageUrls;
	
	private final int mImageLayoutWidth;
	private final int mImageLayoutHeight;
	
	private boolean allowImageClick;
	private boolean allowChangeTheme;
	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	public ImagesFragmentAdapter(FragmentManager fm, 
			   					 String[] arrUrls, 
			   					 boolean allowChangeTheme, 
			   					 int imageLayoutWidth,
			   					 int imageLayoutHeight) {
		super(fm);
		this.arrImageUrls = arrUrls;
		// The count is fixed here from the array length, and a null array throws at this line.
		this.mCount = this.arrImageUrls.length;
		this.allowImageClick = false;
		this.allowChangeTheme = allowChangeTheme;
		this.mImageLayoutWidth = imageLayoutWidth;
		this.mImageLayoutHeight = imageLayoutHeight;
	}

	@Override
	public Fragment getItem(int position) {
		ImagesFragment imageFragment = null;
		try {
			imageFragment = new ImagesFragment();
			imageFragment.setImagesLayoutParams(mImageLayoutWidth, mImageLayoutHeight);
			// Every fragment receives the whole array plus its position, so each fragment picks
			// its own image by index.
			imageFragment.setInfo(arrImageUrls, position, allowImageClick, allowChangeTheme);
		} catch (Exception e) {
			// A failure while building the fragment is only logged, and the pager then receives
			// null.
			Utils.printException(e, LOG);			
		} 
		return imageFragment;	
	}

	@Override
	public int getCount() {
		return mCount;
	}
	

	@Override
	public int getItemPosition(Object object) {
		// Every page reports POSITION_NONE, so after notifyDataSetChanged the pager drops and
		// reinstates all pages instead of keeping them.
		return POSITION_NONE;
	}

	/**
	 * 	Ignores null observers.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}	
	}
}
