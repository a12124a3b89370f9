/*
 * Builds the body of a server request: a PostBody carries the caller, session and SDK version
 * details, and its SParams holds the per-request arguments, most left null unless a caller sets
 * them. The constructor reads the version fields from the SClientManager singleton. The two JSON
 * methods serialize either params alone or the whole body. When extraUserInfo is set, both first
 * merge its entries into the top level of the params object.
 */
package com.mimelor.internal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SClientManager;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostBody {
	
	/**
	 * params starts as an empty SParams bound to this body; auth, endUserId, sessId and locale
	 * stay null until a caller sets them.
	 */
	public PostBody(String appid, String request, String deviceId) {
		super();
		this.appid = appid;
		this.request = request;
		this.deviceId = deviceId;
		this.params = new SParams();
		
		// These three version fields are final, so they hold whatever SClientManager reports at
		// construction time.
		this.version = SClientManager.getInstance().getMimelorServerAPIVersionNo();
		this.clientSDKVersion = SClientManager.getInstance().getMimelorClientSDKVerion();
		this.clientSDKBuildNo = SClientManager.getInstance().getMimelorClientSDKBuildNo();
		
	}

	public String auth;
	public Integer endUserId;
	public String sessId;
	public final String appid;
	public final String request;
	public final boolean compressed = true;
	public final String deviceId;
	public final String clientSDKVersion;
	public final String clientSDKBuildNo;
	public String locale;
	public final String version;
	public SParams params;
	
	public String getParamsJson() {
		// Entries of extraUserInfo are flattened into the top level of the params JSON
		if(params != null && params.extraUserInfo != null) {

			// The map is copied so the merge below leaves the caller's extraUserInfo map
			// unchanged.
			Map<String, Object> extraUserInfoMap = new HashMap<String, Object>(params.extraUserInfo);
			final String json = Utility.getJson(params);
			Gson gson = new Gson();
			java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
			// Round-tripping params through JSON turns its fields into a plain map that can be
			// merged key by key.
			Map<String,Object> tempMap = gson.fromJson(json, type);
			// The nested copy is dropped so extraUserInfo appears only as flattened top-level
			// keys.
			tempMap.remove("extraUserInfo");
			// Params fields are added last, so they win on a key clash: extraUserInfo
			// {"email":"a"} with params.email "b" gives "email":"b".
			extraUserInfoMap.putAll(tempMap);
			final String jsonString = Utility.getJson(extraUserInfoMap);
			return jsonString;
			
		}
		return Utility.getJson(params);
	}
	
	public String getRequestJson() {
		// Entries of extraUserInfo are flattened into the top level of the "params" object
		if(params != null && params.extraUserInfo != null) {

			Map<String, Object> extraUserInfoMap = new HashMap<String, Object>(params.extraUserInfo);
			final String json = Utility.getJson(params);
			Gson gson = new Gson();
			java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
			Map<String,Object> tempMap = gson.fromJson(json, type);
			tempMap.remove("extraUserInfo");
			extraUserInfoMap.putAll(tempMap);
			
			// The whole body is serialized and parsed back into a map so that its "params" entry
			// can be replaced by the merged map, while appid, request and the other top-level keys
			// stay as serialized.
			final String finalJSON = Utility.getJson(PostBody.this);
			java.lang.reflect.Type requestType = new TypeToken<Map<String, Object>>(){}.getType();
			Map<String,Object> requestMap = gson.fromJson(finalJSON, requestType);
			requestMap.put("params", extraUserInfoMap);
			final String finalJSONString = Utility.getJson(requestMap);
			return finalJSONString;
		}
		return Utility.getJson(PostBody.this);
	}
	
	/**
	 * SParams is a non-static inner class, so it can only be created through a PostBody instance,
	 * as the constructor does.
	 */
	public class SParams {
		
		public final SUser.DeviceType deviceType = SUser.DeviceType.ANDROID;
		public String deviceId;
		public String userEmail;
		public String type;
		public Double latitude;
		public Double longitude;
		public Integer endUserId;
		public String title;
		public Integer campaignId;
		public Integer referenceId;
		public HashMap<String,String> addtlparams;
		public Integer locationId;
		public String inquirytype;
		public Integer couponId;
		public ArrayList<SFollow> followUpdateList;
		public String name;
		public String email;
		public String givenName;
		public String familyName;
		public String phoneno;
		public String image;
		public String password;
		public String newPassword;
		public String passcode;
		public String details;
		public String token;
		public Integer transactionId;
		public String lastSyncTime;
		public SUser.AccountType accountType;
		public ArrayList<MembershipParams> membership;
		public SCampaign.PaymentMethod paymentMethod;
		public String timestamp;
		public ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> preferences;
		public Integer createsession;
		public String version;
		public SUser.Gender gender;
		public String dob;
		public Integer outletId;
		public Integer merchantId;
		public Integer categoryId;
		public SClientManager.TrackActionType actionType;
		public SClientManager.TrackObjectType objectType;
		public String objectId;
		public String jsonCode;
		public String membershipId;
		public String memberGroupId;
		public String redemptionCode;
		public Integer eventCampaignId;
		public Map<String, Object> extraUserInfo; 
		/**
		 * Only the "dob" and "passcode" entries are read. A null map, a missing key or a null
		 * value leaves the field untouched, and every other key is ignored.
		 */
		public void setParametersFromMap(HashMap<String, String> params) {
			if(params != null) {
				String dobTemp = params.get("dob");
				if(dobTemp != null) {
					dob = dobTemp;
				}
				
				String passcodeTemp = params.get("passcode");
				if(passcodeTemp != null) {
					passcode = passcodeTemp;
				}
			}
		}
		
	}
	
	/**
	 * MembershipParams is static, so it is built without a PostBody, one for each entry of
	 * SParams.membership.
	 */
	public static class MembershipParams {
		public Integer memberGroupId;
		public String access;
		public String password;
		/**
		 * The third argument is stored in password unchanged.
		 */
		public MembershipParams(Integer memberGroupId, String access, String encripthedPassword) {
			super();
			this.memberGroupId = memberGroupId;
			this.access = access;
			this.password = encripthedPassword;
		}
		
	}

}
