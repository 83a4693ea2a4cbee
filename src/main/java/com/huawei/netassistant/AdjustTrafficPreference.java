/*
 * Lets the user enter a traffic correction in megabytes and stores it with the balance left after
 * subtracting this month's recorded usage. Clicking the preference builds and shows the input
 * dialog, then watches the text so OK is enabled only while the field is non-empty. Two buttons
 * inside the dialog open a message-query dialog or a phone dialog that offers to call the carrier
 * hotline found in the carrier config table. The three dialog fields are kept so onPause can close
 * whatever is still open.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.huawei.netassistant.bean.CarriersConfigBean;
import com.huawei.netassistant.dao.CarriersConfigDao;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.CarrierUtil;

public class AdjustTrafficPreference extends Preference implements TextWatcher {

    /**
     * Kept so onPause can forward the pause to the message-query dialog.
     */
    private MessageQueryDialog mMsgDialog;

    private Context mContext;

    /**
     * Set each time createSetAdjustTrafficDialog inflates a new layout; read by the text watcher
     * and the OK handler.
     */
    private EditText mInputEdit;

    private AlertDialog mDialog;

    private AlertDialog mPhoneDialog;

    public AdjustTrafficPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onClick() {
        mDialog = createSetAdjustTrafficDialog();
        mDialog.show();
        // The watcher and button lookup come after show(), because an AlertDialog creates its
        // buttons when it is shown and getButton can return null before that.
        if (null != mInputEdit) {
            // 添加输入监听
            mInputEdit.addTextChangedListener(this);

            // 先给一个默认值false
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (null != button) {
                // The field starts empty, so OK starts disabled until afterTextChanged sees at
                // least one character.
                button.setEnabled(false);
            }
        }
    }
    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, so OK tracks the current text length rather than only the first
        // change.
        if (null != mInputEdit && null != mDialog) {
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (null != button) {
                // 输入内容长度不为0时，保存按钮可点击；否则不可点击
                button.setEnabled(mInputEdit.getText().length() > 0);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private AlertDialog createSetAdjustTrafficDialog() {
        View v = View.inflate(mContext, R.layout.adjust_traffic_dialog, null);
        mInputEdit = (EditText) v.findViewById(R.id.traffic_adjust_edit);
        Button messageButton = (Button) v.findViewById(R.id.query_message_button);
        Button phoneButton = (Button) v.findViewById(R.id.query_phone_button);

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageRequestDialog();
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneRequestDialog();
            }
        });
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setCancelable(true);
        b.setTitle(R.string.adjust_traffic_dialog_title);
        b.setView(v);

        final TrafficAdjustDao adjustDB = new TrafficAdjustDao(mContext);
        final DailyTrafficDao dailyTrafficDao = new DailyTrafficDao(mContext);

        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputValue = mInputEdit.getText().toString();
                // A lone "." would make Float.valueOf throw, so it is saved as zero instead.
                if (".".equals(inputValue)) {
                    inputValue = "0";
                }

                // Example: input "1.5" gives 1.5 × 1048576 = 1572864 bytes; with 1000000 bytes
                // used this month, the balance stored is 572864 along with the raw text "1.5".
                // Text that fails to parse is caught and logged, and nothing is stored.
                try {
                    // 输入单位为MB，转换为字节
                    long adjustTotal = (long) (Float.valueOf(inputValue).floatValue()
                            * 1048576.0f);
                    // 查当月累计的流量
                    long monthUsedTotal = dailyTrafficDao.getTotalOfCurMonth(0);
                    // The balance goes negative when recorded usage already exceeds the entered
                    // total.
                    long adjustBalance = adjustTotal - monthUsedTotal;
                    adjustDB.insertOrUpdateTotal(inputValue, adjustBalance);
                } catch (Exception e) {
                    Log.e("AdjustTrafficPreference", "Exception " + e.toString());
                }
            }
        });
        // A null listener just dismisses the dialog without saving.
        b.setNegativeButton(android.R.string.cancel, null);

        return b.create();
    }

    private void showMessageRequestDialog() {
        // Each click creates a fresh dialog and replaces the reference kept for onPause.
        mMsgDialog = new MessageQueryDialog(mContext);
        mMsgDialog.showDialog();
    }

    private void showPhoneRequestDialog() {
        String carrier = null;
        String carrierName = "";
        TelephonyManager telephonyMgr = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyMgr.getSimState();

        // The carrier is looked up only when the SIM is neither absent nor unknown; otherwise
        // carrier stays null and the unknown-user message is shown.
        if (simState != TelephonyManager.SIM_STATE_ABSENT
                && simState != TelephonyManager.SIM_STATE_UNKNOWN) {
            carrier = CarrierUtil.getCurrentCarrier(mContext);
        }
        final String hotLine;
        if (null != carrier) {
            CarriersConfigDao carrierDB = new CarriersConfigDao(mContext);
            CarriersConfigBean carrierBean = carrierDB.getCarriersConfig(carrier);
            // An id of 0 means no config row matched, so the name stays empty and the hotline is
            // blank.
            if (0 != carrierBean.getId()) {
                // 查询到了数据
                carrierName = carrierBean.getName();
                hotLine = carrierBean.getHotLine();

            } else {
                hotLine = "";
            }
        } else {
            hotLine = "";
        }

        String dialogMessage;
        // The message is chosen by carrier name, not by hotline, so a known carrier with an empty
        // hotline still gets the named message while Call opens the plain dialer.
        if (!carrierName.equals("")) {
            dialogMessage = mContext.getString(R.string.phone_query_dialog_message,
                    carrierName, hotLine);
        } else {
            dialogMessage = mContext.getString(R.string.phone_query_unknown_user);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setCancelable(true);
        b.setTitle(R.string.phone_query_dialog_title);
        b.setMessage(dialogMessage);
        b.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a hotline, ACTION_CALL dials it directly; with none, ACTION_DIAL just opens
                // the dialer with no number.
                if (!hotLine.equals("")) {
                    Uri uri = Uri.parse("tel:" + hotLine);
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, uri);
                    mContext.startActivity(phoneIntent);
                } else {
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    mContext.startActivity(phoneIntent);
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = b.create();
        dialog.show();
        mPhoneDialog = dialog;
    }

    /**
     * Dismisses any open dialog and clears the references; onClick builds a new input dialog
     * anyway.
     */
    public void onPause() {
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (null != mMsgDialog) {
            mMsgDialog.onPause();
            mMsgDialog = null;
        }
        if (null != mPhoneDialog) {
            mPhoneDialog.dismiss();
            mPhoneDialog = null;
        }
    }

}
