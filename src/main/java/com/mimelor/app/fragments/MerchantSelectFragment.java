/*
 * Lists the merchants a user can filter by and keeps the chosen merchant id in static state that
 * static getters expose to other code. Intent extras pick the source: the store directory, new or
 * used coupons, or active offer or reward campaigns. onActivityCreated calls init, which reads the
 * extras, then reloadAdapter, which builds the merchant list through getListMerchant, sorts it by
 * name and puts an "all brands" row first. A local broadcast rebuilds the list. A click stores the
 * merchant id, or -1 for all brands, and may finish the activity with RESULT_OK.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("InflateParams")
public class MerchantSelectFragment extends Fragment implements AdapterView.OnItemClickListener {
	private Logger LOG = LoggerFactory.getLogger(this.getClass());
	/**
	 * Used when the extras hold none of the known caller keys.
	 */
	private ListType mListType = ListType.Offers;
	public static int MERCHANT_SELECT_REQUEST_CODE = 1112;
	// Store -1 if selected is "all brands", or the merchantId of the merchant
	private static Integer iSelectedMerchantId = -1;
	/**
	 * Set by setOpenFirstTime and cleared on every item click.
	 */
	private static boolean isOpenForTheFirstTime = false;

	/**
	 * Static, so the selection outlives this fragment instance and is shared by every instance.
	 */
	public static Integer getCurrentMerchantId() {
		return iSelectedMerchantId;
	}
	
	/**
	 * Resets the selection to "all brands" and raises the first-open flag.
	 */
	public static void setOpenFirstTime() {
		iSelectedMerchantId = -1;
		isOpenForTheFirstTime = true;
	}

	/**
	 * Returns null for "all brands" (-1) or a null id; otherwise looks the merchant up through
	 * SClientManager, so this needs a Context even though the id is static.
	 */
	public static SMerchant getCurrentMerchant(Context c) {
		Integer currentMerchantId = getCurrentMerchantId();
		if (currentMerchantId != null && currentMerchantId != -1) {
			return SClientManager.getInstance().getMerchantById(c, currentMerchantId);
		} else {
			return null;
		}
	}

	/**
	 * Falls back to the app-name string when no merchant is selected or the merchant has no name.
	 */
	public static String getCurrentMerchantTitle(Context c) {
		SMerchant merchant = getCurrentMerchant(c);
		if (merchant == null || merchant.getName() == null) {
			return c.getResources().getString(R.string.app_name_without_space);
		} else {
			return merchant.getName();
		}
	}

	/**
	 * 0 means no category filter; stays null if the activity had no extras bundle.
	 */
	private Integer selectedCategoryId;
	/**
	 * Sorted by name; list index i is adapter row i + 1 because row 0 is "all brands".
	 */
	private ArrayList<SMerchant> mMerchants;
	private ListView mListView;
	private FilterItemAdapter mMerchantAdapter;
	public Constants.MenuType menuType;
	/**
	 * Logs errors rather than throwing, so a failed reload leaves the previous list on screen.
	 */
	private BroadcastReceiver mReloadMerchantsMenuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.info("reloadMerchant menu on receive");
			try {
				reloadAdapter();
			} catch (Exception ex) {
				Utils.printException(ex, LOG);
			}
		}
	};

	private void init() throws Exception {
		LOG.info("init");
		try {
			Bundle bundle = this.getActivity().getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey("INTENT_PARAM_SHOW_TITLE")) {
					MimelorActivity cb = (MimelorActivity) this.getActivity();
				}
				// The first key found in this order wins; with none, mListType keeps its value.
				if (bundle.containsKey("OffersListingFragment:CallMerchantSelect")) {
					mListType = ListType.Offers;
				} else if (bundle.containsKey("RewardsListingFragment:CallMerchantSelect")) {
					mListType = ListType.Rewards;
				} else if (bundle.containsKey("NewCoupons:ShowMerchantSelect")) {
					mListType = ListType.NewCoupons;
				} else if (bundle.containsKey("UsedCoupons:ShowMerchantSelect")) {
					mListType = ListType.UsedCoupons;
				} else if (bundle.containsKey("StoreDirectoryFragment:ShowMerchantSelect")) {
					mListType = ListType.StoreDirectory;
				}

				// Reset to 0 on each init, then replaced by the CATEGORY_ID extra if present.
				selectedCategoryId = 0;
				if (bundle != null && bundle.containsKey("CATEGORY_ID")) {
					selectedCategoryId = this.getActivity().getIntent().getIntExtra("CATEGORY_ID", 0);
				}
			}
			// getView() must already exist, so init can only run after onCreateView.
			mListView = (ListView) this.getView().findViewById(R.id.locationsListView);
			reloadAdapter();
			// Registered after the first load, so updates refresh a list that already has its
			// ListView.
			IntentFilter ifilt = new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated");
			LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mReloadMerchantsMenuReceiver, ifilt);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Builds the unsorted merchant list for mListType; the branches differ only in how merchants
	 * are found.
	 */
	private ArrayList<SMerchant> getListMerchant() {
		ArrayList<SMerchant> results = new ArrayList<SMerchant>();

		// A nonzero category filters by it, 0 passes a null category, and a null id asks for every
		// merchant.
		if (mListType == ListType.StoreDirectory) {
			if (selectedCategoryId != null) {
				if (selectedCategoryId != 0) {
					results = SClientManager.getInstance().getMerchantsBy(this.getActivity(), null, selectedCategoryId);
				} else {
					results = SClientManager.getInstance().getMerchantsBy(this.getActivity(), null, null);
				}
			} else {
				results = SClientManager.getInstance().getAllMerchants(this.getActivity());
			}
		} else if (mListType == ListType.NewCoupons || mListType == ListType.UsedCoupons) {
			// Coupons: collect the merchants of the coupons that pass the filters
			List<SCoupon> lstCoupons;
			if (mListType == ListType.NewCoupons) {
				lstCoupons = SClientManager.getInstance().getAllNewCoupons(this.getActivity());
			} else {
				lstCoupons = SClientManager.getInstance().getAllUsedCoupons(this.getActivity());
			}
			// Coupon filters come from MyCouponsFragment's static fields. A null type filter
			// accepts every type. A REDEEMED history filter accepts REDEEMED and REDEEMED_OFFLINE,
			// EXPIRED accepts only EXPIRED, and any other history value accepts all.
			for (int i = 0; i < lstCoupons.size(); i++) {
				SCoupon coupon = lstCoupons.get(i);
				if (MyCouponsFragment.mCouponTypeFilter == null
						|| coupon.getType() == MyCouponsFragment.mCouponTypeFilter) {
					if (MyCouponsFragment.mHistoryFitler != null) {
						SCoupon.CouponStatus couponType = coupon.getStatus();
						if (MyCouponsFragment.mHistoryFitler == SCoupon.CouponStatus.REDEEMED) {
							if (couponType != SCoupon.CouponStatus.REDEEMED
									&& couponType != SCoupon.CouponStatus.REDEEMED_OFFLINE) {
								continue;
							}
						} else if (MyCouponsFragment.mHistoryFitler == SCoupon.CouponStatus.EXPIRED) {
							if (couponType != SCoupon.CouponStatus.EXPIRED) {
								continue;
							}
						}
					}
					// Coupons carry only a campaign id, so the merchant is reached through the
					// campaign.
					SCampaign campaign = SClientManager.getInstance()
							.getCampaignById(this.getActivity(), coupon.getCampaignId());
					SMerchant merchant = SClientManager.getInstance().getMerchantById(this.getActivity(),
							campaign.getMerchantId());
					// Duplicates here are judged by id alone, unlike addNewMerchantToList, which
					// also compares names.
					boolean isDuplicate = false;
					for (SMerchant mer : results) {
						if (mer.getId() == merchant.getId()) {
							isDuplicate = true;
							break;
						}
					}
					if (!isDuplicate) {
						results.add(merchant);
					}
				}
			}
		} else if (mListType == ListType.Offers) {
			// Offers and rewards, Get all relevant Campaigns first, then
			// retrieve merchant
			ArrayList<SCampaign> campaignsList;
			if (selectedCategoryId != null) {
				if (selectedCategoryId != 0) {
					campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), null, null,
							selectedCategoryId, null);
				} else {
					campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), null, null, null,
							null);
				}
			} else {
				campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), null, null, null, null);
			}

			// Get only the active campaigns that are of Type "CAMPAIGN"
			ArrayList<SCampaign> mCampaigns = getActiveCampaigns(campaignsList);
			// After remove(), the next campaign shifts into index i, so i-- makes it be checked.
			// Example: [A(reward), B] removes A at i=0, sets i=-1, and the loop then checks B at
			// index 0.
			for (int i = 0; i < mCampaigns.size(); i++) {
				SCampaign campaign = mCampaigns.get(i);
				// Type != CAMPAIGN (Offers), remove from list
				if (campaign.getType() != SCampaign.Type.CAMPAIGN) {
					mCampaigns.remove(campaign);
					i--;
				}
			}
			for (SCampaign campaign : mCampaigns) {
				SMerchant merchant = SClientManager.getInstance().getMerchantById(this.getActivity(),
						campaign.getMerchantId());
				addNewMerchantToList(results, merchant);
			}
		} else if (mListType == ListType.Rewards) {
			// Offers and rewards, Get all relevant Campaigns first, then
			// retrieve merchant
			ArrayList<SCampaign> campaignsList;
			if (selectedCategoryId != null) {
				if (selectedCategoryId != 0) {
					campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), null, null,
							selectedCategoryId, null);
				} else {
					campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), null, null, null,
							null);
				}
			} else {
				campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), null, null, null, null);
			}

			// Get only the active campaigns that are of Type "Reward"
			ArrayList<SCampaign> mCampaigns = getActiveCampaigns(campaignsList);
			for (int i = 0; i < mCampaigns.size(); i++) {
				SCampaign campaign = mCampaigns.get(i);
				// Type != REWARD (Rewards), remove from list
				if (campaign.getType() != SCampaign.Type.REWARD) {
					mCampaigns.remove(campaign);
					i--;
				}
			}
			for (SCampaign campaign : mCampaigns) {
				SMerchant merchant = SClientManager.getInstance().getMerchantById(this.getActivity(),
						campaign.getMerchantId());
				addNewMerchantToList(results, merchant);
			}
		}
		return results;
	}

	/**
	 * Adds newMerchant unless an entry with the same id and an equal name is already present.
	 */
	private void addNewMerchantToList(ArrayList<SMerchant> lstMerchant, SMerchant newMerchant) {
		if (lstMerchant == null) {
			lstMerchant = new ArrayList<SMerchant>();
		}
		for (SMerchant merchant : lstMerchant) {
			if (merchant.getId() == newMerchant.getId() && merchant.getName().equals(newMerchant.getName())) {
				return; // no need to add, it is already in the list
			}
		}
		lstMerchant.add(newMerchant);
	}

	/**
	 * Keeps unexpired campaigns, sorted by start time with the newest first. Returns null for null
	 * input. The comparator returns 1 when a start time can't be compared, and a failed sort is
	 * only logged, so the list may stay in filter order.
	 */
	private ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps) {
		ArrayList<SCampaign> result = null;
		if (camps != null) {
			result = new ArrayList<SCampaign>();
			for (int i = 0; i < camps.size(); i++) {
				SCampaign c = camps.get(i);
				if (!c.isExpired()) {
					result.add(c);
				}
			}
			try {
				Collections.sort(result, new Comparator<SCampaign>() {
					@Override
					public int compare(SCampaign lhs, SCampaign rhs) {
						try {
							Date ldate = lhs.getStartTime();
							Date rdate = rhs.getStartTime();
							return rdate.compareTo(ldate);
						} catch (Exception ex) {
							return 1;
						}
					}
				});
			} catch (Exception ex) {
				Utils.printException(ex, LOG);
			}
		}
		return result;
	}

	/**
	 * Does nothing while mListView is null, which is the case for a broadcast that arrives before
	 * init.
	 */
	private void reloadAdapter() throws Exception {
		LOG.info("reload Adapter");
		mMerchantAdapter = null;
		try {
			if (mListView != null) {
				ArrayList<String> objects = new ArrayList<String>();
				// The current id is resolved by lookup, so it stays -1 if the stored merchant no
				// longer exists.
				SMerchant currentSelectedMerchant = MerchantSelectFragment.getCurrentMerchant(this.getActivity());
				Integer merchantId = -1;
				if (currentSelectedMerchant != null) {
					merchantId = currentSelectedMerchant.getId();
				}

				mMerchants = getListMerchant();

				if (mMerchants != null) {
					try {
						Collections.sort(mMerchants, new Comparator<SMerchant>() {
							@Override
							public int compare(SMerchant lhs, SMerchant rhs) {
								try {
									return lhs.getName().compareTo(rhs.getName());
								} catch (Exception ex) {
									Utils.printException(ex, LOG);
									return 1;
								}
							}
						});
					} catch (Exception ex) {
						Utils.printException(ex, LOG);
					}
					// Added after sorting, so "all brands" always stays at row 0.
					objects.add(this.getActivity().getResources().getString(R.string.FILTERS_ALL_BRANDS));
					int selectedIndex = -1;
					for (int i = 0; i < mMerchants.size(); i++) {
						SMerchant l = mMerchants.get(i);
						objects.add(l.getName());
						// Example: merchants [Apex(5), Bloom(9)] with current id 9 give rows ["All
						// brands", "Apex", "Bloom"] and selectedIndex 2. With no match the index
						// falls back to 0, the "all brands" row.
						if(l.getId() == merchantId) {
							selectedIndex = i + 1;
						}
					}
					if (selectedIndex == -1) {
						selectedIndex = 0;
					}
					mMerchantAdapter = new FilterItemAdapter(this.getActivity(), R.layout.location_cell_view,
							R.id.locationCellTextView, objects);
					mListView.setAdapter(mMerchantAdapter);
					mListView.setOnItemClickListener(this);
					mMerchantAdapter.setSelectedIndex(selectedIndex);
				}
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Stores the highlighted row index; getView returns the superclass view unchanged.
	 */
	class FilterItemAdapter extends ArrayAdapter<String> {
		Logger LOG = LoggerFactory.getLogger(this.getClass());
		private int selectedIndex = -1;

		public FilterItemAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Uses the stored id directly rather than a lookup. Returns -1 only when mMerchants is
		 * null, otherwise a row from 0 to size.
		 */
		public int computeSelectedIndex() throws Exception {
			LOG.info("compute SelectedIndex");
			int selectedIndex;
			if (mMerchants == null) {
				selectedIndex = -1;
			} else {
				try {
					Integer merchantId = MerchantSelectFragment.getCurrentMerchantId();
					selectedIndex = -1;
					for (int i = 0; i < mMerchants.size(); i++) {
						SMerchant l = mMerchants.get(i);
						if(l.getId() == merchantId) {
							selectedIndex = i + 1;// index 0 is "all brands"
						}
					}
				} catch (Exception ex) {
					throw new Exception(ex);
				}
				if (selectedIndex == -1) {
					selectedIndex = 0;
				}
			}
			return selectedIndex;
		}

		public void setSelectedIndex(int index) {
			this.selectedIndex = index;
			this.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			return view;
		}
	}

	private enum ListType {
		Offers, Rewards, NewCoupons, UsedCoupons, StoreDirectory
	}

	/**
	 * Needs mMerchantAdapter, which exists only once reloadAdapter has built a list.
	 */
	public void refresh() throws Exception {
		LOG.info("refresh");
		try {
			int sid = mMerchantAdapter.computeSelectedIndex();
			mMerchantAdapter.setSelectedIndex(sid);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.info("onCreateView");
		// Inflated without a parent; the view is attached by the fragment framework.
		return inflater.inflate(R.layout.location_select_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.info("onActivityCreated");
		try {
			// An init failure is logged, and the fragment then shows no list.
			this.init();
		} catch (Exception ex) {
			Utils.printException(ex, LOG);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LOG.info("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any position outside 1..size counts as "all brands" and stores -1.
		isOpenForTheFirstTime = false;
		mMerchantAdapter.setSelectedIndex(position);
		if (position == 0 || position > mMerchants.size() || position < 0) {
			// User selects all brands
			iSelectedMerchantId = -1;
		} else {
			// position - 1 undoes the offset of the "all brands" row.
			SMerchant merchant = mMerchants.get(position - 1);
			iSelectedMerchantId = merchant.getId();
		}

		// If INTENT_PARAM_CLOSE_AFTER_RESULT is found, return result
		if (this.getActivity().getIntent().getExtras() != null
				&& this.getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
			if (position == 0 || position > mMerchants.size() || position < 0) {
				// User selects all brands
				iSelectedMerchantId = -1;
			} else {
				SMerchant merchant = mMerchants.get(position - 1);
				iSelectedMerchantId = merchant.getId();
			}
			// The result is the activity's own launching intent with no selection added; the
			// choice is carried by the static iSelectedMerchantId.
			Intent i = this.getActivity().getIntent();
			this.getActivity().setResult(Activity.RESULT_OK, i);
			this.getActivity().finish();
		}
		menuType = null;
	}

	@Override
	public void onDestroy() {
		// Unregistered here to match the registration made in init.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mReloadMerchantsMenuReceiver);
		mReloadMerchantsMenuReceiver = null;
		super.onDestroy();
	}
}
