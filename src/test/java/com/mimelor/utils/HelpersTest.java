/*
 * Opens the store directory from the home screen and checks its always-visible fast-scroll index.
 * Each section letter after the first must map to the row where store names with that letter first
 * appear, and at least two letters must be checked.
 */
package com.mimelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.SectionIndexer;

import com.mimelor.AppHarness;
import com.mimelor.app.Constants;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The view helpers' rules that the screens rest on. */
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
		// A list with headers or footers wraps its adapter, so the rows and the indexer are read
		// from the inner adapter and positions leave out those extra rows.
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
			// Section 0 and letters that are not among the sections (index -1) are skipped, and
			// each letter is checked only at its first row: for the names Apple, Bata and Baker, B
			// is checked at row 1 only.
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
}
