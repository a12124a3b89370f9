/*
 * Models one downloaded coupon row. The constructor reads nine fixed columns in order, and
 * getContentValues writes them back for the COUPON table. isCouponExpired combines the status with
 * the expiration time.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SCoupon extends SObject {

	public enum CouponStatus {

		NEW, REDEEMED, REDEEMED_OFFLINE, EXPIRED, REFUNDED, PENDING, ABANDONED
	};

	private Integer campaignId;
	private Date time;
	private CouponStatus status;
	private String offlineInfo;
	private SCampaign.Type type;
	private Date downloadedTime;
	private Date couponExpirationTime;
	private Date couponStartTime;

	/**
	 * Reads columns 0 to 8 in this order. A null or unknown status string makes valueOf throw,
	 * whereas a bad type string is caught and leaves type null.
	 */
	public SCoupon(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setCampaignId(cursor.getInt(1));
		setTime(Utility.getDate(cursor, 2));
		setStatus(CouponStatus.valueOf(cursor.getString(3)));
		setOfflineInfo(cursor.getString(4));
		try {
			type = SCampaign.Type.valueOf(cursor.getString(5));
		} catch (Exception e) {
		}
		downloadedTime = Utility.getDate(cursor, 6);
		couponExpirationTime = Utility.getDate(cursor, 7);
		couponStartTime = Utility.getDate(cursor, 8);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("campaignId", campaignId);
		Utility.setDate(values, "time", time);
		// Status must be non-null here, and a null type leaves the type key out.
		values.put("status", status.name());
		values.put("offlineInfo", offlineInfo);
		if (type != null) {
			values.put("type", type.name());
		}
		Utility.setDate(values, "downloadedTime", downloadedTime);
		Utility.setDate(values, "couponExpirationTime", couponExpirationTime);
		Utility.setDate(values, "couponStartTime", couponStartTime);

		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.COUPON;
	}

	/**
	 * Any status other than NEW, such as REDEEMED or REFUNDED, counts as expired. A NEW coupon is
	 * expired once its expiration time is at or before now. A null expiration time throws inside
	 * the try and yields false.
	 */
	public boolean isCouponExpired() {
		if (status == CouponStatus.NEW) {
			try {
				Date currentDate = new Date();
				return (getCouponExpirationTime().getTime() - currentDate
						.getTime()) <= 0;
			} catch (Exception e) {
			}
			return false;
		} else {
			return true;
		}

	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public CouponStatus getStatus() {
		return status;
	}

	public void setStatus(CouponStatus status) {
		this.status = status;
	}

	public Integer getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}

	public String getOfflineInfo() {
		return offlineInfo;
	}

	public void setOfflineInfo(String offlineInfo) {
		this.offlineInfo = offlineInfo;
	}

	/**
	 * Falls back to CAMPAIGN when the stored type was missing or unknown.
	 */
	public SCampaign.Type getType() {
		return type == null ? SCampaign.Type.CAMPAIGN : type;
	}

	public Date getDownloadedTime() {
		return downloadedTime;
	}
	
	public Date getCouponExpirationTime() {
		return couponExpirationTime;
	}

	public Date getCouponStartTime() {
		return couponStartTime;
	}

}
