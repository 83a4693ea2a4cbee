/*
 * Robolectric tests for the tablet main screen, which is built from action-bar tabs and fragments,
 * and the phone main screen, which uses a TabHost with activity tabs. The tablet test walks
 * through the tabs, the service start, the help menu item, and the exit dialog in order. After
 * exit it checks that the service was stopped, the notification cancelled, a system property
 * written, and the activity finished. The phone test checks the tab specs and the service start.
 */
package com.huawei.netassistant;

import android.app.ActionBar;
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

import com.huawei.netassistant.service.NetAssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: the tablet and phone main screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Used for system services, for the shadow queues of started and stopped services, and for
     * resource strings.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void tabletTabsServiceAndExit() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification 0 is posted beforehand, so the later null check proves that exit cancelled
        // it.
        nm.notify(0, new Notification());
        MainTabForTable activity = Robolectric.buildActivity(MainTabForTable.class,
                new Intent(mApp, MainTabForTable.class)).setup().get();

        ActionBar bar = activity.getActionBar();
        // Two tabs, with the first selected, and the traffic counter fragment shown in the content
        // area.
        assertEquals(2, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof NetCounterFragment);
        bar.selectTab(bar.getTabAt(1));
        // Tab selection commits the fragment change as a pending transaction, so it is executed
        // before the lookup.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof NetAssistantSettingFragment);

        // Opening the screen also starts NetAssistantService.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(new ComponentName(mApp, NetAssistantService.class), service.getComponent());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The options menu holds only help and exit.
        assertEquals(2, menu.size());
        menu.findMenuItem(activity.getString(R.string.menu_help)).click();
        assertEquals(new ComponentName(mApp, HelpActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());

        menu.findMenuItem(activity.getString(R.string.menu_exit)).click();
        // The exit dialog fragment is attached only after its pending transaction runs, so it can
        // then be found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment exit = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("ExitDialogFragment");
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // MainTabForTable finishes 50 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(new ComponentName(mApp, NetAssistantService.class),
                shadowOf(mApp).getNextStoppedService().getComponent());
        assertNull(shadowOf(nm).getNotification(0));
        // Exit writes "2" to the hw.service.netassistant system property.
        assertEquals("2", SystemProperties.get("hw.service.netassistant"));
        assertTrue(activity.isFinishing());
    }

    /** Robolectric's TabHost keeps the specs instead of starting the tab activities. */
    @Test
    public void phoneTabsAndService() {
        // The phone main screen opens on the "netcounter" tab.
        MainTab activity = Robolectric.buildActivity(MainTab.class,
                new Intent(mApp, MainTab.class)).setup().get();
        assertEquals("netcounter", activity.getTabHost().getCurrentTabTag());
        ShadowTabHost host = shadowOf(activity.getTabHost());
        assertTab(host, "netcounter", R.string.traffic_count_tab, NetCounterActivity.class);
        assertTab(host, "settings", R.string.setting_tab, NetAssistantSettingActivity.class);
        assertEquals(new ComponentName(mApp, NetAssistantService.class),
                shadowOf(mApp).getNextStartedService().getComponent());
    }

    /**
     * Checks one tab's label text and the activity its content intent targets.
     */
    private void assertTab(ShadowTabHost host, String tag, int label, Class<?> content) {
        ShadowTabHost.ShadowTabSpec spec = shadowOf(host.getSpecByTag(tag));
        assertEquals(mApp.getString(label), spec.getIndicatorLabel());
        assertEquals(new ComponentName(mApp, content), spec.getContentAsIntent().getComponent());
    }
}
