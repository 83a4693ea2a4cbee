/*
 * Shows this month's and today's traffic totals and a month-usage progress bar, all held as long
 * byte counts. onCreate reads the totals through three DAOs. onCreateView inflates the layout, and
 * initView draws the figures through refreshInterface. Later, an AUTO_REFRESH broadcast replaces
 * the totals with its extras and redraws. The remaining traffic and the usage percent are
 * recomputed from the month total and the month use, so both values must be set before
 * updateCurMonthRemain and updateProgressBar run. The receiver is registered on the host activity
 * in onCreate and removed in onDestroy.
 */
package com.huawei.netassistant;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.NumberUtil;

public class NetCounterFragment extends Fragment {
    //流量调整值数据库访问类
    private TrafficAdjustDao mTrafficAdjustDao;
    //当月流量总量
    private long mCurMonthTotal;
    //当月剩余流量
    private long mCurMonthRemain;
    //当月已使用流量
    private long mCurMonthUse;
    //当日已使用流量
    private long mCurDayUse;
    //当月WIFI已使用流量
    private long mCurMonthUseWifi;
    //当日WIFI已使用流量
    private long mCurDayUseWifi;
    //当月流量使用比例
    private int mCurMonthUseRatio;
    
    /**
     * Gives per-period totals. In this class, argument 0 feeds the month and day use fields, and
     * argument 1 feeds the WIFI fields.
     */
    private DailyTrafficDao mDailyTrafficDao;
    /**
     * Supplies the monthly_traffic setting that becomes mCurMonthTotal.
     */
    private SettingsDao mSettingDao;
    
    /**
     * The view fields are filled by initView and written only by refreshInterface and
     * updateProgressBar. They stay null until onCreateView has run.
     */
    TextView mMonthTotalView;

    TextView mCurMonthRemainView;

    TextView mCurMonthUseView;

    TextView mCurDayUseView;

    TextView mCurMonthUseWifiView;

    TextView mCurDayUseWifiView;

    TextView mCurMonthUseRatioView;

    ProgressBar mProgressBar;
    
    /**
     * Opens TrafficSortTab with an explicit intent when tapped.
     */
    ImageButton mMonthUsedDetailBtn;
    
    //进度条最大进度
    private static int PROGRESS_BAR_MAX = 100;
    
    /**
     * 流量变化广播接收器
     */
    private final BroadcastReceiver mTrafficChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the AUTO_REFRESH action is handled, and it is also the only action in the
            // filter registered in onCreate.
            if (intent.getAction().equals("android.intent.action.NetAssistant.AUTO_REFRESH")) {
                refreshAfterTrafficChange(intent);
            }
        }

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      //数据库访问初始化
        mDailyTrafficDao = new DailyTrafficDao(getActivity());
        mSettingDao = new SettingsDao(getActivity());
        mTrafficAdjustDao = new TrafficAdjustDao(getActivity());
        //流量信息获取
        getTrafficInfoFromDb();
        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.NetAssistant.AUTO_REFRESH");
        // Paired with the unregisterReceiver call in onDestroy on the same activity.
        getActivity().registerReceiver(mTrafficChangeReceiver, filter);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.netcounter_activity_for_tablet, container, false);
        initView(view);
        return view;
    }
    
    private void initView(View view) {
        mMonthTotalView = (TextView) view.findViewById(R.id.monthSetView);

        mCurMonthRemainView = (TextView) view.findViewById(R.id.curMonthRemainView);

        mCurMonthUseView = (TextView) view.findViewById(R.id.curMonthUseView);

        mCurDayUseView = (TextView) view.findViewById(R.id.curDayUse);

        mCurMonthUseWifiView = (TextView) view.findViewById(R.id.curMounthUseWifi);

        mCurDayUseWifiView = (TextView) view.findViewById(R.id.curDayUseWifi);

        mCurMonthUseRatioView = (TextView) view.findViewById(R.id.netCountResult);

        mProgressBar = (ProgressBar) view.findViewById(R.id.netCountBar);
        
        // With state saving off, the bar does not restore an old progress value, so its progress
        // always comes from updateProgressBar.
        mProgressBar.setSaveEnabled(false);

        mProgressBar.setMax(PROGRESS_BAR_MAX);

        mMonthUsedDetailBtn = (ImageButton) view.findViewById(R.id.month_used);
        mMonthUsedDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),TrafficSortTab.class);
                startActivity(intent);
            }
        });
        
        // Draws the values read in onCreate now that the views exist.
        refreshInterface();
    }
    
    /**
     * 从数据库获取流量信息
     */
    private void getTrafficInfoFromDb() {
        int curMonthTotalTraffic = mSettingDao.getInt("monthly_traffic", 0);
        // The setting is multiplied by 1024*1024. Casting to long first keeps the product from
        // overflowing int: a setting of 3000 gives 3,145,728,000, which is above the int maximum.
        mCurMonthTotal = ((long) curMonthTotalTraffic) * 1024 * 1024;
        // Month use is the recorded total plus the adjust balance, so an adjustment shifts the
        // used figure, the remainder and the percent together.
        mCurMonthUse = mDailyTrafficDao.getTotalOfCurMonth(0)
                + mTrafficAdjustDao.getTrafficAdjust().getAdjustBalance();
        // Runs only after mCurMonthTotal and mCurMonthUse are both set, since the remainder is
        // derived from them.
        updateCurMonthRemain();
        mCurDayUse = mDailyTrafficDao.getTotalOfToday(0);
        mCurMonthUseWifi = mDailyTrafficDao.getTotalOfCurMonth(1);
        mCurDayUseWifi = mDailyTrafficDao.getTotalOfToday(1);
    }
    
    /**
     * 刷新界面显示
     */
    private void refreshInterface() {

        // A total of zero or less means no quota is set. Total and remaining then show the unset
        // text instead of a figure, while the use values are shown either way.
        if (mCurMonthTotal <= 0) {
            mMonthTotalView.setText(getResources().getString(R.string.notify_unset_title));

            mCurMonthRemainView.setText(getResources().getString(R.string.notify_unset_title));
        } else {
            mMonthTotalView.setText(NumberUtil.trafficToString(mCurMonthTotal));

            mCurMonthRemainView.setText(NumberUtil.trafficToString(mCurMonthRemain));
        }

        mCurMonthUseView.setText(NumberUtil.trafficToString(mCurMonthUse));

        mCurDayUseView.setText(NumberUtil.trafficToString(mCurDayUse));

        mCurMonthUseWifiView.setText(NumberUtil.trafficToString(mCurMonthUseWifi));

        mCurDayUseWifiView.setText(NumberUtil.trafficToString(mCurDayUseWifi));

        updateProgressBar();
    }
    /**
     * 更新进度条进度
     */
    private void updateProgressBar() {
        if (mCurMonthTotal <= 0) {
            mCurMonthUseRatio = 0;
        } else {
            if (mCurMonthUse >= mCurMonthTotal) {
                mCurMonthUseRatio = PROGRESS_BAR_MAX;
            } else {
                // Multiplying before dividing keeps precision, and integer division truncates. For
                // example, 300 MB used of 1000 MB gives 300*100/1000 = 30, while 999 of 1000 gives
                // 99, not 100. Use at or above the total is capped at PROGRESS_BAR_MAX by the
                // branch above.
                mCurMonthUseRatio = (int) (mCurMonthUse * PROGRESS_BAR_MAX / mCurMonthTotal);
            }
        }

        mProgressBar.setProgress(mCurMonthUseRatio);

        mCurMonthUseRatioView.setText(mCurMonthUseRatio + "%");
    }
    /**
     * 根据广播携带的流量信息刷新界面
     */
    private void refreshAfterTrafficChange(Intent intent) {
        // Every figure is replaced by a broadcast extra, and a missing extra becomes 0, so a
        // missing monthtotal shows the unset text. Month use is taken as sent, with no adjust
        // balance added here.
        mCurMonthTotal = intent.getLongExtra("monthtotal", 0);

        mCurMonthUse = intent.getLongExtra("dsmonthspend", 0);

        mCurDayUse = intent.getLongExtra("dstodayspend", 0);

        mCurMonthUseWifi = intent.getLongExtra("wifimonthspend", 0);

        mCurDayUseWifi = intent.getLongExtra("wifitodayspend", 0);

        // Must come after the new total and use are stored and before refreshInterface draws the
        // remainder.
        updateCurMonthRemain();

        refreshInterface();
    }
    
    private void updateCurMonthRemain() {
        // The remainder is clamped at zero. A total of 1000 MB with 1200 MB used gives 0, not -200
        // MB, and no quota also gives 0.
        if (mCurMonthTotal <= 0) {
            mCurMonthRemain = 0;
        } else {
            if (mCurMonthUse >= mCurMonthTotal) {
                mCurMonthRemain = 0;
            } else {
                mCurMonthRemain = mCurMonthTotal - mCurMonthUse;
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so broadcasts stop reaching this fragment once it
        // is destroyed.
        getActivity().unregisterReceiver(mTrafficChangeReceiver);
        super.onDestroy();
    }
}
