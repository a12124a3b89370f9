/*
 * Sort option picker that lists sort names and reports the one the user taps. It reads the hosting
 * activity's intent to choose between the rewards and events sort names and fills a ListView
 * through CampaignTypeAdapter. On a tap it stores the index and, when the intent asks to close
 * after the result, returns the chosen name to the caller. The selected index is static, so it
 * carries over to later instances until setOpenFirstTime clears it, and reloadAdapter uses it to
 * mark a row.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a fragment that shows a list of sort options
 */
@SuppressLint("InflateParams")
public class SortFilterSelectFramgent extends Fragment implements AdapterView.OnItemClickListener
{
	/*
	 * Criteria that use in Sorting for Rewards List
	 */
	public enum SortCriteria {
	    /**
	     * Declaration order matters: reloadAdapter picks entries by ordinal, so reordering these
	     * changes which names the rewards list shows.
	     */
	    NEWEST_TO_OLDEST("Date: Newest to Oldest"),
	    OLDEST_TO_NEWEST("Date: Oldest to Newest"),
	    LOWEST_TO_HIGHEST("Points: Lowest to Highest"),
	    HIGHEST_TO_LOWEST("Points: Highest to Lowest");
		
		/**
		 * This name is what the list shows and what is returned to the caller; setDisplayName
		 * changes it for every use of the constant, since enum constants are shared.
		 */
		private String mDisplayName;
		
		SortCriteria(final String displayName){
			mDisplayName = displayName;
		}
		
		public String getDisplayName(){
			return mDisplayName;
		}
		
		public void setDisplayName(final String name){
			mDisplayName = name;
		}			
		
		@Override
		public String toString(){
			return mDisplayName;
		}

	};

	/**
     * Represents an arrayAdapter which provides sort option names
     */
    class CampaignTypeAdapter extends ArrayAdapter<String>
    {
	Logger LOG = LoggerFactory.getLogger(getClass());
	/**
	 * -1 means no row is selected; setSelectedIndex refreshes the list after each change.
	 */
	private int selectedIndex = -1;

	public CampaignTypeAdapter(final Context context, final int resource, final int textViewResourceId, final List<String> objects)
	{
	    super(context, resource, textViewResourceId, objects);
	}

	public void setSelectedIndex(final int index)
	{
	    selectedIndex = index;
	    notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
	    // Rows come from the base adapter unchanged, using the layout and text view passed to the
	    // constructor.
	    final View view = super.getView(position, convertView, parent);
	    return view;
	}
    }

    public static final String SELECTED_SORT_NAME_PARAMS_BACK = "RewardsSortSelectFragment:SelectedSortNameBack";
    private Logger LOG = LoggerFactory.getLogger(getClass());
    private List<String> lstTypes;
    private CampaignTypeAdapter mCampaignTypeAdapter;
    private ListView mListView;

    /** Stores the index of the user's latest selected sort option */
    private static int mSelectedType = -1;
    /**
     * Set by setOpenFirstTime and cleared on any tap.
     */
    private static boolean isOpenForTheFirstTime = false;
    
    public static int REWARDS_SORT_SELECT_REQUEST_CODE = 1116;
    
    /**
     * Stays on the rewards list when the intent carries neither marker key.
     */
    private PageType mPageCalled = PageType.REWARDS_LIST;
    /** Marks the list as freshly opened and clears the stored selection */
    public static void setOpenFirstTime()
    {
	isOpenForTheFirstTime = true;
	mSelectedType = -1;
    }

    private void init() throws Exception
    {
	LOG.info("init");
	try
	{
	    // Reads the hosting activity's intent extras, not the fragment's own arguments.
	    Bundle arguments = getActivity().getIntent().getExtras();
	    
	    if(arguments!= null){
	    	if(arguments.containsKey("RewardsListingFragment:CallSortFilter")){
	    		mPageCalled = PageType.REWARDS_LIST;	    		
	    	}else if(arguments.containsKey("EventsListing:ShowSortFilter")){
	    		mPageCalled = PageType.EVENTS_LIST;
	    	}
	    }
	    
	    // List the sort options
	    mListView = (ListView) getView().findViewById(R.id.locationsListView);
	    // init runs from onActivityCreated, after onCreateView, so getView() is available here.
	    reloadAdapter();
	}
	catch (Exception ex)
	{
	    // Any failure is wrapped and rethrown; onActivityCreated logs it.
	    throw new Exception(ex);
	}
    }

    private void reloadAdapter() throws Exception
    {
	LOG.info("reload Adapter");
	mCampaignTypeAdapter = null;

	try
	{

	    if (mListView != null)
	    {
		// Rewards get three entries in this order: points lowest to highest, points highest to
		// lowest, newest to oldest. Events get two localized strings.
		lstTypes = new ArrayList<String>(3);		
		if(mPageCalled == PageType.REWARDS_LIST){
		    lstTypes.add(SortCriteria.values()[2].toString());
		    lstTypes.add(SortCriteria.values()[3].toString());
		    lstTypes.add(SortCriteria.values()[0].toString());
		}else if(mPageCalled == PageType.EVENTS_LIST){
		    lstTypes.add(getString(R.string.sort_newest_to_oldest));
		    lstTypes.add(getString(R.string.sort_oldest_to_newest));
		}
		
		mCampaignTypeAdapter = new CampaignTypeAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, lstTypes);
		mListView.setAdapter(mCampaignTypeAdapter);
		mListView.setOnItemClickListener(this);
		
		// A selection stored by an earlier open is restored; otherwise the first row is marked.
		if (mSelectedType > -1)
		{
		    mCampaignTypeAdapter.setSelectedIndex(mSelectedType);
		}
		else
		{
		    mCampaignTypeAdapter.setSelectedIndex(0);
		}
	    }
	}
	catch (Exception ex)
	{
	    throw new Exception(ex);
	}
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
	LOG.info("onCreateView");
	// Inflated without a parent, so the root's XML layout params are not applied.
	return inflater.inflate(R.layout.location_select_fragment, null);
	    
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
	LOG.info("onActivityCreated");

	try
	{
	    init();
	}
	catch (Exception ex)
	{
	    Utils.printException(ex, LOG);
	}
	super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
	LOG.info("onSaveInstanceState");
	super.onSaveInstanceState(outState);
    }

    public enum PageType
    {
	REWARDS_LIST,
	EVENTS_LIST;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
	isOpenForTheFirstTime = false;
	mCampaignTypeAdapter.setSelectedIndex(position);

	// Row 0 and any out-of-range position store 0; for example, tapping row 2 in the rewards list
	// stores 2.
	if (position != 0 && position <= lstTypes.size() && position >= 0)
	{
	    mSelectedType = position;
	}
	else
	{
	    mSelectedType = 0;
	}
	
	// The chosen name is returned only when the launching intent asks to close after the result;
	// otherwise only the selection is stored.
	if(getActivity().getIntent().getExtras() != null){
    		if (getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")){
    			String selected_sort_name;
    			if (position != 0 && position <= lstTypes.size() && position >= 0)
    			{
    			    mSelectedType = position;
    			}
    			else
    			{
    			    mSelectedType = 0;
    			}
    			// For example, tapping row 1 of the rewards list returns "Points: Highest to
    			// Lowest".
    			selected_sort_name = lstTypes.get(mSelectedType);
    			
    			final Intent i = getActivity().getIntent();
				i.putExtra(SELECTED_SORT_NAME_PARAMS_BACK, selected_sort_name);
				getActivity().setResult(Activity.RESULT_OK, i);
    			getActivity().finish();

    		}
    	}
    }

    @Override
    public void onDestroy()
    {
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadMerchantsMenuReceiver);
	mReloadMerchantsMenuReceiver = null;
	super.onDestroy();
    }

    /**
     * On a broadcast, the list is rebuilt from the current page type and the stored selection.
     */
    private BroadcastReceiver mReloadMerchantsMenuReceiver = new BroadcastReceiver()
    {
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	    LOG.info("reloadMerchant menu on receive");
	    try
	    {
		reloadAdapter();
	    }
	    catch (Exception ex)
	    {
		Utils.printException(ex, LOG);
	    }
	}
    };
}
