/*
 * Represents a wallet receipt row for the WALLET_RECEIPT table, read from a cursor by the
 * constructor and written back by getContentValues. Nullable numbers and the status are guarded,
 * so an empty column becomes null instead of a value or an exception. merchantName and
 * locationName use the short JSON keys mn and ln.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SWalletReceipt extends SObject {

    private Date dateAdded;
    private int merchantId;
    private int locationId;
    private Double points;
    private Double value;
    private String name;
    private Status status;
    private String reason;
    private Date lastSyncTime;

    @SerializedName("mn")
    private String merchantName;
    @SerializedName("ln")
    private String locationName;

    /**
     * Expects the columns in the order id, date added, merchant id, location id, points, value,
     * name, status, reason, last sync time, merchant name, location name; id is the field
     * inherited from SObject.
     */
    public SWalletReceipt(Cursor cursor) {
        super(cursor);

        id = cursor.getInt(0);
        dateAdded = Utility.getDate(cursor, 1);
        merchantId = cursor.getInt(2);
        locationId = cursor.getInt(3);
        // The isNull check keeps points null when the column is NULL, rather than relying on what
        // getDouble returns for it; value is handled the same way.
        if (!cursor.isNull(4)) {
            points = cursor.getDouble(4);
        }
        if (!cursor.isNull(5)) {
            value = cursor.getDouble(5);
        }
        name = cursor.getString(6);
        String ss = cursor.getString(7);
        // An empty or NULL status column leaves status null; any other text must be the name of a
        // Status constant, or valueOf throws.
        if (ss != null && ss.length() > 0) {
            status = Status.valueOf(ss);
        }
        reason = cursor.getString(8);
        lastSyncTime = Utility.getDate(cursor, 9);
        merchantName = cursor.getString(10);
        locationName = cursor.getString(11);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("id", id);
        // dateAdded is written under the key dateCreated, so here the column name differs from the
        // field name.
        Utility.setDate(values, "dateCreated", dateAdded);
        values.put("merchantId", merchantId);
        values.put("locationId", locationId);
        values.put("points", points);
        values.put("value", value);
        values.put("name", name);
        // A null status is left out of the values rather than written as null.
        if (status != null) {
            values.put("status", status.name());
        }
        values.put("reason", reason);
        Utility.setDate(values, "lastSyncTime", lastSyncTime);
        values.put("merchantName", merchantName);
        values.put("locationName", locationName);

        return values;
    }

    @Override
    public DbTable getTable() {
        return DbTable.WALLET_RECEIPT;
    }

    public enum Status {
        PENDING,
        APPROVED,
        REJECTED,
        DELETED
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public int getMerchantId() {
        return merchantId;
    }

    void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public int getLocationId() {
        return locationId;
    }

    void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public Double getPoints() {
        return points;
    }

    void setPoints(Double points) {
        this.points = points;
    }

    public Double getValue() {
        return value;
    }

    void setValue(Double value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    void setReason(String reason) {
        this.reason = reason;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getLocationName() {
        return locationName;
    }
}
