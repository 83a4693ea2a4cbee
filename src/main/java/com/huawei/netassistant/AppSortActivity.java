/*
 * Shows this month's network traffic per uid as an expandable list, with each row's share of the
 * month total and a bar scaled against the first row's traffic. onCreate reads the uid list and
 * the month total from UidTrafficDao and hands them to UidSortAdapter. The adapter drops uids with
 * no packages or under one percent, and gives each remaining uid a child list of its packages that
 * request INTERNET and are not disabled. Drawing a row sends an ordered
 * ACTION_QUERY_PACKAGE_RESTART broadcast whose result code is collected on a background
 * HandlerThread into mMapAppRunState; a changed code makes the main-thread mHandler invalidate the
 * list so the running label is redrawn. Clicking a running app offers to force-stop it, and a
 * second query broadcast reports the outcome in a toast.
 */
package com.huawei.netassistant;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.netassistant.bean.UidTrafficBean;
import com.huawei.netassistant.dao.UidTrafficDao;
import com.huawei.netassistant.util.DisplayUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AppSortActivity extends ExpandableListActivity implements
        ExpandableListView.OnGroupClickListener {
    private static final String TAG = "AppSortActivity";

    /**
     * Used only by the stop dialog's OK button to force-stop a package.
     */
    private ActivityManager mAm;

    /**
     * Caches the views of one group row so a recycled row skips the findViewById lookups.
     */
    private static class GroupHolder {
        ImageView mUidIcon;

        TextView mUidName;

        ProgressBar mUidProgressBar;

        TextView mUidRatio;

        TextView mUidRunState;
    }

    /**
     * Caches the views of one child row, as GroupHolder does for groups.
     */
    private static class ChildHolder {
        ImageView mAppIcon;

        TextView mAppName;

        TextView mAppRunState;
    }

    private ExpandableListView mListView;

    private ExpandableListAdapter mAdapter;

    /**
     * Unfiltered list from the DAO; the adapter keeps its own filtered copy, and positions refer
     * to that copy.
     */
    private List<UidTrafficBean> mListUid;

    private UidTrafficDao mUidListDao;

    /**
     * Summed traffic of all uids this month, the divisor for both the group filter and the percent
     * text.
     */
    private long mMonthTraffic;

    private PackageManager mPm;

    // Written on mMessageThread and read on the UI thread.
    private ConcurrentHashMap<String, Integer> mMapAppRunState;

    /**
     * Kept so onPause and onDestroy can dismiss a dialog that is still open.
     */
    private AlertDialog mStopAppDialog;

    /**
     * Looper thread for mUpdateHandler; it is quit in onDestroy.
     */
    private HandlerThread mMessageThread;

    /**
     * Extra key under which mCheckRunStateReceiver copies the broadcast's result code onto the
     * intent it forwards to UpdateHandler.
     */
    private final static String ACTION_APP_RUN_STATE = "com.huawei.netassistant.AppSortActivity.result_code";

    /**
     * Runs on mMessageThread and is also the scheduler for the run-state broadcast's final
     * receiver, so the receiver and the map updates share one thread.
     */
    private Handler mUpdateHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.setScreenDisplayStyle(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        setContentView(R.layout.month_app_sort);
        // The map, thread and handler are set up before the adapter because building the adapter
        // already calls appRunState for shared-uid packages, which needs mUpdateHandler.
        mMapAppRunState = new ConcurrentHashMap<String, Integer>();
        mMessageThread = new HandlerThread("AppSortActivity");
        mMessageThread.start();
        mUpdateHandler = new UpdateHandler(mMessageThread.getLooper());
        mAm = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mListView = (ExpandableListView) findViewById(android.R.id.list);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mUidListDao = new UidTrafficDao(this);
        mPm = getPackageManager();
        mListUid = mUidListDao.getUidTrafficSortListOfCurMonth();
        // Must be read before the adapter is built, since getGroupData divides by it.
        mMonthTraffic = mUidListDao.getTotalUidTrafficOfCurMonth();
        mAdapter = new UidSortAdapter(this, mListUid);
        setListAdapter(mAdapter);
        // Removes the default arrow; getGroupView draws its own expander icon only for groups that
        // have children.
        mListView.setGroupIndicator(null);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);
    }

    /**
     * A group without children stands for a single app: offer to stop it
     * if it is running and consume the click.
     */
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        if (groupPosition >= 0 && groupPosition <= mAdapter.getGroupCount()) {
            if (mAdapter.getChildrenCount(groupPosition) == 0) {
                boolean runState = false;
                // The key is the package name stored on the traffic bean; a package missing from
                // the map counts as not running.
                if (mMapAppRunState.containsKey(String.valueOf(mAdapter
                        .getGroup(groupPosition)))) {
                    runState = (mMapAppRunState.get(String.valueOf(mAdapter
                            .getGroup(groupPosition))) != 0);
                }
                if (runState) {
                    showStopAppDialog(String.valueOf(mAdapter
                            .getGroup(groupPosition)), groupPosition);
                }
                // Returning true even for a stopped app keeps the list from trying to expand a row
                // that has no children.
                return true;
            }
        }
        // Groups with children fall through so the list expands or collapses them as usual.
        return false;
    }

    /**
     * Child values are package names from mChild; a running one opens the stop dialog and consumes
     * the click, and any other child goes to the default handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        if (groupPosition >= 0
                && groupPosition < mAdapter.getGroupCount()
                && childPosition >= 0
                && childPosition < mAdapter.getChildrenCount(groupPosition)) {
            boolean runState = false;
            if (mMapAppRunState.containsKey(String.valueOf(mAdapter.getChild(
                    groupPosition, childPosition)))) {
                runState = (mMapAppRunState.get(String.valueOf(mAdapter
                        .getChild(groupPosition, childPosition))) != 0);
            }
            if (runState) {
                // groupPosition is passed along so the dialog can take the uid from the group that
                // owns this child.
                showStopAppDialog(String.valueOf(mAdapter
                        .getChild(groupPosition, childPosition)), groupPosition);
                return true;
            }
        }
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    /**
     * Groups are filtered traffic beans and children are lists of package names indexed in
     * parallel with them; both are fixed once the constructor returns.
     */
    private class UidSortAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater mFactorys;

        private List<UidTrafficBean> mGroup;

        private List<ArrayList<String>> mChild;

        /**
         * Common scale for the progress bar and the percent text.
         */
        private int PROGRESS_BAR_MAX = 100;

        /**
         * Traffic of the first group, or 0 with no groups; it is the divisor for the bar, so the
         * first group always fills it.
         */
        long mMaxUidTraffic = 0;

        private Context mContext;

        /**
         * Maps a shared user id to a string resource id read from share_uid_name.xml.
         */
        private HashMap<String, Integer> mShareUidName;

        /**
         * Reassigned on every getGroupView call to the holder of the row being drawn, as
         * childHolder is in getChildView.
         */
        GroupHolder groupHolder;

        ChildHolder childHolder;

        /**
         * @param context
         * @param uidList can't be null
         */
        public UidSortAdapter(Context context, List<UidTrafficBean> uidList) {
            mContext = context;
            mFactorys = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mShareUidName = getUidName();
            mGroup = uidList;
            // Filtering has to come before mMaxUidTraffic and the child lists are derived, because
            // both index the filtered list.
            mGroup = getGroupData(mGroup);
            if (mGroup.size() > 0) {
                // Example: a first group of 400 MB and another of 100 MB give bars of 100 and 25.
                mMaxUidTraffic = mGroup.get(0).getRxBytes()
                        + mGroup.get(0).getTxBytes();
            }
            mChild = new ArrayList<ArrayList<String>>();
            getDataForChild();
        }

        /**
         * Keeps a uid only if it reports at least one package and its whole-number percent of the
         * month is above zero.
         */
        private List<UidTrafficBean> getGroupData(List<UidTrafficBean> group) {
            Log.i(TAG, "before: group's size = " + group.size());
            List<UidTrafficBean> groupData = new ArrayList<UidTrafficBean>();
            for (UidTrafficBean uidBean : group) {
                String[] pkgNames = mPm.getPackagesForUid(uidBean.getUid());

                if (pkgNames != null && pkgNames.length > 0) {
                    Log.i(TAG, "pkgName is not null");
                    long uidTraffic = uidBean.getRxBytes() + uidBean.getTxBytes();
                    // Multiplication is done on longs before the division, so with a 1000 MB month
                    // a 25 MB uid gives 2500/1000 = 2 and is kept, while a 9 MB uid gives 900/1000
                    // = 0 and is dropped.
                    int ratioTotal = (int) (PROGRESS_BAR_MAX * uidTraffic
                            / mMonthTraffic);
                    if (ratioTotal > 0) {
                        groupData.add(uidBean);
                    }
                }
            }
            Log.i(TAG, "after: group's size = " + groupData.size());
            return groupData;
        }

        /**
         * Adds one list per group in group order, so mChild.get(i) describes mGroup.get(i); a uid
         * that reports no packages here adds no entry.
         */
        private void getDataForChild() {
            Log.i(TAG, "mGroup.size()" + mGroup.size());
            for (UidTrafficBean uidBean : mGroup) {
                String[] pkgNames = mPm.getPackagesForUid(uidBean.getUid());
                if (pkgNames != null && pkgNames.length > 0) {
                    Log.i(TAG, "pkgName is not null");
                    mChild.add(getInternetPkgs(pkgNames, uidBean.getUid()));
                } else {
                    Log.d(TAG, "pkgName is null");
                }
            }
            Log.i(TAG, "mChild.size()" + mChild.size());
        }

        /**
         * For each package, scans the requested permissions for INTERNET; on a match the package
         * is added if its enabled setting is not DISABLED. Packages that cannot be found are
         * logged and skipped, so the list can be shorter than pkgs or empty.
         */
        private ArrayList<String> getInternetPkgs(String[] pkgs, int uid) {
            ArrayList<String> trafficPkgs = new ArrayList<String>();

            for (String pkg : pkgs) {
                try {
                    PackageInfo pkgInfo = mPm.getPackageInfo(pkg,
                            PackageManager.GET_PERMISSIONS);
                    if (pkgInfo == null) {
                        return null;
                    }
                    String[] requestedPermissions = pkgInfo.requestedPermissions;
                    if (requestedPermissions != null && requestedPermissions.length > 0) {
                        for (int i = 0; i < requestedPermissions.length; i++) {
                            if (Manifest.permission.INTERNET.equals(requestedPermissions[i])) {
                                if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != mPm
                                .getApplicationEnabledSetting(pkg)) {
                                    trafficPkgs.add(pkg);
                                    // statistics in mMapAppRunState apk's
                                    // process state
                                    if (!TextUtils.isEmpty(pkgInfo.sharedUserId)) {
                                        appRunState(pkg, uid);
                                    }
                                    // Stops scanning this package once it is added, so it appears
                                    // only once.
                                    break;
                                }
                            }
                        }
                    }
                } catch (NameNotFoundException nnfe) {
                    nnfe.printStackTrace();
                }
            }
            return trafficPkgs;
        }

        /**
         * Returns the package name; callers pass it through String.valueOf to use it as a map key.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return mChild.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Fills a child row with the package's icon and label, then sends a fresh run-state query
         * and shows the label from whatever code is already stored. The new answer arrives later
         * and redraws the row only if the code changed.
         */
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mFactorys
                        .inflate(R.layout.month_app_sort_item, null);
                childHolder = new ChildHolder();
                childHolder.mAppIcon = (ImageView) convertView
                        .findViewById(R.id.month_app_icon);
                childHolder.mAppName = (TextView) convertView
                        .findViewById(R.id.month_app_name);
                childHolder.mAppRunState = (TextView) convertView
                        .findViewById(R.id.month_app_running);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            // Positions beyond the current data produce no view.
            if (groupPosition >= mGroup.size()
                    || childPosition >= mChild.get(groupPosition).size()) {
                return null;
            }

            try {
                String pkgNameTemp = mChild.get(groupPosition).get(childPosition);
                PackageInfo pkgInfo = mPm.getPackageInfo(pkgNameTemp,
                        PackageManager.GET_PERMISSIONS);
                if (pkgInfo == null) {
                    return null;
                }
                ApplicationInfo ai = pkgInfo.applicationInfo;
                childHolder.mAppIcon.setImageDrawable(ai.loadIcon(mPm));
                childHolder.mAppName.setText(ai.loadLabel(mPm));
            } catch (NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }
            childHolder.mAppRunState.setTextColor(getResources().getColor(
                    R.color.app_text_color));

            /* get active process info */
            appRunState(mChild.get(groupPosition).get(childPosition),
                    mGroup.get(groupPosition).getUid());

            boolean runState = false;
            if (mMapAppRunState.containsKey(mChild.get(groupPosition).get(
                    childPosition))) {
                runState = (mMapAppRunState.get(mChild.get(groupPosition).get(
                        childPosition)) != 0);
            }
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the label
            // shows.
            if (runState) {
                childHolder.mAppRunState.setVisibility(View.VISIBLE);
            } else {
                childHolder.mAppRunState.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            Log.i(TAG, "groupPosition = " + groupPosition + ";mChild.size() = "
                    + mChild.size());
            int count = mChild.get(groupPosition).size();
            // A uid with exactly one package reports no children, so it is drawn as a plain app
            // row rather than an expandable group. getGroupView and onGroupClick both rely on this
            // to treat count 0 as a single app, named by mChild.get(group).get(0) if there is one.
            return (1 == count) ? 0 : count;
        }

        /**
         * Returns the package name recorded on the traffic bean, which need not be one of the
         * names in mChild.
         */
        public Object getGroup(int groupPosition) {
            return mGroup.get(groupPosition).getPackageName();
        }

        public int getGroupCount() {
            return mGroup.size();
        }

        /**
         * Ids are plain positions, which is why hasStableIds returns false.
         */
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Draws a row in one of two ways: a childless group appears as its single app with icon,
         * label and run state, while a group with children shows an expander icon and a name taken
         * from its shared user id.
         */
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mFactorys
                        .inflate(R.layout.month_uid_sort_item, null);
                groupHolder = new GroupHolder();
                groupHolder.mUidIcon = (ImageView) convertView
                        .findViewById(R.id.month_uid_icon);
                groupHolder.mUidName = (TextView) convertView
                        .findViewById(R.id.month_uid_name);
                groupHolder.mUidProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.apk_traffic_Bar);
                groupHolder.mUidRatio = (TextView) convertView
                        .findViewById(R.id.month_uid_ratio);
                groupHolder.mUidRunState = (TextView) convertView
                        .findViewById(R.id.month_uid_running);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            if (groupPosition >= mGroup.size()) {
                return null;
            }

            long uidTraffic = mGroup.get(groupPosition).getRxBytes()
                    + mGroup.get(groupPosition).getTxBytes();
            // Example: 50 MB for this uid, 200 MB for the first group and 1000 MB for the month
            // give a bar of 25 and the text 5%.
            int ratioUid = (int) (PROGRESS_BAR_MAX * uidTraffic / mMaxUidTraffic);
            int ratioTotal = (int) (PROGRESS_BAR_MAX * uidTraffic / mMonthTraffic);
            boolean uidRunState = false;

            // Count 0 covers both one package and none, so the name comes from mChild when it has
            // an entry.
            if (getChildrenCount(groupPosition) == 0) {
                try {
                    // A uid with no enabled INTERNET package has no child to name it, so its
                    // row falls back to the package that the traffic was counted under.
                    String pkgNameTemp = mChild.get(groupPosition).isEmpty()
                            ? String.valueOf(getGroup(groupPosition))
                            : mChild.get(groupPosition).get(0);
                    PackageInfo pkgInfo = mPm.getPackageInfo(pkgNameTemp,
                            PackageManager.GET_PERMISSIONS);
                    if (pkgInfo != null) {
                        ApplicationInfo ai = pkgInfo.applicationInfo;
                        groupHolder.mUidIcon.setImageDrawable(ai.loadIcon(mPm));
                        groupHolder.mUidName.setText(ai.loadLabel(mPm));
                        groupHolder.mUidProgressBar.setProgress(ratioUid);
                        groupHolder.mUidRatio.setText(ratioTotal + "%");
                        /* get active process info */
                        appRunState(pkgNameTemp, mGroup.get(groupPosition)
                                .getUid());
                        // As in the child rows, this reads the stored result, and the query just
                        // sent updates it later.
                        if (mMapAppRunState.containsKey(pkgNameTemp)) {
                            uidRunState = (mMapAppRunState.get(pkgNameTemp) != 0);
                        }
                    }
                } catch (NameNotFoundException nnfe) {
                    nnfe.printStackTrace();
                }
            } else if (getChildrenCount(groupPosition) > 0) {
                // The expanded state picks the minimized icon and the collapsed state the
                // maximized one.
                if (isExpanded) {
                    groupHolder.mUidIcon
                            .setImageResource(R.drawable.expander_ic_minimized);
                } else {
                    groupHolder.mUidIcon
                            .setImageResource(R.drawable.expander_ic_maximized);
                }
                groupHolder.mUidProgressBar.setProgress(ratioUid);
                groupHolder.mUidRatio.setText(ratioTotal + "%");
                PackageInfo pkgInfo;
                try {
                    // The first package of the uid supplies the shared user id that names the
                    // whole group.
                    pkgInfo = mPm.getPackageInfo(mPm
                            .getPackagesForUid(mGroup.get(groupPosition)
                                    .getUid())[0], 0);
                    String shareUid = pkgInfo.sharedUserId;
                    Log.d(TAG, "shareUid = " + shareUid);
                    // shared UIDs missing from share_uid_name.xml fall back to the id's last segment
                    Integer shareUidNameValue = mShareUidName.get(String.valueOf(shareUid));
                    int shareUidName = shareUidNameValue != null ? shareUidNameValue : -1;
                    if (-1 != shareUidName) {
                        groupHolder.mUidName
                                .setText(mContext.getString(shareUidName));
                    } else {
                        // Keeps the text after the last dot, so "com.example.shared" shows as
                        // "shared"; with no dot, lastIndexOf gives -1 and the whole id is kept.
                        String uidNameStr = shareUid.substring(shareUid.lastIndexOf(".") + 1);
                        groupHolder.mUidName.setText(uidNameStr);
                    }
                } catch (NameNotFoundException e) {
                    // If the package cannot be found, the row shows the numeric uid instead.
                    e.printStackTrace();
                    groupHolder.mUidName
                            .setText(String.valueOf(mGroup.get(groupPosition)
                                    .getUid()));
                }
            }
            groupHolder.mUidRatio.setTextColor(getResources().getColor(
                    R.color.app_text_color));
            groupHolder.mUidRunState.setTextColor(getResources().getColor(
                    R.color.app_text_color));
            // Only childless rows can set uidRunState, so a group with children always hides its
            // running label.
            if (uidRunState) {
                groupHolder.mUidRunState.setVisibility(View.VISIBLE);
            } else {
                groupHolder.mUidRunState.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Lets showStopAppDialog map a position to the same filtered bean that the row shows.
         */
        private List<UidTrafficBean> getAdapterGroup() {
            return mGroup;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        /**
         * Reads each uid start tag into name → resource id of its value attribute, or 0 when that
         * attribute is missing. Any error is logged and the entries read so far are returned.
         */
        private HashMap<String, Integer> getUidName() {
            HashMap<String, Integer> mapShareUidName = new HashMap<String, Integer>();
            try {
                XmlResourceParser xml = mContext.getResources().getXml(
                        R.xml.share_uid_name);
                int xmlEventType;

                while ((xmlEventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                    if ((xmlEventType == XmlPullParser.START_TAG)
                            && "uid".equals(xml.getName())) {
                        mapShareUidName.put(xml.getAttributeValue(null, "name"),
                                xml.getAttributeResourceValue(null, "value", 0));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while getting form share_uid_name.xml. ", e);
            }
            return mapShareUidName;
        }
    }

    /**
     * Queries one package and uid as an ordered broadcast whose final receiver,
     * mCheckRunStateReceiver, runs on mUpdateHandler's thread. The initial result code is 0, so if
     * no receiver changes it, the package is recorded as not running.
     */
    private void appRunState(String pkgName, int appUid) {
        Intent intent = new Intent(
                Intent.ACTION_QUERY_PACKAGE_RESTART,
                Uri.fromParts("package", pkgName, null)
        );
        String[] packages = new String[] { pkgName };
        intent.putExtra(Intent.EXTRA_PACKAGES, packages);
        intent.putExtra(Intent.EXTRA_UID, appUid);
        sendOrderedBroadcast(intent, null, mCheckRunStateReceiver, mUpdateHandler, 0, null, null);
    }

    /**
     * Always sets the title, but the dialog is shown only if the package's label resolves to a
     * non-empty string. The uid comes from the group at groupPosition, even when pkgName is a
     * child package.
     */
    private void showStopAppDialog(String pkgName, int groupPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_stop_app_title);
        String appLabel = "";
        try {
            PackageInfo pkgInfo = mPm.getPackageInfo(pkgName,
                    PackageManager.GET_PERMISSIONS);
            if (pkgInfo != null) {
                ApplicationInfo ai = pkgInfo.applicationInfo;
                appLabel = ai.loadLabel(mPm).toString();
            }
        } catch (NameNotFoundException nnfe) {
            Log.d(TAG, "showStopAppDialog() name not found.");
            nnfe.printStackTrace();
        }
        if (!TextUtils.isEmpty(appLabel)) {
            final String pkgNameGroup = pkgName;
            builder.setMessage(getString(R.string.dialog_stop_app_message,
                    appLabel));
            final int uidGroup = ((UidSortAdapter) mAdapter)
                    .getAdapterGroup().get(groupPosition).getUid();
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int whickButton) {
                            // Force-stops first, then repeats the restart query so the result code
                            // shows whether the package still reports a need to restart.
                            mAm.forceStopPackage(pkgNameGroup);
                            String[] packages = mPm.getPackagesForUid(uidGroup);
                            if (packages != null && packages.length > 0) {
                                Intent intent = new Intent(
                                        Intent.ACTION_QUERY_PACKAGE_RESTART,
                                        Uri.fromParts("package", pkgNameGroup,
                                                null));
                                String[] packageArgs = new String[] {
                                    pkgNameGroup
                                };
                                intent.putExtra(Intent.EXTRA_PACKAGES, packageArgs);
                                intent.putExtra(Intent.EXTRA_UID, uidGroup);
                                // With no scheduler the final receiver runs on the main thread,
                                // where it can show a toast and invalidate the adapter directly.
                                sendOrderedBroadcast(intent, null, mCheckKillProcessesReceiver,
                                        null, 0, null, null);
                            } else {
                                Log.d(TAG, "packages is null or length is 0");
                            }
                        }

                    });
            // A null listener only dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            mStopAppDialog = builder.create();
            mStopAppDialog.show();
        }
    }

    /**
     * Reads result code 0, the same value the run-state map treats as not running, as a successful
     * stop. It invalidates the list afterwards so every row redraws and queries its state again.
     */
    private final BroadcastReceiver mCheckKillProcessesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_QUERY_PACKAGE_RESTART))
            {
                Log.d(TAG, "action = " + intent.getAction());
                Log.d(TAG, "getResultCode() = " + getResultCode());
                if (getResultCode() == 0) {
                    Toast.makeText(context,
                            context.getString(R.string.stop_application_success_toast),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.stop_application_fail_toast),
                            Toast.LENGTH_LONG).show();
                }

                ((UidSortAdapter) mAdapter).notifyDataSetInvalidated();
            }
        }
    };

    /**
     * Forwards a result only when the package is new to the map or its code differs from the
     * stored one, so repeated identical answers stop here. The code is copied onto the intent
     * because UpdateHandler sees only the intent passed in the message.
     */
    private final BroadcastReceiver mCheckRunStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_QUERY_PACKAGE_RESTART)
                    && (!mMapAppRunState.containsKey(intent
                            .getStringArrayExtra(Intent.EXTRA_PACKAGES)[0]) || (mMapAppRunState.containsKey(intent
                            .getStringArrayExtra(Intent.EXTRA_PACKAGES)[0]) && getResultCode() != mMapAppRunState
                            .get(intent.getStringArrayExtra(Intent.EXTRA_PACKAGES)[0])))) {
                intent.putExtra(ACTION_APP_RUN_STATE, getResultCode());
                Message msg = mUpdateHandler.obtainMessage(1, intent);
                msg.sendToTarget();

            }
        }
    };

    /**
     * Handles message 1 from mCheckRunStateReceiver by recording the package's result code and
     * deciding whether the list must be redrawn.
     */
    private class UpdateHandler extends Handler {
        public UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean refresh = false;
            switch (msg.what) {
                case 1:
                    Intent intent = (Intent) msg.obj;
                    String pkgName = intent.getStringArrayExtra(Intent.EXTRA_PACKAGES)[0];
                    int resultCode = intent.getIntExtra(ACTION_APP_RUN_STATE, 0);
                    // A new package with code 0 is stored without a redraw, since not running is
                    // already what rows show for unknown packages.
                    if (!mMapAppRunState.containsKey(pkgName) && resultCode == 0) {
                        refresh = false;
                    } else if (mMapAppRunState.containsKey(pkgName)
                            && resultCode != mMapAppRunState.get(pkgName)) {
                        refresh = true;
                        mMapAppRunState.remove(pkgName);
                    } else if (!mMapAppRunState.containsKey(pkgName)
                            && resultCode != 0) {
                        refresh = true;
                    }
                    // Stored in every case so the next broadcast is compared with the latest code.
                    mMapAppRunState.put(pkgName, resultCode);
                    break;
                default:
                    Log.e(TAG, "Unknown message: " + msg.what);
                    break;
            }
            if (refresh) {
                // Only a changed state asks for a redraw; every redraw sends new queries, so
                // redrawing on unchanged answers would repeat without end.
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Created in a field initializer, so it is bound to the main thread that constructs the
     * activity; message 2 invalidates the adapter there, since views may only be changed on that
     * thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    ((UidSortAdapter) mAdapter).notifyDataSetInvalidated();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Dismisses and forgets the dialog so it does not stay open while the activity is in the
     * background.
     */
    @Override
    protected void onPause() {
        if (mStopAppDialog != null) {
            mStopAppDialog.dismiss();
            mStopAppDialog = null;
        }
        super.onPause();
    }

    /**
     * Quitting ends the looper of mMessageThread, so run-state results still queued there are
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStopAppDialog != null) {
            mStopAppDialog.dismiss();
        }
        mMessageThread.quit();
    }
}
