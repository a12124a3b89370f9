package com.mimelor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button drawn with the font named by the customTypeFace layout attribute, as TextViewPlus.
 */
public class ButtonPlus extends Button
{
	public ButtonPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TextViewPlus.setCustomFont(this, context, attrs);
	}

	public ButtonPlus(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TextViewPlus.setCustomFont(this, context, attrs);
	}
}
