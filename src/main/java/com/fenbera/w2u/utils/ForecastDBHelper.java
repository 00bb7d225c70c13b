/*
 * Wraps the greenDAO queries for locations and their hourly and daily forecast rows, with each row
 * tied to a location through ForecastId. Times are matched as stored millisecond instants, so most
 * queries first build the exact hour or day key and then compare with eq or a range. Hourly keys
 * are UTC hour starts, while daily keys are the location's local midnight relabelled as UTC.
 * Location id 0 is left out of the user-defined queries.
 */
package com.fenbera.w2u.utils;

import android.database.Cursor;

import com.fenbera.w2u.db.DailyForecast;
import com.fenbera.w2u.db.DailyForecastDao;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.HourlyForecastDao;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.db.LocationDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class ForecastDBHelper
{
    /**
     * Uses the generated column name so the SQL follows the Order property, while the table name
     * is written out as text.
     */
    private static final String maxOrderQuery = "SELECT MAX(" + LocationDao.Properties.Order.columnName + ") FROM LOCATION";
	public static long MAX_USER_LOCATIONS = 11;

	/**
	 * An hourly row whose weather type is one of these codes counts as bad weather in
	 * getBadWeatherFromNow.
	 */
	private static final List<Integer> badWeatherTypes = Arrays.asList(13, 14, 15);

	public static short getMaxOrderNumber(DaoSession daoSession)
	{
		Cursor c = daoSession.getDatabase().rawQuery(maxOrderQuery , null);
		// An aggregate without GROUP BY returns exactly one row, which must be moved to before
		// reading. The value is narrowed to short.
		c.moveToFirst();
		short maxOrder = c.getShort(0);
		c.close();
		return maxOrder;
	}

	public static List<Location> getLocationsByOrder(DaoSession daoSession)
	{
		return daoSession.getLocationDao().queryBuilder().orderAsc(LocationDao.Properties.Order).list();
	}

	public static List<Location> getUserDefinedLocations(DaoSession daoSession)
	{
		// Id 0 is excluded here and in the count below, which runs the same filter without loading
		// entities.
		return daoSession.getLocationDao().queryBuilder().where(LocationDao.Properties.Id.notEq(0)).list();
	}

	public static long getNumberOfUserDefinedLocations(DaoSession daoSession)
	{
		return daoSession.getLocationDao().queryBuilder().where(LocationDao.Properties.Id.notEq(0)).count();
	}

	public static List<Location> getLocationsByOrderOfValidForecasts(DaoSession daoSession)
	{
		DateTime currentDateTimeUTC = DateTime.now(DateTimeZone.UTC);
		// Truncates now to the UTC hour: at 14:37 UTC, midnight plus 14 hours gives 14:00.
		DateTime start = currentDateTimeUTC.withTimeAtStartOfDay().plusHours(currentDateTimeUTC.getHourOfDay());

		QueryBuilder<Location> query = daoSession.getLocationDao().queryBuilder();
		// The join matches HourlyForecast.ForecastId to the location key, so a location is
		// returned only if it has a row for that exact hour.
		query.join(HourlyForecast.class, HourlyForecastDao.Properties.ForecastId).where(HourlyForecastDao.Properties.Hour.eq(start.getMillis()));

		return query.orderAsc(LocationDao.Properties.Order).list();
	}

	public static Location getLocation(DaoSession daoSession, long id)
	{
		return daoSession.getLocationDao().load(id);
	}

	public static HourlyForecast getCurrentHourForecast(DaoSession daoSession, long locationId)
	{
		HourlyForecastDao dao = daoSession.getHourlyForecastDao();

		DateTime currentDateTimeUTC = new DateTime(DateTimeZone.UTC);
		DateTime currentForecastTimeUTC = new DateTime(currentDateTimeUTC.getYear(), currentDateTimeUTC.getMonthOfYear(), currentDateTimeUTC.getDayOfMonth(), currentDateTimeUTC.getHourOfDay(), 0, DateTimeZone.UTC);

        // unique() returns null when nothing matches and throws if more than one row shares this
        // hour and location.
        return dao.queryBuilder().where(HourlyForecastDao.Properties.Hour.eq(currentForecastTimeUTC.getMillis()), HourlyForecastDao.Properties.ForecastId.eq(locationId)).unique();
    }

    public static DailyForecast getCurrentDayForecast(DaoSession daoSession, long locationId, String timeZone)
	{
		DailyForecastDao dao = daoSession.getDailyForecastDao();

		// Relabels the location's wall-clock time as UTC. At 23:30 UTC a UTC+2 location reads
		// 01:30, which becomes 01:30 UTC of the next day, and its start of day is that day's UTC
		// midnight.
		DateTime currentDateTimeUTC = DateTimeUtils.getCurrentTimeInZone(timeZone).withZoneRetainFields(DateTimeZone.UTC);
		DateTime localTimeOfLocationAsUTC = currentDateTimeUTC.withTimeAtStartOfDay();

		return dao.queryBuilder().where(DailyForecastDao.Properties.Day.eq(localTimeOfLocationAsUTC.getMillis()),
				DailyForecastDao.Properties.ForecastId.eq(locationId)).unique();
    }

	public static List<DailyForecast> getDailyForecastFromNow(DaoSession daoSession, long locationId, String timeZone)
	{
		DailyForecastDao dao = daoSession.getDailyForecastDao();

		DateTime currentDateTimeUTC = DateTimeUtils.getCurrentTimeInZone(timeZone).withZoneRetainFields(DateTimeZone.UTC);
		DateTime localTimeOfLocationAsUTC = currentDateTimeUTC.withTimeAtStartOfDay();

		// ge keeps today and every later day, and no order is requested.
		return dao.queryBuilder().where(DailyForecastDao.Properties.Day.ge(localTimeOfLocationAsUTC.getMillis()),
				DailyForecastDao.Properties.ForecastId.eq(locationId)).list();
	}

	public static List<HourlyForecast> getHourlyForecastOfDay(DaoSession daoSession, long locationId, String timeZone, DateTime dateTime)
	{
		HourlyForecastDao dao = daoSession.getHourlyForecastDao();

		// Unlike the daily lookups, these bounds are real instants: local midnight and 23:00 of
		// the given date in the location's zone, both included by between.
		DateTime date = dateTime.withZoneRetainFields(DateTimeZone.forID(timeZone));
		DateTime startOfDay = date.withTimeAtStartOfDay();
		DateTime endOfDay = startOfDay.plusDays(1).minusHours(1);

		return dao.queryBuilder().where(HourlyForecastDao.Properties.Hour.between(startOfDay.getMillis(), endOfDay.getMillis()), HourlyForecastDao.Properties.ForecastId.eq(locationId)).list();
	}

	public static HourlyForecast getBadWeatherFromNow(DaoSession daoSession, long locationId, int hoursFromNow)
	{
		HourlyForecastDao dao = daoSession.getHourlyForecastDao();

		DateTime currentDateTimeUTC = new DateTime(DateTimeZone.UTC);
		DateTime currentForecastTimeUTC = new DateTime(currentDateTimeUTC.getYear(), currentDateTimeUTC.getMonthOfYear(), currentDateTimeUTC.getDayOfMonth(), currentDateTimeUTC.getHourOfDay(),
				0, DateTimeZone.UTC);

		DateTime from = currentForecastTimeUTC.plusHours(1);
		// The current hour is skipped: at 14:37 with hoursFromNow 6, hours 15:00 to 21:00
		// inclusive are searched, seven slots in all.
		DateTime to = from.plusHours(hoursFromNow);

		// An hour counts as bad if any one of these holds: its weather type is in the code list,
		// its rainfall is above 1.5 or its wind speed is above 8.
		WhereCondition conditionBadWeather = dao.queryBuilder().or(HourlyForecastDao.Properties.WeatherType.in(badWeatherTypes), HourlyForecastDao.Properties.RainfallAmount.gt(1.5), HourlyForecastDao.Properties.WindSpeed.gt(8));

		// limit(1) lets unique() return a single row even when several hours match, or null when
		// none do.
		return dao.queryBuilder().where(HourlyForecastDao.Properties.Hour.between(from.getMillis(), to.getMillis()),HourlyForecastDao.Properties.ForecastId.eq(locationId), conditionBadWeather).limit(1).unique();
	}

	public static List<DailyForecast> getAllDailyForecasts(DaoSession daoSession, long locationId)
	{
		DailyForecastDao dao = daoSession.getDailyForecastDao();

		return dao.queryBuilder().where(DailyForecastDao.Properties.ForecastId.eq(locationId)).list();
	}

	public static List<HourlyForecast> getAllHourlyForecast(DaoSession daoSession, long locationId)
	{
		HourlyForecastDao dao = daoSession.getHourlyForecastDao();

		return dao.queryBuilder().where(HourlyForecastDao.Properties.ForecastId.eq(locationId)).list();
	}

	public static void deleteAllDataForForecastLocation(DaoSession daoSession, long locationId)
	{
		// Child rows are removed before the location. These bulk deletes leave already loaded
		// entity objects in the session's identity scope.
		daoSession.getHourlyForecastDao().queryBuilder().where(HourlyForecastDao.Properties.ForecastId.eq(locationId)).buildDelete().executeDeleteWithoutDetachingEntities();
		daoSession.getDailyForecastDao().queryBuilder().where(DailyForecastDao.Properties.ForecastId.eq(locationId)).buildDelete().executeDeleteWithoutDetachingEntities();
		daoSession.getLocationDao().queryBuilder().where(LocationDao.Properties.Id.eq(locationId)).buildDelete().executeDeleteWithoutDetachingEntities();
	}
}
