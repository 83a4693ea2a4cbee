/*
 * Routes two broadcasts by action. After boot it re-targets the received intent at
 * NetAssistantService. On the SIM-change action it re-targets it at NetAssistantActivity. Each
 * step is gated by a boolean that SettingsDao reads with a default of true.
 */
package com.huawei.netassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.netassistant.NetAssistantActivity;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.service.NetAssistantService;

/**
 * Starts the traffic service after boot and shows the warm tips after a SIM card change
 *
 */
public class NetAssistantReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            boolean enableSetupwizard = new SettingsDao(context)
                    .getBoolean("enable_setupwizard", true);
            Log.i("NetAssistantReceiver", "enableSetupwizard "+ enableSetupwizard);
            // The service starts only when enable_setupwizard is stored as false; with no stored
            // value the default of true keeps it from starting.
            if (!enableSetupwizard){
            	intent.setClass(context, NetAssistantService.class);
            	context.startService(intent);
            }
        } else if(action.equals("com.android.huawei.ACTION_RESTART_FOR_SIMCARD_CHANGE")) {
            boolean enableWarmTips = new SettingsDao(context).getBoolean("enable_warmtips", true);
            Log.i("NetAssistantReceiver", "enableWarmTips "+ enableWarmTips);
            if (enableWarmTips){
            	intent.setClass(context, NetAssistantActivity.class);
            	// A receiver's context has no activity task, so startActivity needs the new-task
            	// flag; setFlags also replaces any flags the broadcast already carried.
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	context.startActivity(intent);
            }
        }
    }
}
