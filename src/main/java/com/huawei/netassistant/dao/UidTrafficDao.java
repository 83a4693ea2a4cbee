package com.huawei.netassistant.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.bean.UidTrafficBean;
import com.huawei.netassistant.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Per-app traffic rows, one per uid, package, day and IMSI. Days are stored as "yyyy-MM-dd"
 * strings, so month queries match them by prefix.
 */
public class UidTrafficDao extends AbstractTrafficDao {

    private Uri mUidTraffictUri = NetTrafficStore.UidTraffic
            .getContentUri();

    private String[] mProjection = new String[] {
            "_id", "uid",
            "rx_bytes",
            "tx_bytes",
            "package_name",
            "imsi",
            "date"
    };

    public UidTrafficDao(Context context) {
        super(context);
    }

    /**
     * Get the information of the uid traffic of today
     * 
     * @param uid the uid to be queried
     * @param packageName the package name to be queried
     * @return the information of the uid traffic
     */
    public UidTrafficBean getUidTrafficOfToday(int uid, String packageName) {
        // The day key must match the stored "yyyy-MM-dd" text exactly, because the lookup uses
        // string equality.
        SimpleDateFormat dateFormat = DateUtil.getDefDateFormat(
                "yyyy-MM-dd", null);
        String dateStr = dateFormat.format(new Date());
        return getNormalUidTraffic(uid, packageName, dateStr);
    }

    /**
     * The match is on uid, package, day and current IMSI, and only the first row is read. With no
     * match, an empty new bean is returned.
     */
    private UidTrafficBean getNormalUidTraffic(int uid, String pkgName, String date) {
        UidTrafficBean utBean = new UidTrafficBean();
        String userWhere = "uid = ? and package_name = ? and date = ? and imsi = ?";
        String[] userWhereArgs = new String[] {
                String.valueOf(uid), pkgName, date,
                NetAssistantApp.getCurrentImsi()
        };

        Cursor cursor = query(mUidTraffictUri, mProjection, userWhere, userWhereArgs, null);
        if (null != cursor && 0 < cursor.getCount()) {
            cursor.moveToFirst();
            utBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            utBean.setUid(cursor.getInt(cursor
                    .getColumnIndex("uid")));
            utBean.setRxBytes(cursor.getLong(cursor
                    .getColumnIndex("rx_bytes")));
            utBean.setTxBytes(cursor.getLong(cursor
                    .getColumnIndex("tx_bytes")));
            utBean.setPackageName(cursor.getString(cursor
                    .getColumnIndex("package_name")));

            utBean.setImsi(cursor.getString(cursor
                    .getColumnIndex("imsi")));

            utBean.setDate(cursor.getString(cursor
                    .getColumnIndex("date")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return utBean;
    }

    /**
     * Insert uid network flow to store.
     * 
     * @param utBean the information of uid traffic to be inserted
     * @return the uri for inserting the uid network flow.
     */
    public Uri insert(UidTrafficBean utBean) {
        return insertNormalUidTraffic(utBean);
    }

    /**
     * This inserts without checking for an existing row with the same uid, package, date and IMSI.
     */
    private Uri insertNormalUidTraffic(UidTrafficBean utBean) {
        ContentValues initialValues = getContentValues(utBean);
        return insert(mUidTraffictUri, initialValues);
    }

    /**
     * Update the information of uid traffic with the id.
     * 
     * @param utBean the information of uid traffic to be updated
     * @return the count number of updated.
     */
    public int updateById(UidTrafficBean utBean) {
        return updateNormalUidTrafficById(utBean);
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has the bean's id.
     */
    private int updateNormalUidTrafficById(UidTrafficBean utBean) {
        ContentValues initialValues = getContentValues(utBean);
        String userWhere = "_id = ?";
        String[] userWhereArgs = new String[] {
            String.valueOf(utBean.getId())
        };

        return update(mUidTraffictUri, initialValues, userWhere, userWhereArgs);
    }

    /**
     * _id is left out, so the provider assigns it on insert and it stays unchanged on update.
     */
    private ContentValues getContentValues(UidTrafficBean utBean) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("uid",
                utBean.getUid());
        initialValues.put("rx_bytes",
                utBean.getRxBytes());
        initialValues.put("tx_bytes",
                utBean.getTxBytes());
        initialValues.put("package_name",
                utBean.getPackageName());
        initialValues.put("imsi",
                utBean.getImsi());
        initialValues.put("date",
                utBean.getDate());
        return initialValues;
    }

    /**
     * Get the information of uid traffic in this month
     * 
     * @return the information of uid traffic in this month
     */
    public List<UidTrafficBean> getUidTrafficSortListOfCurMonth() {
        SimpleDateFormat dateFormat = DateUtil.getDefDateFormat(
                "yyyy-MM", null);
        String date = dateFormat.format(new Date());
        return getUidTrafficSortListByMonth(date);
    }

    /**
     * Get the information of the uid traffic by month.
     * 
     * @param date the month to be queried
     * @return the information of the uid traffic by month
     */
    public List<UidTrafficBean> getUidTrafficSortListByMonth(String date) {

        // These aliases name the summed columns. The getColumnIndex lookups below must use the
        // same strings.
        final String rxBytes = "rx";
        final String txBytes = "tx";
        final String total = "total";
        ArrayList<UidTrafficBean> monthList = new ArrayList<UidTrafficBean>();

        String[] projection = new String[] {
                "uid",
                "sum(rx_bytes) as " + rxBytes,
                "sum(tx_bytes) as " + txBytes,
                "sum(rx_bytes + tx_bytes) as " + total,
                "package_name"
        };

        // Appending "%" turns the month into a prefix match. For example, a "yyyy-MM" value covers
        // every "yyyy-MM-dd" day of that month.
        String userWhere = "date like ? and imsi = ?";
        String[] userWhereArgs = new String[] {
            date + "%", NetAssistantApp.getCurrentImsi()
        };

        // At most 10 entries, grouped per uid and package
        Uri uri = mUidTraffictUri.buildUpon()
                .appendQueryParameter("group", "uid , package_name")
                .appendQueryParameter("limit", String.valueOf(10)).build();
        // Sorted by the summed rx plus tx, highest first, so the list runs from the heaviest
        // uid/package pair down.
        String sortOrder = total + " desc ";

        Cursor cursor = query(uri, projection, userWhere,
                userWhereArgs, sortOrder);
        // An empty or null cursor gives an empty list, never null.
        if (null != cursor && 0 < cursor.getCount()) {
            cursor.moveToFirst();
            do {
                UidTrafficBean utBean = new UidTrafficBean();

                utBean.setUid(cursor.getInt(cursor
                        .getColumnIndex("uid")));
                utBean.setTxBytes(cursor.getLong(cursor
                        .getColumnIndex(txBytes)));
                utBean.setRxBytes(cursor.getLong(cursor
                        .getColumnIndex(rxBytes)));
                utBean.setPackageName(cursor.getString(cursor
                        .getColumnIndex("package_name")));

                // Entries with an empty or null package name are logged and left out of the
                // result.
                if (TextUtils.isEmpty(String.valueOf(utBean.getUid()))
                        || TextUtils.isEmpty(utBean.getPackageName())) {
                    Log.d("UidTrafficDao", "uid or pkgname is null.");
                } else {
                    monthList.add(utBean);
                }
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            // The logged count includes rows that were skipped above.
            Log.d("UidTrafficDao", "cursor.count = " + cursor.getCount());
            cursor.close();
        }
        return monthList;
    }

    /**
     * Delete all the network flow of the uid, it include current month and history
     * 
     * @param uid the uid to be deleted
     * @param pkgName the package name to deleted
     * @return the number of deleted rows
     */
    public int deleteAllTheUidData(int uid, String pkgName) {
        // No IMSI or date filter is applied, so this removes the pair's rows for every SIM and
        // every day.
        String userWhere = "uid = ? and package_name = ?";
        String[] userWhereArgs = new String[] {
                String.valueOf(uid), pkgName
        };

        return delete(mUidTraffictUri, userWhere, userWhereArgs);
    }

    /**
     * Check if we have the uid network flow,
     * 
     * @param uid the uid to be queried
     * @param pkgName the package name to be queried
     * @return true if we have the network flow of the uid, else false
     */
    public boolean havaDataForUid(int uid, String pkgName) {

        // Only rows for the current IMSI count. Data recorded under another SIM returns false.
        String userWhere = "uid = ? and package_name = ? and imsi = ?";
        String[] userWhereArgs = new String[] {
                String.valueOf(uid), pkgName,
                NetAssistantApp.getCurrentImsi()
        };

        String[] projection = new String[] {
                "uid",
                "package_name"
        };

        Cursor cursor = query(mUidTraffictUri, projection, userWhere, userWhereArgs, null);
        if (null != cursor && 0 < cursor.getCount()) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Get the total value of the uid network flow of this month
     * 
     * @return the total value of the uid network flow of this month
     */
    public long getTotalUidTrafficOfCurMonth() {
        SimpleDateFormat dateFormat = DateUtil.getDefDateFormat(
                "yyyy-MM", null);
        String date = dateFormat.format(new Date());

        return getTotalUidTrafficByMonth(date);
    }

    /**
     * Get the total value of the uid network flow by month.
     * 
     * @param date the month to be queried
     * @return the total value of the uid network flow in this month
     */
    public long getTotalUidTrafficByMonth(String date) {

        final String rxBytes = "rx";
        final String txBytes = "tx";

        // There is no grouping, so the two sums come back as a single row covering the whole
        // month.
        String[] projection = new String[] {
                "sum(rx_bytes) as " + rxBytes,
                "sum(tx_bytes) as " + txBytes
        };

        String userWhere = "date like ? and imsi = ?";
        String[] userWhereArgs = new String[] {
            date + "%", NetAssistantApp.getCurrentImsi()
        };

        Cursor cursor = query(mUidTraffictUri, projection, userWhere,
                userWhereArgs, null);
        // The result stays 0 when the cursor is null or empty.
        long totalUidTraffic = 0;
        if (null != cursor && 0 < cursor.getCount()) {
            cursor.moveToFirst();
            long uidRxBytes = cursor.getLong(cursor.getColumnIndex(rxBytes));
            long uidTxBytes = cursor.getLong(cursor.getColumnIndex(txBytes));
            // For example, 300 received bytes and 200 sent bytes give 500.
            totalUidTraffic = uidRxBytes + uidTxBytes;
        }
        if (null != cursor) {
            cursor.close();
        }
        return totalUidTraffic;
    }
}
