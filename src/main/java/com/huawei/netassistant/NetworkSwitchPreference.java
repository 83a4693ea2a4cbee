/*
 * Provides a preference row of three image buttons that switch mobile data, data roaming and WIFI.
 * The mobile data button exists only when MobileDataApiUtil.checkFroyoDataApi passes; otherwise
 * its row is hidden and no mobile_data observer is registered. Turning data on first checks the
 * monthly quota, and turning roaming on asks for confirmation. These dialogs go through
 * SettingsDialogFragment when mPreferenceFragment is set and are shown directly otherwise. A
 * settings observer keeps the mobile button in step with outside changes. onCreateView must run
 * before onBindView or resume, since both touch the buttons. The host calls resume, pause and
 * destory to drive the WIFI enabler and remove the observer.
 */
package com.huawei.netassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.huawei.netassistant.bean.TrafficAdjustBean;
import com.huawei.netassistant.dao.DailyTrafficDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.dao.TrafficAdjustDao;
import com.huawei.netassistant.util.MobileDataApiUtil;

public class NetworkSwitchPreference extends Preference {
    
    /**
     * When false, the mobile data row is hidden, no click handler is set on it, and no settings
     * observer is registered or removed.
     */
    private boolean mIsFroyoDataApiExist = false;
    private MobileDataApiUtil mMobileApiUtil;
    private Context mContext;
    private ConnectivityManager mConMgr;
    private WifiButtonEnabler mWifiEnabler;
    private SettingsDao mSettingDb;
    /**
     * Last known mobile data state. The mobile button click picks on or off from it, and the
     * observer compares the system setting against it.
     */
    private boolean mIsGprsOn;
    /**
     * Last shown roaming state. It decides whether a click asks for confirmation or turns roaming
     * off at once.
     */
    private boolean mIsRoaming;
    /**
     * Set during the first onBindView. Until then the observer does not redraw the button.
     */
    private boolean mIsBindViewComplete;
    //preference所在fragment，在平板中，preference是作为fragment中的view而存在的，而不是像手机中这样作为一个setting页面中的元素
    public PreferenceFragment mPreferenceFragment;
    private ImageButton mMobileButton;
    private ImageButton mRoamButton;
    private ImageButton mWifiButton;
    private LinearLayout mMobileLayout;
    /**
     * The row view built once by onCreateView and returned on every later call.
     */
    private View mLayout = null;
    public NetworkSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
        mIsGprsOn = false;
        mIsRoaming = false;
        mIsBindViewComplete = false;
        mConMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mIsFroyoDataApiExist = MobileDataApiUtil.checkFroyoDataApi();
        mMobileApiUtil = new MobileDataApiUtil(context);
        mSettingDb = new SettingsDao(mContext);
        
        if (mIsFroyoDataApiExist) {
            // Registered here and removed only in destory, under the same condition.
            // notifyForDescendants is true.
            mContext.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("mobile_data"), true,
                    mMobileDataObserver);
        }
    }
    
    public boolean isBindViewComplete() {
        return mIsBindViewComplete;
    }
    /**
     * Needs the views from onCreateView, since it writes mMobileLayout and the button backgrounds.
     */
    private void updateAllButtonState(){
        if (mIsFroyoDataApiExist) {
            // Reads the live state from ConnectivityManager rather than mIsGprsOn, so each resume
            // or bind matches the system.
            updateGprsButton(mConMgr.getMobileDataEnabled());
        } else {
            mMobileLayout.setVisibility(View.GONE);
        }
        
        // Roaming is refreshed whether or not the data API exists.
        updateRoamButton(mMobileApiUtil.getDataRoamingEnabled());
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        if(mLayout == null){
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //布局只创建一次，之后复用
            mLayout = layoutInflater.inflate(R.layout.preference_image_button, parent, false);
            mMobileButton = (ImageButton) mLayout.findViewById(R.id.mobile_button);
            mRoamButton = (ImageButton) mLayout.findViewById(R.id.roam_button);
            mWifiButton = (ImageButton) mLayout.findViewById(R.id.wifi_button);
            mMobileLayout = (LinearLayout) mLayout.findViewById(R.id.btn_3g);
            // The WIFI button is handed to WifiButtonEnabler once, so pause and resume act on the
            // same view for as long as the layout is cached.
            mWifiEnabler = new WifiButtonEnabler(mContext, mWifiButton);
        }
        return mLayout;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);        
        mWifiEnabler.resume();
        updateAllButtonState();
        
        // Set before the listeners are attached. From here on the observer may redraw the mobile
        // button.
        mIsBindViewComplete = true;
        if (mIsFroyoDataApiExist) {
            // Listeners are set again on each bind, and each new one replaces the previous one on
            // the same button.
            mMobileButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If data is off, turning it on goes through the quota check in turnOnGprs. If
                    // data is on, it is turned off with no prompt.
                    if (!mIsGprsOn) {
                        turnOnGprs();
                    } else {
                        setMobielDataService(false);
                    }
                }

            });
        }

        mRoamButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("NetworkSwitchPreference", "data roaming state click befor: " + mIsRoaming);
                
                // Turning roaming on needs confirmation, but turning it off does not. In a
                // PreferenceFragment (tablets) the dialog goes through SettingsDialogFragment
                // type 4; on the phone's settings activity it is shown directly.
                if (!mIsRoaming) {
                //SUPPRESS CHECKSTYLE 换行
                    if (mPreferenceFragment != null) {
                        // Type 4 makes SettingsDialogFragment call createTurnOnDataRoamDialog on
                        // the target fragment's mNetSwitchPreference.
                        SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance(mPreferenceFragment, 
                                4);
                        dialogFragment.show(mPreferenceFragment.getFragmentManager(), "SettingsDialogFragment");
                    } else {
                        createTurnOnDataRoamDialog().show();
                    }
                    
                } else {
                    // The button and mIsRoaming flip before the broadcast is sent. Nothing here
                    // waits for the roaming change to take effect.
                    updateRoamButton(false);
                    Intent intent = new Intent("huawei.intent.action.SET_DATA_ROAMING");
                    intent.putExtra("enable_data_roaming", false);
                    mContext.sendBroadcast(intent);
                } 
            }
        
        });
    }
    
    /**
     * Refreshes both data buttons from the system state and resumes the WIFI enabler. Because it
     * uses the buttons, onCreateView must have run first.
     */
    public void resume() {
        updateAllButtonState();
        if (mWifiEnabler != null) {
            mWifiEnabler.resume();
        }
    }
    
    public void pause() {
        if (mWifiEnabler != null) {
            mWifiEnabler.pause();
        }
    }
    
    /**
     * Removes the observer added in the constructor, under the same data API condition.
     */
    public void destory() {
        if (mIsFroyoDataApiExist) {
            mContext.getContentResolver().unregisterContentObserver(mMobileDataObserver);
        }
    }
    
    private void turnOnGprs() {
        long usedTraffic = new DailyTrafficDao(mContext).getTotalOfCurMonth(0);
        TrafficAdjustDao adjustDb = new TrafficAdjustDao(mContext);
        TrafficAdjustBean adjustBean = adjustDb.getTrafficAdjust();
        long adjustBalanceTraffic = adjustBean.getAdjustBalance();
        // The long literal makes the product long, so a setting of 500 gives 524,288,000 bytes.
        long monthTraffic = mSettingDb.getInt("monthly_traffic", 0) * 1048576L;
        // No quota set: a toast is shown and data is turned on anyway.
        if (monthTraffic <= 0){
            Toast.makeText(mContext, R.string.traffic_noset_dialog_content, Toast.LENGTH_SHORT).show();
            setMobielDataService(true);
        } else{
            // Once used traffic plus the adjust balance reaches the quota, enabling data needs
            // confirmation (type 5 in the tablet's fragment).
            if(monthTraffic <= usedTraffic + adjustBalanceTraffic){
            //SUPPRESS CHECKSTYLE 换行
                if (mPreferenceFragment != null) {
                    // Type 5 makes SettingsDialogFragment call createTurnOnDataDisconnectDialog on
                    // the target's preference.
                    SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance(mPreferenceFragment, 
                            5);
                    dialogFragment.show(mPreferenceFragment.getFragmentManager(), "SettingsDialogFragment");
                } else {
                    createTurnOnDataDisconnectDialog().show();
                }
            }else{
                // Below the quota, data turns on directly. For example, a quota of 524,288,000
                // with 500,000,000 used and a 20,000,000 balance sums to 520,000,000, which is
                // below it. A 30,000,000 balance would sum to 530,000,000 and ask first.
                setMobielDataService(true);
            }
        }
    }
    private void updateGprsButton(boolean gprsState) {
        // Keeps mIsGprsOn equal to the drawn state, which the click handler and the observer rely
        // on.
        mIsGprsOn = gprsState;
        if(gprsState){
            mMobileButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gprs_button_on));
        }else{
            mMobileButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gprs_button_off));
        }
    }
    
    private void updateRoamButton(boolean roamState) {
        mIsRoaming = roamState;
        if (roamState) {
            mRoamButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.roam_button_on));
        } else {
            mRoamButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.roam_button_off));
        }
    }

    
    /**
     * Public so SettingsDialogFragment can build it for type 4. Yes draws roaming on and
     * broadcasts SET_DATA_ROAMING with enable_data_roaming true. No, or cancelling, just closes
     * the dialog.
     */
    public AlertDialog createTurnOnDataRoamDialog (){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(R.string.roaming_warning);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //更改数据漫游状态
                updateRoamButton(true);
                Intent intent = new Intent("huawei.intent.action.SET_DATA_ROAMING");
                intent.putExtra("enable_data_roaming", true);
                mContext.sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        return builder.create();
    }
    
    /**
     * Built when used traffic has reached the quota. Only Yes turns data on.
     */
    public AlertDialog createTurnOnDataDisconnectDialog (){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);
        builder.setTitle(R.string.data_disconnect_title);
        builder.setMessage(R.string.traffic_exceed_dialog_message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setMobielDataService(true);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        
        return builder.create();
    }
    
    private void setMobielDataService(boolean enable) {
        // 设置数据使用功能为开，否则关闭
        try {
            // The button and mIsGprsOn change only when this call returns normally. Any exception
            // is logged and leaves both as they were.
            MobileDataApiUtil.setMobileDataEnabled(mContext, enable);
            updateGprsButton(enable);
        } catch (Exception e) {
            Log.e("NetworkSwitchPreference", "Set mobile data service failed!");
        }
    }
    
    /**
     * new Handler() binds to the looper of the thread that constructs this preference, so onChange
     * runs on that thread.
     */
    private ContentObserver mMobileDataObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // An absent mobile_data setting counts as enabled, because the default is 1.
            boolean isEnabled = Settings.Secure.getInt(mContext.getContentResolver(),
                    "mobile_data", 1) == 1;
            
            // Only a mismatch redraws the button. Changes made through setMobielDataService have
            // already updated mIsGprsOn. Before the view is bound there is no button yet, and
            // onBindView draws the current state.
            if(mIsBindViewComplete && mIsGprsOn != isEnabled) {
                Log.i("NetworkSwitchPreference", "The mobile data button is not update, update now!");
                updateGprsButton(isEnabled);
            }
        }

    };
}
