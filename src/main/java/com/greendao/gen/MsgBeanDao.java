/*
 * Maps MsgBean objects to rows of the MSG_BEAN SQLite table for greenDAO's AbstractDao, which
 * calls the methods here. createTable and dropTable manage the schema. Both bindValues methods
 * copy an entity's 33 fields into an insert statement, and readKey and the two readEntity methods
 * rebuild an object from a cursor row. They share one column order, fixed by the Properties
 * ordinals 0 to 32, so a column change must be made the same way in Properties, the CREATE TABLE
 * text, both bindValues bodies and the field-by-field readEntity. Text fields may be NULL, while
 * the int and boolean fields map to NOT NULL columns and are always bound.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.vallano.moment.entity.msg.MsgBean;

import daogen.DaoSession;

// Written in the form greenDAO 3.3.0 generates; no generator runs in this build.
/**
 * DAO for table "MSG_BEAN".
*/
public class MsgBeanDao extends AbstractDao<MsgBean, Long> {

    /**
     * Table name for this DAO; it has to match the name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "MSG_BEAN";

    /**
     * Properties of entity MsgBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal is column position: bindValues uses ordinal plus one as the parameter number and
         * readEntity reads at offset plus ordinal. Id is the only primary key, stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Mid = new Property(2, String.class, "mid", false, "MID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        /**
         * From maps to column FROM and To to column TO, both SQL keywords. They work as column
         * names only because createTable puts every name in double quotes, so hand-written SQL
         * against this table must quote them as well.
         */
        public final static Property From = new Property(4, String.class, "from", false, "FROM");
        public final static Property To = new Property(5, String.class, "to", false, "TO");
        public final static Property From_name = new Property(6, String.class, "from_name", false, "FROM_NAME");
        public final static Property From_name_remark = new Property(7, String.class, "from_name_remark", false, "FROM_NAME_REMARK");
        public final static Property From_avatar = new Property(8, String.class, "from_avatar", false, "FROM_AVATAR");
        public final static Property To_name = new Property(9, String.class, "to_name", false, "TO_NAME");
        public final static Property To_avatar = new Property(10, String.class, "to_avatar", false, "TO_AVATAR");
        public final static Property Nickname = new Property(11, String.class, "nickname", false, "NICKNAME");
        public final static Property Avatar = new Property(12, String.class, "avatar", false, "AVATAR");
        public final static Property Content = new Property(13, String.class, "content", false, "CONTENT");
        public final static Property Content_type = new Property(14, String.class, "content_type", false, "CONTENT_TYPE");
        public final static Property Sub_type = new Property(15, String.class, "sub_type", false, "SUB_TYPE");
        public final static Property Remark = new Property(16, String.class, "remark", false, "REMARK");
        /**
         * Timestamp, Time, Orientation, MsgStatus and VerifyStatus are int, like IsAutoClean,
         * Unread_count and Is_disturb further down. As primitives they can never be null, which is
         * why their columns are declared NOT NULL.
         */
        public final static Property Timestamp = new Property(17, int.class, "timestamp", false, "TIMESTAMP");
        public final static Property Time = new Property(18, int.class, "time", false, "TIME");
        public final static Property Orientation = new Property(19, int.class, "orientation", false, "ORIENTATION");
        public final static Property MsgStatus = new Property(20, int.class, "msgStatus", false, "MSG_STATUS");
        public final static Property VerifyStatus = new Property(21, int.class, "verifyStatus", false, "VERIFY_STATUS");
        public final static Property SendId = new Property(22, String.class, "sendId", false, "SEND_ID");
        public final static Property LocalAudioPath = new Property(23, String.class, "localAudioPath", false, "LOCAL_AUDIO_PATH");
        /**
         * IsRead, VoicePlay and FileExist are boolean fields stored in INTEGER columns as 1 or 0.
         */
        public final static Property IsRead = new Property(24, boolean.class, "isRead", false, "IS_READ");
        public final static Property VoicePlay = new Property(25, boolean.class, "voicePlay", false, "VOICE_PLAY");
        public final static Property FileExist = new Property(26, boolean.class, "fileExist", false, "FILE_EXIST");
        /**
         * IsAutoClean is an int, not a boolean, so whatever number it holds is stored unchanged.
         */
        public final static Property IsAutoClean = new Property(27, int.class, "isAutoClean", false, "IS_AUTO_CLEAN");
        public final static Property Uid = new Property(28, String.class, "uid", false, "UID");
        public final static Property Name = new Property(29, String.class, "name", false, "NAME");
        public final static Property Groupname = new Property(30, String.class, "groupname", false, "GROUPNAME");
        public final static Property Unread_count = new Property(31, int.class, "unread_count", false, "UNREAD_COUNT");
        public final static Property Is_disturb = new Property(32, int.class, "is_disturb", false, "IS_DISTURB");
    }

    /**
     * Builds the DAO from a config alone, with no session.
     */
    public MsgBeanDao(DaoConfig config) {
        super(config);
    }

    /**
     * Variant that also ties the DAO to a DaoSession.
     */
    public MsgBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MID is UNIQUE, so a plain insert of a second row with the same non-null mid fails with a
        // constraint error, though any number of rows may leave it NULL. The _id column is an
        // AUTOINCREMENT key. The eleven int and boolean columns are NOT NULL, so a row can only be
        // written through a statement that binds all of them, as both bindValues methods do.
        db.execSQL("CREATE TABLE " + constraint + "\"MSG_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"MID\" TEXT UNIQUE ," + // 2: mid
                "\"TYPE\" TEXT ," + // 3: type
                "\"FROM\" TEXT ," + // 4: from
                "\"TO\" TEXT ," + // 5: to
                "\"FROM_NAME\" TEXT ," + // 6: from_name
                "\"FROM_NAME_REMARK\" TEXT ," + // 7: from_name_remark
                "\"FROM_AVATAR\" TEXT ," + // 8: from_avatar
                "\"TO_NAME\" TEXT ," + // 9: to_name
                "\"TO_AVATAR\" TEXT ," + // 10: to_avatar
                "\"NICKNAME\" TEXT ," + // 11: nickname
                "\"AVATAR\" TEXT ," + // 12: avatar
                "\"CONTENT\" TEXT ," + // 13: content
                "\"CONTENT_TYPE\" TEXT ," + // 14: content_type
                "\"SUB_TYPE\" TEXT ," + // 15: sub_type
                "\"REMARK\" TEXT ," + // 16: remark
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 17: timestamp
                "\"TIME\" INTEGER NOT NULL ," + // 18: time
                "\"ORIENTATION\" INTEGER NOT NULL ," + // 19: orientation
                "\"MSG_STATUS\" INTEGER NOT NULL ," + // 20: msgStatus
                "\"VERIFY_STATUS\" INTEGER NOT NULL ," + // 21: verifyStatus
                "\"SEND_ID\" TEXT ," + // 22: sendId
                "\"LOCAL_AUDIO_PATH\" TEXT ," + // 23: localAudioPath
                "\"IS_READ\" INTEGER NOT NULL ," + // 24: isRead
                "\"VOICE_PLAY\" INTEGER NOT NULL ," + // 25: voicePlay
                "\"FILE_EXIST\" INTEGER NOT NULL ," + // 26: fileExist
                "\"IS_AUTO_CLEAN\" INTEGER NOT NULL ," + // 27: isAutoClean
                "\"UID\" TEXT ," + // 28: uid
                "\"NAME\" TEXT ," + // 29: name
                "\"GROUPNAME\" TEXT ," + // 30: groupname
                "\"UNREAD_COUNT\" INTEGER NOT NULL ," + // 31: unread_count
                "\"IS_DISTURB\" INTEGER NOT NULL );"); // 32: is_disturb
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an error instead of doing
        // nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MSG_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MsgBean entity) {
        // The statement can be reused between entities and a parameter keeps its value until
        // cleared. Clearing first makes every null text field skipped below go in as NULL instead
        // of the previous message's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id is left unbound, so SQLite assigns the next row id; a set id is written as
        // given.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String mid = entity.getMid();
        if (mid != null) {
            // A null mid stays NULL, which the UNIQUE constraint on MID does not count as a
            // duplicate.
            stmt.bindString(3, mid);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }

        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(6, to);
        }

        String from_name = entity.getFrom_name();
        if (from_name != null) {
            stmt.bindString(7, from_name);
        }

        String from_name_remark = entity.getFrom_name_remark();
        if (from_name_remark != null) {
            stmt.bindString(8, from_name_remark);
        }

        String from_avatar = entity.getFrom_avatar();
        if (from_avatar != null) {
            stmt.bindString(9, from_avatar);
        }

        String to_name = entity.getTo_name();
        if (to_name != null) {
            stmt.bindString(10, to_name);
        }

        String to_avatar = entity.getTo_avatar();
        if (to_avatar != null) {
            stmt.bindString(11, to_avatar);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(12, nickname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(13, avatar);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(14, content);
        }

        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(15, content_type);
        }

        String sub_type = entity.getSub_type();
        if (sub_type != null) {
            stmt.bindString(16, sub_type);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(17, remark);
        }
        // Primitive fields are bound with no null check, since they always hold a value and their
        // columns reject NULL. Each int widens to the long that bindLong takes, so a value of -1
        // is stored as -1.
        stmt.bindLong(18, entity.getTimestamp());
        stmt.bindLong(19, entity.getTime());
        stmt.bindLong(20, entity.getOrientation());
        stmt.bindLong(21, entity.getMsgStatus());
        stmt.bindLong(22, entity.getVerifyStatus());

        String sendId = entity.getSendId();
        if (sendId != null) {
            stmt.bindString(23, sendId);
        }

        String localAudioPath = entity.getLocalAudioPath();
        if (localAudioPath != null) {
            stmt.bindString(24, localAudioPath);
        }
        // Booleans are written as 1 for true and 0 for false; readEntity turns any nonzero value
        // back into true.
        stmt.bindLong(25, entity.getIsRead() ? 1L: 0L);
        stmt.bindLong(26, entity.isVoicePlay() ? 1L: 0L);
        stmt.bindLong(27, entity.isFileExist() ? 1L: 0L);
        // Parameter 28 is ordinal 27, the plain int isAutoClean, so it is bound as its number
        // rather than as 1 or 0.
        stmt.bindLong(28, entity.getIsAutoClean());

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(29, uid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(30, name);
        }

        String groupname = entity.getGroupname();
        if (groupname != null) {
            stmt.bindString(31, groupname);
        }
        // The last two parameters, 32 and 33, are ordinals 31 and 32, the final columns in
        // createTable.
        stmt.bindLong(32, entity.getUnread_count());
        stmt.bindLong(33, entity.getIs_disturb());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MsgBean entity) {
        // Must match the DatabaseStatement version above binding for binding; it serves callers
        // that hold a raw Android SQLiteStatement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String mid = entity.getMid();
        if (mid != null) {
            stmt.bindString(3, mid);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }

        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }

        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(6, to);
        }

        String from_name = entity.getFrom_name();
        if (from_name != null) {
            stmt.bindString(7, from_name);
        }

        String from_name_remark = entity.getFrom_name_remark();
        if (from_name_remark != null) {
            stmt.bindString(8, from_name_remark);
        }

        String from_avatar = entity.getFrom_avatar();
        if (from_avatar != null) {
            stmt.bindString(9, from_avatar);
        }

        String to_name = entity.getTo_name();
        if (to_name != null) {
            stmt.bindString(10, to_name);
        }

        String to_avatar = entity.getTo_avatar();
        if (to_avatar != null) {
            stmt.bindString(11, to_avatar);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(12, nickname);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(13, avatar);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(14, content);
        }

        String content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindString(15, content_type);
        }

        String sub_type = entity.getSub_type();
        if (sub_type != null) {
            stmt.bindString(16, sub_type);
        }

        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(17, remark);
        }
        stmt.bindLong(18, entity.getTimestamp());
        stmt.bindLong(19, entity.getTime());
        stmt.bindLong(20, entity.getOrientation());
        stmt.bindLong(21, entity.getMsgStatus());
        stmt.bindLong(22, entity.getVerifyStatus());

        String sendId = entity.getSendId();
        if (sendId != null) {
            stmt.bindString(23, sendId);
        }

        String localAudioPath = entity.getLocalAudioPath();
        if (localAudioPath != null) {
            stmt.bindString(24, localAudioPath);
        }
        // Same 1 or 0 encoding for the three boolean fields as in the DatabaseStatement version.
        stmt.bindLong(25, entity.getIsRead() ? 1L: 0L);
        stmt.bindLong(26, entity.isVoicePlay() ? 1L: 0L);
        stmt.bindLong(27, entity.isFileExist() ? 1L: 0L);
        stmt.bindLong(28, entity.getIsAutoClean());

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(29, uid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(30, name);
        }

        String groupname = entity.getGroupname();
        if (groupname != null) {
            stmt.bindString(31, groupname);
        }
        stmt.bindLong(32, entity.getUnread_count());
        stmt.bindLong(33, entity.getIs_disturb());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, at offset itself; a NULL _id yields
        // null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MsgBean readEntity(Cursor cursor, int offset) {
        // Creates an empty MsgBean and lets the three-argument readEntity fill it, so both read
        // paths use the single column mapping below.
        MsgBean entity = new MsgBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MsgBean entity, int offset) {
        // Overwrites every field of the given entity from the row. With offset 0 the row holds
        // only this entity; with offset 10, MID is read at column 12 and IS_DISTURB at column 42.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFrom(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTo(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFrom_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFrom_name_remark(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFrom_avatar(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTo_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTo_avatar(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setNickname(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAvatar(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setContent(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setContent_type(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSub_type(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRemark(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        // These columns are NOT NULL, so they are read with getInt directly and no isNull check.
        entity.setTimestamp(cursor.getInt(offset + 17));
        entity.setTime(cursor.getInt(offset + 18));
        entity.setOrientation(cursor.getInt(offset + 19));
        entity.setMsgStatus(cursor.getInt(offset + 20));
        entity.setVerifyStatus(cursor.getInt(offset + 21));
        entity.setSendId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setLocalAudioPath(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        // Any nonzero stored value reads as true and only 0 reads as false, so a stored 2 also
        // reads as true.
        entity.setIsRead(cursor.getShort(offset + 24) != 0);
        entity.setVoicePlay(cursor.getShort(offset + 25) != 0);
        entity.setFileExist(cursor.getShort(offset + 26) != 0);
        // Read back as the plain int that bindValues stored.
        entity.setIsAutoClean(cursor.getInt(offset + 27));
        // Text columns again use the isNull check, so a NULL uid, name or groupname becomes a null
        // field rather than an empty string.
        entity.setUid(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setName(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setGroupname(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        // The final two columns, ordinals 31 and 32, close the block; the next entity in a joined
        // row would start at offset plus 33.
        entity.setUnread_count(cursor.getInt(offset + 31));
        entity.setIs_disturb(cursor.getInt(offset + 32));
     }

    @Override
    protected final Long updateKeyAfterInsert(MsgBean entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it on the entity lets later updates and
        // deletes by key find that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MsgBean entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MsgBean entity) {
        // Unlike getKey, this dereferences entity, so it expects a non-null object; it returns
        // false while the id is still null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base DAO that MsgBean rows may be updated in place.
        return true;
    }

}
