/*
 * Holds the fields shared by campaigns and events and maps them between a Cursor row and
 * ContentValues. The images are stored as the text from Utility.getJson and read back with
 * Utility.getStringArray, and both times go through Utility's date helpers.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.Utility;

import java.util.Date;

/**
 * Common part of campaigns and events. Reads columns 0-5 (id, name, description, images,
 * startTime, endTime); subclasses continue at column 6.
 */
public abstract class SIncident extends SObject {

	private String name;
	private String description;
	private String[] images;
	private Date startTime;
	private Date endTime;

	public SIncident(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		name = cursor.getString(1);
		description = cursor.getString(2);
		images = Utility.getStringArray(cursor, 3);
		startTime = Utility.getDate(cursor, 4);
		endTime = Utility.getDate(cursor, 5);
	}

	@Override
	public ContentValues getContentValues() {
		// Subclasses call this and then add their own columns, in the same way this class adds to
		// SObject's id.
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("images", Utility.getJson(images));
		// Dates go through Utility.setDate rather than values.put, to pair with the
		// Utility.getDate reads in the constructor.
		Utility.setDate(values, "startTime", startTime);
		Utility.setDate(values, "endTime", endTime);
		return values;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String[] getImages() {
		return images;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}
}
