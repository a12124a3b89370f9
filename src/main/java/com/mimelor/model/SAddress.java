package com.mimelor.model;

import com.google.gson.Gson;

/**
 * Address embedded as JSON in the address column of locations, outlets, merchants, organisers
 * and venues. The field names are the server's JSON keys.
 */
public class SAddress {

	/**
	 * Returns null for null or malformed JSON instead of throwing.
	 */
	public static SAddress fromJson(String json) {
		SAddress address = null;
		try {
			Gson gson = new Gson();
			address = gson.fromJson(json, SAddress.class);
		} catch (Exception e) {
		}
		return address;
	}

	private String unitNo;
	private String street;
	private String postalCode;
	private Integer countryId;

	public String getUnitNo() {
		return unitNo;
	}

	public String getStreet() {
		return street;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public Integer getCountryId() {
		return countryId;
	}
}
