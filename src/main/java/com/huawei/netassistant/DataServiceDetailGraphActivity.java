/*
 * Shows one month of traffic as a chart plus a total, and lets the user move between months that
 * have recorded data. On creation the months returned by DailyTrafficDao are flattened into a
 * sorted list of "year-month" strings, and mDate, the month on screen, starts at the current
 * month. The previous and next buttons and the year/month dialog each change mDate, then call
 * updateBtnStatus, updateTrafficInfo and updateTrafficChart in that order to refresh the buttons,
 * the total and the chart. The detail button hands mDate and the device type to
 * DataServiceDetailListActivity.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.huawei.netassistant.chart.MonthTrafficChart;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.DateUtil;
import com.huawei.netassistant.util.DisplayUtil;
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

public class DataServiceDetailGraphActivity extends Activity {

    TrafficAdjustDao mTrafficAdjustDao;
    DailyTrafficDao mTrafficDao;
    /**
     * Sentinel index meaning no position; the next-month listener starts from it so that its
     * increment lands on index 0.
     */
    private static int DATE_INDEX_INIT = -1;
    /**
     * Position of mDate in mYearMonthList; both step listeners recompute it from mDate on each
     * click before using it.
     */
    private int mIndex = DATE_INDEX_INIT;
    /**
     * Month on screen as "yyyy-MM"; the string comparisons against mYearMonthList rely on this
     * zero-padded form, since plain string order then equals calendar order.
     */
    private String mDate;

    Button mDetailListBtn;

    View mDateSelectView;
    Spinner mYearSpinner;
    Spinner mMonthSpinner;

    /**
     * Maps each year to the months with recorded traffic in that year, as returned by the DAO for
     * mDeviceType.
     */
    HashMap<String, List<String>> mYearMonthMap;
    TextView mTrafficTitie;
    TextView mTotalText;
    private Button mSetDateBtn;
    private Dialog mDateSelectDialog = null;
    Button mPreDateBtn;
    Button mNextDateBtn;
    /**
     * Read from the launching Intent; 0 selects the data-service title and any other value the
     * Wi-Fi title.
     */
    private int mDeviceType;

    List<String> mYearList;
    List<String> mMonthList;

    /**
     * Every "year-month" that has data, sorted ascending, so index 0 is the oldest month and the
     * last index the newest.
     */
    List<String> mYearMonthList;

    /**
     * Steps to the nearest month with data before mDate.
     */
    private View.OnClickListener mPreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mYearMonthList.contains(mDate)) {
                mIndex = mYearMonthList.indexOf(mDate);
            } else {
                // With a single entry, setting 1 makes the decrement below land on index 0, that
                // entry.
                if (1 == mYearMonthList.size()) {
                    mIndex = 1;
                } else {
                    // A month after the newest data month steps back onto that newest month.
                    mIndex = mYearMonthList.size();
                    // Finds the gap that mDate falls into and points at its right neighbour, so
                    // the decrement selects the left one; with entries for months 01, 03 and 05 of
                    // one year and mDate at month 04, i is 1, mIndex becomes 2 and the step lands
                    // on month 03.
                    for (int i = 0; i < mYearMonthList.size() - 1; i++) {
                        String left_temp = mYearMonthList.get(i);
                        String right_temp = mYearMonthList.get(i + 1);
                        if ((mDate.compareTo(left_temp) > 0) && (mDate.compareTo(right_temp) < 0)) {
                            mIndex = i + 1;
                        }
                    }
                }
            }
            mIndex--;
            mDate = mYearMonthList.get(mIndex);
            updateBtnStatus();
            updateTrafficInfo();
            updateTrafficChart();
        }
    };

    /**
     * Steps to the nearest month with data after mDate, mirroring the previous-month listener.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mYearMonthList.contains(mDate)) {
                mIndex = mYearMonthList.indexOf(mDate);
            } else {
                // With a single entry, the increment below turns -1 into 0, that entry.
                if (1 == mYearMonthList.size()) {
                    mIndex = DATE_INDEX_INIT;
                } else {
                    // A month before the oldest data month steps forward onto that oldest month.
                    mIndex = DATE_INDEX_INIT;
                    // Points at the left neighbour of the gap holding mDate so the increment
                    // selects the right one; with months 01, 03 and 05 and mDate at month 02, i is
                    // 0, mIndex stays 0 and the step lands on month 03.
                    for (int i = 0; i < mYearMonthList.size() - 1; i++) {
                        String left_temp = mYearMonthList.get(i);
                        String right_temp = mYearMonthList.get(i + 1);
                        if (mDate.compareTo(left_temp) > 0 && mDate.compareTo(right_temp) < 0) {
                            mIndex = i;
                        }
                    }
                }
            }
            mIndex++;
            mDate = mYearMonthList.get(mIndex);
            updateBtnStatus();
            updateTrafficInfo();
            updateTrafficChart();
        }
    };

    /**
     * Opens the daily list for the month on screen; the device type goes under the dateType key,
     * where the list activity treats 1 as Wi-Fi.
     */
    private View.OnClickListener mDetailListListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            Intent intent = new Intent();
            intent.setClass(DataServiceDetailGraphActivity.this,
                    DataServiceDetailListActivity.class);
            intent.putExtra("com.huawei.netassistant.date", mDate);
            intent.putExtra("com.huawei.netassistant.dateType", mDeviceType);
            startActivity(intent);
        }
    };

    private View.OnClickListener mDateSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dialog id 1 is built by onCreateDialog.
            showDialog(1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.setScreenDisplayStyle(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.netcounter_detail_graph_activity);

        // References and the date list must be set up before the three refresh calls, which read
        // mYearMonthList, mDate and the views.
        initResourceRefs();
        updateDateList();
        updateBtnStatus();
        updateTrafficInfo();
        updateTrafficChart();
        if (mDeviceType == 0) {
            mTrafficTitie.setText(R.string.dataservice_detail_graph);
        } else {
            mTrafficTitie.setText(R.string.wifi_traffic);
        }
    }

    private void initResourceRefs() {
        mTrafficDao = new DailyTrafficDao(this);
        mTrafficAdjustDao = new TrafficAdjustDao(this);
        mDeviceType = getIntent().getIntExtra("com.huawei.netassistant.devicetype", 0);
        mYearMonthMap = mTrafficDao.getUseableDateList(mDeviceType);
        // Starts on the current month, even when it has no recorded data.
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
    }

    /**
     * Rebuilds mYearList and mYearMonthList from mYearMonthMap; the map's keys come out in no
     * fixed order, so both lists are sorted.
     */
    private void updateDateList() {
        mYearMonthList.clear();
        mYearList.clear();
        mMonthList.clear();
        Iterator<Map.Entry<String, List<String>>> iter = mYearMonthMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> entry = iter.next();
            String year = entry.getKey();
            mYearList.add(year);
        }

        int countYear = mYearList.size();
        Collections.sort(mYearList);
        for (int i = 0; i < countYear; i++) {
            List<String> monthTemp = mYearMonthMap.get(mYearList.get(i));
            int countMonth = monthTemp.size();
            for (int j = 0; j < countMonth; j++) {
                // Joins year and month with "-" to match the format of mDate.
                mYearMonthList.add(mYearList.get(i) + "-" + monthTemp.get(j));
            }
        }
        Collections.sort(mYearMonthList);
    }

    /**
     * Enables next only while mDate is before the newest data month and previous only while it is
     * after the oldest; with no data the previous, next and date buttons are all disabled. When a
     * step button is disabled, mIndex is also moved to that end of the list.
     */
    private void updateBtnStatus() {
        // Splits mDate at the dash into numeric year and month; the comparisons below are numeric,
        // so they do not depend on zero padding.
        int year = NumberUtil.stringToInt(mDate.substring(0, mDate.indexOf("-")));
        int month = NumberUtil.stringToInt(mDate.substring(mDate.indexOf("-") + 1, mDate.length()));

        if (0 == mYearMonthList.size()) {
            mNextDateBtn.setEnabled(false);
            mPreDateBtn.setEnabled(false);
            mSetDateBtn.setEnabled(false);
        } else {
            mSetDateBtn.setEnabled(true);

            String maxDate = mYearMonthList.get(mYearMonthList.size() - 1);
            int maxYear = NumberUtil.stringToInt(maxDate.substring(0, maxDate.indexOf("-")));
            int maxMonth = NumberUtil.stringToInt(maxDate.substring(maxDate.indexOf("-") + 1,
                    maxDate.length()));

            String minDate = mYearMonthList.get(0);
            int minYear = NumberUtil.stringToInt(minDate.substring(0, minDate.indexOf("-")));
            int minMonth = NumberUtil.stringToInt(minDate.substring(minDate.indexOf("-") + 1,
                    minDate.length()));

            if ((year < maxYear) || ((year == maxYear) && (month < maxMonth))) {
                mNextDateBtn.setEnabled(true);
            } else {
                mNextDateBtn.setEnabled(false);
                mIndex = mYearMonthList.size() - 1;
            }

            if ((year > minYear) || ((year == minYear) && (month > minMonth))) {
                mPreDateBtn.setEnabled(true);
            } else {
                mPreDateBtn.setEnabled(false);
                mIndex = 0;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1 is handled; the year spinner must be filled first, because it loads mMonthList
        // with the months of the newest year, which the month spinner then shows.
        switch (id) {
            case 1:
                mDateSelectView = LayoutInflater.from(this).inflate(R.layout.time_select_dialog,
                        null);
                showYearSpinner();
                showMonthSpinner();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getText(R.string.select_time));
                builder.setView(mDateSelectView);
                builder.setPositiveButton(android.R.string.ok, okListener);

                mDateSelectDialog = builder.create();
                return mDateSelectDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPause() {
        // Dismisses the date dialog when leaving the foreground and drops the reference, so
        // onDestroy does not dismiss it again.
        if (mDateSelectDialog != null) {
            mDateSelectDialog.dismiss();
            mDateSelectDialog = null;
        }
        super.onPause();
    }

    /**
     * Applies the chosen year and month: the month entry is read as an integer and zero-padded, so
     * "3" becomes "03", giving mDate the same "yyyy-MM" form as the entries of mYearMonthList.
     */
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whickButton) {
            // An empty year spinner means there is no data, so the dialog then leaves everything
            // unchanged.
            if (mYearSpinner.getCount() > 0) {
                int month = Integer.parseInt(
                        mMonthList.get(mMonthSpinner.getSelectedItemPosition()));
                String month_String;
                if (month < 10) {
                    month_String = "0" + String.valueOf(month);
                } else {
                    month_String = String.valueOf(month);
                }
                mDate = mYearList.get(mYearSpinner.getSelectedItemPosition()) + "-"
                        + month_String;
                mIndex = mYearMonthList.indexOf(mDate);
                updateBtnStatus();
                updateTrafficInfo();
                updateTrafficChart();
            }
        }
    };

    /**
     * Fills the month spinner from mMonthList; spinner positions equal list indices, which
     * okListener relies on when it reads the selection.
     */
    private void showMonthSpinner() {
        mMonthSpinner = (Spinner) mDateSelectView.findViewById(R.id.select_show_month);
        int countMonth = mMonthList.size();
        SpinnerOption[] spiOptMonth = new SpinnerOption[countMonth];
        for (int i = 0; i < countMonth; i++) {
            spiOptMonth[i] = new SpinnerOption(i, DateUtil.getDefDateString(mMonthList.get(i), "MM"));
        }
        ArrayAdapter<SpinnerOption> arrayMonth = new ArrayAdapter<SpinnerOption>(this,
                android.R.layout.simple_spinner_item, spiOptMonth);
        arrayMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(arrayMonth);
    }

    /**
     * Fills the year spinner from the sorted mYearList, preselects the newest year and loads that
     * year's months into mMonthList.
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
            mMonthList = mYearMonthMap.get("" + mYearList.get(countYear - 1));
        }

        // Changing the year reloads mMonthList for that year and rebuilds the month spinner, so
        // month positions keep matching the list.
        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                mMonthList = mYearMonthMap.get(""
                        + mYearList.get(mYearSpinner.getSelectedItemPosition()));
                showMonthSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Shows the DAO's total for mDate and the device type and relabels the date button; onResume
     * also runs it, so the total is refreshed on return.
     */
    protected void updateTrafficInfo() {
        mTotalText.setText(NumberUtil.trafficToString(mTrafficDao.getTotalByMonth(mDate,
                mDeviceType)));
        mSetDateBtn.setText(DateUtil.getDefDateString(mDate, "yyyy-MM"));
    }

    /**
     * Asks MonthTrafficChart for the chart of mDate, sized to the container's layout height;
     * execute returns an Intent whose extras carry the chart under "chart" and an optional
     * "title".
     */
    protected void updateTrafficChart() {
        LinearLayout lineLayoutAddView = (LinearLayout) findViewById(R.id.lineLayoutAddView);
        MonthTrafficChart monthTrafficChart = new MonthTrafficChart(this, mDate,
                lineLayoutAddView.getLayoutParams().height, mDeviceType);
        Intent intent = monthTrafficChart.execute(this);
        Bundle bundle = intent.getExtras();
        AbstractChart chart = (AbstractChart) bundle.getSerializable("chart");
        GraphicalView chartView = new GraphicalView(this, chart);

        String title = bundle.getString("title");
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Clears the previous chart before adding the new one, so repeated navigation does not
        // stack views.
        lineLayoutAddView.removeAllViewsInLayout();
        lineLayoutAddView.addView(chartView);

    }

    /**
     * Only the total is refreshed here; the chart stays as last drawn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTrafficInfo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDateSelectDialog != null) {
            mDateSelectDialog.dismiss();
        }
    }

}
