/*
 * Static helpers for an Android app's screens: connectivity checks that fall back to alert
 * dialogs, unit and number formatting, share and call intents, a single window-wide loading
 * overlay, user text for failed SRequest responses, per-location distances, share-message
 * templating and a launch-time update popup. Mutable static fields hold state shared by every
 * caller: the mall color and name read by the action bar and colored-text helpers, the loading
 * overlay reference, and a distance cache that getLocationsDistance fills once and
 * getDistanceFromCurrentLocation reads. Error display flows from getErrorMsg into the alert and
 * toast helpers. The update popup runs willShowUpdatePopup, then checkAndShowInAppMessage, which
 * ends either in SplashScreenActivity.loadingFinished or in a dialog.
 */
package com.mimelor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimelor.SClientManager;
import com.mimelor.SLocale;
import com.mimelor.SRequest;
import com.mimelor.app.Constants;
import com.mimelor.app.LanguageSettingsActivity;
import com.mimelor.app.SplashScreenActivity;
import com.mimelor.app.MimelorFragmentActivity;
import com.mimelor.app.fragments.SigninFragment;
import com.mimelor.app.fragments.MimelorFragment;
import com.mimelor.model.SAddress;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCountry;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOutlet;
import com.mimelor.supermalkarawaci.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and none is synchronized, so the public static fields below act as
 * process-wide settings that any screen can read or overwrite, and later readers see the last
 * value written.
 */
public class Utils {

    static final boolean APP_SUPPORTS_MULTI_MALL_OPTIONS = true;
    static final boolean appSupportsDynamicActionBarBackgroundColors = true;
    private static final boolean isDebug = true;

    /**
     * Distance in metres from the device to each location, keyed by location id.
     * getLocationsDistance fills it lazily and sets it back to null whenever the current
     * coordinates are missing or hold the sentinel values 0 or -1, so the next call with a valid
     * fix recomputes it.
     */
    private static SparseArray<Float> s_locationsDistances;
    /**
     * -1 means not chosen yet; updateActionBarBackground then copies DEFAULT_MALL_COLOR into it
     * before painting.
     */
    public static int COLOR_OF_MALL = -1;
    /**
     * Fallback color that getMallColor returns whenever USE_DEFAULT_MALL_COLOR is true, regardless
     * of COLOR_OF_MALL.
     */
    public static int DEFAULT_MALL_COLOR = -1;
    /**
     * Replaced with the app_name string resource by updateActionBarBackground while it is null or
     * empty.
     */
    public static String MALL_NAME = "";
    public static boolean USE_DEFAULT_MALL_COLOR = true;
    public static boolean IS_FIRST_FEATURED = true;
    public  static boolean IS_SHOWED_SIGN_IN = false;

    /**
     * The one loading overlay currently attached to a window's decor view, or null when none is
     * showing; addLoadingView removes any previous one first, so at most one exists at a time.
     */
    static RelativeLayout s_loadingView = null;

    /**
     * Returns true only for an active network that is already connected; a network that is still
     * connecting counts as offline here, unlike isOnline, which accepts connecting networks.
     */
    static public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
             = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Divides by scaledDensity, which already includes the user's font-size setting; for example
     * 36 px at a scaledDensity of 3.0 gives 12 sp.
     */
    public static float convertPixelsToSp(Context context, Float px){
           float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
           return px/scaledDensity;
    }

    /**
     * Multiplies by scaledDensity and truncates toward zero rather than rounding: 14 sp at a
     * scaledDensity of 2.625 gives 36.75, returned as 36.
     */
    public static int convertSpToPixels(Context context,Float sp){
           float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
           return ((int)(sp * scaledDensity));
    }

    /**
     * Returns a new array one element longer with "" at index 0 and every input element shifted
     * right by one, so {"a","b"} becomes {"","a","b"}; an empty input yields a one-element array,
     * and a null input throws.
     */
    public static String[] addEmptyStringIntoFirstItem(String[] input)
    {
    	String[] result = new String[input.length + 1];
    	result[0] = "";
    	for(int i=1; i< result.length; i++)
    		result[i] = input[i-1];
    	return result;
    }
    	
    // converting dp to pixel
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    // converting pixel to dp
    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;

    }

    /**
     * show the alert with no internet connection message and return false if no connection is available
     * return true if connection is available
     */
    public static boolean showInternetConnectionErrorIfnoInternet(Activity activity)
    {
        boolean result = true;
        // Goes through isNetworkAvailable, so a network that is still connecting is treated as no
        // connection and the alert is shown.
        if(!Utils.isNetworkAvailable(activity)) {
            showNoInternetAlert(activity);
            result = false;
        }
        return result;
    }

    /**
     * A null context shows nothing. Title and message are resolved through Constants.Defaults with
     * this context, and the dialog stays cancelable by back or an outside tap.
     */
    public static void  showNoInternetAlert(final Context ctx) {
        if(ctx!=null){
            Logger LOG = LoggerFactory.getLogger(ctx.getClass());
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(Constants.Defaults.APP_NAME.getValue(ctx));
            builder.setMessage(Constants.Defaults.NO_INTERNET_MSG.getValue(ctx));
            LOG.debug("Msg no internet: "+Constants.Defaults.NO_INTERNET_MSG.getValue(ctx));
            // add a button
            builder.setCancelable(true);
            // A null listener on the button means tapping it only dismisses the dialog.
            builder.setNegativeButton( ctx.getString(R.string.ok_text), null );

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * ACTION_CALL asks the system to place the call directly instead of opening the dialer. Only
     * ActivityNotFoundException is caught and logged; any other exception from startActivity
     * reaches the caller, and a null activity does nothing.
     */
    public static void fireCallIntent(Activity activity, String phoneNo){
        if(activity!=null){
            Logger LOG = LoggerFactory.getLogger(activity.getClass());
            try
            {
              Intent callIntent = new Intent(Intent.ACTION_CALL);
              callIntent.setData(Uri.parse("tel:"+phoneNo));      
              activity.startActivity(callIntent);
            }
            catch (ActivityNotFoundException activityException) 
            {
                LOG.error("Calling a Phone Number Call failed " + activityException);
                printException(activityException, LOG);
            }
        }       
    }

    /**
     * Returns the display size in pixels, or (0,0) for a null activity. API 13 and newer read it
     * through Display.getSize; older versions fall back to the deprecated getWidth and getHeight,
     * which give the same pair.
     */
    @SuppressLint("NewApi")
    public  static Point getScreenSize(Activity activity){
        Point point;
        int width,height ;
        if(activity == null)
            point = new Point(0,0);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
            point = new Point(width, height);
        }
        else{
            Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
            point = new Point(width, height);
        }
        return point;
    }



    /**
     * Passing -1 as the request code makes the full overload use startActivity instead of
     * startActivityForResult.
     */
    public static void shareViewTwitter(Activity context, MimelorFragment mimelorFragment, String msg) {
        shareViewTwitter(context, mimelorFragment, msg, -1);
    }
  
    /**
     * Lists every activity that accepts a plain-text ACTION_SEND and launches the first whose
     * class name contains the package prefix, sending msg through the fragment so a result, when
     * requestCode is not -1, returns to it. When nothing matched, the store page for the app opens
     * through the market: scheme, or through the web store URL when no activity handles market
     * links.
     */
    public static void shareViewTwitter(Activity context, MimelorFragment mimelorFragmet, String msg, int requestCode){
        boolean found = false;
        try{
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            // This query intent only serves to list candidate activities; its extra text is never
            // delivered, since the launched intent below carries msg instead.
            share.putExtra(Intent.EXTRA_TEXT, "It's a Tweet!#MyApp");
            share.setType("text/plain");
              
            final PackageManager packageManager = context.getPackageManager();
            List<?> activityList = packageManager.queryIntentActivities(share, 0);
            for (int i = 0, count = activityList.size(); i < count; i++){
                ResolveInfo app = (ResolveInfo) activityList.get(i);
                // Matches on the activity class name rather than the package name and stops at the
                // first match found.
                if (app.activityInfo.name.contains("com.twitter")) {
                    final ActivityInfo activity = app.activityInfo;
                    final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);                       
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setComponent(name);
                    intent.putExtra(Intent.EXTRA_TEXT, msg);

                    if(requestCode == -1)
                        mimelorFragmet.startActivity(intent);
                    else
                        mimelorFragmet.startActivityForResult(intent, requestCode);
                    found = true;
                    break;
                }
            }
        }
        catch(ActivityNotFoundException e){}
          
        if (!found){
            final String appName = "com.twitter.android";
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                     Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
            }
        }
    }

    /**
     * Returns at once for null text. setPackage pins the intent to one app, so resolveActivity is
     * non-null only when that app is installed; then the intent is wrapped in a chooser titled
     * "Share with", otherwise the not-installed message from Constants.Defaults is shown.
     * Exceptions are printed, not thrown.
     */
    public static void shareViaWhatsApp(Activity activity, MimelorFragment mimelorFragment, String text, int requestCode) {
        if (text == null) {
            return;
        }

        try {
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            waIntent.setPackage("com.whatsapp");

            if(waIntent.resolveActivity(activity.getPackageManager()) != null) {
                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                if(requestCode == -1)
                    mimelorFragment.startActivity(Intent.createChooser(waIntent, "Share with"));
                else
                    mimelorFragment.startActivityForResult(Intent.createChooser(waIntent, "Share with"), requestCode);
            }
            else {
                showAlertDialog(activity, Constants.Defaults.MSG_WHATSAPP_NOT_INSTALLED.getValue(activity), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates the overlay with no parent and adds it directly to the decor view, so it covers the
     * whole window, action bar included. Any existing overlay is removed first so that only one is
     * ever tracked; a null activity leaves the current overlay in place.
     */
    public static  void addLoadingView(Activity activity){
        if(activity != null) {
            if (s_loadingView != null) {
                removeLoadingView();
            }
            s_loadingView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.loadingview, null);

            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(s_loadingView);
        }
    }

    /**
     * Detaches the overlay from whatever parent it was added to and clears the reference, so
     * calling it again, or with nothing showing, does nothing.
     */
    public static  void removeLoadingView(){
        if(s_loadingView != null) {
            ((ViewGroup) s_loadingView.getParent()).removeView(s_loadingView);
            s_loadingView = null;
        }

    }

    /**
     * Sends an in-process broadcast with action LOG_IN_OUT_MESSAGE and no extras; only receivers
     * registered through LocalBroadcastManager for that action get it, and other apps never see
     * it.
     */
    public static void broadcastLoginStateChanged(Activity activity) {
        if(activity!=null){
            Intent intent = new Intent("LOG_IN_OUT_MESSAGE");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * A null or empty title falls back to the app name from Constants.Defaults; a null activity or
     * message shows nothing. The listener, which may be null, runs when OK is tapped.
     */
    public static void showAlertDialog(boolean isErrorAlert, Activity activity, String title, String message, DialogInterface.OnClickListener listner)
    {
        if(activity != null && message != null)
        {
            if(TextUtils.isEmpty(title))
                title = Constants.Defaults.APP_NAME.getValue(activity);
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message).setTitle(title);
            builder.setPositiveButton( activity.getString(R.string.ok_text), listner );

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same as the overload above, except the caller decides whether back or an outside tap may
     * dismiss the dialog.
     */
    public static void showAlertDialog(boolean isErrorAlert, Activity activity, String title, String message, boolean isCancelable, DialogInterface.OnClickListener listner)
    {
        if(activity != null && message != null)
        {
            if(TextUtils.isEmpty(title))
                title = Constants.Defaults.APP_NAME.getValue(activity);
            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message).setTitle(title);
            builder.setCancelable(isCancelable);
            builder.setPositiveButton( activity.getString(R.string.ok_text), listner );

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The title is always the app name; a null activity or message shows nothing.
     */
    public static void showAlertDialog(Activity activity, String message, DialogInterface.OnClickListener listner)
    {
        if(activity != null && message != null)
        {

            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message).setTitle(Constants.Defaults.APP_NAME.getValue(activity));
            builder.setPositiveButton( activity.getString(R.string.ok_text), listner );

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    /**
     * The title is passed through unchanged, with no fallback to the app name, so a null title
     * gives a dialog without one.
     */
    public static void showAlertDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listner)
    {
        if(activity != null && message != null)
        {

            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message).setTitle(title);
            builder.setPositiveButton( activity.getString(R.string.ok_text), listner );

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Maps a response to user text: null for success, a fixed Constants.Defaults message for each
     * known SRequest error code, and for other codes the server default keyed "ERROR_" + code when
     * it is longer than one character, otherwise the response's own errorMsg. For example, code 42
     * with no such server default yields error.errorMsg. Any exception during the lookup returns
     * null.
     */
    public static String getErrorMsg(Activity activity, SRequest.Response response){
        try {
            String message = null;
            // The null and success checks come first so that the branches below can read
            // response.error without meeting a null response.
            if (response == null)
                message = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            else if (response.success)
                message = null;
            else if (response.error != null && SRequest.ERROR_CODE_NO_INTERNET_CONNECTION.equals(response.error.errorCode))
                message = Constants.Defaults.NO_INTERNET_MSG.getValue(activity);
            else if (response.error != null && SRequest.ERROR_CODE_REQUEST_TIME_OUT.equals(response.error.errorCode))
                message = Constants.Defaults.TIME_OUT_REQUEST_ERROR_MSG.getValue(activity);
            else if (response.error != null && SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED.equals(response.error.errorCode))
                message = Constants.Defaults.EM_COUPON_ALLREADY_REDEEMED.getValue(activity);
            else if (response.error != null && SRequest.ERROR_CODE_UN_KNOWN_ERROR.equals(response.error.errorCode))
                message = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            else if (response.error != null && SRequest.ERROR_CODE_UNKNOWN_HOST.equals(response.error.errorCode))
                message = Constants.Defaults.EM_UNKNOWN_HOST.getValue(activity);
            else if (response.error != null && SRequest.ERROR_CODE_NOT_SIGNED_ID.equals(response.error.errorCode))
                message = Constants.Defaults.EM_NOT_SIGNED_IN.getValue(activity);
            else if (response.error != null && SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE.equals(response.error.errorCode))
                message = Constants.Defaults.EM_INVALID_REDEEMPTION_CODE.getValue(activity);
            else if (response.error == null)
                message = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            else {
                String errorCodeStr;
                if (response.error.errorCode != null)
                    errorCodeStr = SClientManager.getInstance().getServerDefault(activity, "ERROR_" + response.error.errorCode);
                else
                    errorCodeStr = null;
                // length() > 1 rejects both an empty and a one-character server default, which
                // then fall back to errorMsg.
                if (errorCodeStr != null && errorCodeStr.length() > 1)
                    message = errorCodeStr;
                else {
                    String errorMsg = response.error.errorMsg;
                    message = errorMsg;
                }
            }
            return message;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Does nothing for a successful response; otherwise shows the text from getErrorMsg titled
     * with the app name. If getErrorMsg returns null, the called overload shows no dialog at all.
     */
    public static void showAlertDialog(Activity activity, SRequest.Response response, DialogInterface.OnClickListener onClickListner) {
        try {
            String message;
            String title = Constants.Defaults.APP_NAME.getValue(activity);

            if (response == null)
                message = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            else if (response.success)
                return;
            else
               message = Utils.getErrorMsg(activity, response);

            Utils.showAlertDialog(true,activity, title, message, onClickListner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses no click listener, so OK only dismisses the dialog.
     */
    public static void showAlertDialog(Activity activity, SRequest.Response response) {
    	showAlertDialog(activity, response, null);
    }
    
    /**
     * Toast version of showAlertDialog(Activity, Response) with the same choice of text; any
     * exception while building or showing the toast is swallowed without logging.
     */
    public static void makeToast(Activity activity, SRequest.Response response) {
        try {
            String message;
            
            if (response == null)
                message = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            else if (response.success)
                return;
            else
               message = Utils.getErrorMsg(activity, response);

            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    
    /**
     * Unlike isNetworkAvailable, a network that is still connecting counts as online; a null
     * context returns false.
     */
    public  static boolean isOnline(Context ctx) {
        boolean result = false;
        if(ctx != null){
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true only when online. A null context returns false without any alert, while an
     * offline state shows the no-internet alert and also returns false.
     */
    public static boolean showAlertIfNoInternet(Context ctx){
        boolean result = false;
        if(ctx != null){
            if(!isOnline(ctx))
                showNoInternetAlert(ctx);
            else
                result = true;
        }
        return  result;
    }

    /**
     * Fills MALL_NAME and COLOR_OF_MALL defaults on first use, then paints the action bar and its
     * custom view, if any, with getMallColor. That color is DEFAULT_MALL_COLOR rather than
     * COLOR_OF_MALL while USE_DEFAULT_MALL_COLOR is true.
     */
    public static void updateActionBarBackground(Context c, ActionBar actionBar){
        if(c != null && actionBar != null) {
            if(TextUtils.isEmpty(Utils.MALL_NAME))
                Utils.MALL_NAME = c.getString(R.string.app_name);

            if (Utils.COLOR_OF_MALL == -1)
                Utils.COLOR_OF_MALL = Utils.DEFAULT_MALL_COLOR;

            int colorToChange = Utils.getMallColor();
            actionBar.setBackgroundDrawable(new ColorDrawable(colorToChange));
            actionBar.setDisplayShowTitleEnabled(false);
          
            actionBar.setDisplayShowTitleEnabled(true);
            if (actionBar.getCustomView() != null)
                actionBar.getCustomView().setBackgroundColor(colorToChange);
        }
    }

    /**
     * Computes distances once from SClientManager's current coordinates and returns the cached
     * array afterwards. Null, 0 or -1 for either coordinate counts as no fix: the cache is dropped
     * and null returned. While the coordinates stay valid, the cached values are returned even if
     * they have changed since the cache was filled.
     */
    public static SparseArray<Float> getLocationsDistance(Context c){
        Double lat = SClientManager.getInstance().getLatitude();
        Double lng = SClientManager.getInstance().getLongitude();
        if(lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1) {
        	s_locationsDistances = null;
        	return null;
        }
        // reuse the cached distances if they were already calculated
        if(s_locationsDistances != null)
            return s_locationsDistances;
        
        SparseArray<Float> locationsDistances = new SparseArray<Float>();
        ArrayList<SLocation> locations = SClientManager.getInstance().getAllLocations(c);
        // A location whose coordinates are missing throws inside the try and is left out of the
        // array; distance never returns null, so its -1 results are stored like real ones.
        for(SLocation l : locations) {
        	try{
	            Float dist = distance(lat, lng, l.getCoordinates().getLatitude(), l.getCoordinates().getLongitude());
	            if(dist != null)
	                locationsDistances.put(l.getId(),dist);
        	} catch (Exception e) {
        		e.printStackTrace();
			}
        }
        s_locationsDistances = locationsDistances;
            
        return s_locationsDistances;
    }
    
    /**
     * Returns the distance in metres from Location.distanceBetween, or -1 when any argument is
     * null or the call throws; formatedDistanceInKm treats values at or below 0 as unknown.
     */
    public static Float distance(Double startLatitude, Double startLongitude, Double endLatitude, Double endLongitude) {
    	Float result;
        try {
            if(startLatitude != null && startLongitude != null && endLatitude != null && endLongitude != null){
                float[] results = new float[3]; // results will contain distance [0], initial bearing [1] and final bearing [2]
                Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
                result =  results[0];
            }
            else
                result = -1F;
        } catch (Exception e) {
            e.printStackTrace();
            result = -1F;
        }

        return result;
    }
    
    /**
     * Converts metres to a kilometre label: under 10 km keeps two decimals, otherwise none, so
     * 2345 m gives 2.35 and 15600 m gives 16, each followed by km drawn at 75% size. Zero or
     * negative input, such as the -1 from distance, returns null; a null input fails on unboxing
     * and is caught, also returning null.
     */
    public static CharSequence formatedDistanceInKm(Float distanceInMeters) {
        CharSequence location = null;
    	try {
	    	float distance = distanceInMeters;
	    	if(distance <= 0)
	    		return location;
	
	        distance=distance/1000.0f;
	        String dist, unit;
	        if(distance < 10) {
	        	// String.format uses the default locale, so the decimal separator may be a comma.
	        	dist = String.format("%.2f", distance);
	        } else {
	        	dist = String.format("%.0f", distance);
	        	
	        }
	        unit = "km";
	        SpannableString span1 = new SpannableString(unit);
	        span1.setSpan(new RelativeSizeSpan(0.75f), 0, unit.length(), 0); // set size
	        location = TextUtils.concat(dist, span1);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
        return location;
    }

    /**
     * Joins unit number, street, country name looked up by id, and postal code into one line; unit
     * 12A, street Main, country X and postal code 123 give "12A, Main, X 123". A null address or
     * manager returns an empty string.
     */
    public static String getAddressAsString(Context c, SClientManager sManager, SAddress adr){
        String result = "";
        if(adr != null && sManager != null){
	        char[] comma = ", ".toCharArray();
	
	        // appended is never set back to false, so once any part has been written every later
	        // separator is added even when the following part is null.
	        Boolean appended = false;
	
	        StringBuilder sb = new StringBuilder();
	
	        String part = adr.getUnitNo();
	        if(part != null && part.length() > 0) {
	            sb.append(part);
	            appended = true;
	        }
	
	        if(appended)
	            sb.append(comma);
	        else
	            sb.append(" ");
	
	        part = adr.getStreet();
	        if(part != null) {
	            sb.append(part);
	            appended = true;
	        }
	
	        if(appended)
	            sb.append(comma);
	
	        SCountry country = sManager.getCountryById(c, adr.getCountryId());
	        if(country != null) {
	            part = country.getName();
	        }else
	            part = null;
	
	        if(part != null) {
	            sb.append(part);
	            appended = true;
	        }
	
	        if(appended)
	            sb.append(" ");
	
	        part = adr.getPostalCode();
	        if(part != null) {
	            sb.append(part);
	            appended = true;
	        }
	        result = sb.toString();
        }

        return  result;
    }
    
    
    /**
     * Opens the sign-in fragment only while FIRST_TIME_LUNCH_APP_PREFS_KEY in Home_MyPrefsFile is
     * false, then sets it true. showLanguageSettingsIfFirstLunch reads the same flag but never
     * writes it, so the language screen keeps appearing until this method has run.
     */
    public static void showSignInIfFirstLunch(Activity activity){
        SharedPreferences settings = activity.getSharedPreferences("Home_MyPrefsFile", 0);
        boolean notFirstLaunch = settings.getBoolean("FIRST_TIME_LUNCH_APP_PREFS_KEY", false);

        if(!notFirstLaunch){
            MimelorFragmentActivity.fireFragmentIntent(activity, SigninFragment.class, null);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("FIRST_TIME_LUNCH_APP_PREFS_KEY",true);
            // apply writes the flag asynchronously, but the in-memory preferences see true at
            // once, so a second call in the same process does not open the screen again.
            editor.apply();
        }

    }

    /**
     * Starts the language settings screen for a result with request code SHOW_LANGUAGE_SETTINGS,
     * so the caller's onActivityResult receives it; the first-launch flag is only read here.
     */
    public static void showLanguageSettingsIfFirstLunch(Activity activity){
        SharedPreferences settings = activity.getSharedPreferences("Home_MyPrefsFile", 0);
        boolean notFirstLaunch = settings.getBoolean("FIRST_TIME_LUNCH_APP_PREFS_KEY", false);

        if(!notFirstLaunch){
            Intent intent = new Intent(activity, LanguageSettingsActivity.class);
            activity.startActivityForResult(intent, LanguageSettingsActivity.SHOW_LANGUAGE_SETTINGS);
        }
    }

    /**
     * Reads the label through its resource id. A label given as a literal string rather than a
     * resource has labelRes 0, getString throws, the message is logged and null is returned.
     */
    public static String getAppName(Context context){
        Logger LOG = LoggerFactory.getLogger(context.getClass());
        String title = null;
        try {
            title = context.getResources().getString(context.getApplicationInfo().labelRes);
        } catch(Exception e) {
            printException(e,LOG);
        }
        return title;
    }

    /**
     * Logs only the exception message without a stack trace; a null message is passed to the
     * logger as it is.
     */
    public static void printException(Exception e, Logger LOG) {
        LOG.error(e.getMessage());
    }

    /**
     * patren is a regular expression while the replacement is quoted, so characters like $ or a
     * backslash in values such as links are inserted literally. A null replacement becomes an
     * empty string; a null string or invalid pattern is caught and the input is returned
     * unchanged.
     */
    public static String replaceAllPatren(String string, String patren, String replacement){
        try {
            if(replacement == null)
                replacement = "";
            string = string.replaceAll(patren, Matcher.quoteReplacement(replacement));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return string;
    }

    /**
     * Replaces ***token*** placeholders in templateMsg. App tokens (name, launcher link, share
     * link, app id) are always replaced; campaign, merchant, location and event tokens only when
     * that object is found by its id, and organiser_name only when given, so tokens of absent
     * objects stay in the text. Any exception, such as a null template, yields an empty string.
     */
    public static String getFormatedShareMessage(Context c, Integer campaignId, Integer merchantId, Integer locationId, Integer eventId, String organiserName, String templateMsg){
        SCampaign campaign = SClientManager.getInstance().getCampaignById(c, campaignId);
        SMerchant merchant = SClientManager.getInstance().getMerchantById(c, merchantId);
        SLocation location = SClientManager.getInstance().getLocationById(c, locationId);
        SEvent event = SClientManager.getInstance().getEventCampaignById(c, eventId);
        Logger LOG = LoggerFactory.getLogger(c.getClass());
        String result = "";

        try {
            String baseMsg = new String(templateMsg);
            LOG.debug("baseMsg: " + baseMsg);

            // Asterisks are escaped because the token is used as a regex: "Get ***app_name*** now"
            // becomes "Get " followed by the app name and " now".
            String exp = "\\*\\*\\*app_name\\*\\*\\*";
            String value = Constants.Defaults.APP_NAME.getValue(c);
            baseMsg = replaceAllPatren(baseMsg, exp, value);

            exp = "\\*\\*\\*app_launcher_link\\*\\*\\*";
            value = Constants.Defaults.APP_LAUNCHER_LINK.getValue(c);
            baseMsg = replaceAllPatren(baseMsg, exp, value);

            exp = "\\*\\*\\*app_share_link\\*\\*\\*";
            value = Constants.Defaults.APP_SHARE_LINK.getValue(c);
            baseMsg = replaceAllPatren(baseMsg, exp, value);

            exp = "\\*\\*\\*app_Id\\*\\*\\*";
            value = c.getResources().getString(R.string.appid);
            // Each block below starts from result and stores its last replacement back in result,
            // so the text is threaded through every block; baseMsg only holds the steps inside a
            // block.
            result = replaceAllPatren(baseMsg, exp, value);

            if(campaign != null) {
                exp = "\\*\\*\\*campaign_share_link\\*\\*\\*";
                value = campaign.getShareLink();
                baseMsg = replaceAllPatren(result, exp, value);

                exp = "\\*\\*\\*campaign_name\\*\\*\\*";
                value = campaign.getName();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*campaign_desc\\*\\*\\*";
                value = campaign.getDescription();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*campaign_id\\*\\*\\*";
                value = campaign.getId() + "";
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*campaign_image\\*\\*\\*";
                // Only the first image is used; with no images the token is replaced by an empty
                // string through replaceAllPatren's null handling.
                if(campaign.getImages() != null && campaign.getImages().length>0)
                    value = campaign.getImages()[0];
                else
                    value = null;
                result = replaceAllPatren(baseMsg, exp, value);
            }

            if(merchant != null) {
                exp = "\\*\\*\\*merchant_share_link\\*\\*\\*";
                value = merchant.getShareLink();
                baseMsg = replaceAllPatren(result, exp, value);

                exp = "\\*\\*\\*merchant_name\\*\\*\\*";
                value = merchant.getName();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*merchant_desc\\*\\*\\*";
                value = merchant.getDescription();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*merchant_id\\*\\*\\*";
                value = merchant.getId() + "";
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*merchant_image\\*\\*\\*";
                if(merchant.getImages() != null && merchant.getImages().length>0)
                    value = merchant.getImages()[0];
                else
                    value = null;
                result = replaceAllPatren(baseMsg, exp, value);
            }

            if(location != null) {
                exp = "\\*\\*\\*location_share_link\\*\\*\\*";
                value = location.getShareLink();
                baseMsg = replaceAllPatren(result, exp, value);

                exp = "\\*\\*\\*location_name\\*\\*\\*";
                value = location.getName();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*location_desc\\*\\*\\*";
                value = location.getDescription();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*location_id\\*\\*\\*";
                value = location.getId() + "";
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*location_image\\*\\*\\*";
                if(location.getImages() != null && location.getImages().length>0)
                    value = location.getImages()[0];
                else
                    value = null;
                result = replaceAllPatren(baseMsg, exp, value);
            }

            if(event != null) {
                exp = "\\*\\*\\*event_share_link\\*\\*\\*";
                value = event.getShareLink();
                baseMsg = replaceAllPatren(result, exp, value);

                exp = "\\*\\*\\*event_name\\*\\*\\*";
                value = event.getName();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*event_desc\\*\\*\\*";
                value = event.getDescription();
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*event_id\\*\\*\\*";
                value = event.getId() + "";
                baseMsg = replaceAllPatren(baseMsg, exp, value);

                exp = "\\*\\*\\*event_image\\*\\*\\*";
                if(event.getImages() != null && event.getImages().length>0)
                    value = event.getImages()[0];
                else
                    value = null;
                result = replaceAllPatren(baseMsg, exp, value);
            }

            // organiser_name is replaced last, in the text produced by all the object blocks
            // above.
            if(organiserName != null) {
                exp = "\\*\\*\\*organiser_name\\*\\*\\*";
                value = organiserName;
                result = replaceAllPatren(result, exp, value);
            }

            LOG.debug("getFormatShareMessage: " + result);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Hides the soft keyboard for the view that has focus; with no focused view or window token
     * nothing happens. HIDE_NOT_ALWAYS leaves a keyboard that the user explicitly forced open.
     */
    public static void hideKeyboard(Activity activity){
        Logger LOG = null;
        if(activity != null){
            try {
                LOG = LoggerFactory.getLogger(activity.getClass());
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                if (LOG != null)
                    Utils.printException(e, LOG);
                else
                    e.printStackTrace();
            }

        }
    }

    /**
     * Returns the outlet's name, or an empty string when it has none; a null outlet throws.
     */
    public static String getOutletFullName(Context c, SOutlet outlet){
        String title = "";

        if(outlet.getName() != null){
            title = title + outlet.getName();
            if(Constants.Defaults.APPEND_MALL_NAME_OUTLETS.getIntValue(c) == 1) {
                SLocation location = SClientManager.getInstance().getLocationById(c, outlet.getLocationId());
                if(location != null && location.getName() != null){
                }

            }
        }

        return title;
    }

    /**
     * Parses the text after the first '?': "x?a=1&b=2" gives {a=1, b=2}. Values are not
     * URL-decoded, a later duplicate name overwrites an earlier one, text after a second '?' is
     * dropped, and input without '?' gives an empty map.
     */
    public static Map<String, String> extractParams(String query){
        Map<String, String> map = new HashMap<String, String>();
        if(query!=null) {
            try {
                String[] parts = query.split("\\?");
                if (parts.length > 1) {
                    String[] params = parts[1].split("&");
                    for (String param : params) {
                        try {
                            // A parameter without '=' or with an empty value, like "a=", has no
                            // second split element; the thrown exception is caught and that
                            // parameter is skipped.
                            String name = param.split("=")[0];
                            String value = param.split("=")[1];
                            map.put(name, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Returns true for every context, including null.
     */
    public static boolean isHaveMultipleMalls(Context context){
        return true;
    }

    public static List<SLocation> getListLocations(Context context) {
        return SClientManager.getInstance().getAllLocations(context);
    }

   /**
    * Passes through Float.toString so the printed decimal is rounded rather than the binary value:
    * round(2.675f, 2) gives 2.68 because 2.675f prints as "2.675", and the result is then
    * converted back to the nearest float.
    */
   public static float round(float d, int decimalPlace) {
       return new BigDecimal(Float.toString(d)).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).floatValue();
   }

    /**
     * pressionFormat applies only when value has a positive fraction; whole numbers print as a
     * long with no decimals. With symbol $ and format %.2f, 3.5 gives "$3.50" and 3.0 gives "$3".
     * For -2.5 the fraction is negative, so it prints as "$-2".
     */
    public static String convertFloatValueToString(float value, String currencySymbol, String pressionFormat) {
       String result;
       if((value - (long) value) > 0)
           result = currencySymbol + String.format(pressionFormat, value);
       else
           result = currencySymbol + String.valueOf((long) value);
        return result;
    }

    /**
     * Same rule as convertFloatValueToString, applied to a double.
     */
    public static String convertDoubleValueToString(double value, String currencySymbol, String pressionFormat) {
        String result;
        if((value - (long) value) > 0)
            result = currencySymbol + String.format(pressionFormat, value);
        else
            result = currencySymbol + String.valueOf((long) value);
        return result;
    }

    /**
     * For whole numbers the currency symbol is dropped and the long is printed with grouping
     * separators, right-aligned to at least 8 characters: 1234.0 gives "   1,234". Values with a
     * positive fraction use the symbol and pressionFormat as in the methods above.
     */
    public static String formatDoubleValueToString(double value, String currencySymbol, String pressionFormat) {
        String result;
        if((value - (long) value) > 0)
            result = currencySymbol + String.format(pressionFormat, value);
        else {
            result =  String.format("%,8d", (long) value);
        }
        return result;
    }
    
    /**
     * Accepts anything Double.parseDouble does, including "NaN", "Infinity", hex floats and
     * surrounding whitespace; a null string throws NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
        	Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
          return false;
        }
        return true;
    }
    
    /**
     * Reads a JSON message from LAUNCH_SCREEN_IN_APP_MESSAGE and decides whether to run
     * checkAndShowInAppMessage. The saved preference holds -1 when no delay is pending, or the
     * earliest time in epoch milliseconds at which the message may show again. Returns true when
     * the check ran, which does not mean a dialog appeared; no message, a missing key or a pending
     * delay return false.
     */
    public static boolean willShowUpdatePopup(final Activity activity){
    	 boolean result = false;
    	 if(activity == null)
    		 return  false;
         String jsonMessage = Constants.Defaults.LAUNCH_SCREEN_IN_APP_MESSAGE.getValue(activity);
         System.out.println("jsonMessage: "+ jsonMessage);
         if(jsonMessage != null && jsonMessage.trim().length() > 0) {
        	  try {
        		  JSONObject inAppMessageObject = new JSONObject(jsonMessage);
        		  final String message = inAppMessageObject.getString("message");
        		  final String requiredVersion = inAppMessageObject.getString("requiredVersion");
        		  final boolean isForce  = inAppMessageObject.getBoolean("force");
        		  final String actionUrl = inAppMessageObject.getString("actionUrl");
        		  // Keys are read exactly as spelled here, so the server JSON has to use the same
        		  // spelling or getString throws and nothing is shown.
        		  final String cancelButtonTitle = inAppMessageObject.getString("cancelButonTitle");
        		  final String okButtonTitle = inAppMessageObject.getString("okButonTitle");
        		  final long oncePerTimeInMinutes = inAppMessageObject.getLong("oncePerTimeInMinutes");
        		  
                  SharedPreferences sharedPreferences = activity.getSharedPreferences("Home_MyPrefsFile", 0);
                  long delayTimeRemainingInMilisecons = sharedPreferences.getLong("IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE" , -1);
                  if(delayTimeRemainingInMilisecons == -1){
                	  //validate and show: message, requiredVersion, isForce, cancelButtonTitle, okButtonTitle, actionUrl
                	  checkAndShowInAppMessage(activity, message, requiredVersion, isForce, actionUrl, cancelButtonTitle, okButtonTitle, oncePerTimeInMinutes);
                	  // If checkAndShowInAppMessage throws, control skips this line to the catch
                	  // below, and the method returns false.
                	  result = true;
                  }else{
                	  long currentMiliseconds = Calendar.getInstance().getTimeInMillis();
                	  // With a saved value of 1,000,000 and a current time of 900,000 the method
                	  // returns false; at 1,100,000 the saved value is reset to -1 and the check
                	  // runs with interval 0, so no new delay is saved and the next launch checks
                	  // again.
                	  if(delayTimeRemainingInMilisecons > currentMiliseconds){
                		  return  false;
                	   }else{
	                	  //it show previously but the delay time is passed to show again
	                	  SharedPreferences.Editor edit = sharedPreferences.edit();
	                	  edit.putLong("IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE", -1).apply();
	                	  checkAndShowInAppMessage(activity, message, requiredVersion, isForce, actionUrl, cancelButtonTitle, okButtonTitle, 0);
	                	  result = true;
	                  }
                  }
                    
        	  } catch (Exception e) {
        		  e.printStackTrace();
			  }
          }
         return result;
    }

	/**
	 * Compares the installed versionName with requiredVersionStr through Version.compareTo. A
	 * result of -1 builds a non-cancelable dialog whose OK opens actionUrl and finishes the
	 * activity; a non-forced message also gets a cancel button that continues to
	 * loadingFinished(true). Any other result, or an unknown package name, calls
	 * loadingFinished(true) directly, so the activity must be a SplashScreenActivity.
	 */
	private static void checkAndShowInAppMessage(final Activity activity,final String message, final String requiredVersionStr,final boolean isForce, final String actionUrl, final String cancelButtonTitle, final String okButtonTitle,final long oncePerTimeInMinutes) {
	    try {
           PackageInfo packageInfo = activity.getPackageManager()
                              .getPackageInfo(activity.getPackageName(), 0);
           Version currentVersion = new Version (packageInfo.versionName);
           Version requiredVersion = new Version(requiredVersionStr);
           if(currentVersion.compareTo(requiredVersion) == -1){
        	   // current version is lower than the required version
        	   if(activity == null || message == null){
        		   ((SplashScreenActivity)activity).loadingFinished(true);
        		 }else{
		    		   DialogInterface.OnClickListener confirmListener =  new DialogInterface.OnClickListener() {
		    	              public void onClick(DialogInterface dialog, int which) {
		    	            	  Intent i = new Intent(Intent.ACTION_VIEW);
		    	            	  i.setData(Uri.parse(actionUrl));
		    	            	  activity.startActivity(i);
		    	                  dialog.dismiss();
		    	                  activity.finish();
		    	              }
		    	          };
		    	          
		        		   AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        		   builder.setMessage(message).setTitle(Constants.Defaults.APP_NAME.getValue(activity));
		        		   builder.setCancelable(false); //not cancelable while the popup is showing
		        		   // A forced message has only the OK button on a non-cancelable dialog,
		        		   // so the only way forward is opening actionUrl, which also finishes the
		        		   // activity.
		        		   if(isForce == true){
		        			    builder.setPositiveButton( okButtonTitle, confirmListener ); //positive opens the action url
		        		   }else{
		        			   builder.setPositiveButton( okButtonTitle, confirmListener ); //positive opens the action url
			        		   builder.setNegativeButton( cancelButtonTitle, new DialogInterface.OnClickListener() { //negative continues without update
			        	            public void onClick(DialogInterface dialog, int which) {
		        	            	  dialog.dismiss();
			        	        	  ((SplashScreenActivity)activity).loadingFinished(true);
			        	       	   }
			       	          });
		        		   }
			              // The next allowed time is saved when the dialog is built, not when a
			              // button is tapped; 30 minutes stores now plus 1,800,000 ms, which
			              // willShowUpdatePopup compares on later launches.
			              if(oncePerTimeInMinutes > 0){
			            	  //it show and it allow to show in n minutes
			            	  long timeToSave = Calendar.getInstance().getTimeInMillis() + oncePerTimeInMinutes*60000;
			            	  SharedPreferences sharedPreferences = activity.getSharedPreferences("Home_MyPrefsFile", 0);
			            	  SharedPreferences.Editor edit = sharedPreferences.edit();
			            	  edit.putLong("IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE", timeToSave).apply();
			              }
			              // create and show the alert dialog
			              AlertDialog dialog = builder.create();
			              dialog.show();
        		  }
        		   
           }else{
        	   ((SplashScreenActivity)activity).loadingFinished(true);
           }
        } catch (PackageManager.NameNotFoundException e) {
        	((SplashScreenActivity)activity).loadingFinished(true);
            e.printStackTrace();
        }		
	}

    /**
     * Shows the number centered in 18 sp text with Call and Cancel buttons; a null or empty number
     * shows nothing. Call goes through fireCallIntent, which requires context to be an Activity
     * because of the cast.
     */
    public static void dialPhone(final Context context, final String phoneNo){

        if (phoneNo != null && phoneNo.length() > 0) {

            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Constants.Defaults.APP_NAME.getValue(context));
            TextView tvMessage = new TextView(context);
            tvMessage.setText("\n"+phoneNo+"\n");
            tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
            tvMessage.setTextSize(18);
            builder.setView(tvMessage);
            builder.setPositiveButton(context.getString(R.string.call_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    Utils.fireCallIntent((Activity) context, phoneNo);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            });

            // create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Looks up the distance in metres in the cached map: an outlet uses its location, a location
     * its own id, and a campaign the nearest location among its outlets. Classes are compared
     * exactly, so subclasses get null, as do objects when there is no current fix or no cached
     * entry for the location.
     */
    public static Float getDistanceFromCurrentLocation(Context context, SObject object) {
        Float result = null;
        if(object != null){
            Integer locationId = null;
            if(object.getClass() == SOutlet.class){
                locationId = ((SOutlet)object).getLocationId();
            }else if(object.getClass() == SLocation.class){
                locationId = ((SLocation)object).getId();
            }else if(object.getClass() == SCampaign.class){       //get the min distance from all outlets
                SCampaign campaign  = (SCampaign)object;
                Integer[] outletIds = campaign.getOutletIds();
                Float dist = null;
                SparseArray<Float> locDistHashmap = Utils.getLocationsDistance(context);
                if(locDistHashmap == null)
                    return result;
                for(Integer outletId  : outletIds){
                    SOutlet outlet = SClientManager.getInstance().getOutletById(context, outletId);
                    if(outlet != null) {
                        Float odist = locDistHashmap.get(outlet.getLocationId());
                        if(odist != null){
                            if(dist == null){
                                dist = odist;
                                locationId = outlet.getLocationId();
                            }else {
                                if (odist < dist) {
                                    dist = odist;
                                    locationId = outlet.getLocationId();
                                }
                            }
                        }
                    }
                }

            }
            if(locationId != null){
                SparseArray<Float> locDistHashmap = Utils.getLocationsDistance(context);
                if(locDistHashmap != null)
                    result = locDistHashmap.get(locationId);
            }
        }
        return result;
    }

    /**
     * Each payment button dismisses the dialog before calling its listener, a null listener only
     * dismisses, and cancel only dismisses. The dialog is created before the handlers are attached
     * because they capture it to dismiss it.
     */
    public static void showPaymentOptions(Context context, final View.OnClickListener onClickPaypalListener, final View.OnClickListener onClickCreditCardListener){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater factory = LayoutInflater.from(context);
        View alertView = factory.inflate(R.layout.payment_options_alert_dialog_view, null);

        Button payWithPaypayBtn = (Button)alertView.findViewById(R.id.payWithPaypalBtn);
        Button payWithCreditCardBtn = (Button)alertView.findViewById(R.id.payWithCreditCardBtn);
        Button cancelBtn = (Button)alertView.findViewById(R.id.cancelBtn);

        builder.setView(alertView);

        final AlertDialog alert = builder.create();

        payWithPaypayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (onClickPaypalListener != null) {
                    onClickPaypalListener.onClick(v);
                }
            }
        });
        payWithCreditCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (onClickCreditCardListener != null) {
                    onClickCreditCardListener.onClick(v);
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();



    }
    /**
     * Formats with grouping and no fraction digits using the default locale's symbols and
     * half-even rounding: 1234567.8 gives 1,234,568. A null number gives null, and an object that
     * is not a number makes format throw IllegalArgumentException.
     */
    public static String getDecimalFormatedString(Object number) {
        String result;
        if (number == null) {
            result = null;
        } else {
            DecimalFormat formatter = new DecimalFormat("#,###,###");

            result = formatter.format(number);
        }

        return result;
    }
    /**
     * Prefixes versionName with the word for release in the app language: "in", the legacy code
     * for Indonesian, selects Indonesian, and any other language English. Any failure, including
     * an unknown package, returns null.
     */
    public static String getAppVersionNo(Context context) {
        String result = null;
        try {
            result = SLocale.getLanguage(context).equals("in") ?
                    "Rilis " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                    :
                    "Release " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Colors the first occurrence of the terms phrase with getMallColor; when a translation lacks
     * the phrase, null is returned instead of plain text. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted later at either edge of the phrase uncolored.
     */
    public static SpannableString getCouponTermText(Context context) {
        String couponTermsUse = context.getString(R.string.terms_and_conds_no_color);
        String termText = context.getString(R.string.terms_text);

        int startIndex = couponTermsUse.indexOf(termText);
        SpannableString string;

        if (startIndex >= 0) {
            string = new SpannableString(couponTermsUse);
            string.setSpan(new ForegroundColorSpan(Utils.getMallColor()), startIndex, startIndex + termText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            string = null;
        }
        return string;
    }

    /**
     * Same coloring as getCouponTermText, applied to the location-settings sentence and its
     * settings phrase.
     */
    public static SpannableString getSettingText(Context context) {
        String couponTermsUse = context.getString(R.string.gsp_setting_get_location);
        String termText = context.getString(R.string.setting_location);

        int startIndex = couponTermsUse.indexOf(termText);
        SpannableString string;

        if (startIndex >= 0) {
            string = new SpannableString(couponTermsUse);
            string.setSpan(new ForegroundColorSpan(Utils.getMallColor()), startIndex, startIndex + termText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            string = null;
        }
        return string;
    }

    /**
     * Colors the first occurrence of the my-coupons phrase in the caller's text; the text must not
     * be null, and null is returned when the phrase is absent.
     */
    public static SpannableString getMyCouponText(Context context, String text) {
        String termText = context.getString(R.string.my_coupons);

        int startIndex = text.indexOf(termText);
        SpannableString string;

        if (startIndex >= 0) {
            string = new SpannableString(text);
            string.setSpan(new ForegroundColorSpan(Utils.getMallColor()), startIndex, startIndex + termText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            string = null;
        }
        return string;
    }

    /**
     * Same coloring as getCouponTermText, applied to the learn-more sentence and its link phrase.
     */
    public static SpannableString getLearnMoreText(Context context) {
        String couponTermsUse = context.getString(R.string.learn_more_about_activity_status);
        String termText = context.getString(R.string.learn_more_text);

        int startIndex = couponTermsUse.indexOf(termText);
        SpannableString string;

        if (startIndex >= 0) {
            string = new SpannableString(couponTermsUse);
            string.setSpan(new ForegroundColorSpan(Utils.getMallColor()), startIndex, startIndex + termText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            string = null;
        }
        return string;
    }

    /**
     * COLOR_OF_MALL is ignored while USE_DEFAULT_MALL_COLOR is true; both colors start at -1 until
     * a caller sets them.
     */
    public static final int getMallColor() {
        int value;
        if (USE_DEFAULT_MALL_COLOR) {
            value = DEFAULT_MALL_COLOR;
        } else {
            value = COLOR_OF_MALL;
        }
        return value;
    }

    /**
     * Strings parse case-insensitively as true, Integers are true only when equal to 1, and null
     * or any other type, including Boolean and Long, gives false.
     */
    public static boolean boolValue(Object object) {
        boolean result = false;
        if(object != null) {
            if(object.getClass() == String.class){
                try {
                    result = Boolean.parseBoolean((String) object);
                } catch (Exception e) {
                }
            }else if(object.getClass() == Integer.class){
                try {
                    if(((Integer) object) == 1)
                        result = true;
                } catch (Exception e) {
                }
            }
        }


        return result;
    }


    /**
     * Every branch prints a two-digit day, a short month name and a four-digit year, with month
     * names from Locale.getDefault() rather than the language argument; a null language or date
     * throws.
     */
    public static String formatDate(Date date, String language) {
        String result = new String();
        if(language.equals("en_US")) {
            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            result = formatter.format(date);
        } else if(language.equals("vi_VN")) {
            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            result = formatter.format(date);
        } else {
            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            result = formatter.format(date);
        }

        return  result;
    }
    /**
     * Writes the bytes to crm_scan_image.jpg in DCIM/Mimelor on external storage, or in the DCIM
     * root when that folder can't be made, and returns the path. A write failure is only logged,
     * so the returned path may name a missing or partial file.
     */
    public static String getPathImageSaveToSdcard(byte[] byteArr) {
        String path = getPathFolderSaveImageApp("Mimelor");
        if (path == null)
            path = getGalleryPath();

        File photo = new File(path, "crm_scan_image.jpg");
        // Deleting first means each call keeps only the most recent image.
        if (photo.isFile() && photo.exists()) {
            photo.delete();
        }

        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(photo);
            bos = new BufferedOutputStream(fos);
            bos.write(byteArr);
        } catch (IOException e) {
            Log.e("crm_scan_image", "Exception in photoCallback", e);
        } finally {
            // Closing the buffered stream also closes the underlying file stream; bos is null only
            // when opening the file failed.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return photo.getPath();
    }

    /**
     * mkdir creates only the last folder, so null is returned when DCIM itself is missing or the
     * folder cannot be made, and the caller then uses getGalleryPath.
     */
    private static String getPathFolderSaveImageApp(String folderName) {
        String packageName = folderName == null ? "Mimelor" : folderName;
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + File.separator + packageName);
        if(!folder.exists()) {
            if(folder.mkdir())
                return folder.getPath();
            else
                return null;
        } else {
            return folder.getPath();
        }
    }
    /**
     * Path of the DCIM root with a trailing slash.
     */
    private static String getGalleryPath() {
        return (Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/");
    }
    /**
     * Appends an empty string after a copy of the input; unlike addEmptyStringIntoFirstItem, a
     * null or empty input returns null instead of a one-element array.
     */
    public static String[] addEmptyStringIntoLastItem(String[] input){
        String[] result = null;
        if (input != null && input.length > 0) {
            result = new String[input.length + 1];
            for (int i = 0; i < input.length; i++) {
                result[i] = input[i];
            }
            result[input.length] = "";

        }
        return result;
    }

    /**
     * The anchors with * require every character to be an ASCII letter or digit, so an empty
     * string matches and a null input throws; the pattern is compiled again on each call.
     */
    public static boolean validateAlphabetAndNumericOnly(String input) {
        Pattern mPattern = Pattern.compile("^[a-zA-Z0-9]*$");
        Matcher matcher = mPattern.matcher(input.toString());
        return matcher.find();
    }
}
