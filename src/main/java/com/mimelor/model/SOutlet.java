/*
 * Maps an outlet record between a database row and ContentValues for the OUTLET table, linking it
 * to a merchant and a location by id. The Cursor constructor reads twelve columns by position.
 * getContentValues writes them back under named keys on top of the base class values, with
 * address, contacts, tags and category ids stored as JSON text. belongsToCategory checks a
 * category against the loaded ids.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.SLog;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SOutlet extends SObject {

	private static final String TAG = "SOutlet";
	public enum OutletStatus {
		ACTIVE, INACTIVE
	}

	private String name;
	private String code;
	private String operationHours;
	private Integer merchantId;
	private Integer locationId;
	private SAddress address;
	private Integer[] categoryIds;
	private SContact[] contacts;
	private OutletStatus status;
	/**
	 * Declared as a boxed Long, but the constructor fills it from getLong, which returns a
	 * primitive, so it is not null after loading from a row.
	 */
	private Long mapId;
	private STag[] tags;

	/**
	 * Column order must be id, name, code, operation hours, address, contacts, location id,
	 * merchant id, category ids, status, map id, tags. Status must be exactly ACTIVE or INACTIVE,
	 * or valueOf throws.
	 */
	public SOutlet(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setCode(cursor.getString(2));
		setOperationHours(cursor.getString(3));
		setAddress(SAddress.fromJson(cursor.getString(4)));
		setContacts(SContact.fromJsonArray(cursor.getString(5)));
		// getInt returns a primitive that is boxed into the Integer field, so both ids are
		// non-null after loading.
		setLocationId(cursor.getInt(6));
		setMerchantId(cursor.getInt(7));
		setCategoryIds(Utility.getIntegerArray(cursor, 8));
		setStatus(OutletStatus.valueOf(cursor.getString(9)));
		mapId = cursor.getLong(10);
		tags = STag.fromJsonArray(cursor.getString(11));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("code", code);
		values.put("operationHours", operationHours);
		Gson gson = new Gson();
		// Each JSON field is serialised in its own try, so a failure is logged and only that key
		// is left out. The puts that follow still run.
		try {
			values.put("address", gson.toJson(address));
		} catch (Exception e) {
			SLog.e(TAG, "Address Json Parsing Exception", e);
		}
		try {
			values.put("contact", gson.toJson(contacts));
		} catch (Exception e) {
			SLog.e(TAG, "Contacts Json Parsing Exception", e);
		}
		try {
			values.put("tags", gson.toJson(tags));
		} catch (Exception e) {
			SLog.e(TAG, "Tags Json Parsing Exception", e);
		}	
		values.put("locationId", locationId);
		values.put("merchantId", merchantId);
		values.put("categoryIds", Utility.getJson(categoryIds));
		// status must be non-null here, since name() is called on it directly.
		values.put("status", status.name());
		values.put("mapId", mapId);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.OUTLET;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperationHours() {
		return operationHours;
	}

	public void setOperationHours(String operationHours) {
		this.operationHours = operationHours;
	}

	public Integer getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(Integer merchantId) {
		this.merchantId = merchantId;
	}

	public Integer getLocationId() {
		return locationId;
	}

	public void setLocationId(Integer locationId) {
		this.locationId = locationId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SAddress getAddress() {
		return address;
	}

	public void setAddress(SAddress address) {
		this.address = address;
	}

	public SContact[] getContacts() {
		return contacts;
	}

	public void setContacts(SContact[] contacts) {
		this.contacts = contacts;
	}

	public OutletStatus getStatus() {
		return status;
	}

	public void setStatus(OutletStatus status) {
		this.status = status;
	}

	public Integer[] getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(Integer[] categoryIds) {
		this.categoryIds = categoryIds;
	}

	public Long getMapId() {
		return mapId;
	}

	public STag[] getTags() {
		return tags;
	}	

	// Missing category ids or null entries count as no match
	public boolean belongsToCategory(Integer categoryId) {
		boolean result = false;
		try {
			if (categoryId != null)
			{
				// A null categoryIds makes the for-each throw, and the catch turns that into
				// false. intValue() compares the numbers rather than Integer identity. Example:
				// ids {2, 8} with categoryId 8 returns true at the second element.
				for (Integer catId : categoryIds) {
					if (catId != null && catId.intValue() == categoryId.intValue()) {
						result = true;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}
}
