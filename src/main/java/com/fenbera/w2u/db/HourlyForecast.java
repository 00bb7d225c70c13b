package com.fenbera.w2u.db;

import de.greenrobot.dao.DaoException;

import org.joda.time.DateTime;

/**
 * Entity mapped to table "HOURLY_FORECAST".
 */
public class HourlyForecast {

    /** Not-null value. */
    private short weatherType;
    /** Not-null value. */
    private short temperature;
    /** Not-null value. */
    private short feelslike;
    /** Not-null value. */
    private short humidity;
    /** Not-null value. */
    private short rainChance;
    /** Not-null value. */
    private float rainfallAmount;
    /** Not-null value. */
    private short windDirection;
    /** Not-null value. */
    private float windSpeed;
    /** Not-null value. */
    private float uvIndex;
    /** Not-null value. */
    private long forecastId;
    /** Not-null value. */
    private DateTime hour;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Location location;
    private Long location__resolvedKey;


    public HourlyForecast() {
    }

    /**
     * Argument order matches HOURLY_FORECAST's column order, so readEntity can pass cursor values
     * positionally.
     */
    public HourlyForecast(short weatherType, short temperature, short feelslike, short humidity, short rainChance, float rainfallAmount, short windDirection, float windSpeed, float uvIndex, long forecastId, DateTime hour) {
        this.weatherType = weatherType;
        this.temperature = temperature;
        this.feelslike = feelslike;
        this.humidity = humidity;
        this.rainChance = rainChance;
        this.rainfallAmount = rainfallAmount;
        this.windDirection = windDirection;
        this.windSpeed = windSpeed;
        this.uvIndex = uvIndex;
        this.forecastId = forecastId;
        this.hour = hour;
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
    public short getTemperature() {
        return temperature;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setTemperature(short temperature) {
        this.temperature = temperature;
    }

    /** Not-null value. */
    public short getFeelslike() {
        return feelslike;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setFeelslike(short feelslike) {
        this.feelslike = feelslike;
    }

    /** Not-null value. */
    public short getHumidity() {
        return humidity;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setHumidity(short humidity) {
        this.humidity = humidity;
    }

    /** Not-null value. */
    public short getRainChance() {
        return rainChance;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setRainChance(short rainChance) {
        this.rainChance = rainChance;
    }

    /** Not-null value. */
    public float getRainfallAmount() {
        return rainfallAmount;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setRainfallAmount(float rainfallAmount) {
        this.rainfallAmount = rainfallAmount;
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
    public float getUvIndex() {
        return uvIndex;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setUvIndex(float uvIndex) {
        this.uvIndex = uvIndex;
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
    public DateTime getHour() {
        return hour;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setHour(DateTime hour) {
        this.hour = hour;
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
