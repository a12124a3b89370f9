/* Part of the stand-in for Google Maps Android API (not the real library): the map's view. It places each marker's
 * image and the open info window at their Web-Mercator position around the camera target, and draws the polylines;
 * there are no map tiles. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.IdentityHashMap;
import java.util.Map;

final class MapSurface extends FrameLayout {

	private final GoogleMap mMap;
	private final Map<Marker, View> mMarkerViews = new IdentityHashMap<Marker, View>();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Marker mInfoWindowMarker;
	private View mInfoWindow;

	MapSurface(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		setWillNotDraw(false);
		setBackgroundColor(0xFFE9E5DC);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeJoin(Paint.Join.ROUND);
		mLinePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	void addMarkerView(Marker marker, View.OnClickListener onClick) {
		ImageView view = new ImageView(getContext());
		if (marker.getIcon() != null) {
			view.setImageDrawable(marker.getIcon().loadDrawable(getContext()));
		} else {
			// With no icon this draws a 16 dp red dot, where the real map uses its red default
			// pin.
			GradientDrawable pin = new GradientDrawable();
			pin.setShape(GradientDrawable.OVAL);
			pin.setColor(Color.RED);
			int size = Math.round(16 * getResources().getDisplayMetrics().density);
			pin.setSize(size, size);
			view.setImageDrawable(pin);
		}
		view.setContentDescription(marker.getTitle());
		view.setOnClickListener(onClick);
		mMarkerViews.put(marker, view);
		addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void showInfoWindow(Marker marker, View window) {
		closeInfoWindow();
		mInfoWindowMarker = marker;
		mInfoWindow = window;
		addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void closeInfoWindow() {
		if (mInfoWindow != null) {
			removeView(mInfoWindow);
			mInfoWindow = null;
			mInfoWindowMarker = null;
		}
	}

	private double worldSize() {
		return 256 * getResources().getDisplayMetrics().density * Math.pow(2, mMap.mCameraZoom);
	}

	private static double mercatorX(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	private static double mercatorY(LatLng p) {
		double s = Math.sin(Math.toRadians(p.latitude));
		s = Math.max(-0.9999, Math.min(0.9999, s));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	/**
	 * Longitude is not wrapped here. With the camera at longitude 179, a point at -179 gives a
	 * Mercator difference of 1/360 - 359/360 = -358/360, so it is drawn almost a whole world width
	 * to the left. The real map repeats the world sideways and shows that point close by.
	 */
	private float screenX(LatLng p) {
		return (float) ((mercatorX(p) - mercatorX(mMap.mCameraTarget)) * worldSize() + getWidth() / 2.0);
	}

	private float screenY(LatLng p) {
		return (float) ((mercatorY(p) - mercatorY(mMap.mCameraTarget)) * worldSize() + getHeight() / 2.0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (Map.Entry<Marker, View> entry : mMarkerViews.entrySet()) {
			View view = entry.getValue();
			int x = Math.round(screenX(entry.getKey().getPosition()));
			int y = Math.round(screenY(entry.getKey().getPosition()));
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			// A marker's image stands on its point (anchor at the middle of its bottom edge).
			view.layout(x - w / 2, y - h, x - w / 2 + w, y);
		}
		if (mInfoWindow != null) {
			View markerView = mMarkerViews.get(mInfoWindowMarker);
			int x = Math.round(screenX(mInfoWindowMarker.getPosition()));
			int y = Math.round(screenY(mInfoWindowMarker.getPosition())) - (markerView != null ? markerView.getMeasuredHeight() : 0);
			int w = mInfoWindow.getMeasuredWidth();
			int h = mInfoWindow.getMeasuredHeight();
			mInfoWindow.layout(x - w / 2, y - h, x - w / 2 + w, y);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Polyline polyline : mMap.mPolylines) {
			if (polyline.getPoints().size() < 2) {
				continue;
			}
			Path path = new Path();
			boolean first = true;
			for (LatLng point : polyline.getPoints()) {
				if (first) {
					path.moveTo(screenX(point), screenY(point));
					first = false;
				} else {
					path.lineTo(screenX(point), screenY(point));
				}
			}
			mLinePaint.setColor(polyline.getColor());
			// Width is in screen pixels.
			mLinePaint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, mLinePaint);
		}
	}
}
