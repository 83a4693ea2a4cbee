/*
 * Holds whole-device byte counts as two-element arrays, with index 0 for received and index 1 for
 * transmitted data. One pair is kept for the last sample, one for the current sample and one for
 * their increment, alongside month and today spend totals and a flag for whether the last sample
 * was set. Everything starts at zero or false. Callers read and write each value through its own
 * getter and setter, and nothing here derives one field from another.
 */
package com.huawei.netassistant.service;

/**
 *
 * Basic definition of the application data traffic statistics
 *
 */
public class NetAssistantData {
    private long[] mLastData;
    private long[] mCurrData;
    private long[] mIncrData;
    private long mMonthSpend;
    private long mTodaySpend;
    private boolean mLastTrafficInit;

    public NetAssistantData() {
        mLastData = new long[2];
        mCurrData = new long[2];
        mIncrData = new long[2];
        // New long arrays are already zero in Java, so this loop only restates the starting state.
        for (int i = 0; i < 2; i++) {
            mLastData[i] = 0;
            mCurrData[i] = 0;
            mIncrData[i] = 0;
        }
        mMonthSpend = 0;
        mTodaySpend = 0;
        mLastTrafficInit = false;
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

    public long getMonthSpend() {
        return mMonthSpend;
    }

    public void setMonthSpend(long monthSpend) {
        mMonthSpend = monthSpend;
    }

    public long getTodaySpend() {
        return mTodaySpend;
    }

    public void setTodaySpend(long todaySpend) {
        mTodaySpend = todaySpend;
    }

    public boolean getLastTrafficInit() {
        return mLastTrafficInit;
    }

    public void setLastTrafficInit(boolean init) {
        mLastTrafficInit = init;
    }
}
