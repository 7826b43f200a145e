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
        MainActivity main = startApp();
        idle(3000);
        View row = find(main.getWindow().getDecorView(), "曼联");
        while (row.getId() != R.id.linearContent) row = (View) row.getParent();
        row.performClick();
        LiveActivity live = follow(LiveActivity.class);
        idle(3000);
        androidx.fragment.app.Fragment lf = null;
        for (androidx.fragment.app.Fragment f : live.getSupportFragmentManager().getFragments()) if (f instanceof com.vallano.moment.module.live.LeagueListFrag) lf = f;
        androidx.recyclerview.widget.RecyclerView rv = lf.requireView().findViewById(R.id.rvData);
        rv.getChildAt(0).performClick();
        idle(3000);
        System.out.println("TITLE " + ((TextView) live.findViewById(R.id.tv_title)).getText());
        System.out.println("VIEWER9002 " + api("get_match/2/detail/5002", "member_id", "10002").optJSONObject("data").optJSONObject("detail").optString("viewer"));
        server.switchMatch("9002", "5003");
        idle(3000);
        System.out.println("TITLE2 " + ((TextView) live.findViewById(R.id.tv_title)).getText());
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        System.out.println("PLAYING " + ((com.vallano.moment.widget.DanmakuVideoPlayer) live.findViewById(R.id.jz_video)).isInPlayingState());
        live.finish();
        idle(1000);
        System.out.println("FLOAT " + com.yhao.floatwindow.FloatWindow.get("float_window_video") + " dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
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
