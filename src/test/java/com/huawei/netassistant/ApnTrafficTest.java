/*
 * Robolectric tests for ApnTrafficActivity that seed a test carriers provider and per-APN traffic
 * rows dated today. They then check which APNs the list shows, with their names, progress bars and
 * sizes. A traffic row is listed only when the carriers table names its APN for the current
 * operator numeric, which is taken from the SIM property or, when that is empty, from the stored
 * setting. Rows with the same APN and type are summed, and each bar is that row's share of the
 * largest one.
 */
package com.huawei.netassistant;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.netassistant.bean.GprsTrafficBean;
import com.huawei.netassistant.dao.GprsTrafficDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.host.ApnTableProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Job 16: this month's mobile traffic per APN, the APN tab of TrafficSortTab. */
@RunWith(RobolectricTestRunner.class)
public class ApnTrafficTest {

    private static final long KB = 1024;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void apnTable() {
        // Cleared before each test as well, so a numeric left over from elsewhere cannot select
        // the carrier names.
        clearNumeric();
        // Registers the provider under the telephony authority so the content URIs used below
        // reach it.
        Robolectric.buildContentProvider(ApnTableProvider.class).create("telephony");
        apn(1, "Internet", "46000", "cmnet", "default");
        apn(2, "Picture messages", "46000", "cmwap", "mms");
        apn(3, "Roaming partner", "46001", "partner", "default");
        ContentValues preferred = new ContentValues();
        preferred.put("apn_id", 1);
        mContext.getContentResolver()
                .insert(Uri.parse("content://telephony/carriers/preferapn"), preferred);
    }

    @After
    public void clearNumeric() {
        SystemProperties.set("gsm.sim.operator.numeric", "");
    }

    @Test
    public void listsThisMonthsApnsNamedByTheTableForTheSimNumeric() {
        SystemProperties.set("gsm.sim.operator.numeric", "46000");
        traffic("cmwap", "mms", 150 * KB, 50 * KB);
        traffic("cmnet", "default", 600 * KB, 200 * KB);
        traffic("partner", "default", 900 * KB, 0); // not named for 46000
        traffic("cmnet", "default", 150 * KB, 50 * KB);

        Activity screen = start();
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
        ListAdapter rows = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        assertEquals(2, rows.getCount());
        // cmnet sums 600 + 200 + 150 + 50 = 1000 KB and is the largest, so its bar is full;
        // cmwap's 200 KB gives 200 / 1000 = 20.
        assertRow(rows.getView(0, null, null), "Internet", "cmnet", 100, "1000.00KB");
        assertRow(rows.getView(1, null, null), "Picture messages", "cmwap", 20, "200.00KB");
    }

    @Test
    public void fallsBackToTheStoredNumericAndShowsTheEmptyViewWithoutTraffic() {
        // With no SIM numeric and no traffic, the empty view shows and the list has no rows.
        Activity screen = start();
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getCount());

        // The SIM property stays empty, so this stored numeric selects the names; the cmnet row is
        // not named under it and is dropped.
        new SettingsDao(mContext).putString("stored_numeric", "46001");
        traffic("partner", "default", 900 * KB, 0);
        traffic("cmnet", "default", 600 * KB, 0);
        ListAdapter rows = ((ListView) start().findViewById(android.R.id.list)).getAdapter();
        assertEquals(1, rows.getCount());
        assertRow(rows.getView(0, null, null), "Roaming partner", "partner", 100, "900.00KB");
    }

    private Activity start() {
        return Robolectric.buildActivity(ApnTrafficActivity.class).setup().get();
    }

    private void apn(int id, String name, String numeric, String apn, String type) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("numeric", numeric);
        values.put("apn", apn);
        values.put("type", type);
        ContentResolver resolver = mContext.getContentResolver();
        resolver.insert(Uri.parse("content://telephony/carriers"), values);
    }

    private void traffic(String apn, String type, long rx, long tx) {
        // Dated today so the rows fall in the current month.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        new GprsTrafficDao(mContext).insert(new GprsTrafficBean(0, rx, tx, apn, type, today));
    }

    private static void assertRow(View row, String name, String apn, int bar, String size) {
        assertEquals(name, ((TextView) row.findViewById(R.id.apn_name)).getText().toString());
        assertEquals(apn, ((TextView) row.findViewById(R.id.apn)).getText().toString());
        // apn_traffic_Bar holds the relative bar and month_apn_ratio the formatted size.
        assertEquals(bar, ((ProgressBar) row.findViewById(R.id.apn_traffic_Bar)).getProgress());
        assertEquals(size,
                ((TextView) row.findViewById(R.id.month_apn_ratio)).getText().toString());
    }
}
