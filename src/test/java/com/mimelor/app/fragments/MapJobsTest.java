/*
 * Tests the Getting here map screen as a user taps it: mall markers, the "Your are here" marker,
 * each mall's dialog, and directions from a GPS fix or from a typed address. Before each test the
 * app is launched to the home screen, leftover started screens are dropped, GPS is enabled, and
 * the location service binder is swapped for a proxy whose forward geocoder knows one address. The
 * @After method puts the saved binder back so later tests get the device's own location service.
 * Directions run as a round trip: a mall's dialog starts the SelectDestination screen, which
 * finishes with a result that the test hands back to the home screen, after which the map's route
 * polyline is checked.
 */
package com.mimelor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.os.ServiceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.mimelor.AppHarness;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorHomeActivity;
import com.mimelor.supermalkarawaci.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowServiceManager;

/** Getting here: the mall map, "You are here" and directions, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	MimelorHomeActivity home;
	ShadowLocationManager gps;

	@Before
	public void start() throws Exception {
		home = AppHarness.launchToHome(null);
		// Each call removes one started intent from the application's queue, so the loop ends once
		// the queue is empty and later reads start fresh.
		while (shadowOf(AppHarness.app()).getNextStartedActivity() != null) {
			// what the first start opened over the home screen (language choice) is left aside
		}
		gps = shadowOf((LocationManager) AppHarness.app().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The location service as it is before the swap, kept so the proxy can forward to it and
		// @After can restore it.
		device = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
		// the device's geocoder (part of its location service) knows one place; its other calls go on as before
		Address station = new Address(Locale.getDefault());
		station.setLatitude(-6.25);
		station.setLongitude(106.62);
		// Registering the proxy under the location service name means the app's geocoder calls
		// reach it in place of the device's service.
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, (ILocationManager) Proxy.newProxyInstance(
				ILocationManager.class.getClassLoader(), new Class<?>[] { ILocationManager.class }, (p, m, args) -> {
					// Every call except forwardGeocode goes on to the saved service unchanged.
					if (!m.getName().equals("forwardGeocode")) {
						return m.invoke(device, args);
					}
					// Only the exact name "Central Station" is known; any other name, such as
					// "Nowhere Street", gets an empty result list.
					boolean known = ((ForwardGeocodeRequest) args[0]).getLocationName().equals("Central Station");
					((IGeocodeCallback) args[1]).onResults(known ? Collections.singletonList(station) : Collections.emptyList());
					// The geocode answer goes through the callback, so the call itself returns
					// nothing.
					return null;
				}));
	}

	ILocationManager device;

	@After
	public void restoreLocationService() {
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, device);
	}

	void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The shadow hands this fix to the app's GPS listeners.
		gps.simulateLocation(l);
	}

	/** Opens Getting here from the left menu. */
	ViewOnMapFragment gettingHere() throws Exception {
		ListView lv = (ListView) home.findViewById(R.id.leftMenuListView);
		// Row 4 of the left menu is taken to be Getting here.
		lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, 4);
		AppHarness.idle(2000);
		// The map is found among the home screen's fragments; if none is a ViewOnMapFragment,
		// get() throws and the test fails.
		return (ViewOnMapFragment) home.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof ViewOnMapFragment).findFirst().get();
	}

	static View marker(ViewOnMapFragment map, String title) {
		ArrayList<View> found = new ArrayList<View>();
		// Markers are matched by content description, so the title must equal a marker's
		// description, as "Harbourfront Mall" does.
		map.getView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Taps a mall's marker, then its info window, which brings up the mall's dialog. */
	static void infoWindow(ViewOnMapFragment map, String mall) throws Exception {
		View pin = marker(map, mall);
		pin.performClick();
		ViewGroup surface = (ViewGroup) pin.getParent();
		// The last child of the marker's parent is taken to be the info window, and a tap on it
		// brings up the mall's dialog.
		surface.getChildAt(surface.getChildCount() - 1).performClick();
		AppHarness.idle(300);
	}

	/** Taps a mall's marker, its info window, then "Get direction"; returns the opened SelectDestination screen. */
	MimelorFragmentActivity getDirection(ViewOnMapFragment map) throws Exception {
		return getDirection(map, "Harbourfront Mall");
	}

	MimelorFragmentActivity getDirection(ViewOnMapFragment map, String mall) throws Exception {
		infoWindow(map, mall);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOption1).performClick();
		// Kept in a field so the test can later send the screen's result back to the home screen
		// with the same request intent.
		asked = AppHarness.nextStartedActivity(3000);
		assertEquals(SelectDestinationFragment.class.getName(), asked.getStringExtra("fclass"));
		return AppHarness.open(MimelorFragmentActivity.class, asked);
	}

	/**
	 * Set by getDirection and read when a test passes the SelectDestination result back to the
	 * home screen.
	 */
	Intent asked;

	@Test
	public void mapShowsMallsAndYouAreHereAndDrawsTheRoute() throws Exception {
		// The fix is set before the map opens, so the "Your are here" marker can be placed at
		// once.
		fix(-6.21, 106.66);
		ViewOnMapFragment map = gettingHere();
		assertTrue(marker(map, "Harbourfront Mall") != null && marker(map, "Lakeside Plaza") != null);
		assertTrue(marker(map, "Your are here") != null);
		infoWindow(map, "Lakeside Plaza");
		// The dialog's second option opens the mall's Concierge screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOption2).performClick(); // Concierge
		MimelorFragmentActivity concierge = AppHarness.open(MimelorFragmentActivity.class, AppHarness.nextStartedActivity(3000));
		ArrayList<View> lakeside = new ArrayList<View>();
		AppHarness.await(() -> {
			// The views found are added to the same list on each attempt, so the wait ends once
			// any match has been found.
			concierge.getWindow().getDecorView().findViewsWithText(lakeside, "A lakeside shopping plaza", View.FIND_VIEWS_WITH_TEXT);
			return !lakeside.isEmpty();
		});
		MimelorFragmentActivity select = getDirection(map);
		// With a fix at hand, the first option accepts the current position as the start and
		// finishes the screen.
		select.findViewById(R.id.btnDialogOption1).performClick();
		AppHarness.idle(300);
		assertTrue(select.isFinishing());
		shadowOf(home).receiveResult(asked, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		AppHarness.idle(3000);
		assertTrue(map.mPolyline != null && map.mPolyline.getPoints().size() > 1);
		// The route starts at the fix: its first point has latitude -6.21, within 0.001.
		assertEquals(-6.21, map.mPolyline.getPoints().get(0).latitude, 0.001);
	}

	@Test
	public void directionsAskForAFixOrAnAddress() throws Exception {
		ViewOnMapFragment map = gettingHere();
		MimelorFragmentActivity select = getDirection(map);
		// GPS is enabled but no fix was ever simulated, so the screen asks for GPS through the
		// enable_gps alert.
		select.findViewById(R.id.btnDialogOption1).performClick();
		AppHarness.idle(300);
		assertEquals(select.getString(R.string.enable_gps), AppHarness.alert());
		select.finish();
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		select = getDirection(map);
		// The provider is also turned off through the new screen's own LocationManager before the
		// tap.
		shadowOf((LocationManager) select.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		select.findViewById(R.id.btnDialogOption1).performClick();
		AppHarness.idle(300);
		// With no GPS and an empty start field, the screen asks for an address.
		assertEquals(select.getString(R.string.valid_address), AppHarness.alert());
		// an address the geocoder does not know
		((EditText) select.findViewById(R.id.startPointEditText)).setText("Nowhere Street");
		select.findViewById(R.id.btnDialogOption1).performClick();
		AppHarness.idle(1500);
		// The geocoder proxy returns no match for this name, which leads to the
		// valid_address_locate alert.
		assertEquals(select.getString(R.string.valid_address_locate), AppHarness.alert());
	}

	@Test
	public void typedStartAddressIsGeocodedAndRouted() throws Exception {
		ViewOnMapFragment map = gettingHere();
		MimelorFragmentActivity select = getDirection(map, "Lakeside Plaza");
		// The dialog for Lakeside Plaza passes location id 2 as the destination and fills in the
		// destination field.
		assertEquals(2, asked.getIntExtra(SelectDestinationFragment.LOCATION_DESTINATION, 0));
		assertEquals("Lakeside Plaza", ((EditText) select.findViewById(R.id.destinationEditText)).getText().toString());
		((EditText) select.findViewById(R.id.startPointEditText)).setText("Central Station");
		select.findViewById(R.id.btnDialogOption1).performClick();
		AppHarness.idle(3000);
		assertTrue(select.isFinishing());
		shadowOf(home).receiveResult(asked, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		AppHarness.idle(3000);
		assertTrue(map.mPolyline != null && map.mPolyline.getPoints().size() > 1);
		// The route starts at the geocoded station (latitude -6.25) and ends at latitude -6.215,
		// each within 0.001.
		assertEquals(-6.25, map.mPolyline.getPoints().get(0).latitude, 0.001);
		assertEquals(-6.215, map.mPolyline.getPoints().get(map.mPolyline.getPoints().size() - 1).latitude, 0.001);
	}
}
