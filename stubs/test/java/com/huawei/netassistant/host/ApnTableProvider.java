/*
 * Stand-in for the device's APN table (authority "telephony"), which the host does not have. It
 * keeps the rows inserted into content://telephony/carriers in an in-memory SQLite table and
 * answers queries on it with the caller's projection, selection and order.
 * content://telephony/carriers/preferapn answers the row whose _id was last inserted there as
 * "apn_id". Registered for "telephony" by the tests that need it.
 */
package com.huawei.netassistant.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ApnTableProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    private long mPreferredApnId = -1;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // The device's carriers table has far more columns; an insert naming any column missing
        // here adds no row.
        mDb.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT,"
                + " apn TEXT, type TEXT);");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (isPreferApn(uri)) {
            return mDb.query("carriers", projection, "_id = ?",
                    new String[] {String.valueOf(mPreferredApnId)}, null, null, sortOrder);
        }
        return mDb.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isPreferApn(uri)) {
            mPreferredApnId = values.getAsLong("apn_id");
            return uri;
        }
        return ContentUris.withAppendedId(uri, mDb.insert("carriers", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Throws here, unlike the device's provider, which updates matching rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Likewise throws instead of deleting matching rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean isPreferApn(Uri uri) {
        return "preferapn".equals(uri.getLastPathSegment());
    }
}
