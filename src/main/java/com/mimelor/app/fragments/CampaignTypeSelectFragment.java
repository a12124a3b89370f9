/*
 * Shows a list for picking a campaign type filter over the user's coupons. The list holds an
 * all-types entry first, then a rewards entry and an offers entry only when the coupons include
 * campaigns of those types. reloadAdapter reads an optional merchant id and a new-or-used flag
 * from the fragment arguments, gathers coupons from SClientManager, drops those whose campaign
 * belongs to another merchant, and builds the list. The chosen index lives in the static
 * mSelectedType, shared across instances until setOpenFirstTime resets it. When the host intent
 * carries the close-after-result extra, a click returns the index and name as the activity result
 * and finishes the activity.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
 * InflateParams is suppressed because onCreateView inflates its layout with no parent.
 */
@SuppressLint("InflateParams")
public class CampaignTypeSelectFragment extends Fragment implements OnItemClickListener{

	public static final String SELECTED_NAME_PARAMS_BACK			= "CampaignTypeSelectFragment:SelectedTypeBack";
	public static final String SELECTED_TYPE_NAME_PARAMS_BACK 	= "CampaignTypeSelectFragment:SelectedTypeNameBack";
	
	/**
	 * Because this is static, the last choice outlives the fragment instance. A value of -1 means
	 * nothing has been chosen, and reloadAdapter then highlights entry 0.
	 */
	public static int mSelectedType = -1;
	private static boolean isOpenForTheFirstTime = false;
	public static int CAMPAIGN_TYPE_SELECT_REQUEST_CODE = 1114;
	
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private ListView mListView;
	private CampaignTypeAdapter mCampaignTypeAdapter;
	private List<String> lstTypes;  
	public Constants.MenuType menuType;
	private SMerchant mMerchantFilter;
	private boolean isNewCoupons;

	/**
	 * Call this before opening the list afresh, so that a choice made in an earlier session is not
	 * reapplied.
	 */
	public static void setOpenFirstTime() {
		isOpenForTheFirstTime = true;
		mSelectedType = -1;
	}
	
	private void init() throws Exception{
		LOG.info("init");
		try {
			Intent it = getActivity().getIntent();
			
			Bundle bunde =  it.getExtras();
			
			// getView only returns the view after onCreateView, which is why init is run from
			// onActivityCreated.
			mListView = (ListView) getView().findViewById(R.id.locationsListView);
			reloadAdapter();
			
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	private void reloadAdapter() throws Exception {
		LOG.info("reload Adapter");
		mCampaignTypeAdapter = null;
		try {
			// If the list view was not found, nothing is built and mCampaignTypeAdapter stays
			// null.
			if(mListView!= null){
				Bundle argument = getArguments();
				SMerchant merchant= null;
				// This local shadows the field of the same name, and without the argument it
				// defaults to new coupons.
				boolean isNewCoupons = true;
				if(argument!=null && argument.containsKey("MyCouponsFragment:MerchantIdParams")){
					int merchantId = argument.getInt("MyCouponsFragment:MerchantIdParams");
					LOG.debug("receive merchant id: "+merchantId);
					merchant = SClientManager.getInstance().getMerchantById(getActivity(), merchantId);
				}
				// isNewCoupons
				if(argument!=null && argument.containsKey("MyCouponsFragment:IsNewCouponsParams")){
					isNewCoupons = argument.getBoolean("MyCouponsFragment:IsNewCouponsParams");
				}
				lstTypes = new ArrayList<String>();
				lstTypes.add(getActivity().getResources().getString(R.string.FILTERS_ALL_TYPES));
				
				List<SCoupon> lstCoupons;
				if(isNewCoupons){
					// The manager's result is copied into a new ArrayList, so the removals below
					// only change this local list.
					lstCoupons = new ArrayList<SCoupon>(SClientManager.getInstance().getAllNewCoupons(getActivity()));
				} else {
					lstCoupons = new ArrayList<SCoupon>(SClientManager.getInstance().getAllUsedCoupons(getActivity()));
				}
				
				if(merchant != null){
					// Removing while walking by index needs i-- so the element that slides into
					// slot i gets checked. For coupons A, B and C with A removed at i=0, i becomes
					// -1 and then 0, so B is checked next.
					for(int i = 0;i<lstCoupons.size();i++){
						SCoupon coupon = lstCoupons.get(i);
						SCampaign campaign = SClientManager.getInstance().
														   getCampaignById(getActivity(), coupon.getCampaignId());
						// getCampaignById must return a campaign with a merchant id for every
						// coupon, or this line throws and the whole reload fails.
						if(campaign.getMerchantId().intValue() != merchant.getId()){
							lstCoupons.remove(coupon);
							i--;
						}
					}
				}
				
				// Each type is added at most once, in the order first met among the coupons, so
				// entry 1 may be either rewards or offers.
				boolean rewardTypeAdded = false;
				boolean offerTypeAdded = false;
				for(SCoupon coupon : lstCoupons){
					SCampaign campaign = SClientManager.getInstance().
							   			 					   getCampaignById(getActivity(), coupon.getCampaignId());
					if(campaign.getType() == SCampaign.Type.REWARD ){
						if(!rewardTypeAdded) {
							lstTypes.add(getString(R.string.rewards_lower_text));
							rewardTypeAdded = true;
						}
					} else if(campaign.getType() == SCampaign.Type.CAMPAIGN){
						if(!offerTypeAdded) {
							lstTypes.add(getString(R.string.offers_lower_text));
							offerTypeAdded = true;
						}
					}
				}
				
				mCampaignTypeAdapter = 
						new CampaignTypeAdapter(getActivity(), 
												R.layout.location_cell_view, 
												R.id.locationCellTextView, 
												lstTypes);
				mListView.setAdapter(mCampaignTypeAdapter);
				mListView.setOnItemClickListener(this);
				// A stored choice is reapplied by index, and otherwise entry 0, all types, is
				// highlighted.
				if(mSelectedType > -1) {
					mCampaignTypeAdapter.setSelectedIndex(mSelectedType);
				} else {
					mCampaignTypeAdapter.setSelectedIndex(0);
				}
			}
		} catch(Exception e){
			throw new Exception(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.info("onCreateView");
		return inflater.inflate(R.layout.location_select_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.info("onActivityCreated");
		try {
			init();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		// init runs before super.onActivityCreated, and its failures are only logged, which leaves
		// the list empty.
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		LOG.info("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	

	

	/**
	 * An ArrayAdapter that records a selected index and asks the list to redraw. getView paints
	 * every row with a transparent background and white text, whatever selectedIndex holds.
	 */
	class CampaignTypeAdapter extends ArrayAdapter<String>{
			
			Logger LOG = LoggerFactory.getLogger(getClass());
			private int selectedIndex = -1;
			
			public CampaignTypeAdapter(Context context, int resource,
					int textViewResourceId, List<String> objects) {
				super(context, resource, textViewResourceId, objects);
			}
			
			public void setSelectedIndex(int index) {
				selectedIndex = index;
				notifyDataSetChanged();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base getView fills in the text, and the colours are set on top of it
				// afterwards.
				View view = super.getView(position, convertView, parent);
				
				view.setBackgroundColor(getResources().getColor(R.color.transparent));
				
				if(view instanceof TextView){
					TextView tv = (TextView) view;
					tv.setTextColor(getResources().getColor(R.color.white));
				}
				return view;
			}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		isOpenForTheFirstTime = false;
		mCampaignTypeAdapter.setSelectedIndex(position);
		// Position 0 (all types) and any position outside the list store 0, and every other
		// position is stored as given.
		if(position != 0 && position<=lstTypes.size() && position >= 0){
			mSelectedType = position ;
		}else {
			mSelectedType = 0 ;
		}
	
		//if the activity was started to get the result back
		//use the setResult
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras()
						.containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
			if(position != 0 && position<=lstTypes.size() && position >= 0){
				mSelectedType = position ;
			}else {
				mSelectedType = 0 ;
			}
			// The activity's own intent is reused as the result data, carrying the index and the
			// matching row text.
			Intent i = getActivity().getIntent();
			
			i.putExtra(SELECTED_NAME_PARAMS_BACK, mSelectedType);
			// mSelectedType indexes lstTypes, so the name sent back is the text of the clicked
			// row, or of all types for 0.
			String selectedTypeName = lstTypes.get(mSelectedType);
			LOG.debug("selected campaign type name: "+selectedTypeName);
			i.putExtra(SELECTED_TYPE_NAME_PARAMS_BACK, selectedTypeName);
			
			getActivity().setResult(Activity.RESULT_OK,i);
			getActivity().finish();
		}
		menuType=null;
	}
	
	/**
	 * Rebuilds the list each time a broadcast arrives, and reload errors are only logged.
	 */
	private BroadcastReceiver mReloadMerchantsMenuReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.info("reloadMerchant menu on receive");
			try {
				reloadAdapter();
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// The receiver is unregistered before the field is cleared, because unregisterReceiver
		// needs the same instance.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadMerchantsMenuReceiver);
		mReloadMerchantsMenuReceiver = null;
		super.onDestroy();
	}
	
}
