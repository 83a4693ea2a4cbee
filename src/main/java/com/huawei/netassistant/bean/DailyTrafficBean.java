/*
 * Holds received and transmitted byte counts for one network type, tagged with a date string and
 * the IMSI current when the object is built. Every field can be overwritten through setters after
 * construction.
 */
package com.huawei.netassistant.bean;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.util.DateUtil;

import java.util.Date;

public class DailyTrafficBean{
    private int mId;
    private long mRxBytes;
    private long mTxBytes;
    private int mNetworkType;
    private String mDate;
    private String mImsi;

    /**
     * Default Constructor
     * mRxBytes = 0; mTxBytes = 0; mNetworkType = 0; mDate = formatted current date;
     */
    public DailyTrafficBean() {
        // Delegates with id, both counts and network type at zero; the yyyy-MM-dd date is taken
        // from the clock at this moment, so an object built just before midnight keeps the earlier
        // day.
        this(0,0,0,0,DateUtil.getDefDateFormat("yyyy-MM-dd",null).format(new
                Date()));
    }

    public DailyTrafficBean(int id, long rxBytes, long txBytes, int networkType,
                            String date){
        mId = id;
        mRxBytes = rxBytes;
        mTxBytes = txBytes;
        mNetworkType = networkType;
        mDate = date;
        // Read from the app, not passed in; use setImsi to tag the record with another subscriber.
        mImsi = NetAssistantApp.getCurrentImsi();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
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

    public int getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(int networkType) {
        this.mNetworkType = networkType;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getImsi() {
        return mImsi;
    }

    public void setImsi(String imsi) {
        this.mImsi = imsi;
    }
}
