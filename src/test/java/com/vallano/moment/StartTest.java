/*
 * Robolectric tests of the app's first start from a launcher intent. One test accepts the privacy
 * dialog, checks that the consent flag is stored, and follows on to the main screen and its tab
 * views. The other declines and checks that the flag stays false and the splash finishes. Both
 * tests build their start the same way through launcher(), then read the dialog the splash showed
 * from ShadowDialog.getLatestDialog().
 */
package com.vallano.moment;

import android.app.Dialog;
import android.content.Intent;

import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.media2.PrefsUtil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** First start: the privacy dialog, then the home screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    private SplashActivity launcher() {
        // MAIN with the LAUNCHER category matches the intent a tap on the home-screen icon sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return launch(SplashActivity.class, intent);
    }

    @Test
    public void agreeingReachesMainWithTabs() {
        SplashActivity splash = launcher();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        screenshot(dialog.getWindow().getDecorView(), "01-privacy");
        dialog.findViewById(R.id.tvAgree).performClick();
        // The false default means the assertion passes only if agreeing actually wrote true under
        // privacy_status.
        assertTrue(PrefsUtil.getBoolean(app(), "privacy_status", false));

        MainActivity main = follow(MainActivity.class);
        // This is an identity check: the static instance MainActivity keeps must be the very
        // activity just followed, not an older one.
        assertTrue(MainActivity.getInstance() == main);
        assertNotNull(main.findViewById(R.id.tab_01));
        assertNotNull(main.findViewById(R.id.tab_05));
        screenshot(main, "02-main");
    }

    @Test
    public void denyingClosesTheTask() {
        SplashActivity splash = launcher();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDisagree).performClick();
        // An unwritten key also reads false here, so declining only has to avoid storing true.
        assertFalse(PrefsUtil.getBoolean(app(), "privacy_status", false));
        assertTrue(splash.isFinishing());
    }
}
