package com.vallano.moment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.login.LoginActivity;
import com.vallano.moment.module.login.SplashActivity;
import com.vallano.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dialog.PrivacyDialog;
import app.net.UrlConfig;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Test helper: a stub server per test on a free loopback port, the app pointed at it through
 * UrlConfig (its own setting), and ways to follow the activities the app starts.
 */
public abstract class AppTest {
    protected StubServer server;
    protected final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws java.io.IOException {
        // Static state lives as long as the test JVM: start each test as a fresh process would.
        app.media2.ActivityTracker.isForeground = true;
        app.media2.ActivityTracker.resumedCount = 0;
        if (app.media2.ActivityTracker.activityStack != null) app.media2.ActivityTracker.activityStack.clear();
        com.mob.pushsdk.MobPush.reset();
        com.vallano.moment.core.App.userId = null;
        // Robolectric empties the main looper between tests; an EventBus whose main-thread poster
        // had a message queued then waits for it forever, so each test gets a new default bus.
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        server = StubServer.start(0);
        UrlConfig.apiBaseUrl = server.baseUrl();
        UrlConfig.wsUrl = server.wsUrl();
        UrlConfig.backupConfigUrl = server.baseUrl() + "config/backup_config.json";
    }

    @After
    public void stopServer() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        com.vallano.moment.db.DbDao.Companion.close(); // the next test opens its own database
        for (String db : app().databaseList()) app().deleteDatabase(db);
        com.vallano.moment.server.SocketThread.Companion.getInstance().release();
        server.stop();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Waits for the app to start an activity of the given type, then starts it as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent i;
            while ((i = Shadows.shadowOf(app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(next[0]);
        return launch(type, next[0]);
    }

    /** From the launcher: agrees to the privacy text (first start) and returns the home screen. */
    protected MainActivity startApp() {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same, started by the given intent (a share, ...). */
    protected MainActivity startApp(Intent intent) {
        launch(SplashActivity.class, intent);
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy instanceof PrivacyDialog && privacy.isShowing()) privacy.findViewById(R.id.tvAgree).performClick();
        return follow(MainActivity.class);
    }

    /** Opens the login screen as the app does: a tab that needs a login ("me"). */
    protected LoginActivity openLogin(MainActivity main) {
        main.findViewById(R.id.tab_04).performClick();
        return follow(LoginActivity.class);
    }

    /** Fills the login form and presses its button; the answer arrives later (waitFor). */
    protected void submitLogin(LoginActivity login, String account, String password) {
        setText(login, R.id.etAccount, account);
        setText(login, R.id.etPwd, password);
        login.findViewById(R.id.id_login_login_btn).performClick();
    }

    /** A logged-in app through the real login screen: start, open login, log in, back home. */
    protected MainActivity loginAs(String phone, String password) {
        MainActivity main = startApp();
        LoginActivity login = openLogin(main);
        submitLogin(login, phone, password);
        waitFor("login of " + phone, login::isFinishing);
        return main;
    }

    /** Signs up through the stub server's API (its SMS code) and returns the new account's uid. */
    protected String register(String phone, String password) {
        api("send_sms", "phone", phone);
        JSONObject answer = api("register", "phone", phone, "nickname", "u" + phone.substring(7),
                "password", password, "code", server.lastSmsCode(phone));
        return answer.optJSONObject("data").optString("uid");
    }

    /** POSTs a form straight to the stub server's API (outside the app) and returns its answer. */
    protected JSONObject api(String endpoint, String... pairs) {
        return apiAs(null, endpoint, pairs);
    }

    /** The same, as the account holding token (from the stub's login answer); null for none. */
    protected JSONObject apiAs(String token, String endpoint, String... pairs) {
        JSONObject answer = answerAs(token, endpoint, pairs);
        if (answer.optInt("code") != 200) fail(endpoint + ": " + answer);
        return answer;
    }

    /** The same, whatever code the server answers. */
    protected JSONObject answerAs(String token, String endpoint, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "v3/" + endpoint).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (token != null) c.setRequestProperty("Authorization", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores bytes on the stub server's file store and returns their URL. */
    protected String upload(String key, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "oss/" + key).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            c.getInputStream().close();
            return server.baseUrl() + "oss/" + key;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The number shown on a home tab (R.id.tab_01, ...), or "" when none. */
    static String badge(MainActivity main, int tab) {
        ViewGroup view = main.findViewById(tab);
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                    && ((TextView) v).getText().toString().matches("\\d+")) return ((TextView) v).getText().toString();
        }
        return "";
    }

    protected void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Text of the latest toast; the app's toasts carry it in tvToast. */
    protected String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.tvToast);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Saves what the activity shows as target/screens/<name>.png. */
    protected void screenshot(Activity activity, String name) {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Lays the activity's window out at 480x800, so its lists bind their rows; returns its root. */
    static View layout(Activity activity) {
        return layout(activity.getWindow().getDecorView());
    }

    static View layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** The first view under view (itself included) of the given type. */
    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, v -> true);
    }

    /** The first view under view (itself included) of the given type that which accepts. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> which) {
        if (type.isInstance(view) && which.test((T) view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, which);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Saves what a window (an activity's or a dialog's decor view) shows as target/screens/<name>.png. */
    protected void screenshot(View root, String name) {
        layout(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
