/*
 * Shows the details of one campaign, either as an offer or, when the IS_SHOW_REWARD argument is
 * set, as a reward, and lets the user get or buy a coupon, follow it, share it or open related
 * screens. initializeView binds the views and hides the price and button area.
 * loadContentInBackground takes the campaign from the CAMPAIGN_ID argument, or falls back to the
 * featured campaign for the current location, and measures the distance from the device to each
 * location. loadView then posts loadCampaign to the UI thread, which fills the sections from
 * mCampaign and those distances. Actions that need an account open SigninFragment for a result,
 * and onActivityResult repeats the original click once sign-in succeeds.
 */
package com.mimelor.app.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.app.LeftMenuView;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.app.adapter.ImagesFragmentAdapter;
import com.mimelor.app.asynctasks.TrackingTask;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.model.SUser;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mimelor.app.Constants.Defaults.CAMP_EMAIL_SHARE_MSG;
import static com.mimelor.app.Constants.Defaults.CAMP_EMAIL_SHARE_TITLE;
import static com.mimelor.app.Constants.Defaults.CAMP_FB_SHARE_CAPTION;
import static com.mimelor.app.Constants.Defaults.CAMP_FB_SHARE_DESC;
import static com.mimelor.app.Constants.Defaults.CAMP_FB_SHARE_IMAGE;
import static com.mimelor.app.Constants.Defaults.CAMP_FB_SHARE_LINK;
import static com.mimelor.app.Constants.Defaults.CAMP_FB_SHARE_NAME;
import static com.mimelor.app.Constants.Defaults.CAMP_SMS_SHARE_MSG;
import static com.mimelor.app.Constants.Defaults.CAMP_TWITTER_SHARE_MSG;
import static com.mimelor.app.Constants.Defaults.CAMP_WHTATSPP_SHARE_MSG;

/**
 * One instance is the click listener for the coupon, share, Facebook, follow, terms and see-all
 * views; onClick tells them apart by comparing the clicked view with the stored fields.
 */
public class OfferDetailsFragment
extends MimelorFragment
implements OnClickListener
{

	/**
	 * Height of the image pager in dp; loadCampaign converts it to pixels and passes it, with the
	 * screen width, to ImagesFragmentAdapter.
	 */
	public static final int CAMPAIGN_IMAGE_HEIGHT_IN_DP = 200;

	/**
	 * Set by loadCampaign from the campaign's sold-out tag and reset at the start of each load.
	 * While it is true, onClick ignores the coupon, share and Facebook buttons, and loadCampaign
	 * disables and greys the coupon button.
	 */
	private boolean isSoldOutCampaign = false;
        private boolean isNewCampaign = false;
        /**
         * Read from IS_SHOW_REWARD in initializeView, but only when CAMPAIGN_ID is also present.
         * It decides which bottom bar mCouponBtn and mDateTextView are bound to, and it makes the
         * coupon button always take the get-now path.
         */
        private boolean isShowReward = false;
	/**
	 * Bound in initializeView to either the reward bar's button or the offer bar's button. It
	 * stays invisible until loadCampaign shows it, and loadView sets its listener.
	 */
	protected Button mCouponBtn;
	protected TextView mYouPayTextView;
	protected TextView mDiscountTextView;
	protected ImageButton mShareBtn;

	protected ImageButton mFacebookBtn;
	protected ImageButton mFollowBtn;
        protected Button mGeneralTandCBtn;
	protected ViewPager mOfferImagePager;
	protected CirclePageIndicator mOfferImageIndicator;

	protected SCampaign mCampaign;
	protected SCoupon mCoupon;
	protected LinearLayout mShareButtonsContainer;
	private TextViewPlus mCampaignDistanceTextView;
	protected ViewGroup mDetaisContainer;
	protected ViewGroup mRetailerDescriptionContainer;
	protected ViewGroup mRetailerContainer;
	protected ViewGroup mOutletsContainer;
	protected ViewGroup mMainView;
	protected TextViewPlus mCampaignTandCTextView;
        protected TextViewPlus mYouPayLabel;
	/**
	 * Distance from the device to each location, keyed by location id and filled by
	 * loadContentInBackground; it is null until a usable position has been seen.
	 */
	protected SparseArray<Float> mLocationsDistances;
	protected TextView mTitleTextView;
	protected TextView mValueTextView;
	protected TextViewPlus mTotalImages;
        /**
         * mValue and mValueLabel are bound only in reward mode, and only the reward branch of
         * loadCampaign uses them.
         */
        private TextViewPlus mValue;
        private TextViewPlus mValueLabel;
	protected TextView mDateTextView;
	protected TextView mSeeAllOutletTextView,mImgOfferDetailsSoldoutTextView;
	private ImagesFragmentAdapter mImagesAdapter;
	private ImageView imgMagnifyingIcon;
	protected FrameLayout mOfferImagesLayout;
	/**
	 * True when the IS_FEATURE_CAMPAIGN key is present or the featured-campaign fallback ran;
	 * loadCampaign then does not set the title from the merchant again.
	 */
	protected boolean isFeatured;
	private ImageView mImageReward;
        /**
         * The two bottom bars; initializeView shows exactly one of them, the reward bar when
         * isShowReward is true.
         */
        private RelativeLayout llOfferDetailGetNow;
        private RelativeLayout llRewardDetailGetNow;
        
	private Logger LOG = LoggerFactory.getLogger(this.getClass());

	/**
	 * Passes the offer_details layout id to the base class; every view id looked up below comes
	 * from that layout.
	 */
	public OfferDetailsFragment()
	{
		super(R.layout.offer_details);

	}

	/**
	 * Recolors the share, Facebook and follow buttons and the you-pay text with the current mall
	 * color, and refreshes the general terms button text. The four views are looked up here only
	 * while mShareBtn is still null.
	 */
	@Override protected void onChangeLocation() {

		if(mShareBtn == null) {
			mShareBtn = (ImageButton)getView().findViewById(R.id.shareButton);
			mFacebookBtn = (ImageButton)getView().findViewById(R.id.facebookButton);
			mFollowBtn = (ImageButton)getView().findViewById(R.id.followButton);
			mYouPayTextView = (TextView)getView().findViewById(R.id.tvOfferYouPay);
		}

		// USE_DEFAULT_MALL_COLOR is a static field of Utils, so clearing it before getMallColor
		// also changes it for every other reader in the process.
		Utils.USE_DEFAULT_MALL_COLOR = false;
		int mallColor = Utils.getMallColor();
		mShareBtn.setBackgroundColor(mallColor);
		mFacebookBtn.setBackgroundColor(mallColor);
		mFollowBtn.setBackgroundColor(mallColor);
                mGeneralTandCBtn.setText(Utils.getCouponTermText(getActivity()));
		mYouPayTextView.setTextColor(mallColor);

		super.onChangeLocation();
		
		LOG.debug("Ad image: " + Constants.Defaults.LANDING_PAGE_HEADER_IMAGE.getValue(getActivity()));
	}

	

	/**
	 * Shows or hides the scrolling content; INVISIBLE, unlike GONE, keeps its space in the layout.
	 * Any exception, such as the one raised when getView() returns null, is logged and the call
	 * then does nothing.
	 */
	private void setContentHidden(boolean isHidden) {
		LOG.info("SetContentHidden");
		try {
			if(isHidden){
				getView().findViewById(R.id.llScrollViewLinearLayout).setVisibility(View.INVISIBLE);
			} else {
				getView().findViewById(R.id.llScrollViewLinearLayout).setVisibility(View.VISIBLE);
			}
		} catch(Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * Binds the views and puts the screen into its loading state: content hidden, the price,
	 * value, discount, distance and date views invisible, and the sold-out banner gone, so none of
	 * them shows until loadCampaign decides which apply.
	 */
	@Override protected void initializeView() {
		LOG.info("initializeView");
		try{
			
			// Only the background color is guarded by this try; if it fails, the failure is logged
			// and the view binding below still runs.
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
			
		} catch(Exception e){
			Utils.printException(e, LOG);
		}
                
                llOfferDetailGetNow = (RelativeLayout) getView().findViewById(R.id.rlOfferDetailGetNow);
                llRewardDetailGetNow = (RelativeLayout) getView().findViewById(R.id.rlRewardDetailGetNow);
                mImageReward = (ImageView) getView().findViewById(R.id.image_view_rewards);
                // IS_SHOW_REWARD is read only when CAMPAIGN_ID is also present; otherwise
                // isShowReward keeps its current value, which is false for a new instance.
                if (getArguments() != null && getArguments().containsKey("CAMPAIGN_ID")) {
                    
                    isShowReward = getArguments().getBoolean("IS_SHOW_REWARD");
                } 
                
                // Reward mode binds the coupon button and the date view from the reward bar, plus
                // the struck-through value views. Offer mode binds them from the offer bar, so
                // mCouponBtn and mDateTextView point at different widgets in each mode.
                if (isShowReward) {
                    llOfferDetailGetNow.setVisibility(View.GONE);
                    llRewardDetailGetNow.setVisibility(View.VISIBLE);
                    mCouponBtn = (Button) getView().findViewById(R.id.btnRewardGetNow);
                    mCouponBtn.setVisibility(View.INVISIBLE);
                    mDateTextView = (TextView) getView().findViewById(R.id.tvRewardDate);
                    mDateTextView.setVisibility(View.INVISIBLE);
                    mValue = (TextViewPlus) getView().findViewById(R.id.tvRewardValue);
                    mValue.setVisibility(View.INVISIBLE);
                    // The paint flag strikes through whatever text is set later, not just text
                    // that carries a span.
                    mValue.setPaintFlags(mValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    mValueLabel = (TextViewPlus) getView().findViewById(R.id.txpRewardValueLabel);
                    mValueLabel.setVisibility(View.INVISIBLE);
                    
                }else {
                    llOfferDetailGetNow.setVisibility(View.VISIBLE);
                    llRewardDetailGetNow.setVisibility(View.GONE);
                    mCouponBtn = (Button) getView().findViewById(R.id.btnOfferBuyNow);
                    mCouponBtn.setVisibility(View.INVISIBLE);
                    mDateTextView = (TextView) getView().findViewById(R.id.tvOfferDate);
                    mDateTextView.setVisibility(View.INVISIBLE);
                }

		try{
			// Both loading views are hidden before showLoadingView runs, so only the main loading
			// view is left showing.
			setContentHidden(true);
			hideInsideLoadingView();
			hideLoadingView();

			showLoadingView();
			mMainView = (ViewGroup) getView().findViewById(R.id.scrOfferMainLayout);

			mTitleTextView = (TextView) getView().findViewById(R.id.tvOfferTitle);
			mValueTextView = (TextView) getView().findViewById(R.id.tvOfferValue);
			// The strike-through comes from the paint flag, so it stays in place when loadCampaign
			// later sets plain text on this view.
			mValueTextView.setPaintFlags(mValueTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			mValueTextView.setVisibility(View.INVISIBLE);
			mDiscountTextView = (TextView) getView().findViewById(R.id.tvOfferDiscount);
			mDiscountTextView.setVisibility(View.INVISIBLE);
			mCampaignDistanceTextView = (TextViewPlus) getView().findViewById(R.id.tvOfferDistance);
			mCampaignDistanceTextView.setVisibility(View.INVISIBLE);

                        mYouPayLabel = (TextViewPlus) getView().findViewById(R.id.txpOfferYouPayLabel);
                        mYouPayLabel.setVisibility(View.INVISIBLE);
                        mYouPayTextView = (TextView) getView().findViewById(R.id.tvOfferYouPay);
                        mYouPayTextView.setVisibility(View.INVISIBLE);
                        
			mDetaisContainer = (ViewGroup)getView().findViewById(R.id.rlOfferDetailLayout);
			mRetailerDescriptionContainer = (ViewGroup)getView().findViewById(R.id.rlOfferRetailerDetailLayout);
			mRetailerContainer = (ViewGroup)getView().findViewById(R.id.llOfferRetailerLayout);        
			mImgOfferDetailsSoldoutTextView = (TextView)getView().findViewById(R.id.imgOfferDetailsSoldoutTextView);
			mImgOfferDetailsSoldoutTextView.setVisibility(View.GONE);
			mOutletsContainer = (ViewGroup)getView().findViewById(R.id.llOfferOutletsLayout);

			mGeneralTandCBtn = (Button)getView().findViewById(R.id.btnOfferTandC);
			mOfferImagesLayout = (FrameLayout)getView().findViewById(R.id.flOfferImageLayout); 
			// This fragment is the listener; onClick dispatches by the identity of the clicked
			// view.
			mGeneralTandCBtn.setOnClickListener(this);

			imgMagnifyingIcon = (ImageView)getView().findViewById(R.id.imgOfferDetailsMagnifying);
			mTotalImages = (TextViewPlus)getView().findViewById(R.id.totalImages);
			mCampaignTandCTextView = (TextViewPlus)getView().findViewById(R.id.tvOfferCampgainTandC);

			mSeeAllOutletTextView = (TextView)getView().findViewById(R.id.tvOfferOutletsSeeAll);
			mSeeAllOutletTextView.setOnClickListener(this);

			mShareBtn = (ImageButton)getView().findViewById(R.id.shareButton);
			mShareBtn.setOnClickListener(this);

			mFacebookBtn = (ImageButton)getView().findViewById(R.id.facebookButton);
			mFacebookBtn.setOnClickListener(this);

			mFollowBtn = (ImageButton)getView().findViewById(R.id.followButton);
			mFollowBtn.setOnClickListener(this);

			mOfferImagePager = (ViewPager)getView().findViewById(R.id.pagOfferImage);
			mOfferImageIndicator = (CirclePageIndicator) getView().findViewById(R.id.indOfferImage);

		} catch(Exception e){
			Utils.printException(e, LOG);
		}
		

	}

	/**
	 * Maps the flag to VISIBLE or INVISIBLE on the main scroll layout, through setVisiblity.
	 */
	@Override protected void setViewVisible(boolean isVisible) {

		if (isVisible) {
			setVisiblity(View.VISIBLE);
		} else {
			setVisiblity(View.INVISIBLE);
		}
	}

	@Override protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	/**
	 * Resolves the campaign and the location distances. Example: CAMPAIGN_ID 42 loads campaign 42.
	 * If that id is unknown, or the argument is absent, the featured campaign for the current
	 * location is used instead and isFeatured becomes true.
	 */
	@Override protected void loadContentInBackground() {
		LOG.info("load conetnt In background");

		SCampaign camp = null;
		if(getArguments() != null) {
			if(getArguments().containsKey("CAMPAIGN_ID")) {
				Integer campaignId = getArguments().getInt("CAMPAIGN_ID");
				camp = getClientDataManager().getCampaignById(getActivity(),campaignId);
			}
		}

		// check featured
		if(getArguments() != null ) {
			if (getArguments().containsKey("IS_FEATURE_CAMPAIGN")) {
				// Only the presence of the key counts; its value is never read.
				isFeatured = true;
			}
		}

		if(camp == null) {
			
			try {
			    camp = getClientDataManager().getFeaturedCampaign(getActivity(), LocationSelectFragment.getCurrentLocationId(getActivity()));
			    // isFeatured is set whenever the call returns, even if it returns null; an
			    // exception leaves it unchanged and camp stays null.
			    isFeatured = true;
			} catch(Exception e) {
			    Utils.printException(e, LOG);
			}
		}
		

		if(camp != null) {
			SMerchant merchant = getClientDataManager().getMerchantById(getActivity(),camp.getMerchantId());
			if(merchant != null) {
				setTitle(merchant.getName());
			}
		}
		
		mCoupon = null;

		// loadView reads mCampaign, so it must be assigned before loadView runs. A null here makes
		// loadCampaign show the no-offers or no-rewards alert.
		mCampaign = camp;

		// distances from the current position to every location
		Double lat = getClientDataManager().getLatitude();
		Double lng = getClientDataManager().getLongitude();
		// A missing latitude or longitude, or one equal to 0 or -1, counts as no position. In that
		// case no distances are computed and mLocationsDistances keeps what it held before, which
		// is null on the first load.
		if(lat != null && lng != null && lat != 0 && lng != 0 && lat != -1 && lng != -1) {
			mLocationsDistances = new SparseArray<Float>();
			ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
			// Each location is measured on its own. A failure for one location, such as missing
			// coordinates, is logged and the others still get a distance.
			for(SLocation l : locations) {
				try {
					Float dist = Utils.distance(lat, lng, l.getCoordinates().getLatitude(), l.getCoordinates().getLongitude());
					if(dist != null) {
						mLocationsDistances.put(l.getId(), dist);
					}
				}catch(Exception e) {
					Utils.printException(e, LOG);
				}
			}
			
		}
		
	}

	private void showLandingPage() {
	}

	/**
	 * Turns location distances into outlet distances keyed by outlet id. It returns null when
	 * there are no location distances or no outlet list. An outlet with no location id, or whose
	 * location has no distance, is left out. Example: outlet 7 at location 3, with 3 at 1.2, gives
	 * 7 → 1.2.
	 */
	SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets) {
		if(mLocationsDistances == null || outlets == null) {
			return null;
		}

		SparseArray<Float> outletsDistance = new SparseArray<Float>();
		for(SOutlet o : outlets) {
			Integer locId = o.getLocationId();
			if(locId != null) {
				Float distance = mLocationsDistances.get(locId);
				if(distance != null) {
					// A zero distance is stored as -1. loadCampaign hides the distance label for
					// both 0 and -1, and when sorting, -1 puts such an outlet ahead of every
					// positive distance.
					if(distance == 0) {
						distance = (float) -1;
					}
					outletsDistance.put(o.getId(), distance);
				}
			}
		}
		return outletsDistance;
	}

	/**
	 * Sets the coupon listener here, after initializeView has bound mCouponBtn. It then starts a
	 * thread whose only work is to post loadCampaign and hideLoadingView to the UI thread, since
	 * both of them change views.
	 */
	@Override
	protected void loadView() {
		LOG.info("loadView");

		mCouponBtn.setOnClickListener(this);

		new Thread(new Runnable(){
			@Override public void run() {

				try{
					// If the fragment has been detached, getActivity() returns null; the resulting
					// exception is logged and loadCampaign does not run.
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							loadCampaign(mCampaign);
							hideLoadingView();
						}

					});
				}catch(Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}).start();
	}

	@Override protected boolean shouldUpdateContent() {
		return true;
	}

	/**
	 * Refreshes cached data from the server. It returns true only when the campaign or
	 * featured-campaign update reports a change; no network, or any exception, gives false.
	 * Merchants and locations are refreshed as well, but their results are not counted.
	 */
	@Override protected boolean updateContentInBackground() {
		LOG.info("updateContentInBackground");
		if(!Utils.isNetworkAvailable(getActivity())) {
			return false;
		}

		boolean isUpdated = false;

		try{
			// The |= operator does not short-circuit, so the featured update still runs when the
			// first update has already returned true.
			isUpdated |= getClientDataManager().updateCampaignsSynchronusly(getActivity());
			isUpdated |= getClientDataManager().updateFeaturedCampaignsSynchronusly(getActivity());

			// The broadcast goes out only when one of the two campaign updates reported a change.
			if(isUpdated) {
				LeftMenuView.BroadcastActiveCategoriesOrLocationsUpdated(getActivity());
			}

			getClientDataManager().updateMerchantsSynchronusly(getActivity());
			getClientDataManager().updateLocationsSynchronusly(getActivity());
		}catch(Exception e) {
			return false;
		}

		return isUpdated;
	}

	/**
	 * Reloads only when no campaign is loaded yet. It runs the background loader on the calling
	 * thread and then loadView, in that order, because loadView reads the mCampaign that the
	 * loader sets.
	 */
	@Override protected void refreshView() {
		if(mCampaign == null) {
			loadContentInBackground();
			loadView();
		}
	}

	/**
	 * Request codes for the sign-in screen; onActivityResult uses each one to tell which button to
	 * replay after a successful sign-in.
	 */
	static final int MY_COUPON_BTN_REQUEST_CODE = 3000;
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	/**
	 * Does nothing when the user is already signed in. Otherwise it adds CLOSE_AFTER_COMPLETE and
	 * REQUEST_RESULT to the given bundle, creating one when it is null, and starts SigninFragment
	 * for a result with requestCode. The caller's bundle is changed in place.
	 */
	private void requestLoginForResult(Bundle b, boolean closeAfterComplete, int requestCode) {
		if(!getClientDataManager().isSignedIn(getActivity())) {
			if(b == null) {b = new Bundle();}
			b.putBoolean("CLOSE_AFTER_COMPLETE", closeAfterComplete);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
		}
	}

	/**
	 * Asks the server to create a coupon for mCampaign, which must be loaded, using the chosen
	 * payment method; a null method becomes PP. On a failed or null response an alert is built
	 * from the response. On success PaymentWebFragment is opened with the response data.
	 */
	private void payWithMethod(SCampaign.PaymentMethod paymentMethod){
		
		if(paymentMethod == null)
			paymentMethod = SCampaign.PaymentMethod.PP;
			
		LOG.debug("paymentMethod select: " + paymentMethod);
		getClientDataManager().requestCreateCouponSynchronously(getActivity(), mCampaign.getId(),paymentMethod, new SRequest.AsyncTaskListner(){
			
				@Override public void onStartRequest() {
					showLoadingView();
				}

				@Override public void onCompleteRequest(SRequest.Response response) {
					hideLoadingView();
					if(response == null || !response.success) {
                                                Utils.showAlertDialog(getActivity(), response);
					} else {
						try{

							Bundle b = new Bundle();
							// Each result value is copied as a string under its own key, so
							// PaymentWebFragment receives exactly the keys the server returned.
							// CAMPAIGN_ID is put after the loop and replaces a result key of the
							// same name.
							for(Map.Entry<String, String> e : response.result.entrySet()) {
								String key = e.getKey();
								String value = e.getValue();
								LOG.debug("result key: " + key + ", value: " + value);
								b.putString(key, value);
							}

							b.putInt("CAMPAIGN_ID", mCampaign.getId());
							MimelorFragmentActivity.fireFragmentIntent(getActivity(), PaymentWebFragment.class, b);

						}catch(Exception e) {
							Utils.printException(e, LOG);
						}
					}
				}
			});
	}

	/**
	 * Buy path for transactional offers. A signed-out user is sent to sign-in with
	 * MY_COUPON_BTN_REQUEST_CODE, whose result replays the coupon click. A signed-in user gets the
	 * payment dialog, whose two buttons call payWithMethod with PP and CC. Other subtypes do
	 * nothing here.
	 */
	private void callbackBuyNow(){
		LOG.info("callback BuyNow");
		if(!getClientDataManager().isSignedIn(getActivity())) {
			requestLoginForResult(null, true, MY_COUPON_BTN_REQUEST_CODE);
		} else {
			LOG.debug("buynow mCampaign: " + mCampaign);

			if(mCampaign != null && mCampaign.getSubType() == SCampaign.SubType.TRANSACTIONAL)
			{
				LOG.debug("show option choose payment method");
				Utils.showPaymentOptions(getActivity(),new OnClickListener(){
							 @Override public void onClick(View v){
								payWithMethod(SCampaign.PaymentMethod.PP);
							 }
						},
						new OnClickListener(){
							@Override public void onClick(View v){
								payWithMethod(SCampaign.PaymentMethod.CC);
							}
						});
				
			}
		}
	}
        
        /**
         * Get-now path. When the user is signed in, it requests a coupon with no payment method
         * and, on success, opens DownloadedCouponFragment with the new COUPON_ID; a failed or null
         * response shows an alert.
         */
        private void callbackGetNow() {
            LOG.info("callback GetNow");
            if(!getClientDataManager().isSignedIn(getActivity())) {
			requestLoginForResult(null, true, MY_COUPON_BTN_REQUEST_CODE);
            } else {
                    getClientDataManager().requestCreateCouponSynchronously(getActivity(), mCampaign.getId(),null, new SRequest.AsyncTaskListner(){
                            @Override public void onStartRequest() {
                                    showLoadingView();
                            }

                            @Override public void onCompleteRequest(SRequest.Response response) {
                                    hideLoadingView();
                                    if(response == null || !response.success) {
                                            LOG.debug("create coupon faild with message");
                                            Utils.showAlertDialog(getActivity(), response);
                                    } else {
                                            try{
                                                    LOG.debug("create coupon succeed");
                                                    // A missing or non-numeric couponId throws here; the
                                                    // exception is logged and no screen opens.
                                                    Integer couponId =  Integer.parseInt(response.result.get("couponId"));
                                                    Bundle b = new Bundle();
                                                    b.putInt("COUPON_ID", couponId);
                                                    MimelorFragmentActivity.fireFragmentIntent(getActivity(), DownloadedCouponFragment.class, b);

                                            }catch(Exception e) {
                                                    Utils.printException(e, LOG);
                                            }
                                    }
                            }
                    });
            }
        }

        /**
         * Receives every registered view click; all of them are ignored while mCampaign is null,
         * and any exception is logged.
         */
        @Override public void onClick(View v) {
            LOG.info("onClick");

            try{
                if(mCampaign == null) {
                        return;
                }

                // The coupon button is ignored when the campaign is sold out or there is no
                // connection. Reward mode always uses the get-now path. In offer mode only
                // TRANSACTIONAL buys, so BUY_ZERO_DOLLAR, although loadCampaign labels it buy-now,
                // goes through callbackGetNow with no payment step.
                if(v == mCouponBtn) {
                    if (!isSoldOutCampaign) {
                        
                        SCampaign.SubType subType = mCampaign.getSubType();
                        
                        if(Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
                                if (isShowReward) {
                                    callbackGetNow();
                                }else {
                                    if(subType == SCampaign.SubType.TRANSACTIONAL) {
                                            callbackBuyNow();
                                    } else {
                                            callbackGetNow();
                                    }
                                }
                        }
                    }
			}
			
			else if(v == mShareBtn) {

				// Share needs sign-in but, unlike the Facebook button, does not check the
				// connection first; the sign-in result replays this click through mShareBtn.
				if (!isSoldOutCampaign) {
					if(!getClientDataManager().isSignedIn(getActivity())) {
						requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
					} else {
						showShareOptions();
					}
				}
			}

			else if(v == mFacebookBtn) {
				// A false return from the connection check ends the click before the sold-out and
				// sign-in checks run.
				if(!Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {return;}
				if (!isSoldOutCampaign) {
					if(!getClientDataManager().isSignedIn(getActivity())) {
						requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
					} else {
						shareByFacebook();
					}
				}
			}
			else if(v == mFollowBtn) {
				// follow() does its own campaign and sign-in checks.
				follow();
			}
			else if(v == mGeneralTandCBtn) {
				
				Bundle argu = new Bundle();
				// The terms page uses the app-wide terms URL, not the campaign's own terms shown
				// in mCampaignTandCTextView.
				argu.putString("weburl", Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity()));
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, argu);
			} else if(v == mSeeAllOutletTextView) {
				LOG.debug("see all outlets");
				Bundle argu = new Bundle();
				argu.putInt("CAMPAIGN_ID", mCampaign.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreDirectoryFragment.class, argu);
			}
		}catch(Exception e) {
			Utils.printException(e, LOG);
		}
	}

	public void setVisiblity(int isVisiblity) {
		mMainView.setVisibility(isVisiblity);
	}

	/**
	 * Fills the screen from one campaign, on the UI thread. A null campaign shows the no-rewards
	 * or no-offers alert and hides the content. Otherwise it sets the sold-out and new flags from
	 * tags, then builds in order the image pager, title, description, merchant block, nearest
	 * outlets, terms, the price or reward area and the end date, reports the view to tracking, and
	 * applies the sold-out overrides last.
	 */
	private void loadCampaign(SCampaign campaign){
		// Both flags are reset first, so a campaign loaded after a sold-out one does not keep that
		// state.
		isSoldOutCampaign = false;
                isNewCampaign = false;
		if(campaign == null){
			if (isShowReward) {
                            Utils.showAlertDialog(getActivity(),Constants.Defaults.MSG_NO_REWARDS_AVAILABLE.getValue(getActivity()),null);
                        } else {
                            Utils.showAlertDialog(getActivity(),Constants.Defaults.MSG_NO_OFFERS_AVAILABLE.getValue(getActivity()),null);
                        }
                        
			
			setContentHidden(true);
		} else{
			STag soldOutTag = campaign.getSoldOutTag();
			if (soldOutTag != null) {
				isSoldOutCampaign = true;
			}
			STag newTag = campaign.getNewTag();
			if(newTag != null) {
				isNewCampaign = true;
			}

			setContentHidden(false);
			mCampaign = campaign;
                        // The reward badge depends on the campaign type, not on isShowReward, and
                        // this method never hides it again.
                        if (mCampaign.getType() == SCampaign.Type.REWARD) {
                            mImageReward.setVisibility(View.VISIBLE);
                        }
				

			// campaign images pager
			if(campaign.getImages().length > 0) {
				LOG.debug("campaign image length: " + campaign.getImages().length);

				Point screenSize = Utils.getScreenSize(getActivity());

				int offerImageHeight = Utils.convertDpToPixel((float) CAMPAIGN_IMAGE_HEIGHT_IN_DP, getActivity());
				
				// Each image is sized to the full screen width and to CAMPAIGN_IMAGE_HEIGHT_IN_DP
				// converted to pixels.
				mImagesAdapter = new ImagesFragmentAdapter(this.getChildFragmentManager(), campaign.getImages(), true, screenSize.x, offerImageHeight );
				mOfferImagePager.setAdapter(mImagesAdapter);

				// With more than one image, the circle indicator is tied to the pager and the
				// counter starts at 1/N, for example 1/4 for four images. With one image, the
				// indicator is hidden, the counter reads 1/1 and the pager is moved to the first
				// page.
				if(campaign.getImages().length > 1) {
					mOfferImageIndicator.setVisibility(View.VISIBLE);
					mOfferImageIndicator.setMaxIndicatorNumber(campaign.getImages().length);
					mOfferImageIndicator.setViewPager(mOfferImagePager);
					mTotalImages.setText("1/" + mCampaign.getImages().length);
					mTotalImages.setVisibility(View.VISIBLE);
				} else {
					mTotalImages.setText("1/1");
					mOfferImageIndicator.setVisibility(View.INVISIBLE);
					mOfferImagePager.setCurrentItem(0);
				}
			}
			mTitleTextView.setText(campaign.getName());

			// set details
			mDetaisContainer.removeAllViews();
			MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(getActivity(), "DETAILS", campaign.getDescription(), 7);
			mDetaisContainer.addView(dView);

			// merchant set title
			SMerchant merchant = getClientDataManager().getMerchantById(getActivity(),campaign.getMerchantId());

			// The retailer block is shown only when the merchant exists. Its description view is
			// rebuilt on each load, and it is added only when the merchant has a name or a
			// description.
			if(merchant != null) {
				// When isFeatured is true the title is not set here; loadContentInBackground has
				// already set it from the same merchant.
				if(!isFeatured) {
				    setTitle(merchant.getName());
				}
                                mRetailerContainer.setVisibility(View.VISIBLE);
				mRetailerDescriptionContainer.removeAllViews();
				if (merchant.getName()!= null || merchant.getDescription()!=null ) {
					
					MimelorViewFactory.MerchantDetailView rdView = new MimelorViewFactory.MerchantDetailView(getActivity(),merchant.getName(), merchant.getDescription(), 5);
					mRetailerDescriptionContainer.addView(rdView);
					
					// Read more opens MerchantFragment for this merchant, passed as MERCHANT_ID.
					rdView.mReadMoreBtn.setOnClickListener(new OnClickListener(){
						
						@Override public void onClick(View v){
							LOG.info("Read more layout onclick");
							Bundle b = new Bundle(1);
							b.putInt("MERCHANT_ID", merchant.getId());
							MimelorFragmentActivity.fireFragmentIntent(getActivity(), MerchantFragment.class, b);
						}
					});
				}
				

			}
                        else {
                            
                            mRetailerContainer.setVisibility(View.GONE);
                        }
                        
                        
			//set outlets
			ArrayList<SOutlet> allCampaignOutlets = getClientDataManager().getOutletsBy(getActivity(), campaign.getId());


			// Null when no position is known. That skips sorting and shows the outlets without
			// distances, in the order getOutletsBy returned them.
			SparseArray<Float> outletsDistance = computeOutletsDistance(allCampaignOutlets);

			// sort by distance
			if(outletsDistance != null) {
				try {
					// Sorts nearest first. Example: with A at 2.5, B without a distance and C
					// stored as -1, the order becomes C, A, B.
					Collections.sort(allCampaignOutlets, new Comparator<SOutlet>(){
						@Override
						public int compare(SOutlet lhs, SOutlet rhs) {
							try {
								// An outlet with no entry gives a null here and sorts after every
								// outlet with a distance. The outer catch around the sort logs
								// any sort failure, so the rest of the screen is still built.
								Float lhsDist = outletsDistance.get(lhs.getId());
								Float rhsDist = outletsDistance.get(rhs.getId());
								if(lhsDist == null || rhsDist == null) {
									return lhsDist == null ? (rhsDist == null ? 0 : 1) : -1;
								}
								return lhsDist.compareTo(rhsDist);
							}catch(Exception e) {}
							return 1;
						}
					});
				}catch(Exception e) {
					Utils.printException(e, LOG);
				}
			}

			// show at most the three nearest outlets
			mOutletsContainer.removeAllViews();
			if(allCampaignOutlets != null) {
				// The loop adds indexes 0, 1 and 2 and stops after the third, so after sorting
				// these are the nearest outlets. dist is null when no distances were computed or
				// the outlet has no entry.
				for(int i = 0; i < allCampaignOutlets.size(); i++) {
					SOutlet o = allCampaignOutlets.get(i);

					Float dist = null;
					if(outletsDistance != null) {
						dist = outletsDistance.get(o.getId());
					}

					MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(getActivity(), o, dist);
					mOutletsContainer.addView(oView);
					if(i >= 2) {
						break;
					}
				}

				// The see-all link appears only when there are more than three outlets. The **-**
				// placeholder in the string resource is replaced with the total, for example 5 for
				// five outlets, and the result is parsed as HTML.
				if(allCampaignOutlets.size() > 3) {
					mSeeAllOutletTextView.setVisibility(View.VISIBLE);

					String htmlStr = getResources().getString(R.string.see_all_outlets);
					htmlStr = htmlStr.replace("**-**", "" + allCampaignOutlets.size());
					mSeeAllOutletTextView.setText(Html.fromHtml(htmlStr), TextView.BufferType.SPANNABLE);
				} else {
					mSeeAllOutletTextView.setVisibility(View.GONE);
				}
			}

			// set t and c
			String s = campaign.gettAndC();
			// Null terms become empty text, so the terms of a previously loaded campaign do not
			// stay on screen.
			if(s != null) {
				mCampaignTandCTextView.setText(s);
			} else {
                            mCampaignTandCTextView.setText("");
                        }

                        // Offer mode. TRANSACTIONAL and BUY_ZERO_DOLLAR show a buy-now button with
                        // retail value, discount, you-pay price and nearest distance. Every other
                        // subtype shows a get-now button with an in-store label and hides the
                        // price, discount and retail value.
                        if (!isShowReward) {
                            mCouponBtn.setVisibility(View.VISIBLE);
                            SCampaign.SubType subType = campaign.getSubType();
                            if(subType == SCampaign.SubType.TRANSACTIONAL || subType == SCampaign.SubType.BUY_ZERO_DOLLAR) {
                                    mCouponBtn.setText(getResources().getString(R.string.buy_now_upper_text));
                                    mCouponBtn.setBackgroundResource(R.drawable.orange_button_background);
                                    SLocale.getLanguage(getActivity());
                                    mDiscountTextView.setVisibility(View.VISIBLE);
                                    mValueTextView.setVisibility(View.VISIBLE);
                                    mCampaignDistanceTextView.setVisibility(View.VISIBLE);
                                    String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%2f");

                                    // Values are cast to int before grouping, which drops any
                                    // fraction: a retail value of 150000.75 becomes "150000" and
                                    // then "150,000".
                                    String value1 = splitByLengthPriceForEnglish(String.valueOf((int)campaign.getRetailValue()));
                                    SpannableString valueText = new SpannableString(value1);
                                    valueText.setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);
                                    // Joining the SpannableString with + keeps only its text, so
                                    // the span is lost; the strike-through on screen comes from
                                    // the paint flag set in initializeView.
                                    mValueTextView.setText(valueText + " " + getString(R.string.idr_unit));

                                    mDiscountTextView.setText(campaign.getDiscountString());
                                    try {
                                        String str = String.valueOf((int)campaign.getCampaignValue());
                                        mYouPayTextView.setText(splitByLengthPriceForEnglish(str) + " " +getString(R.string.idr_unit));
                                    } catch (Exception e) {
                                        // If formatting the price throws, the raw double is shown
                                        // instead, followed by the unit.
                                        mYouPayTextView.setText(String.valueOf(campaign.getCampaignValue()) + " " +getString(R.string.idr_unit));
                                    }

                                    mYouPayTextView.setVisibility(View.VISIBLE);

                                    mYouPayLabel.setText(getActivity().getResources().getString(R.string.you_pay));
                                    mYouPayLabel.setVisibility(View.VISIBLE);

                                    CharSequence distanceStr = null;
                                    // The distance shown is the first outlet's, which after
                                    // sorting is the nearest. It is hidden when there is no entry
                                    // or the entry is -1 or 0, so an outlet at distance 0, stored
                                    // as -1 by computeOutletsDistance, hides the label.
                                    if(outletsDistance != null && allCampaignOutlets != null && allCampaignOutlets.size() > 0) {
                                                    Float distance = outletsDistance.get(allCampaignOutlets.get(0).getId());
                                                    if(distance != null && distance != -1 && distance != 0) {
                                                        distanceStr = Utils.formatedDistanceInKm(distance);
                                                    }
                                    }
                                    if(distanceStr == null) {
                                            mCampaignDistanceTextView.setVisibility(View.GONE);
                                    } else {
                                            mCampaignDistanceTextView.setVisibility(View.VISIBLE);
                                            mCampaignDistanceTextView.setText(distanceStr);
                                    }

                            } else {
                                    mCouponBtn.setText(getResources().getString(R.string.get_now_upper_text));
                                    mCouponBtn.setBackgroundResource(R.drawable.green_button_background);
                                    mYouPayTextView.setVisibility(View.GONE);

                                    mYouPayLabel.setText(getActivity().getResources().getString(R.string.get_coupon_now_in_store_text));
                                    mYouPayLabel.setVisibility(View.VISIBLE);

                                    mDiscountTextView.setVisibility(View.GONE);
                                    mValueTextView.setVisibility(View.GONE);

                                    mCampaignDistanceTextView.setVisibility(View.VISIBLE);

                            }
                        } else {
                            // Reward mode shows the coupon button and the struck-through retail
                            // value. The value is formatted with splitByLengthPrice, so it carries
                            // that method's currency suffix; for example, 50000 becomes 50,000
                            // followed by the suffix.
                            mCouponBtn.setVisibility(View.VISIBLE);
                            mValue.setVisibility(View.VISIBLE);
                            mValueLabel.setVisibility(View.VISIBLE);
                
                            String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%2f");
                            SLocale.getLanguage(getActivity());
                            String value1 = splitByLengthPrice(String.valueOf((int)campaign.getRetailValue()));
                            SpannableString valueText = new SpannableString(value1);
                            valueText.setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);
                            // setText keeps the StrikethroughSpan here, and the paint flag from
                            // initializeView strikes the text through as well.
                            mValue.setText(valueText);
                            
                            
                            ArrayList<SUser.Wallet> wallets = getClientDataManager().getUserWallets(getActivity());
                            double pointAvalible = 0;
                            if (wallets != null && wallets.size() > 0) {
                                for (int i = 0; i < wallets.size(); i++) {
                                    pointAvalible = pointAvalible + wallets.get(i).getBalance();
                                }
                            }
                            
                            String strMoney = Utils.convertDoubleValueToString(pointAvalible, "", pressionFormat);
                            String value = splitByLengthPriceForEnglish(strMoney);
                        }

			try{
				mDateTextView.setVisibility(View.VISIBLE);
				// Sold-out campaigns get the text ENDED instead of the end date, though the
				// sold-out block below then hides this view.
				if (!isSoldOutCampaign) {
					Date endDate = campaign.getEndTime();
                                        mDateTextView.setText(Utils.formatDate(endDate, SLocale.getLanguage(getActivity())));
                                }else{
					mDateTextView.setText("ENDED");
                                }

			}catch(Exception e) {
				Utils.printException(e, LOG);
			}
			
			// track as ALERT when opened from an alert, otherwise as BROWSE
			if(getArguments() != null  && getArguments().containsKey("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT"))
			{
				// Only the presence of the alert key decides the action type; its value is never
				// read.
				TrackingTask.trackActionAsync(getActivity(), TrackActionType.ALERT, TrackObjectType.CAMPAIGN, mCampaign.getId());
			} else {
				TrackingTask.trackActionAsync(getActivity(), TrackActionType.BROWSE, TrackObjectType.CAMPAIGN, mCampaign.getId());
			}

			// The sold-out overrides run last, so they replace the button text, background and
			// date visibility set above. The button is also disabled, in addition to the
			// isSoldOutCampaign check in onClick.
			if(isSoldOutCampaign ) {
				mCouponBtn.setEnabled(false);
				mCouponBtn.setBackgroundResource(R.drawable.gray_button_background);
				mImgOfferDetailsSoldoutTextView.setText(getString(R.string.sold_out));
				mImgOfferDetailsSoldoutTextView.setVisibility(View.VISIBLE);
                                
                                mDateTextView.setVisibility(View.INVISIBLE);
                                
                                mCouponBtn.setText(getString(R.string.sold_out));
			}
			
				
			// notifyDataSetChanged runs only while the adapter field is set; onStop clears that
			// field.
			if(mImagesAdapter != null && mOfferImagePager != null) {
				mImagesAdapter.notifyDataSetChanged();
			}

			hideLoadingView();
		}
	}

	/**
	 * Follow needs a loaded campaign and a signed-in user; a signed-out user is sent to sign-in
	 * with FOLLOW_BTN_REQUEST_CODE, and the result replays the follow click. FollowFragment
	 * receives FOLLOW_CAMPAIGN as the type, the campaign id, and the flag that allows the theme
	 * color.
	 */
	private void follow() {
		LOG.info("follow");

		if(mCampaign == null)
			return;

		if(!getClientDataManager().isSignedIn(getActivity())) {
			requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
		} else {
			Bundle b = new Bundle(2);
			b.putString("FOLLOW_TYPE", "FOLLOW_CAMPAIGN");
			b.putInt("FOLLOW_ID", mCampaign.getId());
			b.putBoolean("FollowFragment:AllowApplyThemeColor", true);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
		}

		
	}
        
        /**
         * Fills the share template stored under key with the campaign id, merchant id and current
         * location id, through Utils.getFormatedShareMessage. It returns an empty string when no
         * campaign is loaded.
         */
        private String formatedContent(Defaults key) {
            if(mCampaign == null)
		return "";

            return Utils.getFormatedShareMessage(getActivity(), mCampaign.getId(), mCampaign.getMerchantId(), LocationSelectFragment.getCurrentLocationId(getActivity()), null, null, key.getValue(getActivity()));
        }
	
	/**
	 * Only starts the Facebook connection; the post itself is made in onFacebookConnectCallback
	 * once that callback reports success.
	 */
	protected void shareByFacebook() {
		LOG.info("share by Facebook");
		
		connectFacebook();
		
	}

	
	/**
	 * Each post field is built from its own template. A failed connection is logged and nothing is
	 * posted. The base callback runs in every case, after the post has been started.
	 */
	@Override protected void onFacebookConnectCallback(boolean isConnected) {
		LOG.info("Facebook connect Callback is success: " + isConnected);
		
		try {
		    if(isConnected) {
		        shareByFacebook(formatedContent(CAMP_FB_SHARE_NAME), 
                                formatedContent(CAMP_FB_SHARE_CAPTION),
                                formatedContent(CAMP_FB_SHARE_DESC), 
                                formatedContent(CAMP_FB_SHARE_LINK), 
                                formatedContent(CAMP_FB_SHARE_IMAGE));
    		} else {
    			LOG.warn("connect Facebook failed");
    		}
		} catch(Exception e) {
		    Utils.printException(e, LOG);
		}
		super.onFacebookConnectCallback(isConnected);
	}
	
	/**
	 * A successful post is reported as an FB action on this campaign; mCampaign must still be
	 * loaded when this runs.
	 */
	@Override protected void onFacebookShareCallback(boolean isShared) {
		LOG.info("onFacebook share callback is sucess: " + isShared);
		if(isShared) {
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.FB, TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onFacebookShareCallback(isShared);
	}

	/**
	 * The title and the body each come from their own template; nothing is sent when no campaign
	 * is loaded, and failures are logged.
	 */
	@Override protected void shareByEmail() {
		LOG.info("share by Email");
		
		try {
		    if(mCampaign != null) {
		        String formattedContent = formatedContent(CAMP_EMAIL_SHARE_MSG);
    		    shareByEmail(null, formatedContent(CAMP_EMAIL_SHARE_TITLE), formattedContent);
		    }
		} catch(Exception e) {
		    Utils.printException(e, LOG);
		}
	}

	
	/**
	 * A sent email is reported as an EMAIL action on this campaign; the base callback runs either
	 * way.
	 */
	@Override protected void onEmailShareCallback(boolean isShared) {
		LOG.info("onEmail share callback is success: " + isShared);
		if(isShared) {
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.EMAIL, TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onEmailShareCallback(isShared);
	}

	@Override protected void shareBySMS() {
		LOG.info("share by SMS");

		shareBySMS(formatedContent(CAMP_SMS_SHARE_MSG));
	}

	/**
	 * A successful share is reported as a WHATS_APP action; the base callback runs either way.
	 */
	@Override protected void onWhatsAppShareCallback(boolean isShared) {
		LOG.info("on Whats app share Callback is success: " + isShared);
		if(isShared) {
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.WHATS_APP, TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		
		super.onWhatsAppShareCallback(isShared);
	}

	/**
	 * WeChat reuses the WhatsApp template, so both send the same text.
	 */
	@Override protected void shareByWeChat() {
		LOG.info("share by WeChat");
		
		shareByWeChat(formatedContent(CAMP_WHTATSPP_SHARE_MSG));
		
	}

	@Override protected void shareByWhatsApp() {
		LOG.info("share by WhatsApp");
		
		shareByWhatsApp(formatedContent(CAMP_WHTATSPP_SHARE_MSG));
		
	}

	@Override protected void onSMSShareCallback(boolean isShared) {
		LOG.info("onSMS share callback is success: " + isShared);
		if(isShared) {
			// A sent message is reported as an SMS action; the base callback runs either way.
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.SMS, TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onSMSShareCallback(isShared);
	}
	
	@Override protected void shareByTwitter() {
		LOG.info("shareBy Twitter");
		
		shareByTwitter(formatedContent(CAMP_TWITTER_SHARE_MSG));
		
	}

	@Override protected void onTwitterShareCallback(boolean isShared) {
		LOG.info("on Twitter share callback");
		if(isShared) {
			// A successful tweet is reported as a TWITTER action on this campaign.
			TrackingTask.trackActionAsync(getActivity(), TrackActionType.TWITTER, TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onTwitterShareCallback(isShared);
	}

	/**
	 * Replays the click that needed sign-in, but only with RESULT_OK and a user who is now signed
	 * in. Coupon and follow call onClick directly; Facebook and share use performClick, which
	 * reaches onClick through the registered listener. The base handler runs afterwards in every
	 * case.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.info("on Activity Result");
		// after a successful sign-in, repeat the click that required it
		if(requestCode == MY_COUPON_BTN_REQUEST_CODE) {
			if(resultCode == FragmentActivity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				onClick(mCouponBtn);
			}
		}else if(requestCode == FOLLOW_BTN_REQUEST_CODE) {
			if(resultCode == FragmentActivity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				onClick(mFollowBtn);
			}
		}else if(requestCode == FACEBOOK_BTN_REQUEST_CODE) {
			if(resultCode == FragmentActivity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mFacebookBtn.performClick();
			}
		}else if(requestCode == SHARE_BTN_REQUEST_CODE) {
			if(resultCode == FragmentActivity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mShareBtn.performClick();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onStart() {
		super.onStart();
		// IS_FIRST_FEATURED and IS_SHOWED_SIGN_IN are static flags shared across the app. Example:
		// starting with true and false, the first onStart only sets IS_SHOWED_SIGN_IN. The next
		// start finds both true, clears IS_FIRST_FEATURED and takes the landing-page branch; later
		// starts take the else branch again.
		if(Utils.IS_FIRST_FEATURED && Utils.IS_SHOWED_SIGN_IN) {
			Utils.IS_FIRST_FEATURED = false;

			showLandingPage();
		} else {
		    Utils.IS_SHOWED_SIGN_IN = true;
	    }
		try	{
            // A tracking failure is logged and does not stop the start.
            TrackingUtils.trackViewName(getActivity(), "Offer Details");
        }catch(Exception e) {
            Utils.printException(e, LOG);
        }
	}
	
	@Override public void onStop()
	{
		// Only the field is cleared; the pager keeps the adapter it was given until loadCampaign
		// sets a new one.
		if(mImagesAdapter != null)
		{
			mImagesAdapter = null;
		}
		
		super.onStop();
	}

	// groups the digits in threes with commas and appends the currency sign
	public String splitByLengthPrice(String price)
	{
		// i only counts passes, while count is the real read position. When the length is not a
		// multiple of 3, the first pass writes the short leading group, and each later i divisible
		// by 3 writes the next three digits. Example: "1500000" writes "1," at i 0, "500," at i 3
		// and "000,". An empty price throws in the final substring.
		String newPrice = "";
		int startIndex = 0;
		int lastIndex = price.length()-1;
		int subLength = 0;
		
		int count = 0;
		
		// When the length is a multiple of 3, subLength stays 0 and every group has three digits:
		// "150000" gives "150," then "000,", returned as "150,000" plus the suffix.
		if(price.length()%3 != 0) {
			subLength = price.length()%3;
		}
		
		for (int i = startIndex; i<= lastIndex; i++) {
			if(i % 3 == 0) {
				if(subLength == 0) {
					newPrice += price.substring(count, count + 3) + ",";
					count = count + 3;
				}
			}
			
			if (subLength != 0) {
				newPrice += price.substring(0, subLength) + ",";
				count = subLength;
				subLength = 0;
			}
			
		}
		// The trailing comma is cut off before the suffix is appended.
		return newPrice.substring(0, newPrice.length()-1) + "đ";
	}
	
	// groups the digits in threes with commas
	public String splitByLengthPriceForEnglish(String price)
	{
		// Same grouping as splitByLengthPrice, without the suffix. Example: "12345" gives "12," at
		// i 0 and "345," at i 3, and returns "12,345"; a one- or two-digit price comes back
		// unchanged.
		String newPrice = "";
		int startIndex = 0;
		int lastIndex = price.length()-1;
		int subLength = 0;
		
		int count = 0;
		
		if(price.length()%3 != 0) {
			subLength = price.length()%3;
		}
		
		for (int i = startIndex; i<= lastIndex; i++) {
			if(i % 3 == 0) {
				if(subLength == 0) {
					newPrice += price.substring(count, count + 3) + ",";
					count = count + 3;
				}
			}
			
			// This runs only on the pass with i = 0, because subLength is cleared right after it.
			// That is why the i = 0 trigger above skips when a short leading group exists.
			if (subLength != 0) {
				newPrice += price.substring(0, subLength) + ",";
				count = subLength;
				subLength = 0;
			}
			
		}
		return newPrice.substring(0, newPrice.length()-1);
	}
	
	/**
	 * Recolors the coupon button's existing background drawable in place, mall color when enabled
	 * and dark gray when not, and sets the enabled state to match. The background must be a
	 * GradientDrawable, or the cast throws.
	 */
	private void changeBackgroundAndEnabledButton(boolean isEndabled) {
		GradientDrawable buttonBackground = (GradientDrawable) mCouponBtn.getBackground();
		if (isEndabled) {
			buttonBackground.setColor(Utils.getMallColor());
			mCouponBtn.setEnabled(true);
		} else {
			buttonBackground.setColor(Color.DKGRAY);
			mCouponBtn.setEnabled(false);
		}
		
	}
}
