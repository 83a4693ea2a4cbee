/*
 * Shows a preference screen for mobile data settings, reading and writing each value through a
 * SettingsDao keyed by string names. Checkbox clicks are written straight to the store in
 * onPreferenceTreeClick. The monthly total and the daily and monthly limits are edited in two
 * managed dialogs: showDialog with id 5 or 6 makes onCreateDialog build the dialog,
 * onPrepareDialog refills its views from the store before each showing, and the OK handler saves
 * only values that differ from the snapshots taken then. The limit preference stays disabled until
 * a positive monthly total is stored, and dialogs registered through addDialog are dismissed in
 * onDestroy.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.notification.NetAssistantNotification;
import com.huawei.netassistant.util.MenuUtil;
import com.huawei.netassistant.util.MobileDataApiUtil;
import com.huawei.netassistant.util.NumberUtil;

import java.util.ArrayList;

public class NetAssistantSettingActivity extends PreferenceActivity{

	/**
	 * Its resume, pause and destory calls follow this activity's lifecycle; resume is called only
	 * once its view binding is complete.
	 */
	private NetworkSwitchPreference mNetSwitchPreference;
	
	private CheckBoxPreference mIconShownPreference;
	private CheckBoxPreference mRoamingPreference;
	private Preference mTrafficLimitPreference;
	private Preference mMonthlyTrafficPreference;
	private CheckBoxPreference mAutoDisableDataPreference;
	
	/**
	 * Only its onPause is called here, and that happens from onDestroy.
	 */
	private AdjustTrafficPreference mAdjustTrafficPreference;
	
	private SettingsDao mSettingDb;
	private AlertDialog mMonthlyTrafficDialog;
	private AlertDialog mLimitTrafficDialog;
	/**
	 * These views are inflated once in initResourceRefs and reused by every showing of the two
	 * dialogs, so typed text persists between showings unless onPrepareDialog overwrites it.
	 */
	private View mTrafficTotalView;
	private View mTrafficLimitView;
	private EditText mDailyLimitEdit;
	private EditText mMonLimitEdit;
	private EditText mTrafficTotalEdit;
	private Spinner mDailySpinner;
	private Spinner mMonSpinner;
	/**
	 * Snapshot of the stored monthly total, -1 when none is stored; refreshed in onCreate and
	 * onPrepareDialog and compared in the OK handler to decide whether to save.
	 */
	private int mMonthlyLastTraffic;
	/**
	 * Snapshots of the stored limits and spinner positions taken in onPrepareDialog for id 6; the
	 * OK handler writes a limit only when its value or unit differs from these.
	 */
	private int mDayLimitLastValue;
	private int mMonLimitLastValue;
	private int mDayLastUnit;
	private int mMonLastUnit;
	/**
	 * Bound to the thread that creates the activity, which is used to defer the limit save until
	 * after the click callback returns.
	 */
	private Handler mHandler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        addPreferencesFromResource(R.xml.setting_preferences);
       
        mNetSwitchPreference = (NetworkSwitchPreference) findPreference("network_setting");
        mIconShownPreference = (CheckBoxPreference) findPreference("icon_setting");
        mRoamingPreference = (CheckBoxPreference) findPreference("roaming_reminder_setting");
        mTrafficLimitPreference = findPreference("traffic_limit_setting");
        mMonthlyTrafficPreference = findPreference("monthly_traffic_setting");
        mAdjustTrafficPreference = (AdjustTrafficPreference)findPreference("traffic_adjust_setting");
  
        PreferenceScreen prefSet = getPreferenceScreen();
        mAutoDisableDataPreference = (CheckBoxPreference) findPreference("auto_disable_data_setting");
        // The auto-disable checkbox stays on screen only when this flag is set; the field still
        // holds the removed preference, so updateState can set its checked state either way.
        if (!MobileDataApiUtil.IS_FROYO) {
            prefSet.removePreference(mAutoDisableDataPreference);
        }
        
        
        // Created here, so addDialog works only after onCreate has reached this line.
        mDialogs = new ArrayList<AlertDialog>();
        mSettingDb = new SettingsDao(this);
        mMonthlyLastTraffic = mSettingDb.getInt("monthly_traffic", -1);
        // A stored total of zero or below, including the -1 default when nothing is stored, keeps
        // the limit preference disabled.
        if(mMonthlyLastTraffic <= 0) {
        	mTrafficLimitPreference.setEnabled(false);
        } else {
        	mTrafficLimitPreference.setEnabled(true);
        }
        
        initResourceRefs();
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies stored checkbox states on every resume so the screen matches the store.
        updateState();
       
        if (mNetSwitchPreference.isBindViewComplete()) {
        	mNetSwitchPreference.resume();
        }
    }
 
    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses an open dialog before the activity leaves the foreground and drops the
        // reference.
        if(mMonthlyTrafficDialog != null) {
        	mMonthlyTrafficDialog.dismiss();
        	mMonthlyTrafficDialog = null;
        }
        
        if(mLimitTrafficDialog != null) {
        	mLimitTrafficDialog.dismiss();
        	mLimitTrafficDialog = null;
        }
        
        mNetSwitchPreference.pause();
    }
   
    private void updateState() {
        // Each default is true, so all three options show as on when nothing is stored yet.
        mAutoDisableDataPreference.setChecked(mSettingDb.getBoolean("enable_auto_disable_data", true));
        mIconShownPreference.setChecked(mSettingDb.getBoolean("enable_notifications", true));
        mRoamingPreference.setChecked(mSettingDb.getBoolean("enable_roam_remind", true));
    }
 
 
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Each handled preference returns true to mark the click consumed; any other preference
        // falls through to the superclass.
        if (preference == mMonthlyTrafficPreference){
        	showDialog(5);
        }else if(preference == mAutoDisableDataPreference) {
        	// A CheckBoxPreference toggles itself before the tree click is delivered, so isChecked
        	// already holds the new state to store.
        	mSettingDb.putBoolean("enable_auto_disable_data", mAutoDisableDataPreference.isChecked());
        } else if (preference == mIconShownPreference) {
        	boolean isShowNotification = mIconShownPreference.isChecked();
        	mSettingDb.putBoolean("enable_notifications", isShowNotification);
        	
        	// Turning notifications off cancels the current one at once; turning them on shows
        	// nothing here.
        	if(!isShowNotification) {
        		NetAssistantNotification notification = new NetAssistantNotification(this);
        		notification.cancel();
        	}
        	        
        } else if (preference == mRoamingPreference) {
        	mSettingDb.putBoolean("enable_roam_remind", mRoamingPreference.isChecked());
        }
        else if(preference == mTrafficLimitPreference) {
        	showDialog(6);       
        }
        else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
       
        return true;
    }
 
    private void initResourceRefs(){
    	// Inflated with a null parent and handed to the builders, so the OK handlers read these
    	// same EditText and Spinner instances.
    	mTrafficTotalView = View.inflate(this, R.layout.set_monthly_total_traffic_dialog, null);
    	mTrafficTotalEdit = (EditText)mTrafficTotalView.findViewById(R.id.total_traffic_edit);
    	mTrafficLimitView = View.inflate(this, R.layout.set_traffic_limit_dialog, null);
    	mDailyLimitEdit = (EditText)mTrafficLimitView.findViewById(R.id.daily_limit_edit);
    	mMonLimitEdit = (EditText)mTrafficLimitView.findViewById(R.id.monthly_limit_edit);
    	mDailySpinner = (Spinner)mTrafficLimitView.findViewById(R.id.daily_limit_spinner);
    	mMonSpinner = (Spinner)mTrafficLimitView.findViewById(R.id.monthly_limit_spinner);
    }
    
    private AlertDialog createSetMonthlyTotalTrafficDialog() {
    	final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(true);
        b.setTitle(R.string.monthly_total_traffic_dialog_title);
        b.setView(mTrafficTotalView);
        
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Example: entering 500 against a stored 300 opens the limit dialog, clears both
            	// reminder times, enables the limit preference and saves 500; entering 0 shows a
            	// toast and disables the limit preference instead.
            	int editValue = NumberUtil.stringToInt(mTrafficTotalEdit.getText().toString());
            	if(editValue <= 0) {
            		Toast.makeText(NetAssistantSettingActivity.this, R.string.traffic_noset_dialog_content, Toast.LENGTH_SHORT).show();
            		mTrafficLimitPreference.setEnabled(false);
            	} else if(editValue != mMonthlyLastTraffic) {
            		showDialog(6);
            		// The data-service reminder time is cleared together with it for a new
            		// positive total.
            		mSettingDb.putString("over_limitation_remind_time", "");//reset the monthly over limit reminder
            		mTrafficLimitPreference.setEnabled(true);
            		mSettingDb.putString("data_service_open_remind_time", "");
            	}
            	// Runs after either branch, so a non-positive value that differs from the snapshot
            	// is stored too and keeps the limit preference disabled on the next onCreate.
            	if(editValue != mMonthlyLastTraffic)
            		mSettingDb.putInt("monthly_traffic", editValue);
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);
        return b.create();
    }
    
    private AlertDialog createSetTrafficLimitDialog() {
    	final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(true);
        b.setTitle(R.string.traffic_limit_title);
        b.setView(mTrafficLimitView);
        
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The save is posted rather than run inline, so it executes after this click
            	// callback returns and reads the shared views at that time.
            	mHandler.post(new Runnable(){
            		@Override
            		public void run() {
            			String editValue = mDailyLimitEdit.getText().toString();
            			int curLimitValue = NumberUtil.stringToInt(editValue);
            			int curLimitUnit = mDailySpinner.getSelectedItemPosition();
            			// Value and unit are compared as a pair: moving only the spinner from
            			// position 1 to 0 still rewrites both keys and clears the daily reminder
            			// time.
            			if((curLimitValue != mDayLimitLastValue) || (curLimitUnit != mDayLastUnit)){
            				mSettingDb.putInt("daily_limit", curLimitValue);
                			mSettingDb.putInt("daily_limit_unit", curLimitUnit);
                			mSettingDb.putString("daily_abnormal_remind_time", "");
            			}
            			
            			editValue = mMonLimitEdit.getText().toString();
            			curLimitValue = NumberUtil.stringToInt(editValue);
            			curLimitUnit = mMonSpinner.getSelectedItemPosition();
            			// A monthly change also clears the over-limit and data-service reminder
            			// times, the same keys the total dialog clears.
            			if((curLimitValue != mMonLimitLastValue) || (curLimitUnit != mMonLastUnit)){
            				mSettingDb.putInt("monthly_limit", curLimitValue);
            				mSettingDb.putInt("monthly_limit_unit", curLimitUnit);
            				mSettingDb.putString("monthly_abnormal_remind_time", "");
            				mSettingDb.putString("over_limitation_remind_time", "");
                			mSettingDb.putString("data_service_open_remind_time", "");
            			}
            		}     
            	});
            }
        });
        
        b.setNegativeButton(android.R.string.cancel, null);
        return b.create();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 5:
            {
            	// Re-reads the store on each showing so the field and the snapshot used by the OK
            	// handler match the stored value, not the last typed text.
            	mMonthlyLastTraffic = mSettingDb.getInt("monthly_traffic", -1);
            	mTrafficTotalEdit.setText(NumberUtil.intToString(mMonthlyLastTraffic));
            	// Puts the cursor after the last character so typing appends to the shown value.
            	mTrafficTotalEdit.setSelection(mTrafficTotalEdit.length());
            	break;
            }
            case 6:
            {
            	mDayLimitLastValue = mSettingDb.getInt("daily_limit", -1);
            	mMonLimitLastValue = mSettingDb.getInt("monthly_limit", -1);
            	// Units default to spinner position 1 when unset, while the limit values default
            	// to -1.
            	mDayLastUnit = mSettingDb.getInt("daily_limit_unit", 1);
            	mMonLastUnit = mSettingDb.getInt("monthly_limit_unit", 1);
            	mDailyLimitEdit.setText(NumberUtil.intToString(mDayLimitLastValue));
            	mDailyLimitEdit.setSelection(mDailyLimitEdit.length());
            	mMonLimitEdit.setText(NumberUtil.intToString(mMonLimitLastValue));
            	mMonLimitEdit.setSelection(mMonLimitEdit.length());
            	mDailySpinner.setSelection(mDayLastUnit);
            	mMonSpinner.setSelection(mMonLastUnit);
            	break;
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Keeps a reference to each dialog it builds so onPause and onDestroy can dismiss it; ids
        // other than 5 and 6 get null.
        Dialog dialog;
        switch (id) {
            case 5:
                mMonthlyTrafficDialog = createSetMonthlyTotalTrafficDialog();
                dialog = mMonthlyTrafficDialog;
                break;
            case 6:
            	mLimitTrafficDialog = createSetTrafficLimitDialog();
            	dialog = mLimitTrafficDialog;
            	break;
            default:
                dialog = null;
        }
        return dialog;
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The help and exit items are chosen by OR-ing their two option flags into one mask.
    	MenuUtil.addMenuItem(menu, MenuUtil.OPTION_HELP | MenuUtil.OPTION_EXIT, this);   	
    	 return super.onCreateOptionsMenu(menu);		
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass.
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
    	if(mMonthlyTrafficDialog != null){
    		mMonthlyTrafficDialog.dismiss();
    	}
    	
		if(mLimitTrafficDialog != null) {
			mLimitTrafficDialog.dismiss();
		}
    	
    	// The adjust preference gets its onPause call here at destroy time rather than in this
    	// activity's onPause.
    	mAdjustTrafficPreference.onPause();
    	
    	// Each registered dialog still showing is dismissed; dialogs already closed are skipped.
    	for (AlertDialog dialog : mDialogs) {
    		if (dialog.isShowing()) {
    		         dialog.dismiss();
    		     }
    	}
    	mNetSwitchPreference.destory();
    }
    
    /**
	 * add dialog to dialogs list
	 * @param dialog AlertDialog
	 */
	public void addDialog(AlertDialog dialog) {
		// This class never removes entries, so the list keeps every dialog added over the
		// activity's lifetime.
		mDialogs.add(dialog);
	}
 
    /**
     * Initialized in onCreate, so addDialog must be called after that point.
     */
    ArrayList<AlertDialog> mDialogs;
}
