/*
 * Shows the message passed in the intent as a dialog over a title-less activity; the type extra is
 * not read here. With the Eclair data API, a disconnect button opens the com.android.phone
 * Settings activity; otherwise only an ignore button is offered. Every button and any dismissal
 * finish the activity.
 */
package com.huawei.netassistant.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.huawei.netassistant.R;
import com.huawei.netassistant.util.MobileDataApiUtil;

/**
 * The detail of notification
 * 
 */
public class NotificationDialogEx extends Activity implements DialogInterface.OnDismissListener {
    private NetAssistantNotification mNetAssistantNotification;

    private Intent mIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mIntent = getIntent();

        mNetAssistantNotification = new NetAssistantNotification(this);
    }

    @Override
    protected void onResume() {
        // Unlike NotificationDialog, this builds and shows a new dialog on every resume, with no
        // check for one already showing.
        super.onResume();

        String message = mIntent.getStringExtra("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.data_disconnect_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        if (MobileDataApiUtil.checkEclairDataApi()) {
            builder.setPositiveButton(R.string.data_disconnect_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Open the phone settings
                            Intent settingIntent = new Intent();
                            // An explicit component targets the phone app's Settings activity,
                            // which is launched with ACTION_MAIN before this activity closes.
                            ComponentName cn = new ComponentName("com.android.phone",
                                    "com.android.phone.Settings");
                            settingIntent.setComponent(cn);
                            settingIntent.setAction(Intent.ACTION_MAIN);
                            startActivity(settingIntent);
                            finish();
                        }
                    });
        }

        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        // The dismiss listener finishes the activity however the dialog closes.
        builder.show().setOnDismissListener(this);
    }

    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
