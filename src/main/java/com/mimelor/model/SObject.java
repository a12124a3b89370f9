package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Base of every model stored as a database row. Subclasses read their columns by position in
 * their Cursor constructor and write the same column names in getContentValues.
 */
public abstract class SObject {

	protected int id;

	/**
	 * Subclasses set the id themselves from column 0.
	 */
	public SObject(Cursor cursor) {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns new values holding only "id"; subclasses add their own columns.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		return values;
	}

	public abstract DbTable getTable();
}
