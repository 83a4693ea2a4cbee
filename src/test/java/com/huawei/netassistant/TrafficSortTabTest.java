/*
 * Checks which tabs TrafficSortTab adds to its TabHost and what screen each tab starts. The MPDP
 * flag in MobileDataApiUtil is static and outlives a test, so it is cleared around every test. The
 * first test sees the default tab set. The second sends a data-state broadcast before building the
 * activity and expects the apn tab to be gone.
 */
package com.huawei.netassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.huawei.netassistant.util.MobileDataApiUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/** Job 12: the traffic detail tabs opened from the counter's detail button. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSortTabTest {

    @Before
    @After
    public void resetMpdp() {
        MobileDataApiUtil.setSupportMPDP(false);
    }

    /**
     * setup() runs the activity through creation, which is when the tabs are added.
     */
    private static TrafficSortTab start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrafficSortTab.class);
        return Robolectric.buildActivity(TrafficSortTab.class, intent).setup().get();
    }

    @Test
    public void mobileAndWifiTabsOpenTheGraphWithTheirDeviceTypeThenApnTab() {
        ShadowTabHost host = shadowOf(start().getTabHost());
        // The tag is looked up exactly as written, with its leading space, and must be absent.
        assertNull(host.getSpecByTag(" application"));
        // Device type 0 goes with the "moblie" tag and 1 with "wifi".
        assertGraph(host.getSpecByTag("moblie"), 0);
        assertGraph(host.getSpecByTag("wifi"), 1);
        assertEquals(ApnTrafficActivity.class.getName(),
                shadowOf(host.getSpecByTag("apn")).getContentAsIntent().getComponent()
                        .getClassName());
    }

    @Test
    public void apnTabIsLeftOutOnceMpdpWasSeen() {
        // The app marks MPDP from a data-state broadcast carrying ipVersion and ipaddress.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.ANY_DATA_STATE").putExtra("state", "CONNECTED")
                        .putExtra("ipVersion", "IPV4V6").putExtra("ipaddress", "10.0.0.2"));
        // The broadcast is queued on the main looper; idling it runs the receiver before start(),
        // so the flag is already set when the tabs are built.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowTabHost host = shadowOf(start().getTabHost());
        // Only the apn tab is dropped; the wifi tab stays.
        assertNotNull(host.getSpecByTag("wifi"));
        assertNull(host.getSpecByTag("apn"));
    }

    /** The tab's content is the tablet graph screen, started for the device type. */
    private static void assertGraph(TabHost.TabSpec tab, int deviceType) {
        Intent content = shadowOf(tab).getContentAsIntent();
        assertEquals(DataGraphActivityForTablet.class.getName(),
                content.getComponent().getClassName());
        // The -1 default makes a missing extra fail against both expected values, 0 and 1.
        assertEquals(deviceType,
                content.getIntExtra("com.huawei.netassistant.devicetype", -1));
    }
}
