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
    @Test
    public void debug() throws Exception {
        register("13800000202", "pass123");
        MainActivity main = loginAs("13800000202", "pass123");
        waitFor("x", () -> false == true || System.currentTimeMillis() < 0 || true);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
        View v = main.getWindow().getDecorView();
        // click row
        View row = find(v, "曼联");
        while (row.getId() != R.id.linearContent) row = (View) row.getParent();
        row.performClick();
        LiveActivity live = follow(LiveActivity.class);
        end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("DETAIL " + api("get_match/1/detail/5001", "member_id", "10001"));
        System.out.println("MSGS " + api("get_room_msg/9001", "limit", "20", "type", "down", "page", "1"));
        dump(live.getWindow().getDecorView(), "");
    }
    static View find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View r = find(((ViewGroup) v).getChildAt(i), s); if (r != null) return r; }
        return null;
    }
}
