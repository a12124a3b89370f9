/*
 * Shows a swipeable gallery of image URLs passed in the launching intent, opened at an optional
 * start index, with a circle indicator and an "n/total" counter. onCreate reads the extras, backs
 * a ViewPager with ImagesFragmentAdapter over the URL array, and binds the indicator to the pager
 * only when there is more than one image. A page change listener set on the indicator updates the
 * counter. The action bar shows an inflated custom view whose back controls finish the activity.
 * onResume copies the theme flag into the shared Utils.USE_DEFAULT_MALL_COLOR before the action
 * bar background is updated.
 */
package com.mimelor.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.app.adapter.ImagesFragmentAdapter;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalleryUrlActivity extends AppCompatActivity {

    private String[] arrImageUrls;
    /**
     * -1 means the intent gave no start position, so the pager stays on its first page.
     */
    private int mImagePosition = -1;
    private ImagesFragmentAdapter mImagesFragmentAdapter;
    private ViewPager mGalleryPager;
    private CirclePageIndicator mIndicatorPager;
    private Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Holds the inverse of the ALLOW_APPLY_THEME_COLOR extra, and stays false when that extra is
     * absent.
     */
    private boolean allowToChangeTheme;
    /**
     * Extra key for the String array of image URLs; the other screen must use the same key text.
     */
    public static final String GALLERY_URLS_ARRAY_PARAMS_KEY = "GalleryUrlActivity:CampaignId";
    public static final String GALLERY_IMAGE_POSITION_PARAMS_KEY = "GalleryUrlActivity:ImagePosition";
    public static final String ALLOW_APPLY_THEME_COLOR = "FollowFragment:AllowApplyThemeColor";
    private TextViewPlus mTotalImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, because Android rejects
        // feature requests once content has been added.
        if (Build.VERSION.SDK_INT >= 11) {
            this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        } else {
            this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));
        }

        // Looks up the platform's own action bar title view by resource name; findViewById can
        // return null here, so the color is set only when the view exists.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView acTitleTextView = (TextView) findViewById(titleId);
        if (acTitleTextView != null) {
            acTitleTextView.setTextColor(getResources().getColor(R.color.white));
        }
        this.getSupportActionBar().show();

        setContentView(R.layout.gallery_url_pager);
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Intent Extras
        if (this.getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey(GALLERY_URLS_ARRAY_PARAMS_KEY)) {
                this.arrImageUrls = extras.getStringArray(GALLERY_URLS_ARRAY_PARAMS_KEY);
            }
            if (extras.containsKey(GALLERY_IMAGE_POSITION_PARAMS_KEY)) {
                this.mImagePosition = extras.getInt(GALLERY_IMAGE_POSITION_PARAMS_KEY);
            }
            if (extras.containsKey(ALLOW_APPLY_THEME_COLOR)) {
                // The stored value is the negation of the extra: passing true gives false, and
                // onResume writes that value to Utils.USE_DEFAULT_MALL_COLOR.
                this.allowToChangeTheme = !extras.getBoolean(ALLOW_APPLY_THEME_COLOR);
                LOG.debug("Gallery allow to change theme: " + this.allowToChangeTheme);
            }
        }
        this.mGalleryPager = (ViewPager) findViewById(R.id.pagGalleryImage);
        this.mIndicatorPager = (CirclePageIndicator) findViewById(R.id.indGalleryImage);
        this.mTotalImages = (TextViewPlus) findViewById(R.id.totalImages);
        if (this.arrImageUrls != null) {
            this.mImagesFragmentAdapter = new ImagesFragmentAdapter(getSupportFragmentManager(), this.arrImageUrls, true, 0, 0);
            this.mGalleryPager.setAdapter(this.mImagesFragmentAdapter);
            // With a single image there is nothing to switch between, so the indicator keeps its
            // layout visibility and is never bound to the pager.
            if (this.arrImageUrls.length > 1) {
                this.mIndicatorPager.setVisibility(View.VISIBLE);
                this.mIndicatorPager.setViewPager(this.mGalleryPager);
                this.mIndicatorPager.setMaxIndicatorNumber(this.arrImageUrls.length);
            }
            // Applied only after the adapter is set, so the pager knows how many pages exist when
            // it jumps.
            if (this.mImagePosition != -1) {
                this.mGalleryPager.setCurrentItem(this.mImagePosition);
            }
        }
        ViewPager.OnPageChangeListener myListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int pos) {
                String log = "the state :" + pos;
            }

            @Override
            public void onPageScrolled(int pos, float posoff, int posoffpix) {
                String log = "the position :" + pos + "- positionOffset:"
                        + posoff + " -positionOffsetPixels:" + posoffpix;
            }

            @Override
            public void onPageSelected(int pos) {
                String log = "the position :" + pos;
                // pos is zero-based, so selecting the third of five images shows "3/5".
                mTotalImages.setText(String.valueOf(pos + 1) + "/"
                        + arrImageUrls.length);
            }
        };
        // The listener is registered on the indicator, which forwards page events from the pager
        // it was bound to in setViewPager.
        mIndicatorPager.setOnPageChangeListener(myListener);

        // Passing only DISPLAY_SHOW_CUSTOM replaces all other display options, so the default
        // title and home views give way to the custom bar.
        this.getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout bar = (LinearLayout) inflater.inflate(R.layout.actionbar_fragment_activity_view, null);
        ImageButton btnBack = (ImageButton) bar.findViewById(R.id.actionbar_left_menu_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView rightText = (TextView) bar.findViewById(R.id.actionbar_right_menu_btn);
        rightText.setVisibility(View.INVISIBLE);
        ImageView imgBackText = (ImageView) bar.findViewById(R.id.actionbar_left_cancel_btn);
        imgBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sets the counter before any page is selected: a start position of -1 or 0 shows "1/n",
        // and position 3 of 8 images shows "4/8".
        mTotalImages.setText(String.valueOf(mImagePosition <= 0 ? 1 : mImagePosition + 1)
                + "/" + arrImageUrls.length);
        // After setCustomView the bar's parent is the support Toolbar; zeroing its content insets
        // lets the custom view span the full width.
        this.getSupportActionBar().setCustomView(bar);
        ((Toolbar) bar.getParent()).setContentInsetsAbsolute(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume because the flag is a static shared through Utils; it must be
        // set before the action bar background is updated.
        Utils.USE_DEFAULT_MALL_COLOR = allowToChangeTheme;
        Utils.updateActionBarBackground(this, this.getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the
            // gallery, just like the custom back buttons.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
