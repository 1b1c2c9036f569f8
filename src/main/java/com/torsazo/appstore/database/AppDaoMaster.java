/*
 * Sets up the greenDAO schema at version 1000 for the LOCAL_APP and INNER_LIST tables. The open
 * helpers create both tables on a fresh database. UpgradingOpenHelper drops and recreates both
 * tables on a version change, which discards all stored rows. The master registers both DAO
 * classes so that newSession can give each AppDaoSession the per-DAO configuration it clones.
 */
package com.torsazo.appstore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1000): knows all DAOs.
*/ 
public class AppDaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes UpgradingOpenHelper wipe and rebuild both
     * tables on the next open.
     */
    public static final int SCHEMA_VERSION = 1000;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        LocalAppDao.createTable(db, ifNotExists);
        InnerListDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        LocalAppDao.dropTable(db, ifExists);
        InnerListDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade abstract, so each concrete helper must decide how to move between schema
     * versions.
     */
    public static abstract class BaseOpenHelper extends SQLiteOpenHelper {   
        public BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because SQLiteOpenHelper calls onCreate only for a database
            // that has no schema yet, so a plain CREATE TABLE is expected to succeed.
            createAllTables(db, false);
        }
    }
    public static class UpgradingOpenHelper extends BaseOpenHelper {
        public UpgradingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing when a table is already missing; onCreate then
            // rebuilds both tables empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    public AppDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registration builds the daoConfigMap entries that AppDaoSession looks up by DAO class;
        // without it, that lookup would return null.
        registerDaoClass(LocalAppDao.class);
        registerDaoClass(InnerListDao.class);
    }
	
    public AppDaoSession newSession() {
        // Session scope means a row loaded twice within one session comes back as the same object.
        return new AppDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public AppDaoSession newSession(IdentityScopeType type) {
        return new AppDaoSession(db, type, daoConfigMap);
    }

}
