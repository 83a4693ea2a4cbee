/*
 * Holds received and transmitted byte counts for one uid and package name on a yyyy-MM-dd date,
 * stamped with the IMSI current at construction. Setters allow any field, including the IMSI, to
 * be changed afterwards.
 */
package com.huawei.netassistant.bean;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.util.DateUtil;

import java.util.Date;

public class UidTrafficBean {
    private int mId;
    private int mUid;
    private long mRxBytes;
    private long mTxBytes;
    private String mPackageName;
    private String mImsi;
    private String mDate;

    /**
     * Default Constructor
     * mUid = 0; mRxBytes = 0; mTxBytes = 0; mPackageName = "";
     * mDate = formatted current system date
     */
    public UidTrafficBean() {
        // Delegates with id, uid and counts at zero and an empty package name, so a default object
        // cannot be told apart from a record for uid 0 by uid alone.
        this(0,0,0,0,"",DateUtil.getDefDateFormat("yyyy-MM-dd", null).format
                (new Date()));
    }

    public UidTrafficBean(int id, int uid, long rxBytes, long txBytes,
                          String packageName, String date){
        mId = id;
        mUid = uid;
        mRxBytes = rxBytes;
        mTxBytes = txBytes;
        mPackageName = packageName;
        // Assigned before the date but independent of it; the IMSI comes from the app rather than
        // from a parameter.
        mImsi = NetAssistantApp.getCurrentImsi();
        mDate = date;
    }


    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getUid() {
        return mUid;
    }

    public void setUid(int uid) {
        this.mUid = uid;
    }

    public long getRxBytes() {
        return mRxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.mRxBytes = rxBytes;
    }

    public long getTxBytes() {
        return mTxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.mTxBytes = txBytes;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getImsi() {
        return mImsi;
    }

    public void setImsi(String imsi) {
        this.mImsi = imsi;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }
}
