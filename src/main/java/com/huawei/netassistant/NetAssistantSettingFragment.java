/*
 * A tablet settings screen for a traffic assistant that keeps its preference widgets in step with
 * values in SettingsDao and opens SettingsDialogFragment instances (ids 1, 2 and 3) for the quota,
 * limit and calibration choices. The three create*Dialog methods build the matching AlertDialogs.
 * Each first loads the stored values through prepareDialogData into the mXxxLast fields. Its OK
 * handler then compares the user's input with those cached values and writes only what changed,
 * blanking reminder-time strings when a quota or limit moves. Lifecycle callbacks forward resume,
 * pause and destroy to the network switch preference.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.notification.NetAssistantNotification;
import com.huawei.netassistant.util.MobileDataApiUtil;
import com.huawei.netassistant.util.NumberUtil;

public class NetAssistantSettingFragment extends PreferenceFragment{
	
	/**
	 * Looked up in onCreate and given a back-reference to this fragment; onResume, onPause and
	 * onDestroy all dereference it, so the "network_setting" key must exist in the preference XML.
	 */
	public NetworkSwitchPreference mNetSwitchPreference;
	private Preference mMonthlyTrafficPreference;
	private Preference mTrafficLimitPreference;	
	private Preference mAdjustTrafficPreference;
	private CheckBoxPreference mIconShownPreference;
	private CheckBoxPreference mRoamingPreference;
	private CheckBoxPreference mAutoDisableDataPreference;
	private SettingsDao mSettingDb;
	/**
	 * Snapshot of the stored values taken by prepareDialogData; the OK handlers compare input
	 * against these to decide whether anything must be written.
	 */
	private int mMonthlyLastTraffic;
	private int mDayLimitLastValue;
	private int mMonLimitLastValue;
	private int mDayLastUnit;
	private int mMonLastUnit;
	private EditText mTrafficTotalEdit;
	private EditText mMonLimitEdit;
	private EditText mDailyLimitEdit;
	private Spinner mMonSpinner;
	private Spinner mDailySpinner;
    private EditText mInputEdit;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the fragment; the limit dialog posts its save work here.
     */
    private Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.setting_preferences_for_tablet);
    	
    	mNetSwitchPreference = (NetworkSwitchPreference) findPreference("network_setting");
    	mNetSwitchPreference.mPreferenceFragment = this;
    	mIconShownPreference = (CheckBoxPreference) findPreference("icon_setting");
    	mRoamingPreference = (CheckBoxPreference) findPreference("roaming_reminder_setting");
    	mTrafficLimitPreference = findPreference("traffic_limit_setting");
    	mMonthlyTrafficPreference = findPreference("monthly_traffic_setting");
    	mAdjustTrafficPreference = findPreference("traffic_adjust_setting");
    	PreferenceScreen prefSet = getPreferenceScreen();
    	mAutoDisableDataPreference =(CheckBoxPreference) findPreference("auto_disable_data_setting");
        // The preference is only detached from the screen, so the field stays non-null and
        // updateState can still set its checked state.
        if(!MobileDataApiUtil.IS_FROYO){
        	prefSet.removePreference(mAutoDisableDataPreference);            	
        }
    	mSettingDb = new SettingsDao(getActivity());
    	// A missing key yields -1; any value of zero or below counts as "no monthly quota", and
    	// limits cannot be edited without one.
    	mMonthlyLastTraffic = mSettingDb.getInt("monthly_traffic", -1);
    	if(mMonthlyLastTraffic <=0)
    		mTrafficLimitPreference.setEnabled(false);
    	else
    		mTrafficLimitPreference.setEnabled(true);
    }
    
    @Override
    public void onResume(){
        super.onResume();
		updateState();
		// resume() is called only once the preference has bound its view; before that it has
		// nothing to resume.
		if(mNetSwitchPreference.isBindViewComplete())
			mNetSwitchPreference.resume();
    }

    @Override
    public void onPause(){
    	super.onPause();
    	mNetSwitchPreference.pause();
    }
    
    private void updateState() {   
    	// Each flag defaults to true when the key was never written.
    	mAutoDisableDataPreference.setChecked(mSettingDb.getBoolean("enable_auto_disable_data", true));
    	mIconShownPreference.setChecked(mSettingDb.getBoolean("enable_notifications", true));
    	mRoamingPreference.setChecked(mSettingDb.getBoolean("enable_roam_remind", true));
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Dialog-opening and checkbox branches report the click as handled by returning true; any
        // other preference falls through to the superclass.
        if (preference == mMonthlyTrafficPreference) {
        	SettingsDialogFragment settingsDialog= SettingsDialogFragment.newInstance(this, 1);
	    	FragmentManager fm = getFragmentManager();
	    	fm.beginTransaction().add(settingsDialog, "SettingsDialogFragment").commit();
        } else if (preference == mAdjustTrafficPreference){
    		    SettingsDialogFragment settingsDialog= SettingsDialogFragment.newInstance(this, 3);
    		    FragmentManager fm = getFragmentManager();
    	    	fm.beginTransaction().add(settingsDialog, "SettingsDialogFragment").commit();
            } else if (preference == mAutoDisableDataPreference) {            	
       	    				// A CheckBoxPreference toggles itself before this callback runs, so
       	    				// isChecked() already holds the new state that is persisted.
       	    				mSettingDb.putBoolean("enable_auto_disable_data", mAutoDisableDataPreference.isChecked());
          } else if (preference == mIconShownPreference) {
       	    	boolean isShowNotification = mIconShownPreference.isChecked();
       				mSettingDb.putBoolean("enable_notifications", isShowNotification);
       				// Turning the icon off also removes the notification that may already be
       				// showing.
       				if(!isShowNotification){
       					NetAssistantNotification notification=new NetAssistantNotification(getActivity());
       					notification.cancel();
       				}
       		} else if (preference == mRoamingPreference) {
       				mSettingDb.putBoolean("enable_roam_remind", mRoamingPreference.isChecked());
       		} else if(preference == mTrafficLimitPreference) {
       			SettingsDialogFragment settingsDialog= SettingsDialogFragment.newInstance(this, 2);
		    	FragmentManager fm = getFragmentManager();
		    	fm.beginTransaction().add(settingsDialog, "SettingsDialogFragment").commit();
       	} else return super.onPreferenceTreeClick(preferenceScreen, preference);
       	
    	return true;
    }
    
    
    
    /**
     * prepareDialogData(5) must run after mTrafficTotalEdit is found, because it writes the stored
     * quota into that field.
     */
    public AlertDialog createSetMonthlyTotalTrafficDialog() {
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(true);
        b.setTitle(R.string.monthly_total_traffic_dialog_title);
    	View trafficTotalView = View.inflate(getActivity(), R.layout.set_monthly_total_traffic_dialog, null);
		mTrafficTotalEdit = (EditText) trafficTotalView.findViewById(R.id.total_traffic_edit);
		prepareDialogData(5);
        b.setView(trafficTotalView);
    	b.setPositiveButton(android.R.string.ok,
 			   new DialogInterface.OnClickListener() {
 			        public void onClick(DialogInterface dialog, int which) {
 			        	int editValue = NumberUtil.stringToInt(mTrafficTotalEdit.getText().toString());
 			        	// Zero, negative or unparsable-to-positive input disables the limit
 			        	// preference; the value is still saved below if it differs, e.g. last 500,
 			        	// entered 0 gives a toast and stores 0.
 			        	if (editValue <= 0){
			        		Toast.makeText(getActivity(), R.string.traffic_noset_dialog_content, Toast.LENGTH_SHORT).show();
			        		mTrafficLimitPreference.setEnabled(false);
			        	} else if(editValue != mMonthlyLastTraffic){
			        		SettingsDialogFragment settingsDialog= SettingsDialogFragment.newInstance(NetAssistantSettingFragment.this, 2);
		    			    FragmentManager fm = getFragmentManager();
		    			    fm.beginTransaction().add(settingsDialog, "SettingsDialogFragment").commit();		
		    			    mSettingDb.putString("over_limitation_remind_time", "");
		    			    mTrafficLimitPreference.setEnabled(true);
		    			    mSettingDb.putString("data_service_open_remind_time", "");
			        	}
			        	
			        	// Runs after either branch; re-entering the same number writes nothing.
			        	if(editValue != mMonthlyLastTraffic)
							mSettingDb.putInt("monthly_traffic", editValue);
			        	}
 			       });
        	
    		b.setNegativeButton(android.R.string.cancel,
    			   null);
    		return b.create();
    }
    
    
    /**
     * Finds the two edit fields and two unit spinners before prepareDialogData(6) fills them from
     * storage.
     */
    public AlertDialog createSetTrafficLimitDialog() {    	
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(true);
        b.setTitle(R.string.traffic_limit_title);
    	View trafficLimitView = View.inflate(getActivity(), R.layout.set_traffic_limit_dialog, null);
		mDailyLimitEdit = (EditText) trafficLimitView.findViewById(R.id.daily_limit_edit);
		mMonLimitEdit = (EditText) trafficLimitView.findViewById(R.id.monthly_limit_edit);		
		mDailySpinner = (Spinner) trafficLimitView.findViewById(R.id.daily_limit_spinner);
		mMonSpinner = (Spinner) trafficLimitView.findViewById(R.id.monthly_limit_spinner);		
		prepareDialogData(6);
        b.setView(trafficLimitView);
    	b.setPositiveButton(android.R.string.ok,
 			   new DialogInterface.OnClickListener() {
 			        public void onClick(DialogInterface dialog, int which) {
			        	// Save the new limits asynchronously through the handler.
 			        	mHandler.post(new Runnable(){
 			        		// Runs after the click has returned and reads the edit fields and
 			        		// spinners then, comparing against the values cached when the dialog
 			        		// was built.
 			        		public void run() {
 			        			int curLimitValue;
 			        			int curLimitUnit;			        	
 			        			String editValue = mDailyLimitEdit.getText().toString();
 			        			curLimitValue = NumberUtil.stringToInt(editValue);
 			        			curLimitUnit = mDailySpinner.getSelectedItemPosition();
 			        			// A change in either value or unit rewrites both, e.g. last 50
 			        			// with unit 1 and now 50 with unit 0 still saves; the daily
 			        			// abnormal reminder time is blanked so it can fire again.
 			        			if(curLimitValue != mDayLimitLastValue || curLimitUnit != mDayLastUnit){						
 			        				mSettingDb.putInt("daily_limit", curLimitValue);
 			        				mSettingDb.putInt("daily_limit_unit", curLimitUnit);
 			        				mSettingDb.putString("daily_abnormal_remind_time", "");
 			        			}
			        			
 			        			curLimitValue = NumberUtil.stringToInt(mMonLimitEdit.getText().toString());
 			        			curLimitUnit = mMonSpinner.getSelectedItemPosition();
 			        			// A monthly change also blanks the over-limit and data-service
 			        			// reminder times, the same two the quota dialog clears.
 			        			if(curLimitValue != mMonLimitLastValue || curLimitUnit != mMonLastUnit){						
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
    		b.setNegativeButton(android.R.string.cancel,
    			   null);
    		return b.create();
    }
    
    /**
     * Id 5 serves the total-traffic dialog and id 6 the limit dialog; the views each case touches
     * must already be assigned, and any other id does nothing.
     */
    protected void prepareDialogData(int id) {
    	switch(id) {
    	case 5:
    		{
    			mMonthlyLastTraffic = mSettingDb.getInt("monthly_traffic", -1);
    			mTrafficTotalEdit.setText(NumberUtil.intToString(mMonthlyLastTraffic));
    			// Puts the cursor after the loaded text so typing appends.
    			mTrafficTotalEdit.setSelection(mTrafficTotalEdit.length());
    		}
    		break;
    		
    	    case 6:
    		{	
    			mDayLimitLastValue = mSettingDb.getInt("daily_limit", -1);
    			mMonLimitLastValue = mSettingDb.getInt("monthly_limit", -1);
    			// Units default to spinner position 1 while the values default to -1.
    			mDayLastUnit = mSettingDb.getInt("daily_limit_unit", 1);
    			mMonLastUnit = mSettingDb.getInt("monthly_limit_unit", 1);

    			mDailyLimitEdit.setText(NumberUtil.intToString(mDayLimitLastValue));
    			mDailyLimitEdit.setSelection(mDailyLimitEdit.length());
    			mMonLimitEdit.setText(NumberUtil.intToString(mMonLimitLastValue));
    			mMonLimitEdit.setSelection(mMonLimitEdit.length());

    			// The stored unit is used directly as the spinner position, the same index the OK
    			// handler saves.
    			mDailySpinner.setSelection(mDayLastUnit);
    			mMonSpinner.setSelection(mMonLastUnit);
    		}
    		break;
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();   
        // Releases whatever the switch preference holds; it is the last use of it.
        mNetSwitchPreference.destory();
    }
    
	
	/**
	 * Reuses the calibration layout but hides its two query buttons, leaving only manual entry.
	 */
	public AlertDialog createSetAdjustTrafficDialog() {
		View v = View.inflate(getActivity(), R.layout.adjust_traffic_dialog, null);
		mInputEdit = (EditText) v.findViewById(R.id.traffic_adjust_edit);
		v.findViewById(R.id.query_message_button).setVisibility(View.GONE);
		v.findViewById(R.id.query_phone_button).setVisibility(View.GONE);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(true);
        b.setTitle(R.string.adjust_traffic_dialog_title);      
    	b.setView(v);	
    	// Both DAOs are created once per dialog and captured by the OK handler.
    	final TrafficAdjustDao adjustDB = new TrafficAdjustDao(this.getActivity());
    	final DailyTrafficDao dailyTrafficDao = new DailyTrafficDao(this.getActivity());
    	b.setPositiveButton(android.R.string.ok,
 			   new DialogInterface.OnClickListener() {
 			        public void onClick(DialogInterface dialog, int which) {
 			        	String inputValue = mInputEdit.getText().toString();
	        			// A lone dot cannot be parsed by Float.valueOf, so it is treated as zero.
	        			if(".".equals(inputValue))
	        				inputValue = "0";
	        			try {
        			 		 // Input is in megabytes and becomes bytes, e.g. 1.5 gives 1572864.
        			 		 // The balance is that figure minus this month's recorded type-0
        			 		 // usage. For example, 100 MB entered with 60 MB recorded stores a 40
        			 		 // MB balance, which NetCounterActivity adds back so the shown month
        			 		 // use equals the entry.
        			 		 long adjustTotal = (long)(Float.valueOf(inputValue)*1024*1024);
        			 		 long monthUsedTotal = dailyTrafficDao.getTotalOfCurMonth(0);
        			 		 long adjustBalance = adjustTotal - monthUsedTotal;
        			 		 adjustDB.insertOrUpdateTotal(inputValue, adjustBalance);           			
              		   } catch (Exception e) {
              			   Log.e("NetAssistantSetting", "Exception " + e.toString());
              		}
 			        }
 			       });
    		b.setNegativeButton(android.R.string.cancel,
    			   null);
    		return b.create();
    }  
}
