/*
 * Exposes one SQLite database of seven tables (daily traffic, last traffic, settings, traffic
 * adjustments, carriers, GPRS traffic and per-uid traffic) through content URIs under a single
 * authority. A static UriMatcher turns each table path, and the same path with a numeric "/#"
 * suffix, into an integer code. query, insert, delete and update switch on that code to pick the
 * table; for the suffixed forms they prepend an "_id = <id>" filter to the caller's selection.
 * DatabaseHelper routes both creation and upgrade into updateDatabase, which runs version blocks
 * in ascending order and seeds the settings and carriers tables from XML resources. Successful
 * writes notify observers of the request URI, and query cursors register for that URI.
 */
package com.huawei.netassistant.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.netassistant.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * All mutable state is mDatabase. Until onCreate has run, the read and write methods return null
 * or 0 instead of touching the database.
 */
public class NetTrafficProvider extends ContentProvider {

    /** Used for log */
    private static String TAG = "NetTrafficProvider";

    /**
     * Set once in onCreate. The helper opens the file lazily, and that first open is what runs
     * DatabaseHelper.onCreate or onUpgrade.
     */
    private DatabaseHelper mDatabase;

    private static final String AUTHORITY = "com.huawei.netassistant";

    private static final String DATABASE_NAME = "hwnetassistant.db";
    private static final String DAILYTRAFFIC_TABLE_NAME = "dailytraffic";
    private static final String LASTTRAFFIC_TABLE_NAME = "lasttraffic";
    private static final String SETTING_TABLE_NAME = "settings";
    private static final String TRAFFICADJUST_TABLE_NAME = "trafficadjust";
    /**
     * The SQL table name is "carries", while the URI path registered in the matcher is "carriers".
     * Callers use the path and SQL uses this name.
     */
    private static final String CARRIERS_TABLE_NAME = "carries";
    /**
     * Reached through the URI path "gprstraffic", not through this table name.
     */
    private static final String GPRS_TRAFFIC_TABLE_NAME = "gprs_traffic";
    /**
     * Reached through the URI path "uidtraffic", not through this table name.
     */
    private static final String UID_TRAFFIC_TABLE_NAME = "uid_traffic";

    /**
     * Passed to the helper, and it is the only target updateDatabase accepts. Raising it requires
     * a matching "if (fromVersion < N)" block, or the new schema step never runs.
     */
    private static final int DATABASE_VERSION = 7;

    // Integer constant for a URI to return all daily traffic rows
    private static final int ALLROWSTRAFFIC = 1;

    // Integer constant for a URI to return one daily traffic row
    private static final int SINGLEROWTRAFFIC = 2;

    /**
     * The codes come in pairs per table: the odd code is the whole-table path and the next even
     * code is its "/#" row form. 1/2 is daily, 3/4 last, 5/6 settings, 7/8 adjust, 9/10 carriers,
     * 11/12 GPRS and 13/14 uid. The second switch in query and the case groups in insert rely on
     * this pairing.
     */
    private static final int LASTALLROWSTRAFFIC = 3;

    private static final int LASTSINGLEROWTRAFFIC = 4;

    private static final int ALLROWSSETTINGS = 5;

    private static final int SINGLEROWSETTINGS = 6;

    private static final int ALLROWSTRAFFICADJ = 7;

    private static final int SINGLEROWTRAFFICADJ = 8;

    private static final int ALLROWSCARRIERS = 9;

    private static final int SINGLEROWCARRIERS = 10;

    private static final int ALLROWSGPRSTRAFFIC = 11;

    private static final int SINGLEROWGPRSTRAFFIC = 12;

    private static final int ALLROWSUIDTRAFFIC = 13;

    private static final int SINGLEROWUIDTRAFFIC = 14;

    /**
     * Built once in the static block and only read afterwards. A URI matching no pattern yields
     * UriMatcher.NO_MATCH, which falls to the throwing default branch of every switch below.
     */
    private static final UriMatcher URI_MATCHER;

    static {
        // NO_MATCH as the root code is what unregistered URIs, such as a wrong authority or an
        // unknown path, resolve to.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, DAILYTRAFFIC_TABLE_NAME, ALLROWSTRAFFIC);
        // "#" matches only a numeric segment. So for every row code, path segment 1 is the digits
        // of the row id that the methods below put into "_id = ...".
        URI_MATCHER.addURI(AUTHORITY, DAILYTRAFFIC_TABLE_NAME + "/#",
                SINGLEROWTRAFFIC);
        URI_MATCHER.addURI(AUTHORITY, LASTTRAFFIC_TABLE_NAME, LASTALLROWSTRAFFIC);
        URI_MATCHER.addURI(AUTHORITY, LASTTRAFFIC_TABLE_NAME + "/#",
                LASTSINGLEROWTRAFFIC);
        URI_MATCHER.addURI(AUTHORITY, SETTING_TABLE_NAME, ALLROWSSETTINGS);
        URI_MATCHER.addURI(AUTHORITY, SETTING_TABLE_NAME + "/#",
                SINGLEROWSETTINGS);
        URI_MATCHER.addURI(AUTHORITY, TRAFFICADJUST_TABLE_NAME, ALLROWSTRAFFICADJ);
        URI_MATCHER.addURI(AUTHORITY, TRAFFICADJUST_TABLE_NAME + "/#",
                SINGLEROWTRAFFICADJ);
        // The literal "carriers" is used here instead of CARRIERS_TABLE_NAME. A URI built from the
        // table name "carries" would not match.
        URI_MATCHER.addURI(AUTHORITY, "carriers", ALLROWSCARRIERS);
        URI_MATCHER.addURI(AUTHORITY, "carriers" + "/#",
                SINGLEROWCARRIERS);
        // URI path "gprstraffic" is registered by literal and differs from the table name
        // "gprs_traffic".
        URI_MATCHER.addURI(AUTHORITY, "gprstraffic",
                ALLROWSGPRSTRAFFIC);
        URI_MATCHER.addURI(AUTHORITY, "gprstraffic" + "/#",
                SINGLEROWGPRSTRAFFIC);
        // URI path "uidtraffic" is registered by literal and differs from the table name
        // "uid_traffic".
        URI_MATCHER.addURI(AUTHORITY, "uidtraffic",
                ALLROWSUIDTRAFFIC);
        URI_MATCHER.addURI(AUTHORITY, "uidtraffic" + "/#",
                SINGLEROWUIDTRAFFIC);
    }

    /**
     * Both lifecycle callbacks delegate to updateDatabase. A fresh file runs every version block
     * from 0, and an existing file runs only the blocks above its stored version.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept because seeding reads the settings and carriers XML through this context's
         * resources during create and upgrade.
         */
        private final Context mContext;

        public DatabaseHelper(Context context, String name) {
            // The null cursor factory selects the default cursors. DATABASE_VERSION is compared
            // with the stored version to choose between onCreate and onUpgrade.
            super(context, name, null, DATABASE_VERSION);
            mContext = context;
        }

        /*
         * (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Passing 0 makes every block run. For example, a new install creates all seven
            // tables, adds the imsi columns, and loads both XML seeds.
            updateDatabase(mContext, db, 0, DATABASE_VERSION);
        }

        /*
         * (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase
         * , int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // For example, oldV 4 and newV 7 run only the blocks for 5, 6 and 7. Those add imsi to
            // two tables and create the GPRS and uid tables, while rows in the older tables are
            // kept.
            updateDatabase(mContext, db, oldV, newV);
        }
    }

    /**
     * Incremental migration: each "fromVersion < N" block moves the schema from version N-1 to N.
     * The blocks must stay in ascending order because later ones alter tables created by earlier
     * ones. It requires toVersion equal to DATABASE_VERSION and fromVersion not greater than
     * toVersion.
     */
    private static void updateDatabase(Context context, SQLiteDatabase db, int fromVersion,
            int toVersion) {

        // sanity checks
        if (toVersion != DATABASE_VERSION) {
            // Any other target version is rejected. The exception propagates out of whichever
            // getReadableDatabase or getWritableDatabase call triggered the open.
            Log.e(TAG, "Illegal update request. Got " + toVersion
                    + ", expected " + DATABASE_VERSION);
            throw new IllegalArgumentException();
        } else if (fromVersion > toVersion) {
            // A stored version newer than the target is rejected the same way, leaving the schema
            // untouched.
            Log.e(TAG, "Illegal update request: can't downgrade from " + fromVersion
                    + " to " + toVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // Version 1 block. Each table is dropped before being created, so a leftover table of the
        // same name is replaced rather than kept by IF NOT EXISTS.
        if (fromVersion < 1) {

            // First time the database is created.
            Log.i(TAG, "Upgrading media database from version " + fromVersion + " to "
                    + toVersion + ", which will destroy all old data");

            // drop the previously daily traffic table.
            db.execSQL("DROP TABLE IF EXISTS " + DAILYTRAFFIC_TABLE_NAME);

            // create the latest daily traffic table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DAILYTRAFFIC_TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "rx_bytes" + " LONG," +
                    "tx_bytes" + " LONG," +
                    "network_type" + " INTEGER," +
                    "date" + " DATE);");

            // drop the previously last traffic table.
            db.execSQL("DROP TABLE IF EXISTS " + LASTTRAFFIC_TABLE_NAME);

            // create the latest last traffic table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LASTTRAFFIC_TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "rx_bytes" + " LONG," +
                    "tx_bytes" + " LONG," +
                    "network_type" + " INTEGER," +
                    "last_update_date" + " DATETIME," +
                    "last_reset_date" + " DATETIME);");
        }

        // Version 2 block. Because "name" is UNIQUE ON CONFLICT REPLACE, inserting or updating to
        // an existing name deletes the older row and keeps the new one. Settings therefore behave
        // as one value per name.
        if (fromVersion < 2) {
            // Add config table for any settings.
            db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE_NAME);

            db.execSQL("CREATE TABLE IF NOT EXISTS " + SETTING_TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "name" + " TEXT UNIQUE ON CONFLICT REPLACE," +
                    "value" + " TEXT);");

            // Seeding must follow the CREATE. Parse or insert errors are logged inside
            // setDefaultConfig and not rethrown, so the upgrade still finishes with whatever rows
            // were inserted.
            setDefaultConfig(db, context, R.xml.settings_config);
        }

        // Version 3 block. The imsi column of this table is added later, by the version 5 block.
        if (fromVersion < 3) {
            // Add traffic adjust table.
            db.execSQL("DROP TABLE IF EXISTS " + TRAFFICADJUST_TABLE_NAME);

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TRAFFICADJUST_TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "adjusttotal" + " FLOAT," +
                    "adjustbalance" + " LONG," +
                    "date" + " DATE);");
        }

        // Version 4 block. The table has no unique constraint, so it can hold duplicate carrier
        // rows.
        if (fromVersion < 4) {
            // Add carriers table.
            db.execSQL("DROP TABLE IF EXISTS " + CARRIERS_TABLE_NAME);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CARRIERS_TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "name" + " TEXT," +
                    "mccmnc" + " TEXT," +
                    "hotline" + " TEXT, " +
                    "msgnumber" + " TEXT, " +
                    "msgtext" + " TEXT, " +
                    "traffic" + " INTEGER);");

            // Errors are swallowed inside setDefaultCarriersConfig just as for settings, so a bad
            // resource leaves the table partly or wholly empty without failing the upgrade.
            setDefaultCarriersConfig(db, context, R.xml.carriers_conf);
        }

        // Version 5 block. The CREATE statements above lack imsi, so this ALTER is how both fresh
        // and upgraded databases get the column. Rows that already exist get NULL in it.
        if (fromVersion < 5) {
            // Add IMSI column in daily traffic table.
            db.execSQL("ALTER TABLE " + DAILYTRAFFIC_TABLE_NAME + " ADD COLUMN "
                    + "imsi" + " TEXT;");

            // Add IMSI column in traffic adjust table.
            db.execSQL("ALTER TABLE " + TRAFFICADJUST_TABLE_NAME + " ADD COLUMN "
                    + "imsi" + " TEXT;");
        }

        // Version 6 block. Both this table and the uid table are dropped first, so their contents
        // do not survive the step that creates them.
        if (fromVersion < 6) {
            // Add GPRS traffic table.
            db.execSQL("DROP TABLE IF EXISTS " + GPRS_TRAFFIC_TABLE_NAME);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + GPRS_TRAFFIC_TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "rx_bytes" + " LONG," +
                    "tx_bytes" + " LONG," +
                    "imsi" + " TEXT, " +
                    "apn" + " TEXT, " +
                    "apn_type" + " TEXT, " +
                    "date" + " DATE);");
        }

        // Version 7 block. Unlike the other tables, the date column here is declared TEXT, so
        // SQLite gives it text affinity.
        if (fromVersion < 7) {
            // Add per-uid traffic table.
            db.execSQL("DROP TABLE IF EXISTS " + UID_TRAFFIC_TABLE_NAME);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + UID_TRAFFIC_TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "uid" + " INTEGER," +
                    "rx_bytes" + " LONG," +
                    "tx_bytes" + " LONG, " +
                    "package_name" + " TEXT, " +
                    "imsi" + " TEXT, " +
                    "date" + " TEXT);");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database. The first read or write opens it and
        // builds or upgrades the schema.
        mDatabase = new DatabaseHelper(getContext(), DATABASE_NAME);
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[],
     * java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
        String finalWhere;

        // Matching happens before the null-database check, but an unknown URI only throws once the
        // database is known to exist.
        int match = URI_MATCHER.match(uri);

        // If the database hasn't been opened yet, just return a null Cursor.
        if (mDatabase == null) {
            return null;
        }

        // On the first call this may run the helper's create or upgrade, including the XML
        // seeding.
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The optional "group" and "limit" query parameters become GROUP BY and LIMIT. When they
        // are absent they are null and add no clause.
        String groupBy = uri.getQueryParameter("group");
        String limit = uri.getQueryParameter("limit");

        switch (match) {
            // If the URI matches the general form for multiple rows,
            // use the default WHERE clause
            case ALLROWSTRAFFIC:
                break;

            // If the URI pattern matches a single row, append that row to the
            // WHERE clause. The matched segment is the row ID.
            case SINGLEROWTRAFFIC:
                // Segment 0 is the table path and segment 1 is the id. The parentheses stop a
                // caller's OR from widening the id filter: "a=1 or b=2" becomes "_id = 7 and (a=1
                // or b=2)".
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                where = finalWhere;
                break;

            case LASTALLROWSTRAFFIC:
                break;

            case LASTSINGLEROWTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }

                where = finalWhere;
                break;

            case ALLROWSSETTINGS:
                break;

            case SINGLEROWSETTINGS:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }

                where = finalWhere;
                break;

            case ALLROWSTRAFFICADJ:
                break;

            case SINGLEROWTRAFFICADJ:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }

                where = finalWhere;
                break;

            case ALLROWSCARRIERS:
                break;

            case SINGLEROWCARRIERS:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }

                where = finalWhere;
                break;

            case ALLROWSGPRSTRAFFIC:
                break;

            case SINGLEROWGPRSTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                where = finalWhere;
                break;

            case ALLROWSUIDTRAFFIC:
                break;

            case SINGLEROWUIDTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                where = finalWhere;
                break;

            default:
                // Unknown URIs throw IllegalStateException here and in getType, whereas insert,
                // delete and update throw UnsupportedOperationException.
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        // The "distinct" parameter only needs to be present. Any value, even "?distinct=0", turns
        // on SELECT DISTINCT.
        switch (match) {
            case SINGLEROWGPRSTRAFFIC:
            case ALLROWSGPRSTRAFFIC:
                qb.setTables(GPRS_TRAFFIC_TABLE_NAME);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                break;
            case SINGLEROWUIDTRAFFIC:
            case ALLROWSUIDTRAFFIC:
                qb.setTables(UID_TRAFFIC_TABLE_NAME);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                break;
            case LASTSINGLEROWTRAFFIC:
            case LASTALLROWSTRAFFIC:
                qb.setTables(LASTTRAFFIC_TABLE_NAME);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                break;
            case SINGLEROWSETTINGS:
            case ALLROWSSETTINGS:
                qb.setTables(SETTING_TABLE_NAME);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                break;
            case SINGLEROWTRAFFICADJ:
            case ALLROWSTRAFFICADJ:
                qb.setTables(TRAFFICADJUST_TABLE_NAME);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                break;
            case SINGLEROWCARRIERS:
            case ALLROWSCARRIERS:
                qb.setTables(CARRIERS_TABLE_NAME);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                break;
            case SINGLEROWTRAFFIC:
            case ALLROWSTRAFFIC:
            // Reached only by the daily traffic codes, because the first switch already threw for
            // anything unmatched.
            default:
                qb.setTables(DAILYTRAFFIC_TABLE_NAME);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
        }

        // HAVING is always null. The "_id = <id>" prefix has no placeholder, so whereArgs bind
        // only to the "?" marks in the caller's selection, in order.
        Cursor ret = qb.query(db, projection, where, whereArgs, groupBy, null, sortOrder, limit);

        // Tell the cursor what uri to watch, so it knows when its source data changes.
        if (ret != null) {
            // Registering the request URI lets the notifyChange calls in insert, delete and update
            // reach this cursor.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Single-row codes are accepted just like table codes, and any row id in the URI is
        // ignored when inserting. The returned URI appends the new row id to the request URI, so
        // inserting through .../settings/5 yields .../settings/5/<newId>.
        int match = URI_MATCHER.match(uri);

        if (mDatabase == null) {
            return null;
        }

        ContentValues values;

        // A null argument becomes an empty set. With no columns, SQLiteDatabase.insert uses the
        // nullColumnHack column to write an explicit NULL so the row can still be created.
        if (initialValues != null) {
            values = initialValues;
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        String nullColumnHack = null;
        // SQLiteDatabase.insert returns -1 on failure. The initial value and the "rowID > 0"
        // checks make a failed insert return null without notifying.
        long rowID = -1;
        Uri newUri = null;

        switch (match) {
            case ALLROWSSETTINGS:
            case SINGLEROWSETTINGS:
                // A settings insert whose name already exists replaces that row under the column's
                // conflict rule. The new row gets a fresh id, and that id is what goes into the
                // returned URI.
                nullColumnHack = "name";
                rowID = db.insert(SETTING_TABLE_NAME, nullColumnHack, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            case ALLROWSTRAFFICADJ:
            case SINGLEROWTRAFFICADJ:
                nullColumnHack = "date";
                rowID = db.insert(TRAFFICADJUST_TABLE_NAME, nullColumnHack, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            case ALLROWSCARRIERS:
            case SINGLEROWCARRIERS:
                nullColumnHack = "mccmnc";
                rowID = db.insert(CARRIERS_TABLE_NAME, nullColumnHack, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            case ALLROWSTRAFFIC:
            case SINGLEROWTRAFFIC:
                nullColumnHack = "date";
                rowID = db.insert(DAILYTRAFFIC_TABLE_NAME, nullColumnHack, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            case LASTALLROWSTRAFFIC:
            case LASTSINGLEROWTRAFFIC:
                nullColumnHack = "last_update_date";
                rowID = db.insert(LASTTRAFFIC_TABLE_NAME, nullColumnHack, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            case ALLROWSGPRSTRAFFIC:
            case SINGLEROWGPRSTRAFFIC:
                nullColumnHack = "apn";
                rowID = db.insert(GPRS_TRAFFIC_TABLE_NAME, nullColumnHack, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            case ALLROWSUIDTRAFFIC:
            case SINGLEROWUIDTRAFFIC:
                nullColumnHack = "uid";
                rowID = db.insert(UID_TRAFFIC_TABLE_NAME, nullColumnHack, values);
                if (rowID > 0) {
                    newUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        // Observers are notified with the request URI, not the returned row URI, and only when a
        // row was created.
        if (newUri != null) {
            // Notify any watchers of the change
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return newUri;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String,
     * java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Whole-table codes pass the caller's selection through unchanged. A null selection makes
        // SQLiteDatabase.delete remove every row and return the number removed. Row codes restrict
        // the delete to the id in the URI, ANDed with any caller selection.
        int match = URI_MATCHER.match(uri);
        // If the database hasn't been opened yet, just return 0.
        if (mDatabase == null) {
            return 0;
        }

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        String finalWhere;
        int count = 0;

        switch (match) {
            case ALLROWSTRAFFIC:
                // For example, delete on .../dailytraffic with where null clears the whole daily
                // traffic table.
                count = db.delete(DAILYTRAFFIC_TABLE_NAME, where, whereArgs);
                break;
            case SINGLEROWTRAFFIC:
                // If there were other selection criteria, append them to the
                // finalSelection
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.delete(DAILYTRAFFIC_TABLE_NAME, finalWhere, whereArgs);
                break;

            case LASTALLROWSTRAFFIC:
                count = db.delete(LASTTRAFFIC_TABLE_NAME, where, whereArgs);
                break;

            case LASTSINGLEROWTRAFFIC:
                // Same id-prefix construction as in query. whereArgs still bind only to the
                // caller's own placeholders.
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.delete(LASTTRAFFIC_TABLE_NAME, finalWhere, whereArgs);
                break;

            case ALLROWSSETTINGS:
                count = db.delete(SETTING_TABLE_NAME, where, whereArgs);
                break;

            case SINGLEROWSETTINGS:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.delete(SETTING_TABLE_NAME, finalWhere, whereArgs);
                break;

            case ALLROWSTRAFFICADJ:
                count = db.delete(TRAFFICADJUST_TABLE_NAME, where, whereArgs);
                break;

            case SINGLEROWTRAFFICADJ:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.delete(TRAFFICADJUST_TABLE_NAME, finalWhere, whereArgs);
                break;

            case ALLROWSCARRIERS:
                count = db.delete(CARRIERS_TABLE_NAME, where, whereArgs);
                break;

            case SINGLEROWCARRIERS:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.delete(CARRIERS_TABLE_NAME, finalWhere, whereArgs);
                break;

            case ALLROWSGPRSTRAFFIC:
                count = db.delete(GPRS_TRAFFIC_TABLE_NAME, where, whereArgs);
                break;

            case SINGLEROWGPRSTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.delete(GPRS_TRAFFIC_TABLE_NAME, finalWhere, whereArgs);
                break;

            case ALLROWSUIDTRAFFIC:
                count = db.delete(UID_TRAFFIC_TABLE_NAME, where, whereArgs);
                break;

            case SINGLEROWUIDTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.delete(UID_TRAFFIC_TABLE_NAME, finalWhere, whereArgs);
                break;

            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        // No notification is sent when nothing matched, so a delete that removes 0 rows leaves
        // observers silent.
        if (count > 0) {
            // Notify any watchers of the change
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Table selection and the "_id = <id>" prefix follow the same pattern as delete. The
        // method returns the number of rows changed and notifies only when that number is
        // positive.
        int match = URI_MATCHER.match(uri);
        // If the database hasn't been opened yet, just return 0.
        if (mDatabase == null) {
            return 0;
        }

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        ContentValues notNullValues;
        // Null values are substituted with an empty set so that db.update never receives a null
        // argument.
        if (values != null) {
            notNullValues = values;
        } else {
            notNullValues = new ContentValues();
        }

        String finalWhere;

        int count = 0;

        switch (match) {
            case ALLROWSTRAFFIC:
                count = db.update(DAILYTRAFFIC_TABLE_NAME, notNullValues, where, whereArgs);
                break;
            case SINGLEROWTRAFFIC:
                // If there were other selection criteria, append them to the
                // finalSelection
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.update(DAILYTRAFFIC_TABLE_NAME, notNullValues, finalWhere, whereArgs);
                break;

            case LASTALLROWSTRAFFIC:
                count = db.update(LASTTRAFFIC_TABLE_NAME, notNullValues, where, whereArgs);
                break;

            case LASTSINGLEROWTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.update(LASTTRAFFIC_TABLE_NAME, notNullValues, finalWhere, whereArgs);
                break;

            case ALLROWSSETTINGS:
                // Setting "name" to a value another row already holds triggers the column's
                // REPLACE rule: that other row is deleted and this row keeps the name.
                count = db.update(SETTING_TABLE_NAME, notNullValues, where, whereArgs);
                break;

            case SINGLEROWSETTINGS:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.update(SETTING_TABLE_NAME, notNullValues, finalWhere, whereArgs);
                break;

            case ALLROWSTRAFFICADJ:
                count = db.update(TRAFFICADJUST_TABLE_NAME, notNullValues, where, whereArgs);
                break;

            case SINGLEROWTRAFFICADJ:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.update(TRAFFICADJUST_TABLE_NAME, notNullValues, finalWhere, whereArgs);
                break;

            case ALLROWSCARRIERS:
                count = db.update(CARRIERS_TABLE_NAME, notNullValues, where, whereArgs);
                break;

            case SINGLEROWCARRIERS:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.update(CARRIERS_TABLE_NAME, notNullValues, finalWhere, whereArgs);
                break;

            case ALLROWSGPRSTRAFFIC:
                count = db.update(GPRS_TRAFFIC_TABLE_NAME, notNullValues, where, whereArgs);
                break;

            case SINGLEROWGPRSTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.update(GPRS_TRAFFIC_TABLE_NAME, notNullValues, finalWhere, whereArgs);
                break;

            case ALLROWSUIDTRAFFIC:
                count = db.update(UID_TRAFFIC_TABLE_NAME, notNullValues, where, whereArgs);
                break;

            case SINGLEROWUIDTRAFFIC:
                finalWhere = "_id" + " = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(where)) {
                    finalWhere = finalWhere + " and " + "(" + where + ")";
                }
                count = db.update(UID_TRAFFIC_TABLE_NAME, notNullValues, finalWhere, whereArgs);
                break;

            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        // As in delete, observers of the request URI hear about the change only when at least one
        // row changed.
        if (count > 0) {
            // Notify any watchers of the change
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // No MIME types are provided. Every registered code returns null, and an unregistered URI
        // throws.
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case ALLROWSTRAFFIC:
            case SINGLEROWTRAFFIC:
            case LASTALLROWSTRAFFIC:
            case LASTSINGLEROWTRAFFIC:
            case ALLROWSSETTINGS:
            case SINGLEROWSETTINGS:
            case ALLROWSTRAFFICADJ:
            case SINGLEROWTRAFFICADJ:
            case ALLROWSCARRIERS:
            case SINGLEROWCARRIERS:
            case ALLROWSGPRSTRAFFIC:
            case SINGLEROWGPRSTRAFFIC:
            case ALLROWSUIDTRAFFIC:
            case SINGLEROWUIDTRAFFIC:
                return null;
            default:
                throw new IllegalStateException("Unknown URL");
        }
    }

    /**
     * Initial the setting configure table with settings_config.xml.
     * 
     */
    private static void setDefaultConfig(SQLiteDatabase db, Context context, int resourceId) {
        // Walks every parse event and, for each <config> start tag with non-empty name and value
        // attributes, inserts one settings row. Tags missing either attribute are skipped.
        // try-with-resources closes the parser. Any exception stops the walk, keeps the rows
        // already inserted, and is only logged.
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            int eventType = 0;

            // next() visits every element, so <config> tags are matched at any nesting depth and
            // the names of enclosing tags are ignored.
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

                if (XmlPullParser.START_TAG == eventType) {
                    if ("config".equals(parser.getName())) {
                        String name = parser.getAttributeValue(null, "name");
                        String value = parser.getAttributeValue(null, "value");

                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                            // Values are bound as arguments rather than concatenated. If a name
                            // repeats in the XML, the later row replaces the earlier one through
                            // the unique-name rule.
                            db.execSQL("INSERT INTO " + SETTING_TABLE_NAME + " (" + "name" +
                                    "," + "value" + ") VALUES(?,?);",
                                    new Object[] {name, value});
                            Log.v(TAG, "config settings name = " + name + ",value = " + value);
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get settings config from settings_config.xml ", e);
        }
    }

    /**
     * Initial carriers configure table with carriers_conf.xml.
     * 
     */
    private static void setDefaultCarriersConfig(SQLiteDatabase db, Context context, int resourceId) {
        // Unlike the settings seed, missing attributes default to "" (and traffic to "0"), so
        // every <carrier> tag inserts a row. Repeated entries all stay, because this table has no
        // unique column.
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            int eventType = 0;

            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {

                if (XmlPullParser.START_TAG == eventType) {
                    if ("carrier".equals(parser.getName())) {
                        String name = transitNullString(parser.getAttributeValue(null, "name"), "");
                        String mccmnc = transitNullString(parser.getAttributeValue(null, "mccmnc"), "");
                        String hotline = transitNullString(parser.getAttributeValue(null, "hotline"), "");
                        String msgtext = transitNullString(parser.getAttributeValue(null, "msgtext"), "");
                        String msgnumber = transitNullString(parser.getAttributeValue(null, "msgnumber"), "");
                        // The default "0" is text going into an INTEGER column. SQLite's integer
                        // affinity stores numeric text such as "0" or "512" as an integer.
                        String traffic = transitNullString(parser.getAttributeValue(null, "traffic"), String.valueOf(0));

                        // The column list puts msgtext before msgnumber, unlike the CREATE order.
                        // Arguments bind by position in this list, so each value still lands in
                        // its named column.
                        db.execSQL("INSERT INTO " + CARRIERS_TABLE_NAME + " (" + "name" +
                                "," + "mccmnc" + "," + "hotline" +
                                "," + "msgtext" + "," + "msgnumber" +
                                "," + "traffic" + ") VALUES(?,?,?,?,?,?);",
                                new Object[] {name, mccmnc, hotline, msgtext, msgnumber, traffic});
                        Log.v(TAG, "config carriers name = " + name + ",mccmnc = " + mccmnc +
                                ", hotline = " + hotline + ", msgtext = " + msgtext +
                                ", msgnumber = " + msgnumber + ", traffic = " + traffic);
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get carriers config from carriers_conf.xml ", e);
        }
    }

    /**
     * Returns nullStr unless it is null, in which case defaultStr is returned. An empty string
     * passes through unchanged, so traffic="" stays "" rather than becoming "0".
     */
    private static String transitNullString(String nullStr, String defaultStr) {
        String resultStr = defaultStr;
        if (null != nullStr) {
            resultStr = nullStr;
        }
        return resultStr;
    }
}
