/*
 * Holds an adjusted total as a float and an adjusted balance as a long for one month, stamped with
 * the IMSI current when the object is built.
 */
package com.huawei.netassistant.bean;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.util.DateUtil;

import java.util.Date;

public class TrafficAdjustBean {
    private int mId;
    private float mAdjustTotal;
    private long mAdjustBalance;
    private String mDate;
    private String mImsi;

    /**
     * Default Constructor
     */
    public TrafficAdjustBean() {
        // The date is formatted as yyyy-MM only, so every object made during the same month by
        // this constructor gets the same date string.
        this(0,0,0,DateUtil.getDefDateFormat("yyyy-MM", null).format(new
                Date()));
    }

    public TrafficAdjustBean(int id, float adjustTotal, long adjustBalance,
                             String date) {
        mId = id;
        // No conversion between total and balance happens here; each is stored as passed.
        mAdjustTotal = adjustTotal;
        mAdjustBalance = adjustBalance;
        mDate = date;
        // Read at construction; setImsi overwrites it for another subscriber.
        mImsi = NetAssistantApp.getCurrentImsi();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public float getAdjustTotal() {
        return mAdjustTotal;
    }

    public void setAdjustTotal(float adjustTotal) {
        this.mAdjustTotal = adjustTotal;
    }

    public long getAdjustBalance() {
        return mAdjustBalance;
    }

    public void setAdjustBalance(long adjustBalance) {
        this.mAdjustBalance = adjustBalance;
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
