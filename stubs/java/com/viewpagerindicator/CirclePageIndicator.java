/* Stand-in for ViewPagerIndicator's CirclePageIndicator (not the real library): a row of dots, one
 * per page of its ViewPager (at most setMaxIndicatorNumber), the current page's dot filled. It
 * follows the pager and hands the pager's page changes on to the listener it was given. It reads
 * no XML attributes of its own. */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int SELECTED_COLOR = 0xFFFFFFFF;
	private static final int PAGE_COLOR = 0x66FFFFFF;
	private static final int STROKE_COLOR = 0xFF9E9E9E;

	private final float mRadius;
	private final float mGap;
	private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager mViewPager;
	private PagerAdapter mAdapter;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private int mMaxIndicatorNumber;

	private final DataSetObserver mAdapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}
	};

	private final ViewPager.OnAdapterChangeListener mAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
		@Override
		public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
			watchAdapter(newAdapter);
			mCurrentPage = viewPager.getCurrentItem();
			requestLayout();
			invalidate();
		}
	};

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mGap = 2 * mRadius;
		mPagePaint.setStyle(Paint.Style.FILL);
		mPagePaint.setColor(PAGE_COLOR);
		mSelectedPaint.setStyle(Paint.Style.FILL);
		mSelectedPaint.setColor(SELECTED_COLOR);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(STROKE_COLOR);
		mStrokePaint.setStrokeWidth(Math.max(1, density / 2));
	}

	public void setViewPager(ViewPager viewPager) {
		// A pager with no adapter is accepted here and simply shows no dots. The library's
		// CirclePageIndicator returns at once when given the pager it already has, and throws
		// IllegalStateException for a pager without an adapter.
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
			mViewPager.removeOnAdapterChangeListener(mAdapterChangeListener);
		}
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(this);
		mViewPager.addOnAdapterChangeListener(mAdapterChangeListener);
		watchAdapter(mViewPager.getAdapter());
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	/** Shows at most this many dots; 0 or less means one dot for every page. */
	public void setMaxIndicatorNumber(int maxIndicatorNumber) {
		mMaxIndicatorNumber = maxIndicatorNumber;
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private void watchAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mAdapterObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mAdapterObserver);
		}
	}

	private int getPageCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	private int getDotCount() {
		int pages = getPageCount();
		return mMaxIndicatorNumber > 0 ? Math.min(pages, mMaxIndicatorNumber) : pages;
	}

	/** With more pages than dots, the pages are spread evenly over the dots. */
	private int getDotForPage(int page, int dots) {
		int pages = getPageCount();
		if (dots <= 0) {
			return -1;
		}
		int dot = pages <= dots ? page : (int) ((long) page * dots / pages);
		return Math.max(0, Math.min(dots - 1, dot));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int dots = getDotCount();
		float stroke = mStrokePaint.getStrokeWidth();
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + dots * 2 * mRadius
				+ Math.max(0, dots - 1) * mGap + stroke);
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + stroke);
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int dots = getDotCount();
		if (dots == 0) {
			return;
		}
		float rowWidth = dots * 2 * mRadius + (dots - 1) * mGap;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		int selected = getDotForPage(mCurrentPage, dots);
		for (int i = 0; i < dots; i++) {
			float cx = left + mRadius + i * (2 * mRadius + mGap);
			canvas.drawCircle(cx, cy, mRadius, i == selected ? mSelectedPaint : mPagePaint);
			canvas.drawCircle(cx, cy, mRadius, mStrokePaint);
		}
	}

	/**
	 * Only passes the scroll on to the listener, so the filled dot stays put while pages slide.
	 * The library's CirclePageIndicator instead records the position and offset and redraws on
	 * each scroll, moving the fill along unless snap is on.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Takes every selection at once. The library's CirclePageIndicator sets the current page
		// here only when snapping or when the scroll state is idle, and otherwise leaves that to
		// onPageScrolled.
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
