package com.fenbera.w2u.db;

import de.greenrobot.dao.DaoException;

import org.joda.time.DateTime;

/**
 * Entity mapped to table "DAILY_FORECAST".
 */
public class DailyForecast {

    /** Not-null value. */
    private short weatherType;
    /** Not-null value. */
    private short temperatureMax;
    /** Not-null value. */
    private short temperatureMin;
    /** Not-null value. */
    private short precipitationProbability;
    /** Not-null value. */
    private short windDirection;
    /** Not-null value. */
    private float windSpeed;
    /** Not-null value. */
    private DateTime sunriseTime;
    /** Not-null value. */
    private DateTime sunsetTime;
    /** Not-null value. */
    private long forecastId;
    /** Not-null value. */
    private DateTime day;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Location location;
    private Long location__resolvedKey;


    public DailyForecast() {
    }

    /**
     * Argument order matches DAILY_FORECAST's column order, so readEntity can pass cursor values
     * positionally.
     */
    public DailyForecast(short weatherType, short temperatureMax, short temperatureMin, short precipitationProbability, short windDirection, float windSpeed, DateTime sunriseTime, DateTime sunsetTime, long forecastId, DateTime day) {
        this.weatherType = weatherType;
        this.temperatureMax = temperatureMax;
        this.temperatureMin = temperatureMin;
        this.precipitationProbability = precipitationProbability;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
        this.sunriseTime = sunriseTime;
        this.sunsetTime = sunsetTime;
        this.forecastId = forecastId;
        this.day = day;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /** Not-null value. */
    public short getWeatherType() {
        return weatherType;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setWeatherType(short weatherType) {
        this.weatherType = weatherType;
    }

    /** Not-null value. */
    public short getTemperatureMax() {
        return temperatureMax;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTemperatureMax(short temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    /** Not-null value. */
    public short getTemperatureMin() {
        return temperatureMin;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTemperatureMin(short temperatureMin) {
        this.temperatureMin = temperatureMin;
    }

    /** Not-null value. */
    public short getPrecipitationProbability() {
        return precipitationProbability;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPrecipitationProbability(short precipitationProbability) {
        this.precipitationProbability = precipitationProbability;
    }

    /** Not-null value. */
    public short getWindDirection() {
        return windDirection;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setWindDirection(short windDirection) {
        this.windDirection = windDirection;
    }

    /** Not-null value. */
    public float getWindSpeed() {
        return windSpeed;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    /** Not-null value. */
    public DateTime getSunriseTime() {
        return sunriseTime;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSunriseTime(DateTime sunriseTime) {
        this.sunriseTime = sunriseTime;
    }

    /** Not-null value. */
    public DateTime getSunsetTime() {
        return sunsetTime;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setSunsetTime(DateTime sunsetTime) {
        this.sunsetTime = sunsetTime;
    }

    /** Not-null value. */
    public long getForecastId() {
        return forecastId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setForecastId(long forecastId) {
        this.forecastId = forecastId;
    }

    /** Not-null value. */
    public DateTime getDay() {
        return day;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDay(DateTime day) {
        this.day = day;
    }

    /** To-one relationship, resolved on first access. */
    public Location getLocation() {
        // forecastId is the LOCATION's _id; the location is loaded again once forecastId changes.
        long __key = this.forecastId;
        if (location__resolvedKey == null || !location__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LocationDao targetDao = daoSession.getLocationDao();
            Location locationNew = targetDao.load(__key);
            synchronized (this) {
                location = locationNew;
                location__resolvedKey = __key;
            }
        }
        return location;
    }

    public void setLocation(Location location) {
        if (location == null) {
            throw new DaoException("To-one property 'forecastId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.location = location;
            forecastId = location.getId();
            location__resolvedKey = forecastId;
        }
    }

}
