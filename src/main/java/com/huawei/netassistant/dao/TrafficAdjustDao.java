package com.huawei.netassistant.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.bean.TrafficAdjustBean;
import com.huawei.netassistant.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One traffic adjustment row per month and SIM. Rows are keyed by date, as a "yyyy-MM" string, and
 * by the current IMSI.
 */
public class TrafficAdjustDao extends AbstractTrafficDao {

    private Uri mTrafficAdjustUri = NetTrafficStore.TrafficAdjust
            .getContentUri();

    private String[] mProjectionAdjust = new String[] {
            "_id",
            "adjusttotal",
            "adjustbalance",
            "date",
            "imsi"
    };

    public TrafficAdjustDao(Context context) {
        super(context);
    }

    /**
     * Get the information of tarffic adjust for this month
     * 
     * @return the tarffic adjust information of this month
     */
    public TrafficAdjustBean getTrafficAdjust() {
        // The month key must use the same "yyyy-MM" pattern as the stored date column, or the
        // exact-match query finds nothing.
        SimpleDateFormat dateFormat = DateUtil.getDefDateFormat(
                "yyyy-MM", null);
        String curMonth = dateFormat.format(new Date());

        return getTrafficAdjust(curMonth);
    }

    /**
     * Get the information of tarffic adjust by month.
     * 
     * @param month the month to be queried.
     * @return the tarffic adjust information of this month
     */
    public TrafficAdjustBean getTrafficAdjust(String month) {
        // If no row matches, a freshly built bean is returned, not null. insertOrUpdateTotal
        // treats its id of 0 as "no row yet".
        TrafficAdjustBean taBean = new TrafficAdjustBean();
        String userWhere = "date = ? and imsi = ? ";
        String[] userWhereArgs = new String[] {
                month, NetAssistantApp.getCurrentImsi()
        };

        Cursor cursor = query(mTrafficAdjustUri, mProjectionAdjust, userWhere,
                userWhereArgs, null);
        if (null != cursor && 0 < cursor.getCount()) {
            // Only the first matching row is read. The imsi column is projected but not copied
            // into the bean.
            cursor.moveToFirst();
            taBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            taBean.setAdjustTotal(cursor.getFloat(cursor
                    .getColumnIndex("adjusttotal")));
            taBean.setAdjustBalance(cursor
                    .getLong(cursor
                            .getColumnIndex("adjustbalance")));
            taBean.setDate(cursor.getString(cursor
                    .getColumnIndex("date")));
        }

        if (cursor != null) {
            cursor.close();
        }
        return taBean;
    }

    /**
     * Update or insert the traffic adjust of this month into database.
     * 
     * @param adjustTotal the value of adjust total.
     * @param adjustBalance the value of adjust balance.
     */
    public void insertOrUpdateTotal(String adjustTotal, long adjustBalance) {
        // Float.valueOf throws NumberFormatException on non-numeric text and NullPointerException
        // on null.
        insertOrUpdateTotal(Float.valueOf(adjustTotal).floatValue(), adjustBalance);
    }

    /**
     * Update or insert the traffic adjust of this month into database.
     * 
     * @param adjustTotal the value of adjust total.
     * @param adjustBalance the value of adjust balance.
     */
    public void insertOrUpdateTotal(float adjustTotal, long adjustBalance) {
        // The row for this month and the current IMSI is read first, so a second call in the same
        // month updates it instead of adding another.
        TrafficAdjustBean taBean = getTrafficAdjust();
        taBean.setAdjustTotal(adjustTotal);
        taBean.setAdjustBalance(adjustBalance);
        // The IMSI is set here because getTrafficAdjust does not fill it from the cursor.
        taBean.setImsi(NetAssistantApp.getCurrentImsi());

        ContentValues initialValues = getContentValues(taBean);

        if (taBean.getId() == 0) {
            insert(mTrafficAdjustUri, initialValues);
        } else {
            // The update is by _id and rewrites all four columns, including date and imsi, from
            // the bean.
            String userWhere = "_id = ?";
            String[] userWhereArgs = new String[] {
                String.valueOf(taBean.getId())
            };
            update(mTrafficAdjustUri, initialValues, userWhere, userWhereArgs);
        }
    }

    private ContentValues getContentValues(TrafficAdjustBean taBean) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("adjusttotal",
                taBean.getAdjustTotal());
        initialValues.put("adjustbalance",
                taBean.getAdjustBalance());
        initialValues.put("date",
                taBean.getDate());
        initialValues.put("imsi",
                taBean.getImsi());
        return initialValues;
    }

}
