/*
 * Tests group chat and group management end to end. The app, run under Robolectric with native
 * graphics, is logged in as one account, me. Every other account is a Peer that calls the stub
 * server's HTTP API with its own token. Each test sets up accounts, friendships and a group
 * through the API, walks the app's screens by clicking views, and checks the result both on screen
 * and from a peer's view of the server: detail_group, lists_member_group or offline messages. The
 * fields me, friend and gid are set by groupOf or by the test itself and then read by the helpers.
 * Results of screens started for a result are passed on by hand with back.
 */
package com.vallano.moment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.chat.P2PDetailsActivity;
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
import com.vallano.moment.module.chat.newFriends.SelectFriendsActivity;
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
        /**
         * A Peer registers and logs in inside its constructor, so uid and token are ready before
         * any call. The pairs given to call alternate key and value, as in the send_msg calls
         * below.
         */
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

        /** who's entry in the group's member list, as this account sees it. */
        JSONObject member(String gid, Peer who) {
            // The member list is scanned in order, and null is returned when who is not in it.
            JSONArray lists = call("lists_member_group/" + gid).optJSONObject("data").optJSONArray("lists");
            for (int i = 0; i < lists.length(); i++) if (who.uid.equals(lists.optJSONObject(i).optString("uid"))) return lists.optJSONObject(i);
            return null;
        }

        String name() {
            // Builds the display name the tests look for in lists: an eleven-digit phone keeps its
            // last four digits, so one ending in 0002 gives u0002.
            return "u" + phone.substring(7);
        }

        /** Requests friendship with other, who agrees. */
        void befriend(Peer other) {
            call("apply_friend/" + other.uid);
            // The other side agrees to the first entry of its pending application list, so with
            // several pending requests the nid used is whichever one the server lists first.
            other.call("apply_friend_agree/" + other.call("apply_friend_lists").optJSONArray("data").optJSONObject(0).optString("nid"));
        }

        /** Creates a group with the given members and returns its gid. */
        String createGroup(Peer... members) {
            // Only the given members are sent, never the creator. createGroup() with no arguments
            // therefore gives a group of one, which joinByQrCode relies on.
            JSONArray uids = new JSONArray();
            for (Peer p : members) uids.put(p.uid);
            return call("create_group", "members", uids.toString()).optJSONObject("data").optString("gid");
        }

        /** What this account was sent while away (msg, revoke, group_del_msg ...), as text. */
        String offline() {
            // The whole data object comes back as JSON text, so tests check it with contains on
            // exact substrings.
            return call("get_off_line_msg").optJSONObject("data").toString();
        }
    }

    /**
     * Shared by helpers and tests. online reads both me and friend, so both must be set before it
     * runs.
     */
    private Peer me, friend;
    private String gid;

    /** me (the app's user) and a friend in a group owned by me or by the friend; me logged in. */
    private MainActivity groupOf(boolean meOwns) {
        // With meOwns true, me creates the group with friend in it; with false, friend creates it
        // with me, leaving me a plain member.
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        friend.befriend(me);
        gid = meOwns ? me.createGroup(friend) : friend.createGroup(me);
        return online(loginAs(me.phone, PWD));
    }

    /** Waits for the app's real-time connection (the friend sees me online). */
    private MainActivity online(MainActivity main) {
        // Asks the server, as friend, for me's state and waits until it reads online. Tests that
        // expect live pushes start only after this.
        waitFor("connection", () -> "online".equals(friend.call("get_friend_info/" + me.uid).optJSONObject("data").optString("state")));
        return main;
    }

    /** The group's chat, then its details once they have loaded. */
    private GroupDetailsActivity openDetails(TeamChatActivity chat) {
        chat.findViewById(R.id.ivMore).performClick();
        GroupDetailsActivity details = follow(GroupDetailsActivity.class);
        // Waits for the title to contain a parenthesis, the form that later checks such as
        // contains("(3)") read, before the details are used.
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
        // Robolectric does not deliver activity results by itself. The child must already be
        // finishing, and its result code and intent are then handed to the parent through
        // receiveResult.
        assertTrue(child.isFinishing());
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
    }

    /** The row of the list whose name text reads name. */
    private View rowNamed(RecyclerView list, String name) {
        return rowNamed(list, name, R.id.tvName);
    }

    private View rowNamed(RecyclerView list, String name, int textId) {
        // Every row is checked and the last exact match is kept, so when names repeat, the lower
        // row wins.
        View[] found = new View[1];
        waitFor("row " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(textId);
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
            // A holder only counts once its itemView carries an Integer tag; no holder yet, or any
            // other tag, keeps the wait going.
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            row[0] = h == null || !(h.itemView.getTag() instanceof Integer) ? null : h.itemView;
            return row[0] != null;
        });
        return row[0];
    }

    /** Contacts tab → my groups → the first group → its chat, as a member opens it. */
    private TeamChatActivity openGroupChat(MainActivity main) {
        // The bachAdd header view is waited for before it is clicked. Row 0 of the group list is
        // then opened, which is the group under test when the account has only one.
        main.findViewById(R.id.tab_02).performClick();
        waitFor("contacts header", () -> main.findViewById(R.id.bachAdd) != null);
        main.findViewById(R.id.bachAdd).performClick();
        GroupManagerActivity groups = follow(GroupManagerActivity.class);
        row(groups.findViewById(R.id.rvContent), 0).performClick();
        return follow(TeamChatActivity.class);
    }

    private boolean shows(TeamChatActivity chat, String content) {
        // Looks in the chat's message list rather than its views, so a message counts here whether
        // or not its bubble has been laid out.
        for (MsgBean m : chat.getMessages()) if (content.equals(m.getContent())) return true;
        return false;
    }

    @Test
    public void createGroupFromFriendsAndTalk() {
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        friend.befriend(me);
        MainActivity main = online(loginAs(me.phone, PWD));
        main.findViewById(R.id.tab_01).performClick();
        main.findViewById(R.id.ivMore).performClick();
        dialog().findViewById(R.id.llMenuFirst).performClick();
        CreateGroupChatActivity create = follow(CreateGroupChatActivity.class);
        // friend is the only contact, so it is row 0 of the new-group picker. Confirming opens the
        // new group's chat, whose chat id is the gid.
        row(create.findViewById(R.id.rvContacts), 0).performClick();
        create.findViewById(R.id.tvConfirm).performClick();
        TeamChatActivity chat = follow(TeamChatActivity.class);
        String gid = chat.getChatId();

        setText(chat, R.id.etInput, "大家好");
        chat.findViewById(R.id.tvSend).performClick();
        waitFor("message reaches the friend", () -> friend.offline().contains("大家好"));

        // friend sends only after the app has subscribed to the channel group- plus the gid on the
        // stub server, so the open chat can receive the message live.
        waitFor("group channel subscribed", () -> server.subscribers("group-" + gid) > 0);
        friend.call("send_msg", "to", gid, "type", "group", "content_type", "txt", "content", "你好", "verify", "v1");
        waitFor("friend's message shown", () -> shows(chat, "你好"));
        screenshot(chat, "group-01-chat");
    }

    @Test
    public void createGroupFromAFriendsChat() {
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        Peer third = new Peer("13800000003");
        friend.befriend(me);
        third.befriend(me);
        MainActivity main = loginAs(me.phone, PWD);
        main.findViewById(R.id.tab_02).performClick();
        RecyclerView contacts = main.currentFragment().requireView().findViewById(R.id.rvList);
        // The contacts list shows names in its name view, hence the three-argument rowNamed; that
        // row's tvChat opens the one-to-one chat.
        rowNamed(contacts, friend.name(), R.id.name).findViewById(R.id.tvChat).performClick();
        P2PActivity p2p = follow(P2PActivity.class);
        p2p.findViewById(R.id.ivMore).performClick();
        P2PDetailsActivity settings = follow(P2PDetailsActivity.class);
        // Row 1 of the chat settings leads to picking more friends. The new group holds me, friend
        // and third, a total of 3 for both peers.
        row(settings.findViewById(R.id.rv), 1).performClick();
        SelectFriendsActivity select = follow(SelectFriendsActivity.class);
        rowNamed(select.findViewById(R.id.mRecycler), third.name()).performClick();
        select.findViewById(R.id.rightBt).performClick();
        TeamChatActivity chat = follow(TeamChatActivity.class);
        waitFor("closed", () -> p2p.isFinishing() && settings.isFinishing());
        assertEquals(3, third.details(chat.getChatId()).optInt("total"));
        assertEquals(3, friend.details(chat.getChatId()).optInt("total"));
    }

    @Test
    public void ownerSwitchesTheGroupToggles() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(true)));
        details.findViewById(R.id.itemForbid).performClick();
        // The group-wide switches are checked from friend's view. Do-not-disturb and pin-to-top
        // are read from me's own details and from the selected state of the views.
        waitFor("all muted", () -> friend.details(gid).optJSONObject("group").optInt("forbid_talk") == 1);
        details.findViewById(R.id.itemFnd).performClick();
        waitFor("add friend on", () -> "on".equals(friend.details(gid).optJSONObject("group").optString("add_friend")));
        details.findViewById(R.id.itemOpenGroupAdd).performClick();
        waitFor("approval on", () -> friend.details(gid).optJSONObject("group").optInt("agree_join") == 1);
        details.findViewById(R.id.itemNotDisturb).performClick();
        waitFor("do not disturb", () -> details.findViewById(R.id.itemNotDisturb).isSelected());
        assertEquals(1, me.details(gid).optJSONObject("group").optInt("is_disturb"));
        details.findViewById(R.id.itemTop).performClick();
        waitFor("top chat", () -> details.findViewById(R.id.itemTop).isSelected());
        assertEquals(1, me.details(gid).optJSONObject("group").optInt("is_top"));
        // With the whole group muted, friend's send is answered with code 400.
        assertEquals(400, answerAs(friend.token, "send_msg", "to", gid, "type", "group", "content", "x").optInt("code"));
        screenshot(details, "group-02-details");
    }

    @Test
    public void ownerRenamesTheGroup() {
        TeamChatActivity chat = openGroupChat(groupOf(true));
        GroupDetailsActivity details = openDetails(chat);
        details.findViewById(R.id.itemEditName).performClick();
        EditNameActivity edit = follow(EditNameActivity.class);
        setText(edit, R.id.etContent, "周末球队");
        edit.findViewById(R.id.tvConfirm).performClick();
        // The new name comes back through back; both the server's groupname and the chat still
        // open underneath must show it.
        back(details, edit);
        waitFor("new name", () -> "周末球队".equals(friend.details(gid).optJSONObject("group").optString("groupname")));
        waitFor("open chat's title", () -> "周末球队".equals(((TextView) chat.findViewById(R.id.tvTitle)).getText().toString()));
    }

    @Test
    public void ownerChangesTheAvatarWithCameraAndCrop() throws Exception {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(true)));
        // A 300×200 red PNG in the cache dir is the photo the camera screen hands back, through
        // JCameraView.nextResult set before shoot.
        File shot = new File(app().getCacheDir(), "shot.png");
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera permission is granted before the avatar dialog offers the camera.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        details.findViewById(R.id.layoutAvatar).performClick();
        dialog().findViewById(R.id.tvCamera).performClick();
        RecordMediaActivity camera = follow(RecordMediaActivity.class);
        JCameraView.nextResult = shot.getPath();
        camera.camera.shoot();
        back(details, camera);
        CropActivity crop = follow(CropActivity.class);
        crop.findViewById(R.id.tvConfirm).performClick();
        back(details, crop);
        // Once the group has an avatar URL, the image is downloaded: the 300×200 shot comes back
        // 200×200, square, with the photo's height as its side.
        waitFor("new avatar", () -> !friend.details(gid).optJSONObject("group").optString("avatar").isEmpty());
        try (InputStream in = new URL(friend.details(gid).optJSONObject("group").optString("avatar")).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(in);
            assertEquals(200, avatar.getWidth());
            assertEquals(200, avatar.getHeight());
        }
    }

    @Test
    public void memberSetsTheirNicknameInTheGroup() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(false)));
        details.findViewById(R.id.itemGroupNickname).performClick();
        GroupUserNameActivity name = follow(GroupUserNameActivity.class);
        setText(name, R.id.etContent, "老王");
        name.findViewById(R.id.tvConfirm).performClick();
        // The nickname lands in the name field of me's member entry, read here through friend's
        // view of the list.
        waitFor("nickname", () -> "老王".equals(friend.member(gid, me).optString("name")));
    }

    @Test
    public void ownerPostsANotice() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(true)));
        details.findViewById(R.id.itemAnnounce).performClick();
        GroupAnnounceActivity notice = follow(GroupAnnounceActivity.class);
        setText(notice, R.id.etContent, "周六下午三点集合");
        notice.findViewById(R.id.tvSave).performClick();
        // The notice screen finishing marks the save. friend then sees the text as groupnotice and
        // a group_notice entry among its offline messages.
        waitFor("notice sent", notice::isFinishing);
        assertEquals("周六下午三点集合", friend.details(gid).optJSONObject("group").optString("groupnotice"));
        assertTrue(friend.offline().contains("group_notice"));
    }

    @Test
    public void groupQrCodeIsShown() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(false)));
        details.findViewById(R.id.layoutQrCode).performClick();
        ShowQRCodeActivity qr = follow(ShowQRCodeActivity.class);
        // The id shown on the QR screen is the gid with 9 in front.
        assertEquals("9" + gid, text(qr, R.id.tv_qr_code_group_id));
        waitFor("qr image", () -> ((android.widget.ImageView) qr.findViewById(R.id.iv_show_qr_code)).getDrawable() != null);
    }

    /** The scanner is not in the app: ScanGroupDetailsActivity is opened with the scanned gid. */
    private ScanGroupDetailsActivity scan(String gid) {
        // The screen is opened directly with the gid extra. The wait expects the group name to end
        // in (1), so the group must have exactly one member at that point.
        ScanGroupDetailsActivity scan = launch(ScanGroupDetailsActivity.class,
                new Intent(app(), ScanGroupDetailsActivity.class).putExtra("gid", gid));
        waitFor("group shown", () -> text(scan, R.id.group_name).endsWith("(1)"));
        return scan;
    }

    @Test
    public void joinByQrCode() {
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        // friend creates the group alone (total 1); joining through the scan makes it 2, shows the
        // expected toast and finishes the screen.
        gid = friend.createGroup();
        loginAs(me.phone, PWD);
        ScanGroupDetailsActivity scan = scan(gid);
        scan.findViewById(R.id.join_group).performClick();
        waitFor("joined", scan::isFinishing);
        assertEquals("加群成功", lastToast());
        assertEquals(2, friend.details(gid).optInt("total"));
    }

    @Test
    public void joinByQrCodeWaitsForApproval() {
        me = new Peer("13800000001");
        friend = new Peer("13800000002");
        gid = friend.createGroup();
        // With agree_join set to 1, joining only files a request: the pending toast appears,
        // apply_list_group lists me's uid, and the total stays 1.
        friend.call("update_group", "gid", gid, "agree_join", "1");
        loginAs(me.phone, PWD);
        scan(gid).findViewById(R.id.join_group).performClick();
        waitFor("pending", () -> "申请已发送,待审核...".equals(lastToast()));
        JSONObject request = friend.call("apply_list_group/" + gid).optJSONArray("data").optJSONObject(0);
        assertEquals(me.uid, request.optString("uid"));
        assertEquals(1, friend.details(gid).optInt("total"));
    }

    @Test
    public void ownerApprovesAJoinRequest() {
        MainActivity main = groupOf(true);
        me.call("update_group", "gid", gid, "agree_join", "1");
        Peer stranger = new Peer("13800000003");
        // stranger's join is answered 201 while approval is on; the details then count one request
        // in tvJoinCount.
        assertEquals(201, answerAs(stranger.token, "join_group/" + gid).optInt("code"));
        GroupDetailsActivity details = openDetails(openGroupChat(main));
        assertEquals("1", text(details, R.id.tvJoinCount));
        details.findViewById(R.id.layoutJoinAgree).performClick();
        JoinGroupAgreeActivity requests = follow(JoinGroupAgreeActivity.class);
        row(requests.findViewById(R.id.rv), 0).findViewById(R.id.tvAgree).performClick();
        // After agree is tapped on the first request, stranger can read detail_group (code 200)
        // and the reloaded title shows three members.
        waitFor("member", () -> answerAs(stranger.token, "detail_group/" + gid).optInt("code") == 200);
        waitFor("details reloaded", () -> text(details, R.id.tvTitle).contains("(3)"));
    }

    @Test
    public void ownerAddsAFriend() {
        MainActivity main = groupOf(true);
        Peer third = new Peer("13800000003");
        third.befriend(me);
        GroupDetailsActivity details = openDetails(openGroupChat(main));
        // With two members, the owner's member grid has the add entry at position 2 and the remove
        // entry at 3, after the two member entries. A plain member's grid holds only the two
        // members; an admin's holds four entries.
        row(details.findViewById(R.id.recyclerView), 2).performClick();
        GroupOperateMemberActivity add = follow(GroupOperateMemberActivity.class);
        rowNamed(add.findViewById(R.id.rvList), third.name()).performClick();
        add.findViewById(R.id.tvSure).performClick();
        waitFor("added", () -> friend.details(gid).optInt("total") == 3);
        waitFor("details reloaded", () -> text(details, R.id.tvTitle).contains("(3)"));
    }

    @Test
    public void ownerRemovesAMember() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(true)));
        row(details.findViewById(R.id.recyclerView), 3).performClick();
        GroupOperateMemberActivity remove = follow(GroupOperateMemberActivity.class);
        rowNamed(remove.findViewById(R.id.rvList), friend.name()).performClick();
        remove.findViewById(R.id.tvSure).performClick();
        // friend's own group list becoming empty shows the removal took effect on the server.
        waitFor("removed", () -> friend.call("lists_group").optJSONArray("data").length() == 0);
    }

    private GroupAllUserActivity members(GroupDetailsActivity details) {
        details.findViewById(R.id.btnAllMembers).performClick();
        return follow(GroupAllUserActivity.class);
    }

    @Test
    public void ownerMakesAndUnmakesAnAdmin() {
        GroupAllUserActivity members = members(openDetails(openGroupChat(groupOf(true))));
        rowNamed(members.findViewById(R.id.rvContacts), friend.name()).performLongClick();
        dialog().findViewById(R.id.tvSetAdmin).performClick();
        // friend's role in the group reads 2 after being made admin and 3 once that is undone.
        waitFor("admin", () -> friend.details(gid).optJSONObject("group").optInt("role") == 2);
        rowNamed(members.findViewById(R.id.rvContacts), friend.name()).performLongClick();
        dialog().findViewById(R.id.tvDeleteAdmin).performClick();
        waitFor("no longer admin", () -> friend.details(gid).optJSONObject("group").optInt("role") == 3);
    }

    @Test
    public void ownerMutesAndUnmutesAMember() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(true)));
        GroupAllUserActivity members = members(details);
        rowNamed(members.findViewById(R.id.rvContacts), friend.name()).performLongClick();
        dialog().findViewById(R.id.tvForbidden).performClick();
        // The forbidden flag is read from friend's own member entry; friend's send is then refused
        // with the muted message text.
        waitFor("muted", () -> friend.member(gid, friend).optInt("forbidden") == 1);
        assertEquals("你已被禁言", answerAs(friend.token, "send_msg", "to", gid, "type", "group", "content", "x").optString("msg"));

        details.findViewById(R.id.itemProhibit).performClick();
        GroupForbiddenUserActivity muted = follow(GroupForbiddenUserActivity.class);
        // The muted list holds only friend, so its row 0 is unmuted through the dialog's delete
        // item.
        row(muted.findViewById(R.id.rvList), 0).performClick();
        dialog().findViewById(R.id.tvDelete).performClick();
        waitFor("unmuted", () -> friend.member(gid, friend).optInt("forbidden") == 0);
    }

    @Test
    public void ownerTransfersTheGroup() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(true)));
        details.findViewById(R.id.itemTransfer).performClick();
        GroupTransferActivity transfer = follow(GroupTransferActivity.class);
        rowNamed(transfer.findViewById(R.id.rvMembers), friend.name()).performClick();
        dialog().findViewById(R.id.tvSure).performClick();
        // After the transfer, friend's details report is_owner, the owner-only rows hide, and me's
        // exit button switches to the leave label.
        waitFor("new owner", () -> friend.details(gid).optBoolean("is_owner"));
        waitFor("owner rows gone", () -> details.findViewById(R.id.itemTransfer).getVisibility() == View.GONE);
        assertEquals("退出群", text(details, R.id.tvExitGroup));
    }

    @Test
    public void memberLeavesTheGroup() {
        TeamChatActivity chat = openGroupChat(groupOf(false));
        GroupDetailsActivity details = openDetails(chat);
        assertEquals("退出群", text(details, R.id.tvExitGroup));
        details.findViewById(R.id.tvExitGroup).performClick();
        dialog().findViewById(R.id.tvOk).performClick();
        // friend sees the total drop to 1. The details and chat both finish, and friend's offline
        // data holds a notice starting with me's display name.
        waitFor("left", () -> friend.details(gid).optInt("total") == 1);
        waitFor("screens closed", () -> details.isFinishing() && chat.isFinishing());
        assertTrue(friend.offline().contains(me.name() + " 退出了群聊"));
    }

    @Test
    public void ownerDissolvesTheGroup() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(true)));
        assertEquals("解散群", text(details, R.id.tvExitGroup));
        details.findViewById(R.id.tvExitGroup).performClick();
        dialog().findViewById(R.id.tvOk).performClick();
        // Dissolving leaves friend with no groups in its own list.
        waitFor("dissolved", () -> friend.call("lists_group").optJSONArray("data").length() == 0);
    }

    @Test
    public void plainMemberGetsNoManagement() {
        GroupDetailsActivity details = openDetails(openGroupChat(groupOf(false)));
        // Every management row is hidden for a plain member.
        for (int id : new int[]{R.id.itemForbid, R.id.itemProhibit, R.id.itemFnd, R.id.itemOpenGroupAdd,
                R.id.layoutJoinAgree, R.id.itemTransfer}) {
            assertEquals(View.GONE, details.findViewById(id).getVisibility());
        }
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        details.findViewById(R.id.itemEditName).performClick();
        assertEquals("只有群主能修改群名称", lastToast());
        GroupAllUserActivity members = members(details);
        // The latest dialog is compared by identity: a long-press by a plain member must open no
        // new dialog.
        Dialog before = dialog();
        rowNamed(members.findViewById(R.id.rvContacts), friend.name()).performLongClick();
        assertTrue(dialog() == before);
    }

    @Test
    public void adminManagesButCannotTransfer() {
        MainActivity main = groupOf(false);
        // friend, as owner, makes me an admin before the chat is opened, so the details load with
        // admin rights.
        friend.call("set_super", "gid", gid, "uid", me.uid);
        GroupDetailsActivity details = openDetails(openGroupChat(main));
        assertEquals(View.VISIBLE, details.findViewById(R.id.itemForbid).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutJoinAgree).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.itemTransfer).getVisibility());
        assertFalse("解散群".equals(text(details, R.id.tvExitGroup)));
        assertEquals(4, ((RecyclerView) details.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        details.findViewById(R.id.itemForbid).performClick();
        waitFor("all muted", () -> friend.details(gid).optJSONObject("group").optInt("forbid_talk") == 1);
    }

    @Test
    public void mentionAMemberInTheChat() {
        TeamChatActivity chat = openGroupChat(groupOf(true));
        friend.offline();
        // Typing @ with the cursor after it opens the member picker. friend, the only other
        // member, is row 0, and the picked name comes back as @ plus the name and a space.
        setText(chat, R.id.etInput, "@");
        ((android.widget.EditText) chat.findViewById(R.id.etInput)).setSelection(1);
        GroupAtActivity at = follow(GroupAtActivity.class);
        row(at.findViewById(R.id.recyclerView), 0).performClick();
        back(chat, at);
        assertEquals("@" + friend.name() + " ", text(chat, R.id.etInput));
        ((TextView) chat.findViewById(R.id.etInput)).append("看这里");
        chat.findViewById(R.id.tvSend).performClick();
        waitFor("mention sent", () -> {
            String sent = friend.offline();
            // The mention travels in the remark field as friend's uid in square brackets.
            return sent.contains("看这里") && sent.contains("\"remark\":\"[" + friend.uid + "]\"");
        });
    }

    private View bubble(TeamChatActivity chat, String content) {
        View[] found = new View[1];
        // Returns the matching tvContent view itself, not its row, and the last match wins.
        waitFor("bubble " + content, () -> {
            RecyclerView list = chat.findViewById(R.id.rvChat);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.tvContent);
                if (t != null && content.equals(t.getText().toString())) found[0] = t;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void recallOwnMessage() {
        TeamChatActivity chat = openGroupChat(groupOf(false));
        setText(chat, R.id.etInput, "发错了");
        chat.findViewById(R.id.tvSend).performClick();
        // Index 0 is read as the message just sent; the wait holds until its msgStatus is 0.
        waitFor("sent", () -> chat.getMessages().get(0).getMsgStatus() == 0);
        String mid = chat.getMessages().get(0).getMid();
        bubble(chat, "发错了").performLongClick();
        dialog().findViewById(R.id.tvWithdraw).performClick();
        waitFor("recalled here", () -> "此消息已撤回".equals(chat.getMessages().get(0).getContent()));
        String seen = friend.offline();
        // friend's offline data gets a revoke entry with this message's mid.
        assertTrue(seen.contains("\"revoke\":[{\"mid\":\"" + mid));
    }

    @Test
    public void adminDeletesAMessageForEveryone() {
        TeamChatActivity chat = openGroupChat(groupOf(true));
        Peer third = new Peer("13800000003");
        friend.befriend(third);
        // third joins through friend, so someone other than me and friend is a member to receive
        // the deletion.
        friend.call("add_member_group", "gid", gid, "members", "[\"" + third.uid + "\"]");
        third.offline();
        String mid = friend.call("send_msg", "to", gid, "type", "group", "content_type", "txt", "content", "广告", "verify", "v1")
                .optJSONObject("data").optString("mid");
        bubble(chat, "广告").performLongClick();
        dialog().findViewById(R.id.tvGroupDelete).performClick();
        waitFor("gone here", () -> !shows(chat, "广告"));
        // third receives a group_del_msg entry with this gid and the mid friend's send returned.
        waitFor("deleted for everyone", () -> third.offline().contains("\"group_del_msg\":[{\"gid\":\"" + gid + "\",\"mid\":\"" + mid));
    }

    @Test
    public void noticeBannerInTheChat() {
        MainActivity main = groupOf(false);
        // The notice is posted before the chat opens, so the banner has to come from loading the
        // group.
        friend.call("send_notice", "gid", gid, "content", "群规：文明聊天");
        TeamChatActivity chat = openGroupChat(main);
        View banner = ((android.view.ViewGroup) chat.findViewById(R.id.flNotice)).getChildAt(0);
        waitFor("banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("群规：文明聊天", ((TextView) banner.findViewById(R.id.tv_content)).getText().toString());
        screenshot(chat, "group-03-notice");
        banner.performClick();
        GroupNoticeDetailsActivity notice = follow(GroupNoticeDetailsActivity.class);
        assertEquals("群规：文明聊天", text(notice, R.id.tvContent));
        // The role text is waited for on the notice screen; once that screen has been opened, the
        // banner is hidden.
        waitFor("role", () -> "群主".equals(text(notice, R.id.tvRole)));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
