/*
 * Lists one month's traffic day by day, with upload, download and combined totals for the month
 * and, for data traffic, the month's adjustment balance. The month and traffic type come from the
 * launching Intent, defaulting to the current month and type 0. DailyTrafficDao supplies the day
 * rows, which feed both the list adapter and getMonthRxTxTotal. Type 1 selects the Wi-Fi title and
 * hides the adjustment row.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.DateUtil;
import com.huawei.netassistant.util.DisplayUtil;
import com.huawei.netassistant.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataServiceDetailListActivity extends Activity {

    DailyTrafficDao mDailyTrafficDao;
    TrafficAdjustDao mTrafficAdjustDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.setScreenDisplayStyle(this);
        setContentView(R.layout.netcounter_detail_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mTrafficAdjustDao = new TrafficAdjustDao(this);

        mDailyTrafficDao = new DailyTrafficDao(this);

        TextView title = (TextView) findViewById(R.id.count_tetails_title);
        TextView monthUploadTotal = (TextView) findViewById(R.id.traffic_column_total_upload);
        TextView monthDownloadTotal = (TextView) findViewById(R.id.traffic_column_total_download);
        TextView monthTotal = (TextView) findViewById(R.id.traffic_column_total_day);
        TextView monthAdjust = (TextView) findViewById(R.id.detail_list_correction_flow);
        ListView monthList = (ListView) findViewById(android.R.id.list);

        Intent intent = this.getIntent();
        String date = intent.getStringExtra("com.huawei.netassistant.date");
        // Without a month extra, the current month in "yyyy-MM" form is used.
        if (date == null) {
            date = DateUtil.getDefDateFormat("yyyy-MM", null).format(new Date());
        }
        final int dataType = intent.getIntExtra("com.huawei.netassistant.dateType", 0);
        if (1 == dataType) {
            title.setText("" + getResources().getString(R.string.wifi_traffic_detail,
                    getFormatDate(date)));
        } else {
            title.setText("" + getResources().getString(R.string.detail_list_title,
                    getFormatDate(date)));
        }
        List<DailyTrafficBean> monthTrafficList = mDailyTrafficDao.getListByMonth(date, dataType);
        MonthTrafficAdapter monthTrafficAdapter = new MonthTrafficAdapter(this);
        monthTrafficAdapter.setListTraffic(monthTrafficList);
        monthList.setSelector(R.drawable.list_highlight_inactive);
        monthList.setAdapter(monthTrafficAdapter);
        // Month totals are summed from the same rows the list shows; the total column adds
        // download and upload.
        MonthRxTxTotal monthRxTxTotal = getMonthRxTxTotal(monthTrafficList);
        monthUploadTotal.setText(NumberUtil.trafficToString(monthRxTxTotal.getTx()));
        monthDownloadTotal.setText(NumberUtil.trafficToString(monthRxTxTotal.getRx()));
        monthTotal.setText(NumberUtil
                .trafficToString(monthRxTxTotal.getRx() + monthRxTxTotal.getTx()));

        // The adjustment row appears only for non-Wi-Fi traffic with a nonzero balance; otherwise
        // it is made INVISIBLE, which keeps its space in the layout.
        if ((0 != mTrafficAdjustDao.getTrafficAdjust(date).getAdjustBalance())
                && (1 != dataType)) {
            monthAdjust.setText(NumberUtil.trafficToString(mTrafficAdjustDao.getTrafficAdjust(
                    date).getAdjustBalance()));
        } else {
            RelativeLayout relaLayout = (RelativeLayout) findViewById(R.id.correct_layout);
            relaLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds up received and transmitted bytes across all rows in long fields; an empty list gives 0
     * for both.
     */
    private MonthRxTxTotal getMonthRxTxTotal(List<DailyTrafficBean> dtBeanList) {
        DailyTrafficBean dtBean = null;
        MonthRxTxTotal monthRxTxTotal = new MonthRxTxTotal();
        int length = dtBeanList.size();
        for (int index = 0; index < length; index++) {
            dtBean = dtBeanList.get(index);
            monthRxTxTotal.setRx(monthRxTxTotal.getRx() + dtBean.getRxBytes());
            monthRxTxTotal.setTx(monthRxTxTotal.getTx() + dtBean.getTxBytes());
        }
        return monthRxTxTotal;
    }

    /**
     * Feeds the day rows to the ListView, one row per DailyTrafficBean, with upload from tx bytes,
     * download from rx bytes and their sum as the total.
     */
    private static class MonthTrafficAdapter extends BaseAdapter {

        private List<DailyTrafficBean> mDtBeanList;

        private final LayoutInflater mFactorys;

        @Override
        public int getCount() {
            return mDtBeanList.size();
        }

        @Override
        public Object getItem(int index) {
            return mDtBeanList.get(index);
        }

        @Override
        public long getItemId(int id) {
            // The row id is the position itself.
            return id;
        }

        public MonthTrafficAdapter(Context context) {
            mFactorys = LayoutInflater.from(context);
            mDtBeanList = new ArrayList<DailyTrafficBean>();
        }

        /**
         * Caches a row's four text views in the row's tag, so a recycled row skips the
         * findViewById lookups.
         */
        private static class ViewHolder {
            TextView mDateView;
            TextView mUploadView;
            TextView mDownloadView;
            TextView mTotalView;
        }

        /**
         * Clears the list held so far, then keeps the passed list itself as the backing list
         * rather than copying it.
         */
        public void setListTraffic(List<DailyTrafficBean> listTraffic) {
            mDtBeanList.clear();
            mDtBeanList = listTraffic;
        }

        /**
         * Holder of the most recently bound row, shared across getView calls.
         */
        ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mFactorys.inflate(R.layout.month_traffic_detail, null);
                holder = new ViewHolder();
                holder.mDateView = (TextView) convertView.findViewById(R.id.count_details_date);
                holder.mUploadView = (TextView) convertView.findViewById(R.id.count_details_up);
                holder.mDownloadView = (TextView) convertView.findViewById(R.id.count_details_load);
                holder.mTotalView = (TextView) convertView.findViewById(R.id.count_details_total);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Positions past the end of the list yield no view.
            if (position >= mDtBeanList.size()) {
                return null;
            }
            DailyTrafficBean dtBean = mDtBeanList.get(position);

            holder.mDateView.setText(DateUtil.getDefDateString(dtBean.getDate(), "yyyy-MM-dd"));
            holder.mUploadView.setText(NumberUtil.trafficToString(dtBean.getTxBytes()));
            holder.mDownloadView.setText(NumberUtil.trafficToString(dtBean.getRxBytes()));
            holder.mTotalView.setText(NumberUtil.trafficToString(dtBean.getTxBytes()
                    + dtBean.getRxBytes()));
            return convertView;
        }

    }

    /**
     * Running rx and tx byte sums, both starting at 0.
     */
    private static class MonthRxTxTotal {
        private long mRx = 0;
        private long mTx = 0;

        public MonthRxTxTotal() {
        }

        public long getRx() {
            return mRx;
        }

        public void setRx(long rx) {
            this.mRx = rx;
        }

        public long getTx() {
            return mTx;
        }

        public void setTx(long tx) {
            this.mTx = tx;
        }
    }

    /**
     * Turns a "yyyy-MM" string into the first day of that month and formats it with the month_year
     * resource pattern. Date.getMonth is zero-based and getYear counts from 1900, which matches
     * Time.set's zero-based month once 1900 is added back; for month 04 of year Y the values are 3
     * and Y - 1900, so Time gets day 1, month 3, year Y.
     */
    private String getFormatDate(String strDate) {
        int firstDayOfMonth = 1;
        Date date = DateUtil.getDate(strDate, "yyyy-MM");
        Time now = new Time();
        now.set(firstDayOfMonth, date.getMonth(), date.getYear() + 1900);
        // Recomputes the derived Time fields, such as the weekday, before formatting.
        now.normalize(false);
        return now.format(getResources().getString(R.string.month_year));
    }
}
