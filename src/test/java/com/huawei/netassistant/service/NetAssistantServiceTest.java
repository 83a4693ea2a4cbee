/*
 * Exercises NetAssistantService under Robolectric. Each test seeds settings and a negative mobile
 * baseline through restartWithMobileBaseline, creates the service, then calls settle so the
 * main-looper work and the service's helper threads finish before anything is asserted. Assertions
 * read back the DAO tables, the newest AUTO_REFRESH broadcast, the scheduled midnight alarm and
 * two notifications: id 0 after a refresh, and id 1 for an alert whose content intent carries a
 * "type" extra. Later steps change a setting, send a broadcast or fire a phone-state callback and
 * settle again, so each step relies on the state the earlier steps left.
 */
package com.huawei.netassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.huawei.netassistant.NetAssistantApp;
import com.huawei.netassistant.bean.GprsTrafficBean;
import com.huawei.netassistant.bean.LastTrafficBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.GprsTrafficDao;
import com.huawei.netassistant.dao.LastTrafficDao;
import com.huawei.netassistant.dao.NetTrafficStore;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.util.DateUtil;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 20: the counting service, started as the main screen starts it.
 * <p>
 * It reads the fixed file /proc/self/net/dev, where this host has eth0 (a Wi-Fi name to the app)
 * and no mobile interface, so the mobile counter reads 0. The tests use the service's own restart
 * path: after a kill ("hw.service.netassistant" = 1, not a first install) the baseline comes from
 * the last-traffic table, and a mobile baseline below 0 makes the first refresh count the
 * difference as new traffic.
 */
@RunWith(RobolectricTestRunner.class)
public class NetAssistantServiceTest {

    /**
     * Bytes in a megabyte; the test expects the megabyte setting monthly_traffic to come back in
     * bytes, so 1000 becomes 1000 * MB in the monthtotal extra.
     */
    private static final long MB = 1048576L;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SettingsDao mSettings = new SettingsDao(mApp);
    private final NotificationManager mNm =
            (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Records every notify and cancel on mNm, so tests can read notifications by id.
     */
    private final ShadowNotificationManager mNotifications = shadowOf(mNm);
    /**
     * Today's date in the form the service is expected to store in the *_remind_time settings when
     * it shows an alert.
     */
    private final String mToday = DateUtil.getDefDateFormat("yyyy-MM-dd", null).format(new Date());

    /**
     * NetAssistantApp's static active-APN fields outlast a single test, so without clearing them
     * the cmnet APN set in one test would be seen by the next.
     */
    @After
    public void resetActiveApn() throws Exception {
        for (String name : new String[] {"sActiveApn", "sLastActiveApn"}) {
            Field field = NetAssistantApp.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver is allowed here because the fields are static.
            field.set(null, null);
        }
    }

    @Test
    public void refreshWritesIncreasesAndBroadcastsTheFigures() throws Exception {
        mSettings.putInt("monthly_traffic", 1000);
        // With a mobile reading of 0, a baseline of -3000 / -1000 makes the first refresh count 0
        // - (-3000) = 3000 received and 1000 sent bytes.
        restartWithMobileBaseline(-3000, -1000);
        // A connected cmnet default APN is announced before the service exists, so today's mobile
        // bytes are expected in the per-APN row read below.
        mApp.sendBroadcast(new Intent("android.intent.action.ANY_DATA_STATE")
                .putExtra("state", "CONNECTED").putExtra("apn", "cmnet")
                .putExtra("apnType", "default"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only onCreate runs and no start command is sent, so everything asserted below comes from
        // creation and the refresh it sets off.
        Robolectric.buildService(NetAssistantService.class).create();
        settle();

        ShadowApplication app = shadowOf(mApp);
        assertTrue(hasReceiverFor(app, "com.huawei.netassistant.MIDNIGHT_REFRESH"));
        assertTrue(hasReceiverFor(app, Intent.ACTION_DATE_CHANGED));
        ShadowAlarmManager alarms = shadowOf(
                (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm gives the earliest alarm, which the test expects to be the
        // midnight refresh.
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.peekNextScheduledAlarm();
        assertEquals("com.huawei.netassistant.MIDNIGHT_REFRESH",
                shadowOf(midnight.operation).getSavedIntent().getAction());
        // Expected trigger: now plus DateUtil.getTodayRemainMillis() plus 10000 ms, with 1000 ms
        // allowed for the time between the service setting it and this line.
        assertEquals(System.currentTimeMillis() + DateUtil.getTodayRemainMillis() + 10000,
                midnight.getTriggerAtMs(), 1000);

        DailyTrafficDao daily = new DailyTrafficDao(mApp);
        assertEquals(3000, daily.getDailyTrafficOfToday(0).getRxBytes());
        assertEquals(1000, daily.getDailyTrafficOfToday(0).getTxBytes());
        LastTrafficDao last = new LastTrafficDao(mApp);
        // The stored mobile baseline has moved from -3000 up to the current reading, 0.
        assertEquals(0, last.getLastTraffic(0).getRxBytes());
        GprsTrafficBean apn = new GprsTrafficDao(mApp).getGprsTrafficOfToday("cmnet", "default");
        assertEquals(3000, apn.getRxBytes());
        assertEquals(1000, apn.getTxBytes());
        // Wi-Fi counts the host's eth0 from the stored baseline 0 up to the reading now stored
        long wifi = last.getLastTraffic(1).getRxBytes() + last.getLastTraffic(1).getTxBytes();
        assertEquals(wifi, daily.getTotalOfToday(1));

        Intent refresh = lastRefresh();
        // monthtotal is in bytes; dsmonthspend and dstodayspend are both 3000 + 1000 = 4000
        // because all of this month's mobile traffic was counted today.
        assertEquals(1000 * MB, refresh.getLongExtra("monthtotal", -1));
        assertEquals(4000, refresh.getLongExtra("dsmonthspend", -1));
        assertEquals(4000, refresh.getLongExtra("dstodayspend", -1));
        assertEquals(wifi, refresh.getLongExtra("wifitodayspend", -1));
        assertNotNull(mNotifications.getNotification(0));

        // a settings change reloads the limits before the next refresh
        mSettings.putInt("monthly_traffic", 2000);
        // settle lets the change reach the service and its next refresh broadcast again;
        // lastRefresh then picks up the newer broadcast.
        settle();
        assertEquals(2000 * MB, lastRefresh().getLongExtra("monthtotal", -1));
    }

    @Test
    public void overQuotaTurnsDataOffAndAlertsOnceAMonth() throws Exception {
        // A 1 MB allowance against the 2 MB counted from the baseline below, so the first refresh
        // finds the quota exceeded.
        mSettings.putInt("monthly_traffic", 1);
        // Mobile data starts on so the test can see the service switch it off.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        restartWithMobileBaseline(-2 * MB, 0);

        Robolectric.buildService(NetAssistantService.class).create();
        settle();
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), "mobile_data"));
        assertEquals(2, alertType());
        // The remind time set to today is what the later steps expect to hold this alert back for
        // the rest of the month.
        assertEquals(mToday, mSettings.getString("over_limitation_remind_time", ""));

        // Cancelling first makes a later null from getNotification(1) mean that no new alert was
        // posted.
        mNm.cancel(1);
        // The shutdown broadcast makes the service act again; no alert follows because this one
        // was already shown this month.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        settle();
        assertNull(mNotifications.getNotification(1));

        // switching data back on over the quota warns once a month under its own key
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        // Data switched on while over quota is expected to bring alert type 4, and this time data
        // is left on.
        settle();
        assertEquals(4, alertType());
        assertEquals(1, Settings.Secure.getInt(mApp.getContentResolver(), "mobile_data"));
        mNm.cancel(1);
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 0);
        // A second off-and-on cycle in the same month is expected to post nothing.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        settle();
        assertNull(mNotifications.getNotification(1));
    }

    @Test
    public void limitsAndRoamingAlertOncePerPeriod() throws Exception {
        mSettings.putInt("monthly_traffic", 1000);
        // Daily limit 1 in unit 0; the 4000 bytes counted below exceed it, while the 1000 MB
        // monthly allowance is not reached.
        mSettings.putInt("daily_limit", 1);
        mSettings.putInt("daily_limit_unit", 0);
        restartWithMobileBaseline(-4000, 0);

        Robolectric.buildService(NetAssistantService.class).create();
        settle();
        assertEquals(0, alertType());
        assertEquals(mToday, mSettings.getString("daily_abnormal_remind_time", ""));

        mNm.cancel(1);
        // Setting a monthly limit is expected to start a check that raises the monthly alert, type
        // 1.
        mSettings.putInt("monthly_limit", 2);
        settle();
        assertEquals(1, alertType());
        assertEquals(mToday, mSettings.getString("monthly_abnormal_remind_time", ""));

        mNm.cancel(1);
        // Both remind times are now today, so this extra round posts nothing.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        settle();
        assertNull(mNotifications.getNotification(1));
        // Backdating the daily remind time makes the daily alert due again on the check that this
        // settings change starts.
        mSettings.putString("daily_abnormal_remind_time", "2000-01-01");
        settle();
        assertEquals(0, alertType());

        mNm.cancel(1);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming is set before the callback so that the connection event sees a roaming network.
        shadowOf(tm).setIsNetworkRoaming(true);
        // The shadow hands back the listener that the service registered; calling it directly
        // simulates the data connection coming up.
        PhoneStateListener listener = shadowOf(tm).getListener();
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        settle();
        assertEquals(3, alertType());
        assertEquals(mToday, mSettings.getString("roam_remind_time", ""));
        mNm.cancel(1);
        // A second connection on the same day finds roam_remind_time already set to today and
        // posts nothing.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        settle();
        assertNull(mNotifications.getNotification(1));
    }

    /** Stores a mobile baseline and marks the service as killed, so onCreate restores it. */
    private void restartWithMobileBaseline(long rx, long tx) {
        mSettings.putBoolean("is_first_install", false);
        SystemProperties.set("hw.service.netassistant", "1");
        LastTrafficBean mobile = new LastTrafficBean();
        // Network type 0 is the mobile row; the tests read type 1 as Wi-Fi.
        mobile.setNetworkType(0);
        mobile.setRxBytes(rx);
        mobile.setTxBytes(tx);
        new LastTrafficDao(mApp).insert(mobile);
    }

    private int alertType() {
        Notification alert = mNotifications.getNotification(1);
        assertNotNull("no alert", alert);
        // The alert's type comes from its content intent, and -1 means the extra is missing. The
        // types used here are 0 daily, 1 monthly, 2 over quota, 3 roaming and 4 data on while over
        // quota.
        return shadowOf(alert.contentIntent).getSavedIntent().getIntExtra("type", -1);
    }

    private Intent lastRefresh() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Scans from the newest broadcast back, so after a second refresh the newer figures win;
        // Robolectric keeps every broadcast sent during the test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.NetAssistant.AUTO_REFRESH".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no AUTO_REFRESH");
    }

    private static boolean hasReceiverFor(ShadowApplication app, String action) {
        // True if any registered receiver's filter lists the action, whatever other actions it
        // also has.
        for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper and waits for the service's one-time refresh threads until neither
     * has work left.
     */
    private static void settle() throws InterruptedException {
        // Matches nested and anonymous classes of the service. Only Thread subclasses declared
        // there are waited for, not a plain Thread running a Runnable from the service.
        String prefix = NetAssistantService.class.getName() + "$";
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().startsWith(prefix)) {
                    // Each join waits at most 10 s, so a thread that never ends slows the test
                    // down instead of hanging it.
                    thread.join(10000);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }
}
