/*
 * Shows one of three prompt dialogs, chosen by the "prompttype" extra: none gives the start
 * prompt, "disableddata" offers to cut mobile data, and "dataconnected" offers to start watching
 * traffic. Any other value finishes at once. Each dialog's dismissal finishes the activity, so the
 * activity lasts only as long as its dialog. Declining the start prompt launches a new instance
 * with "disableddata", which leads into the disconnect prompt. Both the disconnect and ignore
 * choices set the watch flag and stop NetAssistantService.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.huawei.netassistant.service.NetAssistantService;
import com.huawei.netassistant.util.MobileDataApiUtil;

public class WarmTipsActivity extends Activity  implements DialogInterface.OnDismissListener
{
    /**
     * Both checks run once per instance when it is constructed. They decide whether the disconnect
     * button appears and which path disableDataService takes.
     */
    private final boolean mIsFroyoDataApiExist = MobileDataApiUtil.checkFroyoDataApi();

    private final boolean mIsHWDataApiExist = MobileDataApiUtil.checkEclairDataApi();

    private ConnectivityManager mConMgr;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before any content is added; the activity never sets a layout and only shows
        // dialogs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mConMgr = (ConnectivityManager)getApplicationContext().
                            getSystemService(CONNECTIVITY_SERVICE);

        String promptType = getIntent().getStringExtra("prompttype");
        
        // TextUtils.isEmpty treats both a missing extra and an empty string as "no type", which
        // leads to the start prompt.
        if (TextUtils.isEmpty(promptType))
        {
            showStartDialog();
        }
        else
        {
            if (promptType.equals("disableddata"))
            {
                showDisableDialog();
            }
            else if (promptType.equals("dataconnected"))
            {
                showDataConnectedDialog();
            }
            else
            {
                finish();
            }
        }
    }
    
    private void showDataConnectedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                WarmTipsActivity.this);
        builder.setMessage(R.string.start_watch_message);
        builder.setTitle(R.string.warm_tips_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.start_dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startSetupActivity();
                    }

                });

        // No has no listener; the dialog dismisses, and onDismiss then finishes the activity.
        builder.setNegativeButton(R.string.start_dialog_no, null);
        // show() returns the created dialog. Attaching the dismiss listener to it means every way
        // of closing the dialog, button or back key, finishes this activity.
        builder.show().setOnDismissListener(WarmTipsActivity.this);
    }

    private void showStartDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                WarmTipsActivity.this);
        builder.setMessage(R.string.start_dialog_content);
        builder.setTitle(R.string.warm_tips_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.start_dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startSetupActivity();
                    }

                });

        // Opens a fresh instance with "disableddata" instead of showing the second dialog here,
        // because this instance finishes as soon as this dialog is dismissed.
        builder.setNegativeButton(R.string.start_dialog_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Intent intent = new Intent(
                                WarmTipsActivity.this,
                                WarmTipsActivity.class);
                        intent.putExtra("prompttype", "disableddata");
                        startActivity(intent);
                    }
                });
        builder.show().setOnDismissListener(WarmTipsActivity.this);
    } 

    /**
     * This activity is not finished here; the dismissal after the button click finishes it.
     */
    private void startSetupActivity()
    {
        Intent intent = new Intent(this, SetupFirstActivity.class);
        startActivity(intent);
    }

    private void showDisableDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                WarmTipsActivity.this);

        builder.setMessage(R.string.disable_dialog_content);
        builder.setTitle(R.string.warm_tips_title);
        
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Without either data API there is no disconnect button, and only Ignore remains.
        if (mIsFroyoDataApiExist || mIsHWDataApiExist)
        {
            builder.setPositiveButton(R.string.data_disconnect_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton)
                        {
                            disableDataService();
                        }
                    });
        }

        builder.setNegativeButton(R.string.ignore,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Sets the watch flag and stops the service, like disableDataService, but
                        // leaves mobile data untouched.
                        NetAssistantApp.setWatchDataConnect(true);
                        Intent intent = new Intent();
                        intent.setClass(WarmTipsActivity.this,
                                NetAssistantService.class);
                        stopService(intent);
                    }
                });

        builder.show().setOnDismissListener(WarmTipsActivity.this);
    }

    private void disableDataService()
    {
        // If both APIs exist, the Froyo call is used. A failure is only logged, and the method
        // still sets the flag and stops the service below.
        if (mIsFroyoDataApiExist)
        {
            Log.i("WarmTipsActivity", "Disable Froyo data service");

            try
            {
                MobileDataApiUtil.setMobileDataEnabled(this, false);
            }
            catch (Exception e)
            {
                Log.e("WarmTipsActivity", "Set mobile data service failed!");
            }
        }
        else if (mIsHWDataApiExist)
        {
            // On this path data is not switched off here; the phone settings screen is opened so
            // the user can do it.
            Log.i("WarmTipsActivity", "Disable Huawei Eclair data service");

            Intent intent = new Intent();

            intent.setComponent(new ComponentName("com.android.phone",
                    "com.android.phone.Settings"));

            intent.setAction(Intent.ACTION_MAIN);

            startActivity(intent);
        }
        
        // Runs on every path through this method, including after a failed setMobileDataEnabled
        // call.
        NetAssistantApp.setWatchDataConnect(true);
        Intent intent = new Intent();
        intent.setClass(this, NetAssistantService.class);
        stopService(intent);
    }

    public void onDismiss(DialogInterface dialog)
    {
        finish();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
