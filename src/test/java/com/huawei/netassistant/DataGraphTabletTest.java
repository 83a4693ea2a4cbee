/*
 * Robolectric tests that fill the daily-traffic and adjustment tables, start the tablet graph
 * activity for mobile traffic (device type 0), and check what it shows. The first test drives one
 * activity instance through a fixed order of steps: go back a month, draw the chart, switch to the
 * daily list, pick a month in the dialog, then switch back to the chart. Each step relies on the
 * screen state the step before it left. The native graphics mode gives real pixels, so render and
 * dotInColumn can look for dot colours in the drawn bitmap.
 */
package com.huawei.netassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Job 13: the tablet's monthly graph, started from the mobile tab of TrafficSortTab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataGraphTabletTest {

    /**
     * One mebibyte (1,048,576 bytes); the app shows byte sums with two decimals, so 3 * MB + MB
     * reads "4.00MB".
     */
    private static final long MB = 1024 * 1024;

    /** The tablet chart's dot colour for a day with data. */
    private static final int DOT = Color.rgb(153, 204, 0);

    /**
     * Months are worked out from today's date, so the test stays valid whenever it runs; only the
     * current month and the one two months back hold mobile rows.
     */
    @Test
    public void navigatesMonthsWithDataDrawsTheDaysAndTogglesTheDailyList() {
        // The application context backs both DAOs and the activity, so rows written here are the
        // ones the activity reads.
        Context context = RuntimeEnvironment.getApplication();
        Calendar month = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.US);
        String cur = format.format(month.getTime());
        // The month between cur and old gets no rows, so "previous" has to skip over it.
        month.add(Calendar.MONTH, -2);
        String old = format.format(month.getTime());
        DailyTrafficDao daily = new DailyTrafficDao(context);
        // The second bean argument shows up as the download column and the third as the upload
        // column, as the list checks further down confirm; the fourth argument is 0 for mobile and
        // 1 for Wi-Fi.
        daily.insert(new DailyTrafficBean(0, 3 * MB, MB, 0, cur + "-01"));
        daily.insert(new DailyTrafficBean(0, 2 * MB, MB, 0, old + "-05"));
        daily.insert(new DailyTrafficBean(0, 5 * MB, 2 * MB, 0, old + "-20"));
        // This row is large enough that the month total would visibly change if Wi-Fi traffic were
        // counted for device type 0.
        daily.insert(new DailyTrafficBean(0, 50 * MB, 0, 1, old + "-12")); // Wi-Fi only
        // The 6 MB balance appears only once the current month is selected in the list, as the
        // steps below check.
        new TrafficAdjustDao(context).insertOrUpdateTotal(10f, 6 * MB);

        // Device type 0 selects mobile traffic, so the day-12 Wi-Fi row is left out of every sum
        // and of the chart.
        Intent intent = new Intent(context, DataGraphActivityForTablet.class)
                .putExtra("com.huawei.netassistant.devicetype", 0);
        DataGraphActivityForTablet graph =
                Robolectric.buildActivity(DataGraphActivityForTablet.class, intent).setup().get();
        // The current month's total is 3 MB down plus 1 MB up, which gives 4.00MB; "next" is
        // disabled because no month is newer.
        assertEquals("4.00MB", text(graph, R.id.set_total));
        assertFalse(graph.findViewById(R.id.set_time_button_next).isEnabled());

        // Previous skips the month without data.
        graph.findViewById(R.id.set_time_button_pre).performClick();
        // The old month's total is day 5 (2 + 1 MB) plus day 20 (5 + 2 MB), which gives 10.00MB;
        // the 50 MB Wi-Fi row adds nothing.
        assertEquals("10.00MB", text(graph, R.id.set_total));
        assertEquals(old, text(graph, R.id.set_time_button));
        // "Previous" is disabled because no stored month is older than old, and "next" is now
        // enabled because cur is newer.
        assertFalse(graph.findViewById(R.id.set_time_button_pre).isEnabled());
        assertTrue(graph.findViewById(R.id.set_time_button_next).isEnabled());

        // The chart puts a dot on days 5 and 20, none on day 12 (Wi-Fi only).
        Bitmap chart = render(graph);
        // The chart has to be drawn into a bitmap first, because the dots exist only as pixels.
        assertTrue(dotInColumn(chart, 5));
        assertTrue(dotInColumn(chart, 20));
        assertFalse(dotInColumn(chart, 12));

        // The list shows the month's rows and sums, without an adjustment for that month.
        graph.findViewById(R.id.detailList).performClick();
        // The same button switches between views, and its label now offers the way back to the
        // graph.
        assertEquals(graph.getString(R.string.show_graph), text(graph, R.id.detailList));
        ListAdapter rows = ((ListView) graph.findViewById(android.R.id.list)).getAdapter();
        // Only the two mobile days of the old month count; the Wi-Fi day gives no row.
        assertEquals(2, rows.getCount());
        // Row 1 is day 20, so the list runs in ascending date order.
        View row = rows.getView(1, null, null);
        assertEquals(old + "-20", text(row, R.id.count_details_date));
        assertEquals("2.00MB", text(row, R.id.count_details_up));
        assertEquals("5.00MB", text(row, R.id.count_details_load));
        assertEquals("7.00MB", text(row, R.id.count_details_total));
        // Upload is 1 + 2 = 3 MB, download is 2 + 5 = 7 MB, and the day total is their sum, 10 MB.
        assertEquals("3.00MB", text(graph, R.id.traffic_column_total_upload));
        assertEquals("7.00MB", text(graph, R.id.traffic_column_total_download));
        assertEquals("10.00MB", text(graph, R.id.traffic_column_total_day));
        // The balance is not shown for a month other than the current one.
        assertEquals(View.INVISIBLE, graph.findViewById(R.id.correct_layout).getVisibility());

        // The picker's OK selects the newest month; the list follows with its adjustment.
        graph.findViewById(R.id.set_time_button).performClick();
        // Idling the main looper lets the dialog opened by the click appear before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner months = picker.findViewById(R.id.select_show_month);
        // The last entry in the spinner is the newest month that has data, which is cur.
        months.setSelection(months.getCount() - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cur, text(graph, R.id.set_time_button));
        assertFalse(graph.findViewById(R.id.set_time_button_next).isEnabled());
        // The list now holds only cur's single day-01 row.
        assertEquals(1, ((ListView) graph.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, graph.findViewById(R.id.correct_layout).getVisibility());
        // The balance shown is the 6 MB stored by insertOrUpdateTotal above.
        assertEquals("6.00MB", text(graph, R.id.detail_list_correction_flow));

        // Back to the chart, with the month total.
        graph.findViewById(R.id.detailList).performClick();
        // Switching back puts a GraphicalView as the first child of the chart container again.
        assertTrue(((ViewGroup) graph.findViewById(R.id.lineLayoutAddGraghView)).getChildAt(0)
                instanceof GraphicalView);
        assertEquals(View.VISIBLE, graph.findViewById(R.id.total_layout).getVisibility());
    }

    /**
     * This time the current month has no rows at all, so "previous" has to land on the newest
     * stored month (one month back), not on the month right before the one on screen.
     */
    @Test
    public void previousFromAMonthWithoutDataLandsOnTheNewestStoredMonth() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar month = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.US);
        month.add(Calendar.MONTH, -1);
        String newest = format.format(month.getTime());
        month.add(Calendar.MONTH, -2);
        String older = format.format(month.getTime());
        DailyTrafficDao daily = new DailyTrafficDao(context);
        daily.insert(new DailyTrafficBean(0, 2 * MB, MB, 0, older + "-05"));
        daily.insert(new DailyTrafficBean(0, 4 * MB, MB, 0, newest + "-05"));

        Intent intent = new Intent(context, DataGraphActivityForTablet.class)
                .putExtra("com.huawei.netassistant.devicetype", 0);
        DataGraphActivityForTablet graph =
                Robolectric.buildActivity(DataGraphActivityForTablet.class, intent).setup().get();
        graph.findViewById(R.id.set_time_button_pre).performClick();
        assertEquals(newest, text(graph, R.id.set_time_button));
        // The newest stored month holds 4 MB down plus 1 MB up, which gives 5.00MB.
        assertEquals("5.00MB", text(graph, R.id.set_total));
    }

    /** Draws the chart view at its container's size. */
    private static Bitmap render(DataGraphActivityForTablet graph) {
        // The container's layout params must hold fixed pixel sizes; a negative value such as
        // MATCH_PARENT would make createBitmap throw.
        ViewGroup box = graph.findViewById(R.id.lineLayoutAddGraghView);
        GraphicalView chart = (GraphicalView) box.getChildAt(0);
        int width = box.getLayoutParams().width;
        int height = box.getLayoutParams().height;
        // Measuring and laying out at exactly the container's size gives the chart definite bounds
        // before it draws.
        chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background means a pixel can only equal DOT if the chart drew it.
        canvas.drawColor(Color.WHITE);
        chart.draw(canvas);
        return bitmap;
    }

    /**
     * Whether a dot is drawn at the day's x, give or take 2 px as the grid lines cross it: the
     * portrait tablet chart spans 0.8 of the width from a left margin of 75dp, its plot starts
     * 20 px in, and the X axis runs from 0 to 31.5.
     */
    private static boolean dotInColumn(Bitmap chart, int day) {
        // The 75dp margin is turned into pixels with the screen density.
        float margin = 75 * RuntimeEnvironment.getApplication().getResources()
                .getDisplayMetrics().density;
        // The margin is cut to whole pixels before the 20 px plot offset is added, and the chart's
        // right edge is cut the same way.
        float left = (int) margin + 20;
        float right = (int) margin + (int) (chart.getWidth() * 0.8);
        // The X axis spans 31.5 units. For an 800 px wide bitmap at density 1: left = 95 and right
        // = 75 + 640 = 715, so day 5 gives x = round(95 + 5 * 620 / 31.5) = 193.
        int x = Math.round(left + day * (right - left) / 31.5f);
        // Five columns are scanned, each over the full height, because a grid line can cover the
        // dot's centre column.
        for (int dx = -2; dx <= 2; dx++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                if (chart.getPixel(x + dx, y) == DOT) {
                    return true;
                }
            }
        }
        // The colour must match exactly, so a dot drawn in any other shade is not counted.
        return false;
    }

    /**
     * parent is either a list row View or the activity; the view found must be a TextView.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((DataGraphActivityForTablet) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
