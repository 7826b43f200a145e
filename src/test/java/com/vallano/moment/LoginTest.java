/*
 * Robolectric tests that drive sign-up, login, password reset and logout through the real screens,
 * starting from the app's launch and talking to the stub `server`. Each test reaches LoginActivity
 * through `openLogin(startApp())` or `loginAs`, fills fields with `setText`, clicks views, and
 * uses `follow` to pick up the next activity the click started. Calls to the server are
 * asynchronous, so results are awaited with `waitFor` on a toast, a view or `isFinishing`. Checks
 * made on the device itself are asserted straight after the click. Login state is read back from
 * the "token" and "userId" preferences through `PrefsUtil`.
 */
package com.vallano.moment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallano.moment.core.App;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.login.LoginActivity;
import com.vallano.moment.module.login.LoginStatusCallActivity;
import com.vallano.moment.module.login.ResetPwdActivity;
import com.vallano.moment.module.login.SignActivity;
import com.vallano.moment.module.user.userInfo.secrecy.CertActivity;
import com.vallano.moment.widget.StatefulLayout;
import com.vallano.moment.widget.TransLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.media2.PrefsUtil;
import app.net.UrlConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Sign up, log in, reset the password and token expiry, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest extends AppTest {

    /**
     * An empty string, not null, means no session, which is why the tests assert `isEmpty()` on
     * this result.
     */
    private String token() {
        return PrefsUtil.getString(app(), "token", "");
    }

    /** Closes the result screen the sign-up or reset opens, checking its text. */
    private void confirmStatus(String text) {
        // Sign-up and reset both end on this status screen. Tapping confirmLayout must finish it,
        // so the caller resumes on the LoginActivity it opened the flow from.
        LoginStatusCallActivity status = follow(LoginStatusCallActivity.class);
        assertEquals(text, ((TextView) status.findViewById(R.id.statusText)).getText().toString());
        status.findViewById(R.id.confirmLayout).performClick();
        assertTrue(status.isFinishing());
    }

    @Test
    public void signUpThenLogIn() {
        LoginActivity login = openLogin(startApp());
        login.findViewById(R.id.id_login_sign_layout).performClick();
        SignActivity sign = follow(SignActivity.class);
        String phone = "13800000123";
        setText(sign, R.id.etPhone, phone);
        sign.findViewById(R.id.ivCaptcha).performClick();
        // The captcha arrives asynchronously. The code request only follows once the ImageView
        // holds a decoded BitmapDrawable, not a placeholder.
        waitFor("captcha image", () -> ((ImageView) sign.findViewById(R.id.ivCaptcha)).getDrawable() instanceof BitmapDrawable);
        sign.findViewById(R.id.btnGetCode).performClick();
        waitFor("code sent", () -> "发送成功".equals(lastToast()));
        // The stub server records each SMS code it issues, so the test types the exact code sent
        // to this phone.
        setText(sign, R.id.etVerifyCode, server.lastSmsCode(phone));
        setText(sign, R.id.etNickName, "新朋友");
        setText(sign, R.id.etPwd, "pass123");
        // The confirmation differs on purpose ("pass124" against "pass123"). The first register
        // tap must stop at the mismatch toast, and that toast is asserted right after the click,
        // without waiting, so the check runs before any request.
        setText(sign, R.id.etConfirmPwd, "pass124");
        sign.findViewById(R.id.checkAgree).performClick();
        sign.findViewById(R.id.btnRegister).performClick();
        assertEquals("两次输入的密码不一致", lastToast());
        setText(sign, R.id.etConfirmPwd, "pass123");
        screenshot(sign, "login-01-sign");
        sign.findViewById(R.id.btnRegister).performClick();
        confirmStatus("恭喜你,注册成功");

        // The same LoginActivity from the start of the test is reused. A successful login finishes
        // it, and the user id must match in both `App.userId` and the "userId" preference.
        submitLogin(login, phone, "pass123");
        waitFor("login", login::isFinishing);
        assertFalse(token().isEmpty());
        assertNotNull(App.userId);
        assertEquals(App.userId, PrefsUtil.getString(app(), "userId", ""));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity login = openLogin(startApp());
        // The account exists but the password is wrong. The error toast must appear, the screen
        // must stay open, and no token may be stored.
        submitLogin(login, "19900000001", "654321");
        waitFor("server message", () -> "账号或密码错误".equals(lastToast()));
        screenshot(login, "login-02-wrong-password");
        assertFalse(login.isFinishing());
        assertTrue(token().isEmpty());
    }

    @Test
    public void resetThenLogInWithTheNewPassword() {
        LoginActivity login = openLogin(startApp());
        login.findViewById(R.id.id_login_forget_password).performClick();
        ResetPwdActivity reset = follow(ResetPwdActivity.class);
        String phone = "19900000002";
        setText(reset, R.id.etPhone, phone);
        reset.findViewById(R.id.tvSendCode).performClick();
        waitFor("code sent", () -> "发送成功".equals(lastToast()));
        setText(reset, R.id.etVerifyCode, server.lastSmsCode(phone));
        setText(reset, R.id.etPwd, "newpass1");
        setText(reset, R.id.etConfirmPwd, "newpass1");
        reset.findViewById(R.id.btnReset).performClick();
        confirmStatus("重置密码成功");

        // The old password "123456" is tried first and must be refused. This shows the reset
        // replaced the password, so the later success proves the new one is in force.
        submitLogin(login, phone, "123456");
        waitFor("old password refused", () -> "账号或密码错误".equals(lastToast()));
        submitLogin(login, phone, "newpass1");
        waitFor("login", login::isFinishing);
        assertFalse(token().isEmpty());
    }

    @Test
    public void expiredTokenLogsOutToTheLoginScreen() {
        MainActivity main = loginAs("19900000003", "123456");
        // The session is replaced with a token the server will not accept. Opening tab_04 (the me
        // tab, which loads get_user) then fails, so the app clears the token and returns to
        // LoginActivity.
        PrefsUtil.putString(app(), "token", "expired");
        main.findViewById(R.id.tab_04).performClick();
        LoginActivity login = follow(LoginActivity.class);
        assertTrue(token().isEmpty());
        assertNotNull(login.findViewById(R.id.etAccount));
    }

    @Test
    public void logOutFromTheLockScreenEndsTheSession() {
        MainActivity main = loginAs("19900000001", "123456");
        // The session token is kept so that, after logout, it can be tried directly against the
        // API.
        String token = token();
        // The per-user "certPwd" preference is seeded before CertActivity is launched with
        // typeFilter 1, so the screen opens with a stored entry for this user.
        PrefsUtil.putString(app(), "certPwd" + App.userId, "1:1357");
        CertActivity cert = launch(CertActivity.class, new Intent(app(), CertActivity.class).putExtra("typeFilter", 1));
        cert.findViewById(R.id.tvLogout).performClick();
        follow(LoginActivity.class);
        assertTrue(token().isEmpty());
        assertTrue(main.isFinishing());
        // The test expects `apiAs` with the pre-logout token to fail with an AssertionError,
        // meaning the server ended that session and did not only forget it locally.
        assertThrows(AssertionError.class, () -> apiAs(token, "get_user"));
    }

    @Test
    public void loginScreenCachesTheHostConfig() {
        openLogin(startApp());
        // Opening the login screen fetches the host configuration. The test waits until the cached
        // "host_cached" value contains the stub's websocket URL, and then the API base URL must
        // point at the stub.
        waitFor("host config", () -> PrefsUtil.getString(app(), "host_cached", "").contains(server.wsUrl()));
        assertEquals(server.baseUrl(), UrlConfig.apiBaseUrl);
    }

    @Test
    public void loginNeedsBothFields() {
        LoginActivity login = openLogin(startApp());
        // With only the account filled, the click is rejected on the device and the loading layout
        // stays in CONTENT. Once the password is added, the same click moves it to LOADING,
        // meaning a request was started.
        setText(login, R.id.etAccount, "19900000001");
        login.findViewById(R.id.id_login_login_btn).performClick();
        TransLayout loading = login.findViewById(R.id.id_login_loading_layout);
        assertEquals(StatefulLayout.State.CONTENT, loading.getState());
        setText(login, R.id.etPwd, "123456");
        login.findViewById(R.id.id_login_login_btn).performClick();
        assertEquals(StatefulLayout.State.LOADING, loading.getState());
    }

    @Test
    public void signUpFormChecks() {
        SignActivity sign = launch(SignActivity.class, new Intent(app(), SignActivity.class));
        // `fields` has four entries and `toasts` has five. Pass i fills `fields[i-1]` and clicks
        // register, so each pass expects the message for the first field still missing. For
        // example, pass 0 has nothing filled and expects "输入手机号", and pass 1 has only the phone
        // and expects "输入验证码". On pass 4 every field holds the same "13800000124", so only
        // non-emptiness is checked, and the unticked agreement box produces the last toast.
        int[] fields = {R.id.etPhone, R.id.etVerifyCode, R.id.etNickName, R.id.etPwd};
        String[] toasts = {"输入手机号", "输入验证码", "输入昵称", "输入密码", "请勾选注册协议"};
        for (int i = 0; i < toasts.length; i++) {
            if (i > 0) setText(sign, fields[i - 1], "13800000124");
            sign.findViewById(R.id.btnRegister).performClick();
            assertEquals(toasts[i], lastToast());
        }
        // "12345" is not a valid phone number, so the get-code button refuses it on the device
        // instead of requesting a code.
        setText(sign, R.id.etPhone, "12345");
        sign.findViewById(R.id.btnGetCode).performClick();
        assertEquals("手机号错误", lastToast());
    }

    @Test
    public void resetFormChecks() {
        ResetPwdActivity reset = launch(ResetPwdActivity.class, new Intent(app(), ResetPwdActivity.class));
        // The reset form checks in order: phone, then code, then the password match. The code
        // "123456" is never verified, because the mismatch toast comes first and is asserted
        // without waiting.
        reset.findViewById(R.id.btnReset).performClick();
        assertEquals("输入手机号", lastToast());
        setText(reset, R.id.etPhone, "19900000002");
        reset.findViewById(R.id.btnReset).performClick();
        assertEquals("输入验证码", lastToast());
        setText(reset, R.id.etVerifyCode, "123456");
        setText(reset, R.id.etPwd, "abc123");
        setText(reset, R.id.etConfirmPwd, "abc124");
        reset.findViewById(R.id.btnReset).performClick();
        assertEquals("密码不一致", lastToast());
    }
}
