package com.mimelor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView for the layouts that name it; it adds nothing to ScrollView.
 */
public class ScrollViewPlus extends ScrollView
{
	public ScrollViewPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollViewPlus(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
