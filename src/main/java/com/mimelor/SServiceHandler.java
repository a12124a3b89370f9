/*
 * Sends signed JSON POST requests to a remote service and turns the replies into GResponse objects
 * with Gson. Each request method gets a fresh PostBody from getParams, fills in its own params,
 * and hands it to requestService, which adds locale, push token, session id, an auth hash and the
 * user id before posting. The reply string is parsed into the matching response type and then
 * passed to processResponse, which stores a new session id or, on a session-timeout error, clears
 * the session and signs the user out. The session id is the shared state between calls, kept
 * through SClientManager. SAsyncTask runs such work on a background thread and reports the result
 * to a listener.
 */
package com.mimelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SBeaconConfigs.GGetIndoorMessages;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.SClientManager.UploadImageType;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DateTimeSerializer;
import com.mimelor.internal.PostBody;
import com.mimelor.internal.PostBody.MembershipParams;
import com.mimelor.internal.PostBody.SParams;
import com.mimelor.internal.ServiceResponse;
import com.mimelor.internal.ServiceResponse.GConfirmPaymentCoupon;
import com.mimelor.internal.ServiceResponse.GCreateCoupon;
import com.mimelor.internal.ServiceResponse.GData;
import com.mimelor.internal.ServiceResponse.GDataLocationOutlet;
import com.mimelor.internal.ServiceResponse.GGetAddressMetaData;
import com.mimelor.internal.ServiceResponse.GGetConfigrations;
import com.mimelor.internal.ServiceResponse.GGetCoupons;
import com.mimelor.internal.ServiceResponse.GGetEventCampaigns;
import com.mimelor.internal.ServiceResponse.GGetUserFollow;
import com.mimelor.internal.ServiceResponse.GGetWalletReceipts;
import com.mimelor.internal.ServiceResponse.GGetWalletTransactions;
import com.mimelor.internal.ServiceResponse.GGetWallets;
import com.mimelor.internal.ServiceResponse.GMakePaymentCoupon;
import com.mimelor.internal.ServiceResponse.GResponse;
import com.mimelor.internal.ServiceResponse.GUploadImage;
import com.mimelor.internal.ServiceResponse.ResponseData;
import com.mimelor.internal.ServiceResponse.Result;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.PaymentMethod;
import com.mimelor.model.SCategory;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;
import com.mimelor.model.SUser.AccountType;
import com.mimelor.model.SUser.Gender;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the service endpoint, app credentials and device id for every request. The request methods
 * block on network I/O, so callers run them off the UI thread, for example through SAsyncTask.
 */
class SServiceHandler {

    /**
     * processResponse only looks at session ids and session errors while this flag is true.
     * Because it is a compile-time constant set to true, that branch runs on every response.
     */
    static final boolean isSessionBased = true;
    /**
     * Error code that processResponse compares with response.error.code to detect an expired
     * session.
     */
    static final Integer SESSION_TIME_OUT_ERROR_CODE = 108;

    /**
     * Default timeout handed through requestService to the POST helpers. Reads, tracking, follow
     * lists, passwords, profile and configuration calls all use it.
     */
    public final static int TIMEOUT = 30000;//ms for get,update requests
    /**
     * Timeout for MakePaypalPayment, twice the default.
     */
    public final static int MAKE_PAYMENT_SERVICE_TIMEOUT = 60000;//ms
    /**
     * Timeout for ConfirmPaypalPayment.
     */
    public final static int CONFIRM_PAYMENT_SERVICE_TIMEOUT = 60000;//ms
    /**
     * Timeout for CreateCoupon.
     */
    public final static int CREATE_COUPON_SERVICE_TIMEOUT = 60000;//ms
    /**
     * Shared by the online and offline RedeemCoupon calls.
     */
    public final static int REDEEM_SERVICE_TIMEOUT = 60000;//ms

    /**
     * Used by both the wallet transaction and the receipt requests, which can return longer lists
     * than the default reads.
     */
    public final static int USER_TRANSACTIONS_SERVICE_TIMEOUT = 60000;//ms

    /**
     * Two minutes, because the upload body carries the whole image as a Base64 string.
     */
    public final static int TIMEOUT_UPLOAD_PHOTO = 120000;//ms;

    private static final String TAG = "SServiceHandler";

    /**
     * Supplies the work for SAsyncTask. Whatever it returns becomes the data argument of the
     * listener, and any Exception it throws is passed there instead.
     */
    public interface SAsyncTaskSource {
        // runs on a background thread
        Object runOnNonUIThread();
    }


    /**
     * Receives the outcome of an SAsyncTask exactly once per execute call.
     */
    public interface SAsyncTaskListner {
        // taskFinished runs on the UI thread when an activity is given
        void taskFinished(int resultCode, String msg, Object data);
    }

    /**
     * A non-static inner class, so an SServiceHandler instance is needed to create one. Each
     * execute call starts a new thread, and nothing stops the same task from being run more than
     * once at the same time.
     */
    public class SAsyncTask {

        private final SAsyncTaskSource mTaskSource;
        private final SAsyncTaskListner mTaskListner;

        public SAsyncTask(Context context, SAsyncTaskSource source, SAsyncTaskListner listner){
            mTaskSource = source;
            mTaskListner = listner;
        }

        /**
         * Passing null means there is no activity to post to, so the listener is called on the
         * worker thread itself.
         */
        public void execute() {
            executeWithResultOnUIThread(null);
        }

        /**
         * Returns at once and does not wait for the thread. If the activity has been finished by
         * the time the work ends, the listener is still posted through runOnUiThread, so callers
         * must check the activity's state inside taskFinished.
         */
        public void executeWithResultOnUIThread(final Activity activity) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // resultCode starts and stays at -1, and the message stays null in every path.
                    // A listener tells success from failure only by checking whether data is an
                    // Exception.
                    int result = -1;
                    String strMessage = null;
                    Object resultObj = null;
                    // Only Exception subclasses are caught here. An Error thrown by the source
                    // ends the thread before the listener is called.
                    try {
                        if (mTaskSource != null) {
                            result = -1;
                            resultObj = mTaskSource.runOnNonUIThread();
                        }
                    } catch (Exception e) {
                        // the exception is handed to the listener as the result object
                        resultObj = e;
                    }

                    // Copied into final locals so the anonymous Runnable below can capture them.
                    final int fresult = result;
                    final String fmessage = strMessage;
                    final Object fobject = resultObj;
                    if (mTaskListner != null) {
                        // With an activity, the callback is queued on its UI thread, which lets
                        // listeners touch views directly.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTaskListner.taskFinished(fresult, fmessage, fobject);
                                }
                            });
                        }
                        else {
                            mTaskListner.taskFinished(fresult, fmessage, fobject);
                        }
                    }
                }
            });
            // One new platform thread per call, with no pool or limit on how many run at once.
            thread.start();
        }

    }

    /**
     * Each constant names one remote operation. Its wire name from serviceName is written into the
     * PostBody, and its name() is also used as a key for stored sync values in
     * parseUserModelResponse.
     */
    enum ServiceType {
        CreateUser,
        AddUserDevice,
        GetUserDetails,
        UpdateUserDetails,
        UpdateUserPreference,
        ForgotPassword,
        ResetPassword,
        CheckUserCredentials,
        SignIn,
        GetCoupons,
        CreateCoupon,
        RedeemCoupon,
        RevokeCouponPurchase,
        MakePaypalPayment,
        ConfirmPaypalPayment,
        TrackActivity,
        SetUserFollow,
        GetUserFollowList,
        GetWallets,
        GetWalletTransactions,
        GetReceipts,
        UploadImage,
        GetActiveCampaigns,
        GetActiveRewards,
        GetCategories,
        GetEventCampaignDetails,
        GetActiveEventCampaigns,
        GetEventDetails,
        GetActiveFeaturedCampaigns,
        GetMerchants,
        GetLocations,
        GetAddressMetaData,
        ContactUs,
        GetShareLink,
        GetConfigurations,
        GetIndoorMessages;

        /**
         * Maps each constant to the service name sent in the request. Two constants can map to the
         * same name and are then told apart by extra params set in getParams.
         */
        private String serviceName() {

            switch (this) {
                case CreateUser:
                    return "CreateUser";
                case AddUserDevice:
                    return "AddUserDevice";
                case GetUserDetails:
                    return "GetUserDetails";
                case UpdateUserDetails:
                    return "UpdateUserDetails";
                case UpdateUserPreference:
                    return "UpdateUserPreference";
                case ForgotPassword:
                    return "ForgotPassword";
                case ResetPassword:
                    return "ResetPassword";
                case CheckUserCredentials:
                    return "CheckUserCredentials";
                case SignIn:
                    return "SignIn";
                case GetCoupons:
                    return "GetCoupons";
                case CreateCoupon:
                    return "CreateCoupon";
                case RedeemCoupon:
                    return "RedeemCoupon";
                case RevokeCouponPurchase:
                    return "RevokeCouponPurchase";
                case MakePaypalPayment:
                    return "MakePaypalPayment";
                case ConfirmPaypalPayment:
                    return "ConfirmPaypalPayment";
                case TrackActivity:
                    return "TrackActivity";
                case SetUserFollow:
                    return "SetUserFollow";
                case GetUserFollowList:
                    return "GetUserFollowList";
                case GetWallets:
                    return "GetWallets";
                case GetWalletTransactions:
                    return "GetWalletTransactions";
                case GetReceipts:
                    return "GetReceipts";
                case UploadImage:
                    return "UploadImage";
                // GetActiveRewards falls through and is sent as "GetActiveCampaigns". getParams
                // then adds params.type = REWARD so the server returns only rewards.
                case GetActiveCampaigns:
                case GetActiveRewards:
                    return "GetActiveCampaigns";
                case GetCategories:
                    return "GetCategories";
                case GetEventCampaignDetails:
                    return "GetEventCampaignDetails";
                case GetActiveEventCampaigns:
                    return "GetActiveEventCampaigns";
                case GetEventDetails:
                    return "GetEventDetails";
                case GetActiveFeaturedCampaigns:
                    return "GetActiveFeaturedCampaigns";
                case GetMerchants:
                    return "GetMerchants";
                case GetLocations:
                    return "GetLocations";
                case GetAddressMetaData:
                    return "GetAddressMetaData";
                case GetShareLink:
                    return "GetShareLink";
                case ContactUs:
                    return "ContactUs";
                case GetConfigurations:
                    return "GetConfigurations";
                case GetIndoorMessages:
                    return "GetIndoorMessages";

            }

            // Needed because Java does not treat a switch over an enum as exhaustive. With every
            // constant listed above, this line is reached only if a new constant is added without
            // a case, and getParams then returns null.
            return null;
        }
    }

    /**
     * Endpoint used for every POST. Its text decides between the HTTPS and plain helpers in
     * requestService.
     */
    private final String accessUrl;
    private final String accessUrlSecondary;
    private final String appId;
    /**
     * Paired with publicKey in the auth hash, and also used as the key for
     * Utility.Security.encrypt on passwords and membership codes.
     */
    private final String privateKey;
    private final String publicKey;
    /**
     * Written into every PostBody by getParams, and sent again as params.deviceId by
     * requestSignIn.
     */
    private final String deviceId;

    /**
     * Stores the configuration only. No network or session work happens until a request method is
     * called.
     */
    public SServiceHandler(String accessUrl, String accessUrlSecondary, String appId, String privateKey, String publicKey, String deviceId) {
        this.appId = appId;
        this.privateKey = privateKey;
        this.accessUrl = accessUrl;
        this.accessUrlSecondary = accessUrlSecondary;
        this.publicKey = publicKey;
        this.deviceId = deviceId;
    }

    /**
     * Shared path for all requests. It completes the body, signs it, posts it and returns the raw
     * reply text. The connectivity and network exceptions are not caught here, so they reach the
     * request methods and, since those call this outside their try blocks, reach their callers
     * too.
     */
    private String requestService(Context c, PostBody requestBody, int timeout) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

        // The language from SLocale is set on every body, so responses can come back in the user's
        // language.
        if (requestBody != null){
            requestBody.locale = SLocale.getLanguage(c);
        }

        // A token set by the caller, as in requestConfirmPaymentCoupon, requestRestPassword or
        // requestAddUserDevice, is kept. Only a null token is replaced with the stored push token.
        if(null == requestBody.params.token){
            requestBody.params.token = SClientManager.getInstance().getGCMPushToken(c);
        }

        // The current session id is attached on every call. It may be null before the first
        // session-bearing reply or after processResponse clears it on timeout.
        requestBody.sessId = SClientManager.getInstance().getSessionId(c);

        // Checked before the auth hash is built, so an offline device fails fast with
        // NoInternetConnectionException and no request is sent.
        if (! Utility.isConnectedToInternet(c)) {
            throw new NoInternetConnectionException();
        }
        // One timestamp is used both inside the hash and as an argument to the POST helper, so the
        // signed time and the sent time always match.
        Date date = new Date();
        String dateString = Utility.getDateAsString(date);
        // The hash covers publicKey + privateKey + the params JSON + the date string, in that
        // order. Any params change made after this line is not part of the signature, so every
        // caller must finish filling params before calling requestService.
        String auth = Utility.getMD5String(publicKey + privateKey + requestBody.getParamsJson() + dateString);
        requestBody.auth = auth;

        // The user id is added only for a signed-in user, and only after the auth value has been
        // computed.
        if (SClientManager.getInstance().isSignedIn(c)) {
            requestBody.endUserId = SClientManager.getInstance().getUserId(c);
        }
        String requestBodyStr = requestBody.getRequestJson();
        SLog.d(TAG, requestBodyStr);

        String responseStr;

        String accessUrl = this.accessUrl;
        if (accessUrl.contains("https")) {
            responseStr = Utility.makeHttpsPOSTRequest(c, accessUrl, requestBodyStr, dateString, publicKey, timeout);
        }else {
            responseStr = Utility.makePOSTRequest(accessUrl, requestBodyStr, dateString, publicKey, timeout);
        }
        // Both the full request and the full reply are logged through SLog, including encrypted
        // passwords and Base64 images.
        SLog.d(TAG, responseStr);

        return responseStr;
    }

    /**
     * Builds a new PostBody for each call, so no params carry over from one request to the next.
     * Returns null for a null type or a type without a wire name.
     */
    private PostBody getParams(ServiceType type) {
        if (type != null) {
            String serviceName = type.serviceName();
            if (serviceName != null) {
                PostBody parms = new PostBody(appId, serviceName, deviceId);
                // Only GetActiveRewards needs an extra field. Other types leave params.type unset,
                // and requestUploadImage later fills it with the image type.
                switch (type) {
                    case GetActiveRewards:
                        parms.params.type = SCampaign.Type.REWARD.name();
                        break;
                }
                return parms;
            }
        }
        return null;
    }

    /**
     * Updates session state from a parsed reply. Returns true only when the result is OK and a
     * sessid is present, after saving that sessid. A null response, an error or an OK reply
     * without a sessid returns false.
     */
    public <T> boolean processResponse(Context c, GResponse<T> response){
        if(null == response){
            return false;
        }

        if(SServiceHandler.isSessionBased == true){
            // A reply that is OK but has no sessid leaves the stored session id unchanged.
            if(response.result == ServiceResponse.Result.OK && null != response.sessid){
                SClientManager.getInstance().setSessionId(c, response.sessid);
                return true;
            }else if(null != response.error && response.error.code == SServiceHandler.SESSION_TIME_OUT_ERROR_CODE){
                SClientManager.getInstance().setSessionId(c, null);
                SClientManager.getInstance().signOut(c);

                // A local broadcast reaches only receivers registered in this app process through
                // LocalBroadcastManager, which lets the UI react to the forced sign-out.
                Intent intent = new Intent("SESSION_EXPIRED_BROADCAST_MESSAGE");
                LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
            }
        }

        return false;
    }

    public void attachUserInfo(SUser user, PostBody postBody) {
    }

    /**
     * Generic reader for list services that return GData<T>. Only the six listed types pass the
     * guard; any other type logs with a stack trace and returns null before any request is made.
     * lastSyncTime is sent as is, letting the server limit the reply to changes since that time.
     */
    protected <T> GResponse<GData<T>> requestData(Context c, String lastSyncTime, ServiceType type, Class<T> classType) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

        if (type != ServiceType.GetActiveCampaigns
                && type != ServiceType.GetActiveRewards
                && type != ServiceType.GetCategories
                && type != ServiceType.GetActiveEventCampaigns
                && type != ServiceType.GetActiveFeaturedCampaigns
                && type != ServiceType.GetMerchants) {
            // GetLocations has a different reply shape and is served by requestLocationOutletData.
            if (type == ServiceType.GetLocations) {
                SLog.e(TAG, "Use other method for getLocaitons : " + type.name(), new Throwable());
            } else {
                SLog.e(TAG, "Not a get service: " + type.name(), new Throwable());
            }
            return null;
        }
        // Gson needs the full generic type, and T is erased at runtime. Each branch therefore
        // builds a concrete TypeToken for the class that was passed in. For example,
        // SCampaign.class with GetActiveRewards parses into GResponse<GData<SCampaign>>.
        Type typeOfSrc = null;
        if (classType == SCampaign.class) {
            typeOfSrc = new TypeToken<GResponse<GData<SCampaign>>>() {
            }.getType();
        }
        else if (classType == SCategory .class) {
            typeOfSrc = new TypeToken<GResponse<GData<SCategory>>>() {
            }.getType();
        }
        else if (classType == SEvent .class) {
            typeOfSrc = new TypeToken<GResponse<GData<SEvent>>>() {
            }.getType();
        }
        else if (classType == SMerchant .class) {
            typeOfSrc = new TypeToken<GResponse<GData<SMerchant>>>() {
            }.getType();
        }
        else if (classType == SFeaturedCampaign .class) {
            typeOfSrc = new TypeToken<GResponse<GData<SFeaturedCampaign>>>() {
            }.getType();
        }
        else if (classType != null){
            SLog.e(TAG, "requestData: Not applicable for : " + classType.getName(), new Throwable());
        }
        else {
            SLog.e(TAG, "requestData: Not applicable", new Throwable());
        }

        final GResponse<GData<T>> response;

        // getParams has already set params.type for GetActiveRewards, so the same body path serves
        // both campaigns and rewards.
        PostBody postbody = getParams(type);
        postbody.params.lastSyncTime = lastSyncTime;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);
        if (json != null) {
            try {
                // A Gson instance with DateTimeSerializer registered for Date, so date fields in
                // list items are read in the service's format rather than Gson's default.
                GsonBuilder gson = new GsonBuilder();
                gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
                response = gson.create().fromJson(json, typeOfSrc);
                // Saves a new session id or handles session expiry. Its boolean result is not
                // used, so a reply with an error result is still returned to the caller.
                processResponse(c, response) ;
            }
            catch (Exception e) {
                SLog.e(TAG, "RequestData Exception", e);
                return null;
            }
        }
        else {
            return null;
        }
        return response;
    }

    /**
     * Fetches outlets for GetLocations into GDataLocationOutlet, using the same Date adapter as
     * requestData. A malformed reply is logged and gives null.
     */
    protected GResponse<GDataLocationOutlet> requestLocationOutletData(Context c, String lastSyncTime) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<GDataLocationOutlet> response;

        PostBody postbody = getParams(ServiceType.GetLocations);
        postbody.params.lastSyncTime = lastSyncTime;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GDataLocationOutlet>>() {
        }.getType();
        try {

            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Date.class, new DateTimeSerializer());

            Gson gson1 = gson.create();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestLocationOutletData Exception", e);
            return null;
        }

        return response;
    }

    /**
     * Fetches active event campaigns into GGetEventCampaigns with the Date adapter. Parse failures
     * return null without logging.
     */
    protected GResponse<GGetEventCampaigns> requestEventCampaigns(Context c, String lastSyncTime) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<GGetEventCampaigns> response;

        PostBody postbody = getParams(ServiceType.GetActiveEventCampaigns);
        postbody.params.lastSyncTime = lastSyncTime;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetEventCampaigns>>() {
        }.getType();
        try {
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Date.class, new DateTimeSerializer());

            Gson gson1 = gson.create();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Requires a user object; null throws NotSignedInException before any network work. The
     * session id and end-user id are still taken from SClientManager inside requestService, not
     * from the user argument.
     */
    protected GResponse<GGetCoupons> requestCoupons(Context c, String lastSyncTime, SUser user) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<GGetCoupons> response;

        ServiceType type = ServiceType.GetCoupons;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.lastSyncTime = lastSyncTime;
        // The default timeout is used here, unlike the wallet transaction and receipt calls, which
        // use the longer user-transactions timeout.
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetCoupons>>() {
        }.getType();
        try {
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Date.class, new DateTimeSerializer());

            Gson gson1 = gson.create();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestCoupons Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Reads the user's wallets. There is no lastSyncTime, so every call asks for the full list.
     */
    protected GResponse<GGetWallets> requestGetUserWallets(Context c, SUser user) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<GGetWallets> response;

        ServiceType type = ServiceType.GetWallets;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetWallets>>() {
        }.getType();
        try {

            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Date.class, new DateTimeSerializer());

            Gson gson1 = gson.create();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestGetUserWallets Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Incremental read of wallet transactions since lastSyncTime, using the 60-second timeout.
     */
    protected GResponse<GGetWalletTransactions> requestWalletTransactions(Context c, String lastSyncTime, SUser user) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<GGetWalletTransactions> response;

        ServiceType type = ServiceType.GetWalletTransactions;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.lastSyncTime = lastSyncTime;
        String json = requestService(c, postbody, SServiceHandler.USER_TRANSACTIONS_SERVICE_TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetWalletTransactions>>() {
        }.getType();
        try {

            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Date.class, new DateTimeSerializer());

            Gson gson1 = gson.create();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestWalletTransactions Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Incremental read of receipts, sent as the GetReceipts service, with the same 60-second
     * timeout as transactions.
     */
    protected GResponse<GGetWalletReceipts> requestWalletReceipts(Context c, String lastSyncTime, SUser user) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }

        final GResponse<GGetWalletReceipts> response;

        ServiceType type = ServiceType.GetReceipts;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.lastSyncTime = lastSyncTime;
        String json = requestService(c, postbody, SServiceHandler.USER_TRANSACTIONS_SERVICE_TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetWalletReceipts>>() {
        }.getType();
        try {

            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Date.class, new DateTimeSerializer());

            Gson gson1 = gson.create();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestWalletReceipts Exception", e);
            return null;
        }

        return response;
    }

    /**
     * Asks the server to create a coupon for campaignId with the chosen payment method and the
     * device position. This and the remaining simple calls parse with a plain Gson that has no
     * DateTimeSerializer registered.
     */
    protected GResponse<GCreateCoupon> requestCreateCoupon(Context c, SUser user, Integer campaignId, PaymentMethod paymentMethod, Double lat, Double lon) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }

        final GResponse<GCreateCoupon> response;

        ServiceType type = ServiceType.CreateCoupon;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.campaignId = campaignId;
        postbody.params.paymentMethod = paymentMethod;
        postbody.params.longitude = lon;
        postbody.params.latitude = lat;
        // Uses the longer create-coupon timeout. Any parse failure is turned into null without
        // logging.
        String json = requestService(c, postbody, SServiceHandler.CREATE_COUPON_SERVICE_TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GCreateCoupon>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Redeems couponId with its redemption code. The time argument is formatted with
     * Utility.getDateAsString, the same helper requestService uses for the signing date. Note that
     * the parameter order is lon then lat.
     */
    protected GResponse<ResponseData> requestRedeemCoupon(Context c, SUser user, Integer couponId, String redemptionCode, Date time, Double lon, Double lat) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.RedeemCoupon;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.couponId = couponId;
        postbody.params.redemptionCode = redemptionCode;
        postbody.params.longitude = lon;
        postbody.params.latitude = lat;
        postbody.params.timestamp = Utility.getDateAsString(time) ;
        String json = requestService(c, postbody, SServiceHandler.REDEEM_SERVICE_TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Redeem path that does not take a signed-in user. Credentials, coupon, location and an
     * already formatted timestamp are copied field by field from a saved SParams, and the password
     * is copied as stored, with no encryption step here. A null params argument throws
     * NullPointerException before any request is made.
     */
    protected GResponse<ResponseData> requestRedeemOfflineCoupon(Context c, SParams params) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.RedeemCoupon;
        PostBody postbody = getParams(type);
        postbody.params.userEmail = params.userEmail;
        postbody.params.password = params.password;
        postbody.params.accountType = params.accountType;
        postbody.params.couponId = params.couponId;
        postbody.params.redemptionCode = params.redemptionCode;
        postbody.params.longitude = params.longitude;
        postbody.params.latitude = params.latitude;
        postbody.params.timestamp = params.timestamp;

        String json = requestService(c, postbody, SServiceHandler.REDEEM_SERVICE_TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Sends RevokeCouponPurchase for a campaign id with the default timeout.
     */
    protected GResponse<ResponseData> requestRevokePurchaseCoupon(Context c, SUser user, Integer campaignId) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.RevokeCouponPurchase;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.campaignId = campaignId;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Starts a payment for transactionId with the given method, using the 60-second payment
     * timeout.
     */
    protected GResponse<GMakePaymentCoupon> requestMakePaymentCoupon(Context c, SUser user, Integer transactionId, PaymentMethod paymentMethod) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }

        final GResponse<GMakePaymentCoupon> response;

        ServiceType type = ServiceType.MakePaypalPayment;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.transactionId = transactionId;
        postbody.params.paymentMethod = paymentMethod;
        String json = requestService(c, postbody, SServiceHandler.MAKE_PAYMENT_SERVICE_TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GMakePaymentCoupon>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Confirms a payment. The payment token is put in params.token, and because it is non-null
     * here, requestService does not replace it with the push token.
     */
    protected GResponse<GConfirmPaymentCoupon> requestConfirmPaymentCoupon(Context c, SUser user, Integer transactionId, String token, Double lon, Double lat) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<GConfirmPaymentCoupon> response;

        ServiceType type = ServiceType.ConfirmPaypalPayment;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.transactionId = transactionId;
        postbody.params.token = token;
        postbody.params.longitude = lon;
        postbody.params.latitude = lat;
        String json = requestService(c, postbody, SServiceHandler.CONFIRM_PAYMENT_SERVICE_TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GConfirmPaymentCoupon>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Sends the whole follow list to SetUserFollow in one request. Each SFollow is serialised by
     * Gson as part of the params.
     */
    protected GResponse<ResponseData> requestSetUserFollow(Context c, SUser user, ArrayList<SFollow> followList) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.SetUserFollow;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.followUpdateList= followList ;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Reads the user's follow list. This is one of the few plain-Gson readers that logs parse
     * failures before returning null.
     */
    protected GResponse<GGetUserFollow> requestGetUserFollow(Context c, SUser user) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }

        final GResponse<GGetUserFollow> response;

        ServiceType type = ServiceType.GetUserFollowList;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetUserFollow>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestGetUserFollows Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Needs no signed-in user. setParametersFromMap runs after email and account type are set, so
     * entries in additionalInfo are applied last. The reply data is read as a flat
     * string-to-string map.
     */
    protected GResponse<HashMap<String, String>> requestForgotPassword(Context c, String userEmail, HashMap<String, String> additionalInfo, SUser.AccountType accountType) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

        final GResponse<HashMap<String, String>> response;

        ServiceType type = ServiceType.ForgotPassword;
        PostBody postbody = getParams(type);
        postbody.params.userEmail = userEmail ;
        postbody.params.accountType = accountType;
        postbody.params.setParametersFromMap(additionalInfo);

        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<HashMap<String, String>>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }
    /**
     * The new password is encrypted with privateKey before sending. The caller's reset token fills
     * params.token, so the push-token default is not applied unless token is null.
     */
    protected GResponse<ResponseData> requestRestPassword(Context c, String token, String newPass) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.ResetPassword;
        PostBody postbody = getParams(type);
        postbody.params.newPassword = Utility.Security.encrypt(newPass, this.privateKey);
        postbody.params.token = token;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Sends the given preference maps together with a token. A null token here is replaced by the
     * push token in requestService.
     */
    protected GResponse<ResponseData> requestUpdateUserPreference(Context c, SUser user, String token, ArrayList<HashMap<Preference, PreferenceStatus>> preferences) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {

        if(user == null){
            throw new NotSignedInException();
        }
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.UpdateUserPreference;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);
        postbody.params.token = token ;
        postbody.params.preferences = preferences;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Registers this device with its push token and a version string. No user is required, so it
     * can run before sign-in.
     */
    protected GResponse<ResponseData> requestAddUserDevice(Context c, String token, String version) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.AddUserDevice;
        PostBody postbody = getParams(type);
        postbody.params.token = token;
        postbody.params.version = version;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Records a user action on an object. Anonymous tracking is allowed: a null user just skips
     * attachUserInfo.
     */
    protected GResponse<ResponseData> requestTrackActivity(Context c, SUser user, TrackActionType actionType, TrackObjectType objectType, Integer objectId, String extraInfo, Double lon, Double lat) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.TrackActivity;
        PostBody postbody = getParams(type);
        if (user != null) {
            attachUserInfo(user, postbody);
        }
        postbody.params.actionType = actionType;
        postbody.params.objectType = objectType;
        postbody.params.longitude = lon;
        postbody.params.latitude = lat;
        // For the four link object types, objectId carries extraInfo and the numeric id moves to
        // referenceId. For the other types, objectId becomes the decimal text of the id, so 42 is
        // sent as "42", and a null id becomes the text "null".
        if (objectType == TrackObjectType.CAMPAIGN_LINK || objectType == TrackObjectType.EVENT_LINK || objectType == TrackObjectType.MERCHANT_LINK || objectType == TrackObjectType.LOCATION_LINK) {
            postbody.params.objectId = extraInfo ;
            postbody.params.referenceId = objectId;
        }
        else {
            postbody.params.objectId = "" + objectId;
        }
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Sends a contact form. All fields are passed as given, with no checks, and no signed-in user
     * is needed.
     */
    protected GResponse<ResponseData> requestContactUs(Context c, String strTitle, String strName, String strEmail, String strInquirytype, String strDetails, String strPhoneNo, Integer locationId) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<ResponseData> response;

        ServiceType type = ServiceType.ContactUs;
        PostBody postbody = getParams(type);
        postbody.params.title = strTitle ;
        postbody.params.name = strName ;
        postbody.params.email = strEmail ;
        postbody.params.inquirytype = strInquirytype ;
        postbody.params.details = strDetails ;
        postbody.params.phoneno = strPhoneNo ;
        postbody.params.locationId = locationId;

        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<ResponseData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }
    /**
     * Signs in with email and the encrypted password, sending this handler's deviceId. The reply
     * is parsed by parseUserModelResponse, so a successful reply also fills extendedDetails and
     * may reset stored sync values.
     */
    protected GResponse<SUser> requestSignIn(Context c, String email, String passwd, AccountType accountType) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<SUser> response;
        ServiceType type = ServiceType.SignIn;
        PostBody postbody = getParams(type);
        postbody.params.userEmail = email ;
        postbody.params.password = Utility.Security.encrypt(passwd, this.privateKey);
        postbody.params.accountType = accountType;
        postbody.params.deviceId = this.deviceId;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);
        try {
            response = parseUserModelResponse(c, json);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestSignIn Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Same fields as sign-in, but the caller supplies token and deviceId. A null token falls back
     * to the push token inside requestService.
     */
    protected GResponse<SUser> requestGetUserDetails(Context c, String email, String passwd, AccountType accountType, String token, String deviceId) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<SUser> response;
        ServiceType type = ServiceType.GetUserDetails;
        PostBody postbody = getParams(type);
        postbody.params.userEmail = email ;
        postbody.params.password = Utility.Security.encrypt(passwd, this.privateKey);
        postbody.params.accountType = accountType;
        postbody.params.token = token;
        postbody.params.deviceId = deviceId;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);
        try {
            response = parseUserModelResponse(c, json);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestGetUserDetails Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Adds memberGroupId and endUserId to the credential check. Passwords are always encrypted
     * here, so callers pass plain text.
     */
    protected GResponse<SUser> requestCheckUserCredentials(Context c, String email, String passwd, AccountType accountType, String token, String deviceId, String memberGroupId, Integer endUserId) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<SUser> response;
        ServiceType type = ServiceType.CheckUserCredentials;
        PostBody postbody = getParams(type);
        postbody.params.userEmail = email ;
        postbody.params.password = Utility.Security.encrypt(passwd, this.privateKey);
        postbody.params.accountType = accountType;
        postbody.params.token = token;
        postbody.params.deviceId = deviceId;
        postbody.params.memberGroupId = memberGroupId;
        postbody.params.endUserId = endUserId;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);
        try {
            response = parseUserModelResponse(c, json);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestCheckUserCredentials Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Sends no credentials at all and depends on the session id and end-user id that
     * requestService adds from SClientManager.
     */
    protected GResponse<SUser> requestGetUserDetails(Context c) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException, NotSignedInException {
        final GResponse<SUser> response;
        ServiceType type = ServiceType.GetUserDetails;
        PostBody postbody = getParams(type);
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);
        try {
            response = parseUserModelResponse(c, json);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestGetUserDetails Exception", e);
            return null;
        }
        return response;
    }

    /**
     * Builds a sign-up request. Personal fields, location, the formatted date of birth and extra
     * info are copied in, and the password is encrypted with privateKey.
     */
    protected GResponse<SUser> requestCreateUser(Context c, String email, String passwd, AccountType accountType, String firstName, String lastName, String token, Double lat, Double lon, Gender gender, Date date, String phoneNumber, String membershipId, String membershipPassword, boolean subscribeEmail, boolean subscribeSms, boolean subscribeCall, boolean subscribeMail, Map<String, Object> listExtraInfo) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        final GResponse<SUser> response;
        ServiceType type = ServiceType.CreateUser;
        PostBody postbody = getParams(type);
        postbody.params.userEmail = email ;
        postbody.params.password = Utility.Security.encrypt(passwd, this.privateKey);
        postbody.params.accountType = accountType;
        postbody.params.givenName = firstName ;
        postbody.params.familyName = lastName ;
        postbody.params.token = token;
        postbody.params.latitude = lat;
        postbody.params.longitude = lon;
        postbody.params.gender = gender ;
        postbody.params.dob = Utility.getDateAsString(date);
        postbody.params.phoneno = phoneNumber ;
        postbody.params.membershipId = membershipId;
        postbody.params.extraUserInfo = listExtraInfo ;

        // A membership entry is sent when either the id or the password is present. For example,
        // an id with a null password still creates one MembershipParams with a null first
        // argument.
        if (membershipId != null || membershipPassword != null) {
            ArrayList<MembershipParams> memInfo = new ArrayList<MembershipParams>();
            memInfo.add(new MembershipParams(null, membershipId, Utility.Security.encrypt(membershipPassword, this.privateKey)));
            postbody.params.membership = memInfo;
        }

        // Requests that the server open a session, so a successful reply can carry a sessid for
        // processResponse to store.
        postbody.params.createsession = 1;

        // The four subscription flags become one map of ENABLE or DISABLE values. It is sent as a
        // list with a single element, the same shape requestUpdateUserPreference uses.
        HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
        pref.put(SUser.Preference.CLIENT_NOTIFICATION_EMAIL, subscribeEmail ? SUser.PreferenceStatus.ENABLE : SUser.PreferenceStatus.DISABLE);
        pref.put(SUser.Preference.CLIENT_NOTIFICATION_SMS, subscribeSms ? SUser.PreferenceStatus.ENABLE : SUser.PreferenceStatus.DISABLE);
        pref.put(SUser.Preference.CLIENT_NOTIFICATION_CALL, subscribeCall ? SUser.PreferenceStatus.ENABLE : SUser.PreferenceStatus.DISABLE);
        pref.put(SUser.Preference.CLIENT_NOTIFICATION_MAIL, subscribeMail ? SUser.PreferenceStatus.ENABLE : SUser.PreferenceStatus.DISABLE);

        postbody.params.preferences = new ArrayList<HashMap<Preference, PreferenceStatus>>();
        postbody.params.preferences.add(pref) ;

        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        // Parse failures here return null without logging. parseUserModelResponse has already
        // logged its own exceptions.
        try {
            response = parseUserModelResponse(c, json);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }
        return response;
    }


    /**
     * Parses a user reply in two passes. First, Gson reads it into GResponse<SUser>. Then, only
     * when the result is OK, the raw "data" object is read again as a map and stored in
     * extendedDetails, so fields that SUser does not declare are still available.
     */
    private GResponse<SUser> parseUserModelResponse(Context c, String jsonString) {

        Type typeOfSrc = new TypeToken<GResponse<SUser>>() {
        }.getType();

        final GResponse<SUser> response;
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(jsonString, typeOfSrc);
            // Non-OK replies are returned as parsed, with extendedDetails left unset and no sync
            // values changed.
            if (response.result == Result.OK) {
                JsonElement jelement = new JsonParser().parse(jsonString);

                // If "data" is missing, getAsJsonObject returns null and the following call
                // throws, so the catch below returns null for that OK reply.
                JsonObject jobject = jelement.getAsJsonObject().getAsJsonObject("data").getAsJsonObject();
                Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> map = new Gson().fromJson(jobject, type);
                response.data.extendedDetails = map;

                //check for last sync
                if(null != jobject){
                    // The flag must be a JSON boolean and true. A string "true" or a number does
                    // not trigger the reset.
                    JsonPrimitive resetLastSyncTimeJsonObject = jobject.getAsJsonPrimitive("resetLastSyncTime");
                    if(null != resetLastSyncTimeJsonObject && resetLastSyncTimeJsonObject.isBoolean() && resetLastSyncTimeJsonObject.getAsBoolean()){
                        // Stores "0" under the enum names of the four campaign-type list services,
                        // for example "GetActiveRewards". GetCategories and GetMerchants are not
                        // reset.
                        SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), "0");
                        SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), "0");
                        SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveFeaturedCampaigns.name(), "0");
                        SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveEventCampaigns.name(), "0");
                    }
                }

            }
        }

        catch (Exception e) {
            // Any failure, including a null or malformed string, returns null. processResponse
            // then receives null and returns false.
            SLog.e(TAG, "ParseUserModelResponse Exception", e);
            return null;
        }

        return response;
    }

    /**
     * Updates the profile of a signed-in user. The new password is sent only when it is non-empty,
     * so "" or null leaves the password unchanged. The preferences list is passed through as
     * given.
     */
    protected GResponse<SUser> requestUpdateUserProfile(Context c, SUser user, String firstName, String lastName, String newPassword, Gender gender, Date dob, String phone, String memeberId, String memberCode, Map<String, Object> listExtraInfo, ArrayList<HashMap<Preference, PreferenceStatus>> listPreferences) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<SUser> response;
        ServiceType type = ServiceType.UpdateUserDetails;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);

        postbody.params.givenName = firstName ;
        postbody.params.familyName = lastName ;

        if (newPassword != null && !newPassword.equals("")) {
            postbody.params.newPassword = Utility.Security.encrypt(newPassword, this.privateKey);
        }
        postbody.params.gender = gender ;
        postbody.params.dob = Utility.getDateAsString(dob);
        postbody.params.phoneno = phone ;
        postbody.params.membershipId = memeberId;
        postbody.params.extraUserInfo = listExtraInfo ;
        postbody.params.preferences = listPreferences ;

        // Unlike requestCreateUser, a membership entry is sent only when both the id and the code
        // are non-null. An id alone is still sent as params.membershipId.
        if (memeberId != null && memberCode != null) {
            ArrayList<MembershipParams> memInfo = new ArrayList<MembershipParams>();
            memInfo.add(new MembershipParams(null, memeberId, Utility.Security.encrypt(memberCode, this.privateKey)));
            postbody.params.membership = memInfo;
        }

        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        try {
            response = parseUserModelResponse(c, json);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }
        return response;
    }

    /**
     * Uploads a Base64 image for the user. The type enum name goes into params.type, and the
     * optional ids go into a side map of extra parameters.
     */
    protected GResponse<GUploadImage> requestUploadImage(Context c, SUser user, UploadImageType imageType, String imageAsBase64String, Integer membershipId, Integer locationId) throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
        if (user == null){
            throw new NotSignedInException();
        }
        final GResponse<GUploadImage> response;

        ServiceType type = ServiceType.UploadImage;
        PostBody postbody = getParams(type);
        attachUserInfo(user, postbody);

        postbody.params.image = imageAsBase64String;
        postbody.params.locationId = locationId;
        if (imageType != null) {
            postbody.params.type = imageType.name();
        }

        // The member id is sent as decimal text under "memberid".
        if (membershipId != null) {
            postbody.params.addtlparams = new HashMap<String, String>();
            postbody.params.addtlparams.put("memberid", "" + membershipId);
        }

        // The location id is written under both "locationId" and "locationid". For example,
        // membershipId 7 and locationId 3 give {memberid:"7", locationId:"3", locationid:"3"}, and
        // locationId is also set on params directly.
        if (locationId != null) {
            if (postbody.params.addtlparams == null) {
                postbody.params.addtlparams = new HashMap<String, String>();
            }
            postbody.params.addtlparams.put("locationId", "" + locationId);
            postbody.params.addtlparams.put("locationid", "" + locationId);
        }

        // Uses the two-minute upload timeout because of the size of the image body.
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT_UPLOAD_PHOTO);

        Type typeOfSrc = new TypeToken<GResponse<GUploadImage>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Fetches address metadata with no parameters and no user. Parse failures are logged and give
     * null.
     */
    protected GResponse<GGetAddressMetaData> requestGetAddressMetaData(Context c) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

        final GResponse<GGetAddressMetaData> response;

        ServiceType type = ServiceType.GetAddressMetaData;
        PostBody postbody = getParams(type);
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetAddressMetaData>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "GetAddressMetaData Exception", e);
            return null;
        }

        return response;
    }

    /**
     * Incremental read of server configuration since lastSyncTime into GGetConfigrations.
     */
    protected GResponse<GGetConfigrations> requestServerConfigrations(Context c, String lastSyncTime) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

        final GResponse<GGetConfigrations> response;

        ServiceType type = ServiceType.GetConfigurations;
        PostBody postbody = getParams(type);
        postbody.params.lastSyncTime = lastSyncTime;
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetConfigrations>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestServerConfigurations Exception", e);
            return null;
        }

        return response;
    }

    /**
     * Sends jsonCode to GetIndoorMessages and parses the reply into GGetIndoorMessages.
     */
    protected GResponse<GGetIndoorMessages> requestBeaconConfigs(Context c, String jsonCode) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

        final GResponse<GGetIndoorMessages> response;

        ServiceType type = ServiceType.GetIndoorMessages;
        PostBody postbody = getParams(type);
        postbody.params.jsonCode = jsonCode;
        // Connectivity is checked here before the call, and requestService checks it again. Either
        // check throws NoInternetConnectionException before anything is sent.
        if (! Utility.isConnectedToInternet(c)) {
            throw new NoInternetConnectionException();
        }
        String json = requestService(c, postbody, SServiceHandler.TIMEOUT);

        Type typeOfSrc = new TypeToken<GResponse<GGetIndoorMessages>>() {
        }.getType();
        try {
            Gson gson1 = new Gson();
            response = gson1.fromJson(json, typeOfSrc);
            processResponse(c, response);
        }
        catch (Exception e) {
            SLog.e(TAG, "RequestServerConfigurations Exception", e);
            return null;
        }
        return response;
    }
}
