/*
 * Key strings for sign-up profile fields: account, address parts, monthly income, card ownership
 * and bank. Each is an interface constant.
 */
package com.mimelor.app.models;

public interface ConstantsSignUp {

	public static final String ACCOUNT_ID = "accountid";
	public static final String UNIT_NO = "unitno";
	public static final String STREET_NAME = "streetname";
	public static final String DISTRICT = "district";
	public static final String CITY = "city";
	public static final String POSTAL_CODE = "postalcode";
	public static final String MONTHLY_INCOME  = "monthlyincome";
	public static final String OWNSCC = "ownscc";
	public static final String BANK = "bank";
	
}
