/*
 * Tests collecting messages from one-to-one chats and using them from the me tab's collections:
 * editing, deleting, listing by type, searching, and sending a collected message into another
 * chat. Each test creates fresh peers and has the friend message me before login, so the messages
 * are in the chat when it opens. Screens are checked by adapter counts and row text. The local
 * store is checked through DbDao's searchCollections.
 */
package com.vallano.moment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallano.moment.db.DbDao;
import com.vallano.moment.module.MainActivity;
import com.vallano.moment.module.chat.P2PActivity;
import com.vallano.moment.module.user.userInfo.CollectionActivity;
import com.vallano.moment.module.user.userInfo.collection.CollectionDetailsActivity;
import com.vallano.moment.module.user.userInfo.collection.CollectionSearchActivity;
import com.vallano.moment.module.user.userInfo.collection.CollectionTypeActivity;
import com.vallano.moment.module.user.userInfo.collection.EditCollectionTxtActivity;
import com.vallano.moment.msgType.MsgPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Collecting chat messages and using them from the me tab's collections. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionTest extends PeerAppTest {

    private int count(Activity screen, int listId) {
        // Counts the adapter's items rather than the attached rows, so rows that are not laid out
        // still count.
        return ((RecyclerView) screen.findViewById(listId)).getAdapter().getItemCount();
    }

    /** me collects friend's text from their chat, then opens the me tab's collections. */
    private CollectionActivity collectAndOpen(Peer me, Peer friend, String text) {
        MainActivity main = loginAs(me.phone, PWD);
        P2PActivity chat = openChat(main, friend.nick, P2PActivity.class);
        // The 收藏成功 toast is checked before leaving the chat. Collections are then reached through
        // the me tab's item_collection entry, after layout(main) has run.
        messageMenu(chat, text, R.id.tvCollection);
        assertEquals("收藏成功", lastToast());
        main.findViewById(R.id.tab_04).performClick();
        layout(main).findViewById(R.id.item_collection).performClick();
        return follow(CollectionActivity.class);
    }

    @Test
    public void collectEditAndDelete() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        friend.say(me, "记得带伞");
        CollectionActivity collections = collectAndOpen(me, friend, "记得带伞");
        RecyclerView list = collections.findViewById(R.id.recyclerView);
        assertTrue(shows(row(collections, list, 0), "记得带伞"));
        screenshot(collections, "collection-01-list");

        row(collections, list, 0).performClick();
        CollectionDetailsActivity details = follow(CollectionDetailsActivity.class);
        // The more menu's edit item opens the text editor.
        details.findViewById(R.id.btnMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvEdit).performClick();
        EditCollectionTxtActivity edit = follow(EditCollectionTxtActivity.class);
        setText(edit, R.id.etContent, "记得带伞和水");
        edit.findViewById(R.id.tvSave).performClick();
        // Saving finishes the editor. The new text must then appear, without reopening anything,
        // in the details screen still open below it, in the list row, and in the database (found
        // by a substring).
        assertTrue(edit.isFinishing());
        assertEquals("记得带伞和水", ((TextView) details.findViewById(R.id.tvContent)).getText().toString());
        assertTrue(shows(row(collections, list, 0), "记得带伞和水"));
        assertEquals(1, DbDao.Companion.getInstance(app()).searchCollections("带伞和水").size());

        details.findViewById(R.id.btnMore).performClick();
        // Delete is clicked twice: first in the more menu, then in the confirmation dialog, which
        // getLatestDialog returns after the first click.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        assertTrue(details.isFinishing());
        assertEquals(0, count(collections, R.id.recyclerView));
        // Deleting finishes the details screen and empties both the list and the store. 带伞 would
        // match both the old text and the edited text.
        assertTrue(DbDao.Companion.getInstance(app()).searchCollections("带伞").isEmpty());
    }

    @Test
    public void listsCollectionsByTypeAndSearchesThem() {
        Peer me = new Peer("13800000001"), friend = new Peer("13800000002");
        friend.befriend(me);
        // The picture message is sent through a raw send_msg with content_type img and a URL on
        // the test server.
        friend.call("send_msg", "to", me.uid, "type", "friend", "content_type", "img", "content", server.baseUrl() + "oss/p.png", "verify", "v1");
        friend.say(me, "周六下午三点");
        MainActivity main = loginAs(me.phone, PWD);
        P2PActivity chat = openChat(main, friend.nick, P2PActivity.class);
        messageMenu(chat, "周六下午三点", R.id.tvCollection);
        // The picture may be bound after the text, so the test waits for a MsgPhoto view before
        // long-pressing its image.
        waitFor("picture", () -> find(layout(chat), MsgPhoto.class) != null);
        find(layout(chat), MsgPhoto.class).findViewById(R.id.ivContent).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCollection).performClick();
        main.findViewById(R.id.tab_04).performClick();
        layout(main).findViewById(R.id.item_collection).performClick();
        CollectionActivity collections = follow(CollectionActivity.class);
        // One text collection and one picture collection.
        assertEquals(2, count(collections, R.id.recyclerView));

        // Each type screen is opened from collections, which stays open underneath. The image row
        // shows its image/video frame, and the text row shows the text.
        collections.findViewById(R.id.tvImg).performClick();
        CollectionTypeActivity images = follow(CollectionTypeActivity.class);
        assertEquals(1, count(images, R.id.rvData));
        assertEquals(View.VISIBLE, row(images, images.findViewById(R.id.rvData), 0).findViewById(R.id.frameImgVideo).getVisibility());
        collections.findViewById(R.id.tvTxt).performClick();
        CollectionTypeActivity texts = follow(CollectionTypeActivity.class);
        assertTrue(shows(row(texts, texts.findViewById(R.id.rvData), 0), "周六下午三点"));
        assertEquals(1, count(texts, R.id.rvData));

        collections.findViewById(R.id.ivSearch).performClick();
        CollectionSearchActivity search = follow(CollectionSearchActivity.class);
        // The substring 三点 finds the text, while 四点 matches nothing and leaves the list empty.
        search(search, R.id.etContent, "三点");
        assertTrue(shows(row(search, search.findViewById(R.id.rvData), 0), "周六下午三点"));
        search(search, R.id.etContent, "四点");
        assertEquals(0, count(search, R.id.rvData));
    }

    @Test
    public void sendsACollectedMessageIntoAnotherChat() {
        Peer me = new Peer("13800000001"), b = new Peer("13800000002"), c = new Peer("13800000003");
        b.befriend(me);
        c.befriend(me);
        // c sends a message first, which gives me a chat with c to open.
        c.say(me, "有什么好看的");
        b.say(me, "这篇文章不错");
        MainActivity main = loginAs(me.phone, PWD);
        messageMenu(openChat(main, b.nick, P2PActivity.class), "这篇文章不错", R.id.tvCollection);
        P2PActivity chat = openChat(main, c.nick, P2PActivity.class);
        // tvCollect starts CollectionActivity for a result. The request is recorded here so the
        // picker's result can be handed back against its intent.
        chat.findViewById(R.id.tvCollect).performClick();
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(chat).peekNextStartedActivityForResult();
        CollectionActivity pick = follow(CollectionActivity.class);
        row(pick, pick.findViewById(R.id.recyclerView), 0).performClick();
        // Confirming the pick finishes the picker with a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        assertTrue(pick.isFinishing());
        Intent result = Shadows.shadowOf(pick).getResultIntent();
        // The result is delivered to the chat by hand with receiveResult, using the recorded
        // request and the picker's own code and intent.
        Shadows.shadowOf(chat).receiveResult(asked.intent, Shadows.shadowOf(pick).getResultCode(), result);
        // Success shows on the server side: c's offline queue holds the collected text.
        waitFor("c gets it", () -> c.offline().optJSONArray("msg").toString().contains("这篇文章不错"));
    }

}
