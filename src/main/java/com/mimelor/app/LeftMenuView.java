/*
 * Builds the side navigation menu as a fragment: a search box and a fixed list of nine menu rows,
 * with each choice passed to a registered OnClickLeftMenuListner. Once the activity exists, init
 * wires the search box, adds a footer and builds the adapter, then registers for a local
 * broadcast. Any code holding an Activity can call BroadcastActiveCategoriesOrLocationsUpdated to
 * send that broadcast. The receiver then rebuilds the adapter, and onDestroy unregisters it. The
 * inner adapter keeps the rows as four parallel lists of title, type, icon and callback info,
 * which must stay the same length and order.
 */
package com.mimelor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mimelor.app.fragments.LocationSelectFragment;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("NullableProblems")
public class LeftMenuView extends Fragment implements ListView.OnItemClickListener {

    /**
     * Action string shared by the static sender and the IntentFilter in init; both must use this
     * same value or reloads never arrive.
     */
    private static final String ACTIVE_CATEGORIES_OR_LOCATIONS_UPDATED_ACTION = "BroadcastActiveCategoriesOrLocationsUpdated";
    /**
     * Set through setMenuClickListner; onItemClick skips the callback while this is null.
     */
    private OnClickLeftMenuListner mlistner;

    private ListView mListView;
    private LeftMenuListAdapter mAdapter;

    private AutoCompleteTextView searchTextView;

    /**
     * Rebuilds the list on each broadcast. onDestroy sets it to null after unregistering it.
     */
    private BroadcastReceiver mReloadLeftMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent mIntent) {
            // Makes a new adapter, so the rows are rebuilt and any highlighted selection starts
            // again at -1.
            reloadAdapter();
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root gets no layout params from the
        // container.
        View view = inflater.inflate(R.layout.left_menu, null);
        return view;
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers in this process see it. A null
     * activity sends nothing.
     */
    public static void BroadcastActiveCategoriesOrLocationsUpdated(Activity activity) {
        if (activity != null) {
            Logger log = LoggerFactory.getLogger(activity.getClass());
            log.info("Broadcaes active Categories Or Locations");
            Intent mIntent = new Intent(ACTIVE_CATEGORIES_OR_LOCATIONS_UPDATED_ACTION);
            LocalBroadcastManager mbroadcastManager = LocalBroadcastManager.getInstance(activity);
            mbroadcastManager.sendBroadcast(mIntent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // init runs before super and needs getView(), which is already set because onCreateView
        // returned the inflated view.
        init();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setMenuClickListner(OnClickLeftMenuListner listner) {
        mlistner = listner;
    }

    /**
     * Sets up the search box, adds a footer, fills the list and registers the reload receiver;
     * without a view it does none of these.
     */
    private void init() {

        if (getView() != null) {
            searchTextView = (AutoCompleteTextView) getView().findViewById(R.id.autoCompleteTextView1);
            // A threshold of 1 makes suggestions appear after the first typed character.
            searchTextView.setThreshold(1);
            searchTextView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts only on the Enter key's release, so one key press sends a single query
                    // instead of one for down and one for up.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {

                        String query = searchTextView.getText().toString();
                        // Empties the box before the callback so the next search starts blank;
                        // query keeps the text.
                        searchTextView.setText(null);
                        // Clears the chosen location so the search result is not narrowed to it.
                        LocationSelectFragment.setCurrentLocation(getActivity(), null);
                        mlistner.onClickLeftMenu(Constants.MenuType.OFFERS, query);
                    }
                    // Returning false leaves the key event unconsumed, so the view's default Enter
                    // handling still runs.
                    return false;
                }
            });
            mListView = (ListView) getView().findViewById(R.id.leftMenuListView);
            //setfotter leftmenu
            int _100dp = Utils.convertDpToPixel(100, getActivity());
            // Adds a blank 100dp row after the last item. Its position is one past the adapter's
            // rows, so onItemClick finds no type for it.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _100dp);
            RelativeLayout footterView = new RelativeLayout(getActivity());
            footterView.setLayoutParams(layoutParams);
            mListView.addFooterView(footterView);

            // Builds the first adapter before the receiver is registered, so the list is filled
            // even if no broadcast ever arrives.
            reloadAdapter();


            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTIVE_CATEGORIES_OR_LOCATIONS_UPDATED_ACTION);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadLeftMenuReceiver, filter);
        }
    }


    private void reloadAdapter() {
        // Cleared first, so when the list or activity is missing mAdapter stays null rather than
        // pointing at an adapter that is not shown.
        mAdapter = null;
        if (mListView != null && getActivity() != null) {
            mAdapter = new LeftMenuListAdapter(getActivity(), R.layout.text_resource_cell_view);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // setSelectedIndex ignores header and out-of-range positions. For example, a footer click
        // at position 9 with rows 0 to 8 changes nothing.
        mAdapter.setSelectedIndex(position);
        // getItemType returns null past the last row, which is how footer clicks end here without
        // a callback.
        Constants.MenuType type = mAdapter.getItemType(position);

        if (type != null) {
            // For this type the current location is cleared before the listener is told.
            if (type == Constants.MenuType.MY_COUPONS) {
                LocationSelectFragment.setCurrentLocation(getActivity(), null);
            }
            // The header row is a section title, so it starts no navigation.
            if (type != Constants.MenuType.SETTINGS_HEADER && mlistner != null) {
                System.gc();
                // Requests a garbage collection, then passes the row's type and its info, which
                // here is the same MenuType value.
                mlistner.onClickLeftMenu(type, mAdapter.getItemInfo(position));
            }
        }
    }

    public void clearSelection() {
        if (mAdapter != null) {
            mAdapter.setSelectedIndex(-1);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver instance that init registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadLeftMenuReceiver);
        mReloadLeftMenuReceiver = null;
        super.onDestroy();
    }

    /**
     * Rows in order are Featured, Offers and What's On, then a header titled with the app name,
     * then Getting Here, Store Directory, Connect With Us, Concierge and Contact Us, giving nine
     * rows in all.
     */
    private class LeftMenuListAdapter extends ArrayAdapter<String> {

        /**
         * Index i in each of these four lists describes row i, and getView, getItemType and
         * getItemInfo all read them by position.
         */
        public ArrayList<String> objectTitles;
        private ArrayList<Integer> objectDrawableRes;
        private ArrayList<Constants.MenuType> objectTypes;
        private ArrayList<Object> objectInfos;
        /**
         * Android needs each getItemViewType value to be below this count; the two types used, 1
         * and 2, both are.
         */
        private int uniqueTypesCount;
        /**
         * Fixed at construction; getCount returns it, so rows added later would not show.
         */
        private int objectsCount;
        private int selectedIndex = -1;

        public LeftMenuListAdapter(Context context, int resource) {
            super(context, resource);
            objectTitles = new ArrayList<String>(Arrays.asList(context.getResources().getString(R.string.LEFT_MENU_FEATURED),
                    context.getResources().getString(R.string.LEFT_MENU_OFFERS),
                    context.getResources().getString(R.string.LEFT_MENU_WHAT_ON)));
            objectTypes = new ArrayList<Constants.MenuType>(Arrays.asList(Constants.MenuType.FEATURED,
                    Constants.MenuType.OFFERS,
                    Constants.MenuType.WHATS_ON));
            objectDrawableRes = new ArrayList<Integer>(Arrays.asList(R.drawable.n_icon_featured,
                    R.drawable.n_icon_offers,
                    R.drawable.n_icon_whats_on));
            objectInfos = new ArrayList<Object>(Arrays.asList(Constants.MenuType.FEATURED, Constants.MenuType.OFFERS,
                    Constants.MenuType.WHATS_ON));

            // Section header without icon
            objectTitles.add(getResources().getString(R.string.app_name));
            objectTypes.add(Constants.MenuType.SETTINGS_HEADER);
            // -1 marks a row with no icon; getView checks for it before setting background and
            // drawable.
            objectDrawableRes.add(Integer.valueOf(-1));
            objectInfos.add(Constants.MenuType.SETTINGS_HEADER);

            objectTitles.add(getResources().getString(R.string.getting_here));
            objectTypes.add(Constants.MenuType.VIEW_ON_MAP);
            objectDrawableRes.add(Integer.valueOf(R.drawable.n_icon_getting_here));
            objectInfos.add(Constants.MenuType.VIEW_ON_MAP);

            objectTitles.add(getResources().getString(R.string.store_directory));
            objectTypes.add(Constants.MenuType.STORE_DIRECTORY);
            objectDrawableRes.add(Integer.valueOf(R.drawable.n_icon_store_directory));
            objectInfos.add(Constants.MenuType.STORE_DIRECTORY);

            objectTitles.add(getResources().getString(R.string.connect_with_us));
            objectTypes.add(Constants.MenuType.CONNECT_WITH_US);
            objectDrawableRes.add(Integer.valueOf(R.drawable.n_icon_connect));
            objectInfos.add(Constants.MenuType.CONNECT_WITH_US);

            objectTitles.add(getResources().getString(R.string.concierge));
            objectTypes.add(Constants.MenuType.CONCIERGE);
            objectDrawableRes.add(Integer.valueOf(R.drawable.n_icon_concierge));
            objectInfos.add(Constants.MenuType.CONCIERGE);

            objectTitles.add(getResources().getString(R.string.contact_us));
            objectTypes.add(Constants.MenuType.CONTACT_US);
            objectDrawableRes.add(Integer.valueOf(R.drawable.n_icon_contact_us));
            objectInfos.add(Constants.MenuType.CONTACT_US);
            // Set once every list holds the same nine entries, so getCount matches the lists.
            uniqueTypesCount = 3;
            objectsCount = objectTitles.size();
        }

        /**
         * Accepts only an index inside the list whose row is neither a header nor SELECT_A_MALL,
         * and redraws only when the index is accepted.
         */
        public void setSelectedIndex(int index) {
            if (objectTypes != null && index < objectTypes.size() &&
                    index >= 0 &&
                    objectTypes.get(index) != Constants.MenuType.SELECT_A_MALL &&
                    objectTypes.get(index) != Constants.MenuType.SETTINGS_HEADER) {
                selectedIndex = index;
                notifyDataSetChanged();
            }
        }

        public Constants.MenuType getItemType(int index) {
            // Gives null for an index past the end, such as the footer position; there is no lower
            // bound check.
            return objectTypes != null && index < objectTypes.size() ?
                    objectTypes.get(index) : null;
        }

        public Object getItemInfo(int index) {
            return objectInfos != null && index < objectInfos.size() ?
                    objectInfos.get(index) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views come only from rows of the same view type, so a reused header view
            // already has its header styling and only its text is reset.
            View v = convertView;

            Constants.MenuType type = objectTypes.get(position);
            int _40dp = Utils.convertDpToPixel(40, getContext());
            if (type == Constants.MenuType.SETTINGS_HEADER) {
                if (v == null) {
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.left_nav_text_resource_cell_view, parent, false);

                    ((TextViewPlus) v).setBackgroundColor(getActivity().getResources().getColor(
                            R.color.dark_gray_9b_color));
                    ((TextViewPlus) v).setTypeface(null, Typeface.BOLD);
                    ((TextViewPlus) v).setTextSize(13f);
                    ((TextViewPlus) v).setTextColor(getResources().getColor(R.color.white));
                    ((TextViewPlus) v).setPadding(Utils.convertDpToPixel(20, getContext()),
                            Utils.convertDpToPixel(7, getContext()),
                            Utils.convertDpToPixel(17, getContext()),
                            Utils.convertDpToPixel(7, getContext()));
                    ((TextViewPlus) v).setGravity(Gravity.CENTER_VERTICAL);
                    ((TextViewPlus) v).setCustomFont(getContext(), getString(R.string.app_font_light));
                }
                ((TextViewPlus) v).setText(objectTitles.get(position));
                // Replaces the padding given at inflation with a 40dp left inset and zero on every
                // other side, on each bind.
                v.setPadding(_40dp, 0, 0, 0);

            } else {
                if (v == null) {
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.text_resource_cell_view, parent, false);

                    ((TextViewPlus) v).setTextColor(getResources().getColor(R.color.black_text_color));
                    ((TextViewPlus) v).setPadding(Utils.convertDpToPixel(15, getContext()),
                            Utils.convertDpToPixel(3, getContext()),
                            Utils.convertDpToPixel(15, getContext()),
                            Utils.convertDpToPixel(3, getContext()));
                    ((TextViewPlus) v).setCustomFont(getContext(), getString(R.string.app_font_light));

                }
                ((TextViewPlus) v).setText(objectTitles.get(position));

                // Background colour and icon are set on every bind; recycled non-header views keep
                // whatever these calls set before.
                if (objectDrawableRes.get(position) != -1) {
                    v.setBackgroundColor(getActivity().getResources().getColor(R.color.mycard));
                    ((TextViewPlus) v).setCompoundDrawablesWithIntrinsicBounds(objectDrawableRes.get(position), 0, 0, 0);
                    ((TextViewPlus) v).setCompoundDrawablePadding(Utils.convertDpToPixel(20, getActivity()));
                }
            }
            return v;
        }

        @Override
        public int getCount() {
            return objectsCount;
        }

        @Override
        public int getItemViewType(int position) {
            Constants.MenuType type = objectTypes.get(position);
            // Header rows get type 1 and all others type 2, keeping the two layouts from being
            // recycled into each other.
            return type == Constants.MenuType.SETTINGS_HEADER ? 1 : 2;
        }

        @Override
        public int getViewTypeCount() {
            return uniqueTypesCount;
        }

    }

    /**
     * info is the search text as a String from the search box, or the row's MenuType from a list
     * click.
     */
    interface OnClickLeftMenuListner {
        void onClickLeftMenu(Constants.MenuType type, Object info);
    }

}
