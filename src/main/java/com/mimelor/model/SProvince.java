package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Row model for the provinces table (address metadata).
 */
public class SProvince extends SObject {

	private String name;
	private Integer parentId;
	private Integer countryId;

	/**
	 * Column order: 0 id, 1 name, 2 parentid, 3 countryid. A NULL id column leaves that field null.
	 */
	public SProvince(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		name = cursor.getString(1);
		if (!cursor.isNull(2)) {
			parentId = cursor.getInt(2);
		}
		if (!cursor.isNull(3)) {
			countryId = cursor.getInt(3);
		}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("parentid", parentId);
		values.put("countryid", countryId);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.PROVINCE;
	}
}
