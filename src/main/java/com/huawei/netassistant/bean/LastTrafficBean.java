/*
 * Holds a byte count snapshot for a network type with two millisecond-precision timestamp strings,
 * one for the last update and one for the last reset. Unlike the other traffic beans it carries no
 * IMSI, so nothing ties it to a subscriber.
 */
package com.huawei.netassistant.bean;

import com.huawei.netassistant.util.DateUtil;

import java.util.Date;

public class LastTrafficBean {
    private int mId;
    private long mRxBytes;
    private long mTxBytes;
    private int mNetworkType;
    private String mLastUpdateDate;
    private String mLastResetDate;

    /**
     * Both dates default to the current system date
     */
    public LastTrafficBean() {
        // Each timestamp formats its own new Date, evaluated left to right, so the reset time can
        // be a millisecond or more later than the update time rather than identical.
        this(0, 0, 0, 0,
                DateUtil.getDefDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                        null).format(new Date()),
                DateUtil.getDefDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                        null).format(new Date()));
    }

    /**
     * Takes both timestamps as preformatted strings; nothing checks that they match the yyyy-MM-dd
     * HH:mm:ss.SSS pattern used by the default constructor.
     */
    public LastTrafficBean(int id, long rxBytes, long txBytes,
                           int networkType, String lastUpdateDate,
                           String lastResetDate) {
        mId = id;
        mRxBytes = rxBytes;
        mTxBytes = txBytes;
        mNetworkType = networkType;
        mLastUpdateDate = lastUpdateDate;
        mLastResetDate = lastResetDate;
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
        mNetworkType = networkType;
    }

    public String getLastUpdateDate() {
        return mLastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.mLastUpdateDate = lastUpdateDate;
    }

    public String getLastResetDate() {
        return mLastResetDate;
    }

    public void setLastResetDate(String lastResetDate) {
        this.mLastResetDate = lastResetDate;
    }
}
