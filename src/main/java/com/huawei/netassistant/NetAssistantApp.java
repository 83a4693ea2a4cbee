/*
 * Holds process-wide state: at start it loads the stored IMSI, listens for data activity and
 * registers a receiver for SIM, service-state and data-connection broadcasts, plus hotspot and
 * tethering ones when IS_FROYO. The receiver updates static fields that others read through static
 * getters: whether SMS can be sent, whether a SIM is present, the active and last APN, hotspot
 * state and tether list. A SIM whose IMSI differs from the stored one resets stored limits and
 * remind times; once setup has been completed, it also schedules a restart broadcast and kills the
 * process. Data activity while watching is enabled opens the warm tips screen once.
 */
package com.huawei.netassistant;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.netassistant.bean.ApnInfo;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.notification.NetAssistantNotification;
import com.huawei.netassistant.service.NetAssistantService;
import com.huawei.netassistant.util.MobileDataApiUtil;

import java.util.ArrayList;
import java.util.Set;

public class NetAssistantApp extends Application {
    /**
     * Changed only by SERVICE_STATE broadcasts: true while in service, false for any other state.
     */
    private static boolean sIsCanSendSms;
    /**
     * One-shot flag: set through setWatchDataConnect and cleared by the first data activity
     * callback after that.
     */
    private static boolean sWatchDataConnect;
    /**
     * Set true on the first SIM broadcast with a readable IMSI; nothing here resets it to false.
     */
    private static boolean sIsSimCardExist;

    /**
     * Holds the stored IMSI or the last one seen. setCurrentImsi ignores empty values, so it stays
     * null until one is known, and getCurrentImsi reports that as "".
     */
    private static String sCurrentImsi = null;

    // Listens for SIM card, service state, data connection and tethering changes
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                String iccState = intent.getStringExtra("ss");
                Log.v("NetAssistantApp", "NetAssistantApp/SIM_STATE_CHANGED IccState = " + iccState);

                // Judge sim card state
                TelephonyManager tmanager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                // Whether a SIM is usable is judged by a non-empty subscriber id; the "ss" extra
                // is only logged.
                String curImsi = tmanager.getSubscriberId();

                if (!TextUtils.isEmpty(curImsi)) {
                    sIsSimCardExist = true;

                    // Compared with the in-memory IMSI, so handleSimCardChange runs for the first
                    // readable IMSI after a start with nothing stored, and again whenever a
                    // different card appears.
                    if (!curImsi.equals(getCurrentImsi())) {
                        handleSimCardChange(curImsi);
                    }
                }

            } else if (action.equals("android.intent.action.SERVICE_STATE")) {
                ServiceState ss = ServiceState.newFromBundle(intent.getExtras());
                int state = ss.getState();

                Log.v("NetAssistantApp", "NetAssistantApp/Service state = " + state);

                // Every state other than in-service disables sending.
                if (state == ServiceState.STATE_IN_SERVICE) {
                    sIsCanSendSms = true;
                } else {
                    sIsCanSendSms = false;
                }

            } else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
                String networkState = intent.getStringExtra("state");
                Bundle extras = intent.getExtras();
                Set<String> keys = extras.keySet();
                // Both extras together mark multi-PDP support; this code only ever sets the flag
                // to true.
                if (keys.contains("ipVersion") && keys.contains("ipaddress")) {
                    MobileDataApiUtil.setSupportMPDP(true);
                }
                Log.v("NetAssistantApp", "NetworkState = " + networkState);
                // Only a CONNECTED broadcast carrying both apn and apnType updates the active APN;
                // other states leave it unchanged.
                if (!TextUtils.isEmpty(networkState) && networkState.equals("CONNECTED")) {
                    // Remember the active apn
                    String apn = intent.getStringExtra("apn");
                    String apnType = intent.getStringExtra("apnType");
                    Log.d("NetAssistantApp", "apnType = " + apnType);
                    if (!TextUtils.isEmpty(apn) && !TextUtils.isEmpty(apnType)) {
                        setActiveApn(new ApnInfo(apn, apnType));
                    }
                }
            } else if (MobileDataApiUtil.IS_FROYO
                    && action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // The raw state value is stored as is, with 14 used when the extra is absent;
                // isWifiApEnabled compares it against two codes.
                sWifiApSate = intent.getIntExtra("wifi_state", 14);
                Log.v("NetAssistantApp", "NetAssistantApp/WIFI_AP_STATE_CHANGED_ACTION " +
                        "sWifiApSate = " + sWifiApSate);
            } else if (MobileDataApiUtil.IS_FROYO
                    && action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
                // Replaced whole on each broadcast, and becomes null when the extra is missing.
                sActiveTetherList = intent.getStringArrayListExtra("tetherArray");
            }
        }
    };

    SettingsDao mSettingsDao;

    // Data connect listener
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // Called on every data activity change; the watch flag is cleared right after launching,
        // so a burst of callbacks opens warm tips only once.
        public void onDataActivity(int direction) {
            if (sWatchDataConnect) {
                startWarmTipsIface("dataconnected");
                setWatchDataConnect(false);
            }
        }
    };

    /**
     * Initial value used until the first hotspot broadcast; isWifiApEnabled returns false for it.
     */
    private static int sWifiApSate = 1;
    private static ArrayList<String> sActiveTetherList = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("NetAssistantApp", "NetAssistantApp onCreate");

        // Must be created before initPreImsiNumber, which reads from it.
        mSettingsDao = new SettingsDao(this);

        /* Get the IMSI of the preCard for judging the state("card changes or not?") */
        initPreImsiNumber();

        // Register data connect listener
        ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE)).listen(
                mPhoneStateListener,
                PhoneStateListener.LISTEN_DATA_ACTIVITY);

        // Register intent watcher
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        intentFilter.addAction("android.intent.action.SERVICE_STATE");
        // Hotspot and tether actions are registered only when IS_FROYO, matching the same guard in
        // the receiver.
        if (MobileDataApiUtil.IS_FROYO) {
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        }
        intentFilter.addAction("android.intent.action.ANY_DATA_STATE");
        registerReceiver(mIntentReceiver, intentFilter);
    }

    private void initPreImsiNumber() {
        /* Read the previous card's IMSI from the settings */
        String imsiPre = mSettingsDao.getString("stroed_imsi", "");
        Log.v("NetAssistantApp", "NetAssistantApp/initImsiNumber preImsi = " + imsiPre);
        /* Update the preImsi in the application*/
        setCurrentImsi(imsiPre);
    }

    public static boolean isSimCardExist() {
        return sIsSimCardExist;
    }

    public static boolean isCanSendSms() {
        return sIsCanSendSms;
    }

    private void setCurrentImsi(String imsi) {
        if (!TextUtils.isEmpty(imsi)) {
            sCurrentImsi = imsi;
            Log.v("NetAssistantApp", "NetAssistantApp/setCurrentImsi Current IMSI = " + imsi);
        }
    }

    public static String getCurrentImsi() {
        return TextUtils.isEmpty(sCurrentImsi) ? "" : sCurrentImsi;
    }

    private static ApnInfo sActiveApn = null;
    private static ApnInfo sLastActiveApn = null;
    /**
     * Keeps one step of history. For example, connecting on A and then on B leaves B active and A
     * last; the first call leaves last unchanged because there was no active APN before it.
     */
    private static void setActiveApn(ApnInfo apn) {
        if (sActiveApn != null) {
            sLastActiveApn = sActiveApn;
        }
        sActiveApn = apn;
    }

    /**
     * Never returns null: it gives the active APN, falling back to the last one, or an empty
     * ApnInfo when none has been seen.
     */
    public static ApnInfo getActiveApn() {
        ApnInfo ret = new ApnInfo();
        if (sActiveApn != null) {
            ret = sActiveApn;
        } else if (sLastActiveApn != null) {
            ret = sLastActiveApn;
        }
        return ret;
    }

    public static void setWatchDataConnect(boolean enable) {
        sWatchDataConnect = enable;
    }

    /**
     * The in-memory IMSI is updated first, then compared with the persisted one; when they are
     * equal, such as the same card at a start with it already stored, nothing more happens.
     */
    private void handleSimCardChange(String curImsi) {
        setCurrentImsi(curImsi);
        String imsiPre=mSettingsDao.getString("stroed_imsi", "");

        if (!curImsi.equals(imsiPre)) {
            Log.v("NetAssistantApp", "NetAssistantApp/SIM_STATE_CHANGED imsiPre = " + imsiPre
                    + " imsiCur = " + curImsi);
             /* Store the new IMSI number in the settings */
            mSettingsDao.putString("stroed_imsi", curImsi);
            // Add to store current numeric.
            String curNumeric = SystemProperties.get("gsm.sim.operator.numeric", "");
            if (!TextUtils.isEmpty(curNumeric)) {
                mSettingsDao.putString("stored_numeric", curNumeric);
            }
            // Reset all the warning tips.
            mSettingsDao.putInt("monthly_traffic", 0);
            mSettingsDao.putInt("monthly_limit", 0);
            mSettingsDao.putInt("daily_limit", 0);
            mSettingsDao.putString("daily_abnormal_remind_time", "");
            mSettingsDao.putString("monthly_abnormal_remind_time", "");
            mSettingsDao.putString("over_limitation_remind_time", "");
            mSettingsDao.putString("roam_remind_time", "");
            mSettingsDao.putString("data_service_open_remind_time", "");

            // While the setup wizard is still pending only the settings are reset; after setup,
            // warm tips and the wizard are both re-armed and the app restarts.
            if (!mSettingsDao.getBoolean("enable_setupwizard", true)) {
                /* If it's not the first time used,then restart the application */
                mSettingsDao.putBoolean("enable_warmtips", true);
                mSettingsDao.putBoolean("enable_setupwizard", true);
                Intent netIntent = new Intent();
                netIntent.setClass(getApplicationContext(), NetAssistantService.class);
                // The service is stopped and its notification cancelled before the process is
                // killed, so neither outlives it.
                stopService(netIntent);

                NetAssistantNotification notification = new NetAssistantNotification(
                        getApplicationContext());
                notification.cancel();

                SystemProperties.set("hw.service.netassistant", "2");

                Intent newIntent = new Intent("com.android.huawei.ACTION_RESTART_FOR_SIMCARD_CHANGE");
                // The alarm sends the restart broadcast one second later, waking the device if
                // needed, after killProcess has already ended this process.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, newIntent, 0);
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                        pendingIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    private void startWarmTipsIface(String prompt) {
        Intent warmTipsIntent = new Intent(this, WarmTipsActivity.class);
        if (prompt != null) {
            warmTipsIntent.putExtra("prompttype", prompt);
        }
        // NEW_TASK is required because this starts an activity from an Application context rather
        // than from an Activity.
        warmTipsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(warmTipsIntent);
    }

    /**
     * True only when IS_FROYO holds and the last broadcast state equals 10 or 13; any other value,
     * including the initial 1, gives false.
     */
    public static boolean isWifiApEnabled() {
        boolean enabled = false;
        if (MobileDataApiUtil.IS_FROYO
            && (10 == sWifiApSate
               || 13 == sWifiApSate)) {
            enabled = true;
        }
        return enabled;
    }

    /**
     * @return the list of active tethered interfaces, or null if none was reported
     */
    public static ArrayList<String> getActiveTetherList() {
        // Returns the stored field itself, so callers see whatever the last tether broadcast
        // supplied.
        return sActiveTetherList;
    }
}
