/*
 * Robolectric tests for AppSortActivity that install fake packages with chosen uids, shared user
 * ids and permissions, and store uid traffic rows dated today. They then check the expandable
 * list's order, names, bars, percentages and running marker. A registered receiver answers the
 * package-restart query the screen sends per row, so the running state follows whether the browser
 * has been force-stopped. The screen works on a thread named AppSortActivity, and settle idles
 * that thread's looper and the main one until replies posted between them have run.
 */
package com.huawei.netassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.netassistant.bean.UidTrafficBean;
import com.huawei.netassistant.dao.UidTrafficDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/** Job 17: this month's traffic per app, largest first, with stopping a running app. */
@RunWith(RobolectricTestRunner.class)
public class AppSortTest {

    private static final long KB = 1024;

    private static final String BROWSER = "com.example.browser";

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void ranksInstalledInternetAppsGroupsSharedUidsAndStopsARunningApp() {
        install(BROWSER, "Browser", 10001, null, Manifest.permission.INTERNET);
        install("com.example.sys.a", "Sys A", 1000, "android.uid.system",
                Manifest.permission.INTERNET);
        install("com.example.sys.b", "Sys B", 1000, "android.uid.system",
                Manifest.permission.INTERNET);
        install("com.example.sys.c", "Sys C", 1000, "android.uid.system",
                Manifest.permission.CAMERA); // no INTERNET: not listed
        // The shared uid 1000 forms one row holding 300 KB.
        traffic(1000, "shareuid", 200 * KB, 100 * KB);
        // 600 KB, the largest row, so the browser ranks first with a full bar and 600 / 1000 =
        // 60%.
        traffic(10001, BROWSER, 500 * KB, 100 * KB);
        // Not listed, but its 100 KB counts in the 1000 KB total behind the percentages.
        traffic(10009, "com.example.gone", 100 * KB, 0); // no longer installed

        // The system's answer to the restart query: a non-zero code while the browser runs.
        ActivityManager am = mContext.getSystemService(ActivityManager.class);
        // The package data scheme is needed for the filter to match query intents that carry
        // package data.
        IntentFilter query = new IntentFilter(Intent.ACTION_QUERY_PACKAGE_RESTART);
        query.addDataScheme("package");
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Robolectric hands ordered broadcasts that overlap (the constructor's, one per
                // shared-uid package) one pending result; it is taken and finished once.
                PendingResult result = goAsync();
                if (result != null) {
                    // Only the first entry of EXTRA_PACKAGES is checked.
                    String pkg = intent.getStringArrayExtra(Intent.EXTRA_PACKAGES)[0];
                    boolean running =
                            BROWSER.equals(pkg) && !shadowOf(am).isPackageForceStopped(pkg);
                    result.setResultCode(running ? 1 : 0);
                    result.finish();
                }
            }
        }, query);

        // Not made visible: a layout pass would draw several rows at once, each sending its query,
        // and overlapping queries would share one pending result in the app's receivers too.
        AppSortActivity screen =
                Robolectric.buildActivity(AppSortActivity.class).create().start().resume().get();
        // Lets the worker's load and its post back to the main thread finish before the adapter is
        // read.
        settle();
        ExpandableListView list = screen.findViewById(android.R.id.list);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // Two groups: the browser and the shared system uid; the uninstalled uid adds none.
        assertEquals(2, rows.getGroupCount());
        // This first getGroupView only sends the running query; the view built after settle shows
        // the answer.
        rows.getGroupView(0, false, null, list); // asks whether the app runs
        settle();
        assertGroup(rows.getGroupView(0, false, null, list), "Browser", 100, "60%", View.VISIBLE);
        settle();
        // The bar is 300 / 600 = 50 against the largest row, and 300 of 1000 KB is 30%; the shared
        // uid is labelled as the system rather than by a package.
        assertGroup(rows.getGroupView(1, false, null, list), "Android system", 50, "30%",
                View.INVISIBLE);

        // The list's group click: the shared uid expands to its two packages.
        assertFalse(screen.onGroupClick(list, null, 1, 1));
        // Sys C lacks INTERNET, so only Sys A and Sys B are children.
        assertEquals(2, rows.getChildrenCount(1));
        assertEquals("Sys B", text(rows.getChildView(1, 1, true, null, list), R.id.month_app_name));
        settle();

        // The running browser's row offers to stop it; OK force-stops it and toasts.
        assertTrue(screen.onGroupClick(list, null, 0, 0));
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dialog_stop_app_message, "Browser"),
                shadowOf(stop).getMessage().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shadowOf(am).isPackageForceStopped(BROWSER));
        assertEquals(screen.getString(R.string.stop_application_success_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appWithoutAnInternetPackageIsNamedByItsOwnPackageAndTheWorkerEndsWithTheScreen()
            throws InterruptedException {
        install("com.example.offline", "Offline", 10002, null, Manifest.permission.CAMERA);
        traffic(10002, "com.example.offline", 300 * KB, 0);
        // Threads that already exist are recorded so the worker started by this screen can be told
        // apart from others with the same name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        ActivityController<AppSortActivity> controller =
                Robolectric.buildActivity(AppSortActivity.class).create().start().resume();
        ExpandableListView list = controller.get().findViewById(android.R.id.list);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        assertEquals(1, rows.getGroupCount());
        assertEquals("Offline", text(rows.getGroupView(0, false, null, list), R.id.month_uid_name));

        Thread worker = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Excluding earlier threads picks the worker of this screen only.
            if ("AppSortActivity".equals(thread.getName()) && !before.contains(thread)) {
                worker = thread;
            }
        }
        controller.pause().stop().destroy();
        // Destroying the screen must end its worker; join waits up to 5 seconds before the check.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    /** Runs what the main looper and the screen's worker thread have queued. */
    private static void settle() {
        // Three passes let a message posted from one looper to the other, and a reply posted back,
        // also run.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper()
                        || ("AppSortActivity".equals(looper.getThread().getName())
                                && looper.getThread().isAlive())) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    private void install(String pkg, String label, int uid, String sharedUid, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.sharedUserId = sharedUid;
        // One requested permission per package; only packages requesting INTERNET are listed as
        // children.
        info.requestedPermissions = new String[] {permission};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        // nonLocalizedLabel supplies the label the rows show without string resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(mContext.getPackageManager()).installPackage(info);
    }

    private void traffic(int uid, String pkg, long rx, long tx) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        new UidTrafficDao(mContext).insert(new UidTrafficBean(0, uid, rx, tx, pkg, today));
    }

    private static void assertGroup(View row, String name, int bar, String percent, int running) {
        assertEquals(name, text(row, R.id.month_uid_name));
        assertEquals(bar, ((ProgressBar) row.findViewById(R.id.apk_traffic_Bar)).getProgress());
        assertEquals(percent, text(row, R.id.month_uid_ratio));
        assertEquals(running, row.findViewById(R.id.month_uid_running).getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
