package com.vallano.moment;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.db.DbDao;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.chat.P2PDetailsActivity;
import com.vallano.moment.module.chat.group.SearchChatHistoryActivity;
import com.vallano.moment.module.chat.saerchResult.SearchChatListActivity;
import com.vallano.moment.module.chat.search.SearchAllActivity;
import com.vallano.moment.module.chat.search.SearchChatResultActivity;
import com.vallano.moment.msgType.MsgText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Global search and one chat's history search, from the chats tab; the other accounts act through the API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppTest {
    static final String PWD = "pass123";

    /** An account driven through the stub server's HTTP API, as its own app would. */
    static final class Peer {
        final AppTest t;
        final String phone, uid, token, nick;

        Peer(AppTest t, String phone) {
            this.t = t;
            this.phone = phone;
            uid = t.register(phone, PWD);
            token = t.api("login", "username", phone, "password", PWD).optJSONObject("data").optString("token");
            nick = "u" + phone.substring(7);
        }

        JSONObject call(String endpoint, String... pairs) {
            return t.apiAs(token, endpoint, pairs);
        }

        void befriend(Peer other) {
            call("apply_friend/" + other.uid);
            other.call("apply_friend_agree/" + other.call("apply_friend_lists").optJSONArray("data").optJSONObject(0).optString("nid"));
        }

        void say(Peer to, String text) {
            call("send_msg", "to", to.uid, "type", "friend", "content_type", "txt", "content", text, "verify", "v" + text.hashCode());
        }

        /** What this account was sent while away (messages, revokes, ...), once. */
        JSONObject offline() {
            return call("get_off_line_msg").optJSONObject("data");
        }
    }

    /** The app's stored messages of one chat ("friend<uid>"), as its screens read them. */
    static List<MsgBean> stored(String key) {
        return DbDao.Companion.getInstance(RuntimeEnvironment.getApplication()).searchTextMsgs(key, "");
    }

    static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** The row at position once the list shows it (scrolled to). */
    View row(Activity activity, RecyclerView list, int position) {
        View[] row = new View[1];
        waitFor("row " + position, () -> {
            list.scrollToPosition(position);
            layout(activity);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            row[0] = h == null ? null : h.itemView;
            return row[0] != null;
        });
        return row[0];
    }

    /** The MsgText view showing content, anywhere on the screen; null if none. */
    static MsgText message(View view, String content) {
        if (view instanceof MsgText && content.equals(((MsgText) view).getMsgBean().getContent())) return (MsgText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MsgText found = message(((ViewGroup) view).getChildAt(i), content);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Long-presses the message showing content and picks a menu item (R.id.tvForward, ...). */
    void messageMenu(Activity activity, String content, int item) {
        waitFor("message " + content, () -> message(layout(activity), content) != null);
        message(layout(activity), content).findViewById(R.id.tvContent).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** Chats tab → the conversation with peer. */
    P2PActivity openChat(MainActivity main, Peer peer) {
        main.findViewById(R.id.tab_01).performClick();
        RecyclerView list = main.findViewById(R.id.rvList);
        waitFor("chat with " + peer.nick, () -> {
            layout(main);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.tvName);
                if (peer.nick.equals(name.getText().toString())) {
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
        return follow(P2PActivity.class);
    }

    void search(Activity activity, int field, String text) {
        EditText et = activity.findViewById(field);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private LinearLayout section(Activity activity, int id) {
        return activity.findViewById(id).findViewById(R.id.contentLayout);
    }

    private SearchAllActivity openSearch(MainActivity main) {
        main.findViewById(R.id.tab_01).performClick();
        main.findViewById(R.id.ivMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llMenuThird).performClick();
        return follow(SearchAllActivity.class);
    }

    @Test
    public void globalSearchFindsFriendGroupAndMessageAndOpensIt() {
        Peer me = new Peer(this, "13800000001"), friend = new Peer(this, "13800000002");
        friend.befriend(me);
        friend.call("create_group", "members", "[\"" + me.uid + "\"]", "groupname", "看球群");
        friend.say(me, "周末一起看球吗");
        MainActivity main = loginAs(me.phone, PWD);
        main.findViewById(R.id.tab_02).performClick();
        waitFor("friend stored", () -> DbDao.Companion.getInstance(app()).searchFriends(friend.nick).size() == 1);
        main.findViewById(R.id.tab_01).performClick();
        waitFor("message stored", () -> stored("friend" + friend.uid).size() == 1);

        SearchAllActivity search = openSearch(main);
        search(search, R.id.etContent, "看球");
        waitFor("group and message found", () -> section(search, R.id.search_all_group).getChildCount() == 1
                && section(search, R.id.search_all_chat).getChildCount() == 1);
        assertEquals(View.GONE, search.findViewById(R.id.search_all_contact).getVisibility());
        screenshot(search, "search-01-all");
        search(search, R.id.etContent, friend.nick);
        waitFor("friend found", () -> search.findViewById(R.id.search_all_contact).getVisibility() == View.VISIBLE);
        assertEquals(1, section(search, R.id.search_all_contact).getChildCount());

        search(search, R.id.etContent, "看球");
        waitFor("message found", () -> section(search, R.id.search_all_chat).getChildCount() == 1);
        section(search, R.id.search_all_chat).getChildAt(0).performClick();
        SearchChatResultActivity result = follow(SearchChatResultActivity.class);
        row(result, result.findViewById(R.id.rv), 0).performClick();
        SearchChatListActivity history = follow(SearchChatListActivity.class);
        assertNotNull(message(layout(history), "周末一起看球吗"));
        screenshot(history, "search-02-message");
    }

    @Test
    public void blankKeywordSearchesNothing() {
        Peer me = new Peer(this, "13800000001");
        SearchAllActivity search = openSearch(loginAs(me.phone, PWD));
        search(search, R.id.etContent, "   ");
        layout(search);
        assertEquals(View.GONE, search.findViewById(R.id.empty_tips).getVisibility());
        search(search, R.id.etContent, "没有这个");
        waitFor("empty tip", () -> search.findViewById(R.id.empty_tips).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) search.findViewById(R.id.empty_tips)).getText().toString().contains("没有这个"));
    }
}
