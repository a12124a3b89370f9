package com.mimelor.utils;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Link span drawn without an underline.
 */
public class URLSpanNoUnderline extends URLSpan
{
	public URLSpanNoUnderline(String url)
	{
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}

	/**
	 * Replaces every URLSpan of the text, in place, by one without underline over the same range.
	 */
	public static Spannable removeUnderlines(Spannable text)
	{
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		for (URLSpan span : spans)
		{
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			int flags = text.getSpanFlags(span);
			text.removeSpan(span);
			text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
		}
		return text;
	}
}
