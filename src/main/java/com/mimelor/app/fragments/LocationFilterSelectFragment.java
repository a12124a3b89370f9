/*
 * Shows a list of locations with a leading "all" row, saves the tapped choice as a user default
 * and announces it by local broadcast. onCreateView reads the isEvent argument. onActivityCreated
 * then runs init, which wires the back button, builds the list through reloadAdapter and registers
 * a receiver that rebuilds the list on update broadcasts; onDestroy unregisters it. List rows are
 * offset by one from mLocations because row 0 is the "all" entry. A tap stores the choice through
 * LocationSelectFragment's static helpers, broadcasts it, may finish the activity with RESULT_OK,
 * and updates the mall name and colour held in Utils.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorActivity;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationFilterSelectFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static int LOCATION_SELECT_REQUEST_CODE = 1111;
	/**
	 * Action of the broadcast sent by BroadcastOnLocationSelectedListner; it carries an isCanceled
	 * extra and, only when a location was given, a locationId extra.
	 */
	public static final String BroadcastOnLocationSelectedListnerAaction = "OnLocationSelectedListner";
	/**
	 * Picks the label of row 0 (all organisers when true, all malls otherwise); set from the
	 * fragment arguments in onCreateView.
	 */
	private boolean isEvent = false;
	
	private ListView mListView;
	/**
	 * Sorted by name in reloadAdapter; list row n shows mLocations.get(n - 1).
	 */
	private ArrayList<SLocation> mLocations;
	private LocationAdapter mLocationAdapter;
	
	private Logger LOG = LoggerFactory.getLogger(getClass());

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    LOG.info("on Create View");
	    
	    // The flag is only read when the argument is present, otherwise it keeps its false
	    // default.
	    if(getArguments().containsKey("isEvent")){
	    	isEvent=getArguments().getBoolean("isEvent");
	    }
	    
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.location_select_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    LOG.info("on Activity Created");
		try {
			// Runs here rather than in onCreateView because init looks up views through getView();
			// any failure is logged and the fragment stays up with an empty list.
			init();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	public static final String CURRENT_SELECTED_LOCATION_KEY = "CURRENT_SELECTED_LOCATION_KEY";
	
	/**
	 * Returns -1 when nothing is stored or the stored text does not parse, for example "12" gives
	 * 12 and "abc" gives -1; when i is -1 the finally block's return takes over, so the result is
	 * never null.
	 */
	public static Integer getCurrentLocationId(Context c) {		
		String currentLocationIdStr = SClientManager.getInstance().getUserDefault(c, CURRENT_SELECTED_LOCATION_KEY);
		Integer i = -1;
		if (currentLocationIdStr == null) {
			return i;
		}
		try {
			i = Integer.parseInt(currentLocationIdStr);
		} catch (Exception e) {}
		finally {if(i == -1) return Integer.valueOf(-1);}
		return Integer.valueOf(i);
	}
	

	/**
	 * Stays null when the stored id is -1; otherwise returns whatever getLocationById finds for
	 * that id.
	 */
	public static SLocation getCurrentLocation(Context c) {
		SLocation l = null;
	
		Integer locationId = LocationSelectFragment.getCurrentLocationId(c);
		if (locationId != null && locationId != -1) {
			l = SClientManager.getInstance().getLocationById(c, locationId);
		}
		return l;
	}
	
	/**
	 * Falls back to the app_name_without_space string when there is no current location or it has
	 * no name.
	 */
	public static String getCurrentLocationTitle(Context c) {
		Logger LOG = LoggerFactory.getLogger(c.getClass());
	    LOG.info("get Current location title");
		String locationTitle = null;
		SLocation l = LocationSelectFragment.getCurrentLocation(c);
		if (l == null || l.getName() == null) {
			LOG.warn("location name was null");
			locationTitle = c.getResources().getString(R.string.app_name_without_space);
		}
		else {
			LOG.info("locatoin title: "+l.getName());
			locationTitle =  l.getName();
		}
		return locationTitle;
	}
	
	/**
	 * A null id stores null under the key; any other id is stored as its decimal text, which
	 * getCurrentLocationId parses back.
	 */
	public static void setCurrentLocation(Context c, Integer locationId) {
		Logger LOG = LoggerFactory.getLogger(c.getClass());
		LOG.debug("Set current location with id: "+locationId);
		if (locationId == null) {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, null);
		}
		else {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, locationId.toString());
		}
	}
	
	/**
	 * Stores the id the same way as setCurrentLocation, then sends a LOCATION_CHANGE_RECEIVER
	 * broadcast with no extras, so receivers must read the stored value themselves.
	 */
	public static void setCurrentLocationAndBroadcastIt(Context c, Integer locationId) {
		Logger LOG = LoggerFactory.getLogger(c.getClass());
	    LOG.debug("Set current location by id: "+locationId+", then broad cast");
		// Set the new location
		if (locationId == null) {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, null);
		}
		else {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, locationId.toString());
		}
		
		Intent intent = new Intent("LOCATION_CHANGE_RECEIVER");
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}
	
	private void init() throws Exception {
	    LOG.info("init");
		try {			
			if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_SHOW_TITLE")) {
				// Showing the title needs the host to be a MimelorActivity, and it is only set
				// when the launch intent has this extra.
				MimelorActivity activity = (MimelorActivity) getActivity();
				activity.getSupportActionBar().setTitle("Select a Mall");
				getActivity().setTitle("Select a Mall");
			}
			
			mListView = (ListView)getView().findViewById(R.id.locationsListView);
			
			Button b = (Button)getView().findViewById(R.id.locationListBackBtn);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back button reports a cancel: isCanceled true and no locationId.
					BroadcastOnLocationSelectedListner(getActivity(), null, true);
				}
			});
			
			// The list is built once before the receiver is registered; later rebuilds come only
			// from update broadcasts.
			reloadAdapter();
		
			// register locations reloader receiver
			final IntentFilter intentFilter = new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadLocationsMenuReceiver, intentFilter);
		}
		catch (Exception e) {
			// Wrapped and rethrown so that onActivityCreated logs it.
			throw new Exception(e);
		}
		
	
	}
	
	
	private void reloadAdapter() {
	    LOG.info("reload adapter");
	    
		mLocationAdapter = null;
		// Without the list view nothing is built and mLocationAdapter stays null, so a later
		// refresh fails inside its own try block.
		if (mListView != null) {
			// build the list dynamically of locations
			ArrayList<String> objects = new ArrayList<String>();
			
			SLocation currentSelectedLocation = LocationSelectFragment.getCurrentLocation(getActivity());
			// -1 when nothing is selected, which then falls through to row 0 below.
			Integer locationId = -1;
			if (currentSelectedLocation != null) {
				locationId = currentSelectedLocation.getId();
			}
			
			mLocations = SClientManager.getInstance().getAllLocations(getActivity());
		
			if (mLocations != null) {
			    try {
	              // A null name makes compareTo throw; the comparator logs it and returns 1 for
	              // that pair, and a failure of the sort itself is logged so the unsorted list is
	              // still shown.
	              Collections.sort(mLocations, new Comparator<SLocation>() {
	                    public int compare(SLocation lhs, SLocation rhs) {
	                        int compareTo = 1;
	                        try {compareTo = lhs.getName().compareTo(rhs.getName());}
	                        catch (Exception e) { Utils.printException(e, LOG); }
	                        return compareTo;
	                    }
	                });
			        
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                } 
				
				if(isEvent)
				objects.add(getString(R.string.all_organisers_text));
				else
				objects.add(getString(R.string.all_malls_text));

				int selectedIndex = -1;

				for (int i=0; i<mLocations.size(); i++) {					
					SLocation l = mLocations.get(i);
					// This one location name is displayed as the app_name string instead of its
					// own name.
					if("Supermal Karawaci".equalsIgnoreCase(l.getName())){
					objects.add(getActivity().getResources().getString(R.string.app_name));
					}else
					objects.add(l.getName() == null ? "" : l.getName());
					// The +1 skips the "all" row: a current location at sorted index 2 is row 3.
					if (l.getId() == locationId.intValue()) {
						selectedIndex = i+1;
					}					
				}
				
				if (selectedIndex == -1) {	// ie. if the current selected location has been deleted then reset to 0
					selectedIndex = 0;
				}
				
				mLocationAdapter = new LocationAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, objects);
				mListView.setAdapter(mLocationAdapter);			
				mListView.setOnItemClickListener(this);
				
				// setSelectedIndex only redraws the list; it does not keep the index it is given.
				mLocationAdapter.setSelectedIndex(selectedIndex);
			}
		}
	}
	
	public void refresh() {
	    LOG.info("refresh");
	    
		try {
            
		    // Recomputes the row for the stored id from the current mLocations before redrawing.
		    int sid = mLocationAdapter.computeSelectedIndex();
		    mLocationAdapter.setSelectedIndex(sid);
		    
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
	}

	/**
	 * Rebuilds the whole list on each BroadcastActiveCategoriesOrLocationsUpdated broadcast.
	 */
	private BroadcastReceiver mReloadLocationsMenuReceiver = new BroadcastReceiver() {
	    @Override
		public void onReceive(Context context, Intent intent) {
	        LOG.info("Reload Locatoins Menu on receive");
	        
			reloadAdapter();
		}
	};

	
	/**
	 * Sent through the activity's LocalBroadcastManager, so only receivers in the same process see
	 * it.
	 */
	public static void BroadcastOnLocationSelectedListner(
			Activity activity,
			SLocation location, boolean isCanceled)
	{
	    LoggerFactory.getLogger(activity.getClass()).info("Broadcast Location select listener");
	    
		Intent intent = new Intent(BroadcastOnLocationSelectedListnerAaction);
		intent.putExtra("isCanceled", isCanceled);	
		if (location != null) {
			intent.putExtra("locationId", location.getId());
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}



	@Override
	public void onClick(View v) {
	    LOG.info("onclick");
	    
		// Reports a selection that is not a cancel but carries no location.
		LocationSelectFragment.BroadcastOnLocationSelectedListner(getActivity(), null, false);
	}
	
	/**
	 * Set from outside before a tap; for the five menu types checked in onItemClick, tapping row 0
	 * only shows an alert, and any other handled tap resets it to null.
	 */
	public Constants.MenuType menuType;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
	    LOG.info("on Item Click");
	    
		if (menuType != null && position == 0 && (menuType == Constants.MenuType.CONNECT_WITH_US || 
			 menuType == Constants.MenuType.STORE_LOCATOR || 
				menuType == Constants.MenuType.STORE_DIRECTORY ||
				menuType == Constants.MenuType.STORE_FINDER ||
				menuType == Constants.MenuType.CONCIERGE)) {
			Utils.showAlertDialog(getActivity(),  Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), null);
		}
		else {
		
		    mLocationAdapter.setSelectedIndex(position);
			SLocation l = null;
			LOG.debug("location select position: "+position+", list size: "+mLocations.size());
			
			// Row 0 or a position outside 1..mLocations.size() clears the stored location and
			// leaves l null, so the broadcast below has no locationId.
			if (position == 0 || position > mLocations.size() || position < 0) {
				LocationSelectFragment.setCurrentLocation(getActivity(), null);
			}
			else {
				l = mLocations.get(position-1);		
				LocationSelectFragment.setCurrentLocation(getActivity(), l.getId());
			}
			
			BroadcastOnLocationSelectedListner(getActivity(), l, false);
			
			
			// When the launch intent asks to close, the choice is stored again, this time sending
			// LOCATION_CHANGE_RECEIVER for a real location; the launch intent is returned with
			// RESULT_OK. finish() does not stop this method, so the colour and name updates below
			// still run.
			if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
				
				if (position == 0 || position > mLocations.size() || position < 0) {
					LocationSelectFragment.setCurrentLocation(getActivity(), null);
				}
				else {
					l = mLocations.get(position-1);		
					LocationSelectFragment.setCurrentLocationAndBroadcastIt(getActivity(), l.getId());
				}
				
				LOG.debug("selected location: "+getCurrentLocation(getActivity()));
				
				Intent i = getActivity().getIntent();
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
			
			// Must follow the store above because updateMallColor reads the stored id.
			updateMallColor();
			setMallName(l);
			
			menuType = null;
		}
	}
	
	
	
	/**
	 * Empty or missing names fall back to the app_name string.
	 */
	private void setMallName(SLocation location) {
		if (location == null || TextUtils.isEmpty(location.getName())) {
			Utils.MALL_NAME = getString(R.string.app_name);
		}
		else {
			Utils.MALL_NAME = location.getName();
		}
	}

	
	/**
	 * Maps an id of null, 0 or -1 to 0 and looks up the server default LOCATION_THEME_ID_<id>; for
	 * example "#FF0000" parses to 0xFFFF0000. A parsed value of -1 (opaque white) or 0 counts as
	 * no colour and is replaced by Utils.DEFAULT_MALL_COLOR.
	 */
	private void updateMallColor() {
		int color = -1;
		try {
		    
		    Integer locId = LocationSelectFragment.getCurrentLocationId(getActivity());
			if(locId==null || locId == 0 ||locId == -1){
				locId = 0;
			}
			
			String locColor = SClientManager.getInstance().getServerDefault(getActivity(), "LOCATION_THEME_ID_"+locId);
			if (locColor != null) {
				try {
				    color = Color.parseColor(locColor);
				} catch (Exception e) {
				    Utils.printException(e, LOG);
	            }
			}
			
			if (color == -1 || color == 0) {
				color = Utils.DEFAULT_MALL_COLOR;
			}
			
		}
		catch (Exception e) {
		    Utils.printException(e, LOG);
			if (color == -1) {
				color = Utils.DEFAULT_MALL_COLOR;
			}
		}
		finally {
			// Assigned whatever happened above, so Utils.COLOR_OF_MALL is always overwritten.
			Utils.COLOR_OF_MALL = color;
		}
	}
	
	
	@Override
	public void onDestroy() {
	    LOG.info("on destroy");
	    
		// Pairs with the registration in init; the field is cleared after unregistering.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadLocationsMenuReceiver);
		mReloadLocationsMenuReceiver = null;
		
		super.onDestroy();
	}
	
	
	private class LocationAdapter extends ArrayAdapter<String> {		
	    
	    private Logger LOG = LoggerFactory.getLogger(getClass());
	    
		public LocationAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		/**
		 * Repeats the matching loop of reloadAdapter: the last matching location wins, and no
		 * match gives row 0; it returns -1 only when mLocations is null.
		 */
		public int computeSelectedIndex() {
		    LOG.info("compute Selected index");
		    
		        int selectedIndex = -1;
			    
			    if (mLocations == null) {
		            return selectedIndex;
		        }
	                   
                    Integer locationId = LocationSelectFragment.getCurrentLocationId(getActivity());
                    
                    for (int i=0; i<mLocations.size(); i++) {                   
                        SLocation l = mLocations.get(i);                        
                        if (l.getId() == locationId.intValue()) {
                            selectedIndex = i+1;
                        }                   
                    }
                    
                    if (selectedIndex == -1) {  // ie. if the current selected location has been deleted then reset to 0
                        selectedIndex = 0;
                    }
                    
                    LOG.debug("selectedIndex: "+selectedIndex);
                
		    
		    return selectedIndex;
		}
		
		public void setSelectedIndex(int index) {
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Every row gets the transparent colour resource as its background, whatever the cell
			// layout sets.
			view.setBackgroundColor(getResources().getColor(R.color.transparent));
			return view;
		}
		
	}

}
