/*
 * Hosts the phone tab frame, which has a traffic counter tab and a settings tab, each running its
 * own embedded activity, and starts NetAssistantService when created. Tab switches and
 * configuration changes call onWindowFocusChanged(true) on the embedded activity now shown. That
 * handler therefore runs each time an embedded activity comes to the front, not only when the host
 * window gains focus.
 */
package com.huawei.netassistant;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.huawei.netassistant.service.NetAssistantService;
import com.huawei.netassistant.util.DisplayUtil;

public class MainTab extends TabActivity implements OnTabChangeListener {

    /**
     * Start host frame with settings tab and counters tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getTabHost(), which installs the content view; requesting a window
        // feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayUtil.setScreenDisplayStyle(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TabHost tabHost = getTabHost();

        // The tag strings "netcounter" and "settings" become the ids under which the local
        // activity manager keeps the embedded activities, so onTabChanged can look them up by tab
        // id.
        tabHost.addTab(tabHost.newTabSpec("netcounter")
                .setIndicator(getString(R.string.traffic_count_tab),
                        getResources().getDrawable(R.drawable.ic_tab_netcounters))
                .setContent(new Intent(this, NetCounterActivity.class)));

        tabHost.addTab(tabHost.newTabSpec("settings")
                .setIndicator(getString(R.string.setting_tab),
                        getResources().getDrawable(R.drawable.ic_tab_setting))
                .setContent(new Intent(this, NetAssistantSettingActivity.class)));

        Log.i("MainTab", "start the main service ");
        Intent mainServiceIntent = new Intent();
        mainServiceIntent.setClass(this, NetAssistantService.class);
        // Calling startService on a service that is already running only delivers another start
        // command, so reopening this screen does not create a second service.
        startService(mainServiceIntent);

        getTabHost().setOnTabChangedListener(this);
     }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getCurrentActivity().onWindowFocusChanged(true);
    }

    public void onTabChanged(String tabId) {
        // tabId is the tag given in onCreate, so it always names one of the two embedded
        // activities.
        this.getLocalActivityManager().getActivity(tabId)
                .onWindowFocusChanged(true);
    }
}
