/*
 * Defines the error codes and the Response and Error value types that requests report, plus an
 * Android AsyncTask that runs a RequestRunable off the main thread. A request's work goes in
 * RequestRunable.run, which returns a Response. AsyncTask calls the listener's onStartRequest
 * before that work and onCompleteRequest with the Response after it, both on the main thread. A
 * Response can be built from a service GResponse, or from a caught exception through
 * errorResponseFor, which maps known exception classes to fixed Error codes and messages.
 */
package com.mimelor;

import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.ServiceResponse;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class SRequest {
	
	final static String TAG = "SRequest";
	
	/**
	 * The -1 and 2000x codes are set locally by the factory methods below; other codes arrive from
	 * the service through the GResponse constructor.
	 */
	public final static Integer ERROR_CODE_UN_KNOWN_ERROR = -1; // unKnown error
	public final static Integer ERROR_CODE_NO_INTERNET_CONNECTION = 20001; // no internet connection
	public final static Integer ERROR_CODE_UNKNOWN_HOST = 20002; // UnableToResolveHost
	public final static Integer ERROR_CODE_REQUEST_TIME_OUT = 20003; // Unable to connect
	public final static Integer ERROR_CODE_NOT_SIGNED_ID = 20004; // Not signed in error

	public final static Integer ERROR_CODE_SESSION_TIME_OUT = 108; // Session timed-out
	public final static Integer ERROR_CODE_COUPON_ALREADY_REDEEMED = 20005; // Coupon is already redeemed
	public final static Integer ERROR_CODE_COUPON_EXPIRED = 20006; // Coupon is already expired

	public final static Integer ERROR_CODE_INVALID_REDEEMPTION_CODE = 20007; // Invalid coupon redemption code


	/**
	 * Callbacks run on the main thread, one before and one after the background work.
	 */
	public static interface AsyncTaskListner {
        void onStartRequest();
        void onCompleteRequest(Response pResponse);
    }

    /**
     * Immutable apart from result, which is null for every failure built here and an empty map for
     * a successful GResponse.
     */
    public static class Response {

        public final boolean success;
        public final Error error;
        public HashMap< String, String > result = null;

        /**
         * Always a failure with the given code and message; result stays null.
         */
        public Response( Integer pErrorCode , String pErrorMsg ) {
            this.success = false;
            this.error = new Error( pErrorCode, pErrorMsg );
        }

        public Response( boolean pSuccess, HashMap< String, String > pResult,
                Error pError ) {
            this.success = pSuccess;
            this.result = pResult;
            this.error = pError;
        }

        /*
         * create new response from GResponse
         */

        public Response(ServiceResponse.GResponse response){


            if ( response == null ) {
                this.success = false;
                this.error = Error.unKnownErrorRespnse();
                this.result = null;
                return;
            }


            // Anything other than OK is a failure; a missing service error becomes the unknown
            // error with code -1.
            if (response.result == ServiceResponse.Result.OK ) {

                this.success = true;
                this.error = null;
                // A non-null empty map, so code handling a successful response can read or fill
                // result without a null check.
                result = new HashMap< String, String >(); // always
            }
            else {

                this.success = false;
                if ( response.error == null ) {
                    this.error = Error.unKnownErrorRespnse();
                }
                else {
                    this.error = new Error( response.error.code,
                            response.error.message );
                }
            }

        }



        /*
		 * call this method in catch of an exception
		 */

        public static Response errorResponseFor( Exception exp) {


            // Classes are compared exactly, so a subclass of one of these exceptions falls through
            // to the unknown error and is logged.
            if ( exp.getClass() == NotSignedInException.class ) {
                return notSignedInErrorResponse() ;
            }

            else if ( exp.getClass() == NoInternetConnectionException.class ) {
                return noInternetConnectionErrorResponse() ;
            }
            else if ( exp.getClass() == SocketTimeoutException.class ) {
                return requestTimeOutErrorResponse() ;
            }
            else if ( exp.getClass() == UnknownHostException.class ) {
                return unKnownHostErrorResponse() ;
            }

            else {
                SLog.e(TAG, "SRequest error Exception", exp);
                return unKnownErrorRespnse();
            }

        }


        public static Response unKnownErrorRespnse() {
            return new Response( false, null, Error.unKnownErrorRespnse() );
        }

        public static Response noInternetConnectionErrorResponse() {
            return new Response( false, null, Error.noInternetConnection() );
        }


        public static Response notSignedInErrorResponse() {
            return new Response( false, null, Error.notSignedInErrorResponse() );
        }


        public static Response requestTimeOutErrorResponse() {
            return new Response( false, null, Error.requestTimeOutErrorResponse() );
        }

        public static Response unKnownHostErrorResponse() {
            return new Response( false, null, Error.unKnownHostErrorResponse() );
        }
    }


    public static class Error {
        public final Integer errorCode;
        public final String errorMsg;

        public Error( Integer pErrorCode , String pErrorMsg ) {
            this.errorCode = pErrorCode;
            this.errorMsg = pErrorMsg;
        }


        public static Error unKnownErrorRespnse() {
            return new Error( SRequest.ERROR_CODE_UN_KNOWN_ERROR , "Unknown error" );
        }

        public static Error noInternetConnection() {
            return new Error( SRequest.ERROR_CODE_NO_INTERNET_CONNECTION , 
                    "No internet connection" );
        }


        public static Error notSignedInErrorResponse() {
            return new Error( ERROR_CODE_NOT_SIGNED_ID , 
                    "Please signin first" );
        }

        public static Error requestTimeOutErrorResponse() {
            return new Error( ERROR_CODE_REQUEST_TIME_OUT , 
                    "Unable to connect to server, Please try again later" );
        }

        public static Error unKnownHostErrorResponse() {
            return new Error( ERROR_CODE_UNKNOWN_HOST , 
                    "Unable to connect to server, Please try again later" );
        }

    }

    public static class AsyncTask extends android.os.AsyncTask< Void, Void, Response > {

        /**
         * Supplies the work that doInBackground runs.
         */
        final RequestRunable runable;

        AsyncTaskListner listner;

        public AsyncTask(RequestRunable pRunable, AsyncTaskListner pListner) {
            this.runable = pRunable;
            this.listner = pListner;
        }


        @Override
        protected void onPreExecute() {

            if ( listner != null )
                listner.onStartRequest();

            super.onPreExecute();
        }

        @Override
        protected SRequest.Response doInBackground(Void... params) {

            SRequest.Response response = null;
            try {
                // A task cancelled before it starts returns null without running the work.
                if ( this.isCancelled() )
                    return null;
                response = runable.run();
            }
            catch (Exception e) {
                // Any exception from run is logged and turned into the unknown error response, so
                // the listener still gets a Response.
                SLog.e(TAG, "doInBackground Exception", e);

                response = SRequest.Response.unKnownErrorRespnse();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            // A cancelled task does not notify the listener.
            if ( this.isCancelled() )
                return;
            if ( listner != null )
                listner.onCompleteRequest( result );
            super.onPostExecute( result );
        }


    }


    /**
     * Implementations do the blocking request work and return its Response; they run on the
     * background thread.
     */
    public static interface RequestRunable {

        SRequest.Response run();

    }



}
