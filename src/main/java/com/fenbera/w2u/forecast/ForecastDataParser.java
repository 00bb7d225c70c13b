/*
 * Turns a compact JSON forecast payload into location, daily and hourly database entities and
 * writes them all in one SQLite transaction. Every entity it builds carries the forecast id given
 * to the constructor. An id of 0 makes parseAndStore build the location from the payload, while
 * any other id loads the stored location and only refreshes its data stamp. Days come as
 * positional arrays under "d", and hours as positional arrays under "h", each given a consecutive
 * hour counted from the "hs" start. The location's time zone, known only after the location step,
 * is the zone in which each day's sunrise and sunset are read.
 */
package com.fenbera.w2u.forecast;

import android.database.sqlite.SQLiteDatabase;

import com.fenbera.w2u.db.DailyForecast;
import com.fenbera.w2u.db.DailyForecastDao;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.HourlyForecastDao;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.db.LocationDao;
import com.fenbera.w2u.utils.DateTimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastDataParser
{
    /**
     * Copied into every Location, DailyForecast and HourlyForecast built here; the value 0 selects
     * the insert path in parseAndStore.
     */
    private long forecastId = 0;

    public ForecastDataParser(long forecastId)
    {
        this.forecastId = forecastId;
    }

    /**
     * Reads one day by position: 0 date, 1 weather type, 2 and 3 max and min temperature, 4
     * precipitation probability, 5 wind direction, 6 wind speed, 7 and 8 sunrise and sunset.
     * getInt and getDouble throw JSONException for a missing or non-numeric index, and the short
     * casts wrap values outside the short range.
     */
    public DailyForecast parseDailyForecast(JSONArray dayArray,
            DateTimeZone zone) throws JSONException
    {
        DailyForecast dailyForecast = new DailyForecast();

        String dateString = dayArray.getString(0);
        dailyForecast.setDay(DateTimeUtils.DAILY_FORMATTER
                .parseDateTime(dateString));
        dailyForecast.setWeatherType((short) dayArray.getInt(1));

        dailyForecast.setTemperatureMax((short) dayArray.getInt(2));
        dailyForecast.setTemperatureMin((short) dayArray.getInt(3));

        dailyForecast.setPrecipitationProbability((short) dayArray.getInt(4));

        dailyForecast.setWindDirection((short) dayArray.getInt(5));
        dailyForecast.setWindSpeed((float) dayArray.getDouble(6));

        // The day's date string, a space, the time at index 7 and ":00" seconds are joined, so
        // "06:42" becomes the date followed by " 06:42:00", read as wall time in the location's
        // zone rather than the formatter's default zone.
        DateTime sunriseTime = DateTimeUtils.DATE_TIME_FORMATTER
                .withZone(zone)
                .parseDateTime(
                        dateString + " " + dayArray.getString(7) + ":00");
        dailyForecast.setSunriseTime(sunriseTime);

        DateTime sunsetTime = DateTimeUtils.DATE_TIME_FORMATTER
                .withZone(zone)
                .parseDateTime(
                        dateString + " " + dayArray.getString(8) + ":00");
        dailyForecast.setSunsetTime(sunsetTime);

        dailyForecast.setForecastId(forecastId);

        return dailyForecast;
    }

    /**
     * Reads one hour by position, indices 0 to 8: weather type, temperature, feels-like, humidity,
     * rainfall, rain chance, wind direction, wind speed and UV index. The hour itself is left
     * unset; the two-argument overload adds it.
     */
    public HourlyForecast parseHourlyForecast(JSONArray hourArray)
            throws JSONException
    {
        HourlyForecast hourlyForecast = new HourlyForecast();

        hourlyForecast.setWeatherType((short) hourArray.getInt(0));
        hourlyForecast.setTemperature((short) hourArray.getInt(1));
        hourlyForecast.setFeelslike((short) hourArray.getInt(2));
        hourlyForecast.setHumidity((short) hourArray.getInt(3));
        hourlyForecast.setRainfallAmount((float) hourArray.getDouble(4));
        hourlyForecast.setRainChance((short) hourArray.getInt(5));
        hourlyForecast.setWindDirection((short) hourArray.getInt(6));
        hourlyForecast.setWindSpeed((float) hourArray.getDouble(7));
        hourlyForecast.setUvIndex((float) hourArray.getDouble(8));
        hourlyForecast.setForecastId(forecastId);

        return hourlyForecast;
    }

    public HourlyForecast parseHourlyForecast(JSONArray hourArray, DateTime dateTime)
        throws JSONException
    {
        HourlyForecast hourlyForecast = parseHourlyForecast(hourArray);
        // The hour is stamped after the values so both overloads share the same positional
        // reading.
        hourlyForecast.setHour(dateTime);
        return hourlyForecast;
    }

    /**
     * Every field uses an opt call, so a missing key falls back to its default instead of
     * throwing: "0" for the stamp, "en-US" for language, "UTC" for the zone, true for degree, 0
     * for id, population and coordinates, and an empty string for the name and country fields.
     */
    public Location parseLocation(JSONObject forecastData) throws JSONException
    {
        Location location = new Location(forecastId);

        location.setGeoId(forecastData.optLong("id", 0L));
        location.setDataStamp(forecastData.optString("tp", "0"));
        location.setName(forecastData.optString("cn"));
        location.setCountryName(forecastData.optString("c"));
        location.setCountryCode(forecastData.optString("cc"));
        location.setCountryLanguage(forecastData.optString("cl", "en-US"));
        location.setTimeZone(forecastData.optString("tz", "UTC"));
        location.setPopulation(forecastData.optLong("po"));
        location.setDegree(forecastData.optBoolean("dg", true));
        location.setLatitude(forecastData.optDouble("la", 0));
        location.setLongitude(forecastData.optDouble("lo", 0));
        location.setAltitude(forecastData.optDouble("al", 0));
        return location;
    }

    /**
     * Location, days and hours are written inside one transaction; setTransactionSuccessful is
     * reached only when every step finishes, so a JSONException at any point ends the transaction
     * unmarked and nothing from this payload is kept.
     */
    public void parseAndStore(DaoSession daoSession, JSONObject forecastData)
            throws JSONException
    {
        SQLiteDatabase db = daoSession.getDatabase();
        db.beginTransaction();
        try
        {
            Location location;
            LocationDao locationDao = daoSession.getLocationDao();
            if (forecastId == 0L)
            {
                location = parseLocation(forecastData);

                // Take over the order of the stored location with id 0, if any
                Location oldLocation = locationDao.load(0L);
                // With no stored row for id 0 the new location's order starts at 0.
                location.setOrder(null == oldLocation ? 0 : oldLocation.getOrder());

                // insertOrReplace overwrites a stored location with the same key instead of
                // failing on it.
                locationDao.insertOrReplace(location);
            }
            else
            {
                // On this path the stored name, zone and coordinates stay as they are; only the
                // data stamp changes, defaulting to "0" when "tp" is absent.
                String timeStamp = forecastData.optString("tp", "0");

                location = locationDao.load(forecastId);
                location.setDataStamp(timeStamp);

                // finally, store the updated location into the database
                locationDao.update(location);
            }
            // The zone comes from the location, so on the id 0 path it is the payload's "tz" or
            // "UTC"; Joda's forID throws IllegalArgumentException for an unknown zone id.
            DateTimeZone timeZone = DateTimeZone.forID(location.getTimeZone());

            // Store the daily forecast data
            DailyForecastDao dailyForecastDao = daoSession
                    .getDailyForecastDao();
            // getJSONArray throws when "d" is missing, which aborts the whole transaction,
            // location included.
            JSONArray days = forecastData.getJSONArray("d");
            int nrDays = days.length();
            for (int i = 0; i < nrDays; i++)
            {
                JSONArray day = days.getJSONArray(i);
                DailyForecast dailyForecast = parseDailyForecast(day, timeZone);

                dailyForecastDao.insertOrReplace(dailyForecast);
            }

            // And, finally, the hourly forecast data
            HourlyForecastDao hourlyForecastDao = daoSession
                    .getHourlyForecastDao();
            // "hs" supplies the start hour text, completed with ":00:00" minutes and seconds
            // before parsing.
            String startTime = forecastData.getString("hs") + ":00:00";
            DateTime dateTime = DateTimeUtils.HOURLY_FORMATTER
                    .parseDateTime(startTime);

            JSONArray hours = forecastData.getJSONArray("h");
            int nrHours = hours.length();
            for (int i = 0; i < nrHours; i++)
            {
                JSONArray hour = hours.getJSONArray(i);
                // Entry i is dated start plus i hours, so with a start of 09:00 the third entry (i
                // = 2) is 11:00; entries are taken as consecutive hours.
                HourlyForecast hourlyForecast = parseHourlyForecast(hour,
                        dateTime.plusHours(i));

                hourlyForecastDao.insertOrReplace(hourlyForecast);
            }

            // Done. Commit the transaction
            db.setTransactionSuccessful();
        }
        finally
        {
            // Always runs, committing only when the transaction was marked successful and rolling
            // back otherwise.
            db.endTransaction();
        }
    }

}
