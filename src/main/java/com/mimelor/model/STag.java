/*
 * Holds a named tag with an optional validity window and usage type, built from JSON through Gson.
 * isValidFor checks a date against the window, and getTagType maps a missing usage to NONE.
 */
package com.mimelor.model;

import com.google.gson.Gson;

import java.util.Date;

public class STag {

	public enum TagType {
		NEW, SOLD_OUT, NONE, ZONE, GENERAL
	}

	private String name;
	private Date startDate;
	private Date endDate;
	private TagType usage;

	public STag(String name) {
		this.name = name;
	}

	/**
	 * A null or unparsable string yields null rather than an exception.
	 */
	public static STag fromJson(String jsonString) {
		STag value = null;
		try {
			Gson gson = new Gson();
			value = gson.fromJson(jsonString, STag.class);
		} catch (Exception e) {
		}
		return value;
	}

	public static STag[] fromJsonArray(String jsonString) {
		STag[] values = null;
		try {
			Gson gson = new Gson();
			values = gson.fromJson(jsonString, STag[].class);
		} catch (Exception e) {
		}
		return values;
	}

	public String getName() {
		return name;
	}

	/**
	 * Both bounds are inclusive, so a date equal to startDate or endDate gives true. Any null,
	 * whether the argument or either bound, gives false.
	 */
	public boolean isValidFor(Date dateTime) {
		boolean result = false;
		if (dateTime != null && startDate != null && endDate != null) {
			result = endDate.compareTo(dateTime) >= 0 && startDate.compareTo(dateTime) <= 0;
		}
		return result;
	}

	public TagType getTagType() {
		return usage == null ? TagType.NONE : usage;
	}
}
