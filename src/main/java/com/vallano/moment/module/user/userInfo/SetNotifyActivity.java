/*
 * Shows two push-notification toggles. One mirrors the system notification permission and opens
 * this app's system settings page. The other switches MobPush silent mode and saves it under
 * "isSilent". initData restores the silent toggle from preferences, and onResume refreshes the
 * permission toggle, so both show stored or system state while the screen is visible. Toggling
 * silent mode shows the TransLayout loading state for 3 seconds; during that time onKeyDown
 * swallows back presses, and onDestroy cancels the pending hide callbacks.
 */
package com.vallano.moment.module.user.userInfo;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;

import com.vallano.moment.R;
import com.vallano.moment.core.BaseAct;
import com.vallano.moment.widget.StatefulLayout;
import com.vallano.moment.widget.ToggleLayoutView;
import com.vallano.moment.widget.TransLayout;
import com.mob.pushsdk.MobPush;

import app.res.ResourceIds;
import app.media2.PrefsUtil;
import app.media2.RepeatTimer;

/**
 * 设置推送
 */
public final class SetNotifyActivity extends BaseAct {
    public final RepeatTimer handler = new RepeatTimer();
    /**
     * Held as fields so that the same Runnable instances passed to postDelayed can be removed
     * again in onDestroy.
     */
    private final Runnable hideAfterStop = () -> hideLoadingAfterStop(this);
    private final Runnable hideAfterRestart = () -> hideLoadingAfterRestart(this);

    public static final void onBackClicked(SetNotifyActivity activity, View view) {
        activity.finish();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK plus a "package" URI naming this app opens the system details page
     * for this app, where notifications can be switched on or off; onResume reads the result back.
     */
    public static final void openAppSettings(SetNotifyActivity activity, View view) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * The clicked view is toggleSilent itself, so the setSelected call flips it and every later
     * view.isSelected() reads the new state. Going from unselected to selected stops push and
     * saves "isSilent" as true. Going from selected to unselected clears notifications, restarts
     * push and saves false.
     */
    public static final void onToggleNotifyClicked(SetNotifyActivity activity, View view) {
        ((TransLayout) activity.findViewById(ResourceIds.transLayout)).showLoading();
        ((ToggleLayoutView) activity.findViewById(ResourceIds.toggleSilent)).setSelected(!view.isSelected());
        if (view.isSelected()) {
            MobPush.stopPush();
            ((TransLayout) activity.findViewById(ResourceIds.transLayout)).postDelayed(
                activity.hideAfterStop, 3000L);
        } else {
            MobPush.clearAllNotification();
            MobPush.clearLocalNotifications();
            MobPush.restartPush();
            ((TransLayout) activity.findViewById(ResourceIds.transLayout)).postDelayed(
                activity.hideAfterRestart, 3000L);
        }

        PrefsUtil.putBoolean(activity, "isSilent", view.isSelected());
    }

    public static final void hideLoadingAfterStop(SetNotifyActivity activity) {
        ((TransLayout) activity.findViewById(ResourceIds.transLayout)).hideLoading();
    }

    public static final void hideLoadingAfterRestart(SetNotifyActivity activity) {
        ((TransLayout) activity.findViewById(ResourceIds.transLayout)).hideLoading();
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initListeners() {
        ((ImageView) findViewById(ResourceIds.back)).setOnClickListener(
            (view) -> onBackClicked(this, view));
        ((ToggleLayoutView) findViewById(ResourceIds.toggleNotify)).setOnClickListener(
            (view) -> openAppSettings(this, view));
        ((ToggleLayoutView) findViewById(ResourceIds.toggleSilent)).setOnClickListener(
            (view) -> onToggleNotifyClicked(this, view));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        TransLayout transLayout = (TransLayout) findViewById(ResourceIds.transLayout);
        // Removing both runnables keeps a delayed hideLoading from running after the activity has
        // been destroyed.
        transLayout.removeCallbacks(hideAfterStop);
        transLayout.removeCallbacks(hideAfterRestart);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果正在加载数据时, 手动点击回退则不允许操作
        if (keyCode == KeyEvent.KEYCODE_BACK
            && ((TransLayout) findViewById(ResourceIds.transLayout)).getState()
            != StatefulLayout.State.CONTENT) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-read on every resume because the permission may have changed in the settings page opened
     * by openAppSettings.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ToggleLayoutView) findViewById(ResourceIds.toggleNotify)).setSelected(
            NotificationManagerCompat.from(this).areNotificationsEnabled());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_set_notify;
    }

    @Override
    public void initData() {
        ((ToggleLayoutView) findViewById(ResourceIds.toggleSilent)).setSelected(
            PrefsUtil.getBoolean(this, "isSilent", false));
    }
}
