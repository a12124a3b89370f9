/*
 * Shows a list of zone tag names, headed by an "all locations" row, and keeps the picked name in
 * static state shared by all instances. onActivityCreated runs init, which reads the host
 * activity's intent extras to choose the list kind, finds the ListView and calls reloadAdapter.
 * reloadAdapter calls getListObjects, which gathers ZONE tags from outlets (directly, or through
 * campaigns' outlets) and drops repeated names; it then sorts the tags by name and selects the row
 * of the stored name. A click stores the row's name, or null for the header row, and may finish
 * the activity with RESULT_OK.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppresses the lint warning for inflating the layout with a null root in onCreateView.
 */
@SuppressLint("InflateParams")
public class ZoneSelectFragment extends Fragment implements AdapterView.OnItemClickListener{
	private Logger LOG = LoggerFactory.getLogger(getClass());
	/**
	 * getListObjects fills the list only for StoreDirectory and Offers; the other values yield an
	 * empty list.
	 */
	private enum ListType { Offers, Rewards, NewCoupons, UsedCoupons, StoreDirectory };
	/**
	 * Sorted zone tags behind the rows: row i+1 shows mObjects[i], because row 0 is the
	 * all-locations entry.
	 */
	private ArrayList<STag> mObjects;
    private ListType mListType;
    private ListView mListView;
    private FilterItemAdapter mAdapter;
    public Constants.MenuType menuType;
    /**
     * Static, so it is shared by every instance; setOpenFirstTime sets it and any item click
     * clears it.
     */
    private static boolean isOpenForTheFirstTime = false;
    public static int ZONE_SELECT_REQUEST_CODE = 11120;
    /**
     * Static so the choice outlives a single fragment instance; null stands for "all locations".
     */
    private static String selectedTagName;
    /**
     * Resets the selection to all locations and marks the next opening as the first.
     */
    public static void setOpenFirstTime() { 
    	selectedTagName = null;
    	isOpenForTheFirstTime = true;
    }
    /**
     * Returns the shared static name; the context argument is not read.
     */
    public static String getCurrentTagName(Context c) {
        return selectedTagName;
    }

    public ZoneSelectFragment() {
        super();
        // Stays Offers unless init finds the store-directory key in the intent extras.
        mListType = ListType.Offers;
    }
    /**
     * Must run after onCreateView, since getView() supplies the ListView; any failure is wrapped
     * in a new Exception.
     */
    private void init() throws Exception{
    	LOG.info("init");
        try{
            // Get Parameters
            Bundle params = this.getActivity().getIntent().getExtras();

            if(params != null)
            {
                if (params.containsKey("INTENT_PARAM_SHOW_TITLE")) {
                    MimelorActivity select = (MimelorActivity) getActivity();
                }
                // The Offers key is tested first, so if both keys are present the type is Offers.
                if(params.containsKey("OffersListingFragment:CallZoneSelect"))
                    mListType = ListType.Offers;
                else if(params.containsKey("StoreDirectoryFragment:ShowZoneSelect"))
                    mListType = ListType.StoreDirectory;
            }
            mListView = (ListView) this.getView().findViewById(R.id.locationsListView);
            reloadAdapter();
        }catch (Exception e){
    		throw new Exception(e);
    	}
    }
    private ArrayList<STag> getListObjects() {
        ArrayList<STag> results = new ArrayList<STag>();
        
        if(mListType == ListType.StoreDirectory) {
            Integer merchantID = null;
            Integer categoryID = null;
            // Filters come from the fragment arguments, not the activity intent; each one stays
            // null when its key is absent.
            if(this.getArguments()!= null) {
                if(this.getArguments().containsKey("MERCHANT_ID")) {
                    merchantID = this.getArguments().getInt("MERCHANT_ID");
                }
                if(this.getArguments().containsKey("CATEGORY_ID")) {
                    categoryID = this.getArguments().getInt("CATEGORY_ID");
                }
            }
            // Collects the ZONE tags of every outlet returned for the merchant and category
            // filters.
            ArrayList<SOutlet> outlets = SClientManager.getInstance().getOutletsBy(this.getActivity(), null, merchantID, categoryID);
            for(SOutlet o:outlets) {
            	STag[] tags = o.getTags(); 
            	for(STag l:tags){
                    if(l.getTagType() == STag.TagType.ZONE)
                    	addNewObjectsToList(results, l);
                }
            }
        }
        else if(mListType == ListType.NewCoupons ||
                mListType == ListType.UsedCoupons){

        }
        else if(mListType == ListType.Offers) {
            Integer merchantID = null;
            Integer categoryID = null;
            
            if(this.getArguments()!= null)
            {
                if(this.getArguments().containsKey("MERCHANT_ID"))
                {
                    merchantID = this.getArguments().getInt("MERCHANT_ID");
                }
                if(this.getArguments().containsKey("CATEGORY_ID"))
                {
                    categoryID = this.getArguments().getInt("CATEGORY_ID");
                }
            }
            
            // Offers: campaigns of type CAMPAIGN are loaded, then the outlets of each campaign; a
            // zone shared by several outlets or campaigns is added once.
            ArrayList<SCampaign> campaignsList = SClientManager.getInstance().getCampaignsBy(this.getActivity(), SCampaign.Type.CAMPAIGN, null, merchantID, categoryID, null);
            
            for(SCampaign c:campaignsList) {
            	ArrayList<SOutlet> outlets = SClientManager.getInstance().getOutletsByIds(this.getActivity(), c.getOutletIds());
            	for(SOutlet o:outlets) {
            		STag[] tags = o.getTags(); 
                	for(STag l:tags) {
                        if(l.getTagType() == STag.TagType.ZONE)
                        	addNewObjectsToList(results, l);
                    }
            	}
            }
        }else if(mListType == ListType.Rewards) {
        }
        return results;
    }
    /**
     * Keeps the first tag seen for each name by a linear scan, so the total cost grows with the
     * square of the tag count; for tags A, B, A the list ends up as A, B.
     */
    private void addNewObjectsToList(ArrayList<STag> lstObjects, STag newObject){
    	if(lstObjects==null)
    		lstObjects = new ArrayList<STag>();
    	for(STag c:lstObjects)
    		if(c.getName().equals(newObject.getName()))
    			return;
    	lstObjects.add(newObject);
    }
    /**
     * Keeps the campaigns that are not expired and sorts them newest start first; null input gives
     * null. For start times 10 and 20, the one at 20 comes first.
     */
    private ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps) {
    	ArrayList<SCampaign> result = null;
        if(camps == null)
        	return null;
        result = new ArrayList<SCampaign>();
        for(int i = 0; i < camps.size(); i++) {
        	SCampaign c = camps.get(i);
        	if(!c.isExpired()) {
        		result.add(c);
        	}
        }
        try{
        	Collections.sort(result, new Comparator<SCampaign>() {
        		@Override
				public int compare(SCampaign lhs, SCampaign rhs) {
        			// If reading or comparing the start times throws, lhs is treated as greater.
        			int result = 1;
					try{
						Date ldate = lhs.getStartTime();
	        			Date rdate = rhs.getStartTime();
	        			result = rdate.compareTo(ldate);
					}catch(Exception e){}
					return result;
				}
			});
        }catch(Exception e){Utils.printException(e, LOG);}
        return result;
    }
    private void reloadAdapter() throws Exception{
    	LOG.info("reload Adapter");
        // Cleared first; it stays null when mListView is null.
        mAdapter = null;
        try{
        	if(mListView != null)
	        {
		        ArrayList<String> objects = new ArrayList<String>();
		        mObjects = getListObjects();
		        if(mObjects!=null){
		        	try{
		        		// Sorts by name; a comparison that throws is logged and counted as
		        		// greater.
		        		Collections.sort(mObjects, new Comparator<STag>() {
		            		@Override
		    				public int compare(STag lhs, STag rhs) {
		            			try{return lhs.getName().compareTo(rhs.getName());}
		    					catch(Exception e){Utils.printException(e, LOG);}
		    					return 1;
		    				}
		    			});
		        	}catch(Exception e){Utils.printException(e, LOG);}
		        	// Row 0 is the all-locations label, so every tag row sits one index after its
		        	// place in mObjects.
		        	objects.add(getActivity().getResources().getString(R.string.FILTERS_ALL_LOCATIONS));
		        	// Example: with mObjects [A, B, C] and selectedTagName "B", i is 1 and
		        	// selIndex becomes 2; with no match or a null name it falls back to 0.
		        	int selIndex = -1;
		        	for(int i=0; i<mObjects.size(); i++) {
		        		STag l = mObjects.get(i);
		        		objects.add(l.getName());
		        		if(selectedTagName!=null && l.getName().equals(selectedTagName))
		        			selIndex = i+1;
		        	}
		        	if(selIndex == -1)
		        		selIndex = 0;
		            mAdapter = new FilterItemAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, objects);
		            // Assign adapter to ListView
		            mListView.setAdapter(mAdapter);
		            
		            // The listener is attached only once an adapter exists, so clicks always index
		            // the current mObjects.
		            mListView.setOnItemClickListener(this);
		            // setSelectedIndex also calls notifyDataSetChanged, so the list is redrawn.
		            mAdapter.setSelectedIndex(selIndex);
		        }
           }
        }catch (Exception e) {throw new Exception(e);}
    }
    /**
     * Recomputes the row from the shared selectedTagName, which another instance may have changed;
     * it needs the adapter built by reloadAdapter.
     */
    public void refresh() throws Exception{
    	LOG.info("refresh");
    	try{
    		final int sid = mAdapter.computeSelectedIndex();
    		mAdapter.setSelectedIndex(sid);
    	}catch(Exception e) {throw new Exception(e);}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	LOG.info("onCreateView");
    	return inflater.inflate(R.layout.location_select_fragment, null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	LOG.info("onActivityCreated");
    	// init runs before the super call; its errors are logged and not passed on, so the
    	// fragment still attaches with an empty list.
    	try{this.init();}catch(Exception e){Utils.printException(e, LOG);}
    	super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	LOG.info("onSaveInstanceState");
    	super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        isOpenForTheFirstTime = false;
        mAdapter.setSelectedIndex(position);
    	
    	// The header row, or a position outside the tag rows, resets the choice to all locations.
    	if(position==0 || position > mObjects.size() || position < 0)
    		selectedTagName = null;
    	else{
			// Rows are shifted by one for the header, so row 2 maps to mObjects[1].
			STag l = mObjects.get(position-1);
			selectedTagName = l.getName();
    	}
    	
        // Close after select a location
        if(this.getActivity().getIntent().getExtras() != null &&
                this.getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT"))
        {
	    	if(position==0 || position > mObjects.size() || position < 0)
	    		selectedTagName = null;
	    	else{
				STag l = mObjects.get(position-1);
				selectedTagName = l.getName();
	    	}

            // The activity's own launch intent is returned with no extra added, so the chosen name
            // is kept only in selectedTagName.
            Intent i = this.getActivity().getIntent();
            this.getActivity().setResult(Activity.RESULT_OK, i);
            this.getActivity().finish();
        }
        menuType = null;
    }

    @Override
    public void onDestroy() {
    	
        super.onDestroy();
    }

    class FilterItemAdapter extends ArrayAdapter<String> {
    	Logger LOG = LoggerFactory.getLogger(getClass());
    	private int selectedIndex = -1;
        public FilterItemAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        /**
         * Scans every tag without stopping, so the last name that matches sets the row; it returns
         * -1 when mObjects is null and 0 when nothing matches.
         */
        public int computeSelectedIndex() throws Exception{
        	LOG.info("compute SelectedIndex");
        	if(mObjects==null)
        		return -1;
        	int selIndex = -1;
        	try{
	        	for(int i=0; i<mObjects.size(); i++) {
	        		STag l = mObjects.get(i);
	        		// When selectedTagName is null, equals is false for every tag, so the result
	        		// is 0.
	        		if(l.getName().equals(selectedTagName)) {
	        			selIndex = i+1;
	        		}
	        	}
        	}catch (Exception e){throw new Exception(e);}
        	
        	if(selIndex == -1)
        		selIndex = 0;
        	return selIndex;
        }
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }
    }
}
