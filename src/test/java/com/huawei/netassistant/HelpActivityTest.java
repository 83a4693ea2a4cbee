/*
 * Starts HelpActivity and checks that one tip is shown and another hidden, each following a
 * platform flag.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 18: HelpActivity shows each tip by its flag (SDK 35: IS_FROYO on, IS_NEED_APK_TRAFFIC off). */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void tipsFollowTheirFlags() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        // Under the flags noted above, the auto-data tip is visible while the per-app traffic tip
        // is GONE.
        assertEquals(View.VISIBLE, help.findViewById(R.id.help_reminder_tips_auto_data).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.help_detail_tips_apk).getVisibility());
    }
}
