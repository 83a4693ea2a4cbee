/*
 * Shows the help screen, then hides two of its tips when MobileDataApiUtil flags say the device
 * lacks what they describe.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.huawei.netassistant.util.DisplayUtil;
import com.huawei.netassistant.util.MobileDataApiUtil;

public class HelpActivity extends Activity {
    private TextView mTextViewAutoData;
    private TextView mTextViewApk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.setScreenDisplayStyle(this);
        setContentView(R.layout.help_activity);

        mTextViewAutoData = (TextView) findViewById(R.id.help_reminder_tips_auto_data);
        // The auto-data tip stays only when IS_FROYO is true; GONE also removes the space it would
        // take in the layout.
        if (!MobileDataApiUtil.IS_FROYO) {
            mTextViewAutoData.setVisibility(View.GONE);
        }

        mTextViewApk = (TextView) findViewById(R.id.help_detail_tips_apk);
        // The per-application traffic tip likewise stays only when IS_NEED_APK_TRAFFIC is set.
        if (!MobileDataApiUtil.IS_NEED_APK_TRAFFIC) {
            mTextViewApk.setVisibility(View.GONE);
        }
    }

}
