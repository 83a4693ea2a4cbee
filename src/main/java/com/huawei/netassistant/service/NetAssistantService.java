/*
 * Keeps per-day mobile and Wi-Fi traffic totals current by sampling interface counters, storing
 * the growth since the previous sample, and raising usage alerts against configured limits.
 * Phone-state callbacks, Wi-Fi, screen and time broadcasts, content observers and a midnight alarm
 * all lead to dataTransComplete. It runs either once on a fresh thread or every 6000 ms from a
 * Timer. Each pass reads the counters through DataCollectUtil and computes increments against the
 * in-memory last values. It then writes daily, last-counter and per-APN rows, reloads the
 * adjustment and totals, and broadcasts the figures and checks limits. SettingsDao supplies the
 * limits and the last reminder days that stop alerts from repeating, and a system property records
 * whether the previous instance exited through onDestroy so onCreate can choose where the baseline
 * counters come from.
 */
package com.huawei.netassistant.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.bean.ApnInfo;
import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.bean.GprsTrafficBean;
import com.huawei.netassistant.bean.LastTrafficBean;
import com.huawei.netassistant.bean.TrafficAdjustBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.GprsTrafficDao;
import com.huawei.netassistant.dao.LastTrafficDao;
import com.huawei.netassistant.dao.NetTrafficStore;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.device.Device;
import com.huawei.netassistant.notification.NetAssistantNotification;
import com.huawei.netassistant.util.DataCollectUtil;
import com.huawei.netassistant.util.DateUtil;
import com.huawei.netassistant.util.MobileDataApiUtil;
import com.huawei.netassistant.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Traffic statistics service
 */
public class NetAssistantService extends Service {

    /**
     * Traffic settings changed message
     */
    private static final int MSG_TRAFFIC_SETTINGS_CHANGE = 1;

    /**
     * TAG
     */
    private static final String TAG = "NetAssistantService";

    /**
     * Timer for updating network traffic by polling
     */
    private Timer mRefreshTimer;

    /**
     * LastTrafficDao transport layer interface
     */
    private LastTrafficDao mLTDao;

    /**
     * DailyTrafficDao transport layer interface
     */
    private DailyTrafficDao mDTDao;

    /**
     * DAO for per-APN mobile traffic rows looked up by today, APN name and APN type; writeDataToDB
     * writes to it only for device type 0.
     */
    private GprsTrafficDao mGprsTrafficDao;

    /**
     * SettingsDao transport layer interface
     */
    private SettingsDao mSettingsDao;

    /**
     * UidTrafficManager transport layer interface
     */
    private UidTrafficManager mUidTrafficManager;

    /**
     * TrafficAdjustDao transport layer interface
     */
    private TrafficAdjustDao mTrafficAdjustDao;

    /**
     * Builds the status-bar usage notification and the alert notifications; it is cancelled in
     * onDestroy.
     */
    private NetAssistantNotification mNetAssistantNotification;
    /**
     * TelephonyManager
     */
    private TelephonyManager mTelephonyManager;

    /**
     * true:data connected; false:data disconnected
     */
    private boolean mDataConnected = false;

    /**
     * true:data transfer started; false:data transfer not started
     */
    private boolean mDataTransStarted = false;

    /**
     * true:wifi connected; false:wifi disconnected
     */
    private boolean mIsWifiConnected = false;

    /**
     * true:screen on; false:screen off
     */
    private boolean mIsScreenOn = true;

    /**
     * true: network roaming; false: not roaming
     */
    private boolean mIsRoam = false;

    /**
     * AlarmManager
     */
    private AlarmManager mAlarmManager;

    /**
     * PendingIntent
     */
    private PendingIntent mMidnightIntent;

    /**
     * mobile data switch state
     */
    private boolean mDataSwtichState;

    /**
     * ConnectivityManager
     */
    private ConnectivityManager mConMgr;

    /**
     * monthly total data traffic limitation
     */
    private long mMonthTotal;

    /**
     * adjusted balance
     */
    private long mAdjustBalance;

    /**
     * monthly limit setup
     */
    private long mMonthLimit;

    /**
     * monthly limit setup unit
     */
    private int mMonthUnit;

    /**
     * daily limit setup
     */
    private long mDayLimit;

    /**
     * daily limit setup unit
     */
    private int mDayUnit;

    /**
     * true:automatically cut off data service when exceeding setup; false:only notified user
     */
    private boolean mAutoDisableData;

    /**
     * true:show status bar notification; false:don't show
     */
    private boolean mStatusBarShow;

    /**
     * remind user when network roaming
     */
    private boolean mRoamRemind;

    /**
     * true once the service has been destroyed
     */
    private boolean mDestroyed = false;

    /**
     * In-memory counters for device type 0 (mobile): last, current and increment values plus
     * today's and this month's spend, read by every limit check.
     */
    private NetAssistantData mNetAssistantDataGprs;
    /**
     * Same counters for device type 1 (Wi-Fi); getDeviceDataByType maps every type other than 0
     * here.
     */
    private NetAssistantData mNetAssistantDataWifi;

    /**
     * setting db observer
     */
    private ContentObserver mSettingsDbObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(TAG, "ContentObserver onChange, update settings config");
            // Removing any pending message before sending folds a burst of settings changes into
            // one reload, which handleTrafficSettingsChange then performs.
            mHandler.removeMessages(MSG_TRAFFIC_SETTINGS_CHANGE);
            mHandler.sendEmptyMessage(MSG_TRAFFIC_SETTINGS_CHANGE);
        };
    };

    /**
     * traffic adjust db observer
     */
    private ContentObserver mTrafficAdjustDbObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(TAG, "ContentObserver onChange, update traffic adjust");
            // A changed adjustment alters mAdjustBalance, which the refresh rereads through
            // getTrafficAdjustInfo, so the month spend and the alerts are recomputed.
            startRefreshOneTime();

        };
    };

    /**
     * mobile data switch observer
     */
    private ContentObserver mDataSwitchObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The cached switch state is passed to every status-bar notification built in
            // sendRefreshInterfaceMsg.
            mDataSwtichState = MobileDataApiUtil.getMobileDataEnabled(getApplicationContext());
            Log.v(TAG, "ContentObserver onChange, update data switch state, state = " + mDataSwtichState);
            startRefreshOneTime();
            // if month traffic has been used up, show alert notification again when user open data service
            if(mDataSwtichState && mMonthTotal > 0 && 
                    (mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance) > mMonthTotal
                    && !hasRemindUserCurMonth("data_service_open_remind_time")) {
                Log.v(TAG, "exceed the month total limit" + "/MonthSpend = " + mNetAssistantDataGprs.getMonthSpend() + 
                        " mAdjustBalance = " + mAdjustBalance + " mMonthTotal = " + mMonthTotal);
                // Reached only when data was switched on, a month total is set and spend plus
                // adjustment exceeds it, at most once per calendar month for this key; e.g. total
                // 1000, spend 950 and adjustment 100 give 1050 used and -50 remaining. The refresh
                // started just above runs on its own thread, so getMonthSpend here may still hold
                // the previous pass's value.
                mNetAssistantNotification.sendAlertNotification(mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance,
                        mMonthTotal - mNetAssistantDataGprs.getMonthSpend() - mAdjustBalance, 4);
                setRemindTime("data_service_open_remind_time");
            }
        };
    };


    /**
     * Phone state listener
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state) {
            Log.v(TAG, "onDataConnectionStateChanged state = " + state);
            if (TelephonyManager.DATA_CONNECTED == state) {
                // Roaming is checked only on DATA_CONNECTED; every other state clears mIsRoam,
                // which gates the per-day roaming alert in sendRefreshInterfaceMsg.
                if (mTelephonyManager.isNetworkRoaming()) {
                    Log.v(TAG, "network roaming!");
                    mIsRoam = true;
                    // show notification when network roaming and user selected remind
                    if(mRoamRemind && !hasRemindUserCurMonth("roam_remind_time")) {
                        // This path checks "roam_remind_time" by month, while the traffic path
                        // checks the same key by day, so a reminder stored by either path also
                        // suppresses the other for its own period.
                        mNetAssistantNotification.sendAlertNotification(0, 0, 3);
                        setRemindTime("roam_remind_time");
                    }
                }

                if(!mDataConnected) {
                    mDataConnected = true;
                }
                // With the screen on, polling is left to the data-activity callbacks; with it off,
                // a new connection starts 6000 ms polling.
                if(!mIsScreenOn) {
                    startRefreshTimer(6000L);
                }
                Log.v(TAG, "data connected");
            } else {
                mIsRoam = false;

                // Only the change from connected to disconnected triggers a final refresh, so
                // repeated non-connected states spawn no threads.
                if(mDataConnected) {
                    mDataConnected = false;
                    Log.v(TAG, "data disconnected");
                    // update traffic
                    startRefreshOneTime();
                }
            }
        }

        @Override
        public void onDataActivity(int direction) {
            // Any activity value other than DATA_ACTIVITY_NONE starts polling; startRefreshTimer
            // ignores the call while a timer already runs, so repeated callbacks are cheap.
            if (TelephonyManager.DATA_ACTIVITY_NONE != direction) {
                if (!mDataTransStarted) {
                    mDataTransStarted = true;
                }

                startRefreshTimer(6000L);
            } else {
                // stop refreshing data
                stopRefreshTimer();

                // The timer is shared, so stopping it here also ends polling that screen-off or a
                // Wi-Fi connection started; the one-shot refresh then records the bytes of the
                // burst that just ended.
                if (mDataTransStarted) {
                    mDataTransStarted = false;
                    // update traffic
                    startRefreshOneTime();
                }
            }
        }
    };

    /**
     * Intent receiver
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The branches below match the actions added in registerIntentReceiver.
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // handle WIFI state changed message
                updateWifiState(intent);
            }

            else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.v(TAG, "receive ACTION_SCREEN_OFF");
                // Screen-off starts polling whatever the data or Wi-Fi state, so the timer runs
                // until data goes idle, Wi-Fi is lost under the conditions in onWifiDisconnected,
                // or the screen comes back on.
                mIsScreenOn = false;

                // Start refreshing data timer
                startRefreshTimer(6000L);
            }

            else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.v(TAG, "receive ACTION_SCREEN_ON");
                // On screen-on, an active transfer or a Wi-Fi connection keeps the running timer;
                // otherwise it is stopped after the one-shot refresh starts.
                mIsScreenOn = true;

                // update traffic
                startRefreshOneTime();

                // stop refreshing data if no data transfer ongoing and Wifi
                // not connected on screen-on
                if (!mDataTransStarted && !mIsWifiConnected) {
                    stopRefreshTimer();
                }
            }else if (action.equals(Intent.ACTION_SHUTDOWN)){
                // A last refresh lets the counters gathered before power-off reach the database.
                Log.v(TAG, "receive ACTION_SHUTDOWN");
                // update traffic
                startRefreshOneTime();
            }
            // update traffic 
            else if( action.equals( Intent.ACTION_DATE_CHANGED ) 
                    || action.equals( Intent.ACTION_TIMEZONE_CHANGED ) 
                    || action.equals(Intent.ACTION_TIME_CHANGED) ) {
                // Date, time and timezone changes shift both the current day row and the next
                // midnight, so the alarm is recomputed before the refresh.
                Log.v(TAG, "action = " + action);

                // reset midnight refresh alarm
                setMidnightRefreshAlarm();

                // update traffic
                startRefreshOneTime();
            }
            // reset midnight refresh alarm
            else if (action.equals("com.huawei.netassistant.MIDNIGHT_REFRESH")) {
                // The alarm fires once, so each firing schedules the next midnight before
                // refreshing into the new day's row.
                Log.v(TAG, "action = " + action);
                setMidnightRefreshAlarm();

                // update traffic instantly
                startRefreshOneTime();
            }
        }

    };

    /**
     * handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only MSG_TRAFFIC_SETTINGS_CHANGE is acted on; it runs on the thread whose looper
            // this handler was created with.
            switch (msg.what) {
            case MSG_TRAFFIC_SETTINGS_CHANGE:
                handleTrafficSettingsChange();

                break;

            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; clients get figures from the AUTO_REFRESH broadcast
        // instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate ");

        /* Create moduled transportation interface */
        synchronized (this) {
            // mLTDao is assigned under the service lock, the same monitor held by
            // getLastTrafficFromDb and dataTransComplete, which read it from other threads.
            mLTDao = new LastTrafficDao(getBaseContext());
        }
        mDTDao = new DailyTrafficDao(getBaseContext());
        mSettingsDao = new SettingsDao(getBaseContext());
        mTrafficAdjustDao = new TrafficAdjustDao(getBaseContext());
        mGprsTrafficDao = new GprsTrafficDao(getBaseContext());

        mNetAssistantDataGprs = new NetAssistantData();
        mNetAssistantDataWifi = new NetAssistantData();
        mNetAssistantNotification = new NetAssistantNotification(this);

        mTelephonyManager = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // mUidTrafficManager exists only when IS_NEED_APK_TRAFFIC is set, and each later use is
        // guarded by the same flag.
        if (MobileDataApiUtil.IS_NEED_APK_TRAFFIC) {
            mUidTrafficManager = new UidTrafficManager(this, new Handler());
        }
        // Request code 1 with the midnight action gives the PendingIntent that
        // setMidnightRefreshAlarm cancels and sets again; the same action is in the receiver's
        // filter.
        mMidnightIntent = PendingIntent.getBroadcast(this, 1,
                new Intent("com.huawei.netassistant.MIDNIGHT_REFRESH"), 0);
        mDataSwtichState = MobileDataApiUtil.getMobileDataEnabled(getApplicationContext());
        mConMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // register phone state listener
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_SERVICE_STATE is requested, but onServiceStateChanged is not overridden, so only
        // the data connection and data activity callbacks act.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);

        // register setting db observer
        getBaseContext().getContentResolver().registerContentObserver(
                NetTrafficStore.Settings.getContentUri(), true, mSettingsDbObserver);

        // register traffic adjust db observer
        getBaseContext().getContentResolver().registerContentObserver(
                NetTrafficStore.TrafficAdjust.getContentUri(), true, mTrafficAdjustDbObserver);
        // register mobile data switch observer
        registerDataSwitchObserver(getApplicationContext(), mDataSwitchObserver);

        // The order of the calls below matters: initServiceState sets the baseline last counters
        // and updateTrafficSettings loads the limits before the first one-shot refresh computes
        // increments and runs the alert checks from them.
        registerIntentReceiver();

        // service state initialization
        initServiceState();

        // monthly traffic data settings
        updateTrafficSettings();

        // traffic data one-time refresh
        startRefreshOneTime();

        // set midnight refresh alarm
        setMidnightRefreshAlarm();

        NetAssistantApp.setWatchDataConnect(false);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        synchronized (this) {
            // Because the flag is set under the lock, a refresh already inside dataTransComplete
            // finishes first, and any later timer tick or refresh thread returns early.
            mDestroyed = true;
        }

        getBaseContext().getContentResolver()
                .unregisterContentObserver(mSettingsDbObserver);
        
        getBaseContext().getContentResolver()
        .unregisterContentObserver(mTrafficAdjustDbObserver);

        // Each registration made in onCreate is undone here, and the phone listener is reset to
        // LISTEN_NONE below.
        unregisterReceiver(mIntentReceiver);
        if(MobileDataApiUtil.IS_NEED_APK_TRAFFIC) {
            mUidTrafficManager.unIntentReceiver();
        }
        unregisterDataSwitchObserver(getApplicationContext(),
                mDataSwitchObserver);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Set the flag of Property to "2", stands for that service has been
        // terminated.
        SystemProperties.set("hw.service.netassistant", "2");
        // The property value "2" set just above tells the next initServiceState that this instance
        // ended through onDestroy; stopping the timer ends polling.
        stopRefreshTimer();
        mNetAssistantNotification.cancel();
        super.onDestroy();
    }

    /**
     * Cancelling first leaves only one pending alarm for this PendingIntent; the new one is
     * RTC_WAKEUP at now plus DateUtil.getTodayRemainMillis() plus 10000 ms, e.g. 3600000 ms left
     * today gives a trigger 3610000 ms ahead. Nothing happens if either field is null.
     */
    private void setMidnightRefreshAlarm() {
        if (mAlarmManager != null && mMidnightIntent != null) {
            // cancel existing alarm
            mAlarmManager.cancel(mMidnightIntent);

            // reset alarm
            long delay = DateUtil.getTodayRemainMillis();
            // begin 10 seconds after midnight
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + delay + 10000, mMidnightIntent);

            Log.v(TAG, "setMidnightRefreshAlarm : delay = " + delay);
        }
    }

    /**
     * Maps 0 to the mobile counters and any other value, not just 1, to the Wi-Fi counters; the
     * callers here pass only 0 or 1.
     */
    private NetAssistantData getDeviceDataByType(int deviceType) {
        NetAssistantData netAssistantData = null;

        if (deviceType == 0) {
            netAssistantData = mNetAssistantDataGprs;
        } else {
            netAssistantData = mNetAssistantDataWifi;
        }

        return netAssistantData;
    }

    /**
     * Update traffic data according to the given interval
     * 
     * @param delay
     *            : Timer task interval in millisecond
     */
    private void startRefreshTimer(long delay) {
        // A running timer is kept as it is, so the first caller's period applies until
        // stopRefreshTimer clears the field; a new timer runs its first pass at once (initial
        // delay 0) and then every delay ms.
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();

            mRefreshTimer.schedule(new RefreshTimerTask(), 0, delay);
        }
    }

    /**
     * Stop refreshing data timer
     */
    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled to let the next
            // start create a fresh one.
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Update traffic data immediately
     */
    private void startRefreshOneTime() {
        // Each call starts its own thread; since dataTransComplete is synchronized, these threads
        // and the timer ticks run their passes one at a time.
        new Thread() {
            @Override
            public void run() {
                dataTransComplete();
                // User applications needs to start refreshing 
                if (MobileDataApiUtil.IS_NEED_APK_TRAFFIC) {
                    mUidTrafficManager.startStatUidTraffic();
                }
            }
        }.start();
    }

    /**
     * Get the latest network traffic data from the device
     */
    private void getLastTrafficFromDev() {
        // Seeds the baseline with the current interface totals so only bytes counted after this
        // point become increments; device types other than GPRS and Wi-Fi are ignored, and a type
        // absent from the list keeps its previous values.
        NetAssistantData netAssistantData;
        ArrayList<Device> deviceList = DataCollectUtil.readNetTraffic();
        for (int i = 0; i < deviceList.size(); i++) {
            Device device = deviceList.get(i);

            if (Device.DeviceType.GPRS == device.getDeviceType()) {
                netAssistantData = mNetAssistantDataGprs;
                netAssistantData.setLastRxData(device.getRxBytes());
                netAssistantData.setLastTxData(device.getTxBytes());
            } 
            else if (Device.DeviceType.WIFI == device.getDeviceType()) {
                netAssistantData = mNetAssistantDataWifi;
                netAssistantData.setLastRxData(device.getRxBytes());
                netAssistantData.setLastTxData(device.getTxBytes());
            }
        }
    }

    /**
     * Get the latest network traffic data from database
     * 
     */
    private synchronized void getLastTrafficFromDb() {
        // Restores the baseline that writeDataToDB saved for types 0 and 1, so traffic since the
        // last saved sample is counted at the next refresh.
        LastTrafficBean ltBean;
        NetAssistantData netAssistantData;

        for (int deviceType = 0; deviceType < 2; deviceType++) {
            ltBean = mLTDao.getLastTraffic(deviceType);
            netAssistantData = getDeviceDataByType(deviceType);

            netAssistantData.setLastRxData(ltBean.getRxBytes());
            netAssistantData.setLastTxData(ltBean.getTxBytes());
        }
    }

    /**
     * Initialize network traffic data to zero
     */
    private void initLastTraffic() {
        // With a zero baseline the next getCollectData treats the whole current counter as new
        // traffic, e.g. a reading of 8000 becomes an increment of 8000.
        mNetAssistantDataGprs.setLastRxData(0);
        mNetAssistantDataGprs.setLastTxData(0);
        mNetAssistantDataWifi.setLastRxData(0);
        mNetAssistantDataWifi.setLastTxData(0);
    }

    /**
     * Initialize service state
     */
    private void initServiceState() {
        // "1": the service was running and has been killed;
        // "2": the service exited normally
        String nmKilled = SystemProperties.get("hw.service.netassistant", "0");
        // mark the service as running
        SystemProperties.set("hw.service.netassistant", "1");

        // is the first installation
        boolean isFirstInstall = mSettingsDao.getBoolean("is_first_install",
                true);
        // The flag reads true when unset and is cleared at once, so only the first start with no
        // stored flag takes this branch.
        if (isFirstInstall) {
            mSettingsDao.putBoolean("is_first_install", false);
            // Get the latest network traffic data from the device
            getLastTrafficFromDev();
        } else {
            // nmKilled holds the value read before this start set the property to "1"; "1" means
            // the previous instance never reached onDestroy, so its saved baseline is reused.
            if (nmKilled.equals("1")) {
                Log.v(TAG, "hw.service.netassistant is killed");
                getLastTrafficFromDb();
            } else {
                Log.v(TAG, "hw.service.netassistant is not killed");
                // Reading the property back checks whether the set above worked; if it still reads
                // "0", or the previous instance exited through onDestroy ("2"), the baseline comes
                // from the device. Otherwise the earlier value was "0" and the set succeeded, and
                // the baseline is zeroed.
                if ("0".equals(SystemProperties.get("hw.service.netassistant", "0"))
                        || nmKilled.equals("2")) {
                    // property could not be set or service exited before
                    getLastTrafficFromDev();
                    Log.v(TAG,
                            "can't set system properties or already exit, init last traffic from dev");
                } else {
                    // traffic data has been reset during initializing
                    initLastTraffic();
                }
            }
        }
    }

    /**
     * Runs on the handler's thread while holding the service lock, so the limits do not change
     * while a pass inside dataTransComplete reads them; the refresh itself starts on a new thread.
     */
    private synchronized void handleTrafficSettingsChange() {
        updateTrafficSettings();
        startRefreshOneTime();
    }

    /**
     * Register data switch state observer
     * 
     * @param context
     *            : Context
     * @param observer
     *            : Content observer
     */
    private void registerDataSwitchObserver(Context context, ContentObserver observer) {
        // If MobileDataApiUtil returns no URI, no observer is registered and mDataSwtichState is
        // only read once in onCreate.
        Uri uri = MobileDataApiUtil.getMobileDataUri(context);

        if (uri != null) {
            // observe data switch state
            context.getContentResolver().registerContentObserver(uri, false, observer);
        }
    }

    /**
     * Unregister data switch state observer
     * 
     * @param context
     *            : Context
     * @param observer
     *            : Content observer
     */
    private void unregisterDataSwitchObserver(Context context, ContentObserver observer) {
        // The URI is looked up again only to mirror the check made at registration; unregistering
        // needs just the observer.
        Uri uri = MobileDataApiUtil.getMobileDataUri(context);

        if (uri != null) {
            // unregister data switch state observer
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Returns the first device that matches the type (0 GPRS, 1 Wi-Fi), or null when none does,
     * because device is reset at the end of each pass that does not match.
     */
    private Device getDevice(int deviceType, ArrayList<Device> deviceList) {
        Device device = null;
        for (int index = 0; index < deviceList.size(); index++) {
            device = deviceList.get(index);

            if ((deviceType == 0)
                    && (Device.DeviceType.GPRS == device.getDeviceType())) {
                break;
            } else if ((1 == deviceType)
                    && (Device.DeviceType.WIFI == device.getDeviceType())) {
                break;
            }
            device = null;
        }
        return device;
    }

    /**
     * Handle data transfer completed
     */
    private synchronized void dataTransComplete() {
        // onDestroy sets mDestroyed under the same lock, so a refresh thread or timer that runs
        // after destruction writes nothing.
        if (mDestroyed) {
            Log.v(TAG, "dataTransComplete/service is exist,return");
            return;
        }
        DailyTrafficBean dtBean;
        LastTrafficBean ltBean;
        
        // The counters are read once per pass, so both device types use the same snapshot.
        ArrayList<Device> deviceList = DataCollectUtil.readNetTraffic();

        // get data of each device
        for (int index = 0; index < 2; index++) {
            // Both rows are fetched before getCollectData changes the in-memory values; an id of 0
            // on either marks a row not yet in the database, which writeDataToDB then inserts.
            dtBean = mDTDao.getDailyTrafficOfToday(index);
            ltBean = mLTDao.getLastTraffic(index);

            Device device = getDevice(index, deviceList);
            // getCollectData replaces the in-memory last values before writeDataToDB saves them,
            // so the stored baseline is the reading just taken.
            getCollectData(index, device);

            // Write data to database
            writeDataToDB(index, dtBean, ltBean);
        }

        /* Get the latest traffic adjustment data */
        getTrafficAdjustInfo();

        /* Get month traffic data count */
        getSpendTrafficInfo();

        // send message to UI to refresh
        sendRefreshInterfaceMsg();
    }

    /**
     * Adds this pass's increment to today's row, saves the baseline, and for type 0 also adds the
     * increment to today's row for the active APN.
     */
    private void writeDataToDB(int deviceType, DailyTrafficBean dtBean, LastTrafficBean ltBean) {
        NetAssistantData netAssistantData = getDeviceDataByType(deviceType);
        boolean needInsFlag = false;
        // With a SIM present, a pass with no traffic still creates today's row, so a day without
        // usage gets an entry.
        if(0 == dtBean.getId() && NetAssistantApp.isSimCardExist()){
        	   needInsFlag = true;
        }
        if ((netAssistantData.getIncrRxData() != 0) || (netAssistantData.getIncrTxData() != 0) || needInsFlag) {
            if (0 == dtBean.getId()) {
                // insert into daily_traffic_tbl
                dtBean.setRxBytes(netAssistantData.getIncrRxData());
                dtBean.setTxBytes(netAssistantData.getIncrTxData());
                dtBean.setNetworkType(deviceType);
                mDTDao.insert(dtBean);
            } else {
                // update daily_traffic_tbl
                dtBean.setRxBytes(dtBean.getRxBytes() + netAssistantData.getIncrRxData());
                dtBean.setTxBytes(dtBean.getTxBytes() + netAssistantData.getIncrTxData());
                mDTDao.updateById(dtBean);
            }
        }

        // The baseline row is also written on the first pass after start when there is no
        // increment, tracked by getLastTrafficInit, so the database matches the baseline chosen in
        // initServiceState.
        if ((netAssistantData.getIncrRxData() != 0) || (netAssistantData.getIncrTxData() != 0)
                || (!netAssistantData.getLastTrafficInit())) {
            // set init flag to true
            netAssistantData.setLastTrafficInit(true);

            if (0 == ltBean.getId()) {
                // insert into last_traffic_tbl
                ltBean.setRxBytes(netAssistantData.getLastRxData());
                ltBean.setTxBytes(netAssistantData.getLastTxData());
                ltBean.setNetworkType(deviceType);
                mLTDao.insert(ltBean);
            } else {
                // update latest_traffic_tbl
                ltBean.setRxBytes(netAssistantData.getLastRxData());
                ltBean.setTxBytes(netAssistantData.getLastTxData());
                mLTDao.updateById(ltBean);
            }
        }

        if ((netAssistantData.getIncrRxData() != 0 || netAssistantData.getIncrTxData() != 0)
                && deviceType == 0) {
            ApnInfo apnInfo = NetAssistantApp.getActiveApn();
            // Without an APN name or type the per-APN row is skipped; the return ends only this
            // last block, since the other writes are already done.
            if (TextUtils.isEmpty(apnInfo.getApn()) || TextUtils.isEmpty(apnInfo.getApnType())) {
                Log.d(TAG, "apn or apnType is null");
                return;
            }
            GprsTrafficBean gtBean = mGprsTrafficDao.getGprsTrafficOfToday(apnInfo.getApn(),
                    apnInfo.getApnType());

            // Id 0 means today has no row for this APN yet, so one is inserted holding this pass's
            // increment; otherwise the increment is added, e.g. a stored 5000 rx plus 600 gives
            // 6000.
            if (0 == gtBean.getId()) {
                gtBean.setRxBytes(netAssistantData.getIncrRxData());
                gtBean.setTxBytes(netAssistantData.getIncrTxData());
                gtBean.setApn(apnInfo.getApn());
                gtBean.setApnType(apnInfo.getApnType());
                mGprsTrafficDao.insert(gtBean);

            } else {
                // update gprs_traffic_tbl
                gtBean.setRxBytes(gtBean.getRxBytes() + netAssistantData.getIncrRxData());
                gtBean.setTxBytes(gtBean.getTxBytes() + netAssistantData.getIncrTxData());
                mGprsTrafficDao.updateById(gtBean);
            }
        }

    }

    /**
     * Send refresh UI message
     */
    private void sendRefreshInterfaceMsg() {
        // The mobile month figure sent includes mAdjustBalance, while the Wi-Fi figures and both
        // today figures are the stored totals alone.
        Intent intent = new Intent("android.intent.action.NetAssistant.AUTO_REFRESH");
        // put total month limit
        intent.putExtra("monthtotal", mMonthTotal);

        // put data service data usages
        intent.putExtra("dsmonthspend", mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance);
        intent.putExtra("dstodayspend", mNetAssistantDataGprs.getTodaySpend());

        // put Wi-Fi data usages
        intent.putExtra("wifimonthspend", mNetAssistantDataWifi.getMonthSpend());
        intent.putExtra("wifitodayspend", mNetAssistantDataWifi.getTodaySpend());

        getBaseContext().sendBroadcast(intent);
        
        if(mStatusBarShow){
            
            // Remaining is mMonthTotal minus spend minus adjustment; when it is 0 or less,
            // remaining is shown as 0 with type 0 if a month total is set and type 1 if not.
            // Otherwise the positive remainder is shown with type 0, e.g. total 1000, spend 700
            // and adjustment 100 show 800 used and 200 left.
            int remindType;
            if(mMonthTotal - mNetAssistantDataGprs.getMonthSpend() - mAdjustBalance <= 0){
                if(mMonthTotal > 0){
                    remindType = 0;
                }else{
                    remindType = 1;
                }
                mNetAssistantNotification.sendNotification(mDataSwtichState, mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance,
                        0, remindType);
            }else{
                remindType = 0;
                mNetAssistantNotification.sendNotification(mDataSwtichState, mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance,
                        mMonthTotal - mNetAssistantDataGprs.getMonthSpend() - mAdjustBalance, remindType);
            }

        }

        // The checks run in order: month total, month limit, daily limit. Once one alert shows,
        // the later checks still record their reminder day but send no alert of their own, so one
        // pass shows at most one of these three.
        boolean hasShowAlertNotification = false;

        // deal with the exceed of month total limitation
        if(mMonthTotal > 0 && (mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance) > mMonthTotal
                && !hasRemindUserCurMonth("over_limitation_remind_time")) {
            Log.v(TAG, "exceed the month total limit" + "/MonthSpend = " + mNetAssistantDataGprs.getMonthSpend() + 
                    " mAdjustBalance = " + mAdjustBalance + " mMonthTotal = " + mMonthTotal);
            // cut off data service if selected
            if (MobileDataApiUtil.IS_FROYO && mAutoDisableData) {
                Log.i(TAG, "Disable data service");
                try {
                    MobileDataApiUtil.setMobileDataEnabled(this, false);
                } catch (Exception e) {
                    Log.e(TAG, "Set mobile data service failed!");
                }
            }
 // send alert notification
            mNetAssistantNotification.sendAlertNotification(mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance,
                    mMonthTotal - mNetAssistantDataGprs.getMonthSpend() - mAdjustBalance, 2);
            setRemindTime("over_limitation_remind_time");
            hasShowAlertNotification = true;
        }

        // whether monthly setup limit is exceeded
        if(mMonthLimit > 0 && (mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance) > mMonthLimit
                && !hasRemindUserCurMonth("monthly_abnormal_remind_time")) {
            // mMonthLimit defaults to 90% of the total, so this usually fires before the total
            // check; e.g. total 1000 gives a limit of 900, and a spend of 950 triggers this alert
            // but not the one above.
            Log.v(TAG, "exceed the month setup limit" + "/MonthSpend = " + mNetAssistantDataGprs.getMonthSpend() + 
                    " mAdjustBalance = " + mAdjustBalance + " mMonthLimit = " + mMonthLimit);
            if(!hasShowAlertNotification) {
                mNetAssistantNotification.sendAlertNotification(mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance,
                        mMonthTotal - mNetAssistantDataGprs.getMonthSpend() - mAdjustBalance, 1);
            }
            setRemindTime("monthly_abnormal_remind_time");
            hasShowAlertNotification = true;
        }

        // whether daily setup limit is exceeded
        if(mDayLimit > 0 && mNetAssistantDataGprs.getTodaySpend() > mDayLimit 
                && !hasRemindUserToday("daily_abnormal_remind_time")) {
            // The daily check uses today's mobile spend without the adjustment and repeats at most
            // once per day rather than once per month.
            Log.v(TAG, "exceed the daily setup limit" + "/TodaySpend = " + mNetAssistantDataGprs.getTodaySpend() + 
                    " mDayLimit = " + mDayLimit);
            // show alert notification when unexcepted traffic detected
            if(!hasShowAlertNotification) {
                mNetAssistantNotification.sendAlertNotification(mNetAssistantDataGprs.getTodaySpend(),
                        mNetAssistantDataGprs.getMonthSpend() + mAdjustBalance, 0);
            }
            setRemindTime("daily_abnormal_remind_time");
        }

        /**
         * send notification when transmit or recieve data while in roaming
         * state of each day
         */
        if(mIsRoam && 
                (mNetAssistantDataGprs.getIncrRxData() > 0
                || mNetAssistantDataGprs.getIncrTxData() > 0)) {
            
            // Fires only while roaming and only when this pass counted new mobile bytes;
            // mRoamRemind is checked after the day check, so a disabled reminder leaves the stored
            // day unchanged.
            if(!hasRemindUserToday("roam_remind_time")) {
                if(mRoamRemind) {
                    Log.v(TAG, "transmit or receive data in roaming state");
                    mNetAssistantNotification.sendAlertNotification(0, 0, 3);
                    setRemindTime("roam_remind_time");
                }
            }

        }

    }
    
    /**
     * record the time of the remind
     * @param key
     */
    private void setRemindTime(final String key) {
        // Stores today's date as yyyy-MM-dd under the key; both reminder checks below rely on this
        // format.
        String thisDay = DateUtil.getDefDateFormat("yyyy-MM-dd", null).format(new Date());
        mSettingsDao.putString(key, thisDay);
    }
    
    /**
     * has remind the user today
     * @return
     */
    private boolean hasRemindUserToday(final String key) {
        // A missing key reads as empty and counts as not reminded; otherwise the stored day must
        // equal today's yyyy-MM-dd string exactly.
        boolean ret = false;
        
        String lastRemindDay = mSettingsDao.getString(key, "");
        
        if(!TextUtils.isEmpty(lastRemindDay)) {
            String today = DateUtil.getDefDateFormat("yyyy-MM-dd", null).format(new Date());
            if(lastRemindDay.equals(today)) {
                ret = true;
            }
        }
        
        return ret;
    }
    
    /**
     * has remind the user currect month
     * @return
     */
    private boolean hasRemindUserCurMonth(final String key) {
        // Matches when the stored yyyy-MM-dd day starts with the current yyyy-MM, so a reminder on
        // any day blocks the key until the calendar month changes.
        boolean ret = false;
        
        String lastRemindMonth = mSettingsDao.getString(key, "");
        
        if(!TextUtils.isEmpty(lastRemindMonth)) {
            String today = DateUtil.getDefDateFormat("yyyy-MM", null).format(new Date());
            if(lastRemindMonth.startsWith(today)) {
                ret = true;
            }
        }
        
        return ret;
    }

    /**
     * The increment is the current reading minus the baseline, clamped at 0, and the reading
     * becomes the new baseline; e.g. baseline 5000 and reading 5600 give 600, while a reading of
     * 200 after a counter reset gives 0 and the next pass counts from 200.
     */
    public void getCollectData(int type, Device device) {
        // Last transmit/receive data from the traffic last correction
        NetAssistantData netAssistantData = getDeviceDataByType(type);
        netAssistantData.setCurrRxData(device.getRxBytes());
        netAssistantData.setCurrTxData(device.getTxBytes());
        // Increase flow Incremental traffic = Traffic now - last the cumulative
        // flow
        long increaseFlowRx = netAssistantData.getCurrRxData() - netAssistantData.getLastRxData();
        long increaseFlowTx = netAssistantData.getCurrTxData() - netAssistantData.getLastTxData();

        netAssistantData.setIncrRxData((increaseFlowRx > 0) ? increaseFlowRx : 0);
        netAssistantData.setIncrTxData((increaseFlowTx > 0) ? increaseFlowTx : 0);

        netAssistantData.setLastRxData(netAssistantData.getCurrRxData());
        netAssistantData.setLastTxData(netAssistantData.getCurrTxData());
    }

    /**
     * Reloads today's and this month's totals from the daily table after this pass's writes, so
     * the figures include the new increments; type 0 is mobile and 1 is Wi-Fi.
     */
    public void getSpendTrafficInfo() {
        // Today's GPRS traffic consumption
        mNetAssistantDataGprs.setTodaySpend(mDTDao.getTotalOfToday(0));
        // GPRS traffic consumption within the month
        mNetAssistantDataGprs.setMonthSpend(mDTDao.getTotalOfCurMonth(0));

        // Today's WIFI traffic consumption
        mNetAssistantDataWifi.setTodaySpend(mDTDao.getTotalOfToday(1));
        // Monthly WIFI traffic consumption within the month
        mNetAssistantDataWifi.setMonthSpend(mDTDao.getTotalOfCurMonth(1));
    }

    /**
     * Update WIFI state according to the given intent
     * 
     * @param intent
     *            : Intent
     */
    private void updateWifiState(Intent intent) {
        // For WIFI_STATE_CHANGED only DISABLING acts; a connection is detected from
        // NETWORK_STATE_CHANGED instead.
        String action = intent.getAction();

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int wifiState = intent
                    .getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            if (WifiManager.WIFI_STATE_DISABLING == wifiState) {
                onWifiDisconnected();
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Missing network info counts as disconnected, as does any state short of connected.
            if (networkInfo != null && networkInfo.isConnected()) {
                onWifiConnected();
            } else {
                onWifiDisconnected();
            }
        }
    }

    /**
     * Wireless network disconnected notification
     */
    public void onWifiDisconnected() {
        // Only stops polling and never starts it; the refresh records the traffic counted up to
        // the disconnect.
        Log.v(TAG, "onWiFiDisconnected ");
        mIsWifiConnected = false;

        // keep refreshing only while screen is off and data is connected
        startRefreshOneTime();
        if (mIsScreenOn || !mDataConnected) {
            stopRefreshTimer();
        }
    }

    /**
     * Wireless network connected notification
     */
    public void onWifiConnected() {
        Log.v(TAG, "onWiFiConnected ");
        // A Wi-Fi connection always starts polling, and the flag keeps a later screen-on from
        // stopping it.
        mIsWifiConnected = true;

        // Start refreshing data timer
        startRefreshTimer(6000L);
    }

    /**
     * Get monthly total traffic/limitation/remind(no limit) settings
     */
    public void updateTrafficSettings() {

        // Unset or non-positive settings become 0 through formatNumber; with no month total, both
        // limits are 0 and their alerts are off.
        Log.v(TAG, "updateTrafficSettings");

        // The int setting is clamped by formatNumber and scaled by NumberUtil.calcAbsoluteValue
        // with 1048576L before it is compared with the spend totals.
        mMonthTotal = mSettingsDao.getInt("monthly_traffic", -1);
        mMonthTotal = NumberUtil.calcAbsoluteValue(formatNumber(mMonthTotal), 1048576L);
        if (mMonthTotal > 0) {
            /**
             * monthly limit
             */
            mMonthLimit = mSettingsDao.getInt("monthly_limit", -1);
            mMonthUnit = mSettingsDao.getInt("monthly_limit_unit", 0);
            if (0 < mMonthLimit) {
                mMonthLimit = NumberUtil.calcAbsoluteValueByUnit(formatNumber(mMonthLimit), mMonthUnit);
            } else {
                // Without a month limit setting, the limit is 90% of the total, truncated toward
                // zero; e.g. 1000 gives 900.
                mMonthLimit = (long) (mMonthTotal * 0.9F);
            }

            /**
             * daily limit
             */
            mDayLimit = mSettingsDao.getInt("daily_limit", -1);
            mDayUnit = mSettingsDao.getInt("daily_limit_unit", 0);
            if (0 < mDayLimit) {
                mDayLimit = NumberUtil.calcAbsoluteValueByUnit(formatNumber(mDayLimit), mDayUnit);
            } else {
                // Without a daily limit setting, the total is divided by
                // DateUtil.getCurrentMonthDay() before doubling, so integer division truncates
                // first; e.g. 1000 and 30 give 33, then 66.
                mDayLimit = mMonthTotal / DateUtil.getCurrentMonthDay()
                        * 2L;
            }

        } else {

            mMonthLimit = 0;
            mDayLimit = 0;
        }

        // All three switches read true when their setting is missing.
        mAutoDisableData = mSettingsDao
                .getBoolean("enable_auto_disable_data", true);

        mStatusBarShow = mSettingsDao
                .getBoolean("enable_notifications", true);
        mRoamRemind = mSettingsDao
                .getBoolean("enable_roam_remind", true);

Log.v(TAG, "mMonthTotal = " + mMonthTotal + ", mMonthLimit = " + mMonthLimit + ", mDayLimit = " + mDayLimit + ", mStatusBarShow = " + mStatusBarShow + ", mRoamRemind = " + mRoamRemind);
    }


    private void getTrafficAdjustInfo() {
        // mAdjustBalance is added to the mobile month spend in every month check, in the
        // notifications and in the broadcast.
        TrafficAdjustBean trafficAdjustBean = mTrafficAdjustDao.getTrafficAdjust();
        mAdjustBalance = trafficAdjustBean.getAdjustBalance();
    }

    /**
     * Format setting number
     * 
     * @param num
     *            : Number need to be formated
     * @return Formated number
     */
    private long formatNumber(long num) {
        // Negative values, including the -1 default for missing settings, become 0.
        return (num > 0) ? num : 0;
    }

    private void registerIntentReceiver() {
        // Intent filter
        IntentFilter intentFilter = new IntentFilter();
        // Each action added here has a branch in mIntentReceiver; the midnight action comes from
        // the PendingIntent built in onCreate.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction("com.huawei.netassistant.MIDNIGHT_REFRESH");

        // Register receiver
        registerReceiver(mIntentReceiver, intentFilter);
    }

    /**
     * Timer task that updates network traffic by polling
     */
    public class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {

            // Each tick runs on the Timer's thread and does the same work as startRefreshOneTime;
            // after onDestroy it returns early through mDestroyed.
            dataTransComplete();
            // User applications needs to start refreshing 
            if (MobileDataApiUtil.IS_NEED_APK_TRAFFIC) {
                mUidTrafficManager.startStatUidTraffic();
            }
        }
    }
}
