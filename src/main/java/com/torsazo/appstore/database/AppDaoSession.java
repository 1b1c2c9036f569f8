/*
 * Holds one LocalAppDao and one InnerListDao, both bound to a single database and identity-scope
 * type and built from the configurations that AppDaoMaster registered.
 */
package com.torsazo.appstore.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class AppDaoSession extends AbstractDaoSession {

    private final LocalAppDao localAppDao;
    private final InnerListDao innerListDao;
    private final DaoConfig localAppConfig;
    private final DaoConfig innerListConfig;

    public AppDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning gives this session its own copy of the config, so the identity scope set up on
        // the next line belongs to this session alone.
        localAppConfig = daoConfigMap.get(LocalAppDao.class).clone();
        localAppConfig.initIdentityScope(type);

        innerListConfig = daoConfigMap.get(InnerListDao.class).clone();
        innerListConfig.initIdentityScope(type);

        localAppDao = new LocalAppDao(localAppConfig, this);
        innerListDao = new InnerListDao(innerListConfig, this);

        // Mapping each entity class to its DAO lets the generic session methods choose the right
        // DAO from an entity's class.
        registerDao(LocalAppEntity.class, localAppDao);

        registerDao(InnerListEntity.class, innerListDao);
    }
    
    public LocalAppDao getLocalAppDao() {
        return localAppDao;
    }

    public InnerListDao getInnerListDao() {
        return innerListDao;
    }
}
