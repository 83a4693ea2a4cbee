/*
 * Launcher entry that opens one of three screens depending on two saved flags, then finishes so it
 * does not stay in the back stack. Warm tips take priority and are cleared once launched.
 * Otherwise the setup wizard opens while enable_setupwizard is true, which is the default, and
 * failing both, the main class chosen by MobileDataApiUtil opens.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.util.DisplayUtil;
import com.huawei.netassistant.util.MobileDataApiUtil;

public class NetAssistantActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.setScreenDisplayStyle(this);

        SettingsDao settingsDao = new SettingsDao(this);
        boolean enableWarmTips = settingsDao.getBoolean("enable_warmtips", false);
        boolean enableSetupwizard = settingsDao.getBoolean("enable_setupwizard", true);
        Log.i("NetAssistantActivity", "enableWarmTips = " + enableWarmTips
                + ", enableSetupwizard " + enableSetupwizard);
        if (enableWarmTips) {
            Intent warmTipsIntent = new Intent(this, WarmTipsActivity.class);
            startActivity(warmTipsIntent);
            // Cleared right after launching, so warm tips appear once each time the flag is set to
            // true (NetAssistantApp sets it on a SIM change).
            settingsDao.putBoolean("enable_warmtips", false);
        } else if (enableSetupwizard) {
            Intent setupFirstIntent = new Intent(this, SetupFirstActivity.class);
            startActivity(setupFirstIntent);

        } else {
            Intent activityIntent = new Intent(this, MobileDataApiUtil.getMainClass());
            startActivity(activityIntent);
        }

        finish();
    }
}
