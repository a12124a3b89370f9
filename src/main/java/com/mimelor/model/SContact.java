package com.mimelor.model;

import com.google.gson.Gson;

/**
 * Contact entry embedded as a JSON array in the contact(s) column of locations, outlets and
 * merchants. The field names are the server's JSON keys.
 */
public class SContact {

	/**
	 * Returns null for null or malformed JSON instead of throwing.
	 */
	public static SContact[] fromJsonArray(String jsonString) {
		SContact[] values = null;
		try {
			Gson gson = new Gson();
			values = gson.fromJson(jsonString, SContact[].class);
		} catch (Exception e) {
		}
		return values;
	}

	private String phone;

	public String getPhone() {
		return phone;
	}
}
