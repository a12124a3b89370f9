/*
 * Shows the coupon just downloaded or bought: its code, promo code, barcode image and how to
 * present it, with the merchant's name as the title. MimelorFragment drives it through the
 * overridden hooks. initializeView looks up the views and builds the listeners, loadView fills
 * them from the COUPON_ID argument, and onChangeLocation tints the title with the mall colour.
 * When coupon expiry alerts are off, the tip text becomes tappable and sends a request through
 * getClientDataManager to enable them, with mUpdatePreferenceTask marking a request in flight.
 */
package com.mimelor.app.fragments;

import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadedCouponFragment  extends MimelorFragment
{
	private Logger LOG = LoggerFactory.getLogger(this.getClass());
	
	ImageView mBarCodeImageView;
	TextView mTitleTextView;
	TextView mTxtGuide1;
	TextView mDescTextView;
	TextView mEmailTextView;
	TextView mCouponCodeTextView;
	TextView mPromoCodeTextView;
	TextView mPayeeNoteTextView;
	TextView mSecondStepTextView;
	TextView mTxtTipDetails;
	LinearLayout llPromoCode;
	
	SCampaign mCampaign;
	
	/**
	 * Non-null only while a preference update is running; the click handler checks it so that a
	 * second request is not started.
	 */
	private SRequest.AsyncTask mUpdatePreferenceTask;
	private SRequest.AsyncTaskListner mUpdatePreferenceTaskListner;
	private View.OnClickListener mTurnOnListener;
	
	public DownloadedCouponFragment() {
		super(R.layout.downloaded_coupon);
	}
	
	@Override
	protected void onChangeLocation() {
		// Looks up only the title and guide views if initializeView has not set them yet;
		// mDescTextView is assigned only in initializeView, so that method must have run before
		// this one.
		if (mTitleTextView == null) {
			mTitleTextView = (TextView)getView().findViewById(R.id.titleTextView);
			mTxtGuide1 = (TextView)getView().findViewById(R.id.txt_guide_1);
		}
		
		Utils.USE_DEFAULT_MALL_COLOR = false;
		int themeColor = Utils.getMallColor();
		
		// The cast requires the title's background in the layout to be a GradientDrawable; its
		// border is set 3 dp wide, converted to pixels for this screen, in the theme colour.
		GradientDrawable budgetBg = (GradientDrawable)mTitleTextView.getBackground();
		budgetBg.setStroke(Utils.convertDpToPixel(3, getActivity()), themeColor);
		
		mTitleTextView.setTextColor(themeColor);
		
		mTxtGuide1.setText(getString(R.string.retrieve_your_coupons_text));
		mDescTextView.setText(getString(R.string.coupon_saved_text_no_color));
		
		super.onChangeLocation();
	}
		
	@Override
	protected void initializeView() {
		try {
			// Failures setting the background and title are logged and skipped, so the view
			// lookups below still run.
			getView().getRootView().setBackgroundColor(this.getResources().getColor(R.color.general_bg));
			setTitle(getResources().getString(R.string.app_name));
		} catch (Exception ex) {
			Utils.printException(ex, LOG);
		}

		mTitleTextView = (TextView)getView().findViewById(R.id.titleTextView);
		mDescTextView = (TextView)getView().findViewById(R.id.descTextView);
		mEmailTextView = (TextView)getView().findViewById(R.id.emailTextView);
		mCouponCodeTextView = (TextView)getView().findViewById(R.id.couponCodeTextView);
		mPromoCodeTextView = (TextView)getView().findViewById(R.id.promoCodeTextView);
		mPayeeNoteTextView = (TextView)getView().findViewById(R.id.payeeNoteTextView);
		mSecondStepTextView = (TextView)getView().findViewById(R.id.secondStepTextView);
		mBarCodeImageView = (ImageView)getView().findViewById(R.id.barCodeImageView);
		llPromoCode = (LinearLayout)getView().findViewById(R.id.llDownloadPromoCode);
		mTxtTipDetails = (TextView)getView().findViewById(R.id.txtTipDetails);
		{
			Spannable wordtoSpan = new SpannableString(this.getActivity().getResources().getString(R.string.tip_detail));        
			mTxtTipDetails.setText(wordtoSpan);
		}
		mTxtGuide1 = (TextView)getView().findViewById(R.id.txt_guide_1);
				
		// The listener reads mTurnOnListener when a request completes, not when it is built, so
		// assigning that field further down still works.
		mUpdatePreferenceTaskListner = new SRequest.AsyncTaskListner() {
			@Override
			public void onStartRequest() {
				DownloadedCouponFragment.this.showLoadingView();
			}
			
			@Override
			public void onCompleteRequest(SRequest.Response response) {
				// Cleared first so that a later tap can start a new request, whatever the outcome.
				mUpdatePreferenceTask = null;
				
				DownloadedCouponFragment.this.hideLoadingView();
				if (response != null && response.success) {
					// Checks isPreferenceEnable again rather than the response body. If alerts now
					// read as enabled, the tip stops being tappable and a dialog confirms;
					// otherwise the tap handler stays for another try.
					if (getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.COUPON_EXPIRY)) {
						{
							Spannable wordtoSpan = new SpannableString(DownloadedCouponFragment.this.getActivity().getResources().getString(R.string.tip_detail));
							mTxtTipDetails.setText(wordtoSpan);
						}
						mTxtTipDetails.setOnClickListener(null);
						
						Utils.showAlertDialog(getActivity(), "Preferences updated", null);
					} else {
						LOG.debug("Expiry Alerts is turn off");
						mTxtTipDetails.setOnClickListener(mTurnOnListener);
					}
				} else {
					Utils.makeToast(getActivity(), response);
				}
			}
		};
		
		// turns the coupon expiry alerts on
		mTurnOnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUpdatePreferenceTask == null) {
					// Sends a list holding one map, with only COUPON_EXPIRY set to ENABLE.
					HashMap<SUser.Preference, SUser.PreferenceStatus> pref = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
					pref.put(SUser.Preference.COUPON_EXPIRY, SUser.PreferenceStatus.ENABLE);
					ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> prefs = new ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>>();
					prefs.add(pref);
					mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
				}
			}
		};
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}
	
	@Override
	protected void loadContentInBackground() {
		
	}
	
	@Override
	protected void loadView() {
		// The whole activity is finished when the COUPON_ID argument is missing, or when the
		// coupon or its campaign cannot be found.
		if (getArguments() != null && getArguments().containsKey("COUPON_ID")) {
			Integer couponId = getArguments().getInt("COUPON_ID");
			
			SCoupon coupon = getClientDataManager().getCouponById(getActivity(), couponId);
			if (coupon == null) {
				getActivity().finish();
				LOG.debug("downloaded coupon loadview finish - coupon = null for couponid = "+couponId);
				return;
			}
			
			mCampaign = getClientDataManager().getCampaignById(getActivity(), coupon.getCampaignId());
			if (mCampaign == null) {
				getActivity().finish();
				return;
			}
			
			SMerchant merchant = SClientManager.getInstance().getMerchantById(getActivity(), mCampaign.getMerchantId());
			setTitle(merchant.getName());
			// The barcode image is requested at the full screen size; with a null or empty barcode
			// string the view is removed from the layout.
			if (mCampaign.getBarCodeImage() != null && mCampaign.getBarCodeImage().length() > 0) {
				Point screenSize = Utils.getScreenSize(getActivity());
				getImageFetcher().DisplayImage(mCampaign.getBarCodeImage(), mBarCodeImageView, screenSize.x, screenSize.y);
			} else {
				mBarCodeImageView.setVisibility(View.GONE);
			}
			
			// TRANSACTIONAL campaigns get the purchase layout with the user's name as the email;
			// any other subtype gets the download layout; a null subtype leaves the views as
			// inflated.
			SCampaign.SubType subType = mCampaign.getSubType();
			if (subType != null) {
				LOG.debug("campaign subType: " + subType);
				if (subType == SCampaign.SubType.TRANSACTIONAL) {
					setForPurchased(couponId.toString(), mCampaign.getPromoCode(), getClientDataManager().getUsername(getActivity()));
				} else {
					setForDownloaded(couponId.toString(), mCampaign.getPromoCode());
				}
			}
			
			if (mTxtTipDetails != null) {
				if (getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.COUPON_EXPIRY)) {
					LOG.debug("Expiry Alerts is turn on");
				} else {
					LOG.debug("Expiry Alerts is turn off");
					String tipDet = this.getResources().getString(R.string.tip_detail);
					// The tip is made tappable only when "alert" occurs in it after the first
					// character; if the word is absent, the tip stays plain text even with alerts
					// off.
					int pos = tipDet.indexOf("alert");
					Spannable wordtoSpan = new SpannableString(tipDet);       
					if (pos > 0) {
						{
							Spannable wordtoSpan2 = new SpannableString(this.getActivity().getResources().getString(R.string.tip_detail));        
							mTxtTipDetails.setText(wordtoSpan2);
						}
						mTxtTipDetails.setOnClickListener(mTurnOnListener);					
					}
				}						
			}	
		}
		else {
			getActivity().finish();
			LOG.debug("downloaded coupon loadview finish - couponId = null");
		}
	}
	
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
	 * Fills the views for a free coupon: the coupon id serves as the code, the email and payee
	 * note are hidden, and the promo row stays only for a non-blank promo code.
	 */
	public void setForDownloaded(String couponCode, String promoCode) {
		mEmailTextView.setVisibility(View.GONE);
		mCouponCodeTextView.setText(couponCode);
		if (promoCode != null && promoCode.trim().length() > 0) {
			mPromoCodeTextView.setText(promoCode);
		} else {
			llPromoCode.setVisibility(View.GONE);
		}
		mPayeeNoteTextView.setVisibility(View.GONE);
		// A REWARD campaign replaces this step text with the reward wording; mCampaign must have
		// been set by loadView first, or the default text stays.
		mSecondStepTextView.setText(R.string.present_downloaded_coupon_text);
		if (mCampaign != null && mCampaign.getType() != null) {
			if (mCampaign.getType() == SCampaign.Type.REWARD) {
				mSecondStepTextView.setText(R.string.present_reward_coupon_text);
			}
		}
	}
	
	/**
	 * Follows the same layout rules as setForDownloaded, but also shows the email and a fixed
	 * "Purchase Success" title, with the paid-coupon step text unless the campaign is a REWARD.
	 */
	public void setForPurchased(String couponCode, String promoCode, String email) {
		mTitleTextView.setText("Purchase Success");
		mEmailTextView.setText(email);
		mCouponCodeTextView.setText(couponCode);
		if (promoCode != null && promoCode.trim().length() > 0) {
			mPromoCodeTextView.setText(promoCode);
		} else {
			llPromoCode.setVisibility(View.GONE);
		}
		mPayeeNoteTextView.setVisibility(View.GONE);
		mSecondStepTextView.setText(R.string.present_paid_coupon_text);
		if (mCampaign != null && mCampaign.getType() != null) {
			if (mCampaign.getType() == SCampaign.Type.REWARD) {
				mSecondStepTextView.setText(R.string.present_reward_coupon_text);
			}
		}
	}
	
	
}
