/*
 * Robolectric tests that drive the traffic-adjust dialog through its settings preference, on the
 * tablet screen and on the phone settings activity, then read back what TrafficAdjustDao stored.
 * Each test starts with 100 MB counted for today, so the stored balance is the entered total in MB
 * minus 100 MB. For example, 150 gives 50 MB and 0 gives -100 MB. The adjust helper reopens the
 * dialog every time and idles the main looper so storing finishes before assertStored reads.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.bean.TrafficAdjustBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: adjusting this month's used traffic, on the tablet and on the phone settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AdjustTrafficTest {

    private static final long MB = 1024L * 1024L;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final TrafficAdjustDao mAdjust = new TrafficAdjustDao(mApp);

    /** 100 MB of mobile traffic counted today. */
    @Before
    public void countTraffic() {
        DailyTrafficBean today = new DailyTrafficBean();
        // Receive and transmit bytes together make the 100 MB the balance is measured against.
        today.setRxBytes(60 * MB);
        today.setTxBytes(40 * MB);
        new DailyTrafficDao(mApp).insert(today);
    }

    @Test
    public void tabletDialogStoresTotalAndBalance() {
        MainTabForTable activity = Robolectric.buildActivity(MainTabForTable.class,
                new Intent(mApp, MainTabForTable.class)).setup().get();
        // Tab 1 puts the settings fragment in place; executePendingTransactions makes it findable
        // by its tag right away.
        activity.getActionBar().setSelectedNavigationItem(1);
        activity.getFragmentManager().executePendingTransactions();
        PreferenceScreen screen = ((NetAssistantSettingFragment) activity.getFragmentManager()
                .findFragmentByTag("settings")).getPreferenceScreen();

        adjust(screen, "150");
        // 150 MB entered minus 100 MB used leaves 50 MB.
        assertStored(150f, 50 * MB);
        // The tablet offers no carrier queries in this dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.query_message_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.query_phone_button).getVisibility());

        // Text that is no number stores nothing; a lone "." stores 0.
        adjust(screen, "1.5.0");
        // Still the previous values, showing that the invalid text stored nothing.
        assertStored(150f, 50 * MB);
        adjust(screen, ".");
        // The lone "." counts as 0 MB, leaving 0 - 100 = -100 MB.
        assertStored(0f, -100 * MB);
    }

    @Test
    public void phoneDialogKeepsOkOffWhileEmptyAndStores() {
        NetAssistantSettingActivity activity = Robolectric.buildActivity(
                NetAssistantSettingActivity.class,
                new Intent(mApp, NetAssistantSettingActivity.class)).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();

        screen.findPreference("traffic_adjust_setting").performClick(screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText edit = (EditText) dialog.findViewById(R.id.traffic_adjust_edit);
        // OK starts disabled on the empty field and follows the field's text as it changes.
        assertFalse(ok.isEnabled());
        edit.setText(".");
        assertTrue(ok.isEnabled());
        edit.setText("");
        assertFalse(ok.isEnabled());
        edit.setText(".");
        ok.performClick();
        // Idling lets the store run before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertStored(0f, -100 * MB);

        adjust(screen, "150");
        assertStored(150f, 50 * MB);
    }

    /** Opens the adjust dialog from its settings entry, enters the MB value and presses OK. */
    private static void adjust(PreferenceScreen screen, String mb) {
        screen.findPreference("traffic_adjust_setting").performClick(screen);
        // Idling lets the dialog appear before getLatestDialog fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.traffic_adjust_edit)).setText(mb);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStored(float total, long balance) {
        TrafficAdjustBean bean = mAdjust.getTrafficAdjust();
        // A delta of 0 demands an exact float match.
        assertEquals(total, bean.getAdjustTotal(), 0f);
        assertEquals(balance, bean.getAdjustBalance());
    }
}
