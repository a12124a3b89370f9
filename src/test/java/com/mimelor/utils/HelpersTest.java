package com.mimelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mimelor.AppHarness;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.app.adapter.SpinnerDefaultTextAdapter;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The view and map helpers' rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void storeDirectoryIndexJumpsToTheFirstStoreOfEachLetter() throws Exception {
		MimelorHomeActivity home = AppHarness.launchToHome(null);
		home.onClickMenu(Constants.MenuType.STORE_DIRECTORY, null);
		AppHarness.idle(2000);

		IndexableListView list = (IndexableListView) home.findViewById(R.id.directoryListingListView);
		assertTrue(list.isFastScrollEnabled() && list.isFastScrollAlwaysVisible());
		Adapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		assertTrue(adapter.getCount() > 1);
		int letters = 0;
		for (int row = 0; row < adapter.getCount(); row++) {
			String letter = ((SOutlet) adapter.getItem(row)).getName().substring(0, 1).toUpperCase();
			int section = Arrays.asList(sections).indexOf(letter);
			if (section > 0 && firstRowStartingWith(adapter, letter) == row) {
				assertEquals(letter, row, indexer.getPositionForSection(section));
				letters++;
			}
		}
		assertTrue(letters > 1);
	}

	private static int firstRowStartingWith(Adapter adapter, String letter) {
		for (int row = 0; row < adapter.getCount(); row++) {
			if (((SOutlet) adapter.getItem(row)).getName().toUpperCase().startsWith(letter)) {
				return row;
			}
		}
		return -1;
	}

	@Test
	public void spinnerAdapterHidesItsPromptAndShowsTheHintInItsPlace() {
		FrameLayout parent = new FrameLayout(AppHarness.app());
		SpinnerDefaultTextAdapter adapter = new SpinnerDefaultTextAdapter(AppHarness.app(), R.layout.spinner_item,
				new String[] { "Yes", "No", "" }, "Own a card?");
		assertEquals(2, adapter.getCount());
		TextView prompt = (TextView) adapter.getView(adapter.getCount(), null, parent).findViewById(R.id.tvSpinnerItem);
		assertEquals("", prompt.getText().toString());
		assertEquals("Own a card?", prompt.getHint().toString());
		assertEquals("No", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.tvSpinnerItem)).getText().toString());

		SpinnerDefaultTextAdapter noHint = new SpinnerDefaultTextAdapter(AppHarness.app(), R.layout.spinner_item,
				Arrays.asList("Feedback", "Select one"));
		assertEquals(1, noHint.getCount());
		assertEquals("Select one", ((TextView) noHint.getView(1, null, parent).findViewById(R.id.tvSpinnerItem)).getText().toString());
	}

	@Test
	public void directionsComeFromTheBackendAsTheRoutesPointsInOrder() throws Exception {
		AppHarness.startServer();
		LatLng start = new LatLng(-6.22512, 106.60941);
		LatLng end = new LatLng(-6.22101, 106.61502);
		GMapV2Direction directions = new GMapV2Direction();
		ArrayList<LatLng> points = directions.getDirection(directions.getDocument(start, end, "walking"));
		assertTrue(points.size() > 2);
		assertEquals(start.latitude, points.get(0).latitude, 1e-5);
		assertEquals(start.longitude, points.get(0).longitude, 1e-5);
		assertEquals(end.latitude, points.get(points.size() - 1).latitude, 1e-5);
		assertEquals(end.longitude, points.get(points.size() - 1).longitude, 1e-5);
		assertTrue(directions.getDirection(null).isEmpty());
	}
}
