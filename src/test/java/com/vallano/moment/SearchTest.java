/*
 * Exercises the app's global search and per-chat history search end to end against the stub
 * server. Each test first builds accounts, friendships, groups and messages through Peer API calls
 * and logs one account into the UI with loginAs. It then reaches the screens by clicks, picking up
 * each new activity with follow and polling with waitFor until asynchronous loads settle.
 * Server-side effects of UI actions, such as a recall or a group-wide delete, are checked by
 * draining the other account's offline queue, and screenshots record key screens along the way.
 */
package com.vallano.moment;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.db.DbDao;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.ForwardActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.chat.P2PDetailsActivity;
import com.vallano.moment.module.chat.group.SearchChatHistoryActivity;
import com.vallano.moment.module.chat.saerchResult.SearchChatListActivity;
import com.vallano.moment.module.chat.search.SearchAllActivity;
import com.vallano.moment.module.chat.search.SearchChatResultActivity;
import com.vallano.moment.module.chat.search.SearMoreChatHistoryActivity;
import com.vallano.moment.module.chat.search.SearchMoreContactActivity;
import com.vallano.moment.module.chat.search.SearchMoreGroupActivity;
import com.vallano.moment.module.chat.TeamChatActivity;
import com.vallano.moment.module.chat.chatHistory.SearchChatByMemberActivity;
import com.vallano.moment.module.chat.chatHistory.SearchFilesActivity;
import com.vallano.moment.module.chat.chatHistory.SearchGroupChatActivity;
import com.vallano.moment.module.chat.chatHistory.SearchImageActivity;
import com.vallano.moment.module.chat.group.GroupDetailsActivity;
import app.dialog.EmptySearchDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Global search and one chat's history search, from the chats tab; the other accounts act through the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends PeerAppTest {
    /**
     * Each search section wraps its result rows in a contentLayout, so that child count is the
     * number of hits shown in the section.
     */
    private LinearLayout section(Activity activity, int id) {
        return activity.findViewById(id).findViewById(R.id.contentLayout);
    }

    /**
     * Chats tab, then the more menu's third entry; the menu is a dialog, so it is reached through
     * ShadowDialog's latest dialog.
     */
    private SearchAllActivity openSearch(MainActivity main) {
        main.findViewById(R.id.tab_01).performClick();
        main.findViewById(R.id.ivMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llMenuThird).performClick();
        return follow(SearchAllActivity.class);
    }

    @Test
    public void globalSearchFindsFriendsGroupsAndMessageAndOpensIt() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        Peer f3 = new Peer("13800000003"), f4 = new Peer("13800000004");
        f3.befriend(me);
        f4.befriend(me);
        // Three groups named 看球群1 to 看球群3, created by friend with me as a member, so the keyword
        // 看球 later matches all three.
        for (int i = 1; i <= 3; i++) friend.call("create_group", "members", "[\"" + me.uid + "\"]", "groupname", "看球群" + i);
        // Each of the three friends sends one message containing 看球, giving three chat hits.
        friend.say(me, "周末一起看球吗");
        f3.say(me, "看球去");
        f4.say(me, "看球不");
        MainActivity main = loginAs(me.phone, PWD);
        // Nicknames are u plus the phone's digits after the seventh, so friend, f3 and f4 are
        // u0002, u0003 and u0004 and the keyword u000 matches exactly those three friends.
        waitFor("friends stored", () -> DbDao.Companion.getInstance(app()).searchFriends("u000").size() == 3);
        main.findViewById(R.id.tab_01).performClick();
        // Searching only starts once the messages sit in the local database that search reads.
        waitFor("messages stored", () -> stored("friend" + friend.uid).size() == 1 && stored("friend" + f4.uid).size() == 1);

        SearchAllActivity search = openSearch(main);
        search(search, R.id.etContent, "u000");
        // Results load asynchronously, so the section is polled rather than read right away.
        waitFor("friends found", () -> section(search, R.id.search_all_contact).getChildCount() == 3);
        search.findViewById(R.id.search_all_contact).findViewById(R.id.moreLayout).performClick();
        SearchMoreContactActivity moreFriends = follow(SearchMoreContactActivity.class);
        assertEquals(3, ((RecyclerView) moreFriends.findViewById(R.id.rvContent)).getAdapter().getItemCount());

        search(search, R.id.etContent, "看球");
        waitFor("groups and message found", () -> section(search, R.id.search_all_group).getChildCount() == 3
                && section(search, R.id.search_all_chat).getChildCount() == 3);
        // No nickname contains 看球, so the contacts section is hidden entirely.
        assertEquals(View.GONE, search.findViewById(R.id.search_all_contact).getVisibility());
        screenshot(search, "search-01-all");
        // The first group hit opens that group's chat. Only the 看球群 prefix is checked because the
        // test fixes no order among the three groups.
        section(search, R.id.search_all_group).getChildAt(0).performClick();
        TeamChatActivity group = follow(TeamChatActivity.class);
        waitFor("group name as title", () -> ((TextView) group.findViewById(R.id.tvTitle)).getText().toString().startsWith("看球群"));
        // The search activity is still alive behind the opened chat, so its sections can be
        // clicked again directly.
        search.findViewById(R.id.search_all_group).findViewById(R.id.moreLayout).performClick();
        SearchMoreGroupActivity moreGroups = follow(SearchMoreGroupActivity.class);
        waitFor("more groups", () -> ((RecyclerView) moreGroups.findViewById(R.id.rvContent)).getAdapter().getItemCount() == 3);
        screenshot(moreGroups, "search-02-more-groups");

        search.findViewById(R.id.search_all_chat).findViewById(R.id.moreLayout).performClick();
        SearMoreChatHistoryActivity moreChats = follow(SearMoreChatHistoryActivity.class);
        waitFor("more chats", () -> ((RecyclerView) moreChats.findViewById(R.id.rvSearchResult)).getAdapter().getItemCount() == 3);
        // Chat hits are in no asserted order, so only the one showing the friend's nickname is
        // clicked.
        for (int i = 0; i < 3; i++) {
            if (shows(section(search, R.id.search_all_chat).getChildAt(i), friend.nick)) section(search, R.id.search_all_chat).getChildAt(i).performClick();
        }
        SearchChatResultActivity result = follow(SearchChatResultActivity.class);
        // The friend's chat has one 看球 message, and its first result row opens it in
        // SearchChatListActivity.
        row(result, result.findViewById(R.id.rv), 0).performClick();
        SearchChatListActivity history = follow(SearchChatListActivity.class);
        assertNotNull(message(layout(history), "周末一起看球吗"));
        screenshot(history, "search-03-message");
    }

    @Test
    public void blankKeywordSearchesNothing() {
        Peer me = new Peer("13800000001");
        SearchAllActivity search = openSearch(loginAs(me.phone, PWD));
        // A whitespace-only keyword must leave the empty tip hidden. Nothing asynchronous is
        // awaited here, so layout runs once before the check.
        search(search, R.id.etContent, "   ");
        layout(search);
        assertEquals(View.GONE, search.findViewById(R.id.empty_tips).getVisibility());
        // A keyword with no hits shows the tip, and the tip quotes the keyword.
        search(search, R.id.etContent, "没有这个");
        waitFor("empty tip", () -> search.findViewById(R.id.empty_tips).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) search.findViewById(R.id.empty_tips)).getText().toString().contains("没有这个"));
    }

    @Test
    public void chatHistoryFindsMessagesToRecallCollectAndDelete() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        // Two messages share the keyword 老地方, one received and one sent from the UI. The recall
        // acts on the sent one, and collect and delete act on the received one.
        friend.say(me, "老地方见");
        MainActivity main = loginAs(me.phone, PWD);
        P2PActivity chat = openChat(main, friend.nick, P2PActivity.class);
        setText(chat, R.id.etInput, "老地方几点");
        chat.findViewById(R.id.tvSend).performClick();
        // This drains the friend's offline queue, so the later revoke check sees only what
        // follows.
        waitFor("sent", () -> friend.offline().optJSONArray("msg").toString().contains("老地方几点"));

        SearchChatHistoryActivity history = openHistory(chat, P2PDetailsActivity.class, R.id.vmgSearchHistory);
        search(history, R.id.etContent, "老地方");
        // Clicking the first hit opens the matching messages in SearchChatListActivity, titled
        // with the friend's nickname.
        row(history, history.findViewById(R.id.rv), 0).performClick();
        SearchChatListActivity found = follow(SearchChatListActivity.class);
        assertEquals(friend.nick, ((TextView) found.findViewById(R.id.group_title)).getText().toString());
        // After the recall, the friend's revoke list must hold exactly one entry, and the screen
        // shows the recall notice in place of the message.
        messageMenu(found, "老地方几点", R.id.tvWithdraw);
        waitFor("recalled at the friend", () -> friend.offline().optJSONArray("revoke").length() == 1);
        waitFor("recall shown", () -> shows(layout(found), "此消息已撤回"));

        // Collecting the received message shows a toast and stores it where searchCollections
        // finds it.
        messageMenu(found, "老地方见", R.id.tvCollection);
        assertEquals("收藏成功", lastToast());
        assertEquals("老地方见", DbDao.Companion.getInstance(app()).searchCollections("老地方").get(0).getBean().getContent());
        // After the delete the message is gone from screen and database. The empty check also
        // requires that searchTextMsgs no longer returns the recalled message.
        messageMenu(found, "老地方见", R.id.tvDelete);
        assertNull(message(layout(found), "老地方见"));
        assertTrue(stored("friend" + friend.uid).isEmpty());
        screenshot(found, "search-04-history-actions");
    }

    @Test
    public void multiSelectStopsAtTwentyMessages() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        // Twenty-one messages, one more than the selection limit.
        for (int i = 1; i <= 21; i++) friend.say(me, "消息" + i);
        MainActivity main = loginAs(me.phone, PWD);
        P2PActivity chat = openChat(main, friend.nick, P2PActivity.class);
        // All 21 must be in the database before history is opened, so the search never sees a
        // partial set.
        waitFor("all stored", () -> stored("friend" + friend.uid).size() == 21);
        SearchChatHistoryActivity history = openHistory(chat, P2PDetailsActivity.class, R.id.vmgSearchHistory);
        search(history, R.id.etContent, "消息");
        row(history, history.findViewById(R.id.rv), 0).performClick();
        SearchChatListActivity found = follow(SearchChatListActivity.class);

        RecyclerView list = found.findViewById(R.id.chat_list_recycler_view);
        list.scrollToPosition(20);
        // The menu's multi-select item starts selection with 消息1. That one plus 19 row clicks
        // makes 20, which the count text must show.
        messageMenu(found, "消息1", R.id.tvGroupSelected);
        for (int i = 0; i < 19; i++) row(found, list, i).findViewById(R.id.viewLayer).performClick();
        assertTrue(((TextView) found.findViewById(R.id.select_msg_count)).getText().toString().contains("20"));
        // The 21st selection is refused: an EmptySearchDialog states the limit of 20, and the
        // count stays at 20 after it is dismissed.
        row(found, list, 19).findViewById(R.id.viewLayer).performClick();
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit instanceof EmptySearchDialog && limit.isShowing());
        assertEquals("最多可选择20条信息", ((TextView) limit.findViewById(R.id.tvTitle)).getText().toString());
        limit.findViewById(R.id.tvOk).performClick();
        assertTrue(((TextView) found.findViewById(R.id.select_msg_count)).getText().toString().contains("20"));

        // Forwarding hands exactly the 20 selected messages to ForwardActivity under the forwards
        // extra.
        found.findViewById(R.id.forward).performClick();
        assertEquals(20, ((List<?>) follow(ForwardActivity.class).getIntent()
                .getSerializableExtra("forwards")).size());
    }

    @Test
    public void ownerDeletesAMembersMessageForEveryoneFromTheHistory() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        // me creates the group and so owns it, while friend is only a member. The returned gid and
        // mid identify the group and the message to delete.
        String gid = me.call("create_group", "members", "[\"" + friend.uid + "\"]", "groupname", "球友群")
                .optJSONObject("data").optString("gid");
        String mid = friend.call("send_msg", "to", gid, "type", "group", "content_type", "txt", "content", "广告", "verify", "v1")
                .optJSONObject("data").optString("mid");
        TeamChatActivity chat = openChat(loginAs(me.phone, PWD), "球友群", TeamChatActivity.class);
        SearchChatHistoryActivity history = openHistory(chat, GroupDetailsActivity.class, R.id.itemSearchHistory);
        search(history, R.id.etContent, "广告");
        row(history, history.findViewById(R.id.rv), 0).performClick();
        SearchChatListActivity found = follow(SearchChatListActivity.class);
        // The long press waits until role labels such as 普通 are on screen.
        waitFor("roles loaded", () -> shows(layout(found), "普通"));
        message(layout(found), "广告").findViewById(R.id.tvContent).performLongClick();
        View delete = ShadowDialog.getLatestDialog().findViewById(R.id.tvGroupDelete);
        // The group-wide delete item must be visible to the owner, and it is then confirmed in a
        // second dialog.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSure).performClick();
        // The delete reaches the member through the server: friend's offline group_del_msg list
        // must name the message's mid.
        waitFor("deleted for everyone", () -> friend.offline().optJSONArray("group_del_msg").toString().contains(mid));
    }

    @Test
    public void groupHistoryByFileImageAndMember() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        // This time friend owns the group and me is a member.
        String gid = friend.call("create_group", "members", "[\"" + me.uid + "\"]", "groupname", "球友群")
                .optJSONObject("data").optString("gid");
        // The image and file contents are URLs on the stub server. The file's remark JSON carries
        // the name, size and type that the file list shows.
        friend.call("send_msg", "to", gid, "type", "group", "content_type", "img", "content", server.baseUrl() + "oss/a.png", "verify", "v1");
        friend.call("send_msg", "to", gid, "type", "group", "content_type", "file", "content", server.baseUrl() + "oss/b.pdf",
                "remark", "{\"fileName\":\"赛程.pdf\",\"fileSize\":\"1KB\",\"fileType\":\"pdf\"}", "verify", "v2");
        friend.call("send_msg", "to", gid, "type", "group", "content_type", "txt", "content", "群里说话", "verify", "v3");
        MainActivity main = loginAs(me.phone, PWD);
        TeamChatActivity chat = openChat(main, "球友群", TeamChatActivity.class);
        SearchChatHistoryActivity history = openHistory(chat, GroupDetailsActivity.class, R.id.itemSearchHistory);

        history.findViewById(R.id.tvFileHistory).performClick();
        SearchFilesActivity files = follow(SearchFilesActivity.class);
        // The file row shows the remark's fileName, and it is the only file in the group.
        assertEquals("赛程.pdf", ((TextView) row(files, files.findViewById(R.id.recyclerView), 0).findViewById(R.id.tvFileName)).getText().toString());
        assertEquals(1, ((RecyclerView) files.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        history.findViewById(R.id.tvPhotoHistory).performClick();
        SearchImageActivity images = follow(SearchImageActivity.class);
        // row waits until the single image cell is rendered before the count is read.
        row(images, images.findViewById(R.id.rvSearchResults), 0);
        assertEquals(1, ((RecyclerView) images.findViewById(R.id.rvSearchResults)).getAdapter().getItemCount());

        history.findViewById(R.id.tvGroupHistory).performClick();
        SearchGroupChatActivity members = follow(SearchGroupChatActivity.class);
        RecyclerView memberList = members.findViewById(R.id.rvSearchResults);
        // The member list holds two entries, friend and me.
        waitFor("members", () -> memberList.getAdapter().getItemCount() == 2);
        // Rows come in no fixed order, so the one showing friend's nickname is clicked.
        for (int i = 0; i < 2; i++) {
            View r = row(members, memberList, i);
            if (shows(r, friend.nick)) r.performClick();
        }
        SearchChatByMemberActivity byMember = follow(SearchChatByMemberActivity.class);
        // The by-member list shows friend's text as sent, and the file and image as the
        // placeholders [文件] and [图片].
        waitFor("friend's messages", () -> shows(layout(byMember), "群里说话") && shows(layout(byMember), "[文件]")
                && shows(layout(byMember), "[图片]"));
        screenshot(byMember, "search-05-by-member");
    }
}
