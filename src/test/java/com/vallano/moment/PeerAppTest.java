package com.vallano.moment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.db.DbDao;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.group.SearchChatHistoryActivity;
import com.vallano.moment.msgType.MsgText;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Accounts driven through the stub server's API, and the chat screens' rows and menus as a user reaches them. */
abstract class PeerAppTest extends AppTest {
    static final String PWD = "pass123";

    /** An account driven through the stub server's HTTP API, as its own app would. */
    final class Peer {
        final String phone, uid, token, nick;

        Peer(String phone) {
            this.phone = phone;
            uid = register(phone, PWD);
            token = api("login", "username", phone, "password", PWD).optJSONObject("data").optString("token");
            nick = "u" + phone.substring(7);
        }

        JSONObject call(String endpoint, String... pairs) {
            return apiAs(token, endpoint, pairs);
        }

        void befriend(Peer other) {
            call("apply_friend/" + other.uid);
            org.json.JSONArray asks = other.call("apply_friend_lists").optJSONArray("data");
            for (int i = 0; i < asks.length(); i++) {
                if (uid.equals(asks.optJSONObject(i).optString("uid"))) other.call("apply_friend_agree/" + asks.optJSONObject(i).optString("nid"));
            }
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

    /** Chats tab → the conversation named name (a friend's nickname or a group's name). */
    <T extends Activity> T openChat(MainActivity main, String name, Class<T> type) {
        main.findViewById(R.id.tab_01).performClick();
        RecyclerView list = main.findViewById(R.id.rvList);
        waitFor("chat " + name, () -> {
            layout(main);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.tvName);
                if (name.equals(title.getText().toString())) {
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
        return follow(type);
    }

    /** Whether some text view on the screen shows exactly text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The chat's settings → search history. */
    SearchChatHistoryActivity openHistory(Activity chat, Class<? extends Activity> settings, int entry) {
        chat.findViewById(R.id.ivMore).performClick();
        follow(settings).findViewById(entry).performClick();
        return follow(SearchChatHistoryActivity.class);
    }

    void search(Activity activity, int field, String text) {
        EditText et = activity.findViewById(field);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

}
