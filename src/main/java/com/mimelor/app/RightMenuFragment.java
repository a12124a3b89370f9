/*
 * Builds the right-hand navigation menu as a ListView backed by an inner adapter, and turns row
 * taps into local broadcasts that other components act on. A tap first updates the adapter's
 * selection. It then warns about missing network, asks to confirm sign-out, or, for
 * location-dependent types, makes sure a current location exists before broadcasting the chosen
 * type. When several malls exist and no location is set, it broadcasts a select-location request
 * carrying the pending type instead. A local receiver registered in init and removed in onDestroy
 * redraws the list whenever sign-in state changes, since both the row count and the account row's
 * text depend on it.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.app.Constants.MenuType;
import com.mimelor.app.fragments.LocationSelectFragment;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class RightMenuFragment  extends Fragment {

    /**
     * Action of the local broadcast that asks the host to show location selection; the requested
     * menu type goes with it under the key "pendingMenuType".
     */
    public static final String BroadcastOnSelectLocationAaction = "OnSelectLocationListner.onSelectLocation()";
    /**
     * Action of the local broadcast that announces a chosen menu type, attached under the key
     * "RM", with an optional "objectId" extra.
     */
    public static final String BroadcastOnClickRightMenuListner = "OnClickRightMenuListner";
	private ListView mListView;
	private RighMenuListAdapter mAdapter;
    /**
     * Redraws the list on each "LOG_IN_OUT_MESSAGE" broadcast, because getCount and the account
     * row's title read the current sign-in state; the null check covers a broadcast that arrives
     * before init has created the adapter.
     */
    private BroadcastReceiver mLoginOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mAdapter!=null)
                mAdapter.notifyDataSetChanged();
        }
    };

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params are not resolved against the
		// container.
		return inflater.inflate(R.layout.right_menu_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init runs before the super call and needs getView(), which onCreateView has already
		// produced at this point.
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Wires the list, its adapter and the click handling, and registers the sign-in receiver; it
	 * needs the fragment's view to exist already.
	 */
	private void init() {
		mListView = (ListView)getView().findViewById(R.id.rightMenuListView);

        mAdapter = new RighMenuListAdapter(getActivity(), R.layout.text_resource_cell_view);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Selection is updated before the type is examined, so even rows that only open a
                // dialog become the highlighted item; header rows are refused inside
                // setSelectedIndex.
                mAdapter.setSelectedIndex(position);
                MenuType type = mAdapter.getItemType(position);
                Log.d("rightMenu", "item click with type: "+type);

                if(type!=null){

                    // Store finder is blocked while offline: an alert is shown and no broadcast is
                    // sent.
                    if(type == MenuType.STORE_FINDER && !Utils.isNetworkAvailable(getActivity())){
                        Utils.showNoInternetAlert(getActivity());
                    }else if(type == MenuType.SIGN_OUT){

                        // Sign-out needs confirmation: the negative button performs it and the
                        // neutral button only dismisses the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getResources().getString(R.string.TITLE_SIGN_OUT));

                        builder.setNegativeButton(getActivity().getResources().getString(R.string.SIGN_OUT_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Signs out first, then sends the home screen to the sign-in menu
                                // type.
                                SClientManager.getInstance().signOut(getActivity());
                                MimelorHomeActivity.fireHomeScreenIntent(getActivity(), MenuType.SIGN_IN, null);
                            }
                        });

                        builder.setNeutralButton(getActivity().getResources().getString(R.string.SIGN_OUT_CANCEL), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }else if(type != MenuType.SETTINGS_HEADER){

                        // These types need a current mall location before they can be opened.
                        if(type == MenuType.STORE_FINDER || type == MenuType.CONNECT_WITH_US || type == MenuType.CONCIERGE ||
                                type == MenuType.STORE_LOCATOR ||
                                type == MenuType.STORE_DIRECTORY || type == MenuType.SCAN_RECEIPT){

                            Integer lid = LocationSelectFragment.getCurrentLocationId(getActivity());
                            Log.d("rightMenu", "location id: "+lid);
                            // Both a missing id and -1 mean that no location has been chosen.
                            if(lid == null || lid.intValue() == -1){

                                // With several malls the user must pick one, so an alert is shown
                                // and the select-location broadcast carries this type as pending
                                // for the host to replay after the choice; the early return keeps
                                // the click broadcast from firing now.
                                if(Utils.isHaveMultipleMalls(getActivity())){
                                    Utils.showAlertDialog(getActivity(), Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), null);

                                    BroadcastOnSelectLocation(getActivity(), type);
                                    return;
                                }else{

                                    // set the default location if there's only one
                                    List<SLocation> lstLocations =  Utils.getListLocations(getActivity());
                                    // With a single mall, the first listed location becomes
                                    // current automatically; a null or empty list leaves no
                                    // location set, and the click still goes ahead.
                                    if(lstLocations != null && lstLocations.size()>0)
                                        LocationSelectFragment.setCurrentLocation(getActivity(), lstLocations.get(0).getId());
                                }
                            }
                        }


                        // Requests garbage collection before the next screen opens; the runtime
                        // treats this only as a hint.
                        System.gc();

                        // Announces the chosen type without an object id; listeners of this action
                        // decide which screen to show.
                        BroadcastOnClickRightMenuListner(getActivity(), type, null);
                    }

                }

            }
        });
        // Registered with the activity's LocalBroadcastManager and removed again in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginOutReceiver,
                new IntentFilter("LOG_IN_OUT_MESSAGE"));
	}

	/**
	 * Called by the hosting view after a location choice so the rows are redrawn.
	 */
	public void refresh(){

		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns null until init has built the adapter, and also when nothing is selected.
	 */
	public MenuType getSelectedItemType(){

		return mAdapter != null ? mAdapter.getSelectedItemType() : null;
	}
	
	public void clearSelection(){
		
		if(mAdapter != null)
			mAdapter.setSelectedIndex(-1);
	}

    @Override
    public void onDestroy() {
        // Removes the sign-in receiver registered in init, then drops the reference.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginOutReceiver);
        mLoginOutReceiver = null;
        super.onDestroy();
    }

    /**
     * Static so that other components can also request location selection; a null type sends the
     * intent without the extra, and RightMenuView's receiver then leaves its pending type
     * unchanged.
     */
    public static void BroadcastOnSelectLocation(Activity activity, MenuType pendingMenuType){

        org.slf4j.Logger LOG = LoggerFactory.getLogger(activity.getClass());
        LOG.info("Broadcast On Select Location");

        Intent keyboardintent = new Intent(BroadcastOnSelectLocationAaction);

        if(pendingMenuType != null)
            pendingMenuType.attachTo(keyboardintent, "pendingMenuType");

        LocalBroadcastManager.getInstance(activity).sendBroadcast(keyboardintent);
    }

    /**
     * Sends the menu-click broadcast; the type and objectId are added only when non-null, so
     * listeners must handle either extra being absent.
     */
    public static void BroadcastOnClickRightMenuListner(Activity activity, MenuType pendingMenuType, Integer objectId){

        org.slf4j.Logger LOG = LoggerFactory.getLogger(activity.getClass());
        LOG.info("Broadcast On click right menu");

        Intent keyboardintent = new Intent(BroadcastOnClickRightMenuListner);

        if(pendingMenuType != null)
            pendingMenuType.attachTo(keyboardintent, "RM");

        if(objectId != null)
            keyboardintent.putExtra("objectId", objectId);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(keyboardintent);
    }
    
    /**
     * Keeps titles, types and icon resources as parallel lists indexed by row position, so the
     * three initialisers must stay the same length and order; rows come from these lists through
     * the overridden getCount and getView, not from the ArrayAdapter's own items.
     */
    private class RighMenuListAdapter extends ArrayAdapter<String> {
		
		private org.slf4j.Logger LOG = LoggerFactory.getLogger(getClass());
		private ArrayList<String> objectTitles;
		private ArrayList<MenuType> objectTypes;
		private ArrayList<Integer> objectDrawableRes;
		private int objectsCount;
		private int uniqueTypesCount;
		private int selectedIndex = -1;

		public RighMenuListAdapter(Context context, int textViewResourceId) {

			super(context, textViewResourceId);

            // Six rows: a header, then account, vouchers, settings, FAQs and sign-out; sign-out
            // stays last because getCount drops the final row when signed out.
            objectTitles = new ArrayList<String>(Arrays.asList(new String[] {
                    context.getResources().getString(R.string.RIGHT_MENU_ACCOUNT),
                    context.getResources().getString(R.string.RIGHT_MENU_SIGN_IN),
                    context.getResources().getString(R.string.RIGHT_MENU_MY_VOUCHERS),
                    context.getResources().getString(R.string.RIGHT_MENU_SETTINGS),
                    context.getResources().getString(R.string.RIGHT_MENU_FAQS),
                    context.getResources().getString(R.string.RIGHT_MENU_SIGN_OUT),
            }));

            objectTypes = new ArrayList<MenuType>(Arrays.asList(new MenuType[] {
                    MenuType.SETTINGS_HEADER,
                    MenuType.SIGN_IN,
                    MenuType.MY_COUPONS,
                    MenuType.SETTINGS,
                    MenuType.FAQS,
                    MenuType.SIGN_OUT,
            }));

            // The value -1 marks a row without an icon, and getView skips the drawable for it.
            objectDrawableRes = new ArrayList<Integer>(Arrays.asList(new Integer[] {
                    -1,
                    R.drawable.n_icon_profile,
                    R.drawable.n_icon_my_coupons,
                    R.drawable.n_icon_settings,
                    R.drawable.n_icon_faqs,
                    R.drawable.n_icon_sign_out
            }));

            // Must exceed the largest value getItemViewType returns (2), since ListView expects
            // view types from zero up to this count minus one.
            uniqueTypesCount = 3;
            // This is six here; getCount may report one fewer.
            objectsCount = objectTitles.size();
		}

		/**
		 * Only an in-range index of a selectable row is accepted; the header, SELECT_A_MALL and
		 * out-of-range values keep the old selection and skip the redraw.
		 */
		public void setSelectedIndex(int index){

			LOG.debug("setSelectedIndex: "+index);

            if(objectTypes != null && (index < objectTypes.size() && index >= 0)
                    && objectTypes.get(index) != MenuType.SELECT_A_MALL && objectTypes.get(index) != MenuType.SETTINGS_HEADER){
                selectedIndex = index;
                notifyDataSetChanged();
            }
		}

		/**
		 * Returns null for positions past the end of the list.
		 */
		public MenuType getItemType(int index){
			return objectTypes != null && index < objectTypes.size() ? objectTypes.get(index) : null;
		}

		public MenuType getSelectedItemType(){
			// Returns null when the selection is -1 or 0; index 0 holds the header, which
			// setSelectedIndex never stores.
			return objectTypes != null && selectedIndex < objectTypes.size() && selectedIndex > 0 ? objectTypes.get(selectedIndex) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			MenuType type = objectTypes.get(position);
            // Converts 40 dp to pixels for the current screen density, for use as the left inset
            // of rows.
            int padding40 = Utils.convertDpToPixel(40, getContext());
			try{
				TextView view = null;

				// Header rows get a bold, all-caps white label on gray, built in code; a recycled
				// convertView is reused as it is, because the header has its own view type, so
				// only the text and padding are reset.
				if(type == MenuType.SETTINGS_HEADER){

                    if(convertView==null) {

                        TextViewPlus textView = new TextViewPlus(RightMenuFragment.this.getActivity());
                        view = textView;
                        textView.setTextColor(getResources().getColor(R.color.white));
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        textView.setPadding(Utils.convertDpToPixel(15, getContext()), Utils.convertDpToPixel(3, getContext()), Utils.convertDpToPixel(15, getContext()) ,Utils.convertDpToPixel(3, getContext()));
                        textView.setTextSize(13);
                        textView.setAllCaps(true);
                        textView.setBackgroundColor(RightMenuFragment.this.getResources().getColor(R.color.dark_gray_9b_color));

                        textView.setCustomFont(getContext(), RightMenuFragment.this.getString(R.string.app_font_regular));

                    }else
                        view = (TextViewPlus)convertView;

                    view.setText(objectTitles.get(position));

                    // Replaces the 15 dp and 3 dp padding set at creation with a 40 dp left inset
                    // and no other padding.
                    view.setPadding(padding40, 0, 0, 0);
                }else if(getItemViewType(position) == 0){

                    if(convertView==null) {
                        LayoutInflater inflater = (LayoutInflater)RightMenuFragment.this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        view = (TextView)inflater.inflate(R.layout.right_nav_text_resource_cell_view, parent, false);

                        view.setBackgroundColor(RightMenuFragment.this.getResources().getColor(R.color.tring313_listing_selected_bg));

                        Drawable right = getResources().getDrawable(R.drawable.rightarrow);
                        view.setCompoundDrawables(null, null, right, null);

                    }else
                        view = (TextView)convertView;

                    view.setText(objectTitles.get(position));

                    view.setPadding(padding40, 0, 0, 0);

				}else{

                    if(convertView==null) {
                        LayoutInflater inflater = (LayoutInflater)RightMenuFragment.this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        view = (TextView)inflater.inflate(R.layout.right_nav_text_resource_cell_view, parent, false);

                    }else
                        view = (TextView)convertView;

                    // When signed in, the account row shows the user's given name instead of its
                    // title; this is read again on every redraw, which is why the sign-in receiver
                    // calls notifyDataSetChanged.
                    if(type == MenuType.SIGN_IN && SClientManager.getInstance().isSignedIn(RightMenuFragment.this.getActivity()))
                        view.setText(SClientManager.getInstance().getGivenName(RightMenuFragment.this.getActivity()));
                    else
                        view.setText(objectTitles.get(position));

                    // Draws the icon on the left at its intrinsic size, with a 15 dp gap before
                    // the text.
                    if(objectDrawableRes.get(position) != -1){
                        view.setCompoundDrawablesWithIntrinsicBounds(objectDrawableRes.get(position), 0, 0, 0);

                        view.setCompoundDrawablePadding(Utils.convertDpToPixel(15, RightMenuFragment.this.getActivity()));
                    }
                }
				
				return view;
				
			}catch(Exception e){
				// Any failure while binding the row is logged, and the method then returns null
				// for that row.
				Utils.printException(e, LOG);
			}
			
			return null;
		}

		@Override
		public int getCount() {
			// When signed out the count is 5 instead of 6, so the final sign-out row is never
			// shown.
			return SClientManager.getInstance().isSignedIn(RightMenuFragment.this.getActivity()) ? objectsCount : objectsCount-1;
		}

		@Override
		public int getItemViewType(int position) {

			MenuType type = objectTypes.get(position);

			// Header rows report type 1 and every other row type 2, which keeps header views and
			// cell-layout views in separate recycling pools.
			if(type == MenuType.SETTINGS_HEADER){

				return 1;
			}

			return 2;
		}

		@Override
		public int getViewTypeCount() {
			return uniqueTypesCount;
		}
	}

}
