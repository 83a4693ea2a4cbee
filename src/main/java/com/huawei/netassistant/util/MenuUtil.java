/*
 * Adds help, reset-traffic and exit items to an options menu, chosen by a bit mask, and attaches a
 * click handler to each. Help opens the help screen. Reset asks for confirmation, then clears the
 * current month's daily traffic records and stores a zero total adjustment. Exit either shows an
 * exit dialog fragment on tablet builds or asks for confirmation itself, then stops the background
 * service, cancels its notification, writes a system property and kills the app's own process.
 */
package com.huawei.netassistant.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.huawei.netassistant.ExitDialogFragment;
import com.huawei.netassistant.HelpActivity;
import com.huawei.netassistant.MainTabForTable;
import com.huawei.netassistant.NetAssistantSettingActivity;
import com.huawei.netassistant.NetCounterActivity;
import com.huawei.netassistant.R;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.notification.NetAssistantNotification;
import com.huawei.netassistant.service.NetAssistantService;

public class MenuUtil {

    /**
     * The OPTION_HELP to indicate that should display the menu help item.
     */
    public static final int OPTION_HELP = 0x01;

    /**
     * The OPTION_RESET_TRAFFIC to indicate that should display the menu reset traffic item.
     */
    public static final int OPTION_RESET_TRAFFIC = 0x02;

    /**
     * The OPTION_EXIT to indicate that should display the menu exit item.
     */
    public static final int OPTION_EXIT = 0x04;

    /**
     * Item ids count up from Menu.FIRST; they are passed to menu.add, but clicks are handled by
     * per-item listeners rather than by matching on these ids.
     */
    private static final int MENU_HELP = Menu.FIRST;
    private static final int MENU_RESET = Menu.FIRST + 1;
    private static final int MENU_EXIT = Menu.FIRST + 2;

	/**
	 * Each OPTION bit is tested on its own, so flags can be combined: OPTION_HELP | OPTION_EXIT =
	 * 0x05 adds help and exit but not reset, and 0 adds nothing.
	 */
	public static void addMenuItem(Menu menu, int options, final Activity activity) {
        if ((options & OPTION_HELP) != 0) {
            MenuItem help = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help).setIcon(
                    R.drawable.ic_menu_help);
            help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuitem) {
                    startHelpInterface(activity);
                    return true;
                }
            });
        }

        if ((options & OPTION_RESET_TRAFFIC) != 0) {
            MenuItem reset = menu.add(Menu.NONE, MENU_RESET, Menu.NONE, R.string.menu_reset)
                    .setIcon(R.drawable.ic_menu_reset);
            reset.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuitem) {
                    resetCurMonthTraffic(activity);
                    return true;
                }
            });
        }

        if ((options & OPTION_EXIT) != 0) {
            MenuItem exit = menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_exit).setIcon(
                    R.drawable.ic_menu_exit);
            exit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem menuitem) {
                    // Tablet builds hand exit confirmation to ExitDialogFragment, so the exit()
                    // path below is used only on non-tablet builds.
                    if (MobileDataApiUtil.IS_TABLET) {
                        DialogFragment dialogFragment = ExitDialogFragment.newInstance();
                        dialogFragment.show(activity.getFragmentManager(), "ExitDialogFragment");
                    } else {
                        exit(activity);
                    }
                    return true;
                }

            });
        }
    }

    private static void startHelpInterface(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, HelpActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * Nothing is deleted until the user presses OK; the cancel button has a null listener and only
     * dismisses the dialog.
     */
    private static void resetCurMonthTraffic(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.empty_data);
        builder.setMessage(R.string.confirm_reset_traffic_data);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whickButton) {
                // Both the daily records and the total adjustment are reset, so the current
                // month's usage starts from zero in both stores.
                DailyTrafficDao dailyTrafficDao = new DailyTrafficDao(activity);
                dailyTrafficDao.resetTrafficOfCurMonth();

                TrafficAdjustDao trafficAdjustDao = new TrafficAdjustDao(activity);
                // The float and long arguments are both zeroed to store an empty adjustment.
                trafficAdjustDao.insertOrUpdateTotal(0.0F, 0L);

                Toast.makeText(
                        activity.getApplicationContext(),
                        activity.getResources().getString(R.string.traffic_data_empty_complete),
                        Toast.LENGTH_LONG).show();
            }

        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
    /**
     * The steps run in this order because killProcess ends the process, so the service stop,
     * notification cancel and property write must all happen before it.
     */
    private static void exit(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_exit);
        builder.setMessage(R.string.confirm_exit_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                Intent intent = new Intent();
                intent.setClass(activity.getApplicationContext(), NetAssistantService.class);

                activity.stopService(intent);

                NetAssistantNotification netAssistantNotification = new NetAssistantNotification(
                        activity);

                netAssistantNotification.cancel();

                // Writes the value "2" to the system property hw.service.netassistant, a value
                // other components can read after this process has ended.
                SystemProperties.set("hw.service.netassistant", "2");

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog exitDialog = builder.create();
        exitDialog.show();

        // The dialog is handed to whichever of the three known activity types is showing it; other
        // activities do not receive it.
        if (activity instanceof NetCounterActivity) {
            ((NetCounterActivity) activity).addDialog(exitDialog);
        } else if (activity instanceof NetAssistantSettingActivity) {
            ((NetAssistantSettingActivity) activity).addDialog(exitDialog);
        } else if (activity instanceof MainTabForTable) {
            ((MainTabForTable) activity).addDialog(exitDialog);
        }
    }
}
