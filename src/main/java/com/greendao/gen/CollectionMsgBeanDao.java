/*
 * Maps CollectionMsgBean entities to the COLLECTION_MSG_BEAN table for greenDAO. The table holds a
 * nullable auto-increment id, four nullable text fields, a non-null long time and a BEAN text
 * column. The entity carries a MsgBean object in bean, which beanConverter turns into a string on
 * write and back into a MsgBean on read, so the stored text is whatever MsgBeanToken produces.
 * bindValues and readEntity walk the columns in the order used by Properties and the CREATE
 * statement, with bind slots at ordinal plus one.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.CollectionMsgBean;
import com.vallano.moment.db.CollectionMsgBean.MsgBeanToken;
import com.vallano.moment.entity.msg.MsgBean;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "COLLECTION_MSG_BEAN".
*/
public class CollectionMsgBeanDao extends AbstractDao<CollectionMsgBean, Long> {

    public static final String TABLENAME = "COLLECTION_MSG_BEAN";

    /**
     * Properties of entity CollectionMsgBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property MsgType = new Property(3, String.class, "msgType", false, "MSG_TYPE");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        public final static Property Time = new Property(5, long.class, "time", false, "TIME");
        /**
         * Typed String because the column holds the converted text, not the MsgBean the entity
         * carries.
         */
        public final static Property Bean = new Property(6, String.class, "bean", false, "BEAN");
    }

    /**
     * One converter instance, shared by both bindValues overloads and readEntity.
     */
    private final MsgBeanToken beanConverter = new MsgBeanToken();

    public CollectionMsgBeanDao(DaoConfig config) {
        super(config);
    }

    public CollectionMsgBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id is unique here. KEY has no UNIQUE constraint, so several rows may hold the same
        // key, and inserting a duplicate does not fail.
        db.execSQL("CREATE TABLE " + constraint + "\"COLLECTION_MSG_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"NAME\" TEXT ," + // 2: name
                "\"MSG_TYPE\" TEXT ," + // 3: msgType
                "\"CONTENT\" TEXT ," + // 4: content
                "\"TIME\" INTEGER NOT NULL ," + // 5: time
                "\"BEAN\" TEXT );"); // 6: bean
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COLLECTION_MSG_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CollectionMsgBean entity) {
        // Statements are reused, so bindings are cleared first. A null field then stays unbound
        // and stores NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // With no id bound on insert, SQLite assigns the next rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(4, msgType);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        // time is a primitive long, so it is always bound, matching its NOT NULL column.
        stmt.bindLong(6, entity.getTime());

        // A null bean is left unbound and stored as NULL without calling the converter. A non-null
        // bean is stored as the string convertToDatabaseValue returns.
        MsgBean bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(7, beanConverter.convertToDatabaseValue(bean));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CollectionMsgBean entity) {
        // Binds the same slots as the DatabaseStatement overload, for a plain Android
        // SQLiteStatement. Edit both together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(4, msgType);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getTime());

        MsgBean bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(7, beanConverter.convertToDatabaseValue(bean));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so column n is read at offset
        // + n.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CollectionMsgBean readEntity(Cursor cursor, int offset) {
        CollectionMsgBean entity = new CollectionMsgBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CollectionMsgBean entity, int offset) {
        // Nullable columns check isNull first so a NULL comes back as null instead of a default
        // value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsgType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTime(cursor.getLong(offset + 5));
        // The converter runs only on non-null text. A NULL BEAN column reads back as a null bean,
        // and convertToEntityProperty never receives null.
        entity.setBean(cursor.isNull(offset + 6) ? null : beanConverter.convertToEntityProperty(cursor.getString(offset + 6)));
     }

    @Override
    protected final Long updateKeyAfterInsert(CollectionMsgBean entity, long rowId) {
        // Stores the rowid SQLite assigned into the entity, so later updates or deletes of the
        // same object address its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CollectionMsgBean entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CollectionMsgBean entity) {
        // Dereferences entity, so unlike getKey it needs a non-null argument.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
