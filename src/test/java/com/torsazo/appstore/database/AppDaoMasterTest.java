/*
 * Checks the database layer: UpgradingOpenHelper opens "test-db", AppDaoMaster wraps it, and each
 * session gives DAOs for list rows and app rows. One test writes a list and two apps, then reads
 * them back through a new session by query and by id, and deletes one. The other test calls
 * onUpgrade directly and expects both tables to come back empty and still usable.
 */
package com.torsazo.appstore.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDaoMasterTest {

    private SQLiteDatabase open() {
        Context context = RuntimeEnvironment.getApplication();
        return new AppDaoMaster.UpgradingOpenHelper(context, "test-db", null).getWritableDatabase();
    }

    @Test
    public void rowsWrittenThroughTheSessionAreQueriedBack() {
        SQLiteDatabase db = open();
        AppDaoSession session = new AppDaoMaster(db).newSession();

        InnerListEntity list = new InnerListEntity(null, "download", "Downloads", 7, "user", "finished");
        // insert returns the new row's id, which is used as the app's list id.
        long listId = session.getInnerListDao().insert(list);
        LocalAppEntity app = new LocalAppEntity(null, 42, (int) listId, "Company", "Clock", "http://logo",
                "desc", "Dev", "com.example.clock", "1.2", 2048L, 12, "abc123");
        session.getLocalAppDao().insert(app);
        // This app points at a list id with no row, so the query by list below must return only
        // the first app.
        session.getLocalAppDao().insert(new LocalAppEntity(null, 43, (int) listId + 1, null, "Other", null,
                null, null, "com.example.other", "1.0", null, 1, "def"));
        // a fresh session reads the rows from the database, not from the first one's cache
        session = new AppDaoMaster(db).newSession();

        // The list is found by its type, the last constructor argument.
        InnerListEntity readList = session.getInnerListDao().queryBuilder()
                .where(InnerListDao.Properties.Type.eq("finished")).unique();
        assertEquals("download", readList.getName());
        assertEquals(Integer.valueOf(7), readList.getUid());
        assertEquals("user", readList.getUsername());

        List<LocalAppEntity> apps = session.getLocalAppDao().queryBuilder()
                .where(LocalAppDao.Properties.ListId.eq(readList.getId())).list();
        assertEquals(1, apps.size());
        LocalAppEntity read = apps.get(0);
        assertEquals("com.example.clock", read.getPackageName());
        assertEquals("1.2", read.getVersion());
        assertEquals(Long.valueOf(2048), read.getFileSize());
        assertEquals(12, read.getVersionCode());
        assertEquals("abc123", read.getApkMd5());
        // load reads the row by primary key.
        assertEquals("Clock", session.getLocalAppDao().load(read.getId()).getName());

        session.getLocalAppDao().delete(read);
        // After the delete, load returns null.
        assertNull(session.getLocalAppDao().load(read.getId()));
    }

    @Test
    public void upgradeDropsAndRecreatesTheTables() {
        SQLiteDatabase db = open();
        AppDaoSession session = new AppDaoMaster(db).newSession();
        session.getInnerListDao().insert(new InnerListEntity(null, "n", null, null, null, "t"));
        assertEquals(1, session.getInnerListDao().count());

        Context context = RuntimeEnvironment.getApplication();
        // Going from 999 down to the current version shows the tables are dropped whatever the
        // version numbers are.
        new AppDaoMaster.UpgradingOpenHelper(context, "test-db", null).onUpgrade(db, 999, AppDaoMaster.SCHEMA_VERSION);

        // The old session's DAOs keep working on the recreated tables.
        assertEquals(0, session.getInnerListDao().count());
        assertEquals(0, session.getLocalAppDao().count());
        session.getLocalAppDao().insert(new LocalAppEntity(null, 1, 1, null, null, null, null, null, "p", "v", null, 1, "m"));
        assertEquals(1, session.getLocalAppDao().count());
    }
}
