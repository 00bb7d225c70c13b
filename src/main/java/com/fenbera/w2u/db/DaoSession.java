/*
 * Gives one unit of work its own LocationDao, DailyForecastDao and HourlyForecastDao over the same
 * database. Each config gets an identity scope of the chosen type before the DAOs are built from
 * it. Entities attached by these DAOs receive this session, which their relation getters use to
 * reach the other DAOs.
 */
package com.fenbera.w2u.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig locationDaoConfig;
    private final DaoConfig dailyForecastDaoConfig;
    private final DaoConfig hourlyForecastDaoConfig;

    private final LocationDao locationDao;
    private final DailyForecastDao dailyForecastDao;
    private final HourlyForecastDao hourlyForecastDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each session clones the master's configs, so identity scopes are per session.
        locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
        locationDaoConfig.initIdentityScope(type);

        dailyForecastDaoConfig = daoConfigMap.get(DailyForecastDao.class).clone();
        dailyForecastDaoConfig.initIdentityScope(type);

        hourlyForecastDaoConfig = daoConfigMap.get(HourlyForecastDao.class).clone();
        hourlyForecastDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have their scopes, because each DAO takes
        // its config as it is at construction.
        locationDao = new LocationDao(locationDaoConfig, this);
        dailyForecastDao = new DailyForecastDao(dailyForecastDaoConfig, this);
        hourlyForecastDao = new HourlyForecastDao(hourlyForecastDaoConfig, this);

        // Registered by entity class for the session's generic calls and QueryBuilder joins.
        registerDao(Location.class, locationDao);
        registerDao(DailyForecast.class, dailyForecastDao);
        registerDao(HourlyForecast.class, hourlyForecastDao);
    }
    
    /**
     * Empties all three identity scopes, so later loads read rows from the database instead of
     * returning cached objects; objects already handed out keep their values.
     */
    public void clear() {
        locationDaoConfig.getIdentityScope().clear();
        dailyForecastDaoConfig.getIdentityScope().clear();
        hourlyForecastDaoConfig.getIdentityScope().clear();
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public DailyForecastDao getDailyForecastDao() {
        return dailyForecastDao;
    }

    public HourlyForecastDao getHourlyForecastDao() {
        return hourlyForecastDao;
    }

}
