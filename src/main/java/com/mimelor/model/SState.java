package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Row model for the states table (address metadata): the same columns as the cities table.
 */
public class SState extends SCity {

	public SState(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.STATE;
	}
}
