/*
 * Wraps the settings page and network switch AlertDialogs in a DialogFragment, choosing the dialog
 * by an integer type. newInstance stores the type in the arguments and the calling
 * PreferenceFragment as the target fragment. onCreateDialog reads both back and asks the target,
 * or its mNetSwitchPreference, to build the dialog.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SettingsDialogFragment extends DialogFragment {

    public static SettingsDialogFragment newInstance(PreferenceFragment parent, int type) {
        SettingsDialogFragment newFragment = new SettingsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        newFragment.setArguments(bundle);
        // onCreateDialog reads only the target reference, not the request code.
        newFragment.setTargetFragment(parent, 0);
        return newFragment;
    }
    
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both stay null unless the target is a NetAssistantSettingFragment, and then every type
        // yields no dialog.
        NetAssistantSettingFragment parent = null;
        NetworkSwitchPreference networkSwitchPreference = null;
        Fragment targetFragment = getTargetFragment();
        
        if(targetFragment != null && targetFragment instanceof NetAssistantSettingFragment) {
            parent = (NetAssistantSettingFragment)targetFragment;
            networkSwitchPreference = parent.mNetSwitchPreference;
        }
        
        // A type outside 1 to 5, or a missing parent or preference, leaves this null, and null is
        // returned.
        AlertDialog aDialog = null;
        int type = args.getInt("type");
        
        // 1-3: 设置页对话框, 4-5: 网络开关对话框
        switch (type) {
        case 1:
            if (parent != null) {
                aDialog = parent.createSetMonthlyTotalTrafficDialog();
            }
            break;
        case 2:
            if (parent != null) {
                aDialog = parent.createSetTrafficLimitDialog();
            }
            break;
        case 3:
            if (parent != null) {
                aDialog = parent.createSetAdjustTrafficDialog();
            }
            break;
        case 4:
            if (networkSwitchPreference != null) {
                aDialog = networkSwitchPreference.createTurnOnDataRoamDialog();
            }
            break;
        case 5:
            if (networkSwitchPreference != null) {
                aDialog = networkSwitchPreference.createTurnOnDataDisconnectDialog();
            }
            break;
        default:
            break;
        }
        return aDialog;
    }
}
