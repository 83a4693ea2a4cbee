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
        this.mLastData = new long[2];
        this.mCurrData = new long[2];
        this.mIncrData = new long[2];
        for (int i = 0; i < 2; i++) {
            this.mLastData[i] = 0;
            this.mCurrData[i] = 0;
            this.mIncrData[i] = 0;
        }
        this.mMonthSpend = 0;
        this.mTodaySpend = 0;
        this.mLastTrafficInit = false;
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

    public long getMonthSpend() {
        return this.mMonthSpend;
    }

    public void setMonthSpend(long monthSpend) {
        this.mMonthSpend = monthSpend;
    }

    public long getTodaySpend() {
        return this.mTodaySpend;
    }

    public void setTodaySpend(long todaySpend) {
        this.mTodaySpend = todaySpend;
    }

    public boolean getLastTrafficInit() {
        return this.mLastTrafficInit;
    }

    public void setLastTrafficInit(boolean init) {
        this.mLastTrafficInit = init;
    }
}
