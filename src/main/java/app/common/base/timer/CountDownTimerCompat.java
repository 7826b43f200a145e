/*
 * Makes CountDownTimer a plain delay: ticks still arrive every countDownInterval but are ignored.
 */
package app.common.base.timer;

import android.os.CountDownTimer;

/**
 * A CountDownTimer whose subclasses need only onFinish.
 */
public abstract class CountDownTimerCompat extends CountDownTimer {
    public CountDownTimerCompat(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
