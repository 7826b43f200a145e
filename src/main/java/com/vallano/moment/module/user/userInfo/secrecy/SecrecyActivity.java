/*
 * Shows the per-user security-lock settings and keeps them in step with preferences keyed by
 * App.userId. initData reads whether the lock is on, which password kind is stored and the
 * auto-lock time, and reveals the matching rows. onCertEvent applies the same view changes when a
 * CertEvent arrives on the main thread, so it must stay registered between initData and onDestroy.
 * Tapping the toggle while it is on opens VerifyCodeActivity with isClose set, subject to a
 * one-day block. Tapping it while off shows a warning dialog, then opens NumberSecrecyActivity.
 */
package com.vallano.moment.module.user.userInfo.secrecy;

import android.view.View;

import com.vallano.moment.R;
import com.vallano.moment.core.App;
import com.vallano.moment.core.BaseAct;
import com.vallano.moment.core.SuperActivity;
import com.vallano.moment.widget.ViewMoreGroupView;

import app.common.base.dialog.AutoLockDialog;
import app.dialog.ExitLoginDialog;
import app.event.CertEvent;
import app.media2.PrefsUtil;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.anko.internals.AnkoInternals;

public final class SecrecyActivity extends BaseAct {

    @Override
    public int getLayoutId() {
        return R.layout.activity_secrecy;
    }
    @Override
    public void initData() {
        EventBus.getDefault().register(this);
        // The toggle's selected state mirrors the "certEnable" preference, default false, and the
        // click listeners then treat it as the record of whether the lock is on.
        findViewById(R.id.tgb_secrecy).setSelected(PrefsUtil.getBoolean(this,"certEnable"+App.userId, false));

        // Rows are only revealed here; when the lock is off nothing in this method hides them.
        if(findViewById(R.id.tgb_secrecy).isSelected()){
            findViewById(R.id.rl_autoLock).setVisibility(View.VISIBLE);

            // "1:" marks a number password, otherwise it is a gesture password
            if(PrefsUtil.getString(this,"certPwd"+App.userId,"").startsWith("1:")){
                findViewById(R.id.rl_numberPwd).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_forgetNumberPwd).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.rl_gesturePwd).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_forgetGesturePwd).setVisibility(View.VISIBLE);
            }


            ((ViewMoreGroupView) findViewById(R.id.rl_autoLock)).setMsgCount(formatAutoLockLabel(PrefsUtil.getLong(this, "autoLockTime" + App.userId, 0L)));

        }
    }
    @Override
    public void initViews() {
    }
    /**
     * Only seven exact second counts have their own label, and any other value, including 0, falls
     * to one minute. For example 1800 gives "后台30分钟后" and 120 gives "后台1分钟后".
     */
    public String formatAutoLockLabel(final long seconds) {
        final String label;
        if (seconds == 300L) {
            label = "5分钟";
        } else if (seconds == 600L) {
            label = "10分钟";
        } else if (seconds == 900L) {
            label = "15分钟";
        } else if (seconds == 1800L) {
            label = "30分钟";
        } else if (seconds == 3600L) {
            label = "1小时";
        } else if (seconds == 18000L) {
            label = "5小时";
        } else if (seconds == 43200L) {
            label = "12小时";
        } else {
            label = "1分钟";
        }
        return "后台" + label + "后";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCertEvent(final CertEvent event) {
        // If the toggle was not yet selected, this is a first enable, so the auto-lock time
        // defaults to 300 seconds in both App.autoLockTime and preferences before the label is
        // read.
        if (event.isEnabled()) {
            findViewById(R.id.rl_autoLock).setVisibility(View.VISIBLE);
            if (!findViewById(R.id.tgb_secrecy).isSelected()){
                App.autoLockTime = 300L;
                PrefsUtil.putLong(this, "autoLockTime" + App.userId,  300L);
            }
            findViewById(R.id.tgb_secrecy).setSelected(true);
            // Type 1 reveals the number rows and any other type the gesture rows; rows of the
            // other kind are not hidden here.
            if (event.getType() == 1) {
                findViewById(R.id.rl_numberPwd).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_forgetNumberPwd).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.rl_gesturePwd).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_forgetGesturePwd).setVisibility(View.VISIBLE);
            }
            ((ViewMoreGroupView) findViewById(R.id.rl_autoLock)).setMsgCount(formatAutoLockLabel(
                PrefsUtil.getLong(this, "autoLockTime" + App.userId, 0)
            ));
        } else {
            // Disabling clears the toggle and hides all five lock rows.
            findViewById(R.id.tgb_secrecy).setSelected(false);
            findViewById(R.id.rl_numberPwd).setVisibility(View.GONE);
            findViewById(R.id.rl_forgetNumberPwd).setVisibility(View.GONE);
            findViewById(R.id.rl_gesturePwd).setVisibility(View.GONE);
            findViewById(R.id.rl_forgetGesturePwd).setVisibility(View.GONE);
            findViewById(R.id.rl_autoLock).setVisibility(View.GONE);
        }
    }
    @Override
    public void initListeners() {
        findViewById(R.id.tgb_secrecy).setOnClickListener((view)->{
            // A selected toggle means the tap is a request to turn the lock off.
            if(findViewById(R.id.tgb_secrecy).isSelected()){
                // verification is blocked for one day after too many failed attempts
                if(PrefsUtil.getLong(this,"pwd_close_verify_error_date"+App.userId, 0) + 86400000L < System.currentTimeMillis()){
                    // A missing or spent counter is refilled to 5 before verification, so a new
                    // attempt run starts once the block has passed.
                    if(PrefsUtil.getInt(this,"pwd_close_verify_error_count"+App.userId, 0) <= 0){
                        PrefsUtil.putInt(this,"pwd_close_verify_error_count"+App.userId, 5);
                    }
                    // The visible row decides the mode, type 1 for number and 2 for gesture.
                    // isClose makes VerifyCodeActivity turn the lock off on success.
                    if(findViewById(R.id.rl_numberPwd).getVisibility() == View.VISIBLE){
                        AnkoInternals.internalStartActivity(this, VerifyCodeActivity.class, new Pair[]{TuplesKt.to("type", 1),TuplesKt.to("isClose", true)});
                    }else {
                        AnkoInternals.internalStartActivity(this, VerifyCodeActivity.class, new Pair[]{TuplesKt.to("type", 2),TuplesKt.to("isClose", true)});
                    }
                } else {
                    SecrecyActivity.this.showToast("当天输入错误已达5次");
                }
            }else{
                // The warning is shown first; only confirming it opens NumberSecrecyActivity, with
                // no extras.
                new ExitLoginDialog(this).setTitleAndButton("开启安全锁后，如果您在启动007时忘记了密码，需要清除账户的聊天记录才能继续使用，请牢记您的安全锁密码。","确定").setOnConfirmListener(view2 -> AnkoInternals.internalStartActivity(SecrecyActivity.this, NumberSecrecyActivity.class, new Pair[0])).show();
            }
        });
        findViewById(R.id.rl_back).setOnClickListener((view) -> finish());
        // The selection callback rereads the label from preferences, so it shows whatever value is
        // stored at that moment.
        findViewById(R.id.rl_autoLock).setOnClickListener(v -> new AutoLockDialog(this).setOnSelectedListener(this::updateAutoLockTime).show());
        findViewById(R.id.rl_numberPwd).setOnClickListener(
                v ->{
                    // Changing the password is blocked by its own date key, pwdErrorStatusDate,
                    // separate from the turn-off block. With no extras, VerifyCodeActivity falls
                    // back to type 1 and isClose false.
                    if(PrefsUtil.getLong(this,"pwdErrorStatusDate"+App.userId, 0) + 86400000L< System.currentTimeMillis()) {
                        AnkoInternals.internalStartActivity(SecrecyActivity.this, VerifyCodeActivity.class, new Pair[0]);
                    }else{
                        SecrecyActivity.this.showToast("当天输入错误已达5次");
                    }
                }
        );
        findViewById(R.id.rl_gesturePwd).setOnClickListener(
                v ->{
                    if(PrefsUtil.getLong(this,"pwdErrorStatusDate"+App.userId,  0) + 86400000L < System.currentTimeMillis()) {
                        // Type 2 puts VerifyCodeActivity into gesture mode for the change flow.
                        AnkoInternals.internalStartActivity(SecrecyActivity.this, VerifyCodeActivity.class, new Pair[]{TuplesKt.to("type", 2)});
                    }else{
                        SecrecyActivity.this.showToast("当天输入错误已达5次");
                    }
                }
        );
        // The forgot flows pass type 1 for number and 2 for gesture.
        findViewById(R.id.rl_forgetNumberPwd).setOnClickListener(
                v ->AnkoInternals.internalStartActivity(SecrecyActivity.this, ForgetSecrecyActivity.class,new Pair[]{TuplesKt.to("type", 1)})
        );
        findViewById(R.id.rl_forgetGesturePwd).setOnClickListener(
                v ->AnkoInternals.internalStartActivity(SecrecyActivity.this, ForgetSecrecyActivity.class,new Pair[]{TuplesKt.to("type", 2)})
        );
    }

    private void updateAutoLockTime(final View parent) {
        ((ViewMoreGroupView) findViewById(R.id.rl_autoLock)).setMsgCount(formatAutoLockLabel(
                PrefsUtil.getLong(this, "autoLockTime" + App.userId, 0)
        ));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering events to this finished activity.
        EventBus.getDefault().unregister(this);
    }
}
