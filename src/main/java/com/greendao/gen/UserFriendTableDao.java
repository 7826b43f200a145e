/*
 * Maps UserFriendTable objects to and from rows of a four-column SQLite table keyed by an
 * autoincrement id and unique by UID. The BEAN column stores a BaseUserBean as text through the
 * BaseUserBeanToken converter nested in UserInfoEntity. MIX_NAME is a plain optional text column.
 * The inherited AbstractDao calls bindValues to fill insert and update statements, calls
 * readEntity to turn cursor rows into objects, and calls updateKeyAfterInsert to copy the new row
 * id into the object. Properties ordinals, CREATE TABLE order, bind indices minus one and cursor
 * offsets all describe the same column order.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.UserFriendTable;
import com.vallano.moment.db.UserInfoEntity.BaseUserBeanToken;
import com.vallano.moment.entity.user.BaseUserBean;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "USER_FRIEND_TABLE".
*/
public class UserFriendTableDao extends AbstractDao<UserFriendTable, Long> {

    public static final String TABLENAME = "USER_FRIEND_TABLE";

    /**
     * Properties of entity UserFriendTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * With cursor offset 0, UID sits at column 1 and at statement parameter 2; the same
         * one-step shift applies to BEAN and MIX_NAME.
         */
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        /**
         * Declared as String because the column holds the converted text, while the entity field
         * is a BaseUserBean.
         */
        public final static Property Bean = new Property(2, String.class, "bean", false, "BEAN");
        public final static Property MixName = new Property(3, String.class, "mixName", false, "MIX_NAME");
    }

    /**
     * This is the same converter class that UserInfoEntityDao uses, so a BaseUserBean is written
     * in one string form in both tables.
     */
    private final BaseUserBeanToken beanConverter = new BaseUserBeanToken();

    public UserFriendTableDao(DaoConfig config) {
        super(config);
    }

    public UserFriendTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UID is UNIQUE, so a second friend row with an existing uid is rejected by SQLite. Rows
        // with a NULL UID do not collide with each other.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_FRIEND_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UID\" TEXT UNIQUE ," + // 1: uid
                "\"BEAN\" TEXT ," + // 2: bean
                "\"MIX_NAME\" TEXT );"); // 3: mixName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_FRIEND_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserFriendTable entity) {
        // Bindings are cleared first because the statement is reused and null fields below are
        // skipped. A skipped parameter must fall back to NULL, not to the prior entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // Leaving a null id unbound lets AUTOINCREMENT assign it; updateKeyAfterInsert then copies
        // it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        // The bean is converted only when present, so the converter is not handed null and a
        // missing bean is stored as NULL.
        BaseUserBean bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(3, beanConverter.convertToDatabaseValue(bean));
        }

        String mixName = entity.getMixName();
        if (mixName != null) {
            stmt.bindString(4, mixName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserFriendTable entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        BaseUserBean bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(3, beanConverter.convertToDatabaseValue(bean));
        }

        String mixName = entity.getMixName();
        if (mixName != null) {
            stmt.bindString(4, mixName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserFriendTable readEntity(Cursor cursor, int offset) {
        // Reads columns offset+0 to offset+3 into the constructor. Each column is null-checked
        // first, so a NULL mixName or bean comes back as null.
        UserFriendTable entity = new UserFriendTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : beanConverter.convertToEntityProperty(cursor.getString(offset + 2)), // bean
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // mixName
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserFriendTable entity, int offset) {
        // Same mapping as the constructor path, applied through setters to an object the caller
        // already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBean(cursor.isNull(offset + 2) ? null : beanConverter.convertToEntityProperty(cursor.getString(offset + 2)));
        entity.setMixName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(UserFriendTable entity, long rowId) {
        // The row id SQLite returns for the insert becomes the entity's id, which hasKey and
        // getKey then report.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserFriendTable entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserFriendTable entity) {
        // A null entity here throws; getKey above handles null by returning null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update and key write-back for this entity type.
        return true;
    }

}
