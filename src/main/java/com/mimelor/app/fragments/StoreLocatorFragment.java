/*
 * Lets the user pick a current store and a destination store from two spinners that share one list
 * of outlet names, then opens StoreFinderFragment with both outlet ids. initAdapter loads outlets
 * from SClientManager, drops those without a name or map id, sorts them by name and puts a
 * placeholder at spinner position 0. Spinner position p therefore maps to lstOutlets index p - 1.
 * When the arguments carry a map id under "StoreFinderFragment:OutletToGoId", the list is narrowed
 * to that outlet's location and the outlet is preselected as the destination. onChangeLocation
 * tints the directions button with the mall colour.
 */
package com.mimelor.app.fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreLocatorFragment extends MimelorFragment implements View.OnClickListener {

	private Logger LOG = LoggerFactory.getLogger(getClass());
	private SpinnerAdapter mOutletsNameAdapter;
	/**
	 * Bundle key for the "currentId,destinationId" string passed to StoreFinderFragment.
	 */
	public static final String OUTLET_ID_PARAMS = "outlet_go_to_id";
	/**
	 * Static, so the value is shared by all instances; set to the app name when the map link is
	 * tapped.
	 */
	public static String name = "";
	private Spinner spnStoreToGo, spnStoreNow;
	private List<SOutlet> lstOutlets;
	private Button btnGetDirections;
	private SOutlet mOutletToGo;
	private SOutlet mOutletNow;
	/**
	 * -1 means no destination was requested through the arguments.
	 */
	private long mOutletToGoMapId = -1;

	private SLocation mLocation;
	private TextView tvViewOurMap;

	public StoreLocatorFragment() {
		super(R.layout.store_locator);
	}

	@Override
	protected void onChangeLocation() {

		Utils.USE_DEFAULT_MALL_COLOR = false;

		// The button may not be assigned yet when this hook runs, so it is looked up from the view
		// here.
		if (btnGetDirections == null) {
			btnGetDirections = (Button) getView().findViewById(R.id.btnLocatorGetDirections);
		}

		// Requires the button background to be a GradientDrawable; any other drawable type throws
		// ClassCastException here.
		GradientDrawable buttonBackground = (GradientDrawable) btnGetDirections.getBackground();

		buttonBackground.setColor(Utils.getMallColor());

		super.onChangeLocation();

	}

	/**
	 * Fallback label; initializeView replaces it with the localized string before initAdapter
	 * runs.
	 */
	private String SELECT_A_STORE_TEXT = "Select a store";

	private void initAdapter() {

		// May be null; the first pass below then fills it from the matching outlet's location.
		mLocation = LocationSelectFragment.getCurrentLocation(getActivity());

		lstOutlets = SClientManager.getInstance().getAllOutlets(getActivity());
		LOG.debug("all malls outlets size: " + lstOutlets.size());

		int index;

		// First pass: find the outlet with the requested map id and switch to the outlets of its
		// location.
		if (mOutletToGoMapId != -1) {

			for (index = 0; index < lstOutlets.size(); index++) {

				SOutlet outlet = lstOutlets.get(index);

				LOG.debug("index: " + index + ", outlet name: " + outlet.getName() + ", mapId: " + outlet.getMapId());

				if (outlet.getName() != null && outlet.getName().length() > 0 && outlet != null && outlet.getMapId() != null && outlet.getMapId() != 0 && outlet.getMapId() == mOutletToGoMapId) {

					if (mLocation == null) {

						mLocation = SClientManager.getInstance().getLocationById(getActivity(), outlet.getLocationId());

					}
					// Restrict the list to the outlets of the target outlet's location
					lstOutlets = getClientDataManager().getOutletsBy(getActivity(), outlet.getLocationId(), null);

					break;
				}

			}

		}

		// Removes outlets with no name or map id. The index is decremented after a removal because
		// the next element shifts into this slot; removing at 2 moves old 3 to 2, and the loop
		// checks 2 again.
		for (index = 0; index < lstOutlets.size(); index++) {

			SOutlet outlet = lstOutlets.get(index);

			if (outlet == null || outlet.getName() == null || outlet.getName().length() <= 0 || outlet.getMapId() == null || outlet.getMapId() == 0) {
				lstOutlets.remove(outlet);
				index--;
			}

		}

		// Only named outlets are left to sort. Case-insensitive order first. Ties are broken
		// case-sensitively so the order is stable, e.g. "ABC" sorts before "abc".
		Collections.sort(lstOutlets, new Comparator<SOutlet>() {
			@Override
			public int compare(SOutlet lhs, SOutlet rhs) {

				final String lhsName = lhs.getName();
				final String rhsName = rhs.getName();

				int result = String.CASE_INSENSITIVE_ORDER.compare(lhsName, rhsName);
				if (result == 0) {
					result = lhsName.compareTo(rhsName);
				}

				return result;
			}
		});

		// One extra slot for the placeholder: 3 outlets give an array of 4, with names at 1 to 3.
		String[] arrOutletsName = new String[lstOutlets.size() + 1];
		arrOutletsName[0] = SELECT_A_STORE_TEXT;

		for (index = 0; index < lstOutlets.size(); index++) {

			SOutlet outlet = lstOutlets.get(index);

			arrOutletsName[index + 1] = outlet.getName();

		}

		// This subclass overrides SpinnerAdapter.getView to make the closed spinner row
		// transparent over the custom row.
		mOutletsNameAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, arrOutletsName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);

				view.setBackgroundColor(getResources().getColor(R.color.transparent));

				return view;

			}

		};

		spnStoreToGo.setAdapter(mOutletsNameAdapter);
		spnStoreToGo.setSelection(0);

		// Both spinners share one adapter, so a given position means the same outlet in either.
		spnStoreNow.setAdapter(mOutletsNameAdapter);
		spnStoreToGo.setSelection(0);

		// Searches the filtered, sorted list, so index + 1 is the matching spinner position; e.g.
		// a match at index 4 selects row 5.
		if (mOutletToGoMapId != -1) {

			for (index = 0; index < lstOutlets.size(); index++) {

				SOutlet outlet = lstOutlets.get(index);

				LOG.debug("index: " + index + ", outlet name: " + outlet.getName() + ", mapId: " + outlet.getMapId());

				if (outlet.getName() != null && outlet.getName().length() > 0 && outlet != null && outlet.getMapId() != null && outlet.getMapId() != 0 && outlet.getMapId() == mOutletToGoMapId) {
					mOutletToGo = outlet;
					spnStoreToGo.setSelection(index + 1);
					break;
				}

			}

		}
	}

	@Override
	protected void initializeView() {

		// Must run before initAdapter, which writes this text into position 0.
		SELECT_A_STORE_TEXT = getActivity().getResources().getString(R.string.STORE_LOCATORS_SELECT_A_STORE);

		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		setTitle(getActivity().getResources().getString(R.string.STORE_LOCATOR_TITLE));

		spnStoreToGo = (Spinner) getView().findViewById(R.id.spnLocatorToGo);
		spnStoreNow = (Spinner) getView().findViewById(R.id.spnLocatorNow);
		btnGetDirections = (Button) getView().findViewById(R.id.btnLocatorGetDirections);

		tvViewOurMap = (TextView) getView().findViewById(R.id.tvStoreLocatorViewMap);
		tvViewOurMap.setOnClickListener(this);
		setUnderLineTextView(tvViewOurMap);

		spnStoreToGo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the placeholder and clears the destination.
				if (position == 0) {
					mOutletToGo = null;
					return;
				}

				// Guards against positions past the list; position p maps to lstOutlets.get(p -
				// 1).
				if (position > 0 && position <= lstOutlets.size()) {
					mOutletToGo = lstOutlets.get(position - 1);
					LOG.debug("mOutletToGo : " + mOutletToGo + ", id: " + mOutletToGo.getId());
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spnStoreNow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (position == 0) {
					mOutletNow = null;

					return;
				}

				if (position > 0 && position <= lstOutlets.size()) {
					mOutletNow = lstOutlets.get(position - 1);
					LOG.debug("mOutletNow: " + mOutletNow + ", id: " + mOutletNow.getId());

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		btnGetDirections.setOnClickListener(this);

		// getArguments() must be non-null here; this fragment expects to be created with an
		// arguments Bundle.
		if (getArguments().containsKey("StoreFinderFragment:OutletToGoId")) {

			mOutletToGoMapId = getArguments().getLong("StoreFinderFragment:OutletToGoId");
		}

		initAdapter();
	}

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

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		Bundle params = new Bundle();

		switch (viewId) {
		case R.id.btnLocatorGetDirections: {

			// Both a current store and a destination must be chosen; otherwise an alert is shown
			// and nothing opens.
			if (mOutletToGo == null || mOutletNow == null) {
				Utils.showAlertDialog(true, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()), Constants.Defaults.MSG_SELECT_A_FIELD_NAME.getValue(getActivity()), null);
			} else {
				// E.g. current outlet id 12 and destination id 7 give "12,7".
				String outletid = mOutletNow.getId() + "," + mOutletToGo.getId();

				params.putString(OUTLET_ID_PARAMS, outletid);
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreFinderFragment.class, params);
			}

		}
			break;
		case R.id.tvStoreLocatorViewMap: {

			name = getActivity().getResources().getString(R.string.app_name);

			getArguments().getInt("OUTLET_ID");
			SOutlet outlet = null;
			// Opens StoreFinderFragment with the first outlet's id under "OUTLET_ID", or with an
			// empty Bundle when no outlets exist.
			List<SOutlet> lstOuts = SClientManager.getInstance().getAllOutlets(getActivity());

			if (lstOuts.size() > 0) {
				outlet = lstOuts.get(0);
			}
			if (outlet != null) {
				params = new Bundle();
				params.putInt("OUTLET_ID", outlet.getId());
			}
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreFinderFragment.class, params);
		}
			break;
		default:
			break;
		}

	}

	/**
	 * getCustomView inflates a fresh row on every call; the closed view gets a white background
	 * and hides the divider, while dropdown rows keep it.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {

		private String[] arrOutlets;
		private Context mContext;

		public SpinnerAdapter(Context context, int layoutId, String[] arrOutlets) {
			super(context, layoutId, arrOutlets);
			mContext = context;
			this.arrOutlets = arrOutlets;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, true);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent, false);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent, boolean isGetView) {

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout llContainers = (LinearLayout) inflater.inflate(R.layout.spinner_item, parent, false);

			TextView tvOutletName = (TextView) llContainers.findViewById(R.id.tvSpinnerItem);

			tvOutletName.setText(arrOutlets[position]);

			if (isGetView) {
				llContainers.setBackgroundResource(R.color.white);

				FrameLayout flDivider = (FrameLayout) llContainers.findViewById(R.id.flSpinnerDivider);
				flDivider.setVisibility(View.GONE);
			}

			return llContainers;
		}

	}

	/**
	 * Wraps the view's current text in a span that underlines it from start to end.
	 */
	private void setUnderLineTextView(TextView txtTextView) {
		SpannableString content = new SpannableString(txtTextView.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txtTextView.setText(content);
	}

}
