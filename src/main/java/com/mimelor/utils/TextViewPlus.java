/*
 * Applies the font named by the customTypeFace attribute to text views. The attribute constructors
 * here and in the two sibling widgets call the static AttributeSet helper. That helper reads the
 * attribute and passes the name to the asset helper, which loads the typeface through TypefacePlus
 * and sets it on the view. Failures are only logged, and the view keeps its current typeface.
 */
package com.mimelor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mimelor.supermalkarawaci.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TextView drawn with the font asset named by the customTypeFace layout attribute, or the light app
 * font when none is named. The font helpers are shared with EditTextPlus and ButtonPlus.
 */
public class TextViewPlus extends TextView
{
	private static Logger LOG = LoggerFactory.getLogger(TextViewPlus.class);

	/**
	 * Without attributes no custom font is applied; the view keeps its default typeface until
	 * setCustomFont is called.
	 */
	public TextViewPlus(Context context)
	{
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setCustomFont(this, context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(this, context, attrs);
	}

	public boolean setCustomFont(Context ctx, String asset)
	{
		return setCustomFont(this, ctx, asset);
	}

	static void setCustomFont(TextView view, Context ctx, AttributeSet attrs)
	{
		try
		{
			TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont);
			// getString gives null when the attribute is not set, and the asset helper then falls
			// back to the light app font.
			String customFont = a.getString(R.styleable.CustomFont_customTypeFace);
			setCustomFont(view, ctx, customFont);
			a.recycle();
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
	}

	static boolean setCustomFont(TextView view, Context ctx, String asset)
	{
		boolean retVal = false;
		try
		{
			Typeface tf = TypefacePlus.getTypeface(ctx, asset == null ? ctx.getResources().getString(R.string.app_font_light) : asset);
			view.setTypeface(tf);
			// Reached only when setTypeface returned without an exception.
			retVal = true;
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}

		return retVal;
	}
}
