/*
 * Holds a beacon configuration decoded by Gson from JSON: regions, zones and beacons that become
 * AltBeacon monitoring regions, action lists keyed by region, and energy-saver scanning hours. A
 * static cache, s_currentBeaconConfigs, is filled lazily from SharedPreferences by
 * getCashedBeaconConfig or refreshed by getBeaconConfigs. getBeaconConfigs queries the server on a
 * background thread under requestLock, at most once per sync interval unless forced, and reads
 * from disk when nothing is cached. Static helpers such as shouldStartBLEScanning read that cache
 * and return permissive defaults when no config exists. Writing to disk is a separate call to
 * saveBeaconConfigsJsonToDisk.
 */
package com.mimelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.StringMap;
import com.mimelor.internal.ServiceResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/*package*/ class SBeaconConfigs {

    /*package*/ static final String INDOOR_MESSAGE_USER_FEEDBACK_KEY = "I_M_U_F_K";

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ enum SActionType {
        @SerializedName("1") GENERAL_ANNOUNCEMENT,
        @SerializedName("2") CAMPAIGN,
        @SerializedName("3") REWARD,
        @SerializedName("4") EVENT,
        @SerializedName("5") CAMPAIGNS_AND_EVENTS_STATUS,
        @SerializedName("6") MEMBERSHIP_DETAILS,
        @SerializedName("7") OUTLET,
        @SerializedName("8") MERCHANT,
        @SerializedName("9") WELCOME
    }

    /**
     * JSON key names shared by the Gson field mappings below. The one-letter keys s, m, u and d
     * also name the audience buckets that capping maps are looked up by.
     */
    static final String SB_JSON_VERSION_KEY = "version";
    static final String SB_JSON_REGIONS_KEY = "regions";
    static final String SB_JSON_ZONES_KEY = "zones";
    static final String SB_JSON_BEACONS_KEY = "beacons";
    static final String SB_JSON_IDENTIFIER_KEY = "identifier";
    static final String SB_JSON_ID_KEY = "id";
    static final String SB_JSON_UDID_KEY = "udid";
    static final String SB_JSON_MINOR_KEY = "minor";
    static final String SB_JSON_MAJOR_KEY = "major";
    static final String SB_JSON_SIGNEDIN_OBJECT_KEY = "s";
    static final String SB_JSON_MEMBER_OBJECT_KEY = "m";
    /**
     * Not a format pattern: the user id is appended directly, so user 42 looks up the key "u42".
     */
    static final String SB_JSON_USER_OBJECT_KEY_FORMAT = "u";
    static final String SB_JSON_DEFAULT_OBJECT_KEY = "d";
    static final String SB_JSON_MESSAGE_KEY = "msg";
    static final String SB_JSON_ACTIONS_KEY = "actions";
    static final String SB_JSON_EVENT_ID_KEY = "eid";
    static final String SB_JSON_CAMPAIGN_REWARD_ID_KEY = "cid";
    static final String SB_JSON_LOCATION_ID_KEY = "lid";
    static final String SB_JSON_OUTLET_ID_KEY = "oid";
    static final String SB_JSON_MERCHANT_ID_KEY = "mid";
    static final String SB_JSON_INFO_KEY = "info";
    static final String SB_JSON_USERINFO_KEY = "user";
    static final String SB_JSON_TYPE_KEY = "type";
    static final String SB_JSON_PRIORITY_KEY = "p";
    static final String SB_JSON_VALIDITY_KEY = "valid";
    static final String SB_JSON_START_DATE_KEY = "sd";
    static final String SB_JSON_END_DATE_KEY = "ed";
    static final String SB_JSON_DAYS_KEY = "days";
    static final String SB_JSON_UPDATE_CONTENT_NOT_REQUIRED_KEY = "ucnr";
    static final String SB_JSON_CHECK_MEMBERSHIP_ALERT_PREFERENCE = "mapc";
    static final String SB_JSON_EXIT_REGION_PERIOD = "exit_region_period";
    static final String SB_JSON_ENERGY_SAVER_KEY = "energy_saver";
    static final String SB_JSON_SCANNING_START_HOUR_KEY = "scanning_start_hour";
    static final String SB_JSON_SCANNING_END_HOUR_KEY = "scanning_end_hour";

    static final String SB_JSON_CAPPING_KEY = "capping";

    /**
     * Process-wide cache that the static helpers read and getBeaconConfigs replaces. It stays null
     * until a fetch or a disk load succeeds.
     */
    private static SBeaconConfigs s_currentBeaconConfigs;
    /**
     * Epoch millis of the last OK server response. Starting at 0 makes the first diff in
     * getBeaconConfigs exceed any interval, so the first request goes to the server.
     */
    private static long s_lastSyncTime = 0;
    /**
     * 30 minutes in milliseconds (1000 * 60 * 30 = 1,800,000), used when the server default is
     * missing or invalid.
     */
    private static final long DEFAULT_MINIMUM_TIME_DIFF_BETWEEN_SERVER_CALLS = 1000 * 60 * 30;
    private static final String TAG = "SBeaconConfigs";

    /**
     * Serializes the background fetch tasks, so a second concurrent request sees the sync time and
     * cache written by the first.
     */
    private static final Object requestLock = new Object();

    /**
     * getMonitoringRegions builds regions only when this equals 2.
     */
    @SuppressWarnings("UnusedDeclaration")
    @SerializedName(SB_JSON_VERSION_KEY) private int version;
    @SuppressWarnings("UnusedDeclaration")
    @SerializedName(SB_JSON_REGIONS_KEY) private ArrayList<SRegion> regions;
    /**
     * Actions keyed by region identifier. Lookups use Region.getUniqueId(), which for regions
     * built in getMonitoringRegions is the identifier string of the region, zone or beacon.
     */
    @SerializedName(SB_JSON_ACTIONS_KEY) private HashMap<String, ArrayList<SAction>> actionsHashMap;
    /**
     * Boxed so that a missing key stays null, which isEnergySaverEnabled reads as enabled.
     */
    @SerializedName(SB_JSON_ENERGY_SAVER_KEY) private Boolean energySaver;
    @SerializedName(SB_JSON_EXIT_REGION_PERIOD) private Long exitRegionPeriod;
    /**
     * Hour of day as Calendar.HOUR_OF_DAY counts it. A missing value reads as 0, and 0 switches
     * the scanning window off.
     */
    @SerializedName(SB_JSON_SCANNING_START_HOUR_KEY) private Integer scanningStartHour;
    @SerializedName(SB_JSON_SCANNING_END_HOUR_KEY) private Integer scanningEndHour;

    /**
     * Config-wide capping buckets; each action can also carry its own map in SAction.capping.
     */
    @SerializedName(SB_JSON_CAPPING_KEY) SMessageCapping capping;

    /*package*/ static class SMessageCapping extends HashMap<String, CappingRules> {

        /*package*/ CappingRules getCappingRules(@NonNull Context context) {

            // Picks the most specific bucket present: the user's own entry, then the member entry,
            // then the signed-in entry, then the default. Each step runs only if the earlier ones
            // found nothing, so the result is null only when none of the applicable keys exists.
            boolean isSignedIn = SClientManager.getInstance().isSignedIn(context);
            boolean isMember = SClientManager.getInstance().isMemeber(context);
            CappingRules cappingRules = null;

            if (isSignedIn) {
                Integer userId = SClientManager.getInstance().getUserId(context);
                if (userId != null) {
                    cappingRules = get(SB_JSON_USER_OBJECT_KEY_FORMAT + userId);
                }
            }

            // The member bucket is tried whenever isMemeber is true, independent of isSignedIn.
            if (isMember && cappingRules == null) {
                cappingRules = get(SB_JSON_MEMBER_OBJECT_KEY);
            }

            if (isSignedIn && cappingRules == null) {
                cappingRules = get(SB_JSON_SIGNEDIN_OBJECT_KEY);
            }

            if (cappingRules == null) {
                cappingRules = get(SB_JSON_DEFAULT_OBJECT_KEY);
            }

            return cappingRules;
        }
    }

    /*package*/ static class CappingRules extends ArrayList<Integer> {

    }

    /*package*/ int getVersion() {
        return version;
    }

    private boolean isEnergySaverEnabled() {
        // An absent energy_saver flag counts as enabled, so the scanning-hour window applies by
        // default.
        return energySaver == null ? true : energySaver;
    }

    /*package*/ int getScanningStartHour() {
        return scanningStartHour == null ? 0 : scanningStartHour;
    }

    /*package*/ int getScanningEndHour() {
        return scanningEndHour == null ? 0 : scanningEndHour;
    }

    /*package*/ static boolean shouldStartBLEScanning(Context context) {

        // Uses the cached config or the one on disk; with neither available, scanning is allowed.
        SBeaconConfigs config  = getCashedBeaconConfig(context);
        boolean shouldStartBLEScanning = true;
        if (config != null) {
            Date nowDate = new Date();
            shouldStartBLEScanning = config.shouldStartBLEScanning(nowDate);
        }

        return shouldStartBLEScanning;
    }

    /*package*/ static boolean isEnergySaverEnabled(Context context) {

        SBeaconConfigs config  = getCashedBeaconConfig(context);
        return config != null ? config.isEnergySaverEnabled() : true;
    }

    /*package*/ static Long getBeaconRegionExitPeriod(Context context) {

        SBeaconConfigs config  = getCashedBeaconConfig(context);

        // Falls back to 40000 when there is no config or the configured period is missing, zero or
        // negative.
        return (config != null && config.exitRegionPeriod != null && config.exitRegionPeriod > 0) ? config.exitRegionPeriod : Long.valueOf(40000L);
    }

    private boolean shouldStartBLEScanning(Date date) {

        // With energy saver off, the hour window is ignored and scanning always proceeds.
        if (isEnergySaverEnabled()) {

            int scanningStartHour = getScanningStartHour();
            int scanningEndHour = getScanningEndHour();

            // Both hours must be positive, so a window that starts or ends at hour 0 disables the
            // check.
            if (scanningStartHour > 0 && scanningEndHour > 0) {
                // The hour is read in the device's default time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int nowHoutOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                // Blocks only when the hour is both before the start and after the end, which
                // requires end < start. With start 22 and end 6, hour 10 satisfies 10 < 22 and 10
                // > 6 and returns false, while hours 3 and 23 return true.
                if (nowHoutOfDay < scanningStartHour && nowHoutOfDay > scanningEndHour) {
                    return false;
                }
            }

        }

        return true;
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ static class SRegion {

        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(SB_JSON_ID_KEY) private int id;
        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(SB_JSON_IDENTIFIER_KEY) private String identifier;
        /**
         * UUID string parsed with Identifier.parse in getMonitoringRegions. A null or unparseable
         * value drops the whole region, including its zones.
         */
        @SerializedName(SB_JSON_UDID_KEY) private String udid;
        @SerializedName(SB_JSON_ZONES_KEY) private ArrayList<SZone> zones;

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ int getId() {
            return id;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ String getIdentifier() {
            return identifier;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ String getUdid() {
            return udid;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ ArrayList<SZone> getZones() {
            return zones;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ class SZone {

        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(SB_JSON_ID_KEY) private int id;
        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(SB_JSON_IDENTIFIER_KEY) private String identifier;
        /**
         * Boxed so that a missing major skips this zone and all of its beacons.
         */
        @SerializedName(SB_JSON_MAJOR_KEY) private Integer major;
        @SerializedName(SB_JSON_BEACONS_KEY) private ArrayList<SBeacon> beacons;

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ int getId() {
            return id;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ String getIdentifier() {
            return identifier;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ Integer getMajor() {
            return major;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ ArrayList<SBeacon> getBeacons() {
            return beacons;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ static class SBeacon {

        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(SB_JSON_ID_KEY) private int id;
        @SerializedName(SB_JSON_IDENTIFIER_KEY) private String identifier;
        /**
         * A missing minor skips only this beacon.
         */
        @SerializedName(SB_JSON_MINOR_KEY) private Integer minor;

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ int getId() {
            return id;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ String getIdentifier() {
            return identifier;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ Integer getMinor() {
            return minor;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ static class SMessage extends HashMap<String, Object> {

        /*package*/ String getLocalizedMessageFormat(Context context, String defaultValue ,boolean removeExtraKeys) {

            // Looks for text in this order. For a signed-in user it first tries the "user" sub-map
            // by language code, then that sub-map's "msg". It then tries the top-level language
            // code, then top-level "msg", and finally returns defaultValue. Only text from the
            // user sub-map goes through SMessageFormatter with the user-info replacements;
            // top-level text is returned as stored.
            String languageCode = SLocale.getLanguage(context);

            String messageFormat = null;
            boolean msgFormatFromUserObject = false;
            if (SClientManager.getInstance().isSignedIn(context)) {
                //noinspection unchecked
                StringMap<Object> translationsMap = (StringMap<Object>) get(SB_JSON_USERINFO_KEY);
                // The cast assumes Gson built the nested object as its StringMap; any other
                // non-null type throws ClassCastException. A non-string value hits the same
                // exception in the (String) casts below.
                if(translationsMap != null) {
                    messageFormat = (String)translationsMap.get(languageCode);
                    if(messageFormat == null) {
                        messageFormat = (String)translationsMap.get(SB_JSON_MESSAGE_KEY);
                    }
                    if(messageFormat != null) {
                        msgFormatFromUserObject = true;
                    }
                }
            }

            if(messageFormat == null) {
                messageFormat = (String) get(languageCode);
            }
            if(messageFormat == null) {
                messageFormat = (String) get(SB_JSON_MESSAGE_KEY);
            }

            if(messageFormat != null) {
                if (msgFormatFromUserObject) {
                    // removeExtraKeys is passed to the formatter unchanged, and its effect is
                    // decided there.
                    messageFormat = SMessageFormatter.formatMessage(messageFormat, SMessageFormatter.getUserInfoReplacements(context), removeExtraKeys);
                }
                return messageFormat;
            }

            return defaultValue;
        }

        /*package*/ String getLocalizedMessageFormat(Context context, boolean removeExtraKeys) {
            return getLocalizedMessageFormat(context, null, removeExtraKeys);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ static class SInfo extends HashMap<String, Object> {

        /*package*/ int getInt(String key, int defaultValue){
            return defaultValue;
        }

        Integer getInteger(String key, Integer defaultValue) {
            // Accepts a JSON number or a numeric string. Gson reads untyped numbers as Double, so
            // 3.0 becomes 3 and 3.7 truncates to 3. The string "12" parses to 12, while "abc" is
            // logged and keeps the default; null and other types also keep it.
            Object number = get(key);

            if (number != null) {

                if (number instanceof Number) {
                    defaultValue = ((Number)number).intValue();
                } else {

                    if (number instanceof String) {

                        try {
                            int i = Integer.parseInt((String)number);
                            defaultValue = i;
                        }catch (Exception e) {
                            SLog.e(TAG, "Integer parsing exception", e);
                        }
                    }
                }
            }

            return defaultValue;
        }

        /*package*/ int getInt(String key) {
            return getInt(key, 0);
        }

        /*package*/ String getString(String key, String defaultValue) {

            // Numbers come back through toString, so a value Gson stored as Double 5.0 yields
            // "5.0", not "5". Booleans, lists and maps fall through to the default.
            Object object = get(key);

            if (object != null) {
                if (object instanceof Number) {
                    return object.toString();
                }

                if (object instanceof String) {
                    return (String)object;
                }
            }

            return  defaultValue;
        }

        /*package*/ String getString(String key) {
            return getString(key, null);
        }

        /*package*/ long getLong(String key, long defaultValue) {

            // Same rules as getInteger but with longValue; a string outside the long range fails
            // to parse and keeps the default.
            Object number = get(key);
            if (number != null) {
                if (number instanceof Number) {
                    defaultValue = ((Number)number).longValue();
                } else {
                    if (number instanceof  String) {
                        try {
                            long i = Long.parseLong((String)number);
                            defaultValue = i;
                        }catch (Exception e) {
                            SLog.e(TAG, "Long parsing exception", e);
                        }
                    }
                }
            }

            return defaultValue;
        }

        /*package*/ long getLong(String key) {
            return getLong(key, 0);
        }

        /*package*/ Bundle getBundle() {

            // Copies only values whose class is exactly String, Integer, Float, Long or Double.
            // Null values and other types such as Boolean, lists or nested maps are silently left
            // out. Numbers that Gson parsed into Object values arrive as Double, so they land
            // through putDouble.
            Bundle bundle = new Bundle(size());
            for(Map.Entry<String, Object> entry : entrySet()) { //TODO - use gson something..
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                if (value.getClass() == String.class) {
                    bundle.putString(key, (String) value);
                } else if (value.getClass() == Integer.class) {
                    bundle.putInt(key, (Integer) value);
                } else if (value.getClass() == Float.class) {
                    bundle.putFloat(key, (Float) value);
                } else if (value.getClass() == Long.class) {
                    bundle.putLong(key, (Long) value);
                } else if (value.getClass() == Double.class) { //TODO - handle case for Boolean, arrays, objects
                    bundle.putDouble(key, (Double) value);
                }
            }
            return bundle;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ static class SAction {

        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(SB_JSON_ID_KEY) private int id;
        /**
         * Null when the JSON code is missing or is not one of the SActionType codes.
         */
        @SerializedName(SB_JSON_TYPE_KEY) private SActionType type;
        @SerializedName(SB_JSON_MESSAGE_KEY) SMessage message;
        @SerializedName(SB_JSON_INFO_KEY) SInfo info;
        @SerializedName(SB_JSON_PRIORITY_KEY) private int priority;
        @SerializedName(SB_JSON_VALIDITY_KEY) private SValidity validity;
        /**
         * False when the key is absent, since the primitive field keeps its zero value.
         */
        @SerializedName(SB_JSON_UPDATE_CONTENT_NOT_REQUIRED_KEY) boolean updateContentNotRequired;
        @SerializedName(SB_JSON_CHECK_MEMBERSHIP_ALERT_PREFERENCE) boolean checkMembershipAlertPreferenceEnabled;

        @SuppressWarnings("UnusedDeclaration")
        @SerializedName(SB_JSON_CAPPING_KEY) SMessageCapping capping;


        @SuppressWarnings("UnusedDeclaration")
        /*package*/ int getId() {
            return id;
        }

        /*package*/ SActionType getType() {
            return type;
        }

        /*package*/ SMessage getMessage() {
            return message;
        }

        /*package*/ SInfo getInfo() {
            return info;
        }

        @SuppressWarnings("UnusedDeclaration")
        /*package*/ CappingRules getCappingRules(@NonNull Context context) {
            // Null when the action has no capping map or when none of its buckets applies to the
            // current user.
            return capping == null ? null : capping.getCappingRules(context);
        }

        @SuppressWarnings("UnusedDeclaration")
        private boolean isValidFor(@NonNull Date dateForCheck) {
            // An action without a validity block is valid at all times.
            return validity != null ? validity.isValidFor(dateForCheck) : true;
        }

        boolean isValidForNow() {
            return isValidFor(new Date());
        }

        public boolean isUpdateContentNotRequired() {
            return updateContentNotRequired;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ static class SValidity {

        /**
         * Epoch milliseconds, compared against Date.getTime(). Either bound may be absent, and a
         * date equal to a bound still passes.
         */
        @SerializedName(SB_JSON_START_DATE_KEY) private Long startDate;
        @SerializedName(SB_JSON_END_DATE_KEY) private Long endDate;
        /**
         * Weekday bitmask, with bit 0 for Sunday through bit 6 for Saturday; 0 means every day.
         */
        @SerializedName(SB_JSON_DAYS_KEY) private int days;

        private boolean isValidFor(@NonNull Date dateForCheck) {

            if (startDate != null && startDate > dateForCheck.getTime()) {
                if(SLog.available(Log.DEBUG))
                    SLog.d(TAG, "not valid: start date: " + new Date(startDate) + " comparing date: " + dateForCheck);
                return false;
            }

            if (endDate != null && endDate < dateForCheck.getTime()) {
                if(SLog.available(Log.DEBUG))
                    SLog.d(TAG, "not valid: end date: " + new Date(endDate) + " comparing date: " + dateForCheck);
                return false;
            }

            if (days != 0) {

                //0 = Sunday
                Calendar calendar = Calendar.getInstance();
                // The weekday is taken in the device's default time zone.
                calendar.setTime(dateForCheck);
                int currentDayNumber = calendar.get(Calendar.DAY_OF_WEEK); // 1 = Sunday
                // Calendar numbers Sunday as 1, hence the shift by currentDayNumber - 1. Example:
                // days = 62 (binary 0111110, Monday to Friday). On Wednesday DAY_OF_WEEK is 4, 62
                // >> 3 = 7 and 7 & 1 = 1, so it is valid. On Sunday 62 >> 0 = 62 and 62 & 1 = 0,
                // so it is not.
                int result =  days >> (currentDayNumber -1);
                result = result & 1;

                if(result == 0) {
                    if(SLog.available(Log.DEBUG))
                        SLog.d(TAG, "not valid for day "+currentDayNumber);

                    return false;
                }
            }

            return true;
        }
    }

    /*package*/ SAction getFirstValidAction(@NonNull Region region) {

        if (actionsHashMap != null) {
            // Returns the first action, in stored list order, that passes its validity check now;
            // the priority field plays no part here. Returns null when there are no actions, no
            // entry for the region, or no valid action.
            ArrayList<SAction> actionArrayList = actionsHashMap.get(region.getUniqueId());

            if (actionArrayList != null) {

                for (SAction action : actionArrayList) {
                    if (action.isValidForNow()) {
                        return action;
                    }
                }
            }
        }

        return null;
    }

    /*package*/ ArrayList<SAction> getActions(@NonNull Region region) {

        if (actionsHashMap != null) {
            // Returns the stored list itself, so a caller that changes it changes the cached
            // config.
            return actionsHashMap.get(region.getUniqueId());
        } else {
            return null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    /*package*/ CappingRules getSystemCappingRules(@NonNull Context context) {
        // Resolves the config-wide capping map with the same bucket order as
        // SMessageCapping.getCappingRules.
        return capping == null ? null : capping.getCappingRules(context);
    }

    /*package*/ ArrayList<Region> getMonitoringRegions() {

        // Stays null, not an empty list, unless regions is non-empty and version equals 2.
        ArrayList<Region> monitoringRegions = null;

        if (this.regions != null && this.regions.size() != 0 && this.version == 2) {

            //TODO - good place for vector etc..
            monitoringRegions = new ArrayList<Region>(this.regions.size() * 12); //TODO - remove magic number

            // Builds three levels of AltBeacon regions: a UUID-only region for each config region,
            // a UUID plus major region for each zone, and a UUID plus major plus minor region for
            // each beacon. Example: one region with two zones of three beacons each yields 1 + 2 +
            // 6 = 9 regions.
            for (SRegion gRegion : this.regions) {

                if (gRegion.udid != null) {
                    Identifier udid = null;
                    try {
                        udid = Identifier.parse(gRegion.udid);
                    } catch (Exception e) {
                        SLog.e(TAG, "Unable to parse region udid", e);
                    }
                    if (udid != null) {
                        try {
                            // A failure here is logged and the zones below are still added.
                            monitoringRegions.add(new Region(gRegion.identifier, udid, null, null));
                        } catch (Exception e) {
                            SLog.e(TAG, "Unable to create region wild card", e);
                        }

                        if (gRegion.zones != null) {

                            for (SZone gZone : gRegion.zones) {

                                if (gZone.major != null) {

                                    Identifier major = Identifier.fromInt(gZone.major);

                                    try {
                                        monitoringRegions.add(new Region(gZone.identifier, udid, major, null));
                                    } catch (Exception e) {
                                        SLog.e(TAG, "Unable to create zone region", e);
                                    }

                                    if (gZone.beacons != null) {

                                        for (SBeacon gBeacon: gZone.beacons) {

                                            if (gBeacon.minor != null) {

                                                Identifier minor = Identifier.fromInt(gBeacon.minor);

                                                try {
                                                    monitoringRegions.add(new Region(gBeacon.identifier, udid, major, minor));
                                                } catch (Exception e) {
                                                    SLog.e(TAG, "Unable to create beacon region", e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return monitoringRegions;
    }

    static long getMinimumBeaconsJsonSyncTimeInterval(Context c) {

        long interval = DEFAULT_MINIMUM_TIME_DIFF_BETWEEN_SERVER_CALLS;

        // The server default is in seconds and is converted to milliseconds: "600" gives 600,000
        // ms, or 10 minutes. An empty, non-numeric, zero or negative value keeps the 30-minute
        // default without logging.
        String s_interval = SClientManager.getInstance().getServerDefault(c, "MIN_BEACON_JSON_SYNC_TIME");
        if (s_interval != null && s_interval.length() > 0) {
            try {
                long l = Long.parseLong(s_interval);
                if (l > 0) {
                    interval = l * 1000;
                }
            }catch (Exception e) { }
        }


        return interval;
    }

    interface Callback {

        /**
         * Runs on the background executor thread, not the caller's thread. Receives null when
         * neither the server nor the disk provided a config.
         */
        void done(@Nullable SBeaconConfigs beaconConfigs);
    }

    static void getBeaconConfigs(final Context context, final Callback callback) {
        // Respects the sync interval; the overload with forceSync true always queries the server.
        getBeaconConfigs(context, false, callback);
    }

    @Nullable
    /*package*/ static SBeaconConfigs getCashedBeaconConfig(final Context context) {

        // Loads lazily from SharedPreferences on first use. If nothing is stored or loading fails,
        // the cache stays null and the next call tries the disk again.
        if (s_currentBeaconConfigs == null) {
            try {
                s_currentBeaconConfigs = getBeaconConfigsJsonFromDisk(context);;
            } catch (Exception e) {
                return s_currentBeaconConfigs;
            }
        }

        return s_currentBeaconConfigs;
    }

    /*package*/ static void getBeaconConfigs(final Context context, final boolean forceSync, final Callback callback) {

        SLog.d(TAG, "Requesting Beacon Configs");

        // A fresh single-thread executor per call; shutdown() after submit lets the queued task
        // finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Callable<Object> run = new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                synchronized (requestLock) {

                    SBeaconConfigs beaconConfigs = null;

                    long timeNow = new Date().getTime();
                    long interval = getMinimumBeaconsJsonSyncTimeInterval(context);
                    long diff = timeNow - s_lastSyncTime;

                    SLog.d(TAG, "time diff = " + diff);


                    // Fetches when nothing is cached, when forced, or when more than interval ms
                    // have passed since the last OK response. Example: with the 30-minute default,
                    // a call 20 minutes after a sync reuses the cache.
                    if (s_currentBeaconConfigs == null || forceSync || diff > interval) {

                        ServiceResponse.GResponse<GGetIndoorMessages> serviceResponse = SClientManager.getInstance().requestBeaconConfigsSynchronusly(context);
                        if (serviceResponse != null && serviceResponse.result == ServiceResponse.Result.OK) {

                            if (serviceResponse.data != null) {
                                beaconConfigs = serviceResponse.data.beaconsConfig;
                            }
                            // The sync time advances on any OK result, even one without data, so
                            // an empty reply still holds off fetches for the interval.
                            s_lastSyncTime = timeNow;
                        }
                    }

                    // A new server config replaces the cache, while a failed or skipped fetch
                    // keeps the current one. Only an empty cache triggers the disk fallback.
                    if (beaconConfigs != null) {
                        s_currentBeaconConfigs = beaconConfigs;
                    } else if (s_currentBeaconConfigs == null) {

                        /**
                         * In case no beaconConfigs from web service get it from cached json on disk
                         */

                        s_currentBeaconConfigs = getBeaconConfigsJsonFromDisk(context);
                    }

                    // Called while still holding requestLock, so a slow callback delays any
                    // pending fetch.
                    if (callback != null) {
                        callback.done(s_currentBeaconConfigs);
                    }

                    return null;
                }
            }
        };

        executor.submit(run);
        executor.shutdown();
    }

    /*package*/ static class GGetIndoorMessages extends ServiceResponse.ResponseData {

        public SBeaconConfigs beaconsConfig;
        public String jsonCode;

        @SuppressWarnings("UnusedDeclaration")
        boolean isValid() {
            // True only when the response carries a config with at least one region.
            return beaconsConfig != null && beaconsConfig.regions != null && beaconsConfig.regions.size() > 0;
        }
    }

    public static void saveBeaconConfigsJsonToDisk(Context context, SBeaconConfigs beaconConfigs){
        String json = null;

        if(beaconConfigs != null) {
            // A plain Gson honours the @SerializedName keys, so getBeaconConfigsJsonFromDisk can
            // read the result back.
            Gson gson = new Gson();
            json = gson.toJson(beaconConfigs);
        }

        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("BEACON_CONFIGS",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(json != null) {
            editor.putString("CONFIG", json);
        } else {
            // Passing a null config removes the stored entry instead of writing one.
            editor.remove("CONFIG");
        }
        // apply() writes to storage asynchronously but updates the in-memory preferences at once,
        // so a later read in this process sees the new value.
        editor.apply();
    }

    static SBeaconConfigs getBeaconConfigsJsonFromDisk(Context context) {

        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("BEACON_CONFIGS",Context.MODE_PRIVATE);

        String json = settings.getString("CONFIG", null);

        SBeaconConfigs beaconConfigs = null;

        try {
            Gson gson = new Gson();
            // Gson returns null for a null string, so with nothing stored the result is null;
            // malformed JSON is logged and also yields null.
            beaconConfigs = gson.fromJson(json, SBeaconConfigs.class);
        } catch (Exception e) {
            SLog.e(TAG, "Exception parsing beacons config json", e);
        }

        return beaconConfigs;
    }
}
