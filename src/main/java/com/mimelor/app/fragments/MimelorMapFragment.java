/*
 * Fetches a walking route between two points off the UI thread and draws it as a blue polyline on
 * the Google map, then centres the camera on the destination. Subclasses supply initialize(),
 * which runs from onViewCreated after mMapView has been taken from getMap(). tryRouting clears any
 * drawn route and starts a RoutingTask when none is running. The task downloads a directions
 * Document in the background and hands it to drawRoute on the UI thread. Both onResume and a local
 * "LOCATION_CHANGE_RECEIVER" broadcast, registered between onStart and onStop, call the
 * onChangeLocation hook.
 */
package com.mimelor.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mimelor.SClientManager;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.GMapV2Direction;
import com.mimelor.utils.Utils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class MimelorMapFragment extends SupportMapFragment {

	/**
	 * The logger is keyed on the runtime class, so subclass logs carry the subclass name.
	 */
	private Logger LOG = LoggerFactory.getLogger(getClass());

	private AppCompatActivity mActivity;
	private ImageLoader mImageFetcher;

	/**
	 * Holds at most one running task; it is reset in onPostExecute and onDestroy so a later
	 * request can start.
	 */
	private RoutingTask mRoutingTask;

	/**
	 * The route line now on the map, or null when none is drawn; clearRoute removes it.
	 */
	Polyline mPolyline;
	/** The current map loaded into this map view. */
	protected GoogleMap mMapView;

	/**
	 * @return The activity that this fragment is currently associated
	 *         with.
	 */
	public AppCompatActivity getSherlockActivity() {
		return mActivity;
	}

	public SClientManager getClientDataManager() {
		return SClientManager.getInstance();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Assigned before initialize() so subclasses can use mMapView inside it.
		mMapView = getMap();
		initialize();

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Initialize the Fragment after the view has been created.
	 */
	abstract void initialize();

	/** @return The ImageLoader for this fragment, creating it if necessary. */
	public ImageLoader getImageFetcher() {
		if (mImageFetcher == null) {
			// Built lazily from the application context rather than the activity.
			mImageFetcher = new ImageLoader(getActivity().getApplicationContext());
		}
		return mImageFetcher;
	}

	void tryRouting(LatLng dest, LatLng source) {
		clearRoute();
		// While a task is still running, the request is dropped, but the old route has already
		// been cleared above.
		if (mRoutingTask == null && dest != null && source != null) {
			mRoutingTask = new RoutingTask(getActivity(), source, dest);
			mRoutingTask.execute((Void) null);
		}
	}

	void clearRoute() {
		if (mPolyline != null) {
			mPolyline.remove();
			mPolyline = null;
		}
	}

	void drawRoute(Document doc, LatLng startPosition, LatLng endPosition) {
		// Returns quietly when the fragment lost its view or map while the task ran; parse or map
		// errors are logged, not thrown.
		if (doc == null || getView() == null || getMap() == null)
			return;

		if (mMapView == null)
			mMapView = getMap();

		try {
			GMapV2Direction md = new GMapV2Direction();

			ArrayList<LatLng> directionPoint = md.getDirection(doc);

			PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.BLUE);

			for (int i = 0; i < directionPoint.size(); i++) {
				rectLine.add(directionPoint.get(i));
			}
			mPolyline = mMapView.addPolyline(rectLine);

			// Zoom level 16 around the destination.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(endPosition, 16);

			mMapView.moveCamera(cameraUpdate);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * The context argument is not kept; the task reads the fragment's fields through its outer
	 * instance.
	 */
	public class RoutingTask extends AsyncTask<Void, Void, Boolean> {

		final LatLng startPosition;
		final LatLng endPosition;
		Document mDoc;

		public RoutingTask(Context context, LatLng startPosition, LatLng endPosition) {
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Skips the network call when cancel() came before the thread started.
			if (isCancelled())
				return false;
			try {
				GMapV2Direction md = new GMapV2Direction();
				mDoc = md.getDocument(startPosition, endPosition, "walking");
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}

			// True only when a document was fetched; any failure is logged and yields false.
			return mDoc != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Reset first, even on cancel or failure, so tryRouting can start a new task.
			mRoutingTask = null;

			if (isCancelled() || !result)
				return;

			if (mDoc != null) {
				drawRoute(mDoc, startPosition, endPosition);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mRoutingTask != null) {
			// cancel(true) may interrupt the background thread; a cancelled AsyncTask runs
			// onCancelled instead of onPostExecute.
			mRoutingTask.cancel(true);
			mRoutingTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		// Fails fast, because getSherlockActivity() and setTitle need the support action bar of an
		// AppCompatActivity.
		if (!(activity instanceof AppCompatActivity))
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
		mActivity = (AppCompatActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	/**
	 * Empty hook for subclasses; called from onResume and from the location-change broadcast.
	 */
	void onChangeLocation() {

	}

	BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				onChangeLocation();

			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}

	};

	/**
	 * Prefers a custom title TextView in the activity layout; when it is absent or the lookup
	 * throws, falls back to the support action bar title.
	 */
	public void setTitle(String s) {
		int titleId = R.id.actionBarTitleTextView;
		try {
			TextView acTitleTextView = (TextView) getActivity().findViewById(titleId);
			if (acTitleTextView != null) {
				acTitleTextView.setText(s);
				return;
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		try {
			getSherlockActivity().getSupportActionBar().setTitle(s);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	public void onResume() {

		try {

			onChangeLocation();

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered here and unregistered in onStop, so broadcasts reach the fragment only while
		// it is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorChangeBroadcastReceiver, new IntentFilter("LOCATION_CHANGE_RECEIVER"));

	}

	@Override
	public void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorChangeBroadcastReceiver);

	}

}
