package com.mimelor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView with an index: with fast scroll on, the scroller takes its sections (for example "#",
 * "A" to "Z") from the adapter's SectionIndexer and jumps to the first row of the touched section.
 */
public class IndexableListView extends ListView
{
	public IndexableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled)
	{
		super.setFastScrollEnabled(enabled);
		// The index stays shown however short the list is.
		setFastScrollAlwaysVisible(enabled);
	}
}
