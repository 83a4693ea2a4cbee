/*
 * Tests NetAssistantReceiver by sending the broadcasts its manifest entry accepts. After each send
 * the main looper is idled, and then the application shadow is checked for the service or activity
 * started. The outcome depends on two settings read through SettingsDao, enable_setupwizard and
 * enable_warmtips. The first sends are made with the fresh store's values.
 */
package com.huawei.netassistant.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.huawei.netassistant.NetAssistantActivity;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.service.NetAssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23: NetAssistantReceiver, reached through the broadcasts its manifest entry takes.
 */
@RunWith(RobolectricTestRunner.class)
public class NetAssistantReceiverTest {

    private static final String RESTART = "com.android.huawei.ACTION_RESTART_FOR_SIMCARD_CHANGE";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final SettingsDao mSettings = new SettingsDao(mApp);

    /** Job 23: after boot the service starts only once setup is done. */
    @Test
    public void bootStartsServiceOnlyAfterSetup() {
        // In a fresh store setup counts as not done, so boot starts no service.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(mApp).getNextStartedService());

        // Once setup is marked done, the next boot starts the service.
        mSettings.putBoolean("enable_setupwizard", false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(NetAssistantService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    /** Job 23: the SIM-change restart opens the launcher only while warm tips are flagged. */
    @Test
    public void simChangeRestartOpensLauncherWhileWarmTipsFlagged() {
        broadcast(RESTART);
        Intent launcher = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NetAssistantActivity.class.getName(), launcher.getComponent().getClassName());
        // NEW_TASK is needed because the activity is started from a context that is not an
        // activity.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The launch above was already taken from the queue, so null below means this second send
        // started nothing.
        mSettings.putBoolean("enable_warmtips", false);
        broadcast(RESTART);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Idling delivers the broadcast to the receiver before the caller checks what it started.
     */
    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
