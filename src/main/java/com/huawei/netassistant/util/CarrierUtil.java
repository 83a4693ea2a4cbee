/*
 * Reads the mobile operator code of the SIM card through TelephonyManager, giving null when that
 * service is unavailable.
 */
package com.huawei.netassistant.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierUtil {
    public static String getCurrentCarrier(Context context) {
        TelephonyManager teleMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return teleMgr != null ? teleMgr.getSimOperator() : null;
    }

}
