/*
 * Checks the user's stored lock password, entered as digits or drawn as a pattern according to the
 * "type" extra, which defaults to 1. The stored "certPwd" value is "1:" or "2:" followed by the
 * digits or the concatenated cell indices. On success, isClose picks the result. When it is false,
 * the change-attempt counter is reset and the password-setting screen opens. When it is true, the
 * lock preferences and App.autoLockTime are cleared and CertEvent(false, 0) is posted, which makes
 * SecrecyActivity hide its lock rows. Each failure goes through handlePwdError, which counts down
 * a separate counter for each flow and sets a one-day block when it reaches zero.
 */
package com.vallano.moment.module.user.userInfo.secrecy;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallano.moment.R;
import com.vallano.moment.core.App;
import com.vallano.moment.core.BaseAct;
import com.vallano.moment.core.SuperActivity;
import com.vallano.moment.widget.NumberInputView;
import com.vallano.moment.widget.lock.LockPatternIndicator;
import com.vallano.moment.widget.lock.LockPatternView;

import app.event.CertEvent;
import app.media2.PrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class VerifyCodeActivity extends BaseAct {
    /**
     * Set from the intent in initData, and read by the listeners and handlePwdError to choose the
     * flow and its preference keys.
     */
    public boolean isClose;

    @Override
    public int getLayoutId() {
        return R.layout.activity_verify_code;
    }
    @Override
    public void initData() {
        int type = getIntent().getIntExtra("type",1);
        isClose = getIntent().getBooleanExtra("isClose", false);
        // Only one input container is made visible; the other keeps its layout visibility.
        if(type == 1){
            findViewById(R.id.cl_number).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setText("验证数字密码");
        }else{
            findViewById(R.id.cl_gesture).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setText("验证手势密码");
        }
    }
    @Override
    public void initViews() {
    }
    @Override
    public void initListeners() {
        findViewById(R.id.rl_back).setOnClickListener((view) -> finish());

        ((NumberInputView) findViewById(R.id.view_numPwd)).setOnVerifyListener(new NumberInputView.OnVerifyListener() {
                @Override
            public boolean verify(final String input) {
                final String numberPwd = PrefsUtil.getString(VerifyCodeActivity.this,"certPwd" + App.userId, "");
                // Input "1234" matches a stored value of "1:1234". A stored gesture value never
                // matches here because of its "2:" prefix.
                if (("1:" + input).equals(numberPwd)) {
                    if(!isClose){
                        // A success restores the change flow's five attempts before the setting
                        // screen opens.
                        PrefsUtil.putInt(VerifyCodeActivity.this,"pwdSurplusVerifyCount" + App.userId, 5);
                        AnkoInternals.internalStartActivity(VerifyCodeActivity.this, NumberSecrecyActivity.class, new Pair[]{TuplesKt.to("type", 1)});
                    }else{
                        App.autoLockTime = 0L;
                        PrefsUtil.putBoolean(VerifyCodeActivity.this,"certEnable"+App.userId,false);
                        PrefsUtil.putString(VerifyCodeActivity.this,"certPwd"+App.userId,"");
                        // Resetting the close error date to 0 makes SecrecyActivity's 24-hour
                        // check pass the next time.
                        PrefsUtil.putLong(VerifyCodeActivity.this,"pwd_close_verify_error_date"+App.userId,0);
                        PrefsUtil.putInt(VerifyCodeActivity.this,"pwd_close_verify_error_count"+App.userId, 5);
                        EventBus.getDefault().post(new CertEvent(false, 0));
                    }
                    // The screen closes after a success in either branch.
                    finish();
                } else {
                    ((NumberInputView) findViewById(R.id.view_numPwd)).resetAll();
                    handlePwdError();
                }
                // The listener returns true whether or not the input matched.
                return true;
            }
        });
        ((LockPatternView) findViewById(R.id.pattern_lock)).setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(final List<LockPatternView.Cell> pattern) {
                try {
                    // The indicator is updated only for a non-empty pattern. Any exception is
                    // swallowed so that it cannot stop the check below.
                    if (!(pattern == null || pattern.isEmpty())) {
                        ((LockPatternIndicator) findViewById(R.id.pattern_indicator)).setIndicator(pattern);
                    }
                } catch (final Exception ignored) {
                }

                try {
                    assert pattern != null;
                    // Patterns shorter than four cells count as a failed attempt without any
                    // comparison.
                    if (pattern.size() >= 4) {
                        String gesturePwd = PrefsUtil.getString(VerifyCodeActivity.this,"certPwd" + App.userId, "");
                        // Cell indices are joined with no separator, so cells 0, 4, 8, 5 give
                        // "0485", compared against "2:0485".
                        StringBuilder cellIds = new StringBuilder();
                        for (final LockPatternView.Cell cell : pattern) {
                            cellIds.append(cell.getIndex());
                        }
                        if (("2:" + cellIds).equals(gesturePwd)) {
                            if(!isClose){
                                PrefsUtil.putInt(VerifyCodeActivity.this,"pwdSurplusVerifyCount" + App.userId, 5);
                                // A gesture success in the change flow opens GestureActivity with
                                // type 1.
                                AnkoInternals.internalStartActivity(VerifyCodeActivity.this, GestureActivity.class, new Pair[]{TuplesKt.to("type", 1)});
                            }else{
                                App.autoLockTime = 0L;
                                PrefsUtil.putBoolean(VerifyCodeActivity.this,"certEnable"+App.userId,false);
                                PrefsUtil.putString(VerifyCodeActivity.this,"certPwd"+App.userId,"");
                                PrefsUtil.putLong(VerifyCodeActivity.this,"pwd_close_verify_error_date"+App.userId,0);
                                PrefsUtil.putInt(VerifyCodeActivity.this,"pwd_close_verify_error_count"+App.userId, 5);
                                EventBus.getDefault().post(new CertEvent(false, 0));
                            }
                            finish();

                        } else {
                            // The attempt is counted first, then the pattern is shown in error
                            // mode and cleared after a 300 delay.
                            handlePwdError();
                            ((LockPatternView) findViewById(R.id.pattern_lock)).setPattern(LockPatternView.DisplayMode.ERROR);
                            ((LockPatternView) findViewById(R.id.pattern_lock)).clearPatternDelayed(300);

                        }
                    } else {
                        handlePwdError();
                        ((LockPatternView) findViewById(R.id.pattern_lock)).setPattern(LockPatternView.DisplayMode.ERROR);
                        ((LockPatternView) findViewById(R.id.pattern_lock)).clearPatternDelayed(300);

                    }
                } catch (final Exception ignored) {

                }

            }

            @Override
            public void onPatternCleared() {

                ((LockPatternView) findViewById(R.id.pattern_lock)).resetPattern();
                ((LockPatternView) findViewById(R.id.pattern_lock)).setPattern(LockPatternView.DisplayMode.DEFAULT);

            }
        });
    }

    @SuppressLint("SetTextI18n")
    public void handlePwdError() {
        ((TextView) findViewById(R.id.tv_numberErrorControl)).setTextColor(ContextCompat.getColor(this, R.color.colorFF433B));
        ((TextView) findViewById(R.id.tv_errorControl)).setTextColor(ContextCompat.getColor(this, R.color.colorFF433B));
        // Each flow has its own counter, and both default to 5. A stored 2 gives n = 1, so 1 is
        // saved and one remaining attempt is shown; a stored 1 gives n = 0.
        int s = isClose?PrefsUtil.getInt(this,"pwd_close_verify_error_count"+App.userId,5):PrefsUtil.getInt(this,"pwdSurplusVerifyCount"+App.userId,5);
        int n = s - 1;
        PrefsUtil.putInt(this,(isClose?"pwd_close_verify_error_count":"pwdSurplusVerifyCount")+App.userId, n);
        ((TextView) findViewById(R.id.tv_numberErrorControl)).setText("密码错误,还可以输入" + n + "次");
        ((TextView) findViewById(R.id.tv_errorControl)).setText("密码错误,还可以输入" + n + "次");
        if(n <= 0){
            // no attempts left: remember when, reset the counter and leave
            PrefsUtil.putLong(this,(isClose?"pwd_close_verify_error_date":"pwdErrorStatusDate")+App.userId, System.currentTimeMillis());
            // The counter returns to 5 so that a fresh run of attempts is ready when the block
            // ends.
            PrefsUtil.putInt(this,(!isClose?"pwdSurplusVerifyCount":"pwd_close_verify_error_count")+App.userId, 5);
            this.showToast("当天输入错误已达5次");
            finish();
        }
    }

}
