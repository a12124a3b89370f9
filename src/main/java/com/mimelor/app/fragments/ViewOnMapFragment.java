/*
 * Shows each known location that has usable coordinates as a marker, and adds a marker for the
 * device position when one is known. Tapping a marker's info window offers a dialog to open that
 * location or to pick a start point for directions. initialize records every location marker in
 * mHashMarkerLocation, so the custom info window and the click listener can map a tapped marker
 * back to its SLocation. Directions launch SelectDestinationFragment for a result.
 * onActivityResult then pairs the returned coordinates with mSelectedLocation, saved on the
 * earlier tap, and passes both to tryRouting.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.MimelorViewFactory;
import com.mimelor.model.SLocation;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewOnMapFragment extends MimelorMapFragment {

	/**
	 * Ties the result received in onActivityResult to the picker launched from the directions
	 * button.
	 */
	static int SELECTE_LOCATION_REQUEST_CODE = 1893;
	/**
	 * Bundle key carrying the tapped location's id to SelectDestinationFragment.
	 */
	public static final String LOCATION_DESTINATION = "SelectDestination:LocationDestination";

	// location shown by each marker
	HashMap<Marker, SLocation> mHashMarkerLocation;

	
	private String mTitle = "";
	private String mAddress = "";

	private Logger LOG = LoggerFactory.getLogger(getClass());
	/**
	 * Set during initialize to the location whose id matches the LOCATION_ID argument.
	 */
	private SLocation mLocation = null;

	@Override
	void onChangeLocation() {
		super.onChangeLocation();

	}

	/**
	 * Location of the last tapped info window, kept across the picker round trip for
	 * onActivityResult; null until a tap.
	 */
	SLocation mSelectedLocation;

	@Override
	void initialize(){
		try {

			setTitle(getActivity().getResources().getString(R.string.getting_here));

			// getInt returns 0 for an absent key, so the boxed id is never null and the null check
			// further down always passes.
			Integer selectedLocationId = getArguments().getInt("LOCATION_ID");
			Integer outletId = getArguments().getInt("OUTLET_ID");

			mHashMarkerLocation = new HashMap<>();

			mMapView = getMap();

			if (mMapView != null) {

				// getInfoWindow returns a custom view only for markers found in the map; null lets
				// the map fall back to getInfoContents and then its default window, as for the
				// device-position marker.
				mMapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					@Override
					public View getInfoWindow(Marker marker) {

						if (mHashMarkerLocation != null) {
							SLocation campaignLocationInfo = mHashMarkerLocation.get(marker);

							if (campaignLocationInfo != null) {

								MimelorViewFactory.MapsInfoWindow infoWindow = new MimelorViewFactory.MapsInfoWindow(getActivity());
								infoWindow.loadContentWithObject(getActivity().getApplicationContext(), campaignLocationInfo);
								return infoWindow;
							}

						}
						return null;
					}

					@Override
					public View getInfoContents(Marker marker) {

						return null;
					}
				});

				mMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {

						// Tapping the device-position marker finds no entry, so nothing happens.
						SLocation campaignLocationInfo = mHashMarkerLocation.get(marker);

						if (campaignLocationInfo != null) {

							String locationName = campaignLocationInfo.getName();

							mSelectedLocation = campaignLocationInfo;


							final Dialog dialog = new Dialog(getActivity());

							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

							dialog.setContentView(R.layout.custom_dialog);
							TextView dialogTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);

							dialogTitle.setText(getActivity().getResources().getString(R.string.view_on_map_text));

							Button btnGetDirections = (Button) dialog.findViewById(R.id.btnDialogOption1);
							btnGetDirections.setText(getString(R.string.get_direction));

							Button btnGetToOffers = (Button) dialog.findViewById(R.id.btnDialogOption2);
							btnGetToOffers.setText(getString(R.string.concierge));

							if (campaignLocationInfo != null) {

								getClientDataManager().getCampaignsBy(getActivity(), null, null, null, campaignLocationInfo.getId()).size();

								btnGetToOffers.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Bundle b = new Bundle();
										b.putInt("LOCATION_ID", campaignLocationInfo.getId());
										// Opens LocationFragment for the tapped location's id.
										MimelorFragmentActivity.fireFragmentIntent(getActivity(), LocationFragment.class, b);
									}
								});

								btnGetDirections.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// Launch Activity to get directions
										ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
										dialog.dismiss();
										// The id passed on is taken from the tapped marker's location.
										SLocation mLocation = campaignLocationInfo;
										Bundle b = new Bundle();
										b.putInt(LOCATION_DESTINATION, mLocation.getId());
										// Launched through this fragment so its onActivityResult
										// receives the picker's result under
										// SELECTE_LOCATION_REQUEST_CODE.
										MimelorFragmentActivity.fireFragmentIntentForResult(ViewOnMapFragment.this, SelectDestinationFragment.class, b, SELECTE_LOCATION_REQUEST_CODE);


									}
								});

								dialog.show();
							}

						}

					}
				});

				Double lat = 0.0;
				Double lng = 0.0;

				lat = getClientDataManager().getLatitude();
				lng = getClientDataManager().getLongitude();

				ArrayList<SLocation> lstLocations = getClientDataManager().getAllLocations(getActivity());

				Marker selectedMarker = null;

				for (int i = 0; i < lstLocations.size(); i++) {
					SLocation location = lstLocations.get(i);
					if (location != null) {
						LatLng dest = null;
						// A location whose coordinates throw while being read is skipped without a
						// marker.
						try {
							dest = new LatLng(location.getCoordinates().getLatitude(), location.getCoordinates().getLongitude());
							try {
								LOG.debug("Latitude = " +dest.latitude +"       Longitude = " + dest.longitude);
							}catch (Exception e) {
								continue;
							}
						}catch (Exception e) {
							continue;
						}

						// A zero latitude or longitude is treated as unset and gets no marker.
						if (dest != null && dest.latitude != 0 && dest.longitude != 0) {

							mTitle = location.getName();
							mAddress = Utils.getAddressAsString(getActivity(), getClientDataManager(), location.getAddress());
							Marker destinationPointMarker = mMapView.addMarker(new MarkerOptions()

									.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_marker)).position(dest).title(mTitle)

									.snippet(mAddress));

							LOG.debug("Location id: " + location.getId() + ", selected location id: " + selectedLocationId);
							// If several locations share the requested id, the marker added last
							// becomes the selected one.
							if (selectedLocationId != null && selectedLocationId.equals(location.getId())) {
								selectedMarker = destinationPointMarker;
								mLocation = location;
								LOG.debug("Set selected marker");
							}

							mHashMarkerLocation.put(destinationPointMarker, location);

						}

					}
				}

				// The device position is drawn only when both values are non-null and neither is 0
				// or -1.
				if(lat != null && lng != null && lat != 0 && lng !=0 && lat !=-1 && lng != -1) {

					mMapView.addMarker(new MarkerOptions()

							.position(new LatLng(lat, lng))

							.title("Your are here")

							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_blue_marker)));
				}
				LatLng mLatLng = null;
				float zoomLevel = 15;

				LOG.debug("22 - Selected marker: " + selectedMarker);

				if (selectedMarker != null) {

					// Opening the info window of the requested location shows its details as soon
					// as the map appears.
					selectedMarker.showInfoWindow();
					mLatLng = selectedMarker.getPosition();
					zoomLevel = (float) 15.0;

					LOG.debug("Zoom info: " + zoomLevel);
				} else {

					if(lat != null && lng != null && lat != 0 && lng !=0 && lat !=-1 && lng != -1) {
						mLatLng = new LatLng(lat, lng);
					}
					else{
						mLatLng = new LatLng(1.301768, 103.844726);
					}



				}


				int locSize = lstLocations.size();
				SLocation locationPos = lstLocations.get(0);
				
				// The camera centres on the first location in the list at zoomLevel 15; an empty
				// list throws here and is caught below, leaving the camera unmoved.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(locationPos.getCoordinates().getLatitude(), locationPos.getCoordinates().getLongitude()), zoomLevel);
				mMapView.moveCamera(cameraUpdate);
			}



		} catch (Exception ex) {
			// Any failure during setup is logged, and the markers added before it stay on the map.
			Utils.printException(ex, LOG);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes go straight to the superclass.
		if (requestCode == SELECTE_LOCATION_REQUEST_CODE) {
			LOG.debug("result");
			if (resultCode == Activity.RESULT_OK) {

				LatLng start = null;
				LatLng dest = null;

				try {
					dest = new LatLng(mSelectedLocation.getCoordinates().getLatitude(), mSelectedLocation.getCoordinates().getLongitude());
					// The start point comes from the result extras and defaults to 0,0 when they
					// are missing. A null mSelectedLocation or intent throws and is logged, which
					// skips routing.
					start = new LatLng(data.getDoubleExtra("SelectDestination:DestinationLatitude", 0), data.getDoubleExtra("SelectDestination:DestinationLongitude", 0));
				} catch (Exception ex) {
					Utils.printException(ex, LOG);
				}
				if (dest != null) {
					if (start != null) {
						tryRouting(dest, start);
					}

				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Records a view named "VIEW ON MAP" each time the fragment starts; a tracking failure
			// is only logged.
			TrackingUtils.trackViewName(getActivity(), "VIEW ON MAP");
		} catch (Exception ex) {
			Utils.printException(ex, LOG);

		}
	}

}
