/*
 * Collects the app's shared constants: keys for intent extras and shared preferences, display
 * labels, membership thresholds, and two enums with behaviour. Defaults turns each constant's name
 * into a lookup through SClientManager's getServerDefault, with fallbacks when the lookup fails or
 * returns null, and parses the text as int or float on request. MenuType carries a menu choice
 * between screens by storing its ordinal in an Intent or Bundle under a key built from its class
 * name plus an optional prefix, and decodes it back to NONE when nothing was stored.
 */
package com.mimelor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mimelor.SClientManager;
import com.mimelor.supermalkarawaci.R;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

    public static final String SIGNED_IN_EMAILS_KEY = "SIGNED_IN_EMAILS_KEY";

    /**
     * key storing the last visit time of the rewards listing in milliseconds
     */
    public static final String LAST_VISIT_REWARDS_LISTING_IN_MILISECONDS_TIME = "LAST_VISIT_REWARDS_LISTING_TIME_IN_MILISECONDS_TIME";
    public static final String UPDATE_REWARDS_ENABLED = "1";


    public static final String CLOSE_AFTER_COMPLETE = "CLOSE_AFTER_COMPLETE";

    public static final String FIRST_TIME_LUNCH_APP_PREFS_KEY = "FIRST_TIME_LUNCH_APP_PREFS_KEY";
    /**
     * Pattern in SimpleDateFormat style: capital MM is the month and lowercase mm the minutes, and
     * HH is the 24-hour clock, so swapping the case of any of these letters would misread times.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String INTENT_PARAM_IS_FEATURE_CAMPAIGN = "IS_FEATURE_CAMPAIGN";
    public static final String INTENT_PARAM_ORGANISER_ID = "ORGANISER_ID";
    public static final String INTENT_PARAM_ORGANISER_NAME = "ORGANISER_NAME";

    public static final String[] SHARING_OPTIONS = {"Mail", "SMS", "Twitter",
            "WhatsApp"};

    public static final String[] PAYMENT_OPTIONS = {"Pay With PayPal",
            "Pay With Credit Card"};

    public static final String INTENT_PARAM_INDOOR_MESSAGE_LINK_TYPE_KEY = "NOTIFICATION_LINK_TYPE";
    public static final String INTENT_PARAM_MERCHANT_ID = "MERCHANT_ID";
    public static final String INTENT_PARAM_OUTLET_ID = "OUTLET_ID";
    public static final String INTENT_PARAM_CATEGORY_ID = "CATEGORY_ID";
    public static final String INTENT_PARAM_LOCATION_ID = "LOCATION_ID";
    public static final String INTENT_PARAM_CAMPAIGN_ID = "CAMPAIGN_ID";
    public static final String INTENT_PARAM_EVENT_ID = "EVENT_ID";
    public static final String INTENT_PARAM_COUPON_ID = "COUPON_ID";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";
    public static final String INTENT_PARAM_TAG = "PARAM_TAG";
    public static final String INTENT_PARAM_SHOW_TITLE = "INTENT_PARAM_SHOW_TITLE";
    public static final String INTENT_PARAM_SLEEP_TIME = "SLEEP_TIME";
    public static final String INTENT_PARAM_CLOSE_AFTER_RESULT = "INTENT_PARAM_CLOSE_AFTER_RESULT";

    public static final String INTENT_PARAM_URL_SCHEEM_TYPE = "INTENT_PARAM_URL_SCHEEM_TYPE";
    public static final String INTENT_PARAM_URL_SCHEEM_ID = "INTENT_PARAM_URL_SCHEEM_ID";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE = "PUSH_NOTIFICATION_TYPE";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_EC = "PUSH_NOTIFICATION_TYPE_EC";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_C = "PUSH_NOTIFICATION_TYPE_C";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON = "INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON";
    public static final String INTENT_PARAM_TRACK_ACTION_TYPE_ALERT = "INTENT_PARAM_TRACK_ACTION_TYPE_ALERT";
    public static final String INTENT_PARAM_INDOOR_MAP_ID = "INDOOR_MAP_ID";

    public static final String IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE = "IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE";

    public static final String INTENT_PARAM_COUPON_TYPE = "INTENT_PARAM_COUPON_TYPE";
    /**
     * The coupon type is carried as a boolean rather than a string: false means a new coupon and
     * true means a used one, under the key INTENT_PARAM_COUPON_TYPE.
     */
    public static final boolean INTENT_PARAM_COUPON_TYPE_NEW = false;
    public static final boolean INTENT_PARAM_COUPON_TYPE_USED = true;

    public static final String INTENT_PARAM_FOLLOW_TYPE = "FOLLOW_TYPE";
    public static final String INTENT_PARAM_FOLLOW_TYPE_MERCHANT = "FOLLOW_MERCHANT";
    public static final String INTENT_PARAM_FOLLOW_TYPE_LOCATION = "LOCATION_MERCHANT";
    public static final String INTENT_PARAM_FOLLOW_TYPE_CAMPAIGN = "FOLLOW_CAMPAIGN";
    public static final String INTENT_PARAM_FOLLOW_TYPE_EVENT = "FOLLOW_EVENT";
    public static final String INTENT_PARAM_FOLLOW_ID = "FOLLOW_ID";

    public static final String INTENT_PARAM_ACTIVE_CATEGORIES = "INTENT_PARAM_ACTIVE_CATEGORIES";
    public static final String INTENT_PARAM_ACTIVE_MALLS = "INTENT_PARAM_ACTIVE_MALLS";

    public static final String BLANK = "";
    public static final String SPACE = " ";
    public static final String SHARED_PREFERENCES_FILE_NAME = "Home_MyPrefsFile";
    /**
     * Locale in language_COUNTRY form, with language part "in" and country part "ID".
     */
    public static final String BAHASA_LANGUAGE = "in_ID";
    public static final String PENDING_REQUESTED_MENUTYPE = "PENDING_REQUESTED_MENUTYPE";

    public static final String NEWEST_TO_OLDEST = "Date: Newest to Oldest";
    public static final String OLDEST_TO_NEWEST = "Date: Oldest to Newest";

    public static final String CURRENT_PAGE_MY_RECEIPT = "CURRENT_PAGE_MY_RECEIPT";


    public static final String IS_SCAN_RECEIPT = "IS_SCAN_RECEIPT";
    public static final String[] SCAN_OPTIONS = {"SCAN NOW",
            "UPLOAD SAVED IMAGE"};

    public static final String DATE_ENDS_TEXT = "ENDS";

    public static final String IS_EVENT = "isEvent";
    public static final String REQUEST_RESULT = "REQUEST_RESULT";

    public static final String LEVEL = "LEVEL";
    public static final String IS_SHOW_MY_ACCOUNT = "IS_SHOW_MY_ACCOUNT";
    public static final String IS_SHOW_REWARD = "IS_SHOW_REWARD";
    public static final String IS_SHOW_OFFERS = "IS_SHOW_OFFERS";

    // points required for gold membership
    public static String POINTS_REQUIRED_FOR_GOLD_MEMBER = "100000000";

    // points required for platinum membership
    public static String POINTS_REQUIRED_FOR_PLATINUM_MEMBER = "200000000";

    /**
     * Numeric twins of the two string thresholds above: if one is changed without the other, code
     * comparing text and code comparing numbers will disagree. Like the fields around them, these
     * are not final and can be reassigned at runtime.
     */
    public static double DOUBLE_POINTS_REQUIRED_FOR_GOLD_MEMBER = 100000000.0;
    public static double DOUBLE_POINTS_REQUIRED_FOR_PLATINUM_MEMBER = 200000000.0;

    // membership
    public static String SILVER_MEMBER = "Silver";
    public static String GOLD_MEMBER = "Gold";
    public static String PLATINUM_MEMBER = "Platinum";

    public static enum LocalDefaults {
        SIGN_IN, SIGN_UP, GET_NOW
    }

    /**
     * Each constant's name(), including the last constant, which is itself named Defaults, is the
     * exact key passed to getServerDefault. Renaming a constant therefore changes which value it
     * finds.
     */
    public static enum Defaults {
        APP_NAME, PLAY_STORE_URL, APP_STORE_URL, PLAY_STORE_SHORT_URL, APP_STORE_SHORT_URL, APP_SHARE_LINK, APP_LAUNCHER_LINK, TERMS_OF_USE_URL, UNIVERSAL_TERMS_URL, FAQS_URL, PRIVACY_URL, CONTACT_US_MSG, PROFILE_UPDATE_MSG, PASSWORD_RESET_MSG, NO_INTERNET_MSG, TIME_OUT_REQUEST_ERROR_MSG, NO_EVENT_MSG, EM_UNKNOWN, EM_UNKNOWN_HOST, EM_NOT_SIGNED_IN, EM_COUPON_ALLREADY_REDEEMED, EM_INVALID_REDEEMPTION_CODE, CAMP_EMAIL_SHARE_MSG, EVENT_EMAIL_SHARE_MSG, MERCH_EMAIL_SHARE_MSG, LOCA_EMAIL_SHARE_MSG, CAMP_EMAIL_SHARE_TITLE, EVENT_EMAIL_SHARE_TITLE, MERCH_EMAIL_SHARE_TITLE, LOCA_EMAIL_SHARE_TITLE, CAMP_SMS_SHARE_MSG, EVENT_SMS_SHARE_MSG, MERCH_SMS_SHARE_MSG, LOCA_SMS_SHARE_MSG, CAMP_WHTATSPP_SHARE_MSG, EVENT_WHTATSPP_SHARE_MSG, MERCH_WHTATSPP_SHARE_MSG, LOCA_WHTATSPP_SHARE_MSG, CAMP_TWITTER_SHARE_MSG, EVENT_TWITTER_SHARE_MSG, MERCH_TWITTER_SHARE_MSG, LOCA_TWITTER_SHARE_MSG, CAMP_FB_SHARE_NAME, EVENT_FB_SHARE_NAME, MERCH_FB_SHARE_NAME, LOCA_FB_SHARE_NAME, CAMP_FB_SHARE_CAPTION, EVENT_FB_SHARE_CAPTION, MERCH_FB_SHARE_CAPTION, LOCA_FB_SHARE_CAPTION, CAMP_FB_SHARE_DESC, EVENT_FB_SHARE_DESC, MERCH_FB_SHARE_DESC, LOCA_FB_SHARE_DESC, CAMP_FB_SHARE_LINK, EVENT_FB_SHARE_LINK, MERCH_FB_SHARE_LINK, LOCA_FB_SHARE_LINK, CAMP_FB_SHARE_IMAGE, EVENT_FB_SHARE_IMAGE, MERCH_FB_SHARE_IMAGE, LOCA_FB_SHARE_IMAGE, BUY_NOW_OFFER_VALUE_FORMAT, BUY_NOW_OFFER_CURRENCY_SYMBOL, RESET_PASSWORD_SUCCESS_MSG, SELECT_LOCATION_MSG, MERCHANT_DETAIL_IMAGE_RATION, LOCATION_DETAIL_IMAGE_RATION, ADDED_EVENT_TO_CAL_MSG, APPEND_MALL_NAME_OUTLETS, EXPIRY_ALERTS_TURN_ON_MSG, NOT_FOLLOWING_MSG, OFFER_LISTING_HEADER_RATIO, OFFER_LISTING_HEADER_IMAGE, REWARD_LISTING_HEADER_RATIO, REWARD_LISTING_HEADER_IMAGE, EVENT_LISTING_HEADER_RATIO, EVENT_LISTING_HEADER_IMAGE, BRAND_LISTING_HEADER_IMAGE, BRAND_LISTING_HEADER_RATIO, SIGN_UP_SUCCESS_MSG, SIGN_IN_SUCCESS_MSG, RECEIPT_IMAGE_WIDTH, RECEIPT_IMAGE_HEIGHT, RECEIPT_IMAGE_JEPC_COMPRESSION_QUALITY, FBLOGIN_CANNOT_CHANGE_PASSWORD, MSG_CANNOT_GET_WALLETS_INFORMATION, MSG_INSUFFICIENT_POINTS, MSG_COMPLETE_ALL_MANDATORY_FIELDS, MSG_PASSWORDS_DO_NOT_MATCH, MSG_PROVIDE_NEW_PASSWORD, MSG_FILL_FIELD_NAME, MSG_SELECT_FIELD_NAME, MSG_PROVIDE_INFORMATION, MSG_PROVIDE_VALID_INFORMATION, MSG_ENTER_VALID_INFORMATION, MSG_ENTER_INFORMATION, MSG_PREFERENCE_SETTING_UPDATED, MSG_WHATSAPP_NOT_INSTALLED, MSG_UNABLE_TO_LOCATE_POSITION, MSG_SELECT_A_FIELD_NAME, MSG_NO_OFFERS_AVAILABLE, MSG_NO_REWARDS_AVAILABLE, MSG_NO_OFFERS_OUTLET, MSG_CLUB313_CARD_UPLOAD_IMAGE, MSG_SIGN_IN_FIRST_TIME, MSG_SIGN_UP_FIRST_TIME, MSG_ERROR_TERMS_SIGNUP, LAUNCH_SCREEN_IN_APP_MESSAGE, LEARN_MORE_ABOUT_REWARDS, LEARN_MORE_ACTIVITY_STATUS, RECEIPT_STATUS_HELP, LABEL_REWARDS_COMING_SOON, LABEL_REWARDS_LAST_REFRESH, REWARDS_MODULE_ENABLED, LANDING_PAGE_HEADER_IMAGE, VOUCHER_URL, MALL_DEFAULT_IMAGE_URL, MALL_DEFAULT_CONTACT_DESCRIPTION, DISTRICTS, BANKS, SALARYRANGES, CITIES, FLOOR_LEVELS, FLOOR_LEVELS_PREPEND_STRING, FLOOR_LEVELS_APPEND_STRING, MSG_FEATURED_INFO, MSG_EXPIRYALERTS_INFO, MEMBERSHIP_GOLD_EXPIRY_DESC, MEMBERSHIP_PLATINUM_EXPIRY_DESC, REWARDS_PROGRAM_URL, POINTS_REQ_GOLD_MEMBER, POINTS_REQ_PLATANIUM_MEMBER, MSG_RECEIPT_UPLOAD_SUCCESSFUL, MOBILE_NO_CONFIG_JSON, ERROR_MSG_INVALID_MOBILE_NO, Defaults;

        /**
         * Instance field, so every constant holds its own logger reference. None of the constants
         * has a body, so getClass() is Defaults for all of them.
         */
        private Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * Delegates to the two-argument form with an empty default, so a missing or failing lookup
         * comes back as empty text rather than null, except for APP_NAME, which falls back to the
         * app's name. The NO_INTERNET_MSG string-resource fallback is only reached through the
         * two-argument form called with a null default.
         */
        public String getValue(final Context context) {
            String result = "";
            if (context == null) {
                LOG.warn("context was null");
            } else {
                result = getValue(context, result);
            }
            return result;

        }

        /**
         * Returns 0 when the context is null or the text can't be parsed. For example, "42" gives
         * 42, while "" or "4.2" makes parseInt throw, the exception is logged, and the result
         * stays 0.
         */
        public int getIntValue(final Context context) {
            int result = 0;
            if (context == null) {
                LOG.warn("context was null");
            } else {
                String value = getValue(context);
                try {
                    result = Integer.parseInt(value);
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
            return result;
        }

        /**
         * Same path as getIntValue but with parseFloat: "1.5" gives 1.5f, and an empty or
         * non-numeric value is logged and yields 0.
         */
        public float getFloatValue(final Context context) {
            float result = 0;
            if (context == null) {
                LOG.warn("context was null");
            } else {
                String value = getValue(context);
                try {
                    result = Float.parseFloat(value);
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
            return result;
        }


        /**
         * A null context yields empty text and ignores defaultResult. Otherwise the value is
         * looked up by name(), and any exception from the lookup is logged and treated like a null
         * result, so callers never see it thrown.
         */
        public String getValue(final Context context, final String defaultResult) {
            String result;
            if (context == null) {
                result = "";
            } else {
                // APP_NAME ignores defaultResult entirely: its fallback is always
                // Utils.getAppName(context).
                if (this == APP_NAME) {
                    try {
                        result = SClientManager.getInstance().getServerDefault(
                                context, name());
                    } catch (Exception e) {
                        result = null;
                        Utils.printException(e, LOG);
                    }

                    if (result == null) {
                        LOG.debug("default string value: "
                                + Utils.getAppName(context));
                        result = Utils.getAppName(context);

                    }

                } else {
                    try {
                        result = SClientManager.getInstance().getServerDefault(
                                context, name());
                    } catch (Exception e) {
                        result = null;
                        Utils.printException(e, LOG);
                    }
                    // For every constant other than APP_NAME, a null lookup returns defaultResult
                    // as given, which may itself be null.
                    if (result == null) {
                        result = defaultResult;
                    }
                    // Only reached when both the lookup and the caller's default are null, so
                    // NO_INTERNET_MSG is never returned as null while the context is present.
                    if (this == Defaults.NO_INTERNET_MSG && result == null) {
                        result = context
                                .getResources()
                                .getString(
                                        R.string.no_internet_connectivity_msg);
                    }
                }

            }
            return result;

        }


    }

    /**
     * Menu entries; the ordinal is passed through intents and bundles
     *
     */
    public enum MenuType {
        /**
         * Entries are decoded with values()[ordinal], so reordering them or inserting new ones
         * changes what previously stored numbers mean. New entries belong at the end.
         */
        FEATURED,
        OFFERS,
        MY_COUPONS,
        STORE_DIRECTORY,
        STORE_LOCATOR,
        WHATS_ON,
        VIEW_ON_MAP,
        CONCIERGE,
        CONNECT_WITH_US,
        INVITE_A_FRIEND,
        CLUB_313_MEMBERS,
        CLUB_313_REWARDS,
        SIGN_IN,
        SETTINGS,
        CONTACT_US,
        FAQS,
        SIGN_OUT,
        CATEGORIES,
        PROMOTIONS,
        SELECT_A_MALL,
        STORE_FINDER,
        SETTINGS_HEADER, NONE, LOCATION, MY_VOUCHERS, SCAN_RECEIPT, REWARDS;

        /**
         * Fully qualified nested-class name, "com.mimelor.app.Constants$MenuType", used as the
         * common prefix of every extra key.
         */
        private static final String name = MenuType.class.getName();

        /**
         * With prefix "A" the key becomes the class name followed by "A", and a null prefix gives
         * the bare class name. This lets one Intent or Bundle carry several menu types under
         * different prefixes.
         */
        private static String getKey(String prefixKey) {
            if (prefixKey != null) {
                return name + prefixKey;
            } else {
                return name;
            }
        }

        /**
         * Writes the ordinal as an int extra. detachFrom must be called with the same prefix to
         * find it again.
         */
        public void attachTo(Intent intent, String prefixKey) {
            intent.putExtra(getKey(prefixKey), ordinal());
        }

        public void attachTo(Bundle bundle, String prefixKey) {
            bundle.putInt(getKey(prefixKey), ordinal());
        }

        /**
         * Returns NONE when no extra exists under the key. If an extra does exist, it must be an
         * int ordinal within range. A non-int extra makes getIntExtra return -1, and values()[-1],
         * like any out-of-range ordinal, throws ArrayIndexOutOfBoundsException.
         */
        public static MenuType detachFrom(Intent intent, String prefixKey) {
            MenuType menuType = NONE;

            if (intent.hasExtra(getKey(prefixKey))) {
                menuType = values()[intent.getIntExtra(getKey(prefixKey), -1)];
            }

            return menuType;
        }

        /**
         * Uses -1 as the "absent" marker rather than checking for the key, so ordinal 0 (FEATURED)
         * still decodes correctly. A missing key or a non-int value both give NONE, but an ordinal
         * past the last constant still throws.
         */
        public static MenuType detachFrom(Bundle bundle, String prefixKey) {
            MenuType menuType = NONE;
            if (bundle.getInt(getKey(prefixKey), -1) != -1) {
                menuType = values()[bundle.getInt(getKey(prefixKey), -1)];
            }

            return menuType;
        }
    }

}
