/*
 * Shows a scrollable list of events loaded from the client data manager, sorted by start time and
 * narrowed by a search box and an organiser filter. loadContentInBackground and refreshView fetch
 * the events into mEvents and sort them in place, and loadView hands a copy of that list to a new
 * EventListingAdappter on the UI thread. mEvents stays the full sorted source, while the adapter
 * shows its own mFilteredEvents list, which the adapter's Filter rebuilds from mEvents each time
 * the search text changes. Sort and organiser choices come back through onActivityResult from
 * separate selection fragments, after which the events are reloaded, sorted again and filtered
 * again.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.mimelor.SLocale;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.model.SCategory;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the click listener for the organiser filter button, the sort button and the search
 * icon, and onClick tells them apart by comparing view references.
 */
public class EventListingFragment extends MimelorFragment implements View.OnClickListener {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Bundle key that onClick sets to true when it opens the sort selection screen.
     */
    public static final String EVENTS_LISTING_SHOW_SORT_FILTER_PARAMS = "EventsListing:ShowSortFilter";
    protected EditText mInputSearch;
    protected ListView mListView;
    /**
     * Full sorted list for the screen; the filter always reads from it, while the adapter displays
     * a separate list of its own.
     */
    protected ArrayList<SEvent> mEvents;
    private EventListingAdappter mAdapter;
    private Button btnMallsFilter, btnSortFilter;
    private ImageButton imbSearchFilter, imbSearch;
    private FrameLayout flSearchIcon, flSearchBar;
    private RelativeLayout rlFilters, rlSearch;
    /**
     * Criterion passed to sortEvents; it starts as newest first and changes only when
     * onActivityResult finds a SortCriteria whose toString matches the returned choice.
     */
    private SortFilterSelectFramgent.SortCriteria mSortCriteria = SortFilterSelectFramgent.SortCriteria.NEWEST_TO_OLDEST;
    /**
     * Organiser id the filter keeps events for; the default of -1 fails both the ">= 0" and the ">
     * 0" checks, so every event passes the organiser test.
     */
    private int mOrganiserId = -1;
    private ArrayList<SCategory> mCategories;
    private ArrayList<SMerchant> mMerchants;

    /**
     * Image header added above the list; it is shown only while the search text is empty.
     */
    private LinearLayout mListHeader;

    public EventListingFragment() {
        super(R.layout.event_listing);
    }

    @Override
    protected void onChangeLocation() {
        LOG.info("onChangeLocation");
        // The try covers the reload as well, so if loading or sorting throws, the exception is
        // logged and super.onChangeLocation is skipped.
        try {
            Utils.USE_DEFAULT_MALL_COLOR = false;
            loadContentInBackground();
            super.onChangeLocation();
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected void initializeView() {
        LOG.info("initializeView");
        try {
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
            setTitle(getResources().getString(R.string.what_on));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        // Resets the first-open state of the sort selection screen each time this view is built.
        // The organiser filter (LocationFilterSelectFragment) keeps no first-open state.
        SortFilterSelectFramgent.setOpenFirstTime();
        try {
            mListView = (ListView) getView().findViewById(R.id.offerListingListView);
            mInputSearch = (EditText) getView().findViewById(R.id.edEventsSearch);
            mInputSearch.setVisibility(View.GONE);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Header views take the first list positions, so the click position is shifted
                    // to index the adapter's filtered list; with one header, position 3 maps to
                    // filtered event 2.
                    int i = position - mListView.getHeaderViewsCount();
                    SEvent event = mAdapter.getFilteredEvents().get(i);
                    if (event != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("EVENT_ID", event.getId());
                        MimelorFragmentActivity.fireFragmentIntent(getActivity(), EventDetailsFragment.class, bundle);
                    }
                }
            });

            mInputSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // When user changed the Text
                    if (mAdapter != null) {
                        // Filtering runs asynchronously, and the adapter's list is replaced later
                        // in publishResults rather than here.
                        EventListingFragment.this.mAdapter.getFilter().filter(cs);
                    }

                    // The header is tied to the raw text, so typing even a single space hides it.
                    if (cs.toString().equals("")) {
                        ViewUtils.showListHeader(mListHeader);
                    } else {
                        ViewUtils.hideListHeader(mListHeader);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }

            });
            btnMallsFilter = (Button) getView().findViewById(R.id.btnEventsOrganiserFilter);
            btnSortFilter = (Button) getView().findViewById(R.id.btnEventsSortFilter);
            flSearchIcon = (FrameLayout) getView().findViewById(R.id.flEventsSearchIcon);
            flSearchBar = (FrameLayout) getView().findViewById(R.id.flEventsSearchBar);
            btnMallsFilter.setOnClickListener(this);
            btnSortFilter.setOnClickListener(this);
            flSearchIcon.setOnClickListener(this);
            mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView, ViewUtils.ListHearderType.EventListing);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    @Override
    protected void loadContentInBackground() {
        LOG.info("load Content In Background");
        LOG.debug("event location ID: " + LocationSelectFragment.getCurrentLocationId(getActivity()));
        // Replaces the full list with a fresh load and then sorts it in place with the current
        // criterion.
        mEvents = getClientDataManager().getEventCampaigns(getActivity(), null);
        sortEvents(mSortCriteria, mEvents);
    }

    @Override
    protected void loadView() {
        LOG.info("loadView");
        // Scroll state is captured before the adapter is replaced, so the new adapter can be
        // restored to the same position.
        final Parcelable state = mListView.onSaveInstanceState();
        LOG.debug("set events adapter");

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The copy gives the adapter its own list, so a later in-place sort of mEvents
                // does not reorder the rows on screen until loadView runs again.
                final ArrayList<SEvent> lstEvent = new ArrayList<SEvent>(mEvents);
                final Activity activity = getActivity();
                // If the fragment is no longer attached when the thread runs, no adapter is set.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter = new EventListingAdappter(lstEvent);
                        mListView.setAdapter(mAdapter);
                        mListView.onRestoreInstanceState(state);
                    }
                });
            }
        }).start();

        // This check runs right away on the calling thread and does not wait for the adapter to be
        // set.
        if (mEvents == null || mEvents.size() == 0) {
            Toast.makeText(getActivity(), Constants.Defaults.NO_EVENT_MSG.getValue(getActivity()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sorts lstEvents in place; if the sort throws, mEvents is reloaded from the data manager and
     * left unsorted, even when lstEvents is a different list.
     */
    private void sortEvents(final SortFilterSelectFramgent.SortCriteria sortType, ArrayList<SEvent> lstEvents) {
        LOG.info("sortEvents");
        try {
            Collections.sort(lstEvents, new Comparator<SEvent>() {

                @Override
                public int compare(SEvent lhs, SEvent rhs) {
                    try {
                        Date lhsDate = lhs.getStartTime();
                        Date rhsDate = rhs.getStartTime();
                        // Events without a start time sort after all dated events.
                        if (lhsDate == null || rhsDate == null) {
                            // Worked values: a null left date with a dated right gives 1 - 0 = 1,
                            // placing the left after; two null dates give 1 - 1 = 0, and
                            // Collections.sort is stable, so such events keep their loaded order.
                            return (lhsDate == null ? 1 : 0) - (rhsDate == null ? 1 : 0);
                        }
                        if (sortType == SortFilterSelectFramgent.SortCriteria.NEWEST_TO_OLDEST) {

                            // The reversed comparison puts the later start time first;
                            // OLDEST_TO_NEWEST uses the natural order instead.
                            return rhsDate.compareTo(lhsDate);
                        } else if (sortType == SortFilterSelectFramgent.SortCriteria.OLDEST_TO_NEWEST) {
                            return lhsDate.compareTo(rhsDate);
                        }
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                    // Reached for any other criterion, or when reading or comparing a start time
                    // throws.
                    return 0;
                }
            });
        } catch (Exception e) {
            mEvents = getClientDataManager().getEventCampaigns(getActivity(), null);
        }
    }

    @Override
    protected boolean shouldUpdateContent() {
        return true;
    }

    @Override
    protected boolean updateContentInBackground() {
        LOG.info("updateContentInBackground");
        boolean result = false;
        // Without a network connection it returns false at once, without calling the data manager.
        if (!Utils.isNetworkAvailable(getActivity())) {
            return result;
        }
        try {
            // The result is whatever the synchronous update reports; if the update throws, the
            // result stays false.
            result = getClientDataManager().updateEventCampaignsSynchronusly(getActivity());
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        return result;

    }

    @Override
    protected void refreshView() {
        LOG.info("refreshView");
        // Reloads and sorts before loadView, so the new adapter receives the updated list.
        mEvents = getClientDataManager().getEventCampaigns(getActivity(), null);
        LOG.info("list events size: " + mEvents.size());
        sortEvents(mSortCriteria, mEvents);
        loadView();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    public class EventListingAdappter extends BaseAdapter implements Filterable {
        private ArrayList<SEvent> mFilteredEvents;
        private Filter mFilter;
        /**
         * Images are cached in memory and on disc, and the launcher icon is shown while loading
         * and on failure.
         */
        private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
            .showImageOnLoading(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).build();

        public EventListingAdappter(ArrayList<SEvent> events) {
            // Keeps the passed list itself; loadView passes a copy of mEvents, so the two do not
            // share a list.
            this.mFilteredEvents = events;
        }

        public ArrayList<SEvent> getFilteredEvents() {
            return mFilteredEvents;
        }

        public void setFilteredEvents(ArrayList<SEvent> mFilteredEvents) {
            this.mFilteredEvents = mFilteredEvents;
        }

        @Override
        public int getCount() {
            return mFilteredEvents.size();
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not exposed through the adapter; the click handler reads
            // getFilteredEvents directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MimelorViewFactory.EventListingRow row = null;
            // Rows are recycled, and convertView is cast back because every row this adapter
            // creates is an EventListingRow.
            if (convertView == null) {
                row = new MimelorViewFactory.EventListingRow(getActivity());
            } else {
                row = (MimelorViewFactory.EventListingRow) convertView;
            }
            SEvent event = mFilteredEvents.get(position);

            // A recycled row can still hold the previous event's text and image, so it is cleared
            // before being filled again.
            row.clearContent();
            if (event != null) {
                SEvent.OrganiserType organizerType = event.getOrganiser().getType();
                Integer oid = event.getOrganiser().getId();
                LOG.debug("organizerId: " + event.getOrganiser().getId());
                // A missing organiser id becomes 0, which fails every "oid != 0" test below, so no
                // name lookup happens.
                if (oid == null) {
                    oid = 0;
                }
                LOG.debug("organizerType: " + organizerType + ", oid: " + oid);
                String organizerName = null;
                // The organiser type selects which record to look up by id (organiser, outlet,
                // merchant or location), and only its name is taken.
                if (organizerType != null) {
                    row.mTitleTextView.setVisibility(View.VISIBLE);
                    if (organizerType == SEvent.OrganiserType.ORGANISER && oid != 0) {
                        SOrganiser organiser = getClientDataManager().getOrganiserById(getActivity(), event.getOrganiser().getId());
                        if (organiser != null)
                            organizerName = organiser.getName();
                    } else if (organizerType == SEvent.OrganiserType.OUTLET && oid != 0) {
                        SOutlet organiser = getClientDataManager().getOutletById(getActivity(), event.getOrganiser().getId());
                        if (organiser != null) {
                            organizerName = organiser.getName();
                        }
                    } else if (organizerType == SEvent.OrganiserType.MERCHANT && oid != 0) {
                        SMerchant organiser = getClientDataManager().getMerchantById(getActivity(), event.getOrganiser().getId());
                        if (organiser != null) {
                            organizerName = organiser.getName();
                        }
                    } else if (organizerType == SEvent.OrganiserType.LOCATION && oid != 0) {
                        SLocation location = getClientDataManager().getLocationById(getActivity(), event.getOrganiser().getId());
                        if (location != null) {
                            organizerName = location.getName();
                        }
                    }

                    LOG.debug("organizerName: " + organizerName);
                    // The looked-up organiser name only decides visibility; the title always shows
                    // the event name, so with an organiser name but no event name, setText
                    // receives null.
                    if (organizerName == null && event.getName()==null) {
                        row.mTitleTextView.setVisibility(View.GONE);
                    }
                    else{
                        row.mTitleTextView.setText(event.getName());
                    }
                }

                // Only the first image is used; an event with no images keeps whatever
                // clearContent left in the image view.
                if (event.getImages().length > 0) {
                    loadEventImage(row.mEventImageView, event.getImages()[0]);
                }

                String startDateStr = null;
                // Any failure reading or formatting the start time leaves startDateStr null, which
                // hides the date area.
                try {
                    Date startDate = event.getStartTime();
                    startDateStr = Utils.formatDate(startDate, SLocale.getLanguage(getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (startDateStr != null) {
                    row.setDateVisible(true);
                    row.mDateTextView.setText(startDateStr);
                } else {
                    row.setDateVisible(false);
                }

            }
            return row;
        }

        private void loadEventImage(ImageView imageView, String imageUrl) {
            // The image loader's shared memory cache is checked first, so a cached bitmap is shown
            // at once without starting a load.
            List<Bitmap> lstBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUrl, ImageLoader.getInstance()
                .getMemoryCache());
            if (lstBitmaps != null && lstBitmaps.size() > 0) {
                if (lstBitmaps.get(0) != null) {
                    imageView.setImageBitmap(lstBitmaps.get(0));
                }

            } else {
                // The placeholder is set before the asynchronous load; once loading completes,
                // notifyDataSetChanged makes getView run again, and this time the bitmap is found
                // in the memory cache.
                imageView.setImageResource(R.drawable.ic_launcher);
                getImageLoaderWithConfig().displayImage(imageUrl, imageView, imgDisplayOptions,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                            notifyDataSetChanged();
                        }

                    });
            }
        }

        @Override
        public Filter getFilter() {
            // One Filter instance is created lazily and reused for every later search.
            if (mFilter != null) return mFilter;
            return mFilter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Android delivers results on the UI thread, and the adapter's list is
                    // replaced with the new filtered list before the view is refreshed through the
                    // outer mAdapter field.
                    mFilteredEvents = (ArrayList<SEvent>) results.values;
                    mAdapter.notifyDataSetChanged();

                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    LOG.debug("perporm Filtering");
                    // Matching uses a lowercase substring, not a prefix: the search "fair" keeps
                    // an event named "Book Fair", because "book fair" contains "fair".
                    String prefix = constraint.toString().toLowerCase();
                    ArrayList<SEvent> values = new ArrayList<SEvent>();
                    try {

                        if (prefix == null || prefix.length() == 0) {
                            ArrayList<SEvent> list = new ArrayList<SEvent>();
                            // With no search text, the organiser test applies for any id of 0 or
                            // above, and with the default -1 the result is a copy of all events.
                            if (mOrganiserId >= 0) {
                                for (SEvent sEvent : mEvents) {
                                    if (sEvent.getOrganiser().getId().intValue() == mOrganiserId) {
                                        list.add(sEvent);
                                    }
                                }
                            } else {
                                list = new ArrayList<SEvent>(mEvents);
                            }
                            values = list;
                        } else {

                            ArrayList<SEvent> list = new ArrayList<SEvent>(mEvents);
                            ArrayList<SEvent> nlist = new ArrayList<SEvent>();
                            int count = list.size();

                            for (int i = 0; i < count; i++) {
                                final SEvent pkmn = list.get(i);
                                String value = pkmn.getName().toLowerCase();
                                if (value.contains(prefix)) {
                                    // With search text, the organiser test applies only for ids
                                    // above 0, so an id of 0 filters the empty-search list but not
                                    // the search results.
                                    if (mOrganiserId > 0) {
                                        if (pkmn.getOrganiser().getId().intValue() == mOrganiserId) {
                                            nlist.add(pkmn);
                                        }
                                    } else {
                                        nlist.add(pkmn);
                                    }
                                }
                            }
                            values = nlist;
                        }

                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }

                    FilterResults results = new FilterResults();
                    results.values = values;

                    return results;
                }
            };
        }
    }

    @Override
    public void onClick(View view) {

        // Sets the name for the activity before any of the click branches below run.
        MimelorFragmentActivity.setNameFragment(getResources().getString(R.string.what_on));
        if (view == btnMallsFilter) {
            Bundle bundle = new Bundle();
            // Both selection screens are opened for a result with this close-after-result flag,
            // and their answers arrive in onActivityResult.
            bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            bundle.putBoolean("isEvent", true);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, LocationFilterSelectFragment.class, bundle,
                LocationFilterSelectFragment.LOCATION_SELECT_REQUEST_CODE);

        } else if (view == btnSortFilter) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            bundle.putBoolean(EVENTS_LISTING_SHOW_SORT_FILTER_PARAMS, true);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, SortFilterSelectFramgent.class, bundle,
                SortFilterSelectFramgent.REWARDS_SORT_SELECT_REQUEST_CODE);
        } else if (view == flSearchIcon) {
            // Each click on the search icon toggles the search field: a visible field is
            // collapsed, and a hidden one is expanded.
            if (mInputSearch.getVisibility() == View.VISIBLE) {
                hideKeyboard();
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
                        // The field is hidden only when the narrowing animation ends, so it stays
                        // visible while the bar shrinks.
                        mInputSearch.setVisibility(View.GONE);
                    }
                });
                flSearchBar.startAnimation(narrowAnimation);
            } else {
                Animation extendAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_extend_anim);
                // The field is made visible before the extend animation starts, so it appears
                // while the bar grows.
                mInputSearch.setVisibility(View.VISIBLE);
                flSearchBar.startAnimation(extendAnimation);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the list is left as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SortFilterSelectFramgent.REWARDS_SORT_SELECT_REQUEST_CODE) {
                Bundle extras = data.getExtras();
                String selectedName = extras.getString("RewardsSortSelectFragment:SelectedSortNameBack");
                String sortNameString = null;
                // The returned name is compared with the localized newest-to-oldest string; any
                // other name maps to oldest to newest.
                if (selectedName.equals(getActivity().getString(R.string.newest_to_oldest))) {
                    sortNameString = "Date: Newest to Oldest";
                } else {
                    sortNameString = "Date: Oldest to Newest";
                }

                // If no SortCriteria's toString equals the mapped name, mSortCriteria keeps its
                // previous value, but the button still shows the selected name.
                for (SortFilterSelectFramgent.SortCriteria sortType : SortFilterSelectFramgent.SortCriteria.values()) {
                    if (sortNameString.equals(sortType.toString())) {
                        mSortCriteria = sortType;
                        break;
                    }
                }
                btnSortFilter.setText(selectedName);
            }
            if (requestCode == LocationFilterSelectFragment.LOCATION_SELECT_REQUEST_CODE) {
                // The button shows the app name while a current location id is stored, and the
                // default organiser label otherwise.
                if (LocationSelectFragment.getCurrentLocationId(getActivity()) != null) {
                    String title = getResources().getString(R.string.app_name);
                    btnMallsFilter.setText(title);
                } else {
                    btnMallsFilter.setText(R.string.organiser_filter_text);
                }
                mAdapter.notifyDataSetChanged();
            }
            // After either result, the events are reloaded, sorted and kept as the source list,
            // then the current search text and organiser filter are applied again.
            ArrayList<SEvent> lstEvent = getClientDataManager().getEventCampaigns(getActivity(), null);
            sortEvents(mSortCriteria, lstEvent);
            mEvents = lstEvent;
            mAdapter.setFilteredEvents(new ArrayList<SEvent>(lstEvent));
            mAdapter.notifyDataSetChanged();
            // Filtering again with the current text brings the new list back in line with the
            // search box and the organiser filter; with empty text, only the organiser test
            // applies.
            mAdapter.getFilter().filter(mInputSearch.getText());
        }

    }

}
