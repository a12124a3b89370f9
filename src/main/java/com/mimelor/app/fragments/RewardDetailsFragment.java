/*
 * Shows one reward campaign and lets the user claim, follow or share it. loadContentInBackground
 * picks the campaign from the CAMPAIGN_ID argument or falls back to the featured campaign for the
 * current location, and measures distances from the user's coordinates to every location. loadView
 * then waits for a wallet refresh and runs loadCampaign on the UI thread, which fills the images,
 * the description, the nearest outlets, the prices, the end date and the stock. Claiming goes
 * through app sign-in, then club sign-in, both returning through onActivityResult by request code,
 * then either a point-balance confirmation dialog or direct coupon creation. initializeView must
 * bind the views before loadView or loadCampaign touch them.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.mimelor.SClientManager;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.SRequest.Response;
import com.mimelor.app.Constants;
import com.mimelor.app.Constants.Defaults;
import com.mimelor.app.LeftMenuView;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.app.adapter.ImagesFragmentAdapter;
import com.mimelor.app.asynctasks.TrackingTask;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.SubType;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser.Wallet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewardDetailsFragment extends MimelorFragment implements
		OnClickListener {

	/**
	 * Bundle key set to true in every sign-in request launched by requestTringAppLoginForResult,
	 * so the sign-in screen can tell it was opened from the get-now flow here.
	 */
	public static final String IS_REWARD_GET_NOW_CALLBACKS = "RewardDetailsFragment:GetNowCallbacks";

	protected ViewGroup mMainView;
	protected TextView mTitleTextView;
	protected ViewPager mOfferImagePager;
	protected CirclePageIndicator mOfferImageIndicator;
	protected Button mCouponBtn;
	protected TextView mCurrencyTextView;
	protected TextView mDateTextView;
	protected TextView mAvailableTextView;
	protected TextView mGetNowTextView;
	protected FrameLayout mOfferImagesLayout;
	protected TextView mValueTextView;
	protected ViewGroup mDetaisContainer;
	protected ViewGroup mOutletsContainer;
	protected ViewGroup mRetailerContainer;
	protected ViewGroup mRetailerDescriptionContainer;
	protected ViewGroup mPriceDetailsContainer;
	protected TextView mCampaignTandCTextView;
	protected TextView mSeeAllOutletTextView;
	protected ImageButton mShareBtn;
	protected ImageButton mFacebookBtn;
	protected ImageButton mFollowBtn;
	protected Button mGeneralTandCBtn;
	/**
	 * Set when the IS_FEATURE_CAMPAIGN argument is present or when loading falls back to the
	 * featured campaign; onChangeLocation only reloads or refreshes the campaign while this is
	 * true.
	 */
	protected boolean isFeatured;
	protected SCoupon mCoupon;
	protected SCampaign mCampaign;
	/**
	 * Distance from the user's coordinates to each location, keyed by location id. It stays null
	 * when no valid coordinates were seen, which makes computeOutletsDistance return null so
	 * outlets are neither sorted nor shown with a distance.
	 */
	protected SparseArray<Float> mLocationsDistances;
	/**
	 * The five request codes are distinct so onActivityResult can tell which button started a
	 * sign-in and resume that action once it succeeds.
	 */
	static final int MY_COUPON_BTN_TRING_LOGIN_REQUEST_CODE = 3000;
	static final int MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE = 3100;
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	private ImagesFragmentAdapter mImagesAdapter;
	private ImageView imgMagnifyingIcon;
	/**
	 * Set from the RewardsListingFragment:ShowRewardDetails argument; when true, closing the
	 * insufficient-points alert also finishes the hosting activity.
	 */
	private boolean isCallFromRewardsListing = false;
	/**
	 * Reset and then set from the campaign's sold-out tag in loadCampaign; while true, clicks on
	 * the coupon, share and Facebook buttons do nothing.
	 */
	private boolean isSoldOutCampaign = false;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	public RewardDetailsFragment() {
		super(R.layout.offer_details);
	}

	/**
	 * INVISIBLE keeps the scroll content's layout space while hiding it. Any exception, such as
	 * getView() returning null when no view exists yet, is logged instead of thrown.
	 */
	private void setContentHidden(boolean hide) {
		LOG.info("SetContentHidden");
		try {
			if (hide) {
				getView().findViewById(R.id.llScrollViewLinearLayout)
						.setVisibility(View.INVISIBLE);
			} else {
				getView().findViewById(R.id.llScrollViewLinearLayout)
						.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * Maps outlet id to the distance of that outlet's location. It returns null when either input
	 * is null. Outlets with no location id, or whose location has no distance, get no entry.
	 * Example: location 5 measured at 1.2 gives outlet 17 at location 5 the value 1.2.
	 */
	private SparseArray<Float> computeOutletsDistance(
			final ArrayList<SOutlet> outlets) {
		SparseArray<Float> outletsDistance = null;

		if (mLocationsDistances != null && outlets != null) {
			outletsDistance = new SparseArray<Float>();
			for (SOutlet o : outlets) {
				Integer locId = o.getLocationId();
				if (locId != null) {
					Float distance = mLocationsDistances.get(locId);
					if (distance != null) {
						// a zero distance is stored as unknown
						if (distance == 0.f) {
							// Because -1 is smaller than any real distance, outlets at a
							// zero-distance location sort ahead of all others in loadCampaign.
							distance = -1f;
						}
						outletsDistance.put(o.getId(), distance);
					}
				}
			}
		}

		return outletsDistance;
	}

	/**
	 * Does nothing when the user is already signed in. Otherwise it adds flags to the given
	 * bundle, or to a new one, and opens SigninFragment for a result. onActivityResult then
	 * matches requestCode to resume the action that was interrupted.
	 */
	private void requestTringAppLoginForResult(Bundle b,
			boolean closeAfterComplete, int requestCode) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean(IS_REWARD_GET_NOW_CALLBACKS, true);
			b.putBoolean("CLOSE_AFTER_COMPLETE", closeAfterComplete);
			b.putBoolean("REQUEST_RESULT", true);

			MimelorFragmentActivity.fireFragmentIntentForResult(this,
					SigninFragment.class, b, requestCode);
		}
	}

	/**
	 * Unlike the app sign-in helper, this opens ClubSignInFragment whatever the sign-in state. The
	 * callers here pass MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE, whose result creates or confirms
	 * the coupon.
	 */
	private void requestClubLoginForResult(Bundle b,
			boolean closeAfterComplete, int requestCode) {
		if (b == null) {
			b = new Bundle();
		}
		b.putBoolean("CLOSE_AFTER_COMPLETE", closeAfterComplete);
		b.putBoolean("REQUEST_RESULT", true);

		MimelorFragmentActivity.fireFragmentIntentForResult(this,
				ClubSignInFragment.class, b, requestCode);
	}

	/**
	 * Creates a coupon for mCampaign, so mCampaign must be set. When there is no connection it
	 * shows an error and stops. On success it refreshes the user's wallets and only then opens
	 * DownloadedCouponFragment for the new coupon id.
	 */
	private void callbackGetNow() {

		LOG.info("callback GetNow");
		if (!Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
			return;
		}

		getClientDataManager().requestCreateCouponSynchronously(getActivity(),
				mCampaign.getId(), null, new SRequest.AsyncTaskListner() {

					@Override
					public void onStartRequest() {
						showLoadingView();
					}

					@Override
					public void onCompleteRequest(Response response) {
						hideLoadingView();
						// A null response is handed to the alert as well, and the flow stops
						// before any wallet refresh or navigation.
						if (response == null || !response.success) {
							LOG.debug("create coupon faild with message");
							Utils.showAlertDialog(getActivity(), response);
							return;
						}
						try {
							// The returned wallet list is not read; the wallet callback only
							// serves to order navigation after the refresh.
							getClientDataManager().requestUserWallets(
									getActivity(),
									new SClientManager.GetWalletListner() {

										@Override
										public void onStartRequest() {
											showLoadingView();
										}

										@Override
										public void onCompleteRequest(
												ArrayList<Wallet> wallets) {
											hideLoadingView();

											LOG.debug("create coupon succeed");
											// parseInt throws NumberFormatException when the
											// response has no couponId or holds a non-numeric one.
											Integer couponId = Integer
													.parseInt(response.result
															.get("couponId"));
											Bundle b = new Bundle();
											b.putInt("COUPON_ID", couponId);
											MimelorFragmentActivity
													.fireFragmentIntent(
															getActivity(),
															DownloadedCouponFragment.class,
															b);
										}
									});
						} catch (Exception e) {
							Utils.printException(e, LOG);
						}
					}
				});
	}

	/**
	 * Opens sign-in without expecting a result, and does nothing when the user is already signed
	 * in.
	 */
	private void requestLogin(Bundle b, boolean closeAfterComplete) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", closeAfterComplete);

			MimelorFragmentActivity
					.fireFragmentIntent(getActivity(), SigninFragment.class, b);
		}
	}

	/**
	 * mMainView is bound in initializeView, so this must not run before that.
	 */
	public void setVisiblity(int visible) {
		mMainView.setVisibility(visible);
	}

	/**
	 * A null campaign shows the no-rewards alert and keeps the content hidden. Otherwise it stores
	 * the campaign and fills every section. It touches views, so it runs on the UI thread, which
	 * loadView ensures through runOnUiThread.
	 */
	private void loadCampaign(SCampaign campaign) {
		LOG.info("Load Campaing");

		if (campaign == null) {
			Utils.showAlertDialog(getActivity(),
					Constants.Defaults.MSG_NO_REWARDS_AVAILABLE
							.getValue(getActivity()), null);
			setContentHidden(true);
		} else {
			setContentHidden(false);
			mCampaign = campaign;

			if (campaign.getImages() != null
					&& campaign.getImages().length > 0) {

				LOG.debug("campaign image length: "
						+ campaign.getImages().length);
				// show all campaign images
				Point screenSize = Utils.getScreenSize(getActivity());
				// Each image slot spans the full screen width and is 200dp tall, converted to
				// pixels for this device.
				int offerImageWidth = screenSize.x;
				int offerImageHeight = Utils.convertDpToPixel(
						200.0F, getActivity());

				mImagesAdapter = new ImagesFragmentAdapter(
						getChildFragmentManager(), campaign.getImages(), true,
						offerImageWidth, offerImageHeight);

				// Only the first adapter created is attached. A later load builds a new adapter
				// but leaves the one already on the pager in place.
				if (mOfferImagePager.getAdapter() == null) {
					mOfferImagePager.setAdapter(mImagesAdapter);
				}

				// The dot indicator appears only for two or more images. The magnifying icon is
				// shown in both branches.
				if (campaign.getImages().length > 1) {
					mOfferImageIndicator.setVisibility(View.VISIBLE);
					mOfferImageIndicator.setViewPager(mOfferImagePager);
					mOfferImageIndicator.setMaxIndicatorNumber(campaign
							.getImages().length);
					imgMagnifyingIcon.setVisibility(View.VISIBLE);
				} else {
					imgMagnifyingIcon.setVisibility(View.VISIBLE);
					mOfferImagePager.setCurrentItem(0);
				}
			}

			mTitleTextView.setText(campaign.getName());

			// Offer Details
			mDetaisContainer.removeAllViews();
			MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(
					getActivity(), "DETAILS", campaign.getDescription(), 7);
			mDetaisContainer.addView(dView);

			// Offer Outlets
			final ArrayList<SOutlet> allCampaignOutlets = getClientDataManager()
					.getOutletsBy(getActivity(), campaign.getId());

			// A null result, when there are no coordinates or no outlets, skips the sort below,
			// and every outlet view gets a null distance.
			final SparseArray<Float> outletsDistance = computeOutletsDistance(allCampaignOutlets);

			if (outletsDistance != null) {
				try {
					Collections.sort(allCampaignOutlets,
							new Comparator<SOutlet>() {
								@Override
								public int compare(SOutlet lhs, SOutlet rhs) {
									// An outlet with no entry gives a null distance and sorts
									// after every outlet that has one.
									int r = 1;
									try {
										Float lhsDist = outletsDistance.get(lhs
												.getId());
										Float rhsDist = outletsDistance.get(rhs
												.getId());
										if (lhsDist != null && rhsDist != null) {
											r = lhsDist.compareTo(rhsDist);
										} else {
											// Example: lhs has no entry and rhs has 2.5, giving 1
											// - 0 = 1, so lhs goes after. When both lack an entry
											// the result is 0. If an exception occurs, r keeps its
											// initial 1.
											r = (lhsDist == null ? 1 : 0)
													- (rhsDist == null ? 1 : 0);
										}
									} catch (Exception e) {
									}
									return r;
								}
							});
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}

			mOutletsContainer.removeAllViews();
			if (allCampaignOutlets != null) {
				// Iterates the list after sorting, so when distances exist the three shown are the
				// first three by distance, with -1 entries first.
				for (int i = 0; i < allCampaignOutlets.size(); ++i) {
					SOutlet o = allCampaignOutlets.get(i);
					Float dist = null;

					if (outletsDistance != null) {
						dist = outletsDistance.get(o.getId());
					}

					MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(
							getActivity(), o, dist);
					mOutletsContainer.addView(oView);

					// show at most three outlets
					if (i >= 2)
						break;
				}
			}

			if (outletsDistance != null) {
				if (allCampaignOutlets != null
						&& allCampaignOutlets.size() > 0) {
					SOutlet currentOutlet = allCampaignOutlets.get(0);

					Float distance = outletsDistance
							.get(currentOutlet.getId());
					if (distance != null && distance != -1f && distance != 0f) {
						Utils.formatedDistanceInKm(distance);
					}
				}
			}

			// A campaign with no terms clears the text, so terms from an earlier campaign are not
			// left on screen.
			String s = campaign.gettAndC();
			LOG.debug("terms string: " + s);
			if (s != null) {
				mCampaignTandCTextView.setText(s);
			} else {
				mCampaignTandCTextView.setText("");
			}
			mGeneralTandCBtn.setText(Html.fromHtml(getResources().getString(
					R.string.terms_and_conds)), BufferType.SPANNABLE);

			mCouponBtn.setText(getResources().getString(
					R.string.get_now_upper_text));
			mCouponBtn.setBackgroundResource(R.drawable.getnow_btn_bg);
			mPriceDetailsContainer.setVisibility(View.VISIBLE);
			mGetNowTextView.setVisibility(View.INVISIBLE);
			// "$" and "%.2f" are passed as the fallbacks for the configured currency symbol and
			// number format; the same format is reused below for point values.
			String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL
					.getValue(getActivity(), "$");
			String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT
					.getValue(getActivity(), "%.2f");
			String value = Utils.convertFloatValueToString(
					campaign.getRetailValue(), currencySymbol,
					pressionFormat);
			// The span covers the whole string, so the retail value is drawn fully struck through.
			SpannableString valueText = new SpannableString(value);
			valueText.setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);

			mValueTextView.setText(valueText);

			try {
				Date endDate = campaign.getEndTime();
				// Any exception while reading or formatting the end date is logged, and the date
				// text keeps its previous value.
				mDateTextView.setText("Ends "
						+ Utils.formatDate(endDate,
								SLocale.getLanguage(getActivity())));
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}

			// A null count is shown as "0", the same as no coupons left.
			if (campaign.getCouponsAvailable() != null) {
				mAvailableTextView.setText(String.valueOf(campaign
						.getCouponsAvailable().intValue()));
			} else {
				mAvailableTextView.setText("0");
			}

			mCurrencyTextView.setText("");
			mCurrencyTextView.setVisibility(View.VISIBLE);
			// POINT shows the value formatted without a symbol, falling back to the symbol plus
			// the raw value if formatting throws. STAMP shows the value followed by the currency
			// name. OPEN hides the view. Any other subtype leaves it empty but visible.
			if (campaign.getSubType() == SubType.POINT) {
				try {
					float campVal = campaign.getCampaignValue();
					String str = Utils.convertFloatValueToString(campVal, "",
							pressionFormat);

					mCurrencyTextView.setText(str);
				} catch (Exception e) {
					mCurrencyTextView.setText(currencySymbol
							+ campaign.getCampaignValue());
				}

			} else if (campaign.getSubType() == SubType.STAMP) {
				String visitInfo = campaign.getCampaignValue() + " "
						+ campaign.getCurrency();
				mCurrencyTextView.setText(visitInfo);
			} else if (campaign.getSubType() == SubType.OPEN) {
				mCurrencyTextView.setText("");
				mCurrencyTextView.setVisibility(View.GONE);
			}

			// Each load sends exactly one tracking action: ALERT when opened with the alert
			// argument, otherwise BROWSE.
			if (getArguments() != null
					&& getArguments().containsKey(
							"INTENT_PARAM_TRACK_ACTION_TYPE_ALERT")) {
				TrackingTask.trackActionAsync(getActivity(),
						TrackActionType.ALERT, TrackObjectType.CAMPAIGN,
						mCampaign.getId());
			} else {
				TrackingTask.trackActionAsync(getActivity(),
						TrackActionType.BROWSE, TrackObjectType.CAMPAIGN,
						mCampaign.getId());
			}

			// The flag is reset before the check so that a reloaded campaign without a sold-out
			// tag enables the buttons again; the get-now text and background were already restored
			// above.
			isSoldOutCampaign = false;

			if (campaign.getSoldOutTag() != null) {
				isSoldOutCampaign = true;
				mCouponBtn.setBackgroundResource(R.drawable.soldout_btn_bg);
				mCouponBtn.setText(getString(R.string.sold_out));
			}

			if (mImagesAdapter != null && mOfferImagePager != null) {
				mImagesAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * The three text views start at "0" and are overwritten just before the dialog is shown. New
	 * balance is balance minus cost. Example: balance 150 and value 100 with "%.2f" give 150.00,
	 * 100.00 and 50.00.
	 */
	@SuppressWarnings("deprecation")
	private void useCustomDialog(final double balance, final SCampaign campaign) {

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.rewards_confirmation_box_layout);

		// set title
		TextView tvTitle = (TextView) dialog
				.findViewById(R.id.tvPopupRewardsTitle);
		tvTitle.setText(Defaults.APP_NAME.getValue(getActivity()));

		String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT
				.getValue(getActivity(), "%.2f");

		// set user balance
		TextView tvUserBalance = (TextView) dialog
				.findViewById(R.id.tvPopupUserBalance);
		tvUserBalance.setText("0");

		// set reward point
		TextView tvRewardPoint = (TextView) dialog
				.findViewById(R.id.tvPopupRewardsPoint);
		tvRewardPoint.setText("0");

		// set new balance
		TextView tvNewBalance = (TextView) dialog
				.findViewById(R.id.tvPopupNewBalance);
		tvNewBalance.setText("0");

		// Button - Cancel
		Button btnCancel = (Button) dialog
				.findViewById(R.id.btnPopupRewardsCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Button - Confirm
		Button btnConfirm = (Button) dialog
				.findViewById(R.id.btnPopupRewardsConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the connectivity check fails, the dialog stays open and no coupon is
				// requested.
				if (Utils.showAlertIfNoInternet(getActivity())) {
					callbackGetNow();
					dialog.dismiss();
				}

			}
		});

		String strUserBalance = Utils.convertDoubleValueToString(balance, "",
				pressionFormat);
		tvUserBalance.setText(strUserBalance);

		String strCampaignValue = Utils.convertDoubleValueToString(
				campaign.getCampaignValue(), "", pressionFormat);
		tvRewardPoint.setText(strCampaignValue);

		String strNewBalance = Utils.convertDoubleValueToString(balance
				- campaign.getCampaignValue(), "", pressionFormat);
		tvNewBalance.setText(strNewBalance);

		dialog.show();

	}

	/**
	 * Uses the balance of the first wallet whose currency id matches the campaign's; with no
	 * wallets or no match the balance stays 0. Example: cost 100 and balance 80 show the
	 * insufficient-points alert, while a balance of 100 opens the confirmation dialog.
	 */
	private void showConfirmDialog() {

		double balance = 0;

		List<Wallet> lstWallets = getClientDataManager().getUserWallets(
				getActivity());
		if (lstWallets != null) {
			for (int index = 0; index < lstWallets.size(); index++) {

				Wallet wallet = lstWallets.get(index);

				if (wallet.getCurrencyId() == mCampaign.getCurrencyId()) {
					balance = wallet.getBalance();
					break;
				}
			}
		}

		if (balance >= mCampaign.getCampaignValue()) {
			useCustomDialog(balance, mCampaign);
		} else {
			Utils.showAlertDialog(getActivity(),
					Constants.Defaults.MSG_INSUFFICIENT_POINTS
							.getValue(getActivity()),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When this screen was opened from the rewards listing, finishing the
							// activity returns the user there.
							if (isCallFromRewardsListing) {
								getActivity().finish();
							}
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Needs a loaded campaign. A user who is not signed in is sent to sign-in with
	 * FOLLOW_BTN_REQUEST_CODE, and onActivityResult replays the follow click after it succeeds.
	 */
	private void follow() {
		LOG.info("follow");
		if (mCampaign == null) {
			return;
		}

		if (!getClientDataManager().isSignedIn(getActivity())) {
			requestTringAppLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
			return;
		}

		Bundle b = new Bundle(2);
		b.putString("FOLLOW_TYPE", "FOLLOW_CAMPAIGN");
		b.putInt("FOLLOW_ID", mCampaign.getId());

		MimelorFragmentActivity.fireFragmentIntent(getActivity(),
				FollowFragment.class, b);
	}

	/**
	 * Fills the share template found under the given key with the campaign id, merchant id and
	 * current location id. It returns "" when no campaign is loaded.
	 */
	private String formatedContent(Defaults key) {
		if (mCampaign == null) {
			return "";
		}
		String content = Utils.getFormatedShareMessage(getActivity(),
				mCampaign.getId(), mCampaign.getMerchantId(),
				LocationSelectFragment.getCurrentLocationId(getActivity()),
				null, null, key.getValue(getActivity()));

		return content;
	}

	/**
	 * Only starts the connection; the actual share happens in onFacebookConnectCallback.
	 */
	protected void shareByFacebook() {
		LOG.info("share by Facebook");
		connectFacebook();
	}

	/**
	 * Binds the share buttons if they are still null, so the mall colour can be applied even when
	 * this runs before initializeView. Featured screens with no campaign load the featured
	 * campaign for the new location. Otherwise the title switches to the merchant name and the
	 * image pager is rebuilt.
	 */
	@Override
	protected void onChangeLocation() {
		if (mShareBtn == null) {
			mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
			mFacebookBtn = (ImageButton) getView().findViewById(
					R.id.facebookButton);
			mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
		}

		int mallColor = Utils.getMallColor();
		mShareBtn.setBackgroundColor(mallColor);
		mFacebookBtn.setBackgroundColor(mallColor);
		mFollowBtn.setBackgroundColor(mallColor);

		super.onChangeLocation();
		LOG.info("onChangeLocation");
		if (isFeatured) {
			try {
				if (mCampaign == null) {
					setTitle("");
					mCampaign = getClientDataManager().getFeaturedCampaign(
							getActivity(),
							LocationSelectFragment
									.getCurrentLocationId(getActivity()));
					mCoupon = null;
					loadCampaign(mCampaign);
				} else {

					SMerchant merchant = getClientDataManager()
							.getMerchantById(getActivity(),
									mCampaign.getMerchantId());
					if (merchant != null) {
						setTitle(merchant.getName());
					}

					if (mCampaign.getImages() != null
							&& mCampaign.getImages().length > 0) {

						LOG.debug("campaign image length: "
								+ mCampaign.getImages().length);
						// show all campaign images
						Point screenSize = Utils.getScreenSize(getActivity());
						int offerImageWidth = screenSize.x;
						int offerImageHeight = Utils.convertDpToPixel(
								200.0F, getActivity());

						// This adapter uses the activity's fragment manager, whereas loadCampaign
						// builds its adapter on the child fragment manager.
						mImagesAdapter = new ImagesFragmentAdapter(
								getActivity().getSupportFragmentManager(),
								mCampaign.getImages(), true, offerImageWidth,
								offerImageHeight);

						if (mOfferImagePager.getAdapter() == null) {
							mOfferImagePager.setAdapter(mImagesAdapter);
						}

						if (mCampaign.getImages().length > 1) {
							mOfferImageIndicator.setVisibility(View.VISIBLE);
							mOfferImageIndicator.setViewPager(mOfferImagePager);
							mOfferImageIndicator
									.setMaxIndicatorNumber(mCampaign
											.getImages().length);

							imgMagnifyingIcon.setVisibility(View.VISIBLE);
						} else {
							imgMagnifyingIcon.setVisibility(View.VISIBLE);
							mOfferImagePager.setCurrentItem(0);
						}
						mImagesAdapter.notifyDataSetChanged();
					}

				}
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	}

	/**
	 * Hides the content and shows the loading view; loadCampaign reveals the content and
	 * loadView's callback hides the loading view. All lookups sit in one try, so a failure leaves
	 * the later fields unbound.
	 */
	@Override
	protected void initializeView() {
		LOG.info("initializeView");
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.tring313_listing_bg));

			setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		try {

			setContentHidden(true);

			hideInsideLoadingView();
			hideLoadingView();
			showLoadingView();

			mMainView = (ViewGroup) getView().findViewById(
					R.id.scrOfferMainLayout);
			mTitleTextView = (TextView) getView()
					.findViewById(R.id.tvOfferTitle);
			mValueTextView = (TextView) getView().findViewById(R.id.tvOfferValue);
			mAvailableTextView = (TextView) getView().findViewById(R.id.tvOfferAvailable);
			mPriceDetailsContainer = (ViewGroup) getView().findViewById(R.id.rlOfferDetailGetNow);
			mGeneralTandCBtn = (Button) getView().findViewById(R.id.btnOfferTandC);
			mOfferImagesLayout = (FrameLayout) getView().findViewById(R.id.flOfferImageLayout);
			imgMagnifyingIcon = (ImageView) getView().findViewById(R.id.imgOfferDetailsMagnifying);
			mOfferImagePager = (ViewPager) getView().findViewById(R.id.pagOfferImage);
			mOfferImageIndicator = (CirclePageIndicator) getView().findViewById(R.id.indOfferImage);

			mCouponBtn = (Button) getView().findViewById(R.id.btnOfferBuyNow);
			mCurrencyTextView = (TextView) mPriceDetailsContainer.findViewById(R.id.tvOfferYouPay);
			mCurrencyTextView.setTextColor(getResources().getColor(R.color.color_152_45_108_pink));
			mDateTextView = (TextView) getView().findViewById(R.id.tvOfferDate);
			mGetNowTextView = (TextView) getView().findViewById(
					R.id.tvOfferYouPay);

			mDetaisContainer = (ViewGroup) getView().findViewById(
					R.id.rlOfferDetailLayout);
			mOutletsContainer = (ViewGroup) getView().findViewById(
					R.id.llOfferOutletsLayout);

			// This text is replaced by the HTML terms string in loadCampaign.
			mGeneralTandCBtn.setText(Utils.getCouponTermText(getActivity()));
			mGeneralTandCBtn.setOnClickListener(this);

			mCampaignTandCTextView = (TextView) getView().findViewById(
					R.id.tvOfferCampgainTandC);

			mSeeAllOutletTextView = (TextView) getView().findViewById(
					R.id.tvOfferOutletsSeeAll);
			// The see-all link starts hidden but keeps its click handler, which opens the store
			// directory for the campaign.
			mSeeAllOutletTextView.setVisibility(View.GONE);
			mSeeAllOutletTextView.setOnClickListener(this);

			mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
			mShareBtn.setOnClickListener(this);
			mFacebookBtn = (ImageButton) getView().findViewById(
					R.id.facebookButton);
			mFacebookBtn.setOnClickListener(this);

			mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
			mFollowBtn.setOnClickListener(this);

			// The cast expects the image frame's parent to be a LinearLayout; a ClassCastException
			// is caught by the block's handler. Only the width is changed, to the screen width.
			LinearLayout.LayoutParams campainImageParams = (LinearLayout.LayoutParams) mOfferImagesLayout
					.getLayoutParams();

			Point size = Utils.getScreenSize(getActivity());

			int offerImageWidth = size.x;
			Utils.convertDpToPixel(200.0F, getActivity());
			campainImageParams.width = offerImageWidth;
			mOfferImagesLayout.setLayoutParams(campainImageParams);

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * INVISIBLE rather than GONE, so the layout keeps its size while hidden.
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
	 * An explicit CAMPAIGN_ID wins. When it is missing or not found, the featured campaign for the
	 * current location is used and isFeatured is set. Distances are computed only when both
	 * coordinates are non-null and neither is 0 or -1; otherwise mLocationsDistances keeps its
	 * previous value.
	 */
	@Override
	protected void loadContentInBackground() {
		LOG.info("load conetnt In background");
		SCampaign camp = null;

		Bundle argument = getArguments();
		if (argument != null) {
			if (argument.containsKey("CAMPAIGN_ID")) {
				Integer campaignId = getArguments().getInt("CAMPAIGN_ID");

				camp = getClientDataManager().getCampaignById(getActivity(),
						campaignId);
			}

			if (argument.containsKey("IS_FEATURE_CAMPAIGN")) {
				isFeatured = true;
			}
			
			if (argument.containsKey("RewardsListingFragment:ShowRewardDetails")) {
				isCallFromRewardsListing = true;
			}
		}

		if (camp == null) {
			try {
				camp = getClientDataManager().getFeaturedCampaign(
						getActivity(),
						LocationSelectFragment.getCurrentLocationId(getActivity()));
				isFeatured = true;
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}

		mCoupon = null;
		mCampaign = camp;

		Double lat = getClientDataManager().getLatitude();
		Double lng = getClientDataManager().getLongitude();
		if (lat != null && lng != null && lat != 0 && lng != 0 && lat != -1
				&& lng != -1) {

			mLocationsDistances = new SparseArray<Float>();

			ArrayList<SLocation> locations = getClientDataManager()
					.getAllLocations(getActivity());
			// A location whose coordinates fail is logged and skipped, so one bad location does
			// not stop the others from being measured.
			for (SLocation l : locations) {
				try {
					Float dist = Utils.distance(lat, lng, l.getCoordinates()
							.getLatitude(), l.getCoordinates().getLongitude());
					if (dist != null) {
						mLocationsDistances.put(l.getId(), dist);
					}
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}
	}

	/**
	 * Registers the coupon click handler, then refreshes wallets. After the refresh it waits 600
	 * ms on a worker thread and posts loadCampaign and hideLoadingView to the UI thread. If the
	 * fragment is detached, getActivity() returns null and the exception is logged.
	 */
	@Override
	protected void loadView() {
		LOG.info("loadView");

		mCouponBtn.setOnClickListener(this);

		getClientDataManager().requestUserWallets(getActivity(),
				new SClientManager.GetWalletListner() {

					@Override
					public void onStartRequest() {
					}

					@Override
					public void onCompleteRequest(ArrayList<Wallet> wallets) {
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Thread.sleep(600);
									getActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {
											loadCampaign(mCampaign);
											hideLoadingView();
										}
									});
								} catch (Exception e) {
									Utils.printException(e, LOG);
								}
							}
						});
						t.start();
					}
				});
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	/**
	 * Returns false without a network connection or on any exception. It returns true when
	 * campaigns or featured campaigns changed, which also broadcasts a left-menu update. Merchant
	 * and location refreshes run as well but do not affect the result.
	 */
	@Override
	protected boolean updateContentInBackground() {
		LOG.info("updateContentInBackground");
		boolean isUpdated = false;

		if (!Utils.isNetworkAvailable(getActivity())) {
			return isUpdated;
		}

		try {
			isUpdated = getClientDataManager().updateCampaignsSynchronusly(
					getActivity());
			isUpdated |= getClientDataManager()
					.updateFeaturedCampaignsSynchronusly(getActivity());

			if (isUpdated) {
				LeftMenuView.BroadcastActiveCategoriesOrLocationsUpdated(getActivity());
			}
			getClientDataManager().updateMerchantsSynchronusly(getActivity());
			getClientDataManager().updateLocationsSynchronusly(getActivity());

		} catch (Exception e) {
			isUpdated = false;
		}

		return isUpdated;
	}

	/**
	 * Reloads only when no campaign is loaded yet; a screen that already shows a campaign is left
	 * as it is.
	 */
	@Override
	protected void refreshView() {
		if (mCampaign == null) {
			loadContentInBackground();
			loadView();
		}
	}

	/**
	 * Ignores every click until a campaign is loaded. The coupon button sends users who are not
	 * signed in to app sign-in and signed-in users to club sign-in, and both continue in
	 * onActivityResult. Share and Facebook clicks made while signed out start sign-in and are
	 * replayed afterwards.
	 */
	@Override
	public void onClick(View v) {
		LOG.info("onClick");
		try {
			if (mCampaign != null) {
				if (v == mCouponBtn) {

					if (isSoldOutCampaign) {
						return;
					}

					if (!Utils
							.showInternetConnectionErrorIfnoInternet(getActivity())) {
						return;
					}

					if (!getClientDataManager().isSignedIn(getActivity())) {
						requestTringAppLoginForResult(null, true,
								MY_COUPON_BTN_TRING_LOGIN_REQUEST_CODE);
					} else {
						requestClubLoginForResult(null, true,
								MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE);
					}

				} else if (v == mShareBtn) {
					if (isSoldOutCampaign) {
						return;
					}

					if (!getClientDataManager().isSignedIn(getActivity())) {
						requestTringAppLoginForResult(null, true,
								SHARE_BTN_REQUEST_CODE);
					} else {
						showShareOptions();
					}
				} else if (v == mFacebookBtn) {
					// The Facebook branch checks connectivity before the sold-out flag, while the
					// coupon branch checks sold-out first; either check alone ends the click.
					if (!Utils
							.showInternetConnectionErrorIfnoInternet(getActivity())) {
						return;
					}

					if (isSoldOutCampaign) {
						return;
					}
					if (!getClientDataManager().isSignedIn(getActivity())) {
						requestTringAppLoginForResult(null, true,
								FACEBOOK_BTN_REQUEST_CODE);

					} else {
						shareByFacebook();
					}
				} else if (v == mFollowBtn) {
					follow();
				} else if (v == mGeneralTandCBtn) {
					Bundle argu = new Bundle();
					argu.putString("weburl",
							Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity()));
					MimelorFragmentActivity.fireFragmentIntent(getActivity(),
							WebviewFragment.class, argu);
				} else if (v == mSeeAllOutletTextView) {
					LOG.debug("see all outlets");
					
					Bundle argu = new Bundle();
					argu.putInt("CAMPAIGN_ID", mCampaign.getId());
					MimelorFragmentActivity.fireFragmentIntent(getActivity(),
							StoreDirectoryFragment.class, argu);

				}

			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * All five share fields come from campaign templates. The superclass callback runs after both
	 * success and failure.
	 */
	@Override
	protected void onFacebookConnectCallback(boolean success) {
		LOG.info("Facebook connect Callback is success: " + success);
		try {
			if (success) {

				String name = formatedContent(Defaults.CAMP_FB_SHARE_NAME);
				String caption = formatedContent(Defaults.CAMP_FB_SHARE_CAPTION);
				String desc = formatedContent(Defaults.CAMP_FB_SHARE_DESC);
				String link = formatedContent(Defaults.CAMP_FB_SHARE_LINK);
				String imageUrl = formatedContent(Defaults.CAMP_FB_SHARE_IMAGE);
				shareByFacebook(name, caption, desc, link, imageUrl);

			} else {
				LOG.warn("connect Facebook failed");
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		super.onFacebookConnectCallback(success);
	}

	/**
	 * A successful share is tracked against mCampaign's id; the share callbacks below follow the
	 * same pattern for their own channels.
	 */
	@Override
	protected void onFacebookShareCallback(boolean success) {
		LOG.info("onFacebook share callback is sucess: " + success);
		if (success) {
			TrackingTask.trackActionAsync(getActivity(),
					TrackActionType.FB, TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onFacebookShareCallback(success);
	}

	/**
	 * Does nothing when no campaign is loaded; the title and body are both filled from campaign
	 * email templates.
	 */
	@Override
	protected void shareByEmail() {
		LOG.info("share by Email");
		try {
			String content;
			if (mCampaign != null) {
				content = formatedContent(Defaults.CAMP_EMAIL_SHARE_MSG);
				String title = formatedContent(Defaults.CAMP_EMAIL_SHARE_TITLE);
				shareByEmail(null, title, content);
			}

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected void onEmailShareCallback(boolean success) {
		LOG.info("onEmail share callback is success: " + success);
		if (success) {
			TrackingTask.trackActionAsync(getActivity(),
					TrackActionType.EMAIL, TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onEmailShareCallback(success);
	}

	@Override
	protected void shareBySMS() {
		LOG.info("share by SMS");
		String contents = formatedContent(Defaults.CAMP_SMS_SHARE_MSG);
		shareBySMS(contents);
	}

	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		LOG.info("on Whats app share Callback is success: " + success);
		if (success) {
			TrackingTask.trackActionAsync(getActivity(),
					TrackActionType.WHATS_APP, TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onWhatsAppShareCallback(success);
	}

	/**
	 * WeChat reuses the WhatsApp message template key.
	 */
	@Override
	protected void shareByWeChat() {
		LOG.info("share by WeChat");
		String contents = formatedContent(Defaults.CAMP_WHTATSPP_SHARE_MSG);
		shareByWeChat(contents);
	}

	@Override
	protected void shareByWhatsApp() {
		LOG.info("share by WhatsApp");
		String contents = formatedContent(Defaults.CAMP_WHTATSPP_SHARE_MSG);
		shareByWhatsApp(contents);
	}

	@Override
	protected void onSMSShareCallback(boolean success) {
		LOG.info("onSMS share callback is success: " + success);
		if (success) {
			TrackingTask.trackActionAsync(getActivity(),
					TrackActionType.SMS, TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onSMSShareCallback(success);
	}

	@Override
	protected void shareByTwitter() {
		LOG.info("shareBy Twitter");
		String contents = formatedContent(Defaults.CAMP_TWITTER_SHARE_MSG);
		shareByTwitter(contents);
	}

	@Override
	protected void onTwitterShareCallback(boolean success) {
		LOG.info("on Twitter share callback");

		if (success) {
			TrackingTask.trackActionAsync(getActivity(),
					TrackActionType.TWITTER, TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onTwitterShareCallback(success);
	}

	/**
	 * Only RESULT_OK results are handled. After app sign-in, a club sign-in flag set to true in
	 * the extras, together with membership, skips club sign-in; otherwise club sign-in is
	 * requested. POINT campaigns then get the balance dialog, OPEN and STAMP create the coupon
	 * directly, and other subtypes do nothing. Follow, Facebook and share requests replay their
	 * clicks once the user is signed in.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.info("on Activity Result");
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MY_COUPON_BTN_TRING_LOGIN_REQUEST_CODE) {
				// The app sign-in result must carry extras here; getExtras() is read without a
				// null check.
				if (data.getExtras().containsKey("SignUpFragment:ClubSignIn")) {
					if (data.getExtras().getBoolean("SignUpFragment:ClubSignIn")
							&& getClientDataManager().isMemeber(getActivity())) {

						SCampaign.SubType subType = mCampaign.getSubType();
						if (subType == SCampaign.SubType.POINT) {
							showConfirmDialog();
						} else if (subType == SCampaign.SubType.OPEN
								|| subType == SCampaign.SubType.STAMP) {
							callbackGetNow();
						}

					} else {
						requestClubLoginForResult(null, true,
								MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE);
					}
				} else {
					requestClubLoginForResult(null, true,
							MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE);
				}
			} else if (requestCode == MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE) {

				SCampaign.SubType subType = mCampaign.getSubType();

				if (subType == SCampaign.SubType.POINT) {
					showConfirmDialog();
				} else if (subType == SCampaign.SubType.OPEN
						|| subType == SCampaign.SubType.STAMP) {
					callbackGetNow();
				}

			} else if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
				if (getClientDataManager().isSignedIn(getActivity())) {
					onClick(mFollowBtn);
				}
			} else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
				if (getClientDataManager().isSignedIn(getActivity())) {
					mFacebookBtn.performClick();
				}
			} else if (requestCode == SHARE_BTN_REQUEST_CODE) {
				if (getClientDataManager().isSignedIn(getActivity())) {
					mShareBtn.performClick();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			TrackingUtils.trackViewName(getActivity(), "Offer Details");
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	public void onStop() {
		// loadCampaign and onChangeLocation create a new adapter, and the notify step checks for
		// null, so clearing the field here is handled there.
		if (mImagesAdapter != null) {
			mImagesAdapter = null; // clean up
		}
		super.onStop();
	}

}
