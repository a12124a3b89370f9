/*
 * Shared sliding-menu base: onCreate sets up the action bar with a custom view holding left and
 * right menu buttons, puts SlidingMenu in LEFT_RIGHT mode, and attaches a left and a right menu
 * fragment. Subclasses reach those fragments through mLeftMenuView and mRightMenuView, which exist
 * only after this onCreate has run, so subclasses must call super.onCreate first. Button clicks
 * toggle the matching menu.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorSlidingBaseActivity extends SlidingFragmentActivity implements View.OnClickListener {
    private Logger LOG = LoggerFactory.getLogger("MimelorSlidingBaseActivity");
    /**
     * Title resource from the subclass, applied with setTitle in onCreate.
     */
    private int mTitleRes;

    public MimelorSlidingBaseActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    protected LinearLayout bar;
    protected LeftMenuView mLeftMenuView;
    protected RightMenuView mRightMenuView;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.info("On Create");
        super.onCreate(savedInstanceState);
        // From HONEYCOMB on, the action bar is hidden here and shown again below. On older
        // versions it gets a solid background colour instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
             getSupportActionBar().hide();
        } else {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));
        }

        setTitle(mTitleRes); // this is not appear in the action bar
        getSupportActionBar().show();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // The behind offset is the width of content left visible when a menu is open.
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // LEFT_RIGHT is what lets the secondary (right) menu set below be shown.
        sm.setMode(SlidingMenu.LEFT_RIGHT);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
         bar = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.actionbar_custom_view, null);
        // ACTION BAR buttons
        ImageButton btn = (ImageButton) bar.findViewById(R.id.actionbar_left_menu_btn);
        btn.setOnClickListener(this);
        ImageButton btn1 = (ImageButton) bar.findViewById(R.id.actionbar_right_menu_btn);
        btn1.setOnClickListener(this);

        getSupportActionBar().setCustomView(bar);
        // Assumes the custom view sits directly inside a Toolbar; zero insets let it span the full
        // width without the default side gaps.
        Toolbar parent = (Toolbar) bar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        setBehindContentView(R.layout.menu_frame_left);
        sm.setSecondaryMenu(R.layout.menu_frame_right);

        // On a fresh start, new menu fragments are created and committed, and the commit runs
        // asynchronously. On recreation the fragment manager has restored them, so they are looked
        // up instead of being added a second time.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mLeftMenuView = new LeftMenuView();
            t.replace(R.id.menu_frame_left, mLeftMenuView);
            mRightMenuView = new RightMenuView();
            t.replace(R.id.menu_frame_right, mRightMenuView);
            
            t.commit();
        } else {
            mLeftMenuView = (LeftMenuView) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame_left);
            mRightMenuView = (RightMenuView) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame_right);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.info("On item selected");
        switch (item.getItemId()) {
        // The home button toggles the main sliding menu.
        case android.R.id.home:
            toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first, so it never stays over an opening menu.
        Utils.hideKeyboard(this);
        if (v.getId() == R.id.actionbar_left_menu_btn) {
            LOG.debug("on left menu click");
            toggle();

        } else if (v.getId() == R.id.actionbar_right_menu_btn) {
            toggleRightMenu();
        }
    }

    /**
     * Closes the right menu when it is showing and opens it otherwise.
     */
    private void toggleRightMenu() {
        if (getSlidingMenu().isSecondaryMenuShowing()) {
            getSlidingMenu().showContent();
        } else {
            getSlidingMenu().showSecondaryMenu();
        }
    }

    /**
     * Shows either the logo image or the title text, never both. INVISIBLE keeps each view's space
     * so the bar layout does not shift. Does nothing before onCreate has inflated the bar.
     */
    public void setActionBarLogoVisibility(boolean isVisibile, String title) {
        LOG.debug("isVisibile: " + isVisibile + ", title: " + title);
        if (bar != null) {
            ImageView iv = (ImageView) bar.findViewById(R.id.actionBarTitleImageView);
            TextView tvTitle = (TextView) bar.findViewById(R.id.actionBarTitleTextView);
            if (isVisibile) {
                iv.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.INVISIBLE);
            } else {
                iv.setVisibility(View.INVISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            }
        }
    }
}
