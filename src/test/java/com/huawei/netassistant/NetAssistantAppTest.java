/*
 * Drives the static state NetAssistantApp derives from broadcasts by sending the same intents its
 * receivers listen for and then reading its static getters and the preferences those receivers
 * rewrite. Tests seed preferences through SettingsDao and shadow telephony values, then send
 * intents through broadcast(), which drains the main looper so every receiver has run before the
 * assertions. The helpers simLoaded, serviceState and dataState build the SIM, service-state and
 * data-state intents, so each test states only the values under test. The app's statics persist
 * from one test to the next, so tearDown resets them by reflection through setStatic. It also
 * resets the MPDP flag and the killed-process record.
 */
package com.huawei.netassistant;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.service.NetAssistantService;
import com.huawei.netassistant.util.MobileDataApiUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 24: the process-wide state NetAssistantApp keeps from the broadcasts it registers for.
 */
@RunWith(RobolectricTestRunner.class)
public class NetAssistantAppTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Works on the same application as the app's receivers, so tests can seed the preferences
     * those receivers read and check what they write back.
     */
    private final SettingsDao mSettings = new SettingsDao(mApp);

    /** The app's statics outlive a test; later tests (and other classes) start from none seen. */
    @After
    public void tearDown() throws Exception {
        // Null means nothing seen yet; anyDataStateSetsActiveApnAndMpdp depends on this, because
        // it first asserts an empty APN before any data-state broadcast.
        for (String name : new String[] {"sCurrentImsi", "sActiveApn", "sLastActiveApn",
                "sActiveTetherList"}) {
            setStatic(name, null);
        }
        setStatic("sIsSimCardExist", false);
        setStatic("sIsCanSendSms", false);
        // wifiApStateAndTetherList begins by asserting the hotspot is off, so the reset value must
        // not be one of the on states, 10 or 13.
        setStatic("sWifiApSate", 1);
        // The MPDP flag is a static in MobileDataApiUtil that data-state broadcasts set, so
        // without this reset a later test would start with it already true.
        MobileDataApiUtil.setSupportMPDP(false);
        // The new-card restart path kills this process's pid; without clearing, the wasKilled
        // checks in later tests would see that earlier kill.
        ShadowProcess.clearKilledProcesses();
    }

    /**
     * Job 24: a new IMSI after setup stores it and the numeric, resets quota, limits and
     * reminders, flags warm tips and the wizard, stops the service and sets the restart alarm.
     */
    @Test
    public void newSimAfterSetupResetsAndRestarts() {
        // The stored IMSI differs from the one loaded below, so the card counts as new; with the
        // wizard flag false, the restart branch is taken rather than the plain reset.
        mSettings.putString("stroed_imsi", "460001111111111");
        mSettings.putBoolean("enable_setupwizard", false);
        mSettings.putBoolean("enable_warmtips", false);
        mSettings.putInt("monthly_traffic", 1000);
        mSettings.putInt("monthly_limit", 800);
        mSettings.putInt("daily_limit", 50);
        // Each reminder gets a non-empty value so that the reset to "" can be seen.
        for (String remind : REMINDERS) {
            mSettings.putString(remind, "2026-12");
        }
        // The card's numeric is read from this system property and copied to stored_numeric when
        // the card changes.
        SystemProperties.set("gsm.sim.operator.numeric", "46001");
        // Lower bound for the alarm check: the trigger must be one second after the change, so it
        // lies between before + 1000 and the current time + 1000.
        long before = System.currentTimeMillis();

        simLoaded("460012222222222");

        assertTrue(NetAssistantApp.isSimCardExist());
        assertEquals("460012222222222", NetAssistantApp.getCurrentImsi());
        assertEquals("460012222222222", mSettings.getString("stroed_imsi", ""));
        assertEquals("46001", mSettings.getString("stored_numeric", ""));
        assertEquals(0, mSettings.getInt("monthly_traffic", -1));
        assertEquals(0, mSettings.getInt("monthly_limit", -1));
        assertEquals(0, mSettings.getInt("daily_limit", -1));
        for (String remind : REMINDERS) {
            assertEquals(remind, "", mSettings.getString(remind, null));
        }
        assertTrue(mSettings.getBoolean("enable_warmtips", false));
        assertTrue(mSettings.getBoolean("enable_setupwizard", false));
        // getNextStoppedService returns the intent of the service the app stopped through
        // stopService.
        assertEquals(NetAssistantService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertEquals("2", SystemProperties.get("hw.service.netassistant"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)
                mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // For example, if before is T and the broadcast finishes at T+5 ms, triggerAtTime must
        // fall in [T+1000, T+1005]; this allows for the time the receiver took without fixing an
        // exact value.
        assertTrue(alarm.triggerAtTime >= before + 1000
                && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
        // getSavedIntent exposes the intent wrapped in the alarm's PendingIntent, which is the
        // action the alarm will broadcast.
        assertEquals("com.android.huawei.ACTION_RESTART_FOR_SIMCARD_CHANGE",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        // The app's own process is killed on this path, after the service stop and the alarm.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Job 24: before setup a new card is stored and reset, but nothing restarts. */
    @Test
    public void newSimBeforeSetupResetsWithoutRestart() {
        // Nothing is stored under stroed_imsi, so any loaded IMSI is new; the wizard flag is left
        // unset, which selects the reset-only branch.
        mSettings.putInt("monthly_traffic", 1000);

        simLoaded("460013333333333");

        assertEquals("460013333333333", mSettings.getString("stroed_imsi", ""));
        assertEquals(0, mSettings.getInt("monthly_traffic", -1));
        assertTrue(mSettings.getBoolean("enable_warmtips", false));
        // The default here is true, so this passes whether the flag was written true or left
        // unset, unlike the false-default check in the restart test.
        assertTrue(mSettings.getBoolean("enable_setupwizard", true));
        // Before setup no stop, no alarm and no kill may happen.
        assertNull(shadowOf(mApp).getNextStoppedService());
        assertNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Job 24: the stored card, or no IMSI at all, changes nothing. */
    @Test
    public void sameOrMissingSimKeepsSettings() {
        // The stored IMSI matches the one loaded second, and the quota and wizard flag are seeded
        // so that any reset would show.
        mSettings.putString("stroed_imsi", "460014444444444");
        mSettings.putBoolean("enable_setupwizard", false);
        mSettings.putInt("monthly_traffic", 1000);

        // An empty subscriber id reports no SIM and must leave the settings as seeded.
        simLoaded("");
        assertFalse(NetAssistantApp.isSimCardExist());
        // A match with the stored IMSI marks the SIM present and records it as current, but does
        // not reset anything.
        simLoaded("460014444444444");

        assertTrue(NetAssistantApp.isSimCardExist());
        assertEquals("460014444444444", NetAssistantApp.getCurrentImsi());
        assertEquals(1000, mSettings.getInt("monthly_traffic", -1));
        assertFalse(mSettings.getBoolean("enable_setupwizard", true));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Job 24: SMS can be sent only while the service state is in service. */
    @Test
    public void serviceStateDecidesSms() {
        // serviceState packs the state with fillInNotifierBundle, which is the extras layout the
        // receiver parses back into a ServiceState.
        serviceState(ServiceState.STATE_IN_SERVICE);
        assertTrue(NetAssistantApp.isCanSendSms());

        serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertFalse(NetAssistantApp.isCanSendSms());
    }

    /**
     * Job 24: a CONNECTED data state with apn and apnType becomes the active APN; without either
     * it is kept; ipVersion with ipaddress marks MPDP.
     */
    @Test
    public void anyDataStateSetsActiveApnAndMpdp() {
        // The getter returns an APN object with an empty APN string before any data-state
        // broadcast, given tearDown's null reset.
        assertEquals("", NetAssistantApp.getActiveApn().getApn());

        Intent connected = dataState("CONNECTED", "cmnet", "default");
        broadcast(connected);
        assertEquals("cmnet", NetAssistantApp.getActiveApn().getApn());
        assertEquals("default", NetAssistantApp.getActiveApn().getApnType());
        // A CONNECTED state without ipVersion and ipaddress extras leaves MPDP off.
        assertFalse(MobileDataApiUtil.getSupportMPDP());

        // Neither a DISCONNECTED state nor a CONNECTED one with a null apnType replaces the active
        // APN, so cmnet remains.
        broadcast(dataState("DISCONNECTED", "cmwap", "mms"));
        broadcast(dataState("CONNECTED", "cmwap", null));
        assertEquals("cmnet", NetAssistantApp.getActiveApn().getApn());

        // Only this intent carries both ipVersion and ipaddress, and it alone turns MPDP on, while
        // also replacing the active APN with cmwap.
        broadcast(dataState("CONNECTED", "cmwap", "mms").putExtra("ipVersion", "IPV4")
                .putExtra("ipaddress", "10.0.0.2"));
        assertEquals("cmwap", NetAssistantApp.getActiveApn().getApn());
        assertTrue(MobileDataApiUtil.getSupportMPDP());
    }

    /** Job 24: the hotspot counts as on for states 10 and 13; the tether list is kept. */
    @Test
    public void wifiApStateAndTetherList() {
        assertFalse(NetAssistantApp.isWifiApEnabled());

        // States are checked in the order 13, then 11, then 10, so the flag must both rise and
        // fall with each broadcast rather than latch.
        broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        assertTrue(NetAssistantApp.isWifiApEnabled());
        broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        assertFalse(NetAssistantApp.isWifiApEnabled());
        broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 10));
        assertTrue(NetAssistantApp.isWifiApEnabled());

        // The list is compared with equals, so the stored list must hold the same elements in the
        // same order as the broadcast's tetherArray.
        ArrayList<String> tethered = new ArrayList<>(Arrays.asList("wlan1", "rndis0"));
        broadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
                .putStringArrayListExtra("tetherArray", tethered));
        assertEquals(tethered, NetAssistantApp.getActiveTetherList());
    }

    /**
     * Keys of the reminder times that a new card clears to "".
     */
    private static final String[] REMINDERS = {
        "daily_abnormal_remind_time", "monthly_abnormal_remind_time",
        "over_limitation_remind_time", "roam_remind_time", "data_service_open_remind_time"
    };

    /**
     * The subscriber id must be set before the broadcast, because the receiver reads it from the
     * TelephonyManager when the LOADED state arrives.
     */
    private void simLoaded(String imsi) {
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setSubscriberId(imsi);
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
    }

    private void serviceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        Bundle extras = new Bundle();
        serviceState.fillInNotifierBundle(extras);
        broadcast(new Intent("android.intent.action.SERVICE_STATE").putExtras(extras));
    }

    /**
     * A null apn or apnType still adds the key with a null value, which getStringExtra reads back
     * as null.
     */
    private static Intent dataState(String state, String apn, String apnType) {
        return new Intent("android.intent.action.ANY_DATA_STATE").putExtra("state", state)
                .putExtra("apn", apn).putExtra("apnType", apnType);
    }

    /**
     * sendBroadcast posts delivery to the main looper, so idle() is needed for the receivers to
     * run before the caller asserts.
     */
    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reflection reaches the app's private statics; passing null as the target works only because
     * the fields are static, and boxed false and 1 are unboxed into boolean and int fields.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = NetAssistantApp.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
