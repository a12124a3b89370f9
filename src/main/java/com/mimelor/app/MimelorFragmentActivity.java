/*
 * Hosts a single fragment whose class name is passed in the launching intent. The static fire
 * methods copy the caller's bundle into the intent and add the fragment class name under FCLASS.
 * onCreate first applies the stored language as the default locale. It then reads the class name,
 * or a reset password token from a deep link when no class name is given. Next it builds a custom
 * action bar whose right button, logo and title depend on the requested fragment, and finally
 * instantiates that fragment reflectively and adds it. The fragment is tagged with this activity's
 * simple name so onKeyUp can find it again.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SLocale;
import com.mimelor.app.fragments.CampaignTypeSelectFragment;
import com.mimelor.app.fragments.CategorySelectFragment;
import com.mimelor.app.fragments.ChangeLanguage;
import com.mimelor.app.fragments.CouponDetailsFragment;
import com.mimelor.app.fragments.CouponHistorySelectFragment;
import com.mimelor.app.fragments.DownloadedCouponFragment;
import com.mimelor.app.fragments.EventDetailsFragment;
import com.mimelor.app.fragments.FollowFragment;
import com.mimelor.app.fragments.LevelSelectFragment;
import com.mimelor.app.fragments.LocationFilterSelectFragment;
import com.mimelor.app.fragments.MerchantFragment;
import com.mimelor.app.fragments.MerchantSelectFragment;
import com.mimelor.app.fragments.OfferDetailsFragment;
import com.mimelor.app.fragments.OffersListingFragment;
import com.mimelor.app.fragments.RedeemCouponFragment;
import com.mimelor.app.fragments.ResetPasswordFragment;
import com.mimelor.app.fragments.SignUpFragment;
import com.mimelor.app.fragments.SignUpSuccessFragment;
import com.mimelor.app.fragments.SignUpTermsAndCondsFragment;
import com.mimelor.app.fragments.SigninFragment;
import com.mimelor.app.fragments.SortFilterSelectFramgent;
import com.mimelor.app.fragments.MimelorFragment;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorFragmentActivity extends MimelorActivity {

    /**
     * Intent params to tell which Fragment Object to fire and init it with intent bundle
     */
    private static final String FCLASS = "fclass";

    /**
     * A static title read in onCreate for the select-style fragments. Because it is static, it is
     * shared by every instance of this activity and persists between launches.
     */
    public static String nameFragment;

    /**
     * Logger
     */
    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Custom actionbar view
     */
    private LinearLayout bar;

    /**
     * Actionbar right button
     */
    private TextView btnRight;

    /**
     * Fire sub fragment for home
     *
     * @param parentActivity parent activity
     * @param fragmentClass  fragment class to be instantiated
     */
    public static void fireFragmentIntent(Activity parentActivity, Class<?> fragmentClass, Bundle argu) {
        Intent intent = new Intent(parentActivity, MimelorFragmentActivity.class);
        if (argu != null) {
            // Every caller extra is carried over, and onCreate later copies all of them into the
            // fragment's arguments.
            intent.putExtras(argu);
        }
        // FCLASS is added after the caller's bundle, so a caller key named fclass is overwritten
        // by the class name.
        intent.putExtra(FCLASS, fragmentClass.getName());
        parentActivity.startActivity(intent);
    }

    public static void fireFragmentIntentForResult(Fragment parentfragment, Class<?> fragmentClass, Bundle argu, int requestCode) {
        Intent intent = new Intent(parentfragment.getActivity(), MimelorFragmentActivity.class);
        if (argu != null) {
            intent.putExtras(argu);
        }
        intent.putExtra(FCLASS, fragmentClass.getName());
        // Starting from the fragment rather than the activity routes the result back to that
        // fragment's onActivityResult with requestCode.
        parentfragment.startActivityForResult(intent, requestCode);
    }

    private void hideActionbarLogo(boolean hide) {
        // Searches whichever layout bar currently holds. The null check skips layouts that have no
        // logo view.
        ImageView logo = (ImageView) bar.findViewById(R.id.actionBarTitleImageView);
        if (logo != null) {
            logo.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is re-read from the stored setting on every creation and written into
        // ChangeLanguage's static field.
        ChangeLanguage.CURRENT_LANGUAGE = SLocale.getLanguage(this);


        String languageToLoad;
        // Only en_US maps to English. Any other stored value loads the in locale.
        if (ChangeLanguage.CURRENT_LANGUAGE.equals("en_US")) {
            languageToLoad = "en";
        } else {
            languageToLoad = "in";
        }

        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the base context resources here makes the getString calls further down resolve
        // in the chosen locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        Utils.DEFAULT_MALL_COLOR = getResources().getColor(R.color.default_mall_color);

        String classname = null;
        // Starts as an empty bundle, so the fragment receives non-null arguments even when the
        // intent has no extras.
        Bundle bundle = new Bundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bundle.putAll(extras);
            classname = extras.getString(FCLASS);
        }


        // With no class name and no matching deep link, classname stays null and the else branch
        // at the end finishes the activity.
        if (classname == null) {
            // No fragment class given, check the intent data for a deep link
            Uri uri = getIntent().getData();
            if (uri != null) {
                try {
                    LOG.debug(uri.toString());

                    String url = uri.getHost();
                    String scheme = uri.getScheme();
                    // Check if reset password
                    if (url.contains("com.mimelor.supermalkarawaci.forgotPassword") && scheme.contains("supermal")) {
                        String paramstr = uri.getLastPathSegment();
                        if (paramstr != null) {
                            bundle.putString("token", paramstr);
                            classname = ResetPasswordFragment.class.getName();
                        }
                    }
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        }

        if (classname != null) {
            // Set up fragment object layout
            try {
                // Any failure while building the action bar is only logged. The fragment is still
                // created below.
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setDisplayShowHomeEnabled(false);
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent view, which is why the lint warning is suppressed.
                bar = (LinearLayout) inflater.inflate(R.layout.actionbar_fragment_activity_view, null);

                ImageView imgBack = (ImageView) bar.findViewById(R.id.actionbar_left_cancel_btn);
                imgBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                btnRight = (TextView) this.bar.findViewById(R.id.actionbar_right_menu_btn);
                // Action bar buttons behavior
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setEnabled(true);
                // For the downloaded coupon screen, Done opens the home screen on My Coupons with
                // the coupon type flag false. The back arrow is hidden, so the screen is left
                // through Done.
                if (classname.equals(DownloadedCouponFragment.class.getName())) {
                    btnRight.setText(getString(R.string.done_text));
                    hideActionbarLogo(true);
                    btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putBoolean("INTENT_PARAM_COUPON_TYPE", false);
                            MimelorHomeActivity.fireHomeScreenIntent(MimelorFragmentActivity.this, Constants.MenuType.MY_COUPONS, b);
                        }
                    });
                    imgBack.setVisibility(View.INVISIBLE);
                } else if (classname.equals(SigninFragment.class.getName())) {
                    // The right button is hidden but still given a finish listener.
                    btnRight.setVisibility(View.INVISIBLE);
                    btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    imgBack.setVisibility(View.VISIBLE);
                } else if (classname.equals(SignUpFragment.class.getName())) {
                    btnRight.setText("");
                    hideActionbarLogo(true);
                    btnRight.setVisibility(View.INVISIBLE);
                } else if (classname.equals(RedeemCouponFragment.class.getName())) {
                    btnRight.setText(getString(R.string.redeem_text));
                    hideActionbarLogo(true);
                    imgBack.setVisibility(View.VISIBLE);
                } else if (classname.equals(SignUpTermsAndCondsFragment.class.getName())) {
                    btnRight.setText(getString(R.string.agree_text));
                    btnRight.setVisibility(View.VISIBLE);
                } else if (classname.equals(FollowFragment.class.getName())) {
                    btnRight.setVisibility(View.VISIBLE);
                    btnRight.setText(getString(R.string.done_text));
                    imgBack.setVisibility(View.VISIBLE);
                    hideActionbarLogo(true);
                    TextView tvTittle = (TextView) bar.findViewById(R.id.actionBarTitleTextView);
                    tvTittle.setVisibility(View.GONE);
                } else if (classname.equals(SignUpSuccessFragment.class.getName())) {
                    btnRight.setVisibility(View.VISIBLE);
                    btnRight.setText(getString(R.string.done_text));
                    imgBack.setVisibility(View.VISIBLE);
                    hideActionbarLogo(true);
                    TextView tvTittle = (TextView) bar.findViewById(R.id.actionBarTitleTextView);
                    tvTittle.setVisibility(View.GONE);
                } else if (classname.equals(EventDetailsFragment.class.getName())) {
                    btnRight.setText("");
                    btnRight.setVisibility(View.INVISIBLE);
                } else if (classname.equals(MerchantSelectFragment.class.getName())
                        || classname.equals(CategorySelectFragment.class.getName())
                        || classname.equals(CampaignTypeSelectFragment.class.getName())
                        || classname.equals(LocationFilterSelectFragment.class.getName())
                        || classname.equals(SortFilterSelectFramgent.class.getName())
                        || classname.equals(LevelSelectFragment.class.getName())
                        || classname.equals(CouponHistorySelectFragment.class.getName()) ){

                    // Replaces bar with the select layout. From this point, hideActionbarLogo,
                    // setCustomView and setActionBarLogoVisibility all work on this new layout.
                    bar = (LinearLayout) inflater.inflate(R.layout.actionbar_for_select_fragment_view, null);

                    ImageView imgBack1 = (ImageView) bar.findViewById(R.id.actionbar_left_cancel_btn);
                    imgBack1.setVisibility(View.VISIBLE);
                    imgBack1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });

                    hideActionbarLogo(true);
                    TextView tvSelectTitle = (TextView) bar.findViewById(R.id.actionbar_right_menu_tv_select);

                    // An empty name is replaced by the app name. Because the assignment writes the
                    // static field, the app name stays there for later launches.
                    if(nameFragment.equals("")){
                        nameFragment = getResources().getString(R.string.app_name);
                    }

                    // The title is set the same way for each of the seven select fragments listed
                    // in the branch condition.
                    if (classname.equals(MerchantSelectFragment.class.getName())){
                        tvSelectTitle.setText(nameFragment);
                    }

                    if(classname.equals(CategorySelectFragment.class.getName())){
                        tvSelectTitle.setText(nameFragment);
                    }

                    if(classname.equals(CampaignTypeSelectFragment.class.getName())){
                        tvSelectTitle.setText(nameFragment);
                    }

                    if(classname.equals(SortFilterSelectFramgent.class.getName())){
                        tvSelectTitle.setText(nameFragment);
                    }

                    if(classname.equals(CouponHistorySelectFragment.class.getName())){
                        tvSelectTitle.setText(nameFragment);
                    }

                    if(classname.equals(LocationFilterSelectFragment.class.getName())){
                        tvSelectTitle.setText(nameFragment);
                    }

                    if(classname.equals(LevelSelectFragment.class.getName())){
                        tvSelectTitle.setText(nameFragment);
                    }

                } else if (classname.equals(OfferDetailsFragment.class.getName()) || classname.equals(CouponDetailsFragment.class.getName())) {
                    // GONE removes the button from the layout instead of leaving an invisible gap.
                    btnRight.setVisibility(View.GONE);
                } else if (classname.equals(OffersListingFragment.class.getName())) {
                    hideActionbarLogo(true);
                    btnRight.setText("");
                    btnRight.setVisibility(View.INVISIBLE);
                } else if (classname.equals(MerchantFragment.class.getName())) {
                    // The merchant screen gets the store finder icon, but the icon starts out
                    // hidden.
                    ImageView rightBtnIcon = (ImageView) bar.findViewById(R.id.actionbar_right_menu_icon);
                    rightBtnIcon.setImageResource(R.drawable.store_finder_btn);
                    rightBtnIcon.setVisibility(View.INVISIBLE);
                    btnRight.setText("");
                    btnRight.setVisibility(View.INVISIBLE);
                } else {
                    // Any other fragment gets an empty, hidden right button.
                    btnRight.setText("");
                    btnRight.setVisibility(View.INVISIBLE);
                }

                // The custom view has to be attached before it has a Toolbar parent. Zeroing the
                // insets lets the bar use the full width.
                actionBar.setCustomView(bar);
                Toolbar parent = (Toolbar) bar.getParent();
                parent.setContentInsetsAbsolute(0, 0);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }

            // Instantiate the requested fragment
            Class<Fragment> fragClass;
            try {
                // An unknown class name is logged and leaves the activity on screen with no
                // fragment.
                fragClass = (Class<Fragment>) Class.forName(classname);
                if (fragClass == null) return;
            } catch (Exception e) {
                Utils.printException(e, LOG);
                return;
            }
            Fragment frag;
            try {
                // newInstance needs an accessible no-argument constructor. If construction fails,
                // it is logged and the activity stays empty.
                frag = fragClass.newInstance();
            } catch (InstantiationException e) {
                Utils.printException(e, LOG);
                return;
            } catch (IllegalAccessException e) {
                Utils.printException(e, LOG);
                return;
            }

            // Set the fragment intent into the fragment
            if (bundle != null) {
                // The arguments are all the intent extras plus any deep link token.
                frag.setArguments(bundle);
            }
            // On recreation the fragment manager restores the earlier fragment, so adding the new
            // instance would duplicate it. The new instance is dropped instead.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // This tag is the one onKeyUp uses to look the fragment up.
                ft.add(R.id.main_fragment_container, frag, this.getClass().getSimpleName()).commit();
            }
        } else {
            // Nothing to do now
            finish();
        }
    }

    @Override
    public void onResume() {
        try {
            // Refreshes the action bar background on every resume. A failure is logged so that the
            // resume still completes.
            onChangeLocation();
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                MimelorFragment f = (MimelorFragment) fm.findFragmentByTag(this.getClass().getSimpleName());
                // If the fragment returns false, the key is reported as unhandled and the default
                // back handling is skipped. If the tag is missing or the fragment is not a
                // MimelorFragment, the exception is logged and super handles the key.
                if (!f.onKeyUp(keyCode, event)) {
                    return false;
                }
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    void onChangeLocation() {
        LOG.debug("On Change location");
        // Refresh action bar background
        Utils.updateActionBarBackground(this, getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up/home item closes this activity rather than navigating to a parent screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop tracking are called in pairs, matching the activity's visible lifetime.
        TrackingUtils.trackActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackingUtils.trackActivityStop(this);
    }

    /**
     * Replaces whatever listener onCreate set. It does nothing when no action bar was built, for
     * example when onCreate found no fragment class or failed before reaching the button.
     */
    public void setOnClickRightMenu(View.OnClickListener onClickRightMenu) {
        if (btnRight != null) {
            btnRight.setOnClickListener(onClickRightMenu);
        }
    }

    // Set actionbar logo
    public void setActionBarLogoVisibility(boolean visible) {
        LOG.debug("setActionBarLogo isVisible: " + visible);
        // Passing an empty title means the title view is blank when visible is false.
        setActionBarLogoVisibility(visible, "");
    }

    public void setActionBarLogoVisibility(boolean visible, String title) {
        LOG.debug("isVisibile: " + visible + ", title: " + title);
        // Does nothing until onCreate has inflated the bar.
        if (bar != null) {
            ImageView iv = (ImageView) bar.findViewById(R.id.actionBarTitleImageView);
            TextView tvTitle = (TextView) bar.findViewById(R.id.actionBarTitleTextView);
            if (visible) {
                // Show logo, hide title
                iv.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.INVISIBLE);
            } else {
                // Make invisible and fill in title
                iv.setVisibility(View.INVISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            }
        }
    }

    /**
     * Writes the static title that onCreate uses for the select-style fragments.
     */
    public static void setNameFragment(String nameFragment) {
        MimelorFragmentActivity.nameFragment = nameFragment;
    }

    public static String getNameFragment() {
        return nameFragment;
    }
}
