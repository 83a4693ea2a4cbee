/*
 * Shows a dialog for sending a query SMS, pre-filled with the message text and number configured
 * for the current carrier. showDialog inflates the views and fills them from the carrier config,
 * then shows the dialog and validates it. Every later text change validates again through
 * afterTextChanged, and Send is enabled only when both fields are non-empty. Pressing Send stores
 * a copy in the SMS sent box and sends the text when NetAssistantApp reports that SMS can be sent,
 * then shows a toast with the result. onPause dismisses any open dialog.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.netassistant.bean.CarriersConfigBean;
import com.huawei.netassistant.dao.CarriersConfigDao;
import com.huawei.netassistant.util.CarrierUtil;

public class MessageQueryDialog implements TextWatcher {
    private static final String TAG = "MessageQueryDialog";

    /**
     * Null until showDialog has shown the dialog and again after onPause; validate does nothing
     * while it is null.
     */
    private AlertDialog mDialog;
    private EditText mSmsTextEdit;
    private EditText mSmsNumberEdit;

    private String mCarrierName;

    private TextView mCarrierText;

    private View mView;

    private Context mContext;

    public MessageQueryDialog(Context context) {
        mContext = context;
    }

    public void showDialog() {
        // Must run first so mView exists for setView and the edit fields are filled before the
        // dialog appears.
        initResourceRefs();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle(R.string.sms_query_dialog_title);
        builder.setView(mView);

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clickSendButton();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();

        // getButton only returns the positive button once the dialog has been created, so
        // validation comes after show().
        dialog.show();
        mDialog = dialog;

        // initCarrierInfo fills the fields before the text listeners are registered, so no watcher
        // call set the initial button state; this call sets it.
        validate();
    }

    public void onPause() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void initResourceRefs() {
        mView = View.inflate(mContext, R.layout.message_query_dialog, null);

        mSmsTextEdit = (EditText) mView.findViewById(R.id.message_content);
        mSmsNumberEdit = (EditText) mView.findViewById(R.id.message_number);
        mCarrierText = (TextView) mView.findViewById(R.id.carrier_info);

        initCarrierInfo();
        // The name is "" when there is no usable SIM, no carrier code or no matching config; in
        // that case the carrier line is hidden.
        if (!mCarrierName.equals("")) {
            String dialogMessage = mContext.getString(R.string.sms_query_dialog_message,
                    mCarrierName);
            mCarrierText.setText(dialogMessage);
        } else {
            mCarrierText.setVisibility(View.GONE);
        }

        // Registered after pre-filling, so later typing in either field triggers validate.
        mSmsTextEdit.addTextChangedListener(this);
        mSmsNumberEdit.addTextChangedListener(this);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
        validate();
    }

    /**
     * Disables Send when either field is empty. For example, text "abc" with an empty number gives
     * disabled; filling in the number enables it.
     */
    private void validate() {
        if (mDialog == null) {
            return;
        }

        Button sendButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (((mSmsTextEdit != null) && (mSmsTextEdit.length() == 0)) ||
                ((mSmsNumberEdit != null) && (mSmsNumberEdit.length() == 0))) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * The carrier code is looked up only when the SIM state is neither unknown nor absent. A
     * config whose id is 0 counts as not found, which leaves the name, text and number empty. Both
     * fields are overwritten on every call, so a reopened dialog starts again from the configured
     * values.
     */
    private void initCarrierInfo() {
        mCarrierName = "";
        String carrierCode = null;
        String messageText = "";
        String messageNumber = "";

        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (!((simState == TelephonyManager.SIM_STATE_UNKNOWN)
                || (simState == TelephonyManager.SIM_STATE_ABSENT))) {
            carrierCode = CarrierUtil.getCurrentCarrier(mContext);
        }

        if (carrierCode != null) {
            CarriersConfigDao carriersConfigDB = new CarriersConfigDao(mContext);
            CarriersConfigBean carriersConfigBean = carriersConfigDB.getCarriersConfig(carrierCode);
            if (0 != carriersConfigBean.getId()) {
                mCarrierName = carriersConfigBean.getName();
                messageText = carriersConfigBean.getMsgText();
                messageNumber = carriersConfigBean.getMsgNumber();
            }
        }

        Log.i(TAG, "carrierName=" + mCarrierName + "\n messageText=" + messageText
                + "\n messageNumber=" + messageNumber);

        mSmsTextEdit.setText(messageText);
        mSmsNumberEdit.setText(messageNumber);
    }

    private void clickSendButton() {
        String target = mSmsNumberEdit.getText().toString();
        String message = mSmsTextEdit.getText().toString();
        // Checked again because Send may be reached with an empty field; in that case nothing is
        // sent and no toast appears.
        if (!(TextUtils.isEmpty(target))
                && !(TextUtils.isEmpty(message))) {
            String toastMsg;
            // Flag kept by NetAssistantApp from service-state broadcasts; while out of service
            // nothing is stored or sent and a cannot-send toast is shown instead.
            if (NetAssistantApp.isCanSendSms()) {
                // Store a copy of the message in the SMS provider's sent box
                ContentValues messageValues = new ContentValues();
                messageValues.put("address", target);
                messageValues.put("body", message);
                // A failure to write the sent-box copy is only logged and does not stop the
                // message from being sent.
                try {
                    mContext.getContentResolver().insert(Uri.parse("content://sms/sent"), messageValues);
                } catch (Exception e) {
                    Log.e(TAG, "Insert SMS failed!");
                }

                // Send the query message
                SmsManager manager = SmsManager.getDefault();
                // No sent or delivery intents are passed, so the toast reports only that sending
                // was requested, not that it succeeded.
                manager.sendTextMessage(target, null, message, null, null);
                toastMsg = mContext.getString(R.string.sms_transmit_info) + target;
            } else {
                toastMsg = mContext.getString(R.string.cannot_send_message);
            }
            Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
