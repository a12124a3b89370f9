/*
 * Maps a merchant record between a database row and ContentValues for the MERCHANT table. The
 * Cursor constructor reads fifteen columns by position, turning enum names and JSON text into
 * objects. getContentValues writes the data back under named keys on top of the base class values.
 * belongsToCategory answers membership queries against the category ids loaded from the row.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.SLog;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SMerchant extends SObject {

	private static final String TAG = "SMerchant";
	/**
	 * The stored and parsed form is the constant name, through name() and valueOf. The numbers
	 * passed to each constant are not kept in any field.
	 */
	public enum BrandType {
		LUXURY(1), NORMAL(2);
		@SuppressWarnings("unused")
		private BrandType(int btype) { }
	}

	/**
	 * Stored by name, like BrandType.
	 */
	public enum MerchantStatus {
		ACTIVE(1), SUSPENDED(2);
		@SuppressWarnings("unused")
		private MerchantStatus(int status) { }
	}
	private String code;
	private String name;
	private String description;
	private String email;
	private String website;
	private Integer[] categoryIds;
	private String[] images;
	private String[] lifestyleImages;
	private SContact[] contacts;
	private SAddress address;
	private BrandType brandType;
	private MerchantStatus status;
	private STag[] tags;
	private String shareLink;

	/**
	 * Reads columns by position, so the query must return id, name, code, email, website,
	 * description, images, lifestyle images, category ids, brand type, status, contacts, address,
	 * tags and share link in that order. The brand type and status columns must match a constant
	 * name exactly, or valueOf throws and the merchant is not built.
	 */
	public SMerchant(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setCode(cursor.getString(2));
		setEmail(cursor.getString(3));
		setWebsite(cursor.getString(4));
		setDescription(cursor.getString(5));
		setImages(Utility.getStringArray(cursor, 6));
		setLifestyleImages(Utility.getStringArray(cursor, 7));
		setCategoryIds(Utility.getIntegerArray(cursor, 8));
		setBrandType(BrandType.valueOf(cursor.getString(9)));
		setStatus(MerchantStatus.valueOf(cursor.getString(10)));
		setContact(SContact.fromJsonArray(cursor.getString(11)));
		setAddress(SAddress.fromJson(cursor.getString(12)));
		// Set directly because tags and shareLink have no setters.
		tags = STag.fromJsonArray(cursor.getString(13));
		shareLink = cursor.getString(14);
	}

	@Override
	public ContentValues getContentValues() {
		// Base class values come first, and these keys are added to them.
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("code", code);
		values.put("email", email);
		values.put("website", website);
		values.put("description", description);
		values.put("images", Utility.getJson(images));
		values.put("lifestyleImages", Utility.getJson(lifestyleImages));
		// Category ids are written as JSON text and read back from column 8 in the constructor.
		values.put("categoryIds", Utility.getJson(categoryIds));
		// brandType and status must be non-null here, since name() is called on them directly.
		values.put("brandType", brandType.name());
		values.put("status", status.name());
		values.put("shareLink", shareLink);
		// Each object or array field is serialised in its own try, so one failure is logged and
		// drops only that key. The other keys are still written.
		Gson gson = new Gson();
		try {
			values.put("address", gson.toJson(address));
		} catch (Exception e) {
			SLog.e(TAG, "Address Json Parsing Exception", e);
		}
		try {
			values.put("contacts", gson.toJson(contacts));
		} catch (Exception e) {
			SLog.e(TAG, "Contacts Json Parsing Exception", e);
		}		
		try {
			values.put("tags", gson.toJson(tags));
		} catch (Exception e) {
			SLog.e(TAG, "Tags Json Parsing Exception", e);
		}
		return values;
	}

	// Missing category ids or null entries count as no match
	public boolean belongsToCategory(Integer categoryId) {
		boolean result = false;
		try {
			if (categoryId != null) {
				// If categoryIds is null, the for-each throws, the catch swallows it, and false is
				// returned. Comparing intValue() tests the numbers, where == on two Integers would
				// test identity. Example: ids {4, null, 9} with categoryId 9 skips the null and
				// matches 9, giving true; categoryId 5 gives false.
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

	@Override
	public DbTable getTable() {
		return DbTable.MERCHANT;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String[] getLifestyleImages() {
		return lifestyleImages;
	}

	public void setLifestyleImages(String[] lifestyleImages) {
		this.lifestyleImages = lifestyleImages;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public MerchantStatus getStatus() {
		return status;
	}

	public void setStatus(MerchantStatus status) {
		this.status = status;
	}

	public BrandType getBrandType() {
		return brandType;
	}

	public void setBrandType(BrandType brandType) {
		this.brandType = brandType;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public Integer[] getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(Integer[] categoryIds) {
		this.categoryIds = categoryIds;
	}

	public SContact[] getContacts() {
		return contacts;
	}

	public void setContact(SContact[] contacts) {
		this.contacts = contacts;
	}

	public SAddress getAddress() {
		return address;
	}

	public void setAddress(SAddress address) {
		this.address = address;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	/**
	 * Share link and tags have only getters, so they are filled only by the constructor.
	 */
	public String getShareLink() {
		return shareLink;
	}

	public STag[] getTags() {
		return tags;
	}
	
	

}
