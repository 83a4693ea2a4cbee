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
    private String mPackageName;

    public UidTrafficData(int uid, String packageName) {
        this.mUid = uid;
        this.mPackageName = packageName;
        for (int i = 0; i < 2; i++) {
            this.mLastData[i] = 0;
            this.mCurrData[i] = 0;
            this.mIncrData[i] = 0;
        }
    }

    public int getUid() {
        return this.mUid;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public long getLastRxData() {
        return this.mLastData[0];
    }

    public long getLastTxData() {
        return this.mLastData[1];
    }

    public void setLastRxData(long md) {
        this.mLastData[0] = md;
    }

    public void setLastTxData(long md) {
        this.mLastData[1] = md;
    }

    public long getCurrRxData() {
        return this.mCurrData[0];
    }

    public long getCurrTxData() {
        return this.mCurrData[1];
    }

    public void setCurrRxData(long md) {
        this.mCurrData[0] = md;
    }

    public void setCurrTxData(long md) {
        this.mCurrData[1] = md;
    }

    public long getIncrRxData() {
        return this.mIncrData[0];
    }

    public long getIncrTxData() {
        return this.mIncrData[1];
    }

    public void setIncrRxData(long md) {
        this.mIncrData[0] = md;
    }

    public void setIncrTxData(long md) {
        this.mIncrData[1] = md;
    }

    @Override
    public String toString() {
        return "uid = " + this.mUid + ", mPackageName =" + this.mPackageName + ", Rx = " + getCurrRxData() + ", Tx = " + getCurrTxData() + ", IncRx = " + getIncrRxData() + ", IncTx = " + getIncrTxData();
    }
}
