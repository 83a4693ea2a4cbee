/*
 * Second wizard step: collects a daily and a monthly limit, each with a unit chosen from a
 * spinner. Finish stores all four values, turns the setup wizard off, shows a toast and returns
 * RESULT_OK. SetupFirstActivity reacts to that result by opening the main screen. Previous just
 * finishes without a result, so the first step stays open.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.util.DisplayUtil;
import com.huawei.netassistant.util.NumberUtil;

public class SetupSecondActivity extends Activity
{
    private EditText mDayEditText = null;

    private EditText mMonthEditText = null;

    private Spinner daySpinner = null;

    private Spinner monthSpinner = null;

    private Button mPreviousButton;

    private Button mFinishButton;

    private Toast mToast;
    
    private SettingsDao mSettingDb;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DisplayUtil.setScreenDisplayStyle(this);
        setContentView(R.layout.setup_second_activity);

        initResourceRefs();
        
        // Created after the views are wired; only the Finish listener uses it, and that listener
        // can only fire after onCreate returns.
        mSettingDb = new SettingsDao(SetupSecondActivity.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    private void initResourceRefs()
    {
        mDayEditText = (EditText) findViewById(R.id.traffic_day_edittext);

        mMonthEditText = (EditText) findViewById(R.id.traffic_month_edittext);

        daySpinner = (Spinner) findViewById(R.id.day_limit_spinner);

        monthSpinner = (Spinner) findViewById(R.id.month_limit_spinner);

        // Both unit spinners start at position 1, so a user who never touches them stores unit 1
        // for both limits.
        daySpinner.setSelection(1);

        monthSpinner.setSelection(1);

        mPreviousButton = (Button) findViewById(R.id.previous_button);
        mPreviousButton.setOnClickListener(mPreviousListener);

        mFinishButton = (Button) findViewById(R.id.finish_button);
        mFinishButton.setOnClickListener(mFinishListener);
    }
    
    private View.OnClickListener mPreviousListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            //Return SetupFirstActivity
            finish();
        }
    };

    private View.OnClickListener mFinishListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            // Each limit goes through NumberUtil.stringToInt, the same conversion the first step
            // uses for the monthly traffic.
            String temp = mDayEditText.getText().toString();
            mSettingDb.putInt("daily_limit", NumberUtil.stringToInt(temp));
            
            temp = mMonthEditText.getText().toString();
            mSettingDb.putInt("monthly_limit", NumberUtil.stringToInt(temp));
            
            // The raw spinner position is stored, so the meaning of each unit value depends on the
            // order of the spinner's entries.
            mSettingDb.putInt("daily_limit_unit", daySpinner.getSelectedItemPosition());
            mSettingDb.putInt("monthly_limit_unit", monthSpinner.getSelectedItemPosition());

            // On the Next path this is where the wizard is marked done; the Skip path clears the
            // same flag in the first step.
            mSettingDb.putBoolean("enable_setupwizard", false);
            mToast = Toast.makeText(SetupSecondActivity.this, R.string.traffic_alert_toast, Toast.LENGTH_LONG);
            mToast.show();
            
            // Consumed by SetupFirstActivity.onActivityResult under request code 1, which opens
            // the main screen and closes the first step.
            setResult(RESULT_OK);
            finish();
        }
    };
}
