/*
 * Collects the user's monthly traffic allowance as the first step of a setup wizard. It prefills
 * the field from the current carrier's configuration and shows a disclaimer dialog on entry. A
 * text watcher enables the Next button only while the field holds a non-zero value. Next saves the
 * value and opens the second step for a result; a RESULT_OK reply opens the main screen and closes
 * this one. Skip either saves the value and goes straight to the main screen, or, when the field
 * is blank, first asks for confirmation through a second dialog.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.huawei.netassistant.bean.CarriersConfigBean;
import com.huawei.netassistant.dao.CarriersConfigDao;
import com.huawei.netassistant.dao.SettingsDao;
import com.huawei.netassistant.util.CarrierUtil;
import com.huawei.netassistant.util.DisplayUtil;
import com.huawei.netassistant.util.MobileDataApiUtil;
import com.huawei.netassistant.util.NumberUtil;

public class SetupFirstActivity extends Activity
{
    /**
     * Application context, assigned after the views are wired; the click listeners use it to build
     * intents to the main class.
     */
    private Context mContext;

    private EditText mSelectEditText = null;

    private Button mSkipButton;

    private Button mNextButton;
    
    /**
     * Settings store written by the click listeners and dialog 11. It is created in onCreate,
     * before any user click can reach those listeners.
     */
    private SettingsDao mSettingDb;
    
    private Toast mToast;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DisplayUtil.setScreenDisplayStyle(this);

        setContentView(R.layout.setup_first_activity);

        // Must run before the prefill below, because setText and isEditTextBlank both use the edit
        // text and the watcher reads mNextButton, which are all looked up here.
        initResourceRefs();
        mContext = getApplicationContext();
        
        mSettingDb = new SettingsDao(SetupFirstActivity.this);
        
        // Shows the managed disclaimer dialog that onCreateDialog builds for id 10.
        showDialog(10);
        
        // With no carrier the field stays empty, so the user must type a value before Next is
        // enabled.
        String carrier = CarrierUtil.getCurrentCarrier(mContext);
        String carrierTraffic = "";
        
        if (carrier != null)
        {
            CarriersConfigDao carrierDB = new CarriersConfigDao(mContext);
            CarriersConfigBean carrierBean = carrierDB.getCarriersConfig(carrier);
            
            // An id of 0 is treated as "no configuration for this carrier" and leaves the prefill
            // empty. A bean with a non-zero id supplies its traffic value converted to text.
            if (carrierBean.getId() != 0)
            {
                carrierTraffic = NumberUtil.intToString(carrierBean.getTraffic());
            }
        }
        
        Log.i("SetupFirstActivity", "carrierName=" + carrierTraffic);
        
        // Goes through the watcher attached in initResourceRefs; the explicit check below makes
        // sure Next also starts disabled when the prefill is empty or zero.
        mSelectEditText.setText(carrierTraffic);
        
        if (isEditTextBlank())
        {
            mNextButton.setEnabled(false);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 matches the startActivityForResult call in the Next listener, and
        // RESULT_OK comes only from SetupSecondActivity's Finish button. Previous finishes that
        // step without setting a result, so the user lands back here.
        if (1 == requestCode && resultCode == RESULT_OK)
        {
            Intent intent = new Intent(getApplicationContext(), MobileDataApiUtil.getMainClass());
            startActivity(intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog dialog = null;
        // Only ids 10 and 11 produce a dialog; any other id returns null.
        switch (id)
        {
            case 10:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SetupFirstActivity.this);
                builder.setTitle(R.string.impunity_dialog_title);
                builder.setMessage(R.string.impunity_dialog_content);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(true);
                // A null listener only dismisses the disclaimer and leaves the user on this
                // screen.
                builder.setPositiveButton(R.string.impunity_dialog_continue,
                        null);
                
                // Exit closes the wizard without saving anything.
                builder.setNegativeButton(R.string.impunity_dialog_exit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        });
                // The back key closes the activity, the search key is swallowed
                builder.setOnKeyListener(new Dialog.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event)
                    {
                        boolean handled = false;

                        switch (keyCode)
                        {
                            // when press the back key
                            case KeyEvent.KEYCODE_BACK:
                                finish();
                                handled = true;
                                break;
                            // when press the search key
                            case KeyEvent.KEYCODE_SEARCH:
                                handled = true;
                                break;
                            // Returning false lets the dialog apply its normal handling to every
                            // other key.
                            default:
                                handled = false;
                                break;
                        }
                        return handled;
                    }
                });
                dialog = builder.create();
                break;
            // Confirmation shown by Skip when the field is blank. OK turns the wizard off without
            // storing any monthly traffic and opens the main screen; Cancel only closes the
            // dialog.
            case 11:
                builder = new AlertDialog.Builder(SetupFirstActivity.this);
                builder.setTitle(R.string.welcome_title);
                builder.setMessage(R.string.traffic_noset_dialog_content);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                mSettingDb.putBoolean("enable_setupwizard", false);
                                Intent intent = new Intent(mContext, MobileDataApiUtil.getMainClass());
                                startActivity(intent);
                                finish();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * The listener and watcher fields are instance initializers, so they already exist when
     * onCreate reaches this method and are never attached as null.
     */
    private void initResourceRefs()
    {
        mSelectEditText = (EditText) findViewById(R.id.traffic_edittext);
        mSelectEditText.addTextChangedListener(mSelectEditTextWatcher);
        
        mSkipButton = (Button) findViewById(R.id.skip_button);
        mSkipButton.setOnClickListener(mSkipListener);

        mNextButton = (Button) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(mNextListener);
    }
    
    private View.OnClickListener mSkipListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
            // Read before the blank check, so the non-blank branch stores exactly the text that
            // passed that check.
            String trafficText = mSelectEditText.getText().toString();
            if (isEditTextBlank())
            {
                showDialog(11);
            }  
            else
            {
                //Set the monthly traffic
                mSettingDb.putInt("monthly_traffic",
                        NumberUtil.stringToInt(trafficText));
                // Skip ends the wizard here, so the daily and monthly limits from the second step
                // are never asked for on this path.
                mSettingDb.putBoolean("enable_setupwizard", false);
                mToast = Toast.makeText(SetupFirstActivity.this, R.string.traffic_alert_toast, Toast.LENGTH_LONG);
                mToast.show();

                Intent intent = new Intent(mContext, MobileDataApiUtil.getMainClass());
                startActivity(intent);
                finish();
            }
            

        }
    };

    private View.OnClickListener mNextListener = new View.OnClickListener()
    {
        public void onClick(View view) 
        {
            // Next is enabled only for non-blank text, so the stored value is non-zero. The wizard
            // flag stays set until the second step's Finish clears it.
            mSettingDb.putInt("monthly_traffic",
                    NumberUtil.stringToInt(mSelectEditText.getText()
                    .toString()));
            Intent intent = new Intent(mContext, SetupSecondActivity.class);
            startActivityForResult(intent, 1);
        }
    };
    
    private final TextWatcher mSelectEditTextWatcher = new TextWatcher() 
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
            // Runs on every edit and keeps Next disabled whenever the field is empty or converts
            // to 0.
            if (isEditTextBlank())
            {
                mNextButton.setEnabled(false);
            }
            else
            {
                mNextButton.setEnabled(true);
            }
        }

        public void afterTextChanged(Editable s) 
        {
        }
    };
    
    /**
     * Blank means an empty field or any text that NumberUtil.stringToInt turns into 0, so a typed
     * zero counts the same as no input.
     */
    private boolean isEditTextBlank()
    {
        String text = mSelectEditText.getText().toString();
        return text.equals("")
                || NumberUtil.stringToInt(text) == 0;
    }

}
