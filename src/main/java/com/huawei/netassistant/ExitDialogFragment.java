/*
 * Builds the exit confirmation dialog, whose OK handler shuts the app down in a fixed order. It
 * stops NetAssistantService, cancels its notification, records the terminated state in a system
 * property, and only then ends the hosting activity. The OK listener closes over the activity
 * fetched when the dialog is built, and every step runs against that one activity. Cancel has no
 * listener and only dismisses.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;

import com.huawei.netassistant.notification.NetAssistantNotification;
import com.huawei.netassistant.service.NetAssistantService;

/**
 * The exit confirmation that MenuUtil shows on tablets. OK stops the counting service, cancels
 * its status notification, marks the service as terminated and lets MainTabForTable exit; Cancel
 * only closes.
 */
public class ExitDialogFragment extends DialogFragment {

    /**
     * Creates the dialog fragment.
     *
     * @return a new ExitDialogFragment
     */
    public static ExitDialogFragment newInstance() {
        return new ExitDialogFragment();
    }

    /**
     * Builds the confirmation dialog.
     *
     * @param savedInstanceState not read
     * @return the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() is read once here and captured by the listener, so the fragment must be
        // attached when the dialog is created.
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_exit);
        builder.setMessage(R.string.confirm_exit_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // An explicit component intent, so stopService targets exactly this service class;
                // the application context only supplies the package to resolve it in.
                intent.setClass(activity.getApplicationContext(), NetAssistantService.class);
                activity.stopService(intent);

                new NetAssistantNotification(activity).cancel();

                // "2" tells the service's next start that it was terminated on purpose.
                SystemProperties.set("hw.service.netassistant", "2");

                // MainTabForTable finishes and then kills the process. MenuUtil also offers this
                // dialog on the phone screens when they run on a tablet; those just finish.
                if (activity instanceof MainTabForTable) {
                    ((MainTabForTable) activity).exit();
                } else {
                    activity.finish();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
