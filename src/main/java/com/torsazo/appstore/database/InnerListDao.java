/*
 * Maps InnerListEntity objects to rows of the INNER_LIST table for greenDAO. createTable and
 * dropTable manage the table, and bindValues writes an entity into a prepared statement. The
 * readEntity and readKey methods rebuild entities or keys from a cursor. Columns are matched by
 * position, so the Property ordinals, the CREATE TABLE column list, the 1-based statement indexes
 * and the cursor offsets must stay aligned, and adding or reordering a column means changing all
 * four.
 */
package com.torsazo.appstore.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table INNER_LIST.
 */
public class InnerListDao extends AbstractDao<InnerListEntity, Long> {

    public static final String TABLENAME = "INNER_LIST";

    /**
     * Properties of entity InnerListEntity, with their column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position, and the true flag marks _id as the primary key
         * that greenDAO uses as the entity key.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property show_name = new Property(2, String.class, "show_name", false, "SHOW_NAME");
        public final static Property uid = new Property(3, Integer.class, "uid", false, "UID");
        public final static Property username = new Property(4, String.class, "username", false, "USERNAME");
        public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
    };


    public InnerListDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which does
        // nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"INNER_LIST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"SHOW_NAME\" TEXT," + // 2: show_name
                "\"UID\" INTEGER," + // 3: uid
                "\"USERNAME\" TEXT," + // 4: username
                "\"TYPE\" TEXT);"); // 5: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INNER_LIST\"";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, InnerListEntity entity) {
        // The statement is reused across entities, so bindings are cleared first; otherwise a null
        // field would keep the previous entity's value instead of being written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement indexes are 1-based, so column ordinal 0 (_id) binds at 1. Leaving _id
            // unbound on insert stores NULL, and SQLite then assigns a new row id.
            stmt.bindLong(1, id);
        }
        // Bound without a null check because NAME is NOT NULL, so the entity's name must be set
        // before an insert or update.
        stmt.bindString(2, entity.getName());
 
        String show_name = entity.getShowName();
        if (show_name != null) {
            stmt.bindString(3, show_name);
        }

        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(4, uid);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(5, username);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    public InnerListEntity readEntity(Cursor cursor, int offset) {
        // Arguments follow column order, so with offset 0, _id comes from column 0 and type from
        // column 5. Only name is read without an isNull check, to match its NOT NULL column.
        InnerListEntity entity = new InnerListEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // show_name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // uid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // type
        );
        return entity;
    }
    
    protected Long updateKeyAfterInsert(InnerListEntity entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, which SQLite treats as the row id, so the row id returned
        // by the insert is the entity's new key and is written back onto the object.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(InnerListEntity entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    protected void readEntity(Cursor cursor, InnerListEntity entity, int offset) {
        // Overwrites an existing object in place, setting id, name, show name and type from the
        // columns at offset, offset + 1, offset + 2 and offset + 5.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setShowName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for this entity type.
        return true;
    }
}
