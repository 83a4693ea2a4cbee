/*
 * Stand-in for the device's ConnectivityManager.getMobileDataEnabled(), which throws in the host
 * (no TelephonyManager for the default subscription). It answers from the secure setting
 * "mobile_data", enabled when unset, as the platform of the code's era did. Everything else is
 * Robolectric's own ShadowConnectivityManager.
 */
package com.huawei.netassistant.host;

import android.net.ConnectivityManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowMobileDataConnectivityManager extends ShadowConnectivityManager {

    /**
     * Reads the "mobile_data" secure setting; an unset value counts as enabled.
     */
    @Implementation
    protected boolean getMobileDataEnabled() {
        return Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "mobile_data", 1) > 0;
    }
}
