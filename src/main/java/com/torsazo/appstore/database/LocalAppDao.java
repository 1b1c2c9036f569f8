/*
 * Maps LocalAppEntity objects to rows of the LOCAL_APP table for greenDAO, with an index on
 * LIST_ID. createTable and dropTable manage the table, and bindValues writes the entity's thirteen
 * fields into a prepared statement. The two readEntity methods build or refresh entities from a
 * cursor. The Property ordinals, the CREATE TABLE column order, the 1-based bind indexes and the
 * cursor offsets must stay aligned. Four NOT NULL columns are bound and read without null checks,
 * so entities need a package name, version, version code and APK MD5 before they are stored.
 */
package com.torsazo.appstore.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table LOCAL_APP.
 */
public class LocalAppDao extends AbstractDao<LocalAppEntity, Long> {

    public static final String TABLENAME = "LOCAL_APP";

    /**
     * Properties of entity LocalAppEntity, with their column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the _id primary key; each other ordinal gives that column's position and
         * its cursor offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Online_id = new Property(1, Integer.class, "online_id", false, "ONLINE_ID");
        public final static Property ListId = new Property(2, Integer.class, "list_id", false, "LIST_ID");
        public final static Property Company = new Property(3, String.class, "company", false, "COMPANY");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Logo_url = new Property(5, String.class, "logo_url", false, "LOGO_URL");
        public final static Property Description = new Property(6, String.class, "description", false, "DESCRIPTION");
        public final static Property Developer_name = new Property(7, String.class, "developer_name", false, "DEVELOPER_NAME");
        public final static Property Package_name = new Property(8, String.class, "package_name", false, "PACKAGE_NAME");
        public final static Property Version = new Property(9, String.class, "version", false, "VERSION");
        public final static Property File_size = new Property(10, Long.class, "file_size", false, "FILE_SIZE");
        /**
         * Declared with the primitive int type because versionCode can be null neither in the
         * entity nor in the table.
         */
        public final static Property Version_code = new Property(11, int.class, "version_code", false, "VERSION_CODE");
        public final static Property Apk_md5 = new Property(12, String.class, "apk_md5", false, "APK_MD5");
    };

    public LocalAppDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_APP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ONLINE_ID\" INTEGER," + // 1: online_id
                "\"LIST_ID\" INTEGER," + // 2: list_id
                "\"COMPANY\" TEXT," + // 3: company
                "\"NAME\" TEXT," + // 4: name
                "\"LOGO_URL\" TEXT," + // 5: logo_url
                "\"DESCRIPTION\" TEXT," + // 6: description
                "\"DEVELOPER_NAME\" TEXT," + // 7: developer_name
                "\"PACKAGE_NAME\" TEXT NOT NULL ," + // 8: package_name
                "\"VERSION\" TEXT NOT NULL ," + // 9: version
                "\"FILE_SIZE\" INTEGER," + // 10: file_size
                "\"VERSION_CODE\" INTEGER NOT NULL ," + // 11: version_code
                "\"APK_MD5\" TEXT NOT NULL );"); // 12: apk_md5
        // The index uses the same IF NOT EXISTS prefix as the table, so calling createTable with
        // ifNotExists true on an existing schema leaves both in place; the index serves queries
        // that filter on LIST_ID.
        db.execSQL("CREATE INDEX " + constraint + "IDX_LOCAL_APP_LIST_ID ON LOCAL_APP" +
                " (\"LIST_ID\");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Only the table is named; SQLite removes the LIST_ID index along with its table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_APP\"";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, LocalAppEntity entity) {
        // Cleared first because the statement is reused; any nullable field left unbound is then
        // written as NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Each bind index is the column ordinal plus one: ordinal 0 (_id) binds at 1 and
            // ordinal 12 (APK_MD5) binds at 13.
            stmt.bindLong(1, id);
        }
 
        Integer online_id = entity.getOnlineId();
        if (online_id != null) {
            stmt.bindLong(2, online_id);
        }
 
        Integer list_id = entity.getListId();
        if (list_id != null) {
            stmt.bindLong(3, list_id);
        }
 
        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(4, company);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String logo_url = entity.getLogoUrl();
        if (logo_url != null) {
            stmt.bindString(6, logo_url);
        }

 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        String developer_name = entity.getDeveloperName();
        if (developer_name != null) {
            stmt.bindString(8, developer_name);
        }
        // PACKAGE_NAME and VERSION are NOT NULL, so they are bound without checks and must be set
        // on the entity.
        stmt.bindString(9, entity.getPackageName());
        stmt.bindString(10, entity.getVersion());
 
        Long file_size = entity.getFileSize();
        if (file_size != null) {
            stmt.bindLong(11, file_size);
        }
        // versionCode is a primitive int and always has a value, 0 if never set, so it is bound
        // unconditionally.
        stmt.bindLong(12, entity.getVersionCode());
        // APK_MD5 is the last NOT NULL column and likewise needs a value before insert.
        stmt.bindString(13, entity.getApkMd5());
    }

    public Long readKey(Cursor cursor, int offset) {
        // Reads the primary key from the first of this entity's columns and returns null when that
        // column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    public LocalAppEntity readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order from offset. The NOT NULL columns at offsets
        // 8, 9, 11 and 12 are read without isNull checks, while the nullable FILE_SIZE at offset
        // 10 becomes a Long or null.
        LocalAppEntity entity = new LocalAppEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // online_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // list_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // company
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // logo_url
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // description
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // developer_name
            cursor.getString(offset + 8), // package_name
            cursor.getString(offset + 9), // version
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // file_size
            cursor.getInt(offset + 11), // version_code
            cursor.getString(offset + 12) // apk_md5
        );
        return entity;
    }
    
    protected Long updateKeyAfterInsert(LocalAppEntity entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so SQLite's row id from the insert is the key. It is
        // written back so the entity can be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(LocalAppEntity entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    protected void readEntity(Cursor cursor, LocalAppEntity entity, int offset) {
        // Refreshes every field of an existing object in place, using the same offsets and null
        // handling as the readEntity that builds new entities, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOnlineId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setListId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCompany(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLogoUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeveloperName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPackageName(cursor.getString(offset + 8));
        entity.setVersion(cursor.getString(offset + 9));
        entity.setFileSize(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setVersionCode(cursor.getInt(offset + 11));
        entity.setApkMd5(cursor.getString(offset + 12));
    }

    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue UPDATE statements for this entity type.
        return true;
    }
}
