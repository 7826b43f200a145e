/*
 * Maps ChatRelationTable entities to the CHAT_RELATION_TABLE SQLite table for greenDAO. The table
 * has a nullable auto-increment id, a unique FROM text and three non-null integers. createTable
 * and dropTable manage the schema. bindValues writes an entity into a statement by bind slot, and
 * readEntity reads a cursor row back in the same column order, shifted by offset. Properties, the
 * CREATE statement, both bindValues overloads and readEntity must list the columns in one order,
 * or values land in the wrong field.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.ChatRelationTable;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "CHAT_RELATION_TABLE".
*/
public class ChatRelationTableDao extends AbstractDao<ChatRelationTable, Long> {

    public static final String TABLENAME = "CHAT_RELATION_TABLE";

    /**
     * Properties of entity ChatRelationTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set. In each Property the ordinal gives the cursor
         * index in readEntity, and the ordinal plus one gives the bind slot.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property From = new Property(1, String.class, "from", false, "FROM");
        public final static Property IsTop = new Property(2, int.class, "isTop", false, "IS_TOP");
        public final static Property IsDisturb = new Property(3, int.class, "isDisturb", false, "IS_DISTURB");
        public final static Property TopTime = new Property(4, long.class, "topTime", false, "TOP_TIME");
    }

    public ChatRelationTableDao(DaoConfig config) {
        super(config);
    }

    public ChatRelationTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // FROM is a SQL keyword, so every name is double-quoted. With UNIQUE on FROM, a second row
        // with the same non-null value fails on a plain insert. Several rows with a NULL FROM are
        // still allowed, because SQLite treats nulls as distinct.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_RELATION_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FROM\" TEXT UNIQUE ," + // 1: from
                "\"IS_TOP\" INTEGER NOT NULL ," + // 2: isTop
                "\"IS_DISTURB\" INTEGER NOT NULL ," + // 3: isDisturb
                "\"TOP_TIME\" INTEGER NOT NULL );"); // 4: topTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_RELATION_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatRelationTable entity) {
        // Statements are reused, so bindings are cleared first. That way a null id or from leaves
        // its slot unbound, which stores NULL, instead of carrying over the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // With no id bound on insert, the AUTOINCREMENT key lets SQLite assign the next rowid.
            stmt.bindLong(1, id);
        }

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }
        // The int and long getters cannot return null, so these slots are always bound and match
        // the NOT NULL columns.
        stmt.bindLong(3, entity.getIsTop());
        stmt.bindLong(4, entity.getIsDisturb());
        stmt.bindLong(5, entity.getTopTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatRelationTable entity) {
        // Binds the same slots as the DatabaseStatement overload, for a plain Android
        // SQLiteStatement. The two must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }
        stmt.bindLong(3, entity.getIsTop());
        stmt.bindLong(4, entity.getIsDisturb());
        stmt.bindLong(5, entity.getTopTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor: 0 for a plain select, further
        // along when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ChatRelationTable readEntity(Cursor cursor, int offset) {
        ChatRelationTable entity = new ChatRelationTable();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChatRelationTable entity, int offset) {
        // Nullable columns check isNull first so a NULL reads back as null rather than as a number
        // or string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsTop(cursor.getInt(offset + 2));
        entity.setIsDisturb(cursor.getInt(offset + 3));
        entity.setTopTime(cursor.getLong(offset + 4));
     }

    @Override
    protected final Long updateKeyAfterInsert(ChatRelationTable entity, long rowId) {
        // Writes the rowid SQLite assigned back into the entity, so a later update or delete of
        // the same object finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ChatRelationTable entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChatRelationTable entity) {
        // Unlike getKey, this dereferences entity, so the caller must pass a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
