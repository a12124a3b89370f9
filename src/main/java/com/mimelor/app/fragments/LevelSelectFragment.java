/*
 * Lists floor levels so the user can pick one, and hands the pick back to the calling activity as
 * a result. init parses the configured FLOOR_LEVELS value as a JSON string array, puts an "all
 * levels" entry first and fills the list through FilterItemAdapter. Tapping an entry puts its text
 * under the "LEVEL" extra of the activity's own intent, sets RESULT_OK and finishes the activity.
 * Errors during setup are only logged, which leaves the list without entries.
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

import com.google.gson.Gson;
import com.mimelor.app.Constants;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LevelSelectFragment extends Fragment {

	private ListView mListView;
	private FilterItemAdapter mAdapter;
 
	/**
	 * Public request code for starting this picker for a result; this class never reads it.
	 */
	public static int LEVEL_SELECT_REQUEST_CODE = 1313;
	private Logger LOG = LoggerFactory.getLogger(getClass());

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// Inflated with a null parent, so the root's XML layout params are not applied; the lint
		// warning for this is suppressed above.
		return inflater.inflate(R.layout.location_select_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.info("onActivityCreated");
		// Any exception from init is logged and swallowed, so a bad FLOOR_LEVELS value leaves the
		// screen empty instead of crashing; init runs before the super call.
		try{
			init();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		super.onActivityCreated(savedInstanceState);
	}

	private void init() throws Exception {
		// get list view
		mListView = (ListView) getView().findViewById(R.id.locationsListView);

		final ArrayList<String> objects = new ArrayList<String>();
		Gson gson = new Gson();
		// The config value must be a JSON array of strings: ["G","1","2"] yields entries
		// [all-levels label, "G", "1", "2"].
		String[] arrLevelsList = gson.fromJson(Constants.Defaults.FLOOR_LEVELS.getValue(getActivity()), String[].class);
		int size = arrLevelsList.length;
		objects.add(getActivity().getResources().getString(R.string.FILTERS_ALL_LEVEL));
		for (int i = 0; i < size; i++) {
			objects.add(arrLevelsList[i]);
		}

		mAdapter = new FilterItemAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, objects);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes objects directly, so row 0 returns the all-levels label text
				// itself, not a special value.
				String level = objects.get(position);
				// The launching intent is reused as the result, so its existing extras go back to
				// the caller along with "LEVEL".
				Intent i = getActivity().getIntent();
				i.putExtra("LEVEL", level);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
		});

	}

	/**
	 * ArrayAdapter that binds each level string to the text view in the cell layout.
	 */
	class FilterItemAdapter extends ArrayAdapter<String> {

		private Logger LOG = LoggerFactory.getLogger(getClass());
		/**
		 * -1 means no row is selected.
		 */
		private int selectedIndex = -1;

		public FilterItemAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public void setSelectedIndex(int index) {
			LOG.debug("setSelectedIndex with index: " + index);

			this.selectedIndex = index;
			// Redraws the rows after the selection changes.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retValue = super.getView(position, convertView, parent);
			return retValue;
		}

	}
}
