/*
 * Shows the list of malls (locations), with an extra first row meaning "all malls", and records
 * the chosen mall id as a string in user defaults. The static helpers read and write that stored
 * id, and the other code here builds on them. At view setup, initializeView calls init, which
 * calls reloadAdapter to build the list. A row tap goes to onItemClick, which stores the choice
 * and sends local broadcasts. It then opens the home screen and sets the shared Utils.MALL_NAME
 * and Utils.COLOR_OF_MALL. updateMallColor reads the stored id, so the id must be written before
 * it runs.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSelectFragment extends MimelorFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static int LOCATION_SELECT_REQUEST_CODE = 1111;
	public static final String BroadcastOnLocationSelectedListnerAaction = "OnLocationSelectedListner";

	/**
	 * Set to FEATURED just before onItemClick opens the home screen.
	 */
	public Constants.MenuType menuType;

	public LocationSelectFragment() {
		super(R.layout.location_select_fragment);
	}

	/**
	 * The base class's content-loading and refresh hooks are switched off here; the list is built
	 * from initializeView instead.
	 */
	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {
	}

	@Override
	protected void loadView() {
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
	 * User-default key under which the selected location id is stored as a decimal string; a null
	 * value means no specific mall.
	 */
	public static final String CURRENT_SELECTED_LOCATION_KEY = "CURRENT_SELECTED_LOCATION_KEY";

	/**
	 * All the methods related to each location 
	 */

	public static Integer getCurrentLocationId(Context c) {
		// Returns -1 when the app has a single mall. With several malls it returns null when
		// nothing is stored, when the stored text fails to parse, or when it parses to -1.
		// Otherwise it returns the parsed id: "12" gives 12, while "abc" throws and is swallowed,
		// leaving id at -1 and the result null.
		Integer locationId = null;
		if(!Utils.isHaveMultipleMalls(c)) {
			locationId = -1;
		} else {
		    String currentLocationIdStr = SClientManager.getInstance().getUserDefault(c, CURRENT_SELECTED_LOCATION_KEY);
		    if(currentLocationIdStr != null) {
			    int id = -1;
			    if (currentLocationIdStr != null){
			        try {
			        	id = Integer.parseInt(currentLocationIdStr);
			        } catch (Exception ex){
			        }
			    }
			    if (id != -1) 
			    	locationId = id;
		    }
		}
		return locationId;
	}

	public static SLocation getCurrentLocation(Context c) {
		// Both null and -1 mean no specific mall, so no lookup is made and null is returned.
		Integer id = getCurrentLocationId(c);
		SLocation l = null;
		if (id != null && id != -1) {
			l = SClientManager.getInstance().getLocationById(c, id);
		}
		return l;
	}
	
	public static String getCurrentLocationTitle(Context c) {
		Logger LOG = LoggerFactory.getLogger(c.getClass());
		LOG.info("get Current location title");
		final SLocation l = getCurrentLocation(c);
		String title;
		if (l != null && l.getName() != null) {
			LOG.info("locatoin title: " + l.getName());
			title = l.getName();
		} else {
			LOG.warn("location name was null");
			// Used when no mall is selected or the selected mall has no name.
			title = c.getResources().getString(R.string.app_name_without_space);
		}
		return title;
	}

	public static void setCurrentLocation(Context c, Integer id) {
		// Does nothing for single-mall apps, which keeps getCurrentLocationId returning -1 for
		// them. Passing null clears the stored choice, which means "all malls".
		if (Utils.isHaveMultipleMalls(c)) {
			Logger LOG = LoggerFactory.getLogger(c.getClass());
			LOG.debug("Set current location with id: " + id);
			if (id == null) {
				SClientManager.getInstance().setUserDefault(c,
						CURRENT_SELECTED_LOCATION_KEY, null);
			} else {
				SClientManager.getInstance().setUserDefault(c,
						CURRENT_SELECTED_LOCATION_KEY, id.toString());
			}
		}
	}
	
	/**
	 * Unlike setCurrentLocation, this writes the key even in single-mall apps. It then sends a
	 * LOCATION_CHANGE_RECEIVER local broadcast so listeners can reload for the new mall.
	 */
	public static void setCurrentLocationAndBroadcastIt(Context c, Integer id) {
		Logger LOG = LoggerFactory.getLogger(c.getClass());
		LOG.debug("Set current location by id: " + id + ", then broad cast");
		if (id == null) {
			SClientManager.getInstance().setUserDefault(c,
					CURRENT_SELECTED_LOCATION_KEY, null);
		} else {
			SClientManager.getInstance().setUserDefault(c,
					CURRENT_SELECTED_LOCATION_KEY, id.toString());
		}
		Intent intent = new Intent("LOCATION_CHANGE_RECEIVER");
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}


	private Logger LOG = LoggerFactory.getLogger(getClass());
	private ListView mListView;
	private LocationAdapter mLocationAdapter;
	private ArrayList<SLocation> mLocations;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initializeView() {
		// Any failure in init is logged here and not rethrown, so a bad layout or intent leaves an
		// empty screen rather than a crash.
		LOG.info("on Activity Created");
		try {
			init();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

	}

	private void init() throws Exception {
		LOG.info("init");

		try {

			// The INTENT_PARAM_SHOW_TITLE extra only needs to be present; its value is not read.
			if (getActivity().getIntent().getExtras() != null
					&& getActivity().getIntent().getExtras()
							.containsKey("INTENT_PARAM_SHOW_TITLE")) {
				MimelorActivity activity = (MimelorActivity) getActivity();
				activity.getSupportActionBar().setTitle("Select a Mall");
				getActivity().setTitle("Select a Mall");
			}

			mListView = (ListView) getView().findViewById(R.id.locationsListView);
			Button backBtn = (Button) getView().findViewById(R.id.locationListBackBtn);
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The back button reports a cancelled selection with no location.
					BroadcastOnLocationSelectedListner(getActivity(), null, true);
					
				}
			});
			reloadAdapter();
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	private void reloadAdapter() {
		LOG.info("reload adapter");
		mLocationAdapter = null;
		if (mListView != null) {
			SLocation currentSelectedLocation = getCurrentLocation(getActivity());
			// With no current mall, -1 is compared against each location id, so normally nothing
			// matches and row 0 is chosen.
			Integer id = -1;
			if(currentSelectedLocation != null)
				id = currentSelectedLocation.getId();
			mLocations = SClientManager.getInstance().getAllLocations(getActivity());

			if (mLocations != null) {
				int selectedIndex = -1;
				for(int i = 0; i < mLocations.size(); i++) {
					SLocation l = mLocations.get(i);
					// List rows are shifted by one against mLocations. For ids [5, 7, 9] with 7
					// current, i is 1 and the selected row is 2.
					if(l.getId() == id.intValue()){
						selectedIndex = i+1; //add one beacuse one dummy view(location that contains all mall) will be added
					}
				}
				
				if (selectedIndex == -1)
					selectedIndex = 0;

				List<SLocation> lstLocations = new ArrayList<SLocation>();
				// Row 0 is filled with the first location object but drawn as the "all malls"
				// label. This needs a non-empty mLocations, or get(0) throws. The display list
				// holds size + 1 entries.
				lstLocations.add(mLocations.get(0));
				for(SLocation location:mLocations){
					lstLocations.add(location);
				}
				mLocationAdapter = new LocationAdapter(getActivity(),
						R.layout.location_cell_view, R.id.locationCellTextView, lstLocations);
				mListView.setAdapter(mLocationAdapter);
				mListView.setOnItemClickListener(this);
				mLocationAdapter.setSelectedIndex(selectedIndex);
			}
		}
	}

	public void refresh() {
		LOG.info("refresh");
		try {
			// Recomputes the row from the stored id. Calling this before reloadAdapter has made an
			// adapter throws a NullPointerException, which is caught and logged.
			int sid = mLocationAdapter.computeSelectedIndex();
			mLocationAdapter.setSelectedIndex(sid);

		} catch (Exception ex) {
			Utils.printException(ex, LOG);
		}
	}

	public static void BroadcastOnLocationSelectedListner(Activity activity,
			SLocation location, boolean isCanceled) {
		Logger LOG = LoggerFactory.getLogger(activity.getClass());
		LOG.info("Broadcast Location select listener");
		// The locationId extra is added only for a real location, so receivers must treat a
		// missing extra as "no specific mall". isCanceled is true only from the back button.
		final Intent intent = new Intent(BroadcastOnLocationSelectedListnerAaction);
		intent.putExtra("isCanceled", isCanceled);
		if (location != null)
			intent.putExtra("locationId", location.getId());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

	}

	@Override
	public void onClick(View v) {
		LOG.info("onclick");
		// A click here reports a completed selection with no specific mall, as opposed to the back
		// button's cancel.
		BroadcastOnLocationSelectedListner(getActivity(), null, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		LOG.info("on Item Click");
		mLocationAdapter.setSelectedIndex(position);
		SLocation l = null;
		LOG.debug("location select position: " + position + ", list size: " + mLocations.size());
		// Row 0 ("all malls") and positions outside 1..size clear the stored choice. Row n maps to
		// mLocations[n-1]; for [A, B, C], position 3 picks C.
		if (position == 0 || position > mLocations.size() || position < 0) {
			l = null;
			setCurrentLocation(getActivity(), null);
		} else {
			l = mLocations.get(position-1);
			setCurrentLocation(getActivity(), l.getId());
		}
		
		BroadcastOnLocationSelectedListner(getActivity(), l, false);
		
		// When the launching intent asks to close after the result, the choice is stored again.
		// For a specific mall, setCurrentLocationAndBroadcastIt also sends the location-change
		// broadcast.
		if(getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
			if (position == 0 || position > mLocations.size() || position < 0) {
				l = null;
				setCurrentLocation(getActivity(), null);
			} else {
				l = mLocations.get(position-1);
				setCurrentLocationAndBroadcastIt(getActivity(), l.getId());
			}
		}
		
		menuType = Constants.MenuType.FEATURED;
		MimelorHomeActivity.fireHomeScreenIntent(getActivity(), menuType, null);
		// Must come after the id is stored, because updateMallColor reads it back through
		// getCurrentLocationId.
		updateMallColor(getActivity(), LOG);
		setMallName(getActivity(), l);	

	}

	public static void updateLocation(Context context, SLocation location, Logger LOG) {
		// A null context or location leaves all state unchanged. The id is stored before the color
		// update because that update reads the stored id.
		if(context != null) {
			if(location != null) {
				setCurrentLocation(context, location.getId());
				setMallName(context, location);
				updateMallColor(context, LOG);
			}
		}
		
	}
	
	private static void setMallName(Context context, SLocation location) {
		if(location == null || TextUtils.isEmpty(location.getName())) {
			// Falls back to the app name when no mall is chosen or its name is empty.
			Utils.MALL_NAME = context.getString(R.string.app_name);
		} else {
			Utils.MALL_NAME = location.getName();
		}
	}
	
	
	private static void updateMallColor(Context context, Logger LOG) {
		int MAL_COL = Color.WHITE;
		try {
			Integer locId = getCurrentLocationId(context);
			// Null, 0 and -1 all map to theme key "LOCATION_THEME_ID_0". For example, a
			// single-mall app (id -1) reads LOCATION_THEME_ID_0, and mall 7 reads
			// LOCATION_THEME_ID_7.
			if (locId == null || locId == 0 || locId == -1) locId = 0;
			// If the server default is null, trim throws a NullPointerException. The outer catch
			// then sets the default mall color.
			String locColor = SClientManager.getInstance().getServerDefault(context, "LOCATION_THEME_ID_" + locId).trim();
			MAL_COL = Color.WHITE;
			if(locColor != null){
				try { MAL_COL = Color.parseColor(locColor); } catch (Exception ex) { Utils.printException(ex, LOG); MAL_COL = Utils.DEFAULT_MALL_COLOR; }
			}  
			// White and 0 (fully transparent) are both treated as "no theme color" and replaced by
			// the default.
			if (MAL_COL == Color.WHITE || MAL_COL == 0)
				MAL_COL = Utils.DEFAULT_MALL_COLOR;
			
		} catch (Exception ex){
			Utils.printException(ex, LOG);
			// Make sure to have default values for everything in the catch!!
			if(MAL_COL == Color.WHITE)
				MAL_COL = Utils.DEFAULT_MALL_COLOR;
		} finally {
			// Runs on every path, so COLOR_OF_MALL always gets a value, even after an exception.
			Utils.COLOR_OF_MALL = MAL_COL;
		}		
	}
	
	

	@Override
	public void onDestroy() {
		LOG.info("on destroy");
		// The receiver is unregistered before it is dropped, so the local broadcast manager keeps
		// no reference to this fragment after destruction.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadLocationsMenuReceiver);
		mReloadLocationsMenuReceiver = null;
		super.onDestroy();
	}

	/**
	 * Rebuilds the whole list, and with it the selected row, whenever its broadcast arrives.
	 */
	private BroadcastReceiver mReloadLocationsMenuReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.info("Reload Locatoins Menu on receive");
			reloadAdapter();
		}
	};
	
	
	
	private class LocationAdapter extends ArrayAdapter<SLocation> {

		private ImageLoader mImageLoader;
		private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showImageOnLoading(R.drawable.mall_default_image).showImageOnFail(R.drawable.mall_default_image).build();
		private Logger LOG = LoggerFactory.getLogger(getClass());
		private List<SLocation> lstLocations = null;

		public LocationAdapter(Context context, int resource,
				int textViewResourceId, List<SLocation> objects) {
			super(context, resource, textViewResourceId, objects);
			this.lstLocations = objects;
		}

		/**
		 * Uses the same one-row offset as reloadAdapter. It returns -1 only when mLocations is
		 * null, and returns row 0 when no stored id matches a location.
		 */
		public int computeSelectedIndex() {
			LOG.info("compute Selected index");
			int selectedIndex = -1;
			if (mLocations == null) {
				selectedIndex = -1;
			} else {
				Integer id = getCurrentLocationId(getActivity());
				for(int i = 0; i < mLocations.size(); i++) {
					SLocation l = mLocations.get(i);
					if(id != null && l.getId() == id.intValue()){
						selectedIndex = i+1; //add one beacuse one dummy view(location that contains all mall) will be added
					}
				}
				if(selectedIndex == -1)
					selectedIndex = 0;
				LOG.debug("selectedIndex: " + selectedIndex);
			}
			return selectedIndex;
		}

		
		public void setSelectedIndex(int index) {
			// Redraws the rows by notifying the list that its data changed.
			notifyDataSetChanged();
		}
		
		
		public ImageLoader getImageLoaderWithConfig() {
			LOG.debug("u image loader: " + mImageLoader + ", defauft instance: " + ImageLoader.getInstance());
			// Sets up the shared ImageLoader singleton once per adapter with larger caches and a
			// pool of 10 threads, then reuses it.
			if (mImageLoader == null) {
				ImageLoaderConfiguration mImageLoaderConfig = new ImageLoaderConfiguration.Builder(
						getActivity())
						.memoryCacheSize(41943040)
						.discCacheSize(104857600)
						.threadPoolSize(10)
						.build();
				ImageLoader.getInstance().init(mImageLoaderConfig);
				mImageLoader = ImageLoader.getInstance();
			}
			return mImageLoader;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			RelativeLayout llContainer;
			// Reuses a recycled row view when one is given, and inflates mall_listing_row
			// otherwise.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				llContainer = (RelativeLayout) inflater.inflate(R.layout.mall_listing_row, parent, false);
				
			}else{
				llContainer = (RelativeLayout) convertView;
			}
			if(lstLocations.size() > position){
				SLocation location = lstLocations.get(position);
				String mallName;
				// Row 0 always shows the localized "all malls" text, whatever location object it
				// holds.
				if(position == 0)
					mallName = getString(R.string.all_malls_text);
				else{
					mallName = location.getName();
				}

				TextView textView = (TextView) llContainer.findViewById(R.id.tvMallNameDetail);
				textView.setText(mallName);			
				
				String imagePath = "";
				if(location.getImages().length > 0){
					imagePath = location.getImages()[0];
				}
				if(position <= 0){
					String path = Constants.Defaults.MALL_DEFAULT_IMAGE_URL.getValue(getActivity());
				}
				
			}else{ // no location for this row, hide it
			// Positions past the backing list get a hidden row.
			llContainer.setVisibility(View.GONE);
			}
			
			return llContainer;
		}
	}

}
