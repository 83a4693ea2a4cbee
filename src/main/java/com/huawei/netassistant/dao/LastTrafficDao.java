/*
 * Keeps a record per network type of the latest received and sent byte counts, together with last
 * update and last reset date strings, read and written through the last traffic content URI.
 */
package com.huawei.netassistant.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.netassistant.bean.LastTrafficBean;
import com.huawei.netassistant.util.DateUtil;

import java.util.Date;

public class LastTrafficDao extends AbstractTrafficDao {

    private Uri mLastTrafficUri = NetTrafficStore.LastTraffic.getContentUri();
    private String[] mProjectionLast = {
            "_id",
            "rx_bytes", 
            "tx_bytes",
            "network_type", 
            "last_update_date", 
            "last_reset_date"
    };

    public LastTrafficDao(Context context) {
        super(context);
    }

    /**
     * Reads the first row for the type; with no row the bean is returned with no setter called.
     */
    public LastTrafficBean getLastTraffic(int networkType) {
        LastTrafficBean ltBean = new LastTrafficBean();

        String userWhere = "network_type" + " = ?";
        String[] userWhereArgs = {String.valueOf(networkType)};

        // Unlike the daily and GPRS lookups, this match uses only the network type, with no IMSI
        // filter.
        Cursor cursor = this.query(mLastTrafficUri, mProjectionLast, userWhere, userWhereArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ltBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                ltBean.setRxBytes(cursor.getLong(cursor.getColumnIndex("rx_bytes")));
                ltBean.setTxBytes(cursor.getLong(cursor.getColumnIndex("tx_bytes")));
                ltBean.setNetworkType(cursor.getInt(cursor.getColumnIndex(
                        "network_type")));
                ltBean.setLastUpdateDate(cursor.getString(cursor.getColumnIndex(
                        "last_update_date")));
                ltBean.setLastResetDate(cursor.getString(cursor
                        .getColumnIndex("last_reset_date")));
            }

            cursor.close();
        }

        return ltBean;
    }

    /**
     * Insert writes last_update_date exactly as the bean holds it, unlike updateById.
     */
    public Uri insert(LastTrafficBean ltBean) {
        ContentValues initialValues = getContentValues(ltBean);
        return insert(mLastTrafficUri, initialValues);
    }

    public int updateById(LastTrafficBean ltBean) {
        ContentValues initialValues = getContentValues(ltBean);
        // Put after getContentValues, this replaces the bean's last_update_date with the current
        // time to the millisecond in yyyy-MM-dd HH:mm:ss.SSS form, so each update stamps the row
        // regardless of the bean.
        initialValues.put("last_update_date",
                DateUtil.getDefDateFormat("yyyy-MM-dd HH:mm:ss.SSS", null).format(new Date()));
        String userWhere = "_id" + " = ?";
        String[] userWhereArgs = {String.valueOf(ltBean.getId())};
        return update(mLastTrafficUri, initialValues, userWhere, userWhereArgs);
    }

    /**
     * Shared by insert and updateById; _id is left out, so updates do not change it.
     */
    private ContentValues getContentValues(LastTrafficBean ltBean) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("rx_bytes", ltBean.getRxBytes());
        initialValues.put("tx_bytes", ltBean.getTxBytes());
        initialValues.put("network_type", ltBean.getNetworkType());
        initialValues.put("last_update_date", ltBean.getLastUpdateDate());
        initialValues.put("last_reset_date", ltBean.getLastResetDate());
        return initialValues;
    }
}
