/*
 * Ties an ImageButton to the Wi-Fi radio. resume registers a state-change receiver and the click
 * listener, pause removes them, and a host is expected to call them in step with its own
 * lifecycle. A click posts message 1 to a Handler, which flips the cached state, switches
 * tethering off when turning Wi-Fi on, requests the new radio state and locks the button. The
 * ENABLED or DISABLED broadcast then unlocks the button and redraws it from the reported state.
 */
package com.huawei.netassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class WifiButtonEnabler implements View.OnClickListener
{
    private final Context mContext;

    private final ImageButton mWifiButton;

    private final IntentFilter mIntentFilter;

    private final WifiManager mWifiManager;

    /**
     * Cached radio state. The click handler inverts it before the system confirms, and broadcasts
     * and resume overwrite it with the real state.
     */
    private boolean mIsWifiOn;

    /**
     * Makes resume and pause safe to call repeatedly; unregistering a receiver that is not
     * registered would throw IllegalArgumentException.
     */
    private boolean mHasRegReceiver;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                handleWifiStateChanged(intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            }
        }
    };
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * clicks are processed on that thread.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (1 == msg.what)
            {
                Log.i("NetAssistant/WifiButtonEnabler", "wifi state click befor : " + mIsWifiOn);

                // For example, with Wi-Fi off the state becomes true, the button shows the on
                // image, tethering is checked and stopped, and setWifiEnabled(true) is requested.
                updateWifiState(!mIsWifiOn);
                if (mIsWifiOn)
                {
                    disableWifiTethering();
                }

                mWifiManager.setWifiEnabled(mIsWifiOn);
                
                Log.i("NetAssistant/WifiButtonEnabler", "setWifiEnabled(" + mIsWifiOn + ")");
                
                // Stays unclickable until handleWifiStateChanged receives a final ENABLED,
                // DISABLED or unknown state.
                mWifiButton.setClickable(false);
            }
        }
    };

    public WifiButtonEnabler(Context context, ImageButton wifiButton)
    {
        mContext = context;
        mWifiButton = wifiButton;
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mIntentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public void resume()
    {
        if (!mHasRegReceiver)
        {
            mContext.registerReceiver(mReceiver, mIntentFilter);
            mWifiButton.setOnClickListener(this);
            mHasRegReceiver = true;
        }
        // Runs on every resume, even when already registered, because changes made while paused
        // produced no broadcast here.
        updateWifiState(mWifiManager.isWifiEnabled());
    }

    public void pause()
    {
        if (mHasRegReceiver)
        {
            mContext.unregisterReceiver(mReceiver);
            mWifiButton.setOnClickListener(null);
            mHasRegReceiver = false;
        }
    }

    private void updateWifiState(boolean wifiState)
    {
        mIsWifiOn = wifiState;

        updateWifiButton(wifiState);
    }

    private void updateWifiButton(boolean wifiState)
    {
        if (wifiState == true)
        {
            mWifiButton.setBackgroundDrawable(mContext
                    .getResources().getDrawable(R.drawable.wifi_button_on));
        }
        else
        {
            mWifiButton.setBackgroundDrawable(mContext
                    .getResources().getDrawable(
                            R.drawable.wifi_button_off));
        }
    }

    private void handleWifiStateChanged(int state)
    {
        switch (state)
        {
            case WifiManager.WIFI_STATE_ENABLING:
                mWifiButton.setClickable(false);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                mWifiButton.setClickable(true);
                updateWifiState(true);
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                mWifiButton.setClickable(false);
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                mWifiButton.setClickable(true);
                updateWifiState(false);
                break;
            default:
                // Unknown or any other state is shown as off and leaves the button usable.
                mWifiButton.setClickable(true);
                updateWifiState(false);
                break;
        }
    }

	public void onClick(View view)	
    {
        // The click only posts a message, so the toggle runs later from the Handler's queue and
        // not inside the click callback.
        mHandler.sendEmptyMessage(1);
	}

    /**
     * Description: close wifi tethering
     */
    private void disableWifiTethering()
    {
        int wifiApState;

        try
        {
            // Throws NoSuchMethodException when this WifiManager does not declare getWifiApState,
            // which skips the tethering calls and only logs.
            WifiManager.class.getDeclaredMethod("getWifiApState");
            wifiApState = mWifiManager.getWifiApState();

            // Only an access point that is starting or already running is stopped; disabling or
            // disabled states are left alone.
            if ((wifiApState == WifiManager.WIFI_AP_STATE_ENABLING)
                    || (wifiApState == WifiManager.WIFI_AP_STATE_ENABLED))
            {
                Log.i("NetAssistant/WifiButtonEnabler", "wifi tethering is open, disable it!");

                // stopSoftAp switches the access point off.
                mWifiManager.stopSoftAp();
            }
        }
        catch (NoSuchMethodException e)
        {
            Log.d("NetAssistant/WifiButtonEnabler", "No such method:WifiManager.getWifiApState()");
        }
    }
}
