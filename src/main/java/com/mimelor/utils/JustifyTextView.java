/*
 * TextView that draws its own text line by line, either justified by spreading extra space between
 * characters or drawn unscaled. On each line, one URL fragment is overdrawn in the color from
 * Utils.getMallColor. onDraw collects REGEX matches into lstMatchings and then calls onDrawCustom.
 * onDrawCustom takes the line breaks from the TextView's Layout, shortens lines that are too wide,
 * locates link fragments, and picks drawText or drawScaledText. The constructors set the font
 * through TypefacePlus and also create lstMatchings, which onDraw needs.
 */
package com.mimelor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mimelor.supermalkarawaci.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JustifyTextView extends TextView
{

	//Justify TextView text
	private int mLineY;
	private int mViewWidth;
	private final String REGEX = "\\(?\\b((http|https)://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
	private ArrayList<String> lstMatchings;

	private boolean isAllowJustify=true;
	// log
	private Logger LOG = LoggerFactory.getLogger(getClass());


	//font related stuff
	public JustifyTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public JustifyTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	protected void setCustomFont(Context ctx, AttributeSet attrs)
	{
		try
		{
			// lstMatchings is allocated here rather than at its declaration, so onDraw depends on
			// a constructor having run this method.
			lstMatchings = new ArrayList<String>();
			TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont);
			String customFont = a.getString(R.styleable.CustomFont_customTypeFace);
			setCustomFont(ctx, customFont);
			a.recycle();
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
	}

	public boolean setCustomFont(Context ctx, String asset)
	{
		boolean retVal = false;
		try
		{
			// A null asset, as when the customTypeFace attribute is absent, falls back to the font
			// path in the app_font_light string. Any exception is logged and makes the method
			// return false.
			Typeface tf = TypefacePlus.getTypeface(ctx, asset == null ? ctx.getResources().getString(R.string.app_font_light) : asset);
			setTypeface(tf);
			retVal = true;
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}

		return retVal;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try {

			// super.onDraw is not called, so everything visible comes from onDrawCustom. Any
			// exception is printed and the rest of that frame is skipped.
			String text = this.getText().toString();
			Pattern p = Pattern.compile(REGEX);
			Matcher m = p.matcher(text);

			lstMatchings.clear();

			// Find all URLs using regular expression
			while (m.find()) {
				String urlStr = m.group();

				if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
					urlStr = urlStr.substring(1, urlStr.length() - 1);
				}
					lstMatchings.add(urlStr);

			}


			onDrawCustom(canvas);



		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}




	private void onDrawCustom(Canvas canvas) throws Exception {
		final TextPaint paint = this.getPaint();

		paint.setColor(this.getCurrentTextColor());
		paint.drawableState = this.getDrawableState();
		paint.setTypeface(this.getTypeface());
		paint.setTextScaleX(this.getTextScaleX());
		paint.setTextSize(this.getTextSize());
		mViewWidth = this.getMeasuredWidth();

		String text = this.getText().toString();
		// mLineY is the baseline of the current line and starts two pixels above the text size.
		// The int compound add truncates, so a text size of 42.5 gives (int)(40.5) = 40.
		mLineY = -2;
		mLineY += this.getTextSize();

		Layout layout = this.getLayout();


		if (layout == null) {
			return;
		}

		float widst = (float) 0;
		int char_len=0;

		for (int i = 0; i < layout.getLineCount(); i++)
		{
			final int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);

			String line = text.substring(lineStart, lineEnd);
			float width = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());

			// A line is kept while it is at most 100 px wider than the view, and char_len tracks
			// the longest kept line. With a 500 px view, a 580 px line is kept, but a 650 px line
			// is cut to char_len characters plus "...". If no line has been kept yet, char_len is
			// 0 and only "..." is drawn.
			if (width - mViewWidth <= 100) {
				widst = width;
				if ((lineEnd - lineStart) > char_len){

					char_len=(lineEnd-lineStart);
				}
			}
			else{
				// Line is too wide: cut it to the longest fitting length and add an ellipsis
				width=widst;
				lineEnd=lineStart+char_len;
				line=text.substring(lineStart, lineEnd)+"...";

			}


			int matchLinkStart = -1;
			int matchLinkEnd = -1;
			String stringMatch="";

			for (String link:lstMatchings){

				// indexOf finds the first occurrence, so a link that appears twice in the text is
				// always placed at its first position.
				int linkStart=text.indexOf(link);
				int linkEnd=linkStart+link.length();

				// A line that lies wholly inside a link is highlighted in full. The loop then goes
				// on, so a later link that starts or ends on this line replaces that highlight,
				// and the first such link ends the search.
				if (link.contains(line)){
					matchLinkStart = 0;
					matchLinkEnd = line.length();
					stringMatch=line;

					continue;
				}

				else   {
					if ((lineStart<=linkStart && linkStart<=lineEnd)){
						//Link begins in this line
						if ((lineStart<=linkEnd && linkEnd<=lineEnd)){
							//Link ends in this line
							matchLinkStart = line.indexOf(link);
							matchLinkEnd = matchLinkStart + link.length();

							stringMatch=link;
						}
						else {
							//Link continues in the next line
							String subLink=text.substring(linkStart, lineEnd);

							matchLinkStart = line.indexOf(subLink);
							matchLinkEnd = matchLinkStart + subLink.length();

							stringMatch=subLink;
						}
						break;
					}
					else if( (lineStart<=linkEnd && linkEnd<=lineEnd) ){
						//Link began in a previous line
						String subLink=text.substring(lineStart, linkEnd);

						matchLinkStart = line.indexOf(subLink);
						matchLinkEnd = matchLinkStart + subLink.length();

						stringMatch=subLink;
						break;
					}
				}

			}


			// Empty lines, lines ending in a newline, and every line when justification is off are
			// drawn unscaled. The last layout line is also drawn unscaled unless the Layout
			// ellipsized it.
			if (needScale(line)&&isAllowJustify) {
				if (i == layout.getLineCount() - 1 && layout.getEllipsisCount(i)==0) {
					// / @@ last line before paragraph
					drawText(canvas,0, line, mLineY, paint,matchLinkStart, matchLinkEnd,stringMatch);
				} else {
					// / @@ scale and draw string
					drawScaledText(canvas, lineStart, line, width, matchLinkStart, matchLinkEnd, stringMatch);

				}
			}
			else {
				drawText(canvas,0, line, mLineY, paint, matchLinkStart, matchLinkEnd, stringMatch);
			}

			mLineY += this.getLineHeight();
		}

	}
	public void setAllowJustify(boolean isAllow){
		isAllowJustify=isAllow;
	}
	/**
	 * Draws the line with the lineWidth argument as its baseline y, despite the name. It then
	 * overdraws the matched text in the link color, shifted right by the measured width of the
	 * line up to matchStart; a matchStart below 0 means there is no link.
	 */
	protected void drawText(Canvas canvas, int lineStart, String line, float lineWidth, TextPaint paint,int matchStart,int matchEnd,String stringMatch){
		canvas.drawText(line, lineStart,lineWidth, paint);
		if (matchStart>=0){
			float width=StaticLayout.getDesiredWidth(line.subSequence(0,matchStart), getPaint());
			TextPaint paintLink=new TextPaint(paint);
			paintLink.setColor(Utils.getMallColor());
			canvas.drawText(stringMatch, lineStart+width,lineWidth, paintLink);
		}
	}
	/**
	 * Float-x version of the same drawing, used by drawScaledText when x already includes the
	 * paragraph indent.
	 */
	protected void drawText(Canvas canvas, float lineStart, String line, float lineWidth, TextPaint paint,int matchStart,int matchEnd,String matchString){
		canvas.drawText(line, lineStart,lineWidth, paint);
		if (matchStart>=0){
			float width=StaticLayout.getDesiredWidth(line.subSequence(0,matchStart), getPaint());
			TextPaint paintLink=new TextPaint(paint);
			paintLink.setColor(Utils.getMallColor());
			canvas.drawText(matchString, lineStart+width,lineWidth, paintLink);
		}
	}
	private void drawScaledText(Canvas canvas, int lineStart, String line, float lineWidth,int matchStart,int matchEnd,String matchString) {
		float x = 0;

		if (isFirstLineOfParagraph(lineStart, line)) {

			String blanks = "  ";
			drawText(canvas, x, blanks, mLineY, getPaint(),-1,-1,null);
			float bw = StaticLayout.getDesiredWidth(blanks, getPaint());
			x += bw;

			// The two indent characters are dropped after the two-space indent is drawn.
			line = line.substring(2);
			// The match offsets shift by the same two characters so they stay aligned with the
			// shortened line.
			if (matchStart >= 0) {
				matchStart -= 2;
				matchEnd -= 2;
			}
		}

		// / @@ calculate parameters for justified text

		TextPaint paint = this.getPaint();

		paint.setColor(this.getCurrentTextColor());
		paint.drawableState = this.getDrawableState();
		paint.setTypeface(this.getTypeface());
		paint.setTextScaleX(this.getTextScaleX());
		paint.setTextSize(this.getTextSize());
		float xDraw=x;

		// d is the extra gap after each character, and the division binds first. A 400 px view, a
		// 360 px line and 20 characters give 40/20 - 1 = 1 px.
		float d = (mViewWidth - lineWidth) / line.length() - 1;


		int i = 0;
		while (i < line.length() ) {
			String c = String.valueOf(line.charAt(i));
			float cw = StaticLayout.getDesiredWidth(c, this.getPaint());
			canvas.drawText(c, xDraw, mLineY, paint);
			xDraw += (cw + d);
			i++;
		}




		xDraw=x;
		if (matchStart>=0){
			// The link is redrawn from where its first character landed in the loop above: the
			// prefix width plus matchStart gaps of d.
			xDraw+=StaticLayout.getDesiredWidth(line.substring(0,matchStart), this.getPaint())+(matchStart)*d;
		}

		TextPaint paintLink=new TextPaint(this.getPaint());
		paintLink.setColor(Utils.getMallColor());

		i=0;
		while (i < matchString.length() ) {
			String c = String.valueOf(matchString.charAt(i));
			float cw = StaticLayout.getDesiredWidth(c, paintLink);
			canvas.drawText(c, xDraw, mLineY, paintLink);
			xDraw += (cw + d);
			i++;
		}


	}

	// / @@ return true if a string starts with two whitespaces (e.g. a new paragraph)
	private boolean isFirstLineOfParagraph(int lineStart, String line) {
		// Requires more than three characters, so a line of only two or three spaces is not
		// treated as indented.
		return line.length() > 3 && line.charAt(0) == ' '
				&& line.charAt(1) == ' ';
	}

	// / @@ return true if the line is not empty and does not end a paragraph
	private boolean needScale(String line) {
		return line.length() != 0 && (line.charAt(line.length() - 1) != '\n');
	}
}
