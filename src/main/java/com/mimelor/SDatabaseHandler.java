/*
 * Keeps the app's local SQLite copy of campaigns, featured campaigns, coupons, merchants, outlets,
 * locations, events, categories, regions and wallet records, plus a user profile row and
 * synchronization settings. The constructor opens the database once so SQLiteOpenHelper can call
 * onCreate or onUpgrade; those callbacks only set flags, and the constructor then acts on them,
 * either replacing a newly created file with a bundled asset database or replaying the ALTER list.
 * Reads go through the DbTable-to-table-name and DbTable-to-class maps, and each row is turned
 * into a model object through that class's public Cursor constructor. Open and close calls are
 * counted so the helper closes only when the count returns to zero.
 */
package com.mimelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SObjectArray;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SWalletReceipt;
import com.mimelor.model.SWalletTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Most methods catch their own exceptions and report failure as null, -1, false or an empty result
 * rather than throwing.
 */
class SDatabaseHandler extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper and written into the copied file's user_version; raising it makes
     * existing installs go through onUpgrade and then doUpgrade.
     */
    private final static int VERSION = 14;
    private Context mContext;
    /**
     * Static and assigned only in the constructor, so copyDatabase, setDatabaseVersion and
     * exportDb need an instance to have been built first.
     */
    private static File DATABASE_FILE;
    private static final String DATABASE_NAME = "mimelor_d.sqlite";
    private static final String TAG = "SDatabaseHandler";
    /**
     * Set by onCreate when the file was just created, and cleared by copyDatabase once the bundled
     * copy has been attempted.
     */
    private boolean mInvalidDatabaseFile = false;
    /**
     * Set by onUpgrade; the constructor runs doUpgrade after the first open has been closed.
     */
    private boolean mIsUpgraded = false;
    private int mNewVersion;
    private int mOldVersion;
    /**
     * Raised in onOpen and lowered in close, so the helper's real close runs only when every
     * counted open has been balanced.
     */
    private int mOpenConnections = 0;

    /**
     * The first getReadableDatabase call is what fires onCreate or onUpgrade, and then onOpen; the
     * flags those set are acted on below.
     */
    SDatabaseHandler(final Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        mContext = context;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            if (db != null) {
                // SQLiteDatabase.close does not go through this class's close override, so the
                // count raised by onOpen is lowered by hand here.
                db.close();
                mOpenConnections--;
            }
            // Must be assigned before copyDatabase runs, because the copy writes to this path.
            DATABASE_FILE = context.getDatabasePath(DATABASE_NAME);
            // A new install gets its tables from onCreate, but the file is then overwritten with
            // the bundled database for the current host.
            if (mInvalidDatabaseFile) {
                SLog.d(TAG, "copy database");
                copyDatabase(context);
            }
            // Runs only after the opening connection is closed, and uses a fresh writable
            // connection.
            if (mIsUpgraded) {
                doUpgrade();
            }
        } catch (SQLiteException e) {
        } finally {
            // The connection was already closed above, so this only matters when an exception
            // skipped that close.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Full current schema, applied in one transaction by onCreate for a fresh file; existing
     * installs reach the same columns through DP_UPDATES_SQLS instead.
     */
    final String[] CREATE_TABLES = {
            "CREATE TABLE [campaigns] (id TEXT NOT NULL PRIMARY KEY,name TEXT,description TEXT,images TEXT,startTime date,endTime date,promoCode text,merchantRedemptionCode text,tAndC TEXT,barCodeImage text,couponExpirationTime date,couponStartTime date,retailValue float,campaignValue float,merchantId integer,outletIds TEXT,categoryIds text,locationIds text,transactionType TEXT,status TEXT,shareLink TEXT,tags TEXT DEFAULT [],type TEXT DEFAULT CAMPAIGN,subType TEXT,couponsAvailable integer,currency TEXT,currencyId INTEGER,weight INTEGER,capCount INTEGER DEFAULT 0, lastAlertTimestamp TEXT, isAppRedeemable TEXT, redemptionLocations TEXT);",
            "CREATE TABLE categories (id TEXT NOT NULL PRIMARY KEY,name TEXT,image TEXT,subTitle TEXT,status text DEFAULT 0);",
            "CREATE TABLE cities (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,parentid TEXT,countryid TEXT);",
            "CREATE TABLE countries (id integer NOT NULL PRIMARY KEY UNIQUE,name text,code text);",
            "CREATE TABLE [coupons] (id integer NOT NULL PRIMARY KEY,campaignId TEXT,time double,status TEXT,offlineInfo TEXT,type TEXT DEFAULT CAMPAIGN,downloadedTime TEXT, couponExpirationTime date, couponStartTime date);",
            "CREATE TABLE [events] (id integer NOT NULL PRIMARY KEY,name TEXT,description TEXT,images TEXT,startTime date,endTime date,campaignStartTime date,campaignEndTime date,repeatType TEXT,repeatDay TEXT,organiserId text,organiserType TEXT,venueId integer,venueType TEXT,type TEXT,status TEXT,shareLink boolean,tags TEXT DEFAULT [],custom3 boolean,custom4 boolean);",
            "CREATE TABLE [featured] (id integer NOT NULL PRIMARY KEY,campaignId TEXT,startTime LONG LONG,endTime LONG LONG,outletIds TEXT,status TEXT,type TEXT DEFAULT CAMPAIGN,capCount INTEGER DEFAULT 0, lastAlertTimestamp TEXT);",
            "CREATE TABLE follows (endUserID TEXT, mallID TEXT, merchantID TEXT, outletID TEXT, version TEXT);",
            "CREATE TABLE locations (id INTEGER NOT NULL PRIMARY KEY,name TEXT,description TEXT,images TEXT,status DOUBLE,address DOUBLE,contact INTEGER,coordinates TEXT,additionalInfo TEXT,socialMedia TEXT,logo text,tags INTEGER,shareLink INTEGER,custom1 INTEGER,custom2 INTEGER,custom3 INTEGER,custom4 INTEGER);",
            "CREATE TABLE merchants (id TEXT NOT NULL PRIMARY KEY,name TEXT,code TEXT,email TEXT,website TEXT,description TEXT,images TEXT,lifestyleImages TEXT,categoryIds TEXT,brandType TEXT,status TEXT,contacts text,address TEXT,tags text,shareLink text,custom3 text,custom4 text);",
            "CREATE TABLE \"metadata\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"feature\" TEXT NOT NULL , \"name\" TEXT NOT NULL , \"value\" TEXT NOT NULL );",
            "CREATE TABLE organisers (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,description TEXT,images TEXT,status TEXT,address TEXT,custom1 TEXT,custom2 TEXT);",
            "CREATE TABLE outlets (id TEXT NOT NULL PRIMARY KEY,name TEXT,code TEXT,operationHours TEXT,address TEXT,contact TEXT,locationId TEXT,merchantId TEXT,categoryIds TEXT,status TEXT,mapId TEXT,tags TEXT,custom3 TEXT,custom4 TEXT);",
            "CREATE TABLE profile (entity TEXT NOT NULL PRIMARY KEY UNIQUE,value);",
            "CREATE TABLE provinces (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,parentid TEXT,countryid TEXT);",
            "CREATE TABLE states (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,parentid TEXT,countryid TEXT);",
            "CREATE TABLE synchronization (entity TEXT NOT NULL PRIMARY KEY UNIQUE,value TEXT);",
            "CREATE TABLE venues (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,description TEXT,images TEXT,status TEXT,address TEXT,custom1 TEXT,custom2 TEXT);",
            "CREATE TABLE [wallet_transactions] (id INTEGER PRIMARY KEY,dateCreated LONG LONG,amount double,description text,balance double,currency text,currencyId INTEGER, lastSyncTime LONG LONG, status text, merchantId INTEGER, merchantName text, locationId INTEGER, locationName text, points INTEGER, amountSpent INTEGER);",
            "CREATE TABLE [wallet_receipts] (id INTEGER PRIMARY KEY,dateCreated LONG LONG, merchantId INTEGER, locationId INTEGER, points double, value double,name text,status text,reason text, lastSyncTime LONG LONG, merchantName text, locationName text);"
    };
    /**
     * doUpgrade runs every statement here on every upgrade, whatever the old version was. Each
     * runs in its own transaction, and a failure such as an ALTER adding a column that already
     * exists is logged and skipped. Every entry must therefore be harmless to re-run, and new
     * entries go at the end.
     */
    final String[] DP_UPDATES_SQLS = new String[]{
            "ALTER TABLE coupons ADD downloadedTime TEXT;",

            "CREATE TABLE IF NOT EXISTS [wallet_transactions] (id INTEGER PRIMARY KEY,dateCreated LONG LONG,amount double,description text,balance double,currency text,currencyId INTEGER, lastSyncTime LONG LONG);",
            "ALTER TABLE campaigns ADD currencyId INTEGER;",

            "ALTER TABLE campaigns ADD weight INTEGER;",
            "ALTER TABLE campaigns ADD capCount INTEGER DEFAULT 0;",
            "ALTER TABLE featured ADD capCount INTEGER DEFAULT 0;",
            "ALTER TABLE campaigns ADD lastAlertTimestamp TEXT;",
            "ALTER TABLE featured ADD lastAlertTimestamp TEXT;",


            "ALTER TABLE coupons ADD couponExpirationTime date;",
            "ALTER TABLE coupons ADD couponStartTime date;",

            "CREATE TABLE [wallet_receipts] (id INTEGER PRIMARY KEY,dateCreated LONG LONG, merchantId INTEGER, locationId INTEGER, points double, value double,name text,status text,reason text, lastSyncTime LONG LONG);",

            "ALTER TABLE wallet_transactions ADD status text;",
            "ALTER TABLE wallet_transactions ADD merchantId INTEGER;",
            "ALTER TABLE wallet_transactions ADD merchantName text;",
            "ALTER TABLE wallet_transactions ADD locationId INTEGER;",
            "ALTER TABLE wallet_transactions ADD locationName text;",
            "ALTER TABLE wallet_receipts ADD merchantName text;",
            "ALTER TABLE wallet_receipts ADD locationName text;",

            "ALTER TABLE campaigns ADD isAppRedeemable text;",
            "ALTER TABLE campaigns ADD redemptionLocations INTEGER;",
            "ALTER TABLE wallet_transactions ADD points INTEGER;",
            "ALTER TABLE wallet_transactions ADD amountSpent INTEGER;",

            ////// KEEP UPDATING THE TABLES&FIELDS WITH THE ALTER TABLE STATEMENTS BELOW THIS POINT ///////////

    };


    @Override
    public void onCreate(SQLiteDatabase db) {
        SLog.d(TAG, "onCreate");
        try {
            // If any statement fails, no success is marked, so every table creation is rolled back
            // together; the file is still flagged for replacement below.
            db.beginTransaction();
            for (String sql : CREATE_TABLES) {
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e(TAG, "onCreate db exception", e);
        } finally {
            db.endTransaction();
        }
        // Tells the constructor to copy the bundled database over the file that was just created.
        mInvalidDatabaseFile = true;
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int old_version, final int new_version) {
        mIsUpgraded = true;
        mNewVersion = new_version;
        mOldVersion = old_version;
    }

    private void doUpgrade() {
        // Reuses the helper's connection, so onOpen raises the connection count again if this
        // reopens the database.
        final SQLiteDatabase db = getWritableDatabase();
        for (final String sql : DP_UPDATES_SQLS) {
            // Each statement has its own transaction, so a failing ALTER does not roll back the
            // ones before it.
            try {
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                SLog.d(TAG, "onCreate db exception", e);
            } finally {
                db.endTransaction();
            }
        }
        if (mNewVersion == 9) {
            // Existing users upgrading to version 9 are signed out
            if (mOldVersion < mNewVersion) {
                SClientManager.getInstance().signOut(mContext);
            }
        }
        SLog.d(TAG, "doUpgrade complete");
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Called once for each new connection the helper opens, not for every get...Database call
        // that returns a cached connection.
        mOpenConnections++;
        if (!db.isReadOnly()) {
            // enable foreign key support
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        SLog.d(TAG, "onOpen");
    }

    @Override
    public synchronized void close () {
        // Calls without a matching onOpen can drive the count below zero, and the helper then
        // stays open until the count reaches exactly zero again.
        mOpenConnections--;
        if (mOpenConnections == 0) {
            super.close();
        }
    }


    /**
     * Copies the bundled database for the primary host from the assets into the database file.
     *
     * @param context The Context.
     */
    private void copyDatabase(Context context) {

        // Uses mContext, set in the constructor; the passed context is used only to look up the
        // primary host.
        AssetManager assetManager = mContext.getResources().getAssets();

        InputStream in = null;

        OutputStream out = null;

        try {
            // The asset is chosen by host name: for host h the file read is "h.mimelor_d.sqlite".
            // A malformed host URL throws an IOException subtype and is logged below.
            URL url = new URL(SClientManager.getInstance().getPrimaryHost(context));
            String hostURL = url.getHost();
            if (hostURL != null && hostURL.length() > 0) {
                in = assetManager.open(hostURL + "." + DATABASE_NAME);
                out = new FileOutputStream(DATABASE_FILE);
                // Copies in 1024-byte chunks until read reports end of stream with -1.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } else {
                // An empty host leads to the silent catch below, with no copy made.
                throw new Exception();
            }
        } catch (IOException e) {
            SLog.d(TAG, "Error copying database");
        } catch (Exception e) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // Runs whether or not the copy worked, and the flag is cleared either way, so no second
        // copy is attempted.
        setDatabaseVersion();
        mInvalidDatabaseFile = false;
    }

    /**
     * Opens the file directly rather than through the helper, and stamps it with VERSION.
     * SQLiteOpenHelper compares user_version against VERSION on open, so a copied asset is then
     * treated as current and triggers neither onCreate nor onUpgrade. Errors are ignored.
     */
    private void setDatabaseVersion() {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("PRAGMA user_version = " + VERSION);
        } catch (SQLiteException e) {
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////
//                 Internal interface for getting objects                         //
////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////


    protected SObjectArray<SOutlet> getAllOutlets() {
        // The filter concatenates the enum directly, so its string form must match the status text
        // stored in the column; the same holds for the getAll methods below.
        SObjectArray<SOutlet> result = (SObjectArray<SOutlet>)
                getAllObjects(DbTable.OUTLET, "WHERE status = '" + SOutlet.OutletStatus.ACTIVE + "'");
        return result;
    }

    protected SObjectArray<SMerchant> getAllMerchants() {
        // Returns active merchants sorted by name.
        SObjectArray<SMerchant> result = (SObjectArray<SMerchant>)
                getAllObjects(DbTable.MERCHANT, "WHERE status = '" + SMerchant.MerchantStatus.ACTIVE + "'" + "ORDER BY name");
        return result;
    }

    protected SObjectArray<SFeaturedCampaign> getAllFeaturedCampaigns() {
        SObjectArray<SFeaturedCampaign> result = (SObjectArray<SFeaturedCampaign>)
                getAllObjects(DbTable.FEATURED_CAMPAIGN,
                        "WHERE status = '" + SFeaturedCampaign.FeaturedStatus.ACTIVE + "'");
        return result;
    }

    protected SObjectArray<SCampaign> getAllCampaigns() {
        SObjectArray<SCampaign> result = (SObjectArray<SCampaign>)
                getAllObjects(DbTable.CAMPAIGN, "WHERE status = '" + SCampaign.CampaignStatus.ACTIVE + "'");
        return result;
    }

    /**
     * A null type falls back to all active campaigns; otherwise both status and type use the
     * enum's name().
     */
    protected SObjectArray<SCampaign> getAllCampaigns(SCampaign.Type Type) {
        SObjectArray<SCampaign> result;
        if (Type == null) {
            result = getAllCampaigns();
        } else {
            String query = String.format("WHERE status = '%s' and type = '%s'", SCampaign.CampaignStatus.ACTIVE.name(), Type.name());
            result = (SObjectArray<SCampaign>) getAllObjects(DbTable.CAMPAIGN, query);
        }
        return result;
    }

    protected SObjectArray<SEvent> getAllEvents() {
        SObjectArray<SEvent> result = (SObjectArray<SEvent>)
                getAllObjects(DbTable.EVENT, "WHERE status = '" + SEvent.EventStatus.LIVE + "'");
        return result;
    }

    protected SObjectArray<SLocation> getAllLocations() {
        SObjectArray<SLocation> result = (SObjectArray<SLocation>)
                getAllObjects(DbTable.LOCATION, "WHERE status = '" + SLocation.LocationStatus.ACTIVE + "'");
        return result;
    }

    protected SObjectArray<SCategory> getAllCategories() {
        SObjectArray<SCategory> result = (SObjectArray<SCategory>)
                getAllObjects(DbTable.CATEGORY, "WHERE status = '" + SCategory.CategoryStatus.ACTIVE + "'");
        return result;
    }

    protected SObjectArray<SCoupon> getAllCoupons() {
        SObjectArray<SCoupon> result = (SObjectArray<SCoupon>) getAllObjects(DbTable.COUPON);
        return result;
    }

    /**
     * Only campaign and featured tables with a non-null, nonzero key are handled; anything else
     * returns -1. The count is read first, and a -1 from getCapCount means the read failed, so
     * nothing is written. Otherwise it stores count + 1 and today's yyyy-MM-dd date, which the
     * hasShowAlertToday filters compare against. Example: capCount 2 becomes 3. Returns the number
     * of rows updated, which is 0 when no row has that id.
     */
    protected int incrementCapCount(DbTable table, Integer primaryKey) {
        int affectedCount = -1;
        if (table != null &&
                (table == DbTable.FEATURED_CAMPAIGN || table == DbTable.CAMPAIGN) &&
                primaryKey != null && primaryKey != 0) {
            Integer oldCapCount = getCapCount(table, primaryKey);
            if (oldCapCount != -1) {
                Integer capCount = oldCapCount + 1;
                try {
                    // Stored in the same yyyy-MM-dd form that getCampaignsWith and
                    // getFeaturedCampaignsWith build for "today".
                    final String today = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
                    ContentValues valuesChange = new ContentValues();
                    valuesChange.put("capCount", capCount);
                    valuesChange.put("lastAlertTimestamp", today);
                    String mSelectionClause = "id=?";
                    String[] mSelectionArgs = {
                            String.valueOf(primaryKey)
                    };
                    affectedCount = getWritableDatabase().update(tableNameFor(table), valuesChange, mSelectionClause, mSelectionArgs);
                } catch (Exception e) {
                    SLog.e(TAG, "IncrementCapCount Exception", e);
                }
            }
        }
        return affectedCount;
    }

    /**
     * Returns 0 when the key is rejected or when no row matches, and -1 on any error.
     */
    protected int getCapCount(DbTable table, Integer primaryKey) {
        int capCount = 0;
        Cursor cursor = null;
        if (table != null &&
                (table == DbTable.FEATURED_CAMPAIGN || table == DbTable.CAMPAIGN) &&
                primaryKey != null && primaryKey != 0) {
            try {
                // The table name is put in as a quoted literal and the id as a bound argument.
                String sqlStatement = String.format("SELECT capCount from '%s' WHERE id = ?", tableNameFor(table));
                cursor = getReadableDatabase().rawQuery(sqlStatement, new String[]{String.valueOf(primaryKey)});
                if (cursor.moveToFirst())
                    capCount = cursor.getInt(0);
            } catch (Exception e) {
                SLog.e(TAG, "GetCapCount Exception", e);
                capCount = -1;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return capCount;
    }

    /**
     * Returns null when table, key or column list is null, an empty ContentValues for an empty
     * list, and for an unmatched id or a query error an empty ContentValues of the requested
     * capacity. Entries of valueItems are joined into the SQL as they are, so they must be column
     * names. Example: {"status","time"} on COUPON gives "SELECT status,time from 'coupons' WHERE
     * id = ?". Every value is read back as a string.
     */
    protected ContentValues getValues(DbTable table, Integer primaryKey, String[] valueItems) {
        ContentValues result = null;
        if (table != null &&
                primaryKey != null && valueItems != null) {
            if (valueItems.length == 0) {
                result = new ContentValues(0);
            } else {
                result = new ContentValues(valueItems.length);
                Cursor cursor = null;
                try {
                    String valueItemsCommaText = TextUtils.join(",", valueItems);
                    String sqlStatement = String.format("SELECT %s from '%s' WHERE id = ?", valueItemsCommaText, tableNameFor(table));
                    cursor = getReadableDatabase().rawQuery(sqlStatement, new String[]{String.valueOf(primaryKey)});
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        for (int index = 0; index < valueItems.length; index++) {
                            String key = valueItems[index];
                            String value = cursor.getString(index);
                            result.put(key, value);
                        }
                    }
                } catch (Exception e) {
                    SLog.e(TAG, "GetCapCount Exception", e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Reads the locally stored time, status and offlineInfo of one coupon, for updateObject.
     * Returns null for a null key, and an empty ContentValues when the row is missing or the read
     * fails.
     */
    protected ContentValues getCouponStatusValues(Integer primaryKey) {
        ContentValues result = null;
        if (primaryKey != null) {
            result = new ContentValues(3);
            Cursor cursor = null;
            try {
                String sqlStatement = String.format("SELECT time, status, offlineInfo from '%s' WHERE id = ?", tableNameFor(DbTable.COUPON));
                cursor = getReadableDatabase().rawQuery(sqlStatement, new String[]{String.valueOf(primaryKey)});
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    result.put("time", cursor.getLong(0));
                    result.put("status", cursor.getString(1));
                    result.put("offlineInfo", cursor.getString(2));
                }
            } catch (Exception e) {
                SLog.e(TAG, "GetCapCount Exception", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

    /**
     * Updates only the columns present in valuesChange on the row with that id. Returns -1 when
     * the arguments are rejected, including an empty ContentValues, or when the update fails;
     * otherwise it returns the number of rows changed.
     */
    protected int setValues(DbTable table, Integer primaryKey, ContentValues valuesChange) {
        int affectedCount = -1;
        if (table != null &&
                primaryKey != null && valuesChange != null && valuesChange.size() != 0) {
            try {
                String mSelectionClause = "id=?";
                String[] mSelectionArgs = {
                        String.valueOf(primaryKey)
                };
                affectedCount = getWritableDatabase().update(tableNameFor(table), valuesChange, mSelectionClause, mSelectionArgs);
            } catch (Exception e) {
                SLog.e(TAG, "setValues Exception", e);
            }
        }
        return affectedCount;
    }

    /**
     * Uses the WHERE prefix while the builder is still empty and "and" after that. Returns true
     * whenever a condition was appended.
     */
    private boolean appendSqlCondition(StringBuilder sqlBuilder, Boolean isFirstCondition, String condition) {
        boolean changedFirst = false;
        if (condition != null) {
            changedFirst = true;
            if (sqlBuilder.length() == 0) {
                sqlBuilder.append(String.format("WHERE %s ", condition));
            } else {
                sqlBuilder.append(String.format("and %s ", condition));
            }
        }
        return changedFirst;
    }

    /**
     * Each non-null filter adds one condition, and all-null filters give an empty clause, so every
     * campaign row is returned. Example: status ACTIVE and capCountLT 3 build "WHERE status =
     * 'ACTIVE'  and capCount < '3' ". hasShowAlertToday true keeps rows alerted today; false keeps
     * rows never alerted or alerted on another day. hasCouponsAvailable adds a filter only when
     * true, so false behaves like null.
     */
    protected SObjectArray<SCampaign> getCampaignsWith(SCampaign.CampaignStatus status, SCampaign.Type type, SCampaign.SubType subType, Integer merchantId, Integer capCountLT, Boolean hasShowAlertToday, Boolean hasCouponsAvailable) {
        SObjectArray<SCampaign> result;
        Boolean isFirstCondition = true;
        StringBuilder sqlBuilder = new StringBuilder("");
        if (status != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("status = '%s' ", status.name()));
        }

        if (type != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("type = '%s' ", type.name()));
        }

        if (subType != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("subType = '%s' ", subType.name()));
        }

        if (merchantId != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("merchantId = '%d' ", merchantId));
        }

        if (capCountLT != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("capCount < '%d' ", capCountLT));
        }

        if (hasShowAlertToday != null) {
            final String today = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
            // NULL must be tested separately because "!=" with a NULL column is never true in SQL.
            String lastAlertQuery = String.format("(lastAlertTimestamp IS NULL or lastAlertTimestamp != '%s')", today);
            if (hasShowAlertToday) {
                lastAlertQuery = String.format("lastAlertTimestamp = '%s' ", today);
            }
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format(lastAlertQuery));
        }

        if (hasCouponsAvailable != null) {
            if (hasCouponsAvailable) {
                isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("(couponsAvailable > 0)"));
            }
        }

        String query = sqlBuilder.toString();
        result = (SObjectArray<SCampaign>) getAllObjects(DbTable.CAMPAIGN, query);

        return result;
    }

    /**
     * Works like getCampaignsWith, but hasShowAlertToday is a primitive, so one of the two
     * alert-date conditions is always added.
     */
    protected SObjectArray<SFeaturedCampaign> getFeaturedCampaignsWith(SFeaturedCampaign.FeaturedStatus status,
                                                                       SCampaign.Type type, Integer capCountLT, boolean hasShowAlertToday) {
        SObjectArray<SFeaturedCampaign> result;
        Boolean isFirstCondition = true;
        StringBuilder sqlBuilder = new StringBuilder("");
        if (status != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("status = '%s' ", status.name()));
        }

        if (type != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("type = '%s' ", type.name()));
        }

        if (capCountLT != null) {
            isFirstCondition = !appendSqlCondition(sqlBuilder, isFirstCondition, String.format("capCount < '%d' ", capCountLT));
        }

        final String today = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
        String lastAlertQuery = String.format("(lastAlertTimestamp IS NULL or lastAlertTimestamp != '%s')", today);
        if (hasShowAlertToday) {
            lastAlertQuery = String.format("lastAlertTimestamp = '%s' ", today);
        }
        appendSqlCondition(sqlBuilder, isFirstCondition, String.format(lastAlertQuery));
        String query = sqlBuilder.toString();
        result = (SObjectArray<SFeaturedCampaign>) getAllObjects(DbTable.FEATURED_CAMPAIGN, query);

        return result;
    }

    protected SUser getUser() {
        Cursor cursor = null;
        SUser user = null;

        try {
            // A single profile row keyed by entity 'user' holds the user as JSON; a missing row or
            // any parse or read error gives null.
            cursor = getReadableDatabase().rawQuery("SELECT value from profile where entity='user'", null);
            boolean ok = cursor.moveToFirst();
            if (ok) {
                String value = cursor.getString(0);
                user = SUser.userFromJson(value);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return user;
    }

    protected void updateUser(SUser user) {
        try {

            // entity is the primary key, so replace keeps a single 'user' row. A null user fails
            // on getJsonString, and that is only logged.
            String str = "INSERT or replace INTO profile (entity , value   )VALUES( 'user',?)";

            String json = user.getJsonString();
            SLog.d(TAG, str);
            getWritableDatabase().execSQL(str, new Object[]{json});

        } catch (Exception e) {
            SLog.e(TAG, "UpdateUser Exception", e);
        }
    }

    protected void deleteUser() {
        try {
            String str;
            // The row is kept with its value blanked to one space rather than deleted.
            str = "UPDATE profile set value=' ' where entity='user'";
            SLog.d(TAG, str);
            getWritableDatabase().execSQL(str);
        } catch (Exception e) {
            SLog.e(TAG, "DeleteUser Exception", e);
        }
    }

    protected long insertOrReplaceOutlet(SOutlet outlet) {
        long ret_val = insertOrReplaceObject(outlet);
        return ret_val;
    }

    /**
     * Marks the listed ids with each table's terminal status, for example ENDED for campaigns and
     * INACTIVE for outlets. Tables with no case are logged and left unchanged. A null table throws
     * from the switch before the try.
     */
    protected void setExpired(DbTable table, Integer[] Ids) {
        String statement = null;
        switch (table) {
            case CAMPAIGN:
                statement = getUpdateStatusSQLFor(table, SCampaign.CampaignStatus.ENDED.name(), Utility.getCommaSepratedString(Ids));
                break;
            case EVENT:
                statement = getUpdateStatusSQLFor(table, SEvent.EventStatus.ENDED.name(), Utility.getCommaSepratedString(Ids));
                break;
            case CATEGORY:
                statement = getUpdateStatusSQLFor(table, SCategory.CategoryStatus.INACTIVE.name(), Utility.getCommaSepratedString(Ids));
                break;
            case MERCHANT:
                statement = getUpdateStatusSQLFor(table, SMerchant.MerchantStatus.SUSPENDED.name(), Utility.getCommaSepratedString(Ids));
                break;
            case FEATURED_CAMPAIGN:
                statement = getUpdateStatusSQLFor(table, SFeaturedCampaign.FeaturedStatus.EXPIRED.name(), Utility.getCommaSepratedString(Ids));
                break;
            case LOCATION:
                statement = getUpdateStatusSQLFor(table, SLocation.LocationStatus.INACTIVE.name(), Utility.getCommaSepratedString(Ids));
                break;
            case OUTLET:
                statement = getUpdateStatusSQLFor(table, SOutlet.OutletStatus.INACTIVE.name(), Utility.getCommaSepratedString(Ids));
                break;
            default:
                SLog.e(TAG, "update setExpired for this table = " + table.name());
                break;
        }
        if (statement != null) {
            try {
                getWritableDatabase().execSQL(statement);
            } catch (Exception e) {
                SLog.e(TAG, "SetExpired Exception", e);
            }
        }
    }


    /**
     * The id is concatenated into the SQL, so a null Id gives "WHERE id = null", which matches no
     * row and returns null.
     */
    protected SObject getObjectById(DbTable type, Integer Id) {
        Class<? extends SObject> clazz = classFor(type);
        String sql = selectByIdSqlFor(type, Id);
        return getObject(clazz, sql);
    }

    /**
     * Builds an object from the first row only, with the cursor positioned on it. Needs a public
     * constructor taking a Cursor; a missing row or any reflection or query error gives null.
     */
    private SObject getObject(Class<? extends SObject> clazz, String sql) {
        SObject obj = null;
        Cursor cursor = null;

        try {
            SLog.d(TAG, sql);
            cursor = getReadableDatabase().rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                Class<?>[] parameters = {Cursor.class};
                Constructor<?> constructor = clazz.getConstructor(parameters);
                obj = (SObject) constructor.newInstance(cursor);
            }
        } catch (Exception e) {
            SLog.e(TAG, "GetObject Exception", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return obj;
    }

    private SObjectArray<?> getAllObjects(DbTable type) {
        return getObjects(classFor(type), selectAllSqlFor(type));
    }


    /**
     * A null clause selects the whole table. Otherwise the clause is appended after one space, so
     * it must begin with WHERE or ORDER BY, or be empty.
     */
    protected SObjectArray<?> getAllObjects(DbTable type, String where_clause) {
        if (where_clause == null) {
            return getObjects(classFor(type), selectAllSqlFor(type));
        } else {
            return getObjects(classFor(type), selectAllSqlFor(type) + " " + where_clause);
        }
    }

    /**
     * Returns the rows both in a SparseArray keyed by getId and in a list in cursor order. A
     * duplicate id overwrites the map entry but appears twice in the list. If the Cursor
     * constructor cannot be found, each row fails, is logged and skipped, and the result is empty.
     * A failing query also gives an empty result, without logging.
     */
    protected SObjectArray<?> getObjects(Class<? extends SObject> clazz, String sql) {
        SObjectArray<SObject> objectArray = new SObjectArray<>(new SparseArray<SObject>(), new ArrayList<SObject>());
        Constructor<?> constructor = null;
        try {
            Class<?>[] parameters = {Cursor.class};
            constructor = clazz.getConstructor(parameters);
        } catch (Exception e) {
            SLog.e(TAG, "GetObjects (constructor) Exception", e);
        }
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            SLog.d(TAG, sql);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SObject obj = null;
                try {
                    // The constructor reads the cursor's current row; moveToNext below moves to
                    // the next row only after the object is built.
                    obj = (SObject) constructor.newInstance(cursor);
                } catch (Exception e) {
                    SLog.e(TAG, "GetObjects object Exception", e);
                }
                if (obj != null) {
                    objectArray.list.put(obj.getId(), obj);
                    objectArray.arrayList.add(obj);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return objectArray;
    }

    /**
     * Same reading loop as getObjects, but it returns only a list and looks the constructor up
     * again for each row.
     */
    protected ArrayList<? extends SObject> getObjectsArray(Class<? extends SObject> clazz, String sql) {
        ArrayList<SObject> objects = new ArrayList<SObject>();
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SObject obj = null;
                try {
                    Class<?>[] parameters = {Cursor.class};
                    Constructor<?> constructor = clazz.getConstructor(parameters);
                    obj = (SObject) constructor.newInstance(cursor);
                } catch (Exception e) {
                    SLog.e(TAG, "GetObjectsArray object Exception", e);
                }
                if (obj != null) {
                    objects.add(obj);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return objects;
    }

    /**
     * Returns the new row id, the count from updateObject, or -1. Values with one column or fewer
     * are refused. SCampaign, SFeaturedCampaign and SCoupon, matched by exact class so subclasses
     * do not count, insert with IGNORE and fall back to an update on conflict. Unlike REPLACE,
     * which deletes and re-inserts the row, an update leaves columns missing from the values
     * unchanged.
     */
    protected long insertOrReplaceObject(SObject obj) {
        long result = -1;

        try {
            ContentValues values = obj.getContentValues();
            if (values.size() <= 1) {
                result = -1;
            } else  if (obj.getClass() == SCampaign.class || obj.getClass() == SFeaturedCampaign.class || obj.getClass() == SCoupon.class){
                result = getWritableDatabase().insertWithOnConflict(tableNameFor(obj.getTable()), null, values, SQLiteDatabase.CONFLICT_IGNORE);
                // insertWithOnConflict returns -1 when IGNORE skips the row because the key
                // already exists.
                if (result == -1){
                    SLog.d(TAG,"campaing or featured campaign insert conflict now trying update");
                    result = updateObject(obj);
                    return result;
                }
            } else {
                result = getWritableDatabase().insertWithOnConflict(tableNameFor(obj.getTable()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            SLog.e(TAG, "InsertOrReplace Exception", e);
            result = -1;
        }
        return result;
    }

    /**
     * Runs every insert inside one transaction. Per-object failures are caught inside
     * insertOrReplaceObject and only make the result false, so the transaction still commits the
     * rows that succeeded. An empty list returns true; a null list is caught, rolled back and
     * returns false.
     */
    protected boolean insertOrReplaceObject(ArrayList<? extends SObject> objectsarray) {
        boolean status = true;
        final SQLiteDatabase db = getWritableDatabase();
        {
            try {
                db.beginTransaction();
                for (SObject obj : objectsarray) {
                    status &= (insertOrReplaceObject(obj) != -1);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                status = false;
            } finally {
                db.endTransaction();
            }
        }
        return status;
    }


    /**
     * Array form of the batch insert, with the same single transaction and the same partial-commit
     * behaviour.
     */
    protected boolean insertOrReplaceObject(SObject[] objectsarray) {
        boolean status = true;
        final SQLiteDatabase db = getWritableDatabase();
        {
            try {
                db.beginTransaction();
                for (SObject obj : objectsarray) {
                    status &= (insertOrReplaceObject(obj) != -1);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                status = false;
            } finally {
                db.endTransaction();
            }
        }
        return status;
    }

    /**
     * Updates by id with the object's own values and returns the number of rows changed, or -1 on
     * any error. For a coupon already stored as REDEEMED_OFFLINE, the stored status, offlineInfo
     * and time are first copied onto the passed object. An incoming copy therefore does not
     * overwrite a local offline redemption, and the caller's object is changed as a result.
     */
    protected long updateObject(SObject object) {
        long result = -1;
        try {
            if (object.getClass() == SCoupon.class) {
                ContentValues welfare = getCouponStatusValues(object.getId());
                String redeemedStatus = null;
                if (welfare != null) {
                    redeemedStatus = welfare.getAsString("status");
                }
                if (redeemedStatus != null && redeemedStatus.equals(SCoupon.CouponStatus.REDEEMED_OFFLINE.name())) {
                    SCoupon itemData = (SCoupon) object;
                    itemData.setStatus(SCoupon.CouponStatus.REDEEMED_OFFLINE);
                    itemData.setOfflineInfo(welfare.getAsString("offlineInfo"));
                    Long alertTime = welfare.getAsLong("time");
                    if (alertTime != null)
                        itemData.setTime(new Date(alertTime));
                    else
                        itemData.setTime(null);
                }
            }
            ContentValues update = object.getContentValues();
            String mSelectionClause = "id=?";
            String[] mSelectionArgs = {
                    String.valueOf(object.getId())
            };
            result = getWritableDatabase().update(tableNameFor(object.getTable()), update, mSelectionClause, mSelectionArgs);
        } catch (Exception e) {

        }
        return result;
    }

    protected void deleteAll(DbTable type) {
        try {
            // Built only for the log line; the delete itself goes through the delete API with no
            // where clause, so every row is removed.
            String sql = "DELETE from " + tableNameFor(type);
            getWritableDatabase().delete(tableNameFor(type), null, null);
            SLog.d(TAG, sql);
        } catch (Exception e) {

        }
    }

    /**
     * Reads one synchronization value by entity. With no matching row, getString on the
     * unpositioned cursor throws and the method returns null.
     */
    protected String getConfigration(String type) {
        String app_conf = null;
        Cursor cursor = null;

        try {
            String sql = "SELECT value from synchronization WHERE entity = ?";
            cursor = getReadableDatabase().rawQuery(sql, new String[]{type});
            cursor.moveToFirst();
            app_conf = cursor.getString(0);
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return app_conf;
    }

    /**
     * Stores a null value as an empty string. Because entity is the primary key, a second call for
     * the same type replaces the first. Returns true when the statement ran.
     */
    protected boolean updateConfigration(String type, String data) {
        boolean status = false;
        try {
            String str = "INSERT or replace INTO synchronization (entity , value   )VALUES( ?,?)";
            SLog.d(TAG, str);
            getWritableDatabase().execSQL(str, new Object[]{type, data == null ? "" : data});
            status = true;
        } catch (Exception e) {
            SLog.e(TAG, "UpdateConfiguration Exception", e);
        }

        return status;
    }

////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////
//                     Methods relating to database Info                          //
////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////


    protected String tableNameFor(DbTable type) {
        String tableName = null;

        switch (type) {
            case CAMPAIGN:
                tableName = "campaigns";
                break;
            case EVENT:
                tableName = "events";
                break;
            case CATEGORY:
                tableName = "categories";
                break;
            case MERCHANT:
                tableName = "merchants";
                break;
            case FEATURED_CAMPAIGN:
                tableName = "featured";
                break;
            case LOCATION:
                tableName = "locations";
                break;
            case OUTLET:
                tableName = "outlets";
                break;
            case COUPON:
                tableName = "coupons";
                break;
            case ORGANISER:
                tableName = "organisers";
                break;
            case VENUE:
                tableName = "venues";
                break;
            case CITY:
                tableName = "cities";
                break;
            case PROVINCE:
                tableName = "provinces";
                break;
            case STATE:
                tableName = "states";
                break;
            case COUNTRY:
                tableName = "countries";
                break;
            case WALLET_TRANSACTION:
                tableName = "wallet_transactions";
                break;
            case WALLET_RECEIPT:
                tableName = "wallet_receipts";
                break;
            default:
                SLog.e(TAG, "table name is missing for DbTable." + type.name());
                break;
        }
        return tableName;
    }

    /**
     * Gives the model class whose Cursor constructor getObject and getObjects call; unmapped types
     * log and give null.
     */
    protected Class<? extends SObject> classFor(DbTable type) {
        Class<? extends SObject> cls = null;

        switch (type) {
            case CAMPAIGN:
                cls = SCampaign.class;
                break;
            case EVENT:
                cls = SEvent.class;
                break;
            case CATEGORY:
                cls = SCategory.class;
                break;
            case MERCHANT:
                cls = SMerchant.class;
                break;
            case FEATURED_CAMPAIGN:
                cls = SFeaturedCampaign.class;
                break;
            case LOCATION:
                cls = SLocation.class;
                break;
            case OUTLET:
                cls = SOutlet.class;
                break;
            case COUPON:
                cls = SCoupon.class;
                break;
            case ORGANISER:
                cls = SOrganiser.class;
                break;
            case CITY:
                cls = SCity.class;
                break;
            case PROVINCE:
                cls = SProvince.class;
                break;
            case STATE:
                cls = SState.class;
                break;
            case COUNTRY:
                cls = SCountry.class;
                break;
            case WALLET_TRANSACTION:
                cls = SWalletTransaction.class;
                break;
            case WALLET_RECEIPT:
                cls = SWalletReceipt.class;
                break;
            default:
                SLog.e(TAG, "missing classFor DbTable." + type.name());
                break;
        }
        return cls;
    }

    protected String selectAllSqlFor(DbTable type) {
        return "SELECT * from " + tableNameFor(type);
    }

    /**
     * Builds the same SQL as getAllObjects(type, where_clause), without running it.
     */
    protected String selectSqlFor(DbTable type, String where_clause) {
        if (where_clause == null) {
            return selectAllSqlFor(type);
        } else {
            return "SELECT * from " + tableNameFor(type) + " " + where_clause;
        }
    }

    protected String selectByIdSqlFor(DbTable type, Integer Id) {
        return "SELECT * from " + tableNameFor(type) + " WHERE id = " + Id;
    }

    /**
     * ArrayList.toString separates elements with ", ", so {3, 5} gives "3, 5" and an empty array
     * gives "". A null array fails in Arrays.asList, and the method returns null.
     */
    static String getCommaSepratedString(Integer[] Ids) {
        String ret = null;
        try {
            ArrayList<Integer> indicators = new ArrayList<Integer>(Arrays.asList(Ids));
            ret = getCommaSepratedString(indicators);
        } catch (Exception e) {
        }
        return ret;
    }

    static String getCommaSepratedString(ArrayList<Integer> Ids) {
        String ret = null;
        try {
            ret = Ids.toString().replace("[", "").replace("]", "");
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns null when the ids cannot be joined, so callers must check before running the SQL.
     */
    protected String selectByIdsSqlFor(DbTable type, Integer[] Ids) {
        String ret = getCommaSepratedString(Ids);
        if (ret == null) {
            return null;
        }
        return "SELECT * from " + tableNameFor(type) + " WHERE id in (" + ret + ")";
    }

    protected String selectByIdsSqlFor(DbTable type, ArrayList<Integer> Ids) {
        String ret = getCommaSepratedString(Ids);
        if (ret == null) {
            return null;
        }
        return "SELECT * from " + tableNameFor(type) + " WHERE id in (" + ret + ")";
    }

    /**
     * Ids is placed as it is inside IN (...). Example: CAMPAIGN, "ENDED", "4, 7" gives "UPDATE
     * campaigns set status ='ENDED' where id in (4, 7)".
     */
    protected String getUpdateStatusSQLFor(DbTable type, String status, String Ids) {
        return "UPDATE " + tableNameFor(type) + " set status ='" + status + "' where id in (" + Ids + ")";
    }

    /**
     * Copies the database file to data_path and returns the copy's result; this needs
     * DATABASE_FILE, which is set only once the constructor has run.
     */
    public boolean exportDb(Context context, String data_path) {
        return Utility.copyFile(DATABASE_FILE.getPath(), data_path);
    }
}
