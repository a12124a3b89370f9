/*
 * Shows a mall's store directory as a name-sorted list of outlets, with letter section headers, a
 * fast-scroll index, a text search, and category, merchant and level filter buttons.
 * loadContentInBackground loads every outlet into mMerchants. loadView then either shows the
 * outlets of a campaign passed in the arguments, or calls updateContentsFor, which queries outlets
 * by the current location, merchant and category and then filters them by level. Every path ends
 * in updateAdapter, which sorts the list in place, may pin the nearest outlet at the top, and
 * builds a fresh StoreDiectoryAdapter. mMerchants is the base list that search scans, and
 * mFilteredMerchants is what the list shows and what row clicks index into. The filter buttons
 * open selector fragments for a result, and onActivityResult applies the choice and re-runs
 * updateContentsFor.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.model.SAddress;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.IndexableListView;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreDirectoryFragment extends MimelorFragment implements AdapterView.OnItemSelectedListener,View.OnClickListener
{
	/**
	 * Boolean keys put into the bundles that onClick sends to the selector fragments; the level
	 * button sends the merchant-select key as well.
	 */
	public static final String SHOW_STORE_DIECTORY_SHOW_CATEGORY_PARAMS_INTENT="StoreDirectoryFragment:ShowCategories";
	public static final String SHOW_STORE_DIRECTORY_MERCHANT_SELECT="StoreDirectoryFragment:ShowMerchantSelect";
	public static final String SHOW_STORE_DIRECTORY_ZONE_SELECT_PARAMS="StoreDirectoryFragment:ShowZoneSelect";
	
	private IndexableListView mListView;
	private Button mBtnCategoryFilter;
	private Button mBtnLevelFilter;
	private Button mBtnMerchantFilter;
	private EditText mInputSearch; 
	/**
	 * Base list for the search box. It is replaced by loadContentInBackground, by the campaign
	 * branch of loadView and by every updateContentsFor call.
	 */
	private ArrayList<SOutlet> mMerchants;
	private SMerchant mSelectedFilterMerchant;
	private SCategory mSelectedFilterCategory;
	/**
	 * The list bound to the adapter right now. Item clicks index into it, so when the nearest
	 * outlet is pinned, index 0 is that outlet.
	 */
	private ArrayList<SOutlet> mFilteredMerchants;
	private LinearLayout mListHeader;
	private ImageButton mStoreLocatorBtn;
	
	HashMap<String, ArrayList<SCampaign>> mCampaignsFilter;
	
	/**
	 * mNearestLocation and mNearestOutlet are looked up once and then kept across updateAdapter
	 * calls; mNearestOutletPinned is reset and set by updateAdapter before each adapter is built,
	 * and the adapter constructor reads it.
	 */
	SLocation mNearestLocation;
	SOutlet mNearestOutlet;
	private boolean mNearestOutletPinned;
	
	/**
	 * Text on the level filter button: empty at start, then the all-levels string or the LEVEL
	 * returned by the level selector.
	 */
	private String mCurrentLevel;
	private Logger LOG = LoggerFactory.getLogger(this.getClass());
	
	public StoreDirectoryFragment() {
		super(R.layout.store_directory);
	}
	
	@Override
	protected void onChangeLocation() {
		// Clears the default-mall-colour flag before the base class handles the location change.
		Utils.USE_DEFAULT_MALL_COLOR = false;
		super.onChangeLocation();
	}

	@Override
	protected void initializeView() {
		
		this.setTitle(this.getActivity().getResources().getString(R.string.app_name));
		mCurrentLevel = "";
		try {
			this.getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		MerchantSelectFragment.setOpenFirstTime();
		CategorySelectFragment.setOpenFirstTime();
				
		mListView = ((IndexableListView) this.getView().findViewById(R.id.directoryListingListView));
		mListView.setFastScrollEnabled(true);
		
		
		//Set List header
		mListHeader = ViewUtils.addImageToListViewHeader(this.getActivity(), mListView, ViewUtils.ListHearderType.Brands);
		// Sliding is turned off only when a header image was actually added to the list.
		if(mListHeader != null){
			MimelorHomeActivity.mSliding.setSlidingEnabled(false);
		}
		
		mBtnCategoryFilter = ((Button)this.getView().findViewById(R.id.btnDirectoryCategoryFilter));
		mBtnLevelFilter = ((Button)this.getView().findViewById(R.id.btnLevelFilter));
		
		mBtnCategoryFilter.setOnClickListener(this);
		mBtnLevelFilter.setOnClickListener(this);
		
		mBtnCategoryFilter.setText(getString(R.string.category_filter_text));
		
		mBtnMerchantFilter = ((Button)this.getView().findViewById(R.id.btnDirectoryMerchantFilter));
		mBtnMerchantFilter.setOnClickListener(this);
		mBtnMerchantFilter.setText(getString(R.string.retailers_filter_text));
		
		mInputSearch  = ((EditText)this.getView().findViewById(R.id.edStoreDirectorySearch));
		
		
		
		mStoreLocatorBtn = ((ImageButton)this.getView().findViewById(R.id.storeLocatorBtn));
		mStoreLocatorBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A visible bar is shrunk and set to GONE only when the animation ends, so it
				// stays on screen while it narrows; the list header comes back at that point. A
				// hidden bar is made VISIBLE before its extend animation so the animation can be
				// seen, and the header is hidden at once.
				if(mInputSearch.getVisibility() == View.VISIBLE){
					hideKeyboard();
					
					LOG.info("Input search is visible --> make it gone");
					Animation narrowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_narrow_anim);
					narrowAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							mInputSearch.setVisibility(View.GONE);
							ViewUtils.showListHeader(mListHeader);
						}
					});
					mInputSearch.startAnimation(narrowAnimation);
					
				}
				else{
					LOG.info("input search was gone --> make it visible");
					Animation extendAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_extend_anim);
					mInputSearch.setVisibility(View.VISIBLE);
					mInputSearch.startAnimation(extendAnimation);
					ViewUtils.hideListHeader(mListHeader);
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SMerchant m = null;
				// List positions count header rows. With one header, a tap on position 3 reads
				// mFilteredMerchants index 2.
				position -= mListView.getHeaderViewsCount();
				SObject obj = mFilteredMerchants.get(position);
				// Exact class tests: outlets are resolved to their parent merchant. If no merchant
				// is found, m stays null and nothing opens.
				if(obj.getClass() == SMerchant.class) {
					m  = (SMerchant) obj;
				}
				else if (obj.getClass() == SOutlet.class) {
					SOutlet outlet = (SOutlet) obj;
					m = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
				}
				if(m != null) {
					Bundle b = new Bundle(1);
					b.putInt("MERCHANT_ID", m.getId());
					MimelorFragmentActivity.fireFragmentIntent(getActivity(), MerchantFragment.class, b);
				}
			}
		});
		
		mInputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				
				// The header image shows only while the search text is empty.
				if(cs.toString().equals("")){
					ViewUtils.showListHeader(mListHeader);
				}
				else{
					ViewUtils.hideListHeader(mListHeader);
				}
				
				// The old adapter is dropped before filtering, and a new one is built only when
				// something matches, so a search with no match leaves the list blank.
				mListView.setAdapter(null);
				mAdapter = null;
				
				// Matching is a substring test, with both sides lowercased in the default locale,
				// so "mart" matches an outlet named "Supermart".
				String prefix = cs.toString().toLowerCase(Locale.getDefault());
				ArrayList<SOutlet> values = new ArrayList<SOutlet>();
				if(prefix == null || prefix.length() == 0) {
					if(mMerchants != null) {
						ArrayList<SOutlet> list = new ArrayList<SOutlet>(mMerchants);
						values = list;
					}
				}
				else {
					ArrayList<SOutlet> list = new ArrayList<SOutlet>(mMerchants);
					ArrayList<SOutlet> nlist = new ArrayList<SOutlet>();

					int size = list.size();
					for (int i = 0; i < size; i++)
					{
						SOutlet outlet=list.get(i);
						String value = getName(outlet).toLowerCase(Locale.getDefault()); 
						// Name first, then street, then postal code. Because of the else-if chain,
						// each outlet is added at most once.
						if (value.contains(prefix))
						{
							nlist.add(outlet);	
						}
						else if(outlet.getAddress() != null){
							SAddress add = outlet.getAddress();
							if(add != null){
								if(add.getStreet() != null && add.getStreet().toLowerCase(Locale.getDefault()).contains(prefix)){
									nlist.add(outlet);
								}
								else if(add.getPostalCode() != null && add.getPostalCode().toLowerCase(Locale.getDefault()).contains(prefix)){
									nlist.add(outlet);
								}
							}
						}
					}
					values = nlist;
				}
				if(values != null && values.size() != 0) {
					// Results are never pinned, so the nearest-outlet row does not appear while
					// searching.
					updateAdapter(values, false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Each branch sends the current merchant and category ids, with 0 meaning none. For
		// example, merchant 12 and no category gives MERCHANT_ID 12 and CATEGORY_ID 0.
		MimelorFragmentActivity.setNameFragment(this.getResources().getString(R.string.store_directory));
		if(v == mBtnMerchantFilter) {
			Bundle b = new Bundle(1);			
			b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
			b.putBoolean(SHOW_STORE_DIRECTORY_MERCHANT_SELECT, true);
			int filterCategoryId = 0;
			int filterMerchantId = 0;
			if(mSelectedFilterMerchant != null) {
				filterMerchantId = mSelectedFilterMerchant.getId();
			}
			if(mSelectedFilterCategory != null) {
				filterCategoryId = mSelectedFilterCategory.getId();
			}
			b.putInt("CATEGORY_ID", filterCategoryId);
			b.putInt("MERCHANT_ID", filterMerchantId);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, MerchantSelectFragment.class, b,MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE);
		}
		else if(v==mBtnCategoryFilter){
			Bundle bundle=new Bundle(1);
			bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			bundle.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
			bundle.putBoolean(SHOW_STORE_DIECTORY_SHOW_CATEGORY_PARAMS_INTENT, true);
			int filterCategoryId = 0;
			int filterMerchantId = 0;
			if(mSelectedFilterMerchant != null) {
				filterMerchantId = mSelectedFilterMerchant.getId();
			}
			if(mSelectedFilterCategory != null) {
				filterCategoryId = mSelectedFilterCategory.getId();
			}
			bundle.putInt("CATEGORY_ID", filterCategoryId);
			bundle.putInt("MERCHANT_ID", filterMerchantId);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, CategorySelectFragment.class, bundle,CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE);
		}	
		else if (v == mBtnLevelFilter) {
			Bundle b = new Bundle(1);			
			b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
			b.putBoolean(SHOW_STORE_DIRECTORY_MERCHANT_SELECT, true);
			int filterCategoryId = 0;
			int filterMerchantId = 0;
			if(mSelectedFilterMerchant != null) {
				filterMerchantId = mSelectedFilterMerchant.getId();
			}
			if(mSelectedFilterCategory != null) {
				filterCategoryId = mSelectedFilterCategory.getId();
			}
			b.putInt("CATEGORY_ID", filterCategoryId);
			b.putInt("MERCHANT_ID", filterMerchantId);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, LevelSelectFragment.class, b,LevelSelectFragment.LEVEL_SELECT_REQUEST_CODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results change the filters; super runs for every result.
		if( resultCode == Activity.RESULT_OK )
		{
			if(requestCode == CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE)
			{
				try
				{
					// A missing extra gives 0, and a null lookup resets the button to its default
					// label and clears the category filter.
					int cId = data.getIntExtra("CATEGORY_ID", 0);
					SCategory category = getClientDataManager().getCategoryById(getActivity(), cId);
					LOG.debug("activity result category: " + category + ", cid: " + cId);
					if( category == null )
					{
						mSelectedFilterCategory = null;
						mBtnCategoryFilter.setText(getString(R.string.category_filter_text));
					}
					else
					{
						mSelectedFilterCategory = category;
						mBtnCategoryFilter.setText(category.getName());
					}
					// updateContentsFor reads the category from mSelectedFilterCategory itself, so
					// the query follows the field set just above.
					int categoryId = -1;
					if(mSelectedFilterCategory != null) {
						categoryId = mSelectedFilterCategory.getId();
					}
					//refresh all filter
					mCurrentLevel = getString(R.string.FILTERS_ALL_LEVEL);
					mBtnLevelFilter.setText(mCurrentLevel);
					updateContentsFor(mCurrentLevel, categoryId);
				}
				catch(Exception e)
				{
					Utils.printException(e, LOG);
				}
			}
			else if (requestCode == LevelSelectFragment.LEVEL_SELECT_REQUEST_CODE) {
				// A level choice clears the category filter before querying, so level and category
				// are never combined; the merchant filter is kept.
				mCurrentLevel = data.getStringExtra("LEVEL");
				mBtnLevelFilter.setText(mCurrentLevel);
				int categoryId = -1;
				if(mSelectedFilterCategory != null) {
					categoryId = mSelectedFilterCategory.getId();
				}
				//refresh all filter
				mSelectedFilterCategory = null;
				mBtnCategoryFilter.setText(getString(R.string.category_filter_text));
				updateContentsFor(mCurrentLevel, -1);
			}
			else if(requestCode ==  MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE)
			{
				try
				{
					// The chosen merchant is read from MerchantSelectFragment's static getter, not
					// from the result intent.
					SMerchant m=MerchantSelectFragment.getCurrentMerchant(getActivity());
					if(m == null) {
						mSelectedFilterMerchant  = null;
						mBtnMerchantFilter.setText(getString(R.string.retailers_filter_text));
					}
					else {
						mSelectedFilterMerchant = m;
						mBtnMerchantFilter.setText(m.getName());
					}
					// Passes no level, so the level filter goes back to all levels as its label says.
					mCurrentLevel = getString(R.string.FILTERS_ALL_LEVEL);
					mBtnLevelFilter.setText(mCurrentLevel);
					updateContentsFor(null, null);
				}
				catch(Exception e)
				{
					Utils.printException(e, LOG);
				}
				
			}
			else if (requestCode == LocationFilterSelectFragment.LOCATION_SELECT_REQUEST_CODE) {
				try {
					// Re-queries with the current filters; updateContentsFor reads the new
					// location id itself.
					updateContentsFor(null, null);
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setViewVisible(boolean visible)
	{
		// INVISIBLE keeps the view's layout space, unlike GONE.
		if( this.getView() != null )
		{
			if(visible)
			{
				this.getView().setVisibility(View.VISIBLE);
			}
			else
			{
				this.getView().setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground()
	{
		try {
			// Cleared first so a failed load leaves null rather than the previous list. The
			// filtered list is a separate copy of mMerchants.
			mFilteredMerchants = null;
			mMerchants = getClientDataManager().getAllOutlets(getActivity());		
			if(mMerchants != null) {
				mFilteredMerchants = new ArrayList<SOutlet>(mMerchants);
			}
			
		}catch(Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected void loadView() {
		LOG.info("loadView");
		// Campaign mode: shows only that campaign's outlets, keeps the search bar open, hides the
		// filter container and locator button, and pins the nearest outlet.
		if(getArguments()!=null && getArguments().containsKey("CAMPAIGN_ID")) {
			Integer campaignId = getArguments().getInt("CAMPAIGN_ID");
			
			LOG.debug("campaignId: " + campaignId);
			ArrayList<SOutlet> outlets = getClientDataManager().getOutletsBy(getActivity(), campaignId);
			LOG.debug("list outlets size: " + outlets.size());
			
			//Adjust View for Campaign
			mInputSearch.setVisibility(View.VISIBLE);
			this.getView().findViewById(R.id.spinnerContainer1).setVisibility(View.GONE);
			if(mStoreLocatorBtn != null){
				mStoreLocatorBtn.setVisibility(View.GONE);
			}
			
			// mMerchants is null here when loading failed; its size is logged before it is
			// replaced.
			LOG.debug("get list outlets size: " + (mMerchants == null ? 0 : mMerchants.size()));
			mMerchants = new ArrayList<SOutlet>(outlets);
			LOG.debug("call updateAdapter on loadview");
			// The second argument true lets updateAdapter pin the nearest outlet at the top.
			updateAdapter(outlets, true);
		}
		else {
			updateContentsFor(null, null);
		}
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	@Override
	protected boolean updateContentInBackground() {
		boolean success = false;
		// With no network, returns false without trying either update.
		if(Utils.isNetworkAvailable(this.getActivity()) == false)
		{
			return false;
		}
		try
		{
			boolean isUpdated = getClientDataManager().updateLocationsSynchronusly(getActivity());
			// The non-short-circuit | makes the merchant update run even after a location update.
			// The result is true if either reports an update. Any exception leaves success false,
			// even if the location update already ran.
			success = isUpdated | getClientDataManager().updateMerchantsSynchronusly(getActivity());
		}
		catch(Exception e)
		{
		}
		
		return success;
	}
	
	@Override
	protected void refreshView() {
	}
	
	/**
	 * Builds the key "merchantId_categoryId"; for example, merchant 7 and category 3 give "7_3".
	 */
	String keyFor(SMerchant m, SCategory c) {
		return m.getId() + "_" + c.getId();
	}
	
	private void updateContentsFor(String levelId, Integer categoryId) {
		LOG.info("updateContentsFor");
		// The categoryId argument is not read; the category filter always comes from
		// mSelectedFilterCategory.
		Integer categoryFilterId = mSelectedFilterCategory == null ? null:  mSelectedFilterCategory.getId();
		
		this.hideKeyboard();
		// Clearing the search text runs the TextWatcher with empty text, so the list is briefly
		// rebuilt from the previous mMerchants before the query below replaces it.
		mInputSearch.setText(null);
		Integer locationId = LocationSelectFragment.getCurrentLocationId(getActivity());
		// A null or non-positive location id queries across all locations; a null merchant or
		// category id leaves that filter off.
		mMerchants = SClientManager.getInstance().getOutletsBy(this.getActivity(), locationId != null && locationId > 0 ? locationId : null, mSelectedFilterMerchant == null ? null : mSelectedFilterMerchant.getId(), categoryFilterId);
		int size = mMerchants.size();
		List<SOutlet> listOutlet = mMerchants;
		// An empty level or the all-levels label skips this filter. Otherwise the configured
		// prefix and suffix wrap the level, and the trimmed result must appear somewhere in the
		// outlet's unit number; outlets without an address or unit number are dropped.
		if(!TextUtils.isEmpty(levelId) && !levelId.equals(getString(R.string.FILTERS_ALL_LEVEL))) {
			String level = Constants.Defaults.FLOOR_LEVELS_PREPEND_STRING.getValue(getActivity())+levelId+Constants.Defaults.FLOOR_LEVELS_APPEND_STRING.getValue(getActivity());
			listOutlet = new ArrayList<SOutlet>();
			for(int i=0; i< size; i++) {
				SOutlet outlet = mMerchants.get(i);
				if(outlet!=null && outlet.getAddress() != null) {
					String unitNo = outlet.getAddress().getUnitNo();
					if(unitNo != null && unitNo.contains(level.trim())) {
						listOutlet.add(outlet);
					}
				}
			}
		}
		// Passes a copy because updateAdapter sorts its list in place, which would otherwise
		// reorder mMerchants.
		updateAdapter(new ArrayList<SOutlet>(listOutlet), false);
	}
	
	private StoreDiectoryAdapter mAdapter;
	
	/**
	 * Builds its section index once, in the constructor, from the list it is given. sectionsList
	 * holds the first letters that actually occur and feeds the row headers; mSections is the
	 * fixed alphabet returned by getSections.
	 */
	public class StoreDiectoryAdapter extends ArrayAdapter<SOutlet> implements SectionIndexer
	{
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private HashMap<String, Integer> sectionsMap = new HashMap<String, Integer>();
		private ArrayList<String> sectionsList = new ArrayList<String>();
		private ArrayList<Integer> sectionForPosition = new ArrayList<Integer>();
		private ArrayList<Integer> positionForSection = new ArrayList<Integer>();
		
		private DisplayImageOptions imgDisplayOptions ;
		
		private ArrayList<SOutlet> lstOutlets;
		
		public StoreDiectoryAdapter(Context context, ArrayList<SOutlet> outlets)
		{
			super(context, R.layout.store_directory_row, outlets);
			imgDisplayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showImageOnLoading(R.drawable.n_image_default)
			.showImageOnFail(R.drawable.n_image_default)
			.build();
		
			lstOutlets = outlets;
			int i = 0;
			// First pass: numbers the sections in order of first appearance. Since the list is
			// sorted, with a pin and then "Apex" and "Bistro" this gives " "=0, A=1, B=2.
			for (i = 0; i < lstOutlets.size(); i++) {
				String objectString = getName(lstOutlets.get(i));
				
				// When the nearest outlet is pinned, row 0 is keyed as " ", so the pinned row forms
				// its own section at index 0.
				if(i == 0 && mNearestOutletPinned) {
					objectString = " ";
				}
				if (objectString.length() > 0) {
					String firstLetter = objectString.substring(0, 1).toUpperCase(Locale.getDefault());
					if (!sectionsMap.containsKey(firstLetter)) {
						sectionsMap.put(firstLetter, sectionsMap.size());
						sectionsList.add(firstLetter);
					}
				}
			}

			// Second pass: records each row's section number; rows with empty names fall into
			// section 0.
			for (i = 0; i < lstOutlets.size(); i++) {
				String objectString = getName(lstOutlets.get(i));
				
				if(i == 0 && mNearestOutletPinned) {
					objectString = " ";
				}
				if (objectString.length() > 0) {
					String firstLetter = objectString.substring(0, 1).toUpperCase(Locale.getDefault());
					if(sectionsMap.containsKey(firstLetter)) {
						sectionForPosition.add(sectionsMap.get(firstLetter));
					}
					else {
						sectionForPosition.add(0);
					}
				} else {
					sectionForPosition.add(0);
				}
			}

			// Records the first row of each section. Rows [" ", A, A, B] give sectionForPosition
			// [0,1,1,2] and positionForSection [0,1,3].
			for (i = 0; i < sectionsMap.size(); i++) {
				positionForSection.add(0);
			}

			for (i = 0; i < sectionsMap.size(); i++) {
				for (int j = 0; j < lstOutlets.size(); j++) {
					Integer section = sectionForPosition.get(j);
					if (section == i) {
						positionForSection.set(i, j);
						break;
					}
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MimelorViewFactory.DirectoryListingRow row;
			if(convertView == null)
			{
				row = new MimelorViewFactory.DirectoryListingRow(getActivity());
			}
			else
			{
				row = (MimelorViewFactory.DirectoryListingRow)convertView;
			}

			SOutlet outlet = lstOutlets.get(position); 
			String headerTitle = null;
			// Row 0 gets the "Near me" header when its id matches the nearest outlet. Any other
			// row shows a header only if it is the first row of its section.
			if(mNearestOutlet != null && position == 0 && mNearestOutlet.getId() == outlet.getId()) {
				headerTitle = "Near me"; 
			}
			else {
				int sec = sectionForPosition.get(position);
				int pos = positionForSection.get(sec);
				if(pos == position) {
					headerTitle= sectionsList.get(sec);		
				}
			}

			// Rows are recycled through convertView, so old content is cleared first.
			row.clearContent();
			if(outlet != null){
				SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
				if(merchant != null){
					row.mTitleTextView.setText(merchant.getName().toUpperCase());
					// With a location chosen, the description is the unit number. Without one, it
					// lists up to the first three location names of the merchant's outlets, one
					// per line.
					Integer locationID = LocationSelectFragment.getCurrentLocationId(getActivity());
					if(locationID != null && locationID > 0){
						if(outlet.getAddress() != null && outlet.getAddress().getUnitNo() != null){
							row.mDescTextView.setText(outlet.getAddress().getUnitNo());
						}
					}
					else{
						ArrayList<SOutlet> outlets = getClientDataManager().getOutletsBy(getActivity(), null, merchant.getId());
						String strLocations = "";
						for (int i = 0; i < outlets.size(); i++) {
							if(i<3){
								SOutlet tempOutlet = outlets.get(i);
								SLocation location = getClientDataManager().getLocationById(getActivity(), tempOutlet.getLocationId());
								if(location != null){
									strLocations += ""+location.getName() +"\n";
								}
							}
							
							
						}
						row.mDescTextView.setText(strLocations);
					}
				}
				else{
					// Without a merchant record, the outlet's own name and location name are
					// shown.
					row.mTitleTextView.setText(outlet.getName().toUpperCase());
					SLocation location = getClientDataManager().getLocationById(getActivity(), outlet.getLocationId());
					row.mDescTextView.setText(location == null ? "" : location.getName());
				}
				
				//Show the first currently valid tag that is not a zone tag
				STag[] tags = outlet.getTags();
				// Tag validity is checked against the current time, and the loop stops at the
				// first match.
				Date date = new Date();
				if(tags != null && tags.length > 0){
					for(STag tag : tags){
						if(tag.getTagType() != STag.TagType.ZONE && tag.isValidFor(date)){
							row.setTagName(tag.getName());
							break;
						}
					}
				}
				
				
				if(headerTitle != null) {
					row.mHeaderTextView.setText(headerTitle);
					row.mHeaderTextView.setVisibility(View.VISIBLE);
				}
				else {
					row.mHeaderTextView.setVisibility(View.GONE);
				}
			
				// Only the merchant's first image is loaded; otherwise the launcher icon is shown.
				if(merchant!= null && merchant.getImages() != null && merchant.getImages().length > 0) {
					loadMechantImage(row.mOutletImageView, merchant.getImages()[0]);
				}
				else{
					//load default image
					row.mOutletImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
					this.notifyDataSetChanged();
				}

			
			}
			
			if(outlet == null)
			{
				row.mMainLayout.setVisibility(View.GONE);
			}
			
			
			return row;
		}

		/**
		 * Scans rows in order. Section 0 ('#') returns the first row whose name starts with a
		 * digit 0 to 9. Any other section returns the first row whose first character matches that
		 * letter of mSections, ignoring case; for example, section 2 finds the first name starting
		 * with B. A row with an empty name, or no match at all, returns 0.
		 */
		@Override
		public int getPositionForSection(int section) {
			for(int j=0; j<getCount(); j++) {
				if (section == 0) {
					for (int k = 0; k <= 9; k++)
					{
						String text = null;
						try
						{
							SObject obj = lstOutlets.get(j);
							if(obj.getClass() == SMerchant.class) {
								SMerchant merchant = (SMerchant) obj;
								text = merchant.getName();
							}
							else if (obj.getClass() == SOutlet.class) {
								SOutlet outlet = (SOutlet) obj;
								getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
								text = outlet.getName();
							}
						}
						catch (Exception e)
						{

						}
						if(TextUtils.isEmpty(text))
						{
							return 0;
						}

						if (String.valueOf(text.charAt(0)).toLowerCase().equals(String.valueOf(String.valueOf(k)).toString().toLowerCase())) {
							return j;
						}
					}
				} else {
					String name = null;
					try
					{
						SObject obj = lstOutlets.get(j);
						if(obj.getClass() == SMerchant.class) {
							SMerchant merchant = (SMerchant) obj;
							name = merchant.getName();
						}
						else if (obj.getClass() == SOutlet.class) {
							SOutlet outlet = (SOutlet) obj;
							getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
							name = outlet.getName();
						}
					}
					catch (Exception e)
					{
						Utils.printException(e, LOG);
					}
					if(TextUtils.isEmpty(name)) {
						return 0;
					}
					else {
						if (String.valueOf(name.charAt(0)).toLowerCase().equals(String.valueOf(mSections.charAt(section)).toString().toLowerCase())) {
							return j;
						}
					}
				}	
			}

			return 0;
		}

		@Override
		public int getCount()
		{
			// A null list counts as empty.
			return lstOutlets==null? 0:lstOutlets.size();
		}
		
		@Override
		public SOutlet getItem(int position) {
			return lstOutlets==null? null:lstOutlets.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public int getSectionForPosition(int position) {
			int intValue=0;
			try {
				intValue = sectionForPosition.get(position);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
			return intValue;
		}

		@Override
		public Object[] getSections() {
			// Returns 27 single-character strings: "#" followed by A to Z.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
			{
				sections[i] = String.valueOf(mSections.charAt(i));
			}
			return sections;
		}
		
		private void loadMechantImage(ImageView imageView, String imageUrl) {
			// A null or empty URL returns early, leaving whatever image the row already has.
			if(imageUrl==null || imageUrl.equals("")) {
				return;
			}
			
			// A memory-cache hit is shown at once. Otherwise a placeholder is set, the image loads
			// asynchronously, and notifyDataSetChanged redraws the rows when it arrives.
			List<Bitmap> lstBitmaps= MemoryCacheUtil.findCachedBitmapsForImageUri(imageUrl, ImageLoader.getInstance().getMemoryCache());
			if(lstBitmaps!= null && lstBitmaps.size() > 0) {
				if(lstBitmaps.get(0) != null) {
					imageView.setImageBitmap(lstBitmaps.get(0));
				}
			}
			else {
				imageView.setImageResource(R.drawable.n_image_default);
				
				getImageLoaderWithConfig().displayImage(imageUrl, imageView,imgDisplayOptions ,
				 new SimpleImageLoadingListener() {
				 @Override
				 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					 StoreDiectoryAdapter.this.notifyDataSetChanged();
				 }
			});
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		LOG.debug("on item selected");
		updateContentsFor(null, null);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * Exact class test: anything other than SMerchant or SOutlet gets "".
	 */
	public String getName(SObject object) {
		return object.getClass() == SMerchant.class ? ((SMerchant) object).getName() :
			(object.getClass() == SOutlet.class ? ((SOutlet) object).getName():"");
	}
	
	private void updateAdapter(ArrayList<SOutlet> lstOutlets, boolean shouldAddNearestOutletAtStart) {
		// The old adapter is invalidated and detached before the new one is built, and the pin
		// flag is reset for this build.
		if(mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
		}
		mListView.setAdapter(null);
		mAdapter = null;
		
		mNearestOutletPinned = false;
		SLocation nearestLocation = getClientDataManager().getNearestLocation(getActivity());
		try {
			mFilteredMerchants = lstOutlets;
			// Sorts the caller's list in place by name, ignoring case. A null name or mixed
			// classes is logged or falls through, and the comparator returns 1.
			Collections.sort(mFilteredMerchants, new Comparator<SObject>() {
				@Override
				public int compare(SObject lhs, SObject rhs) {
					try {
						if(lhs.getClass() == SMerchant.class) {
							return ((SMerchant)lhs).getName().compareToIgnoreCase(((SMerchant)rhs).getName());
						}
						else if (lhs.getClass() == SOutlet.class) {
							return ((SOutlet)lhs).getName().compareToIgnoreCase(((SOutlet)rhs).getName());
						}
					} catch (Exception e) {
						Utils.printException(e, LOG);
					}
					return 1;
				}
			});
		} catch (Exception e) {
			mFilteredMerchants = lstOutlets;
		}			
		
		
		if(mFilteredMerchants != null) {
			if(shouldAddNearestOutletAtStart) {
				// The nearest outlet is searched for only until one is found. The loop has no
				// break, so the last outlet in sorted order at the nearest location wins.
				if(mNearestOutlet == null) {
					//no nearest outlet yet --> find one using the nearest location
					if(mNearestLocation == null) {
						mNearestLocation = getClientDataManager().getNearestLocation(getActivity());
					}
					if(mNearestLocation != null) {
						for(SObject object: mFilteredMerchants) {
							if((object.getClass() == SOutlet.class) && (((SOutlet)object).getLocationId().equals(mNearestLocation.getId()))) {
								mNearestOutlet = (SOutlet) object;
							}
						}
					}
				}
				// The pinned outlet is added in front of the sorted list, so it also appears again
				// at its sorted place.
				if(mNearestOutlet != null) {
					mNearestOutletPinned = true;
					ArrayList<SOutlet> list = new ArrayList<SOutlet> (mFilteredMerchants.size() +1);
					list.add(mNearestOutlet);
					list.addAll(mFilteredMerchants);
					mFilteredMerchants= list;
				}
			}
			// A new adapter is built on each update; mAdapter keeps it so the next call can
			// invalidate it.
			StoreDiectoryAdapter adapter = new StoreDiectoryAdapter(getActivity(), mFilteredMerchants);
			mListView.setAdapter(adapter);
			mListView.setFastScrollEnabled(true);
			mAdapter = adapter;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches the adapter before the fragment is destroyed.
		if(mListView != null) {
			mListView.setAdapter(null);
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Records the screen view on each start; a tracking failure is only logged.
			TrackingUtils.trackViewName(getActivity(), "Stores Screen");
		}
		catch(Exception e)
		{
			Utils.printException(e, LOG);
		}
		
	}
}
