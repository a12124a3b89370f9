/*
 * Shows the user's coupons in a list with two tabs, new and used, plus merchant, type and history
 * filters and a free-text search. loadContentInBackground reads and sorts both coupon lists and
 * computes location distances. loadView then selects a tab, which runs updateCoupons: it filters
 * that tab's list on a worker thread and installs a fresh MyCouponsAdappter on the UI thread. The
 * filter buttons open select fragments for a result. onActivityResult stores each choice in
 * mMerchantFilter or in the static type and history filters, then rebuilds the list. The adapter's
 * search filter narrows mCoupons further, and getView and onItemClick both index into mCoupons.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.mimelor.SLocale;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.SubType;
import com.mimelor.model.SCampaign.Type;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SCoupon.CouponStatus;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser.Preference;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both click interfaces itself. onClick handles the two tab buttons and the three
 * filter buttons, and onItemClick opens a coupon's details. The search button gets its own
 * anonymous listener instead.
 */
public class MyCouponsFragment extends MimelorFragment implements AdapterView.OnItemClickListener,
        OnClickListener {

    /**
     * Logger
     */
    private Logger LOG = LoggerFactory.getLogger(this.getClass());

    /**
     * Coupons the list currently shows, after the merchant, type and history filters and any
     * search text. updateCoupons and the search filter's publishResults each replace the whole
     * list. getCount, getView and onItemClick all index into it, so drawn rows and taps stay
     * aligned.
     */
    protected ArrayList<SCoupon> mCoupons;

    protected ListView mListView;

    protected Button mUsedCouponsBtn;

    protected Button mNewCouponsBtn;

    /**
     * Merchant chosen in MerchantSelectFragment; null means coupons of every merchant pass the
     * merchant step of filterCouponsList.
     */
    private SMerchant mMerchantFilter;

    /**
     * True while the new-coupons tab is active. It decides which source list is refiltered after a
     * filter change, which merchant select flag is sent, and whether filterCouponsList applies the
     * history filter.
     */
    private boolean isShowingNewCouponList = true;

    private Button btnFilterMerchants;

    private Button btnFilterType;

    private Button btnFilterHistory;

    private EditText mSearchEditText;
    
    private ImageButton mSeachButton;
    
    /**
     * Replaced on every updateCoupons pass; the search TextWatcher reaches the latest instance
     * through this field.
     */
    private MyCouponsAdappter mAdapter;

    /**
     * Search text listener created in loadView; each text change is passed to the current
     * adapter's filter.
     */
    private TextWatcher mSearchTextWatcher;
    
    /**
     * Source list for the new tab, sorted by coupon id, highest first. sortDefaultsCoupons falls
     * back to an empty list, not null, when loading fails.
     */
    private ArrayList<SCoupon> lstNewCoupons;
    
    /**
     * Source list for the used tab, sorted by coupon time, newest first; also an empty list rather
     * than null on load failure.
     */
    private ArrayList<SCoupon> lstUsedCoupons;

	private static DateFormat mDateFormatter;

	/**
	 * Distance from the current position per location id. It is filled in loadContentInBackground
	 * only when a usable latitude and longitude are known.
	 */
	private SparseArray<Float> lstLocationsDistances;
 	
	/**
	 * Nearest usable location distance per campaign id, or -1 when none of the campaign's
	 * locations has one.
	 */
	private SparseArray<Float> lstCampaignsDistances;
  
    /**
     * Coupon type filter
     */
	public static Type mCouponTypeFilter = null;

    /**
     * History filter
     */
	public static CouponStatus mHistoryFitler = null;

    /**
     * Selected merchant identifier extra key
     */
    public static final String MERCHANT_ID_PARAMS = "MyCouponsFragment:MerchantIdParams";

    /**
     * Extra key telling whether the new coupons list is shown
     */
    public static final String IS_NEW_COUPONS_PARAMS = "MyCouponsFragment:IsNewCouponsParams";

	/**
	 * onClick puts exactly one of this flag and the used-coupons flag below into the bundle,
	 * telling MerchantSelectFragment which tab opened it.
	 */
	public static final String SHOW_NEW_COUPONS_MERHCANT_SELECT_FRAGMENT = "NewCoupons:ShowMerchantSelect";

    public static final String SHOW_USED_COUPONS_MERCHANT_SELECT_FRAGMENT = "UsedCoupons:ShowMerchantSelect";

    public static final String SHOW_TYPE_SELECT_FRAGMENT = "MyCouponsFragment:ShowTypeSelect";

    public static final String SHOW_HISTORY_SELECT_FRAGMENT = "MyCouponsFragment:ShowHistorySelect";

	/**
	 * Hands the my_coupons layout to MimelorFragment; initializeView later finds the views through
	 * getView().
	 */
	public MyCouponsFragment() {
		super(R.layout.my_coupons);
	}

	/**
	 * Rebuilds both source lists from the client data manager and sorts them. Each list is a new
	 * ArrayList copy, so the sort reorders only these copies.
	 */
	private void sortDefaultsCoupons() {
		LOG.info("sortCoupons");
	        // A failed load leaves an empty list, so the sorting and filtering that follow need no
	        // null checks.
	        try {
				lstNewCoupons = new ArrayList<SCoupon>(getClientDataManager().getAllNewCoupons(getActivity()));
			}
	        catch (Exception e){
	        	lstNewCoupons = new ArrayList<SCoupon>();
	        }
	        
	        try {
	        	lstUsedCoupons = new ArrayList<SCoupon>(getClientDataManager().getAllUsedCoupons(getActivity()));
	        }
	        catch (Exception e){
	        	lstUsedCoupons = new ArrayList<SCoupon>();
	        }

        	try {
	        	Collections.sort(lstNewCoupons, new Comparator<SCoupon>() {

					@Override
					public int compare(SCoupon lhs, SCoupon rhs) {
						// Falls back to 1 when reading an id throws, so the comparison returns a
						// value instead of aborting the sort.
						int result = 1;

						try {
							Integer lhsid = lhs.getId();
							// Comparing rhs to lhs gives descending order: ids 3, 9 and 5 end up
							// as 9, 5, 3.
							result = Integer.valueOf(rhs.getId()).compareTo(lhsid);
						} catch (Exception e) {

						}

						return result;
					}

				});
			}
        	catch (Exception e){
        		// A sorting failure is only logged, so the used list below is still loaded and
        		// sorted.
        		Utils.printException(e, LOG);
        	}
        	
        	try {
	        	Collections.sort(lstUsedCoupons, new Comparator<SCoupon>() {
					@Override
					public int compare(SCoupon lhs, SCoupon rhs) {
						int result = 1;

						try {
							Date ldate = lhs.getTime();
							Long lhsTime = ldate.getTime();
							Date rdate = rhs.getTime();
							// Descending by time, so a coupon from today sorts above one from last
							// week. A null time makes getTime throw, and the fallback 1 is
							// returned for that pair.
							result = Long.valueOf(rdate.getTime()).compareTo(lhsTime);
						} catch (Exception e) {

						}
							
						return result;
					}
	        		
	        	});
        	}
        	catch (Exception e){
        		Utils.printException(e, LOG);
        	}
	}

	/**
	 * compute the nearest campaign distances
	 *
	 * @param campaigns
	 */
	private void computeCampaignsNearestDistance(ArrayList<SCampaign> campaigns) {
		// Rebuilds lstCampaignsDistances from scratch. It stays null when there are no location
		// distances or campaigns is null. A campaign whose location id array is null gets no
		// entry.
		LOG.info("computeCampaignsNearestDistance");

		try {
			lstCampaignsDistances = null;

			if (lstLocationsDistances != null && campaigns != null) {
				lstCampaignsDistances = new SparseArray<Float>();

				for (SCampaign c : campaigns) {
					Integer[] locIds = c.getLocationIds();

					if (locIds != null) {
						// Starting at Float.MAX_VALUE lets any real distance replace it.
						float nearestDistance = Float.MAX_VALUE;

						for (Integer lid : locIds) {
							Float locDistance = lstLocationsDistances.get(lid);

							if (locDistance != null) {
								// Distances of 0 and -1 are skipped as not usable, and so are ids
								// missing from the location map.
								if (locDistance != -1.0f && locDistance != 0.0f
										&& locDistance < nearestDistance) {
									nearestDistance = locDistance;
								}
							}
						}

						// Example: locations at 0.0, 3.2 and -1 give 3.2. If every location were
						// 0.0, -1 or unknown, MAX_VALUE would remain and the campaign would get
						// -1.
						if (nearestDistance == Float.MAX_VALUE) {
							nearestDistance = -1;
						}

						lstCampaignsDistances.put(c.getId(), nearestDistance);
					}
				}
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * Show turn on expiry alerts pop-up
	 *
	 * @throws Exception
	 */
	private void showTurnOnExpiryAlertsIfOffDialog() throws Exception{
		// Shows the expiry alert hint at most once, as recorded in MyCouponsPrefsFile, and only to
		// signed-in users whose COUPON_EXPIRY preference is off. If the preference is on, the flag
		// stays unset, so the hint can still appear on a later visit after the user turns it off.
		LOG.info("showTurnOnExpiryAlertsIfOffDialog");

		if (getClientDataManager().isSignedIn(getActivity())) {
			try {
				SharedPreferences settings = getActivity().getSharedPreferences(
						"MyCouponsPrefsFile", 0);

				boolean notfirstlunch = settings.getBoolean("firstlunchMyCoupons",
						false);

				if (notfirstlunch == false
						&& !getClientDataManager().isPreferenceEnable(getActivity(),
						Preference.COUPON_EXPIRY)) {
					Utils.showAlertDialog(false, getActivity(), null, Constants.Defaults.EXPIRY_ALERTS_TURN_ON_MSG.getValue(getActivity()), null);

					SharedPreferences.Editor editor = settings.edit();
					// The flag is written only after the dialog was requested, so the check above
					// fails on later visits.
					editor.putBoolean("firstlunchMyCoupons", true);
					editor.apply();
				}
			}catch (Exception e) {
				// Rethrown wrapped, so loadView's catch logs it, and loadView then skips its
				// remaining steps.
				throw new Exception(e);
			}
		}
	}

	/**
	 * Filters the given coupons in the background and shows them in the list
	 *
	 * @param coupons
	 * @throws Exception
	 */
	private void updateCoupons(final ArrayList<SCoupon> coupons) throws Exception {
		LOG.info("updateCoupons");

		// Filtering may look up a campaign per coupon, so it runs off the UI thread. Only the
		// adapter swap is posted back, because views may be touched only on the UI thread.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// A null source leaves filtered null, and the UI step then keeps the previous
				// mCoupons instead of clearing it.
				final ArrayList<SCoupon> filtered = coupons != null ? filterCouponsList(coupons) : null;

				final Activity activity = getActivity();
				// Once the fragment is detached there is no activity to post to, so the result is
				// dropped.
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (filtered != null) {
							mCoupons = filtered;
						}

						if (mCoupons == null) {
							mListView.setAdapter(null);

						} else {
							// A new adapter is built each time because its constructor snapshots
							// mCoupons as the search base. Reusing the old adapter would search
							// the list from before this pass. Text already typed is not applied to
							// the new adapter until the text changes again.
							mAdapter = new MyCouponsAdappter();
							mListView.setAdapter(mAdapter);

						}
					}
				});
			}
		});

		thread.start();
	}

    /**
     * Applies the merchant, type and history filters to the given coupons
     */
	private ArrayList<SCoupon> filterCouponsList(ArrayList<SCoupon> lstCoupons) {
        // Works on a copy, so the removals below never change lstNewCoupons or lstUsedCoupons. The
        // steps run in order (merchant, type, history), each narrowing the previous result.
        ArrayList<SCoupon> result = new ArrayList<SCoupon>();
        ArrayList<SCoupon> lstCouponsTamps = new ArrayList<SCoupon>(lstCoupons);

        if (mMerchantFilter != null) {
            for (SCoupon coupon : lstCouponsTamps) {

                SCampaign campaign = getClientDataManager().getCampaignById(getActivity(),
                        coupon.getCampaignId());

                // Keeps coupons whose campaign belongs to the chosen merchant, at the cost of one
                // campaign lookup per coupon.
                if (campaign.getMerchantId() == mMerchantFilter.getId()) {
                    result.add(coupon);
                }
            }
        } else {
            result = lstCouponsTamps;
        }

        if (mCouponTypeFilter != null) {
            // index-- after a removal makes the loop revisit the same slot, which now holds the
            // next element. For example, removing item 2 of 5 shifts item 3 into slot 2.
            for (int index = 0; index < result.size(); index++) {
                SCoupon coupon = result.get(index);
                if (coupon.getType() != mCouponTypeFilter) {
                    result.remove(coupon);
                    index--;
                }
            }
        }

        // The history filter applies only on the used tab, so on the new tab any mHistoryFitler
        // value is ignored.
        if (isShowingNewCouponList == false && mHistoryFitler != null) {

            for (int index = 0; index < result.size(); index++) {
                SCoupon coupon = result.get(index);
                CouponStatus couponType = coupon.getStatus();

                // REDEEMED keeps both online and offline redemptions, and EXPIRED keeps only
                // expired coupons. Any other filter value removes nothing.
                if (mHistoryFitler == CouponStatus.REDEEMED){
                    if (couponType != CouponStatus.REDEEMED
                            && couponType != CouponStatus.REDEEMED_OFFLINE) {
                        result.remove(coupon);
                        index--;
                    }
                }
                else if (mHistoryFitler == CouponStatus.EXPIRED){
                    if (couponType != CouponStatus.EXPIRED) {
                        result.remove(coupon);
                        index--;
                    }
                }
            }
        }

        return result;
    }

	@Override
	protected void onChangeLocation() {
		LOG.info("onChangeLocation");
		super.onChangeLocation();
	}

    /**
     * Binds views and listeners and resets filter state. The type and history filters are static
     * and shared by every instance, so they are cleared here; otherwise a new screen would start
     * with the last screen's choices.
     */
    @Override
    protected void initializeView() {

		// Kept in its own try block, so a failure setting the background or title does not stop
		// the view binding below.
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.white));

			setTitle(getString(R.string.RIGHT_MENU_MY_VOUCHERS));

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		LOG.info("initializeView");


        try {
        	
            mListView = (ListView) getView().findViewById(R.id.lvMyCouponsList);

			mUsedCouponsBtn = (Button) getView().findViewById(R.id.usedCouponsBtn);
			mUsedCouponsBtn.setOnClickListener(this);

			mNewCouponsBtn = (Button) getView().findViewById(R.id.newCouponsBtn);
			mNewCouponsBtn.setOnClickListener(this);
			
			mListView.setOnItemClickListener(this);

            btnFilterMerchants = (Button) getView().findViewById(R.id.btnCouponRetailersFilter);

            btnFilterType = (Button) getView().findViewById(R.id.btnCouponTypeFilter);

            btnFilterHistory = (Button) getView().findViewById(R.id.btnCouponHistoryFilter);

            btnFilterMerchants.setOnClickListener(this);

            btnFilterType.setOnClickListener(this);

            btnFilterHistory.setOnClickListener(this);
			
			MerchantSelectFragment.setOpenFirstTime();
			CampaignTypeSelectFragment.setOpenFirstTime();
			CouponHistorySelectFragment.setOpenFirstTime();
            
            mCouponTypeFilter = null;

            mHistoryFitler = null;

            mSearchEditText = (EditText) getView().findViewById(R.id.edCouponsSearch);

            // The search field starts hidden, and the search button toggles it.
            mSearchEditText.setVisibility(View.GONE);

            mSeachButton = (ImageButton) getView().findViewById(R.id.searchImageButton);
            
            mSeachButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// When hiding, the field stays visible until the narrow animation ends, and
					// onAnimationEnd then sets GONE; setting GONE first would cut the animation
					// off.
					if (mSearchEditText.getVisibility() == View.VISIBLE){

						//hide keyboard
						hideKeyboard();
						
						Animation narrowAnimation = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.search_bar_narrow_anim);
						
						narrowAnimation.setAnimationListener(new AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mSearchEditText.setVisibility(View.GONE);						
							}
						});
						
						mSearchEditText.startAnimation(narrowAnimation);
						
					}
					else {
						
						LOG.info("input search was gone --> make it visible");
						
						//show and extend the search field
						Animation extendAnimation = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.search_bar_extend_anim);
	
						// The field must be VISIBLE before the extend animation starts, or nothing
						// would be drawn while it runs.
						mSearchEditText.setVisibility(View.VISIBLE);

						mSearchEditText.startAnimation(extendAnimation);
						
					}
				}
            	
            });

        } catch (Exception e) {
			Utils.printException(e, LOG);
		}
    }

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		LOG.info("loadContentInBackground");

		try {
			// Reloads and sorts both source lists first; loadView later passes them to
			// updateCoupons.
			sortDefaultsCoupons();

			// update distance
			Double lat = getClientDataManager().getLatitude();
			Double lng = getClientDataManager().getLongitude();

			// Like null, 0.0 and -1.0 count as no known position, and no distances are computed in
			// that case.
			if (!(lat == null || lng == null || lat == 0.0 || lng == 0.0
					|| lat == -1.0 || lng == -1.0)) {

				lstLocationsDistances = new SparseArray<Float>();
				ArrayList<SLocation> locations = getClientDataManager()
						.getAllLocations(getActivity());

				for (SLocation l : locations) {
					try {
						// A failure for one location is logged and skips only that location.
						Float dist = Utils.distance(lat, lng, l.getCoordinates()
								.getLatitude(), l.getCoordinates()
								.getLongitude());
						if (dist != null) {
							lstLocationsDistances.put(l.getId(), dist);
						}
					} catch (Exception e) {
						Utils.printException(e, LOG);
					}
				}
			}
			
			// Campaign distances need the location map, so this step runs only once that map
			// exists, built on this pass or an earlier one.
			if (lstLocationsDistances != null) {
				computeCampaignsNearestDistance(getClientDataManager()
						.getAllActiveCampaigns(getActivity()));
			}
		}
		catch (Exception e){
			Utils.printException(e, LOG);
		}
	}
	
	@Override
	protected void loadView() {
		LOG.info("loadView");

		try{
			// A true INTENT_PARAM_COUPON_TYPE argument opens the used tab. The expiry dialog,
			// search watcher and title steps in the else branch are then skipped.
			if (getArguments() != null && getArguments().containsKey("INTENT_PARAM_COUPON_TYPE") &&
					getArguments().getBoolean("INTENT_PARAM_COUPON_TYPE"))
			{
				// Calling onClick directly reuses the tab switching, including the button styling
				// and updateCoupons.
				onClick(mUsedCouponsBtn);
			}
			else {
				onClick(mNewCouponsBtn);

				/*
				 * check and show pop up for turn on expiry alerts
				 */
				showTurnOnExpiryAlertsIfOffDialog();

				// refreshView calls loadView again, so the previous watcher is removed first;
				// otherwise each refresh would stack another listener and filter once per
				// listener.
				if (mSearchTextWatcher != null) {
					mSearchEditText.removeTextChangedListener(mSearchTextWatcher);
				}

				mSearchTextWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						if (mAdapter != null) {
							// mAdapter is null until the first updateCoupons pass posts it, and a
							// text change before then is ignored.
							mAdapter.getFilter().filter(s);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				};
				mSearchEditText.addTextChangedListener(mSearchTextWatcher);

				setTitle(getString(R.string.RIGHT_MENU_MY_VOUCHERS));
			}
		}
		catch (Exception e){
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	@Override
	protected boolean updateContentInBackground() {
		LOG.info("updateContentInBackground");
		// Returns false when offline or when the update throws; otherwise it passes through the
		// data manager's own result.
		boolean result = true;

		if (!Utils.isNetworkAvailable(getActivity())) {
			result = false;
		} else {
			try {
				result = getClientDataManager().updateCouponsSynchronusly(getActivity());
			} catch (Exception e) {
				Utils.printException(e, LOG);
				result = false;
			}
		}

		return result;
	}

	@Override
	protected void refreshView() {
		LOG.info("refreshView");

		try {
			// Re-reads both source lists so updated coupons show. loadView then picks the tab from
			// the fragment arguments again, not from the tab last chosen.
			sortDefaultsCoupons();
			loadView();
		}
		catch (Exception e)
		{
			Utils.printException(e, LOG);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		LOG.info("onClick");

		try {
			 
			// The active tab's button is disabled so a second tap cannot rerun the load, and it is
			// styled orange while the other button is re-enabled and gray.
			if(v == mNewCouponsBtn){
				v.setEnabled(false);
				mUsedCouponsBtn.setEnabled(true);
				
		        v.setBackgroundDrawable(getResources().getDrawable(
		                R.drawable.orange_button_background));
		        ((Button) v).setTextColor(getResources().getColor(R.color.white));

		        mUsedCouponsBtn.setBackgroundDrawable(getResources().getDrawable(
		                R.drawable.gray_button_background));
		        mUsedCouponsBtn.setTextColor(getResources().getColor(R.color.white));
		        
		        // Set before updateCoupons, so filterCouponsList on the worker thread sees the
		        // right tab when it decides on the history filter.
		        isShowingNewCouponList = true;

                // Both tabs show the history button and reset its label, but mHistoryFitler itself
                // is not cleared here.
                btnFilterHistory.setVisibility(View.VISIBLE);
				btnFilterHistory.setText(getString(R.string.history_filter_text));

                updateCoupons(lstNewCoupons);
			}else if(v == mUsedCouponsBtn){ 
				
				v.setEnabled(false);
				mNewCouponsBtn.setEnabled(true);
				
		        v.setBackgroundDrawable(getResources().getDrawable(
		                R.drawable.orange_button_background));
		        ((Button) v).setTextColor(getResources().getColor(R.color.white));

		        mNewCouponsBtn.setBackgroundDrawable(getResources().getDrawable(
		                R.drawable.gray_button_background));
		        mNewCouponsBtn.setTextColor(getResources().getColor(R.color.white));
		        
		        isShowingNewCouponList = false;

                btnFilterHistory.setVisibility(View.VISIBLE);
				btnFilterHistory.setText(getString(R.string.history_filter_text));

                updateCoupons(lstUsedCoupons);
			}
	        else if (v == btnFilterMerchants) {
	            Bundle bundle = new Bundle();
	            bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
				bundle.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
				// Exactly one of the two tab flags is put, so the merchant screen knows which tab
				// opened it.
				if (isShowingNewCouponList) {
	            	bundle.putBoolean(SHOW_NEW_COUPONS_MERHCANT_SELECT_FRAGMENT, true);
                }
                else {
					bundle.putBoolean(SHOW_USED_COUPONS_MERCHANT_SELECT_FRAGMENT, true);
				}

	            MimelorFragmentActivity.fireFragmentIntentForResult(this,
                        MerchantSelectFragment.class, bundle,
                        MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE);
	        }
	        else if (v == btnFilterType) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
                // A merchant id of -1 is not forwarded, so the type screen then gets no merchant
                // id key.
                if (mMerchantFilter != null && mMerchantFilter.getId() != -1) {
                	bundle.putInt(MyCouponsFragment.MERCHANT_ID_PARAMS, mMerchantFilter.getId());
                }
                bundle.putBoolean(MyCouponsFragment.IS_NEW_COUPONS_PARAMS, isShowingNewCouponList);

                MimelorFragmentActivity.fireFragmentIntentForResult(this,
						CampaignTypeSelectFragment.class, bundle,
						CampaignTypeSelectFragment.CAMPAIGN_TYPE_SELECT_REQUEST_CODE);
			}else if (v == btnFilterHistory) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
                if (mMerchantFilter != null && mMerchantFilter.getId() != -1) {
                	bundle.putInt(MyCouponsFragment.MERCHANT_ID_PARAMS, mMerchantFilter.getId());
                }
                bundle.putBoolean(MyCouponsFragment.IS_NEW_COUPONS_PARAMS, isShowingNewCouponList);

                MimelorFragmentActivity.fireFragmentIntentForResult(this,
						CouponHistorySelectFragment.class, bundle,
						CouponHistorySelectFragment.HISTORY_SELECT_REQUEST_CODE);

	        }
		} catch (Exception e) {
        	Utils.printException(e, LOG);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
    	LOG.info("onItemclick: "+position);
    	SCampaign campaign = null;

    	try {
			// position maps straight into mCoupons because getCount and getView use the same list,
			// even after a search narrowed it.
			SCoupon coupon = mCoupons.get(position);

			if (coupon != null && coupon.getCampaignId() != null) {
				campaign = getClientDataManager().getCampaignById(getActivity(),
						coupon.getCampaignId());
			}

			// Tapping a coupon with no campaign id, or whose campaign is not found, does nothing.
			if (campaign != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("CAMPAIGN_ID", campaign.getId());
				bundle.putInt("COUPON_ID", coupon.getId());

				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						CouponDetailsFragment.class, bundle);
			}
		}
		catch (Exception e){
    		Utils.printException(e, LOG);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LOG.info("onStart");
		try {
			// Reported on every start, so returning to the screen counts as another view.
			TrackingUtils.trackViewName(getActivity(),"Coupon Listing");
		}catch (Exception e){
			Utils.printException(e, LOG);
		}
	}

    /**
     * Adapter over mCoupons with a search filter. filteredCoupons is copied from mCoupons when the
     * adapter is built, so clearing the search restores the tab's filtered list. Searching never
     * touches the merchant, type and history filtering done earlier.
     */
    public class MyCouponsAdappter extends BaseAdapter implements
            Filterable {

		private DisplayImageOptions imgDisplayOptions;
		private Filter mFilter;

        /**
         * Coupons the search filter works on
         */
        protected ArrayList<SCoupon> filteredCoupons;

        private MyCouponsAdappter(){
        	// Images are cached in memory and on disk, and the default picture is shown while
        	// loading and on failure.
        	imgDisplayOptions = new DisplayImageOptions.Builder()
	        					.cacheInMemory()
	        					.cacheOnDisc()
	        					.showImageOnLoading(R.drawable.n_image_default)
	        					.showImageOnFail(R.drawable.n_image_default)
	        					.build();
        	// The snapshot has to be taken after updateCoupons sets mCoupons, which is the order
        	// updateCoupons uses when it builds the adapter.
        	filteredCoupons = new ArrayList<SCoupon>(mCoupons);
        }
        
        @Override
        public int getCount() {
            // Counts mCoupons, not filteredCoupons, so the count follows the current search
            // result.
            return mCoupons.size();
        }

        @Override
        public Object getItem(int position) {
            // onItemClick reads mCoupons by position rather than going through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MimelorViewFactory.CouponsListingRow row;
            // Rows are recycled: a given convertView is reused and clearContent is called before
            // filling it, since it may still hold another coupon's data.
            if (convertView == null) {
                row = new MimelorViewFactory.CouponsListingRow(getActivity());

            } else {
                row = (MimelorViewFactory.CouponsListingRow) convertView;
            }

            row.clearContent();

            // inflate with data relevant to 'position'

            if (position >= mCoupons.size()) {
                // A position past the end of mCoupons, like a coupon with no campaign further
                // down, leaves the row with its offer frame hidden.
                row.mFrameLayoutOffer.setVisibility(View.GONE);
            } else {
                SCoupon coupon = mCoupons.get(position);

                SCampaign campaign = null;
                if (coupon != null && coupon.getCampaignId() != null) {
                    campaign = getClientDataManager().getCampaignById(getActivity(),
                            coupon.getCampaignId());
                }

                if (campaign != null) {

                    SMerchant merchant = getClientDataManager().getMerchantById(getActivity(),
                            campaign.getMerchantId());

                    if (merchant != null) {

                        // The title is the merchant name in upper case, a space, then the campaign
                        // name. The span colors only the merchant part: "SHOP Summer sale" colors
                        // its first 4 characters.
                        SpannableString spanStr = new SpannableString(	merchant.getName().toUpperCase()
                        												+ " "
                                                                        + campaign.getName());

                        spanStr.setSpan(new ForegroundColorSpan(Utils.getMallColor()), 0,
                                merchant.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        row.mTitleTextView.setText(spanStr);
                    }

                    if (campaign.getImages().length > 0){
                    	loadCampaignImage(row.mCouponImageView, campaign.getImages()[0]);
                    }

                    // Redeemed and expired coupons show their dated status text, and the plain
                    // redeemed or expired label when no date is known.
                    if (coupon.getStatus() == CouponStatus.REDEEMED
                            || coupon.getStatus() == CouponStatus.REDEEMED_OFFLINE) {
                        
                        CharSequence dateText = getCouponTimeStatusString(getActivity(), coupon, campaign);

                        if(dateText != null){
                        	row.mExpiredTextView.setText(dateText);
                        }
                        else {
                        	row.mExpiredTextView.setText(getString(R.string.redeemed_text));
                        }
                        
                    } else {
                        if (coupon.getStatus() != null && coupon.getStatus() == CouponStatus.EXPIRED) {
                           
                        	CharSequence dateText = getCouponTimeStatusString(getActivity(), coupon, campaign);

                            if(dateText != null){
                            	row.mExpiredTextView.setText(dateText);
                            }
                            else {
                            	row.mExpiredTextView
                                .setText(getString(R.string.expired_text));
                            }
                    	}
                    }
                    
                    // The same status text is computed again for the date line, which is hidden
                    // when there is no date.
                    CharSequence remainingTime = getCouponTimeStatusString(getActivity(), coupon, campaign);

                    if (remainingTime != null) {
                        row.setDateVisible(true);
                        row.mDateTextView.setText(remainingTime);
                    } else {
                        row.setDateVisible(false);
                    }

                    // Reward campaigns show the reward badge. Otherwise only TRANSACTIONAL and
                    // BUY_ZERO_DOLLAR subtypes with a discount string show "SAVE" above the
                    // discount.
                    if (campaign.getType() == Type.REWARD) {
                        row.setRewardVisible(true);
                    } else if (campaign.getSubType() == SubType.TRANSACTIONAL
                            || campaign.getSubType() == SubType.BUY_ZERO_DOLLAR) {
                        String disStr = campaign.getDiscountString();

                        if (disStr != null) {
                        	row.mDiscountTextView.setText("SAVE" + "\n" + disStr);
                        	row.setDiscountViewVisible(true);
                        }
                    }

                    // At most one status tag is set: new, expired, or redeemed (online or
                    // offline).
                    if (coupon.getStatus() == CouponStatus.NEW) {
                    	row.setNewTagVisible(true);
                    }
                    else if (coupon.getStatus() == CouponStatus.EXPIRED){
                    	row.setExpiredCoupon(true);
                    }
                    else if (coupon.getStatus() == CouponStatus.REDEEMED || coupon.getStatus() == CouponStatus.REDEEMED_OFFLINE){
                    	row.setRedeemedTagVisible(true);
                    }
                    
                    // The distance comes from Utils for the campaign, not from
                    // lstCampaignsDistances.
                    row.setDistance(Utils.getDistanceFromCurrentLocation(getActivity(),campaign));
                } else {
                    row.mFrameLayoutOffer.setVisibility(View.GONE);
                }
            }
			return row;
        }
        
        private void loadCampaignImage(ImageView imageView, String imageUrl){
        	// A memory-cache hit is shown at once. Otherwise the placeholder is set first, so a
        	// recycled row does not keep showing the previous image while the load runs.
        	List<Bitmap> lstBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUrl, ImageLoader.getInstance().getMemoryCache());
        	
        	if (lstBitmaps != null && lstBitmaps.size() > 0){
        		
        		if (lstBitmaps.get(0) != null){
        			imageView.setImageBitmap(lstBitmaps.get(0));
        		}
        	}
        	else {
            	imageView.setImageResource(R.drawable.n_image_default);
                getImageLoaderWithConfig().displayImage(imageUrl, imageView, imgDisplayOptions,
                        new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Redraws the list after a load, and the rebinding getView then finds the
                        // bitmap in the memory cache.
                        MyCouponsAdappter.this.notifyDataSetChanged();
                    }
                });
        	}
        }

        @SuppressLint("DefaultLocale")
		@Override
        public Filter getFilter() {
            // One filter per adapter, created on first use; each new adapter from updateCoupons
            // gets its own.
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Replaces the shown list with the match list and redraws. filteredCoupons is
                    // untouched, so the next search starts from the full tab list again.
                    mCoupons = (ArrayList<SCoupon>) results.values;
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    ArrayList<SCoupon> values = null;
                    SCampaign campaign = null;

                    // The search is case-insensitive, because both the query and each field are
                    // lower-cased, mostly with the default locale.
                    String searchWord = (constraint.toString()).toLowerCase(Locale.getDefault());

                    try {
                        // An empty query restores a copy of all of filteredCoupons.
                        if (searchWord == null || searchWord.length() == 0) {

                            values = new ArrayList<SCoupon>(filteredCoupons);

                        }
                        else {
                            ArrayList<SCoupon> lstCoupons = new ArrayList<SCoupon>(filteredCoupons);

                            ArrayList<SCoupon> lstMatchItems = new ArrayList<SCoupon>();
                            int count = lstCoupons.size();
                            // Checks run in order: campaign name, description, merchant name, then
                            // category names. The first hit adds the coupon once and moves on, and
                            // coupons whose campaign is not found never match. Example: the query
                            // "shoe" matches a campaign named "Shoe Week" at the first check.
                            for (int i = 0; i < count; i++) {

                                SCoupon coupon = lstCoupons.get(i);

                                campaign = getClientDataManager().getCampaignById(
                                        getActivity(), coupon.getCampaignId());

                                if (campaign != null) {
                                    SMerchant merchant = getClientDataManager().getMerchantById(
                                        getActivity(), campaign.getMerchantId());

	                                //check match for campaign name
	                                String campaignName = campaign.getName().toLowerCase(Locale.getDefault());
	                                if (campaignName.contains(searchWord)) {
	                                    lstMatchItems.add(coupon);
	                                    continue;
	                                }
	                                else {
	                                    String campaignDescription = campaign.getDescription() == null ? "" : campaign.getDescription().toLowerCase(
	                                            Locale.getDefault());
	                                    if (campaignDescription.contains(searchWord)) {
	                                        lstMatchItems.add(coupon);
	                                        continue;
	                                    }
	                                    else {
	                                    	String merchantName = null;
		                                    if (merchant != null && merchant.getName() != null) {
		                                    	merchantName = merchant.getName().toLowerCase();
		                                    }
		                                    	
	                                        if (merchantName != null && merchantName.contains(searchWord)) {
	                                            lstMatchItems.add(coupon);
	                                            continue;
	                                        }

	                                        else {
	                                            // Categories are first looked up by id and then
	                                            // checked. The break stops at the first matching
	                                            // category, so the coupon is not added twice.
	                                            Integer[] lstCategoryIds = campaign.getCategoryIds();

	                                            ArrayList<SCategory> lstCategories = new ArrayList<SCategory>();

	                                            for (int index = 0; index < lstCategoryIds.length; index++) {

	                                                SCategory category = getClientDataManager()
	                                                		.getCategoryById(getActivity(),
	                                                        lstCategoryIds[index]);
	                                                lstCategories.add(category);
	                                            }

	                                            for (SCategory spookiCategory : lstCategories) {

	                                                String category = spookiCategory.getName() == null ? "" : spookiCategory.getName().toLowerCase(
	                                                		Locale.getDefault());

	                                                if (category.contains(searchWord)) {
	                                                    lstMatchItems.add(coupon);
	                                                    break;
	                                                } else {
	                                                    continue;
	                                                }

	                                            }
	                                        }
	                                    }
	                                }
                                }
                            }
                            values = lstMatchItems;
                        }
                    } catch (Exception e) {
                        Utils.printException(e,LOG);
                    }

                    // If matching throws, the exception is logged and values keeps whatever was
                    // assigned before, null here because values is set only at the end of each
                    // branch.
                    FilterResults results = new FilterResults();
                    results.values = values;

                    return results;
                }
            };
        }
    }

    /**
     * State/time text of a coupon, or null when no date is known
     */
    public static CharSequence getCouponTimeStatusString(Context context, SCoupon coupon,
                                                          SCampaign couponCampaign) {

        // "" is returned only if something throws outside the inner catches; otherwise the result
        // is null or a prefix line plus a date.
        CharSequence result = "";

        try {
        	String prefixString = null;
        	String dateString = null;

            // Redeemed coupons use the coupon time. Expired ones use the expiration time, and
            // every other status uses the expiration time with the expires label. Example: an
            // expired coupon yields the expired label, a newline, then its formatted expiration
            // date.
            if ((coupon.getStatus() == CouponStatus.REDEEMED)
                    || (coupon.getStatus() == CouponStatus.REDEEMED_OFFLINE)) {
                if (coupon.getTime() != null) {
                    try {

                        // The date is formatted with the language from SLocale.getLanguage rather
                        // than the device locale.
                        dateString = Utils.formatDate(coupon.getTime(), SLocale.getLanguage(context));

                        prefixString = context.getResources().getString(R.string.redeemed_text) + "\n";
                    } catch (Exception e) {

                    }
                }
            } else if ((coupon.getStatus() != null) && (coupon.getStatus() == CouponStatus.EXPIRED)) {
                if (coupon.getCouponExpirationTime() != null) {

                    try {

                        dateString = Utils.formatDate(coupon.getCouponExpirationTime(),
                                SLocale.getLanguage(context));

                        prefixString = context.getResources().getString(R.string.expired_text) + "\n";
                    } catch (Exception e) {
                    }
                }
            } else {

                Date endDate = coupon.getCouponExpirationTime();
                if (endDate != null) {
                    try {
                        dateString = Utils.formatDate(endDate, SLocale.getLanguage(context));

                        prefixString = context.getResources().getString(R.string.expires_text) + "\n";
                    } catch (Exception e) {

                    }
                }
            }

            // Without a date the result is null, which getView uses to fall back to a plain label
            // or to hide the date line.
            if(dateString == null){

                result = null;
            }
            else {

                SpannableString spanPrefix = new SpannableString(prefixString);

                SpannableString spanDate = new SpannableString(dateString);

                result = TextUtils.concat(spanPrefix, spanDate);
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Remaining time until the coupon expires
     */
    public static CharSequence getCouponRemainingTime(Context context, SCoupon coupon) {

        // Builds "EXPIRES" plus day and hour counts for a coupon not yet expired; a null or
        // expired coupon gets the plain text "Expired".
        CharSequence result = "";

        if (coupon != null && !coupon.isCouponExpired()) {
            Logger LOG = LoggerFactory.getLogger(context.getClass());

            try {
                // Set Current Date
                Date startDate = new Date();

                // Set Expiry Date
                Date endDate = coupon.getCouponExpirationTime();


                // Create Calendar Instance
                Calendar calendar1 = Calendar.getInstance();

                Calendar calendar2 = Calendar.getInstance();

                calendar1.setTime(startDate);
                calendar2.setTime(endDate);

                // Get Difference
                long milliseconds1 = calendar1.getTimeInMillis();
                long milliseconds2 = calendar2.getTimeInMillis();
                long diff = milliseconds2 - milliseconds1;

                // Integer division truncates. With 50 hours left, diffHours is 50 and diffDays is
                // 2, and the hour part below is 50 - 2*24 = 2, so the text reads "EXPIRES 2 DAYS 2
                // HRS".
                long diffHours = (diff / (3600 * 1000)); // divide by 60*60*1000
                long diffDays = diff / (24 * 60 * 60 * 1000);


                String daysstr = "";
                // The plural form depends only on the count being above zero, so 0 days reads "0
                // DAY" while 1 day reads "1 DAYS".
                if(diffDays > 0 ){
                    daysstr = " DAYS";
                }
                else {
                    daysstr = " DAY";
                }

                String hrsstr = "";
                // The same rule applies to the leftover hours: 20 hours left reads "EXPIRES 0 DAY
                // 20 HRS", and an exact day count reads "0 HR".
                if(diffHours - (diffDays * 24) > 0 ){
                    hrsstr = " HRS";
                }
                else {
                    hrsstr = " HR";
                }

                String endstr = "EXPIRES ";

                SpannableString span1 = new SpannableString(daysstr);
                SpannableString span2 = new SpannableString(hrsstr);
                SpannableString spanEnd = new SpannableString(endstr);

                // Labels are drawn at 70% size and the numbers bold at 95%, so the counts stand
                // out from the words.
                span1.setSpan(new RelativeSizeSpan(0.70f), 0, daysstr.length(), 0);
                span2.setSpan(new RelativeSizeSpan(0.70f), 0, hrsstr.length(), 0);
                spanEnd.setSpan(new RelativeSizeSpan(0.70f), 0, endstr.length(), 0);

                String daystr = Long.toString(diffDays);
                String hourstr = " "+Long.toString(diffHours- (diffDays * 24));

                SpannableString spanday = new SpannableString(daystr);
                spanday.setSpan(new StyleSpan(Typeface.BOLD), 0, daystr.length(), 0);
                spanday.setSpan(new RelativeSizeSpan(0.95f), 0, daystr.length(), 0);

                SpannableString spanhours = new SpannableString(hourstr);
                spanhours.setSpan(new StyleSpan(Typeface.BOLD), 0, hourstr.length(), 0);
                spanhours.setSpan(new RelativeSizeSpan(0.95f), 0, hourstr.length(), 0);

                result = TextUtils.concat(spanEnd, spanday, span1, spanhours, span2);

            } catch (Exception e) {
                // A failure is logged, and the initial empty string is returned.
                Utils.printException(e, LOG);
            }
        } else {
            result = "Expired";
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results change anything, so a cancelled select screen leaves the filters
        // and list as they were.
        if (resultCode == Activity.RESULT_OK) {

            //merchants
            if (requestCode == MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE) {
                // The merchant choice is read back from MerchantSelectFragment, not from the
                // result intent; null restores the default button label.
                mMerchantFilter = MerchantSelectFragment.getCurrentMerchant(getActivity());

                if(mMerchantFilter != null) {
                    btnFilterMerchants.setText(mMerchantFilter.getName());
                }
                else {
                    btnFilterMerchants.setText(getString(R.string.retailers_filter_text));
                }

                //reset type filter
                mCouponTypeFilter = null;
                // A new merchant resets the type and history filters, their button labels, and
                // both select screens' remembered index to -1.
                btnFilterType.setText(getString(R.string.campaign_type_filter_text));
                CampaignTypeSelectFragment.mSelectedType = -1;

                //reset history filter
                mHistoryFitler = null;
                btnFilterHistory.setText(getString(R.string.history_filter_text));
                CouponHistorySelectFragment.mSelectedType = -1;

                try {
                    //update list
                    if (isShowingNewCouponList) {
                        // The current tab's source list is filtered again from scratch with the
                        // new settings.
                        updateCoupons(lstNewCoupons);
                    }
                    else {
                        updateCoupons(lstUsedCoupons);
                    }
                }
                catch (Exception e){
                    Utils.printException(e,LOG);
                }
            }
            //type
            else if (requestCode == CampaignTypeSelectFragment.CAMPAIGN_TYPE_SELECT_REQUEST_CODE) {

                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("CampaignTypeSelectFragment:SelectedTypeBack")) {
                    int selectedTypeIndex = bundle.getInt("CampaignTypeSelectFragment:SelectedTypeBack");

                    // Index 0 means no type filter. Any other index is resolved by comparing the
                    // returned name with the localized rewards and offers strings.
                    if (selectedTypeIndex == 0) {
                        mCouponTypeFilter = null;
                        btnFilterType.setText(getString(R.string.campaign_type_filter_text));
                    } else {

                        if (bundle.containsKey("CampaignTypeSelectFragment:SelectedTypeNameBack")) {
                            String typeName = bundle.getString("CampaignTypeSelectFragment:SelectedTypeNameBack");

                            // A name that matches neither string keeps the previous
                            // mCouponTypeFilter, although the button still shows the new name.
                            if (typeName.equals(getString(R.string.rewards_lower_text))) {
                                mCouponTypeFilter = Type.REWARD;
                            } else if (typeName.equals(getString(R.string.offers_lower_text))) {
                                mCouponTypeFilter = Type.CAMPAIGN;
                            }

                            btnFilterType.setText(typeName);
                        }
                    }

                    try {
                        //update list
                        if (isShowingNewCouponList) {
                            updateCoupons(lstNewCoupons);
                        }
                        else {
                            updateCoupons(lstUsedCoupons);
                        }
                    }
                    catch (Exception e){
                        Utils.printException(e,LOG);
                    }
                }
            }
            //history
            else if (requestCode == CouponHistorySelectFragment.HISTORY_SELECT_REQUEST_CODE) {

                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("CouponHistorySelectFragment:SelectedHistoryId")) {
                    int selectedHistoryIndex = bundle.getInt("CouponHistorySelectFragment:SelectedHistoryId");

                    // Index 0 clears the history filter. Otherwise the returned name is matched
                    // against the redeemed and expired labels, and a name that matches neither
                    // changes neither the filter nor the button label.
                    if (selectedHistoryIndex == 0) {
                        mHistoryFitler = null;
                        btnFilterHistory.setText(getString(R.string.history_filter_text));
                    } else {

                        if (bundle.containsKey("CouponHistorySelectFragment:SelectedHistoryName")) {
                            String historyName = bundle.getString("CouponHistorySelectFragment:SelectedHistoryName");

                            if (historyName.equals(getString(R.string.redeemed_text))) {
                                mHistoryFitler = CouponStatus.REDEEMED;
                                btnFilterHistory.setText(getString(R.string.redeemed_text));
                            } else if (historyName.equals(getString(R.string.expired_text))) {
                                mHistoryFitler = CouponStatus.EXPIRED;
                                btnFilterHistory.setText(getString(R.string.expired_text));
                            }
                        }
                    }

                    try {
                        //update list
                        if (isShowingNewCouponList) {
                            updateCoupons(lstNewCoupons);
                        }
                        else {
                            updateCoupons(lstUsedCoupons);
                        }
                    }
                    catch (Exception e){
                        Utils.printException(e,LOG);
                    }
                }
            }
        }
    }

}
