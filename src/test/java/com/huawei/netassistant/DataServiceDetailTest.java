/*
 * Robolectric tests for the phone graph activity and the daily list activity it opens. The graph
 * tests fill the daily table, start the graph with a device type, and check month navigation, the
 * picker dialog, and the intent that the list button sends. The list tests start the list directly
 * with the same date and type extras (see startList) and check its rows, column sums, and whether
 * the adjustment balance is shown. Months are always relative to today's date, and sizes are
 * multiples of MB.
 */
package com.huawei.netassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 14 and 15: the phone's monthly graph and the daily list it opens. */
@RunWith(RobolectricTestRunner.class)
public class DataServiceDetailTest {

    /**
     * One mebibyte; sums are shown with two decimals, such as "3.00MB".
     */
    private static final long MB = 1024 * 1024;

    /**
     * Both fields are set once per test instance, so every test starts from the current date and
     * application.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The current month as "yyyy-MM", the same format the activities show and take as the date
     * extra.
     */
    private final String mCur = month(0);

    /**
     * Device type 1 selects Wi-Fi. The month one back holds only a mobile row, so Wi-Fi navigation
     * has to skip it in both directions.
     */
    @Test
    public void graphNavigatesMonthsWithDataAndOpensTheDailyList() {
        String old = month(-2);
        DailyTrafficDao daily = new DailyTrafficDao(mContext);
        // The current month's Wi-Fi total is 3 + 1 MB, which gives 4.00MB.
        daily.insert(new DailyTrafficBean(0, 3 * MB, MB, 1, mCur + "-01"));
        daily.insert(new DailyTrafficBean(0, 2 * MB, MB, 1, old + "-05"));
        daily.insert(new DailyTrafficBean(0, 9 * MB, 0, 0, month(-1) + "-05")); // mobile only

        Intent intent = new Intent(mContext, DataServiceDetailGraphActivity.class)
                .putExtra("com.huawei.netassistant.devicetype", 1);
        Activity graph = Robolectric.buildActivity(DataServiceDetailGraphActivity.class, intent)
                .setup().get();
        // For device type 1 the title reads as Wi-Fi traffic.
        assertEquals(graph.getString(R.string.wifi_traffic),
                text(graph, R.id.traffic_titie_textView));
        assertEquals("4.00MB", text(graph, R.id.set_total));
        assertFalse(graph.findViewById(R.id.set_time_button_next).isEnabled());

        graph.findViewById(R.id.set_time_button_pre).performClick();
        assertEquals(old, text(graph, R.id.set_time_button));
        // The old month holds 2 + 1 MB, which gives 3.00MB; "previous" is then disabled because
        // nothing older is stored.
        assertEquals("3.00MB", text(graph, R.id.set_total));
        assertFalse(graph.findViewById(R.id.set_time_button_pre).isEnabled());

        // Going "next" from old skips the mobile-only month and returns to cur.
        graph.findViewById(R.id.set_time_button_next).performClick();
        assertEquals(mCur, text(graph, R.id.set_time_button));
        assertFalse(graph.findViewById(R.id.set_time_button_next).isEnabled());

        // The picker's OK selects the oldest month: first year, then its first month.
        graph.findViewById(R.id.set_time_button).performClick();
        // Idling the looper lets the picker dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.select_show_year)).setSelection(0);
        // The looper is idled after choosing the year so the work that selection triggers runs
        // before the month is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) picker.findViewById(R.id.select_show_month)).setSelection(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Year 0 and month 0 give the oldest month with Wi-Fi data, which is old.
        assertEquals(old, text(graph, R.id.set_time_button));
        assertEquals("3.00MB", text(graph, R.id.set_total));

        // On the phone the list opens as a separate activity, and its intent carries the shown
        // month and the device type.
        graph.findViewById(R.id.detailList).performClick();
        Intent list = shadowOf(graph).getNextStartedActivity();
        assertEquals(DataServiceDetailListActivity.class.getName(),
                list.getComponent().getClassName());
        assertEquals(old, list.getStringExtra("com.huawei.netassistant.date"));
        // dateType equals the graph's device type (1); the default of -1 would show that the extra
        // was missing.
        assertEquals(1, list.getIntExtra("com.huawei.netassistant.dateType", -1));
    }

    /**
     * For mobile (type 0) the current month is empty, so "previous" has to jump to month -1, the
     * newest stored month, and not to month -3.
     */
    @Test
    public void previousFromAMonthWithoutDataLandsOnTheNewestStoredMonth() {
        DailyTrafficDao daily = new DailyTrafficDao(mContext);
        daily.insert(new DailyTrafficBean(0, 2 * MB, MB, 0, month(-3) + "-05"));
        daily.insert(new DailyTrafficBean(0, 4 * MB, MB, 0, month(-1) + "-05"));

        Intent intent = new Intent(mContext, DataServiceDetailGraphActivity.class)
                .putExtra("com.huawei.netassistant.devicetype", 0);
        Activity graph = Robolectric.buildActivity(DataServiceDetailGraphActivity.class, intent)
                .setup().get();
        graph.findViewById(R.id.set_time_button_pre).performClick();
        assertEquals(month(-1), text(graph, R.id.set_time_button));
        // Month -1 holds 4 + 1 MB, which gives 5.00MB.
        assertEquals("5.00MB", text(graph, R.id.set_total));
    }

    /**
     * Two mobile days and one Wi-Fi day in the current month, plus a negative balance.
     */
    @Test
    public void dailyListShowsRowsSumsAndTheAdjustment() {
        DailyTrafficDao daily = new DailyTrafficDao(mContext);
        daily.insert(new DailyTrafficBean(0, 3 * MB, MB, 0, mCur + "-02"));
        // The day-01 row is inserted after the day-02 row, yet it comes first in the list, so the
        // list is sorted by date and not by insertion order.
        daily.insert(new DailyTrafficBean(0, 2 * MB, 2 * MB, 0, mCur + "-01"));
        daily.insert(new DailyTrafficBean(0, 6 * MB, MB, 1, mCur + "-01")); // Wi-Fi
        new TrafficAdjustDao(mContext).insertOrUpdateTotal(20f, -3 * MB);

        Activity list = startList(0);
        ListAdapter rows = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
        // Type 0 ignores the Wi-Fi row, which leaves two rows.
        assertEquals(2, rows.getCount());
        View row = rows.getView(1, null, null);
        assertEquals(mCur + "-02", text(row, R.id.count_details_date));
        assertEquals("1.00MB", text(row, R.id.count_details_up));
        assertEquals("3.00MB", text(row, R.id.count_details_load));
        assertEquals("4.00MB", text(row, R.id.count_details_total));
        // Upload is 1 + 2 = 3 MB, download is 3 + 2 = 5 MB, and the total is 8 MB.
        assertEquals("3.00MB", text(list, R.id.traffic_column_total_upload));
        assertEquals("5.00MB", text(list, R.id.traffic_column_total_download));
        assertEquals("8.00MB", text(list, R.id.traffic_column_total_day));
        assertEquals(View.VISIBLE, list.findViewById(R.id.correct_layout).getVisibility());
        // A negative balance is still shown, with its sign.
        assertEquals("-3.00MB", text(list, R.id.detail_list_correction_flow));

        // Never for Wi-Fi, even with a balance.
        list = startList(1);
        // The Wi-Fi list sums only the 6 + 1 MB row, and the balance stays hidden.
        assertEquals("7.00MB", text(list, R.id.traffic_column_total_day));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.correct_layout).getVisibility());
    }

    @Test
    public void dailyListHidesTheAdjustmentForAZeroBalance() {
        // A zero balance with no rows at all.
        new TrafficAdjustDao(mContext).insertOrUpdateTotal(20f, 0);

        Activity list = startList(0);
        // The list is empty, the total reads "0.00B", and the balance layout stays hidden.
        assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getCount());
        assertEquals("0.00B", text(list, R.id.traffic_column_total_day));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.correct_layout).getVisibility());
    }

    /** Starts the list as the graph's list button does. */
    private Activity startList(int type) {
        // Always uses the current month, so the balance rules for the current month apply.
        Intent intent = new Intent(mContext, DataServiceDetailListActivity.class)
                .putExtra("com.huawei.netassistant.date", mCur)
                .putExtra("com.huawei.netassistant.dateType", type);
        return Robolectric.buildActivity(DataServiceDetailListActivity.class, intent).setup().get();
    }

    /**
     * A negative offset goes back in time, and Calendar.add rolls the year as well; for example,
     * January with offset -1 gives December of the year before.
     */
    private static String month(int offset) {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, offset);
        return new SimpleDateFormat("yyyy-MM", Locale.US).format(month.getTime());
    }

    /**
     * parent is a row View or an Activity, and the id must point to a TextView.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
