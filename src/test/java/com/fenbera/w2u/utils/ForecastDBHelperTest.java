/*
 * Seeds the app's DaoSession with two locations in one far-east zone, hourly rows around the local
 * day and four daily rows, then checks that ForecastDBHelper picks hours and days by the
 * location's local calendar day while the current hour goes by the UTC hour.
 */
package com.fenbera.w2u.utils;

import static org.junit.Assert.assertEquals;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.db.*;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForecastDBHelperTest extends AppTestSupport {

    /** The hour and day lookups of the main screen and ForecastModel, in a zone 14 hours from UTC. */
    @Test
    public void lookupsFollowTheLocationsLocalDayAndTheCurrentUtcHour() {
        // At UTC+14 the local date is one day ahead of the UTC date for 14 of every 24 hours, so a
        // lookup that used the UTC day would return the wrong rows for most of the day.
        String zone = "Pacific/Kiritimati";
        DaoSession dao = ((W2UApplication) RuntimeEnvironment.getApplication()).getDaoSession();
        LocalDate today = new LocalDate(DateTimeZone.forID(zone));
        DateTime midnight = today.toDateTimeAtStartOfDay(DateTimeZone.forID(zone));
        for (long id = 1; id <= 2; id++) {
            Location location = new Location(id);
            location.setDataStamp("0");
            location.setTimeZone(zone);
            dao.getLocationDao().insert(location);
        }
        // With h from -3 to 25, location 1 gets yesterday's last two local hours, all 24 of
        // today's and tomorrow's first two, so the day lookup must cut off two rows at each end.
        for (int h = -3; h < 26; h++) { // location 2 only has an hour of yesterday
            HourlyForecast hour = new HourlyForecast();
            hour.setForecastId(h == -3 ? 2 : 1);
            hour.setHour(midnight.plusHours(h).withZone(DateTimeZone.UTC));
            // The temperature equals the local hour offset, which lets the assertions tell which
            // hours came back.
            hour.setTemperature((short) h);
            dao.getHourlyForecastDao().insert(hour);
        }
        for (int d = -1; d <= 2; d++) {
            DailyForecast day = new DailyForecast();
            // With d from -1 to 2, the days are yesterday, today, tomorrow and the day after, each
            // parsed from its ISO date text with the same formatter the lookups use.
            day.setDay(DateTimeUtils.DAILY_FORMATTER.parseDateTime(today.plusDays(d).toString()));
            day.setSunriseTime(midnight);
            day.setSunsetTime(midnight);
            day.setForecastId(1);
            dao.getDailyForecastDao().insert(day);
        }

        List<HourlyForecast> hours = ForecastDBHelper.getHourlyForecastOfDay(dao, 1, zone,
                DateTimeUtils.DAILY_FORMATTER.parseDateTime(today.toString()));
        // Only today's 24 local hours, in order: the first has temperature 0 and the last 23, so
        // the -2, -1, 24 and 25 rows were left out.
        assertEquals(24, hours.size());
        assertEquals(0, hours.get(0).getTemperature());
        assertEquals(23, hours.get(23).getTemperature());
        List<DailyForecast> days = ForecastDBHelper.getDailyForecastFromNow(dao, 1, zone);
        // Yesterday is dropped, which leaves today and the two days after it.
        assertEquals(3, days.size());
        assertEquals(today.toString(), DateTimeUtils.DAILY_FORMATTER.print(days.get(0).getDay()));
        assertEquals(days.get(0).getDay(), ForecastDBHelper.getCurrentDayForecast(dao, 1, zone).getDay());
        // The current instant always falls within today's local hours, and all of them were
        // inserted, so a row for the current UTC hour always exists.
        assertEquals(new DateTime(DateTimeZone.UTC).getHourOfDay(),
                ForecastDBHelper.getCurrentHourForecast(dao, 1).getHour().getHourOfDay());
        List<Location> shown = ForecastDBHelper.getLocationsByOrderOfValidForecasts(dao);
        // Location 2 holds only a past hour and no days, so only location 1 is listed.
        assertEquals(1, shown.size());
        assertEquals(1L, (long) shown.get(0).getId());
    }
}
