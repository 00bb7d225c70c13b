/*
 * Maps HourlyForecast objects to the HOURLY_FORECAST SQLite table through greenDAO. The table has
 * no primary key, and a unique index over forecast id and hour takes that role. bindValues writes
 * statement parameters 1 to 11, and both readEntity overloads read cursor offsets 0 to 10, in the
 * same column order as Properties and createTable. The hour passes through one shared
 * DateTimeConverter in each direction. The deep-load methods share one cached SELECT that LEFT
 * JOINs LOCATION on FORECAST_ID, so each result row carries its Location's columns after its own.
 * _queryLocation_Hourly serves a location's hourly list sorted by hour.
 */
package com.fenbera.w2u.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenbera.w2u.utils.DateTimeConverter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "HOURLY_FORECAST".
*/
public class HourlyForecastDao extends AbstractDao<HourlyForecast, Void> {

    public static final String TABLENAME = "HOURLY_FORECAST";

    /**
     * Properties of entity HourlyForecast.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 10 give each column's position. Each must equal the createTable order, the
         * bind index minus one, and the cursor offset used in readEntity. No property is flagged
         * as primary key.
         */
        public final static Property WeatherType = new Property(0, short.class, "weatherType", false, "WEATHER_TYPE");
        public final static Property Temperature = new Property(1, short.class, "temperature", false, "TEMPERATURE");
        public final static Property Feelslike = new Property(2, short.class, "feelslike", false, "FEELSLIKE");
        public final static Property Humidity = new Property(3, short.class, "humidity", false, "HUMIDITY");
        public final static Property RainChance = new Property(4, short.class, "rainChance", false, "RAIN_CHANCE");
        public final static Property RainfallAmount = new Property(5, float.class, "rainfallAmount", false, "RAINFALL_AMOUNT");
        public final static Property WindDirection = new Property(6, short.class, "windDirection", false, "WIND_DIRECTION");
        public final static Property WindSpeed = new Property(7, float.class, "windSpeed", false, "WIND_SPEED");
        public final static Property UvIndex = new Property(8, float.class, "uvIndex", false, "UV_INDEX");
        public final static Property ForecastId = new Property(9, long.class, "forecastId", false, "FORECAST_ID");
        /**
         * Declared long because the column holds the long value produced by dateTimeConverter, not
         * the entity's own hour value.
         */
        public final static Property Hour = new Property(10, long.class, "hour", false, "HOUR");
    };

    /**
     * Stays null when the one-argument constructor is used. getSelectDeep, loadCurrentDeep and
     * attachEntity all read it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;


    public HourlyForecastDao(DaoConfig config) {
        super(config);
    }
    
    public HourlyForecastDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is applied to both the table and its index, so repeated creation with
        // ifNotExists true succeeds for both.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The unique index over FORECAST_ID and HOUR makes SQLite reject a second row with the
        // same forecast id and hour.
        db.execSQL("CREATE TABLE " + constraint + "\"HOURLY_FORECAST\" (" + //
                "\"WEATHER_TYPE\" INTEGER NOT NULL ," + // 0: weatherType
                "\"TEMPERATURE\" INTEGER NOT NULL ," + // 1: temperature
                "\"FEELSLIKE\" INTEGER NOT NULL ," + // 2: feelslike
                "\"HUMIDITY\" INTEGER NOT NULL ," + // 3: humidity
                "\"RAIN_CHANCE\" INTEGER NOT NULL ," + // 4: rainChance
                "\"RAINFALL_AMOUNT\" REAL NOT NULL ," + // 5: rainfallAmount
                "\"WIND_DIRECTION\" INTEGER NOT NULL ," + // 6: windDirection
                "\"WIND_SPEED\" REAL NOT NULL ," + // 7: windSpeed
                "\"UV_INDEX\" REAL NOT NULL ," + // 8: uvIndex
                "\"FORECAST_ID\" INTEGER NOT NULL ," + // 9: forecastId
                "\"HOUR\" INTEGER NOT NULL );"); // 10: hour
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_HOURLY_FORECAST_FORECAST_ID_HOUR" +
                " ON HOURLY_FORECAST" +
                " (\"FORECAST_ID\",\"HOUR\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HOURLY_FORECAST\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, HourlyForecast entity) {
        // Clearing first drops any value left from an earlier use of this statement. Every
        // parameter from 1 to 11 is then bound again in column order.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getWeatherType());
        stmt.bindLong(2, entity.getTemperature());
        stmt.bindLong(3, entity.getFeelslike());
        stmt.bindLong(4, entity.getHumidity());
        stmt.bindLong(5, entity.getRainChance());
        stmt.bindDouble(6, entity.getRainfallAmount());
        stmt.bindLong(7, entity.getWindDirection());
        stmt.bindDouble(8, entity.getWindSpeed());
        stmt.bindDouble(9, entity.getUvIndex());
        stmt.bindLong(10, entity.getForecastId());
        // The hour is stored as the long from convertToDatabaseValue. readEntity reverses it with
        // convertToEntityProperty, so both directions rely on the same converter.
        stmt.bindLong(11, dateTimeConverter.convertToDatabaseValue(entity.getHour()));
    }

    @Override
    protected void attachEntity(HourlyForecast entity) {
        super.attachEntity(entity);
        // Runs after the base attach and hands this DAO's session to the entity. That session is
        // null if the one-argument constructor was used.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no primary key column, so null is the only key this DAO can report.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public HourlyForecast readEntity(Cursor cursor, int offset) {
        // offset lets the entity's columns start partway through a row. loadCurrentDeep passes 0
        // here and then reads the joined Location columns from offset 11.
        HourlyForecast entity = new HourlyForecast( //
            cursor.getShort(offset + 0), // weatherType
            cursor.getShort(offset + 1), // temperature
            cursor.getShort(offset + 2), // feelslike
            cursor.getShort(offset + 3), // humidity
            cursor.getShort(offset + 4), // rainChance
            cursor.getFloat(offset + 5), // rainfallAmount
            cursor.getShort(offset + 6), // windDirection
            cursor.getFloat(offset + 7), // windSpeed
            cursor.getFloat(offset + 8), // uvIndex
            cursor.getLong(offset + 9), // forecastId
            dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 10)) // hour
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, HourlyForecast entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same offsets and hour
        // conversion as the constructing overload.
        entity.setWeatherType(cursor.getShort(offset + 0));
        entity.setTemperature(cursor.getShort(offset + 1));
        entity.setFeelslike(cursor.getShort(offset + 2));
        entity.setHumidity(cursor.getShort(offset + 3));
        entity.setRainChance(cursor.getShort(offset + 4));
        entity.setRainfallAmount(cursor.getFloat(offset + 5));
        entity.setWindDirection(cursor.getShort(offset + 6));
        entity.setWindSpeed(cursor.getFloat(offset + 7));
        entity.setUvIndex(cursor.getFloat(offset + 8));
        entity.setForecastId(cursor.getLong(offset + 9));
        entity.setHour(dateTimeConverter.convertToEntityProperty(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(HourlyForecast entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(HourlyForecast entity) {
        // Matches readKey: every entity reports a null key.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * One instance is shared by bindValues and both readEntity overloads.
     */
    private final DateTimeConverter dateTimeConverter = new DateTimeConverter();
    
    /**
     * Built on the first getSelectDeep call and reused afterwards.
     */
    private String selectDeepSql;
    
    protected String getSelectDeep() {
        // The SQL lists this table's columns under alias T, then every LocationDao column under
        // alias T0. The trailing space lets callers append a clause directly.
        if (selectDeepSql == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getLocationDao().getAllColumns());
            builder.append(" FROM HOURLY_FORECAST T");
            // The LEFT JOIN keeps hourly rows whose FORECAST_ID matches no location; their T0
            // columns come back NULL.
            builder.append(" LEFT JOIN LOCATION T0 ON T.\"FORECAST_ID\"=T0.\"_id\"");
            builder.append(' ');
            selectDeepSql = builder.toString();
        }
        return selectDeepSql;
    }
    
    protected HourlyForecast loadCurrentDeep(Cursor cursor, boolean lock) {
        HourlyForecast entity = loadCurrent(cursor, 0, lock);
        // Location columns follow this table's columns, so the offset equals this DAO's column
        // count, which is 11.
        int offset = getAllColumns().length;

        Location location = loadCurrentOther(daoSession.getLocationDao(), cursor, offset);
         // When loadCurrentOther returns null, setLocation is skipped and the entity's location is
         // left as it was.
         if(location != null) {
            entity.setLocation(location);
        }

        return entity;    
    }
    
    public HourlyForecast loadDeep(Long key) {
        assertSinglePk();
        // A null key returns null without running any query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // Zero rows give null, and more than one row throws IllegalStateException with the
            // count. The finally block closes the cursor on every path.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    public List<HourlyForecast> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // The list is sized to the row count. An empty cursor skips the loop and returns this
        // empty list.
        List<HourlyForecast> list = new ArrayList<HourlyForecast>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and unlocked in finally even
            // if a row fails. That is why loadCurrentDeep is called with lock set to false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<HourlyForecast> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<HourlyForecast> queryDeep(String where, String... selectionArg) {
        // where is appended right after the cached SELECT and its trailing space, so it has to
        // begin with a clause such as WHERE. selectionArg fills its ? placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
    /**
     * A shared query template, built on first use by _queryLocation_Hourly.
     */
    private Query<HourlyForecast> hourlyByLocationQuery;

    /** Internal query to resolve the "hourly" to-many relationship of Location. */
    public List<HourlyForecast> _queryLocation_Hourly(long forecastId) {
        // The template is built at most once, under the DAO's lock. eq(null) only reserves
        // parameter 0, which each call fills with forecastId.
        synchronized (this) {
            if (hourlyByLocationQuery == null) {
                QueryBuilder<HourlyForecast> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ForecastId.eq(null));
                // Sorts the hourly list by the stored hour value in ascending order.
                queryBuilder.orderRaw("T.'HOUR' ASC");
                hourlyByLocationQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query copy, so setting parameter 0 does not
        // clash with other threads using the template. Location.getHourly calls this method with
        // its own id.
        Query<HourlyForecast> query = hourlyByLocationQuery.forCurrentThread();
        query.setParameter(0, forecastId);
        return query.list();
    }

}
