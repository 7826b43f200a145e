package com.vallano.moment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.GroupAtActivity;
import com.vallano.moment.module.chat.TeamChatActivity;
import com.vallano.moment.module.chat.group.CreateGroupChatActivity;
import com.vallano.moment.module.chat.group.GroupAllUserActivity;
import com.vallano.moment.module.chat.group.GroupAnnounceActivity;
import com.vallano.moment.module.chat.group.GroupDetailsActivity;
import com.vallano.moment.module.chat.group.GroupForbiddenUserActivity;
import com.vallano.moment.module.chat.group.GroupNoticeDetailsActivity;
import com.vallano.moment.module.chat.group.GroupOperateMemberActivity;
import com.vallano.moment.module.chat.group.GroupTransferActivity;
import com.vallano.moment.module.chat.group.GroupUserNameActivity;
import com.vallano.moment.module.chat.group.JoinGroupAgreeActivity;
import com.vallano.moment.module.chat.group.ShowQRCodeActivity;
import com.vallano.moment.module.contact.GroupManagerActivity;
import com.vallano.moment.module.other.RecordMediaActivity;
import com.vallano.moment.module.other.ScanGroupDetailsActivity;
import com.vallano.moment.module.user.userInfo.CropActivity;
import com.vallano.moment.module.user.userInfo.EditNameActivity;
import com.cjt2325.cameralibrary.JCameraView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Group chat and group management from the app's start; the other members act through the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupTest extends AppTest {
    private static final String PWD = "pass123";

    /** An account driven through the stub server's HTTP API, as its own app would. */
    final class Peer {
        final String phone, uid, token;

        Peer(String phone) {
            this.phone = phone;
            uid = register(phone, PWD);
            token = api("login", "username", phone, "password", PWD).optJSONObject("data").optString("token");
        }

        JSONObject call(String endpoint, String... pairs) {
            return apiAs(token, endpoint, pairs);
        }

        /** The group as this account sees it (detail_group data). */
        JSONObject details(String gid) {
            return call("detail_group/" + gid).optJSONObject("data");
        }

        /** This account's entry in the group's member list. */
        JSONObject member(String gid, Peer who) {
            JSONArray lists = call("lists_member_group/" + gid).optJSONObject("data").optJSONArray("lists");
            for (int i = 0; i < lists.length(); i++) if (who.uid.equals(lists.optJSONObject(i).optString("uid"))) return lists.optJSONObject(i);
            return null;
        }

        String name() {
            return "u" + phone.substring(7);
        }

        /** Requests friendship with other, who agrees. */
        void befriend(Peer other) {
            call("apply_friend/" + other.uid);
            other.call("apply_friend_agree/" + other.call("apply_friend_lists").optJSONArray("data").optJSONObject(0).optString("nid"));
        }

        /** Creates a group with the given members and returns its gid. */
        String createGroup(Peer... members) {
            JSONArray uids = new JSONArray();
            for (Peer p : members) uids.put(p.uid);
            return call("create_group", "members", uids.toString()).optJSONObject("data").optString("gid");
        }

        /** What this account was sent while away (msg, revoke, group_del_msg ...), as text. */
        String offline() {
            return call("get_off_line_msg").optJSONObject("data").toString();
        }
    }

    private Peer me, friend;
    private String gid;

    /** me and a friend in a group that owner created with the other one; me logged in to the app. */
    private MainActivity groupOf(boolean meOwns) {
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        friend.befriend(me);
        gid = meOwns ? me.createGroup(friend) : friend.createGroup(me);
        return loginAs(me.phone, PWD);
    }

    /** The group's chat, then its details once they have loaded. */
    private GroupDetailsActivity openDetails(TeamChatActivity chat) {
        chat.findViewById(R.id.ivMore).performClick();
        GroupDetailsActivity details = follow(GroupDetailsActivity.class);
        waitFor("details", () -> text(details, R.id.tvTitle).contains("("));
        return details;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Hands child's result to parent, which started it for a result. */
    private void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }

    /** The row of the list whose name text reads name. */
    private View rowNamed(RecyclerView list, String name) {
        View[] found = new View[1];
        waitFor("row " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.tvName);
                if (t != null && name.equals(t.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The view holder of a list row once the list shows it. */
    private View row(RecyclerView list, int position) {
        View[] row = new View[1];
        waitFor("row " + position, () -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            row[0] = h == null ? null : h.itemView;
            return row[0] != null;
        });
        return row[0];
    }

    /** Contacts tab → my groups → the first group → its chat, as a member opens it. */
    private TeamChatActivity openGroupChat(MainActivity main) {
        main.findViewById(R.id.tab_02).performClick();
        main.findViewById(R.id.bachAdd).performClick();
        GroupManagerActivity groups = follow(GroupManagerActivity.class);
        row(groups.findViewById(R.id.rvContent), 0).performClick();
        return follow(TeamChatActivity.class);
    }

    private boolean shows(TeamChatActivity chat, String content) {
        for (MsgBean m : chat.getMessages()) if (content.equals(m.getContent())) return true;
        return false;
    }

    @Test
    public void createGroupFromFriendsAndTalk() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        MainActivity main = loginAs(me.phone, PWD);
        main.findViewById(R.id.tab_01).performClick();
        main.findViewById(R.id.ivMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llMenuFirst).performClick();
        CreateGroupChatActivity create = follow(CreateGroupChatActivity.class);
        row(create.findViewById(R.id.rvContacts), 0).performClick();
        create.findViewById(R.id.tvConfirm).performClick();
        TeamChatActivity chat = follow(TeamChatActivity.class);
        String gid = chat.getChatId();

        setText(chat, R.id.etInput, "大家好");
        chat.findViewById(R.id.tvSend).performClick();
        waitFor("message reaches the friend", () -> friend.offlineText().contains("大家好"));

        friend.call("send_msg", "to", gid, "type", "group", "content_type", "txt", "content", "你好", "verify", "v1");
        waitFor("friend's message shown", () -> shows(chat, "你好"));
        screenshot(chat, "group-01-chat");
    }
}
