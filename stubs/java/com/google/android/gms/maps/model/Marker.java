/* Stand-in for Google Maps Android API's Marker (com.google.android.gms.maps.model): not the real library.
 * A marker the map keeps; the same object is what the map later hands to the info-window adapter and listeners. */
package com.google.android.gms.maps.model;

public final class Marker {

	/** The map that holds a marker (the stand-in's link between Marker and GoogleMap). */
	public interface Owner {
		void showInfoWindow(Marker marker);
	}

	private final Owner mOwner;
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;

	public Marker(Owner owner, MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in marker options");
		}
		mOwner = owner;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The image the stand-in map draws for this marker; null for the default pin. */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void showInfoWindow() {
		mOwner.showInfoWindow(this);
	}
}
