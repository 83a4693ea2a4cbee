/*
 * Applies a requested data-roaming state to the default phone when the set-data-roaming action
 * arrives, reading the enable_data_roaming extra with a default of false.
 */
package com.huawei.netassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

public class SetDataRoamingReceiver extends BroadcastReceiver {
    /**
     * Assigned only when getDefaultPhone returns, so if that call throws, the null check uses
     * whatever value the field held before.
     */
    private Phone mPhone = null;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("huawei.intent.action.SET_DATA_ROAMING")) {
            try {
                mPhone = PhoneFactory.getDefaultPhone();
            } catch (Exception e) {
                Log.e("SetDataRoamingReceiver", "Get default phone failed!");
            }
            if (mPhone != null) {
                boolean isEnableRoam = intent.getBooleanExtra("enable_data_roaming", false);
                Log.i("SetDataRoamingReceiver", "isEnableRoam = "+ isEnableRoam);
                // Failures from the telephony call are logged and swallowed, so the broadcast
                // completes either way.
                try {
                    mPhone.setDataRoamingEnabled(isEnableRoam);
                } catch (Exception e) {
                    Log.e("SetDataRoamingReceiver", "Set data roaming state failed!");
                }
            }
        }
    }
}
