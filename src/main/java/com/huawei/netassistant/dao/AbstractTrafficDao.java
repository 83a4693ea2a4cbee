/*
 * Passes delete, insert, query and update calls straight to the ContentResolver of the Context
 * given at construction and returns the resolver's result unchanged. The traffic DAOs below extend
 * it and supply their own URIs, projections and where clauses.
 */
package com.huawei.netassistant.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class AbstractTrafficDao {

    /**
     * Set once by the constructor; every operation fetches the resolver from it at call time.
     */
    private Context mContext = null;
    
    public AbstractTrafficDao(Context context) {
        mContext = context;
    }

    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        return mContext.getContentResolver().delete(uri, userWhere, whereArgs);
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        return mContext.getContentResolver().insert(uri, initialValues);
    }

    public Cursor query(Uri uri,
                        String[] projection,
                        String userWhere,
                        String[] whereArgs,
                        String sortOrder) {
        return mContext.getContentResolver().query(
                uri, projection, userWhere, whereArgs, sortOrder);
    }

    public int update(Uri uri,
                      ContentValues values,
                      String userWhere,
                      String[] whereArgs) {
        return mContext.getContentResolver().update(uri, values, userWhere, whereArgs);
    }
}
