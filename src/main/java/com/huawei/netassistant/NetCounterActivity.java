/*
 * Shows this month's quota, remaining amount, and mobile and Wi-Fi usage for the month and today,
 * with a percentage bar. Values are first read from the DAOs in onCreate. Later ones come from
 * AUTO_REFRESH broadcasts that carry finished totals. Both paths recompute the remainder before
 * refreshInterface redraws. The layout is rebuilt when focus returns in a new orientation, and
 * dialogs handed to addDialog are dismissed on destroy.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.MenuUtil;
import com.huawei.netassistant.util.NumberUtil;

import java.util.ArrayList;

public class NetCounterActivity extends Activity {

	/**
	 * A maximum of 100 makes the bar progress equal the percentage shown as text.
	 */
	private static int PROGRESS_BAR_MAX = 100;

	TextView mMonthTotalView;
	TextView mCurMonthRemainView;
	TextView mCurMonthUseView;
	TextView mCurDayUseView;
    TextView mCurMonthUseWifiView;
    ImageButton mMonthUsedDetailBtn;
	TextView mCurDayUseWifiView;
	TextView mCurMonthUseRatioView;
	ProgressBar mProgressBar;
	ProgressBar mProgressHighlight;
	private long mCurMonthTotal;
	private long mCurMonthUse;
	private long mCurMonthRemain;
	private long mCurDayUse;
	private long mCurMonthUseWifi;
	private long mCurDayUseWifi;
	private int mCurMonthUseRatio;
	private int mLastOrientation;
	private DailyTrafficDao mDailyTrafficDao;
	private SettingsDao mSettingDao;
	private TrafficAdjustDao mTrafficAdjustDao;
	/**
	 * Filled through addDialog; onDestroy dismisses any that are still showing.
	 */
	ArrayList<AlertDialog> mDialogs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so onWindowFocusChanged can tell whether the orientation changed.
		mLastOrientation = getResources().getConfiguration().orientation;
		mDialogs = new ArrayList<AlertDialog>();
		mDailyTrafficDao = new DailyTrafficDao(this);
		mSettingDao = new SettingsDao(this);
		mTrafficAdjustDao = new TrafficAdjustDao(this);
		// Data must be loaded first, since initView ends by calling refreshInterface.
		getTrafficInfoFromDb();
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.NetAssistant.AUTO_REFRESH");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mTrafficChangeReceiver, filter);
	}
	
	private void initView() {
		// Can run again after an orientation change; it replaces the layout and rebinds every view
		// field.
		setContentView(R.layout.netcounter_activity);
		mMonthTotalView = (TextView) findViewById(R.id.monthSetView);
		mCurMonthRemainView = (TextView) findViewById(R.id.curMonthRemainView);
		mCurMonthUseView = (TextView) findViewById(R.id.curMonthUseView);
		mCurDayUseView = (TextView) findViewById(R.id.curDayUse);
		mCurMonthUseWifiView = (TextView)findViewById(R.id.curMounthUseWifi);
		mCurDayUseWifiView = (TextView) findViewById(R.id.curDayUseWifi);
		mCurMonthUseRatioView = (TextView) findViewById(R.id.netCountResult);
		mProgressBar = (ProgressBar) findViewById(R.id.netCountBar);
		mProgressHighlight = (ProgressBar) findViewById(R.id.netCountHighlight);
		mProgressBar.setMax(PROGRESS_BAR_MAX);
		mProgressHighlight.setMax(PROGRESS_BAR_MAX);
		mMonthUsedDetailBtn = (ImageButton) findViewById(R.id.month_used);
		mMonthUsedDetailBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent  intent = new Intent();
            	intent.setClass(NetCounterActivity.this, TrafficSortTab.class);
				startActivity(intent);
                }
		});
		refreshInterface();
	}
	
	

	/*Get traffic used data from db*/
	private void getTrafficInfoFromDb() {
	    int curMonthTotalTraffic = mSettingDao.getInt("monthly_traffic", 0);
		// The stored quota is in megabytes; casting to long before multiplying avoids int
		// overflow, e.g. 4096 MB gives 4294967296 bytes.
		mCurMonthTotal = (long) curMonthTotalTraffic * 1024 * 1024;
		// Adding the calibration balance makes month use equal the last calibrated figure plus
		// traffic recorded since.
		mCurMonthUse = mDailyTrafficDao.getTotalOfCurMonth(0) + mTrafficAdjustDao.getTrafficAdjust().getAdjustBalance();
		updateCurMonthRemain();
		mCurDayUse = mDailyTrafficDao.getTotalOfToday(0);
		mCurMonthUseWifi = mDailyTrafficDao.getTotalOfCurMonth(1);
		mCurDayUseWifi = mDailyTrafficDao.getTotalOfToday(1);
		
	}

	private void refreshInterface() {
		// An unset quota shows the unset text for both total and remaining instead of byte
		// amounts.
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

	private void updateProgressBar() {
		if (mCurMonthTotal <= 0) {
			mCurMonthUseRatio = 0;
		} else if (mCurMonthUse >= mCurMonthTotal) {
			mCurMonthUseRatio = PROGRESS_BAR_MAX;
		} else {
			// Multiplying before dividing keeps precision in integer math, e.g. 300 MB used of
			// 1000 MB gives 30.
			mCurMonthUseRatio = (int) (mCurMonthUse * PROGRESS_BAR_MAX / mCurMonthTotal);
		}
		mProgressBar.setProgress(mCurMonthUseRatio);
		mProgressHighlight.setProgress(mCurMonthUseRatio);
		mCurMonthUseRatioView.setText(mCurMonthUseRatio + "%");
	}
	
	/*Adds OptionMenu for this activity*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuUtil.addMenuItem(menu, MenuUtil.OPTION_HELP | MenuUtil.OPTION_EXIT, this);
		return true;
	}	
	
	
	/*Receives traffic information broadcast and refreshes UI*/
	private final BroadcastReceiver mTrafficChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already admits only this action; the check repeats it.
			if (intent.getAction().equals("android.intent.action.NetAssistant.AUTO_REFRESH")) { 
				refreshAfterTrafficChange(intent); 
	    } 
	  }
	};
	
	private void refreshAfterTrafficChange(Intent intent) {
		// Broadcast values replace the database ones; a missing extra becomes 0, and a zero total
		// shows the quota as unset.
		mCurMonthTotal = intent.getLongExtra("monthtotal", 0);
		mCurMonthUse = intent.getLongExtra("dsmonthspend", 0);
		mCurDayUse = intent.getLongExtra("dstodayspend", 0);
		mCurMonthUseWifi = intent.getLongExtra("wifimonthspend", 0);
		mCurDayUseWifi = intent.getLongExtra("wifitodayspend", 0);
		updateCurMonthRemain();
		refreshInterface();
	}
	
	private void updateCurMonthRemain() {
		if (mCurMonthTotal <= 0) {
			// Remaining is never negative: it is 0 when no quota is set or when it is already used
			// up.
			mCurMonthRemain = 0;
		} else if (mCurMonthUse >= mCurMonthTotal) {
			mCurMonthRemain = 0;
		} else {
			mCurMonthRemain = mCurMonthTotal - mCurMonthUse;
		}
	} 
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
		int currentOrientation = getResources().getConfiguration().orientation;
		// The view is rebuilt only when the orientation differs from the last one seen, and only
		// on gaining focus.
		if (currentOrientation != mLastOrientation) {
			mLastOrientation = currentOrientation;
			initView();
		}
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy() {
		// The receiver is removed before the dialogs are dismissed, so no refresh can reach views
		// that are being torn down.
		unregisterReceiver(mTrafficChangeReceiver);
		for(AlertDialog dialog : mDialogs) {
			if(dialog.isShowing()) {
		      dialog.dismiss();
			}
		}
		super.onDestroy();
	}
	
	public void addDialog(AlertDialog dialog) {
		mDialogs.add(dialog);
	}
}
