/*
 * Shows traffic statistics as tabs, each hosting a child activity. The mobile and Wi-Fi tabs use
 * the same graph activity, told apart by a device type extra of 0 or 1. An application ranking tab
 * and an APN tab are added only when their platform flags allow it. When the tab or the
 * configuration changes, the now-visible child gets onWindowFocusChanged(true) so it reacts as if
 * it had just gained focus.
 */
package com.huawei.netassistant;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.huawei.netassistant.util.DisplayUtil;
import com.huawei.netassistant.util.MobileDataApiUtil;

public class TrafficSortTab extends TabActivity implements TabHost.OnTabChangeListener
{
    public static String TAG = "TrafficSortTab";

    private TabHost mTabHost;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayUtil.setScreenDisplayStyle(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mTabHost = getTabHost();

        creatTab();
        // Registered after the tabs exist, so adding the first tab, which makes it current, does
        // not invoke onTabChanged.
        getTabHost().setOnTabChangedListener(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only the current tab's activity is notified; activities in other tabs get the call when
        // they are next selected.
        getCurrentActivity().onWindowFocusChanged(true);
    }

    public void onTabChanged(String tabId)
    {
        // The id passed in is the tag given to newTabSpec, and the local activity manager keys
        // child activities by that tag. Renaming a tag therefore only needs to stay consistent
        // inside creatTab.
        getLocalActivityManager().getActivity(tabId).onWindowFocusChanged(true);
    }

    /**
     * Picks the tablet or the phone graph class from MobileDataApiUtil.IS_TABLET. For example, the
     * Wi-Fi tab on a phone gets DataServiceDetailGraphActivity with device type 1.
     */
    private Intent getDataServiceIntentInstance(int deviceType)
    {
        Intent intent;
        if (MobileDataApiUtil.IS_TABLET)
        {
            intent = new Intent(this, DataGraphActivityForTablet.class);
        }
        else
        {
            intent = new Intent(this, DataServiceDetailGraphActivity.class);
        }
        intent.putExtra("com.huawei.netassistant.devicetype", deviceType);
        return intent;
    }

    private void creatTab()
    {
        // When this flag is set, the application tab is added first and becomes the default tab;
        // otherwise the mobile data tab is first.
        if (MobileDataApiUtil.IS_NEED_APK_TRAFFIC)
        {
            // The tag, including its leading space, is the id that onTabChanged later uses to look
            // up this tab's activity.
            mTabHost.addTab(mTabHost.newTabSpec(" application")
                    .setIndicator(
                            getString(R.string.tab_application),
                            getResources().getDrawable(R.drawable.tab_application))
                            .setContent(new Intent(this, AppSortActivity.class)));
        }
        mTabHost.addTab(mTabHost
                .newTabSpec("moblie")
                .setIndicator(getString(R.string.curday_data_service_use),
                        getResources().getDrawable(R.drawable.tab_data))
                .setContent(getDataServiceIntentInstance(0))); 
        mTabHost.addTab(mTabHost
                .newTabSpec("wifi")
                .setIndicator(getString(R.string.curday_use_wifi),
                        getResources().getDrawable(R.drawable.tab_wifi))
                .setContent(getDataServiceIntentInstance(1))); 
        // The APN tab is added only when MobileDataApiUtil.getSupportMPDP() returns false.
        if (!MobileDataApiUtil.getSupportMPDP())
        {
            mTabHost.addTab(mTabHost
                    .newTabSpec("apn")
                    .setIndicator(getString(R.string.tab_apn),
                            getResources().getDrawable(R.drawable.tab_apn))
                    .setContent(new Intent(this, ApnTrafficActivity.class)));
        }
    }
}
