/*
 * Shows one coupon and its campaign. The coupon is read from the COUPON_ID argument, and the
 * hosting activity is finished when the coupon or its campaign cannot be found. When the client
 * has usable coordinates, distances to every location are worked out in the background; loadView
 * then waits briefly and fills the screen on the UI thread through loadCampaign. That fill covers
 * images, the reward or offer panel, the merchant, the nearest outlets, terms, dates and the
 * button state set by the coupon's status. Clicks lead to redeeming, sharing, following or the
 * terms and outlet screens. Actions that need an account start sign-in for a result, and
 * onActivityResult replays them once the user is signed in.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.app.adapter.ImagesFragmentAdapter;
import com.mimelor.app.asynctasks.TrackingTask;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One listener serves every button. onClick tells the source apart by comparing identity with the
 * stored view fields, so each field must hold the exact view that had this listener set.
 */
public class CouponDetailsFragment extends MimelorFragment implements
        View.OnClickListener {

    protected TextView mValueTextView;
    protected TextView mDiscountTextView;
    protected TextView mYouPayTextView;
    protected TextView mDateTextView;
    /**
     * A TextViewPlus holding the date text of the reward panel; updateUI and
     * showCampaignSubTypeInfo keep it in step with mDateTextView.
     */
    protected TextViewPlus mDateRewardTextView;

    /**
     * mCampaign and mCoupon are set together by loadContentInBackground and then read by
     * loadCampaign, onClick, follow and the share callbacks. They stay null until a load finds
     * both records.
     */
    protected SCampaign mCampaign;
    protected SCoupon mCoupon;
    protected Button mCouponBtn;
    protected Button mRewardRedeem;

    protected TextViewPlus mYouPayLabel;
    protected TextViewPlus mRewardPriceTextView;

    protected TextView mTitleTextView;
    protected TextView mCampaignDistanceTextView;

    protected Button mGeneralTandCBtn;
    protected TextView mCampaignTandCTextView;

    protected ViewGroup mMainView;

    protected ImageButton mShareBtn;
    protected ImageButton mFacebookBtn;
    protected ImageButton mFollowBtn;

    protected RelativeLayout llOfferDetailGetNow;
    protected RelativeLayout llRewardDetailGetNow;

    protected ViewGroup mDetaisContainer;
    protected ViewGroup mRetailerDescriptionContainer;
    protected ViewGroup mRetailerContainer;
    protected ViewGroup mOutletsContainer;
    protected TextView mSeeAllOutletTextView;

    /**
     * A new adapter is built on each loadCampaign run that has at least one campaign image, sized
     * to screen width by 200dp.
     */
    protected ImagesFragmentAdapter mImagesFragmentAdapter;
    protected CirclePageIndicator mCouponImageIndicator;
    protected ViewPager mCouponImagePager;

    protected ImageView mImageReward;

    /**
     * Distance from the client's stored coordinates to each location, keyed by location id. It
     * stays null when the coordinates are missing, 0 or -1. A null map makes
     * computeOutletsDistance return null, which turns off outlet sorting and the distance label.
     */
    protected SparseArray<Float> mLocationsDistances;

    private ImageView imgMagnifyingIcon;

    protected FrameLayout mOfferImagesLayout;
    protected LinearLayout llOfferDiscountLayout;

    private Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Request codes for the sign-in screen, matched in onActivityResult to replay the action that
     * needed an account. FACEBOOK_BTN_REQUEST_CODE works out to 4100 and SHARE_BTN_REQUEST_CODE to
     * 4200, so all four codes differ.
     */
    static final int MY_COUPON_BTN_REQUEST_CODE = 3000;
    static final int FOLLOW_BTN_REQUEST_CODE = 4000;
    static final int FACEBOOK_BTN_REQUEST_CODE = 4000 + 100;
    static final int SHARE_BTN_REQUEST_CODE = FACEBOOK_BTN_REQUEST_CODE + 100;

    /**
     * The base fragment is given the offer_details layout to inflate.
     */
    public CouponDetailsFragment() {
        super(R.layout.offer_details);
    }

    @Override
    protected void onChangeLocation() {
        // Tints the three social buttons with the current mall color before the base class handles
        // the location change.
        int mallColor = Utils.getMallColor();
        // This can run before initializeView has looked the buttons up. The check on mShareBtn
        // alone assumes the three buttons are always found together.
        if (mShareBtn == null) {
            mShareBtn = (ImageButton) getView().findViewById(
                    R.id.shareButton);
            mFacebookBtn = (ImageButton) getView().findViewById(
                    R.id.facebookButton);
            mFollowBtn = (ImageButton) getView().findViewById(
                    R.id.followButton);
        }

        mShareBtn.setBackgroundColor(mallColor);
        mFacebookBtn.setBackgroundColor(mallColor);
        mFollowBtn.setBackgroundColor(mallColor);

        // The base handler is called after tinting, so the new color is already applied when it
        // runs.
        super.onChangeLocation();
    }

    /**
     * Looks up every view once, hides the action buttons and the price and date texts, and starts
     * with the content hidden behind the loading view. loadCampaign later decides what becomes
     * visible.
     */
    @Override
    protected void initializeView() {
        // A failure to color the root view is only logged, so the rest of the setup still runs.
        try {
            getView().getRootView()
                    .setBackgroundColor(
                            getResources().getColor(
                                    R.color.tring313_listing_bg));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        // The scroll content stays invisible until loadCampaign calls setContentHidden(false). The
        // loading view stays until loadView's UI-thread runnable calls hideLoadingView.
        setContentHidden(true);
        hideInsideLoadingView();
        hideLoadingView();
        showLoadingView();

        mMainView = (ViewGroup) getView().findViewById(
                R.id.scrOfferMainLayout);
        mTitleTextView = (TextView) getView().findViewById(
                R.id.tvOfferTitle);

        llOfferDetailGetNow = (RelativeLayout) getView().findViewById(
                R.id.rlOfferDetailGetNow);
        llRewardDetailGetNow = (RelativeLayout) getView().findViewById(
                R.id.rlRewardDetailGetNow);

        mImageReward = (ImageView) getView().findViewById(
                R.id.image_view_rewards);
        // Both action buttons and the reward badge start hidden. loadCampaign shows either the
        // reward pair or the offer pair, depending on the campaign type.
        mImageReward.setVisibility(View.INVISIBLE);
        mCouponBtn = (Button) getView().findViewById(R.id.btnOfferBuyNow);
        mCouponBtn.setVisibility(View.GONE);
        mRewardRedeem = (Button) getView()
                .findViewById(R.id.btnRewardGetNow);
        mRewardRedeem.setVisibility(View.GONE);

        mRewardPriceTextView = (TextViewPlus) getView().findViewById(
                R.id.tvRewardValue);
        // Adding the paint flag draws the reward's original price crossed out, whatever text is
        // set into the view later.
        mRewardPriceTextView.setPaintFlags(mRewardPriceTextView
                .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mDateRewardTextView = (TextViewPlus) getView().findViewById(
                R.id.tvRewardDate);

        mValueTextView = (TextView) getView().findViewById(
                R.id.tvOfferValue);
        // The offer's original value gets the same crossed-out paint flag.
        mValueTextView.setPaintFlags(mValueTextView.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);
        // Of the texts hidden here, loadCampaign later shows mCampaignDistanceTextView when the
        // nearest outlet has a distance, and updateUI shows mYouPayLabel and mDateTextView.
        mValueTextView.setVisibility(View.GONE);

        mDiscountTextView = (TextView) getView().findViewById(
                R.id.tvOfferDiscount);
        mDiscountTextView.setVisibility(View.GONE);
        mCampaignDistanceTextView = (TextView) getView().findViewById(
                R.id.tvOfferDistance);
        mCampaignDistanceTextView.setVisibility(View.GONE);

        mYouPayLabel = (TextViewPlus) getView().findViewById(
                R.id.txpOfferYouPayLabel);
        mYouPayLabel.setVisibility(View.GONE);

        mYouPayTextView = (TextView) getView().findViewById(
                R.id.tvOfferYouPay);
        mYouPayTextView.setVisibility(View.GONE);
        mDateTextView = (TextView) getView().findViewById(
                R.id.tvOfferDate);
        mDateTextView.setVisibility(View.GONE);

        mDetaisContainer = (ViewGroup) getView().findViewById(
                R.id.rlOfferDetailLayout);

        mRetailerDescriptionContainer = (ViewGroup) getView()
                .findViewById(R.id.rlOfferRetailerDetailLayout);
        mRetailerContainer = (ViewGroup) getView().findViewById(
                R.id.llOfferRetailerLayout);

        mOutletsContainer = (ViewGroup) getView().findViewById(
                R.id.llOfferOutletsLayout);

        mGeneralTandCBtn = (Button) getView().findViewById(
                R.id.btnOfferTandC);
        // The terms button text comes from Utils; a click opens the universal terms page in
        // onClick.
        mGeneralTandCBtn.setText(Utils.getCouponTermText(getActivity()));
        mGeneralTandCBtn.setOnClickListener(this);
        mCampaignTandCTextView = (TextView) getView().findViewById(
                R.id.tvOfferCampgainTandC);
        mSeeAllOutletTextView = (TextView) getView().findViewById(
                R.id.tvOfferOutletsSeeAll);

        mSeeAllOutletTextView.setOnClickListener(this);

        imgMagnifyingIcon = (ImageView) getView().findViewById(
                R.id.imgOfferDetailsMagnifying);

        mOfferImagesLayout = (FrameLayout) getView().findViewById(
                R.id.flOfferImageLayout);

        // The social buttons are looked up again here, replacing any found earlier by
        // onChangeLocation, and their click listeners are registered.
        mShareBtn = (ImageButton) getView().findViewById(
                R.id.shareButton);
        mShareBtn.setOnClickListener(this);
        mFacebookBtn = (ImageButton) getView().findViewById(
                R.id.facebookButton);
        mFacebookBtn.setOnClickListener(this);
        mFollowBtn = (ImageButton) getView().findViewById(
                R.id.followButton);
        mFollowBtn.setOnClickListener(this);

        // If this lookup throws, the pager fields can stay null, and loadCampaign uses
        // mCouponImagePager whenever the campaign has images.
        try {
            Utils.getScreenSize(getActivity());
            mCouponImagePager = (ViewPager) getView().findViewById(
                    R.id.pagOfferImage);
            mCouponImageIndicator = (CirclePageIndicator) getView()
                    .findViewById(R.id.indOfferImage);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

    }

    /**
     * Maps the flag to VISIBLE or INVISIBLE on mMainView through setVisiblity.
     */
    @Override
    protected void setViewVisible(boolean visible) {
        if (visible) {
            setVisiblity(View.VISIBLE);
        } else {
            setVisiblity(View.INVISIBLE);
        }
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    /**
     * Resolves the coupon from the COUPON_ID argument, then its campaign through the coupon's
     * campaign id. If either lookup returns null, the hosting activity is finished and mCoupon and
     * mCampaign keep their previous values.
     */
    @Override
    protected void loadContentInBackground() {
        int couponId = -1;
        SCoupon coupon = null;
        SCampaign camp = null;

        if (getArguments() != null
                && getArguments().containsKey("COUPON_ID")) {
            Integer id = getArguments().getInt("COUPON_ID");
            if (id != null) {
                couponId = id;
                coupon = getClientDataManager().getCouponById(getActivity(),
                        couponId);
            }
        }

        if (coupon == null) {
            getActivity().finish();
        } else {
            camp = getClientDataManager().getCampaignById(getActivity(),
                    coupon.getCampaignId());

            if (camp == null) {
                getActivity().finish();
            } else {
                mCoupon = coupon;
                mCampaign = camp;

                Double lat = getClientDataManager().getLatitude();
                Double lng = getClientDataManager().getLongitude();

                // Coordinates count as unknown when null, 0 or -1. In that case
                // mLocationsDistances is not rebuilt, and outlets get no distances.
                if (lat != null && lng != null && lat != 0 && lng != 0
                        && lat != -1 && lng != -1) {
                    mLocationsDistances = new SparseArray<Float>();
                    ArrayList<SLocation> locations = getClientDataManager()
                            .getAllLocations(getActivity());
                    // A location whose coordinates throw, or whose distance comes back null, is
                    // left out of the map, so outlets at that location get no distance and sort
                    // after those that have one.
                    for (SLocation l : locations) {
                        try {
                            Float dist = Utils.distance(lat, lng, l
                                    .getCoordinates().getLatitude(), l
                                    .getCoordinates().getLongitude());

                            if (dist != null) {
                                mLocationsDistances.put(l.getId(), dist);
                            }
                        } catch (Exception ex) {
                            Utils.printException(ex, LOG);
                        }
                    }
                }

            }
        }

    }

    /**
     * Toggles the scroll content that sits under the main layout. A missing view or container
     * throws and is only logged.
     */
    private void setContentHidden(boolean hidden) {
        LOG.info("SetContentHidden");
        try {
            if (hidden) {
                this.getView()
                        .findViewById(R.id.llScrollViewLinearLayout)
                        .setVisibility(View.INVISIBLE);
            } else {
                this.getView()
                        .findViewById(R.id.llScrollViewLinearLayout)
                        .setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Maps each outlet id to the distance of its location. Returns null when there are no location
     * distances or no outlets. Outlets with no location id, or with an unmapped location, are left
     * out. A distance of exactly 0 is stored as -1: an outlet at a location with distance 0.0 gets
     * -1, which sorts ahead of every positive distance and is kept out of the distance label.
     */
    private SparseArray<Float> computeOutletsDistance(
            ArrayList<SOutlet> outlets) {

        SparseArray<Float> oDist = null;

        if (mLocationsDistances != null && outlets != null) {
            oDist = new SparseArray<Float>();

            for (SOutlet o : outlets) {
                Integer locId = o.getLocationId();
                if (locId != null) {
                    Float d = mLocationsDistances.get(locId);
                    if (d != null) {
                        oDist.put(o.getId(), d.floatValue()==0.0f?-1f:d);
                    }
                }
            }
        }

        return oDist;
    }

    /**
     * Registers the redeem listeners here, once the data is loaded. A worker thread then sleeps
     * 600 ms and posts loadCampaign and hideLoadingView to the UI thread. The post is needed
     * because loadCampaign changes views.
     */
    @Override
    protected void loadView() {
        mCouponBtn.setOnClickListener(this);
        mRewardRedeem.setOnClickListener(this);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Give the screen some time to render first
                    Thread.sleep(600);
                    // loadCampaign receives the fields filled by loadContentInBackground; null
                    // fields make it hide the whole fragment view.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadCampaign(mCoupon, mCampaign);
                            hideLoadingView();
                        }
                    });
                } catch (InterruptedException e) {
                    Utils.printException(e, LOG);
                } catch (Exception ex) {
                    Utils.printException(ex, LOG);
                }

            }
        }).start();
    }

    /**
     * This fragment never asks for a content refresh after the first load, so
     * updateContentInBackground and refreshView do nothing.
     */
    @Override
    protected boolean shouldUpdateContent() {
        return false;
    }

    @Override
    protected boolean updateContentInBackground() {
        return false;
    }

    @Override
    protected void refreshView() {
    }

    /**
     * Does nothing when the user is already signed in. The sign-in screen is started without a
     * result, so no action is replayed after sign-in, unlike requestLoginForResult.
     */
    private void requestLogin(Bundle b, boolean showCloseAfter) {
        if (getClientDataManager().isSignedIn(getActivity()) == false) {

            if (b == null) {
                b = new Bundle();
            }

            b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);

            MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                    SigninFragment.class, b);
        }
    }

    /**
     * Opens the redeem screen with both the campaign id and the coupon id. If the user is not
     * signed in, it opens sign-in instead, which closes when done.
     */
    private void callbackRedeemeNow() {
        if (getClientDataManager().isSignedIn(getActivity()) == false) {
            requestLogin(null, true);
        } else if (mCoupon != null && mCampaign != null) {
            Bundle b = new Bundle();
            b.putInt("CAMPAIGN_ID", mCampaign.getId());
            b.putInt("COUPON_ID", mCoupon.getId());

            MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                    RedeemCouponFragment.class, b);
        }
    }

    @Override
    public void onClick(View v) {

        // Both redeem buttons act only for a coupon whose status is NEW. For any other status, or
        // when the subtype or status is null, the click is ignored.
        if (v == mCouponBtn || v == mRewardRedeem) {
            if (mCampaign == null || mCoupon == null)
                return;
            SCoupon.CouponStatus couponStatus = mCoupon.getStatus();
            SCampaign.SubType type = mCampaign.getSubType();
            
            if (type==null || couponStatus == null)
            {
                LOG.debug("Something is wrong transactionType or coupon status is null");
                return;
            }

            if (couponStatus == SCoupon.CouponStatus.NEW) {
                callbackRedeemeNow();
            }
        } else if (v == mShareBtn) {
            // Sharing needs an account. Passing SHARE_BTN_REQUEST_CODE lets onActivityResult click
            // the share button again after a successful sign-in.
            if (!getClientDataManager().isSignedIn(getActivity())) {
                requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
            } else {
                showShareOptions();
            }

        } else if (v == mFacebookBtn) {
            // The Facebook path goes on only when the connectivity utility returns true. Only
            // after that check is sign-in required.
            if (Utils
                    .showInternetConnectionErrorIfnoInternet(getActivity())) {
                if (!getClientDataManager().isSignedIn(getActivity())) {
                    requestLoginForResult(null, true,
                            FACEBOOK_BTN_REQUEST_CODE);
                } else {
                    shareByFacebook();
                }
            }

        } else if (v == mFollowBtn) {
            follow();
        } else if (v == mGeneralTandCBtn) {
            // The terms page opens in WebviewFragment, with its address passed under the "weburl"
            // key.
            Bundle argu = new Bundle();
            argu.putString("weburl", Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(this.getActivity()));
            MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                    WebviewFragment.class, argu);
        } else if (v == mSeeAllOutletTextView) {
            LOG.debug("see all outlets");

            // Opens the store directory filtered to this campaign's outlets.
            Bundle argu = new Bundle();
            argu.putInt("CAMPAIGN_ID", mCampaign.getId());

            MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                    StoreDirectoryFragment.class, argu);

        }
    }

    /**
     * Applies the visibility to mMainView alone; the fragment's root view is not changed.
     */
    public void setVisiblity(int v) {
        mMainView.setVisibility(v);
    }

    /**
     * Fills every part of the screen from the loaded records and must run on the UI thread. A
     * later part depends on an earlier one: outlets are sorted before the first one supplies the
     * distance label, and showCampaignSubTypeInfo runs before updateUI so the status texts can
     * overwrite the date texts.
     */
    private void loadCampaign(SCoupon coupon, SCampaign campaign) {

        // With no data, the whole fragment view is made invisible rather than left under the
        // loading state.
        if (campaign == null || coupon == null) {
            if (this.getView() != null) {
                this.getView().setVisibility(View.INVISIBLE);
            }
        } else {
            setContentHidden(false);

            mCampaign = campaign;
            mCoupon = coupon;

            SCoupon.CouponStatus couponStatus = mCoupon.getStatus();
            SCampaign.SubType transactionType = campaign.getSubType();

            // Returning here leaves the content visible but skips images, title, outlets, button
            // state and tracking.
            if (transactionType == null || couponStatus == null) {
                LOG.debug("Something is wrong transactionType or coupon status is null");
                return;
            }

            // Each image page is the full screen width by 200dp. The page indicator appears only
            // with two or more images; with exactly one, it keeps its layout visibility.
            if (campaign.getImages().length > 0) {
                Point p = Utils.getScreenSize(getActivity());

                int couponImageWidth = p.x;
                int couponImageHeight = Utils.convertDpToPixel(200, getActivity());

                mImagesFragmentAdapter = new ImagesFragmentAdapter(
                        getChildFragmentManager(), campaign.getImages(),
                        false, couponImageWidth, couponImageHeight);
                mCouponImagePager.setAdapter(mImagesFragmentAdapter);

                if (campaign.getImages().length > 1) {
                    mCouponImageIndicator.setVisibility(View.VISIBLE);
                    mCouponImageIndicator.setViewPager(mCouponImagePager);
                    mCouponImageIndicator.setMaxIndicatorNumber(campaign
                            .getImages().length);
                }

            }

            // Reward campaigns show the reward badge and reward button and hide the offer button
            // panel; other types do the reverse.
            if (campaign.getType() == SCampaign.Type.REWARD) {
                mImageReward.setVisibility(View.VISIBLE);
                llRewardDetailGetNow.setVisibility(View.VISIBLE);
                mRewardRedeem.setVisibility(View.VISIBLE);
                mRewardPriceTextView.setVisibility(View.VISIBLE);

                llOfferDetailGetNow.setVisibility(View.GONE);
                mCouponBtn.setVisibility(View.GONE);

                // The retail value is cast to int, so its fraction is dropped before grouping. For
                // example, 150000.0 becomes "150000", which gives "150,000 đ" for vi_VN and
                // "150,000" for any other language.
                String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT
                        .getValue(getActivity(), "%2f");
                String value = "";
                String language = SLocale.getLanguage(getActivity());
                if (language.equals("vi_VN")) {
                    value = splitByLengthPrice(String.valueOf((int)campaign.getRetailValue()));
                } else {
                    value = splitByLengthPriceForEnglish(String.valueOf((int)campaign.getRetailValue()));
                }
                SpannableString valueText = new SpannableString(value);
                valueText
                        .setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);
                // strike through value
                mRewardPriceTextView.setText(valueText);

                // Point balances are added across every wallet: wallets holding 120 and 30 give
                // 150. A null or empty wallet list gives 0.
                ArrayList<SUser.Wallet> wallets = getClientDataManager().getUserWallets(getActivity());
                double pointAvalible = 0;

                if (wallets != null && wallets.size() > 0) {
                    for (int i = 0; i < wallets.size(); i++) {
                        pointAvalible += wallets.get(i).getBalance();
                    }
                }

                String strMoney = Utils.convertDoubleValueToString(pointAvalible, "",
                        pressionFormat);
                if (language.equals("vi_VN")) {
                    strMoney = splitByLengthPrice(strMoney);
                } else {
                    strMoney = splitByLengthPriceForEnglish(strMoney);
                }

            } else {
                mImageReward.setVisibility(View.INVISIBLE);
                llOfferDetailGetNow.setVisibility(View.VISIBLE);
                mCouponBtn.setVisibility(View.VISIBLE);

                llRewardDetailGetNow.setVisibility(View.GONE);
                mRewardRedeem.setVisibility(View.GONE);
            }

            mTitleTextView.setText(campaign.getName());

            // The campaign description goes into a DetailView appended to the details container
            // under a "DETAILS" heading.
            MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(
                    getActivity(), "DETAILS", campaign.getDescription(),
                    7);
            mDetaisContainer.addView(dView);

            final SMerchant merchant = getClientDataManager().getMerchantById(
                    getActivity(), campaign.getMerchantId());

            // The retailer section appears only when the campaign's merchant is found. The
            // description view is added only when the name or the description is non-null.
            if (merchant != null) {
                mRetailerContainer.setVisibility(View.VISIBLE);

                if (merchant.getName() != null
                        || merchant.getDescription() != null) {

                    setTitle(merchant.getName());

                    // update action bar name
                    if (getActivity() != null
                            && ((AppCompatActivity) getActivity())
                            .getSupportActionBar() != null) {
                        setTitle(merchant.getName());
                    }

                    MimelorViewFactory.MerchantDetailView rdView = new MimelorViewFactory.MerchantDetailView(
                            getActivity(), merchant.getName(),
                            merchant.getDescription(), 3);
                    mRetailerDescriptionContainer.addView(rdView);

                    // "Read more" opens MerchantFragment for this merchant; the listener keeps the
                    // final merchant reference.
                    rdView.mReadMoreBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LOG.info("Read more layout onclick");
                            Bundle b = new Bundle(1);
                            b.putInt("MERCHANT_ID", merchant.getId());
                            MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                                    MerchantFragment.class, b);
                        }
                    });
                }

            } else {
                mRetailerContainer.setVisibility(View.GONE);
            }

            // Set up the outlet/locations
            ArrayList<SOutlet> allCampaignOutlets = getClientDataManager()
                    .getOutletsBy(getActivity(), campaign.getId());
            // Null distances skip sorting, and the outlets keep the order returned by
            // getOutletsBy.
            final SparseArray<Float> outletsDistance = computeOutletsDistance(allCampaignOutlets);

            if (outletsDistance != null) {
                // Let's sort the outlets
                try {
                    // Nearest first. Outlets missing from the distance map sort after those
                    // with a distance. If the sort itself throws, the outlets keep their stored
                    // order.
                    Collections.sort(allCampaignOutlets, new Comparator<SOutlet>() {

                        @Override
                        public int compare(SOutlet lhs, SOutlet rhs) {
                            int i1 = 0;
                            try {
                                Float d1 = outletsDistance.get(lhs.getId());
                                Float d2 = outletsDistance.get(rhs.getId());
                                if (d1 == null || d2 == null) {
                                    return d1 == null ? (d2 == null ? 0 : 1) : -1;
                                }
                                // Float.compareTo sorts in ascending order, so a -1 marker for a
                                // zero distance comes before all real distances. The catch above
                                // turns any failure inside the comparison into a tie.
                                i1 = d1.compareTo(d2);
                            } catch (Exception ex) {

                            }
                            return i1;
                        }
                    });

                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
            // The container is emptied first, so each run lists only the current outlets.
            mOutletsContainer.removeAllViews();

            if (allCampaignOutlets != null) {
                // Need to show only top three
                for (int i = 0; i < allCampaignOutlets.size(); i++) {
                    SOutlet o = allCampaignOutlets.get(i);
                    Float dist = null;
                    if (outletsDistance != null) {
                        dist = outletsDistance.get(o.getId());
                    }
                    MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(
                            getActivity(), o, dist);
                    mOutletsContainer.addView(oView);

                    if (i >= 2) {
                        break;
                    }

                }

                // With more than three outlets, the "see all" text appears with the count in place
                // of the **-** placeholder: five outlets put "5" there. The string is then parsed
                // as HTML.
                if (allCampaignOutlets.size() > 3) {
                    // We need to be able to show see all
                    mSeeAllOutletTextView.setVisibility(View.VISIBLE);

                    String htmlStr = getResources().getString(
                            R.string.see_all_outlets);
                    htmlStr = htmlStr.replace("**-**",
                            Integer.toString(allCampaignOutlets.size()));

                    // Use click listener for this textview
                    mSeeAllOutletTextView.setText(Html.fromHtml(htmlStr),
                            TextView.BufferType.SPANNABLE);
                } else {
                    mSeeAllOutletTextView.setVisibility(View.GONE);
                }
            }

            // The distance label uses the first outlet, which is the nearest after sorting. Values
            // of -1 (an original 0) and 0 hide the label, as does a missing distance.
            CharSequence distanceStr = null;

            if (outletsDistance != null && allCampaignOutlets != null
                    && allCampaignOutlets.size() > 0) {
                SOutlet o = allCampaignOutlets.get(0);
                Float d = outletsDistance.get(o.getId());
                if (d != null && d.floatValue()!=-1 && d.floatValue()!=0) {
                    distanceStr = Utils.formatedDistanceInKm(d);
                }

            }

            if (distanceStr == null) {
                mCampaignDistanceTextView.setVisibility(View.GONE);
            } else {
                mCampaignDistanceTextView.setVisibility(View.VISIBLE);
                mCampaignDistanceTextView.setText(distanceStr);
            }

            // Campaign terms are stored as HTML. A null value clears the view, so text from an
            // earlier run does not linger.
            String s = campaign.gettAndC();
            if (s != null) {
                mCampaignTandCTextView.setText(Html.fromHtml(s));
            } else {
                mCampaignTandCTextView.setText("");
            }
            String time = null;
            String couponExpirationTime = null;

            // Both dates are formatted for the app language. If formatting throws, the values that
            // were not yet set stay null, and later steps treat null as "no date".
            try {
                time = Utils.formatDate(mCoupon.getTime(),
                        SLocale.getLanguage(getActivity()));
                couponExpirationTime = Utils.formatDate(
                        mCoupon.getCouponExpirationTime(),
                        SLocale.getLanguage(getActivity()));
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }

            // showCampaignSubTypeInfo sets the prices and the valid-till text first. updateUI may
            // then replace the button and date texts for redeemed or expired coupons.
            showCampaignSubTypeInfo(campaign, couponExpirationTime);

            updateUI(couponStatus, time, couponExpirationTime);

            // Tracking
            TrackingTask.trackActionAsync(getActivity(),
                    SClientManager.TrackActionType.BROWSE,
                    SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
        }
    }

    /**
     * Sets the button texts and state from the coupon status. NEW gets green redeem buttons.
     * REDEEMED and REDEEMED_OFFLINE get gray, disabled "redeemed" buttons. EXPIRED gets gray,
     * disabled buttons, with Facebook and share disabled too. Any other status leaves the buttons
     * as they were.
     */
    private void updateUI(SCoupon.CouponStatus couponStatus, String time,
                          String couponExpirationTime) {

        if (couponStatus == SCoupon.CouponStatus.NEW) {
            mCouponBtn.setText(getString(R.string.redeem_upper_text));

            mCouponBtn.setBackgroundResource(R.drawable.green_button_background);

            mRewardRedeem.setText(getString(R.string.redeem_upper_text));
            mRewardRedeem.setBackgroundResource(R.drawable.green_button_background);

        } else if (couponStatus == SCoupon.CouponStatus.REDEEMED
                || couponStatus == SCoupon.CouponStatus.REDEEMED_OFFLINE) {

            // time is the coupon's own time, not its expiration, and is shown after the valid-till
            // label.
            if (time != null) {
                mCouponBtn.setText(getString(R.string.redeemed_upper_text));

                mRewardRedeem.setText(getString(R.string.redeemed_upper_text));

                String dateTime = getString(R.string.coupon_valid_till_text)
                        + " " + TextUtils.concat(time);
                mDateTextView.setText(dateTime);
                mDateRewardTextView.setText(dateTime);
                mDateTextView.setVisibility(View.VISIBLE);
            } else {
                mCouponBtn.setText(getString(R.string.redeemed_upper_text));

                mRewardRedeem.setText(getString(R.string.redeemed_upper_text));

                mDateTextView.setVisibility(View.INVISIBLE);
            }
            mCouponBtn
                    .setBackgroundResource(R.drawable.gray_button_background);
            mCouponBtn.setEnabled(false);


            mRewardRedeem.setBackgroundResource(R.drawable.gray_button_background);
            mRewardRedeem.setEnabled(false);

            mFollowBtn.setEnabled(true);
            mFacebookBtn.setEnabled(true);
            mShareBtn.setEnabled(true);

        } else if (couponStatus == SCoupon.CouponStatus.EXPIRED) {
            // An expired coupon shows its bare expiration date with no label.
            if (couponExpirationTime != null) {
                mCouponBtn.setText(R.string.expired_upper_text);
                mRewardRedeem.setText(R.string.expired_upper_text);
                mDateTextView.setText(TextUtils.concat(couponExpirationTime));
                mDateRewardTextView.setText(TextUtils.concat(couponExpirationTime));
                mDateTextView.setVisibility(View.VISIBLE);
            } else {
                mCouponBtn.setText(getString(R.string.expired_upper_text));
                mRewardRedeem.setText(R.string.expired_upper_text);
                mDateTextView.setVisibility(View.INVISIBLE);
            }

            mCouponBtn.setBackgroundResource(R.drawable.gray_button_background);
            mCouponBtn.setEnabled(false);

            mRewardRedeem.setBackgroundResource(R.drawable.gray_button_background);
            mRewardRedeem.setEnabled(false);

            mFollowBtn.setEnabled(true);
            mFacebookBtn.setEnabled(false);
            mShareBtn.setEnabled(false);
        }

        // Whichever branch ran, the pay label and the offer date view end up VISIBLE, including
        // after the INVISIBLE set above.
        mYouPayLabel.setVisibility(View.VISIBLE);
        mDateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the price, discount and date texts by campaign type and subtype. Values shown as money
     * use the configured currency symbol and number format, which default to "$" and "%.2f".
     */
    private void showCampaignSubTypeInfo(SCampaign campaign,
                                         String couponExpirationTime) {
        SCampaign.Type enumType = campaign.getType();
        SCampaign.SubType type = campaign.getSubType();

        // Offer campaigns that are TRANSACTIONAL or BUY_ZERO_DOLLAR show the retail value,
        // discount and price to pay. A retail value of 20 gives "$20.00" with the defaults.
        if (enumType == SCampaign.Type.CAMPAIGN) {
            if (type == SCampaign.SubType.TRANSACTIONAL
                    || type == SCampaign.SubType.BUY_ZERO_DOLLAR) {
                mCouponBtn.setBackgroundResource(R.drawable.green_button_background);

                String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL
                        .getValue(getActivity(), "$");
                String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT
                        .getValue(getActivity(), "%.2f");

                String value = currencySymbol
                        + String.format(pressionFormat,
                        campaign.getRetailValue());

                mValueTextView.setText(value);
                mDiscountTextView.setText(campaign.getDiscountString());

                // If the configured format does not fit the value, String.format throws, and the
                // raw value is concatenated after the symbol instead.
                try {
                    float campVal = campaign.getCampaignValue();
                    String str = currencySymbol + String.format(pressionFormat, campVal);
                    mYouPayTextView.setText(str) ;
                } catch (Exception ex) {
                    mYouPayTextView.setText(currencySymbol
                            + campaign.getCampaignValue());
                }

                // The valid-till text is empty when no expiration date could be formatted; both
                // panels get the same text.
                String dateTime = couponExpirationTime == null ? ""
                        : getString(R.string.coupon_valid_till_text)
                        + " " + couponExpirationTime;
                mDateTextView.setText(dateTime);
                mDateRewardTextView.setText(dateTime);

            } else {
                // Other offer subtypes get the orange button and only the date text.
                mCouponBtn
                        .setBackgroundResource(R.drawable.orange_button_background_long);

                String dateTime = couponExpirationTime == null ? ""
                        : getString(R.string.coupon_valid_till_text)
                        + " " + couponExpirationTime;
                mDateTextView.setText(dateTime);
                mDateRewardTextView.setText(dateTime);

            }
        } else if (enumType == SCampaign.Type.REWARD) {
            // Reward campaigns show the crossed-out retail value, the expiration date, the count
            // of coupons left and a price that depends on the subtype.
            String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL
                    .getValue(getActivity(), "$");
            String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT
                    .getValue(getActivity(), "%.2f");

            // Whole values are shown without decimals
            String value = "";
            float retailPrice = campaign.getRetailValue();
            // remaining is the fraction part: 12.5 keeps its decimals as "$12.50", while 12.0
            // shows as "$12".
            float remaining = retailPrice - (long) retailPrice;
            if (remaining > 0) {
                value = currencySymbol
                        + String.format(pressionFormat,
                        campaign.getRetailValue());
            } else {
                value = currencySymbol + String.valueOf((long) retailPrice);
            }
            SpannableString valueText = new SpannableString(value);
            valueText
                    .setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);
            // strike through value
            mValueTextView.setText(valueText);

            try {
                mDateTextView.setText(couponExpirationTime);
                mDateRewardTextView.setText(couponExpirationTime);
            } catch (Exception ex) {
                Utils.printException(ex, LOG);
            }

            // For rewards, the discount view shows the number of coupons still available.
            if (campaign.getCouponsAvailable() != null) {
                mDiscountTextView.setText(String.valueOf(campaign.getCouponsAvailable().intValue()));
            }
            // POINT rewards show whole point counts with no currency symbol: 300.0 shows "300",
            // while 2.5 shows "$2.50".
            if (campaign.getSubType() == SCampaign.SubType.POINT) {

                try {
                    float campVal = campaign.getCampaignValue();
                    String str;
                    if ((campVal - (long) campVal) > 0) {
                        str = currencySymbol + String.format(pressionFormat, campVal);
                    } else {
                        str = String.valueOf((long) campVal);
                    }
                    mYouPayTextView.setText(str);
                } catch (Exception ex) {
                    mYouPayTextView.setText(currencySymbol
                            + campaign.getCampaignValue());
                }
            } else if (campaign.getSubType() == SCampaign.SubType.STAMP) {
                // STAMP rewards join the value and the campaign's currency. Concatenating a float
                // renders 5 as "5.0".
                String visitInfo = campaign.getCampaignValue() + " " + campaign.getCurrency();

                mYouPayTextView.setText(visitInfo);

            } else if (campaign.getSubType() == SCampaign.SubType.OPEN) {
                mYouPayTextView.setText("");
                mYouPayTextView.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Does nothing before a campaign is loaded. Without an account, sign-in starts with
     * FOLLOW_BTN_REQUEST_CODE, so onActivityResult can call onClick(mFollowBtn) again.
     */
    private void follow() {
        if (mCampaign != null) {
            if (getClientDataManager().isSignedIn(getActivity()) == false) {
                requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
            } else {
                Bundle b = new Bundle(2);
                b.putString("FOLLOW_TYPE", "FOLLOW_CAMPAIGN");
                b.putInt("FOLLOW_ID", mCampaign.getId());
                MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                        FollowFragment.class, b);
            }
        }
    }

    /**
     * Only starts the Facebook connection. The post itself is built in onFacebookConnectCallback,
     * once the connection succeeds.
     */
    protected void shareByFacebook() {

        connectFacebook();
    }

    /**
     * Builds the name, caption, description, link and image from this campaign's templates. A
     * failure while sharing is logged, and nothing is posted.
     */
    @Override
    protected void onFacebookConnectCallback(boolean success) {
        if (success) {
            try {
                shareByFacebook(
                        formatedContent(Constants.Defaults.CAMP_FB_SHARE_NAME),
                        formatedContent(Constants.Defaults.CAMP_FB_SHARE_CAPTION),
                        formatedContent(Constants.Defaults.CAMP_FB_SHARE_DESC),
                        formatedContent(Constants.Defaults.CAMP_FB_SHARE_LINK),
                        formatedContent(Constants.Defaults.CAMP_FB_SHARE_IMAGE));
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

    }

    /**
     * A successful post is tracked as an FB action on the campaign before the base class handles
     * the result.
     */
    @Override
    protected void onFacebookShareCallback(boolean success) {
        if (success) {
            TrackingTask.trackActionAsync(getActivity(),
                    SClientManager.TrackActionType.FB,
                    SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
        }

        super.onFacebookShareCallback(success);
    }

    /**
     * Fills a share template with the campaign id, the merchant id and the selected location id.
     * Returns an empty string before a campaign is loaded.
     */
    private String formatedContent(Constants.Defaults defaultType) {
        if (mCampaign == null) {
            return "";
        }
        return Utils.getFormatedShareMessage(getActivity(), mCampaign.getId(),
                mCampaign.getMerchantId(),
                LocationSelectFragment.getCurrentLocationId(getActivity()),
                null, null, defaultType.getValue(getActivity()));
    }

    /**
     * Sends the title and message templates by email; with no campaign, no email is started.
     */
    @Override
    protected void shareByEmail() {
        try {
            if (mCampaign != null) {
                String formattedContent = formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_MSG);

                shareByEmail(
                        null,
                        formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_TITLE),
                        formattedContent);
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * The email, SMS, WhatsApp and Twitter callbacks each track their action on this campaign only
     * on success, then pass the result to the base class.
     */
    @Override
    protected void onEmailShareCallback(boolean success) {
        if (success) {
            TrackingTask.trackActionAsync(getActivity(),
                    SClientManager.TrackActionType.EMAIL,
                    SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
        }

        super.onEmailShareCallback(success);
    }

    /**
     * Unlike email, SMS has no campaign check; with no campaign, formatedContent returns an empty
     * message.
     */
    @Override
    protected void shareBySMS() {
        shareBySMS(formatedContent(Constants.Defaults.CAMP_SMS_SHARE_MSG));
    }

    @Override
    protected void onSMSShareCallback(boolean success) {
        if (success) {
            TrackingTask.trackActionAsync(getActivity(),
                    SClientManager.TrackActionType.SMS,
                    SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
        }

        super.onSMSShareCallback(success);
    }

    @Override
    protected void onWhatsAppShareCallback(boolean success) {
        if (success) {
            TrackingTask.trackActionAsync(getActivity(),
                    SClientManager.TrackActionType.WHATS_APP,
                    SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
        }

        super.onWhatsAppShareCallback(success);
    }

    @Override
    protected void shareByWhatsApp() {
        shareByWhatsApp(formatedContent(Constants.Defaults.CAMP_WHTATSPP_SHARE_MSG));
    }

    @Override
    protected void shareByTwitter() {
        shareByTwitter(formatedContent(Constants.Defaults.CAMP_TWITTER_SHARE_MSG));
    }

    @Override
    protected void onTwitterShareCallback(boolean success) {
        if (success) {
            TrackingTask.trackActionAsync(getActivity(),
                    SClientManager.TrackActionType.TWITTER,
                    SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
        }

        super.onTwitterShareCallback(success);
    }

    /**
     * After sign-in returns RESULT_OK and the user is now signed in, the action behind the request
     * code is replayed: the coupon or follow click through onClick, and Facebook or share through
     * performClick. The base class always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MY_COUPON_BTN_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK
                    && getClientDataManager().isSignedIn(getActivity())) {
                onClick(mCouponBtn);
            }

        } else if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK
                    && getClientDataManager().isSignedIn(getActivity())) {
                onClick(mFollowBtn);
            }
        } else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK
                    && getClientDataManager().isSignedIn(getActivity())) {
                mFacebookBtn.performClick();
            }
        } else if (requestCode == SHARE_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK
                    && getClientDataManager().isSignedIn(getActivity())) {
                mShareBtn.performClick();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds REQUEST_RESULT to the bundle and starts sign-in from this fragment, so the result comes
     * back to this fragment's onActivityResult. Does nothing when the user is already signed in.
     */
    private void requestLoginForResult(Bundle b, boolean showCloseAfter,
                                       int requestCode) {
        if (getClientDataManager().isSignedIn(getActivity()) == false) {

            if (b == null) {
                b = new Bundle();
            }

            b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
            b.putBoolean("REQUEST_RESULT", true);

            MimelorFragmentActivity.fireFragmentIntentForResult(this,
                    SigninFragment.class, b, requestCode);
        }
    }

    /**
     * Records a screen view each time the fragment starts; a tracking failure is only logged.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            TrackingUtils.trackViewName(getActivity(), "Coupon Detail View");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    // Groups the digits in threes separated by commas and appends the dong sign
    public String splitByLengthPrice(String price) {
        // Expects a non-empty string of digits; an empty string makes the final substring throw
        // StringIndexOutOfBoundsException.
        String newPrice = "";
        int length = price.length() - 1;
        int test = 0;
        int count = 0;
        // test holds the length of the short leading group, and count marks where the next full
        // group starts. For "1234567", test is 1, so "1," comes first. At i=3 and i=6, "234" and
        // "567" follow, giving "1,234,567" before the dong sign.
        if (price.length() % 3 != 0) {
            test = price.length() % 3;
        }
        for (int i = 0; i <= length; i++) {
            // When the length is a multiple of three, test is 0 from the start: "123456" gives
            // "123,456" at i=0 and i=3.
            if (i % 3 == 0 && test == 0) {
                newPrice += price.substring(count, count + 3) + ",";
                count += 3;
            }
            if (test != 0) {
                newPrice += price.substring(0, test) + ",";
                count = test;
                test = 0;
            }
        }
        // Drops the trailing comma left by the last group before adding the sign.
        return newPrice.substring(0, newPrice.length() - 1) + " \u0111";
    }

    // Groups the digits in threes separated by commas
    public String splitByLengthPriceForEnglish(String price) {
        // Same grouping without the sign: "12345" first takes "12", then "345" at i=3, giving
        // "12,345". A string of three digits or fewer comes back unchanged.
        String newPrice = "";
        int length = price.length() - 1;
        int test = 0;
        int count = 0;
        if (price.length() % 3 != 0) {
            test = price.length() % 3;
        }
        for (int i = 0; i <= length; i++) {
            if (i % 3 == 0 && test == 0) {
                newPrice += price.substring(count, count + 3) + ",";
                count += 3;
            }
            if (test != 0) {
                newPrice += price.substring(0, test) + ",";
                count = test;
                test = 0;
            }
        }
        return newPrice.substring(0, newPrice.length() - 1);
    }
}
