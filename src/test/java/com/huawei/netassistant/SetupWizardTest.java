/*
 * Walks the two-step setup wizard. SetupFirstActivity takes the monthly traffic, prefilled from a
 * carrier row whose mccmnc matches the SIM operator. Its Next stores that value and starts
 * SetupSecondActivity for result with request code 1, and the second step's Finish stores the
 * limits and returns RESULT_OK. Robolectric does not run the started activity, so tests build step
 * 2 from the captured intent and hand its result back with receiveResult. Other tests cover the
 * disclaimer shown on start, the rule for enabling Next and Skip with and without a value;
 * outcomes are read through SettingsDao with -1 or true defaults so that unwritten values show.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.huawei.netassistant.dao.CarriersConfigDao;
import com.huawei.netassistant.dao.NetTrafficStore;
import com.huawei.netassistant.dao.SettingsDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4: the setup wizard's two steps, SetupFirstActivity and SetupSecondActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final SettingsDao mSettings = new SettingsDao(mApp);

    /**
     * Job 3 then 4: the carrier's traffic is prefilled, Next stores it and opens step 2, whose
     * Finish stores the limits and units and returns RESULT_OK, upon which step 1 opens the main
     * screen.
     */
    @Test
    public void nextThenFinishStoresPlanAndLimitsAndOpensMain() {
        // The operator is set before step 1 starts, since the prefill is checked right after
        // start.
        simOperator("99901");
        ContentValues carrier = new ContentValues();
        carrier.put("name", "Test Carrier");
        carrier.put("mccmnc", "99901");
        carrier.put("traffic", 1024);
        // The carrier row's traffic of 1024 is what appears in the field as "1024".
        new CarriersConfigDao(mApp).insert(NetTrafficStore.Carriers.getContentUri(), carrier);

        Activity first = startFirst();
        assertEquals("1024", field(first, R.id.traffic_edittext).getText().toString());
        assertTrue(first.findViewById(R.id.next_button).isEnabled());

        // The typed 500 replaces the prefill, and Next stores the field's text, not the carrier's
        // value.
        field(first, R.id.traffic_edittext).setText("500");
        first.findViewById(R.id.next_button).performClick();
        assertEquals(500, mSettings.getInt("monthly_traffic", -1));
        // The captured request gives both the intent for building step 2 and the request code,
        // which must be 1.
        ShadowActivity.IntentForResult request = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(SetupSecondActivity.class.getName(),
                request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);

        // Building step 2 from the captured intent gives it any extras step 1 attached.
        Activity second = Robolectric.buildActivity(SetupSecondActivity.class, request.intent)
                .setup().get();
        field(second, R.id.traffic_day_edittext).setText("20");
        field(second, R.id.traffic_month_edittext).setText("300");
        ((Spinner) second.findViewById(R.id.day_limit_spinner)).setSelection(0);
        second.findViewById(R.id.finish_button).performClick();

        assertEquals(20, mSettings.getInt("daily_limit", -1));
        assertEquals(300, mSettings.getInt("monthly_limit", -1));
        assertEquals(0, mSettings.getInt("daily_limit_unit", -1));
        assertEquals(1, mSettings.getInt("monthly_limit_unit", -1));
        assertFalse(mSettings.getBoolean("enable_setupwizard", true));
        assertEquals(mApp.getString(R.string.traffic_alert_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());

        // Delivering step 2's RESULT_OK to step 1 makes it start MainTabForTable and finish.
        shadowOf(first).receiveResult(request.intent, shadowOf(second).getResultCode(),
                shadowOf(second).getResultIntent());
        assertEquals(MainTabForTable.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    /** Job 4: Previous returns without a result and stores nothing; step 1 stays. */
    @Test
    public void previousReturnsWithoutResult() {
        Activity first = startFirst();
        field(first, R.id.traffic_edittext).setText("500");
        first.findViewById(R.id.next_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(first).getNextStartedActivityForResult();

        Activity second = Robolectric.buildActivity(SetupSecondActivity.class, request.intent)
                .setup().get();
        field(second, R.id.traffic_day_edittext).setText("20");
        // Previous stores nothing, even though a daily limit was typed, and leaves the wizard flag
        // on.
        second.findViewById(R.id.previous_button).performClick();

        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertEquals(-1, mSettings.getInt("daily_limit", -1));
        assertTrue(mSettings.getBoolean("enable_setupwizard", true));
        // A canceled result leaves step 1 open, so the user can continue from there.
        shadowOf(first).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(first.isFinishing());
        // Only step 2 was ever started.
        assertEquals(SetupSecondActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Once step 2's start is consumed the queue is empty, so the main screen was never
        // started.
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    /** Job 3: the disclaimer shows on start; Exit finishes the wizard. */
    @Test
    public void disclaimerExitFinishes() {
        Activity first = startFirst();
        // The disclaimer is the latest alert dialog right after step 1 starts.
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(disclaimer.isShowing());
        assertEquals(mApp.getString(R.string.impunity_dialog_title),
                shadowOf(disclaimer).getTitle().toString());

        // The negative button is Exit, which finishes step 1.
        click(disclaimer, DialogInterface.BUTTON_NEGATIVE);

        assertTrue(first.isFinishing());
    }

    /**
     * Job 3: a seeded carrier row without traffic prefills "0", which like an empty field keeps
     * Next disabled; any non-zero number enables it.
     */
    @Test
    public void nextEnabledOnlyForNonZero() {
        // The test relies on a seeded carrier row for this mccmnc that has no traffic value, which
        // prefills "0".
        simOperator("46000");
        Activity first = startFirst();
        EditText traffic = field(first, R.id.traffic_edittext);
        Button next = first.findViewById(R.id.next_button);
        // The disclaimer is accepted with its positive button, and the wizard stays open.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.isFinishing());

        assertEquals("0", traffic.getText().toString());
        assertFalse(next.isEnabled());
        traffic.setText("12");
        assertTrue(next.isEnabled());
        traffic.setText("");
        assertFalse(next.isEnabled());
        // "00" parses to zero, so Next needs a non-zero number, not just non-empty text.
        traffic.setText("00");
        assertFalse(next.isEnabled());
    }

    /** Job 3: Skip with a blank field asks; OK ends the wizard without a plan and opens main. */
    @Test
    public void skipBlankConfirmsThenOpensMain() {
        Activity first = startFirst();
        // No SIM operator is set, so no carrier row matches and the field starts blank.
        assertEquals("", field(first, R.id.traffic_edittext).getText().toString());

        first.findViewById(R.id.skip_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.traffic_noset_dialog_content),
                shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertFalse(mSettings.getBoolean("enable_setupwizard", true));
        // The -1 default shows that no total was written.
        assertEquals(-1, mSettings.getInt("monthly_traffic", -1));
        assertEquals(MainTabForTable.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    /** Job 3: Cancel in the confirmation keeps the wizard. */
    @Test
    public void skipBlankCancelStays() {
        Activity first = startFirst();
        first.findViewById(R.id.skip_button).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(mSettings.getBoolean("enable_setupwizard", true));
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(first.isFinishing());
    }

    /** Job 3: Skip with a value stores it, ends the wizard and opens main. */
    @Test
    public void skipWithValueStoresAndOpensMain() {
        Activity first = startFirst();
        field(first, R.id.traffic_edittext).setText("700");

        first.findViewById(R.id.skip_button).performClick();

        assertEquals(700, mSettings.getInt("monthly_traffic", -1));
        assertFalse(mSettings.getBoolean("enable_setupwizard", true));
        assertEquals(mApp.getString(R.string.traffic_alert_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(MainTabForTable.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    private Activity startFirst() {
        // setup() takes the activity through create, start and resume, so its dialogs and
        // listeners exist when the call returns.
        return Robolectric.buildActivity(SetupFirstActivity.class,
                new Intent(mApp, SetupFirstActivity.class)).setup().get();
    }

    private void simOperator(String mccmnc) {
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimOperator(mccmnc);
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling after the click runs the dialog's listener work before the caller asserts.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
