/*
 * Keeps an in-memory cache in front of the inherited database handler, and also holds the sign-in
 * state, a push token and the steps that store sync responses. Two per-table maps hold objects:
 * one for objects read or written one at a time, and one for complete table snapshots built by
 * getAll. Writes go to the cache first and then to the database. Removals evict the matching
 * entries, so later reads reload from the database. The sync update methods insert server lists
 * and mark expired ids; only when those steps succeed is the response's sync time stored through
 * updateConfigration under the service type's name. Signing out clears the user, the coupon and
 * wallet tables, their sync values and their cache entries.
 */
package com.mimelor;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;

import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.ServiceResponse;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SObjectArray;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser;
import com.mimelor.model.SWalletReceipt;
import com.mimelor.model.SWalletTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles database operations.
 * 
 * @see com.mimelor.SDatabaseHandler
 */
class SContentHandler extends SDatabaseHandler {

    /**
     * Log tag passed to SLog for errors from getAll and the wallet updates.
     */
    final static String TAG = "SDatabaseHandler";
    /**
     * Configuration entity name under which the push token is stored and read back.
     */
    private final String GCM_PUSH_TOKEN_ENTITY_KEY = "GCM_PUSH_TOKEN_ENTITY_KEY";
    /**
     * Per-table map of objects that were read by id or written through this class, keyed by object
     * id; a missing table entry means nothing is cached for that table.
     */
    private HashMap<DbTable, SparseArray<SObject>> _objectsCache;
    /**
     * Per-table complete snapshots built by getAll. While an entry is present, getAll answers from
     * memory without querying, so any change that would leave the snapshot incomplete removes the
     * whole entry.
     */
    private HashMap<DbTable, SparseArray<SObject>> _allObjectsCache;
    /**
     * Memoized signed-in user, filled lazily by getUser and cleared by signOut.
     */
    private SUser _user;
    private boolean _isSginedIn;

    /**
     * Both caches are created before getUser runs. The signed-in flag depends only on whether a
     * stored user is found at construction, and afterwards it changes only through signIn and
     * signOut.
     */
    public SContentHandler(Context context) {
        super(context);
        _objectsCache = new HashMap<DbTable, SparseArray<SObject>>();
        _allObjectsCache = new HashMap<DbTable, SparseArray<SObject>>();
        _user = getUser();
        if (_user == null) {
            _isSginedIn = false;
        } else {
            _isSginedIn = true;
        }
    }

    protected boolean isSignedIn() {
        return _isSginedIn;
    }

    /**
     * Throws NotSignedInException rather than returning false when no user is signed in; a
     * signed-in user without membership info counts as not a member.
     */
    protected boolean isMemeber() throws NotSignedInException {
        boolean result = false;
        if (!isSignedIn()) throw new NotSignedInException();
        SUser user = getUser();
        if (user != null) {
            SUser.MembershipInfo info = user.getMermbershipInfo();
            if (info != null) {
                result = info.isLinked();
            }
        }
        return result;
    }

    /**
     * Database rows go first, then the stored sync values for coupons, wallet transactions and
     * receipts are set to null, then the matching cache entries are dropped, so neither a later
     * sync nor getAll can be answered from the previous user's data. Cached entries for other
     * tables stay.
     */
    protected void signOut() {
        deleteUser();
        deleteAll(DbTable.COUPON);
        deleteAll(DbTable.WALLET_TRANSACTION);
        deleteAll(DbTable.WALLET_RECEIPT);
        updateConfigration(SServiceHandler.ServiceType.GetCoupons.name(), null);
        updateConfigration(SServiceHandler.ServiceType.GetWalletTransactions.name(), null);
        updateConfigration(SServiceHandler.ServiceType.GetReceipts.name(), null);
        if (_allObjectsCache != null) {
            _allObjectsCache.remove(DbTable.COUPON);
            _allObjectsCache.remove(DbTable.WALLET_TRANSACTION);
            _allObjectsCache.remove(DbTable.WALLET_RECEIPT);
        }
        if (_objectsCache != null) {
            _objectsCache.remove(DbTable.COUPON);
            _objectsCache.remove(DbTable.WALLET_TRANSACTION);
            _objectsCache.remove(DbTable.WALLET_RECEIPT);
        }
        _user = null;
        _isSginedIn = false;
    }

    /**
     * A user that fails SUser.verifyUser signs the handler out entirely instead of leaving the
     * previous user in place. Otherwise the old stored user is deleted before the new one is
     * written, and the memoized user and flag are set to match.
     */
    protected void signIn(SUser user) {
        if (!SUser.verifyUser(user)) {
            signOut();
        } else {
            deleteUser();
            updateUser(user);
            _user = user;
            _isSginedIn = true;
        }

    }

    /*****************************
     * CACHING
     ****************************/

    // cache
    private SObject getObjectFromCache(DbTable table, Integer id) {
        SObject object = null;
        try {
            object = _objectsCache.get(table).get(id);
            if (object == null) object = _allObjectsCache.get(table).get(id);
        } catch (Exception e) {}
        return object;
    }

    /**
     * Puts the object under its table and id, creating the table's map on first use. A null object
     * or any other failure is swallowed, so caching never stops the database write that follows
     * it.
     */
    private void cacheObject(SObject object) {
        try {
            SparseArray<SObject> objects = null;
            if (_objectsCache.containsKey(object.getTable())) {
                objects = _objectsCache.get(object.getTable());
            } else {
                objects = new SparseArray<SObject>();
                try {
                    _objectsCache.put(object.getTable(), objects);
                } catch (Exception e) {
                    return;
                }
            }
            objects.put(object.getId(), object);
            // A table's entry in the all-objects cache must stay a complete copy of that table. If
            // this id is already in it, the entry is updated in place, except for wallet tables,
            // whose snapshot leaves deleted rows out. Otherwise the whole entry is dropped, so the
            // next getAll reloads the table from the database and picks up the new row.
            if (_allObjectsCache.containsKey(object.getTable())) {
                objects = _allObjectsCache.get(object.getTable());
                if (objects.get(object.getId()) != null && object.getTable() != DbTable.WALLET_TRANSACTION && object.getTable() != DbTable.WALLET_RECEIPT) objects.put(object.getId(), object);
                else _allObjectsCache.remove(object.getTable());
            }
        } catch (Exception e) {}
    }

    /**
     * Returns null when getAll has not built a snapshot for the table or the snapshot was dropped;
     * getAll reads that as a reason to query.
     */
    private SparseArray<SObject> getAllObjectsFromCache(DbTable table) {
        SparseArray<SObject> objects = null;
        try {
            objects = _allObjectsCache.get(table);
        } catch (Exception e) {}
        return objects;
    }

    /**
     * The given array itself is stored, not a copy, so later in-place updates from cacheObject
     * change this same SparseArray. Null arguments are ignored and leave no snapshot.
     */
    private void cacheAllObjects(DbTable table, SparseArray<? extends SObject> objects) {
        if (objects != null && table != null) {
            _allObjectsCache.put(table, (SparseArray<SObject>) objects);
        }
    }

    private void cacheObjects(SObject[] objects) {
        if (objects != null) {
            for (SObject object : objects)
                cacheObject(object);
        }
    }

    private void cacheObjects(ArrayList<? extends SObject> objects) {
        if (objects != null) {
            for (SObject object : objects)
                cacheObject(object);
        }
    }

    /**
     * Each id goes through removeObjectFromCache, so any single id found in a snapshot drops that
     * table's whole snapshot.
     */
    private void removeObjectsFromCache(DbTable table, Integer[] ids) {
        if (ids != null) {
            for (Integer id : ids)
                removeObjectFromCache(table, id);
        }
    }

    private void removeObjectsFromCache(DbTable table, ArrayList<Integer> ids) {
        if (ids != null) {
            for (Integer id : ids)
                removeObjectFromCache(table, id);
        }
    }

    /**
     * The id is removed from the per-object map, but a snapshot holding it is dropped whole rather
     * than edited, so the next getAll reloads the table from the database. An id that is in
     * neither map leaves both unchanged.
     */
    private void removeObjectFromCache(DbTable table, Integer id) {
        try {
            SparseArray<SObject> objects;
            if (_objectsCache.containsKey(table)) {
                objects = _objectsCache.get(table);
                objects.remove(id);
            }
            if (_allObjectsCache.containsKey(table)) {
                objects = _allObjectsCache.get(table);
                if (objects.get(id) != null) _allObjectsCache.remove(table);
            }
        } catch (Exception e) {}
    }

    /**
     * Drops both the per-object map and the snapshot for the table.
     */
    private void removeObjectsFromCache(DbTable table) {
        try {
            _objectsCache.remove(table);
            _allObjectsCache.remove(table);
        } catch (Exception e) {}
    }

    /**
     * Replaces both maps with empty ones, so every later read goes to the database once before its
     * result is cached again.
     */
    public void flushCache() {
        _objectsCache = null;
        _allObjectsCache = null;
        _objectsCache = new HashMap<DbTable, SparseArray<SObject>>();
        _allObjectsCache = new HashMap<DbTable, SparseArray<SObject>>();
    }

    @Override
    protected SObjectArray<SCampaign> getAllCampaigns(SCampaign.Type type) {
        return super.getAllCampaigns(type);
    }

    /**
     * On a snapshot hit, a new list is built from the SparseArray, whose keys run in ascending
     * order: ids 12, 3 and 7 come back as 3, 7, 12. On a miss, the table-specific query runs, its
     * SparseArray is stored as the snapshot, and its list is returned in the database's order.
     */
    protected ArrayList<? extends SObject> getAll(DbTable table) {
        final ArrayList objectsArray;
        SparseArray<? extends SObject> objs = getAllObjectsFromCache(table);
        if (objs == null) {
            final SObjectArray<? extends SObject> result;
            switch (table) {
                case FEATURED_CAMPAIGN:
                    result = super.getAllFeaturedCampaigns();
                    break;
                case CAMPAIGN:
                    result = super.getAllCampaigns();
                    break;
                case EVENT:
                    result = super.getAllEvents();
                    break;
                case LOCATION:
                    result = super.getAllLocations();
                    break;
                case MERCHANT:
                    result = super.getAllMerchants();
                    break;
                case OUTLET:
                    result = super.getAllOutlets();
                    break;
                case CATEGORY:
                    result = super.getAllCategories();
                    break;
                case COUPON:
                    result = super.getAllCoupons();
                    break;
                case CITY:
                case PROVINCE:
                case STATE:
                case COUNTRY:
                    result = (SObjectArray<? extends SObject>) super.getAllObjects(table, null);
                    break;
                case WALLET_TRANSACTION:
                case WALLET_RECEIPT:
                    // Wallet snapshots leave out rows whose status is DELETED but keep rows with a
                    // null status, which is why cacheObject never patches these snapshots in
                    // place.
                    result = (SObjectArray<? extends SObject>) super.getAllObjects(table, "WHERE status IS NULL or status != '" + SWalletReceipt.Status.DELETED + "'");
                    break;
                // Tables without a specific query still load all rows, and the error log marks the
                // table as having no dedicated case.
                default:
                    result = (SObjectArray<? extends SObject>) super.getAllObjects(table, null);
                    SLog.e(TAG, "missing getAll for DbTable." + table.name());
            }
            // Storing the snapshot here lets the next getAll for this table be answered from
            // memory until a change drops it.
            cacheAllObjects(table, result.list);
            objectsArray = result.arrayList;
        } else {
            objectsArray = new ArrayList<SObject>(objs.size());
            for (int i = 0; i < objs.size(); i++) {
                int key = objs.keyAt(i);
                final SObject obj = objs.get(key);
                objectsArray.add(obj);
            }
        }
        return objectsArray;
    }

    /*****************************
     * GET ALL
     ****************************/

    @Override
    protected SObjectArray<SOutlet> getAllOutlets() {
        return super.getAllOutlets();
    }

    @Override
    protected SObjectArray<SMerchant> getAllMerchants() {
        return super.getAllMerchants();
    }

    @Override
    protected SObjectArray<SFeaturedCampaign> getAllFeaturedCampaigns() {
        return super.getAllFeaturedCampaigns();
    }

    @Override
    protected SObjectArray<SCampaign> getAllCampaigns() {
        return super.getAllCampaigns();
    }

    @Override
    protected SObjectArray<SCategory> getAllCategories() {
        return super.getAllCategories();
    }

    @Override
    protected SObjectArray<SCoupon> getAllCoupons() {
        return super.getAllCoupons();
    }

    @Override
    protected SObjectArray<SEvent> getAllEvents() {
        return super.getAllEvents();
    }

    @Override
    protected SObjectArray<SLocation> getAllLocations() {
        return super.getAllLocations();
    }

    /**
     * Coupons are split by isCouponExpired alone: this method keeps the unexpired ones and
     * getAllUsedCoupons keeps the expired ones, so each coupon from getAll lands in exactly one of
     * the two lists. Both read through the snapshot cache.
     */
    protected ArrayList<SCoupon> getAllNewCoupons(Context c) {
        ArrayList<SCoupon> allCoupons = (ArrayList<SCoupon>) getAll(DbTable.COUPON);
        ArrayList<SCoupon> result = new ArrayList<SCoupon>();
        for (SCoupon coupon : allCoupons) {
            if (coupon.isCouponExpired() == false) result.add(coupon);
        }
        return result;
    }

    protected ArrayList<SCoupon> getAllUsedCoupons(Context c) {
        ArrayList<SCoupon> allCoupons = (ArrayList<SCoupon>) getAll(DbTable.COUPON);
        ArrayList<SCoupon> result = new ArrayList<SCoupon>();
        for (SCoupon coupon : allCoupons) {
            if (coupon.isCouponExpired()) result.add(coupon);
        }
        return result;
    }

    /**
     * Queries the database directly by status and does not read or fill either cache.
     */
    protected ArrayList<SCoupon> getAllOfflineRedeemedCoupons() {
        final SObjectArray<SCoupon> result = (SObjectArray<SCoupon>) getAllObjects(DbTable.COUPON, "WHERE status = '" + SCoupon.CouponStatus.REDEEMED_OFFLINE.name() + "'");
        return result.arrayList;
    }

    /**
     * A campaign is live only when its status is ACTIVE and isExpired is false; failing either
     * test skips it.
     */
    protected ArrayList<SCampaign> getAllLiveCampaigns(SCampaign.Type type) {
        ArrayList<SCampaign> all = getAllCampaigns(type).arrayList;
        ArrayList<SCampaign> result = new ArrayList<SCampaign>();
        for (SCampaign obj : all) {
            if (obj.getStatus() != SCampaign.CampaignStatus.ACTIVE || obj.isExpired()) continue;
            result.add(obj);
        }
        return result;
    }

    /*****************************
     * GET SINGLE
     ****************************/

    @Override
    protected SObject getObjectById(DbTable table, Integer id) {
        SObject object;
        if (id == null || id == 0) {
            object = null;
        } else {
            object = getObjectFromCache(table, id);
            if (object == null) {
                object = super.getObjectById(table, id);
                cacheObject(object);
            }
        }
        return object;
    }

    /**
     * With both filters null, the full list is returned unfiltered, inactive outlets included.
     * Otherwise only ACTIVE outlets are kept, and each non-null filter must equal the outlet's
     * matching id; an outlet with a null location id fails any location filter. For example,
     * locationId 5 with merchantId null keeps active outlets at location 5 from any merchant.
     */
    protected ArrayList<SOutlet> getOutletsBy(Integer locationId, Integer merchantId) {
        final ArrayList<SOutlet> all = (ArrayList<SOutlet>) getAll(DbTable.OUTLET);
        if (locationId != null || merchantId != null) {
            final ArrayList<SOutlet> result = new ArrayList<SOutlet>();
            for (SOutlet obj : all) {
                if (obj.getStatus() == SOutlet.OutletStatus.ACTIVE) {
                    if (locationId != null && (obj.getLocationId() != null && obj.getLocationId().equals(locationId)) == false) continue;
                    if (merchantId != null && (obj.getMerchantId() != null && obj.getMerchantId().equals(merchantId)) == false) continue;
                    result.add(obj);
                }
            }
            return result;
        }
        return all;
    }

    @Override
    protected SUser getUser() {
        if (_user == null) _user = super.getUser();
        return _user;
    }

    /*****************************
     * Configration
     ****************************/

    @Override
    protected boolean updateConfigration(String entity, String value) {
        return super.updateConfigration(entity, value);
    }

    @Override
    protected String getConfigration(String entity) {
        return super.getConfigration(entity);
    }

    /**
     * Memoized push token. Null means it has not been read yet, while unRegisterGCM leaves an
     * empty string, which getGCMPushToken returns without reading the configuration again.
     */
    private String _pushToken;

    protected String getGCMPushToken() {
        if (_pushToken == null) {
            _pushToken = this.getConfigration(GCM_PUSH_TOKEN_ENTITY_KEY);
        }
        return _pushToken;
    }

    /**
     * The in-memory token changes even when the configuration write returns false.
     */
    protected boolean registerGCM(String pushToken) {
        _pushToken = pushToken;
        return this.updateConfigration(GCM_PUSH_TOKEN_ENTITY_KEY, pushToken);
    }

    /**
     * An empty string is stored rather than null, both in memory and in the configuration.
     */
    protected boolean unRegisterGCM() {
        _pushToken = "";
        return this.updateConfigration(GCM_PUSH_TOKEN_ENTITY_KEY, "");
    }

    /*****************************
     * UPDATE CONTENT
     ****************************/

    protected int updateCouponStatus(Integer itemId, SCoupon.CouponStatus status, Date time, String offlineInfo) {
        int setValues;
        if (itemId == null || status == null) {
            setValues = -1;
        } else {
            removeObjectFromCache(DbTable.COUPON, itemId);
            final ContentValues values = new ContentValues(3);
            Utility.setDate(values, "time", time);
            values.put("status", status.name());
            values.put("offlineInfo", offlineInfo);
            setValues = setValues(DbTable.COUPON, itemId, values);
        }
        return setValues;
    }

    /**
     * Caches before writing, so the cache holds the object even if the database write fails or
     * throws; the insertOrReplaceObject overloads below follow the same order.
     */
    protected long updateObject(SObject object) {
        cacheObject(object);
        return super.updateObject(object);
    }

    protected boolean insertOrReplaceObject(ArrayList<? extends SObject> objects) {
        cacheObjects(objects);
        return super.insertOrReplaceObject(objects);
    }

    protected boolean insertOrReplaceObject(SObject[] objects) {
        cacheObjects(objects);
        return super.insertOrReplaceObject(objects);
    }

    protected long insertOrReplaceObject(SObject object) {
        cacheObject(object);
        return super.insertOrReplaceObject(object);
    }
    
    /**
     * A null or empty id array returns early. Otherwise the ids are evicted before the database
     * marks them expired, so no cached copy outlives the change.
     */
    @Override
    protected void setExpired(DbTable table, Integer[] ids) {
        if (ids == null || ids.length == 0) return;
        removeObjectsFromCache(table, ids);
        super.setExpired(table, ids);
    }
    
    /**
     * listFailed starts true for a non-empty list and is cleared only when the insert returns
     * true, so an insert that throws or fails blocks the sync time. The time is written only when
     * something changed, nothing failed, and lastSyncTime is set. For example, an empty list with
     * expired ids 4 and 9 marks both as expired and stores the time. A non-empty list whose insert
     * returns false stores no time but still returns true.
     */
    protected boolean updateContent(DbTable table, ServiceResponse.GData<? extends SObject> data, SServiceHandler.ServiceType serviceType) {
        boolean updated = false;
        boolean shouldUpdateLastSyncTime = false;
        boolean listFailed = false;
        if (data != null && data.list != null) {
            listFailed = data.list.size() > 0;
            try {
                if (this.insertOrReplaceObject(data.list)) listFailed = false;
                updated = true;
                if (data.list.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.expiredIds != null) {
            try {
                this.setExpired(table, data.expiredIds);
                updated = true;
                if (data.expiredIds.length > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        // shouldUpdateLastSyncTime becomes true only inside blocks that checked data for null, so
        // data is never null when lastSyncTime is read here.
        if (shouldUpdateLastSyncTime && !listFailed && data.lastSyncTime != null) {
            this.updateConfigration(serviceType.name(), data.lastSyncTime);
        }
        return updated;
    }

    /**
     * Coupons, expired ids and expiredCampaigns all count toward the GetCoupons sync time, and a
     * false return from either insert keeps the time from being written. An insert that throws
     * skips the rest of its block, leaving updated and listFailed as they were.
     */
    protected boolean updateCoupons(ServiceResponse.GGetCoupons data) {
        boolean updated = false;
        boolean shouldUpdateLastSyncTime = false;
        boolean listFailed = false;
        final SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetCoupons;
        final DbTable table = DbTable.COUPON;
        if (data != null && data.list != null) {
            try {
                listFailed |= !this.insertOrReplaceObject(data.list);
                updated = true;
                if (data.list.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.expiredIds != null) {
            try {
                this.setExpired(table, data.expiredIds);
                updated = true;
                if (data.expiredIds.length > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.expiredCampaigns != null) {
            try {
                listFailed |= !this.insertOrReplaceObject(data.expiredCampaigns);
                updated = true;
                if (data.expiredCampaigns.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (shouldUpdateLastSyncTime && !listFailed && data.lastSyncTime != null) {
            this.updateConfigration(serviceType.name(), data.lastSyncTime);
        }
        return updated;
    }

    /**
     * Each transaction is stamped with the response time from Utility.getDate before the insert.
     * Here updated is the insert's own result, and the sync time is stored only after a successful
     * insert of a non-empty list; an exception is logged and the method returns false. Expired ids
     * play no part.
     */
    protected boolean updateWalletTransactions(ServiceResponse.GGetWalletTransactions data) {
        boolean updated = false;
        boolean shouldUpdateLastSyncTime = false;
        final SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetWalletTransactions;
        // Null data gives a null date, so the stamping loop is skipped.
        Date lastSyncTime = data != null ? Utility.getDate(data.lastSyncTime) : null;
        if (lastSyncTime != null && data.transactions != null) {
            for (SWalletTransaction transactions : data.transactions)
                transactions.setLastSyncTime(lastSyncTime);
        }
        if (data != null && data.transactions != null) {
            try {
                updated = this.insertOrReplaceObject(data.transactions);
                if (updated && data.transactions.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {
                SLog.e(TAG, "UpdateWalletTransactions Exception", e);
            }
        }
        if (shouldUpdateLastSyncTime && data.lastSyncTime != null) {
            this.updateConfigration(serviceType.name(), data.lastSyncTime);
        }
        return updated;
    }

    /**
     * Follows the same steps as updateWalletTransactions, for receipts under the GetReceipts key.
     */
    protected boolean updateWalletReceipts(ServiceResponse.GGetWalletReceipts data) {
        boolean updated = false;
        boolean shouldUpdateLastSyncTime = false;
        final SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetReceipts;
        Date lastSyncTime = data != null ? Utility.getDate(data.lastSyncTime) : null;
        if (lastSyncTime != null && data.list != null) {
            for (SWalletReceipt transactions : data.list)
                transactions.setLastSyncTime(lastSyncTime);
        }
        if (data != null && data.list != null) {
            try {
                updated = this.insertOrReplaceObject(data.list);
                if (updated && data.list.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {
                SLog.e(TAG, "UpdateWalletReceipts Exception", e);
            }
        }
        if (shouldUpdateLastSyncTime && data.lastSyncTime != null) {
            this.updateConfigration(serviceType.name(), data.lastSyncTime);
        }
        return updated;
    }

    /**
     * Each of the four lists adds one to updatedCount when its insert returns true; a null list, a
     * false return or an exception adds nothing.
     */
    protected boolean updateAddressMatadata(ServiceResponse.GGetAddressMetaData data) {
        boolean shouldUpdateLastSyncTime = false;
        int updatedCount = 0;
        final SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetAddressMetaData;
        if (data != null && data.cities != null) {
            try {
                if (this.insertOrReplaceObject(data.cities)) updatedCount++;
                if (data.cities.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.provinces != null) {
            try {
                if (this.insertOrReplaceObject(data.provinces)) updatedCount++;
                if (data.provinces.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.states != null) {
            try {
                if (this.insertOrReplaceObject(data.states)) updatedCount++;
                if (data.states.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.countries != null) {
            try {
                if (this.insertOrReplaceObject(data.countries)) updatedCount++;
                if (data.countries.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        // All four lists must be present and stored without an exception or a failed insert, and at
        // least one must be non-empty. For example, non-null cities, provinces and countries with a
        // null states list give a count of 3, so no marker is written and the method returns false.
        // The stored value is a fixed marker, not a time.
        if (shouldUpdateLastSyncTime && updatedCount == 4) {
            this.updateConfigration(serviceType.name(), "updated");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Locations and outlets share one GetLocations sync time, so a failed insert of either list
     * withholds it for both. Expired ids for each table go through setExpired, which also evicts
     * them from the caches.
     */
    protected boolean updateLocationsAndOutlets(ServiceResponse.GDataLocationOutlet data) {
        boolean updated = false;
        boolean shouldUpdateLastSyncTime = false;
        boolean listFailed = false;
        if (data != null && data.locationList != null) {
            try {
                listFailed |= !this.insertOrReplaceObject(data.locationList);
                updated = true;
                if (data.locationList.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.expiredLocationIds != null) {
            try {
                this.setExpired(DbTable.LOCATION, data.expiredLocationIds);
                updated = true;
                if (data.expiredLocationIds.length > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.outletList != null) {
            try {
                listFailed |= !this.insertOrReplaceObject(data.outletList);
                updated = true;
                if (data.outletList.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.expiredOutletIds != null) {
            try {
                this.setExpired(DbTable.OUTLET, data.expiredOutletIds);
                updated = true;
                if (data.expiredOutletIds.length > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (shouldUpdateLastSyncTime == true && !listFailed && data != null && data.lastSyncTime != null) {
            this.updateConfigration(SServiceHandler.ServiceType.GetLocations.name(), data.lastSyncTime);
        }
        return updated;
    }

    /**
     * Events, expired event ids, venues and organisers all feed one GetActiveEventCampaigns sync
     * time. A false return from any of the three inserts withholds it, while updated only reports
     * that at least one step ran.
     */
    protected boolean updateEventCampaigns(ServiceResponse.GGetEventCampaigns data) {
        boolean updated = false;
        boolean shouldUpdateLastSyncTime = false;
        boolean listFailed = false;
        if (data != null && data.list != null) {
            try {
                listFailed |= !this.insertOrReplaceObject(data.list);
                updated = true;
                if (data.list.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.expiredIds != null) {
            try {
                this.setExpired(DbTable.EVENT, data.expiredIds);
                updated = true;
                if (data.expiredIds.length > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.venues != null) {
            try {
                listFailed |= !this.insertOrReplaceObject(data.venues);
                updated = true;
                if (data.venues.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (data != null && data.organisers != null) {
            try {
                listFailed |= !this.insertOrReplaceObject(data.organisers);
                updated = true;
                if (data.organisers.size() > 0) shouldUpdateLastSyncTime = true;
            } catch (Exception e) {}
        }
        if (shouldUpdateLastSyncTime && !listFailed && data.lastSyncTime != null) {
            this.updateConfigration(SServiceHandler.ServiceType.GetActiveEventCampaigns.name(), data.lastSyncTime);
        }
        return updated;
    }
}
