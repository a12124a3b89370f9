/*
 * Holds a user's profile and account data, converts it to and from JSON with Gson, and keeps
 * per-user follow, preference and membership state. userFromJson parses a user and then rejects
 * any result without an email. getJsonString serializes the whole object, including the follow
 * list, preference maps, membership list and wallets. Follow state is read with getFollow, which
 * falls back to an unfollowed default, and is changed through updateFollows, which merges updates
 * and then drops unfollowed entries. Preference lookups default to DISABLE, except INDOOR_ALERTS,
 * which defaults to ENABLE.
 */
package com.mimelor.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mimelor.SLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SUser {

    private static final String TAG = SUser.class.getSimpleName();

    // Enumerations
    public enum Gender {
        MALE,
        FEMALE,
        UNDEFINED;

        /**
         * Maps MALE and FEMALE to display words; UNDEFINED falls through both checks and yields
         * the empty string.
         */
        public String getString() {
            String result = "";
            if (this == SUser.Gender.MALE)
                result = "Male";
            else if (this == SUser.Gender.FEMALE)
                result = "Female";
            return result;
        }
    }

    public enum Preference {
        GENERAL_ALERT,
        FEATURED_ALERT,
        COUPON_EXPIRY,
        NOTIFICATIONS,
        FOLLOW_ALERT,
        MEMBERSHIP_ALERT,
        CLIENT_NOTIFICATION_EMAIL,
        CLIENT_NOTIFICATION_SMS,
        CLIENT_NOTIFICATION_CALL,
        CLIENT_NOTIFICATION_MAIL,
        INDOOR_ALERTS,
        @Deprecated CLIENT_NOTIFICATION
    }

    public enum PreferenceStatus {
        ENABLE,
        DISABLE,
        @Deprecated EMAIL
    }

    public enum AccountType {
        EMAIL,
        FB,
        THIRD_PARTY
    }

    public enum DeviceType {
        ANDROID,
        IOS
    }

    // Field Variables
    private String givenName;
    private String familyName;
    private String email;
    private String phoneNo;
    @SerializedName("image")
    private String profileImageUrl;
    private String password;
    private Gender gender;
    private String dob; // Date of Birth
    private Integer id;
    private AccountType accountType;
    /**
     * Final and assigned at declaration, so every instance reports ANDROID, and Gson includes it
     * in getJsonString output.
     */
    public final DeviceType deviceType = DeviceType.ANDROID;
    /**
     * Free-form details read by key through getUserInfo; it may be null when the JSON had none.
     */
    public Map<String, Object> extendedDetails;

    // Each map in the list holds the status of one preference
    private ArrayList<HashMap<Preference, PreferenceStatus>> preferences;
    /**
     * May be null until updateFollow creates it; entries with a null or zero object id or a null
     * type are skipped by every lookup here.
     */
    private ArrayList<SFollow> followList;
    private String membershipId;
    /**
     * Holds at most one entry when filled through updateMembershipInfo, which replaces the
     * contents; getMermbershipInfo reads index 0.
     */
    private ArrayList<MembershipInfo> membership;
    private ArrayList<Wallet> wallets;

    public SUser() {

    }

    /**
     * A user counts as valid only when it is non-null and has a non-null email; no other field is
     * checked.
     */
    public static boolean verifyUser(SUser user) {
        if ((user == null) || (user.email == null))
            return false;
        return true;
    }

    /**
     * Returns null when Gson throws, after logging the exception, and also when the parsed user
     * fails verifyUser, for example JSON with no email key.
     */
    public static SUser userFromJson(String jsonObj) {

        SUser user = null;
        try {
            Gson gson = new Gson();
            user = gson.fromJson(jsonObj, SUser.class);
            if (!verifyUser(user))
                user = null;
        } catch (Exception e) {
            SLog.e(TAG, "UserFromJson Exception", e);
            user = null;
        }
        return user;
    }

    /**
     * Returns null if Gson throws; the exception is discarded without logging.
     */
    public String getJsonString() {
        String result = null;
        try {
            Gson gson = new Gson();
            result = gson.toJson(this);
        } catch (Exception e) {

        }
        return result;
    }

    // This method doesn't update the user's follow list
    public SFollow getFollow(Integer objectId, SFollow.Type type) {
        // Check in the list for the follow and then return it.
        // If it's not in the list, assign the default value
        if (followList != null) {
            for (SFollow f : followList) {
                // Entries with a null or zero object id or a null type never match, so a follow
                // stored with object id 0 can never be found here.
                if ((f.getObjectId() == null) || (f.getType() == null) || (f.getObjectId() == 0)) {
                    continue;
                }
                // Integer.equals compares values, so a null objectId argument matches nothing and
                // the default is returned; the type is compared with ==.
                if (f.getObjectId().equals(objectId) && (f.getType() == type)) {
                    return f;
                }
            }
        }
        // Create a "default" SFollow object and return it
        SFollow f = new SFollow();
        // The default is returned but not added to followList, so repeated calls for an unknown
        // object each build a new SFollow with status UNFOLLOW.
        f.setObjectId(objectId);
        f.setType(type);
        f.setStatus(SFollow.Status.UNFOLLOW);
        return f;
    }

    /**
     * Sets the status on every matching entry rather than stopping at the first, and appends new
     * SFollow(follow) only when nothing matched. Because entries with a null or zero object id are
     * skipped, an update with object id 0 always adds a new entry.
     */
    private void updateFollow(SFollow follow) {
        if (follow == null) {
            return;
        }
        // Make sure there a follow list to add the follow to
        if (followList == null) {
            // Created lazily so an update can be stored on a user whose JSON had no follow list.
            followList = new ArrayList<>();
        }
        // Update an existing follow
        boolean isUpdated = false;
        for (SFollow uf : followList) {
            if ((uf.getObjectId() == null) || (uf.getType() == null) || (uf.getObjectId() == 0)) {
                continue;
            }
            if (uf.getObjectId().equals(follow.getObjectId()) && (uf.getType() == follow.getType())) {
                uf.setStatus(follow.getStatus());
                isUpdated = true;
            }
        }
        // No existing match, so add the new follow to the list
        if (!isUpdated) {
            followList.add(new SFollow(follow));
        }
    }

    /**
     * Applies each update in order, then removes every entry whose status is UNFOLLOW, so
     * unfollowing is done by sending an update with that status. For example, a stored follow for
     * object 5 with another status, given an update for object 5 with UNFOLLOW, first gets
     * UNFOLLOW and is then removed. A null update list leaves followList untouched.
     */
    public void updateFollows(ArrayList<SFollow> followUpdates) {
        if (followUpdates != null) {
            for (SFollow f : followUpdates) {
                updateFollow(f);
            }
            // Still null only when the update list was empty or held only nulls, since
            // updateFollow returns before creating the list for a null follow.
            if (followList == null) {
                return;
            }
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each loop would throw ConcurrentModificationException.
            ArrayList<SFollow> unfollows = new ArrayList<>();
            for (SFollow f : followList) {
                if (f.getStatus() == SFollow.Status.UNFOLLOW) {
                    unfollows.add(f);
                }
            }
            followList.removeAll(unfollows);
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public ArrayList<SFollow> getFollowList() {
        return followList;
    }

    public void setFollowList(ArrayList<SFollow> followList) {
        this.followList = followList;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    /**
     * Returns null for a null name, for a missing extendedDetails map, for a missing key and for a
     * key mapped to null alike.
     */
    public Object getUserInfo(String name) {
        if ((name == null) || (extendedDetails == null)) {
            return null;
        } else {
            return extendedDetails.get(name);
        }
    }

    /**
     * Returns null only for a null pref. For example, with preferences holding one map
     * {GENERAL_ALERT: ENABLE}, asking for FEATURED_ALERT gives DISABLE and asking for
     * INDOOR_ALERTS gives ENABLE, because a preference absent from every map takes its default.
     */
    public PreferenceStatus getPreferenceStatus(Preference pref) {
        PreferenceStatus status = null;

        if (pref == null) {
            return status;
        }

        if ((preferences == null) && (pref == Preference.INDOOR_ALERTS)) {
            // Indoor alerts are enabled unless the user has disabled them
            return PreferenceStatus.ENABLE;
        }
        if (preferences != null) {
            for (HashMap<Preference, PreferenceStatus> prefHashMap : preferences) {
                // The first map holding the key wins; a later map with the same key is never read.
                if (prefHashMap.containsKey(pref)) {
                    return prefHashMap.get(pref);
                }
            }
            return (pref == Preference.INDOOR_ALERTS) ? PreferenceStatus.ENABLE : PreferenceStatus.DISABLE;
        }
        return PreferenceStatus.DISABLE;
    }

    /**
     * Ignores a null preference or status. Changes the first map that already holds the
     * preference, otherwise appends a new one-entry map, so the list grows by one map per distinct
     * preference.
     */
    public void setPreferenceStatus(Preference pref, PreferenceStatus prefStatus) {
        if ((prefStatus == null) || (pref == null)) {
            return;
        }
        if (preferences == null) {
            // Created lazily so the first stored preference works on a user whose JSON had no
            // preferences.
            preferences = new ArrayList<>();
        }

        for (HashMap<Preference, PreferenceStatus> p : preferences) {
            if (p.containsKey(pref)) {
                p.put(pref, prefStatus);
                return;
            }
        }
        // We get here if a preference for the input Preference has not been found
        HashMap<Preference, PreferenceStatus> prefHashMap = new HashMap<>();
        prefHashMap.put(pref, prefStatus);
        preferences.add(prefHashMap);
    }

    public void setPreferences(ArrayList<HashMap<Preference, PreferenceStatus>> preferences) {
        this.preferences = preferences;
    }

    public ArrayList<HashMap<Preference, PreferenceStatus>> getPreferences() {
        return preferences;
    }

    public String getMembershipId() {
        return membershipId;
    }

    public void setMembershipId(String membershipId) {
        this.membershipId = membershipId;
    }

    public ArrayList<Wallet> getWallets() {
        return wallets;
    }

    public void setWallets(ArrayList<Wallet> wallets) {
        this.wallets = wallets;
    }

    /**
     * Returns the first membership entry, or null when the list is absent or empty.
     */
    public MembershipInfo getMermbershipInfo () {
        return (membership != null && membership.size() > 0) ? membership.get(0) : null;
    }

    /**
     * Replaces any existing entries with the one given; a null argument is stored as is and makes
     * getMermbershipInfo return null.
     */
    public void updateMembershipInfo (MembershipInfo membershipInfo) {
        if (membership == null) {
            membership = new ArrayList<MembershipInfo>();
        }
        membership.clear();
        membership.add(membershipInfo);
    }

    public String getProfileImage() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    /**
     * Read-only wallet record exposing getters only; as a non-static inner class, each instance
     * belongs to an enclosing SUser.
     */
    public class Wallet {

        private int id;
        private int currencyId;
        private String name;
        private String code;
        private double balance;
        private Date lastSyncTime;

        //region ::: Getter Methods
        public int getId() {
            return id;
        }

        public double getBalance() {
            return balance;
        }

        public int getCurrencyId() {
            return currencyId;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public Date getLastSyncTime() {
            return lastSyncTime;
        }
        //endregion
    }

    /**
     * Membership record whose JSON keys are mostly lowercase names; SerializedName maps camel-case
     * fields such as pointsToCarriedForward to keys like pointstocf.
     */
    public static class MembershipInfo {

        private int id;

        private boolean linked;

        private double nextrewardpoints;
        private double amountspent;

        @SerializedName("pointstocf")
        private double pointsToCarriedForward;
        @SerializedName("pointsexpiring1")
        private double pointsExpiring1;
        @SerializedName("pointsexpiring2")
        private double pointsExpiring2;
        @SerializedName("pointsexpiringdate1")
        private String pointsExpiringDate1;
        @SerializedName("pointsexpiringdate2")
        private String pointsExpiringDate2;
        private double pointsexpiring;
        private String pointsexpiringdate;

        private double requiredforrenewal;

        private String expirydate;
        private String barcodeImage;

        @SerializedName("membertype")
        private String memberType;

        @SerializedName("tpuserid")
        private int tpuserid;
        private String access;
        String image;
        Integer memberGroupId;

        /**
         * A null groupId leaves memberGroupId null; access and password are stored as given.
         */
        public MembershipInfo(Integer groupId, String access, String password) {
            if (groupId != null)
                this.memberGroupId = groupId;
            this.access = access;
            this.password = password;
        }
        String password;

        public int getId() {
            return id;
        }

        public String getAccess() {
            return access;
        }

        public String getBarcodeImage() {
            return barcodeImage;
        }

        /**
         * Autoboxes the primitive field, so this getter and the other Double getters never return
         * null, and an unset value reads as 0.0.
         */
        public Double getNextRewardPoints() {
            return nextrewardpoints;
        }

        public String getExpiryDate() {
            return expirydate;
        }

        public String getPointsExpiringDate( ) {
            return pointsexpiringdate;
        }

        public Double getPointsExpiring( ) {
            return pointsexpiring;
        }

        public Double getRequiredForRenewal( ) { return requiredforrenewal; }

        public String getImage() {
            return this.image;
        }

        public void setImage(String imageUrl) {
            this.image = imageUrl;
        }

        public boolean isLinked() {
            return linked;
        }

        public Double getPointsToCarriedForward() {
            return pointsToCarriedForward;
        }

        public String getMemberType() {
            return memberType;
        }

        void setMemberType(String type) {
            memberType = type;
        }

        public double getAmountSpent() {
            return amountspent;
        }

        void setAmountSpent(double amountSpent) {
            amountspent = amountSpent;
        }

        public double getPointsExpiring1( ) {
            return pointsExpiring1;
        }

        public String getPointsExpiringDate1( ) {
            return pointsExpiringDate1;
        }

        public double getPointsExpiring2( ) {
            return pointsExpiring2;
        }

        public String getPointsExpiringDate2() {
            return pointsExpiringDate2;
        }

        public int getTpUserId() { return tpuserid; }

    }
}
