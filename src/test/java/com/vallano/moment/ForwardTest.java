/*
 * Drives forwarding of a chat message under Robolectric while the other accounts, Peer objects,
 * send messages and read what they were sent through the server API. forwardFromChat logs in one
 * account, long-presses a friend's text message and picks Forward from its menu. Each test then
 * reaches a target in one of three ways: recent chats, the new-chat friend list, or the group list
 * behind multi-select. forwardTo taps the target row and confirms the ForwardDialog, and
 * waitReceived then polls the receiver's offline messages for the forwarded text. A further test
 * shares a file into the app before login and checks that the forward screen receives it
 * afterwards.
 */
package com.vallano.moment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.chat.ForwardActivity;
import com.vallano.moment.module.chat.ForwardGroupActivity;
import com.vallano.moment.module.chat.ForwardNewChatActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.ForwardDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Forwarding a chat message from its long-press menu; the receivers read what they got through the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForwardTest extends PeerAppTest {

    /** Taps the list row showing name, then confirms the forward dialog. */
    private void forwardTo(Activity screen, int listId, String name) {
        // Rows are matched on the start of their tvName text, so a name that begins another row's
        // name selects the first such row in child order. layout(screen) is run before every scan
        // of the list.
        RecyclerView list = screen.findViewById(listId);
        waitFor("target " + name, () -> {
            layout(screen);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.tvName);
                if (t != null && t.getText().toString().startsWith(name)) {
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
        // getLatestDialog returns the most recently shown dialog; the assertion fails if the row
        // click did not open a ForwardDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ForwardDialog);
        dialog.findViewById(R.id.tvConfirm).performClick();
        // The screen finishing is taken as the forward being done; whether the receiver actually
        // got the message is checked separately.
        waitFor("forward done", screen::isFinishing);
    }

    /** The first message the peer got while away whose content is text; null if none. */
    private JSONObject received(Peer peer, String text) {
        // Goes through the msg array of the peer's offline data in order and returns the first
        // entry whose content equals text exactly.
        JSONArray msgs = peer.offline().optJSONArray("msg");
        for (int i = 0; i < msgs.length(); i++) {
            if (text.equals(msgs.optJSONObject(i).optString("content"))) return msgs.optJSONObject(i);
        }
        return null;
    }

    private JSONObject waitReceived(Peer peer, String text) {
        // A one-element array carries the match out of the lambda, because captured locals must be
        // effectively final; the assignment inside the condition keeps the result of the latest
        // lookup.
        JSONObject[] got = new JSONObject[1];
        waitFor(peer.nick + " gets " + text, () -> (got[0] = received(peer, text)) != null);
        return got[0];
    }

    /** me (logged in) has friends b and c; b has said text to me; returns the forward screen for it. */
    private ForwardActivity forwardFromChat(Peer me, Peer b, String text) {
        // Opens the chat with b by nickname, long-presses b's message with this text and picks the
        // forward item from its menu.
        P2PActivity chat = openChat(loginAs(me.phone, PWD), b.nick, P2PActivity.class);
        messageMenu(chat, text, R.id.tvForward);
        return follow(ForwardActivity.class);
    }

    @Test
    public void forwardToRecentChatReachesTheOtherFriend() {
        Peer me = new Peer("13800000001"), b = new Peer("13800000002"), c = new Peer("13800000003");
        b.befriend(me);
        c.befriend(me);
        // c writes first, so me already has a conversation with c before the forward screen opens;
        // that is the list this test picks c from.
        c.say(me, "在吗");
        b.say(me, "转给C看看");
        ForwardActivity forward = forwardFromChat(me, b, "转给C看看");
        screenshot(forward, "forward-01-recent");
        forwardTo(forward, R.id.recyclerView, c.nick);
        JSONObject got = waitReceived(c, "转给C看看");
        // The forwarded copy arrives from me, not from b who wrote it, and it is still a txt
        // message.
        assertEquals(me.uid, got.optString("from"));
        assertEquals("txt", got.optString("content_type"));
    }

    @Test
    public void fileSharedWhileLoggedOutIsOfferedAfterTheLogin() {
        Peer me = new Peer("13800000001");
        // A MediaStore row with only a display name yields the content Uri that the share intent
        // carries.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Files.FileColumns.DISPLAY_NAME, "赛程.pdf");
        Uri file = app().getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        // The app starts from a send intent while nobody is logged in, so the login screen comes
        // first. After login, the shared file reaches the forward screen as a MsgBean in the data
        // extra.
        startApp(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, file));
        submitLogin(follow(LoginActivity.class), me.phone, PWD);
        MsgBean msg = follow(ForwardActivity.class).getIntent().getParcelableExtra("data");
        // The content is a path containing the file's base name, and the message type is file.
        assertTrue(msg.getContent(), msg.getContent().contains("/赛程"));
        assertEquals("file", msg.getContent_type());
    }

    @Test
    public void forwardToFriendWithoutChatReachesThem() {
        Peer me = new Peer("13800000001"), b = new Peer("13800000002"), c = new Peer("13800000003");
        b.befriend(me);
        c.befriend(me);
        b.say(me, "新朋友也看看");
        ForwardActivity forward = forwardFromChat(me, b, "新朋友也看看");
        // There is no chat with c here, so the target is reached through the new-chat entry, which
        // lists friends.
        forward.findViewById(R.id.rl_create_new_chat).performClick();
        ForwardNewChatActivity friends = follow(ForwardNewChatActivity.class);
        forwardTo(friends, R.id.recyclerView, c.nick);
        assertEquals(me.uid, waitReceived(c, "新朋友也看看").optString("from"));
    }

    @Test
    public void forwardToGroupReachesItsMembers() {
        Peer me = new Peer("13800000001"), b = new Peer("13800000002"), c = new Peer("13800000003");
        b.befriend(me);
        c.befriend(me);
        // c creates the group with me as its only other member and gives it a name, so the group
        // list can be searched by that name.
        String gid = c.call("create_group", "members", "[\"" + me.uid + "\"]", "groupname", "转发群")
                .optJSONObject("data").optString("gid");
        b.say(me, "发到群里");
        ForwardActivity forward = forwardFromChat(me, b, "发到群里");
        forward.findViewById(R.id.rl_create_new_chat).performClick();
        // From the friend list, multi-select leads to the group list, and the group row is found
        // in its rvSearch list.
        follow(ForwardNewChatActivity.class).findViewById(R.id.rlMultiSelect).performClick();
        ForwardGroupActivity groups = follow(ForwardGroupActivity.class);
        forwardTo(groups, R.id.rvSearch, "转发群");
        JSONObject got = waitReceived(c, "发到群里");
        // The group copy is addressed to the gid with type group, and c, as a member, reads it in
        // its own offline data.
        assertEquals("group", got.optString("type"));
        assertEquals(gid, got.optString("to"));
    }
}
