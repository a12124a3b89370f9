/*
 * Drives the app's beacon handling from a real start. startProcess launches to the home screen,
 * runs the application's onCreate again and waits until SBeaconHandler holds a RegionBootstrap,
 * whose region list is read by reflection. The tests then call SBeaconHandler's altbeacon
 * callbacks directly, or fire alarms looked up through BackgroundJobsTest. They check
 * notifications, the server's tracked activities, and whether monitoring is on (a region list) or
 * off (null).
 */
package com.mimelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.mimelor.app.MimelorApplication;
import com.mimelor.receiver.BackgroundJobsTest;
import com.mimelor.stubserver.BackendServer;

import java.lang.reflect.Field;
import java.util.List;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Beacon indoor messages and the beacon scan-window alarms, from the process start. */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {

	/**
	 * Looks the field up on the class passed in, not on the object's runtime class, so callers
	 * must name the class that declares the field.
	 */
	private static Object field(Object o, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The regions SBeaconHandler monitors through altbeacon's RegionBootstrap, or null when it monitors none. */
	static List<Region> monitoredRegions() throws Exception {
		// A null mRegionBootstrap yields null rather than an empty list; the tests read null as
		// "monitoring is off".
		Object bootstrap = field(SBeaconHandler.getInstance(), SBeaconHandler.class, "mRegionBootstrap");
		return bootstrap == null ? null : (List<Region>) field(bootstrap, RegionBootstrap.class, "regions");
	}

	/** The process starts (the application is created) with the backend up. */
	static void startProcess() throws Exception {
		// A null intent starts the splash screen as a plain launch.
		AppHarness.launchToHome(null);
		((MimelorApplication) AppHarness.app()).onCreate();
		// A BooleanSupplier cannot throw checked exceptions, so reflection failures are rethrown
		// unchecked and fail the await.
		AppHarness.await(() -> {
			try {
				return monitoredRegions() != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * The flag picks one direction per call. Each call sends the enter or exit callback, then the
	 * matching INSIDE or OUTSIDE state for the same region.
	 */
	private static void enterAndLeave(Region region, boolean enter) {
		if (enter) {
			SBeaconHandler.getInstance().didEnterRegion(region);
		} else {
			SBeaconHandler.getInstance().didExitRegion(region);
		}
		SBeaconHandler.getInstance().didDetermineStateForRegion(enter ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
	}

	@Test
	public void enteringABeaconRegionShowsItsIndoorMessageToSignedInUsersAndTracksIt() throws Exception {
		startProcess();
		// The first monitored region comes from the server's seed content.
		Region mall = monitoredRegions().get(0);
		assertEquals("harbourfront", mall.getUniqueId());
		enterAndLeave(mall, true);
		// A fixed wait, not an await, because the check is that no notification appears.
		AppHarness.idle(1500);
		assertTrue("the server's system capping wants a signed-in user", BackgroundJobsTest.notifications().isEmpty());

		// Leaving first makes the next entry a fresh enter, now with a signed-in user.
		enterAndLeave(mall, false);
		BackgroundJobsTest.signUp();
		assertEquals("Ann Lee", SMessageFormatter.formatMessage("***given_name*** ***family_name***",
				SMessageFormatter.getUserInfoReplacements(AppHarness.app())));
		enterAndLeave(mall, true);
		BackgroundJobsTest.waitForNotification("Welcome to Harbourfront Mall!");
		AppHarness.await(() -> BackendServer.current().trackedActivities().toString().contains("INDOOR_ALERT_SENT"));
	}

	@Test
	public void scanWindowAlarmsSwitchBeaconMonitoring() throws Exception {
		startProcess();
		((MimelorApplication) AppHarness.app()).onCreate(); // a later start: the cached configuration schedules the alarms
		// The end alarm turns monitoring off, so the region list reads null; the start alarm turns
		// it back on.
		BackgroundJobsTest.alarmOf("ALARM_TYPE_BLE_SERVICE_END_HOUR").operation.send();
		AppHarness.idle(200);
		assertNull(monitoredRegions());
		BackgroundJobsTest.alarmOf("ALARM_TYPE_BLE_SERVICE_START_HOUR").operation.send();
		AppHarness.await(() -> {
			try {
				return monitoredRegions() != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertNotNull(BackgroundJobsTest.alarmOf("ALARM_TYPE_BLE_SERVICE_REPEATING"));
	}
}
