/*
 * Opens the greenDAO database and, when the schema version changes, migrates it instead of
 * discarding it. onUpgrade hands MigrationHelper the nine listed DAO classes and a listener that
 * drops and recreates every table through DaoTables. MigrationHelper keeps the rows of the listed
 * entities across that drop-and-recreate.
 */
package app.db;

import android.content.Context;

import com.github.yuweiguocn.library.greendao.MigrationHelper;
import com.greendao.gen.ChatRelationTableDao;
import com.greendao.gen.CollectionMsgBeanDao;
import com.greendao.gen.GroupDetailsBeanDao;
import com.greendao.gen.GroupUserTableDao;
import com.greendao.gen.MsgBeanDao;
import com.greendao.gen.RecentChatListTableDao;
import com.greendao.gen.UserFriendTableDao;
import com.greendao.gen.UserInfoEntityDao;
import com.greendao.gen.UserTableDao;

import daogen.DaoTables;

import org.greenrobot.greendao.database.Database;

/**
 * @desc : greendao数据库升级帮助类
 */

public class DbOpenHelper extends DaoTables.DaoOpenHelper{

    /**
     * The name is passed straight to the DaoTables helper and selects the database file.
     */
    public DbOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Only the DAO classes named at the end of this call have their rows carried over. Any
        // other table is still dropped and recreated by the listener below.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                // The helper calls this after dropping, to build every table in the new schema
                // before it restores the saved rows.
                DaoTables.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                // This drops every table known to DaoTables, not only the listed ones.
                DaoTables.dropAllTables(db, ifExists);
            }
        },MsgBeanDao.class, GroupDetailsBeanDao.class, GroupUserTableDao.class, ChatRelationTableDao.class, CollectionMsgBeanDao.class, RecentChatListTableDao.class, UserFriendTableDao.class, UserInfoEntityDao.class, UserTableDao.class);

    }
}
