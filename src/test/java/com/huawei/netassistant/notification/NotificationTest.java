/*
 * Tests NetAssistantNotification's ongoing status notification (id 0), its alert notification (id
 * 1), and the dialog activities the alerts open. ShadowPhoneFactory is registered as a shadow for
 * the whole class. alert() posts an alert and reads back the intent saved in its PendingIntent. It
 * then starts NotificationDialog with that intent, clicks one button, and runs the main looper so
 * the click's effects land. Mobile data and roaming are read from Settings.Secure, and the later
 * steps of a test build on the state that earlier clicks left behind.
 */
package com.huawei.netassistant.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.netassistant.MainTabForTable;
import com.huawei.netassistant.R;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.host.ShadowPhoneFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: status notification, alert notifications and the dialogs they open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneFactory.class)
public class NotificationTest {
    /**
     * One MB in bytes, so 300 * MB formats as "300.00MB".
     */
    private static final long MB = 1048576L;

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Reads the notification the shadow manager holds under that id; it is null once cancelled.
     */
    private Notification posted(int id) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void statusNotificationShowsUsedRemainingAndPercent() {
        NetAssistantNotification notification = new NetAssistantNotification(mApp);
        // Used 300 MB of a 300 + 700 MB quota gives 300 / 1000 = 30 percent on the progress bar.
        notification.sendNotification(true, 300 * MB, 700 * MB, 0);

        Notification nf = posted(0);
        // contentView is RemoteViews; apply() inflates it into real views so their text can be
        // read.
        View view = nf.contentView.apply(mApp, new FrameLayout(mApp));
        assertEquals("300.00MB", text(view, R.id.traffic_used));
        assertEquals("700.00MB", text(view, R.id.traffic_remain));
        assertEquals(30, ((ProgressBar) view.findViewById(R.id.processbar)).getProgress());
        assertTrue((nf.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(MainTabForTable.class.getName(), shadowOf(nf.contentIntent).getSavedIntent()
                .getComponent().getClassName());

        // No quota: the remaining text is the unset title and the bar stays empty.
        notification.sendNotification(false, 300 * MB, 0, 1);
        view = posted(0).contentView.apply(mApp, new FrameLayout(mApp));
        assertEquals(mApp.getString(R.string.notify_unset_title), text(view, R.id.traffic_remain));
        assertEquals(0, ((ProgressBar) view.findViewById(R.id.processbar)).getProgress());

        // Cancelling removes notification 0 from the manager.
        notification.cancel();
        assertNull(posted(0));
    }

    /** Posts the alert, checks its text, opens its dialog from the PendingIntent, clicks. */
    private Activity alert(int type, long used, long remain, String message, int button) {
        new NetAssistantNotification(mApp).sendAlertNotification(used, remain, type);
        // The dialog is opened from the notification's own intent, so its message and type extras
        // are tested as posted.
        Intent intent = shadowOf(posted(1).contentIntent).getSavedIntent();
        assertEquals(NotificationDialog.class.getName(), intent.getComponent().getClassName());
        assertEquals(message, intent.getStringExtra("message"));
        assertEquals(type, intent.getIntExtra("type", -1));

        // setup() shows the dialog, which getLatestAlertDialog then returns.
        Activity dialogActivity = Robolectric.buildActivity(NotificationDialog.class, intent)
                .setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling runs work the click queued, such as broadcasts and receivers, before the caller
        // reads the settings.
        ShadowLooper.idleMainLooper();
        assertTrue(dialogActivity.isFinishing());
        return dialogActivity;
    }

    private int secure(String name) {
        // -1 when the key is unset, so an unwritten value fails against both 0 and 1.
        return Settings.Secure.getInt(mApp.getContentResolver(), name, -1);
    }

    @Test
    public void alertDialogButtonsActAsTheTypeSays() {
        // Data and roaming start on, so a button that turns them off shows up as a change to 0.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        Settings.Secure.putInt(mApp.getContentResolver(), "data_roaming", 1);

        // Daily limit: ignore leaves data on.
        alert(0, 30 * MB, 400 * MB, mApp.getString(R.string.notification_daily_abnormal,
                "30.00MB", "400.00MB"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, secure("mobile_data"));

        // Monthly limit: a negative remainder shows as zero.
        alert(1, 990 * MB, -MB, mApp.getString(R.string.notification_ninetynine_percent,
                "990.00MB", "0.00B"), DialogInterface.BUTTON_NEGATIVE);
        // A remainder of -1 MB is formatted as "0.00B".
        assertEquals(1, secure("mobile_data"));

        // Roaming: disconnect turns data and roaming off (broadcast, receiver, phone).
        alert(3, 0, 0, mApp.getString(R.string.notification_roaming_alert),
                DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, secure("mobile_data"));
        assertEquals(0, secure("data_roaming"));

        // Over the quota with auto-disable on (default): the negative button switches data on.
        alert(2, 1100 * MB, -100 * MB, mApp.getString(R.string.notification_over_limit_switch_on),
                DialogInterface.BUTTON_NEGATIVE);
        // The roaming step left data at 0; with auto-disable on, the negative button of type 2
        // sets it back to 1.
        assertEquals(1, secure("mobile_data"));

        // Over the quota with auto-disable off: the positive button disconnects.
        new SettingsDao(mApp).putBoolean("enable_auto_disable_data", false);
        // 1100 MB / 1024 = 1.074, formatted as "1.07GB".
        alert(2, 1100 * MB, -100 * MB, mApp.getString(R.string.notification_over_limit_switch_off,
                "1.07GB", 0L), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, secure("mobile_data"));

        // Data switched on over the quota: yes keeps it, no turns it off.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        String exceed = mApp.getString(R.string.notification_exceed_open_data_service, "1.07GB");
        alert(4, 1100 * MB, 0, exceed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, secure("mobile_data"));
        alert(4, 1100 * MB, 0, exceed, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, secure("mobile_data"));
    }

    @Test
    public void alertDialogIsShownOnceAcrossPauseAndResume() {
        new NetAssistantNotification(mApp).sendAlertNotification(30 * MB, 400 * MB, 0);
        Intent intent = shadowOf(posted(1).contentIntent).getSavedIntent();
        ActivityController<NotificationDialog> controller =
                Robolectric.buildActivity(NotificationDialog.class, intent).setup();
        // A pause and resume must not show a second copy; of all dialogs shown during the test,
        // exactly one is still showing.
        controller.pause().resume();
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing += dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, showing);
    }

    @Test
    public void dialogExOffersOnlyIgnoreWithoutTheEclairApi() {
        // NotificationDialogEx is started directly with type 3 extras, with no notification behind
        // it.
        Intent intent = new Intent(mApp, NotificationDialogEx.class)
                .putExtra("message", "m").putExtra("type", 3);
        Activity activity = Robolectric.buildActivity(NotificationDialogEx.class, intent)
                .setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("m", shadowOf(dialog).getMessage().toString());
        // Only the negative button is offered, and clicking it finishes the activity.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
