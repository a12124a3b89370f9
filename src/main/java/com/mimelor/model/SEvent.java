/*
 * Models one event row. The constructor reads the columns after the superclass's part into plain
 * fields plus an Organiser and a Venue, each holding an id and a type. getContentValues flattens
 * those two back into separate organiser and venue keys for the EVENT table. Tags come from a JSON
 * column, and getNewTag returns the first NEW tag valid at the current moment. All enum columns
 * are parsed without a guard, so each one must hold a known constant name.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.SLog;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SEvent extends SIncident {
	private static final String TAG = "SEvent";

	public enum EventStatus {
		DRAFT, PUBLISHED, LIVE, ENDED;
	}

	public enum EventType {
		ONGOING, ONE_TIME, ONE_OFF;
	}

	public enum RepeatType {
		WEEKLY_ON_DAY, WEEKLY_ON_FRI_SAT, MONTHLY_ON_DAY, YEARLY_ON_DAY, DAILY, NONE
	}

	public enum OrganiserType {
		OUTLET, MERCHANT, LOCATION, ORGANISER
	}

	public enum VenueType {
		OUTLET, LOCATION, ORGANISER, VENUE, MERCHANT
	}

	/**
	 * This is a non-static inner class, so new instances need an enclosing SEvent, which the
	 * constructor supplies by creating them itself.
	 */
	public class Organiser {
		private Integer id;
		private OrganiserType type;

		/**
		 * @return the id
		 */
		public Integer getId() {
			return id;
		}

		/**
		 * @param id
		 *            the id to set
		 */
		public void setId(Integer id) {
			this.id = id;
		}

		/**
		 * @return the type
		 */
		public OrganiserType getType() {
			return type;
		}

		/**
		 * @param type
		 *            the type to set
		 */
		public void setType(OrganiserType type) {
			this.type = type;
		}
	}

	public class Venue {
		private Integer id;
		private VenueType type;

		/**
		 * @return the id
		 */
		public Integer getId() {
			return id;
		}

		/**
		 * @param id
		 *            the id to set
		 */
		public void setId(Integer id) {
			this.id = id;
		}

		/**
		 * @return the type
		 */
		public VenueType getType() {
			return type;
		}

		/**
		 * @param type
		 *            the type to set
		 */
		public void setType(VenueType type) {
			this.type = type;
		}
	}

	private Date campaignStartTime;
	private Date campaignEndTime;
	private String repeatDay;
	private RepeatType repeatType;
	private EventType type;
	private EventStatus status;
	private Organiser organiser;
	private Venue venue;
	private String shareLink;
	private STag[] tags;

	/**
	 * Reads columns 6 to 17 in fixed order. Each valueOf call is unguarded, so a null or unknown
	 * repeat, organiser, venue, event type or status string throws and the row is not loaded.
	 */
	public SEvent(Cursor cursor) {
		super(cursor);
		setCampaignStartTime(Utility.getDate(cursor, 6));
		setCampaignEndTime(Utility.getDate(cursor, 7));
		setRepeatType(RepeatType.valueOf(cursor.getString(8)));
		setRepeatDay(cursor.getString(9));
		// Organiser and Venue are rebuilt from two flat columns each, id first and then type.
		organiser = new Organiser();
		organiser.setId(cursor.getInt(10));
		organiser.setType(OrganiserType.valueOf(cursor.getString(11)));
		venue = new Venue();
		venue.setId(cursor.getInt(12));
		venue.setType(VenueType.valueOf(cursor.getString(13)));
		setType(EventType.valueOf(cursor.getString(14)));
		setStatus(EventStatus.valueOf(cursor.getString(15)));
		shareLink = cursor.getString(16);
		tags = STag.fromJsonArray(cursor.getString(17));
	}

	/**
	 * Requires repeatType, type, status, and the organiser and venue with their types to be
	 * non-null, because name() and getId() are called on them. A row built by the constructor
	 * meets this unless the setters later replaced them with null.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		Utility.setDate(values, "campaignStartTime", campaignStartTime);
		Utility.setDate(values, "campaignEndTime", campaignEndTime);
		values.put("repeatType", repeatType.name());
		values.put("repeatDay", repeatDay);
		values.put("organiserId", organiser.getId());
		values.put("organiserType", organiser.getType().name());
		values.put("venueId", venue.getId());
		values.put("venueType", venue.getType().name());
		values.put("type", type.name());
		values.put("status", status.name());
		values.put("shareLink", shareLink);
		Gson gson = new Gson();
		// A Gson failure is logged and leaves the tags key out, so the rest of the row is still
		// written.
		try {
			values.put("tags", gson.toJson(tags));
		} catch (Exception e) {
			SLog.e(TAG, "Tags Json Parsing Exception", e);
		}
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.EVENT;
	}

	public Date getCampaignStartTime() {
		return campaignStartTime;
	}

	public void setCampaignStartTime(Date eventStartTime) {
		this.campaignStartTime = eventStartTime;
	}

	public Date getCampaignEndTime() {
		return campaignEndTime;
	}

	public void setCampaignEndTime(Date eventEndTime) {
		this.campaignEndTime = eventEndTime;
	}

	public String getRepeatDay() {
		return repeatDay;
	}

	public void setRepeatDay(String repeatDay) {
		this.repeatDay = repeatDay;
	}

	/**
	 * @return the organiser
	 */
	public Organiser getOrganiser() {
		return organiser;
	}

	/**
	 * @param organiser
	 *            the organiser to set
	 */
	public void setOrganiser(Organiser organiser) {
		this.organiser = organiser;
	}

	/**
	 * @return the venue
	 */
	public Venue getVenue() {
		return venue;
	}

	/**
	 * @param venue
	 *            the venue to set
	 */
	public void setVenue(Venue venue) {
		this.venue = venue;
	}

	public RepeatType getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(RepeatType repeatType) {
		this.repeatType = repeatType;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public EventStatus getStatus() {
		return status;
	}

	public void setStatus(EventStatus status) {
		this.status = status;
	}

	public String getShareLink() {
		return shareLink;
	}

	public STag[] getTags() {
		return tags;
	}

	/**
	 * Returns the first tag in array order with the requested type. When checkValidity is true,
	 * the tag must also be valid for the current moment. A null tags array gives null.
	 */
	private STag getTagOfType(STag.TagType tagType, boolean checkValidity) {
		STag ret = null;
		if (tags != null) {
			for (STag tag : tags) {
				if (tag.getTagType() == tagType
						&& (!checkValidity || tag.isValidFor(new Date()))) {
					ret = tag;
					break;
				}
			}
		}
		return ret;
	}

	public STag getNewTag() {
		return getTagOfType(STag.TagType.NEW, true);
	}

}
