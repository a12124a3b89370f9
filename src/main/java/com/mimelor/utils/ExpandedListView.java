package com.mimelor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * LIstView can not be nested in a Scrollview but we need it so i have written this class to overcome the problem
 *
 */
public class ExpandedListView extends ListView
{

    /**
     * Height is recomputed only when the item count changes, not on every draw.
     */
    private int old_count = 0;
    private ViewGroup.LayoutParams params;
    private Context mContext;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getCount() != old_count) {
            old_count = getCount();
            params = getLayoutParams();
            // Height is 10dp plus the count times the first row's height. For example, 5 rows of
            // 48px at density 2 give 20 + 240 = 260px. With no rows, only the 10dp remains.
            params.height = Utils.convertDpToPixel(10, mContext) + getCount()
                    * (old_count > 0 ? getChildAt(0).getHeight() : 0);
            setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
