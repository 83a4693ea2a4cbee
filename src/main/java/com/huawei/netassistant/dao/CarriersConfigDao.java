/*
 * Looks up one carrier's configuration by its MCC/MNC string through the carriers content URI and
 * copies the first matching row into a bean.
 */
package com.huawei.netassistant.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.netassistant.bean.CarriersConfigBean;

public class CarriersConfigDao extends AbstractTrafficDao {

    private Uri mCarriersConfigUri = NetTrafficStore.Carriers.getContentUri();
    
    /**
     * Column order here does not matter to the reads below, which find each column by name;
     * "mccmnc" is fetched but not copied into the bean.
     */
    private String mProjectionCarriers[] = {
            "_id", 
            "name", 
            "mccmnc",
            "hotline", 
            "msgtext", 
            "msgnumber", 
            "traffic"
    };
    
    public CarriersConfigDao(Context context) {
        super(context);
    }

    /**
     * With no match or a null cursor the bean comes back exactly as constructed, with no setter
     * called, so callers get a bean rather than null.
     */
    public CarriersConfigBean getCarriersConfig(String mccmnc) {

        // get carrier config info by MCC/MNC.
        CarriersConfigBean ccBean = new CarriersConfigBean();
        String userWhere = "mccmnc" + " = ?";
        String[] userWhereArgs = {mccmnc};
        Cursor cursor = this.query(mCarriersConfigUri,
                                   mProjectionCarriers,
                                   userWhere,
                                   userWhereArgs,
                                   null);

        if (cursor != null) {
            // Only the first row is read if several rows share the same MCC/MNC.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ccBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                ccBean.setName(cursor.getString(cursor.getColumnIndex("name")));
                ccBean.setHotLine(cursor.getString(cursor.getColumnIndex("hotline")));
                ccBean.setMsgText(cursor.getString(cursor.getColumnIndex("msgtext")));
                ccBean.setMsgNumber(cursor.getString(cursor.getColumnIndex("msgnumber")));
                ccBean.setTraffic(cursor.getInt(cursor.getColumnIndex("traffic")));
            }
            cursor.close();
        }
        return ccBean;
    }
}
