/*
 * Hosts the tablet frame: an action bar with two tabs whose TabListener swaps the counter and
 * settings fragments into the content area, restores the selected tab across recreation, and
 * starts NetAssistantService. Dialogs registered through addDialog are dismissed on destroy if
 * still showing. exit() posts message 1 to mExitHandler after 50 ms; the handler sets mExit and
 * finishes, and onDestroy then kills the process. The two tab label views are static fields shared
 * with the static TabListener, which recolors them on each selection.
 */
package com.huawei.netassistant;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.netassistant.service.NetAssistantService;
import com.huawei.netassistant.util.MenuUtil;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MainTabForTable extends Activity {

    /**
     * Set only by mExitHandler, and read in onDestroy to decide whether to kill the process, so an
     * ordinary finish or a recreation leaves the process alive.
     */
    private boolean mExit = false;
    /**
     * Static so the static nested TabListener can reach them; each onCreate replaces them with
     * views of the new activity instance.
     */
    private static TextView mSettingView;
    private static TextView mCountView;
    /**
     * Created in onCreate, so addDialog must not be called before then; onDestroy dismisses the
     * entries that are still showing.
     */
    ArrayList<AlertDialog> mDialogs;

    /**
     * Reacts only to what == 1; mExit is set before finish() so onDestroy, which runs later, sees
     * it true.
     */
    public Handler mExitHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mExit=true;
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature must be requested before getActionBar() and before any content,
        // or the bar is not created.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        mDialogs = new ArrayList<AlertDialog>();

        final ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);

        // mCountView labels the first tab, traffic count. mSettingView labels the second tab,
        // settings.
        mCountView = new TextView(this, null,
                android.R.attr.actionBarTabTextStyle);
        mCountView.setText(R.string.traffic_count_tab);
        mCountView.setSingleLine();
        mCountView.setEllipsize(TextUtils.TruncateAt.END);
        // Wrap-content size with vertical centering keeps the single-line, end-ellipsized label
        // centred in the tab's height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        mCountView.setLayoutParams(params);
        mSettingView = new TextView(this, null, android.R.attr.actionBarTabTextStyle);
        mSettingView.setText(R.string.setting_tab);
        mSettingView.setSingleLine();
        mSettingView.setEllipsize(TextUtils.TruncateAt.END);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        mSettingView.setLayoutParams(params);

        // Tabs are added counter first (position 0) and settings second (position 1);
        // onTabSelected relies on this order to pick label colors.
        bar.addTab(bar.newTab()
                .setCustomView(mCountView)
                .setTabListener(new TabListener<NetCounterFragment>(this,
                        "netcounter", NetCounterFragment.class )));

        bar.addTab(bar.newTab()
                .setCustomView(mSettingView)
                .setTabListener(new TabListener<NetAssistantSettingFragment>(this, "settings",
                        NetAssistantSettingFragment.class)));
        // Only on recreation is the saved index (default 0) reselected; on a first launch the bar
        // selects the first tab added.
        if (savedInstanceState != null) {
            bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        }
        Log.i("MainTabForTable", "start the main service ");
        Intent mainServiceIntent = new Intent();
        mainServiceIntent.setClass(this, NetAssistantService.class);
        startService(mainServiceIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate ) {
        super.onSaveInstanceState(outstate);
        // Stored under "tab", the same key onCreate reads back.
        outstate.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }

   /**
    * Creates its fragment lazily on first selection and shows or hides it as the tab is selected
    * or unselected. On HONEYCOMB_MR2 (API 13) and later it attaches and detaches, so the fragment
    * stays in the manager between selections; on earlier releases it adds and removes the same
    * instance instead.
    */
   public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
        private Fragment mFragment;
        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        private final Bundle mArgs;

        private boolean mIsHoneyCombMR2;

        public TabListener(Activity activity, String tag, Class<T> clz) {
            this(activity, tag, clz, null);
        }

        public TabListener(Activity activity, String tag, Class<T> clz, Bundle args) {
            mActivity = activity;
            mTag = tag;
            mClass = clz;
            mArgs = args;
            mIsHoneyCombMR2  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;

            // After recreation the fragment manager may already hold an attached fragment under
            // this tag; hiding it here means only the fragment of the tab selected next appears,
            // instead of two stacked in the content area.
            mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
            if (mFragment != null && !mFragment.isDetached()) {
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                if (mIsHoneyCombMR2) {
                    ft.detach(mFragment);
                } else {
                    ft.remove(mFragment);
                }

                // Uses its own transaction and commits it, because no tab-callback transaction
                // exists while the listener is being constructed.
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {

            // Position 1 is the settings tab: the selected tab's label turns white and the other
            // gray, e.g. selecting position 0 makes the counter label white.
            if (tab.getPosition() == 1) {
                mCountView.setTextColor(Color.GRAY);
                mSettingView.setTextColor(Color.WHITE);
            } else {
                mCountView.setTextColor(Color.WHITE);
                mSettingView.setTextColor(Color.GRAY);
            }
            // Fragment.instantiate receives mArgs, which is null when the three-argument
            // constructor was used, and the fragment is added under mTag to the activity's content
            // frame.
            if (mFragment == null) {
                mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
                ft.add(android.R.id.content, mFragment, mTag);
            } else {
                if (mIsHoneyCombMR2) {
                    ft.attach(mFragment);
                } else {
                    ft.add(android.R.id.content, mFragment, mTag);
                }
            }
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            // Nothing to hide when the tab was never selected, since mFragment is still null.
            if (mFragment != null) {
                if (mIsHoneyCombMR2) {
                    ft.detach(mFragment);
                } else {
                    ft.remove(mFragment);
                }
            }
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    }

    public void addDialog(AlertDialog dialog) {
        mDialogs.add(dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both option flags are OR-ed into one mask so MenuUtil adds the help and exit items
        // together.
        MenuUtil.addMenuItem(menu, MenuUtil.OPTION_HELP | MenuUtil.OPTION_EXIT, this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing dialogs that are still showing keeps them from outliving the activity's
        // window, which Android reports as a leaked window.
        for (AlertDialog dialog : mDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        if (mExit) {
            // Runs after super.onDestroy and after the dialogs are dismissed, so cleanup is
            // finished before the process ends.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    public void exit() {

        // Does not finish directly: after 50 ms the handler sets mExit and calls finish(), which
        // leads to onDestroy killing the process.
        mExitHandler.sendEmptyMessageDelayed(1, 50);
    }
}
