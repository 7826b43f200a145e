/*
 * Shows a result screen after an account action and lets the user close it. The message depends on
 * the "type" extra. The back button and the confirm area both just finish the activity.
 */
package com.vallano.moment.module.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallano.moment.R;
import com.vallano.moment.core.BaseEmptyActivity;

import app.res.ResourceIds;

public final class LoginStatusCallActivity extends BaseEmptyActivity {
    public static final void onBackClick(LoginStatusCallActivity activity, View it) {
        activity.finish();
    }

    /**
     * Confirm does the same as back: it finishes without setting a result, so a caller sees no
     * difference between the two buttons.
     */
    public static final void onConfirmClick(LoginStatusCallActivity activity, View it) {
        activity.finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login_status_info;
    }

    /**
     * The "type" extra defaults to 1 when it is absent, so a launch without it shows the
     * registration-success text. Any other value, for example 2, shows the password-reset text.
     */
    @Override
    public void initData() {
        ((TextView) findViewById(ResourceIds.statusText)).setText(getIntent().getIntExtra("type", 1) == 1 ? "恭喜你,注册成功" : "重置密码成功");
    }

    @Override
    public void initListeners() {
        ((ImageView) findViewById(ResourceIds.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginStatusCallActivity.onBackClick(LoginStatusCallActivity.this, view);
            }
        });
        ((RelativeLayout) findViewById(ResourceIds.confirmLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginStatusCallActivity.onConfirmClick(LoginStatusCallActivity.this, view);
            }
        });
    }

    @Override
    public void initViews() {
    }
}
