/*
 * Drives the app's content provider through the ContentResolver, the same path the DAOs use. The
 * first test reads the seed rows of a new store, then runs insert, update by id, query by id,
 * update by selection and delete on every table. The second shows that the distinct, group and
 * limit query parameters change a query. The third shows how each operation fails on a path the
 * provider does not match. The counts rely on each test starting from an empty, freshly seeded
 * store.
 */
package com.huawei.netassistant.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.netassistant.bean.CarriersConfigBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 25: the app's provider, reached through the content resolver as the DAOs reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTrafficProviderTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void freshStoreHoldsSeedsAndEveryTableTakesTheFourOperations() {
        // The default passed is false, so a true result can only come from a seeded row.
        assertTrue(new SettingsDao(RuntimeEnvironment.getApplication())
                .getBoolean("enable_warmtips", false));
        CarriersConfigBean carrier = new CarriersConfigDao(RuntimeEnvironment.getApplication())
                .getCarriersConfig("46003");
        assertEquals("China Telecom", carrier.getName());
        assertEquals("10000", carrier.getHotLine());
        assertEquals("10001", carrier.getMsgNumber());
        assertEquals("108", carrier.getMsgText());
        // A null selection counts every row, so the store holds exactly seven seeded carrier rows.
        assertEquals(7, count(NetTrafficStore.Carriers.getContentUri(), null, null));

        // Each entry pairs a table URI with one text column that the table accepts, and only that
        // column is written.
        Object[][] tables = {
            {NetTrafficStore.DailyTraffic.getContentUri(), "date"},
            {NetTrafficStore.LastTraffic.getContentUri(), "last_update_date"},
            {NetTrafficStore.Settings.getContentUri(), "name"},
            {NetTrafficStore.TrafficAdjust.getContentUri(), "date"},
            {NetTrafficStore.Carriers.getContentUri(), "mccmnc"},
            {NetTrafficStore.GprsTraffic.getContentUri(), "apn"},
            {NetTrafficStore.UidTraffic.getContentUri(), "package_name"},
        };
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            ContentValues values = new ContentValues();
            values.put(column, "a");
            // The returned URI is the table URI with the new id appended; removeId strips that id,
            // so equality proves the shape.
            Uri row = mResolver.insert(uri, values);
            assertEquals(uri.toString(), uri, ContentUris.removeId(row));

            values.put(column, "b");
            // The table URI is passed as the assert message, so a failure names the table.
            assertEquals(uri.toString(), 1, mResolver.update(row, values, null, null));
            try (Cursor c = mResolver.query(row, new String[] {column}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("b", c.getString(0));
            }
            // The selection matches only the row just set to "b", so seed rows are left untouched
            // and the count is exactly 1.
            assertEquals(1, mResolver.update(uri, values, column + " = ?", new String[] {"b"}));
            // Delete goes through the row URI with a selection that matches that same row.
            assertEquals(1, mResolver.delete(row, column + " = ?", new String[] {"b"}));
            // No "b" row is left after the delete, which confirms the row really left the table.
            assertEquals(0, count(uri, column + " = ?", new String[] {"b"}));
        }
    }

    @Test
    public void queryTakesDistinctGroupAndLimitFromTheUri() {
        Uri uri = NetTrafficStore.DailyTraffic.getContentUri();
        // Two of the three rows share a date, so distinct and group both collapse them to 2 rows.
        for (String date : new String[] {"2026-01-01", "2026-01-01", "2026-01-02"}) {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("rx_bytes", 10);
            mResolver.insert(uri, values);
        }
        Uri distinct = uri.buildUpon().appendQueryParameter("distinct", "true").build();
        try (Cursor c = mResolver.query(distinct, new String[] {"date"}, null, null, null)) {
            assertEquals(2, c.getCount());
        }
        // The group parameter acts as GROUP BY date. With "date asc" the first group is the shared
        // date, whose rx_bytes sum to 10 + 10 = 20.
        Uri group = uri.buildUpon().appendQueryParameter("group", "date").build();
        try (Cursor c = mResolver.query(group, new String[] {"date", "sum(rx_bytes)"}, null,
                null, "date asc")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(20, c.getLong(1));
        }
        Uri limit = uri.buildUpon().appendQueryParameter("limit", "1").build();
        // The limit parameter cuts the three rows down to one.
        assertEquals(1, count(limit, null, null));
    }

    @Test
    public void unknownUriIsRejected() {
        Uri unknown = Uri.parse("content://com.huawei.netassistant/unknown");
        try {
            // The exception type differs by operation: an unmatched query throws
            // IllegalStateException, and insert, update and delete throw
            // UnsupportedOperationException.
            mResolver.query(unknown, null, null, null, null);
            fail("query");
        } catch (IllegalStateException expected) {
        }
        try {
            mResolver.insert(unknown, new ContentValues());
            fail("insert");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            mResolver.update(unknown, new ContentValues(), null, null);
            fail("update");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            mResolver.delete(unknown, null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * A null projection selects all columns; try-with-resources closes the cursor after counting.
     */
    private int count(Uri uri, String where, String[] args) {
        try (Cursor c = mResolver.query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }
}
