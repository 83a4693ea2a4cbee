/*
 * Detects which platform APIs and settings are available and wraps the secure settings that hold
 * the mobile data and data roaming switches. Static feature flags are computed once, when the
 * class is loaded, from the SDK level and by reflection on framework classes, and other classes
 * read them to choose between tablet and phone behaviour. Reads fall back to fixed defaults when a
 * setting is missing, and the reads and the settings URI depend on the IS_FROYO flag.
 */
package com.huawei.netassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.telephony.DataConnectionTracker;
import com.huawei.netassistant.MainTab;
import com.huawei.netassistant.MainTabForTable;

public class MobileDataApiUtil {
    private Context mContext;

    /**
     * This field must be declared before IS_TABLET and IS_NEED_APK_TRAFFIC, because static fields
     * are set in declaration order and both use it during class initialization.
     */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Reflection is used so that a build lacking ConnectivityManager.getMobileDataEnabled reports
     * false instead of failing at call time.
     */
    public static final boolean IS_FROYO = checkFroyoDataApi();

    public static final boolean IS_TABLET = SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB;

    public static final boolean IS_NEED_APK_TRAFFIC = checkApkTrafficApi();

    private static boolean sIsSupportMPDP = false;

    public MobileDataApiUtil(Context context) {
        mContext = context;
    }

    public static boolean checkFroyoDataApi() {
        boolean ret = true;
        try {
            ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
        } catch (NoSuchMethodException e) {
            ret = false;
            Log.e("MobileDataApiUtil", "No such method:ConnectivityManager.getMobileDataEnabled()");
        }
        return ret;
    }

    public boolean getDataRoamingEnabled() {
        boolean result = false;
        try {
            // Any positive stored value counts as enabled, and a missing setting leaves the result
            // at false.
            result = (Settings.Secure.getInt(mContext.getContentResolver(), "data_roaming") > 0);
        } catch (Settings.SettingNotFoundException ex) {
            // setting missing, roaming treated as disabled
        }
        return result;
    }

    public static boolean checkEclairDataApi() {
        boolean ret = true;
        try {
            DataConnectionTracker.class.getDeclaredMethod("getDataOnServiceEnabled");
        } catch (NoSuchMethodException e) {
            ret = false;
            Log.e("MobileDataApiUtil",
                    "No such method:DataConnectionTracker.getDataOnServiceEnabled()");
        }
        return ret;
    }

    /**
     * The result defaults to true, both when IS_FROYO is false and when reading the setting
     * throws.
     */
    public static boolean getMobileDataEnabled(Context context) {
        boolean result = true;
        try {
            if (IS_FROYO) {
                result = (Settings.Secure.getInt(context.getContentResolver(),
                        "mobile_data") > 0);
            }
        } catch (Exception ex) {
            Log.e("MobileDataApiUtil", "getMobileDataEnabled/No such column in settings");
        }
        return result;
    }

    /**
     * Switches mobile data by writing the "mobile_data" secure setting that
     * getMobileDataEnabled and getMobileDataUri read.
     */
    public static void setMobileDataEnabled(Context context, boolean enabled) {
        Settings.Secure.putInt(context.getContentResolver(), "mobile_data", enabled ? 1 : 0);
    }

    /**
     * The result is null when IS_FROYO is false or the lookup throws, so callers must check for
     * null before using it.
     */
    public static Uri getMobileDataUri(Context context) {
        Uri uri = null;
        try {
            if (IS_FROYO) {
                uri = Settings.Secure.getUriFor("mobile_data");
            }
        } catch (Exception ex) {
            Log.e("MobileDataApiUtil", "getMobileDataEnabled/No such column in settings");
        }
        return uri;
    }

    /**
     * True only for API levels from 9 through 13 inclusive.
     */
    public static boolean checkApkTrafficApi() {
        return SDK_VERSION >= Build.VERSION_CODES.GINGERBREAD
                && SDK_VERSION <= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static Class getMainClass() {
        return IS_TABLET ? MainTabForTable.class : MainTab.class;
    }

    /**
     * This process-wide flag starts as false and changes only through setSupportMPDP.
     */
    public static boolean getSupportMPDP() {
        return sIsSupportMPDP;
    }

    public static void setSupportMPDP(boolean isSupport) {
        sIsSupportMPDP = isSupport;
    }

}
