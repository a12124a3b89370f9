/*
 * Home screen of the app: it fills a ViewPager with an adapter built for one menu type and
 * switches that adapter when menu items are chosen. Left-menu clicks come in through the listener
 * interface, and right-menu clicks come in as local broadcasts; both end in onClickMenu, which
 * calls initializeAdapter. On first load, loadingFinished reads the launch intent to pick the menu
 * type, then may open a detail screen from push-notification, URL-scheme or indoor-link extras.
 * The static mSliding holds the sliding menu of the last instance that built an adapter. Receivers
 * are paired by lifecycle: right-menu between onResume and onPause, location colour between
 * onStart and onStop.
 */
package com.mimelor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.slidingmenu.lib.SlidingMenu;
import com.mimelor.SBeaconHandler;
import com.mimelor.SClientManager;
import com.mimelor.app.fragments.CouponDetailsFragment;
import com.mimelor.app.fragments.EventDetailsFragment;
import com.mimelor.app.fragments.EventListingFragment;
import com.mimelor.app.fragments.LocationFragment;
import com.mimelor.app.fragments.LocationSelectFragment;
import com.mimelor.app.fragments.MerchantFragment;
import com.mimelor.app.fragments.MyAccountFragment;
import com.mimelor.app.fragments.OfferDetailsFragment;
import com.mimelor.app.fragments.OffersListingFragment;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorHomeActivity extends MimelorHomeBaseActivity implements LeftMenuView.OnClickLeftMenuListner {
    /**
     * Replaced each time initializeAdapter rebuilds; its menu type is compared with the requested
     * one to decide whether a rebuild is needed.
     */
    protected SectionsPagerAdapter mAdapter;
    protected ViewPager mViewPager;
    private Logger LOG = LoggerFactory.getLogger("MimelorHomeActivity");

    /**
     * Static, so it outlives this instance; onDestroy clears it only when it still points at this
     * instance's menu, so a newer instance's reference is kept.
     */
    public static SlidingMenu mSliding;
    /**
     * The menu type is attached with a null key argument because loadingFinished reads it back
     * with detachFrom(getIntent(), null); both sides must use the same key. Any extras in argu
     * travel with it and later reach initializeAdapter and the deep-link checks.
     */
    public static void fireHomeScreenIntent(Activity parentActivity , Constants.MenuType menuType,Bundle argu) {
        Intent intent = new Intent(parentActivity, MimelorHomeActivity.class);
        // if there are a similar activities exists on the stack it will clear
        // them All
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        menuType.attachTo(intent, null);
        if (argu != null) {
            intent.putExtras(argu);
        }
        parentActivity.startActivity(intent);
    }
    public MimelorHomeActivity() {
        // The no-argument form is the one the system uses when it launches the activity; it passes
        // the app name as the title resource.
        super( R.string.app_name);
    }

    public MimelorHomeActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * A NONE type is ignored entirely and leaves the menu open. A wrong object type makes the cast
     * throw; this is logged, the variable stays null, no adapter is built, but the menu is still
     * closed below.
     */
    public void onClickMenu(Constants.MenuType type, Object object) {
        LOG.info("On Click Menu");
        if (type != Constants.MenuType.NONE) {
            try {
                if (type == Constants.MenuType.CATEGORIES) {
                    SCategory c = null;
                    try {
                        c = (SCategory) object;
                    } catch (Exception e) {
                         Utils.printException(e, LOG);
                    }
                    if (c != null) {
                        Bundle b = new Bundle(1);
                        b.putInt("CATEGORY_ID", c.getId());
                        // Forced, so choosing a category again rebuilds the pages even when the
                        // menu type is unchanged, picking up the new id.
                        initializeAdapter(type, true, b);

                    }
                } else if (type == Constants.MenuType.LOCATION) {
                    SLocation l = null;
                    try {
                        l = (SLocation) object;
                    } catch (Exception e) {
                         Utils.printException(e, LOG);
                    }
                    if (l != null) {
                        // The chosen location is stored before the adapter is rebuilt, so the new
                        // pages can read it.
                        LocationSelectFragment.setCurrentLocationAndBroadcastIt(this,l.getId());
                        Bundle b = new Bundle(1);
                        b.putInt("LOCATION_ID", l.getId());
                        initializeAdapter(type, true, b);

                    }
                } else if (type == Constants.MenuType.OFFERS) // using search
                {
                    Bundle b = null;
                    // Exact class check: only a String object is taken as search text; anything
                    // else gives a null bundle.
                    if (object != null && object.getClass() == String.class) {
                        String s = (String) object;
                        // An empty string is treated like no search: the pages are still rebuilt
                        // (forced) but with no search-text extra.
                        if (s.length() > 0) {
                            b = new Bundle();
                            b.putString("search-text", s);
                        }
                    }
                    initializeAdapter(type, true, b);
                } else {
                    // Not forced: selecting the type already shown keeps the current pages, except
                    // SCAN_RECEIPT, which initializeAdapter always rebuilds.
                    initializeAdapter(type, false, null);
                }

                // Closes the sliding menu after any non-NONE selection, even when a cast above
                // failed.
                getSlidingMenu().showContent();

            } catch (Exception e) {
                 Utils.printException(e, LOG);
            }
        }
    }

    /**
     * Rebuilds the adapter when none exists, when the type differs, when forced, or when the type
     * is SCAN_RECEIPT; otherwise it keeps the current pages and drops the extras. Example:
     * FEATURED shown, FEATURED requested with forced false gives no rebuild; the same with forced
     * true rebuilds. mViewPager must already be set; any failure is rethrown wrapped in a plain
     * Exception.
     */
    public void initializeAdapter(Constants.MenuType menuType, boolean forced, Bundle extras)
            throws Exception {
        LOG.info("Initialize Adapter");
        try {

            mSliding = getSlidingMenu();
            if (mSliding != null) {
                // For STORE_FINDER, dragging the content no longer opens the menus; every other
                // type allows opening by dragging from the margin.
                if (menuType == Constants.MenuType.STORE_FINDER) {
                    mSliding.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                } else {
                    mSliding.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                }
            }
            if (mAdapter != null) {
                if (mAdapter.getMenuType() != menuType || forced == true) {
                    mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuType, extras);
                    mViewPager.setAdapter(mAdapter);
                } else {
                    if (menuType == Constants.MenuType.SCAN_RECEIPT) {
                        mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuType, extras);
                        mViewPager.setAdapter(mAdapter);
                    }
                }
            } else {
                mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuType, extras);
                mViewPager.setAdapter(mAdapter);
            }
        } catch (Exception e) {
            throw new Exception(e);
        }

    }

    /**
     * With a single mall, the first listed location is made current on every resume. With several
     * malls or an empty or null list, the user's choice is left as is.
     */
    private void initLocation() {
        final boolean isHaveMultipleMalls = Utils.isHaveMultipleMalls(this);
        if (!isHaveMultipleMalls && Utils.getListLocations(this) != null
                && Utils.getListLocations(this).size() > 0) {
            LocationSelectFragment.setCurrentLocation(this, Utils.getListLocations(this).get(0).getId());
        }

    }

    /**
     * Action of the local broadcast that mColorChangeBroadcastReceiver listens for while the
     * activity is started.
     */
    public final static String LOCATION_CHANGE_RECEIVER_INTENT_NAME = "LOCATION_CHANGE_RECEIVER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.info("On Create");
        super.onCreate(savedInstanceState);
        // Stored in a static on Utils before the layout is built, for later Utils calls that read
        // it.
        Utils.DEFAULT_MALL_COLOR = getResources().getColor(R.color.default_mall_color);
        setContentView(R.layout.activity_mimelor_home);
        // Called right after setContentView because it looks up R.id.pager in this layout. The
        // base onCreate, run first through super, has already set up the left menu view that it
        // uses.
        loadingFinished(true);
        // Updating Current Location: the first mall, unless the user has picked one
        if (LocationSelectFragment.getCurrentLocation(this) == null && SClientManager.getInstance().getAllLocations(this).size()>0){
            SLocation location = SClientManager.getInstance().getAllLocations(this).get(0);
            // The first element may be null; in that case no location is set.
            if(location!=null)
            LocationSelectFragment.setCurrentLocation(this,location.getId());
        }

        // init facebook sdk;
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }

    @Override
    protected void loadingFinished(Boolean finished) {
        LOG.debug("Loading Finished . . . . . .yes ");
        try {
            mViewPager = (ViewPager) findViewById(R.id.pager);

            Constants.MenuType menuType = Constants.MenuType.detachFrom(getIntent(), null);

            if (menuType == Constants.MenuType.NONE) {
                menuType = Constants.MenuType.FEATURED;
            }
            if (getIntent() != null && getIntent().getExtras() != null) {
                initializeAdapter(menuType, true, getIntent().getExtras());

            } else {
                initializeAdapter(menuType, true, null);
            }
            // Registered here rather than in onCreate because mLeftMenuView is set by the base
            // onCreate.
            mLeftMenuView.setMenuClickListner(this);

            // handle deep links from push notifications
            if (getIntent() != null && getIntent().getExtras() != null) {
                String notiType = getIntent().getExtras().getString("PUSH_NOTIFICATION_TYPE");
                String notiIdStr = getIntent().getExtras().getString("PUSH_NOTIFICATION_ID");
                Integer notiId = null;
                // A missing or non-numeric id makes parseInt throw. The exception is logged, and
                // the id stays null, which skips the push branch. For example, "12" gives 12 and a
                // missing value gives null.
                try {
                    notiId = Integer.parseInt(notiIdStr);
                } catch (Exception e) {
                     Utils.printException(e, LOG);
                }
                
                // url scheeme deep link params
                String urlScheemType = getIntent().getExtras().getString("INTENT_PARAM_URL_SCHEEM_TYPE");
                String urlScheemIdStr = getIntent().getExtras().getString("INTENT_PARAM_URL_SCHEEM_ID");
                Integer urlScheemId = null;
                
                // indoor links url
                String indoorMessageLinkType = getIntent().getExtras().getString("NOTIFICATION_LINK_TYPE");
                
                try {
                    urlScheemId = Integer.parseInt(urlScheemIdStr);
                } catch (Exception e) {
                     Utils.printException(e, LOG);
                }
                if (notiId != null && notiType != null) {
                    // Each branch opens a screen only if the client manager finds the object; an
                    // unknown id opens nothing.
                    if (notiType.equals("PUSH_NOTIFICATION_TYPE_EC")
                            && SClientManager.getInstance().getEventCampaignById(this, notiId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("EVENT_ID", notiId);
                        // The alert-tracking flag is set only for screens opened from a push
                        // notification, never for URL-scheme links.
                        bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
                        LOG.debug("notiType = PUSH_NOTIFICATION_TYPE_EC");
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                EventDetailsFragment.class, bundle);
                    } else if (notiType.equals("PUSH_NOTIFICATION_TYPE_C")
                            && SClientManager.getInstance().getCampaignById(MimelorHomeActivity.this, notiId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("CAMPAIGN_ID", notiId);
                        bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                OfferDetailsFragment.class, bundle);
                    } else if (notiType.equals("INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON")
                            && SClientManager.getInstance().getCouponById(MimelorHomeActivity.this, notiId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("COUPON_ID", notiId);
                        bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                CouponDetailsFragment.class, bundle);
                    }
                }
                else if(urlScheemType!=null && urlScheemId!=null)
                {
                    if (urlScheemType.equals("EventID")
                            && SClientManager.getInstance().getEventCampaignById(this, urlScheemId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("EVENT_ID", urlScheemId);
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                EventDetailsFragment.class, bundle);
                    } else if (urlScheemType.equals("CampaignID")
                            && SClientManager.getInstance().getCampaignById(MimelorHomeActivity.this, urlScheemId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("CAMPAIGN_ID", urlScheemId);
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                OfferDetailsFragment.class, bundle);
                    } else if (urlScheemType.equals("MerchantID")
                            && SClientManager.getInstance().getMerchantById(MimelorHomeActivity.this, urlScheemId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("MERCHANT_ID", urlScheemId);
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                MerchantFragment.class, bundle);
                    } else if (urlScheemType.equals("LocationID")
                            && SClientManager.getInstance().getLocationById(MimelorHomeActivity.this, urlScheemId) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("LOCATION_ID", urlScheemId);
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                LocationFragment.class, bundle);
                    }
                    
                }
                else if(indoorMessageLinkType!=null)
                {
                    if(indoorMessageLinkType.equals("OFFERS"))
                    {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("IS_SHOW_OFFERS", true);
                            MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                    OffersListingFragment.class, bundle);
                    }
                    else if(indoorMessageLinkType.equals("EVENTS"))
                    {
                        // The event list is opened with no arguments.
                        Bundle bundle = null;
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                EventListingFragment.class, bundle);
                    }
                    else if(indoorMessageLinkType.equals("REWARDS"))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_SHOW_REWARD", true);
                        MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                OffersListingFragment.class, bundle);
                    }
                    else if(indoorMessageLinkType.equals("MEMBER_PROFILE"))
                    {
                        // When the user is not signed in, the link is dropped silently.
                        if(SClientManager.getInstance().isSignedIn(MimelorHomeActivity.this))
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("IS_SHOW_MY_ACCOUNT", true);
                            MimelorFragmentActivity.fireFragmentIntent(MimelorHomeActivity.this,
                                    MyAccountFragment.class, bundle);
                        }
                    }
                    else if(indoorMessageLinkType.equals("FEATURED"))
                    {
                        Bundle bundle = new Bundle();
                        SCampaign c = SClientManager.getInstance().getFeaturedCampaign(this,
                                LocationSelectFragment.getCurrentLocationId(this));
                        // With no featured campaign the bundle stays empty, but the offer detail
                        // screen is still opened without a campaign id.
                        if (c != null) {
                            bundle.putInt("CAMPAIGN_ID", c.getId());
                            bundle.putBoolean("IS_FEATURE_CAMPAIGN", true);
                            // The campaign's type selects whether the detail screen is shown as a
                            // reward or as an offer.
                            if (c.getType() == SCampaign.Type.REWARD) {
                                bundle.putBoolean("IS_SHOW_REWARD", true);
                            } else {
                                bundle.putBoolean("IS_SHOW_OFFERS", true);
                            }
                        }
                        MimelorFragmentActivity.fireFragmentIntent(this, OfferDetailsFragment.class, bundle);
                    }
                }
            }

            // Runs after routing, whether or not a link was opened; it is skipped if anything
            // above throws. Its result comes back through onActivityResult.
            Utils.showLanguageSettingsIfFirstLunch(this);

        } catch (Exception e) {
             Utils.printException(e, LOG);
        }
    }

    @Override
    public void onResume() {
        LOG.info("On resume");
        try {
            // Listens only while resumed; unregistered in onPause, so right-menu clicks are
            // handled only while the screen is in the foreground.
            IntentFilter intentFilter = new IntentFilter("OnClickRightMenuListner");
            LocalBroadcastManager.getInstance(MimelorHomeActivity.this).registerReceiver(mOnClickRightMenu,
                    intentFilter);

            initLocation();
            // Recolours the action bar after initLocation, so a location forced there is reflected
            // at once.
            onChangeLocation();

        } catch (Exception e) {
             Utils.printException(e, LOG);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        LOG.info("On Pause");
        LocalBroadcastManager.getInstance(MimelorHomeActivity.this).unregisterReceiver(mOnClickRightMenu);
        super.onPause();
    }

    @Override
    public void onClickLeftMenu(Constants.MenuType type, Object object) {
        // Clears the other menu's highlight so only one side shows a selection.
        if (mRightMenuView != null) {
            mRightMenuView.clearSelection();
        }
        onClickMenu(type, object);
    }

    private BroadcastReceiver mOnClickRightMenu = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mLeftMenuView != null) {
                    mLeftMenuView.clearSelection();
                }
                // Reads the type with the "RM" key argument. Passing null as the object means
                // CATEGORIES and LOCATION from here build nothing and only close the menu, while
                // OFFERS rebuilds without search text.
                Constants.MenuType type = Constants.MenuType.detachFrom(intent, "RM");
                Log.d("HomeActivity", "onclick right menu with type: " + type);
                if (type != Constants.MenuType.NONE) {
                    onClickMenu(type, null);
                } else {
                    // A NONE type toggles the sliding menu instead of switching pages.
                    toggle();
                }
            } catch (Exception e) {
                 Utils.printException(e, LOG);
            }

        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.info("Color change broardcast on receive");
            // Any location-change broadcast only recolours the action bar; it does not rebuild the
            // pages.
            onChangeLocation();

        }
    };

    /**
     * Failures while recolouring are logged, not thrown, so the callers in onResume and the
     * receiver carry on.
     */
    void onChangeLocation() {
        LOG.info("On Change Location");
        try {
            Utils.updateActionBarBackground(this, getSupportActionBar());
        } catch (Exception e) {
             Utils.printException(e, LOG);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so colour updates also arrive while the screen is
        // visible but paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mColorChangeBroadcastReceiver,
                new IntentFilter(MimelorHomeActivity.LOCATION_CHANGE_RECEIVER_INTENT_NAME));
        TrackingUtils.trackActivityStart(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Chains first-launch flows: after the language screen returns OK, the sign-in prompt
        // follows.
        if (resultCode == Activity.RESULT_OK && requestCode == LanguageSettingsActivity.SHOW_LANGUAGE_SETTINGS) {
            Utils.showSignInIfFirstLunch(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mColorChangeBroadcastReceiver);
        TrackingUtils.trackActivityStop(this);
    }

    @Override
    protected void loadingStarted() {

    }

    @Override
    public File getCacheDir() {
        // Returns the application's cache directory through the application context rather than
        // this activity's own lookup.
        return getApplicationContext().getCacheDir();
    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy");
        // Runs on every destroy, including rotation, and schedules the beacon service to restart.
        SBeaconHandler.scheduleReStartBeaconService(this);
        // The identity check stops an older instance from clearing the static reference that a
        // newer instance has already set.
        if (mSliding != null && mSliding == getSlidingMenu()) {
            mSliding = null;
        }
        super.onDestroy();
    }
}
