/*
 * Locks an activity to portrait orientation based on the screen's pixel size and on whether the
 * build counts as a tablet. The width and height are reordered into a short side and a long side,
 * so the check gives the same result whichever way the device is held.
 */
package com.huawei.netassistant.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

public class DisplayUtil {
 
    public static void setScreenDisplayStyle(Activity activity) {

        Context context = activity.getApplicationContext();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;
        if (displayPortrait(screenWidth, screenHeight)) {
            // set screen as portrait
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    /**
     * If this screen need to set as portrait.
     * 
     * @param screenWidth Screen width
     * @param screenHeight Screen height
     * @return true for set as portrait, otherwise false
     */
    private static boolean displayPortrait(int screenWidth, int screenHeight) {
        boolean restrictPortrait = true;
        // Example: a 800x480 landscape reading gives minValue 480 and maxValue 800, which matches
        // the first size pair.
        final int minValue = screenWidth > screenHeight ? screenHeight : screenWidth;
        final int maxValue = screenWidth > screenHeight ? screenWidth : screenHeight;

        if (480 == minValue && 800 == maxValue) {
            restrictPortrait = true;
        } else if (320 == minValue && 480 == maxValue) {
            restrictPortrait = true;
        } else if (240 == minValue && 320 == maxValue) {
            restrictPortrait = true;
        }

        // Tablet builds always return false here, overriding any size match, so
        // setScreenDisplayStyle leaves their orientation unchanged.
        if (MobileDataApiUtil.IS_TABLET) {
            restrictPortrait = false;
        }
        return restrictPortrait;
    }
}
