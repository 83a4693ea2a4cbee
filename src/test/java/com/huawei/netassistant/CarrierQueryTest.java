/*
 * Robolectric tests for the carrier query dialogs reached from the adjust dialog of
 * NetAssistantSettingActivity: the SMS query, prefilled from the SIM operator, and the hotline
 * call. The SIM state and operator are set on the shadow TelephonyManager before the settings
 * screen is built. Service state is pushed by broadcasting SERVICE_STATE, so whether an SMS goes
 * out depends on the last state broadcast. Results are read from the SMS, toast and
 * started-activity shadows.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: carrier queries, opened from the query buttons of the phone settings' adjust dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierQueryTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private PreferenceActivity settingsWithSim(String operator) {
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Set before the activity is built so the values are in place whenever the screen reads
        // them.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(operator);
        return Robolectric.buildActivity(NetAssistantSettingActivity.class,
                new Intent(mApp, NetAssistantSettingActivity.class)).setup().get();
    }

    private void serviceState(int state) {
        ServiceState ss = new ServiceState();
        ss.setState(state);
        Bundle extras = new Bundle();
        // fillInNotifierBundle writes the state into the extras in the form that SERVICE_STATE
        // receivers read.
        ss.fillInNotifierBundle(extras);
        mApp.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtras(extras));
        // Idling delivers the broadcast before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void smsQueryPrefilledAndSentOnlyInService() {
        clickQueryButton("46000", R.id.query_message_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) dialog.findViewById(R.id.message_content);
        EditText number = (EditText) dialog.findViewById(R.id.message_number);
        assertEquals("CXLL", text.getText().toString());
        assertEquals("10086", number.getText().toString());
        assertEquals(mApp.getString(R.string.sms_query_dialog_message, "China Mobile"),
                ((TextView) dialog.findViewById(R.id.carrier_info)).getText().toString());
        View send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Send is enabled only while the number field holds text.
        assertTrue(send.isEnabled());
        number.setText("");
        assertFalse(send.isEnabled());
        number.setText("10086");
        assertTrue(send.isEnabled());

        // In service, Send sends the text to the number and shows a toast ending in that number.
        serviceState(ServiceState.STATE_IN_SERVICE);
        send.performClick();
        ShadowLooper.idleMainLooper();
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals("10086", sms.getDestinationAddress());
        assertEquals("CXLL", sms.getText());
        assertEquals(mApp.getString(R.string.sms_transmit_info) + "10086",
                ShadowToast.getTextOfLatestToast());

        // Out of service: only the toast, nothing sent.
        serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        // Cleared so the null check below shows that nothing new was sent.
        shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
        // A new MessageQueryDialog is opened directly on the dialog's context for the
        // out-of-service attempt.
        new MessageQueryDialog(dialog.getContext()).showDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(mApp.getString(R.string.cannot_send_message),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams());
    }

    @Test
    public void smsQueryEmptyForUnknownCarrier() {
        clickQueryButton("99999", R.id.query_message_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An operator with no entry leaves the text empty, hides carrier_info and keeps Send
        // disabled.
        assertEquals(0, ((EditText) dialog.findViewById(R.id.message_content)).length());
        assertEquals(View.GONE, dialog.findViewById(R.id.carrier_info).getVisibility());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /** Opens the adjust dialog of the phone settings and clicks one of its query buttons. */
    private void clickQueryButton(String operator, int button) {
        PreferenceActivity settings = settingsWithSim(operator);
        settings.findPreference("traffic_adjust_setting").performClick(
                settings.getPreferenceScreen());
        // The query buttons live inside the adjust dialog's view, so the latest dialog here is the
        // adjust dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    private Intent callFromHotlineDialog(String operator) {
        clickQueryButton(operator, R.id.query_phone_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The hotline dialog's OK starts an activity, whose intent is taken here.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        // The dialog message rides on the returned intent so one value carries both results to the
        // test.
        started.putExtra("message", message);
        return started;
    }

    @Test
    public void hotlineCallsCarrierOrOpensDialer() {
        Intent call = callFromHotlineDialog("46001");
        assertEquals(mApp.getString(R.string.phone_query_dialog_message, "China Unicom", "10010"),
                call.getStringExtra("message"));
        // A known operator gets a direct ACTION_CALL to its hotline number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10010", call.getDataString());

        Intent dial = callFromHotlineDialog("99999");
        assertEquals(mApp.getString(R.string.phone_query_unknown_user),
                dial.getStringExtra("message"));
        // An unknown operator only opens the dialer, with no number set.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertNull(dial.getData());
    }
}
