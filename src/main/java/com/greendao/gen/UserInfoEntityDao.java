/*
 * Maps UserInfoEntity objects to and from a three-column SQLite table. Each row holds an
 * autoincrement id, a BaseUserBean stored as text and a unique UID. The converter turns the bean
 * into a string when statements are bound and back into an object when cursor rows are read. The
 * inherited AbstractDao calls bindValues for inserts and updates, calls readEntity for query
 * results, and calls updateKeyAfterInsert to store the generated id.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.UserInfoEntity;
import com.vallano.moment.db.UserInfoEntity.BaseUserBeanToken;
import com.vallano.moment.entity.user.BaseUserBean;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "USER_INFO_ENTITY".
*/
public class UserInfoEntityDao extends AbstractDao<UserInfoEntity, Long> {

    public static final String TABLENAME = "USER_INFO_ENTITY";

    /**
     * Properties of entity UserInfoEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * BEAN comes before UID here, unlike the friend table: with offset 0 the bean is read from
         * cursor column 1 and bound to parameter 2, and the uid from column 2 and parameter 3.
         */
        public final static Property Bean = new Property(1, String.class, "bean", false, "BEAN");
        public final static Property Uid = new Property(2, String.class, "uid", false, "UID");
    }

    /**
     * Serializes the bean to the string held in BEAN and parses it back on read.
     */
    private final BaseUserBeanToken beanConverter = new BaseUserBeanToken();

    public UserInfoEntityDao(DaoConfig config) {
        super(config);
    }

    public UserInfoEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The UNIQUE constraint on UID makes a repeated uid fail on insert. SQLite still allows
        // more than one NULL UID.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BEAN\" TEXT ," + // 1: bean
                "\"UID\" TEXT UNIQUE );"); // 2: uid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFO_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserInfoEntity entity) {
        // Reused statements keep old bindings; clearing first makes each skipped null field bind
        // as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // An unbound id lets SQLite generate the key during insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        BaseUserBean bean = entity.getBean();
        // Converted only when non-null, so a missing bean is written as NULL without calling the
        // converter.
        if (bean != null) {
            stmt.bindString(2, beanConverter.convertToDatabaseValue(bean));
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(3, uid);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserInfoEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        BaseUserBean bean = entity.getBean();
        if (bean != null) {
            stmt.bindString(2, beanConverter.convertToDatabaseValue(bean));
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(3, uid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserInfoEntity readEntity(Cursor cursor, int offset) {
        // The bean is parsed only when its column is not NULL; otherwise the constructor gets
        // null.
        UserInfoEntity entity = new UserInfoEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : beanConverter.convertToEntityProperty(cursor.getString(offset + 1)), // bean
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // uid
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserInfoEntity entity, int offset) {
        // Uses the same column order as the constructor path above; both must be kept in step with
        // bindValues.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBean(cursor.isNull(offset + 1) ? null : beanConverter.convertToEntityProperty(cursor.getString(offset + 1)));
        entity.setUid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(UserInfoEntity entity, long rowId) {
        // Stores the insert's row id on the entity so later updates address that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserInfoEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserInfoEntity entity) {
        // Throws on a null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows updates and key write-back.
        return true;
    }

}
