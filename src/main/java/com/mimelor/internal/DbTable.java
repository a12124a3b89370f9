package com.mimelor.internal;

/**
 * This enum lists all the tables present in the database.
 * 
 */
public enum DbTable {
	
	/**
	 * Reordering constants changes the ordinal() of every constant after the moved one.
	 */
	FEATURED_CAMPAIGN,
	CAMPAIGN,
	EVENT,
	OUTLET,
	LOCATION,
	MERCHANT,
	CATEGORY,
	COUPON,
	LOCATION_TYPE,
	PROVINCE,
	CITY,
	ORGANISER,
	VENUE,
	STATE,
	COUNTRY,
	WALLET_TRANSACTION,
	WALLET_RECEIPT

}
