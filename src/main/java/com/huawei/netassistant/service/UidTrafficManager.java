package com.huawei.netassistant.service;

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
    ArrayList<Integer> mAllUids;
    private Context mCotext;
    private HashMap<Integer, UidTrafficData> mUidTrafficDataMap;
    private HashMap<Integer, String> mMapUidPkg;
    private PackageManager mPm;
    private Handler mHandler;
    private UidTrafficDao mUidTrafficDao;
    private long mStartStatUidTrafficTime;
    private BroadcastReceiver mIntentReceiver;

    public UidTrafficManager(Context ctx, Handler h) {
        this.mIntentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    int uid = intent.getIntExtra("android.intent.extra.UID", 0);
                    PackageInfo pInfo = null;
                    try {
                        pInfo = UidTrafficManager.this.mPm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        nnfe.printStackTrace();
                    }
                    if (pInfo == null) {
                        if (UidTrafficManager.this.mUidTrafficDao.havaDataForUid(uid, pkgName)) {
                            UidTrafficManager.this.removeMap(uid);
                            UidTrafficManager.this.mUidTrafficDao.deleteAllTheUidData(uid, pkgName);
                        } else if (UidTrafficManager.this.mUidTrafficDao.havaDataForUid(uid, "shareuid")) {
                            String[] pkgs = UidTrafficManager.this.mPm.getPackagesForUid(uid);
                            if (pkgs != null && pkgs.length > 0 && UidTrafficManager.this.getInternetPkgs(pkgs).size() == 0) {
                                UidTrafficManager.this.removeMap(uid);
                                UidTrafficManager.this.mUidTrafficDao.deleteAllTheUidData(uid, "shareuid");
                            }
                        }
                    }
                } else if (action.equals("android.intent.action.PACKAGE_INSTALL")) {

                } else if (action.equals("android.intent.action.UID_REMOVED")) {

                }
                UidTrafficManager.this.refreshNetPermissionAppList();
            }
        };
        this.mCotext = ctx;
        this.mUidTrafficDataMap = new HashMap();
        this.mMapUidPkg = new HashMap();
        this.mHandler = h;
        this.mUidTrafficDao = new UidTrafficDao(ctx);
        this.mStartStatUidTrafficTime = SystemClock.elapsedRealtime();
        this.mPm = ctx.getPackageManager();
        getMapUidAndPkg();
        initUidTraffic();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_INSTALL");
        filter.addAction("android.intent.action.UID_REMOVED");
        filter.addDataScheme("package");
        this.mCotext.registerReceiver(this.mIntentReceiver, filter);
    }

    private synchronized void initUidTraffic() {
        UidTrafficData mUidTrafficData;
        Iterator iterator = this.mMapUidPkg.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> item = (Map.Entry) iterator.next();
            int uid = ((Integer) item.getKey()).intValue();
            String mMapPkgNameName = (String) item.getValue();
            long lastRx = formatNumber(getUidRxBytes(uid));
            long lastTx = formatNumber(getUidTxBytes(uid));
            if (lastRx > 0 || lastTx > 0) {
                mUidTrafficData = new UidTrafficData(uid, mMapPkgNameName);
                mUidTrafficData.setLastRxData(lastRx);
                mUidTrafficData.setLastTxData(lastTx);
                this.mUidTrafficDataMap.put(Integer.valueOf(uid), mUidTrafficData);
            }
        }
    }

    private long formatNumber(long rxOrTx) {
        if (rxOrTx > 0) {
            return rxOrTx;
        }
        return 0;
    }

    private void refreshNetPermissionAppList() {
        this.mHandler.post(new Runnable() {
            public void run() {
                UidTrafficManager.this.getMapUidAndPkg();
            }
        });
    }

    public synchronized void startStatUidTraffic() {
        long mEscapeTime = SystemClock.elapsedRealtime() - this.mStartStatUidTrafficTime;
        boolean isBeginStat = false;
        long current = 0;
        if (mEscapeTime >= 15000) {
            isBeginStat = true;
            current = 0;
        } else if (mEscapeTime >= 0) {
            isBeginStat = true;
            current = 15000 - mEscapeTime;
        }
        final long mCurrent = current;
        if (isBeginStat) {
            this.mStartStatUidTrafficTime = mCurrent + SystemClock.elapsedRealtime();
            this.mHandler.postDelayed(new Runnable() {
                public void run() {
                    UidTrafficManager.this.statNetAppTraffic();
                }
            }, mCurrent);
        }
    }

    private synchronized void statNetAppTraffic() {
        getCollectData();
        writeDataToDB();
    }

    private void getCollectData() {
        Iterator iterator = this.mMapUidPkg.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> item = (Map.Entry) iterator.next();
            int uid = ((Integer) item.getKey()).intValue();
            String mMapPkgNameName = (String) item.getValue();
            long currentAllRx = formatNumber(getUidRxBytes(uid));
            long currentAllTx = formatNumber(getUidTxBytes(uid));
            if (currentAllRx > 0 || currentAllTx > 0) {
                UidTrafficData mUidTrafficData = (UidTrafficData) this.mUidTrafficDataMap.get(Integer.valueOf(uid));
                if (mUidTrafficData == null) {
                    mUidTrafficData = new UidTrafficData(uid, mMapPkgNameName);
                    this.mUidTrafficDataMap.put(Integer.valueOf(uid), mUidTrafficData);
                }
                mUidTrafficData.setCurrRxData(currentAllRx);
                mUidTrafficData.setCurrTxData(currentAllTx);
                long rx = mUidTrafficData.getCurrRxData() - mUidTrafficData.getLastRxData();
                long tx = mUidTrafficData.getCurrTxData() - mUidTrafficData.getLastTxData();
                if (rx <= 0) {
                    rx = 0;
                }
                mUidTrafficData.setIncrRxData(rx);
                if (tx <= 0) {
                    tx = 0;
                }
                mUidTrafficData.setIncrTxData(tx);
                mUidTrafficData.setLastRxData(mUidTrafficData.getCurrRxData());
                mUidTrafficData.setLastTxData(mUidTrafficData.getCurrTxData());
            }
        }
    }

    private long getUidRxBytes(int uid) {
        return TrafficStats.getUidRxBytes(uid);
    }

    private long getUidTxBytes(int uid) {
        return TrafficStats.getUidTxBytes(uid);
    }

    private void writeDataToDB() {
        Iterator iterator = this.mUidTrafficDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, UidTrafficData> item = (Map.Entry) iterator.next();
            UidTrafficData mAppTrafficDataTemp = (UidTrafficData) item.getValue();
            if (mAppTrafficDataTemp.getIncrRxData() > 0 || mAppTrafficDataTemp.getIncrTxData() > 0) {
                UidTrafficBean utBean = this.mUidTrafficDao.getUidTrafficOfToday(mAppTrafficDataTemp.getUid(), mAppTrafficDataTemp.getPackageName());
                if (utBean.getId() == 0) {
                    utBean.setUid(mAppTrafficDataTemp.getUid());
                    utBean.setPackageName(mAppTrafficDataTemp.getPackageName());
                    utBean.setRxBytes(mAppTrafficDataTemp.getIncrRxData());
                    utBean.setTxBytes(mAppTrafficDataTemp.getIncrTxData());
                    this.mUidTrafficDao.insert(utBean);
                } else {
                    utBean.setRxBytes(utBean.getRxBytes() + mAppTrafficDataTemp.getIncrRxData());
                    utBean.setTxBytes(utBean.getTxBytes() + mAppTrafficDataTemp.getIncrTxData());
                    this.mUidTrafficDao.updateById(utBean);
                }
            }
        }
    }

    private synchronized void removeMap(int uid) {
        if (this.mMapUidPkg.containsKey(Integer.valueOf(uid))) {
            this.mMapUidPkg.remove(Integer.valueOf(uid));
        }
        if (this.mUidTrafficDataMap.containsKey(Integer.valueOf(uid))) {
            this.mUidTrafficDataMap.remove(Integer.valueOf(uid));
        }
    }

    private ArrayList<String> getInternetPkgs(String[] pkgs) {
        ArrayList<String> trafficPkgs = new ArrayList();
        for (String pkg : pkgs) {
            try {
                PackageInfo pInfo = this.mPm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                if (!(pInfo == null || pInfo.requestedPermissions == null || pInfo.requestedPermissions.length <= 0)) {
                    for (int i = 0; i < pInfo.requestedPermissions.length; i++) {
                        if ("android.permission.INTERNET".equals(pInfo.requestedPermissions[i])
                                && PackageManager.COMPONENT_ENABLED_STATE_DISABLED != this.mPm.getApplicationEnabledSetting(pkg)) {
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

    public void unIntentReceiver() {
        this.mCotext.unregisterReceiver(this.mIntentReceiver);
    }

    private ArrayList<Integer> getUIDS() {
        ArrayList<Integer> allUids = new ArrayList();
        List<ApplicationInfo> installedAppList = this.mPm.getInstalledApplications(0);
        for (int i = 0; i < installedAppList.size(); i++) {
            int uid = ((ApplicationInfo) installedAppList.get(i)).uid;
            if (!allUids.contains(Integer.valueOf(uid))) {
                allUids.add(Integer.valueOf(uid));
            }
        }
        return allUids;
    }

    private synchronized void getMapUidAndPkg() {
        this.mAllUids = getUIDS();
        if (this.mAllUids.size() > 0) {
            Iterator iterator = this.mAllUids.iterator();
            while (iterator.hasNext()) {
                Integer uid = (Integer) iterator.next();
                String[] pkgs = this.mPm.getPackagesForUid(uid.intValue());
                if (pkgs != null && pkgs.length > 0) {
                    ArrayList<String> trafficPkgs = getTrafficPkgsForUid(pkgs);
                    if (1 == trafficPkgs.size()) {
                        this.mMapUidPkg.put(uid, (String) trafficPkgs.get(0));
                    } else if (trafficPkgs.size() > 1) {
                        this.mMapUidPkg.put(uid, "shareuid");
                    }
                }
            }
        }
    }

    private ArrayList<String> getTrafficPkgsForUid(String[] pkgs) {
        ArrayList<String> trafficPkgs = new ArrayList();
        for (String pkg : pkgs) {
            try {
                PackageInfo pInfo = this.mPm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                if (!(pInfo == null || pInfo.requestedPermissions == null || pInfo.requestedPermissions.length <= 0)) {
                    for (int i = 0; i < pInfo.requestedPermissions.length; i++) {
                        if ("android.permission.INTERNET".equals(pInfo.requestedPermissions[i])
                                && PackageManager.COMPONENT_ENABLED_STATE_DISABLED != this.mPm.getApplicationEnabledSetting(pkg)) {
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
