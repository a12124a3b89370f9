/*
 * Gates a ViewPager's touch handling on one flag. While the flag is false, both touch methods
 * return false without running the pager's own handling, so swipes neither move pages nor are
 * taken away from child views.
 */
package com.mimelor.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off. Pages still change through setCurrentItem.
 */
public class ViewPagerCustom extends ViewPager
{
	/**
	 * Starts true, so the pager swipes like a normal ViewPager until setPagingEnabled(false) is
	 * called.
	 */
	private boolean isPagingEnabled = true;

	public ViewPagerCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled)
	{
		isPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return isPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return isPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
