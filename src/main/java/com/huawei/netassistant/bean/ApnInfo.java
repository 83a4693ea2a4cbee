/*
 * Holds an APN name and type, fixed at construction and read back through getters and toString.
 */
package com.huawei.netassistant.bean;

public class ApnInfo {
    /**
     * Empty rather than null when the no-argument constructor is used.
     */
    private String mApn = "";
    private String mApnType = "";

    public ApnInfo() {
    }

    public ApnInfo(String apn, String apnType) {
        this.mApn = apn;
        this.mApnType = apnType;
    }

    public String getApn() {
        return mApn;
    }

    public String getApnType() {
        return mApnType;
    }

    @Override
    public String toString() {
        return "Apn = " + mApn + ", ApnType = " + mApnType;
    }
}
