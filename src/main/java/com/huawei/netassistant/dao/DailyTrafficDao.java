/*
 * Reads and writes per-day received and sent byte counts stored under the daily traffic content
 * URI, keyed by date string, network type and IMSI. Lookups build a parameterised where clause,
 * and for network type 0 getUserWhereParameter wraps it so only rows of NetAssistantApp's current
 * IMSI match; other types get no IMSI filter. Totals are summed by the query, lists are built row
 * by row, and writes map a bean to columns through getContentValues. Month queries rely on dates
 * stored as yyyy-MM-dd, so a yyyy-MM prefix plus a LIKE wildcard matches every day of that month.
 */
package com.huawei.netassistant.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DailyTrafficDao extends AbstractTrafficDao {

    private Uri mDailyTrafficUri = NetTrafficStore.DailyTraffic.getContentUri();
    private String mProjectionDaily[] = {
            "_id", 
            "rx_bytes", 
            "tx_bytes",
            "network_type", 
            "date", 
            "imsi"
    };

    public DailyTrafficDao(Context context) {
        super(context);
    }

    /**
     * Returns the first row for today's date and the given type; if none matches, the bean is
     * returned with no setter called.
     */
    public DailyTrafficBean getDailyTrafficOfToday(int networkType) {
        // get today's traffic by daily traffic table.
        DailyTrafficBean dtBean = new DailyTrafficBean();
        String today = DateUtil.getDefDateFormat("yyyy-MM-dd", null).format(new Date());
        String userWhere = "date" + " = ? and " + "network_type" + " = ?";
        String[] userWhereArgs = {today, String.valueOf(networkType)};

        // restrict type 0 to the current IMSI.
        if (networkType == 0) {
            // Adding the IMSI filter changes only the clause text; the two ? placeholders keep
            // their order, so userWhereArgs needs no change.
            userWhere = getUserWhereParameter(userWhere);
        }

        Cursor cursor = this
                .query(mDailyTrafficUri, mProjectionDaily, userWhere, userWhereArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                dtBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                dtBean.setRxBytes(cursor.getLong(cursor.getColumnIndex("rx_bytes")));
                dtBean.setTxBytes(cursor.getLong(cursor.getColumnIndex("tx_bytes")));
                dtBean.setNetworkType(cursor.getInt(cursor
                        .getColumnIndex("network_type")));
                dtBean.setDate(cursor.getString(cursor.getColumnIndex("date")));
                dtBean.setImsi(cursor.getString(cursor.getColumnIndex("imsi")));
            }
            cursor.close();
        }
        return dtBean;
    }

    /**
     * Inserts every column from the bean except _id.
     */
    public Uri insert(DailyTrafficBean dtBean) {
        ContentValues initialValues = getContentValues(dtBean);
        return insert(mDailyTrafficUri, initialValues);
    }

    /**
     * Rewrites all bean columns of the row whose _id equals the bean's id and returns the
     * updated-row count from the resolver.
     */
    public int updateById(DailyTrafficBean dtBean) {
        ContentValues initialValues = getContentValues(dtBean);
        String userWhere = "_id" + " = ?";
        String[] userWhereArgs = {String.valueOf(dtBean.getId())};
        return update(mDailyTrafficUri, initialValues, userWhere, userWhereArgs);
    }
    
    public long getTotalOfToday(int networkType) {
        String today = DateUtil.getDefDateFormat("yyyy-MM-dd", null).format(new Date());
        return getTotalByDay(today, networkType);
    }

    public long getTotalByDay(String date, int networkType) {
        long totTraffic = 0;
        // The sums are computed by the query, so the cursor holds them at positions 0 and 1 in
        // projection order.
        String[] projection = new String[]{"sum(" + "rx_bytes" + ") as rx", 
                                           "sum(" + "tx_bytes" + ") as tx"};
        String userWhere = "date" + " = ? and " + "network_type" + " = ?";
        String[] userWhereArgs = {date, String.valueOf(networkType)};
        if (networkType == 0) {
            userWhere = getUserWhereParameter(userWhere);
        }
        Cursor cursor = this
                .query(mDailyTrafficUri, projection, userWhere, userWhereArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Total is received plus sent, e.g. rx 3000 and tx 1200 give 4200; it stays 0 when
                // the cursor is null or empty.
                totTraffic = cursor.getLong(0) + cursor.getLong(1);
            }
            cursor.close();
        }
        return totTraffic;
    }

    public long getTotalOfCurMonth(int networkType) {
        String curMonth = DateUtil.getDefDateFormat("yyyy-MM", null).format(new Date());
        return getTotalByMonth(curMonth, networkType);
    }

    /**
     * Month is expected as yyyy-MM; with the appended % it matches each date string beginning with
     * that prefix.
     */
    public long getTotalByMonth(String month, int networkType) {
        long totTraffic = 0;
        String[] projection = new String[]{"sum(" + "rx_bytes" + ") as rx",
                                           "sum(" + "tx_bytes" + ") as tx"};
        String userWhere = "date" + " like ? and " + "network_type" + " = ?";
        String[] userWhereArgs = {month + "%", String.valueOf(networkType)};
        if (networkType == 0) {
            userWhere = getUserWhereParameter(userWhere);
        }
        Cursor cursor = this
                .query(mDailyTrafficUri, projection, userWhere, userWhereArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totTraffic = cursor.getLong(0) + cursor.getLong(1);
            }
            cursor.close();
        }
        return totTraffic;
    }

    /**
     * Returns one bean per matching row in ascending date order, or an empty list when nothing
     * matches or the cursor is null.
     */
    public List<DailyTrafficBean> getListByMonth(String month, int networkType) {
        List<DailyTrafficBean> monthList = new ArrayList<DailyTrafficBean>();
        String userWhere = "date" + " like ? and " + "network_type" + " = ?";
        String[] userWhereArgs = {month + "%", String.valueOf(networkType)};
        String sortOrder = "date" + " asc ";
        if (networkType == 0) {
            userWhere = getUserWhereParameter(userWhere);
        }
        Cursor cursor = this
                .query(mDailyTrafficUri, mProjectionDaily, userWhere, userWhereArgs, sortOrder);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    DailyTrafficBean dtBean = new DailyTrafficBean();
                    dtBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    dtBean.setRxBytes(cursor.getLong(cursor.getColumnIndex("rx_bytes")));
                    dtBean.setTxBytes(cursor.getLong(cursor.getColumnIndex("tx_bytes")));
                    dtBean.setNetworkType(cursor.getInt(cursor
                            .getColumnIndex("network_type")));
                    dtBean.setDate(cursor.getString(cursor.getColumnIndex("date")));
                    dtBean.setImsi(cursor.getString(cursor.getColumnIndex("imsi")));
                    monthList.add(dtBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return monthList;
    }

    /**
     * Zeroes rx and tx of this month's rows that are either type 0 of the current IMSI or type 1
     * of any IMSI. Rows are kept and only their counts change; the updated-row count is discarded.
     */
    public void resetTrafficOfCurMonth() {
        String curMonth = DateUtil.getDefDateFormat("yyyy-MM", null).format(new Date());
        String userWhere = "date"
                + " like ? and "
                + " ( "
                + " ( "
                + "imsi"
                + " = ?"
                + " and "
                + "network_type"
                + " = ? ) "
                + " or "
                + " ( "
                + "network_type"
                + " = ? ) "
                + " ) ";
        // Argument order follows the placeholders: month prefix, IMSI, then 0 for the IMSI-bound
        // type and 1 for the other.
        String[] userWhereArgs = {curMonth + "%", NetAssistantApp.getCurrentImsi(),
                                  String.valueOf(0),
                                  String.valueOf(1)};
        ContentValues initialValues = new ContentValues();
        initialValues.put("rx_bytes", 0);
        initialValues.put("tx_bytes", 0);
        update(mDailyTrafficUri, initialValues, userWhere, userWhereArgs);
    }

    /**
     * Builds a map from year to the months that have rows of the given type, taking characters 1-4
     * and 6-7 of each yyyy-MM-dd date.
     */
    public HashMap<String, List<String>>  getUseableDateList(int networkType) {
        HashMap<String, List<String>> dateHashMap = new HashMap<String, List<String>>();
        // The distinct=true query parameter travels on the URI for the provider to interpret; this
        // method does no deduplication itself.
        Uri uri = mDailyTrafficUri.buildUpon().appendQueryParameter("distinct", "true").build();
        // Both columns are given as one projection string; the year and month aliases are what
        // getColumnIndex looks up below.
        String[] projection = { "substr(date, 1, 4 ) as year , substr(date, 6, 2 ) as month" };
        String userWhere = "network_type" + " = ?";
        String[] userWhereArgs = {String.valueOf(networkType)};
        // restrict type 0 to the current IMSI.
        if (networkType == 0) {
            userWhere = getUserWhereParameter(userWhere);
        }
        String sortOrder = "date" + " asc";
        Cursor cursor = this
                .query(uri, projection, userWhere, userWhereArgs, sortOrder);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String year = cursor.getString(cursor.getColumnIndex("year"));
                    String month = cursor.getString(cursor.getColumnIndex("month"));
                    // The first month seen for a year creates that year's list; later months for
                    // the same year are appended to it in cursor order.
                    if (dateHashMap.get(year) == null) {
                        List<String> monthList = new ArrayList<String>();
                        monthList.add(month);
                        dateHashMap.put(year, monthList);
                    } else {
                        List<String> montList = dateHashMap.get(year);
                        montList.add(month);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return dateHashMap;
    }
    
    /**
     * Shared by insert and updateById; _id is not among the values, so updates leave the row's id
     * unchanged.
     */
    private ContentValues getContentValues(DailyTrafficBean dtBean) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("rx_bytes", dtBean.getRxBytes());
        initialValues.put("tx_bytes", dtBean.getTxBytes());
        initialValues.put("network_type", dtBean.getNetworkType());
        initialValues.put("date", dtBean.getDate());
        initialValues.put("imsi", dtBean.getImsi());
        return initialValues;
    }

    /**
     * The IMSI goes into the clause as a quoted literal rather than a ? argument, so existing
     * placeholders keep their order; an empty input clause yields the IMSI test alone.
     */
    private String getUserWhereParameter(String userWhere) {
        String realUserWhere;
        if (TextUtils.isEmpty(userWhere)) {
            realUserWhere = "imsi" + " = '" + NetAssistantApp.getCurrentImsi() + "'";
        } else {
            // Example: "network_type = ?" becomes "imsi = '<current IMSI>' and (network_type =
            // ?)", the parentheses keeping the original clause grouped.
            realUserWhere = "imsi" + " = '" + NetAssistantApp.getCurrentImsi()
                    + "' and (" + userWhere + ")";
        }
        return realUserWhere;
    }

}
