/*
 * Tests for the app lock, run as Robolectric activities against the stub server. Each test
 * registers and logs in a new account, opens the lock settings from the me tab, and sets a number
 * or gesture password by clicking keypad keys or dispatching touch events on the pattern view. The
 * result is read back from preferences under "certPwd" plus the user id. The asserts show it
 * stored as "1:digits" for a number and "2:dot indexes" for a gesture. returnAfterAWhile moves the
 * activity tracker's last pause time back past the one-minute auto-lock that numberLock sets, so
 * the lock screen shows on resume.
 */
package com.vallano.moment;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vallano.moment.core.App;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.login.LoginActivity;
import com.vallano.moment.module.user.userInfo.secrecy.CertActivity;
import com.vallano.moment.module.user.userInfo.secrecy.ForgetSecrecyActivity;
import com.vallano.moment.module.user.userInfo.secrecy.GestureActivity;
import com.vallano.moment.module.user.userInfo.secrecy.NumberSecrecyActivity;
import com.vallano.moment.module.user.userInfo.secrecy.SecrecyActivity;
import com.vallano.moment.module.user.userInfo.secrecy.VerifyCodeActivity;
import com.vallano.moment.module.user.userInfo.secrecy.VerifyErrorActivity;
import com.vallano.moment.widget.ViewMoreGroupView;
import com.vallano.moment.widget.lock.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.media2.ActivityTracker;
import app.media2.PrefsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app lock: setting a number or gesture password, unlocking at return, the error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockTest extends AppTest {
    /**
     * The account's login password, used for register and loginAs; the lock passwords are typed
     * separately on the keypads.
     */
    private static final String PWD = "pw1234";

    /** Logs a new account in and opens the lock settings from the me tab. */
    private SecrecyActivity openSecrecy(String phone) {
        register(phone, PWD);
        MainActivity main = loginAs(phone, PWD);
        main.findViewById(R.id.tab_04).performClick();
        View me = main.currentFragment().getView();
        // The wait expects "u" followed by the phone from index 7, so "13800000401" must show
        // "u0401" once get_user has answered.
        waitFor("account from get_user", () -> ("u" + phone.substring(7)).equals(((TextView) me.findViewById(R.id.tv_nickname)).getText().toString()));
        me.findViewById(R.id.item_secrecy).performClick();
        return follow(SecrecyActivity.class);
    }

    /** Switches the lock on: the warning dialog, then the number password screen. */
    private NumberSecrecyActivity switchOn(SecrecyActivity secrecy) {
        secrecy.findViewById(R.id.tgb_secrecy).performClick();
        // Switching the toggle first raises a warning dialog, and only its confirm button leads on
        // to the number password screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        return follow(NumberSecrecyActivity.class);
    }

    private static void type(View keypad, String digits) {
        // Indexed by digit value, so keys[c - '0'] turns '7' into R.id.Number7; a character other
        // than a digit would fall outside the array.
        int[] keys = {R.id.Number0, R.id.Number1, R.id.Number2, R.id.Number3, R.id.Number4,
                R.id.Number5, R.id.Number6, R.id.Number7, R.id.Number8, R.id.Number9};
        for (char c : digits.toCharArray()) keypad.findViewById(keys[c - '0']).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String certPwd() {
        // The key carries the current user id, so each account has its own entry; "" means no
        // password is stored for this user.
        return PrefsUtil.getString(app(), "certPwd" + App.userId, "");
    }

    /** Draws the pattern through the given dot indexes (row * 3 + column). */
    private void draw(LockPatternView view, int... cells) {
        // The touch coordinates below come from the view's size, so drawing before layout would
        // put every event at the origin.
        waitFor("pattern laid out", () -> view.getWidth() > 0);
        // The dots form a centred 3 by 3 square whose side is the shorter view side. For a 300 by
        // 360 view, size is 100, left 0 and top 30, so cell 5 (row 1, column 2) is touched at x
        // 250, y 180.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - size * 3) / 2f, top = (view.getHeight() - size * 3) / 2f;
        long t = SystemClock.uptimeMillis();
        // This runs cells.length + 1 times, and the extra pass repeats the last cell as the up
        // event. For cells 0, 1, 2 it sends DOWN at 0, MOVE at 1, MOVE at 2, then UP at 2.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time t and are spaced 20 ms apart, so the view sees one
            // continuous gesture.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action,
                    left + size * (cell % 3) + size / 2, top + size * (cell / 3) + size / 2, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The app goes to the background for longer than the auto-lock time and comes back. */
    private CertActivity returnAfterAWhile(Activity top) {
        ActivityController<?> controller = null;
        // top must be one of the activities started through the tracked controllers, otherwise
        // controller stays null.
        for (ActivityController<?> c : started) if (c.get() == top) controller = c;
        controller.pause().stop();
        ActivityTracker.isForeground = false;
        // Two minutes in the background exceeds the 60-second auto-lock chosen in numberLock, so
        // the resume that follows brings up the lock screen.
        ActivityTracker.getInstance().lastPausedTime = System.currentTimeMillis() - 2 * 60_000;
        controller.restart().resume();
        return follow(CertActivity.class);
    }

    /** Sets the number password 1357 and the one-minute auto-lock through the screens. */
    private SecrecyActivity numberLock(String phone) {
        SecrecyActivity secrecy = openSecrecy(phone);
        NumberSecrecyActivity number = switchOn(secrecy);
        View keypad = number.findViewById(R.id.numberInput);
        type(keypad, "1357");
        // After the first four digits the screen asks for the same code again instead of saving.
        assertEquals("再次输入", text(number, R.id.tvNumberTip));
        type(keypad, "1357");
        assertTrue(number.isFinishing());
        assertEquals("1:1357", certPwd());
        assertEquals(View.VISIBLE, secrecy.findViewById(R.id.rl_numberPwd).getVisibility());

        secrecy.findViewById(R.id.rl_autoLock).performClick();
        // The option tagged "60" stores 60 seconds, which the settings row shows as one minute.
        ShadowDialog.getLatestDialog().findViewById(R.id.llOptions).findViewWithTag("60").performClick();
        assertEquals(60L, PrefsUtil.getLong(app(), "autoLockTime" + App.userId, 0));
        assertEquals("后台1分钟后", ((ViewMoreGroupView) secrecy.findViewById(R.id.rl_autoLock)).getText());
        return secrecy;
    }

    @Test
    public void numberLockUnlocksAtReturn() {
        SecrecyActivity secrecy = numberLock("13800000401");
        screenshot(secrecy, "lock-01-settings");
        CertActivity cert = returnAfterAWhile(secrecy);
        screenshot(cert, "lock-02-cert");
        type(cert.findViewById(R.id.inputView), "1357");
        assertTrue(cert.isFinishing());
    }

    @Test
    public void fiveWrongTriesLogOut() {
        SecrecyActivity secrecy = numberLock("13800000402");
        CertActivity cert = returnAfterAWhile(secrecy);
        View keypad = cert.findViewById(R.id.inputView);
        type(keypad, "0000");
        // One wrong code leaves four tries. The four further wrong codes below make five, which
        // opens the login screen and clears the stored token.
        assertEquals("密码错误,还可以输入4次", text(cert, R.id.tvTips));
        for (int i = 0; i < 4; i++) type(keypad, "0000");
        follow(LoginActivity.class);
        assertTrue(cert.isFinishing());
        assertEquals("", PrefsUtil.getString(app(), "token", ""));
    }

    @Test
    public void mismatchedSecondEntryIsRejected() {
        NumberSecrecyActivity number = switchOn(openSecrecy("13800000403"));
        View keypad = number.findViewById(R.id.numberInput);
        type(keypad, "2468");
        type(keypad, "8642");
        // A different second entry keeps the screen open and stores nothing. The first entry is
        // still kept, since one more matching entry then saves "1:2468".
        assertEquals("与首次输入不一致，请重新输入", text(number, R.id.tvNumberTip));
        assertFalse(number.isFinishing());
        assertEquals("", certPwd());
        type(keypad, "2468");
        assertEquals("1:2468", certPwd());
    }

    @Test
    public void gestureNeedsFourDotsAndTwoEqualDrawings() {
        NumberSecrecyActivity number = switchOn(openSecrecy("13800000404"));
        number.findViewById(R.id.tvSwitchMode).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSelect).performClick();
        GestureActivity gesture = follow(GestureActivity.class);
        LockPatternView pattern = gesture.findViewById(R.id.lockPatternView);
        // Three dots are below the four-dot minimum, and this drawing is not taken as a first
        // entry.
        draw(pattern, 0, 1, 2);
        assertEquals("请至少绘制4个点", text(gesture, R.id.tvGestureTip));
        draw(pattern, 0, 1, 2, 5);
        assertEquals("再次绘制手势图案", text(gesture, R.id.tvGestureTip));
        // Differs from the first drawing only in its last dot (4 instead of 5), which is enough to
        // be rejected.
        draw(pattern, 0, 1, 2, 4);
        assertEquals("与首次绘制不一致, 请再次绘制", text(gesture, R.id.tvGestureTip));
        draw(pattern, 0, 1, 2, 5);
        // A gesture is stored as its dot indexes in drawing order, and saving finishes both the
        // gesture screen and the number screen beneath it.
        assertEquals("2:0125", certPwd());
        assertTrue(gesture.isFinishing());
        assertTrue(number.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        String phone = "13800000405";
        SecrecyActivity secrecy = numberLock(phone);
        secrecy.findViewById(R.id.rl_forgetNumberPwd).performClick();
        ForgetSecrecyActivity forget = follow(ForgetSecrecyActivity.class);
        forget.findViewById(R.id.tvCode).performClick();
        // The countdown starts once the app has the answer; Next refuses before that.
        waitFor("SMS code sent", () -> !forget.findViewById(R.id.tvCode).isEnabled());
        // The stub server records the SMS code it issued, so the test enters exactly that code.
        setText(forget, R.id.etContent, server.lastSmsCode(phone));
        forget.findViewById(R.id.tvNext).performClick();
        NumberSecrecyActivity number = follow(NumberSecrecyActivity.class);
        View keypad = number.findViewById(R.id.numberInput);
        type(keypad, "8080");
        type(keypad, "8080");
        // The new code replaces 1357 set by numberLock.
        assertEquals("1:8080", certPwd());
    }
    @Test
    public void switchingOffAsksForThePassword() {
        SecrecyActivity secrecy = numberLock("13800000406");
        secrecy.findViewById(R.id.tgb_secrecy).performClick();
        VerifyCodeActivity verify = follow(VerifyCodeActivity.class);
        View keypad = verify.findViewById(R.id.view_numPwd);
        type(keypad, "1111");
        // Switching the lock off uses the same five-try count as the lock screen.
        assertEquals("密码错误,还可以输入4次", text(verify, R.id.tv_numberErrorControl));
        type(keypad, "1357");
        assertTrue(verify.isFinishing());
        assertFalse(secrecy.findViewById(R.id.tgb_secrecy).isSelected());
        // The default here is true, so false proves the disabled state was actually written for
        // this user.
        assertFalse(PrefsUtil.getBoolean(app(), "certEnable" + App.userId, true));
    }

    @Test
    public void forgottenAtTheLockScreenClearsDataAndLogsOut() {
        SecrecyActivity secrecy = numberLock("13800000407");
        CertActivity cert = returnAfterAWhile(secrecy);
        cert.findViewById(R.id.tvForgetSecrecy).performClick();
        VerifyErrorActivity error = follow(VerifyErrorActivity.class);
        error.findViewById(R.id.reset_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        follow(LoginActivity.class);
        assertTrue(cert.isFinishing());
        // Confirming the reset removes the lock password as well as the login token.
        assertEquals("", certPwd());
        assertEquals("", PrefsUtil.getString(app(), "token", ""));
    }
}
