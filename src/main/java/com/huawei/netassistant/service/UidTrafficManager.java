/*
 * Tracks per-uid network traffic for installed packages that request INTERNET and are not
 * disabled, adding each sample's increase into today's rows through UidTrafficDao. The constructor
 * builds the uid-to-package map, records the starting byte counts as the baseline and registers a
 * package receiver. That receiver drops data for removed packages and posts a map rebuild to the
 * handler. Callers invoke startStatUidTraffic to post one sample at least 15 seconds after the
 * previous scheduled one. Each sample reads TrafficStats, computes increments and writes them to
 * the database.
 */
package com.huawei.netassistant.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

import com.huawei.netassistant.bean.UidTrafficBean;
import com.huawei.netassistant.dao.UidTrafficDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Flow Statistics APP Manager
 */
public class UidTrafficManager {
    /**
     * Rebuilt by every getMapUidAndPkg call from the distinct uids of the installed applications.
     */
    ArrayList<Integer> mAllUids;
    private Context mCotext;
    private HashMap<Integer, UidTrafficData> mUidTrafficDataMap;
    /**
     * Maps a uid to its package name, or to shareuid when more than one qualifying package uses
     * it; refresh adds or overwrites entries, and only removeMap takes them out.
     */
    private HashMap<Integer, String> mMapUidPkg;
    private PackageManager mPm;
    private Handler mHandler;
    private UidTrafficDao mUidTrafficDao;
    /**
     * Elapsed-realtime point of the last scheduled sample (the creation time at first);
     * startStatUidTraffic measures its 15-second spacing from here.
     */
    private long mStartStatUidTrafficTime;
    private BroadcastReceiver mIntentReceiver;

    public UidTrafficManager(Context ctx, Handler handler) {
        mIntentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only package removal changes stored data; every action, including the empty
                // branches, falls through to the map refresh at the end.
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
                    PackageInfo pInfo = null;
                    try {
                        pInfo = mPm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        nnfe.printStackTrace();
                    }
                    // Deletion is considered only when the package can no longer be looked up; if
                    // getPackageInfo still finds it, its data is kept.
                    if (pInfo == null) {
                        if (mUidTrafficDao.havaDataForUid(uid, pkgName)) {
                            removeMap(uid);
                            mUidTrafficDao.deleteAllTheUidData(uid, pkgName);
                        } else if (mUidTrafficDao.havaDataForUid(uid, "shareuid")) {
                            String[] pkgs = mPm.getPackagesForUid(uid);
                            if (pkgs != null && pkgs.length > 0
                                    && getInternetPkgs(pkgs).size() == 0) {
                                removeMap(uid);
                                mUidTrafficDao.deleteAllTheUidData(uid, "shareuid");
                            }
                        }
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_INSTALL)) {

                } else if (action.equals(Intent.ACTION_UID_REMOVED)) {

                }
                // Posted to the handler rather than run here, so the rebuild happens on the
                // handler's thread.
                refreshNetPermissionAppList();
            }
        };
        mCotext = ctx;
        mUidTrafficDataMap = new HashMap<>();
        mMapUidPkg = new HashMap<>();
        mHandler = handler;
        mUidTrafficDao = new UidTrafficDao(ctx);
        mStartStatUidTrafficTime = SystemClock.elapsedRealtime();
        mPm = ctx.getPackageManager();
        // The map must exist before initUidTraffic, which reads its entries to record the
        // baselines.
        getMapUidAndPkg();
        initUidTraffic();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addAction(Intent.ACTION_UID_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        mCotext.registerReceiver(mIntentReceiver, filter);
    }

    /**
     * Records the current cumulative counts as the baseline, so the first sample counts only bytes
     * after construction. Uids reading zero both ways get no entry here.
     */
    private synchronized void initUidTraffic() {
        UidTrafficData uidTrafficData;
        Iterator<Map.Entry<Integer, String>> iterator = mMapUidPkg.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> item = iterator.next();
            int uid = item.getKey();
            String pkgName = item.getValue();
            long lastRx = formatNumber(getUidRxBytes(uid));
            long lastTx = formatNumber(getUidTxBytes(uid));
            if (lastRx > 0 || lastTx > 0) {
                uidTrafficData = new UidTrafficData(uid, pkgName);
                uidTrafficData.setLastRxData(lastRx);
                uidTrafficData.setLastTxData(lastTx);
                mUidTrafficDataMap.put(uid, uidTrafficData);
            }
        }
    }

    /**
     * Turns any count that isn't positive into zero, including the negative value TrafficStats
     * returns when a count is unsupported.
     */
    private long formatNumber(long rxOrTx) {
        if (rxOrTx > 0) {
            return rxOrTx;
        }
        return 0;
    }

    private void refreshNetPermissionAppList() {
        mHandler.post(new Runnable() {
            public void run() {
                getMapUidAndPkg();
            }
        });
    }

    /**
     * Schedules a single sample and does not repeat on its own, so the caller must invoke it for
     * each interval.
     */
    public synchronized void startStatUidTraffic() {
        long elapsedTime = SystemClock.elapsedRealtime() - mStartStatUidTrafficTime;
        boolean isBeginStat = false;
        long delay = 0;
        // Example: created at 1000 ms and called at 6000 ms, elapsed is 5000, so the delay is
        // 10000 and the next spacing counts from 16000. A negative elapsed time means a run is
        // already scheduled ahead, so nothing is posted.
        if (elapsedTime >= 15000) {
            isBeginStat = true;
            delay = 0;
        } else if (elapsedTime >= 0) {
            isBeginStat = true;
            delay = 15000 - elapsedTime;
        }
        final long delayMillis = delay;
        if (isBeginStat) {
            mStartStatUidTrafficTime = delayMillis + SystemClock.elapsedRealtime();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    statNetAppTraffic();
                }
            }, delayMillis);
        }
    }

    /**
     * Synchronized with removeMap and the map rebuild, which change the same two maps.
     */
    private synchronized void statNetAppTraffic() {
        getCollectData();
        writeDataToDB();
    }

    /**
     * For each uid, the increment is current minus last, floored at zero, and then last becomes
     * current. Example: last rx 5000 and current 7500 give an increment of 2500. A counter that
     * dropped to 3000 gives 0 and resets the baseline to 3000.
     */
    private void getCollectData() {
        Iterator<Map.Entry<Integer, String>> iterator = mMapUidPkg.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> item = iterator.next();
            int uid = item.getKey();
            String pkgName = item.getValue();
            long currentAllRx = formatNumber(getUidRxBytes(uid));
            long currentAllTx = formatNumber(getUidTxBytes(uid));
            if (currentAllRx > 0 || currentAllTx > 0) {
                UidTrafficData uidTrafficData = mUidTrafficDataMap.get(uid);
                // A uid with no baseline starts with last counts of zero, so its whole cumulative
                // total becomes this sample's increment.
                if (uidTrafficData == null) {
                    uidTrafficData = new UidTrafficData(uid, pkgName);
                    mUidTrafficDataMap.put(uid, uidTrafficData);
                }
                uidTrafficData.setCurrRxData(currentAllRx);
                uidTrafficData.setCurrTxData(currentAllTx);
                long rx = uidTrafficData.getCurrRxData() - uidTrafficData.getLastRxData();
                long tx = uidTrafficData.getCurrTxData() - uidTrafficData.getLastTxData();
                if (rx <= 0) {
                    rx = 0;
                }
                uidTrafficData.setIncrRxData(rx);
                if (tx <= 0) {
                    tx = 0;
                }
                uidTrafficData.setIncrTxData(tx);
                uidTrafficData.setLastRxData(uidTrafficData.getCurrRxData());
                uidTrafficData.setLastTxData(uidTrafficData.getCurrTxData());
            }
        }
    }

    private long getUidRxBytes(int uid) {
        return TrafficStats.getUidRxBytes(uid);
    }

    private long getUidTxBytes(int uid) {
        return TrafficStats.getUidTxBytes(uid);
    }

    /**
     * Adds each positive increment to today's row for the uid and package. An id of 0 from
     * getUidTrafficOfToday marks a row not yet stored, which is filled in and inserted; otherwise
     * the sums are updated by id.
     */
    private void writeDataToDB() {
        Iterator<Map.Entry<Integer, UidTrafficData>> iterator =
                mUidTrafficDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, UidTrafficData> item = iterator.next();
            UidTrafficData uidTrafficData = item.getValue();
            if (uidTrafficData.getIncrRxData() > 0 || uidTrafficData.getIncrTxData() > 0) {
                UidTrafficBean utBean = mUidTrafficDao.getUidTrafficOfToday(
                        uidTrafficData.getUid(), uidTrafficData.getPackageName());
                if (utBean.getId() == 0) {
                    utBean.setUid(uidTrafficData.getUid());
                    utBean.setPackageName(uidTrafficData.getPackageName());
                    utBean.setRxBytes(uidTrafficData.getIncrRxData());
                    utBean.setTxBytes(uidTrafficData.getIncrTxData());
                    mUidTrafficDao.insert(utBean);
                } else {
                    utBean.setRxBytes(utBean.getRxBytes() + uidTrafficData.getIncrRxData());
                    utBean.setTxBytes(utBean.getTxBytes() + uidTrafficData.getIncrTxData());
                    mUidTrafficDao.updateById(utBean);
                }
            }
        }
    }

    private synchronized void removeMap(int uid) {
        if (mMapUidPkg.containsKey(uid)) {
            mMapUidPkg.remove(uid);
        }
        if (mUidTrafficDataMap.containsKey(uid)) {
            mUidTrafficDataMap.remove(uid);
        }
    }

    /**
     * Keeps the packages that request INTERNET and whose enabled setting is not explicitly
     * disabled; packages that can't be found are skipped.
     */
    private ArrayList<String> getInternetPkgs(String[] pkgs) {
        ArrayList<String> trafficPkgs = new ArrayList<>();
        for (String pkg : pkgs) {
            try {
                PackageInfo pInfo = mPm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                if (!(pInfo == null || pInfo.requestedPermissions == null || pInfo.requestedPermissions.length <= 0)) {
                    for (int i = 0; i < pInfo.requestedPermissions.length; i++) {
                        if (Manifest.permission.INTERNET.equals(pInfo.requestedPermissions[i])
                                && PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                        != mPm.getApplicationEnabledSetting(pkg)) {
                            trafficPkgs.add(pkg);
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }
        }
        return trafficPkgs;
    }

    /**
     * Unregisters the receiver added in the constructor; a second call makes unregisterReceiver
     * throw.
     */
    public void unIntentReceiver() {
        mCotext.unregisterReceiver(mIntentReceiver);
    }

    /**
     * Installed applications can share a uid, so each uid is added once.
     */
    private ArrayList<Integer> getUIDS() {
        ArrayList<Integer> allUids = new ArrayList<>();
        List<ApplicationInfo> installedAppList = mPm.getInstalledApplications(0);
        for (int i = 0; i < installedAppList.size(); i++) {
            int uid = installedAppList.get(i).uid;
            if (!allUids.contains(uid)) {
                allUids.add(uid);
            }
        }
        return allUids;
    }

    /**
     * Uids with no qualifying package get no new entry. One qualifying package maps to its name,
     * and more than one maps to shareuid, which the receiver and the DAO use as the package key
     * for shared rows.
     */
    private synchronized void getMapUidAndPkg() {
        mAllUids = getUIDS();
        if (mAllUids.size() > 0) {
            Iterator<Integer> iterator = mAllUids.iterator();
            while (iterator.hasNext()) {
                Integer uid = iterator.next();
                String[] pkgs = mPm.getPackagesForUid(uid);
                if (pkgs != null && pkgs.length > 0) {
                    ArrayList<String> trafficPkgs = getTrafficPkgsForUid(pkgs);
                    if (1 == trafficPkgs.size()) {
                        mMapUidPkg.put(uid, trafficPkgs.get(0));
                    } else if (trafficPkgs.size() > 1) {
                        mMapUidPkg.put(uid, "shareuid");
                    }
                }
            }
        }
    }

    /**
     * Applies the same filter as getInternetPkgs: the package requests INTERNET and is not
     * disabled, and missing packages are skipped.
     */
    private ArrayList<String> getTrafficPkgsForUid(String[] pkgs) {
        ArrayList<String> trafficPkgs = new ArrayList<>();
        for (String pkg : pkgs) {
            try {
                PackageInfo pInfo = mPm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                if (!(pInfo == null || pInfo.requestedPermissions == null || pInfo.requestedPermissions.length <= 0)) {
                    for (int i = 0; i < pInfo.requestedPermissions.length; i++) {
                        if (Manifest.permission.INTERNET.equals(pInfo.requestedPermissions[i])
                                && PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                        != mPm.getApplicationEnabledSetting(pkg)) {
                            trafficPkgs.add(pkg);
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }
        }
        return trafficPkgs;
    }
}
