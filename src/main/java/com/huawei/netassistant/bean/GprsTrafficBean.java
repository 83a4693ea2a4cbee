/*
 * Holds received and transmitted byte counts for an APN and APN type on one yyyy-MM-dd date,
 * together with the IMSI current at construction. It keys the counts by APN strings where the
 * daily bean uses a network type code.
 */
package com.huawei.netassistant.bean;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.util.DateUtil;

import java.util.Date;

public class GprsTrafficBean {
    private int mId;
    private long mRxBytes;
    private long mTxBytes;
    private String mApn;
    private String mApnType;
    // mDate format is yyyy-MM-dd
    private String mDate;
    private String mImsi;

    /**
     * Default constructor.
     * <p>
     * mRxBytes & mTxBytes are 0, mApn & mApnType are empty Strings,
     * mDate is "yyyy-MM-dd" formatted String of current device's date.
     */
    public GprsTrafficBean() {
        // Delegates with zero id and counts, empty APN strings and today's date from DateUtil's
        // formatter with a null second argument.
        this(0,0,0,"","",DateUtil.getDefDateFormat("yyyy-MM-dd",null).format(new
                Date()));
    }

    public GprsTrafficBean(int id,long rxBytes,long txBytes,String apn,String apnType,String date){
        mId = id;
        mRxBytes = rxBytes;
        mTxBytes = txBytes;
        // APN values are stored as given, so a null here stays null rather than becoming the empty
        // default.
        mApn = apn;
        mApnType = apnType;
        mDate = date;
        // Captured at construction rather than passed in; setImsi can replace it later.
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

    public String getApn() {
        return mApn;
    }

    public void setApn(String apn) {
        this.mApn = apn;
    }

    public String getApnType() {
        return mApnType;
    }

    public void setApnType(String apnType) {
        this.mApnType = apnType;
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
