/*
 * Shows an alert dialog over a title-less activity, built from the message and type extras that
 * NetAssistantNotification puts in its intent. The type decides the buttons: some only close the
 * activity, while others switch mobile data off or back on through MobileDataApiUtil. Type 3 also
 * broadcasts a request to turn data roaming off. Every button finishes the activity, and
 * dismissing the dialog finishes it too.
 */
package com.huawei.netassistant.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.huawei.netassistant.R;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.util.MobileDataApiUtil;

/**
 * The detail of notification
 * 
 */
public class NotificationDialog extends Activity implements DialogInterface.OnDismissListener {
    private NetAssistantNotification mNetAssistantNotification;

    private ConnectivityManager mConMgr;
    private Intent mIntent;
    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before any content is set, so it comes right after
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mIntent = getIntent();
        mConMgr = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        mNetAssistantNotification = new NetAssistantNotification(this);
    }

    /**
     * The dialog is built in onResume. It stays shown while the activity is paused, so a resume
     * builds a new one only when none is showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        String message = mIntent.getStringExtra("message");
        // A missing type extra reads as 0 and falls into the last branch below.
        final int msgType = mIntent.getIntExtra("type", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.data_disconnect_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // For type 4, the positive button just closes, while the negative button calls
        // disableDataService before closing.
        if (4 == msgType) {
            builder.setPositiveButton(R.string.start_dialog_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });

            builder.setNegativeButton(R.string.start_dialog_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            disableDataService();
                            finish();
                        }
                    });
        } else if (2 == msgType) {
            // Reads the same auto-disable setting that NetAssistantNotification used for the
            // over-limit text, with default true when unset.
            boolean isStopDataService = new SettingsDao(NotificationDialog.this).getBoolean(
                    "enable_auto_disable_data", true);
            if (true == isStopDataService) {
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });

                // With auto-disable on, this button turns mobile data back on; a failure is only
                // logged, and the activity still closes.
                builder.setNegativeButton(R.string.switch_on_data_connection,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    MobileDataApiUtil.setMobileDataEnabled(NotificationDialog.this, true);
                                } catch (Exception e) {
                                    Log.e("NotificationDialog", "Set mobile data service failed!");
                                }
                                finish();
                            }
                        });
            } else {
                // With auto-disable off, the choices are to switch data off now or to ignore the
                // alert.
                builder.setPositiveButton(R.string.data_disconnect_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                disableDataService();
                                finish();
                            }
                        });

                builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
            }
        } else {
            // Every type other than 2 and 4, including 0, 1 and 3, gets the disconnect and ignore
            // pair.
            builder.setPositiveButton(R.string.data_disconnect_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            disableDataService();
                            finish();
                        }
                    });

            builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
        }

        // The shown dialog is kept so the check at the top of onResume can see it. The dismiss
        // listener is attached after show and finishes the activity however the dialog closes.
        mDialog = builder.show();
        mDialog.setOnDismissListener(this);
    }


    /**
     * Turns mobile data off only when the Froyo data API exists, and logs any failure. For type 3
     * it also broadcasts a request with enable_data_roaming set to false, whether or not the data
     * call ran.
     */
    private void disableDataService() {
        int type = mIntent.getIntExtra("type", 0);
        boolean isFroyoDataApiExist = MobileDataApiUtil.checkFroyoDataApi();

        if (isFroyoDataApiExist) {
            Log.i("NotificationDialog", "Disable data service");
            try {
                MobileDataApiUtil.setMobileDataEnabled(NotificationDialog.this, false);
            } catch (Exception e) {
                Log.e("NotificationDialog", "Set mobile data service failed!");
            }
        }
        if (3 == type) {
            Log.i("NotificationDialog", "Disable roaming");
            Intent intent = new Intent("huawei.intent.action.SET_DATA_ROAMING");
            intent.putExtra("enable_data_roaming", false);
            sendBroadcast(intent);
        }
    }

    /**
     * However the dialog closes, back key included, this ends the activity so the title-less
     * screen does not stay open with nothing on it.
     */
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
