/*
 * Starts the app and opens the login screen, then taps the agreement link and follows the web
 * activity it starts. The test checks that screen's title, the URL its WebView last loaded and
 * that its back button finishes it.
 */
package com.vallano.moment;

import android.webkit.WebView;
import android.widget.TextView;

import com.vallano.moment.module.login.LoginActivity;
import com.vallano.moment.module.other.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The user agreement, opened from the login screen, in the in-app web page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest extends AppTest {

    @Test
    public void agreementLinkLoadsItsPageAndTitle() {
        LoginActivity login = openLogin(startApp());
        login.findViewById(R.id.id_sign_protocol).performClick();
        WebActivity web = follow(WebActivity.class);
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.titleText)).getText().toString());
        WebView page = web.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the URL passed to loadUrl without fetching
        // anything, so only the address the app built is checked.
        assertEquals("https://web.example/pages/common/protocol", Shadows.shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());
    }
}
