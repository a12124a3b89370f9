/* Backend replacement (stubs/server): a small local stand-in for the app's backend server, not the real one.
 * What the replacement holds per user: accounts, sessions, coupons, purchases, wallets, wallet
 * transactions, receipts, follows, plus what ContactUs, TrackActivity and AddUserDevice receive. */
package com.mimelor.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Records {

    private Records() {
    }

    public static class User {
        public int id;
        public String email;
        /** EMAIL, FB or THIRD_PARTY */
        public String accountType;
        /** the plain password (decrypted from what the app sends) */
        public String password;
        public String givenName;
        public String familyName;
        public String phoneNo;
        public String gender;
        public String dob;
        public String image;
        public String membershipId;
        /** the linked club membership, or null */
        public Member membership;
        /** Preference name -> ENABLE|DISABLE */
        public final Map<String, String> preferences = new LinkedHashMap<String, String>();
        /** "<type>:<objectId>" -> follow */
        public final Map<String, Follow> follows = new LinkedHashMap<String, Follow>();
        /** other profile keys (city, district, bank, ...) echoed at the top level of the user */
        public final Map<String, JsonElement> extra = new LinkedHashMap<String, JsonElement>();
        public final List<Wallet> wallets = new ArrayList<Wallet>();
        public long createdAt;
    }

    public static class Member {
        public int id;
        /** the club id (the app's membershipId / access) */
        public String access;
        public String password;
        public Integer memberGroupId;
        /** the other membership fields sent to the app (points, expirydate, membertype, ...) */
        public JsonObject info;
        public String image;
        public Integer linkedUserId;
    }

    public static class Follow {
        public int objectId;
        public String type;

        public Follow(int objectId, String type) {
            this.objectId = objectId;
            this.type = type;
        }
    }

    public static class Session {
        public String id;
        public int userId;
        public long lastUsed;
    }

    public static class Wallet {
        public int id;
        public int userId;
        public int currencyId;
        public String name;
        public String code;
        public double balance;
        public long changedAt;
    }

    public static class WalletTransaction {
        public int id;
        public int userId;
        public long dateCreated;
        public double amount;
        public String description;
        public double balance;
        public String currency;
        public int currencyId;
        public Integer merchantId;
        public String merchantName;
        public Integer locationId;
        public String locationName;
        public String status;
        public double points;
        public double amountSpent;
        public long changedAt;
    }

    public static class Receipt {
        public int id;
        public int userId;
        public long dateAdded;
        public Integer merchantId;
        public Integer locationId;
        public double points;
        public double value;
        public String name;
        /** PENDING, APPROVED, REJECTED or DELETED */
        public String status;
        public String reason;
        public String merchantName;
        public String locationName;
        public String imageUrl;
        public long changedAt;
    }

    public static class Coupon {
        public int id;
        public int userId;
        public int campaignId;
        /** NEW, REDEEMED, EXPIRED, REFUNDED, PENDING or ABANDONED */
        public String status;
        /** CAMPAIGN or REWARD */
        public String type;
        public long downloadedTime;
        public Long couponStartTime;
        public Long couponExpirationTime;
        /** redemption time */
        public Long time;
        public String redemptionCode;
        public Integer transactionId;
        public long changedAt;
    }

    /** A purchase (CreateCoupon transaction), and its payment once MakePaypalPayment started one. */
    public static class Purchase {
        public int transactionId;
        public int userId;
        public int campaignId;
        public Integer couponId;
        public String paymentMethod;
        public String paymentToken;
        /** CREATED, PAYMENT_STARTED, UNPAID, REVOKED or DONE */
        public String state;
        public long createdAt;
    }

    public static class Upload {
        public String name;
        public String contentType;
        public byte[] data;
        public String type;
        public Integer userId;
    }

    public static class ResetToken {
        public String token;
        public int userId;
        public boolean used;
        public long createdAt;
    }
}
