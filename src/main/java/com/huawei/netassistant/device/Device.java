/*
 * Keeps running totals of received and transmitted bytes for one kind of network link, and each
 * subclass registers that link's interface-name prefixes with addDevice. Callers test a line with
 * isContainIface and, on a match, pass the line's split fields to setNetDevTraffic.
 */
package com.huawei.netassistant.device;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class Device {

    private DeviceType mDeviceType;
    private List<String> mDeviceNameList;
    private long mRxBytes;
    private long mTxBytes;

    public Device(DeviceType deviceType) {
        mDeviceNameList = new ArrayList<String>();
        mRxBytes = 0L;
        mTxBytes = 0L;
        mDeviceType = deviceType;
    }

    protected void addDevice(String device) {
        mDeviceNameList.add(device);
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Only non-blank fields are counted, so the empty strings left by splitting on repeated spaces
     * do not shift positions. The first non-blank field is added to the received total and the
     * ninth (index 8) to the transmitted total. Totals are added to rather than replaced, so lines
     * for several matching interfaces sum up.
     */
    public void setNetDevTraffic(String[] traffic) {
        int index = -1; // The index in the valid string.
        for (int i = 0, length = traffic.length; i < length; i++) {
            if (traffic[i].trim().length() > 0) {
                index++;
                if (0 == index) {
                    mRxBytes += Long.parseLong(traffic[i]);
                } else if (8 == index) {
                    mTxBytes += Long.parseLong(traffic[i]);
                }
            }
        }
    }

    public long getRxBytes() {
        return mRxBytes;
    }

    public void setRxBytes(long rxBytes) {
        mRxBytes = (rxBytes < 0) ? 0 : rxBytes;
    }

    public long getTxBytes() {
        return mTxBytes;
    }

    public void setTxBytes(long txBytes) {
        mTxBytes = (txBytes < 0) ? 0 : txBytes;
    }

    /**
     * True when the trimmed line starts with any registered name; null or empty input gives false.
     */
    public boolean isContainIface(String devLine) {
        boolean ret = false;
        if (!TextUtils.isEmpty(devLine)) {
            String device;
            for (int i = 0; i < mDeviceNameList.size(); i++) {
                device = mDeviceNameList.get(i);
                if (devLine.trim().startsWith(device)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public enum DeviceType {
        GPRS, WIFI, WIFIAP
    }

}
