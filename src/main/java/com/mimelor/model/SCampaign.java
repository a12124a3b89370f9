/*
 * Holds one campaign or reward row as a model. The Cursor constructor reads fixed column positions
 * after the superclass has read its part, and getContentValues writes the same fields back under
 * named keys for the CAMPAIGN table. The other methods work from that state: they test expiry
 * against the inherited end time, work out the discount percentage from retail and campaign value,
 * test membership of the outlet, category and location id lists, and look up NEW and SOLD_OUT
 * tags. Type and subType may be null, and getType treats that case differently from the raw type
 * checks.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.SLog;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.text.DecimalFormat;
import java.util.Date;

public class SCampaign extends SIncident {
	private static final String TAG = "SCampaign";

	public enum CampaignStatus {
		ACTIVE, PUBLISHED, ENDED, DRAFT
	}

	public enum PaypalAccount {

		/**
		 * Upper and lower-case spellings are separate constants, so Enum.valueOf, which matches
		 * case exactly, accepts both forms of each name.
		 */
		SANDBOX, LIVE, sandbox, live
	}

	public enum PaymentMethod {
		CC, PP
	}

	public enum Type {
		CAMPAIGN, REWARD
	};

	public enum SubType {
		TRANSACTIONAL, NON_TRANSACTIONAL, BUY_ZERO_DOLLAR, OPEN, POINT, STAMP
	}

	private String promoCode;
	private String merchantRedemptionCode;
	private String tAndC;
	private String barCodeImage;
	@Deprecated
	private Date couponExpirationTime;
	@Deprecated
	private Date couponStartTime;
	private float retailValue;
	private float campaignValue;
	private Integer merchantId;
	private Integer[] outletIds;
	private Integer[] categoryIds;
	private Integer[] locationIds;
	private CampaignStatus status;
	private String shareLink;
	private STag[] tags;
	private Type type;
	private SubType subType;
	private Integer couponsAvailable;
	private String currency;
	private int currencyId;
	private Integer weight;
    private boolean isAppRedeemable;
    private String[] redemptionLocations;

	/**
	 * Column positions are fixed, so a change to the table's column order must be mirrored here.
	 * Columns 18, 28 and 29 are not read by this class.
	 */
	public SCampaign(Cursor cursor) {
		super(cursor);

		promoCode = cursor.getString(6);
		merchantRedemptionCode = cursor.getString(7);
		tAndC = cursor.getString(8);
		barCodeImage = cursor.getString(9);
		couponExpirationTime = Utility.getDate(cursor, 10);
		couponStartTime = Utility.getDate(cursor, 11);
		retailValue = cursor.getFloat(12);
		campaignValue = cursor.getFloat(13);
		setMerchantId(cursor.getInt(14));
		outletIds = Utility.getIntegerArray(cursor, 15);
		categoryIds = Utility.getIntegerArray(cursor, 16);
		locationIds = Utility.getIntegerArray(cursor, 17);

		// Unlike type and subType, a null or unknown status string is not caught: valueOf throws
		// and the row cannot be loaded.
		setStatus(CampaignStatus.valueOf(cursor.getString(19)));

		shareLink = cursor.getString(20);
		tags = STag.fromJsonArray(cursor.getString(21));
		// A missing or unrecognised value leaves type null, and getType then reports CAMPAIGN.
		try {
			type = Type.valueOf(cursor.getString(22));
		} catch (Exception e) {
		}
		try {
			subType = SubType.valueOf(cursor.getString(23));
		} catch (Exception e) {
		}
		couponsAvailable = cursor.getInt(24);
		currency = cursor.getString(25);
		currencyId = cursor.getInt(26);
		weight = cursor.getInt(27);
		isAppRedeemable = cursor.getInt(30) != 0;
        redemptionLocations = Utility.getStringArray(cursor, 31);
	}

	/**
	 * Adds this class's fields to the superclass values. Status must be non-null or name() throws,
	 * while a null type or subType simply leaves that key out of the result.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("promoCode", promoCode);
		values.put("merchantRedemptionCode", merchantRedemptionCode);
		values.put("tAndC", tAndC);
		values.put("barCodeImage", barCodeImage);
		Utility.setDate(values, "couponExpirationTime", couponExpirationTime);
		Utility.setDate(values, "couponStartTime", couponStartTime);
		values.put("retailValue", retailValue);
		values.put("campaignValue", campaignValue);
		values.put("merchantId", merchantId);
		values.put("outletIds", Utility.getJson(outletIds));
		values.put("categoryIds", Utility.getJson(categoryIds));
		values.put("locationIds", Utility.getJson(locationIds));
		values.put("status", status.name());

		values.put("shareLink", shareLink);

		values.put("couponsAvailable", couponsAvailable);
		values.put("currency", currency);

		Gson gson = new Gson();
		// If Gson fails, the error is logged and the tags key is left out, so the rest of the row
		// is still written.
		try {
			values.put("tags", gson.toJson(tags));
		} catch (Exception e) {
			SLog.e(TAG, "Tags Json Parsing Exception", e);
		}
		if (type != null)
			values.put("type", type.name());
		if (subType != null) {
			values.put("subType", subType.name());
		}
		values.put("currencyId", currencyId);
		values.put("weight", weight);
		values.put("isAppRedeemable", isAppRedeemable);
        values.put("redemptionLocations", Utility.getJson(redemptionLocations));
		return values;
	}

	/**
	 * An ENDED status always counts as expired. Otherwise the campaign is expired once the
	 * inherited end time is at or before now. Any exception, such as one from a null end time, is
	 * swallowed and reported as not expired.
	 */
	public boolean isExpired() {
		try {
			Date currentDate = new Date();
			if (this.status == CampaignStatus.ENDED)
				return true;
			// For example, an end time of 5000 ms and a current time of 5000 ms give 0, which
			// counts as expired.
			return (getEndTime().getTime() - currentDate.getTime()) <= 0;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Applies the same rule as isExpired against the given date, so a null date also ends up as
	 * not expired.
	 */
	public boolean isExpiredForDate(Date date) {
		try {
			if (this.status == CampaignStatus.ENDED)
				return true;
			return (getEndTime().getTime() - date.getTime()) <= 0;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Gives the percentage saved against the retail value, rounded to a whole number by
	 * DecimalFormat. For example, campaignValue 25 and retailValue 100 give (1 - 0.25) * 100 = 75
	 * and the string 75%.
	 */
	public String getDiscountString() {
		String discountString = "";
		try {
			double discountPercentage = (1.0f - (this.campaignValue / this.retailValue)) * 100.0f;
			DecimalFormat df = new DecimalFormat("#");
			String stringDiscountPercentage = String
					.valueOf(df.format(discountPercentage));
			// If the formatted text is NaN, it is replaced by 100, so the result reads 100%.
			if (stringDiscountPercentage.equals("NaN")) {
				stringDiscountPercentage = "100";
			}
			discountString = String.format("%s", (stringDiscountPercentage
					+ "%"));

		} catch (Exception e) {

		}

		return discountString;
	}

	/**
	 * Ids are compared by int value, because == on Integer compares identity. A null id or a null
	 * array gives false. A null element is skipped.
	 */
	private static boolean belongsTo(Integer objectId, Integer[] objectIds) {
		if (objectId != null && objectIds != null) {
			try {
				for (Integer id : objectIds) {
					if (id != null && id.intValue() == objectId.intValue()) {
						return true;
					}
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Reads the raw type field, so a null type never matches here even though getType would report
	 * CAMPAIGN.
	 */
	public boolean isBuyNowZeroDollerCoupon() {
		return (type == Type.CAMPAIGN && subType == SubType.BUY_ZERO_DOLLAR);
	}
	
	public boolean belongsToCategory(Integer categoryId) {
		return SCampaign.belongsTo(categoryId, categoryIds);
	}

	public boolean belongsToLocation(Integer locationId) {
		return SCampaign.belongsTo(locationId, locationIds);
	}

	public boolean belongsToOutlet(Integer outletId) {
		return SCampaign.belongsTo(outletId, outletIds);
	}
	
	public boolean isRewardType(){
		return (type == Type.REWARD);
	}
	
	/**
	 * Also reads the raw field: with a null type this returns false while getType returns
	 * CAMPAIGN.
	 */
	public boolean isCampaignType(){
		return (type == Type.CAMPAIGN);
	}

	@Override
	public DbTable getTable() {
		return DbTable.CAMPAIGN;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public String getMerchantRedemptionCode() {
		return merchantRedemptionCode;
	}

	public String gettAndC() {
		return tAndC;
	}

	public String getBarCodeImage() {
		return barCodeImage;
	}

	public float getRetailValue() {
		return retailValue;
	}

	public float getCampaignValue() {
		return campaignValue;
	}

	public Integer getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(Integer merchantId) {
		this.merchantId = merchantId;
	}

	public Integer[] getOutletIds() {
		return outletIds;
	}

	public Integer[] getCategoryIds() {
		return categoryIds;
	}

	public CampaignStatus getStatus() {
		return status;
	}

	public void setStatus(CampaignStatus status) {
		this.status = status;
	}

	public int getCurrencyId() {
		return currencyId;
	}

	public Integer[] getLocationIds() {
		return locationIds;
	}

	public String getShareLink() {
		return shareLink;
	}

	public STag[] getTags() {
		return tags;
	}
	
	public Type getType(){
		return type == null ? Type.CAMPAIGN : type;
	}
	
	public SubType getSubType(){
		return subType;
	}
	
	public Integer getCouponsAvailable(){
		return couponsAvailable;
	}
	
	public String getCurrency(){
		return currency;
	}

	public int getWeight() {
		return weight;
	}
	
	/**
	 * Returns the first tag in array order whose type matches. With checkValidity set, the tag
	 * must also be valid for the current moment; otherwise validity is ignored. A null tags array
	 * gives null.
	 */
	private STag getTagOfType(STag.TagType tagType, boolean checkValidity){
		STag ret = null;
		if(tags != null){
			for(STag tag : tags){
				if(tag.getTagType() == tagType && (!checkValidity || tag.isValidFor(new Date()))){
					ret = tag;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * A NEW tag counts only while it is valid now, whereas getSoldOutTag returns a SOLD_OUT tag
	 * regardless of validity.
	 */
	public STag getNewTag(){
		return getTagOfType(STag.TagType.NEW, true);
	}
	
	public STag getSoldOutTag(){
		return getTagOfType(STag.TagType.SOLD_OUT, false);
	}

    public boolean isAppRedeemable() {
        return isAppRedeemable;
    }

    public String[] getRedemptionLocations() {
        return redemptionLocations;
    }
}
