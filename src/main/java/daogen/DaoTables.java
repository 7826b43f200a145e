/*
 * Defines the database schema for the nine entity DAOs and creates their sessions. The constructor
 * registers each DAO class so the master builds its DaoConfig, and newSession passes that config
 * map to a DaoSession. createAllTables and dropAllTables build or remove every table, and
 * DaoOpenHelper runs createAllTables when Android first creates the database file.
 */
package daogen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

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
 * Master of DAO (schema version 1): knows all DAOs. (greenDAO's DaoMaster, named DaoTables here.)
 */
public class DaoTables extends AbstractDaoMaster {
    /**
     * Passed to both the master and the open helper; an existing database with a lower version
     * goes to the helper's onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true each table uses CREATE TABLE IF NOT EXISTS; with false an existing
        // table makes the statement fail.
        UserTableDao.createTable(db, ifNotExists);
        UserInfoEntityDao.createTable(db, ifNotExists);
        UserFriendTableDao.createTable(db, ifNotExists);
        RecentChatListTableDao.createTable(db, ifNotExists);
        MsgBeanDao.createTable(db, ifNotExists);
        ChatRelationTableDao.createTable(db, ifNotExists);
        GroupDetailsBeanDao.createTable(db, ifNotExists);
        CollectionMsgBeanDao.createTable(db, ifNotExists);
        GroupUserTableDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // With ifExists true a missing table is skipped instead of raising an error.
        UserTableDao.dropTable(db, ifExists);
        UserInfoEntityDao.dropTable(db, ifExists);
        UserFriendTableDao.dropTable(db, ifExists);
        RecentChatListTableDao.dropTable(db, ifExists);
        MsgBeanDao.dropTable(db, ifExists);
        ChatRelationTableDao.dropTable(db, ifExists);
        GroupDetailsBeanDao.dropTable(db, ifExists);
        CollectionMsgBeanDao.dropTable(db, ifExists);
        GroupUserTableDao.dropTable(db, ifExists);
    }

    /**
     * Wraps the platform SQLiteDatabase in greenDAO's Database interface.
     */
    public DaoTables(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Each registerDaoClass puts a DaoConfig in daoConfigMap, and DaoSession's constructor clones
     * every one of them.
     */
    public DaoTables(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserTableDao.class);
        registerDaoClass(UserInfoEntityDao.class);
        registerDaoClass(UserFriendTableDao.class);
        registerDaoClass(RecentChatListTableDao.class);
        registerDaoClass(MsgBeanDao.class);
        registerDaoClass(ChatRelationTableDao.class);
        registerDaoClass(GroupDetailsBeanDao.class);
        registerDaoClass(CollectionMsgBeanDao.class);
        registerDaoClass(GroupUserTableDao.class);
    }

    public DaoSession newSession() {
        // Defaults to a Session identity scope, so entities loaded through the same session are
        // cached by key.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}; the
     * upgrade is left to the subclass.
     */
    public static abstract class DaoOpenHelper extends DatabaseOpenHelper {
        /**
         * Uses the schema version above, so Android decides between onCreate and onUpgrade by
         * comparing it with the stored version.
         */
        public DaoOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public DaoOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Called only for a database file that has no tables yet, so plain CREATE TABLE is
            // enough here.
            createAllTables(db, false);
        }
    }

}
