/*
 * Maps GroupUserTable objects to rows of the GROUP_USER_TABLE SQLite table for greenDAO's
 * AbstractDao, which calls the methods here. The static createTable and dropTable manage the
 * schema. Both bindValues methods copy an entity's fields into an insert statement, and readKey
 * and the two readEntity methods turn a cursor row back into an object. All of these rely on one
 * column order, id first and then key through remarks, fixed by the Properties ordinals. A column
 * added or moved must therefore change in Properties, the CREATE TABLE text, both bindValues
 * bodies and both readEntity bodies together.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.GroupUserTable;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "GROUP_USER_TABLE".
*/
public class GroupUserTableDao extends AbstractDao<GroupUserTable, Long> {

    /**
     * Table name for this DAO; it has to match the name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "GROUP_USER_TABLE";

    /**
     * Properties of entity GroupUserTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal is the column's position in the row, so bindValues binds it at ordinal plus
         * one and readEntity reads it at offset plus ordinal. Id is the only key and lives in the
         * _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property GidUid = new Property(2, String.class, "gidUid", false, "GID_UID");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property User_remark = new Property(4, String.class, "user_remark", false, "USER_REMARK");
        public final static Property Remark = new Property(5, String.class, "remark", false, "REMARK");
        public final static Property Avatar = new Property(6, String.class, "avatar", false, "AVATAR");
        public final static Property Uid = new Property(7, String.class, "uid", false, "UID");
        public final static Property Letter = new Property(8, String.class, "letter", false, "LETTER");
        public final static Property Name = new Property(9, String.class, "name", false, "NAME");
        public final static Property Remarks = new Property(10, String.class, "remarks", false, "REMARKS");
    }

    /**
     * Builds the DAO from a config alone, with no session.
     */
    public GroupUserTableDao(DaoConfig config) {
        super(config);
    }

    /**
     * Variant that also ties the DAO to a DaoSession.
     */
    public GroupUserTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GID_UID is UNIQUE, so a plain insert of a second row with the same non-null gidUid fails
        // with a constraint error, while any number of rows may leave it NULL. The _id column is
        // an AUTOINCREMENT key, so an entity inserted with a null id gets a new row id from
        // SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_USER_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"GID_UID\" TEXT UNIQUE ," + // 2: gidUid
                "\"NICKNAME\" TEXT ," + // 3: nickname
                "\"USER_REMARK\" TEXT ," + // 4: user_remark
                "\"REMARK\" TEXT ," + // 5: remark
                "\"AVATAR\" TEXT ," + // 6: avatar
                "\"UID\" TEXT ," + // 7: uid
                "\"LETTER\" TEXT ," + // 8: letter
                "\"NAME\" TEXT ," + // 9: name
                "\"REMARKS\" TEXT );"); // 10: remarks
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an error instead of doing
        // nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_USER_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupUserTable entity) {
        // The statement can be reused between entities, and a parameter keeps its value until
        // cleared. Clearing first is what makes every null field skipped below go in as NULL
        // rather than as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so SQLite picks the row id; a set id is written as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            // Parameter numbers are ordinal plus one: key has ordinal 1 and binds at 2, and
            // remarks has ordinal 10 and binds at 11.
            stmt.bindString(2, key);
        }

        String gidUid = entity.getGidUid();
        if (gidUid != null) {
            stmt.bindString(3, gidUid);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }

        String user_remark = entity.getUser_remark();
        if (user_remark != null) {
            stmt.bindString(5, user_remark);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(6, remark);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(7, avatar);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(8, uid);
        }

        String letter = entity.getLetter();
        if (letter != null) {
            stmt.bindString(9, letter);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(10, name);
        }

        String remarks = entity.getRemarks();
        if (remarks != null) {
            stmt.bindString(11, remarks);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupUserTable entity) {
        // Same binding as the DatabaseStatement version above, for a raw Android SQLiteStatement;
        // the two bodies must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String gidUid = entity.getGidUid();
        if (gidUid != null) {
            stmt.bindString(3, gidUid);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }

        String user_remark = entity.getUser_remark();
        if (user_remark != null) {
            stmt.bindString(5, user_remark);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(6, remark);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(7, avatar);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(8, uid);
        }

        String letter = entity.getLetter();
        if (letter != null) {
            stmt.bindString(9, letter);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(10, name);
        }

        String remarks = entity.getRemarks();
        if (remarks != null) {
            stmt.bindString(11, remarks);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, at offset itself; a NULL _id yields
        // null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupUserTable readEntity(Cursor cursor, int offset) {
        // Builds the object through its all-fields constructor in ordinal order. With offset 3, as
        // when three other columns come first in the row, key is read at column 4 and remarks at
        // column 13. NULL columns become null fields.
        GroupUserTable entity = new GroupUserTable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // gidUid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user_remark
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // remark
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // avatar
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // uid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // letter
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // name
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // remarks
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupUserTable entity, int offset) {
        // Refills an existing entity in place, overwriting every field, including fields whose
        // column is now NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGidUid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUser_remark(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRemark(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAvatar(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLetter(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setRemarks(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }

    @Override
    protected final Long updateKeyAfterInsert(GroupUserTable entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it on the entity lets later updates and
        // deletes by key find that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupUserTable entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupUserTable entity) {
        // Unlike getKey, this dereferences entity, so it expects a non-null object; it returns
        // false while the id is still null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base DAO that rows of this type may be updated in place.
        return true;
    }

}
