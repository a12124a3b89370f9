package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Row model for the provinces table (address metadata): the same columns as the cities table.
 */
public class SProvince extends SCity {

	public SProvince(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.PROVINCE;
	}
}
