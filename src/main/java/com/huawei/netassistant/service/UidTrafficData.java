/*
 * Holds the per-uid byte counts of one package or shared uid as received/transmitted pairs for the
 * last sample, the current sample and their increment. UidTrafficManager fills the current pair
 * from TrafficStats, sets the increment to current minus last (floored at zero), then copies
 * current into last for the next sample.
 */
package com.huawei.netassistant.service;

/**
 *
 * Basic definition of the application data traffic statistics
 * 
 */
public class UidTrafficData {
    private long[] mLastData = new long[2];
    private long[] mCurrData = new long[2];
    private long[] mIncrData = new long[2];
    private int mUid;
    /**
     * Either one package name or the literal shareuid when several qualifying packages share the
     * uid; UidTrafficDao lookups pair the uid with this value.
     */
    private String mPackageName;

    public UidTrafficData(int uid, String packageName) {
        mUid = uid;
        mPackageName = packageName;
        for (int i = 0; i < 2; i++) {
            mLastData[i] = 0;
            mCurrData[i] = 0;
            mIncrData[i] = 0;
        }
    }

    public int getUid() {
        return mUid;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getLastRxData() {
        return mLastData[0];
    }

    public long getLastTxData() {
        return mLastData[1];
    }

    public void setLastRxData(long md) {
        mLastData[0] = md;
    }

    public void setLastTxData(long md) {
        mLastData[1] = md;
    }

    public long getCurrRxData() {
        return mCurrData[0];
    }

    public long getCurrTxData() {
        return mCurrData[1];
    }

    public void setCurrRxData(long md) {
        mCurrData[0] = md;
    }

    public void setCurrTxData(long md) {
        mCurrData[1] = md;
    }

    public long getIncrRxData() {
        return mIncrData[0];
    }

    public long getIncrTxData() {
        return mIncrData[1];
    }

    public void setIncrRxData(long md) {
        mIncrData[0] = md;
    }

    public void setIncrTxData(long md) {
        mIncrData[1] = md;
    }

    @Override
    public String toString() {
        // Prints the current and increment counts only; the last counts are left out.
        return "uid = " + mUid + ", mPackageName =" + mPackageName + ", Rx = " + getCurrRxData()
                + ", Tx = " + getCurrTxData() + ", IncRx = " + getIncrRxData()
                + ", IncTx = " + getIncrTxData();
    }
}
