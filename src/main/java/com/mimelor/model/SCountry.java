/*
 * Maps a countries row to and from the database. The Cursor constructor reads id, name and code by
 * position, and getContentValues writes them back under the keys id, name and code.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Row model for the countries table (address metadata).
 */
public class SCountry extends SObject {

	private String name;
	private String code;

	/**
	 * Column order: 0 id, 1 name, 2 code.
	 */
	public SCountry(Cursor cursor) {
		super(cursor);
		// Positions must match the column order of the query that produced the cursor.
		setId(cursor.getInt(0));
		name = cursor.getString(1);
		code = cursor.getString(2);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("code", code);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.COUNTRY;
	}

	public String getName() {
		return name;
	}
}
