/*
 * Exercises two options-menu actions under Robolectric. The reset test adds its item through
 * MenuUtil.addMenuItem to a RoboMenu hosted by a set-up NetCounterActivity and answers the latest
 * AlertDialog. It checks that cancel keeps the daily rows, and that confirm zeroes this month for
 * both network types and the adjustment and shows a toast, while last month's row is kept. The
 * exit test fills a menu through the activity's own onCreateOptionsMenu and answers the dialog
 * inside ExitDialogFragment. It then checks the stopped service, the removed notification, the
 * service property and that the activity is finishing.
 */
package com.huawei.netassistant.util;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.huawei.netassistant.NetCounterActivity;
import com.huawei.netassistant.R;
import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.bean.TrafficAdjustBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.service.NetAssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the options menu of the screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuUtilTest {

    private static final long MB = 1024L * 1024L;

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void resetAsksThenZeroesThisMonth() {
        DailyTrafficDao daily = new DailyTrafficDao(mApp);
        Calendar day = Calendar.getInstance();
        // The test treats the fourth argument as the network type: the 10 + 5 MB row is type 0 and
        // the 7 MB row is not, which is why this month's type 0 total reads 15 MB.
        daily.insert(new DailyTrafficBean(0, 10 * MB, 5 * MB, 0, date(day)));
        daily.insert(new DailyTrafficBean(0, 7 * MB, 0, 1, date(day)));
        day.add(Calendar.MONTH, -1);
        // A 3 MB row dated one month back, which lies outside the reset.
        daily.insert(new DailyTrafficBean(0, 3 * MB, 0, 0, date(day)));
        // The yyyy-MM prefix of that date is the month key passed to getTotalByMonth.
        String lastMonth = date(day).substring(0, 7);
        TrafficAdjustDao adjust = new TrafficAdjustDao(mApp);
        // A non-zero adjustment, so the reset can be seen clearing both total and balance.
        adjust.insertOrUpdateTotal(40f, 25 * MB);

        RoboMenu menu = new RoboMenu(mApp);
        // addMenuItem is handed a live activity, so one is built and run through setup first.
        MenuUtil.addMenuItem(menu, MenuUtil.OPTION_RESET_TRAFFIC, Robolectric.buildActivity(
                NetCounterActivity.class).setup().get());
        assertEquals(1, menu.size());
        RoboMenuItem reset = (RoboMenuItem) menu.getItem(0);

        // Cancel changes nothing.
        reset.click();
        // press clicks a button on the dialog the click opened, then runs the main looper.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(15 * MB, daily.getTotalOfCurMonth(0));

        reset.click();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, daily.getTotalOfCurMonth(0));
        assertEquals(0, daily.getTotalOfCurMonth(1));
        // Last month's 3 MB survives, so the reset reaches only the current month.
        assertEquals(3 * MB, daily.getTotalByMonth(lastMonth, 0));
        TrafficAdjustBean bean = adjust.getTrafficAdjust();
        assertEquals(0f, bean.getAdjustTotal(), 0f);
        assertEquals(0, bean.getAdjustBalance());
        assertEquals(mApp.getString(R.string.traffic_data_empty_complete),
                ShadowToast.getTextOfLatestToast());
    }

    /** IS_TABLET holds on SDK 35, so a phone screen's exit also asks through ExitDialogFragment. */
    @Test
    public void exitOnPhoneScreenStopsServiceAndNotification() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // A notification with id 0 is posted so its removal on exit can be seen.
        nm.notify(0, new Notification());
        NetCounterActivity activity = Robolectric.buildActivity(NetCounterActivity.class,
                new Intent(mApp, NetCounterActivity.class)).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        // Fills the RoboMenu as the framework would, so the exit item can be found by its title.
        activity.onCreateOptionsMenu(menu);
        menu.findMenuItem(activity.getString(R.string.menu_exit)).click();
        // The click only schedules the dialog fragment; running the pending transactions attaches
        // it so that findFragmentByTag finds it.
        activity.getFragmentManager().executePendingTransactions();

        DialogFragment exit = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("ExitDialogFragment");
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs what the positive click posted to the main looper before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(mApp, NetAssistantService.class),
                shadowOf(mApp).getNextStoppedService().getComponent());
        assertNull(shadowOf(nm).getNotification(0));
        assertEquals("2", SystemProperties.get("hw.service.netassistant"));
        assertTrue(activity.isFinishing());
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String date(Calendar day) {
        // Locale.US keeps the digits ASCII whatever the default locale is, matching the stored
        // yyyy-MM-dd dates.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }
}
