/* Stand-in for Google Maps Android API's SupportMapFragment (com.google.android.gms.maps): not the real library.
 * A support-v4 Fragment whose view is the map; getMap() gives the GoogleMap from onCreateView on (so already in
 * onViewCreated) until the view is destroyed. No map tiles are fetched: the map draws its markers, info window and
 * polylines on a plain background. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMap = new GoogleMap(inflater.getContext());
		return mMap.getView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mMap = null;
	}

	public final GoogleMap getMap() {
		return mMap;
	}
}
