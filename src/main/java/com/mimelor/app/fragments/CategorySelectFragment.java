/*
 * Shows a single-choice list of categories and hands the chosen category id back to the calling
 * activity. onActivityCreated runs init, which reads ids and flags from the hosting activity's
 * intent extras and then calls reloadAdapter. reloadAdapter collects category ids either from
 * campaigns (optionally limited to one merchant and to campaign or reward types) or, when opened
 * from the store page, from all outlets; it drops duplicates, sorts by lowercase name and lists
 * them after an all-categories row. onItemClick relies on the same mCategories list, with every
 * row position offset by one because of that leading row.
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
import com.mimelor.app.MimelorActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategorySelectFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static int CATEGORY_SELECT_REQUEST_CODE = 1113;

	private FilterItemAdapter mAdapter;
	private ListView mListView;
	/**
	 * Categories in display order; list row n shows element n-1, because row 0 is the
	 * all-categories entry.
	 */
	private ArrayList<SCategory> mCategories;
	private Integer locationId;
	private Integer merchantId;
	private boolean isActiveCategories;
	/**
	 * Static, so it is shared by every instance; setOpenFirstTime sets it and any item click
	 * clears it.
	 */
	private static boolean isOpenForTheFirstTime = false;
	/**
	 * Id of the category to highlight when the list opens; it stays 0 when the intent carries no
	 * CATEGORY_ID.
	 */
	private Integer selectedCategoryId;
	private Logger LOG = LoggerFactory.getLogger(getClass());

	private boolean isCallFromOfferList = false;
	private boolean isCallFromRewardsList = false;
	private boolean isCallFromStoresPage = false;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.info("onCreateView");
		// Inflated without a parent, which is why the InflateParams lint warning is suppressed.
		View view = inflater.inflate(R.layout.location_select_fragment, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.info("onActivityCreated");
		try {
			// Failures are logged and not rethrown, so a failed load leaves the list empty instead
			// of crashing the activity.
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

	private void init() throws Exception {
		LOG.info("init");
		try {
			// The bundle is used only to test whether a key is present; the values themselves come
			// from the intent's typed getters.
			Bundle bundle = getActivity().getIntent().getExtras();
			if (bundle != null && bundle.containsKey("INTENT_PARAM_SHOW_TITLE")) {
				MimelorActivity activity = (MimelorActivity) getActivity();
			}

			isActiveCategories = false;
			if (bundle != null && bundle.containsKey("INTENT_PARAM_ACTIVE_CATEGORIES")) {
				isActiveCategories = getActivity().getIntent().getBooleanExtra("INTENT_PARAM_ACTIVE_CATEGORIES", true);
			}
			// A merchant id of 0 means every merchant; reloadAdapter runs the merchant-specific
			// campaign query only for a nonzero id.
			merchantId = 0;
			if (bundle != null && bundle.containsKey("MERCHANT_ID")) {
				merchantId = getActivity().getIntent().getIntExtra("MERCHANT_ID", 0);
			}
			selectedCategoryId = 0;
			if (bundle != null && bundle.containsKey("CATEGORY_ID")) {
				selectedCategoryId = getActivity().getIntent().getIntExtra("CATEGORY_ID", 0);
			}

			isCallFromOfferList = false;
			if (bundle != null && bundle.containsKey("OffersListingFragment:CallCategorySelect")) {
				isCallFromOfferList = getActivity().getIntent().getBooleanExtra("OffersListingFragment:CallCategorySelect", false);
			}
			isCallFromRewardsList = false;
			if (bundle != null && bundle.containsKey("RewardsListingFragment:CallCategorySelect")) {
				isCallFromRewardsList = getActivity().getIntent().getBooleanExtra("RewardsListingFragment:CallCategorySelect", false);
			}
			isCallFromStoresPage = false;
			if (bundle != null && bundle.containsKey("StoreDirectoryFragment:ShowCategories")) {
				isCallFromStoresPage = getActivity().getIntent().getBooleanExtra("StoreDirectoryFragment:ShowCategories", false);
			}

			// Needs the fragment view to exist, which holds by the time onActivityCreated runs.
			mListView = (ListView) getView().findViewById(R.id.locationsListView);
			reloadAdapter();
		} catch (Exception err) {
			LOG.error(err.getMessage());
			throw new Exception(err);
		}
	}

	/**
	 * Creates the list lazily and skips null or already-present categories, so a category linked
	 * to several campaigns or outlets appears once; contains depends on SCategory's equals.
	 */
	private void addNewCategorytoList(SCategory newCategory) {
		if (mCategories == null) {
			mCategories = new ArrayList<SCategory>();
		}
		if (!mCategories.contains(newCategory) && newCategory != null) {
			mCategories.add(newCategory);
		}
	}

	public static void setOpenFirstTime() {
		isOpenForTheFirstTime = true;
	}

	/**
	 * Rebuilds mCategories, the row strings and a new adapter from the current flags, then
	 * restores the highlighted row.
	 */
	private void reloadAdapter() throws Exception {
		LOG.info("reload Adapter");
		this.mAdapter = null;
		try {
			if (mListView != null) {
				ArrayList<String> objects = new ArrayList<String>();

				List<SCampaign> lstCampaigns = null;

				if (!isCallFromStoresPage) {
					if (this.merchantId != null) {
						if (merchantId != 0) {
							lstCampaigns = SClientManager.getInstance().getCampaignsBy(getActivity(), merchantId);
						} else {
							lstCampaigns = SClientManager.getInstance().getCampaignsBy(getActivity(), null, null, null, null);
						}

						if (lstCampaigns != null && lstCampaigns.size() > 0) {
							// Removing by index shifts the later elements left, so i is stepped
							// back to recheck the same slot; with types [REWARD, CAMPAIGN] in
							// offer mode, i=0 removes REWARD, i returns to 0 and CAMPAIGN is then
							// checked.
							for (int i = 0; i < lstCampaigns.size(); i++) {
								SCampaign camp = lstCampaigns.get(i);
								// When neither the offer flag nor the rewards flag is set,
								// campaigns of every type are kept.
								if (isCallFromOfferList) {
									if (camp.getType() != SCampaign.Type.CAMPAIGN) {
										lstCampaigns.remove(camp);
										i--;
									}
								} else if (isCallFromRewardsList) {
									if (camp.getType() != SCampaign.Type.REWARD) {
										lstCampaigns.remove(camp);
										i--;
									}
								}
							}
						}
					}

					mCategories = new ArrayList<SCategory>();
					for (SCampaign campaign : lstCampaigns) {
						Integer[] arrCategoryIds = campaign.getCategoryIds();
						if (arrCategoryIds != null && arrCategoryIds.length > 0) {
							for (int j = 0; j < arrCategoryIds.length; j++) {
								SCategory category = SClientManager.getInstance().getCategoryById(getActivity(), arrCategoryIds[j]);
								if (category != null) {
									addNewCategorytoList(category);
								}
							}
						}
					}
				} else {
					// Any earlier list is cleared and set to null; addNewCategorytoList recreates
					// it on the first category, and if no outlet yields one the list stays null
					// and the adapter step below is skipped.
					if (mCategories == null) {
						mCategories = new ArrayList<SCategory>();
					} else {
						mCategories.clear();
						mCategories = null;
					}
					List<SOutlet> lstOutlets = SClientManager.getInstance().getAllOutlets(getActivity());

					for (SOutlet outlet : lstOutlets) {
						Integer[] arrCategoryIds = outlet.getCategoryIds();
						if (arrCategoryIds != null) {
							for (int j = 0; j < arrCategoryIds.length; j++) {
								SCategory category = SClientManager.getInstance().getCategoryById(getActivity(), arrCategoryIds[j]);
								addNewCategorytoList(category);
							}
						}
					}
				}

				if (mCategories != null) {
					// Sorts case-insensitively by lowercasing both names; if reading a name
					// throws, the pair compares as equal and the error is only logged.
					Collections.sort(mCategories, new Comparator<SCategory>() {
						@Override
						public int compare(SCategory lhs, SCategory rhs) {
							int compareValue = 0;
							try {
								String leftName = lhs.getName().toLowerCase();
								String rightName = rhs.getName().toLowerCase();
								compareValue = leftName.compareTo(rightName);
							} catch (Exception e) {
								Utils.printException(e, LOG);
							}
							return compareValue;
						}
					});

					// A match at list index i becomes row i+1; for sorted [Fashion, Food] with
					// selectedCategoryId equal to Food's id, the result is row 2, and with no
					// match it falls back to row 0.
					int selectedIndex = -1;
					objects.add(getString(R.string.FILTERS_ALL_CATEGORIES));
					for (int i = 0; i < mCategories.size(); i++) {
						SCategory category = mCategories.get(i);
						if (category != null) {
							objects.add(category.getName());
							if (category.getId() == selectedCategoryId) {
								selectedIndex = i + 1;
							}
						}
					}

					if (selectedIndex == -1) {
						selectedIndex = 0;
					}

					mAdapter = new FilterItemAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, objects);
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(this);
					// Set after the adapter is attached; setSelectedIndex also calls
					// notifyDataSetChanged.
					mAdapter.setSelectedIndex(selectedIndex);

				}
			} else {
				LOG.warn("listView was null");
			}
		} catch (Exception err) {
			LOG.error(err.getMessage());
			throw new Exception(err);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAdapter.setSelectedIndex(position);

		LOG.debug("onItemClick with positon: " + position);

		this.isOpenForTheFirstTime = false;
		int cId = 0;
		// Without the close-after-result extra, a tap only moves the highlight and the activity
		// stays open.
		if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
			// Row 0, the all-categories entry, keeps cId at 0; any other row p maps to
			// mCategories.get(p - 1).
			if (position != 0 && position <= mCategories.size() && position >= 0) {
				SCategory l = mCategories.get(position - 1);
				cId = l.getId();
			}
			// The activity's own intent is reused as the result, so the new CATEGORY_ID extra
			// replaces the one it was started with.
			Intent i = getActivity().getIntent();
			i.putExtra("CATEGORY_ID", cId);
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
			return;

		}

	}

	/**
	 * String adapter that also stores the selected row; setSelectedIndex triggers a redraw through
	 * notifyDataSetChanged.
	 */
	class FilterItemAdapter extends ArrayAdapter<String> {

		private Logger LOG = LoggerFactory.getLogger(getClass());

		private int selectedIndex = -1;

		public FilterItemAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public void setSelectedIndex(int index) {
			LOG.debug("setSelectedIndex with index: " + index);
			this.selectedIndex = index;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			return view;
		}

	}

}
