/*
 * Checks DbDao's local storage under Robolectric: each test writes rows through the DAO and reads
 * them back with its find, search and delete calls. Setup caches a current user and sets
 * App.userId before the DAO instance is fetched. The msg helper builds text messages sent from
 * account 8 to that user. The tests cover messages grouped by conversation key, friend and
 * group-member search with the member list being replaced, and a message being collected at most
 * once.
 */
package com.vallano.moment;

import com.vallano.moment.core.App;
import com.vallano.moment.db.DbDao;
import com.vallano.moment.db.GroupUserTable;
import com.vallano.moment.entity.msg.MsgBean;
import com.vallano.moment.entity.user.BaseUserBean;
import com.vallano.moment.entity.user.ExtUserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.media2.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The database rules the chat, contacts, group and collection jobs rest on, through DbDao. */
@RunWith(RobolectricTestRunner.class)
public class DbDaoTest extends AppTest {
    private DbDao dao;

    /**
     * Runs before each test: the cached user and App.userId are both set to uid 7 before
     * DbDao.Companion.getInstance is called, so the instance is fetched while account 7 is
     * current.
     */
    @Before
    public void openAccountDatabase() {
        ExtUserBean me = new ExtUserBean();
        me.setUid("7");
        PreferenceHelper.putObject(app(), "userCache", me);
        App.userId = "7";
        dao = DbDao.Companion.getInstance(app());
    }

    /**
     * All messages built here share type friend, sender 8, receiver 7, content type txt and
     * timestamp 1000, so the tests tell them apart only by mid and text.
     */
    private static MsgBean msg(String mid, String text) {
        MsgBean m = new MsgBean();
        m.setMid(mid);
        m.setType("friend");
        m.setFrom("8");
        m.setTo("7");
        m.setContent_type("txt");
        m.setContent(text);
        m.setTimestamp(1000);
        return m;
    }

    @Test
    public void messagesAreKeptPerConversationSearchedAndDeleted() {
        dao.insertMsg("friend8", msg("m1", "hello there"), false);
        dao.insertMsg("friend8", msg("m2", "see you"), false);
        // m3 is stored under friend9, so the friend8 search for hello below matches only m1 (count
        // 1), even though m3 contains the word too.
        dao.insertMsg("friend9", msg("m3", "hello again"), false);
        assertEquals(2, dao.getMsgsByKey("friend8").size());
        assertEquals(1, dao.searchTextMsgs("friend8", "hello").size());
        // Storing a known mid again with update=true leaves the first copy alone.
        assertNull(dao.insertMsg("friend8", msg("m1", "changed"), true));
        assertEquals("hello there", dao.findMsgByMid("m1").getContent());
        dao.deleteFromMid("m1");
        assertNull(dao.findMsgByMid("m1"));
        // Deleting by key clears friend8 only; friend9 still holds its one message, m3.
        dao.deleteMsgsByKey("friend8");
        assertTrue(dao.getMsgsByKey("friend8").isEmpty());
        assertEquals(1, dao.getMsgsByKey("friend9").size());
    }

    @Test
    public void friendsAndGroupMembersAreFoundByNameOrRemark() {
        BaseUserBean ann = new BaseUserBean();
        ann.setUid("8");
        ann.setNickname("Ann");
        ann.setRemark("Sister");
        dao.insertFriends(ann);
        // A prefix of the remark finds Ann, and so does her nickname; a name that matches neither
        // field gives an empty list.
        assertEquals("8", dao.searchFriends("Sist").get(0).getUid());
        assertEquals("8", dao.searchFriends("Ann").get(0).getUid());
        assertTrue(dao.searchFriends("Bob").isEmpty());

        GroupUserTable a = new GroupUserTable();
        a.setUid("8");
        a.setNickname("Ann");
        GroupUserTable b = new GroupUserTable();
        b.setUid("9");
        b.setNickname("Bob");
        dao.saveGroupUsers("300", Arrays.asList(a, b));
        // An empty search text lists every saved member: two here, and one after the list is saved
        // again.
        assertEquals(2, dao.searchGroupUsers("300", "").size());
        // Saving the member list again drops those who left.
        GroupUserTable bobAgain = new GroupUserTable();
        bobAgain.setUid("9");
        bobAgain.setNickname("Bob");
        dao.saveGroupUsers("300", Arrays.asList(bobAgain));
        assertEquals(1, dao.searchGroupUsers("300", "").size());
        assertEquals("9", dao.searchGroupUsers("300", "Bo").get(0).getUid());
    }

    @Test
    public void aMessageIsCollectedOnceSearchedAndDeleted() {
        MsgBean m = msg("m5", "lunch at noon");
        m.setKey("friend8");
        // The first collect returns a positive id. Collecting the same message again returns -1,
        // and deleteCollections takes the mid rather than that id.
        assertTrue(dao.collectMsg(m, "Ann") > 0);
        assertEquals(Long.valueOf(-1), dao.collectMsg(m, "Ann"));
        assertEquals(1, dao.searchCollections("noon").size());
        dao.deleteCollections("m5");
        assertTrue(dao.searchCollections("noon").isEmpty());
    }
}
