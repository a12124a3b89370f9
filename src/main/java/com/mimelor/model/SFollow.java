package com.mimelor.model;

/**
 * One follow of the user: the followed object's id and type, and whether it is followed. Kept in
 * the user's followList (stored with the user JSON) and sent to the server in followUpdateList,
 * so the field names are the JSON keys.
 */
public class SFollow {

	public enum Status {
		FOLLOW, UNFOLLOW
	}

	public enum Type {
		OUTLET, MERCHANT, LOCATION, ORGANISER, VENUE, EVENT_CAMPAIGN
	}

	private Integer objectId;
	private Type type;
	private Status status;

	public SFollow() {
	}

	/**
	 * Copies objectId, type and status.
	 */
	public SFollow(SFollow follow) {
		this.objectId = follow.objectId;
		this.type = follow.type;
		this.status = follow.status;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
