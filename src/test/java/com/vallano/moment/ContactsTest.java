/*
 * Tests the contacts tab and friend flows between two accounts: A logs in through the app, and B
 * acts through API calls made with tokenB. twoAccounts() must run before anything else to set
 * uidA, uidB and tokenB; twoFriends() builds on it by having B apply and A agree through the API.
 * Tests find rows by their text in laid-out lists, wait for them to appear, and check B's side
 * through friendsOfB(). Some tests stop the server, open a second socket as B, or post
 * FriendEvents directly, to see how the tab reacts.
 */
package com.vallano.moment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.event.FriendEvent;

import com.vallano.moment.db.DbDao;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.TeamChatActivity;
import com.vallano.moment.module.chat.newFriends.NewFriendsActivity;
import com.vallano.moment.module.contact.GroupManagerActivity;
import com.vallano.moment.module.contact.NewNotifyActivity;
import com.vallano.moment.module.contact.RequestNewFriendActivity;
import com.vallano.moment.module.contact.SearchFriendActivity;
import com.vallano.moment.module.contact.UserDetailsActivity;
import com.vallano.moment.module.user.userInfo.EditNameActivity;
import com.vallano.moment.widget.GuideHomeFriends1;
import com.vallano.moment.widget.StatefulLayout;
import com.vallano.moment.widget.TransLayout;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Contacts between two accounts: A uses the app, B is driven through the stub server's API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends AppTest {

    /**
     * Both accounts share PWD, which tokenOf also relies on.
     */
    private static final String A = "13800001111", B = "13800002222", PWD = "pass123";
    /**
     * The names the screens are expected to show. register is given no nickname, so these follow
     * the last four digits of each phone number.
     */
    private static final String NICK_A = "u1111", NICK_B = "u2222";
    /**
     * Set by twoAccounts(). Only B's token is kept, since A acts through the app.
     */
    private String uidA, uidB, tokenB;

    /** Both accounts exist; B is logged in through the API. */
    private void twoAccounts() {
        uidA = register(A, PWD);
        uidB = register(B, PWD);
        tokenB = tokenOf(B);
    }

    /** Two accounts that are already friends (B asked, A agreed, both through the API). */
    private void twoFriends() {
        twoAccounts();
        // A's token is used only here. B's request is taken to be the first entry in A's list, and
        // A agrees to it by its nid.
        String tokenA = tokenOf(A);
        apiAs(tokenB, "apply_friend/" + uidA, "msg", "hi");
        String nid = apiAs(tokenA, "apply_friend_lists").optJSONArray("data").optJSONObject(0).optString("nid");
        apiAs(tokenA, "apply_friend_agree/" + nid);
    }

    private String tokenOf(String phone) {
        // The token is read from data.token in the login reply.
        return api("login", "username", phone, "password", PWD).optJSONObject("data").optString("token");
    }

    /** The uids in B's friend list (letter-keyed). */
    private String friendsOfB() {
        // The friend list is nested as data.data, an object whose keys each hold an array of
        // friend objects.
        JSONObject letters = apiAs(tokenB, "get_friend_list").optJSONObject("data").optJSONObject("data");
        StringBuilder uids = new StringBuilder();
        for (java.util.Iterator<String> it = letters.keys(); it.hasNext(); ) {
            JSONArray a = letters.optJSONArray(it.next());
            // Each uid is followed by a comma, so callers test uidA + "," to avoid a prefix match.
            // An empty string means B has no friends.
            for (int i = 0; i < a.length(); i++) uids.append(a.optJSONObject(i).optString("uid")).append(',');
        }
        return uids.toString();
    }

    /** The contacts tab, with its once-a-user guide closed. */
    private void openContacts(MainActivity main) {
        main.findViewById(R.id.tab_02).performClick();
        layout(main);
        // Searched from the decor view. If no guide is shown, nothing is clicked.
        GuideHomeFriends1 guide = find(main.getWindow().getDecorView(), GuideHomeFriends1.class);
        if (guide != null) guide.findViewById(R.id.tvClose).performClick();
    }


    /** The list row whose text view textId shows text, after laying the screen out; null if none. */
    private View row(Activity activity, int listId, int textId, String text) {
        // Picks the RecyclerView with listId that is actually shown, since other views with that
        // id may be in the tree. Only attached children are scanned.
        RecyclerView list = find(layout(activity), RecyclerView.class, v -> v.getId() == listId && v.isShown());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without textId, such as the header, give null and are skipped.
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }


    private View waitRow(Activity activity, int listId, int textId, String text) {
        // After the wait the row is looked up again, so the caller gets the view attached at that
        // moment rather than the polled one.
        waitFor("row " + text, () -> row(activity, listId, textId, text) != null);
        return row(activity, listId, textId, text);
    }

    private String text(Activity activity, int id) {
        // Reads from the activity's whole decor view, so id may be anywhere on screen.
        return text(activity.getWindow().getDecorView(), id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens B's profile from A's contacts tab. */
    private UserDetailsActivity openFriendB(MainActivity main) {
        openContacts(main);
        waitRow(main, R.id.rvList, R.id.name, NICK_B).performClick();
        UserDetailsActivity details = follow(UserDetailsActivity.class);
        // The action button's text depends on the relation to B (同意, 加好友, 发起聊天 across these
        // tests), so 发起聊天 marks a friend's profile as loaded.
        waitFor("profile", () -> "发起聊天".equals(text(details, R.id.positive_action)));
        return details;
    }

    @Test
    public void acceptedRequestPutsBothInEachOthersContacts() {
        twoAccounts();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        // The side bar is shown and the guide is gone right after the tab opens.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sideBar).getVisibility());
        assertNull(find(main.getWindow().getDecorView(), GuideHomeFriends1.class));

        // B's request arrives while A is on the tab: both the tab badge and the red point on the
        // request entry must read 1.
        apiAs(tokenB, "apply_friend/" + uidA, "msg", "我是B");
        waitFor("request badge", () -> "1".equals(badge(main, R.id.tab_02)));
        assertEquals("1", text(layout(main), R.id.red_point));
        screenshot(main, "contacts-01-request-badge");

        layout(main).findViewById(R.id.llApply).performClick();
        // Opening the request list clears the tab badge at once.
        assertEquals("", badge(main, R.id.tab_02));
        NewNotifyActivity requests = follow(NewNotifyActivity.class);
        View request = waitRow(requests, R.id.rvRecycler, R.id.tvName, NICK_B);
        // The request's message shows in the tv_Time view, and its status reads 待处理 before A acts
        // on it.
        assertEquals("我是B", ((TextView) request.findViewById(R.id.tv_Time)).getText().toString());
        assertEquals("待处理", ((TextView) request.findViewById(R.id.tvStatus)).getText().toString());
        request.performClick();

        UserDetailsActivity details = follow(UserDetailsActivity.class);
        // A profile opened from a request offers 同意 and shows the message. Agreeing finishes the
        // screen.
        waitFor("accept button", () -> "同意".equals(text(details, R.id.positive_action)));
        assertEquals("我是B", text(details, R.id.msg));
        details.findViewById(R.id.positive_action).performClick();
        waitFor("accepted", details::isFinishing);

        View friend = waitRow(main, R.id.rvList, R.id.name, NICK_B);
        // No socket is connected for B, so B must not be shown as online.
        assertNotEquals("在线", ((TextView) friend.findViewById(R.id.tvLineStatus)).getText().toString());
        assertEquals("您总共拥有1位好友", text(main, R.id.tvFriendCount));
        // The friendship also exists on B's side of the server.
        assertTrue(friendsOfB().contains(uidA + ","));
        screenshot(main, "contacts-02-friend-listed");
    }

    @Test
    public void refusedRequestIsMarkedAndMakesNoFriend() {
        twoAccounts();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        apiAs(tokenB, "apply_friend/" + uidA, "msg", "加我");
        waitFor("request badge", () -> "1".equals(badge(main, R.id.tab_02)));
        layout(main).findViewById(R.id.llApply).performClick();
        NewNotifyActivity requests = follow(NewNotifyActivity.class);
        waitRow(requests, R.id.rvRecycler, R.id.tvName, NICK_B).performClick();

        UserDetailsActivity details = follow(UserDetailsActivity.class);
        // The refuse button appears once the profile has loaded the request.
        waitFor("refuse button", () -> details.findViewById(R.id.negative_action).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.negative_action).performClick();
        // After refusing, the profile stays open and offers 加好友. The requests list shows 已拒绝 and B
        // still has no friends.
        waitFor("refused", () -> "加好友".equals(text(details, R.id.positive_action)));
        View request = waitRow(requests, R.id.rvRecycler, R.id.tvName, NICK_B);
        assertEquals("已拒绝", ((TextView) request.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("", friendsOfB());
    }

    @Test
    public void foundPersonGetsARequestWithTheMessage() {
        twoAccounts();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        main.findViewById(R.id.ivNewFriend).performClick();
        NewFriendsActivity search = follow(NewFriendsActivity.class);
        // Searching by B's phone number lists B under B's nickname.
        setText(search, R.id.etContent, B);
        waitRow(search, R.id.rvNewFriends, R.id.tvName, NICK_B).performClick();

        UserDetailsActivity details = follow(UserDetailsActivity.class);
        waitFor("add button", () -> "加好友".equals(text(details, R.id.positive_action)));
        details.findViewById(R.id.positive_action).performClick();
        RequestNewFriendActivity request = follow(RequestNewFriendActivity.class);
        // The spaces around the message are expected to be trimmed before sending, as the check on
        // B's side shows.
        setText(request, R.id.etMessage, "  一起看球  ");
        request.findViewById(R.id.tvTopRight).performClick();
        waitFor("sent", request::isFinishing);
        assertEquals("好友请求发送成功", lastToast());

        // B's request list holds A's request as its first entry.
        JSONObject sent = apiAs(tokenB, "apply_friend_lists").optJSONArray("data").optJSONObject(0);
        assertEquals(uidA, sent.optString("uid"));
        assertEquals("一起看球", sent.optString("msg"));
        // B accepts: A's contacts tab follows the socket's addFriend event.
        apiAs(tokenB, "apply_friend_agree/" + sent.optString("nid"));
        waitRow(main, R.id.rvList, R.id.name, NICK_B);
    }

    @Test
    public void clearingTheKeywordClearsTheResults() {
        twoAccounts();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        main.findViewById(R.id.ivNewFriend).performClick();
        NewFriendsActivity search = follow(NewFriendsActivity.class);
        setText(search, R.id.etContent, B);
        waitRow(search, R.id.rvNewFriends, R.id.tvName, NICK_B);
        setText(search, R.id.etContent, "zzz");
        TransLayout result = search.findViewById(R.id.tlSearchResult);
        // A keyword with no match switches the result layout to EMPTY.
        waitFor("no match", () -> result.getState() == StatefulLayout.State.EMPTY);

        search.findViewById(R.id.ivClose).performClick();
        // The clear icon returns the layout to CONTENT, hides itself and leaves none of the
        // earlier rows.
        assertEquals(StatefulLayout.State.CONTENT, result.getState());
        assertEquals(View.GONE, search.findViewById(R.id.ivClose).getVisibility());
        assertNull(row(search, R.id.rvNewFriends, R.id.tvName, NICK_B));
    }

    @Test
    public void friendSearchFindsByName() {
        twoFriends();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        main.findViewById(R.id.query_btn).performClick();
        SearchFriendActivity search = follow(SearchFriendActivity.class);
        // A part of the nickname u2222 is enough to find B.
        setText(search, R.id.etSearch, "2222");
        waitRow(search, R.id.rvData, R.id.tvName, NICK_B).performClick();
        follow(UserDetailsActivity.class);
    }

    @Test
    public void remarkRenamesTheFriend() {
        twoFriends();
        MainActivity main = loginAs(A, PWD);
        UserDetailsActivity details = openFriendB(main);
        details.findViewById(R.id.edit_remark).performClick();
        EditNameActivity edit = follow(EditNameActivity.class);
        setText(edit, R.id.etContent, "老同学");
        edit.findViewById(R.id.tvConfirm).performClick();
        assertTrue(edit.isFinishing());
        // The editor's result is handed back to the profile by hand, with the editor's own intent
        // as the request.
        Shadows.shadowOf(details).receiveResult(edit.getIntent(), Shadows.shadowOf(edit).getResultCode(),
                Shadows.shadowOf(edit).getResultIntent());

        // The remark replaces the name on the profile, the nickname line keeps 昵称：u2222, and the
        // contacts list shows the remark.
        waitFor("remark shown", () -> "老同学".equals(text(details, R.id.name)));
        assertEquals("昵称：" + NICK_B, text(details, R.id.nickname));
        waitRow(main, R.id.rvList, R.id.name, "老同学");
        screenshot(details, "contacts-03-remark");
    }

    @Test
    public void deletedFriendLeavesBothLists() {
        twoFriends();
        MainActivity main = loginAs(A, PWD);
        UserDetailsActivity details = openFriendB(main);
        // On a friend's profile, negative_action deletes, after confirmation in a dialog.
        details.findViewById(R.id.negative_action).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tvDelete).performClick();
        waitFor("deleted", details::isFinishing);

        // Both the row and the friend count update in A's tab, and B's server list is empty as
        // well.
        waitFor("row gone", () -> row(main, R.id.rvList, R.id.name, NICK_B) == null
                && "您总共拥有0位好友".equals(text(main, R.id.tvFriendCount)));
        assertEquals("", friendsOfB());
    }

    @Test
    public void friendGoingOnlineShowsInTheContactsTab() throws Exception {
        twoFriends();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        View friend = waitRow(main, R.id.rvList, R.id.name, NICK_B);
        // B starts out offline.
        assertEquals(View.GONE, friend.findViewById(R.id.viewOnline).getVisibility());

        // B's own client subscribes to its channel, which is what puts B online.
        WebSocketClient b = new WebSocketClient(new URI(server.wsUrl().replace("http:", "ws:"))) {
            @Override public void onOpen(ServerHandshake h) {
                // Sends a Pusher-protocol subscribe event for the channel user-<uidB>.
                send("{\"event\":\"pusher:subscribe\",\"data\":{\"channel\":\"user-" + uidB + "\"}}");
            }
            @Override public void onMessage(String message) { }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        // connectBlocking returns once the connection is open or has failed.
        b.connectBlocking();
        waitFor("online", () -> {
            View r = row(main, R.id.rvList, R.id.name, NICK_B);
            return r != null && "在线".equals(((TextView) r.findViewById(R.id.tvLineStatus)).getText().toString())
                    && r.findViewById(R.id.viewOnline).getVisibility() == View.VISIBLE;
        });
        // Closing B's socket must turn the online dot off again; the status text is not checked
        // after that.
        b.closeBlocking();
        waitFor("offline", () -> {
            View r = row(main, R.id.rvList, R.id.name, NICK_B);
            return r != null && r.findViewById(R.id.viewOnline).getVisibility() == View.GONE;
        });
    }

    @Test
    public void contactsComeFromTheDatabaseWhenTheServerIsDown() {
        twoFriends();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        waitRow(main, R.id.rvList, R.id.name, NICK_B);

        // With the server stopped, every request from the new activity fails, so B's row can only
        // come from what the first login stored.
        server.stop();
        MainActivity again = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        openContacts(again);
        RecyclerView list = (RecyclerView) waitRow(again, R.id.rvList, R.id.name, NICK_B).getParent();
        long failed = System.currentTimeMillis() + 1500; // the refused request falls back again
        waitFor("request failed", () -> System.currentTimeMillis() > failed);
        assertEquals(2, list.getAdapter().getItemCount()); // the header and B, once
    }

    @Test
    public void aFriendListThatComesDuringASyncIsShownAfterIt() {
        twoFriends();
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        waitRow(main, R.id.rvList, R.id.name, NICK_B);
        synchronized (DbDao.Companion) { // the sync of the first list waits at its database writes
            EventBus.getDefault().post(new FriendEvent("init", null, false)); // the socket connecting twice
            EventBus.getDefault().post(new FriendEvent("init", null, false));
            long answered = System.currentTimeMillis() + 1500;
            waitFor("both lists", () -> System.currentTimeMillis() > answered);
        }
        // Once the lock is released, both queued lists are handled. B must appear once and be
        // counted as one friend.
        waitRow(main, R.id.rvList, R.id.name, NICK_B);
        assertEquals("您总共拥有1位好友", text(main, R.id.tvFriendCount));
    }

    @Test
    public void myGroupsOpenTheGroupChat() {
        twoAccounts();
        // B creates the group with A as a member; members is given as a JSON array string.
        apiAs(tokenB, "create_group", "members", "[\"" + uidA + "\"]", "groupname", "球友群");
        MainActivity main = loginAs(A, PWD);
        openContacts(main);
        // bachAdd opens the groups screen.
        layout(main).findViewById(R.id.bachAdd).performClick();
        GroupManagerActivity groups = follow(GroupManagerActivity.class);
        waitRow(groups, R.id.rvContent, R.id.tvName, "球友群").performClick();
        TeamChatActivity chat = follow(TeamChatActivity.class);
        // The group chat is opened with the group's name in its name extra.
        assertEquals("球友群", chat.getIntent().getStringExtra("name"));
    }

    @Test
    public void ownProfileLoadsWithoutFriendActions() {
        twoAccounts();
        loginAs(A, PWD);
        // Launched directly, with uid set to A's own uid.
        UserDetailsActivity me = launch(UserDetailsActivity.class,
                new Intent(app(), UserDetailsActivity.class).putExtra("uid", uidA));
        waitFor("own profile", () -> NICK_A.equals(text(me, R.id.name)));
        // The id line puts 8 before the uid after the 007号： label; for example, uid 5 shows as
        // 007号：85.
        assertEquals("007号：8" + uidA, text(me, R.id.user_id));
        // Neither friend action is shown on one's own profile.
        assertEquals(View.GONE, me.findViewById(R.id.positive_action).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.negative_action).getVisibility());
    }
}
