/*
 * Runs one scripted pass, driveSettings, over the settings PreferenceScreen in both of its hosts:
 * NetAssistantSettingFragment on tab 1 of MainTabForTable and NetAssistantSettingActivity. The
 * pass seeds limits, units and reminder times through SettingsDao and then drives the monthly
 * total dialog and the limit dialog. After that it toggles three checkbox preferences and checks
 * each value written back. click, latestDialog and ok do what taps do and drain the main looper,
 * so the preference and dialog listeners have run before each assertion.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.Spinner;

import com.huawei.netassistant.dao.SettingsDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the settings screen, as the tablet fragment and as the phone activity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SettingsDao mSettings = new SettingsDao(mApp);

    @Test
    public void fragmentStoresTotalLimitsAndFlags() {
        MainTabForTable activity = Robolectric.buildActivity(MainTabForTable.class,
                new Intent(mApp, MainTabForTable.class)).setup().get();
        activity.getActionBar().setSelectedNavigationItem(1);
        // Runs the tab switch's fragment transaction now, so the "settings" fragment can be found
        // below.
        activity.getFragmentManager().executePendingTransactions();
        NetAssistantSettingFragment fragment = (NetAssistantSettingFragment) activity
                .getFragmentManager().findFragmentByTag("settings");
        driveSettings(fragment.getPreferenceScreen());
    }

    @Test
    public void activityStoresTotalLimitsAndFlags() {
        NetAssistantSettingActivity activity = Robolectric.buildActivity(
                NetAssistantSettingActivity.class,
                new Intent(mApp, NetAssistantSettingActivity.class)).setup().get();
        driveSettings(activity.getPreferenceScreen());
    }

    private void driveSettings(PreferenceScreen screen) {
        Preference limit = screen.findPreference("traffic_limit_setting");
        // With no monthly total stored, the limit entry starts disabled.
        assertFalse(limit.isEnabled());
        // Seeded limits, units and reminder times, so that the later steps can show which values
        // are rewritten and which are kept.
        mSettings.putInt("daily_limit", 20);
        mSettings.putInt("daily_limit_unit", 0);
        mSettings.putInt("monthly_limit", 300);
        mSettings.putInt("monthly_limit_unit", 1);
        mSettings.putString("daily_abnormal_remind_time", "2026-12-15");
        mSettings.putString("monthly_abnormal_remind_time", "2026-12");
        mSettings.putString("over_limitation_remind_time", "2026-12");

        // A total of 0 only warns and keeps the limit entry off.
        click(screen, "monthly_traffic_setting");
        // A total of 0 is rejected with the not-set toast: the limit entry stays off and the
        // over-limit reminder keeps its seeded value.
        ok(latestDialog(), R.id.total_traffic_edit, "0");
        assertEquals(mApp.getString(R.string.traffic_noset_dialog_content),
                ShadowToast.getTextOfLatestToast());
        assertFalse(limit.isEnabled());
        assertEquals("2026-12", mSettings.getString("over_limitation_remind_time", null));

        // 800 is stored, clears the over-limit reminder and opens the limit dialog.
        click(screen, "monthly_traffic_setting");
        ok(latestDialog(), R.id.total_traffic_edit, "800");
        assertEquals(800, mSettings.getInt("monthly_traffic", -1));
        // Storing a new total clears the over-limit reminder to "" and enables the limit entry.
        assertEquals("", mSettings.getString("over_limitation_remind_time", null));
        assertTrue(limit.isEnabled());

        // The limit dialog shows the stored limits; only the changed daily one is rewritten.
        AlertDialog limits = latestDialog();
        EditText daily = (EditText) limits.findViewById(R.id.daily_limit_edit);
        assertEquals("20", daily.getText().toString());
        assertEquals(0, ((Spinner) limits.findViewById(R.id.daily_limit_spinner))
                .getSelectedItemPosition());
        // Only the daily field changes, so the daily limit and its reminder are rewritten while
        // the monthly limit, unit and reminder keep their seeded values.
        ok(limits, R.id.daily_limit_edit, "30");
        assertEquals(30, mSettings.getInt("daily_limit", -1));
        assertEquals(0, mSettings.getInt("daily_limit_unit", -1));
        assertEquals("", mSettings.getString("daily_abnormal_remind_time", null));
        assertEquals(300, mSettings.getInt("monthly_limit", -1));
        assertEquals("2026-12", mSettings.getString("monthly_abnormal_remind_time", null));

        // OK dismissed the limit dialog; clicking the entry opens it again, and the monthly
        // spinner identifies it.
        assertFalse(limits.isShowing());
        click(screen, "traffic_limit_setting");
        assertNotNull(latestDialog().findViewById(R.id.monthly_limit_spinner));
        assertTrue(latestDialog().isShowing());

        // The checkboxes start checked; a click clears each flag, and the icon's cancels the
        // status notification.
        NotificationManager nm = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // A notification with id 0 is posted so that the icon setting's cancel can be seen; the
        // two clicks before it must leave the notification posted.
        nm.notify(0, new Notification());
        click(screen, "auto_disable_data_setting");
        click(screen, "roaming_reminder_setting");
        assertNotNull(shadowOf(nm).getNotification(0));
        click(screen, "icon_setting");
        // The defaults are true, so these checks prove false was written, not just that nothing
        // was stored.
        assertFalse(mSettings.getBoolean("enable_auto_disable_data", true));
        assertFalse(mSettings.getBoolean("enable_roam_remind", true));
        assertFalse(mSettings.getBoolean("enable_notifications", true));
        assertNull(shadowOf(nm).getNotification(0));
    }

    /** Does what a tap on the preference's row does. */
    private static void click(PreferenceScreen screen, String key) {
        screen.findPreference(key).performClick(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A null text presses OK on the dialog as it stands, without editing the field.
     */
    private static void ok(AlertDialog dialog, int editId, String text) {
        if (text != null) {
            ((EditText) dialog.findViewById(editId)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
