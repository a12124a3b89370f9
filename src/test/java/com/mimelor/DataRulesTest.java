/*
 * Syncs campaigns and events from the backend replacement through SClientManager. It compares the
 * objects built from the server's JSON with those read back from SQLite after the content
 * handler's cache is flushed; equal getContentValues shows that every column survives the round
 * trip. The second test runs a sync, has the server mark campaign 101 ENDED, syncs again, and
 * checks that the stored status changes and 101 leaves the active list while 102 stays.
 */
package com.mimelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonPrimitive;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.stubserver.BackendServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Synced content as the app stores it in SQLite and reads it back, column by column. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	@Test
	public void syncedCampaignsAndEventsReadBackFromTheirColumnsAsTheServerSentThem() throws Exception {
		// startServer resets the SClientManager singleton, so start(c) sets it up again for this
		// test's application.
		AppHarness.startServer();
		Context c = AppHarness.app();
		SClientManager manager = SClientManager.getInstance();
		manager.start(c);
		// The primary host is the backend replacement on the local port.
		assertEquals("http://127.0.0.1:18080/api", manager.getPrimaryHost(c));
		// the server answers only the appid and keys read from the resources
		assertTrue(manager.updateCampaignsSynchronusly(c));
		assertTrue(manager.updateEventCampaignsSynchronusly(c));

		// as parsed from the server's JSON (kept in the cache), then as read from the database
		SCampaign synced = manager.getCampaignById(c, 101);
		SEvent syncedEvent = manager.getEventCampaignById(c, 301);
		// Flushing drops the cached objects, so the next getters build new ones from the database
		// rows; assertNotSame proves it.
		manager.getContentHandler(c).flushCache();
		SCampaign stored = manager.getCampaignById(c, 101);
		SEvent storedEvent = manager.getEventCampaignById(c, 301);

		assertNotSame(synced, stored);
		assertEquals("20% off new arrivals", stored.getName());
		assertEquals(SCampaign.SubType.NON_TRANSACTIONAL, stored.getSubType());
		assertNotNull(stored.getStartTime());
		assertEquals(synced.getContentValues(), stored.getContentValues());
		assertNotSame(syncedEvent, storedEvent);
		assertEquals(syncedEvent.getContentValues(), storedEvent.getContentValues());
		// The type-filtered query finds reward campaign 201 among the active ones.
		assertTrue(ids(manager.getAllActiveCampaigns(c, SCampaign.Type.REWARD)).contains(201));
	}

	@Test
	public void incrementalSyncEndsTheCampaignsTheServerExpired() throws Exception {
		BackendServer server = AppHarness.startServer();
		Context c = AppHarness.app();
		SClientManager manager = SClientManager.getInstance();
		assertTrue(manager.updateCampaignsSynchronusly(c));
		// The first sync leaves a configuration entry under GetActiveCampaigns; the test requires
		// it before the second sync.
		assertNotNull(manager.getContentHandler(c).getConfigration("GetActiveCampaigns"));
		assertTrue(ids(manager.getAllActiveCampaigns(c)).contains(101));

		// Changes one field of record 101 on the server only; the second sync must carry the
		// change into the local store.
		server.changeRecord("campaigns", 101, "status", new JsonPrimitive("ENDED"));
		assertTrue(manager.updateCampaignsSynchronusly(c));
		assertEquals(SCampaign.CampaignStatus.ENDED, manager.getCampaignById(c, 101).getStatus());
		ArrayList<Integer> live = ids(manager.getAllActiveCampaigns(c));
		assertFalse(live.contains(101));
		// 102 still being active shows that only the campaign the server ended was dropped.
		assertTrue(live.contains(102));
	}

	/**
	 * Collects ids in the list's order; the callers only test membership.
	 */
	private static ArrayList<Integer> ids(ArrayList<SCampaign> campaigns) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (SCampaign campaign : campaigns) {
			ids.add(campaign.getId());
		}
		return ids;
	}
}
