/*
 * Holds a coordinate pair with region and location radii, built from JSON by Gson.
 */
package com.mimelor.model;

import com.google.gson.Gson;

public class SGeoLocation {
	/**
	 * Parsing errors are swallowed and give null, so callers must handle a null result. Boxed
	 * fields stay null when their keys are absent from the JSON.
	 */
	public static SGeoLocation fromJson(String json) {
		SGeoLocation geoLocation = null;
		try {
			Gson gson = new Gson();
			geoLocation = gson.fromJson(json, SGeoLocation.class);
		} catch (Exception e) {
		}
		return geoLocation;
	}

	private Double longitude;
	private Double latitude;
	private Float regionRadius;
	private Float locationRadius;

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Float getRegionRadius() {
		return regionRadius;
	}

	public void setRegionRadius(Float regionRadius) {
		this.regionRadius = regionRadius;
	}

	public Float getLocationRadius() {
		return locationRadius;
	}

	public void setLocationRadius(Float locationRadius) {
		this.locationRadius = locationRadius;
	}

}
