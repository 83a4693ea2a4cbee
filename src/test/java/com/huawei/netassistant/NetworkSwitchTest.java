/*
 * Exercises the mobile data, roaming and Wi-Fi buttons on the phone host
 * NetAssistantSettingActivity and on the tablet host, tab 1 of MainTabForTable, with
 * ShadowPhoneFactory installed. Each step clicks a button and drains the main looper. It then
 * checks the Settings.Secure value and which drawable resource the button's background was created
 * from. Confirmations differ by host: the phone shows plain AlertDialogs, while the tablet shows a
 * SettingsDialogFragment tagged "SettingsDialogFragment" whose "type" argument names the question.
 * The over-quota cases seed a quota through SettingsDao and a used total through TrafficAdjustDao.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.host.ShadowPhoneFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the mobile data, roaming and Wi-Fi switches of NetworkSwitchPreference. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneFactory.class)
public class NetworkSwitchTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The -1 default tells an unset value apart from 0.
     */
    private int secure(String name) {
        return Settings.Secure.getInt(mApp.getContentResolver(), name, -1);
    }

    /**
     * The shown state is read through getCreatedFromResId, so this works only while the buttons
     * set their background from a drawable resource id.
     */
    private static int shown(Activity activity, int id) {
        Drawable background = activity.findViewById(id).getBackground();
        return shadowOf(background).getCreatedFromResId();
    }

    /**
     * Idling after the click lets posted work, setting observers and dialogs run before the caller
     * asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void phoneSwitchesAskInTheirOwnDialogs() {
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 0);
        ActivityController<NetAssistantSettingActivity> controller = Robolectric.buildActivity(
                NetAssistantSettingActivity.class,
                new Intent(mApp, NetAssistantSettingActivity.class)).setup();
        Activity activity = controller.get();
        // Drains the work posted during setup so the buttons show the initial setting.
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.gprs_button_off, shown(activity, R.id.mobile_button));

        click(activity, R.id.mobile_button);
        // With no quota stored, turning data on still succeeds but also shows the not-set toast.
        assertEquals(mApp.getString(R.string.traffic_noset_dialog_content),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, secure("mobile_data"));
        assertEquals(R.drawable.gprs_button_on, shown(activity, R.id.mobile_button));

        click(activity, R.id.mobile_button);
        assertEquals(0, secure("mobile_data"));
        assertEquals(R.drawable.gprs_button_off, shown(activity, R.id.mobile_button));

        // Another app turns data on: the observer redraws the button.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        // Observer callbacks are delivered through the main looper, so the button redraws only
        // after this idle.
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.gprs_button_on, shown(activity, R.id.mobile_button));

        // Over the quota, turning data on asks first.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 0);
        ShadowLooper.idleMainLooper();
        new SettingsDao(mApp).putInt("monthly_traffic", 100);
        // Quota 100 MB and a used total of 100 * 1048576 bytes, also 100 MB; used equal to the
        // quota already counts as over, so the click only asks.
        new TrafficAdjustDao(mApp).insertOrUpdateTotal("100", 100 * 1048576L);
        click(activity, R.id.mobile_button);
        // The setting stays off until the dialog's positive button is pressed.
        assertEquals(0, secure("mobile_data"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, secure("mobile_data"));

        // Roaming on asks in a dialog of its own on the phone screen.
        click(activity, R.id.roam_button);
        // The latest alert dialog is the roaming question, raised by the click just above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, secure("data_roaming"));
    }

    @Test
    public void mobileDataChangedBeforeTheButtonsAreDrawnShowsWhenTheyAre() {
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 0);
        ActivityController<NetAssistantSettingActivity> controller = Robolectric.buildActivity(
                NetAssistantSettingActivity.class,
                new Intent(mApp, NetAssistantSettingActivity.class)).create();
        // The setting changes after create but before start, which tests that the buttons read the
        // value when they are drawn rather than only through change callbacks.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        ShadowLooper.idleMainLooper();
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.gprs_button_on, shown(controller.get(), R.id.mobile_button));
    }

    @Test
    public void wifiButtonTogglesAndWaitsForFinalState() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Application.WIFI_SERVICE);
        // The shadow WifiManager applies setWifiEnabled at once, so isWifiEnabled after the click
        // shows what the button requested.
        wifi.setWifiEnabled(false);
        Activity activity = Robolectric.buildActivity(NetAssistantSettingActivity.class,
                new Intent(mApp, NetAssistantSettingActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        View button = activity.findViewById(R.id.wifi_button);

        click(activity, R.id.wifi_button);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.wifi_button_on, shown(activity, R.id.wifi_button));
        // The button shows the new state at once but stays unclickable through the intermediate
        // ENABLING state, until a final ENABLED or DISABLED broadcast arrives.
        assertFalse(button.isClickable());
        sendWifiState(WifiManager.WIFI_STATE_ENABLING);
        assertFalse(button.isClickable());
        sendWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(button.isClickable());

        click(activity, R.id.wifi_button);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(button.isClickable());
        sendWifiState(WifiManager.WIFI_STATE_DISABLED);
        assertTrue(button.isClickable());
        assertEquals(R.drawable.wifi_button_off, shown(activity, R.id.wifi_button));
    }

    private void sendWifiState(int state) {
        // Wi-Fi state broadcasts are what re-enable the button; toggling WifiManager alone does
        // not.
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabletSwitchesConfirmThroughSettingsDialogFragment() {
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 0);
        ActivityController<MainTabForTable> controller = Robolectric.buildActivity(
                MainTabForTable.class, new Intent(mApp, MainTabForTable.class)).setup();
        Activity activity = controller.get();
        // The switches sit on the second navigation tab, index 1.
        activity.getActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.roam_button_off, shown(activity, R.id.roam_button));

        // Roaming on asks (type 4), then the broadcast reaches the receiver and the phone.
        click(activity, R.id.roam_button);
        // The dialog fragment must carry type 4 for the roaming question; confirm fails if another
        // type is shown.
        confirm(activity, 4);
        assertEquals(1, secure("data_roaming"));
        assertEquals(R.drawable.roam_button_on, shown(activity, R.id.roam_button));
        click(activity, R.id.roam_button);
        assertEquals(0, secure("data_roaming"));
        assertEquals(R.drawable.roam_button_off, shown(activity, R.id.roam_button));

        // A change made elsewhere shows at the next resume.
        Settings.Secure.putInt(mApp.getContentResolver(), "data_roaming", 1);
        // A change made while the screen is shown is picked up across pause and resume, which
        // redraws the roaming button from the setting.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.roam_button_on, shown(activity, R.id.roam_button));

        // Over the quota, data on asks (type 5).
        new SettingsDao(mApp).putInt("monthly_traffic", 100);
        // 120 MB used against a 100 MB quota puts the tablet over the quota, so the data click
        // asks with type 5 instead of switching.
        new TrafficAdjustDao(mApp).insertOrUpdateTotal("120", 120 * 1048576L);
        click(activity, R.id.mobile_button);
        assertEquals(0, secure("mobile_data"));
        confirm(activity, 5);
        assertEquals(1, secure("mobile_data"));
        assertEquals(R.drawable.gprs_button_on, shown(activity, R.id.mobile_button));
    }

    /**
     * Finds the open dialog fragment by tag, checks its type argument and presses positive, then
     * drains the looper so the setting write has run.
     */
    private static void confirm(Activity activity, int type) {
        SettingsDialogFragment fragment = (SettingsDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("SettingsDialogFragment");
        assertEquals(type, fragment.getArguments().getInt("type"));
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
