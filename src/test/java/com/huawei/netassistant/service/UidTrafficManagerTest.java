/*
 * Drives UidTrafficManager with fake per-uid byte counters from ShadowUidTrafficStats and with
 * packages installed into Robolectric's package manager. The counters read when the manager is
 * built serve as its baseline. Each stat call then starts a count and advances the main looper 15
 * seconds so the posted work runs, and today's UidTrafficDao row holds the growth since the
 * baseline. Removal deletes the package from the package manager and then sends PACKAGE_REMOVED
 * with its uid; the uid's rows are expected to go once no remaining package on that uid requests
 * INTERNET.
 */
package com.huawei.netassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.huawei.netassistant.bean.UidTrafficBean;
import com.huawei.netassistant.dao.UidTrafficDao;
import com.huawei.netassistant.host.ShadowUidTrafficStats;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Job 21: per-app counting. The service creates the manager only where IS_NEED_APK_TRAFFIC holds
 * (not on SDK 35), so the test makes the calls the service makes: the constructor, then
 * startStatUidTraffic on each refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class UidTrafficManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager mPackages = shadowOf(mApp.getPackageManager());
    private final UidTrafficDao mDao = new UidTrafficDao(mApp);

    @Test
    public void growingUidCountersBecomeTodaysRowsUntilThePackageIsRemoved() {
        install("com.example.browser", 10050, true);
        ShadowUidTrafficStats.set(10050, 1000, 500);
        UidTrafficManager manager = new UidTrafficManager(mApp, new Handler(Looper.getMainLooper()));

        // Growth since the baseline taken in the constructor is 4000 - 1000 = 3000 received and
        // 700 - 500 = 200 sent.
        ShadowUidTrafficStats.set(10050, 4000, 700);
        stat(manager);
        UidTrafficBean row = mDao.getUidTrafficOfToday(10050, "com.example.browser");
        assertEquals(3000, row.getRxBytes());
        assertEquals(200, row.getTxBytes());
        // A second count on the same day adds to today's row, 3000 + 1000 = 4000, instead of
        // making a new one.
        ShadowUidTrafficStats.set(10050, 5000, 700);
        stat(manager);
        List<UidTrafficBean> month = mDao.getUidTrafficSortListOfCurMonth();
        assertEquals(1, month.size());
        assertEquals(4000, month.get(0).getRxBytes());

        // The package leaves the package manager before the broadcast, so the manager finds no
        // package left on uid 10050.
        mPackages.removePackage("com.example.browser");
        remove("com.example.browser", 10050);
        assertTrue(mDao.getUidTrafficSortListOfCurMonth().isEmpty());
    }

    @Test
    public void sharedUidRowsStayWhileAnInternetPackageRemains() {
        install("com.example.mail", 10060, true);
        install("com.example.sync", 10060, true);
        // Three packages share uid 10060, and the widget does not request INTERNET.
        install("com.example.widget", 10060, false);
        // Built before the counters are set, so the whole 800 counted below is new and the unset
        // reading acts as 0.
        UidTrafficManager manager = new UidTrafficManager(mApp, new Handler(Looper.getMainLooper()));
        ShadowUidTrafficStats.set(10060, 800, 200);
        stat(manager);
        // A uid shared by several packages is stored under the name "shareuid" rather than under
        // any one package's name.
        assertEquals(800, mDao.getUidTrafficOfToday(10060, "shareuid").getRxBytes());

        mPackages.removePackage("com.example.mail");
        remove("com.example.mail", 10060);
        // com.example.sync still requests INTERNET on the uid, so the row stays.
        assertEquals(1, mDao.getUidTrafficSortListOfCurMonth().size());
        mPackages.removePackage("com.example.sync");
        remove("com.example.sync", 10060);
        // Only the widget, which has no INTERNET, is left, so the uid's rows go.
        assertTrue(mDao.getUidTrafficSortListOfCurMonth().isEmpty());
    }

    private void install(String name, int uid, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        if (internet) {
            info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        }
        mPackages.installPackage(info);
    }

    /** One refresh: the manager posts its count up to 15 seconds ahead. */
    private static void stat(UidTrafficManager manager) {
        manager.startStatUidTraffic();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    private void remove(String name, int uid) {
        // The data URI names the package in the package: scheme, and EXTRA_UID carries the uid
        // whose rows are to go.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + name))
                .putExtra(Intent.EXTRA_UID, uid));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
