/* Stand-in for Google Maps Android API's GoogleMap (com.google.android.gms.maps): not the real library.
 * The map keeps the markers and polylines it is given and draws them on its own view (MapSurface) around the
 * camera's target; the Marker objects it returns are the ones it later hands to the InfoWindowAdapter and the
 * OnInfoWindowClickListener. A tap on a marker opens its info window; a tap on the info window fires the listener. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Context mContext;
	private final MapSurface mSurface;
	final List<Marker> mMarkers = new ArrayList<Marker>();
	final List<Polyline> mPolylines = new ArrayList<Polyline>();
	LatLng mCameraTarget = new LatLng(0, 0);
	float mCameraZoom = 2;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	private final Marker.Owner mMarkerOwner = new Marker.Owner() {
		@Override
		public void showInfoWindow(Marker marker) {
			if (mMarkers.contains(marker)) {
				openInfoWindow(marker);
			}
		}
	};

	private final Polyline.Owner mPolylineOwner = new Polyline.Owner() {
		@Override
		public void removePolyline(Polyline polyline) {
			if (mPolylines.remove(polyline)) {
				mSurface.invalidate();
			}
		}
	};

	GoogleMap(Context context) {
		mContext = context;
		mSurface = new MapSurface(context, this);
	}

	View getView() {
		return mSurface;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(mMarkerOwner, options);
		mMarkers.add(marker);
		mSurface.addMarkerView(marker, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCameraTarget = marker.getPosition();
				openInfoWindow(marker);
			}
		});
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(mPolylineOwner, options);
		mPolylines.add(polyline);
		mSurface.invalidate();
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			mCameraTarget = update.target;
		}
		mCameraZoom = update.zoom;
		mSurface.requestLayout();
		mSurface.invalidate();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	private void openInfoWindow(final Marker marker) {
		View window = null;
		if (mInfoWindowAdapter != null) {
			window = mInfoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				View contents = mInfoWindowAdapter.getInfoContents(marker);
				if (contents != null) {
					window = frame(contents);
				}
			}
		}
		if (window == null && (marker.getTitle() != null || marker.getSnippet() != null)) {
			window = frame(defaultContents(marker));
		}
		if (window == null) {
			mSurface.closeInfoWindow();
			return;
		}
		// The window stays a live view over the map, so its child views handle their own touches.
		// The real map draws the adapter's view as a still image, and only a tap on the window as
		// a whole reaches the listener.
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnInfoWindowClickListener != null) {
					mOnInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mSurface.showInfoWindow(marker, window);
	}

	/** The default balloon around an info window's contents. */
	private View frame(View contents) {
		LinearLayout balloon = new LinearLayout(mContext);
		int pad = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
		balloon.setPadding(pad, pad, pad, pad);
		balloon.setBackgroundColor(Color.WHITE);
		balloon.addView(contents);
		return balloon;
	}

	private View defaultContents(Marker marker) {
		LinearLayout contents = new LinearLayout(mContext);
		contents.setOrientation(LinearLayout.VERTICAL);
		if (marker.getTitle() != null) {
			TextView title = new TextView(mContext);
			title.setText(marker.getTitle());
			title.setTextColor(Color.BLACK);
			contents.addView(title);
		}
		if (marker.getSnippet() != null) {
			TextView snippet = new TextView(mContext);
			snippet.setText(marker.getSnippet());
			snippet.setTextColor(Color.DKGRAY);
			contents.addView(snippet);
		}
		return contents;
	}
}
