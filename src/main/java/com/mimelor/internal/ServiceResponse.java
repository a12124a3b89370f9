/*
 * Defines the shapes of server replies. GResponse wraps a reply with a result flag, a session id,
 * an error and a typed data payload, and the ResponseData subclasses give that payload's fields
 * for each kind of request. A GResponse starts as a failure, so it reads as OK only after result
 * is set to OK. The static factories build failed replies for connection and request errors
 * without any server data.
 */
package com.mimelor.internal;

import com.mimelor.model.SCampaign;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SVenue;
import com.mimelor.model.SWalletReceipt;
import com.mimelor.model.SWalletTransaction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class consists of the classes that is used to map server response.
 * 
 */
public class ServiceResponse {
	
	public enum Result {
		OK,
		NOK,
	}
	
	public static class GError {
		public Integer code;
		public String message;
	}
	
	public static class GResponse<T> {
		
		/**
		 * The default is NOK, so every GResponse built by the constructor is a failure until
		 * result is overwritten.
		 */
		public Result result = Result.NOK;
		public String sessid;
		/**
		 * error is created up front so the constructor can set its message without a null check;
		 * code stays null.
		 */
		public GError error = new GError();
		public T data;
		
		public GResponse(String errorMessage) {
			super();
			// Only the message is set here; result stays NOK and data stays null.
			this.error.message = errorMessage;
		}
		
		/**
		 * dataClass only fixes T for the caller and its value is not read; this message is
		 * readable text, while the two factories below use their method names as the message.
		 */
		static public<T> GResponse<T> noInternetConnectionErrorResponse(Class<T> dataClass) {
			return new GResponse<T>("Check your internet connection and try again");
		}
		
		static public<T> GResponse<T> hostNotReachableErrorResponse(Class<T> dataClass) {
			return new GResponse<T>("hostNotReachableErrorResponse");
		}
		
		static public<T> GResponse<T> exceptionInPostRequestErrorResponse(Class<T> dataClass) {
			return new GResponse<T>("exceptionInPostRequestErrorResponse");
		}
		
	}
	
	/**
	 * ResponseData is an empty base type that adds no fields to the payloads below.
	 */
	public static class ResponseData { }
	
	/**
	 * Generic list payload: the same list, timeZone, lastSyncTime and expiredIds fields are
	 * repeated in GGetCoupons and GGetEventCampaigns for their own types.
	 */
	public static class GData<T> extends ResponseData {
		public ArrayList<T> list;
		public String timeZone;
		public String lastSyncTime;
		public Integer expiredIds[];
		
	}
	
	/**
	 * GGetCoupons has the same fields as GData<SCoupon> plus expiredCampaigns, and it extends
	 * ResponseData directly, not GData.
	 */
	public static class GGetCoupons extends ResponseData {
		public ArrayList<SCoupon> list;
		public String timeZone;
		public String lastSyncTime;
		public Integer expiredIds[];
		
		public ArrayList<SCampaign> expiredCampaigns;
	}
	
	/**
	 * Locations and outlets come in one reply, each with its own expired id array, and they share
	 * one timeZone and lastSyncTime.
	 */
	public static class GDataLocationOutlet extends ResponseData {
		public ArrayList<SLocation> locationList;
		public ArrayList<SOutlet> outletList;
		public String timeZone;
		public String lastSyncTime;
		public Integer expiredLocationIds[];
		public Integer expiredOutletIds[];
		
	}
	
	/**
	 * Events arrive together with their organisers and venues lists in the same payload.
	 */
	public static class GGetEventCampaigns extends ResponseData {
		public ArrayList<SEvent> list;
		public String timeZone;
		public String lastSyncTime;
		public Integer expiredIds[];
		public ArrayList<SOrganiser> organisers;
		public ArrayList<SVenue> venues;
	}

	public static class GCreateCoupon extends ResponseData {
		public Integer couponId;
		public Integer transactionId;
		public SCampaign.PaymentMethod paymentMethod;
	}
	
	public static class GMakePaymentCoupon extends ResponseData {
		public SCampaign.PaymentMethod paymentMethod;
		public SCampaign.PaypalAccount paypalAccount;
		public String token;
	}
	
	public static class GConfirmPaymentCoupon extends ResponseData {
		public Integer campaignId;
		public Integer couponId;
	}
	
	public static class GGetUserFollow extends ResponseData {
		public ArrayList<SFollow> list;
	}
	
	public static class GGetAddressMetaData extends ResponseData {
		
		public ArrayList<SCity> cities;
		
		public ArrayList<SProvince> provinces;
		
		public ArrayList<SState> states;
		
		public ArrayList<SCountry> countries;
		
	}
	public static class GGetConfigrations extends ResponseData {
		
		/**
		 * Configurations arrive as a flat map from string key to string value, with no nesting.
		 */
		public HashMap<String, String> configurations;
		public String lastSyncTime;
		
	}
	
	public static class GGetWallets extends ResponseData {
		
		public ArrayList<SUser.Wallet> wallets;
		
	}
	
	public static class GGetWalletTransactions extends ResponseData {
		
		public ArrayList<SWalletTransaction> transactions;
		public String lastSyncTime;
		
	}
	
	public static class GGetWalletReceipts extends ResponseData {
		
		public ArrayList<SWalletReceipt> list;
		public String lastSyncTime;
		
	}
	
	public static class GUploadImage extends ResponseData {
		
		public String image;
		
	}
}
