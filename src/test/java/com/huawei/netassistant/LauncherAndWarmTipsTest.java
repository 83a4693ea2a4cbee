/*
 * Robolectric tests for the launcher's routing and for each warm-tips prompt type. Each prompt
 * test starts WarmTipsActivity with a "prompttype" extra, takes the latest AlertDialog after
 * checking its message, and clicks a button. click then idles the looper so the posted finish and
 * start work runs before the checks. The Ignore path switches on a static watch flag in
 * NetAssistantApp, which tearDown switches off again so it cannot leak into other tests.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.service.NetAssistantService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the launcher's routing (NetAssistantActivity) and the warm-tips prompts
 * (WarmTipsActivity), each started from the intent its caller sends.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherAndWarmTipsTest {

    /**
     * The application context, shared by the DAO, the content resolver, and the activity and
     * service checks.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Reads and writes the same stored flags the launcher checks.
     */
    private final SettingsDao mSettings = new SettingsDao(mApp);

    @After
    public void tearDown() {
        NetAssistantApp.setWatchDataConnect(false);
    }

    /** Job 1: warm tips once (seeded flag), then the wizard, then the main screen. */
    @Test
    public void launcherRoutesWarmTipsThenSetupThenMain() {
        // The first launch opens warm tips and stores enable_warmtips as false; the true default
        // would be returned only if the key were missing.
        assertEquals(WarmTipsActivity.class.getName(), launchAndGetNext());
        assertFalse(mSettings.getBoolean("enable_warmtips", true));

        // The second launch skips warm tips and opens the setup wizard, because enable_setupwizard
        // is still on.
        assertEquals(SetupFirstActivity.class.getName(), launchAndGetNext());

        mSettings.putBoolean("enable_setupwizard", false);
        // With the wizard flag off, the launcher goes straight to the main screen.
        assertEquals(MainTabForTable.class.getName(), launchAndGetNext());
    }

    /** Job 2, start prompt: Yes opens the wizard; the prompt's dismissal finishes the screen. */
    @Test
    public void startPromptYesOpensSetup() {
        // A null prompt type adds no extra, which gives the start prompt.
        Activity tips = Robolectric.buildActivity(WarmTipsActivity.class, tipsIntent(null))
                .setup().get();
        AlertDialog dialog = latestDialog(R.string.start_dialog_content);

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(SetupFirstActivity.class.getName(), nextStarted(tips).getComponent()
                .getClassName());
        // The activity finishes as soon as the choice is made.
        assertTrue(tips.isFinishing());
    }

    /** Job 2, start prompt: No opens the disable prompt. */
    @Test
    public void startPromptNoOpensDisablePrompt() {
        // An empty prompt type also leads to the start prompt.
        Activity tips = Robolectric.buildActivity(WarmTipsActivity.class, tipsIntent(""))
                .setup().get();

        click(latestDialog(R.string.start_dialog_content), DialogInterface.BUTTON_NEGATIVE);

        Intent next = nextStarted(tips);
        assertEquals(WarmTipsActivity.class.getName(), next.getComponent().getClassName());
        // No restarts this activity with the "disableddata" prompt type.
        assertEquals("disableddata", next.getStringExtra("prompttype"));
        assertTrue(tips.isFinishing());
    }

    /** Job 2, disable prompt: Disconnect turns mobile data off and stops the service. */
    @Test
    public void disablePromptDisconnectTurnsDataOffAndStopsService() throws Exception {
        // mobile_data is set to 1 first, so reading 0 afterwards shows that Disconnect changed it.
        Settings.Secure.putInt(mApp.getContentResolver(), "mobile_data", 1);
        Activity tips = Robolectric.buildActivity(WarmTipsActivity.class,
                tipsIntent("disableddata")).setup().get();

        click(latestDialog(R.string.disable_dialog_content), DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), "mobile_data"));
        assertEquals(NetAssistantService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertTrue(tips.isFinishing());
    }

    /**
     * Job 2, disable prompt: Ignore stops the service and sets the watch, so the next data
     * activity seen by the application's listener opens the "dataconnected" prompt, once.
     */
    @Test
    public void disablePromptIgnoreWatchesForDataActivity() {
        Activity tips = Robolectric.buildActivity(WarmTipsActivity.class,
                tipsIntent("disableddata")).setup().get();

        // The negative button is Ignore: the service stops and nothing opens right away.
        click(latestDialog(R.string.disable_dialog_content), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(NetAssistantService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertTrue(tips.isFinishing());
        // The assert checks that no activity has been started yet; getNextStartedActivity also
        // removes what it returns from the queue.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        TelephonyManager telephony =
                (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Fires the data-activity callback on the listener registered with TelephonyManager.
        shadowOf(telephony).getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        Intent prompt = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WarmTipsActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("dataconnected", prompt.getStringExtra("prompttype"));
        // The prompt is started from the application and not from an activity, and the platform
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(telephony).getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        // A second data-activity event starts nothing, so the watch fires only once.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // The prompt it opens offers the wizard.
        Activity connected = Robolectric.buildActivity(WarmTipsActivity.class, prompt)
                .setup().get();
        // The "dataconnected" prompt uses the start_watch_message text, and its Yes opens the
        // wizard.
        click(latestDialog(R.string.start_watch_message), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SetupFirstActivity.class.getName(), nextStarted(connected).getComponent()
                .getClassName());
        assertTrue(connected.isFinishing());
    }

    /** Job 2: the "dataconnected" prompt's No only closes it. */
    @Test
    public void dataConnectedPromptNoOnlyFinishes() {
        Activity tips = Robolectric.buildActivity(WarmTipsActivity.class,
                tipsIntent("dataconnected")).setup().get();

        click(latestDialog(R.string.start_watch_message), DialogInterface.BUTTON_NEGATIVE);

        // No starts nothing and only finishes the activity.
        assertNull(nextStarted(tips));
        assertTrue(tips.isFinishing());
    }

    /** Job 2: an unknown prompt type finishes without a dialog. */
    @Test
    public void unknownPromptFinishesWithoutDialog() {
        Activity tips = Robolectric.buildActivity(WarmTipsActivity.class, tipsIntent("other"))
                .setup().get();

        // Any other prompt type finishes the activity in onCreate and shows no dialog.
        assertTrue(tips.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Starts the manifest's launcher activity and gives the class it opens; it must finish. */
    private String launchAndGetNext() {
        // The launcher intent is resolved through the manifest, and the first match supplies the
        // class name; at least one match must exist.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(mApp, found.get(0).activityInfo.name);
        Activity launcher = Robolectric.buildActivity(NetAssistantActivity.class, launch)
                .setup().get();
        // The launcher only routes: it finishes and hands over to one other activity.
        assertTrue(launcher.isFinishing());
        return nextStarted(launcher).getComponent().getClassName();
    }

    /**
     * With null, the extra is left off entirely, unlike an empty string.
     */
    private Intent tipsIntent(String promptType) {
        Intent intent = new Intent(mApp, WarmTipsActivity.class);
        if (promptType != null) {
            intent.putExtra("prompttype", promptType);
        }
        return intent;
    }

    /**
     * Returns null if nothing was started, and consumes the entry it returns.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The showing dialog, checked to carry the given message. */
    private AlertDialog latestDialog(int messageId) {
        // The latest dialog must exist and be showing, or the asserts fail.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(messageId), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Dialog clicks post their follow-up work, so the looper must be idled before results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
