/*
 * Maps RecentChatListTable objects to and from rows of a four-column SQLite table. Its text BEAN
 * column holds a RecentChatBean turned into a string by the nested RecentChatBeanToken converter.
 * The inherited greenDAO AbstractDao drives the work: it fills insert and update statements
 * through bindValues, builds objects from query cursors through readEntity, and hands the new row
 * id back through updateKeyAfterInsert. Column positions are shared by four things: the Properties
 * ordinals, the CREATE TABLE order, the 1-based bind indices and the 0-based cursor offsets.
 * Changing a column means changing all four together.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.RecentChatListTable;
import com.vallano.moment.db.RecentChatListTable.RecentChatBeanToken;
import com.vallano.moment.entity.msg.RecentChatBean;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "RECENT_CHAT_LIST_TABLE".
*/
public class RecentChatListTableDao extends AbstractDao<RecentChatListTable, Long> {

    public static final String TABLENAME = "RECENT_CHAT_LIST_TABLE";

    /**
     * Properties of entity RecentChatListTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key "_id". Ordinals 1 to 3 give the cursor position relative to
         * the row offset, so with offset 0, LIST_ID is read from cursor column 1 and bound to
         * statement parameter 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ListId = new Property(1, String.class, "listId", false, "LIST_ID");
        public final static Property Bean = new Property(2, String.class, "bean", false, "BEAN");
        /**
         * long.class rather than Long.class: the column is NOT NULL, so it is bound and read
         * without a null check.
         */
        public final static Property UpdateTime = new Property(3, long.class, "updateTime", false, "UPDATE_TIME");
    }

    /**
     * One converter serves both directions: it turns the object into a string when binding BEAN
     * and the string back into an object when reading it.
     */
    private final RecentChatBeanToken beanConverter = new RecentChatBeanToken();

    public RecentChatListTableDao(DaoConfig config) {
        super(config);
    }

    public RecentChatListTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // LIST_ID is UNIQUE, so inserting a second row with the same listId fails on the
        // constraint. SQLite still lets several rows keep a NULL LIST_ID.
        db.execSQL("CREATE TABLE " + constraint + "\"RECENT_CHAT_LIST_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LIST_ID\" TEXT UNIQUE ," + // 1: listId
                "\"BEAN\" TEXT ," + // 2: bean
                "\"UPDATE_TIME\" INTEGER NOT NULL );"); // 3: updateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECENT_CHAT_LIST_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecentChatListTable entity) {
        // The statement is reused between entities and null fields are skipped rather than bound.
        // Without clearing, a null listId would carry over the previous entity's value instead of
        // being written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so SQLite's AUTOINCREMENT picks the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String listId = entity.getListId();
        if (listId != null) {
            stmt.bindString(2, listId);
        }

        RecentChatBean bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(3, beanConverter.convertToDatabaseValue(bean));
        }
        // updateTime is a primitive, so parameter 4 is bound on every call; 0 is stored as 0, not
        // NULL.
        stmt.bindLong(4, entity.getUpdateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecentChatListTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String listId = entity.getListId();
        if (listId != null) {
            stmt.bindString(2, listId);
        }

        RecentChatBean bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(3, beanConverter.convertToDatabaseValue(bean));
        }
        stmt.bindLong(4, entity.getUpdateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RecentChatListTable readEntity(Cursor cursor, int offset) {
        // Builds the object through the four-argument constructor. BEAN is converted only when not
        // NULL, so a NULL column gives a null bean and the converter never sees null.
        RecentChatListTable entity = new RecentChatListTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // listId
            cursor.isNull(offset + 2) ? null : beanConverter.convertToEntityProperty(cursor.getString(offset + 2)), // bean
            cursor.getLong(offset + 3) // updateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RecentChatListTable entity, int offset) {
        // Refreshes an existing object in place with the same column mapping as the constructor
        // path above; the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setListId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBean(cursor.isNull(offset + 2) ? null : beanConverter.convertToEntityProperty(cursor.getString(offset + 2)));
        entity.setUpdateTime(cursor.getLong(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(RecentChatListTable entity, long rowId) {
        // Receives SQLite's row id after an insert and stores it as the entity's id, so later
        // updates and deletes target the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RecentChatListTable entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RecentChatListTable entity) {
        // Unlike getKey, this expects a non-null entity. A row read from the table carries an id;
        // a new object has none until inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows the base class to run updates for these objects and to write keys
        // back into them.
        return true;
    }

}
