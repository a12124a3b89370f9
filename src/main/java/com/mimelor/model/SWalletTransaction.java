/*
 * Represents a wallet transaction row for the WALLET_TRANSACTION table, read from a cursor and
 * written back through getContentValues with the same fields. Amount, balance, points and amount
 * spent are nullable: their getters report 0 when a value is missing, and the matching isValid
 * methods tell a real zero apart from a missing one. Status is kept as raw text, and the merchant,
 * location and other fields declared near the end carry short JSON keys such as mid and lid.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SWalletTransaction extends SObject {

    private Date dateCreated;
    private Double amount;
    private String description;
    private Double balance;
    private String currency;
    private int currencyId;
    private Date lastSyncTime;

    /**
     * Expects fifteen columns in the order id, date created, amount, description, balance,
     * currency, currency id, last sync time, status, merchant id, merchant name, location id,
     * location name, points, amount spent.
     */
    public SWalletTransaction(Cursor cursor) {
        super(cursor);

        id = cursor.getInt(0);
        dateCreated = Utility.getDate(cursor, 1);
        // Nullable columns are checked with isNull so that a missing value stays null and
        // isAmountValid and the matching methods can report it.
        if (!cursor.isNull(2)) {
            amount = cursor.getDouble(2);
        }
        description = cursor.getString(3);
        if (!cursor.isNull(4)) {
            balance = cursor.getDouble(4);
        }
        currency = cursor.getString(5);
        currencyId = cursor.getInt(6);
        lastSyncTime = Utility.getDate(cursor, 7);
        status = cursor.getString(8);
        merchantId = cursor.getInt(9);
        merchantName = cursor.getString(10);
        locationId = cursor.getInt(11);
        locationName = cursor.getString(12);
        if (!cursor.isNull(13)) {
            points = cursor.getDouble(13);
        }
        if (!cursor.isNull(14)) {
            amountSpent = cursor.getDouble(14);
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("id", id);
        Utility.setDate(values, "dateCreated", dateCreated);
        values.put("amount", amount);
        values.put("description", description);
        values.put("balance", balance);
        values.put("currency", currency);
        values.put("currencyId", currencyId);
        Utility.setDate(values, "lastSyncTime", lastSyncTime);
        values.put("merchantId", merchantId);
        values.put("merchantName", merchantName);
        values.put("locationId", locationId);
        values.put("locationName", locationName);
        // Status is written as its stored text, and a null Double field is put as a null value
        // rather than skipped.
        values.put("status", status);
        values.put("points", points);
        values.put("amountSpent", amountSpent);
        return values;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * For example, a NULL amount column makes getAmount return 0 while isAmountValid returns
     * false, so callers that must tell the two apart check the valid method first.
     */
    public double getAmount() {
        return amount != null ? amount : 0;
    }

    public String getDescription() {
        return description;
    }

    public double getBalance() {
        return balance != null ? balance : 0;
    }

    public String getCurrency() {
        return currency;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getStatus() {
        return status;
    }

    public double getPoints() {
        return points != null ? points : 0;
    }

    public double getAmountSpent() {
        return amountSpent != null ? amountSpent : 0;
    }

    public boolean isAmountValid() {
        return amount != null;
    }

    public boolean isBalanceValid() {
        return balance != null;
    }

    public boolean isPointsValid() {
        return points != null;
    }

    public boolean isAmountSpentValid() {
        return amountSpent != null;
    }

    /**
     * Declared after the methods, but the cursor constructor and getContentValues both use these
     * fields; the SerializedName values are their JSON keys.
     */
    @SerializedName("mid")
    private int merchantId;
    @SerializedName("mn")
    private String merchantName;
    @SerializedName("lid")
    private int locationId;
    @SerializedName("ln")
    private String locationName;
    @SerializedName("status")
    private String status;
    @SerializedName("points")
    private Double points;
    @SerializedName("amountspent")
    private Double amountSpent;

    @Override
    public DbTable getTable() {
        return DbTable.WALLET_TRANSACTION;
    }
}
