/*
 * Lists this month's per-APN data traffic for the current SIM, each row showing a display name,
 * the APN string, a progress bar and the byte total. onCreate loads the month's APN traffic,
 * queries the telephony carriers table for APNs of the SIM operator (or a stored fallback), and
 * finds the preferred APN's id so that entry can be singled out. The adapter turns traffic beans
 * into ApnRecord objects, and setListApnRecord keeps only those matching a carrier entry by APN
 * and type, names them from it, and takes the first remaining row's total as the bar scale. The
 * empty view appears when there is no traffic or no row survives that filtering.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.netassistant.bean.GprsTrafficBean;
import com.huawei.netassistant.dao.GprsTrafficDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.util.DisplayUtil;
import com.huawei.netassistant.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class ApnTrafficActivity extends Activity {

    /**
     * Points at the preferred APN entry; getSelectedApnKey reads only its _id.
     */
    private static final Uri PREFERAPN_URI =
            Uri.parse("content://telephony/carriers/preferapn");

    private ListView mListView;

    private TextView mEmptyView;

    private GprsTrafficDao mGprsDao;

    private SettingsDao mSettingDao;

    private List<GprsTrafficBean> mListApnTraffic;

    /**
     * Carrier rows for the SIM's operator, used to name and filter the traffic rows.
     */
    private List<ApnRecord> mListApnRecord;

    /**
     * Starts as an empty record so the adapter's comparisons have a non-null APN to check even
     * when no carrier row matches the preferred id.
     */
    private ApnRecord mSelectApn;

    private ApnTrafficAdapter mApnAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ApnTrafficActivity", "onCreate()");
        DisplayUtil.setScreenDisplayStyle(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.month_apn_traffic);
        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyView = (TextView) findViewById(android.R.id.empty);

        mGprsDao = new GprsTrafficDao(this);
        mSettingDao = new SettingsDao(this);

        mListApnTraffic = mGprsDao.getApnListOfCurMonth();

       // The adapter is still null here, so only the raw traffic list decides; onResume checks
       // again once the adapter's filtered count is known.
       showEmptyView();
       mListApnRecord = new ArrayList<ApnRecord>();
       mSelectApn = new ApnRecord();

        String[] projection = new String[] {
                Telephony.Carriers._ID,
                Telephony.Carriers.NAME,
                Telephony.Carriers.APN,
                Telephony.Carriers.TYPE
        };
        Cursor cursor = null;

        // where only present used mnc-mcc
        String where = "numeric=\""
                + SystemProperties.get("gsm.sim.operator.numeric", "")
                + "\"";
        // When the SIM operator property is empty, the stored_numeric setting is used; if that is
        // empty too, where becomes null and every carrier row is returned. Example: a stored
        // "12345" gives numeric="12345".
        if (TextUtils.isEmpty(SystemProperties.get("gsm.sim.operator.numeric", ""))) {
            String numericStr = mSettingDao.getString("stored_numeric", "");
            if (!TextUtils.isEmpty(numericStr)) {
                where = "numeric=\"" + numericStr + "\"";
            } else {
                where = null;
            }
        }

        // Carriers are queried only when there is traffic to label; otherwise cursor stays null
        // and the record list stays empty.
        if (mListApnTraffic.size() > 0) {
            cursor = managedQuery(Telephony.Carriers.CONTENT_URI,
                    projection, where, "name ASC");
        }
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The preferred APN id is read once, before the loop compares it with each row's
                // _id.
                int selectApn = getSelectedApnKey();
                do {
                    ApnRecord apnRecord = new ApnRecord();
                    apnRecord.setApnName(cursor.getString(cursor.getColumnIndex(Telephony.Carriers.NAME)));
                    apnRecord.setApn(cursor.getString(cursor.getColumnIndex(Telephony.Carriers.APN)));
                	apnRecord.setApnType(cursor.getString(cursor.getColumnIndex(Telephony.Carriers.TYPE)));
                    apnRecord.setApnId(cursor.getInt(cursor.getColumnIndex(Telephony.Carriers._ID)));
                    // If no row matches, mSelectApn keeps the empty record created above.
                    if (selectApn == apnRecord.getApnId()) {
                        mSelectApn = apnRecord;
                    }
        	
                    mListApnRecord.add(apnRecord);
                } while (cursor.moveToNext());
             }       	
            // managedQuery ties the cursor to the activity, so it is released from management
            // before closing to keep the activity from handling a closed cursor later.
            stopManagingCursor(cursor);
            cursor.close();
        }

        mApnAdapter = new ApnTrafficAdapter(this, mListApnTraffic);
        // The selected APN has to be set before setListApnRecord, because that call filters and
        // names rows using it.
        mApnAdapter.setSelectApn(mSelectApn);
        mApnAdapter.setListApnRecord(mListApnRecord);
        mListView.setAdapter(mApnAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ApnTrafficActivity", "onResume()");
        showEmptyView();
    }

    private void showEmptyView() {
        // Once the adapter exists, its rows are those left after filtering by the SIM's APNs.
        if (mListApnTraffic.size() == 0 || (mApnAdapter != null && mApnAdapter.getCount() == 0)) {
            Log.d("ApnTrafficActivity", "empty view is shown.");
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            Log.d("ApnTrafficActivity", "empty view is not shown.");
            mEmptyView.setVisibility(View.GONE);
        }

    }

    private int getSelectedApnKey() {
        String key = null;

        Cursor cursor = managedQuery(PREFERAPN_URI, new String[] {
                "_id"
        }, null, "name ASC");
        // Only the first row's _id is used; a missing or empty result leaves key null before
        // conversion.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                key = cursor.getString(0);
                Log.d("ApnTrafficActivity", "key = " + key);
            }
            stopManagingCursor(cursor);
            cursor.close();
        }
        return NumberUtil.stringToInt(key);
    }

    private static class ApnTrafficAdapter extends BaseAdapter {

        private final LayoutInflater mFactorys;

        private List<ApnRecord> mListApn;

        private Context mContext;

        /**
         * Bars run 0 to 100 relative to mMaxApnTraffic.
         */
        private int PROGRESS_BAR_MAX = 100;

        /**
         * Received plus sent bytes of the first row left after filtering; every other row is
         * scaled against it.
         */
        private long mMaxApnTraffic;

        private List<ApnRecord> mApnRecord;

        private ApnRecord mSelectedApn;

        /**
         * One holder field is reassigned on each getView call, so it only refers to the row being
         * bound at that moment.
         */
        private ViewHolder holder;

        public ApnTrafficAdapter(Context context, List<GprsTrafficBean> listApn) {
            mContext = context;
            mFactorys = LayoutInflater.from(context);
            // Copies APN, type and byte counts; display names stay empty until processShownApnList
            // fills them.
            mListApn = getListApn(listApn);
            mSelectedApn = new ApnRecord();
            mApnRecord = new ArrayList<ApnRecord>();

        }

        private List<ApnRecord> getListApn(List<GprsTrafficBean> listApn) {
            List<ApnRecord> apnList = new ArrayList<ApnRecord>();
            ApnRecord apnRecord;
            for (GprsTrafficBean apnBean : listApn) {
                apnRecord = new ApnRecord();
                apnRecord.setApn(apnBean.getApn());
                apnRecord.setApnType(apnBean.getApnType());
                apnRecord.setRxBytes(apnBean.getRxBytes());
                apnRecord.setTxBytes(apnBean.getTxBytes());
                apnList.add(apnRecord);
            }
            return apnList;
        }

        public void setListApnRecord(List<ApnRecord> listApnRecord) {
            mApnRecord = listApnRecord;
            processShownApnList();
            // When filtering leaves no rows, mMaxApnTraffic stays 0 and getCount returns 0.
            if (mListApn.size() > 0) {
                mMaxApnTraffic = mListApn.get(0).getRxBytes() + mListApn.get(0).getTxBytes();
            }

        }

        public void setSelectApn(ApnRecord apn) {
            mSelectedApn = apn;
        }

        // 只保留能匹配到APN名称的记录，当前选中的APN使用其自身名称
        private void processShownApnList() {
            List<ApnRecord> listApnRecord = new ArrayList<ApnRecord>();
            for (ApnRecord apn : mListApn) {
                String value = "";
                for (ApnRecord apnBean : mApnRecord) {
                    String apnType = apnBean.getApnType();
                    if (TextUtils.isEmpty(apnType)) {
                    	apnType = "*";
                    }
                    if (apnBean.getApn().equals(apn.getApn())
                    	&& apnType.equals(apn.getApnType())) {
                        value = apnBean.getApnName();
                        // The preferred APN is compared with the matching carrier row's APN and
                        // normalised type, and when they match its own name replaces the carrier
                        // row's name.
                        String selectApnType = mSelectedApn.getApnType();
                        if (TextUtils.isEmpty(selectApnType)) {
                        	selectApnType = "*";
                        }
                        if (apnBean.getApn().equals(mSelectedApn.getApn())
                        	&& apnType.equals(selectApnType)) {
                            value = mSelectedApn.getApnName();
                        }
                        break;
                    }
                }
                if (!TextUtils.isEmpty(value)) {
                    apn.setApnName(value);
                    listApnRecord.add(apn);
                }
            }
            // The old list is emptied and replaced by the filtered one; the kept ApnRecord objects
            // are the same instances, now carrying names.
            mListApn.clear();
            mListApn = listApnRecord;
        }

        @Override
        public int getCount() {
            return mListApn.size();
        }

        @Override
        public Object getItem(int index) {
            return mListApn.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View curView = convertView;
            if (convertView == null) {
                curView = mFactorys.inflate(R.layout.month_apn_traffic_item, null);
                holder = new ViewHolder();
                holder.mApnName = (TextView) curView.findViewById(R.id.apn_name);
                holder.mApn = (TextView) curView.findViewById(R.id.apn);
                holder.mApnProgressBar = (ProgressBar) curView.findViewById(R.id.apn_traffic_Bar);
                holder.mApnTrafficRatio = (TextView) curView.findViewById(R.id.month_apn_ratio);
                curView.setTag(holder);
            } else {
                holder = (ViewHolder) curView.getTag();
            }
            // Positions beyond the current list return no view.
            if (position >= mListApn.size()) {
                return null;
            }
            ApnRecord apnRecord = mListApn.get(position);
            holder.mApnName.setText(apnRecord.getApnName());
            holder.mApn.setText(apnRecord.getApn());
            long apnTrafficTotal = apnRecord.getRxBytes() + apnRecord.getTxBytes();
            // The long total makes the multiplication happen in long before dividing. Example:
            // with the reference at 2000000 bytes and this row at 500000, 100 × 500000 / 2000000 =
            // 25.
            int ratioApn = (int) (PROGRESS_BAR_MAX * apnTrafficTotal / mMaxApnTraffic);
            holder.mApnProgressBar.setProgress(ratioApn);
            holder.mApnTrafficRatio.setText(NumberUtil.trafficToString(apnTrafficTotal));
            holder.mApnTrafficRatio.setTextColor(
                    mContext.getResources().getColor(R.color.app_text_color));

            return curView;
        }

        private static class ViewHolder {
            TextView mApnName;

            TextView mApn;

            ProgressBar mApnProgressBar;

            TextView mApnTrafficRatio;

        }
    }

    /**
     * Adds a display name and carrier row id to the traffic bean, defaulting to "" and 0 until set
     * from a carrier row or by filtering.
     */
    private static class ApnRecord extends GprsTrafficBean {
        private String mApnName = "";

        private int mApnId = 0;

        public ApnRecord() {

        }

        public void setApnName(String apnName) {
            mApnName = apnName;
        }

        public String getApnName() {
            return mApnName;
        }

        public void setApnId(int apnId) {
            mApnId = apnId;
        }

        public int getApnId() {
            return mApnId;
        }
    }
}
