/*
 * Checks the traffic counter screen in both of its hosts: the "netcounter" fragment inside
 * MainTabForTable and NetCounterActivity. Each test first checks the values computed from the rows
 * storeTraffic writes, then checks that an AUTO_REFRESH broadcast's extras replace them. Last, it
 * checks that tapping the month row starts TrafficSortTab. assertScreen reads the total, used,
 * remaining, today and Wi-Fi month texts and the percent bar, and both tests share it and
 * assertDetailOpens.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the traffic counter, as the tablet fragment and as the phone activity. */
@RunWith(RobolectricTestRunner.class)
public class NetCounterTest {

    /**
     * Bytes in one MB; the screen shows sizes in MB with two decimals, so 400 * MB reads
     * "400.00MB".
     */
    private static final long MB = 1024L * 1024L;

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Quota 1000 MB; 300 MB mobile counted today plus a 100 MB adjustment; 50 MB Wi-Fi. */
    @Before
    public void storeTraffic() {
        // The quota is stored in MB, so 1000 here is shown as "1000.00MB".
        new SettingsDao(mApp).putInt("monthly_traffic", 1000);
        DailyTrafficDao daily = new DailyTrafficDao(mApp);
        String today = DateUtil.getDefDateFormat("yyyy-MM-dd", null).format(new Date());
        // The two byte counts of this row, 200 MB and 100 MB, make the 300 MB shown as today's
        // mobile use; the next row's 40 MB and 10 MB make the 50 MB Wi-Fi month.
        daily.insert(new DailyTrafficBean(0, 200 * MB, 100 * MB, 0, today));
        daily.insert(new DailyTrafficBean(0, 40 * MB, 10 * MB, 1, today));
        // The adjustment's 100 MB is added to the counted 300 MB, so the month used is 400 MB.
        new TrafficAdjustDao(mApp).insertOrUpdateTotal(400f, 100 * MB);
    }

    @Test
    public void fragmentShowsStoreRefreshesAndOpensDetail() {
        MainTabForTable activity = Robolectric.buildActivity(MainTabForTable.class,
                new Intent(mApp, MainTabForTable.class)).setup().get();
        View view = activity.getFragmentManager().findFragmentByTag("netcounter").getView();
        // Trace: used 300 + 100 = 400 MB, remaining 1000 - 400 = 600 MB, percent 400 / 1000 = 40.
        assertScreen(view, "1000.00MB", "400.00MB", "600.00MB", "300.00MB", "50.00MB", 40);

        // Used beyond the quota: nothing remains and the bar is full.
        Intent refresh = new Intent("android.intent.action.NetAssistant.AUTO_REFRESH")
                .putExtra("monthtotal", 100 * MB).putExtra("dsmonthspend", 150 * MB)
                .putExtra("dstodayspend", 2 * MB).putExtra("wifimonthspend", 3 * MB)
                .putExtra("wifitodayspend", MB);
        mApp.sendBroadcast(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // Used 150 MB against a 100 MB quota shows remaining "0.00B" and caps the bar at 100
        // rather than 150 or a negative remainder.
        assertScreen(view, "100.00MB", "150.00MB", "0.00B", "2.00MB", "3.00MB", 100);
        // Today's Wi-Fi use is read from wifitodayspend only in this check.
        assertEquals("1.00MB", text(view, R.id.curDayUseWifi));

        assertDetailOpens(activity, view);
    }

    @Test
    public void activityShowsStoreRefreshesAndOpensDetail() {
        NetCounterActivity activity = Robolectric.buildActivity(NetCounterActivity.class,
                new Intent(mApp, NetCounterActivity.class)).setup().get();
        View view = activity.getWindow().getDecorView();
        assertScreen(view, "1000.00MB", "400.00MB", "600.00MB", "300.00MB", "50.00MB", 40);
        // The activity has a second bar, netCountHighlight, that carries the same percent.
        assertEquals(40, ((ProgressBar) view.findViewById(R.id.netCountHighlight)).getProgress());

        // A refresh without a quota shows the unset text.
        mApp.sendBroadcast(new Intent("android.intent.action.NetAssistant.AUTO_REFRESH")
                .putExtra("dsmonthspend", 5 * MB));
        shadowOf(Looper.getMainLooper()).idle();
        // Without monthtotal both the total and the remaining text show this unset string, the
        // absent today and Wi-Fi extras read "0.00B", and the percent is 0.
        String unset = mApp.getString(R.string.notify_unset_title);
        assertScreen(view, unset, "5.00MB", unset, "0.00B", "0.00B", 0);

        assertDetailOpens(activity, view);
    }

    private void assertScreen(View view, String total, String used, String remain, String today,
            String wifiMonth, int percent) {
        assertEquals(total, text(view, R.id.monthSetView));
        assertEquals(used, text(view, R.id.curMonthUseView));
        assertEquals(remain, text(view, R.id.curMonthRemainView));
        assertEquals(today, text(view, R.id.curDayUse));
        assertEquals(wifiMonth, text(view, R.id.curMounthUseWifi));
        assertEquals(percent + "%", text(view, R.id.netCountResult));
        assertEquals(percent, ((ProgressBar) view.findViewById(R.id.netCountBar)).getProgress());
    }

    private void assertDetailOpens(Activity activity, View view) {
        // getNextStartedActivity consumes the start it returns, so each call checks only the start
        // this click caused.
        view.findViewById(R.id.month_used).performClick();
        assertEquals(new ComponentName(mApp, TrafficSortTab.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
