/*
 * Shows a list of offers or rewards from the client data manager, narrowed by merchant, category
 * and zone filters, with a text search over the rows shown. initializeView reads the mode flags
 * from the arguments and wires the controls. loadView builds the first list, either for one outlet
 * or from merchant and category ids. The filter buttons open selection screens for a result, and
 * onActivityResult updates the filter fields and rebuilds the list. Each rebuild queries
 * campaigns, keeps those whose outlets carry the zone tag, drops expired ones, orders them through
 * getActiveCampaigns and installs a new adapter. mCampaigns holds the rebuilt list, and
 * mFilteredCampaigns holds the rows the adapter draws, which the search filter replaces.
 */
package com.mimelor.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.mimelor.SLocale;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.supermalkarawaci.R;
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

/**
 * Acts as the search box's TextWatcher and as the click listener for the three filter buttons and
 * the search icon, so onClick tells the sources apart by comparing view references.
 */
public class OffersListingFragment extends MimelorFragment implements TextWatcher, View.OnClickListener {
    /**
     * Keys put as true booleans into the bundles handed to the selection and detail screens, so
     * those screens can tell which listing and mode opened them.
     */
    public static final String SHOW_OFFERS_CATEGORY_SELECT_PARAMS = "OffersListingFragment:CallCategorySelect";
    public static final String SHOW_OFFERS_MERCHANT_SELECT_PARAMS = "OffersListingFragment:CallMerchantSelect";
    public static final String SHOW_OFFERS_ZONE_SELECT_PARAMS = "OffersListingFragment:CallZoneSelect";
    public static final String SHOW_REWARDS_SORT_FILTER_PARAMS = "RewardsListingFragment:CallSortFilter";
    public static final String SHOW_REWARDS_DETAIL_PARAMS = "RewardsListingFragment:ShowRewardDetails";
    public static final String SHOW_REWARDS_CATEGORY_SELECT_PARAMS = "RewardsListingFragment:CallCategorySelect";
    public static final String SHOW_REWARDS_MERCHANT_SELECT_PARAMS = "RewardsListingFragment:CallMerchantSelect";

    /**
     * Used to log failures that the try blocks catch, and to trace the search bar toggle and row
     * binding.
     */
    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Set to null at the start of every rebuild and replaced by setListAdapter, so onTextChanged
     * checks it before filtering.
     */
    private OffersListingAdappter mAdapter;
    private Button btnMerchantFilter;
    private Button btnCategoryFilter;
    private Button btnZoneFilter;
    /**
     * The current filters. Category and merchant hold model objects whose ids feed the queries.
     * The zone is a tag name compared exactly against outlet tag names, and null means no zone
     * filter.
     */
    private SCategory mCategoryFilter;
    private SMerchant mMerchantFilter;
    private LinearLayout mListHeader;
    private String mZoneFilter;
    private FrameLayout flInputSearch;
    private LinearLayout llSearchIcon;
    /**
     * Read separately from the arguments, and false when missing. isShowOffer picks the campaign
     * type that is queried (CAMPAIGN or REWARD). isShowReward picks the title, the header, the
     * detail screen, the bundle keys and the row layout.
     */
    private boolean isShowReward;
    private boolean isShowOffer;
    /**
     * mCampaigns is the list from the last rebuild and the base that the search filters.
     * mFilteredCampaigns is what the adapter counts and draws and what a row tap indexes. The two
     * lists are the same instance until a search publishes results.
     */
    protected ArrayList<SCampaign> mCampaigns;
    protected ArrayList<SCampaign> mFilteredCampaigns;

    protected ListView mListView;
    protected EditText mInputSearch;
    HashMap<String, ArrayList<SCampaign>> mCampaignsFilter;

    public OffersListingFragment() {
        super(R.layout.offers_listing);
    }

    @Override
    protected void onChangeLocation() {
        // Clears the shared Utils flag before the base class handles the location change.
        Utils.USE_DEFAULT_MALL_COLOR = false;
        super.onChangeLocation();
    }

    @Override
    protected void initializeView() {

        // A missing key leaves the flag at its default of false.
        if (getArguments() != null && getArguments().containsKey("IS_SHOW_REWARD")) {
            isShowReward = getArguments().getBoolean("IS_SHOW_REWARD");
        }

        if (getArguments() != null && getArguments().containsKey("IS_SHOW_OFFERS")) {
            isShowOffer = getArguments().getBoolean("IS_SHOW_OFFERS");
        }

        try {
            // Failures here are only logged, and the view is still set up.
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        // reset flag
        MerchantSelectFragment.setOpenFirstTime();
        // Resets the first-open state of both selection screens each time this view is built.
        CategorySelectFragment.setOpenFirstTime();

        // hookup controls and properties
        flInputSearch = (FrameLayout) getView().findViewById(R.id.flInputSearch);
        mListView = (ListView) getView().findViewById(R.id.offerListingListView);
        mInputSearch = (EditText) getView().findViewById(R.id.edOffersSearch);
        // The search box starts hidden. It is shown by the search icon, by the outlet path when it
        // finds campaigns, or by a non-empty "search-text" argument.
        mInputSearch.setVisibility(View.GONE);

        llSearchIcon = (LinearLayout) getView().findViewById(R.id.llOffersListingSearchIcon);
        llSearchIcon.setOnClickListener(OffersListingFragment.this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so with one header image a tap at position
                // 1 maps to index 0 in the data.
                int pos = position - mListView.getHeaderViewsCount();
                // Indexes mFilteredCampaigns rather than mCampaigns, so after a search the tap
                // opens the row the user actually sees.
                SCampaign campaign = mFilteredCampaigns.get(pos);
                if (campaign != null) {
                    Bundle b = new Bundle();
                    b.putInt("CAMPAIGN_ID", campaign.getId());
                    b.putBoolean("IS_SHOW_REWARD", isShowReward);
                    if (isShowReward) {
                        b.putBoolean(SHOW_REWARDS_DETAIL_PARAMS, true);
                    }
                    // Rewards open the reward detail screen and offers open the offer detail
                    // screen, and both get the campaign id and the reward flag.
                    MimelorFragmentActivity.fireFragmentIntent(getActivity(), isShowReward ? RewardDetailsFragment.class : OfferDetailsFragment.class, b);
                }
            }
        });
        btnMerchantFilter = (Button) getView().findViewById(R.id.btnOffersMerchantFilter);
        btnMerchantFilter.setOnClickListener(this);
        btnMerchantFilter.setText(getString(R.string.retailers_filter_text));
        btnCategoryFilter = (Button) getView().findViewById(R.id.btnOffersCategoryFilter);
        btnCategoryFilter.setOnClickListener(this);
        btnCategoryFilter.setText(getString(R.string.category_filter_text));
        btnZoneFilter = (Button) getView().findViewById(R.id.btnOffersZoneFilter);
        btnZoneFilter.setOnClickListener(this);
        btnZoneFilter.setText(getString(R.string.zone_filter_text));
        if (isShowReward) {
            setTitle(getString(R.string.LEFT_MENU_REWARDS));
            // Records the current time as the last visit to the rewards listing each time the
            // rewards mode view is built.
            getActivity().getSharedPreferences("Home_MyPrefsFile", 0).edit().putLong(Constants.LAST_VISIT_REWARDS_LISTING_IN_MILISECONDS_TIME, System.currentTimeMillis()).apply();
            // The header image added here is hidden while the search box is open and shown again
            // when it closes.
            mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView,
                    ViewUtils.ListHearderType.RewardsListing);
        } else {
            setTitle(getString(R.string.LEFT_MENU_OFFERS));
            mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView,
                    ViewUtils.ListHearderType.OffersListing);
        }
        // The sliding menu is disabled only when a header was actually added.
        if(mListHeader!=null){
            MimelorHomeActivity.mSliding.setSlidingEnabled(false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Filter results interact in different ways. A category choice clears the zone and
        // merchant filters, a merchant choice clears only the category, and a zone choice changes
        // only the zone. Each result then rebuilds the list.
        if (requestCode == CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A missing extra gives 0. Together with -1 or an unknown id, 0 clears the
                    // category filter and restores the default button label.
                    int categId = data.getIntExtra("CATEGORY_ID", 0);

                    SCategory category = getClientDataManager().getCategoryById(getActivity(), categId);
                    // if selected category is valid
                    if (category != null && categId != 0 && categId != -1) {

                        // update filter
                        mCategoryFilter = category;
                        btnCategoryFilter.setText(mCategoryFilter.getName());
                    } else {
                        mCategoryFilter = null;
                        btnCategoryFilter.setText(getString(R.string.category_filter_text));
                    }

                    mZoneFilter = null;
                    // clear zone filter
                    btnZoneFilter.setText(getString(R.string.zone_filter_text));
                    mMerchantFilter = null;
                    // clear merchant filter
                    btnMerchantFilter.setText(getString(R.string.retailers_filter_text));

                    // update listview
                    updateContentsForCurrentSelection();
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        } else if (requestCode == MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The merchant is read from MerchantSelectFragment's stored current merchant,
                    // not from the returned intent. An id of 0 or -1 clears the filter.
                    SMerchant merchant = MerchantSelectFragment.getCurrentMerchant(getActivity());

                    // if selected merchant is valid
                    if (merchant != null && merchant.getId() != 0 && merchant.getId() != -1) {

                        // update filter
                        mMerchantFilter = merchant;
                        btnMerchantFilter.setText(mMerchantFilter.getName());
                    } else {
                        mMerchantFilter = null;
                        btnMerchantFilter.setText(getString(R.string.retailers_filter_text));
                    }
                    mCategoryFilter = null;
                    // clear category filter
                    btnCategoryFilter.setText(getString(R.string.category_filter_text));
                    // update listview
                    updateContentsForCurrentSelection();
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        } else if (requestCode == ZoneSelectFragment.ZONE_SELECT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The zone name is read from ZoneSelectFragment's stored state, and null means
                    // the user cleared the zone.
                    String tagName = ZoneSelectFragment.getCurrentTagName(getActivity());

                    // if no zone selected, clear zone filter
                    if (tagName == null) {
                        mZoneFilter = null;
                        btnZoneFilter.setText(getString(R.string.zone_filter_text));
                    } else {
                        mZoneFilter = tagName;
                        btnZoneFilter.setText(mZoneFilter);
                    }
                    updateContentsForCurrentSelection();
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        }

        // The base class receives every result after the local handling, including request codes
        // not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Default title. Only the merchant and category branches pass a title to setNameFragment;
        // the zone branch sets none.
        String titleName = getResources().getString(R.string.offers_lower_text);
        if (v == btnMerchantFilter) // if clicked merchant filter
        {
            Bundle b = new Bundle();
            b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
            if (isShowReward) {
                b.putBoolean(SHOW_REWARDS_MERCHANT_SELECT_PARAMS, true);
                titleName = getResources().getString(R.string.rewards_lower_text);
            } else {
                b.putBoolean(SHOW_OFFERS_MERCHANT_SELECT_PARAMS, true);
                titleName = getResources().getString(R.string.offers_lower_text);
            }
            // set category filter
            int categoryId = 0;
            int merchantId = 0;
            if (mCategoryFilter != null) {
                categoryId = mCategoryFilter.getId();
            }
            if (mMerchantFilter != null) {
                merchantId = mMerchantFilter.getId();
            }
            b.putInt("CATEGORY_ID", categoryId);

            // set merchant filter
            b.putInt("MERCHANT_ID", merchantId);
            MimelorFragmentActivity.setNameFragment(titleName);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, MerchantSelectFragment.class, b,
                    MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE);
        } else if (v == btnCategoryFilter) // if clicked category filter
        {
            // The capacity of 1 is only a sizing hint; the bundle grows to hold all the keys put
            // below.
            Bundle b = new Bundle(1);
            b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
            b.putBoolean("INTENT_PARAM_ACTIVE_CATEGORIES", true);

            // set category filter
            int categoryId = 0;
            int merchantId = 0;
            if (mCategoryFilter != null) {
                categoryId = mCategoryFilter.getId();
            }
            if (mMerchantFilter != null) {
                merchantId = mMerchantFilter.getId();
            }
            b.putInt("CATEGORY_ID", categoryId);

            // set merchant filter
            b.putInt("MERCHANT_ID", merchantId);

            b.putBoolean("INTENT_PARAM_ACTIVE_CATEGORIES", true);
            if (isShowReward) {
                b.putBoolean(SHOW_REWARDS_CATEGORY_SELECT_PARAMS, true);
                titleName = getResources().getString(R.string.rewards_lower_text);
            } else {
                b.putBoolean(SHOW_OFFERS_CATEGORY_SELECT_PARAMS, true);
                titleName = getResources().getString(R.string.offers_lower_text);
            }
            MimelorFragmentActivity.setNameFragment(titleName);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, CategorySelectFragment.class, b,
                    CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE);
        } else if (v == btnZoneFilter) // if clicked zone filter
        {
            // Unlike the other two branches, the ids are put only when a filter is set, and
            // PARAM_TAG carries the current zone name, which may be null.
            Bundle b = new Bundle(1);
            b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
            b.putBoolean(OffersListingFragment.SHOW_OFFERS_ZONE_SELECT_PARAMS, true);

            if (mCategoryFilter != null) {
                b.putInt("CATEGORY_ID", mCategoryFilter.getId());
            }
            if (mMerchantFilter != null) {
                b.putInt("MERCHANT_ID", mMerchantFilter.getId());
            }
            b.putString("PARAM_TAG", mZoneFilter);
            b.putBoolean(OffersListingFragment.SHOW_OFFERS_CATEGORY_SELECT_PARAMS, true);

            MimelorFragmentActivity.fireFragmentIntentForResult(this, ZoneSelectFragment.class, b,
                    ZoneSelectFragment.ZONE_SELECT_REQUEST_CODE);
        } else if (v == llSearchIcon) {
            // Toggles the search bar. When it is open, the keyboard is hidden and the narrowing
            // animation runs; the box becomes GONE and the header returns only when the animation
            // ends. When it is closed, the box is made visible before the extending animation
            // starts, so the animation has something to show, and the header is hidden at once.
            if (mInputSearch.getVisibility() == View.VISIBLE) {
                hideKeyboard();
                LOG.info("Input search is visible --> make it gone");
                Animation narowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_narrow_anim);
                narowAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        mInputSearch.setVisibility(View.GONE);
                        ViewUtils.showListHeader(mListHeader);
                    }
                });
                flInputSearch.startAnimation(narowAnim);
            } else {
                LOG.info("input search was gone --> make it visible");
                Animation extendsAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_extend_anim);
                mInputSearch.setVisibility(View.VISIBLE);
                flInputSearch.startAnimation(extendsAnim);
                ViewUtils.hideListHeader(mListHeader);
            }

        }
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    /**
     * Nothing is loaded here; the lists are read in loadView and its helpers.
     */
    @Override
    protected void loadContentInBackground() {
    }

    /**
     * Returns null for null input. Otherwise it drops expired campaigns and splits the rest by the
     * presence of a sold-out tag. Each part is sorted by descending id, and the sold-out part goes
     * after the available part. Example: ids 5 (sold out), 9, 3 and 7 (sold out) come out as 9, 3,
     * 7, 5.
     */
    private ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps) {
        if (camps == null) {
            return null;
        }

        ArrayList<SCampaign> result = new ArrayList<SCampaign>();
        ArrayList<SCampaign> resultSoldOut = new ArrayList<SCampaign>();
        for (int i = 0; i < camps.size(); i++) {
            SCampaign c = camps.get(i);
            if (!c.isExpired()) {
                STag soldOutTag = c.getSoldOutTag();
                if (soldOutTag != null) {
                    resultSoldOut.add(c);
                } else {
                    result.add(c);
                }
            }
        }

        try {
            Collections.sort(result, new Comparator<SCampaign>() {

                @Override
                public int compare(SCampaign lhs, SCampaign rhs) {

                    try {
                        Integer i1 = lhs.getId();
                        Integer i2 = rhs.getId();
                        // Comparing i2 to i1 reverses the natural order, so higher ids, and
                        // therefore newer ones if ids increase over time, come first.
                        return i2.compareTo(i1);

                    } catch (Exception e) {
                    }
                    // Reached only when reading an id throws. It then treats the left item as
                    // greater.
                    return 1;
                }
            });

            Collections.sort(resultSoldOut, new Comparator<SCampaign>() {

                @Override
                public int compare(SCampaign lhs, SCampaign rhs) {

                    try {
                        Integer i1 = lhs.getId();
                        Integer i2 = rhs.getId();
                        return i2.compareTo(i1);

                    } catch (Exception e) {
                    }
                    return 1;
                }
            });

            // Appends the sold-out rows after every available row.
            for (int i = 0; i < resultSoldOut.size(); i++) {
                SCampaign c = resultSoldOut.get(i);
                if (!c.isExpired()) {
                    result.add(c);
                }
            }
        } catch (Exception e) {
            // If a sort throws, the method returns result as it stood at that moment, and the
            // sold-out campaigns are not appended.
            Utils.printException(e, LOG);
        }

        return result;
    }

    @Override
    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(cs);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }

    @Override
    protected void loadView() {
        // Registers this fragment as the search box's watcher before any text is set, so a
        // "search-text" argument set later in this method filters the list.
        mInputSearch.addTextChangedListener(this);
        // check if outlet available
        if (getArguments() != null && getArguments().containsKey("OUTLET_ID")) {
            Integer outletId = getArguments().getInt("OUTLET_ID");

            if (outletId != null) {
                ArrayList<SCampaign> camps = new ArrayList<SCampaign>();
                if (isShowOffer) {
                    camps = getClientDataManager().getCampaignsBy(getActivity(), SCampaign.Type.CAMPAIGN,
                            outletId, null, null,LocationSelectFragment.getCurrentLocationId(getActivity()));
                } else {
                    camps = getClientDataManager().getCampaignsBy(getActivity(), SCampaign.Type.REWARD,
                            outletId, null, null,LocationSelectFragment.getCurrentLocationId(getActivity()));
                }

                // The outlet's merchant is looked up only to label the merchant button.
                SOutlet outlet = getClientDataManager().getOutletById(getActivity(), outletId);
                SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
                if (btnMerchantFilter != null) {
                    btnMerchantFilter.setText(merchant.getName());
                }

                // With results, the search box is shown and the list is ordered through
                // getActiveCampaigns. With none, it falls back to a rebuild with no outlet,
                // merchant, category or zone filter.
                if (camps != null && camps.size() > 0) {
                    mInputSearch.setVisibility(View.VISIBLE);
                    mCampaigns = getActiveCampaigns(camps);
                    setListAdapter(mCampaigns);
                } else {
                    updateContentsFor(null, null, null);
                }
                return;
            }
        }

        Integer categoryId = null;
        if (getArguments() != null && getArguments().containsKey("CATEGORY_ID")) {
            categoryId = getArguments().getInt("CATEGORY_ID");
        }

        // Default value for merchant
        Integer merchantId = MerchantSelectFragment.getCurrentMerchantId();
        if (merchantId == -1) {
            merchantId = null;
        }

        if (getArguments() != null && getArguments().containsKey("MERCHANT_ID")) {
            merchantId = getArguments().getInt("MERCHANT_ID");
        }

        // The current zone filter is passed along, so a refresh keeps the zone while the ids come
        // from the arguments and the stored merchant.
        updateContentsFor(merchantId, categoryId, mZoneFilter);
        // Setting the text after the adapter exists triggers onTextChanged, so the list opens
        // already narrowed to this text.
        if (getArguments() != null && getArguments().containsKey("search-text")) {
            String searchText = getArguments().getString("search-text");
            if (searchText != null && searchText.length() > 0) {
                mInputSearch.setText(searchText);
                mInputSearch.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean shouldUpdateContent() {
        return true;
    }

    @Override
    protected boolean updateContentInBackground() {
        boolean result = false;
        // Without a network it reports that nothing was updated and does no work.
        if (!Utils.isNetworkAvailable(getActivity())) {
            return result;
        }

        try {
            // The non-short-circuit |= and | run all three updates even when an earlier one
            // reports a change. The result is true if any of them returned true. If any update
            // throws, result is never assigned and the method returns false.
            boolean isUpdated = getClientDataManager().updateCategoriesSynchronusly(getActivity());
            isUpdated |= getClientDataManager().updateCampaignsSynchronusly(getActivity());
            result = isUpdated | getClientDataManager().updateMerchantsSynchronusly(getActivity());
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected void refreshView() {
        // A refresh rebuilds the whole list through loadView, including the outlet path when
        // OUTLET_ID is in the arguments.
        loadView();
    }

    /**
     * The adapter is removed first so that clearing the search text does not run a filter. A
     * button is relabelled only for a positive id that resolves to a model; other ids leave its
     * current label.
     */
    private void updateContentsFor(Integer merchantId, Integer categoryId, String tag) {
        mListView.setAdapter(null);
        mAdapter = null;
        hideKeyboard();
        mInputSearch.setText(null);
        if (categoryId != null && categoryId > 0) {
            SCategory category = getClientDataManager().getCategoryById(getActivity(), categoryId);
            if (category != null) {
                btnCategoryFilter.setText(category.getName());
            }
        }
        if (merchantId != null && merchantId > 0) {
            SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), merchantId);
            if (merchant != null) {
                btnMerchantFilter.setText(merchant.getName());
            }
        }
        ArrayList<SCampaign> campaignsList = new ArrayList<SCampaign>();
        // In rewards mode the merchant id only affects the button label; the query receives null
        // for the merchant.
        if (isShowOffer) {
            campaignsList = getClientDataManager().getCampaignsBy(getActivity(), SCampaign.Type.CAMPAIGN, null,
                    merchantId, categoryId,LocationSelectFragment.getCurrentLocationId(getActivity()));
        } else {
            campaignsList = getClientDataManager().getCampaignsBy(getActivity(), SCampaign.Type.REWARD, null,
                    null, categoryId,LocationSelectFragment.getCurrentLocationId(getActivity()));
        }

        // The zone filter runs before getActiveCampaigns, so only zone matches are sorted and
        // split by sold-out state.
        mCampaigns = getFilteredCampaignsByTagName(campaignsList, tag);

        mCampaigns = getActiveCampaigns(mCampaigns);

        setListAdapter(mCampaigns);
    }

    /**
     * A null tag name or list returns the input list itself, not a copy. Otherwise it keeps the
     * campaigns that isCampaignHasTag accepts, in their original order.
     */
    ArrayList<SCampaign> getFilteredCampaignsByTagName(ArrayList<SCampaign> list, String tagName) {
        if (tagName == null || list == null) {
            return list;
        }

        ArrayList<SCampaign> results = new ArrayList<SCampaign>();

        for (SCampaign campaign : list) {
            if (isCampaignHasTag(campaign, tagName)) {
                results.add(campaign);
            }
        }
        return results;
    }

    /**
     * True when any outlet of the campaign carries a tag whose name equals tagName exactly, with
     * case counting. Example: "Level 1" does not match "level 1". Each call performs one outlet
     * lookup.
     */
    boolean isCampaignHasTag(SCampaign campaign, String tagName) {
        if (campaign == null || tagName == null) {
            return false;
        }

        ArrayList<SOutlet> outlets = getClientDataManager().getOutletsByIds(getActivity(), campaign.getOutletIds());
        for (SOutlet o : outlets) {
            STag[] tags = o.getTags();
            for (STag tag : tags) {
                if (tag.getName() != null && tag.getName().equals(tagName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The adapter constructor points mFilteredCampaigns at this list, so the rows drawn and the
     * search base start out as the same list.
     */
    private void setListAdapter(ArrayList<SCampaign> lstOffers) {
        mAdapter = new OffersListingAdappter(lstOffers);

        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from the merchant, category and zone filters, and clears the search text
     * the same way updateContentsFor does.
     */
    private void updateContentsForCurrentSelection() {
        Integer merchantId = null;
        Integer categoryId = null;
        mListView.setAdapter(null);
        mAdapter = null;
        hideKeyboard();
        mInputSearch.setText(null);
        if (mMerchantFilter != null) {
            merchantId = mMerchantFilter.getId();
        }
        if (mCategoryFilter != null) {
            categoryId = mCategoryFilter.getId();
        }
        // Unlike updateContentsFor, this passes the merchant id in both modes. It does not relabel
        // buttons, because onActivityResult has already done so.
        if (isShowOffer) {
            mCampaigns = getClientDataManager().getCampaignsBy(getActivity(), SCampaign.Type.CAMPAIGN, null,
                    merchantId, categoryId,LocationSelectFragment.getCurrentLocationId(getActivity()));
        } else {
            mCampaigns = getClientDataManager().getCampaignsBy(getActivity(), SCampaign.Type.REWARD, null,
                    merchantId, categoryId,LocationSelectFragment.getCurrentLocationId(getActivity()));
        }
        // Applies the same order as updateContentsFor: the zone filter first, then expiry removal
        // and sorting.
        mCampaigns = getActiveCampaigns(getFilteredCampaignsByTagName(mCampaigns, mZoneFilter));

        setListAdapter(mCampaigns);

    }

    /**
     * Draws the outer fragment's mFilteredCampaigns. getItem returns null and getItemId returns 0,
     * so the row click handler indexes the list directly instead of going through the adapter.
     */
    public class OffersListingAdappter extends BaseAdapter implements Filterable {

        private DisplayImageOptions imgDisplayOptions;
        private Filter mFilter;

        public OffersListingAdappter(ArrayList<SCampaign> campaigns) {
            // Images are cached in memory and on disk, with the default drawable shown while
            // loading and on failure.
            this.imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                    .showImageOnLoading(R.drawable.n_image_default).showImageOnFail(R.drawable.n_image_default)
                    .build();
            // A null list becomes an empty one, so getCount returns 0, and an empty list shows the
            // "no offers" alert once per adapter built.
            if (campaigns == null) {
                campaigns = new ArrayList<SCampaign>();
            }
            mFilteredCampaigns = campaigns;
            if (campaigns == null || campaigns.size() == 0) {

                // fire alert dialog "No offer available"
                String noOfferAvailableMessage = Constants.Defaults.MSG_NO_OFFERS_AVAILABLE.getValue(getActivity());
                Utils.showAlertDialog(getActivity(), noOfferAvailableMessage, null);
            }
            getImageLoaderWithConfig();
        }

        @Override
        public int getCount() {
            return mFilteredCampaigns == null ? 0 : mFilteredCampaigns.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MimelorViewFactory.OffersListingRow row = null;
            // Reuses the recycled row when one is given, and clearContent resets it before it is
            // filled, so values from an earlier campaign do not carry over.
            if (convertView == null) {
                row = new MimelorViewFactory.OffersListingRow(getActivity());
            } else {
                row = (MimelorViewFactory.OffersListingRow) convertView;
            }
            SCampaign campaign = mFilteredCampaigns.get(position);

            row.clearContent();
            LOG.debug("get view - campainge value: " + campaign);
            if (campaign != null) {
                STag soldOutTag = campaign.getSoldOutTag();
                boolean hasSoldOutTag = soldOutTag != null;
                if (hasSoldOutTag) {
                    row.setCampaignTag(getString(R.string.sold_out));
                } else {
                    row.setCampaignTag(null);
                }

                // set merchant name and campaign name
                SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), campaign.getMerchantId());
                // Only the merchant name is coloured. Example: merchant "Cafe" and campaign "Free
                // Drink" give "CAFE Free Drink" with the first 4 characters coloured. With no
                // merchant, offerLength stays 0 and the span covers nothing.
                String strContent = "";
                int offerLength = 0;
                if (merchant != null) {
                    strContent += merchant.getName().toUpperCase();
                    offerLength = merchant.getName().length();
                    LOG.debug("set merchange title: " + merchant.getName());
                }
                strContent += " " + campaign.getName();

                SpannableStringBuilder spannableString = new SpannableStringBuilder(strContent);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.default_mall_color)),
                        0, offerLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.mMerchantName.setText(spannableString);

                // set image
                if (campaign.getImages().length > 0) {
                    loadCampaignImage(row.mOfferImageView, campaign.getImages()[0]);
                }

                // set end date
                String endDateStr = null;
                // A failed date format leaves endDateStr null, which hides the date. Sold-out rows
                // also hide the date even when it formats.
                try {
                    Date endDate = campaign.getEndTime();
                    endDateStr = Utils.formatDate(endDate, SLocale.getLanguage(getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (endDateStr != null) {

                    if (hasSoldOutTag) {
                        row.mDateTextView.setVisibility(View.GONE);
                    } else {
                        row.mDateTextView.setText(endDateStr);
                        row.mDateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    row.mDateTextView.setVisibility(View.GONE);
                }

                // rewards show the reward image; TRANSACTIONAL offers show the discount
                if (isShowReward) {
                    row.setImageRewardViewVisible(true);
                    row.setDiscountViewVisible(false);
                } else {
                    row.setImageRewardViewVisible(false);
                    if (campaign.getSubType() == SCampaign.SubType.TRANSACTIONAL
                            || campaign.getSubType() == SCampaign.SubType.BUY_ZERO_DOLLAR) {
                        String disStr = campaign.getDiscountString();
                        if (disStr != null) {
                            // if discount string available the add to textview
                            row.mDiscountTextView.setText(disStr);
                            row.setDiscountViewVisible(true);
                        } else {
                            row.setDiscountViewVisible(false);
                        }
                    }
                }
            }

            return row;
        }

        /**
         * A bitmap found in the memory cache is set directly. Otherwise the default drawable is
         * shown and the image loads asynchronously, and the whole list is redrawn when loading
         * completes.
         */
        private void loadCampaignImage(ImageView imageView, String imageUrl) {

            List<Bitmap> lstBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUrl, ImageLoader.getInstance()
                    .getMemoryCache());
            if (lstBitmaps != null && lstBitmaps.size() > 0) {
                Bitmap cached = lstBitmaps.get(0);
                if (cached != null) {
                    imageView.setImageBitmap(cached);
                }

            } else {
                imageView.setImageResource(R.drawable.n_image_default);
                getImageLoaderWithConfig().displayImage(imageUrl, imageView, imgDisplayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                OffersListingAdappter.this.notifyDataSetChanged();
                            }
                        });

            }
        }

        @Override
        @SuppressLint("DefaultLocale")
        public Filter getFilter() {
            // The filter is built once per adapter and reused for every keystroke.
            if (mFilter != null) {
                return mFilter;
            }

            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the drawn rows and redraws through the outer mAdapter field, not
                    // through this adapter instance directly.
                    mFilteredCampaigns = (ArrayList<SCampaign>) results.values;
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // Matching is case-insensitive and by substring. An empty search word restores
                    // a copy of mCampaigns, so the full list comes back when the text is cleared.
                    String searchWord = constraint.toString().toLowerCase(Locale.getDefault());
                    ArrayList<SCampaign> values = new ArrayList<SCampaign>();

                    try {
                        if (searchWord == null || searchWord.length() == 0) {
                            ArrayList<SCampaign> list = new ArrayList<SCampaign>(mCampaigns);
                            values = list;
                        } else {
                            // Works on a copy of mCampaigns, so the search never changes the list
                            // that later searches start from.
                            ArrayList<SCampaign> lstCampaigns = new ArrayList<SCampaign>(mCampaigns);

                            // search items that contains searchWord
                            ArrayList<SCampaign> lstMatchItems = new ArrayList<SCampaign>();

                            int count = lstCampaigns.size();
                            for (int i = 0; i < count; i++) {
                                SCampaign campaign = lstCampaigns.get(i);
                                // get retailer name
                                SMerchant merchant = getClientDataManager().getMerchantById(getActivity(),
                                        campaign.getMerchantId());

                                String campaignName = campaign.getName().toLowerCase(Locale.getDefault());
                                // match campaign name, then description, merchant name and category names
                                if (campaignName.contains(searchWord)) {
                                    lstMatchItems.add(campaign);
                                } else {
                                    String campaignDescription = campaign.getDescription() == null ? "" : campaign.getDescription().toLowerCase(
                                            Locale.getDefault());
                                    if (campaignDescription.contains(searchWord)) {
                                        lstMatchItems.add(campaign);
                                    } else {
                                        String merchantName = null;
                                        if (merchant != null && merchant.getName() != null) {
                                            merchantName = merchant.getName().toLowerCase();
                                            if (merchantName.contains(searchWord)) {
                                                lstMatchItems.add(campaign);
                                                // The continue skips the category lookups, so each
                                                // campaign is added at most once.
                                                continue;
                                            }
                                        }

                                        Integer[] lstCategoryIds = campaign.getCategoryIds();
                                        ArrayList<SCategory> lstCategories = new ArrayList<SCategory>();
                                        // Category ids that do not resolve are skipped, and the
                                        // campaign matches if any of the resolved category names
                                        // contains the search word.
                                        for (int index = 0; index < lstCategoryIds.length; index++) {
                                            SCategory category = getClientDataManager().getCategoryById(getActivity(),
                                                    lstCategoryIds[index]);
                                            if (category != null) {
                                                lstCategories.add(category);
                                            }
                                        }
                                        for (SCategory category : lstCategories) {
                                            String categoryName = category.getName().toLowerCase(Locale.getDefault());
                                            if (categoryName.contains(searchWord)) {
                                                lstMatchItems.add(campaign);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            values = lstMatchItems;
                        }
                    } catch (Exception e) {
                        // Any exception leaves values as the empty list created above, so the list
                        // then shows no rows.
                        Utils.printException(e, LOG);
                    }

                    FilterResults results = new FilterResults();
                    results.values = values;
                    return results;
                }
            };
            mFilter = filter;
            return filter;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Sends the screen name to tracking each time the fragment starts. Failures are only
            // logged.
            TrackingUtils.trackViewName(getActivity(), "Offers Listing");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

}
