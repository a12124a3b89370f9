/*
 * Hosts the right menu as a two-page pager with swiping turned off: page 0 is the menu list and
 * page 1 the location picker, and pages change only from code. Local broadcasts drive the switch.
 * A select-location request stores any pending menu type and moves to page 1. A location-selected
 * result either cancels back to page 0 or replays the pending type as a menu-click broadcast
 * before returning. Both receivers are registered in onResume and removed in onPause, so events
 * sent while paused are not received.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mimelor.SClientManager;
import com.mimelor.app.fragments.LocationSelectFragment;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewPagerCustom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RightMenuView extends Fragment {
	
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private RightMenuPageAdapter mPageAdapter;
	private RightMenuFragment mRightMenuFragment;
	private LocationSelectFragment mLocationSelectFragment;
	/**
	 * Holds the menu type the user asked for before a location was chosen; the select-location
	 * receiver sets it, and it is cleared on cancel or once replayed.
	 */
	private Constants.MenuType pendingRequestType;
    private ViewPagerCustom mViewPager;

	/**
	 * Both page fragments are created up front so that the receivers can reach them before the
	 * pager has asked for its pages.
	 */
	public RightMenuView() {
		
		mRightMenuFragment = new RightMenuFragment();
		mLocationSelectFragment = new LocationSelectFragment();
		pendingRequestType = null;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.right_menu, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// A failure while building the pager is logged rather than rethrown, which can leave
		// mViewPager null; the receivers check for that.
		try{
			init();
		}catch(Exception e){
			
			Utils.printException(e, LOG);
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void init() throws Exception{
		
		LOG.info("init");
		
		try{
            mViewPager = (ViewPagerCustom)getView().findViewById(R.id.right_menu_pager);
            // Swiping is disabled so pages change only through the setCurrentItem calls in the
            // receivers.
            mViewPager.setPagingEnabled(false);

			// Uses the child fragment manager because the pages are nested inside this fragment.
			mPageAdapter = new RightMenuPageAdapter(getChildFragmentManager());
			mViewPager.setAdapter(mPageAdapter);
		}catch(Exception e){
			throw new Exception(e);
		}
	}
	
	public void clearSelection(){

		if(mRightMenuFragment != null)
			mRightMenuFragment.clearSelection();
	}
	
	private class RightMenuPageAdapter extends FragmentStatePagerAdapter{

		public RightMenuPageAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the fragments held in the fields and recreates one only when its field is null,
		 * so the receivers and the pager work on the same instances; any position other than 0 or
		 * 1 gets null.
		 */
		@Override
		public Fragment getItem(int arg0) {

			Fragment fragment = null;
			
	        if(arg0==0) {

	        	if(mRightMenuFragment == null)
	        		mRightMenuFragment = new RightMenuFragment();

	        	fragment = mRightMenuFragment;

	        } else if(arg0==1){

	        	if(mLocationSelectFragment == null)
	        		mLocationSelectFragment = new LocationSelectFragment();

	        	fragment = mLocationSelectFragment;
	        }
	        return fragment;
		}
		
		
		@Override
        public int getCount() {
            return 2;
        }
		
	}

	/**
	 * A missing "pendingMenuType" extra still shows the picker but leaves pendingRequestType as it
	 * was.
	 */
	private BroadcastReceiver mOnSelectLocation = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try{

				LOG.info("On Select Location receive");

				if(mViewPager != null){

                    Constants.MenuType type = Constants.MenuType.detachFrom(intent, "pendingMenuType");
					if(type == null){

						mLocationSelectFragment.refresh();
						// Tells the picker which menu item is currently selected, or null if none
						// is.
						mLocationSelectFragment.menuType = mRightMenuFragment.getSelectedItemType();

						mViewPager.setCurrentItem(1, true);
					}else{

						pendingRequestType = type;

						mLocationSelectFragment.refresh();
						mLocationSelectFragment.menuType = mRightMenuFragment.getSelectedItemType();

						mViewPager.setCurrentItem(1, true);

					}
				}

			}catch(Exception e){

				Utils.printException(e, LOG);
			}

		}
	};

	private BroadcastReceiver mOnLocationSelected = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LOG.info("On Location Selected receive");

			try{

				// A missing "isCanceled" extra counts as a cancel.
				boolean isCancled = intent.getBooleanExtra("isCanceled", true);

				if(isCancled){
					pendingRequestType = null;

					if(mViewPager != null)
						mViewPager.setCurrentItem(0, true);

				}else{

					// A missing "locationId" defaults to 0; a null lookup result matters only for
					// the location-dependent types below.
					Integer locationId = intent.getIntExtra("locationId", 0);
					SLocation location = SClientManager.getInstance().getLocationById(context, locationId);

					if(mViewPager != null){

						if(pendingRequestType != null){

							Constants.MenuType requestType = pendingRequestType;
							// A pending type of NONE falls back to the menu's selected type for
							// the location check below.
							if(requestType == null || requestType == Constants.MenuType.NONE){
								if(mRightMenuFragment != null)
									requestType = mRightMenuFragment.getSelectedItemType();
							}

							if(requestType == Constants.MenuType.CONNECT_WITH_US
									|| requestType == Constants.MenuType.STORE_FINDER 
									|| requestType == Constants.MenuType.CONCIERGE 
									|| requestType == Constants.MenuType.SCAN_RECEIPT){

								// Without a resolved location these types cannot open: an alert is
								// shown, the pager stays on the picker, and the pending type is
								// kept for the next selection.
								if(location == null){

									Utils.showAlertDialog(getActivity(), Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), null);
									return;
								}
							}

							// Broadcasts the stored pending type rather than the fallback, then
							// clears it so it fires only once.
							RightMenuFragment.BroadcastOnClickRightMenuListner(getActivity(), pendingRequestType, null);
							pendingRequestType = null;
						}else{

                            // A plain selection with nothing pending still broadcasts a click,
                            // with no type attached.
                            RightMenuFragment.BroadcastOnClickRightMenuListner(getActivity(), null, null);
						}

						if(mRightMenuFragment != null)
							mRightMenuFragment.refresh();

						mViewPager.setCurrentItem(0, true);
					}
					
					// Announces the location change after every selection that is not cancelled
					// and does not return early, even when the pager was never built.
					Intent newintent = new Intent("LOCATION_CHANGE_RECEIVER");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(newintent);
				}

			}catch(Exception e){
				Utils.printException(e, LOG);
			}
		}

	};

	@Override
	public void onResume() {
		LOG.info("onResume");

        // Registered here and removed in onPause, so these broadcasts reach this fragment only
        // while it is resumed.
        IntentFilter intentFilter = new IntentFilter(RightMenuFragment.BroadcastOnSelectLocationAaction);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnSelectLocation, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter("OnLocationSelectedListner");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnLocationSelected, intentFilter1);

        super.onResume();
	}

	@Override
	public void onPause() {
		LOG.info("onPause");

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnSelectLocation);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnLocationSelected);

        super.onPause();
	}

}
