/*
 * Tests three DAOs the traffic jobs depend on: the daily traffic sums, the single monthly adjust
 * row, and settings stored as text. Every DAO is built on the application context and reads and
 * writes through the app's provider. A small helper inserts daily rows and fills in date and imsi
 * only when a value is given.
 */
package com.huawei.netassistant.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.bean.TrafficAdjustBean;
import com.huawei.netassistant.util.DateUtil;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAO rules the counting, counter and adjust jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficDaoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void dailySumsCountMobileRowsOfTheCurrentSimOnlyAndWifiRowsOfAll() {
        DailyTrafficDao dao = new DailyTrafficDao(mContext);
        // One month back, formatted as yyyy-MM-dd. Its first seven characters give the yyyy-MM key
        // passed to getTotalByMonth.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        String old = DateUtil.getDateString(lastMonth.getTime(), "yyyy-MM-dd");
        // Rows with no date or imsi keep the bean defaults, which the asserts count as today's
        // rows of the current SIM.
        insert(dao, 0, 100, 50, null, null);
        insert(dao, 0, 1000, 0, null, "other-sim");
        insert(dao, 0, 7, 0, old, null);
        insert(dao, 1, 30, 3, null, "other-sim");
        insert(dao, 1, 5, 0, old, null);

        // Type 0: 100 + 50 = 150 today and this month. The "other-sim" row of 1000 is left out,
        // and so is the old row of 7.
        assertEquals(150, dao.getTotalOfToday(0));
        assertEquals(150, dao.getTotalOfCurMonth(0));
        // Type 1 counts all SIMs: 30 + 3 = 33, including "other-sim". The old-month row of 5 is
        // left out.
        assertEquals(33, dao.getTotalOfCurMonth(1));
        // Only the old type-0 row falls in that month, so the total is 7 + 0 = 7.
        assertEquals(7, dao.getTotalByMonth(old.substring(0, 7), 0));
        // Today's type-0 row for the current SIM is the 100 row, not the 1000 one.
        assertEquals(100, dao.getDailyTrafficOfToday(0).getRxBytes());
    }

    @Test
    public void adjustmentKeepsOneRowPerMonth() {
        TrafficAdjustDao dao = new TrafficAdjustDao(mContext);
        // With no row stored, the returned bean has id 0.
        assertEquals(0, dao.getTrafficAdjust().getId());
        // The String and float overloads both write this month's row; the second call replaces the
        // first call's values rather than adding a row.
        dao.insertOrUpdateTotal("150", 50L * 1048576);
        dao.insertOrUpdateTotal(200f, 100L * 1048576);
        TrafficAdjustBean bean = dao.getTrafficAdjust();
        assertEquals(200f, bean.getAdjustTotal(), 0);
        assertEquals(100L * 1048576, bean.getAdjustBalance());
        try (Cursor c = dao.query(NetTrafficStore.TrafficAdjust.getContentUri(), null, null, null,
                null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void settingsKeepTypedValuesAsTextInOneRowPerName() {
        // A missing name returns the given default, whatever its type.
        SettingsDao dao = new SettingsDao(mContext);
        assertEquals(-1, dao.getInt("monthly_limit", -1));
        assertTrue(dao.getBoolean("enable_roam_remind", true));
        // Writing -5 then 300 must leave one row holding 300, as the count below confirms.
        dao.putInt("monthly_limit", -5);
        dao.putInt("monthly_limit", 300);
        dao.putBoolean("enable_roam_remind", false);
        dao.putString("roam_remind_time", null);
        assertEquals(300, dao.getInt("monthly_limit", -1));
        assertEquals("300", dao.getString("monthly_limit", ""));
        assertFalse(dao.getBoolean("enable_roam_remind", true));
        // Booleans are stored as text, so false reads back as "0".
        assertEquals("0", dao.getString("enable_roam_remind", ""));
        // After a null string is put, reading it back returns the default.
        assertEquals("none", dao.getString("roam_remind_time", "none"));
        try (Cursor c = dao.query(NetTrafficStore.Settings.getContentUri(), null, "name = ?",
                new String[] {"monthly_limit"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * Date and imsi are set only when given, so null keeps the bean's own defaults.
     */
    private static void insert(DailyTrafficDao dao, int type, long rx, long tx, String date,
            String imsi) {
        DailyTrafficBean bean = new DailyTrafficBean();
        bean.setNetworkType(type);
        bean.setRxBytes(rx);
        bean.setTxBytes(tx);
        if (date != null) {
            bean.setDate(date);
        }
        if (imsi != null) {
            bean.setImsi(imsi);
        }
        dao.insert(bean);
    }
}
