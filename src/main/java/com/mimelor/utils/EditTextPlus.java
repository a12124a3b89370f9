package com.mimelor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText drawn with the font named by the customTypeFace layout attribute, as TextViewPlus.
 */
public class EditTextPlus extends EditText
{
	public EditTextPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TextViewPlus.setCustomFont(this, context, attrs);
	}

	public EditTextPlus(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TextViewPlus.setCustomFont(this, context, attrs);
	}
}
