/*
 * Stores a signed-in user's chat data in a per-user greenDAO SQLite database. It covers messages,
 * recent-chat list rows, users, friends, groups, group members, chat relations and collected
 * messages. getInstance builds one DbDao, whose initDatabase reads the stored user from
 * preferences, opens a file named from that uid, creates one DAO per table and loads every user
 * row into the in-memory userCache. Messages are filed under a key of conversation type plus peer
 * id, and the recent-chat rows use the same key as their ListId. insertMsg, insertChatTx,
 * updateRecentFromId, insertRecent, countMsgsAfterMid and updateRecentUnread keep each row's
 * preview and unread count in line with the stored messages. Every DAO is nullable, so after
 * releaseDatabase the calls made through ?. do nothing, and most methods swallow exceptions and
 * return null, 0 or nothing.
 */
package com.vallano.moment.db

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.chat.containsId
import app.chat.firstMatch
import daogen.DaoTables
import app.db.DbOpenHelper
import app.media2.PreferenceHelper
import app.media2.PrefsUtil
import app.media2.TagLog
import app.media2.TimedLogger
import app.event.FriendEvent
import com.vallano.moment.core.App
import com.vallano.moment.entity.msg.MsgBean
import com.vallano.moment.entity.msg.RecentChatBean
import com.vallano.moment.entity.user.BaseUserBean
import com.vallano.moment.entity.user.ExtUserBean
import com.greendao.gen.ChatRelationTableDao
import com.greendao.gen.CollectionMsgBeanDao
import com.greendao.gen.GroupDetailsBeanDao
import com.greendao.gen.GroupUserTableDao
import com.greendao.gen.MsgBeanDao
import com.greendao.gen.RecentChatListTableDao
import com.greendao.gen.UserFriendTableDao
import com.greendao.gen.UserInfoEntityDao
import com.greendao.gen.UserTableDao
import com.mob.pushsdk.MobPush
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.greendao.rx.RxQuery
import kotlin.math.max

/**
 * The constructor is private, so the only way to get one is the companion's getInstance.
 * Construction runs initDatabase at once, so a new object either has its DAOs set or has already
 * released itself.
 */
class DbDao private constructor(private val context: Context) {

    /**
     * Kept only so releaseDatabase can drop it; the open database itself is held in database.
     */
    private var dbHelper: DaoTables.DaoOpenHelper? = null
    /**
     * Several writers (insertChatTx, updateMsgsFromUser, updateAllUser) check that this is
     * non-null and open before touching tables, and getInstance uses the same test to decide
     * whether to keep the instance.
     */
    private var database: SQLiteDatabase? = null
    private var userInfoDao: UserInfoEntityDao? = null
    private var userDao: UserTableDao? = null
    private var userFriendDao: UserFriendTableDao? = null
    /**
     * Public, unlike the other DAOs, so callers can reach the recent-chat table directly; it is
     * null before initDatabase succeeds and after releaseDatabase.
     */
    var recentChatDao: RecentChatListTableDao? = null
    private var msgDao: MsgBeanDao? = null
    private var chatRelationDao: ChatRelationTableDao? = null
    private var groupDetailsDao: GroupDetailsBeanDao? = null
    private var collectionMsgDao: CollectionMsgBeanDao? = null
    private var groupUserDao: GroupUserTableDao? = null

    /**
     * Snapshot of every UserTable row, loaded in initDatabase and replaced by new lists through
     * plus and minus rather than changed in place. Some callers edit fields of its entries
     * directly. While it is null, every cache update in this class is skipped, because each goes
     * through ?.
     */
    private var userCache: List<UserTable>? = null

    /**
     * Opening happens here, so constructing a DbDao has the side effects of initDatabase,
     * including releasing itself and clearing the singleton when no stored user is found.
     */
    init {
        initDatabase()
    }

    /**
     * Rows come newest first by UpdateTime and only their bean is returned. Any query failure
     * yields null, not an empty list, so callers that chain ?. treat a failure the same as having
     * no DAO.
     */
    fun getRecentChatBeans(): List<RecentChatBean>? {
        return try {
            recentChatDao?.queryBuilder()
                ?.orderDesc(RecentChatListTableDao.Properties.UpdateTime)
                ?.list()?.map { it.bean }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The key is the conversation key (type plus peer id). If the mid is given but no stored
     * message has it, upTo stays null and the id bound is dropped, so the whole conversation is
     * affected.
     */
    fun markAsRead(key: String, mid: String? = null) {
        try {
            // A receipt's mid marks that message and the older ones; an empty mid marks all.
            val upTo = if (mid.isNullOrEmpty()) null else findMsgByMid(mid)
            // Selects the rows of this conversation whose IsRead column is true. When upTo is
            // found, only rows with an id at or below its id are selected. For example, upTo.id
            // 120 limits the change to ids up to 120.
            val unreadList = msgDao?.queryBuilder()?.where(
                MsgBeanDao.Properties.Key.eq(key),
                MsgBeanDao.Properties.IsRead.eq(true)
            )
                ?.apply { if (upTo != null) where(MsgBeanDao.Properties.Id.le(upTo.id)) }
                ?.list()
            // Each selected row gets isRead set to false before the batch is written back.
            unreadList?.forEach {
                it.isRead = false
            }
            // Writes the whole list in one transaction, so either every row changes or none does.
            // Any failure is swallowed silently.
            unreadList?.let { msgDao?.updateInTx(it) }
        } catch (e: Exception) {

        }
    }

    fun getPendingMediaMsgs(): List<MsgBean>? {
        // msgStatus 1 and content type other than txt
        return msgDao?.queryBuilder()?.where(
            MsgBeanDao.Properties.MsgStatus.eq(1),
            MsgBeanDao.Properties.Content_type.notEq("txt")
        )?.list()
    }

    /**
     * Returns a reactive wrapper around the query rather than a result list, so the rows are read
     * when the caller subscribes. The order is newest timestamp first, with id breaking ties.
     */
    fun getFileMsgQuery(key: String): RxQuery<MsgBean>? {
        return try {
            msgDao?.queryBuilder()
                ?.orderDesc(MsgBeanDao.Properties.Timestamp)
                ?.orderDesc(MsgBeanDao.Properties.Id)
                ?.where(
                    MsgBeanDao.Properties.Key.eq(key),
                    MsgBeanDao.Properties.Content_type.eq("file")
                )?.rx()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Updates by the bean's primary key. Unlike saveGroupDetails, it does not look the row up by
     * gid first, and it has no exception guard.
     */
    fun updateGroupDetails(bean: GroupDetailsBean) {
        groupDetailsDao?.updateInTx(bean)
    }

    /**
     * Reads one page of a conversation, newest first. pageIndex takes precedence over pageSize:
     * with a pageIndex the page is fixed at 20 rows starting at pageIndex*20, and pageSize is used
     * only when pageIndex is null.
     */
    fun queryMsgPage(
        key: String,
        pageIndex: Int? = null,
        startId: Long? = null,
        pageSize: Int = 20
    ): List<MsgBean>? {
        return try {
            msgDao?.queryBuilder()
                ?.where(MsgBeanDao.Properties.Key.eq(key))
                ?.orderDesc(MsgBeanDao.Properties.Timestamp)
                ?.orderDesc(MsgBeanDao.Properties.Id)
                ?.apply {
                    // startId lets a caller page backwards from a known message. For example,
                    // startId 500 keeps only rows with ids below 500, before the offset or limit
                    // is applied.
                    if (startId != null)
                        where(MsgBeanDao.Properties.Id.lt(startId))
                    if (pageIndex != null) {
                        // pageIndex 2 skips the 40 newest rows and returns the next 20.
                        // insertRecent and the cleanup code call this with index 0 to fetch the
                        // newest message.
                        offset(pageIndex * 20)?.limit(20)
                    } else
                        limit(pageSize)
                }?.list()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Rewrites the remark shown for one sender across all stored messages of one group. The
     * group's messages are keyed "group" plus gid.
     */
    fun updateGroupRemark(uid: String, gid: String, name: String) {
        try {
            val list = msgDao?.queryBuilder()
                ?.where(MsgBeanDao.Properties.Key.eq("group" + gid), MsgBeanDao.Properties.From.eq(uid))
                ?.list()
            list?.forEach {
                it.from_name_remark = name
            }
            list?.let { msgDao?.updateInTx(it) }
        } catch (e: Exception) {
            // Failures are only logged, with the uid, gid and name that were being applied.
            TimedLogger.logInfo(
                "DbDao 批量更新用户在群众设置的备注名 error uid:$uid gid:$gid name:$name",
                System.currentTimeMillis()
            )
        }

    }

    /**
     * Updates by primary key; the row must already exist, and any error is dropped.
     */
    fun updateRecentChatTable(table: RecentChatListTable) {
        try {
            recentChatDao?.update(table)
        } catch (e: Exception) {

        }
    }

    /**
     * Returns a conversation's messages from the given id upward, inclusive, newest first. Unlike
     * the paging queries, it has no limit and no exception guard.
     */
    fun getMsgsFromId(key: String, id: Long): List<MsgBean>? {
        return msgDao?.queryBuilder()?.where(
            MsgBeanDao.Properties.Key.eq(key), MsgBeanDao.Properties.Id.ge(id)
        )?.orderDesc(MsgBeanDao.Properties.Timestamp)?.orderDesc(MsgBeanDao.Properties.Id)?.list()
    }

    /**
     * Refreshes the recent-chat row whose ListId is id, or creates one if it does not exist. data
     * replaces the row's bean outright. Otherwise msgBean's fields are copied into the existing
     * bean. A non-zero position overrides the timestamp and sort time, and countAsUnread adds the
     * messages that arrived after the old preview message.
     */
    fun updateRecentFromId(
        id: String,
        position: Int = 0,
        data: RecentChatBean? = null,
        countAsUnread: Boolean = false,
        msgBean: MsgBean? = null
    ) {
        try {
            // getRecentChatListTable returns null both when no row exists and when the query
            // fails, and either case leads to the insert branch below.
            getRecentChatListTable(id)?.let { table1 ->

                val mid = table1.bean?.mid ?: ""
                data?.let {
                    // topTime is kept in milliseconds while timestamp is in seconds, hence the
                    // ×1000. For a pinned chat (is_top 1) with timestamp 1000 and topTime
                    // 2,000,000, topTime stays 2,000,000. When not pinned, it becomes 1,000,000.
                    it.topTime = if (it.is_top == 1) {
                        max(it.timestamp * 1000L, it.topTime)
                    } else {
                        it.timestamp * 1000L
                    }
                    table1.bean = it
                } ?: msgBean?.let {
                    table1.bean?.let { chatBean ->
                        chatBean.mid = msgBean.mid
                        // readAudio is set true for every voice message, whether or not it has
                        // been played.
                        chatBean.readAudio = msgBean.content_type == "voice"
                        chatBean.topTime = msgBean.timestamp * 1000L
                        chatBean.content = msgBean.content
                        chatBean.content_type = msgBean.content_type
                        chatBean.sub_type = msgBean.sub_type
                        chatBean.type = msgBean.type
                        if (msgBean.type == "group") {
                            // The sender label shown in a group preview is empty for the user's
                            // own messages. If the message's from_name equals its nickname, the
                            // remark is preferred when present; otherwise the nickname is used, or
                            // from_name when the nickname is empty.
                            chatBean.fromUserName = if (msgBean.from == App.userId) {
                                ""
                            } else {
                                if (msgBean.from_name == msgBean.nickname) {
                                    if (!TextUtils.isEmpty(msgBean.from_name_remark)) {
                                        msgBean.from_name_remark
                                    } else {
                                        msgBean.from_name
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(msgBean.nickname)) msgBean.nickname else msgBean.from_name
                                }
                            }
                        } else {
                            // In one-to-one chats the nickname is the other party's: to_name when
                            // the user sent the message, otherwise from_name.
                            chatBean.nickname =
                                if (App.userId == msgBean.from) msgBean.to_name else msgBean.from_name
                        }
                        // For friend chats the row's id is the sender. For any other type it is
                        // the recipient, which in a group is the group id.
                        chatBean.id = if (msgBean.type == "friend") msgBean.from else msgBean.to
                        chatBean.avatar =
                            if (msgBean.type == "friend") msgBean.avatar else msgBean.to_avatar
                        chatBean.name = if (msgBean.type == "friend") {
                            val userTable =
                                getUserInfoByRom(msgBean.from)
                            // The local remark from the user cache wins over the sender's name, so
                            // a renamed contact keeps the local label in the list.
                            if (userTable?.remark.isNullOrEmpty()) msgBean.from_name else userTable?.remark
                        } else {
                            msgBean.to_name
                        }
                        // The remind flag is only changed for text messages with a non-empty
                        // remark; it is set from remark.containsId(App.userId) and otherwise left
                        // as it was.
                        if (msgBean.content_type == "txt" && !TextUtils.isEmpty(msgBean.remark)) {
                            chatBean.remind =
                                msgBean.remark.containsId(App.userId)
                        }
                    }
                }

                // A non-zero position overrides the bean's timestamp here and the row's updateTime
                // below.
                if (position != 0) table1.bean.timestamp = position
                if (countAsUnread) {
                    TimedLogger.logInfo(
                        "database:start " + table1.bean.name + " 未读数 :" + mid + "   count" + table1.bean.unread_count,
                        System.currentTimeMillis()
                    )
                    // Adds rather than replaces. For example, unread_count 2 plus three new
                    // messages from others after the old mid gives 5.
                    table1.bean.unread_count += countMsgsAfterMid(id, mid)
                    TimedLogger.logInfo("database: 未读数  :" + table1.bean.unread_count, System.currentTimeMillis())

                }
                if (position != 0) table1.updateTime = position.toLong()
                // Writes the row back by primary key; table1 came from the database, so its key is
                // set.
                recentChatDao?.update(table1)
            } ?: run {
                // Creates the row. If msgBean is null, the bean stays empty apart from
                // unread_count, and it is still inserted.
                val bean = RecentChatBean()
                msgBean?.let {
                    if (msgBean.type == "group") {
                        // For a new group row, a push tag built from the group id is added unless
                        // the chat relation stored under this id has isDisturb 1; no relation row
                        // at all also adds the tag.
                        val crt =
                            getChatRelation(id)
                        if (crt == null || crt.isDisturb != 1)
                            MobPush.addTags(arrayOf("mpush_dev_tag_" + msgBean.to))
                    }
                    bean.readAudio = msgBean.content_type == "voice"
                    bean.content = msgBean.content
                    if (msgBean.type == "friend") {
                        // Online status is read from the friend table; an unknown uid gives 0.
                        bean.isOnline = getFriendStatus(msgBean.from)
                        bean.name = msgBean.from_name
                        bean.avatar = msgBean.from_avatar
                        bean.id = msgBean.from
                        bean.nickname =
                            if (App.userId == msgBean.from) msgBean.to_name else msgBean.from_name
                    } else {
                        bean.name = msgBean.to_name
                        bean.avatar = msgBean.to_avatar
                        bean.id = msgBean.to
                    }
                    // Same sender-label rule as the update branch, except that the nickname is
                    // used here even when it is empty.
                    if (msgBean.type == "group") {
                        bean.fromUserName = if (msgBean.from == App.userId) {
                            ""
                        } else {
                            if (msgBean.from_name == msgBean.nickname) {
                                if (!TextUtils.isEmpty(msgBean.from_name_remark)) {
                                    msgBean.from_name_remark
                                } else {
                                    msgBean.from_name
                                }
                            } else {
                                msgBean.nickname
                            }
                        }
                    }
                    // This 1 is overwritten by the countAsUnread check below.
                    bean.unread_count = 1
                    bean.content_type = msgBean.content_type
                    bean.mid = msgBean.mid
                    bean.sub_type = msgBean.sub_type
                    bean.timestamp = msgBean.timestamp
                    bean.is_disturb = msgBean.is_disturb
                    bean.type = msgBean.type
                }
                if (countAsUnread) {
                    // An empty mid has no preview message to count from, so countMsgsAfterMid
                    // counts the conversation's messages whose mid sorts above the empty string,
                    // minus the user's own. In practice this is every other party's message with a
                    // non-empty mid.
                    bean.unread_count = countMsgsAfterMid(id, "")
                } else {
                    bean.unread_count = 1
                }
                // Inserts without updateLastMsg, so the bean built here is stored as is.
                insertRecent(id, bean)

            }
        } catch (e: Exception) {
            // A failure anywhere in either branch is logged and the row may be left partly
            // updated.
            TimedLogger.logInfo("database: updateRecentFromId() " + e.message, System.currentTimeMillis())
        }
    }


    /**
     * Returns every message stored under the key, unordered and unpaged, with no exception guard.
     */
    fun getMsgsByKey(key: String): List<MsgBean>? {
        return msgDao?.queryBuilder()?.where(MsgBeanDao.Properties.Key.eq(key))?.list()
    }

    /**
     * Reactive form of queryMsgPage with an extra endId bound. endId takes precedence over
     * pageIndex and removes the limit, so every row from endId up to but not including startId is
     * returned. For example, startId 100 and endId 90 give ids 90 to 99, newest first.
     */
    fun queryMsgPageRx(
        key: String,
        pageIndex: Int? = null,
        startId: Long? = null,
        pageSize: Int = 20,
        endId: Long? = null
    ): RxQuery<MsgBean>? {
        return try {
            msgDao?.queryBuilder()
                ?.where(MsgBeanDao.Properties.Key.eq(key))
                ?.orderDesc(MsgBeanDao.Properties.Timestamp)
                ?.orderDesc(MsgBeanDao.Properties.Id)
                ?.apply {
                    if (startId != null)
                        where(MsgBeanDao.Properties.Id.lt(startId))
                    when {
                        endId != null -> where(MsgBeanDao.Properties.Id.ge(endId))
                        pageIndex != null -> {
                            offset(pageIndex * 20)?.limit(20)
                        }
                        else -> limit(pageSize)
                    }
                }?.rx()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Updates by primary key; the row must already exist, and errors are dropped.
     */
    fun updateChatRelation(table: ChatRelationTable) {
        try {
            chatRelationDao?.update(table)
        } catch (e: Exception) {

        }
    }

    /**
     * Caps each recent row's unread count at the number of messages actually stored for it. For
     * example, unread_count 12 with 5 stored messages becomes 5. Rows whose count is within bounds
     * are left untouched.
     */
    fun refreshUnreadCounts() {
        getRecentChatBeans()?.filter {
            it.type != null && it.content_type != null
        }?.forEach {
            if (it.unread_count > 0) {
                // The conversation key is type plus id, the same form used for message keys and
                // ListIds.
                val key = it.type + it.id
                val list = getMsgsByKey(key)
                val msgCount = list?.size ?: 0
                if (it.unread_count > msgCount) {
                    it.unread_count = msgCount
                    // Passing the bean as data writes it back whole, and for a pinned row topTime
                    // is recomputed from its timestamp.
                    updateRecentFromId(
                        it.type + it.id,
                        0,
                        it,
                        false
                    )
                }
            }
        }
    }

    /**
     * Returns a conversation's images and videos oldest first, the reverse of the other message
     * queries, with id breaking ties on equal timestamps.
     */
    fun getMediaMsgs(key: String): List<MsgBean>? {
        return try {
            msgDao?.queryBuilder()
                ?.orderAsc(MsgBeanDao.Properties.Timestamp)
                ?.orderAsc(MsgBeanDao.Properties.Id)
                ?.where(
                    MsgBeanDao.Properties.Key.eq(key),
                    MsgBeanDao.Properties.Content_type.`in`("img", "video")
                )?.list()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Lowers a recent row's unread count by the number of the given mids that are stored for it
     * and have Orientation 0. The preview content is also refreshed from the stored message with
     * the row's mid.
     */
    fun updateRecentUnread(id: String, mids: List<String>?) {
        try {
            // Only the first row with this ListId is used, and a missing row makes this a no-op.
            recentChatDao?.queryBuilder()?.apply {
                where(RecentChatListTableDao.Properties.ListId.eq(id))?.list()?.also { list ->
                    list.firstOrNull()?.also { recent ->
                        val diff = countUnreadMsgs(id, recent.bean.unread_count, mids)
                        // The preview message is looked up by the row's mid. If it was deleted,
                        // the old preview text stays.
                        val msg =
                            msgDao?.queryBuilder()
                                ?.where(MsgBeanDao.Properties.Mid.eq(recent.bean.mid))
                                ?.list()
                                ?.firstOrNull()
                        if (msg != null) {
                            recent.bean.content = msg.content
                            recent.bean.content_type = msg.content_type
                        }
                        // Subtracting only when the count is positive, then clamping, keeps the
                        // count from going below zero. For example, unread 2 with a diff of 2
                        // gives 0.
                        if (recent.bean.unread_count > 0) {
                            recent.bean.unread_count -= diff
                        }
                        if (recent.bean.unread_count < 0) recent.bean.unread_count = 0

                        recentChatDao?.update(recent)
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Returns one page of 20 collected items, newest id first, starting at pos*20. With both type
     * arguments set, items of either type match. With only content set, only that type matches. If
     * content is empty, no type filter is applied even when txt is set.
     */
    fun getCollectionMsgs(content: String?, txt: String?, pos: Int): List<CollectionMsgBean>? {
        return try {
            collectionMsgDao?.queryBuilder()
                ?.orderDesc(CollectionMsgBeanDao.Properties.Id)
                ?.apply {
                    if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(txt)) {
                        whereOr(
                            CollectionMsgBeanDao.Properties.MsgType.eq(content),
                            CollectionMsgBeanDao.Properties.MsgType.eq(txt)
                        )
                    } else if (!TextUtils.isEmpty(content)) {
                        where(CollectionMsgBeanDao.Properties.MsgType.eq(content))
                    }
                }?.offset(pos * 20)?.limit(20)
                ?.list()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Refreshes a collected copy after its message changed, matching on mid; nothing happens if
     * the message was never collected.
     */
    fun updateCollectionMsg(bean: MsgBean) {
        val key = bean.mid
        val collection = getCollectionMsg(key)
        collection?.let {
            it.bean = bean
            it.content = bean.content
            collectionMsgDao?.update(it)
        }
    }

    /**
     * Takes the row with the highest id, not the latest timestamp. An empty conversation makes
     * get(0) throw, and the catch turns that into null.
     */
    fun getLatestMsg(key: String): MsgBean? {
        return try {
            msgDao?.queryBuilder()
                ?.where(MsgBeanDao.Properties.Key.eq(key))
                ?.orderDesc(MsgBeanDao.Properties.Id)
                ?.list()?.get(0)

        } catch (e: Exception) {
            null
        }
    }

    /**
     * Updates by primary key; the row must already exist, and errors are dropped.
     */
    fun updateUserFriend(table: UserFriendTable) {
        try {
            userFriendDao?.update(table)
        } catch (e: Exception) {

        }
    }

    /**
     * Resolves a user from three sources in order: the user cache, the user table, then the friend
     * table.
     */
    fun getFriendInfo(uid: String): UserTable? {
        var ut: UserTable? = null
        try {
            ut = getUserInfoByRom(uid)
            // A cached entry is returned at this point only when its name is empty. A cached entry
            // with a name falls through to the table lookup.
            if (ut != null && TextUtils.isEmpty(ut.name)) {
                return ut
            }
            // The first UserTable row with this uid is returned as stored, without touching the
            // cache.
            val list = userDao?.queryBuilder()?.where(UserTableDao.Properties.Uid.eq(uid))?.list()
            if (list?.isNotEmpty() == true) {

                return list[0]
            }
        } catch (e: Exception) {

        }
        // The fallback builds a UserTable from the friend's bean without saving it to the user
        // table. This query sits outside any try, so an exception here reaches the caller.
        val bean = userFriendDao?.queryBuilder()
            ?.where(UserFriendTableDao.Properties.Uid.eq(uid))
            ?.list()
        try {
            if (bean?.isNotEmpty() == true) {
                ut = UserTable()
                ut.avatar = bean[0].bean.avatar
                ut.remark = bean[0].bean.remark
                ut.originalName = bean[0].bean.nickname
                ut.name = bean[0].bean.nickname
                ut.uid = uid
                // Replaces any cached entry for this uid with the one just built. If the cache is
                // null, both steps are skipped and the cache stays null.
                userCache?.firstMatch { it.uid == uid }?.let { table ->
                    userCache = userCache?.minus(table)
                }
                userCache = userCache?.plus(ut)
                return ut
            }
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * Brings a sender's remark in line across their messages in one group. Only the oldest message
     * is compared: if it already has this remark, nothing is written, even when newer messages
     * differ.
     */
    private fun updateGroupMemberRemark(from: String, to: String, remark: String?) {
        try {
            msgDao?.queryBuilder()?.where(
                MsgBeanDao.Properties.Key.eq("group" + to),
                MsgBeanDao.Properties.From.eq(from)
            )?.orderAsc(MsgBeanDao.Properties.Timestamp)?.list()?.takeIf { list ->
                list.isNotEmpty() && list[0].from_name_remark != remark
            }?.let { list ->
                list.forEach {
                    it.from_name_remark = remark
                }
                msgDao?.updateInTx(list)
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Returns 1 for a friend whose state is "online", and 0 for any other state or an unknown uid.
     * It scans the whole friend table on each call.
     */
    fun getFriendStatus(uid: String): Int {
        return getFriendBeans()?.firstMatch {
            it.uid == uid
        }?.let {
            if (it.state == "online") 1 else 0
        } ?: 0
    }

    /**
     * Pushes a user's current avatar and display name into every stored message they sent, across
     * all conversations. It is skipped when the database is missing or closed.
     */
    private fun updateMsgsFromUser(uid: String, table: UserTable) {
        try {
            if (database == null || database?.isOpen == false) return
            msgDao?.queryBuilder()?.where(MsgBeanDao.Properties.From.eq(uid))?.list()?.let { list ->
                list.forEach {
                    it.avatar = table.avatar
                    // The displayed nickname prefers the remark. from_name is rewritten only when
                    // there is no remark, so it keeps the last plain name otherwise.
                    it.nickname = if (!TextUtils.isEmpty(table.remark)) {
                        table.remark
                    } else {
                        table.name
                    }
                    if (TextUtils.isEmpty(table.remark)) {
                        it.from_name = table.name
                    }
                }
                msgDao?.updateInTx(list)
            }

        } catch (e: Exception) {
        }
    }

    /**
     * One page of 20 messages sent by one user in one conversation, newest first. startId, when
     * set, keeps only older ids, as in queryMsgPage.
     */
    fun queryFriendMsgPage(
        key: String,
        uid: String,
        pageIndex: Int,
        startId: Long?
    ): RxQuery<MsgBean>? {
        return try {
            msgDao?.queryBuilder()
                ?.where(
                    MsgBeanDao.Properties.Key.eq(key),
                    MsgBeanDao.Properties.From.eq(uid)
                )
                ?.orderDesc(MsgBeanDao.Properties.Timestamp)
                ?.orderDesc(MsgBeanDao.Properties.Id)
                ?.apply {
                    if (startId != null)
                        where(MsgBeanDao.Properties.Id.lt(startId))
                    offset(pageIndex * 20)?.limit(20)
                }?.rx()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the first stored details row for the gid, or null when none exists. Any exception
     * reaches the caller.
     */
    fun getGroupDetails(gid: String): GroupDetailsBean? {
        return groupDetailsDao?.queryBuilder()
            ?.where(GroupDetailsBeanDao.Properties.Gid.eq(gid))
            ?.list()?.takeIf {
                it.isNotEmpty()
            }?.get(0)
    }

    /**
     * Finds a group's members whose nickname, remark or user remark contains the tag, using SQL
     * LIKE. An empty tag makes each pattern %%, which matches any row where at least one of the
     * three columns is non-null; saveGroupUsers relies on this to list a group's members.
     */
    fun searchGroupUsers(gid: String, searchTag: String): List<GroupUserTable>? {
        return groupUserDao?.queryBuilder()?.run {
            where(
                GroupUserTableDao.Properties.Key.eq(gid),
                or(
                    GroupUserTableDao.Properties.Nickname.like("%$searchTag%"),
                    GroupUserTableDao.Properties.Remarks.like("%$searchTag%"),
                    GroupUserTableDao.Properties.User_remark.like("%$searchTag%")
                )
            )
        }?.list()
    }

    /**
     * Counts the messages in a conversation that are newer than mid and were not sent by the user.
     * Mids are compared as strings, so "m10" sorts before "m9". Any failure returns 0.
     */
    fun countMsgsAfterMid(key: String, mid: String): Int {
        return try {
            var allUnread: List<MsgBean>? = null
            // With a null second argument, findMsgByMids also matches a message whose mid is the
            // empty string.
            val b = findMsgByMids(mid, null)
            msgDao?.queryBuilder()
                ?.where(MsgBeanDao.Properties.Key.eq(key))
                ?.orderDesc(MsgBeanDao.Properties.Timestamp)
                ?.orderDesc(MsgBeanDao.Properties.Id)
                ?.run {
                    // When the reference message is stored, rows are bounded by its id. Otherwise
                    // they are bounded by comparing mids as strings in SQL.
                    if (b != null) {
                        where(MsgBeanDao.Properties.Id.gt(b.id))
                    } else {
                        where(MsgBeanDao.Properties.Mid.gt(mid))
                    }
                }?.also {
                    // The rows are read here; an empty result makes the count 0 below.
                    allUnread = it.list()

                }
            allUnread?.takeIf { it.isNotEmpty() }?.run {
                if (b != null) {
                    // For example, with mid "m5" and newer rows m6 from another user and m7 from
                    // the user, the filter keeps only m6 and the result is 1.
                    if (b.from == App.userId) {
                        filter {
                            try {
                                // A row drops out if its mid sorts at or below mid or the user
                                // sent it. If the comparison throws, the row is counted.
                                !(it.mid.compareTo(mid) <= 0 || it.from == App.userId)

                            } catch (e: Exception) {
                                true
                            }
                        }
                    } else {
                        // When the reference message came from someone else and even the newest
                        // row's mid sorts below mid, the whole function returns 0 at once, because
                        // run is inline.
                        if (this[0].mid.compareTo(mid) < 0) return 0
                        filter {
                            try {
                                !(it.mid.compareTo(mid) <= 0 || it.from == App.userId)

                            } catch (e: Exception) {
                                true
                            }
                        }
                    }
                } else
                    filter {
                        try {
                            !(it.mid.compareTo(mid) <= 0 || it.from == App.userId)

                        } catch (e: Exception) {
                            true
                        }
                    }
            }?.size ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Finds a message by the sendId it was queued with. No match makes get(0) throw, which becomes
     * null.
     */
    fun getMsgBySendId(sendId: String?): MsgBean? {
        return try {
            msgDao?.queryBuilder()?.where(MsgBeanDao.Properties.SendId.eq(sendId))?.list()?.get(0)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads only the cache, never the table, and returns the remark when present, else the name.
     * It returns null for unknown users or while the cache is null.
     */
    fun getNameFromUid(uid: String): String? {
        try {
            userCache?.firstMatch { it.uid == uid }?.let {
                return if (!TextUtils.isEmpty(it.remark)) {
                    it.remark
                } else {
                    it.name
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Returns the first row whose ListId equals id. With no match, get(0) throws and the catch
     * returns null, which is how callers such as updateRecentFromId tell a new conversation from
     * an existing one.
     */
    fun getRecentChatListTable(id: String): RecentChatListTable? {
        return try {
            recentChatDao?.queryBuilder()
                ?.where(
                    RecentChatListTableDao.Properties.ListId.eq(id)
                )
                ?.list()?.get(0)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Relations are keyed by their from column, which callers fill with the conversation key; the
     * first match is returned, or null.
     */
    fun getChatRelation(id: String): ChatRelationTable? {
        return try {
            chatRelationDao?.queryBuilder()
                ?.where(
                    ChatRelationTableDao.Properties.From.eq(id)
                )
                ?.list()?.get(0)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sums unread counts over rows that have a type, content type and id, excluding the user's own
     * id, rows with is_disturb 1 and the optional excluded key. For example, rows with 3 and 4
     * unread, the second being excluded, give 3.
     */
    fun getTotalUnreadCount(exclude: String? = null): Int {
        return getRecentChatBeans()?.filter {
            it.type != null && it.content_type != null
                    && it.id != null && it.id != App.userId && it.is_disturb != 1
        }?.filterNot { it.type + it.id == exclude }?.map { it.unread_count }?.sum() ?: 0
    }

    /**
     * Returns the first friend row for the uid, or null when there is none or the query fails.
     */
    fun getUserFriend(uid: String): UserFriendTable? {
        return try {
            userFriendDao?.queryBuilder()
                ?.where(UserFriendTableDao.Properties.Uid.eq(uid))
                ?.list()?.get(0)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Lookup in memory only; it never reads the database.
     */
    fun getUserInfoByRom(uid: String): UserTable? {
        return userCache?.firstMatch { it.uid == uid }
    }

    /**
     * 数据库等初始化等
     */
    @Synchronized
    private fun initDatabase() {
        // No stored user means there is nothing to name the database after. The also block logs,
        // releases this instance and leaves userInfoEntity null, so the open below is skipped.
        var userInfoEntity = PreferenceHelper.getObject(context, "userCache", ExtUserBean::class.java)
            ?: null.also {
                TagLog.log( "Mozator","数据库初始化错误")
                TimedLogger.logInfo("数据库初始化异常 用户信息为null", System.currentTimeMillis())
                releaseDatabase()
            }
        userInfoEntity?.let { entity ->
            if (userCache != null) {
                userCache = null
            }
            try {
                // Each user gets a separate database file, named by their uid followed by a fixed
                // suffix.
                val dbName = "${entity.uid}gqj_dev.db"
                dbHelper =
                    DbOpenHelper(context, dbName)
                database = dbHelper?.writableDatabase
                //获取数据库会话
                val daoMaster = DaoTables(database)
                userDao = daoMaster.newSession().userTableDao
                userInfoDao = daoMaster.newSession().userInfoEntityDao
                userFriendDao = daoMaster.newSession().userFriendTableDao
                recentChatDao = daoMaster.newSession().recentChatListTableDao
                msgDao = daoMaster.newSession().msgBeanDao
                chatRelationDao = daoMaster.newSession().chatRelationTableDao
                groupDetailsDao = daoMaster.newSession().groupDetailsBeanDao
                // The whole user table is read into the cache at open.
                userCache = userDao?.queryBuilder()?.list()
                collectionMsgDao = daoMaster.newSession().collectionMsgBeanDao
                groupUserDao = daoMaster.newSession().groupUserTableDao
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed open releases everything and removes the push alias and tags.
                releaseDatabase()
                MobPush.deleteAlias()
                MobPush.cleanTags()
            }
        }
        // Cleared last, so getInstance cannot start another open while this one is still running.
        initializing = false
    }

    /**
     * Saves server users as UserTable rows, replacing rows with the same key. originalName starts
     * equal to the nickname.
     */
    fun insertUsers(data: List<BaseUserBean>) {
        if (data.isNotEmpty()) {
            val allUserTables = data.map { baseUserBean ->
                val table = UserTable()
                table.uid = baseUserBean.uid
                table.avatar = baseUserBean.avatar
                table.name = baseUserBean.nickname
                table.remark = baseUserBean.remark
                table.originalName = baseUserBean.nickname
                table
            }
            userDao?.insertOrReplaceInTx(allUserTables)
            // The cache is reloaded only when it is null or empty, so a filled cache does not pick
            // up the rows just written.
            if (userCache != null && userCache?.isNotEmpty() == true) return
            userCache = userDao?.queryBuilder()?.list()
        }
    }

    /**
     * Fills each message's conversation key, then batch-inserts. For example, type "group" with to
     * "88" gives key "group88", and type "friend" with from "7" gives "friend7".
     */
    fun insertChatTx(data: List<MsgBean>?) {
        try {
            data?.forEach {
                it.key = it.type + if (it.type == "friend") it.from else it.to
            }
            // Nothing is inserted when the list is empty or the database is closed; the keys above
            // are still set on the passed objects.
            if (!data.isNullOrEmpty() && database != null && database!!.isOpen)
                msgDao?.insertInTx(data)
        } catch (e: Exception) {
            if (!data.isNullOrEmpty())
                try {
                    // If the batch insert throws, the same list is retried as insert-or-replace,
                    // and a second failure is ignored.
                    msgDao?.insertOrReplaceInTx(data)
                } catch (e: Exception) {

                }
            TimedLogger.logInfo("DBDao insertChatTx error " + e.message, System.currentTimeMillis())
        }
    }

    /**
     * Stores a friend and, when the avatar changed, pushes it into the messages from that friend.
     */
    fun insertFriends(baseUserEntity: BaseUserBean) {
        try {
            getUserInfoByRom(baseUserEntity.uid)?.let { table ->
                if (baseUserEntity.avatar != table.avatar) {
                    // Only the cached UserTable object changes here; the user table row itself is
                    // not written.
                    table.avatar = baseUserEntity.avatar
                    updateMsgsFromUser(baseUserEntity.uid, table)
                }
            }
            val table = UserFriendTable().apply {
                // mixName is what searchFriends matches against. Remark "Al" and nickname "Bob"
                // give "Al Bob", and a null remark gives " Bob".
                mixName = (baseUserEntity.remark ?: "") + ' ' + baseUserEntity.nickname
                uid = baseUserEntity.uid
                bean = baseUserEntity
            }
            userFriendDao?.insertOrReplace(table)
        } catch (e: Exception) {
            TimedLogger.logInfo("database: insertFriends() " + e.message, System.currentTimeMillis())
        }
    }

    /**
     * Upserts group details by gid. An existing row's primary key and nearbyNoticeMid are copied
     * onto the incoming bean, so the update hits that row and keeps that field.
     */
    fun saveGroupDetails(data: GroupDetailsBean) {
        try {
            val saved = getGroupDetails(data.gid)?.also {
                data.id = it.id
                data.nearbyNoticeMid = it.nearbyNoticeMid
                groupDetailsDao?.updateInTx(data)
            }
            if (saved == null) {
                groupDetailsDao?.insertOrReplace(data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *
     * @param gid 群号
     * @param user 群成员列表
     */
    fun saveGroupUsers(gid: String, user: List<GroupUserTable>) {
        // Each member gets a composite id of gid and uid joined by an underscore, and the gid as
        // key. Both are used below to find members to delete.
        user.forEach {
            it.gidUid = "${gid}_${it.uid}"
            it.key = gid
            try {
                // A locally known display name that differs from the member's nickname is stored
                // as the member's remark.
                getNameFromUid(it.uid)?.let { dispName ->
                    if (!TextUtils.isEmpty(dispName) && it.nickname != dispName) {
                        it.remark = dispName
                    }
                }
            } catch (e: Exception) {
            }

        }
        // Writing before reading back means the read includes the new members.
        groupUserDao?.insertOrReplaceInTx(user)
        // Stored members of this group whose gid_uid is not in the new list are deleted. For
        // example, stored {g_1, g_2, g_3} and new {g_1, g_3} delete g_2.
        searchGroupUsers(gid, "")?.let { list ->
            (list.map {
                "${gid}_${it.uid}"
            } - list.map { "${gid}_${it.uid}" }.intersect(user.map { it.gidUid })).forEach { gud ->
                deleteGroupUser(gid, gud)
            }
        }
    }

    /**
     * Saves a message to the collection, matching on mid. It returns the new row id, -1 if the mid
     * is already collected, or null when the DAO is missing or an error occurs.
     */
    fun collectMsg(msgBean: MsgBean, nickName: String? = null): Long? {
        var result: Long? = null
        try {
            val key = msgBean.mid
            val collection = getCollectionMsg(key)
            if (collection == null) {
                collectionMsgDao?.let {
                    val msg = CollectionMsgBean()
                    msg.name = if (TextUtils.isEmpty(nickName)) msgBean.nickname else nickName
                    // For group messages, the given name is also written onto the caller's
                    // msgBean, so the stored bean carries it.
                    if (msgBean.key.contains("group") && !TextUtils.isEmpty(nickName)) {
                        msgBean.nickname = nickName
                    }
                    msg.bean = msgBean
                    msg.msgType = msgBean.content_type
                    msg.key = msgBean.mid
                    // Only text items get a content value, which is what searchCollections
                    // searches.
                    if (msgBean.content_type == "txt") {
                        msg.content = msgBean.content
                    }
                    // The collection time is stored in seconds.
                    msg.time = System.currentTimeMillis() / 1000
                    result = it.insert(msg)
                }

            } else {
                result = -1L
            }
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Writes a recent-chat row. Without updateLastMsg, msg replaces any row with the same key as
     * given. With it, an existing row keeps its unread count and takes its preview from the newest
     * stored message, while a missing row is created with no preview text and zero unread.
     */
    fun insertRecent(id: String, msg: RecentChatBean, updateLastMsg: Boolean = false) {
        try {
            if (updateLastMsg) {
                val recentTable = getRecentChatListTable(id)
                if (recentTable != null) {
                    msg.unread_count = recentTable.bean.unread_count
                    // Page index 0 returns up to the 20 newest messages; only the first is used.
                    queryMsgPage(id, 0).let {
                        if (it.isNullOrEmpty()) {
                            // An empty conversation gets a blank text preview.
                            msg.content = ""
                            msg.content_type = "txt"
                        } else {
                            msg.content = it[0].content
                            msg.content_type = it[0].content_type
                            msg.timestamp = it[0].timestamp
                            msg.mid = it[0].mid
                            msg.sub_type = it[0].sub_type
                        }
                    }
                    recentTable.bean = msg
                    // The sort time follows the preview message's timestamp.
                    recentTable.updateTime = msg.timestamp.toLong()
                    recentChatDao?.update(recentTable)
                } else {
                    msg.unread_count = 0
                    msg.content = ""
                    recentChatDao?.let {
                        val table = RecentChatListTable()
                        table.updateTime = msg.timestamp.toLong()
                        table.listId = id
                        table.bean = msg
                        if (msg.type == "friend") {
                            // Friend rows carry online status taken from the friend table at
                            // insert time.
                            table.bean.isOnline = getFriendStatus(msg.id)
                        }
                        it.insertOrReplace(table)
                    }
                }
            } else {
                recentChatDao?.let {
                    val table = RecentChatListTable()
                    table.updateTime = msg.timestamp.toLong()
                    table.listId = id
                    table.bean = msg
                    if (msg.type == "friend") {
                        table.bean.isOnline = getFriendStatus(msg.id)
                    }
                    it.insertOrReplace(table)
                }
            }

        } catch (e: Exception) {
            TimedLogger.logInfo("database: insertRecent() " + e.message, System.currentTimeMillis())
        }
    }

    /**
     * Drops every DAO so that calls made through ?. become no-ops. It also closes the database and
     * clears the singleton, so the next getInstance reopens, and empties the cache.
     */
    fun releaseDatabase() {
        try {
            userInfoDao = null
            userDao = null
            userFriendDao = null
            recentChatDao = null
            msgDao = null
            chatRelationDao = null
            groupDetailsDao = null
            collectionMsgDao = null
            groupUserDao = null
        } catch (e: Exception) {
        }
        dbHelper = null
        database?.close()
        instance = null
        userCache = null
    }

    /**
     * type 1: only the chats listed in the auto-clean preference, 2: every chat,
     * otherwise messages whose auto-clean flag differs from [type].
     */
    fun clearChatByDuration(
        duration: Long,
        startTime: Long = 0L,
        type: Int = 1
    ) {
        // For type 1, keys come from a comma-separated preference stored per user id. A missing or
        // empty value gives an empty key list.
        val keys = if (type == 1) {
            PrefsUtil.getString(context, "devautoCleanArrays" + App.userId, null).let {
                if (!TextUtils.isEmpty(it)) {
                    it.split(",")
                        .filter { string -> string.isNotEmpty() && string != "," }
                } else {
                    null
                }
            } ?: emptyList()
        } else null

        // Type 2 deletes every message regardless of duration or startTime.
        if (type == 2) {
            msgDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
        } else {
            // The window runs from startTime to now minus duration, both in seconds. For example,
            // startTime 0 and duration 3600 select messages stamped up to an hour ago.
            msgDao?.queryBuilder()
                ?.where(
                    MsgBeanDao.Properties.Timestamp.between(
                        startTime,
                        System.currentTimeMillis() / 1000 - duration
                    ),
                    if (type == 1) {
                        MsgBeanDao.Properties.Key.`in`(keys)
                    } else {
                        MsgBeanDao.Properties.IsAutoClean.notEq(type)
                    }
                )?.list()?.also {
                    // Messages are read first and then deleted in one transaction.
                    msgDao?.deleteInTx(it)
                }
        }
        // Recent rows whose updateTime lies in the same window are the candidates for removal.
        recentChatDao?.queryBuilder()?.where(
            RecentChatListTableDao.Properties.UpdateTime.between(
                startTime,
                System.currentTimeMillis() / 1000 - duration
            )
        )?.list()?.also {
            if (type == 2) {
                // Type 2 clears the whole recent list once the query returns a list, even an empty
                // one.
                recentChatDao?.queryBuilder()
                    ?.buildDelete()
                    ?.executeDeleteWithoutDetachingEntities()
                TimedLogger.logInfo("DbDao 删除本地所有聊天记录", System.currentTimeMillis())
            } else {
                // The emptiness checks run on a background coroutine, so this method returns
                // before they finish.
                GlobalScope.launch {
                    // drop recent entries whose chat has no messages left
                    it.forEach { table ->
                        if (queryMsgPage(table.listId, 0).isNullOrEmpty()) {
                            recentChatDao?.delete(table)
                        }
                    }
                }
            }
        }
    }

    /**
     * Upserts the pin and do-not-disturb settings of one conversation, keyed by its id in the from
     * column.
     */
    fun updateChatRelationSettings(id: String, istop: Int, isDisturb: Int, topTime: Long) {
        try {
            getChatRelation(id)?.let {
                it.isDisturb = isDisturb
                it.isTop = istop
                it.topTime = topTime
                chatRelationDao?.update(it)
            } ?: run {
                chatRelationDao?.let {
                    val relation = ChatRelationTable()
                    relation.from = id
                    relation.isTop = istop
                    relation.isDisturb = isDisturb
                    relation.topTime = topTime
                    it.insertOrReplace(relation)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Stores one message under the given key and returns its row id, or null. With update true, a
     * message whose mid is already stored is skipped and null is returned.
     */
    fun insertMsg(key: String, bean: MsgBean, update: Boolean = false): Long? {
        try {
            if (update) {
                findMsgByMid(bean.mid)?.let {
                    return@insertMsg null
                }
            }
            // For group messages other than notices, earlier messages from the same sender get
            // this message's remark.
            if (bean.type == "group" && bean.content_type != "notice" && bean.sub_type != "notice" && bean.content_type != "group_notice") {
                updateGroupMemberRemark(bean.from, bean.to, bean.from_name_remark)
            }

            bean.key = key
            // Every stored message starts with isVoicePlay false, which clearOldChatHistory reads
            // when setting readAudio.
            bean.isVoicePlay = false
            return msgDao?.insertOrReplace(bean)
        } catch (e: Exception) {
            TimedLogger.logInfo("DbDao insert msg error " + e.message, System.currentTimeMillis())
        }
        return null
    }

    /**
     * Removes every friend row in one delete statement.
     */
    fun clearFriends() {
        userFriendDao?.queryBuilder()
            ?.buildDelete()
            ?.executeDeleteWithoutDetachingEntities()
    }

    /**
     * Runs on a background coroutine. It deletes messages older than 30 days (30×24×60×60 =
     * 2,592,000 seconds) and old recent rows, rebuilds the remaining rows' previews, then posts a
     * "clearMsg" FriendEvent.
     */
    fun clearOldChatHistory() {
        GlobalScope.launch {

            msgDao?.queryBuilder()
                ?.where(
                    MsgBeanDao.Properties.Timestamp.between(
                        0,
                        System.currentTimeMillis() / 1000 - 30 * 24 * 60 * 60
                    )
                )
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            // The recent-row cutoff applies an extra 1000 seconds on top of the 30 days.
            recentChatDao?.queryBuilder()
                ?.where(
                    RecentChatListTableDao.Properties.UpdateTime.between(
                        0, System.currentTimeMillis() / 1000 - 1000 - 30 * 24 * 60 * 60
                    )
                )
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            // Each surviving row is checked against the newest message of its conversation.
            recentChatDao?.let {
                it.queryBuilder()
                    ?.list()
                    ?.forEach inner@{ table ->
                        queryMsgPage(table.listId, 0).let {
                            // A row whose conversation has no messages left is deleted.
                            if (it.isNullOrEmpty()) {
                                recentChatDao?.deleteInTx(table)
                                return@inner
                            }
                            if (table.bean != null) {
                                // total is the number of messages stored for the key. It falls
                                // back to the page size only when the DAO is gone.
                                val total = msgDao?.queryBuilder()
                                    ?.where(MsgBeanDao.Properties.Key.eq(table.listId))
                                    ?.count()?.toInt() ?: it.size
                                // The preview is rewritten when content type or content differs
                                // and the newest message is not a notice.
                                if ((table.bean.content_type != it[0].content_type
                                    || table.bean.content != it[0].content)
                                    && it[0].content_type != "notice"
                                ) {
                                    table.bean.content_type = it[0].content_type
                                    table.bean.content = it[0].content
                                    table.bean.timestamp = it[0].timestamp
                                    // Unread is capped at total. For example, 25 unread with 10
                                    // stored messages becomes 10.
                                    table.bean.unread_count =
                                        if (table.bean.unread_count > total) total
                                        else table.bean.unread_count
                                    if (table.bean.type == "group") {
                                        table.bean.fromUserName = if (it[0].from == App.userId) "" else if (it[0].from_name == it[0].nickname) {
                                            if (!TextUtils.isEmpty(it[0].from_name_remark)) {
                                                it[0].from_name_remark
                                            } else {
                                                it[0].from_name
                                            }
                                        } else {
                                            it[0].nickname
                                        }
                                    }
                                    // A voice preview is marked as unplayed only while the newest
                                    // message's isVoicePlay is false.
                                    table.bean.readAudio =
                                        it[0].content_type == "voice" && !it[0].isVoicePlay
                                } else {
                                    // Leaves the row unwritten when the unread count already
                                    // equals the stored message count.
                                    if (table.bean.unread_count == total) return@let
                                    table.bean.unread_count =
                                        if (table.bean.unread_count > total) total
                                        else table.bean.unread_count
                                }
                                recentChatDao?.update(table)
                            }
                        }
                    }
            }
            // Posted after the cleanup finishes, on the coroutine's thread.
            EventBus.getDefault().post(FriendEvent("clearMsg", null))
        }

    }

    /**
     * Finds a collected item by message mid. No match makes get(0) throw, which becomes null, and
     * collectMsg relies on that to detect new items.
     */
    private fun getCollectionMsg(key: String): CollectionMsgBean? {
        return try {
            collectionMsgDao?.queryBuilder()
                ?.where(CollectionMsgBeanDao.Properties.Key.eq(key))
                ?.list()?.get(0)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Searches the text messages of every conversation using LIKE, returned as a reactive query.
     */
    fun searchTextMsgsRx(condition: String): RxQuery<MsgBean>? {
        return msgDao?.queryBuilder()
            ?.where(
                MsgBeanDao.Properties.Content_type.eq("txt"),
                MsgBeanDao.Properties.Content.like("%$condition%")
            )?.rx()
    }

    /**
     * Counts the given mids stored under the key with Orientation 0, at most unread. For example,
     * unread 3 and 5 matching mids give 3. It returns 0 when unread is 0 or below without
     * querying.
     */
    fun countUnreadMsgs(key: String, unread: Int, mids: List<String>?): Int {
        return if (unread > 0) {
            msgDao?.queryBuilder()?.where(
                MsgBeanDao.Properties.Key.eq(key),
                MsgBeanDao.Properties.Orientation.eq(0),
                MsgBeanDao.Properties.Mid.`in`(mids)
            )?.limit(unread)
                ?.list()?.size ?: 0
        } else 0
    }

    /**
     * Searches one conversation's text messages for content containing the condition.
     */
    fun searchTextMsgs(key: String, condition: String): List<MsgBean>? {
        return msgDao?.queryBuilder()?.where(
            MsgBeanDao.Properties.Key.eq(key),
            MsgBeanDao.Properties.Content_type.eq("txt"),
            MsgBeanDao.Properties.Content.like("%$condition%")
        )?.list()
    }

    /**
     * Deletes collected items whose key equals the given value; collectMsg stores the message's
     * mid there.
     */
    fun deleteCollections(key: String) {
        collectionMsgDao?.queryBuilder()
            ?.where(CollectionMsgBeanDao.Properties.Key.eq(key))
            ?.buildDelete()
            ?.executeDeleteWithoutDetachingEntities()
    }

    /**
     * Returns the first message with this mid, or null when there is none or the query fails.
     */
    fun findMsgByMid(mid: String): MsgBean? {
        return try {
            msgDao?.queryBuilder()?.where(
                MsgBeanDao.Properties.Mid.eq(mid)
            )?.list()?.get(0)
        } catch (e: Exception) {
            null
        }

    }

    fun deleteFriend(uid: String) {
        userFriendDao?.queryBuilder()
            ?.where(UserFriendTableDao.Properties.Uid.eq(uid))
            ?.buildDelete()
            ?.executeDeleteWithoutDetachingEntities()
    }

    /**
     * Returns the first message whose mid equals either argument. A null argument is compared as
     * the empty string. Both null returns null without a query.
     */
    fun findMsgByMids(mid: String?, altMid: String?): MsgBean? {
        if (mid != null || altMid != null) {
            try {
                return msgDao?.queryBuilder()?.whereOr(
                    MsgBeanDao.Properties.Mid.eq(mid ?: ""),
                    MsgBeanDao.Properties.Mid.eq(altMid ?: "")
                )?.list()?.get(0)
            } catch (e: Exception) {
                return null
            }
        } else return null
    }

    /**
     * Deletes every message with this mid and only logs on failure.
     */
    fun deleteFromMid(mid: String) {
        try {
            msgDao?.queryBuilder()?.where(
                MsgBeanDao.Properties.Mid.eq(mid)
            )?.buildDelete()?.executeDeleteWithoutDetachingEntities()
        } catch (e: Exception) {
            TimedLogger.logInfo("DbDao deleteFromMid " + e.message, System.currentTimeMillis())
        }
    }

    /**
     * Searches collected text items whose content or saved name contains the condition, newest id
     * first.
     */
    fun searchCollections(condition: String): List<CollectionMsgBean>? {
        return try {
            collectionMsgDao?.queryBuilder()?.run {
                orderDesc(CollectionMsgBeanDao.Properties.Id)?.where(
                    CollectionMsgBeanDao.Properties.MsgType.eq("txt"),
                    or(
                        CollectionMsgBeanDao.Properties.Content.like("%$condition%"),
                        CollectionMsgBeanDao.Properties.Name.like("%$condition%")
                    )
                )
            }?.list()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Removes a whole conversation's messages; the recent row is left in place.
     */
    fun deleteMsgsByKey(key: String) {
        msgDao?.queryBuilder()
            ?.where(MsgBeanDao.Properties.Key.eq(key))
            ?.buildDelete()
            ?.executeDeleteWithoutDetachingEntities()
    }

    /**
     * Matches against mixName, so a search finds friends by either remark or nickname.
     */
    fun searchFriends(condition: String): List<BaseUserBean>? {
        return userFriendDao?.queryBuilder()
            ?.where(UserFriendTableDao.Properties.MixName.like("%$condition%"))
            ?.list()?.map { it.bean }
    }

    /**
     * Removes the details row for a gid; member rows are left in place.
     */
    fun deleteGroup(gid: String) {
        try {
            groupDetailsDao?.queryBuilder()
                ?.where(GroupDetailsBeanDao.Properties.Gid.eq(gid))
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
        } catch (e: Exception) {

        }

    }

    /**
     * Loads the relation for the key or starts a new one, lets the caller change it through the
     * lambda, then upserts. from is set before the lambda runs, so the lambda can override it.
     */
    fun editChatRelation(key: String, function: ChatRelationTable.() -> Unit) {
        val table = getChatRelation(key) ?: ChatRelationTable()
        table.from = key
        function.invoke(table)
        chatRelationDao?.insertOrReplace(table)
    }

    /**
     * Deletes one member row, matched by both the group key and the composite gid_uid.
     */
    private fun deleteGroupUser(gid: String, gidUid: String) {
        groupUserDao
            ?.queryBuilder()
            ?.where(
                GroupUserTableDao.Properties.Key.eq(gid),
                GroupUserTableDao.Properties.GidUid.eq(gidUid)
            )
            ?.buildDelete()
            ?.executeDeleteWithoutDetachingEntities()
    }

    /**
     * Syncs a user's avatar, name and remark from outside data into the user table, the cache and
     * that user's messages. force also triggers a change when the value differs only from the
     * cached copy.
     */
    fun queryUserFromAllTable(
        uid: String,
        avatar: String,
        name: String,
        remark: String? = null,
        updateRemark: Boolean? = null,
        force: Boolean = false
    ) {
        try {
            val list =
                userDao?.queryBuilder()?.where(UserTableDao.Properties.Uid.eq(uid))?.list()
            if (list.isNullOrEmpty()) {

                // An unknown uid is inserted and appended to the cache, which stays null if it was
                // null.
                userDao?.let {
                    val userTable = UserTable()
                    userTable.uid = uid
                    userTable.avatar = avatar
                    userTable.name = name
                    userTable.originalName = name
                    userTable.remark = remark
                    userCache = userCache?.plus(userTable)
                    it.insertOrReplace(userTable)
                }

            } else {
                val user = list[0]
                val cached = getUserInfoByRom(uid)
                // The avatar changes when a non-empty value differs from the table row, or, with
                // force, from the cached row.
                if ((avatar.isNotEmpty() && user.avatar != avatar) ||
                    (force && avatar.isNotEmpty() && cached?.avatar != avatar)
                ) {
                    val oldAvatar = user.avatar
                    user.avatar = avatar
                    userCache?.firstMatch {
                        it.uid == uid
                    }?.avatar = avatar
                    // The table row is written only when its stored avatar actually differs, but
                    // messages are refreshed in both cases.
                    if (oldAvatar != avatar) {
                        userDao?.update(user)
                    }
                    updateMsgsFromUser(uid, user)

                }
                // The name changes only while the user has no remark, unless force is set and a
                // non-empty name differs from the cached name.
                if (((name != user.name && user.remark.isNullOrEmpty()) || (force && name.isNotEmpty() && user.name != cached?.name))) {
                    user.name = name
                    user.originalName = name
                    userDao?.update(user)
                    updateMsgsFromUser(uid, user)
                    userCache?.firstMatch {
                        it.uid == uid
                    }?.name = name
                }
                // With updateRemark true, a remark is cleared only when the cached entry still has
                // one and the incoming remark is empty; a non-empty incoming remark is not stored
                // here.
                if (updateRemark == true) {
                    userCache?.firstMatch {
                        it.uid == uid
                    }?.takeIf {
                        !it.remark.isNullOrEmpty() && remark.isNullOrEmpty()
                    }?.let {
                        it.remark = null
                        user.remark = null
                        userDao?.update(user)
                    }
                }
            }

        } catch (e: Exception) {
        }
    }

    /**
     * Deletes the given messages by key in one transaction; errors, including a null list, are
     * dropped.
     */
    fun deleteMsgs(msgs: List<MsgBean>?) {
        try {
            msgDao?.let {
                it.deleteInTx(msgs)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Removes the recent row for this ListId; its messages stay.
     */
    fun deleteRecentChat(listId: String) {
        TimedLogger.logInfo("DbDao : 删除最近联系人表", System.currentTimeMillis())
        recentChatDao?.queryBuilder()?.where(
            RecentChatListTableDao.Properties.ListId.eq(listId)
        )
            ?.buildDelete()
            ?.executeDeleteWithoutDetachingEntities()
    }

    /**
     * Upserts the profile of the signed-in user, keyed by uid. No exception guard.
     */
    fun saveUserInfo(baseUserEntity: BaseUserBean) {
        userInfoDao?.let {
            val user = UserInfoEntity()
            user.uid = baseUserEntity.uid
            user.bean = baseUserEntity
            it.insertOrReplace(
                user
            )
        }
    }

    companion object {

        /**
         * Holds the DbDao that getInstance returns. It keeps only an application context, which is
         * why the lint warning is suppressed.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: DbDao? = null

        /**
         * True while a DbDao is being constructed. initDatabase resets it at its end.
         */
        @Volatile
        private var initializing = false

        /**
         * Releases the current instance if there is one; the next getInstance opens again.
         */
        fun close() {
            TimedLogger.logInfo("DbDao 关闭数据库", System.currentTimeMillis())
            instance?.releaseDatabase()
        }

        /**
         * Returns the single DbDao. The flag is set before construction and cleared at the end of
         * initDatabase, so a call made during construction does not start a second one. A null
         * context falls back to App.appContext. Otherwise the application context is kept, so the
         * singleton never holds an Activity.
         */
        @Synchronized
        fun getInstance(context: Context? = null): DbDao {
            // A fresh DbDao is built only when none is held and no build is running.
            if (instance == null && !initializing) {
                initializing = true
                val dao = if (context == null) {
                    // A null context falls back to App.appContext, which must be set by then or
                    // this throws.
                    DbDao(App.appContext!!)
                } else {
                    DbDao(context.applicationContext)
                }
                // An open that failed (no stored user yet) has released itself; it is handed out
                // once but not kept, so the next call opens the database again.
                if (dao.database?.isOpen != true) return dao
                instance = dao
            }

            // If initDatabase released itself without the early return above, instance is null
            // here and this throws.
            return instance!!
        }
    }

    /**
     * Empties every table, then closes the database and clears the singleton. A failure part way
     * through skips the release.
     */
    fun deleteAllData() {
        try {
            TimedLogger.logInfo("DbDao 摧毁数据库", System.currentTimeMillis())
            userInfoDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            userDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            userFriendDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            recentChatDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            msgDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            chatRelationDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            groupDetailsDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            collectionMsgDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            groupUserDao?.queryBuilder()
                ?.buildDelete()
                ?.executeDeleteWithoutDetachingEntities()
            releaseDatabase()
        } catch (e: Exception) {
        }
    }

    /**
     * Applies remark, name and avatar changes for a uid to the user table, that user's messages
     * and the cache. A null parameter means no change. It does nothing while the database is
     * missing or closed.
     */
    fun updateAllUser(uid: String, remark: String? = null, name: String? = null, avatar: String? = null) {
        try {
            if (database == null || database?.isOpen == false) return
            val u = userDao?.queryBuilder()?.where(UserTableDao.Properties.Uid.eq(uid))?.list()
            // When no row exists, one is created with only the non-empty values set.
            if (u == null || u.size <= 0) {
                if (database == null || database?.isOpen == false) return
                userDao?.let {
                    val userTable = UserTable()
                    userTable.uid = uid
                    if (!remark.isNullOrEmpty()) {
                        userTable.remark = remark
                    }
                    if (!name.isNullOrEmpty()) {
                        userTable.name = name
                    }
                    if (!avatar.isNullOrEmpty()) {
                        userTable.avatar = avatar
                    }
                    userCache = userCache?.plus(userTable)
                    it.insertOrReplace(userTable)
                }

            } else {
                // Each field is copied only when provided and different. Any change refreshes the
                // user's messages before the row is written.
                if ((remark != null && u[0].remark != remark) || (name != null && u[0].name != name) || (avatar != null && u[0].avatar != avatar)) {
                    if (remark != null && u[0].remark != remark) {
                        u[0].remark = remark
                    }
                    if (name != null && u[0].name != name) {
                        u[0].name = name
                        u[0].originalName = name
                    }
                    if (avatar != null && u[0].avatar != avatar) {
                        u[0].avatar = avatar
                    }

                    updateMsgsFromUser(uid, u[0])
                    if (database != null && database?.isOpen == true) {
                        userDao?.update(u[0])
                    }
                }
                // An empty cache just gains this row. In a non-empty cache, the cached entry gets
                // remark and name only, not the avatar, or the row is added when missing. A null
                // cache is left untouched.
                if (userCache?.isEmpty() == true) {
                    userCache = userCache?.plus(u[0])
                } else {
                    val allUser = userCache?.firstMatch {
                        it.uid == uid
                    }
                    if (allUser != null) {
                        if (remark != null && allUser.remark != remark) {
                            allUser.remark = remark
                        }
                        if (name != null && allUser.name != name) {
                            allUser.name = name
                        }
                    }

                    if (allUser == null) {
                        userCache = userCache?.plus(u[0])
                    }
                }
            }
        } catch (e: Exception) {
            TagLog.log( "Mozator","数据插入异常: " + e)
            TimedLogger.logInfo("database: updateAllUser() " + e.message, System.currentTimeMillis())
        }
    }

    /**
     * Friend conversations are found by a ListId containing "friend", which matches keys formed as
     * type plus id.
     */
    fun getFriendRecentChats(): List<RecentChatListTable>? {
        return try {
            recentChatDao
                ?.queryBuilder()
                ?.where(RecentChatListTableDao.Properties.ListId.like("%friend%"))
                ?.list()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the bean of every friend row; getFriendStatus scans this list.
     */
    fun getFriendBeans(): List<BaseUserBean>? {
        return userFriendDao?.queryBuilder()?.list()?.map { it.bean }
    }

    /**
     * Flags the conversation's recent row for a reminder, but only while it has unread messages.
     */
    fun markRemind(key: String) {
        getRecentChatListTable(key)?.takeIf {
            it.bean.unread_count > 0 && it.bean != null
        }?.let {
            it.bean.remind = true
            recentChatDao?.update(it)
        }
    }

    /**
     * Returns every stored group's details, or null when the query fails.
     */
    fun getAllGroups(): List<GroupDetailsBean>? {
        return try {
            groupDetailsDao
                ?.queryBuilder()
                ?.list()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Updates a message by primary key; the row must already exist, and errors are dropped.
     */
    fun updateMsg(bean: MsgBean) {
        try {
            msgDao?.update(bean)
        } catch (e: Exception) {
        }
    }
}
