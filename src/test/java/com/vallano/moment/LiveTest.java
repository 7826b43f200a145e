package com.vallano.moment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.live.LiveActivity;
import com.vallano.moment.module.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The live tab, a live room's chat and the replay tab, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest extends AppTest {

    /** The first shown TextView whose text contains part, or null. */
    private static TextView findText(View v, String part) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static TextView shown(Activity a, String part) {
        return findText(a.getWindow().getDecorView(), part);
    }

    /** The live list's row that holds v. */
    private static View matchRow(View v) {
        while (v.getId() != R.id.linearContent) v = (View) v.getParent();
        return v;
    }

    /** Taps the live list's row of the match whose home team is given and opens its room. */
    private LiveActivity openRoom(MainActivity main, String homeTeam) {
        waitFor("match list", () -> shown(main, homeTeam) != null);
        matchRow(shown(main, homeTeam)).performClick();
        LiveActivity live = follow(LiveActivity.class);
        waitFor("room details", () -> "主播1".equals(((TextView) live.findViewById(R.id.tv_title)).getText().toString()));
        return live;
    }

    /** A second account outside the app: logs in through the stub server's API and returns its token. */
    private String otherAccount(String phone) {
        register(phone, "pass123");
        return api("login", "username", phone, "password", "pass123").optJSONObject("data").optString("token");
    }

    @Test
    public void pushedScoreChangesAGuestsLiveList() {
        MainActivity main = startApp();
        waitFor("match list", () -> shown(main, "曼联") != null);
        // The push reaches the app once its socket has subscribed the live channel: push until shown.
        int[] tries = {0};
        waitFor("pushed score", () -> {
            if (tries[0]++ % 25 == 0) server.setScore("5001", 3, 2, 1, "40");
            return shown(main, "40’") != null;
        });
        // A start time such as 13:25 also contains "3:2": read the score beside the minute.
        TextView score = matchRow(shown(main, "40’")).findViewById(R.id.tvLiveStatus);
        assertEquals("3:2", score.getText().toString());
        screenshot(main, "live-01-score");
    }

    @Test
    public void roomMessageFromAnotherAccountArrives() {
        String other = otherAccount("13800000203");
        apiAs(other, "send_room", "to", "9001", "content", "早先的消息", "content_type", "txt");
        register("13800000202", "pass123");
        MainActivity main = loginAs("13800000202", "pass123");
        LiveActivity live = openRoom(main, "曼联");
        // The history is loaded and the room's channel subscribed (the server counts one viewer).
        waitFor("room history", () -> shown(live, "早先的消息") != null);
        waitFor("room subscription", () -> "1".equals(api("get_match/1/detail/5001", "member_id", "10001")
                .optJSONObject("data").optJSONObject("detail").optString("viewer")));

        apiAs(other, "send_room", "to", "9001", "content", "来自另一个账号", "content_type", "txt");
        waitFor("room message", () -> shown(live, "来自另一个账号") != null);
        screenshot(live, "live-02-room-chat");
    }

    @Test
    public void roomChatShowsItsMessagesAfterATabSwitch() {
        String other = otherAccount("13800000204");
        apiAs(other, "send_room", "to", "9001", "content", "早先的消息", "content_type", "txt");
        LiveActivity live = openRoom(startApp(), "曼联");
        waitFor("room history", () -> shown(live, "早先的消息") != null);
        // On 直播 the pager destroys the 聊天室 page's view; back on 聊天室 it is built again.
        ViewPager pager = live.findViewById(R.id.layout_view_pager);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        waitFor("room history again", () -> shown(live, "早先的消息") != null);
    }

    @Test
    public void sendingInARoomNeedsLogin() {
        MainActivity main = startApp();
        LiveActivity live = openRoom(main, "曼联");
        setText(live, R.id.etContent, "游客的话");
        live.findViewById(R.id.tvSend).performClick();
        assertNotNull(follow(LoginActivity.class));
        assertEquals(0, api("get_room_msg/9001", "limit", "20", "type", "down", "page", "1")
                .optJSONObject("data").optJSONArray("data").length());
    }

    @Test
    public void replaysPageInTheVideoTab() {
        MainActivity main = startApp();
        main.findViewById(R.id.tab_05).performClick();
        RecyclerView list = main.currentFragment().requireView().findViewById(R.id.recyclerView);
        // 12 football replays: page 1 holds 10 (and the load-more footer), page 2 the last 2.
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        assertNotNull(shown(main, "次播放"));
        waitFor("second page", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 12;
        });
        screenshot(main, "live-03-replays");
    }
}
