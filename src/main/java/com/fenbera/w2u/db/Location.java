package com.fenbera.w2u.db;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "LOCATION".
 */
public class Location {

    /**
     * Being a primitive, id is always bound on insert. A new Location keeps 0 unless set, so two
     * unsaved ones both at 0 collide on the primary key.
     */
    private long id;
    /** Not-null value. */
    private long geoId;
    /** Not-null value. */
    private String dataStamp;
    private String name;
    private String countryName;
    private String countryLanguage;
    private String countryCode;
    private String timeZone;
    private Long population;
    /**
     * Persisted as 1 or 0; null stays NULL in the column.
     */
    private Boolean degree;
    private Double latitude;
    private Double longitude;
    private Double altitude;
    /** Not-null value. */
    private short order;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LocationDao locationDao;

    /**
     * Both lists stay null until first access and are then cached. Changes to the returned lists
     * are not written back.
     */
    private List<DailyForecast> dailyForecasts;
    private List<HourlyForecast> hourlyForecasts;

    public Location() {
    }

    public Location(long id) {
        this.id = id;
    }

    /**
     * Argument order matches LOCATION's column order, so readEntity can pass cursor values
     * positionally.
     */
    public Location(long id, long geoId, String dataStamp, String name, String countryName, String countryLanguage, String countryCode, String timeZone, Long population, Boolean degree, Double latitude, Double longitude, Double altitude, short order) {
        this.id = id;
        this.geoId = geoId;
        this.dataStamp = dataStamp;
        this.name = name;
        this.countryName = countryName;
        this.countryLanguage = countryLanguage;
        this.countryCode = countryCode;
        this.timeZone = timeZone;
        this.population = population;
        this.degree = degree;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.order = order;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity. delete, update, refresh and any relation getter that
        // still needs to query then throw DaoException.
        this.daoSession = daoSession;
        locationDao = daoSession != null ? daoSession.getLocationDao() : null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Not-null value. */
    public long getGeoId() {
        return geoId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setGeoId(long geoId) {
        this.geoId = geoId;
    }

    /** Not-null value. */
    public String getDataStamp() {
        return dataStamp;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDataStamp(String dataStamp) {
        // null is accepted here, but LocationDao binds this with bindString, which rejects null.
        // An insert or update with a null stamp therefore throws.
        this.dataStamp = dataStamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryLanguage() {
        return countryLanguage;
    }

    public void setCountryLanguage(String countryLanguage) {
        this.countryLanguage = countryLanguage;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Long getPopulation() {
        return population;
    }

    public void setPopulation(Long population) {
        this.population = population;
    }

    public Boolean getDegree() {
        return degree;
    }

    public void setDegree(Boolean degree) {
        this.degree = degree;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    /** Not-null value. */
    public short getOrder() {
        return order;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setOrder(short order) {
        this.order = order;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DailyForecast> getDaily() {
        // The query runs outside the lock, so two threads may both query. Only the first result
        // stored is kept, and callers get that same list until resetDaily.
        if (dailyForecasts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DailyForecast> dailyForecastsNew = daoSession.getDailyForecastDao()._queryLocation_Daily(id);
            synchronized (this) {
                if(dailyForecasts == null) {
                    dailyForecasts = dailyForecastsNew;
                }
            }
        }
        return dailyForecasts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDaily() {
        // The next getDaily call queries again; lists already handed out are unaffected.
        dailyForecasts = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<HourlyForecast> getHourly() {
        if (hourlyForecasts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The id is matched against FORECAST_ID, so hourly rows link to a location through
            // FORECAST_ID = _id.
            List<HourlyForecast> hourlyForecastsNew = daoSession.getHourlyForecastDao()._queryLocation_Hourly(id);
            synchronized (this) {
                if(hourlyForecasts == null) {
                    hourlyForecasts = hourlyForecastsNew;
                }
            }
        }
        return hourlyForecasts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetHourly() {
        // The next getHourly call queries again; lists already handed out are unaffected.
        hourlyForecasts = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. */
    public void delete() {
        // Throws unless a session has been attached through __setDaoSession.
        if (locationDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        locationDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. */
    public void update() {
        if (locationDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        locationDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. */
    public void refresh() {
        if (locationDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        locationDao.refresh(this);
    }

}
