package com.vallano.moment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.live.LiveActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveDebugTest extends AppTest {
    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    public static class Spy {
        @org.greenrobot.eventbus.Subscribe
        public void on(app.event.RoomMessageEvent e) { System.out.println("SPY room " + e.getMsg().getRoomId() + " " + e.getMsg().getContent() + " " + e.getMsg().getContent_type()); }
        @org.greenrobot.eventbus.Subscribe
        public void on2(app.event.JoinRoomEvent e) { System.out.println("SPY join " + e.getRoom()); }
    }
    @Test
    public void debug() throws Exception {
        register("13800000210", "pass123");
        String u = api("login", "username", "13800000210", "password", "pass123").optJSONObject("data").optString("token");
        String anchor = api("login", "username", "19900000001", "password", "123456").optJSONObject("data").optString("token");
        apiAs(u, "apply_friend/10001", "msg", "hi");
        apiAs(anchor, "apply_friend_agree/1");
        MainActivity main = loginAs("13800000210", "pass123");
        idle(3000);
        View row = find(main.getWindow().getDecorView(), "曼联");
        while (row.getId() != R.id.linearContent) row = (View) row.getParent();
        row.performClick();
        LiveActivity live = follow(LiveActivity.class);
        idle(3000);
        ((androidx.viewpager.widget.ViewPager) live.findViewById(R.id.layout_view_pager)).setCurrentItem(3);
        idle(1000);
        androidx.fragment.app.Fragment chat = null;
        for (androidx.fragment.app.Fragment f : live.getSupportFragmentManager().getFragments()) if (f instanceof com.vallano.moment.module.live.ChatFrag) chat = f;
        System.out.println("CHATFRAG " + chat);
        View cv = chat.requireView();
        ((android.widget.EditText) cv.findViewById(R.id.etInput)).setText("你好主播");
        cv.findViewById(R.id.tvSend).performClick();
        idle(2000);
        System.out.println("OFFLINE " + apiAs(anchor, "get_off_line_msg"));
        apiAs(anchor, "send_msg", "to", main == null ? "" : com.vallano.moment.core.App.userId, "type", "friend", "content_type", "txt", "content", "主播的回复");
        idle(3000);
        dump(cv, "");
    }
    void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
    }
    static View find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = find(((ViewGroup) v).getChildAt(i), s); if (r != null) return r; }
        return null;
    }
}
