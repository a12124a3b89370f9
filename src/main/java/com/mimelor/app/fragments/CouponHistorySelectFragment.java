/*
 * Builds a single-choice list of coupon history filters and hands the chosen one back to the
 * launching activity. reloadAdapter reads a merchant id and a new-or-used flag from the fragment
 * arguments and loads the matching coupons through SClientManager. It keeps only that merchant's
 * coupons, then turns the statuses it finds into labels after a leading "All". The static
 * mSelectedType keeps the chosen index across instances, and setOpenFirstTime resets it to -1.
 * onItemClick stores the tapped index there; when the activity was started with
 * INTENT_PARAM_CLOSE_AFTER_RESULT, it also returns the index and label as the result and finishes.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lint's InflateParams warning is suppressed because onCreateView inflates the layout with a null
 * parent.
 */
@SuppressLint("InflateParams")
public class CouponHistorySelectFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	// ----- variables ------------------------------------------------------------------------------------
	
	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	/**
	 * Intent extra key under which onItemClick returns the selected index; the key below carries
	 * the label text at that index.
	 */
	public static final String SELECTED_HISTORY_ID_PARAMS_BACK = "CouponHistorySelectFragment:SelectedHistoryId";
	public static final String SELECTED_HISTORY_NAME_PARAMS_BACK = "CouponHistorySelectFragment:SelectedHistoryName";	
	/**
	 * Index into lstTypes, shared by every instance because it is static; -1 means nothing has
	 * been chosen yet, and reloadAdapter then highlights row 0.
	 */
	public static int mSelectedType = -1;
	
	private static boolean isOpenForTheFirstTime = false;
	public static int HISTORY_SELECT_REQUEST_CODE = 1115;

	private FilterItemAdapter mHistoryTypeAdapter;
	
	private List<String> lstTypes;
	private ListView mListView;

	public Constants.MenuType menuType;
	
	// ----- screen methods -------------------------------------------------------------------------------
	
	public static void setOpenFirstTime() {
		isOpenForTheFirstTime = true;
		mSelectedType = -1;
	}
	
	/**
	 * Needs the fragment's view to exist, which is why it is called from onActivityCreated; any
	 * failure is rethrown wrapped in a new Exception.
	 */
	private void init() throws Exception {
		LOG.info("init");
		
		try {
			getActivity().getIntent().getExtras();
			mListView = (ListView)getView().findViewById(R.id.locationsListView);
			reloadAdapter();
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Does nothing when mListView was not found, so the list is left without an adapter.
	 */
	private void reloadAdapter() throws Exception {
		LOG.info("reload Adapter");
		mHistoryTypeAdapter = null;
		try {
			if (mListView != null) {
				Bundle bnd = getArguments();
				SMerchant merchant = null;
				// Defaults to new coupons when the arguments carry no flag.
				boolean isNewTypes = true;
				
				if (bnd != null) {
					if (bnd.containsKey("MyCouponsFragment:MerchantIdParams")) {
						int couponID = bnd.getInt("MyCouponsFragment:MerchantIdParams");
						LOG.debug("receive merchant id: "+couponID);
						merchant = SClientManager.getInstance().getMerchantById(getActivity(), couponID);
					}
				}

				if (bnd != null) {
					if (bnd.containsKey("MyCouponsFragment:IsNewCouponsParams")) {
						isNewTypes = bnd.getBoolean("MyCouponsFragment:IsNewCouponsParams");
					}
				}

				lstTypes = new ArrayList<String>(3);
				lstTypes.add("All");
				
				List<SCoupon> lstCoupons = null;

				if (isNewTypes) {
					lstCoupons = new ArrayList<SCoupon>(SClientManager.getInstance().getAllNewCoupons(getActivity()));
				} else {
					lstCoupons = new ArrayList<SCoupon>(SClientManager.getInstance().getAllUsedCoupons(getActivity()));
				}
				
				// keep only the coupons of the selected merchant
				if (merchant != null) {
					// Removing at index i shifts the rest left, so i is stepped back to look at
					// the same index again; with [A, B, C] and B removed at i=1, i returns to 1 on
					// the next pass and finds C.
					for (int i=0;i<lstCoupons.size();i++) {
						SCoupon coupon = lstCoupons.get(i);
						SCampaign camp = SClientManager.getInstance().getCampaignById(getActivity(), coupon.getCampaignId());
						if (camp.getMerchantId() != merchant.getId()) {
							lstCoupons.remove(coupon);
							i--;
						}
					}
				}
				
				// Labels are added in the order their status first appears, so indexes vary:
				// coupons [EXPIRED, REDEEMED] yield ["All", expired, redeemed], while [REDEEMED,
				// EXPIRED] swap the last two. REDEEMED and REDEEMED_OFFLINE share one label.
				boolean isAddedRedeemed = false;
				boolean isAddExpired = false;
				boolean isAddNew = false;
				for (SCoupon coupon:lstCoupons) {
					if (isAddedRedeemed == false) {
						if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED ||
							coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE) {
							lstTypes.add(getString(R.string.redeemed_text));
							isAddedRedeemed = true;
						}
					}
					
					if (isAddExpired == false) {
						if (coupon.getStatus() == SCoupon.CouponStatus.EXPIRED) {
							lstTypes.add(getString(R.string.expired_text));
							isAddExpired = true;
						}		
					}
					
					if (isAddNew == false) {
						if (coupon.getStatus() == SCoupon.CouponStatus.NEW) {
							lstTypes.add("New");
							isAddNew = true;
						}
					}
					
					// Stops scanning once all three labels are present, since no more can be
					// added.
					if (isAddedRedeemed && isAddExpired && isAddNew) {
						break;
					}
				}

				mHistoryTypeAdapter = new FilterItemAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, lstTypes);
				mListView.setAdapter(mHistoryTypeAdapter);
				mListView.setOnItemClickListener(this);
				
				// Reapplies the static index from an earlier selection; otherwise the "All" row is
				// highlighted.
				if (mSelectedType > -1) {
					mHistoryTypeAdapter.setSelectedIndex(mSelectedType);
				} else {
					mHistoryTypeAdapter.setSelectedIndex(0);
				}
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	// ----- Activity events ------------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
	{
		LOG.info("onCreateView");
		return inflater.inflate(R.layout.location_select_fragment,null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.info("onActivityCreated");
		
		try {
			init();
		} catch (Exception ex) {
			Utils.printException(ex, LOG);
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		LOG.info("onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0, a negative position, or one above the list size all map to index 0, the
		// "All" entry.
		isOpenForTheFirstTime = false;
		mHistoryTypeAdapter.setSelectedIndex(position);
		
		if (position == 0 || position > lstTypes.size() || position < 0) {
			mSelectedType = 0;
		} else {
			mSelectedType = position;
		}

		if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
			if (position == 0 || position > lstTypes.size() || position < 0) {
				mSelectedType = 0;
			} else {
				mSelectedType = position;
			}

			// The result reuses the activity's own launch intent, so the extras added here sit
			// beside the ones it was started with.
			Intent i = getActivity().getIntent();
			i.putExtra(SELECTED_HISTORY_ID_PARAMS_BACK,mSelectedType);
			String histName = lstTypes.get(mSelectedType);
			i.putExtra(SELECTED_HISTORY_NAME_PARAMS_BACK, histName);
			getActivity().setResult(getActivity().RESULT_OK, i);
			getActivity().finish();
		}

		menuType = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// ----- screen classes -------------------------------------------------------------------------------
	
	class FilterItemAdapter extends ArrayAdapter<String> {
		Logger LOG = LoggerFactory.getLogger(this.getClass());
		private int selectedIndex = -1;
		
		public FilterItemAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Stores the index and calls notifyDataSetChanged so the list redraws its rows.
		 */
		public void setSelectedIndex(int index) {
			selectedIndex = index;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
					
			view.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			if (view instanceof TextView) {
				TextView tv = (TextView)view;
				tv.setTextColor(getResources().getColor(R.color.white));
			}
			return view;
		}
	}
}
