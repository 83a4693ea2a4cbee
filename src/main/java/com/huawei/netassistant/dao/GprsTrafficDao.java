/*
 * Stores and reads per-day byte counts for each APN and APN type of the current IMSI under the
 * GPRS traffic content URI. getGprsTrafficOfToday fetches one day's row for an APN, and
 * getApnListOfCurMonth sums the current month per APN pair. insert and updateById write a bean's
 * columns through getContentValues. Every read filters on NetAssistantApp's current IMSI, passed
 * as a query argument.
 */
package com.huawei.netassistant.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.bean.GprsTrafficBean;
import com.huawei.netassistant.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GprsTrafficDao extends AbstractTrafficDao {

    private Uri mGprsTrafficUri = NetTrafficStore.GprsTraffic.getContentUri();
    
    private String mProjectionGprs[] = {
            "_id", 
            "rx_bytes", 
            "tx_bytes",
            "imsi", 
            "apn", 
            "apn_type",  
            "date" 
    };

    public GprsTrafficDao(Context context) {
        super(context);
    }

    /**
     * Matches on date, APN, APN type and IMSI together and reads only the first row; with no match
     * the bean is returned with no setter called.
     */
    public GprsTrafficBean getGprsTrafficOfToday(String apn, String apnType) {
        
        // get the given apn's traffic of today for the current IMSI.
        GprsTrafficBean gtBean = new GprsTrafficBean();
        String today = DateUtil.getDefDateFormat("yyyy-MM-dd", null).format(new Date());
        String userWhere = "date" + " = ? and " + "apn" + " = ? and " + 
                           "apn_type" + " = ? and " + "imsi" + " = ?";
        
        // Argument order follows the four placeholders: today's yyyy-MM-dd date, apn, apnType,
        // then the current IMSI.
        String[] userWhereArgs = {today, apn, apnType, NetAssistantApp.getCurrentImsi()};
        Cursor cursor = this.query(mGprsTrafficUri, mProjectionGprs, userWhere, userWhereArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                gtBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                gtBean.setRxBytes(cursor.getLong(cursor.getColumnIndex("rx_bytes")));
                gtBean.setTxBytes(cursor.getLong(cursor.getColumnIndex("tx_bytes")));
                gtBean.setImsi(cursor.getString(cursor.getColumnIndex("imsi")));
                gtBean.setApn(cursor.getString(cursor.getColumnIndex("apn")));
                gtBean.setApnType(cursor.getString(cursor.getColumnIndex("apn_type")));
                gtBean.setDate(cursor.getString(cursor.getColumnIndex("date")));
            }
            cursor.close();
        }
        return gtBean;
    }

    /**
     * Returns one bean per APN/APN type pair carrying that pair's summed rx and tx for this month;
     * id, IMSI and date are left unset.
     */
    public List<GprsTrafficBean> getApnListOfCurMonth() {
        
        // get the traffic of all apn's, the total value descent.
        List<GprsTrafficBean> listTraffic = new ArrayList<GprsTrafficBean>();
        String date = DateUtil.getDefDateFormat("yyyy-MM", null).format(new Date());
        String tx = "tx";
        String rx = "rx";
        String total = "total";
        // The total column is selected only so the sort order can refer to it by alias; it is not
        // copied into the beans.
        String[] projection = {"apn", "apn_type",
                               "sum(" + "rx_bytes" + ") as " + rx,
                               "sum(" + "tx_bytes" + ") as " + tx,
                               "sum(" + "rx_bytes" + " + " + "tx_bytes" 
                               + ") as " + total}; 
        String userWhere = "date" + " like ? and "
                + "imsi" + " = ?";
        String[] userWhereArgs = {date + "%", NetAssistantApp.getCurrentImsi()};
        // Grouping columns travel as the group URI query parameter, so the provider behind the URI
        // decides how grouping is applied to the sums.
        Uri uri = mGprsTrafficUri.buildUpon().appendQueryParameter("group",
                                                                   "apn" + " , "
                                                                   + "apn_type").build();
        // Sorting by the summed total puts the pair with the most combined traffic first, e.g. a
        // pair totalling 9000 bytes before one totalling 4000.
        String sortOrder = total + " desc ";
        Cursor cursor = this.query(uri, projection, userWhere, userWhereArgs, sortOrder);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    GprsTrafficBean gtBean = new GprsTrafficBean();
                    gtBean.setApn(cursor.getString(cursor.getColumnIndex("apn")));
                    gtBean.setApnType(cursor.getString(cursor.getColumnIndex("apn_type")));
                    gtBean.setRxBytes(cursor.getLong(cursor.getColumnIndex(rx)));
                    gtBean.setTxBytes(cursor.getLong(cursor.getColumnIndex(tx)));
                    // skip entries without apn or apn type
                    if (!TextUtils.isEmpty(gtBean.getApn()) && 
                        !TextUtils.isEmpty(gtBean.getApnType())) {
                        listTraffic.add(gtBean);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listTraffic;
    }
    
    public Uri insert(GprsTrafficBean gtBean) {
        ContentValues initialValues = getContentValues(gtBean);
        return insert(mGprsTrafficUri, initialValues);
    }

    /**
     * Rewrites every column of the row whose _id equals the bean's id, including IMSI and date,
     * and returns the resolver's updated-row count.
     */
    public int updateById(GprsTrafficBean gtBean) {
        ContentValues initialValues = getContentValues(gtBean);
        String userWhere = "_id" + " = ?";
        String[] userWhereArgs = {String.valueOf(gtBean.getId())};
        return update(mGprsTrafficUri, initialValues, userWhere, userWhereArgs);
    }

    /**
     * _id is not among the values, so updates keep the row's id.
     */
    private ContentValues getContentValues(GprsTrafficBean gtBean) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("rx_bytes", gtBean.getRxBytes());
        initialValues.put("tx_bytes", gtBean.getTxBytes());
        initialValues.put("imsi", gtBean.getImsi());
        initialValues.put("apn", gtBean.getApn());
        initialValues.put("apn_type", gtBean.getApnType());
        initialValues.put("date", gtBean.getDate());
        return initialValues;
    }
}
