package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.huawei.netassistant.bean.DailyTrafficBean;
import com.huawei.netassistant.chart.MonthTrafficChart;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.DateUtil;
import com.huawei.netassistant.util.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;

/**
 * Shows one month of mobile or Wi-Fi traffic for the month in mDate, either as a chart or as a
 * per-day list. The prev and next buttons and a year/month dialog move mDate between the months
 * listed in mYearMonthList.
 */
public class DataGraphActivityForTablet extends Activity {
    /**
     * Start value for mIndex; the next-button handler falls back to it so that its pre-increment
     * lands on 0, the oldest month.
     */
    private static int DATE_INDEX_INIT = -1;

    /**
     *小于等于0,表示小于等于最早日期; 大于等于mYearMonthList.size()-1,表示大于等于最晚日期;
     */
    private int mIndex = DATE_INDEX_INIT;

    /**
     * Gives the month list, monthly totals and per-day rows, always queried with mDeviceType.
     */
    DailyTrafficDao mTrafficDao;
    TrafficAdjustDao mTrafficAdjustDao;

    /**
     * The month now shown. It starts as the current month in onCreate and is changed by the prev
     * and next buttons and the dialog; every update method reads it.
     */
    private String mDate; // "yyyy-MM"
    /**
     * Comes from the intent extra, with 0 when the extra is absent; it picks the title strings and
     * whether the adjustment row can show.
     */
    private int mDeviceType; // GSM：0, wifi：1

    Button mNextDateBtn;

    Button mPreDateBtn;

    private Button mSetDateBtn;

    Button mDetailListBtn;

    TextView mTotalText;

    TextView mTrafficTitie;

    // 日期对话框(自定义对话框)
    View mDateSelectView;

    // spinner
    Spinner mYearSpinner;

    Spinner mMonthSpinner;

    /**
     * Years that have data, sorted as strings; they feed the year spinner, and a spinner position
     * indexes straight into this list.
     */
    List<String> mYearList;

    /**
     * Months of the year chosen in the dialog. showYearSpinner and the year listener replace it
     * with the list held in mYearMonthMap.
     */
    List<String> mMonthList;

    /**
     * Every "year-month" key with data, sorted ascending; its first and last entries are the
     * bounds that updateBtnStatus checks.
     */
    List<String> mYearMonthList;

    /**
     * Year mapped to its list of months, loaded once from the DAO in initResourceRefs.
     */
    HashMap<String, List<String>> mYearMonthMap;
    
    LinearLayout lineLayoutAddGraghView;
    LinearLayout lineLayoutAddDetailView;
    
    /**
     * Container sizes read from the layout in initResourceRefs, before any resize. Later sizes are
     * always scaled from these, so repeated redraws do not compound the scaling.
     */
    private int mGraghHeight;
    private int mGraghWidth;
    private int mDetailHeight;
    private int mDetailWidth;
    
    LinearLayout totalLayout;

    /**
     * Orientation at the last layout; onWindowFocusChanged compares against it to detect a
     * rotation.
     */
    private int mLastOrientation;
    
    /**
     * True while the chart is shown and false while the daily list is shown; mDetailListListener
     * flips it.
     */
    private boolean mShowingGraph = true;
    
    /**
     * Holds the received (rx) and sent (tx) byte sums for a month; both start at 0, so an empty
     * month gives zero totals.
     */
    private static class MonthRxTxTotal{
        private long mRx;
        private long mTx;
        public MonthRxTxTotal(){
            super();
            mRx = 0;
            mTx = 0;
        }
        
        public long getRx() {
            return mRx;
        }
        public void setRx(long rx) {
            mRx = rx;
        }
        public long getTx() {
            return mTx;
        }
        public void setTx(long tx) {
            mTx = tx;
        }
        
        
    }
    
    /**
     * Backs the daily list; each row shows one DailyTrafficBean.
     */
    private static class MonthTrafficAdapter extends BaseAdapter {
        private final LayoutInflater mFactorys;
        private List<DailyTrafficBean> mDtBeanList;
        public MonthTrafficAdapter(Context context){
            mFactorys = LayoutInflater.from(context);
            mDtBeanList = new ArrayList<DailyTrafficBean>();
        }
        public int getCount() {
            return mDtBeanList.size();
        }

    public Object getItem(int index) {
        return mDtBeanList.get(index);
    }

        
        public long getItemId(int id) {
            return id;
        }
        
        /**
         * Keeps the given list by reference and empties the old one first; later changes to the
         * caller's list show up in the adapter.
         */
        public void setListTraffic(List<DailyTrafficBean> listTraffic){
            mDtBeanList.clear();
            mDtBeanList = listTraffic;
        }
        
        ViewHolder holder;

        /**
         * Reuses the ViewHolder stored in the row's tag so that findViewById runs only when a row
         * is inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mFactorys.inflate(R.layout.month_traffic_detail, null);
                holder = new ViewHolder();
                holder.mDateView = (TextView) convertView.findViewById(R.id.count_details_date);
                holder.mUploadView = (TextView) convertView
                        .findViewById(R.id.count_details_up);
                holder.mDownloadView = (TextView) convertView
                        .findViewById(R.id.count_details_load);
                holder.mTotalView = (TextView) convertView
                        .findViewById(R.id.count_details_total);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // An out-of-range position gets no row view.
            if (position >= mDtBeanList.size()) {
                return null;
            }

            DailyTrafficBean dtBean = mDtBeanList.get(position);
            
            holder.mDateView.setText(DateUtil.getDefDateString(dtBean.getDate(), "yyyy-MM-dd"));
            // Upload comes from tx bytes and download from rx bytes; the total column is their
            // sum.
            holder.mUploadView.setText(NumberUtil.trafficToString(dtBean.getTxBytes()));
            holder.mDownloadView.setText(NumberUtil.trafficToString(dtBean.getRxBytes()));
            holder.mTotalView.setText(NumberUtil.trafficToString(dtBean.getTxBytes() + dtBean.getRxBytes()));
            return convertView;
        }

        /**
         * The purpose of ViewHolder class is to increase speed and efficiency
         * of getView() of ListAdapter
         *
         */
        private static class ViewHolder {
            TextView mDateView;
            TextView mUploadView;
            TextView mDownloadView;
            TextView mTotalView;
        }

    }
    
    /**
     * The order of steps matters. The containers must be found before initResourceRefs reads their
     * sizes; the map it loads feeds updateDateList; the sorted list is then needed by
     * updateBtnStatus, and the chart is drawn last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded so that onWindowFocusChanged can later tell whether the screen was rotated.
        mLastOrientation = getResources().getConfiguration().orientation;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.netcounter_detail_graph_activity_for_tablet);
        lineLayoutAddGraghView = (LinearLayout) findViewById(R.id.lineLayoutAddGraghView);
        lineLayoutAddDetailView = (LinearLayout) findViewById(R.id.lineLayoutAddDetailView);
        
        // True only when the screen size class is extra-large; the detail list uses it to choose
        // its scale factors.
        mIsXlarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        
        initResourceRefs();
        updateDateList();
        updateBtnStatus();
        updateTrafficInfo();
        updateTrafficChart();
    }

    /**
     * new对象, 初始化成员变量引用
     */
    private void initResourceRefs() {
        // Captures the sizes from the layout before any update method changes these params.
        mGraghHeight=lineLayoutAddGraghView.getLayoutParams().height;
        mGraghWidth=lineLayoutAddGraghView.getLayoutParams().width;
        mDetailHeight=lineLayoutAddDetailView.getLayoutParams().height;
        mDetailWidth=lineLayoutAddDetailView.getLayoutParams().width;
        mTrafficDao = new DailyTrafficDao(this);
        mTrafficAdjustDao = new TrafficAdjustDao(this);
        mDeviceType = getIntent().getIntExtra("com.huawei.netassistant.devicetype",
                0);
        mYearMonthMap = mTrafficDao.getUseableDateList(mDeviceType);

        // Today's month in "yyyy-MM"; it may have no data, which the prev and next handlers allow
        // for.
        mDate = DateUtil.getDefDateFormat("yyyy-MM", null).format(new Date());

        mTrafficTitie = (TextView) findViewById(R.id.traffic_titie_textView);
        mTotalText = (TextView) findViewById(R.id.set_total);

        mPreDateBtn = (Button) findViewById(R.id.set_time_button_pre);
        mPreDateBtn.setOnClickListener(mPreListener);

        mSetDateBtn = (Button) findViewById(R.id.set_time_button);
        mSetDateBtn.setText(DateUtil.getDefDateString(mDate, "yyyy-MM"));
        mSetDateBtn.setOnClickListener(mDateSelectListener);

        mNextDateBtn = (Button) findViewById(R.id.set_time_button_next);
        mNextDateBtn.setOnClickListener(mNextListener);

        mYearList = new ArrayList<String>();
        mMonthList = new ArrayList<String>();
        mYearMonthList = new ArrayList<String>();
        
        mDetailListBtn = (Button) findViewById(R.id.detailList);
        mDetailListBtn.setOnClickListener(mDetailListListener);
        
        totalLayout=(LinearLayout) findViewById(R.id.total_layout);
    }

    /**
     * 获取年月列表,它将被显示在日期选择对话框中
     */
    private void updateDateList() {
        // Rebuilds all three lists from mYearMonthMap. With an empty map they stay empty, and
        // updateBtnStatus then disables the date buttons.
        mYearMonthList.clear();
        mYearList.clear();
        mMonthList.clear();
        Iterator<Map.Entry<String, List<String>>> iter = mYearMonthMap.entrySet().iterator();
        String year;
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> entry = iter.next();
            year = entry.getKey();
            mYearList.add(year);
        }
        int countYear = mYearList.size();
        // Years are sorted as strings, so year-month keys are added year by year; the final sort
        // over the whole list also orders the months within each year by string.
        Collections.sort(mYearList);

        int countMonth = 0;
        List<String> monthTemp = null;

        for (int i = 0; i < countYear; i++) {
            monthTemp = mYearMonthMap.get(mYearList.get(i));
            countMonth = monthTemp.size();
            for (int j = 0; j < countMonth; j++) {
                mYearMonthList.add(mYearList.get(i) + "-"
                        + monthTemp.get(j)); // yyyy-MM
            }
        }

        Collections.sort(mYearMonthList);
    }

    /**
     * Splits mDate at its "-" and compares the year and month as numbers against the first and
     * last entries of mYearMonthList.
     */
    private void updateBtnStatus() {
        int year = NumberUtil.stringToInt(mDate.substring(0, mDate.indexOf("-")));
        int month = NumberUtil.stringToInt(mDate.substring(mDate.indexOf("-") + 1,
                mDate.length()));
        // With no months at all, all three date buttons are turned off and the bounds are never
        // read, so get(0) on an empty list cannot happen.
        if(0 == mYearMonthList.size()) {
            mNextDateBtn.setEnabled(false);
            mPreDateBtn.setEnabled(false);
            mSetDateBtn.setEnabled(false);
            return;
        } else {
            mSetDateBtn.setEnabled(true);
        }
        String maxDate = mYearMonthList.get(mYearMonthList.size() - 1);
        int maxYear = NumberUtil.stringToInt(maxDate.substring(0,
                maxDate.indexOf("-")));
        int maxMonth = NumberUtil.stringToInt(maxDate.substring(maxDate
                .indexOf("-") + 1, maxDate.length()));

        String minDate = mYearMonthList.get(0);
        int minYear = NumberUtil.stringToInt(minDate.substring(0,
                minDate.indexOf("-")));
        int minMonth = NumberUtil.stringToInt(minDate.substring(minDate
                .indexOf("-") + 1, minDate.length()));


        // Next is enabled only if mDate is before the newest month. Otherwise mIndex is pinned to
        // the last position. Example: max "2013-04" with mDate "2013-04" gives month 4 < 4, which
        // is false, so Next is disabled.
        if ((year < maxYear) || (year == maxYear && (month < maxMonth))) {
            mNextDateBtn.setEnabled(true);
        } else {
            mNextDateBtn.setEnabled(false);
            mIndex = mYearMonthList.size() - 1;
        }

        // Mirrors the check above for the oldest month. When there is a single month equal to
        // mDate, both branches pin mIndex, and this later one leaves it at 0.
        if ((year > minYear) || (year == minYear && (month > minMonth))) {
            mPreDateBtn.setEnabled(true);
        } else {
            mPreDateBtn.setEnabled(false);
            mIndex = 0;
        }
    }

    /**
     * 日期选择对话框
     *
     * @return Dialog
     */
    private AlertDialog createDialog() {
        mDateSelectView = LayoutInflater.from(this).inflate(R.layout.time_select_dialog, null);

        showYearSpinner();
        showMonthSpinner();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.select_time));
        builder.setView(mDateSelectView);
        builder.setPositiveButton(android.R.string.ok, okListener);
        return builder.create();
    }

    /**
     * The option labels are the strings in mMonthList formatted as "MM"; option i matches position
     * i in mMonthList, which okListener relies on.
     */
    private void showMonthSpinner() {
        mMonthSpinner = (Spinner) mDateSelectView.findViewById(R.id.select_show_month);

        int countMonth = mMonthList.size();

        SpinnerOption[] spiOptMonth = new SpinnerOption[countMonth];
        for (int i = 0; i < countMonth; i++) {
            spiOptMonth[i] = new SpinnerOption(i, DateUtil.getDefDateString(mMonthList.get(i),
                    "MM"));
        }

        ArrayAdapter<SpinnerOption> arrayMonth = new ArrayAdapter<SpinnerOption>(this,
                android.R.layout.simple_spinner_item, spiOptMonth);
        arrayMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(arrayMonth);
    }

    /**
     * The default choice is the last, newest year, and mMonthList is switched to that year's
     * months.
     */
    private void showYearSpinner() {
        mYearSpinner = (Spinner) mDateSelectView.findViewById(R.id.select_show_year);

        int countYear = mYearList.size();
        Collections.sort(mYearList);

        SpinnerOption[] spiOptYear = new SpinnerOption[countYear];
        for (int i = 0; i < countYear; i++) {
            spiOptYear[i] = new SpinnerOption(i, DateUtil.getDefDateString(mYearList.get(i),
                    "yyyy"));
        }
        ArrayAdapter<SpinnerOption> arrayYear = new ArrayAdapter<SpinnerOption>(this,
                android.R.layout.simple_spinner_item, spiOptYear);
        arrayYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearSpinner.setAdapter(arrayYear);

        if (countYear > 0) {
            mYearSpinner.setSelection(countYear - 1);
            mMonthList = mYearMonthMap.get("" + mYearList.get(countYear - 1)); // 设置默认的mMonthList为最新的那一年的月份列表
        }

        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Choosing a year swaps mMonthList for that year's months and rebuilds the month
            // spinner to match.
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                mMonthList = mYearMonthMap
                        .get(""
                                + mYearList.get(mYearSpinner.getSelectedItemPosition()));
                showMonthSpinner();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private View.OnClickListener mPreListener = new View.OnClickListener() {

        // Finds the position just after the month to step back from, then decrements it. If mDate
        // has data, that is its own index. Otherwise, when mDate lies between two months with
        // data, the later one's index is used. Example: list ["2012-03","2012-05","2012-08"] with
        // mDate "2012-06" matches i=1, so mIndex=2 and it steps to 1, which is "2012-05".
        public void onClick(View v) {
            if (mYearMonthList.contains(mDate)) {
                mIndex = mYearMonthList.indexOf(mDate);
            } else {
                // With one month, 1 decrements to 0, which lands on that month.
                if (1 == mYearMonthList.size()) {
                    mIndex = 1;
                } else {
                    // A month after the newest data month steps back onto that newest month.
                    mIndex = mYearMonthList.size();
                    for (int i = 0; i < mYearMonthList.size() - 1; i++) {
                        String left_temp = mYearMonthList.get(i);
                        String right_temp = mYearMonthList.get(i + 1);

                        if ((mDate.compareTo(left_temp) > 0)
                                && (mDate.compareTo(right_temp) < 0)) {
                            mIndex = i + 1;
                        }
                    }
                }
            }
            // After stepping, mDate, the buttons, the total and the chart are all refreshed from
            // the new month.
            --mIndex;
            mDate = mYearMonthList.get(mIndex);
            updateBtnStatus();
            updateTrafficInfo();
            updateTrafficChart();
        }
    };

    private View.OnClickListener mDateSelectListener = new View.OnClickListener() {

        public void onClick(View v) {
            mDateSelectDialog = createDialog();
            mDateSelectDialog.show();
        }
    };

    private View.OnClickListener mNextListener = new View.OnClickListener() {

        // Finds the position just before the month to step forward from, then increments it. When
        // mDate lies between two months with data, the earlier one's index is used, so the step
        // lands on the later one. Example: list ["2012-03","2012-05"] with mDate "2012-04" gives
        // mIndex=0, which steps to "2012-05".
        public void onClick(View v) {

            if (mYearMonthList.contains(mDate)) {
                mIndex = mYearMonthList.indexOf(mDate);
            } else {
                // With one month, -1 increments to 0, which lands on that month.
                if (1 == mYearMonthList.size()) {
                    mIndex = DATE_INDEX_INIT;
                } else {
                    // A month before the oldest data month steps forward onto that oldest month.
                    mIndex = DATE_INDEX_INIT;
                    for (int i = 0; i < mYearMonthList.size() - 1; i++) {
                        String left_temp = mYearMonthList.get(i);
                        String right_temp = mYearMonthList.get(i + 1);

                        if ((mDate.compareTo(left_temp) > 0)
                                && (mDate.compareTo(right_temp) < 0)) {
                            mIndex = i;
                        }
                    }
                }
            }
            ++mIndex;
            mDate = mYearMonthList.get(mIndex);
            updateBtnStatus();
            updateTrafficInfo();
            updateTrafficChart();
        }
    };
    
    private View.OnClickListener mDetailListListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Switches between the chart and the daily list; each update method also sets the
            // button text for the view it shows.
            if (mShowingGraph) {
            	updateTrafficDetailChart();
            	mShowingGraph = false;
            } else {
            	updateTrafficGraphChart();
            	mShowingGraph = true;
            }
        }
    };

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Runs only when there are years. The month string is parsed and zero-padded back to
            // two digits so that mDate keeps the "yyyy-MM" form. Example: "3" becomes "03", giving
            // "2012-03".
            if (mYearSpinner.getCount() > 0) { // 没有任何流量记录时年份列表为空
                int month = Integer.parseInt(
                        mMonthList.get(mMonthSpinner.getSelectedItemPosition()));
                String month_String;
                if (month < 10) {
                    month_String = "0" + String.valueOf(month);
                } else {
                    month_String = String.valueOf(month);
                }
                mDate = mYearList.get(mYearSpinner.getSelectedItemPosition()) +
                        "-" + month_String;
                // Gives -1 when the chosen month is not in mYearMonthList; updateBtnStatus may
                // then pin it at a bound.
                mIndex = mYearMonthList.indexOf(mDate);

                updateBtnStatus();
                updateTrafficInfo();
                updateTrafficChart();
            }
        }
    };

    /**
     * 更新显示中间的 方块 流量信息
     */
    protected void updateTrafficInfo() {
        // The month's total bytes for the current device type, and the date button text, both
        // follow mDate.
        mTotalText.setText(NumberUtil.trafficToString(
                mTrafficDao.getTotalByMonth(mDate, mDeviceType)));
        mSetDateBtn.setText(
                DateUtil.getDefDateString(mDate, "yyyy-MM"));
    }

    /**
     * 更新显示中间的 方块 柱状图或明细列表
     */
    protected void updateTrafficChart() {
        if (mShowingGraph) {
            updateTrafficGraphChart();
        } else {
            updateTrafficDetailChart();
        }
    }
    
    /**
     * Sets the chart title by device type, with 0 giving the data-service title. It then resizes
     * the chart container for the current orientation and replaces its content with a freshly
     * built chart.
     */
    protected void updateTrafficGraphChart() {
        if (mDeviceType == 0) {
            mTrafficTitie.setText(R.string.dataservice_detail_graph);
        } else {
            mTrafficTitie.setText(R.string.wifi_traffic);
        }

        if(lineLayoutAddGraghView != null) {
            Log.v("DataGraphActivityForTablet", "updateTrafficGraphChart ");
            lineLayoutAddGraghView = null;
        }
        // The container is looked up again by id before its params are read and changed.
        lineLayoutAddGraghView=(LinearLayout) findViewById(R.id.lineLayoutAddGraghView);
        ViewGroup.LayoutParams lp=lineLayoutAddGraghView.getLayoutParams();
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            Log.v("DataGraphActivityForTablet", "updateTrafficGraphChart 1"
                    +"height: " + mGraghHeight+" width: "+mGraghWidth);
            // 横屏模式
            lp.height=(int)(mGraghHeight*0.45);
            // Landscape uses the captured sizes scaled by 0.45 in height and 1.2 in width.
            // Example: a captured height of 1000 gives 450.
            lp.width=(int)(mGraghWidth*1.2);
            totalLayout.setPadding(0, 0, 250, 0);
        }
        else{
            // 竖屏模式
            lp.height=(int)(mGraghHeight*0.8);
            lp.width=(int)(mGraghWidth*0.6);
            totalLayout.setPadding(0, 0, 20, 0);
        }
        Log.v("DataGraphActivityForTablet", "updateTrafficGraphChart/lp.height: "+lp.height);
        // MonthTrafficChart gets mDate, the new height and the device type; it returns its chart
        // and title as extras in an Intent.
        MonthTrafficChart monthTrafficChart = new MonthTrafficChart(this, mDate, lp.height,
                mDeviceType);
        Intent intent = monthTrafficChart.execute(this);
        Bundle bundle = intent.getExtras();
        AbstractChart chart = (AbstractChart) bundle.getSerializable("chart");
        GraphicalView chartView = new GraphicalView(this, chart);
        String title = bundle.getString("title");
            
        if(title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        // Both containers are emptied, so only the chart is left showing.
        lineLayoutAddGraghView.removeAllViewsInLayout();
        lineLayoutAddDetailView.removeAllViewsInLayout();
        lineLayoutAddGraghView.setLayoutParams(lp);
        lineLayoutAddGraghView.addView(chartView);
        
        mDetailListBtn.setText(getString(R.string.dataservice_detail_list_btn));
        totalLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the day-by-day list for mDate. The title names the formatted month, with Wi-Fi wording
     * when mDeviceType is 1. The list layout depends on orientation, and the sizes depend on
     * orientation and mIsXlarge.
     */
    protected void updateTrafficDetailChart() {
        if (1 == mDeviceType) {
            mTrafficTitie.setText(getResources().getString(
                        R.string.wifi_traffic_detail,
                        getFormatDate(mDate)));
        } else {
            mTrafficTitie.setText(getResources().getString(
                        R.string.detail_list_title,
                        getFormatDate(mDate)));
        }

        if(lineLayoutAddDetailView != null) {
            Log.v("DataGraphActivityForTablet", "updateTrafficDetailChart ");
            lineLayoutAddDetailView = null;
        }
        lineLayoutAddDetailView = (LinearLayout) findViewById(R.id.lineLayoutAddDetailView);
        ViewGroup.LayoutParams lp = lineLayoutAddDetailView.getLayoutParams();
        View view = null;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v("DataGraphActivityForTablet", "updateTrafficDetailChart 1"
                    + "height: " + mDetailHeight+" width: " + mDetailWidth);
            // 横屏模式
            if (mIsXlarge) {
                lp.width = (int) (mDetailWidth * 1.1);
                lp.height = (int) (mDetailHeight * 0.8);
            } else {
                lp.width = (int) (mDetailWidth * 0.9);
                lp.height = (int) (mDetailHeight * 0.5);
            }
            view = LayoutInflater.from(this).inflate(R.layout.netcounter_detail_list_landscape, null);
        } else {
            // 竖屏模式
            lp.height = (int) (mDetailHeight * 1.5);
            if (mIsXlarge) {
                lp.width = (int) (mDetailWidth * 1.2);
            } else {
                lp.width = (int) (mDetailWidth * 0.9);
            }
            Log.v("DataGraphActivityForTablet", "updateTrafficDetailChart 2"
                    + "height: " + mDetailHeight+" width: " + mDetailWidth);
            view = LayoutInflater.from(this).inflate(R.layout.netcounter_detail_list, null);
        }
        // The graph container is emptied as well, so only the list shows. The monthly total block
        // is hidden, and getListData then fills the newly added layout.
        lineLayoutAddGraghView.removeAllViewsInLayout();
        lineLayoutAddDetailView.removeAllViewsInLayout();
        lineLayoutAddDetailView.setLayoutParams(lp);
        if (view != null) {
            lineLayoutAddDetailView.addView(view);
        }
        totalLayout.setVisibility(View.GONE);
        lineLayoutAddDetailView.setBackgroundDrawable(null);
        
        getListData();
        mDetailListBtn.setText(getString(R.string.show_graph));
    }
    
    /**
     * Date.getYear counts from 1900, hence the +1900. The Time is set to day 1 of that month and
     * formatted with the localized month_year pattern.
     */
    private String getFormatDate(String strDate) {
        Date date = DateUtil.getDate(strDate, "yyyy-MM");
        Time now = new Time();
        now.set(1, date.getMonth(), date.getYear() + 1900);
        now.normalize(false);
        return now.format(getResources().getString(R.string.month_year));
    }
    
    
    TextView monthUploadTotal;
    TextView monthDownloadTotal;
    TextView monthTotal;
    TextView monthAdjust;
    
    /**
     * The views are looked up after the list layout has been added, so these ids resolve inside
     * it. The rows and totals come from the same DAO list.
     */
    private void getListData() {
        monthUploadTotal=(TextView) findViewById(R.id.traffic_column_total_upload);
        monthDownloadTotal=(TextView) findViewById(R.id.traffic_column_total_download);
        monthTotal=(TextView) findViewById(R.id.traffic_column_total_day);
        monthAdjust=(TextView) findViewById(R.id.detail_list_correction_flow);
        
        monthList=(ListView) findViewById(android.R.id.list);
        List<DailyTrafficBean> monthTrafficList= mTrafficDao.getListByMonth(mDate, mDeviceType);
        MonthTrafficAdapter monthTrafficAdapter=new MonthTrafficAdapter(this);
        monthTrafficAdapter.setListTraffic(monthTrafficList);
        monthList.setSelector(R.drawable.list_highlight_inactive);
        monthList.setAdapter(monthTrafficAdapter);
        
        MonthRxTxTotal monthRxTxTotal= getMonthRxTxTotal(monthTrafficList);
        monthUploadTotal.setText(NumberUtil.trafficToString(monthRxTxTotal.getTx()));
        monthDownloadTotal.setText(NumberUtil.trafficToString(monthRxTxTotal.getRx()));
        monthTotal.setText(NumberUtil.trafficToString(monthRxTxTotal.getRx() + monthRxTxTotal.getTx()));
        // The adjustment row is shown only for non-Wi-Fi traffic whose adjust balance for mDate is
        // non-zero; otherwise the row is hidden but keeps its space.
        if (0L != mTrafficAdjustDao.getTrafficAdjust(mDate).getAdjustBalance() && mDeviceType != 1) {
            monthAdjust.setText(NumberUtil.trafficToString(
                    mTrafficAdjustDao.getTrafficAdjust(mDate).getAdjustBalance()));
        } else {
            findViewById(R.id.correct_layout).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Adds up the received and sent bytes over all days; an empty list gives 0 and 0.
     */
    private MonthRxTxTotal getMonthRxTxTotal( List<DailyTrafficBean> dtBeanList){
        MonthRxTxTotal monthRxTxTotal=new MonthRxTxTotal();
        int length= dtBeanList.size();
        for(int index=0; index < length; index++){
            DailyTrafficBean dtBean = dtBeanList.get(index);
            monthRxTxTotal.setRx(monthRxTxTotal.getRx() + dtBean.getRxBytes());
            monthRxTxTotal.setTx(monthRxTxTotal.getTx() + dtBean.getTxBytes());
        }
        return monthRxTxTotal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the total and date text are refreshed on resume; the chart or list is not rebuilt.
        updateTrafficInfo();
    }

    /**
     * Set when the date dialog opens; the pause and focus handlers clear it after dismissing.
     */
    private AlertDialog mDateSelectDialog = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDateSelectDialog != null) {
            mDateSelectDialog.dismiss();
        }
    }
    
    @Override
    protected void onPause() {
        // Dismissed before pausing so that no dialog stays attached to the window.
        if (null != mDateSelectDialog) {
            mDateSelectDialog.dismiss();
            mDateSelectDialog = null;
        }
        super.onPause();
    }

    /**
     * Static, so every instance shares it; onCreate sets it each time.
     */
    public static boolean mIsXlarge;

    /**
     * 屏幕切换时, 也會被呼叫
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v("DataGraphActivityForTablet", "onWindowFocusChanged");
        // When focus returns, any open date dialog is closed. The content is rebuilt only if the
        // orientation has changed since the last check.
        if (hasFocus) {
            if (null != mDateSelectDialog) {
                mDateSelectDialog.dismiss();
                mDateSelectDialog = null;
            }
            int orientation = getResources().getConfiguration().orientation;
            if (orientation != mLastOrientation) {
                mLastOrientation = orientation;
                if (mShowingGraph) {
                    updateTrafficGraphChart();
                } else {
                    // In list mode the chart is rebuilt first, so the graph container also gets
                    // sizes for the new orientation. The list is then rebuilt, which clears the
                    // chart and restores the list title and button text.
                    updateTrafficGraphChart();
                    updateTrafficDetailChart();
                }
            }           
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Found in getListData inside the list layout that was added most recently.
     */
    ListView monthList;
}
