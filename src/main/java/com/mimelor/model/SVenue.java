/*
 * Represents a venue row: the constructor reads one from a database cursor, and getContentValues
 * turns it back into column values for the VENUE table. The address is stored as JSON text,
 * decoded through SAddress.fromJson on read and encoded with Gson on write. Images pass through
 * Utility helpers, and status is stored by its enum name.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.SLog;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SVenue extends SObject {

    private static final String TAG = SVenue.class.getSimpleName();

    public enum VenueStatus {
        ACTIVE,
        SUSPENDED,
        DELETED
    }

    private String name;
    private SAddress address;
    private VenueStatus status;
    private String description;
    private String[] images;

    @Override
    public DbTable getTable() {
        return DbTable.VENUE;
    }

    /**
     * Expects the cursor columns in the order id, name, description, images, status, address;
     * valueOf throws when the status column is null or holds a name not in VenueStatus.
     */
    public SVenue(Cursor c) {
        super(c);
        setId(c.getInt(0));
        setName(c.getString(1));
        setDescription(c.getString(2));
        setImages(Utility.getStringArray(c, 3));
        setStatus(VenueStatus.valueOf(c.getString(4)));
        setAddress(SAddress.fromJson(c.getString(5)));
    }

    /**
     * If encoding the address or images throws, the error is logged and that key is left out, so
     * the rest of the row is still written. Status must be set, since name() is called on it.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("name", name);
        values.put("description", description);
        Gson gson = new Gson();
        try {
            values.put("address", gson.toJson(address));
        } catch (Exception e) {
            SLog.e(TAG, "Address Json Parsing Exception", e);
        }
        try {
            values.put("images", Utility.getJson(images));
        } catch (Exception e) {
            SLog.e(TAG, "Images Json Parsing Exception", e);
        }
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

    public VenueStatus getStatus() {
        return status;
    }

    public void setStatus(VenueStatus status) {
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
