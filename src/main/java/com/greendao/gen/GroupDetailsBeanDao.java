/*
 * Maps GroupDetailsBean entities to the GROUP_DETAILS_BEAN table for greenDAO, using nineteen
 * columns. These are an auto-increment id, a unique GID, nullable text fields and non-null
 * integers, with is_owner stored as 0 or 1. bindValues fills insert and update statements by bind
 * slot, which is the Properties ordinal plus one. readEntity rebuilds an entity from a cursor row
 * at the same ordinals shifted by offset. Properties, the CREATE statement, both bindValues
 * overloads and readEntity list the columns in one order, so adding or moving a column means
 * changing all five together.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.db.GroupDetailsBean;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "GROUP_DETAILS_BEAN".
*/
public class GroupDetailsBeanDao extends AbstractDao<GroupDetailsBean, Long> {

    public static final String TABLENAME = "GROUP_DETAILS_BEAN";

    /**
     * Properties of entity GroupDetailsBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run from 0 to 18. Each one is the cursor index in readEntity, and adding one
         * gives the bind slot in bindValues; for example, Role at ordinal 4 binds to slot 5 and is
         * read at offset + 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Gid = new Property(1, String.class, "gid", false, "GID");
        public final static Property Groupname = new Property(2, String.class, "groupname", false, "GROUPNAME");
        public final static Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
        public final static Property Role = new Property(4, int.class, "role", false, "ROLE");
        public final static Property Groupnotice = new Property(5, String.class, "groupnotice", false, "GROUPNOTICE");
        public final static Property User_remark = new Property(6, String.class, "user_remark", false, "USER_REMARK");
        public final static Property Gaccount = new Property(7, String.class, "gaccount", false, "GACCOUNT");
        public final static Property Total = new Property(8, int.class, "total", false, "TOTAL");
        public final static Property Name = new Property(9, String.class, "name", false, "NAME");
        public final static Property Remark = new Property(10, String.class, "remark", false, "REMARK");
        public final static Property Owner_uid = new Property(11, String.class, "owner_uid", false, "OWNER_UID");
        /**
         * Declared boolean, but the column is INTEGER. bindValues writes 1 or 0, and readEntity
         * turns any non-zero value back into true.
         */
        public final static Property Is_owner = new Property(12, boolean.class, "is_owner", false, "IS_OWNER");
        public final static Property Is_disturb = new Property(13, int.class, "is_disturb", false, "IS_DISTURB");
        public final static Property Forbid_talk = new Property(14, int.class, "forbid_talk", false, "FORBID_TALK");
        public final static Property Add_friend = new Property(15, String.class, "add_friend", false, "ADD_FRIEND");
        public final static Property Agree_join = new Property(16, int.class, "agree_join", false, "AGREE_JOIN");
        public final static Property ManagerId = new Property(17, String.class, "managerId", false, "MANAGER_ID");
        public final static Property NearbyNoticeMid = new Property(18, String.class, "nearbyNoticeMid", false, "NEARBY_NOTICE_MID");
    }

    public GroupDetailsBeanDao(DaoConfig config) {
        super(config);
    }

    public GroupDetailsBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GID is UNIQUE, so a plain insert of a second row with the same non-null gid fails with a
        // constraint error, while rows with a NULL gid do not collide. Every primitive field, the
        // boolean included, maps to an INTEGER NOT NULL column, and every String field maps to a
        // nullable TEXT column.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_DETAILS_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"GID\" TEXT UNIQUE ," + // 1: gid
                "\"GROUPNAME\" TEXT ," + // 2: groupname
                "\"AVATAR\" TEXT ," + // 3: avatar
                "\"ROLE\" INTEGER NOT NULL ," + // 4: role
                "\"GROUPNOTICE\" TEXT ," + // 5: groupnotice
                "\"USER_REMARK\" TEXT ," + // 6: user_remark
                "\"GACCOUNT\" TEXT ," + // 7: gaccount
                "\"TOTAL\" INTEGER NOT NULL ," + // 8: total
                "\"NAME\" TEXT ," + // 9: name
                "\"REMARK\" TEXT ," + // 10: remark
                "\"OWNER_UID\" TEXT ," + // 11: owner_uid
                "\"IS_OWNER\" INTEGER NOT NULL ," + // 12: is_owner
                "\"IS_DISTURB\" INTEGER NOT NULL ," + // 13: is_disturb
                "\"FORBID_TALK\" INTEGER NOT NULL ," + // 14: forbid_talk
                "\"ADD_FRIEND\" TEXT ," + // 15: add_friend
                "\"AGREE_JOIN\" INTEGER NOT NULL ," + // 16: agree_join
                "\"MANAGER_ID\" TEXT ," + // 17: managerId
                "\"NEARBY_NOTICE_MID\" TEXT );"); // 18: nearbyNoticeMid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_DETAILS_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupDetailsBean entity) {
        // Statements are reused, so bindings are cleared first. Each text field that is null then
        // stays unbound and stores NULL, instead of inheriting the value bound for the previous
        // entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // Leaving slot 1 unbound for a new entity lets SQLite pick the next rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String gid = entity.getGid();
        if (gid != null) {
            stmt.bindString(2, gid);
        }

        String groupname = entity.getGroupname();
        if (groupname != null) {
            stmt.bindString(3, groupname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }
        // role is a primitive int, so it is bound unconditionally. The same holds for total,
        // is_disturb, forbid_talk and agree_join below, which match their NOT NULL columns.
        stmt.bindLong(5, entity.getRole());

        String groupnotice = entity.getGroupnotice();
        if (groupnotice != null) {
            stmt.bindString(6, groupnotice);
        }

        String user_remark = entity.getUser_remark();
        if (user_remark != null) {
            stmt.bindString(7, user_remark);
        }

        String gaccount = entity.getGaccount();
        if (gaccount != null) {
            stmt.bindString(8, gaccount);
        }
        stmt.bindLong(9, entity.getTotal());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(10, name);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(11, remark);
        }

        String owner_uid = entity.getOwner_uid();
        if (owner_uid != null) {
            stmt.bindString(12, owner_uid);
        }
        // Example: is_owner true binds 1 and false binds 0.
        stmt.bindLong(13, entity.isIs_owner() ? 1L: 0L);
        stmt.bindLong(14, entity.getIs_disturb());
        stmt.bindLong(15, entity.getForbid_talk());

        String add_friend = entity.getAdd_friend();
        if (add_friend != null) {
            stmt.bindString(16, add_friend);
        }
        stmt.bindLong(17, entity.getAgree_join());

        String managerId = entity.getManagerId();
        if (managerId != null) {
            stmt.bindString(18, managerId);
        }

        // Slot 19 is the last column, ordinal 18. The CREATE statement and readEntity also end on
        // this column.
        String nearbyNoticeMid = entity.getNearbyNoticeMid();
        if (nearbyNoticeMid != null) {
            stmt.bindString(19, nearbyNoticeMid);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupDetailsBean entity) {
        // Binds exactly the same slots as the DatabaseStatement overload, for a plain Android
        // SQLiteStatement. A change to one must be copied to the other.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String gid = entity.getGid();
        if (gid != null) {
            stmt.bindString(2, gid);
        }

        String groupname = entity.getGroupname();
        if (groupname != null) {
            stmt.bindString(3, groupname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }
        stmt.bindLong(5, entity.getRole());

        String groupnotice = entity.getGroupnotice();
        if (groupnotice != null) {
            stmt.bindString(6, groupnotice);
        }

        String user_remark = entity.getUser_remark();
        if (user_remark != null) {
            stmt.bindString(7, user_remark);
        }

        String gaccount = entity.getGaccount();
        if (gaccount != null) {
            stmt.bindString(8, gaccount);
        }
        stmt.bindLong(9, entity.getTotal());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(10, name);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(11, remark);
        }

        String owner_uid = entity.getOwner_uid();
        if (owner_uid != null) {
            stmt.bindString(12, owner_uid);
        }
        stmt.bindLong(13, entity.isIs_owner() ? 1L: 0L);
        stmt.bindLong(14, entity.getIs_disturb());
        stmt.bindLong(15, entity.getForbid_talk());

        String add_friend = entity.getAdd_friend();
        if (add_friend != null) {
            stmt.bindString(16, add_friend);
        }
        stmt.bindLong(17, entity.getAgree_join());

        String managerId = entity.getManagerId();
        if (managerId != null) {
            stmt.bindString(18, managerId);
        }

        String nearbyNoticeMid = entity.getNearbyNoticeMid();
        if (nearbyNoticeMid != null) {
            stmt.bindString(19, nearbyNoticeMid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so a column with ordinal n is
        // read at offset + n.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupDetailsBean readEntity(Cursor cursor, int offset) {
        GroupDetailsBean entity = new GroupDetailsBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupDetailsBean entity, int offset) {
        // Text and key columns check isNull first, so a NULL becomes a null field rather than a
        // default value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Primitive columns are read without a null check, because their NOT NULL constraint means
        // a stored row always has a value there.
        entity.setRole(cursor.getInt(offset + 4));
        entity.setGroupnotice(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUser_remark(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGaccount(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTotal(cursor.getInt(offset + 8));
        entity.setName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setRemark(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setOwner_uid(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // Reads IS_OWNER as a short and treats any non-zero value as true, so a stored 1 gives
        // true and 0 gives false.
        entity.setIs_owner(cursor.getShort(offset + 12) != 0);
        entity.setIs_disturb(cursor.getInt(offset + 13));
        entity.setForbid_talk(cursor.getInt(offset + 14));
        entity.setAdd_friend(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAgree_join(cursor.getInt(offset + 16));
        entity.setManagerId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        // The last column, at offset + 18, so a row needs offset + 19 columns for this entity.
        entity.setNearbyNoticeMid(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }

    @Override
    protected final Long updateKeyAfterInsert(GroupDetailsBean entity, long rowId) {
        // Writes the rowid SQLite assigned back into the entity. A later update or delete of the
        // same object then finds its row, and hasKey turns true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupDetailsBean entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupDetailsBean entity) {
        // Dereferences entity, so unlike getKey it needs a non-null argument. It is true once an
        // id is set, either loaded by readEntity or assigned after insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
