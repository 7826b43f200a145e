/*
 * Holds one DAO for each of the nine entity types, all sharing one greenDAO session. The
 * constructor clones the master's per-DAO configs, gives each clone the requested identity scope,
 * builds the DAOs on those clones, and registers each DAO under its entity class. Entity-typed
 * calls on AbstractDaoSession are routed to these DAOs, and clear empties the shared caches.
 */
package daogen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.vallano.moment.db.ChatRelationTable;
import com.vallano.moment.db.CollectionMsgBean;
import com.vallano.moment.db.GroupDetailsBean;
import com.vallano.moment.db.GroupUserTable;
import com.vallano.moment.db.RecentChatListTable;
import com.vallano.moment.db.UserFriendTable;
import com.vallano.moment.db.UserInfoEntity;
import com.vallano.moment.db.UserTable;
import com.vallano.moment.entity.msg.MsgBean;

import com.greendao.gen.ChatRelationTableDao;
import com.greendao.gen.CollectionMsgBeanDao;
import com.greendao.gen.GroupDetailsBeanDao;
import com.greendao.gen.GroupUserTableDao;
import com.greendao.gen.MsgBeanDao;
import com.greendao.gen.RecentChatListTableDao;
import com.greendao.gen.UserFriendTableDao;
import com.greendao.gen.UserInfoEntityDao;
import com.greendao.gen.UserTableDao;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * This session's own copies of the master's configs; identity-scope caches live here, so the
     * DAOs below read and write through them.
     */
    private final DaoConfig userTableDaoConfig;
    private final DaoConfig userInfoEntityDaoConfig;
    private final DaoConfig userFriendTableDaoConfig;
    private final DaoConfig recentChatListTableDaoConfig;
    private final DaoConfig msgBeanDaoConfig;
    private final DaoConfig chatRelationTableDaoConfig;
    private final DaoConfig groupDetailsBeanDaoConfig;
    private final DaoConfig collectionMsgBeanDaoConfig;
    private final DaoConfig groupUserTableDaoConfig;

    /**
     * One DAO per entity, created once in the constructor and the same object for the whole life
     * of the session.
     */
    private final UserTableDao userTableDao;
    private final UserInfoEntityDao userInfoEntityDao;
    private final UserFriendTableDao userFriendTableDao;
    private final RecentChatListTableDao recentChatListTableDao;
    private final MsgBeanDao msgBeanDao;
    private final ChatRelationTableDao chatRelationTableDao;
    private final GroupDetailsBeanDao groupDetailsBeanDao;
    private final CollectionMsgBeanDao collectionMsgBeanDao;
    private final GroupUserTableDao groupUserTableDao;

    /**
     * daoConfigMap must hold an entry for each of the nine DAO classes; a missing one makes get
     * return null and clone throw NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives each session its own identity scope, so entities cached in one session are
        // not seen by another session on the same master.
        userTableDaoConfig = daoConfigMap.get(UserTableDao.class).clone();
        // Session keeps loaded entities cached by key within this session, while None keeps no
        // cache.
        userTableDaoConfig.initIdentityScope(type);

        userInfoEntityDaoConfig = daoConfigMap.get(UserInfoEntityDao.class).clone();
        userInfoEntityDaoConfig.initIdentityScope(type);

        userFriendTableDaoConfig = daoConfigMap.get(UserFriendTableDao.class).clone();
        userFriendTableDaoConfig.initIdentityScope(type);

        recentChatListTableDaoConfig = daoConfigMap.get(RecentChatListTableDao.class).clone();
        recentChatListTableDaoConfig.initIdentityScope(type);

        msgBeanDaoConfig = daoConfigMap.get(MsgBeanDao.class).clone();
        msgBeanDaoConfig.initIdentityScope(type);

        chatRelationTableDaoConfig = daoConfigMap.get(ChatRelationTableDao.class).clone();
        chatRelationTableDaoConfig.initIdentityScope(type);

        groupDetailsBeanDaoConfig = daoConfigMap.get(GroupDetailsBeanDao.class).clone();
        groupDetailsBeanDaoConfig.initIdentityScope(type);

        collectionMsgBeanDaoConfig = daoConfigMap.get(CollectionMsgBeanDao.class).clone();
        collectionMsgBeanDaoConfig.initIdentityScope(type);

        groupUserTableDaoConfig = daoConfigMap.get(GroupUserTableDao.class).clone();
        groupUserTableDaoConfig.initIdentityScope(type);

        // Built only after their configs have scopes. Each DAO gets this session as its back
        // reference.
        userTableDao = new UserTableDao(userTableDaoConfig, this);
        userInfoEntityDao = new UserInfoEntityDao(userInfoEntityDaoConfig, this);
        userFriendTableDao = new UserFriendTableDao(userFriendTableDaoConfig, this);
        recentChatListTableDao = new RecentChatListTableDao(recentChatListTableDaoConfig, this);
        msgBeanDao = new MsgBeanDao(msgBeanDaoConfig, this);
        chatRelationTableDao = new ChatRelationTableDao(chatRelationTableDaoConfig, this);
        groupDetailsBeanDao = new GroupDetailsBeanDao(groupDetailsBeanDaoConfig, this);
        collectionMsgBeanDao = new CollectionMsgBeanDao(collectionMsgBeanDaoConfig, this);
        groupUserTableDao = new GroupUserTableDao(groupUserTableDaoConfig, this);

        // Maps each entity class to its DAO so AbstractDaoSession's insert, update, delete and
        // load for an entity reach the right table. A new entity needs a config, a DAO, a register
        // call here, a clear line and a getter.
        registerDao(UserTable.class, userTableDao);
        registerDao(UserInfoEntity.class, userInfoEntityDao);
        registerDao(UserFriendTable.class, userFriendTableDao);
        registerDao(RecentChatListTable.class, recentChatListTableDao);
        registerDao(MsgBean.class, msgBeanDao);
        registerDao(ChatRelationTable.class, chatRelationTableDao);
        registerDao(GroupDetailsBean.class, groupDetailsBeanDao);
        registerDao(CollectionMsgBean.class, collectionMsgBeanDao);
        registerDao(GroupUserTable.class, groupUserTableDao);
    }

    /**
     * Empties only the in-memory identity caches, so the next load reads from the database; no
     * rows are touched.
     */
    public void clear() {
        userTableDaoConfig.clearIdentityScope();
        userInfoEntityDaoConfig.clearIdentityScope();
        userFriendTableDaoConfig.clearIdentityScope();
        recentChatListTableDaoConfig.clearIdentityScope();
        msgBeanDaoConfig.clearIdentityScope();
        chatRelationTableDaoConfig.clearIdentityScope();
        groupDetailsBeanDaoConfig.clearIdentityScope();
        collectionMsgBeanDaoConfig.clearIdentityScope();
        groupUserTableDaoConfig.clearIdentityScope();
    }

    /**
     * Callers get the DAOs built in the constructor, never new ones.
     */
    public UserTableDao getUserTableDao() {
        return userTableDao;
    }

    public UserInfoEntityDao getUserInfoEntityDao() {
        return userInfoEntityDao;
    }

    public UserFriendTableDao getUserFriendTableDao() {
        return userFriendTableDao;
    }

    public RecentChatListTableDao getRecentChatListTableDao() {
        return recentChatListTableDao;
    }

    public MsgBeanDao getMsgBeanDao() {
        return msgBeanDao;
    }

    public ChatRelationTableDao getChatRelationTableDao() {
        return chatRelationTableDao;
    }

    public GroupDetailsBeanDao getGroupDetailsBeanDao() {
        return groupDetailsBeanDao;
    }

    public CollectionMsgBeanDao getCollectionMsgBeanDao() {
        return collectionMsgBeanDao;
    }

    public GroupUserTableDao getGroupUserTableDao() {
        return groupUserTableDao;
    }

}
