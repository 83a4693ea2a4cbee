/*
 * Posts two kinds of status-bar notifications through the system NotificationManager: a persistent
 * traffic summary with a usage bar, and a one-off alert that opens a dialog activity. Each kind
 * reuses a fixed id, so a new post replaces the previous one of the same kind, and cancel removes
 * only the summary. The alert picks NotificationDialog or NotificationDialogEx from the data-API
 * checks in MobileDataApiUtil. It passes the message text and the alert type as intent extras,
 * which those activities read back.
 */
package com.huawei.netassistant.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.huawei.netassistant.R;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.util.MobileDataApiUtil;
import com.huawei.netassistant.util.NumberUtil;

public class NetAssistantNotification {
    /**
     * Fixed notification ids: the summary uses 0 and alerts use 1, so each kind has at most one
     * entry in the status bar.
     */
    private static int MOOD_NOTIFICATIONS = 0;
    private static int MOOD_ALERT = 1;

    private static long LONG_ZERO = 0L;
    private static int INT_FULL_PROGRESS = 100;

    private Context mContext;
    private NotificationManager mNotificationManager;

    public NetAssistantNotification(Context context) {
        mContext = context;
        mNotificationManager = getNotificationManager(context);
    }

    public void cancel() {
        mNotificationManager.cancel(MOOD_NOTIFICATIONS);
    }

    /**
     * Posts the ongoing summary. msgType 0 fills the bar from used versus total. msgType 1
     * replaces the remaining text with the unset-title string and leaves the bar at zero. Any
     * other value shows both amounts with an empty bar.
     */
    public void sendNotification(boolean dataSwitchState, long trafficUsed, long trafficRemain,
            int msgType) {
        // Initialize used traffic and remain traffic
        String textUsed = NumberUtil.trafficToString(trafficUsed);
        String textRemain = NumberUtil.trafficToString(trafficRemain);
        long trafficTotal = trafficUsed + trafficRemain;

        // Set the process of traffic
        int progress = 0;
        switch (msgType) {
            case 0:
                if (trafficTotal > LONG_ZERO) {
                    // The multiplication happens before the division, in long arithmetic, so small
                    // shares are not lost: 300 used of 1000 total gives 100*300/1000 = 30. A total
                    // of zero or less skips this and leaves 0.
                    progress = (int) (INT_FULL_PROGRESS * trafficUsed / trafficTotal);
                }
                break;
            case 1:
                textRemain = mContext.getResources().getString(R.string.notify_unset_title);
                break;
            default:
                break;
        }

        // Initialize notification
        Notification nf = new Notification();

        if (dataSwitchState) {
            nf.icon = R.drawable.ic_notification_notify;
        } else {
            nf.icon = R.drawable.ic_notify_data_disabled;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext,
                MobileDataApiUtil.getMainClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        nf.contentIntent = contentIntent;

        // FLAG_NO_CLEAR keeps the summary from being removed by clear-all, so cancel is the way to
        // take it down.
        nf.flags |= Notification.FLAG_NO_CLEAR;

        // Initialize RemoteViews
        RemoteViews remoteviews = new RemoteViews(mContext.getPackageName(),
                R.layout.netassistant_notification);

        // Set icon
        if (dataSwitchState) {
            remoteviews.setImageViewResource(R.id.notify_icon, R.drawable.ic_launcher_netassistant);
        } else {
            remoteviews.setImageViewResource(R.id.notify_icon,
                    R.drawable.ic_notification_data_disabled);
        }

        // Set traffic to notification
        remoteviews.setTextViewText(R.id.traffic_used, textUsed);
        remoteviews.setTextViewText(R.id.traffic_remain, textRemain);

        // Set process bar
        remoteviews.setProgressBar(R.id.processbar, INT_FULL_PROGRESS, progress, false);
        nf.contentView = remoteviews;

        // Send notification
        mNotificationManager.notify(MOOD_NOTIFICATIONS, nf);
    }

    /**
     * Each msgType from 0 to 4 picks its own string resources for a short and a long text. An
     * unknown type leaves both texts null.
     */
    public void sendAlertNotification(long trafficUsed, long trafficRemain, int msgType) {
        String message = null;
        String messageEx = null;
        String usedStr;
        String remainStr;
        SettingsDao dao;

        // Set alert message
        switch (msgType) {
            case 0:
                usedStr = NumberUtil.trafficToString(trafficUsed);
                remainStr = NumberUtil.trafficToString(trafficRemain);
                message = mContext.getString(R.string.notification_daily_abnormal, usedStr,
                        remainStr);
                messageEx = mContext.getString(R.string.notification_daily_abnormal_ex, usedStr,
                        remainStr);
                break;
            case 1:
                usedStr = NumberUtil.trafficToString(trafficUsed);
                // This text never shows a negative remainder, because the value is clamped to zero
                // first.
                if (trafficRemain < LONG_ZERO) {
                    trafficRemain = LONG_ZERO;
                }
                remainStr = NumberUtil.trafficToString(trafficRemain);
                message = mContext.getString(R.string.notification_ninetynine_percent, usedStr,
                        remainStr);
                messageEx = mContext.getString(R.string.notification_ninetynine_percent_ex, usedStr,
                        remainStr);
                break;
            case 2:
                usedStr = NumberUtil.trafficToString(trafficUsed);
                // Math.abs formats the magnitude, so a remainder of -2048 is shown the same as
                // 2048.
                remainStr = NumberUtil.trafficToString(Math.abs(trafficRemain));
                dao = new SettingsDao(mContext);
                // The short text follows the auto-disable setting, read with default true when
                // unset; the switch-off text gets 0 as its second format argument.
                boolean autoDisableData = dao.getBoolean("enable_auto_disable_data", true);
                if (autoDisableData) {
                    message = mContext.getString(R.string.notification_over_limit_switch_on);
                } else {
                    message = mContext.getString(R.string.notification_over_limit_switch_off,
                            usedStr, LONG_ZERO);
                }
                // With the Eclair data API this replaces either switch text with the plain
                // over-limit message.
                if (MobileDataApiUtil.checkEclairDataApi()) {
                    message = mContext.getString(R.string.notification_over_limit, usedStr,
                            remainStr);
                }
                messageEx = mContext.getString(R.string.notification_over_limit_ex, usedStr,
                        remainStr);
                break;
            case 3:
                message = mContext.getString(R.string.notification_roaming_alert);
                messageEx = mContext.getString(R.string.notification_roaming_alert_ex);
                break;
            case 4:
                usedStr = NumberUtil.trafficToString(trafficUsed);
                message = mContext.getString(R.string.notification_exceed_open_data_service,
                        usedStr);
                break;
            default:
                break;
        }

        Intent intent = null;
        // The Froyo check runs first, so a device reporting both APIs gets NotificationDialog.
        // Eclair-only devices and all others get NotificationDialogEx.
        if (MobileDataApiUtil.checkFroyoDataApi()) {
            Log.i("NetAssistantNotification", "sendAlertNotification Froyo API and above");
            intent = new Intent(mContext, NotificationDialog.class);
            intent.putExtra("message", message);
        } else if (MobileDataApiUtil.checkEclairDataApi()) {
            Log.i("NetAssistantNotification", "sendAlertNotification Huawei Eclair API and below");
            intent = new Intent(mContext, NotificationDialogEx.class);
            intent.putExtra("message", message);
        } else {
            Log.i("NetAssistantNotification", "sendAlertNotification Others");
            // Without either data API, the long text replaces the message, and that text is also
            // used as the ticker and body below.
            intent = new Intent(mContext, NotificationDialogEx.class);
            message = messageEx;
            intent.putExtra("message", message);
        }
        // NotificationDialog reads this type to choose its buttons and whether to turn roaming
        // off.
        intent.putExtra("type", msgType);

        Notification notification = new Notification(R.drawable.ic_notification_alert, message,
                System.currentTimeMillis());

        // Request code 0 is reused and extras take no part in PendingIntent matching.
        // FLAG_UPDATE_CURRENT therefore refreshes an existing PendingIntent for the same dialog
        // class with this alert's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        notification.setLatestEventInfo(mContext,
                mContext.getString(R.string.data_disconnect_title), message, pendingIntent);
        // Auto-cancel removes the alert once it is tapped; lights and sound use the system
        // defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;

        mNotificationManager.notify(MOOD_ALERT, notification);
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
