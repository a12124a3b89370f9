/* Backend replacement (stubs/server): a small local stand-in for the app's backend server, not the real one.
 * Every service the app sends (the "request" of its PostBody), worked out on the data this server
 * holds: accounts and sessions, the seed catalogue with lastSyncTime deltas, coupons, purchases,
 * wallets, receipts, follows, uploads and the logs of ContactUs, TrackActivity and AddUserDevice. */
package com.mimelor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Services {

    public static final int ERR_BAD_REQUEST = 100;
    public static final int ERR_UNKNOWN_APP = 101;
    public static final int ERR_AUTH = 102;
    public static final int ERR_INVALID_CREDENTIALS = 103;
    public static final int ERR_EMAIL_TAKEN = 104;
    public static final int ERR_INVALID_MEMBERSHIP = 105;
    public static final int ERR_NO_ACCOUNT = 106;
    public static final int ERR_INVALID_RESET_TOKEN = 107;
    public static final int ERR_SESSION = 108;
    public static final int ERR_NOT_AVAILABLE = 110;
    public static final int ERR_SOLD_OUT = 111;
    public static final int ERR_INSUFFICIENT_POINTS = 112;
    public static final int ERR_COUPON_NOT_FOUND = 113;
    public static final int ERR_COUPON_NOT_REDEEMABLE = 114;
    public static final int ERR_UNKNOWN_PAYMENT = 115;
    public static final int ERR_UNPAID = 116;
    public static final int ERR_ALREADY_REDEEMED = 20005;
    public static final int ERR_EXPIRED = 20006;
    public static final int ERR_INVALID_REDEMPTION_CODE = 20007;

    public static final String RESET_LINK_PREFIX = "supermalkarawaci://com.mimelor.supermalkarawaci.forgotPassword/";

    /** params keys of the app's PostBody.SParams; any other key is an extra profile field (extraUserInfo). */
    private static final Set<String> PARAM_KEYS = new HashSet<String>(Arrays.asList("deviceType", "deviceId",
            "userEmail", "type", "latitude", "longitude", "endUserId", "title", "campaignId", "referenceId",
            "addtlparams", "locationId", "inquirytype", "couponId", "followUpdateList", "name", "email", "givenName",
            "familyName", "phoneno", "image", "password", "newPassword", "passcode", "details", "token",
            "transactionId", "lastSyncTime", "accountType", "membership", "paymentMethod", "timestamp",
            "preferences", "createsession", "version", "gender", "dob", "outletId", "merchantId", "categoryId",
            "actionType", "objectType", "objectId", "jsonCode", "membershipId", "memberGroupId", "redemptionCode",
            "eventCampaignId", "extraUserInfo"));

    /** Thrown by a service to answer NOK. */
    static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request as the services see it. */
    static class Call {
        JsonObject body;
        JsonObject params;
        String service;
        String locale;
        long now;
        Records.Session session;
        /** sessid to answer with (a new or the current session), or null */
        String replySessid;
    }

    private final Settings settings;
    private final Catalogue catalogue;

    final Map<Integer, Records.User> users = new LinkedHashMap<Integer, Records.User>();
    final Map<String, Records.Session> sessions = new LinkedHashMap<String, Records.Session>();
    final Map<String, Records.Member> members = new LinkedHashMap<String, Records.Member>();
    final Map<Integer, Records.Coupon> coupons = new LinkedHashMap<Integer, Records.Coupon>();
    final Map<Integer, Records.Purchase> purchases = new LinkedHashMap<Integer, Records.Purchase>();
    final List<Records.WalletTransaction> walletTransactions = new ArrayList<Records.WalletTransaction>();
    final List<Records.Receipt> receipts = new ArrayList<Records.Receipt>();
    final Map<String, Records.Upload> uploads = new LinkedHashMap<String, Records.Upload>();
    final Map<String, Records.ResetToken> resetTokens = new LinkedHashMap<String, Records.ResetToken>();
    final List<String> resetLinks = new ArrayList<String>();
    final List<JsonObject> contactMessages = new ArrayList<JsonObject>();
    final List<JsonObject> trackedActivities = new ArrayList<JsonObject>();
    /** deviceId -> {token, endUserId, version, time} */
    final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();

    private int nextUserId = 1001;
    private int nextCouponId = 5001;
    private int nextTransactionId = 7001;
    private int nextWalletId = 301;
    private int nextWalletTransactionId = 9001;
    private int nextReceiptId = 8001;
    private int nextUpload = 1;

    Services(Settings settings, Catalogue catalogue) {
        this.settings = settings;
        this.catalogue = catalogue;
        JsonArray seedMembers = Protocol.arr(catalogue.seed, "members");
        if (seedMembers != null) {
            for (JsonElement e : seedMembers) {
                JsonObject o = e.getAsJsonObject();
                Records.Member m = new Records.Member();
                m.id = Protocol.integer(o, "id");
                m.access = Protocol.str(o, "access");
                m.password = Protocol.str(o, "password");
                m.memberGroupId = Protocol.integer(o, "memberGroupId");
                m.image = Protocol.str(o, "image");
                JsonObject info = (JsonObject) Protocol.copy(o);
                info.remove("password");
                m.info = info;
                members.put(m.access, m);
            }
        }
    }

    Catalogue catalogue() {
        return catalogue;
    }

    // ------------------------------------------------------------------ dispatch

    /** Answers one request body (already checked for appid and auth) with the response envelope. */
    synchronized JsonObject handle(JsonObject body, long now) {
        Call call = new Call();
        call.body = body;
        call.params = Protocol.obj(body, "params");
        if (call.params == null) {
            call.params = new JsonObject();
        }
        call.service = Protocol.str(body, "request");
        call.locale = Protocol.str(body, "locale");
        call.now = now;
        call.session = findSession(Protocol.str(body, "sessId"), now);
        if (call.session != null) {
            call.replySessid = call.session.id;
        }
        try {
            JsonElement data = dispatch(call);
            return envelope("OK", call.replySessid, null, null, data);
        } catch (Failure f) {
            return envelope("NOK", null, f.code, f.getMessage(), null);
        }
    }

    static JsonObject envelope(String result, String sessid, Integer code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        if (sessid != null) {
            o.addProperty("sessid", sessid);
        }
        if (code != null || message != null) {
            JsonObject err = new JsonObject();
            if (code != null) {
                err.addProperty("code", code);
            }
            err.addProperty("message", message);
            o.add("error", err);
        }
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private JsonElement dispatch(Call c) throws Failure {
        String s = c.service == null ? "" : c.service;
        if (s.equals("GetActiveCampaigns")) {
            return getActiveCampaigns(c);
        } else if (s.equals("GetCategories")) {
            return simpleDelta(c, Catalogue.CATEGORIES);
        } else if (s.equals("GetActiveFeaturedCampaigns")) {
            return simpleDelta(c, Catalogue.FEATURED);
        } else if (s.equals("GetMerchants")) {
            return simpleDelta(c, Catalogue.MERCHANTS);
        } else if (s.equals("GetLocations")) {
            return getLocations(c);
        } else if (s.equals("GetActiveEventCampaigns")) {
            return getActiveEventCampaigns(c);
        } else if (s.equals("GetAddressMetaData")) {
            return getAddressMetaData();
        } else if (s.equals("GetConfigurations")) {
            return getConfigurations(c);
        } else if (s.equals("GetIndoorMessages")) {
            return getIndoorMessages(c);
        } else if (s.equals("CreateUser")) {
            return createUser(c);
        } else if (s.equals("SignIn")) {
            return signIn(c);
        } else if (s.equals("CheckUserCredentials")) {
            return checkUserCredentials(c);
        } else if (s.equals("GetUserDetails")) {
            return userJson(sessionUser(c));
        } else if (s.equals("UpdateUserDetails")) {
            return updateUserDetails(c);
        } else if (s.equals("UpdateUserPreference")) {
            return updateUserPreference(c);
        } else if (s.equals("ForgotPassword")) {
            return forgotPassword(c);
        } else if (s.equals("ResetPassword")) {
            return resetPassword(c);
        } else if (s.equals("AddUserDevice")) {
            return addUserDevice(c);
        } else if (s.equals("TrackActivity")) {
            return trackActivity(c);
        } else if (s.equals("ContactUs")) {
            return contactUs(c);
        } else if (s.equals("GetCoupons")) {
            return getCoupons(c);
        } else if (s.equals("CreateCoupon")) {
            return createCoupon(c);
        } else if (s.equals("RedeemCoupon")) {
            return redeemCoupon(c);
        } else if (s.equals("MakePaypalPayment")) {
            return makePaypalPayment(c);
        } else if (s.equals("ConfirmPaypalPayment")) {
            return confirmPaypalPayment(c);
        } else if (s.equals("RevokeCouponPurchase")) {
            return revokeCouponPurchase(c);
        } else if (s.equals("GetWallets")) {
            return getWallets(c);
        } else if (s.equals("GetWalletTransactions")) {
            return getWalletTransactions(c);
        } else if (s.equals("GetReceipts")) {
            return getReceipts(c);
        } else if (s.equals("UploadImage")) {
            return uploadImage(c);
        } else if (s.equals("SetUserFollow")) {
            return setUserFollow(c);
        } else if (s.equals("GetUserFollowList")) {
            return getUserFollowList(c);
        }
        throw new Failure(ERR_BAD_REQUEST, "The service " + s + " is not supported");
    }

    // ------------------------------------------------------------------ sessions

    private Records.Session findSession(String id, long now) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        Records.Session s = sessions.get(id);
        if (s == null) {
            return null;
        }
        if (settings.sessionMinutes > 0 && now - s.lastUsed > settings.sessionMinutes * 60000L) {
            sessions.remove(id);
            return null;
        }
        if (!users.containsKey(s.userId)) {
            sessions.remove(id);
            return null;
        }
        s.lastUsed = now;
        return s;
    }

    private Records.Session openSession(Records.User u, long now) {
        Records.Session s = new Records.Session();
        s.id = UUID.randomUUID().toString().replace("-", "");
        s.userId = u.id;
        s.lastUsed = now;
        sessions.put(s.id, s);
        return s;
    }

    /** The signed-in user of a user-scoped call; 108 when the session is unknown or timed out. */
    private Records.User sessionUser(Call c) throws Failure {
        if (c.session == null) {
            throw new Failure(ERR_SESSION, "Your session has timed out. Please sign in again.");
        }
        return users.get(c.session.userId);
    }

    // ------------------------------------------------------------------ catalogue

    private Long since(Call c) {
        return Protocol.parse(settings.dateFormat, Protocol.str(c.params, "lastSyncTime"));
    }

    private String stamp(long t) {
        return Protocol.format(settings.dateFormat, t);
    }

    private JsonObject gdata(JsonArray list, List<Integer> expired, long now) {
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.add("expiredIds", Protocol.intArray(expired));
        d.addProperty("lastSyncTime", stamp(now));
        d.addProperty("timeZone", TimeZone.getDefault().getID());
        return d;
    }

    private JsonElement getActiveCampaigns(Call c) {
        final String type = "REWARD".equals(Protocol.str(c.params, "type")) ? "REWARD" : "CAMPAIGN";
        JsonArray list = new JsonArray();
        List<Integer> expired = new ArrayList<Integer>();
        catalogue.delta(Catalogue.CAMPAIGNS, since(c), c.now, c.locale, new Catalogue.RecordFilter() {
            public boolean accept(JsonObject o) {
                String t = Protocol.str(o, "type");
                return type.equals(t == null ? "CAMPAIGN" : t);
            }
        }, list, expired);
        return gdata(list, expired, c.now);
    }

    private JsonElement simpleDelta(Call c, String table) {
        JsonArray list = new JsonArray();
        List<Integer> expired = new ArrayList<Integer>();
        catalogue.delta(table, since(c), c.now, c.locale, null, list, expired);
        return gdata(list, expired, c.now);
    }

    private JsonElement getLocations(Call c) {
        Long since = since(c);
        JsonArray locations = new JsonArray();
        List<Integer> expiredLocations = new ArrayList<Integer>();
        catalogue.delta(Catalogue.LOCATIONS, since, c.now, c.locale, null, locations, expiredLocations);
        JsonArray outlets = new JsonArray();
        List<Integer> expiredOutlets = new ArrayList<Integer>();
        catalogue.delta(Catalogue.OUTLETS, since, c.now, c.locale, null, outlets, expiredOutlets);
        JsonObject d = new JsonObject();
        d.add("locationList", locations);
        d.add("outletList", outlets);
        d.add("expiredLocationIds", Protocol.intArray(expiredLocations));
        d.add("expiredOutletIds", Protocol.intArray(expiredOutlets));
        d.addProperty("lastSyncTime", stamp(c.now));
        d.addProperty("timeZone", TimeZone.getDefault().getID());
        return d;
    }

    private JsonElement getActiveEventCampaigns(Call c) {
        JsonArray list = new JsonArray();
        List<Integer> expired = new ArrayList<Integer>();
        catalogue.delta(Catalogue.EVENTS, since(c), c.now, c.locale, null, list, expired);
        JsonObject d = gdata(list, expired, c.now);
        d.add("organisers", catalogue.referenced(Catalogue.ORGANISERS, "ORGANISER", list, c.locale));
        d.add("venues", catalogue.referenced(Catalogue.VENUES, "VENUE", list, c.locale));
        return d;
    }

    private JsonElement getAddressMetaData() {
        JsonObject meta = Protocol.obj(catalogue.seed, "addressMetaData");
        JsonObject d = new JsonObject();
        for (String key : new String[]{"cities", "provinces", "states", "countries"}) {
            JsonArray out = new JsonArray();
            JsonArray in = meta == null ? null : Protocol.arr(meta, key);
            if (in != null) {
                for (JsonElement e : in) {
                    JsonObject o = (JsonObject) Protocol.copy(e);
                    // the app's tables spell these in lower case; send both spellings
                    pairSpelling(o, "parentid", "parentId");
                    pairSpelling(o, "countryid", "countryId");
                    out.add(o);
                }
            }
            d.add(key, out);
        }
        return d;
    }

    private static void pairSpelling(JsonObject o, String a, String b) {
        if (o.has(a) && !o.has(b)) {
            o.add(b, o.get(a));
        } else if (o.has(b) && !o.has(a)) {
            o.add(a, o.get(b));
        }
    }

    private JsonElement getConfigurations(Call c) {
        JsonObject map = new JsonObject();
        for (Map.Entry<String, String> en : catalogue.configurations(since(c), c.locale).entrySet()) {
            map.addProperty(en.getKey(), en.getValue());
        }
        JsonObject d = new JsonObject();
        d.add("configurations", map);
        d.addProperty("lastSyncTime", stamp(c.now));
        return d;
    }

    private JsonElement getIndoorMessages(Call c) {
        JsonObject config = Protocol.obj(catalogue.seed, "indoorMessages");
        JsonObject d = new JsonObject();
        if (config == null) {
            return d;
        }
        String code = Protocol.md5(config.toString());
        d.addProperty("jsonCode", code);
        if (!code.equals(Protocol.str(c.params, "jsonCode"))) {
            d.add("beaconsConfig", Protocol.copy(config));
        }
        return d;
    }

    // ------------------------------------------------------------------ accounts

    public Records.User findUser(String email) {
        if (email == null) {
            return null;
        }
        for (Records.User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private String password(JsonObject params, String key) throws Failure {
        String enc = Protocol.str(params, key);
        if (enc == null) {
            return null;
        }
        String plain = Protocol.decryptPassword(enc, settings.privateKey);
        if (plain == null) {
            throw new Failure(ERR_BAD_REQUEST, "The password could not be read");
        }
        return plain;
    }

    private JsonElement createUser(Call c) throws Failure {
        JsonObject p = c.params;
        String email = Protocol.str(p, "userEmail");
        if (email == null || email.trim().isEmpty()) {
            email = Protocol.str(p, "email");
        }
        if (email == null || email.trim().isEmpty()) {
            throw new Failure(ERR_BAD_REQUEST, "Please enter your email address");
        }
        email = email.trim();
        String accountType = Protocol.str(p, "accountType");
        if (accountType == null) {
            accountType = "EMAIL";
        }
        String password = password(p, "password");
        Records.User existing = findUser(email);
        if (existing != null) {
            if ("FB".equals(accountType) && "FB".equals(existing.accountType)) {
                // Facebook sign-up of a known account signs it in
                c.replySessid = openSession(existing, c.now).id;
                return userJson(existing);
            }
            throw new Failure(ERR_EMAIL_TAKEN, "An account with this email address already exists");
        }
        if (password == null || password.isEmpty()) {
            throw new Failure(ERR_BAD_REQUEST, "Please enter a password");
        }
        Records.Member member = membershipFrom(p, null);

        Records.User u = new Records.User();
        u.id = nextUserId++;
        u.email = email;
        u.accountType = accountType;
        u.password = password;
        u.createdAt = c.now;
        applyProfile(u, p);
        if (member != null) {
            link(member, u);
        }
        users.put(u.id, u);
        JsonArray wallets = Protocol.arr(catalogue.seed, "walletsForNewUsers");
        if (wallets != null) {
            for (JsonElement e : wallets) {
                JsonObject w = e.getAsJsonObject();
                Records.Wallet wallet = new Records.Wallet();
                wallet.id = nextWalletId++;
                wallet.userId = u.id;
                wallet.currencyId = Protocol.integer(w, "currencyId");
                wallet.name = Protocol.str(w, "name");
                wallet.code = Protocol.str(w, "code");
                wallet.changedAt = c.now;
                u.wallets.add(wallet);
                Double start = Protocol.dbl(w, "balance");
                if (start != null && start > 0) {
                    addTransaction(u, wallet, start, Protocol.str(w, "description"), null, null, c.now);
                }
            }
        }
        Integer createSession = Protocol.integer(p, "createsession");
        if (createSession != null && createSession == 1) {
            c.replySessid = openSession(u, c.now).id;
        }
        return userJson(u);
    }

    /** Copies the profile fields present in params (CreateUser / UpdateUserDetails). */
    private void applyProfile(Records.User u, JsonObject p) {
        if (Protocol.has(p, "givenName")) {
            u.givenName = Protocol.str(p, "givenName");
        }
        if (Protocol.has(p, "familyName")) {
            u.familyName = Protocol.str(p, "familyName");
        }
        if (Protocol.has(p, "phoneno")) {
            u.phoneNo = Protocol.str(p, "phoneno");
        }
        if (Protocol.has(p, "gender")) {
            u.gender = Protocol.str(p, "gender");
        }
        if (Protocol.has(p, "dob")) {
            u.dob = Protocol.str(p, "dob");
        }
        if (Protocol.has(p, "membershipId")) {
            u.membershipId = Protocol.str(p, "membershipId");
        }
        mergePreferences(u, p);
        for (Map.Entry<String, JsonElement> en : p.entrySet()) {
            if (!PARAM_KEYS.contains(en.getKey()) && !en.getValue().isJsonNull()) {
                u.extra.put(en.getKey(), Protocol.copy(en.getValue()));
            }
        }
    }

    private void mergePreferences(Records.User u, JsonObject p) {
        JsonArray prefs = Protocol.arr(p, "preferences");
        if (prefs == null) {
            return;
        }
        for (JsonElement e : prefs) {
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                    if (!en.getValue().isJsonNull()) {
                        u.preferences.put(en.getKey(), en.getValue().getAsString());
                    }
                }
            }
        }
    }

    /** The club membership in params.membership, checked against the seed members; null when none is given. */
    private Records.Member membershipFrom(JsonObject p, Records.User forUser) throws Failure {
        JsonArray m = Protocol.arr(p, "membership");
        if (m == null || m.size() == 0 || !m.get(0).isJsonObject()) {
            return null;
        }
        JsonObject first = m.get(0).getAsJsonObject();
        String access = Protocol.str(first, "access");
        if (access == null || access.trim().isEmpty()) {
            // the profile form sends an empty membership with every save: nothing to link
            return null;
        }
        String pw = Protocol.decryptPassword(Protocol.str(first, "password"), settings.privateKey);
        return checkMember(access, pw, forUser);
    }

    private Records.Member checkMember(String access, String password, Records.User forUser) throws Failure {
        Records.Member member = access == null ? null : members.get(access.trim());
        if (member == null || password == null || !member.password.equals(password)) {
            throw new Failure(ERR_INVALID_MEMBERSHIP, "Invalid membership number or password");
        }
        if (member.linkedUserId != null && (forUser == null || member.linkedUserId != forUser.id)
                && users.containsKey(member.linkedUserId)) {
            throw new Failure(ERR_INVALID_MEMBERSHIP, "This membership is already linked to another account");
        }
        return member;
    }

    private void link(Records.Member member, Records.User u) {
        if (u.membership != null && u.membership != member) {
            u.membership.linkedUserId = null;
        }
        member.linkedUserId = u.id;
        u.membership = member;
        u.membershipId = member.access;
    }

    private JsonElement signIn(Call c) throws Failure {
        String email = Protocol.str(c.params, "userEmail");
        String accountType = Protocol.str(c.params, "accountType");
        String password = Protocol.decryptPassword(Protocol.str(c.params, "password"), settings.privateKey);
        Records.User u = findUser(email);
        boolean fbMismatch = u != null && ("FB".equals(u.accountType) != "FB".equals(accountType));
        if (u == null || fbMismatch || password == null || !password.equals(u.password)) {
            throw new Failure(ERR_INVALID_CREDENTIALS, "Invalid email or password");
        }
        c.replySessid = openSession(u, c.now).id;
        return userJson(u);
    }

    private JsonElement checkUserCredentials(Call c) throws Failure {
        JsonObject p = c.params;
        String accountType = Protocol.str(p, "accountType");
        String password = Protocol.decryptPassword(Protocol.str(p, "password"), settings.privateKey);
        if ("THIRD_PARTY".equals(accountType)) {
            // club id + club password, linked to the signed-in user
            Records.User u = sessionUser(c);
            Records.Member member = checkMember(Protocol.str(p, "userEmail"), password, u);
            link(member, u);
            return userJson(u);
        }
        Records.User u = findUser(Protocol.str(p, "userEmail"));
        if (u == null || password == null || !password.equals(u.password)) {
            throw new Failure(ERR_INVALID_CREDENTIALS, "Invalid email or password");
        }
        return userJson(u);
    }

    private JsonElement updateUserDetails(Call c) throws Failure {
        Records.User u = sessionUser(c);
        JsonObject p = c.params;
        String newPassword = password(p, "newPassword");
        Records.Member member = membershipFrom(p, u);
        applyProfile(u, p);
        if (newPassword != null && !newPassword.isEmpty()) {
            u.password = newPassword;
        }
        if (member != null) {
            link(member, u);
        }
        return userJson(u);
    }

    private JsonElement updateUserPreference(Call c) throws Failure {
        Records.User u = sessionUser(c);
        mergePreferences(u, c.params);
        return new JsonObject();
    }

    private JsonElement forgotPassword(Call c) throws Failure {
        Records.User u = findUser(Protocol.str(c.params, "userEmail"));
        if (u == null) {
            throw new Failure(ERR_NO_ACCOUNT, "No account uses this email address");
        }
        if ("FB".equals(u.accountType)) {
            throw new Failure(ERR_NO_ACCOUNT, "This account signs in with Facebook and has no password to reset");
        }
        Records.ResetToken t = new Records.ResetToken();
        t.token = UUID.randomUUID().toString().replace("-", "");
        t.userId = u.id;
        t.createdAt = c.now;
        resetTokens.put(t.token, t);
        String link = RESET_LINK_PREFIX + t.token;
        resetLinks.add(link);
        BackendServer.log("password reset link for " + u.email + ": " + link);
        JsonObject d = new JsonObject();
        d.addProperty("email", u.email);
        return d;
    }

    private JsonElement resetPassword(Call c) throws Failure {
        Records.ResetToken t = resetTokens.get(Protocol.str(c.params, "token"));
        if (t == null || t.used || !users.containsKey(t.userId)) {
            throw new Failure(ERR_INVALID_RESET_TOKEN, "This password reset link is invalid or has already been used");
        }
        String pw = password(c.params, "newPassword");
        if (pw == null || pw.isEmpty()) {
            throw new Failure(ERR_BAD_REQUEST, "Please enter a new password");
        }
        t.used = true;
        users.get(t.userId).password = pw;
        return new JsonObject();
    }

    /** The user as the app's SUser reads it (no Date-typed fields, no password). */
    JsonObject userJson(Records.User u) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : u.extra.entrySet()) {
            o.add(en.getKey(), Protocol.copy(en.getValue()));
        }
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("accountType", u.accountType);
        o.addProperty("givenName", u.givenName);
        o.addProperty("familyName", u.familyName);
        o.addProperty("phoneNo", u.phoneNo);
        o.addProperty("gender", u.gender);
        o.addProperty("dob", u.dob);
        o.addProperty("image", u.image);
        o.addProperty("membershipId", u.membershipId);
        JsonArray prefs = new JsonArray();
        if (!u.preferences.isEmpty()) {
            JsonObject pm = new JsonObject();
            for (Map.Entry<String, String> en : u.preferences.entrySet()) {
                pm.addProperty(en.getKey(), en.getValue());
            }
            prefs.add(pm);
        }
        o.add("preferences", prefs);
        o.add("followList", followList(u));
        JsonArray membership = new JsonArray();
        if (u.membership != null) {
            membership.add(memberJson(u.membership));
        }
        o.add("membership", membership);
        JsonArray wallets = new JsonArray();
        for (Records.Wallet w : u.wallets) {
            JsonObject wo = new JsonObject();
            wo.addProperty("id", w.id);
            wo.addProperty("currencyId", w.currencyId);
            wo.addProperty("name", w.name);
            wo.addProperty("code", w.code);
            wo.addProperty("balance", w.balance);
            wallets.add(wo);
        }
        o.add("wallets", wallets);
        return o;
    }

    private JsonObject memberJson(Records.Member m) {
        JsonObject o = (JsonObject) Protocol.copy(m.info);
        o.addProperty("id", m.id);
        o.addProperty("access", m.access);
        o.addProperty("linked", true);
        if (m.memberGroupId != null) {
            o.addProperty("memberGroupId", m.memberGroupId);
        }
        if (m.image != null) {
            o.addProperty("image", m.image);
        }
        return o;
    }

    // ------------------------------------------------------------------ logs

    private JsonElement addUserDevice(Call c) {
        String deviceId = Protocol.str(c.body, "deviceId");
        JsonObject d = new JsonObject();
        d.addProperty("token", Protocol.str(c.params, "token"));
        d.addProperty("version", Protocol.str(c.params, "version"));
        d.addProperty("endUserId", c.session != null ? Integer.valueOf(c.session.userId) : Protocol.integer(c.body, "endUserId"));
        d.addProperty("time", stamp(c.now));
        devices.put(deviceId == null ? "" : deviceId, d);
        return new JsonObject();
    }

    private JsonObject logEntry(Call c) {
        JsonObject o = (JsonObject) Protocol.copy(c.params);
        o.remove("deviceType");
        o.addProperty("deviceId", Protocol.str(c.body, "deviceId"));
        if (c.session != null) {
            o.addProperty("endUserId", c.session.userId);
        }
        o.addProperty("time", stamp(c.now));
        return o;
    }

    private JsonElement trackActivity(Call c) {
        trackedActivities.add(logEntry(c));
        return new JsonObject();
    }

    private JsonElement contactUs(Call c) {
        JsonObject o = logEntry(c);
        o.remove("token");
        contactMessages.add(o);
        BackendServer.log("contact-us message from " + Protocol.str(o, "email") + ": " + Protocol.str(o, "title"));
        return new JsonObject();
    }

    // ------------------------------------------------------------------ follows

    private JsonArray followList(Records.User u) {
        JsonArray a = new JsonArray();
        for (Records.Follow f : u.follows.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("objectId", f.objectId);
            o.addProperty("type", f.type);
            o.addProperty("status", "FOLLOW");
            a.add(o);
        }
        return a;
    }

    private JsonElement setUserFollow(Call c) throws Failure {
        Records.User u = sessionUser(c);
        JsonArray list = Protocol.arr(c.params, "followUpdateList");
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject f = e.getAsJsonObject();
                Integer id = Protocol.integer(f, "objectId");
                String type = Protocol.str(f, "type");
                if (id == null || type == null) {
                    continue;
                }
                String key = type + ":" + id;
                if ("UNFOLLOW".equals(Protocol.str(f, "status"))) {
                    u.follows.remove(key);
                } else {
                    u.follows.put(key, new Records.Follow(id, type));
                }
            }
        }
        return new JsonObject();
    }

    private JsonElement getUserFollowList(Call c) throws Failure {
        JsonObject d = new JsonObject();
        d.add("list", followList(sessionUser(c)));
        return d;
    }

    // ------------------------------------------------------------------ wallets and receipts

    private Records.WalletTransaction addTransaction(Records.User u, Records.Wallet w, double amount, String description,
                                                     JsonObject campaign, Integer locationId, long now) {
        w.balance += amount;
        w.changedAt = now;
        Records.WalletTransaction t = new Records.WalletTransaction();
        t.id = nextWalletTransactionId++;
        t.userId = u.id;
        t.dateCreated = now;
        t.amount = amount;
        t.points = amount;
        t.description = description;
        t.balance = w.balance;
        t.currency = w.code;
        t.currencyId = w.currencyId;
        t.status = "APPROVED";
        if (campaign != null) {
            t.merchantId = Protocol.integer(campaign, "merchantId");
            Catalogue.Rec m = catalogue.get(Catalogue.MERCHANTS, t.merchantId);
            t.merchantName = m == null ? null : Protocol.str(m.json, "name");
        }
        t.locationId = locationId;
        Catalogue.Rec l = catalogue.get(Catalogue.LOCATIONS, locationId);
        t.locationName = l == null ? null : Protocol.str(l.json, "name");
        t.changedAt = now;
        walletTransactions.add(t);
        return t;
    }

    private JsonElement getWallets(Call c) throws Failure {
        Records.User u = sessionUser(c);
        JsonArray a = new JsonArray();
        for (Records.Wallet w : u.wallets) {
            JsonObject o = new JsonObject();
            o.addProperty("id", w.id);
            o.addProperty("currencyId", w.currencyId);
            o.addProperty("name", w.name);
            o.addProperty("code", w.code);
            o.addProperty("balance", w.balance);
            o.addProperty("lastSyncTime", stamp(w.changedAt));
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("wallets", a);
        return d;
    }

    private JsonElement getWalletTransactions(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Long since = since(c);
        JsonArray a = new JsonArray();
        for (Records.WalletTransaction t : walletTransactions) {
            if (t.userId != u.id || (since != null && t.changedAt < since)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("dateCreated", stamp(t.dateCreated));
            o.addProperty("amount", t.amount);
            o.addProperty("description", t.description);
            o.addProperty("balance", t.balance);
            o.addProperty("currency", t.currency);
            o.addProperty("currencyId", t.currencyId);
            o.addProperty("mid", t.merchantId);
            o.addProperty("mn", t.merchantName);
            o.addProperty("lid", t.locationId);
            o.addProperty("ln", t.locationName);
            o.addProperty("status", t.status);
            o.addProperty("points", t.points);
            o.addProperty("amountspent", t.amountSpent);
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("transactions", a);
        d.addProperty("lastSyncTime", stamp(c.now));
        return d;
    }

    private JsonElement getReceipts(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Long since = since(c);
        JsonArray a = new JsonArray();
        for (Records.Receipt r : receipts) {
            if (r.userId != u.id || (since != null && r.changedAt < since)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("dateAdded", stamp(r.dateAdded));
            o.addProperty("merchantId", r.merchantId);
            o.addProperty("locationId", r.locationId);
            o.addProperty("points", r.points);
            o.addProperty("value", r.value);
            o.addProperty("name", r.name);
            o.addProperty("status", r.status);
            o.addProperty("reason", r.reason);
            o.addProperty("mn", r.merchantName);
            o.addProperty("ln", r.locationName);
            a.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", a);
        d.addProperty("lastSyncTime", stamp(c.now));
        return d;
    }

    private JsonElement uploadImage(Call c) throws Failure {
        Records.User u = sessionUser(c);
        String type = Protocol.str(c.params, "type");
        String image = Protocol.str(c.params, "image");
        byte[] data;
        try {
            data = image == null ? null : Base64.getMimeDecoder().decode(image.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            data = null;
        }
        if (data == null || data.length == 0) {
            throw new Failure(ERR_BAD_REQUEST, "No image was received");
        }
        boolean png = data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P';
        Records.Upload up = new Records.Upload();
        up.name = "upload-" + (nextUpload++) + (png ? ".png" : ".jpg");
        up.contentType = png ? "image/png" : "image/jpeg";
        up.data = data;
        up.type = type;
        up.userId = u.id;
        uploads.put(up.name, up);
        String url = settings.baseUrl() + "/images/" + up.name;

        if ("RECEIPT".equals(type)) {
            Integer locationId = Protocol.integer(c.params, "locationId");
            JsonObject extra = Protocol.obj(c.params, "addtlparams");
            if (locationId == null && extra != null) {
                locationId = Protocol.integer(extra, "locationId");
                if (locationId == null) {
                    locationId = Protocol.integer(extra, "locationid");
                }
            }
            Records.Receipt r = new Records.Receipt();
            r.id = nextReceiptId++;
            r.userId = u.id;
            r.dateAdded = c.now;
            r.locationId = locationId;
            Catalogue.Rec l = catalogue.get(Catalogue.LOCATIONS, locationId);
            r.locationName = l == null ? null : Protocol.str(l.json, "name");
            r.name = "Receipt " + r.id;
            r.status = "PENDING";
            r.imageUrl = url;
            r.changedAt = c.now;
            receipts.add(r);
        } else if ("MAIN_PROFILE".equals(type)) {
            u.image = url;
        } else if ("MEMBER_PROFILE".equals(type) && u.membership != null) {
            u.membership.image = url;
        }
        JsonObject d = new JsonObject();
        d.addProperty("image", url);
        return d;
    }

    // ------------------------------------------------------------------ coupons

    private JsonObject couponJson(Records.Coupon k) {
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        o.addProperty("campaignId", k.campaignId);
        o.addProperty("status", k.status);
        o.addProperty("type", k.type);
        o.addProperty("downloadedTime", stamp(k.downloadedTime));
        if (k.couponStartTime != null) {
            o.addProperty("couponStartTime", stamp(k.couponStartTime));
        }
        if (k.couponExpirationTime != null) {
            o.addProperty("couponExpirationTime", stamp(k.couponExpirationTime));
        }
        // the time of the coupon's current status: its redemption, else its last change
        o.addProperty("time", stamp(k.time != null ? k.time : k.changedAt));
        return o;
    }

    /** NEW coupons past their expiry become EXPIRED (changed at the moment they expired). */
    private void expireCoupons(long now) {
        for (Records.Coupon k : coupons.values()) {
            if ("NEW".equals(k.status) && k.couponExpirationTime != null && k.couponExpirationTime <= now) {
                k.status = "EXPIRED";
                k.changedAt = Math.max(k.changedAt, k.couponExpirationTime);
            }
        }
    }

    private JsonElement getCoupons(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Long since = since(c);
        expireCoupons(c.now);
        JsonArray list = new JsonArray();
        JsonArray expiredCampaigns = new JsonArray();
        Set<Integer> campaignsSent = new HashSet<Integer>();
        for (Records.Coupon k : coupons.values()) {
            // a purchase never paid for is no coupon of the user's
            if (k.userId != u.id || "PENDING".equals(k.status) || "ABANDONED".equals(k.status)
                    || (since != null && k.changedAt < since)) {
                continue;
            }
            list.add(couponJson(k));
            Catalogue.Rec campaign = catalogue.get(Catalogue.CAMPAIGNS, k.campaignId);
            if (campaign != null && !catalogue.isLive(Catalogue.CAMPAIGNS, campaign.json, c.now)
                    && campaignsSent.add(k.campaignId)) {
                expiredCampaigns.add(catalogue.localized(campaign.json, c.locale));
            }
        }
        JsonObject d = gdata(list, Collections.<Integer>emptyList(), c.now);
        d.add("expiredCampaigns", expiredCampaigns);
        return d;
    }

    private void changeStock(Catalogue.Rec campaign, int delta, long now) {
        Integer available = Protocol.integer(campaign.json, "couponsAvailable");
        if (available == null) {
            return;
        }
        int left = Math.max(0, available + delta);
        catalogue.change(Catalogue.CAMPAIGNS, campaign.id(), "couponsAvailable", new JsonPrimitive(left), now);
        JsonArray tags = Protocol.arr(campaign.json, "tags");
        JsonArray newTags = new JsonArray();
        if (tags != null) {
            for (JsonElement t : tags) {
                if (!(t.isJsonObject() && "SOLD_OUT".equals(Protocol.str(t.getAsJsonObject(), "usage")))) {
                    newTags.add(t);
                }
            }
        }
        if (left == 0) {
            JsonObject soldOut = new JsonObject();
            soldOut.addProperty("name", "Sold out");
            soldOut.addProperty("usage", "SOLD_OUT");
            newTags.add(soldOut);
        }
        catalogue.change(Catalogue.CAMPAIGNS, campaign.id(), "tags", newTags, now);
    }

    private JsonElement createCoupon(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Catalogue.Rec campaign = catalogue.get(Catalogue.CAMPAIGNS, Protocol.integer(c.params, "campaignId"));
        if (campaign == null || !catalogue.isLive(Catalogue.CAMPAIGNS, campaign.json, c.now)) {
            throw new Failure(ERR_NOT_AVAILABLE, "This offer is no longer available");
        }
        JsonObject cj = campaign.json;
        Long start = catalogue.date(cj, "startTime");
        if (start != null && start > c.now) {
            throw new Failure(ERR_NOT_AVAILABLE, "This offer is not available yet");
        }
        Integer available = Protocol.integer(cj, "couponsAvailable");
        if (available != null && available <= 0) {
            throw new Failure(ERR_SOLD_OUT, "Sorry, this offer is sold out");
        }
        String type = Protocol.str(cj, "type") == null ? "CAMPAIGN" : Protocol.str(cj, "type");
        String subType = Protocol.str(cj, "subType");
        String paymentMethod = Protocol.str(c.params, "paymentMethod");
        Integer locationId = firstInt(Protocol.arr(cj, "locationIds"));

        if ("REWARD".equals(type)) {
            double cost = Protocol.dbl(cj, "campaignValue") == null ? 0 : Protocol.dbl(cj, "campaignValue");
            Integer currencyId = Protocol.integer(cj, "currencyId");
            Records.Wallet wallet = null;
            for (Records.Wallet w : u.wallets) {
                if (currencyId == null || w.currencyId == currencyId) {
                    wallet = w;
                    break;
                }
            }
            if (wallet == null || wallet.balance < cost) {
                throw new Failure(ERR_INSUFFICIENT_POINTS, "You do not have enough points for this reward");
            }
            if (cost > 0) {
                addTransaction(u, wallet, -cost, "Reward: " + Protocol.str(cj, "name"), cj, locationId, c.now);
            }
        }

        Records.Purchase purchase = new Records.Purchase();
        purchase.transactionId = nextTransactionId++;
        purchase.userId = u.id;
        purchase.campaignId = campaign.id();
        purchase.paymentMethod = paymentMethod;
        purchase.createdAt = c.now;

        Records.Coupon k = new Records.Coupon();
        k.id = nextCouponId++;
        k.userId = u.id;
        k.campaignId = campaign.id();
        k.type = type;
        k.downloadedTime = c.now;
        k.couponStartTime = catalogue.date(cj, "couponStartTime");
        if (k.couponStartTime == null) {
            k.couponStartTime = c.now;
        }
        k.couponExpirationTime = catalogue.date(cj, "couponExpirationTime");
        if (k.couponExpirationTime == null) {
            k.couponExpirationTime = catalogue.date(cj, "endTime");
        }
        k.transactionId = purchase.transactionId;
        k.changedAt = c.now;
        boolean paid = "CAMPAIGN".equals(type) && "TRANSACTIONAL".equals(subType);
        k.status = paid ? "PENDING" : "NEW";
        purchase.state = paid ? "CREATED" : "DONE";
        purchase.couponId = k.id;
        coupons.put(k.id, k);
        purchases.put(purchase.transactionId, purchase);
        changeStock(campaign, -1, c.now);

        JsonObject d = new JsonObject();
        d.addProperty("couponId", k.id);
        d.addProperty("transactionId", purchase.transactionId);
        d.addProperty("paymentMethod", paymentMethod);
        return d;
    }

    private static Integer firstInt(JsonArray a) {
        if (a == null || a.size() == 0) {
            return null;
        }
        try {
            return a.get(0).getAsInt();
        } catch (Exception e) {
            return null;
        }
    }

    private Records.Purchase userPurchase(Call c, Records.User u) throws Failure {
        Records.Purchase p = purchases.get(Protocol.integer(c.params, "transactionId"));
        if (p == null || p.userId != u.id) {
            throw new Failure(ERR_UNKNOWN_PAYMENT, "Unknown purchase");
        }
        return p;
    }

    private JsonElement makePaypalPayment(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Records.Purchase p = userPurchase(c, u);
        if (!"CREATED".equals(p.state) && !"PAYMENT_STARTED".equals(p.state) && !"UNPAID".equals(p.state)) {
            throw new Failure(ERR_UNKNOWN_PAYMENT, "This purchase cannot be paid any more");
        }
        if (Protocol.str(c.params, "paymentMethod") != null) {
            p.paymentMethod = Protocol.str(c.params, "paymentMethod");
        }
        p.paymentToken = "PAY-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17).toUpperCase();
        p.state = "PAYMENT_STARTED";
        JsonObject d = new JsonObject();
        d.addProperty("paymentMethod", p.paymentMethod == null ? "PP" : p.paymentMethod);
        d.addProperty("paypalAccount", "SANDBOX");
        d.addProperty("token", p.paymentToken);
        return d;
    }

    /** Billing stand-in: no payment is ever collected here, so the purchase stays unpaid. */
    private JsonElement confirmPaypalPayment(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Records.Purchase p = userPurchase(c, u);
        String token = Protocol.str(c.params, "token");
        if (p.paymentToken == null || !p.paymentToken.equals(token)) {
            throw new Failure(ERR_UNKNOWN_PAYMENT, "Unknown payment");
        }
        p.state = "UNPAID";
        throw new Failure(ERR_UNPAID, "The payment was not completed");
    }

    private JsonElement revokeCouponPurchase(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Integer campaignId = Protocol.integer(c.params, "campaignId");
        for (Records.Purchase p : purchases.values()) {
            if (p.userId != u.id || campaignId == null || p.campaignId != campaignId
                    || "DONE".equals(p.state) || "REVOKED".equals(p.state)) {
                continue;
            }
            p.state = "REVOKED";
            Records.Coupon k = p.couponId == null ? null : coupons.get(p.couponId);
            if (k != null && "PENDING".equals(k.status)) {
                k.status = "ABANDONED";
                k.changedAt = c.now;
                Catalogue.Rec campaign = catalogue.get(Catalogue.CAMPAIGNS, p.campaignId);
                if (campaign != null) {
                    changeStock(campaign, +1, c.now);
                }
            }
        }
        return new JsonObject();
    }

    private JsonElement redeemCoupon(Call c) throws Failure {
        Records.User u = sessionUser(c);
        Records.Coupon k = coupons.get(Protocol.integer(c.params, "couponId"));
        if (k == null || k.userId != u.id) {
            throw new Failure(ERR_COUPON_NOT_FOUND, "This coupon was not found");
        }
        // an offline redemption sent again after it went through is not an error
        boolean offlineReplay = Protocol.has(c.params, "userEmail");
        if ("REDEEMED".equals(k.status)) {
            if (offlineReplay) {
                return new JsonObject();
            }
            throw new Failure(ERR_ALREADY_REDEEMED, "This coupon has already been redeemed");
        }
        expireCoupons(c.now);
        if ("EXPIRED".equals(k.status)) {
            throw new Failure(ERR_EXPIRED, "This coupon has expired");
        }
        if (!"NEW".equals(k.status)) {
            throw new Failure(ERR_COUPON_NOT_REDEEMABLE, "This coupon cannot be redeemed");
        }
        Catalogue.Rec campaign = catalogue.get(Catalogue.CAMPAIGNS, k.campaignId);
        String given = Protocol.str(c.params, "redemptionCode");
        boolean match = false;
        if (campaign != null && given != null) {
            String codes = Protocol.str(campaign.json, "merchantRedemptionCode");
            if (codes != null) {
                for (String code : codes.split(",")) {
                    if (code.trim().length() > 0 && code.trim().equalsIgnoreCase(given.trim())) {
                        match = true;
                    }
                }
            }
        }
        if (!match) {
            throw new Failure(ERR_INVALID_REDEMPTION_CODE, "Invalid redemption code");
        }
        Long time = Protocol.parse(settings.dateFormat, Protocol.str(c.params, "timestamp"));
        k.status = "REDEEMED";
        k.time = time == null ? c.now : time;
        k.redemptionCode = given.trim();
        k.changedAt = c.now;
        return new JsonObject();
    }

    // ------------------------------------------------------------------ for tests

    synchronized void forgetSessions() {
        sessions.clear();
    }

    synchronized List<Records.Coupon> couponsOf(int userId) {
        List<Records.Coupon> out = new ArrayList<Records.Coupon>();
        for (Records.Coupon k : coupons.values()) {
            if (k.userId == userId) {
                out.add(k);
            }
        }
        return out;
    }

    synchronized void removeExpiredSessions(long now) {
        Iterator<Records.Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            Records.Session s = it.next();
            if (settings.sessionMinutes > 0 && now - s.lastUsed > settings.sessionMinutes * 60000L) {
                it.remove();
            }
        }
    }
}
