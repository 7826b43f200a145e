/*
 * Drives the chats tab and the one-to-one chat screen while a second account, friend, sends, reads
 * and unfriends through Peer calls. Every test calls friends() first, logs in as me, and calls
 * online() before steps that expect pushes rather than the start-up sync. Results are read from
 * chats-list rows and P2PActivity's message list on screen. The server side is checked through the
 * friend's offline queue, which friendGets and friendGot poll. The me and friend fields are shared
 * by all helpers and are set again by each test.
 */
package com.vallano.moment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.db.DbDao;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.chat.P2PDetailsActivity;

import app.chat.ChatUtilsKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The chats tab and the one-to-one chat from the app's start; the other account acts through the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends PeerAppTest {
    /**
     * Set by friends(): me is the account the app logs into, and friend is driven only through its
     * Peer methods.
     */
    private Peer me, friend;

    /**
     * Only friend calls befriend, yet every test then opens friend's chat from me's app, so this
     * one call has to make them friends both ways.
     */
    private void friends() {
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        friend.befriend(me);
    }

    /** Waits for the app's real-time connection (the friend sees me online). */
    private MainActivity online(MainActivity main) {
        // Polls friend's view of me through get_friend_info until data.state reads online. Tests
        // that send while me is logged in call this first, so messages are not sent before me's
        // real-time connection is up.
        waitFor("connection", () -> "online".equals(friend.call("get_friend_info/" + me.uid).optJSONObject("data").optString("state")));
        return main;
    }

    /** The chats tab's row titled name once shown; null if none. */
    private View chatRow(MainActivity main, String name) {
        // layout(main) runs before the scan so rows bound since the last frame are attached. Only
        // attached children are scanned, so a row that is not laid out comes back as null.
        RecyclerView list = main.findViewById(R.id.rvList);
        layout(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvName);
            if (name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Casts without checking, so id must name a TextView inside row.
     */
    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types text and sends it; waits for the server to take it. */
    private MsgBean send(P2PActivity chat, String text) {
        setText(chat, R.id.etInput, text);
        // After the click the new message is expected at index 0 of getMessages(). The content
        // check makes sure an older message was not picked up by mistake.
        chat.findViewById(R.id.tvSend).performClick();
        MsgBean msg = chat.getMessages().get(0);
        assertEquals(text, msg.getContent());
        // Returns the MsgBean the chat itself holds, so callers can poll its status as it changes.
        return msg;
    }

    private boolean friendGot(String field, String value) {
        // Reads the queue once, with no waiting. Callers must already know the message reached the
        // server, as failedMessageIsResent does by waiting for status 0.
        JSONArray msgs = friend.offline().optJSONArray("msg");
        for (int i = 0; i < msgs.length(); i++) if (value.equals(msgs.optJSONObject(i).optString(field))) return true;
        return false;
    }

    /** Waits for the friend to take the message with this content (taking empties the friend's queue); its mid. */
    private String friendGets(String content) {
        // A one-element array lets the lambda store the mid, because captured locals must be
        // effectively final.
        String[] mid = new String[1];
        waitFor("friend gets " + content, () -> {
            JSONArray msgs = friend.offline().optJSONArray("msg");
            // Each polled batch is scanned to the end, so if two messages share the content the
            // later mid wins. Until a match appears mid[0] stays null and the wait goes on.
            for (int i = 0; i < msgs.length(); i++) if (content.equals(msgs.optJSONObject(i).optString("content"))) mid[0] = msgs.optJSONObject(i).optString("mid");
            return mid[0] != null;
        });
        return mid[0];
    }

    /**
     * Returns the first match in list order, or null if no message has this content.
     */
    private static MsgBean withContent(List<MsgBean> msgs, String content) {
        for (MsgBean m : msgs) if (content.equals(m.getContent())) return m;
        return null;
    }

    @Test
    public void liveMessageShowsInTheChatsTabWithItsUnreadCount() {
        friends();
        // online() is needed because both messages below are sent after login and must arrive as
        // live pushes.
        MainActivity main = online(loginAs(me.phone, PWD));
        main.findViewById(R.id.tab_01).performClick();
        friend.say(me, "晚上踢球吗");
        friend.say(me, "七点");
        // The unread badge must reach 2, one for each message. The row is looked up again on every
        // poll.
        waitFor("row", () -> chatRow(main, friend.nick) != null && "2".equals(text(chatRow(main, friend.nick), R.id.tvUnread)));
        // The row's preview shows the later message.
        assertEquals("七点", text(chatRow(main, friend.nick), R.id.tvContent));
        screenshot(main, "chat-01-recent");
    }

    @Test
    public void offlineAndLiveMessagesCountBeforeTheChatsTabIsOpened() {
        friends();
        // Sent before login, so this message reaches me through the start-up sync rather than a
        // push.
        friend.say(me, "你不在线时说的");
        MainActivity main = online(loginAs(me.phone, PWD));
        // The chats-tab badge must read 1 from the synced message before the live one is sent, so
        // the two paths are checked one at a time.
        waitFor("synced badge", () -> "1".equals(badge(main, R.id.tab_01)));
        friend.say(me, "现在说的");
        waitFor("live badge", () -> "2".equals(badge(main, R.id.tab_01)));
        main.findViewById(R.id.tab_01).performClick();
        View row = chatRow(main, friend.nick);
        assertEquals("现在说的", text(row, R.id.tvContent));
        assertEquals("2", text(row, R.id.tvUnread));
    }

    @Test
    public void receivedVoiceIsDownloadedForPlaying() {
        friends();
        // The two files differ in size (2 bytes and 1 byte), so each wait below can tell by length
        // which file reached the cache.
        String away = upload("voice/away.amr", new byte[]{1, 2}), live = upload("voice/live.amr", new byte[]{3});
        // Sent while me is logged out, so this voice message comes through the sync.
        friend.call("send_msg", "to", me.uid, "type", "friend", "content_type", "voice", "content", away, "remark", "2", "verify", "v1");
        MainActivity main = online(loginAs(me.phone, PWD));
        main.findViewById(R.id.tab_01).performClick();
        // The synced voice must appear, all 2 bytes of it, at the cache path getAudioCachePath
        // derives from its URL, once the chats tab is open.
        waitFor("synced voice cached", () -> new File(ChatUtilsKt.getAudioCachePath(away)).length() == 2);
        // Sent after online(), so it comes as a push; its 1-byte file is awaited the same way.
        friend.call("send_msg", "to", me.uid, "type", "friend", "content_type", "voice", "content", live, "remark", "1", "verify", "v2");
        waitFor("live voice cached", () -> new File(ChatUtilsKt.getAudioCachePath(live)).length() == 1);
    }

    @Test
    public void pinAndDeleteChangeTheList() {
        friends();
        Peer third = new Peer("13800000003");
        third.befriend(me);
        third.say(me, "早");
        friend.say(me, "晚");
        MainActivity main = loginAs(me.phone, PWD);
        main.findViewById(R.id.tab_01).performClick();
        RecyclerView list = main.findViewById(R.id.rvList);
        // No online() here: both messages are sent before login and arrive in the start-up sync.
        waitFor("two rows", () -> chatRow(main, third.nick) != null && chatRow(main, friend.nick) != null);
        // Records the order the app chose instead of assuming one, then pins whichever row is
        // second.
        String second = text(list.getChildAt(1), R.id.tvName);
        String first = text(list.getChildAt(0), R.id.tvName);

        chatRow(main, second).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPin).performClick();
        layout(main);
        // Pinning moves the former second row to the top.
        assertEquals(second, text(list.getChildAt(0), R.id.tvName));

        // The former first row now sits at position 1; chatRow finds it by name.
        chatRow(main, first).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        layout(main);
        // Confirming the delete leaves one item, the pinned row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(null, chatRow(main, first));
    }

    @Test
    public void textGoesBothWays() {
        friends();
        friend.say(me, "你好");
        MainActivity main = online(loginAs(me.phone, PWD));
        P2PActivity chat = openChat(main, friend.nick, P2PActivity.class);
        send(chat, "你好呀");
        // Keeps the first message's mid so that only that message is marked read below.
        String firstMid = friendGets("你好呀");
        send(chat, "在吗");
        friendGets("在吗");
        // The friend has read the first message only: isRead true shows 未读.
        friend.call("read_msg", "uid", me.uid, "mid", firstMid);
        waitFor("first read", () -> !withContent(chat.getMessages(), "你好呀").getIsRead());
        // The second message stays isRead true both on screen and in the stored rows under
        // friend's chat key, which is "friend" plus the uid.
        assertTrue(withContent(chat.getMessages(), "在吗").getIsRead());
        assertTrue(withContent(stored("friend" + friend.uid), "在吗").getIsRead());
        friend.say(me, "收到");
        // layout(chat) runs before message() so the pushed reply has been bound into a view.
        waitFor("reply shown", () -> message(layout(chat), "收到") != null);
        screenshot(chat, "chat-02-p2p");
    }

    @Test
    public void sentPictureReachesTheFriend() throws Exception {
        friends();
        friend.say(me, "发张图");
        P2PActivity chat = openChat(loginAs(me.phone, PWD), friend.nick, P2PActivity.class);
        // Writes a real 30×20 red PNG to external storage so the chat has a file to upload. PNG is
        // lossless, so the quality value 100 has no effect.
        File photo = new File(Environment.getExternalStorageDirectory(), "shot.png");
        photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera click starts an activity, which is never run: the test answers it directly
        // with RESULT_OK and the extras path and type 1.
        chat.findViewById(R.id.tvCamera).performClick();
        Intent camera = Shadows.shadowOf(chat).getNextStartedActivity();
        Shadows.shadowOf(chat).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("path", photo.getAbsolutePath()).putExtra("type", 1));
        JSONObject[] got = new JSONObject[1];
        // Waits for any message of content_type img in friend's queue, keeping the last one in
        // each batch.
        waitFor("friend gets the picture", () -> {
            JSONArray msgs = friend.offline().optJSONArray("msg");
            for (int i = 0; i < msgs.length(); i++) if ("img".equals(msgs.optJSONObject(i).optString("content_type"))) got[0] = msgs.optJSONObject(i);
            return got[0] != null;
        });
        String url = got[0].optString("content");
        // The content must be a URL under the server's oss/ path, and downloading it must give
        // exactly as many bytes as the PNG written above.
        assertTrue(url, url.startsWith(server.baseUrl() + "oss/"));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(photo.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void failedMessageIsResent() {
        friends();
        friend.say(me, "在吗");
        P2PActivity chat = openChat(loginAs(me.phone, PWD), friend.nick, P2PActivity.class);
        // Friend removes me before me sends, so the send is expected to fail (status 2) and show
        // the alert icon on the newest row, at position 0.
        friend.call("del_friend/" + me.uid);
        MsgBean msg = send(chat, "还在");
        waitFor("failed", () -> msg.getMsgStatus() == 2);
        View alert = row(chat, chat.findViewById(R.id.rvChat), 0).findViewById(R.id.message_item_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());

        // The friendship is restored from me's side. Tapping the alert resends the same MsgBean,
        // which must then reach status 0.
        me.befriend(friend);
        alert.performClick();
        waitFor("resent", () -> msg.getMsgStatus() == 0);
        // One read is enough because status 0 was awaited first.
        assertTrue(friendGot("content", "还在"));
    }

    @Test
    public void recallOwnMessage() {
        friends();
        friend.say(me, "说点啥");
        P2PActivity chat = openChat(online(loginAs(me.phone, PWD)), friend.nick, P2PActivity.class);
        MsgBean msg = send(chat, "说错了");
        waitFor("sent", () -> msg.getMsgStatus() == 0);
        // The mid is read only after status 0. The friend's queue is then checked for a revoke
        // entry carrying it.
        String mid = msg.getMid();
        messageMenu(chat, "说错了", R.id.tvWithdraw);
        // The recalled message stays at index 0, with its content replaced by the recall notice.
        waitFor("recalled here", () -> "此消息已撤回".equals(chat.getMessages().get(0).getContent()));
        // Checks the raw JSON text: revoke must be an array whose first entry starts with this
        // mid.
        assertTrue(friend.offline().toString().contains("\"revoke\":[{\"mid\":\"" + mid));
    }

    @Test
    public void noRecallAfter180Seconds() {
        friends();
        friend.say(me, "说点啥");
        P2PActivity chat = openChat(loginAs(me.phone, PWD), friend.nick, P2PActivity.class);
        MsgBean msg = send(chat, "太晚了");
        waitFor("sent", () -> msg.getMsgStatus() == 0);
        msg.setTimestamp(msg.getTimestamp() - 181);  // sent 181 s ago
        // Recall is allowed for 180 seconds, so 181 is just past that limit. The long-press menu
        // must still offer delete but hide withdraw.
        message(layout(chat), "太晚了").findViewById(R.id.tvContent).performLongClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvWithdraw).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).getVisibility());
    }

    /** Dates the stored message back by days, as if the app had kept it that long. */
    private void age(Peer from, String content, int days) {
        for (MsgBean m : stored("friend" + from.uid)) {
            if (content.equals(m.getContent())) m.setTimestamp(m.getTimestamp() - days * 86400);
            DbDao.Companion.getInstance(app()).insertMsg("friend" + from.uid, m, false);
        }
    }

    @Test
    public void autoCleanAndMonthOldMessagesAreDroppedAtTheNextStart() {
        friends();
        Peer third = new Peer("13800000003");
        third.befriend(me);
        friend.say(me, "前天说的");
        third.say(me, "上个月说的");
        third.say(me, "也是前天说的");
        P2PActivity chat = openChat(loginAs(me.phone, PWD), friend.nick, P2PActivity.class);
        // Auto-clean is switched on for friend's chat only, from its details screen.
        chat.findViewById(R.id.ivMore).performClick();
        follow(P2PDetailsActivity.class).findViewById(R.id.tlvAutoClean).performClick();
        // age() edits only what is already stored, so the test waits until both of third's
        // messages are in the database.
        waitFor("stored", () -> stored("friend" + third.uid).size() == 2);
        age(friend, "前天说的", 2);
        age(third, "也是前天说的", 2);
        age(third, "上个月说的", 31);
        // The cleanup is expected to happen when the app restarts.
        startApp();
        // Expected: friend's chat, which has auto-clean on, loses its 2-day-old message. Third's
        // chat, which does not, loses only the 31-day-old one and keeps the 2-day-old one.
        waitFor("cleaned", () -> stored("friend" + friend.uid).isEmpty() && stored("friend" + third.uid).size() == 1);
        assertEquals("也是前天说的", stored("friend" + third.uid).get(0).getContent());
    }

    @Test
    public void clearHistoryEmptiesTheChat() {
        friends();
        friend.say(me, "旧消息");
        P2PActivity chat = openChat(loginAs(me.phone, PWD), friend.nick, P2PActivity.class);
        // The one message from the sync is there before clearing.
        assertEquals(1, chat.getMessages().size());
        chat.findViewById(R.id.ivMore).performClick();
        P2PDetailsActivity details = follow(P2PDetailsActivity.class);
        details.findViewById(R.id.vmgClearHistory).performClick();
        // Confirming must empty both the open chat's list and the stored messages under friend's
        // key.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitFor("cleared", () -> chat.getMessages().isEmpty());
        assertTrue(stored("friend" + friend.uid).isEmpty());
        assertNotNull(details);
    }
}
