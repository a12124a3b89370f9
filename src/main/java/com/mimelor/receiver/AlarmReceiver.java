/*
 * Schedules AlarmManager broadcasts that all come back to this receiver, where onReceive branches
 * on the ALARM_TYPE_KEY extra. Coupon expiry reminders form a chain: scheduling picks one reminder
 * time before expiry from server-supplied or default configs, and when that alarm fires
 * handleCouponExpiry shows the notification and then schedules the next reminder for the same
 * coupon. Alarms are told apart by request code, which is the coupon id for coupon reminders and a
 * fixed constant for the location check and beacon restart alarms, so scheduling with a code
 * already in use replaces the earlier alarm. Other branches call into SClientManager and
 * SBeaconHandler, or act on taps from interactive notifications.
 */
package com.mimelor.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.mimelor.SBeaconHandler;
import com.mimelor.SClientManager;
import com.mimelor.SLog;
import com.mimelor.SRequest;
import com.mimelor.device.DeviceUtility;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * Default Alarm BroadcastReceiver
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String TAG = "AlarmReceiver";

    /**
     * Static Keys defined *
     */
    static final String COUPON_ID_KEY = "COUPON_ID";
    /**
     * Name of the string extra that onReceive reads to choose a branch; every Bundle built here
     * for an alarm sets it.
     */
    public static final String ALARM_TYPE_KEY = "ALARM_TYPE_KEY";
    static final String ALARM_TYPE_COUPON_EXPIRY = "ALARM_TYPE_COUPON_EXPIRY";
    static final String ALARM_TYPE_INTERACTIVE_NOTIFICATION = "INTERACTIVE_NOTIFICATION";
    /**
     * Alarm type for the repeating alarm set by scheduleRepeatingAlaramForLocationServiceRestart;
     * each firing restarts monitoring and then calls energySaver.
     */
    static final String ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK = "ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK";
    // Alarm ID definition
    static final int REPEATING_ALARM_LOCATION_CHECK_ALARAM_ID = 10;
    /**
     * Request code for the first beacon restart alarm; the second one uses this value plus one, so
     * the two alarms do not replace each other.
     */
    static final int BLE_SERVICE_ALARM_ID = 20;
    public static final int BLE_SERVICE_REPEATING_ALARM_ID = 30;
    public static final int BLE_SERVICE_START_HOUR_ALARM_ID = 31;
    public static final int BLE_SERVICE_END_HOUR_ALARM_ID = 32;


    public static final String ALARM_TYPE_BLE_SERVICE_REPEATING = "ALARM_TYPE_BLE_SERVICE_REPEATING";
    public static final String ALARM_TYPE_BLE_SERVICE_START_HOUR = "ALARM_TYPE_BLE_SERVICE_START_HOUR";
    public static final String ALARM_TYPE_BLE_SERVICE_END_HOUR = "ALARM_TYPE_BLE_SERVICE_END_HOUR";

    /*****************************/

    static final String COUPON_EXPIRY_MSG_KEY = "COUPON_EXPIRY_MSG";
    /**
     * Server default key whose value, if present and non-empty, replaces
     * DEFAULT_COUPON_EXPIRY_CONFIGS_JSON.
     */
    static final String COUPON_EXPIRY_NOTIFICATIONS_CONFIGS_KEY = "EXPIRY_NOTIFICATIONS_CONFIGS";
    static final String LOCALE_TXT_DAY_KEY = "LOCALE_TXT_DAY";
    static final String LOCALE_TXT_DAYS_KEY = "LOCALE_TXT_DAYS";
    static final String LOCALE_TXT_HOUR_KEY = "LOCALE_TXT_HOUR";
    static final String LOCALE_TXT_HOURS_KEY = "LOCALE_TXT_HOURS";
    /**
     * Template for reminder text; getExpiryMessage swaps each triple-star placeholder for the
     * campaign name, the merchant name and a count of days or hours. The server default under
     * COUPON_EXPIRY_MSG_KEY takes its place when set.
     */
    static final String DEFAULT_COUPON_EXPIRY_MSG = "***campaign_name*** from ***merchant_name*** "
            + "will expire in ***expire_time***. Visit the store to redeem.";
    /**
     * Default reminder rules, parsed by Gson into ExpiryNotificationConfig. A coupon whose
     * validity is longer than 7 days is reminded 2 days or 1 day before expiry. One longer than 2
     * days gets 1 day or 2 hours before. One longer than 0.08333333 days (2 hours) gets 2 hours
     * before. All intervals are in seconds.
     */
    static final String DEFAULT_COUPON_EXPIRY_CONFIGS_JSON = ""
            + "["
            + "{\"noOfDays\":7,\"expiryNotifTimeIntervalsInSecs\":[86400,172800]}, "
            + "{\"noOfDays\":2,\"expiryNotifTimeIntervalsInSecs\":[7200,86400]},"
            + "{\"noOfDays\":0.08333333,\"expiryNotifTimeIntervalsInSecs\":[7200]}"
            + "]";

    /***********************************************/


    static final long MILI_SEC_IN_A_DAY = 1000 * 60 * 60 * 24;
    /**
     * These products stay inside int range (86,400,000 for a day) before widening to long.
     */
    static final long MILI_SEC_IN_AN_HOUR = 1000 * 60 * 60;
    static final long MILI_SEC_IN_A_WEEK = 7 * MILI_SEC_IN_A_DAY;
    /**
     * Period of the repeating location check alarm: 60,000 ms, so it fires about once a minute.
     */
    static final long REPEATING_ALARM_LOCATION_CHECK_TIMEINTERVAL = (60 * 1000);
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null or unknown alarm type matches no branch and the broadcast is ignored.
        SLog.d(TAG, "Alarm onReceive");
        // Every exception from the handlers is absorbed here, so a failing alarm never propagates
        // out of onReceive.
        try {
            String type = intent.getStringExtra(ALARM_TYPE_KEY);
            if (type != null && type.equals(ALARM_TYPE_COUPON_EXPIRY)) {
                handleCouponExpiry(context, intent);
            } else if (type != null && type.equals(ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK)) {
                SLog.d(TAG, "repeating alaram receiver");
                // Monitoring is started before energySaver runs, on every tick of the repeating
                // alarm.
                SClientManager.getInstance().startMonitoring(context);
                SBeaconHandler.getInstance().energySaver();
            } else if (type != null && type.equals(ALARM_TYPE_INTERACTIVE_NOTIFICATION)) {
                SLog.d(TAG, "alaram receiver interactive notification");
                handleInteractiveNotification(context, intent);
            }   else if (type != null && type.equals(ALARM_TYPE_BLE_SERVICE_REPEATING)) {
                SLog.d(TAG, "ALARM_TYPE_BLE_SERVICE_REPEATING");
                SBeaconHandler.getInstance().energySaver();
            } else if (type != null && type.equals(ALARM_TYPE_BLE_SERVICE_START_HOUR)) {
                SLog.d(TAG, "ALARM_TYPE_BLE_SERVICE_START_HOUR");
                SBeaconHandler.getInstance().restart();

            } else if (type != null && type.equals(ALARM_TYPE_BLE_SERVICE_END_HOUR)) {
                SLog.d(TAG, "ALARM_TYPE_BLE_SERVICE_END_HOUR");
                SBeaconHandler.getInstance().disable();


            }

        } catch (Exception exp) {

        }
    }


    /**
     * handleInteractiveNotification
     *
     * @param context Context
     * @param intent  Intent
     */
    private void handleInteractiveNotification(Context context, Intent intent) {
        // intentType and notificationId default to 0 when the tap intent lacks them, which takes
        // the do-nothing branch.
        int intentType = intent.getIntExtra("intentType", 0);
        int notificationId = intent.getIntExtra("notificationId", 0);

        // Type 0 returns before the cancel below, so the notification stays on screen. Every other
        // type ends with notificationId cancelled, except Get Now while signed out, which keeps it
        // for another tap after signing in.
        switch (intentType) {
            case 0:
                return; // do nothing, the notification is left as it is
            case 1:
                // The id travels as a string. A value that does not parse leaves id at 0, so no
                // request is made and the notification is still cancelled.
                String type = intent.getStringExtra("type");
                String idstr = intent.getStringExtra("id");
                int id = 0;
                try {
                    id = Integer.parseInt(idstr);
                } catch (Exception exp) {
                }

                // Only type "c" with a positive id asks the server to create the coupon. Other
                // types under intentType 1 just dismiss the notification.
                if (id > 0 && type.equals("c")) {
                    if (SClientManager.getInstance().isSignedIn(context) == false) {
                        return;
                    }

                    // Runs the coupon creation request with a listener that only logs completion.
                    // The result is not used here.
                    SClientManager.getInstance().requestCreateCouponSynchronously(context, id, null, new SRequest.AsyncTaskListner() {

                        @Override
                        public void onStartRequest() {


                        }

                        @Override
                        public void onCompleteRequest(SRequest.Response response) {

                            SLog.d(TAG, "Download complete");
                        }
                    });
                }
                // intentType values other than 0 and 1 fall straight through to the cancel below.
                break;
        }


        // Removes the tapped notification by the id it was posted with.
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationMgr != null)
            notificationMgr.cancel(notificationId);
    }

    /**
     * handleCouponExpiry
     *
     * @param context Context
     * @param intent  Intent
     */
    private void handleCouponExpiry(Context context, Intent intent) {

        try {
            // Each early return below still runs the finally block, so the reminder chain goes on
            // even while the user is signed out or has the preference turned off.
            if (SClientManager.getInstance().isSignedIn(context) == false)
                return;

            // userid is stamped into the alarm at scheduling time. -1 means the extra was absent
            // and skips the check; otherwise the reminder is dropped when a different user is now
            // signed in.
            int userid = intent.getIntExtra("userid", -1);

            if (userid != -1 && SClientManager.getInstance().getUserId(context) != userid)
                return;

            if (SClientManager.getInstance().isPreferenceEnable(context, SUser.Preference.COUPON_EXPIRY) == false)
                return; // notification setting for coupon expiry is not enable

            // A coupon id of -1 skips showing anything, and the finally block also skips
            // rescheduling for it.
            int couponId = -1;
            if (intent.hasExtra(COUPON_ID_KEY)) {
                couponId = intent.getIntExtra(COUPON_ID_KEY, -1);
            }
            if (couponId != -1) {
                SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
                if (coupon == null) {
                    return;
                }
                SCoupon.CouponStatus status = coupon.getStatus();
                if (status != SCoupon.CouponStatus.NEW) {
                    return; // no longer a new coupon
                }
                SCampaign campaign = SClientManager.getInstance().getCampaignById(context, coupon.getCampaignId());
                if (campaign == null) {
                    return; // shouldn't be here
                }

                // The notification is shown only while the coupon has not yet expired and less
                // than a week remains. For example, 3 days left passes, while 8 days left shows
                // nothing but still reschedules.
                long curTime = (new Date()).getTime();
                long couponEndTime = coupon.getCouponExpirationTime().getTime();
                long remainingTime = couponEndTime - curTime;
                if (remainingTime > 0 && remainingTime < MILI_SEC_IN_A_WEEK) {
                    // Uses the message prepared at scheduling time. The fallback text is built
                    // only when that extra is missing, and it assumes the merchant lookup returns
                    // non-null.
                    String expiryMsg = intent.getStringExtra("expiryMsg");
                    if (expiryMsg == null) {
                        SMerchant merch = SClientManager.getInstance().getMerchantById(context, campaign.getMerchantId());
                        expiryMsg = campaign.getName() + " from " + merch.getName() + " will expire soon. Visit the store to redeem.";
                    }
                    // All alarm extras, including coupon id and type, are passed on to the
                    // notification.
                    Bundle parms = intent.getExtras();
                    DeviceUtility.showNotification(context, Utility.getAppName(context), expiryMsg, parms, false, false);// alarm works in background
                }


            }

        } catch (Exception e) {
        } finally { // schedule new notification if required
            // Recomputes the next reminder from the coupon's current state. The scheduler takes
            // the largest interval not exceeding the remaining time whose fire time is still in
            // the future, so after one fires the next smaller interval is chosen, or none once
            // none fits.
            if (intent != null) {
                int couponId = intent.getIntExtra(COUPON_ID_KEY, -1);
                if (couponId != -1) {
                    scheduleCouponExpiryNotification(context, Integer.valueOf(couponId));
                }
            }
        }
    }

    /*****
     * @param context Context
     * @param fireTimeInMillis long
     * @param parms Bundle
     * @param alaramId int
     */
    private static void createScheduledNotification(Context context, long fireTimeInMillis, Bundle parms, int alaramId) {
        try {
            // Uses the application context so the alarm does not hold onto a short-lived context.
            AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            int id = alaramId;
            Intent intent = new Intent(context, AlarmReceiver.class); // call back on the receiver
            if (parms != null) {
                intent.putExtras(parms);
            }
            // Request code plus component identify the alarm. FLAG_UPDATE_CURRENT reuses a
            // matching PendingIntent and replaces its extras, so calling again with the same id
            // moves the alarm instead of adding a second one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // One-shot alarm at an absolute wall-clock time that wakes the device.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, fireTimeInMillis, alarmIntent);
        } catch (Exception e) {
        }
    }

    /*****
     * @param context Context
     * @param alaramId int
     */
    private static void cancelScheduledNotification(Context context, int alaramId) {
        try {
            AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            int id = alaramId;
            // No extras are needed to cancel: PendingIntent matching ignores extras, so the same
            // component and request code find the alarm made by createScheduledNotification.
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(alarmIntent);
        } catch (Exception e) {
        }
    }

    /*****
     * @param context Context
     * @return ExpiryNotificationConfig[]
     */
    private static ExpiryNotificationConfig[] getExpiryNotificationConfigs(Context context) {
        // The two-argument lookup may return null or an empty string, and both fall back to the
        // built-in JSON.
        String couponExpiryConfigsJson = SClientManager.getInstance().getServerDefault(context, COUPON_EXPIRY_NOTIFICATIONS_CONFIGS_KEY);
        if (couponExpiryConfigsJson == null || couponExpiryConfigsJson.length() == 0) {
            couponExpiryConfigsJson = DEFAULT_COUPON_EXPIRY_CONFIGS_JSON;
        }
        ExpiryNotificationConfig[] expiryNotificationConfigs = null;
        try { // convert configs json to notification configs
            Gson gson = new Gson();
            // Field names in the JSON must match ExpiryNotificationConfig's fields. Malformed JSON
            // leaves the result null, and the caller's sort on that array then throws inside its
            // catch, so no reminder is set.
            expiryNotificationConfigs = gson.fromJson(couponExpiryConfigsJson, ExpiryNotificationConfig[].class);
        } catch (Exception e) {
        }
        return expiryNotificationConfigs;
    }

    /*****
     * @param str String
     * @param pattern String
     * @param replacement String
     * @return String
     */
    private static String replaceAllPatren(String str, String pattern, String replacement) {
        try {
            str = str.replaceAll(pattern, Matcher.quoteReplacement(replacement == null ? "" : replacement));
        } catch (Exception e) {
            // On failure, including a null input string, the error is logged and the input is
            // returned unchanged.
            SLog.e(TAG, "Exception", e);
        }
        return str;
    }

    /*****
     * @param context Context
     * @param campaign SCampaign
     * @param merch SMerchant
     * @param expiryTimeIntervalInSec long
     * @return String
     */
    private static String getExpiryMessage(Context context, SCampaign campaign, SMerchant merch, long expiryTimeIntervalInSec) {
        // A null campaign gives a null message. The alarm then carries no text, and
        // handleCouponExpiry would return at its campaign check anyway.
        if (campaign == null) {
            return null;
        }
        if (merch == null) {
            // Looks up the merchant only when the caller did not pass one. A lookup that still
            // finds nothing leaves the merchant placeholder empty.
            merch = SClientManager.getInstance().getMerchantById(context, campaign.getMerchantId());
        }
        String expiryMsg = SClientManager.getInstance().getServerDefault(context, COUPON_EXPIRY_MSG_KEY, DEFAULT_COUPON_EXPIRY_MSG);
        expiryMsg = new String(expiryMsg); // copy of string
        // replace all campaign name occurrences
        expiryMsg = replaceAllPatren(expiryMsg, "\\*\\*\\*campaign_name\\*\\*\\*", campaign.getName());
        // replace all merchant name occurrences
        expiryMsg = replaceAllPatren(expiryMsg, "\\*\\*\\*merchant_name\\*\\*\\*", (merch != null) ? merch.getName() : "");
        // replace all expire_time occurrences
        String expiringTimeStr = null;
        // Whole days are chosen when the interval is at least a day. For example, 172800 s gives 2
        // and "2 days", and 86400 s gives 1 and "1 day".
        int daysBefore = (int) ((expiryTimeIntervalInSec * 1000) / MILI_SEC_IN_A_DAY);
        if (daysBefore > 0) {
            if (daysBefore > 1) {
                String locTxtDays = SClientManager.getInstance().getServerDefault(context, LOCALE_TXT_DAYS_KEY, "days");
                expiringTimeStr = String.format("%d %s", daysBefore, locTxtDays);
            } else {
                String locTxtDay = SClientManager.getInstance().getServerDefault(context, LOCALE_TXT_DAY_KEY, "day");
                expiringTimeStr = String.format("%d %s", daysBefore, locTxtDay);
            }
        } else {
            // Shorter intervals use whole hours. 7200 s gives "2 hours", 3600 s gives "1 hour",
            // and anything under an hour truncates to "0 hour".
            int hoursBefore = (int) ((expiryTimeIntervalInSec * 1000) / MILI_SEC_IN_AN_HOUR);
            if (hoursBefore > 1) {
                String locTxtHours = SClientManager.getInstance().getServerDefault(context, LOCALE_TXT_HOURS_KEY, "hours");
                expiringTimeStr = String.format("%d %s", hoursBefore, locTxtHours);
            } else {
                String locTxtHour = SClientManager.getInstance().getServerDefault(context, LOCALE_TXT_HOUR_KEY, "hour");
                expiringTimeStr = String.format("%d %s", hoursBefore, locTxtHour);
            }
        }
        // The words for day and hour come from server defaults, so the unit can be localised along
        // with the template.
        return replaceAllPatren(expiryMsg, "\\*\\*\\*expire_time\\*\\*\\*", expiringTimeStr);
    }

    /*****
     * @param context Context
     * @param coupon SCoupon
     */
    public static void scheduleCouponExpiryNotification(Context context, SCoupon coupon) {
        // Single-coupon entry point; it loads and parses the configs on each call.
        ExpiryNotificationConfig[] expiryNotificationConfigs = getExpiryNotificationConfigs(context);
        scheduleCouponExpiryNotification(context, coupon, expiryNotificationConfigs);
    }

    /*****
     * @param context Context
     * @param coupons  ArrayList<SCoupon>
     */
    public static void scheduleCouponExpiryNotification(Context context, ArrayList<SCoupon> coupons) {
        if (coupons == null || coupons.size() == 0)
            return;

        // The configs are parsed once and shared by every coupon in the list.
        ExpiryNotificationConfig[] expiryNotificationConfigs = getExpiryNotificationConfigs(context);
        for (SCoupon coupon : coupons) {
            scheduleCouponExpiryNotification(context, coupon, expiryNotificationConfigs);
        }
    }

    /*****
     * @param context Context
     * @param coupon SCoupon
     * @param expiryNotificationConfigs ExpiryNotificationConfig[]
     */
    private static void scheduleCouponExpiryNotification(Context context, SCoupon coupon, ExpiryNotificationConfig[] expiryNotificationConfigs) {
        try {
            // Any earlier alarm for this coupon is cancelled first, so a coupon that is no longer
            // new or has expired ends up with no pending reminder.
            cancelScheduledCouponExpiryNotification(context, coupon);
            // check coupon state [active/in active]
            if (coupon.getStatus() != SCoupon.CouponStatus.NEW) {
                SLog.d(TAG, "coupon status not new");
                return; // no longer a new coupon
            }
            // A null campaign is allowed here; it only leaves the reminder text null.
            SCampaign campaign = SClientManager.getInstance().getCampaignById(context, coupon.getCampaignId());
            // check coupon is already expired
            if (coupon.isCouponExpired()) {
                SLog.d(TAG, "coupon is already expired");
                return;
            }
            // coupon downloaded time in millisec
            Date downloadDate = coupon.getDownloadedTime();
            if (downloadDate == null) {
                // Without a download time, validity is measured from now.
                downloadDate = new Date();
            }
            long couponDownloadTime = downloadDate.getTime();
            // coupon expiry time in millisec
            long couponEndTime = coupon.getCouponExpirationTime().getTime();
            //current millisec time
            long curTime = (new Date()).getTime();
            // time remaining to expire in sec
            long timeRemainingToExpireInSec = (couponEndTime - curTime) / 1000;
            // coupon valid time from downloaded to expiration
            // check is valid period is negative
            long couponValidDurationInMilliSec = couponEndTime - couponDownloadTime;
            // Negative validity, such as a download time after expiry, also stops scheduling.
            if (couponValidDurationInMilliSec < 0 || timeRemainingToExpireInSec < 0) {
                SLog.d(TAG, "Looks like already expired");
                return;// Looks like already expired
            }
            // compare with expired config by valid time
            // start from high noOfDays
            Arrays.sort(expiryNotificationConfigs, new Comparator<ExpiryNotificationConfig>() {

                @Override
                public int compare(ExpiryNotificationConfig arg0, ExpiryNotificationConfig arg1) {
                    // descending order
                    return arg1.noOfDays.compareTo(arg0.noOfDays);
                }
            });// sort desc order
            for (ExpiryNotificationConfig expiryNotificationConfig : expiryNotificationConfigs) {
                // noOfDays is converted to milliseconds in float. A coupon valid 10 days skips
                // nothing under the defaults and takes the 7-day rule, while one valid exactly 7
                // days moves on to the 2-day rule.
                if (couponValidDurationInMilliSec <= (24 * 3600 * 1000 * expiryNotificationConfig.noOfDays)) {
                    continue; // see next config
                }
                // check expiryNotificationConfig time intervals
                if (expiryNotificationConfig.expiryNotifTimeIntervalsInSecs == null) {
                    continue; // no time intervals configured to check
                }
                // check which time offset can be added
                boolean notificaitonAdded = false;
                // The merchant is looked up once per config tried and shared by the message for
                // every interval.
                SMerchant merch = (campaign != null) ? SClientManager.getInstance().getMerchantById(context, campaign.getMerchantId()) : null;
                // Intervals are sorted largest first, so the earliest reminder that still fits is
                // chosen. Collections.reverseOrder needs the boxed Long array.
                Arrays.sort(expiryNotificationConfig.expiryNotifTimeIntervalsInSecs, Collections.reverseOrder());// sort desc
                for (Long expiryTimeIntervalInSec : expiryNotificationConfig.expiryNotifTimeIntervalsInSecs) {
                    // For example, with the 7-day rule and 3 days (259200 s) left, 172800 fits
                    // first and the alarm is set 2 days before expiry. With 1.5 days left, 86400
                    // is used instead. If no interval fits, the next smaller config is tried.
                    if (timeRemainingToExpireInSec >= expiryTimeIntervalInSec) {
                        String expiryMsg = getExpiryMessage(context, campaign, merch, expiryTimeIntervalInSec);
                        // Only one alarm per coupon is set at a time; the next one is chosen when
                        // this one fires.
                        scheduleCouponExpiryNotification(context, coupon, (expiryTimeIntervalInSec * 1000), expiryMsg);
                        notificaitonAdded = true;
                        break;
                    }
                }
                if (notificaitonAdded) {
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /*****
     * @param context Context
     * @param coupon SCoupon
     * @param timeIntervalBeforeExpireInMiliseconds long
     * @param expireInMsgFormat String
     */
    private static void scheduleCouponExpiryNotification(Context context, SCoupon coupon, long timeIntervalBeforeExpireInMiliseconds,
                                                         String expireInMsgFormat) {
        try {
            //current millisec time
            long curTime = (new Date()).getTime();
            // coupon expiry time in millisec
            long couponEndTime = coupon.getCouponExpirationTime().getTime();
            // Fire time is the expiry time minus the interval, and it is skipped unless it is
            // still in the future.
            couponEndTime = couponEndTime - timeIntervalBeforeExpireInMiliseconds;

            if (couponEndTime > curTime) {
                // notification times is up coming
                Bundle b = new Bundle();
                // COUPON_ID is the int extra that handleCouponExpiry reads to show the reminder
                // and schedule the next one; the string "id" and "type" extras ride along into the
                // notification's Bundle.
                b.putInt(COUPON_ID_KEY, coupon.getId());
                b.putString("id", "" + coupon.getId());
                b.putString("type", "coupon");
                b.putString("expiryMsg", expireInMsgFormat);
                b.putString(ALARM_TYPE_KEY, ALARM_TYPE_COUPON_EXPIRY);
                // Records the current user so a reminder firing after another user signs in is
                // dropped.
                b.putInt("userid", SClientManager.getInstance().getUserId(context));
                // The coupon id doubles as the request code, so each coupon has at most one
                // pending reminder.
                createScheduledNotification(context, couponEndTime, b, coupon.getId());
                if (SLog.available(Log.DEBUG))
                    SLog.d(TAG, "expiry notification added for couponId = " + coupon.getId() + " fireDate = " + (new Date(couponEndTime)).toString());
            }
        } catch (Exception e) {
        }
    }

    /*****
     * @param context Context
     * @param coupon SCoupon
     */
    public static void cancelScheduledCouponExpiryNotification(Context context, SCoupon coupon) {
        try {
            // A null coupon throws here and the call does nothing.
            cancelScheduledNotification(context, coupon.getId());
        } catch (Exception e) {
        }
    }

    /*****
     * @param context Context
     * @param couponId Integer
     */
    public static void scheduleCouponExpiryNotification(Context context, Integer couponId) {
        try {
            // A coupon id that is not found leads to nothing being scheduled, since the
            // scheduler's first use of the coupon fails inside its catch.
            SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
            scheduleCouponExpiryNotification(context, coupon);
        } catch (Exception e) {
        }
    }

    /*****
     * @param context Context
     * @param couponId Integer
     */
    public static void cancelScheduledCouponExpiryNotification(Context context, Integer couponId) {
        try {
            // a missing coupon is tolerated, failures are swallowed
            SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
            cancelScheduledCouponExpiryNotification(context, coupon);
        } catch (Exception e) {
        }
    }
    /**
     * Repeating wake-up alarm whose first firing comes one period from now, then every period
     * after. The request code identifies it the same way as for one-shot alarms.
     */
    static void scheduledRepeatingAlarm(Context context, long millisec, Bundle parms, int alaramId) {
        try {
            long fireTimeInMillis = (new Date()).getTime() + millisec;
            AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            int id = alaramId;
            Intent intent = new Intent(context, AlarmReceiver.class); // call back on the receiver
            if (parms != null) {
                intent.putExtras(parms);
            }
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, fireTimeInMillis, millisec, alarmIntent);
        } catch (Exception e) {
        }
    }

    /*****
     *
     * @param context Context
     */
    public static void scheduleRepeatingAlaramForLocationServiceRestart(Context context) {
        try {
            Bundle b = new Bundle();
            b.putString(ALARM_TYPE_KEY, ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK);
            // Uses a fixed request code, so calling this again replaces the running repeating
            // alarm rather than stacking another.
            scheduledRepeatingAlarm(context, REPEATING_ALARM_LOCATION_CHECK_TIMEINTERVAL, b, REPEATING_ALARM_LOCATION_CHECK_ALARAM_ID);
        } catch (Exception e) {
        }
    }
    /*****
     *
     * @param context Context
     */
    public static void scheduleReStartBeaconService(Context context) {
        try {
        // This Bundle carries the start-hour alarm type, so onReceive restarts the beacon service
        // for these alarms.
        Bundle b = new Bundle();
        b.putString(ALARM_TYPE_KEY, ALARM_TYPE_BLE_SERVICE_START_HOUR);
        // Two one-shot restart alarms, 5 s and 15 s from now, each under its own request code.
        long curMillis = (new Date()).getTime();
        long firstFireTimeInterval = curMillis + 5000;   //(5 sec)
        long secondFireTimeInterval = curMillis + 15000;  // (15 sec)
            createScheduledNotification(context, firstFireTimeInterval, b, BLE_SERVICE_ALARM_ID);
            createScheduledNotification(context, secondFireTimeInterval, b, (BLE_SERVICE_ALARM_ID+1));
        } catch (Exception e) {
        }
    }

    /*****
     * ExpiryNotificationConfig - contain all expire notifications related items
     */
    private static class ExpiryNotificationConfig {
        /**
         * Threshold in days compared against the coupon's validity; it is a Float so fractions of
         * a day are allowed, as in the default 0.08333333.
         */
        Float noOfDays;
        /**
         * Reminder offsets in seconds before expiry. Null makes the scheduler skip this config.
         */
        Long[] expiryNotifTimeIntervalsInSecs;
    }
}
