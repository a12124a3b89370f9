/*
 * Maps a location record between a database row and ContentValues for the LOCATION table. The
 * Cursor constructor reads thirteen columns by position and turns enum names and JSON text back
 * into objects. getContentValues writes the same data back under named keys, on top of the values
 * the base class returns. Parsing of additionalInfo and socialMedia, and each Gson serialisation
 * on the way out, is wrapped field by field, so a bad value leaves only that field null or that
 * key absent.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SLog;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class SLocation extends SObject {

	private static final String TAG = "SLocation";
	private SAddress address;
	private SContact[] contacts;
	private SGeoLocation coordinates;
	private String name;
	private String description;
	private String[] images;
	private LocationStatus status;
	private String logo;
	/**
	 * There is no setter for this list, so only the constructor fills it. It stays null when
	 * column 8 is null or cannot be parsed.
	 */
	private ArrayList<HashMap<String, String>> additionalInfo;
	private ArrayList<HashMap<String, String>> socialMedia;
	private STag[] tags;	
	private String shareLink;

	public enum LocationStatus {
		ACTIVE, INACTIVE
	}

	/**
	 * Reads columns by position, so the query must return id, name, description, images, status,
	 * address, contacts, coordinates, additional info, social media, logo, tags and share link in
	 * exactly that order. Status must be the exact text ACTIVE or INACTIVE, because valueOf throws
	 * on anything else, including null, and the location is then not built.
	 */
	public SLocation(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setDescription(cursor.getString(2));
		setImages(Utility.getStringArray(cursor, 3));
		setStatus(LocationStatus.valueOf(cursor.getString(4)));
		setAddress(SAddress.fromJson(cursor.getString(5)));
		setContacts(SContact.fromJsonArray(cursor.getString(6)));
		setCoordinates(SGeoLocation.fromJson(cursor.getString(7)));
		try {
			String addInfoStr = cursor.getString(8);
			if (addInfoStr != null) {
				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the full generic type, which a plain
				// ArrayList.class would lose to erasure, so each entry comes back as a HashMap of
				// strings.
				Type typeOfHashMap = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				additionalInfo = gson.fromJson(addInfoStr, typeOfHashMap);
			}
		} catch (Exception e) {
		}
		// Same pattern for column 9: any parse failure is swallowed and socialMedia stays null.
		try {
			String socialMediaStr = cursor.getString(9);
			if (socialMediaStr != null) {
				Gson gson = new Gson();
				Type typeOfHashMap = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				socialMedia = gson.fromJson(socialMediaStr, typeOfHashMap);
			}
		} catch (Exception e) {
		}
		setLogo(cursor.getString(10));
		// Set directly because there is no setter for tags or shareLink. STag.fromJsonArray
		// returns null for a null or unparsable column.
		tags = STag.fromJsonArray(cursor.getString(11));
		shareLink = cursor.getString(12);
	}

	@Override
	public ContentValues getContentValues() {
		// Starting from the base values keeps the base class's columns in the same row, and the
		// keys below are added to them.
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("images", Utility.getJson(images));
		// status must be non-null by this point, since name() is called on it directly.
		values.put("status", status.name());
		values.put("logo", logo);
		values.put("shareLink", shareLink);
		// One Gson instance serves all six JSON columns. Each put sits in its own try, so a
		// failure is logged and drops only that key. A null field is written as the text null,
		// which Gson produces for null input.
		Gson gson = new Gson();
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
			values.put("coordinates", gson.toJson(coordinates));
		} catch (Exception e) {
			SLog.e(TAG, "Coord Json Parsing Exception", e);
		}
		try {
			values.put("additionalInfo", gson.toJson(additionalInfo));
		} catch (Exception e) {
			SLog.e(TAG, "AddInfo Json Parsing Exception", e);
		}
		try {
			values.put("socialMedia", gson.toJson(socialMedia));
		} catch (Exception e) {
			SLog.e(TAG, "SocialMedia Json Parsing Exception", e);
		}
		try {
			values.put("tags", gson.toJson(tags));
		} catch (Exception e) {
			SLog.e(TAG, "Tags Json Parsing Exception", e);
		}
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.LOCATION;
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

	public SGeoLocation getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(SGeoLocation coordinates) {
		this.coordinates = coordinates;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public LocationStatus getStatus() {
		return status;
	}

	public void setStatus(LocationStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		String message = "";
		try {
			message = "<SLocation> name = " + this.name + " id = " + this.getId();
		} catch (Exception ex) {
			message = super.toString();
		}
		return message;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes also change this object.
	 */
	public ArrayList<HashMap<String, String>> getAdditionalInfo() {
		return additionalInfo;
	}

	public ArrayList<HashMap<String, String>> getSocialMedia() {
		return socialMedia;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public STag[] getTags() {
		return tags;
	}	

	public String getShareLink() {
		return shareLink;
	}
}
