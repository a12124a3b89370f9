package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * Row model for the categories table.
 */
public class SCategory extends SObject {

	public enum CategoryStatus {
		ACTIVE, INACTIVE
	}

	private String name;
	private String image;
	private String subTitle;
	private CategoryStatus status;

	/**
	 * Column order: 0 id, 1 name, 2 image, 3 subTitle, 4 status. A null or unknown status makes
	 * valueOf throw, so the row is skipped.
	 */
	public SCategory(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		name = cursor.getString(1);
		image = cursor.getString(2);
		subTitle = cursor.getString(3);
		status = CategoryStatus.valueOf(cursor.getString(4));
	}

	/**
	 * status must be non-null; otherwise this throws and the category is not stored.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("image", image);
		values.put("subTitle", subTitle);
		values.put("status", status.name());
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.CATEGORY;
	}

	public String getName() {
		return name;
	}
}
