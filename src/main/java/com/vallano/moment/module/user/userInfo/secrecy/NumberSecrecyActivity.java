/*
 * Sets a numeric password by entry and confirmation through NumberInputView, which reports when
 * the first entry is done and then whether the second one matches. A match stores "1:" plus the
 * input under the per-user certPwd key, enables the lock, resets the error date and remaining
 * verification count, posts CertEvent(true, 1), shows a toast and finishes. A static instance is
 * set in initViews and cleared in onDestroy, which lets GestureActivity finish this screen after
 * it saves a gesture instead.
 */
package com.vallano.moment.module.user.userInfo.secrecy;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallano.moment.R;
import com.vallano.moment.core.App;
import com.vallano.moment.core.BaseAct;
import com.vallano.moment.core.SuperActivity;
import com.vallano.moment.widget.NumberInputView;

import app.res.ResourceIds;
import app.dialog.SecrecySelectorDialog;
import app.event.CertEvent;
import app.media2.PrefsUtil;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

public final class NumberSecrecyActivity extends BaseAct {
    /**
     * Points at the live screen between initViews and onDestroy and is null otherwise; it is read
     * through holder.
     */
    @SuppressLint("StaticFieldLeak")
    public static NumberSecrecyActivity instance;
    /**
     * Accessor used by GestureActivity; getActivity returns null once this screen has been
     * destroyed.
     */
    public static final ActivityHolder holder = new ActivityHolder();
    /**
     * Read from the "type" extra, default 0; 1 hides the switch-mode button in initData and keeps
     * a reset from showing it again.
     */
    public int type;

    /**
     * Confirming the selector starts GestureActivity without extras, so that screen runs with type
     * 0. This screen stays open underneath until GestureActivity finishes it on success.
     */
    public static final void onModeSwitchClicked(NumberSecrecyActivity activity, View view) {
        new SecrecySelectorDialog(activity)
                .setConfirmListener((view1) -> openGestureSetup(activity, view1))
                .show();
    }

    public static final void openGestureSetup(NumberSecrecyActivity activity, View it) {
        AnkoInternals.internalStartActivity(activity, GestureActivity.class, new Pair[0]);
    }

    public static final void onCancelClicked(NumberSecrecyActivity activity, View view) {
        activity.finish();
    }

    /**
     * Returns the input to its first stage by clearing all digits and restoring the prompt and its
     * colour. When type is 0 it also swaps the reset button back for the mode switch.
     */
    public static final void onResetInputClicked(NumberSecrecyActivity activity, View view) {
        ((NumberInputView)activity.findViewById(ResourceIds.numberInput)).resetAll();
        ((TextView)activity.findViewById(ResourceIds.tvNumberTip)).setText("输入数字密码");
        ((TextView)activity.findViewById(ResourceIds.tvNumberTip)).setTextColor(ContextCompat.getColor(activity, R.color.color_202020));
        if (activity.type == 0) {
            ((TextView)activity.findViewById(ResourceIds.tvSwitchMode)).setVisibility(View.VISIBLE);
        }

        ((TextView)activity.findViewById(ResourceIds.tvReset)).setVisibility(View.GONE);
    }

    @Override
    public void initViews() {
        instance = this;
    }

    @Override
    public void initListeners() {
        ((TextView)this.findViewById(ResourceIds.tvSwitchMode)).setOnClickListener((view) -> {
            onModeSwitchClicked(this, view);
        });
        ((RelativeLayout)this.findViewById(ResourceIds.back)).setOnClickListener((view) -> {
            onCancelClicked(this, view);
        });
        ((NumberInputView)this.findViewById(ResourceIds.numberInput)).setOnInputChange(new NumberInputView.InputChangeListener() {
            // Runs once the first entry is complete: the prompt asks for the password again and
            // reset replaces the mode switch.
            @Override
            public void onPasswordEntered() {
                ((TextView)NumberSecrecyActivity.this.findViewById(ResourceIds.tvNumberTip)).setText("再次输入");
                ((TextView)NumberSecrecyActivity.this.findViewById(ResourceIds.tvSwitchMode)).setVisibility(View.GONE);
                ((TextView)NumberSecrecyActivity.this.findViewById(ResourceIds.tvReset)).setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String input, boolean match) {
                // On a mismatch the tip turns red, the mode switch is shown again, reset is
                // hidden, and clearVerify is called on the input view.
                if (!match) {
                    ((TextView)NumberSecrecyActivity.this.findViewById(ResourceIds.tvNumberTip)).setText("与首次输入不一致，请重新输入");
                    ((TextView)NumberSecrecyActivity.this.findViewById(ResourceIds.tvNumberTip)).setTextColor(ContextCompat.getColor(NumberSecrecyActivity.this, R.color.colorFF433B));
                    ((TextView)NumberSecrecyActivity.this.findViewById(ResourceIds.tvSwitchMode)).setVisibility(View.VISIBLE);
                    ((TextView)NumberSecrecyActivity.this.findViewById(ResourceIds.tvReset)).setVisibility(View.GONE);
                    ((NumberInputView)NumberSecrecyActivity.this.findViewById(ResourceIds.numberInput)).clearVerify();
                } else {
                    PrefsUtil.putBoolean(NumberSecrecyActivity.this, Intrinsics.stringPlus("certEnable", App.userId), true);
                    // For example, input "1234" is stored as "1:1234"; the "1:" prefix marks a
                    // numeric password, while GestureActivity writes "2:" under the same key.
                    PrefsUtil.putString(NumberSecrecyActivity.this, Intrinsics.stringPlus("certPwd", App.userId), Intrinsics.stringPlus("1:", input));
                    PrefsUtil.putLong(NumberSecrecyActivity.this, Intrinsics.stringPlus("pwdErrorStatusDate", App.userId), 0L);
                    PrefsUtil.putInt(NumberSecrecyActivity.this, Intrinsics.stringPlus("pwdSurplusVerifyCount", App.userId), 5);
                    EventBus.getDefault().post(new CertEvent(true, 1));
                    SuperActivity.showToast$default((SuperActivity)NumberSecrecyActivity.this, "设置成功", 0, 2, (Object)null);
                    NumberSecrecyActivity.this.finish();
                }

            }
        });
        ((TextView)this.findViewById(ResourceIds.tvReset)).setOnClickListener((view) -> {
            onResetInputClicked(this, view);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_number_secrecy;
    }

    @Override
    public void initData() {
        this.type = this.getIntent().getIntExtra("type", 0);
        if (this.type == 1) {
            ((TextView)this.findViewById(ResourceIds.tvSwitchMode)).setVisibility(View.GONE);
        }

    }

    public static final NumberSecrecyActivity getInstance() {
        return instance;
    }

    public static final class ActivityHolder {
        public final NumberSecrecyActivity getActivity() {
            return NumberSecrecyActivity.getInstance();
        }

        public ActivityHolder() {
        }
    }
}
