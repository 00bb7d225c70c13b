/*
 * Maps Location objects to the LOCATION table, keyed by the long _id column. bindValues writes
 * statement parameters 1 to 14, and the readEntity overloads read cursor offsets 0 to 13, in the
 * order of Properties and createTable. Optional columns are left unbound when null and read back
 * as null after an isNull check. After an insert, the SQLite row id is copied into the entity and
 * serves as its key. attachEntity gives each Location the DaoSession it needs to lazily load its
 * daily and hourly lists and to call delete, update or refresh on itself.
 */
package com.fenbera.w2u.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "LOCATION".
*/
public class LocationDao extends AbstractDao<Location, Long> {

    public static final String TABLENAME = "LOCATION";

    /**
     * Properties of entity Location.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key. It maps to _id, the column that
         * HourlyForecastDao's deep join matches against FORECAST_ID. Ordinals 0 to 13 must match
         * the column order, the bind index minus one, and the cursor offsets.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property GeoId = new Property(1, long.class, "geoId", false, "GEO_ID");
        public final static Property DataStamp = new Property(2, String.class, "dataStamp", false, "DATA_STAMP");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property CountryName = new Property(4, String.class, "countryName", false, "COUNTRY_NAME");
        public final static Property CountryLanguage = new Property(5, String.class, "countryLanguage", false, "COUNTRY_LANGUAGE");
        public final static Property CountryCode = new Property(6, String.class, "countryCode", false, "COUNTRY_CODE");
        public final static Property TimeZone = new Property(7, String.class, "timeZone", false, "TIME_ZONE");
        public final static Property Population = new Property(8, Long.class, "population", false, "POPULATION");
        public final static Property Degree = new Property(9, Boolean.class, "degree", false, "DEGREE");
        public final static Property Latitude = new Property(10, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(11, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Altitude = new Property(12, Double.class, "altitude", false, "ALTITUDE");
        public final static Property Order = new Property(13, short.class, "order", false, "ORDER");
    };

    /**
     * Stays null when the one-argument constructor is used. Locations attached in that case make
     * getDaily, getHourly, delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;


    public LocationDao(DaoConfig config) {
        super(config);
    }
    
    public LocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The prefix turns creation into a no-op when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ORDER is quoted because it is an SQL keyword. Only _id, GEO_ID, DATA_STAMP and ORDER are
        // NOT NULL; they match the primitive fields and the always-bound dataStamp.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"GEO_ID\" INTEGER NOT NULL ," + // 1: geoId
                "\"DATA_STAMP\" TEXT NOT NULL ," + // 2: dataStamp
                "\"NAME\" TEXT," + // 3: name
                "\"COUNTRY_NAME\" TEXT," + // 4: countryName
                "\"COUNTRY_LANGUAGE\" TEXT," + // 5: countryLanguage
                "\"COUNTRY_CODE\" TEXT," + // 6: countryCode
                "\"TIME_ZONE\" TEXT," + // 7: timeZone
                "\"POPULATION\" INTEGER," + // 8: population
                "\"DEGREE\" INTEGER," + // 9: degree
                "\"LATITUDE\" REAL," + // 10: latitude
                "\"LONGITUDE\" REAL," + // 11: longitude
                "\"ALTITUDE\" REAL," + // 12: altitude
                "\"ORDER\" INTEGER NOT NULL );"); // 13: order
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Location entity) {
        // After clearBindings every parameter is NULL, so a nullable field left unbound below is
        // stored as NULL.
        stmt.clearBindings();
        // id is a primitive and is always bound, so an insert stores the entity's own id value.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getGeoId());
        // dataStamp is bound without a null check. The column is NOT NULL and
        // SQLiteStatement.bindString rejects null, so it must be set before saving.
        stmt.bindString(3, entity.getDataStamp());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String countryName = entity.getCountryName();
        if (countryName != null) {
            stmt.bindString(5, countryName);
        }
 
        String countryLanguage = entity.getCountryLanguage();
        if (countryLanguage != null) {
            stmt.bindString(6, countryLanguage);
        }
 
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(7, countryCode);
        }
 
        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(8, timeZone);
        }
 
        Long population = entity.getPopulation();
        if (population != null) {
            stmt.bindLong(9, population);
        }
 
        Boolean degree = entity.getDegree();
        if (degree != null) {
            // Stored as 1 for true and 0 for false. readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(10, degree ? 1L: 0L);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(11, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(12, longitude);
        }
 
        Double altitude = entity.getAltitude();
        if (altitude != null) {
            stmt.bindDouble(13, altitude);
        }
        // order is a primitive and always goes into the last parameter, 14.
        stmt.bindLong(14, entity.getOrder());
    }

    @Override
    protected void attachEntity(Location entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so its relation getters and delete, update and
        // refresh methods can reach the DAOs.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column, the first column of the row starting at offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Location readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull, so NULL becomes Java null rather than 0 or
        // false. Primitive columns are read directly.
        Location entity = new Location( //
            cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // geoId
            cursor.getString(offset + 2), // dataStamp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // countryName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // countryLanguage
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // countryCode
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // timeZone
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // population
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // degree
            cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10), // latitude
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11), // longitude
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // altitude
            cursor.getShort(offset + 13) // order
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Location entity, int offset) {
        // Overwrites every field of an existing entity in place, with the same null handling as
        // the constructing overload.
        entity.setId(cursor.getLong(offset + 0));
        entity.setGeoId(cursor.getLong(offset + 1));
        entity.setDataStamp(cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCountryName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCountryLanguage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCountryCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTimeZone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPopulation(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setDegree(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setLatitude(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        entity.setLongitude(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
        entity.setAltitude(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setOrder(cursor.getShort(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Location entity, long rowId) {
        // Copies the SQLite row id into the entity and returns it as the key. For example, rowId
        // 42 gives the entity id 42 and returns key 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Location entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
