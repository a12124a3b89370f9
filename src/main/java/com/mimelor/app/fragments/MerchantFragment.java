/*
 * Shows one merchant's detail screen: the merchant is loaded in the background from the id in the
 * fragment arguments, then the screen is filled with a banner image, a thumbnail, a description
 * block and its outlets sorted by distance from the user. The base fragment's lifecycle hooks
 * drive this: initializeView binds views, loadContentInBackground sets mMerchant and mCampaignId,
 * and loadView renders through updateWithMerchant or closes the activity. The share and Facebook
 * buttons need sign-in; when the user is signed out, a sign-in screen is opened for a result and
 * onActivityResult repeats the click that started it. Each successful share callback records a
 * tracking action for the merchant.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.app.asynctasks.TrackingTask;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MerchantFragment extends MimelorFragment implements View.OnClickListener {
	/**
	 * Request codes tell onActivityResult which button's action to repeat once sign-in returns
	 * RESULT_OK.
	 */
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;

	private ImageView mBigImageView;
	private ImageView mThumbImageView;
	private ViewGroup mOutletContainer;
	private RelativeLayout rlMerchantDetails;

	private SMerchant mMerchant;
	/**
	 * Stays null when there are no arguments and defaults to 0 otherwise; only a nonzero value
	 * makes updateWithMerchant list the campaign's outlets instead of the merchant's.
	 */
	private Integer mCampaignId;

	private ImageButton mShareBtn;
	private ImageButton mFacebookBtn;
	private ImageButton mFollowBtn;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	public MerchantFragment() {
		super(R.layout.merchant_layout);
	}

	@Override
	protected void onChangeLocation() {
		// The buttons are looked up here only if initializeView has not bound them yet, so the
		// tint can be applied whichever hook runs first.
		if (mShareBtn == null) {
			mShareBtn = (ImageButton) getView().findViewById(
					R.id.shareButton);
			mFacebookBtn = (ImageButton) getView().findViewById(
					R.id.facebookButton);
			mFollowBtn = (ImageButton) getView().findViewById(
					R.id.followButton);
		}

		// The flag is cleared before reading the color; being static, it also stays cleared for
		// every later caller of getMallColor.
		Utils.USE_DEFAULT_MALL_COLOR = false;
		int mallColor = Utils.getMallColor();

		mShareBtn.setBackgroundColor(mallColor);
		mFacebookBtn.setBackgroundColor(mallColor);
		mFollowBtn.setBackgroundColor(mallColor);

		super.onChangeLocation();
	}

	@Override
	protected void initializeView() {
		// Each view is looked up from the inflated merchant_layout, so the later steps depend on
		// initializeView running before loadView.
		mBigImageView = (ImageView) getView().findViewById(R.id.merchanImageView);
		mThumbImageView = (ImageView) getView().findViewById(R.id.merchantThumbImageView);
		mOutletContainer = (ViewGroup) getView().findViewById(R.id.odOutletsLayout);
		rlMerchantDetails = (RelativeLayout) getView().findViewById(R.id.rlMerchantDetailLayout);
		mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
		mShareBtn.setOnClickListener(this);
		mFacebookBtn = (ImageButton) getView().findViewById(R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);
		mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
		mFollowBtn.setOnClickListener(this);

		Point size = Utils.getScreenSize(getActivity());
		// The banner height is the screen width times this ratio, with 0 treated as unset; for
		// example, a 1080 px wide screen and the 0.625 fallback give a 675 px tall banner.
		float ratio = Constants.Defaults.MERCHANT_DETAIL_IMAGE_RATION.getFloatValue(getActivity());
		if (ratio == 0)
			ratio = 0.625F;

		int h = (int) (size.x * ratio);
		mBigImageView.setLayoutParams(new RelativeLayout.LayoutParams(size.x, h));

		setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("on click");
				Bundle b = new Bundle();
				try {
					// The store finder opens preselected on the merchant's first outlet when one
					// exists; any error is swallowed, so it still opens, just without OUTLET_ID.
					ArrayList<SOutlet> outlets = getClientDataManager().getOutletsBy(getActivity(), null, mMerchant.getId());
					if (outlets != null && outlets.size() > 0)
						b.putInt("OUTLET_ID", outlets.get(0).getId());
				} catch (Exception e) {
				}
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreFinderFragment.class, b);
			}
		}
		);
	}


	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		Integer merchantId = null;

		if (getArguments() != null) {
			// Bundle.getInt returns 0 when the key is absent, so merchantId is only null when
			// there are no arguments at all.
			merchantId = getArguments().getInt("MERCHANT_ID");
			mCampaignId = getArguments().getInt("CAMPAIGN_ID", 0);
		}

		mMerchant = getClientDataManager().getMerchantById(getActivity(), merchantId);
	}

	@Override
	protected void loadView() {
		// With no merchant found there is nothing to show, so the hosting activity is closed.
		if (mMerchant != null)
			updateWithMerchant(mMerchant);
		else
			getActivity().finish();
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	@Override
	protected boolean updateContentInBackground() {
		boolean isUpdated = false;
		try {
			// Any failure during the synchronous update is reported as "not updated".
			isUpdated = getClientDataManager().updateMerchantsSynchronusly(getActivity());
		} catch (Exception e) {
		}
		return isUpdated;
	}

	@Override
	protected void refreshView() {
	}

	/**
	 * Maps outlet id to the distance of its location from the user's coordinates; it returns an
	 * empty array for null or empty input, and null when no usable coordinates exist.
	 */
	SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets) {
		SparseArray<Float> outletsDistance = null;
		if (outlets == null || outlets.size() == 0)
			outletsDistance = new SparseArray<Float>();
		else {
			Double lat = getClientDataManager().getLatitude();
			Double lng = getClientDataManager().getLongitude();
			SparseArray<Float> locationsDistances = null;
			// A latitude or longitude that is null, 0 or -1 is treated as having no position, so
			// no distances are computed.
			if (lat != null && lng != null && lat != 0 && lng != 0 && lat != -1 && lng != -1) {
				locationsDistances = new SparseArray<Float>();
				ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
				for (SLocation l : locations) {
					try {
						// A location whose distance cannot be computed is logged and left out, so
						// its outlets get no entry.
						Float dist = Utils.distance(lat, lng, l.getCoordinates().getLatitude(), l.getCoordinates().getLongitude());
						if (dist != null)
							locationsDistances.put(l.getId(), dist);
					} catch (Exception e) {
						Utils.printException(e, LOG);
					}
				}
			}

			if (locationsDistances != null && outlets != null) {
				outletsDistance = new SparseArray<Float>();
				for (SOutlet o : outlets) {
					Integer locId = o.getLocationId();
					if (locId != null) {
						Float distance = locationsDistances.get(locId);
						if (distance != null) {
							// An exact zero is stored as -1F, so an outlet at the user's own
							// coordinates carries -1 rather than 0, and it sorts before all
							// positive distances.
							if (distance == 0.0F)
								distance = -1F;
							outletsDistance.put(o.getId(), distance);
						}
					}
				}
			}
		}
		return outletsDistance;
	}

	/**
	 * Renders a merchant into the bound views; it is called from loadView only when the merchant
	 * is non-null.
	 */
	private void updateWithMerchant(SMerchant m) {
		if (m == null)
			return;

		// The title is set only when the activity has a support action bar; the cast assumes the
		// host is an AppCompatActivity.
		if (m.getName() != null)
			if (getActivity() != null)
				if (((AppCompatActivity)getActivity()).getSupportActionBar() != null)
					setTitle(m.getName());

		// With no lifestyle images the banner is hidden; otherwise only the first one is loaded,
		// and a failed load hides the banner too.
		if (m.getLifestyleImages() == null || m.getLifestyleImages().length == 0) {
			mBigImageView.setVisibility(View.GONE);
		} else {
			// Keeps any previous image while loading, waits 10 ms, caches in memory and on disk,
			// and posts callbacks through a Handler bound to the calling thread.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(false)
					.delayBeforeLoading(10)
					.showImageOnFail(null)
					.showImageForEmptyUri(null)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.handler(new Handler())
					.build();


			getImageLoaderWithConfig().displayImage(m.getLifestyleImages()[0], mBigImageView, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					LOG.info("image loader start loading");
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
					LOG.info("image loader load failed");
					if (mBigImageView != null)
						mBigImageView.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
											  Bitmap bitmap) {
					LOG.info("image loader Load success");

					if (mBigImageView != null) {
						mBigImageView.setVisibility(View.VISIBLE);
						mBigImageView.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					LOG.info("image loader load cancelled");
				}
			});
		}

		// With no images the thumbnail is hidden; otherwise the first image is loaded, and a
		// failed load leaves the view visible but empty.
		if (m.getImages() == null || m.getImages().length <= 0) {
			mThumbImageView.setVisibility(View.GONE);
		} else {

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(false)
					.delayBeforeLoading(10)
					.showImageOnFail(null)
					.showImageForEmptyUri(null)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.handler(new Handler())
					.build();


			getImageLoaderWithConfig().displayImage(m.getImages()[0], mThumbImageView, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					LOG.info("image loader start loading");
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
					LOG.info("image loader load failed");
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
											  Bitmap bitmap) {
					LOG.info("image loader Load success");
					if (mThumbImageView != null) {
						LOG.debug("get retailer image success");
						// A white background is painted behind the loaded thumbnail bitmap.
						mThumbImageView.setBackgroundColor(Color.parseColor("#ffffff"));
						mThumbImageView.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					LOG.info("image loader load cancelled");
				}
			});
		}

		// this is to show the merchant details
		rlMerchantDetails.removeAllViews();
		// The title comes from mMerchant and the description from m; when called from loadView
		// they are the same object.
		MimelorViewFactory.DetailView detailView = new MimelorViewFactory.DetailView(getActivity(), mMerchant.getName(), m.getDescription(), Gravity.FILL_HORIZONTAL);
		detailView.showTitle();
		detailView.setTitlePadding(0, 0, 0, Utils.convertDpToPixel(5, getActivity()));
		rlMerchantDetails.addView(detailView);

		ArrayList<SOutlet> outlets = null;
		// A nonzero campaign id selects that campaign's outlets; otherwise all outlets of this
		// merchant are listed.
		if (mCampaignId != null && mCampaignId != 0)
			outlets = getClientDataManager().getOutletsBy(getActivity(), mCampaignId);
		else
			outlets = getClientDataManager().getOutletsBy(getActivity(), null, m.getId());
		SparseArray<Float> outletsDistance = null;
		try {
			outletsDistance = computeOutletsDistance(outlets);
			final SparseArray<Float> distances = outletsDistance;
			if (outletsDistance != null)
				Collections.sort(outlets, new Comparator<SOutlet>() {
					@Override
					public int compare(SOutlet lhs, SOutlet rhs) {
						// Outlets without a distance sort after those with one.
						int i = 0;
						try {
							Float lhsDist = distances.get(lhs.getId());
							Float rhsDist = distances.get(rhs.getId());
							if (lhsDist == null || rhsDist == null)
								i = (lhsDist == null ? 1 : 0) - (rhsDist == null ? 1 : 0);
							else
								i = lhsDist.compareTo(rhsDist);
						} catch (Exception e) {
						}
						// Any exception inside the comparison makes the pair compare as equal.
						return i;
					}
				});
		} catch (Exception e) {
			// Sorting errors are only logged, and the outlets keep their fetched order.
			Utils.printException(e, LOG);
		}

		mOutletContainer.removeAllViews();
		// Each outlet gets a view carrying its distance, or null when it has none.
		for (SOutlet o : outlets) {
			Float dist = null;
			if (outletsDistance != null)
				dist = outletsDistance.get(o.getId());
			LOG.debug("merchant outlet name: " + o.getName());
			MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(getActivity(), o, dist);
			mOutletContainer.addView(oView);
		}
	}

	/**
	 * Acts only when the user is signed out; the added flags go to the sign-in screen, and its
	 * result returns to onActivityResult under requestCode.
	 */
	private void requestLoginForResult(Bundle b, boolean showCloseAfter, int requestCode) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null)
				b = new Bundle();

			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
		}
	}

	@Override
	public void onClick(View v) {
		// Share needs sign-in first, and a signed-in user goes straight to the share options.
		if (v == mShareBtn) {
			if (!getClientDataManager().isSignedIn(getActivity()))
				requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			else
				showShareOptions();
		} else if (v == mFacebookBtn) {
			// Facebook proceeds only when the connectivity check returns true, then asks for
			// sign-in if needed before connecting.
			if (Utils.showInternetConnectionErrorIfnoInternet(getActivity()))
				if (!getClientDataManager().isSignedIn(getActivity()))
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				else
					shareByFacebook();
		} else if (v == mFollowBtn) {
			follow();
		}
	}

	/**
	 * A signed-out user is sent to sign-in without a request code, so the follow is not repeated
	 * afterwards; a signed-in user opens FollowFragment for this merchant with theme coloring
	 * allowed.
	 */
	protected void follow() {
		if (mMerchant != null) {
			if (!getClientDataManager().isSignedIn(getActivity()))
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, null);
			else {
				Bundle b = new Bundle(2);
				b.putString("FOLLOW_TYPE", "FOLLOW_MERCHANT");
				b.putInt("FOLLOW_ID", mMerchant.getId());
				b.putBoolean("FollowFragment:AllowApplyThemeColor", true);
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
			}
		}
	}

	/**
	 * Builds share text from the template stored under key, passing the merchant id and the
	 * current location id; it returns an empty string when no merchant is loaded.
	 */
	private String formatedContent(Constants.Defaults key) {
		String content = "";
		if (mMerchant != null) {
			content = Utils.getFormatedShareMessage(getActivity(),
					null,
					mMerchant.getId(),
					LocationSelectFragment.getCurrentLocationId(getActivity()),
					null, null,
					key.getValue(getActivity()));
		}
		return content;
	}


	@Override
	protected void shareByEmail() {
		if (mMerchant != null)
			shareByEmail(new String[0], formatedContent(Constants.Defaults.MERCH_EMAIL_SHARE_TITLE), formatedContent(Constants.Defaults.MERCH_EMAIL_SHARE_MSG));
	}

	@Override
	protected void onEmailShareCallback(boolean success) {
		if (success) {
			// The tracking call reads mMerchant's id, so it relies on a merchant having been
			// loaded.
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onEmailShareCallback(success);
	}

	@Override
	protected void shareBySMS() {
		shareBySMS(formatedContent(Constants.Defaults.MERCH_SMS_SHARE_MSG));
	}

	@Override
	protected void onSMSShareCallback(boolean success) {
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onSMSShareCallback(success);
	}

	@Override
	protected void shareByTwitter() {
		shareByTwitter(formatedContent(Constants.Defaults.MERCH_TWITTER_SHARE_MSG));
	}

	@Override
	protected void onTwitterShareCallback(boolean success) {
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onTwitterShareCallback(success);
	}

	/**
	 * Facebook sharing only starts the connection; the post itself is built in
	 * onFacebookConnectCallback once the connection succeeds.
	 */
	protected void shareByFacebook() {
		connectFacebook();
	}

	@Override
	protected void shareByWhatsApp() {
		shareByWhatsApp(formatedContent(Constants.Defaults.MERCH_WHTATSPP_SHARE_MSG));
	}

	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onWhatsAppShareCallback(success);
	}

	@Override
	protected void onFacebookConnectCallback(boolean success) {
		if (success) {
			String name = formatedContent(Constants.Defaults.MERCH_FB_SHARE_NAME);
			String caption = formatedContent(Constants.Defaults.MERCH_FB_SHARE_CAPTION);
			String desc = formatedContent(Constants.Defaults.MERCH_FB_SHARE_DESC);
			String link = formatedContent(Constants.Defaults.MERCH_FB_SHARE_LINK);
			String image = formatedContent(Constants.Defaults.MERCH_FB_SHARE_IMAGE);

			// An empty image template falls back to the first location's first image; if that
			// location has no images, the image stays empty.
			if (image.equalsIgnoreCase("")) {
				ArrayList<SLocation> locs = getClientDataManager().getAllLocations(getActivity());
				if (locs.size() > 0) {
					try {
						image = locs.get(0).getImages()[0];
					} catch (Exception e) {
						Log.w("MerchantFragment", "No image found for Location[0]");
						image = "";
					}
				}
			}
			// All five fields are built from templates by formatedContent before posting.
			shareByFacebook(name, caption, desc, link, image);
		}
		super.onFacebookConnectCallback(success);
	}

	@Override
	protected void onFacebookShareCallback(boolean success) {
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB, SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onFacebookShareCallback(success);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The follow case can only match when another caller started sign-in with this code,
		// because follow does not pass it.
		if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK)
				if (getClientDataManager().isSignedIn(getActivity()))
					onClick(mFollowBtn);
		} else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK)
				if (getClientDataManager().isSignedIn(getActivity()))
					mFacebookBtn.performClick();
		} else if (requestCode == SHARE_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK)
				if (getClientDataManager().isSignedIn(getActivity()))
					mShareBtn.performClick();
		}
		// The base class still receives every result after the button replay.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// The screen view is tracked on each start, and tracking failures are only logged.
			TrackingUtils.trackViewName(getActivity(), "Merchant Details");
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
}
