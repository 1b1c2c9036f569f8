package com.torsazo.appstore.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class AppDaoSession extends de.greenrobot.dao.c {

    private final LocalAppDao localAppDao;
    private final InnerListDao innerListDao;
    private final de.greenrobot.dao.a.a_2 localAppConfig;
    private final de.greenrobot.dao.a.a_2 innerListConfig;

    public AppDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends de.greenrobot.dao.a_2<?, ?>>, de.greenrobot.dao.a.a_2> daoConfigMap) {
        super(db);

        // The map must hold entries for both DAO classes; a missing one makes get return null and
        // this call throw NullPointerException.
        localAppConfig = daoConfigMap.get(LocalAppDao.class).a();
        localAppConfig.a(type);

        innerListConfig = daoConfigMap.get(InnerListDao.class).a();
        innerListConfig.a(type);

        // The configs are prepared above first because each DAO receives its config when
        // constructed.
        localAppDao = new LocalAppDao(localAppConfig, this);
        innerListDao = new InnerListDao(innerListConfig, this);

        a(LocalAppEntity.class, localAppDao);

        a(InnerListEntity.class, innerListDao);
    }
    
    public LocalAppDao getLocalAppDao() {
        return localAppDao;
    }

    public InnerListDao getInnerListDao() {
        return innerListDao;
    }
}
