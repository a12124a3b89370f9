/*
 * Shows an indoor mall map in a WebView, with an autocomplete outlet search for the chosen
 * location. initializeView sets up the WebView and registers a JavaScript bridge named
 * JSInterface. It then reads the fragment arguments (a selected outlet, a map id, a "now,toGo"
 * outlet pair) to pick a location, and loadLocation fills the search adapter and loads the map URL
 * kept in server defaults for that location id. The page calls back into the bridge for keys,
 * offer counts, outlet details, the selected outlet and route data, and asks it to open offers,
 * merchant or directions screens. The lookups by map id read mMapidOutlets, which
 * loadContentInBackground fills.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreFinderFragment extends MimelorFragment {
	private WebView mWebView;
	private AutoCompleteTextView mSearchEditTextView;

	/**
	 * Index from outlet map id to outlet, filled by loadContentInBackground and read by the
	 * bridge's showOffers, showMerchantDetail and getOutletDetail; if two outlets share a map id,
	 * the one put last wins.
	 */
	private HashMap<Long, SOutlet> mMapidOutlets;
	private JavaScriptInterface mJsInterface;
	/**
	 * Outlet id taken from the OUTLET_ID argument; it picks mSelectedOutlet, which in turn picks
	 * the starting location.
	 */
	private Integer mOutletId;
	/**
	 * Outlet the page highlights first, through getSelectedOutlet.
	 */
	private SOutlet mSelectedOutlet;
	private SLocation mLocation;
	/**
	 * Location id used by reLoadMap to build the server-default key of the map URL.
	 */
	private int mLocationId;
	// for navigation case
	private SOutlet mOutletNow;
	/**
	 * Set together with mOutletNow only when OUTLET_ID_PARAMS holds a comma pair; routeData needs
	 * both to return a route.
	 */
	private SOutlet mOutletToGo;
	/**
	 * Map URL last loaded; its host decides in shouldOverrideUrlLoading which links stay inside
	 * the WebView.
	 */
	private String mBaseUrl;
	/**
	 * Key under which openDirections passes a map id, as a long, to StoreLocatorFragment;
	 * OUTLET_ID_PARAMS is read here as a string.
	 */
	public static final String OUTLET_TO_GO_ID_PARAMS = "StoreFinderFragment:OutletToGoId";
	public static final String OUTLET_ID_PARAMS = "outlet_go_to_id";

	/**
	 * Any non-blank value makes getSelectedOutlet answer [-99] instead of [-1] when no outlet is
	 * selected.
	 */
	private String mMapId = "";

	private Logger LOG = LoggerFactory.getLogger(getClass());

	// set once the map has been loaded, so it is not loaded again
	private boolean isBackFromBackground = false;

	public StoreFinderFragment() {
		super(R.layout.store_finder);
	}

	@Override
	protected void onChangeLocation() {
		LOG.info("onChangeLocation");
		if (getArguments().containsKey("OUTLET_ID")) {
			int mOutletIdTemp = getArguments().getInt(
					"OUTLET_ID");
			// keep the outletId not fire webView outlet detail.
			getClientDataManager().getOutletById(getActivity(), mOutletIdTemp);
		}
		// reset the USE_DEFAULT_MALL_COLOR.
		Utils.USE_DEFAULT_MALL_COLOR = false;
		// The shared static colour flag is cleared before the base class handles the location
		// change.
		super.onChangeLocation();
	}

	/**
	 * Search suggestions and map are built from the same location so they match; with no location
	 * even after the fallback, no adapter is set and reLoadMap keeps the previous mLocationId.
	 */
	private void loadLocation(SLocation location) {
		LOG.info("loadLocation");
		mLocation = location;
		// first time or no location on launched, get the current location.
		if (mLocation == null) {
			mLocation = LocationSelectFragment.getCurrentLocation(getActivity());
		}

		initializeSearch(mLocation);
		reLoadMap(mLocation);
	}

	/**
	 * For location id 7 the URL is read from the server default "INDOOR_MAP_URL_7".
	 */
	private void reLoadMap(SLocation location){
		LOG.info("reloadMap");
		// The server-default key is built from mLocationId, which follows the location passed in.
		// With no location it keeps its last value, 0 at first, giving "INDOOR_MAP_URL_0".
		if (location != null)
			mLocationId = location.getId();
		mBaseUrl = getClientDataManager().getServerDefault(getActivity(),
				"INDOOR_MAP_URL_" + mLocationId);
		mWebView.loadUrl(mBaseUrl);

	}

	/**
	 * Settings and the bridge are set before any URL loads, and arguments then choose mLocation in
	 * order: current location, the selected outlet's location, the destination outlet's location,
	 * the last found winning; for OUTLET_ID plus "12,34", the location of outlet 34 is loaded.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void initializeView() {
		LOG.info("initializeView");
		mWebView = (WebView) getView().findViewById(R.id.storeFinderWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		String cachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
		LOG.debug("cachePath: " + cachePath);
		mWebView.getSettings().setAppCachePath(cachePath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);

		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.setWebViewClient(new WebClient());

		// Offline, the WebView uses cached content before the network, so an earlier loaded map
		// can still show.
		if (!Utils.isNetworkAvailable(getActivity())) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		try {
			mLocation = LocationSelectFragment.getCurrentLocation(getActivity());
			// add javascript to this web view to get the location
			mJsInterface = new JavaScriptInterface();
			mWebView.addJavascriptInterface(mJsInterface, "JSInterface");
			// Returning true consumes every long press, so the WebView shows no default long-press
			// action.
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			mWebView.setLongClickable(false);
			mWebView.setWebChromeClient(new MyWebChromClient());
			mWebView.setFocusableInTouchMode(true);
			mWebView.setFocusable(true);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		mSearchEditTextView = (AutoCompleteTextView) getView().findViewById(
				R.id.autoCompleteTextView1);

		// get arguments
		LOG.debug("getArgumetns(): " + getArguments());
		if (getArguments() != null) {

			if (getArguments().containsKey("OUTLET_ID")) {
				mOutletId = getArguments().getInt(
						"OUTLET_ID");
				mSelectedOutlet = getClientDataManager().getOutletById(
						getActivity(), mOutletId);
				if (mSelectedOutlet != null) {
					mLocation = getClientDataManager().getLocationById(
							getActivity(), mSelectedOutlet.getLocationId());
					if (mLocation != null)
						mLocationId = mLocation.getId();
				}
				LOG.debug("location by outlet: " + mLocation);
			}

			LOG.debug("is arguments contains key INTENT_PARAM_INDOOR_MAP_ID: "
					+ getArguments().containsKey(
							"INDOOR_MAP_ID"));
			if (getArguments().containsKey(
					"INDOOR_MAP_ID")) {
				mMapId = getArguments().getString(
						"INDOOR_MAP_ID");
				LOG.debug("get mapId from Arguments: "+mMapId);
			}

			// The title is changed here only when StoreLocatorFragment.name equals the app name;
			// loadView sets it again anyway.
			if (StoreLocatorFragment.name.equals(getActivity().getResources().getString(R.string.app_name))){
				setTitle(getActivity().getResources().getString(R.string.app_name));
			}

			if (getArguments().containsKey(StoreFinderFragment.OUTLET_ID_PARAMS)) {
				String outletId = getArguments().getString(
						StoreFinderFragment.OUTLET_ID_PARAMS);
				// For "12,34", outlet 12 is where the user is and outlet 34 the destination;
				// without a comma neither outlet is set.
				if (outletId.contains(",")) {
					int outletNowId = Integer.valueOf(outletId.split(",")[0]);
					int outletToGoId = Integer.valueOf(outletId.split(",")[1]);
					mOutletNow = getClientDataManager().getOutletById(getActivity(), outletNowId);
					mOutletToGo = getClientDataManager().getOutletById(getActivity(), outletToGoId);
				}
				
				if (mOutletToGo != null) {
					mLocation = getClientDataManager().getLocationById(
							getActivity(), mOutletToGo.getLocationId());
					mLocationId = mLocation.getId();
				}
			}
		}


		// Only the first branch sets the flag; when the current-location branch runs, loadLocation
		// stores that location in mLocation, so a later call takes the first branch.
		if (mLocation != null  && !isBackFromBackground) {
			loadLocation(mLocation);
			isBackFromBackground = true;
		} else if (LocationSelectFragment.getCurrentLocation(getActivity()) != null  && !isBackFromBackground) {
			loadLocation(LocationSelectFragment.getCurrentLocation(getActivity()));
		}

	}

	/**
	 * The view is looked up again because this runs from loadLocation, possibly after
	 * onActivityResult, not only from initializeView.
	 */
	private void initializeSearch(SLocation location) {
		LOG.info("initializeSearch with location: "+location);

		mSearchEditTextView = (AutoCompleteTextView) getView().findViewById(
				R.id.autoCompleteTextView1);
		// start suggesting when text length = 1
		mSearchEditTextView.setThreshold(1);

		// on selection, hide the keyboard and highlight the outlet on the map
		mSearchEditTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// hide the keyboard
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							mSearchEditTextView.getWindowToken(), 0);
					// getItem reads the filtered list, so position points into the suggestions
					// shown, not the full outlet list.
					SOutlet o = (SOutlet) mSearchEditTextView.getAdapter()
							.getItem(position);

					LOG.debug("onItemClick :  " + o.getName());
					mSearchEditTextView.setText(o.getName());
					// highlight the selected outlet on the map
					if (mJsInterface != null && o.getMapId() != null
							&& o.getMapId() != 0)
						mJsInterface
								.highlightOutlets("[" + o.getMapId() + "]");
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		});

		// Without a location no adapter is set, so typing shows no suggestions.
		if (location != null) {
			ArrayList<SOutlet> values = getClientDataManager().getOutletsBy(
					getActivity(), location.getId(), null);
			OutletAdapter adapter = new OutletAdapter(getActivity(),
					android.R.layout.simple_dropdown_item_1line, values);

			mSearchEditTextView.setAdapter(adapter);
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	/**
	 * All outlets are indexed, not only those of the current location, so a map id from any
	 * location resolves.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void loadContentInBackground() {
		LOG.info("loadContentInBackground");
		try {
			// index all outlets that have a map id by that map id
			ArrayList<SOutlet> outlets = getClientDataManager().getAllOutlets(
					getActivity());

			mMapidOutlets = new HashMap<Long, SOutlet>(outlets.size());

			for (SOutlet o : outlets) {
				Long mapid = o.getMapId();

				// Outlets with a null or 0 map id are never indexed, so bridge lookups of 0 find
				// nothing.
				if (mapid != null && mapid != 0)
					mMapidOutlets.put(mapid, o);
			}

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected void loadView() {
		LOG.info("load View");
		// The delayed task checks the field again, since it runs 1000 ms later.
		if (mSearchEditTextView != null) {
			// show the search box after a delay
			mSearchEditTextView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mSearchEditTextView != null)
						mSearchEditTextView.setVisibility(View.VISIBLE);
				}
			}, 1000);
		}

		setTitle(getActivity().getResources().getString(R.string.app_name));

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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.info("onActivityResult with requestCode: "+requestCode);

		try {
			if (requestCode == LocationSelectFragment.LOCATION_SELECT_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					mLocation = SClientManager.getInstance().getLocationById(
							getActivity(), mSelectedOutlet.getLocationId());
					if (mLocation != null) {
						loadLocation(mLocation);
					} else if (LocationSelectFragment
							.getCurrentLocation(getActivity()) != null) {
						loadLocation(LocationSelectFragment
								.getCurrentLocation(getActivity()));
					}
				}
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

	}

	// Web Client
	public class WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Page callbacks can arrive when the fragment has no activity, hence the null checks
			// around the progress indicator.
			if (getActivity()!=null){
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
			LOG.debug("onPageStarted = " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LOG.debug("shouldOverrideUrlLoading = " + url);
			String host = url == null ? null : Uri.parse(url).getHost();
			// Returning true cancels navigation to that one URL, compared case-insensitively.
			// A page of another host opens in the browser, away from the JSInterface bridge; the
			// map page's own URLs load inside this WebView.
			if (url != null && url.equalsIgnoreCase("http://www.micello.com/")) {
				return true;
			} else if (host != null && mBaseUrl != null && !host.equalsIgnoreCase(Uri.parse(mBaseUrl).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LOG.debug("onPageFinished with url: "+url);
			if (getActivity()!=null){
				getActivity().setProgressBarIndeterminateVisibility(false);
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			LOG.debug("onReceivedError with code: "+errorCode);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	public class MyWebChromClient extends WebChromeClient {
		static final String TAG = "MyWebChromClient";

		public MyWebChromClient() {
			super();
		}

	}

	/**
	 * The superclass is built without items, so getCount and getItem read filterContents, the
	 * current matches, while contents keeps the full list for filtering.
	 */
	class OutletAdapter extends ArrayAdapter<SOutlet> implements Filterable {
		ArrayList<SOutlet> contents;
		ArrayList<SOutlet> filterContents;

		public OutletAdapter(Context context, int resource,
				List<SOutlet> objects) {
			super(context, resource);
			LOG.info("init OutletAdapter with list size: "+objects.size());

			contents = new ArrayList<SOutlet>(objects);
			filterContents = new ArrayList<SOutlet>(objects);
		}

		@Override
		public int getCount() {
			// getView casts the row to TextView, which holds for the simple_dropdown_item_1line
			// layout used by initializeSearch.
			final int count = (filterContents == null) ? 0 : filterContents
					.size();
			return count;
		}

		@Override
		public SOutlet getItem(int position) {
			final SOutlet item = (filterContents == null) ? null
					: filterContents.get(position);
			return item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LOG.info("getView with position: "+position);
			final View view = super.getView(position, convertView, parent);

			try {
				SOutlet o = getItem(position);
				if (o != null) {
					((TextView) view).setText(o.getName());
				}
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}

			return view;
		}

		@Override
		public Filter getFilter() {
			LOG.info("getFilter");

			Filter filter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					LOG.info("publishResults with constraint: "+constraint);

					// With no matches, filterContents keeps the previous matches and the list is
					// only invalidated.
					if (results.count == 0) {
						notifyDataSetInvalidated();
					} else {
						filterContents = (ArrayList<SOutlet>) results.values;
						notifyDataSetChanged();
					}

				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					LOG.info("performFiltering with constraint: "+constraint);

					FilterResults results = new FilterResults();
					ArrayList<SOutlet> nObjectList = new ArrayList<SOutlet>();

					// A null or empty constraint matches every outlet.
					if (constraint == null || constraint.length() == 0) {
						nObjectList.addAll(contents);
					} else {
						// case-insensitive match of the outlet name
						for (SOutlet p : contents) {
							// Both sides are upper-cased in the default locale, so "mal" matches
							// "Big Mall" as a substring.
							if (p.getName()
									.toUpperCase(Locale.getDefault())
									.contains(
											constraint.toString().toUpperCase(Locale.getDefault()))) {
								nObjectList.add(p);
							}
						}

					}

					results.values = nObjectList;
					results.count = nObjectList.size();

					return results;
				}
			};

			return filter;
		}
	}

	/**
	 * To get Location and other data required for Micello
	 *
	 */
	private final class JavaScriptInterface {

		/**
		 * Bridge methods read the fragment's fields at call time, so they answer for whichever
		 * location and outlet were loaded last.
		 */
		public JavaScriptInterface() {
			LOG.info("JavaScriptInterface");
		}

		/**
		 * Answers "-1" without a location; for location 7 it returns the server default
		 * "INDOOR_MAP_KEY_7".
		 */
		@android.webkit.JavascriptInterface
		public String getKey() {
			LOG.debug("getKey");
			String key;
			if (mLocation == null)
				key = "-1";
			else {
				key = getClientDataManager().getServerDefault(getActivity(),
						"INDOOR_MAP_KEY_" + mLocation.getId());
				if (key != null)
					LOG.debug("key loaded");
			}
			return key;
		}

		/**
		 * Answers "-1" without a location; for location 7 it returns the server default
		 * "INDOOR_MAP_COMMUNITY_ID_7".
		 */
		@android.webkit.JavascriptInterface
		public String getCommunityId() {

			LOG.debug("getCommunityId");
			String communityId;
			if (mLocation == null)
				communityId = "-1";
			else {
				communityId = getClientDataManager().getServerDefault(
						getActivity(),
						"INDOOR_MAP_COMMUNITY_ID_" + mLocation.getId());
				if (communityId != null)
					LOG.debug("communityId = " + communityId);
			}
			return communityId;
		}

		/*
		 * Get map ids of outlets that have campaigns, with their offer counts
		 * 
		 * returns in this format: [{"mapid":<map id>,
		 * "offerscount":<number of campaigns for the outlet>}, ..]
		 */
		@android.webkit.JavascriptInterface
		public String getOutletIds() {
			// Counts campaigns per outlet id: campaigns listing outlets [3,5] and [5] give 3→1 and
			// 5→2; each id becomes its outlet's map id, outlets not found are dropped, and any
			// exception, a missing location included, gives "[]".
			LOG.debug("getOutletIds");
			String json;

			try {
			ArrayList<SCampaign> camps = getClientDataManager().getCampaignsBy(
						getActivity(), SCampaign.Type.CAMPAIGN,
						null, null, null, mLocation.getId());
			HashMap<Integer, Integer> outletCounts = new HashMap<Integer, Integer>();
			for (SCampaign c : camps) {
					
					Integer[] outletIds = c.getOutletIds();
					
					if (outletIds != null)
					for (Integer oid : outletIds) {
						Integer count = 1;
						if (outletCounts.containsKey(oid))
							count = outletCounts.get(oid) + 1;
						outletCounts.put(oid, count);
					}
			}

			ArrayList<HashMap<String,Long>> result = new ArrayList<HashMap<String,Long>>();
				Set<Map.Entry<Integer, Integer>> entrySet = outletCounts.entrySet();
				for (Map.Entry<Integer, Integer> entry : entrySet) {
					Integer oid = entry.getKey();
					Integer count = entry.getValue();
					SOutlet outlet = getClientDataManager().getOutletById(
						getActivity(), oid);
					if (outlet != null) {
						HashMap<String, Long> object = new HashMap<String, Long>(
							2);
					object.put("mapid", outlet.getMapId());
					object.put("offerscount", count.longValue());
					result.add(object);
				}
				}
			Gson gson = new Gson();
			json = gson.toJson(result);
			LOG.debug(json);
			} catch(Exception e) {
				Utils.printException(e, LOG);
				json = "[]";
			}
			return json;
		}

		/**
		 * Does nothing for a null, non-numeric or unindexed map id; an outlet with campaigns opens
		 * the offers list with its OUTLET_ID, otherwise a no-offers alert is shown.
		 */
		@android.webkit.JavascriptInterface
		public void showOffers(String mapIdStr) {
			LOG.info("showOffers with mapId: "+mapIdStr);
			if (mapIdStr != null) {
				Long mapId = null;
				if (Utils.isNumeric(mapIdStr))
					mapId = Long.parseLong(mapIdStr);
				
				if (mapId != null) {
				SOutlet outlet = mMapidOutlets.get(mapId);
				if (outlet != null) {
				ArrayList<SCampaign> camps = getClientDataManager()
						.getCampaignsBy(getActivity(),
							SCampaign.Type.CAMPAIGN, outlet.getId(),
								null, null, null);
				if (camps != null && camps.size() > 0) {
				Bundle b = new Bundle(
					1);
				b.putInt("OUTLET_ID", outlet.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						OffersListingFragment.class, b);
			} else {
				Utils.showAlertDialog(
					true,
					getActivity(),
					Constants.Defaults.APP_NAME.getValue(getActivity()),
					Constants.Defaults.MSG_NO_OFFERS_OUTLET.getValue(getActivity()),
					null);
			}
			}
			}
		}
		}

		/**
		 * Opens the merchant screen only for an indexed outlet whose merchant id is positive; all
		 * other input is ignored.
		 */
		@android.webkit.JavascriptInterface
		public void showMerchantDetail(String mapIdStr) {
			LOG.info("showMerchantDetail with mapId: "+mapIdStr);
			if (mapIdStr != null) {
				Long mapId = null;
				if (Utils.isNumeric(mapIdStr))
					mapId = Long.parseLong(mapIdStr);
				
				if (mapId != null) {
				SOutlet outlet = mMapidOutlets.get(mapId);
				if (outlet != null && outlet.getMerchantId() != null
						&& outlet.getMerchantId() > 0) {
				Bundle b = new Bundle(
					1);
					b.putInt("MERCHANT_ID",
						outlet.getMerchantId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						MerchantFragment.class, b);
			}
			}
			}
		}

		/**
		 * The page's map id is passed on unchanged, not turned into an outlet id.
		 */
		@android.webkit.JavascriptInterface
		public void openDirections(long mapId) {

			Bundle bundle = new Bundle();
			bundle.putLong(StoreFinderFragment.OUTLET_TO_GO_ID_PARAMS, mapId);

			MimelorFragmentActivity.fireFragmentIntent(
					getActivity(), StoreLocatorFragment.class, bundle);
		}

		/**
		 * Returns a one-element array such as [{"unitnumber":"L1-05","offerscount":"3"}], omitting
		 * unitnumber when unknown; a null, unparseable or unindexed id, or any exception, gives an
		 * empty string.
		 */
		@android.webkit.JavascriptInterface
		public String getOutletDetail(String mapIdStr) {
			LOG.info("getOutletDetail with mapId: "+mapIdStr);
			String s;
			if (mapIdStr == null) {
				s = "";
			} else {
				try {
					Long mapId = Long.parseLong(mapIdStr);
					SOutlet outlet = mMapidOutlets.get(mapId);
					if (outlet != null) {
						ArrayList<SCampaign> camps = getClientDataManager()
								.getCampaignsBy(getActivity(),
										SCampaign.Type.CAMPAIGN,
										outlet.getId(), null, null, null);
						Integer count = camps.size();

						HashMap<String, String> object = new HashMap<String, String>(
								2);
						if (outlet.getAddress() != null && outlet.getAddress().getUnitNo() != null)
							object.put("unitnumber", outlet.getAddress().getUnitNo());
						if (count != null)
							object.put("offerscount", count.toString());
						ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>(
								1);
						result.add(object);
						Gson gson = new Gson();
						s = gson.toJson(result);
						LOG.debug(s);
					} else {
						s = "";
					}
				} catch (Exception e) {
					Utils.printException(e, LOG);
					s = "";
				}
			}
			return s;
		}

		/**
		 * Returns the selected outlet's map id as a one-element array, e.g. [501], when it is
		 * non-null and non-zero; otherwise [-99] or [-1] depending on mMapId.
		 */
		@android.webkit.JavascriptInterface
		public String getSelectedOutlet() {
			LOG.debug("getSelectedOutlet with: "+String.valueOf(mSelectedOutlet));
			if (mSelectedOutlet != null)
				LOG.debug("selected outlet mapID: "+String.valueOf(mSelectedOutlet.getMapId()));

			String json;
			if (mSelectedOutlet != null && mSelectedOutlet.getMapId() != null
					&& mSelectedOutlet.getMapId() != 0) {
				json = "[" + mSelectedOutlet.getMapId().toString() + "]";
				LOG.debug("json return = " + json);
			} else {
				if (mMapId != null && mMapId.trim().length() > 0)
					json = "[-99]";
				else
					json = "[-1]";
				LOG.debug("json return: "+json);
			}
			return json;
		}
		
		/**
		 * With both outlets set, map ids 12 and 34 give {"source":"12","destination":"34", ...}
		 * plus both names as written; otherwise the fixed "-1" text.
		 */
		@android.webkit.JavascriptInterface
		public String routeData() {
			String s;
			// Route
			if (mOutletNow != null && mOutletToGo != null) {
				long outletToGoMapId = mOutletToGo.getMapId();
				long outletNowMapId = mOutletNow.getMapId();
				
				s = String
						.format("{\"source\":\"%s\",\"destination\":\"%s\", \"sourceName\" :\"%s\", \"destinationName\":\"%s\"}",
								outletNowMapId, outletToGoMapId, mOutletNow.getName(), mOutletToGo.getName());
				
				LOG.debug("route data: "+s);
			} else {
				s = "{\"-1\"}";
			}
			return s;
		}

		/**
		 * Called from the search click with a one-id array such as "[501]", which the page
		 * receives as a single-quoted string.
		 */
		protected void highlightOutlets(String jsonArrayMapIds) {
			LOG.info("highlightOutlets");
			if (jsonArrayMapIds != null) {
				try {
					String highlightCommand = String.format(
							"javascript:highlightOutlets('%s')",
							jsonArrayMapIds);
					LOG.debug("highlightOutlets: mapids = "+jsonArrayMapIds+", hightlightCommand: "+highlightCommand);
					mWebView.loadUrl(highlightCommand);
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}

		/**
		 * Runs the page's route function with both map ids as strings; any exception, e.g.
		 * unboxing a null map id, is only logged.
		 */
		protected void route(SOutlet outletNow, SOutlet outletToGo) {
			LOG.info("route");

			try {
				long outletToGoMapId = outletToGo.getMapId();
				long outletNowMapId = outletNow.getMapId();
				LOG.debug("outlet to go map Id: "+outletToGoMapId+", now map Id: "+outletNowMapId);
				String routeCommand = String
						.format("javascript:route({\"source\":\"%s\",\"destination\":\"%s\"})",
								outletNowMapId, outletToGoMapId);

				LOG.debug("route command: "+routeCommand);
				mWebView.loadUrl(routeCommand);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}

	}
}
