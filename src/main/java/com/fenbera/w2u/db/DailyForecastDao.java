/*
 * Maps DailyForecast objects to and from rows of the DAILY_FORECAST table for greenDAO. The
 * Properties ordinals, the column order in createTable, the bind indexes in bindValues and the
 * cursor offsets in both readEntity forms all line up, so a new column has to go into the same
 * place in all four. The three DateTime fields are stored as INTEGER columns through the
 * DateTimeConverter this DAO holds. The table has no primary key, so every key method returns
 * null. The session passed to the two-argument constructor is handed to each attached entity so
 * its getLocation can load the Location by forecastId, and _queryLocation_Daily builds one query
 * lazily and reuses it.
 */
package com.fenbera.w2u.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenbera.w2u.utils.DateTimeConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "DAILY_FORECAST".
*/
public class DailyForecastDao extends AbstractDao<DailyForecast, Void> {

    public static final String TABLENAME = "DAILY_FORECAST";

    /**
     * Properties of entity DailyForecast.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals match column positions in createTable and cursor offsets in readEntity. Bind
         * indexes are ordinal + 1.
         */
        public final static Property WeatherType = new Property(0, short.class, "weatherType", false, "WEATHER_TYPE");
        public final static Property TemperatureMax = new Property(1, short.class, "temperatureMax", false, "TEMPERATURE_MAX");
        public final static Property TemperatureMin = new Property(2, short.class, "temperatureMin", false, "TEMPERATURE_MIN");
        public final static Property PrecipitationProbability = new Property(3, short.class, "precipitationProbability", false, "PRECIPITATION_PROBABILITY");
        public final static Property WindDirection = new Property(4, short.class, "windDirection", false, "WIND_DIRECTION");
        public final static Property WindSpeed = new Property(5, float.class, "windSpeed", false, "WIND_SPEED");
        /**
         * SunriseTime, SunsetTime and Day are typed long because the column holds the converter's
         * long, not the DateTime itself.
         */
        public final static Property SunriseTime = new Property(6, long.class, "sunriseTime", false, "SUNRISE_TIME");
        public final static Property SunsetTime = new Property(7, long.class, "sunsetTime", false, "SUNSET_TIME");
        /**
         * ForecastId is the column that _queryLocation_Daily filters on and that the entity's
         * getLocation loads as a Location id.
         */
        public final static Property ForecastId = new Property(8, long.class, "forecastId", false, "FORECAST_ID");
        public final static Property Day = new Property(9, long.class, "day", false, "DAY");
    };

    /**
     * Stays null when the one-argument constructor is used; attachEntity then gives entities a
     * null session, and their getLocation throws DaoException unless setLocation has already
     * filled the location for the current forecastId.
     */
    private DaoSession daoSession;


    public DailyForecastDao(DaoConfig config) {
        super(config);
    }
    
    public DailyForecastDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into both the table and the index statement, so with ifNotExists a
        // second call leaves both alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No primary key: the unique (FORECAST_ID, DAY) index below makes insertOrReplace replace
        // the stored row of the same location and day.
        db.execSQL("CREATE TABLE " + constraint + "\"DAILY_FORECAST\" (" + //
                "\"WEATHER_TYPE\" INTEGER NOT NULL ," + // 0: weatherType
                "\"TEMPERATURE_MAX\" INTEGER NOT NULL ," + // 1: temperatureMax
                "\"TEMPERATURE_MIN\" INTEGER NOT NULL ," + // 2: temperatureMin
                "\"PRECIPITATION_PROBABILITY\" INTEGER NOT NULL ," + // 3: precipitationProbability
                "\"WIND_DIRECTION\" INTEGER NOT NULL ," + // 4: windDirection
                "\"WIND_SPEED\" REAL NOT NULL ," + // 5: windSpeed
                "\"SUNRISE_TIME\" INTEGER NOT NULL ," + // 6: sunriseTime
                "\"SUNSET_TIME\" INTEGER NOT NULL ," + // 7: sunsetTime
                "\"FORECAST_ID\" INTEGER NOT NULL ," + // 8: forecastId
                "\"DAY\" INTEGER NOT NULL );"); // 9: day
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_DAILY_FORECAST_FORECAST_ID_DAY" +
                " ON DAILY_FORECAST" +
                " (\"FORECAST_ID\",\"DAY\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping the table also drops its unique index, so the index needs no
        // statement of its own.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DAILY_FORECAST\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DailyForecast entity) {
        // Clears values left from an earlier entity, because the same compiled statement may be
        // bound again for the next one.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getWeatherType());
        stmt.bindLong(2, entity.getTemperatureMax());
        stmt.bindLong(3, entity.getTemperatureMin());
        stmt.bindLong(4, entity.getPrecipitationProbability());
        stmt.bindLong(5, entity.getWindDirection());
        // The float widens to double here, and readEntity narrows it back with getFloat.
        stmt.bindDouble(6, entity.getWindSpeed());
        // Each DateTime is bound as the long the converter makes, and readEntity turns it back
        // with convertToEntityProperty.
        stmt.bindLong(7, dateTimeConverter.convertToDatabaseValue(entity.getSunriseTime()));
        stmt.bindLong(8, dateTimeConverter.convertToDatabaseValue(entity.getSunsetTime()));
        stmt.bindLong(9, entity.getForecastId());
        stmt.bindLong(10, dateTimeConverter.convertToDatabaseValue(entity.getDay()));
    }

    @Override
    protected void attachEntity(DailyForecast entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session, which its getLocation needs in order to reach
        // LocationDao.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no key column, so there is nothing to read.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public DailyForecast readEntity(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor, so the same code works
        // when other columns come before it.
        DailyForecast entity = new DailyForecast( //
            cursor.getShort(offset + 0), // weatherType
            cursor.getShort(offset + 1), // temperatureMax
            cursor.getShort(offset + 2), // temperatureMin
            cursor.getShort(offset + 3), // precipitationProbability
            cursor.getShort(offset + 4), // windDirection
            cursor.getFloat(offset + 5), // windSpeed
            dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 6)), // sunriseTime
            dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 7)), // sunsetTime
            cursor.getLong(offset + 8), // forecastId
            dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 9)) // day
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DailyForecast entity, int offset) {
        // Fills an existing entity in place, using the same column order as the constructor form
        // above.
        entity.setWeatherType(cursor.getShort(offset + 0));
        entity.setTemperatureMax(cursor.getShort(offset + 1));
        entity.setTemperatureMin(cursor.getShort(offset + 2));
        entity.setPrecipitationProbability(cursor.getShort(offset + 3));
        entity.setWindDirection(cursor.getShort(offset + 4));
        entity.setWindSpeed(cursor.getFloat(offset + 5));
        entity.setSunriseTime(dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 6)));
        entity.setSunsetTime(dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 7)));
        entity.setForecastId(cursor.getLong(offset + 8));
        entity.setDay(dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 9)));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(DailyForecast entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(DailyForecast entity) {
        // getKey returns null for every entity, since the table has no primary key.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * One converter per DAO instance, shared by bindValues and both readEntity forms for the three
     * DateTime columns.
     */
    private final DateTimeConverter dateTimeConverter = new DateTimeConverter();
    
    /**
     * Built on first use by _queryLocation_Daily and then kept for the rest of the DAO's life.
     */
    private Query<DailyForecast> dailyByLocationQuery;

    /** Internal query to resolve the "daily" to-many relationship of Location. */
    public List<DailyForecast> _queryLocation_Daily(long forecastId) {
        // Checking inside the lock means only one thread builds the query; later calls find it
        // already set.
        synchronized (this) {
            if (dailyByLocationQuery == null) {
                QueryBuilder<DailyForecast> queryBuilder = queryBuilder();
                // eq(null) only leaves a placeholder; the real forecastId is set as parameter 0 on
                // each call.
                queryBuilder.where(Properties.ForecastId.eq(null));
                // T is the alias the query builder gives the main table, so rows come sorted by
                // the stored DAY value, earliest first.
                queryBuilder.orderRaw("T.'DAY' ASC");
                dailyByLocationQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // disturb another thread running the same query.
        Query<DailyForecast> query = dailyByLocationQuery.forCurrentThread();
        query.setParameter(0, forecastId);
        // Returns an empty list when nothing is stored; for example, forecastId 7 returns every
        // row with FORECAST_ID 7, from the earliest DAY to the latest.
        return query.list();
    }

}
