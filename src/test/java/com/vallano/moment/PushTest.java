/*
 * Drives a chat notification from delivery to the screen it opens. tapPushFrom stops every started
 * activity and hands a friend-message push to MobPush. It then takes the single resulting
 * notification's content intent, launches SplashActivity with it, and expects MainActivity
 * followed by OpenClickActivity. The two tests differ only in the session before the tap: with
 * nobody logged in the flow ends at LoginActivity, and with the recipient logged in it ends at the
 * sender's P2PActivity.
 */
package com.vallano.moment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.login.LoginActivity;
import com.vallano.moment.module.login.SplashActivity;
import com.vallano.moment.module.other.OpenClickActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A chat push tapped while the app is in the background, through the launcher and OpenClickActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends AppTest {

    /** Stopped here already; the base class would pause them a second time. */
    private final List<ActivityController<?>> backgrounded = new ArrayList<>();

    @Before
    public void resetPush() {
        // Each test starts from a reset MobPush before anything is delivered in it.
        MobPush.reset();
    }

    @After
    public void destroyBackgrounded() {
        // Activities moved to backgrounded are no longer in the base class's started list, so they
        // are destroyed here after each test instead.
        for (ActivityController<?> c : backgrounded) c.destroy();
    }

    /** Sends the app to the background, delivers a friend's message push and taps it: the launcher opens. */
    private void tapPushFrom(String from, String fromName, String to) {
        for (ActivityController<?> c : started) {
            c.pause().stop();
            backgrounded.add(c);
        }
        // Emptied so the base class no longer drives these controllers.
        started.clear();
        MobPushNotifyMessage msg = new MobPushNotifyMessage();
        msg.setTitle(fromName);
        msg.setContent("hello");
        msg.setMobNotifyId("n1");
        msg.setChannel(1);
        // The extras carry the routing: type friend, from as the sender uid and to as the
        // recipient. The logged-in test later reads from back as the opened chat's uid extra.
        HashMap<String, String> extras = new HashMap<>();
        extras.put("type", "friend");
        extras.put("from", from);
        extras.put("from_name", fromName);
        extras.put("to", to);
        extras.put("timestamp", "1700000000");
        msg.setExtrasMap(extras);
        MobPush.deliverNotification(app(), msg);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        // Exactly one notification must be posted for this one push; its content intent is what a
        // user's tap would fire.
        assertEquals(1, shown.size());
        Intent tap = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The tap enters through SplashActivity, and the follow calls then expect MainActivity and
        // OpenClickActivity in that order.
        launch(SplashActivity.class, tap);
        follow(MainActivity.class);
        follow(OpenClickActivity.class);
    }

    @Test
    public void pushOpenedWhileLoggedOutGoesToLogin() {
        startApp();
        // No login happens in this test, so the tap must end at LoginActivity rather than at a
        // chat.
        tapPushFrom("7", "someone", "8");
        follow(LoginActivity.class);
    }

    @Test
    public void pushOpenedWhileLoggedInOpensThatChat() {
        String me = register("13800005551", "pass123");
        String friend = register("13800005552", "pass123");
        loginAs("13800005551", "pass123");
        // u5552 is the nickname Peer would derive from this phone ("u" plus the digits after the
        // seventh), and the title assertion below expects exactly it.
        tapPushFrom(friend, "u5552", me);
        P2PActivity chat = follow(P2PActivity.class);
        assertEquals(friend, chat.getIntent().getStringExtra("uid"));
        assertEquals("u5552", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
    }
}
