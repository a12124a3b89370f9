/*
 * Maps an organiser record between a database row and ContentValues for the ORGANISER table. The
 * Cursor constructor reads six columns by position. getContentValues writes them back under named
 * keys on top of the base class values, with address and images stored as JSON text.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.SLog;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SOrganiser extends SObject {

	private static final String TAG = "SOrganiser";
	public enum OrganiserStatus {
		ACTIVE,SUSPENDED,DELETED
	}

	@Override
	public DbTable getTable() {		
		return DbTable.ORGANISER;
	}

	private String name;
	private SAddress address;
	private String description;
	private String[] images;
	private OrganiserStatus status;

	/**
	 * Columns must come in the order id, name, description, images, status, address. Status must
	 * be exactly ACTIVE, SUSPENDED or DELETED, or valueOf throws and the organiser is not built.
	 */
	public SOrganiser(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setDescription(cursor.getString(2));
		setImages(Utility.getStringArray(cursor, 3));
		setStatus(OrganiserStatus.valueOf(cursor.getString(4)));
		setAddress(SAddress.fromJson(cursor.getString(5)));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		Gson gson= new Gson();
		// Address and images each sit in their own try, so a serialisation failure is logged and
		// only that key is omitted.
		try{
			values.put("address", gson.toJson(address));
		}catch(Exception e){
			SLog.e(TAG , "Address Json Parsing Exception", e);
		}
		try{
			values.put("images", Utility.getJson(images));
		}catch(Exception e){
			SLog.e(TAG , "Images Json Parsing Exception", e);
		}
		// status must be non-null by this point, since name() is called on it directly.
		values.put("status", status.name());
		return values;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SAddress getAddress() {
		return address;
	}

	public void setAddress(SAddress address) {
		this.address = address;
	}

	public OrganiserStatus getStatus() {
		return status;
	}

	public void setStatus(OrganiserStatus status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

}
