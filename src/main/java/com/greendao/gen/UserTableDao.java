/*
 * Maps UserTable objects to and from a six-column SQLite table of plain text fields keyed by an
 * autoincrement id, with UID unique. No converter is involved: every field binds and reads as a
 * string, apart from the Long id. The inherited AbstractDao fills insert and update statements
 * with bindValues, reads query rows with readEntity and writes the generated id back through
 * updateKeyAfterInsert. Properties ordinals, CREATE TABLE order and cursor offsets follow one
 * column order, and bind indices are that order plus one.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.UserTable;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "USER_TABLE".
*/
public class UserTableDao extends AbstractDao<UserTable, Long> {

    public static final String TABLENAME = "USER_TABLE";

    /**
     * Properties of entity UserTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run 0 to 5 in table order. With offset 0, REMARK is read from cursor column 5
         * and bound to parameter 6.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property OriginalName = new Property(3, String.class, "originalName", false, "ORIGINAL_NAME");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property Remark = new Property(5, String.class, "remark", false, "REMARK");
    }

    public UserTableDao(DaoConfig config) {
        super(config);
    }

    public UserTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only UID carries a constraint: a duplicate non-null uid fails on insert, while NULL uids
        // may repeat. The other text columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UID\" TEXT UNIQUE ," + // 1: uid
                "\"NAME\" TEXT ," + // 2: name
                "\"ORIGINAL_NAME\" TEXT ," + // 3: originalName
                "\"AVATAR\" TEXT ," + // 4: avatar
                "\"REMARK\" TEXT );"); // 5: remark
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserTable entity) {
        // The statement is reused across entities and null fields are not bound, so the bindings
        // are cleared first. That way a null name or avatar is written as NULL rather than left
        // over from the previous row.
        stmt.clearBindings();

        Long id = entity.getId();
        // An absent id is left unbound, so AUTOINCREMENT assigns one on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        // The four text fields below follow one pattern: they are bound when non-null and
        // otherwise left as NULL from the clear above.
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String originalName = entity.getOriginalName();
        if (originalName != null) {
            stmt.bindString(4, originalName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(6, remark);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserTable entity) {
        // Same binding as the DatabaseStatement overload; both must list the same fields at the
        // same indices.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String originalName = entity.getOriginalName();
        if (originalName != null) {
            stmt.bindString(4, originalName);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(6, remark);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserTable readEntity(Cursor cursor, int offset) {
        // Creates an empty object and fills it through the setter overload, so this table keeps
        // one column mapping for both read paths. UserTable therefore needs a no-argument
        // constructor.
        UserTable entity = new UserTable();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserTable entity, int offset) {
        // Each column is null-checked before it is read, so NULL text comes back as null and a
        // NULL id as a null key.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOriginalName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRemark(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }

    @Override
    protected final Long updateKeyAfterInsert(UserTable entity, long rowId) {
        // The row id from the insert becomes the entity's id, which makes hasKey true from then
        // on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserTable entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserTable entity) {
        // Expects a non-null entity; getKey is the null-tolerant variant.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows updates and key write-back for UserTable objects.
        return true;
    }

}
