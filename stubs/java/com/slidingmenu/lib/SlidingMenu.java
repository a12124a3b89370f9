/* Stand-in for SlidingMenu's SlidingMenu (not the real library): a container that holds the
 * activity's content, a left menu and, in LEFT_RIGHT mode, a right (secondary) menu. A menu is
 * hidden until shown; it then lies over the content from its side, leaving the behind offset of the
 * content uncovered. A tap on that uncovered content closes it. While sliding is enabled and the
 * touch mode is not TOUCHMODE_NONE, a swipe in from a screen edge opens that edge's menu. The
 * shadow and fade settings are kept as values only. */
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	/** A swipe opens a menu only when it starts within the edge margin. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** No swipe opens a menu. */
	public static final int TOUCHMODE_NONE = 1;

	private static final int MODE_LEFT = 0;
	/** A left menu and a right (secondary) menu. */
	public static final int LEFT_RIGHT = 2;

	private static final int EDGE_MARGIN_DP = 24;

	private final FrameLayout mContent;
	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;

	private int mMode = MODE_LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private int mBehindOffset;
	private int mShadowWidth;
	private int mShadowDrawableRes;
	private float mFadeDegree;

	private final int mTouchSlop;
	private final int mEdgeMargin;
	/** The menu the current swipe may open: -1 none, 0 left, 1 right. */
	private int mSwipeSide = -1;
	private float mDownX;
	private float mDownY;
	/** True from a down event that closes a menu or opens one by swiping, to the end of that gesture. */
	private boolean mConsumingGesture;

	public SlidingMenu(Context context) {
		super(context);
		mContent = new FrameLayout(context);
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		// The menus take the touches that land on them, so none reaches the content below.
		mMenu.setClickable(true);
		mSecondaryMenu.setClickable(true);
		mMenu.setVisibility(GONE);
		mSecondaryMenu.setVisibility(GONE);
		addView(mContent);
		addView(mMenu);
		addView(mSecondaryMenu);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mEdgeMargin = (int) (EDGE_MARGIN_DP * context.getResources().getDisplayMetrics().density);
	}

	/** The activity's content, in place of any earlier one. */
	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	/** The left menu, in place of any earlier one. */
	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	public void setSecondaryMenu(int layoutResId) {
		mSecondaryMenu.removeAllViews();
		mSecondaryMenu.addView(LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, false));
	}

	public void setMode(int mode) {
		mMode = mode;
		if (mMode != LEFT_RIGHT) {
			mSecondaryMenu.setVisibility(GONE);
		}
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setFadeDegree(float fadeDegree) {
		mFadeDegree = fadeDegree;
	}

	public boolean isMenuShowing() {
		return mMenu.getVisibility() == VISIBLE || mSecondaryMenu.getVisibility() == VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return mSecondaryMenu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		mSecondaryMenu.setVisibility(GONE);
		mMenu.setVisibility(VISIBLE);
	}

	/** Only in LEFT_RIGHT mode is there a secondary menu to show. */
	public void showSecondaryMenu() {
		if (mMode != LEFT_RIGHT) {
			return;
		}
		mMenu.setVisibility(GONE);
		mSecondaryMenu.setVisibility(VISIBLE);
	}

	public void showContent() {
		mMenu.setVisibility(GONE);
		mSecondaryMenu.setVisibility(GONE);
	}

	/** Closes whichever menu is showing, or else shows the left menu. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** Views inflated for this container (see SlidingFragmentActivity) go into its FrameLayouts. */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new FrameLayout.LayoutParams(getContext(), attrs);
	}

	private int getMenuWidth(int width) {
		return Math.max(0, width - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = getMenuWidth(width);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
		mMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
		mSecondaryMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = getMenuWidth(width);
		mContent.layout(0, 0, width, height);
		mMenu.layout(0, 0, menuWidth, height);
		mSecondaryMenu.layout(width - menuWidth, 0, width, height);
	}

	private boolean isOnShowingMenu(float x) {
		int menuWidth = getMenuWidth(getWidth());
		if (mMenu.getVisibility() == VISIBLE) {
			return x < menuWidth;
		}
		return mSecondaryMenu.getVisibility() == VISIBLE && x >= getWidth() - menuWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mConsumingGesture = false;
			mSwipeSide = -1;
			mDownX = ev.getX();
			mDownY = ev.getY();
			if (isMenuShowing()) {
				// A touch on the uncovered content closes the menu and goes no further.
				if (!isOnShowingMenu(mDownX)) {
					showContent();
					mConsumingGesture = true;
				}
			} else if (mSlidingEnabled && mTouchModeAbove != TOUCHMODE_NONE) {
				if (mDownX <= mEdgeMargin) {
					mSwipeSide = 0;
				} else if (mMode == LEFT_RIGHT && mDownX >= getWidth() - mEdgeMargin) {
					mSwipeSide = 1;
				}
			}
			return mConsumingGesture;
		case MotionEvent.ACTION_MOVE:
			if (mSwipeSide >= 0) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					if (mSwipeSide == 0 && dx > 0) {
						showMenu();
						mConsumingGesture = true;
					} else if (mSwipeSide == 1 && dx < 0) {
						showSecondaryMenu();
						mConsumingGesture = true;
					}
					mSwipeSide = -1;
				}
			}
			return mConsumingGesture;
		default:
			return mConsumingGesture;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mConsumingGesture;
	}
}
