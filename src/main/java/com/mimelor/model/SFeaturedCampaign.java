/*
 * Models a featured placement of a campaign. It reads and writes its campaign id, time window,
 * outlet id list, status and optional campaign type for the FEATURED_CAMPAIGN table. It also
 * answers whether the placement applies to a given outlet or moment.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SFeaturedCampaign extends SObject {

	public enum FeaturedStatus {
		PUBLISHED, ACTIVE, EXPIRED;
	}

	private Integer campaignId;
	private Date startTime;
	private Date endTime;
	private Integer[] outletIds;
	private FeaturedStatus status;
    private SCampaign.Type type;

	public SFeaturedCampaign(Cursor cursor) {
		super(cursor);

		setId(cursor.getInt(0));
        setCampaignId(cursor.getInt(1));
		setStartTime(Utility.getDate(cursor, 2));
		setEndTime(Utility.getDate(cursor, 3));
		setOutletIds(Utility.getIntegerArray(cursor, 4));
		// A null or unknown status throws from valueOf, while a bad type string is caught and
		// leaves type null, which getType reports as CAMPAIGN.
		setStatus(FeaturedStatus.valueOf(cursor.getString(5)));
        try {
            type = SCampaign.Type.valueOf(cursor.getString(6));
        } catch (Exception e ) {}
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("campaignId", campaignId);
		Utility.setDate(values, "startTime", startTime);
		Utility.setDate(values, "endTime", endTime);
		values.put("outletIds", Utility.getJson(outletIds));
		values.put("status", status.name());
        if (type != null)
            values.put("type", type.name());
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.FEATURED_CAMPAIGN;
	}

	/**
	 * Compares ids by int value. A null outletId gives false, and a null outletIds array throws
	 * inside the try and also gives false.
	 */
	public boolean isFeaturedForOutlet(Integer outletId) {
		if (outletId != null) {
			try {
				for (Integer id : this.outletIds) {
					if (id.intValue() == outletId.intValue()) {
						return true;
					}
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * The window is open at both ends: the time must be strictly after startTime and strictly
	 * before endTime. For example, with a start of 1000 ms and an end of 2000 ms, 1000 and 2000
	 * give false and 1500 gives true. A null bound throws inside the try and gives false.
	 */
	public boolean isFeaturedAtCurrentMoment() {
		try {
			Date currentTime = new Date();
			if ((currentTime.compareTo(getStartTime()) > 0)
					&& (currentTime.compareTo(getEndTime()) < 0)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Applies the same strict window test as isFeaturedAtCurrentMoment to the given date, and a
	 * null date gives false.
	 */
	public boolean isFeaturedAtDate(Date date) {
		try {
			if ((date.compareTo(getStartTime()) > 0)
					&& (date.compareTo(getEndTime()) < 0)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Integer getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}

	public Integer[] getOutletIds() {
		return outletIds;
	}

	public void setOutletIds(Integer[] outletIds) {
		this.outletIds = outletIds;
	}

	public FeaturedStatus getStatus() {
		return status;
	}

	public void setStatus(FeaturedStatus status) {
		this.status = status;
	}

    public SCampaign.Type getType(){
        return type == null ? SCampaign.Type.CAMPAIGN : type;
    }
}
