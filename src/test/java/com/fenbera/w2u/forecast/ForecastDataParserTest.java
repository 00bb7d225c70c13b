/*
 * Feeds hand-built service answers to ForecastDataParser.parseAndStore for location id 0 and reads
 * the rows back through ForecastDBHelper. The answer helper fills one day array d, a start hour hs
 * and a list of hour arrays h, so each test varies only the city, zone, data stamp tp, day maximum
 * and hours. The tests pin the field order of the day and hour arrays and how dates and clock
 * times become UTC instants. They also check that a second answer replaces the first while keeping
 * the stored order, and that a parse failing part way leaves the store empty.
 */
package com.fenbera.w2u.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.db.DailyForecast;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.utils.ForecastDBHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** How one forecast answer of the service is stored (the current location's form, id 0). */
@RunWith(RobolectricTestRunner.class)
public class ForecastDataParserTest extends AppTestSupport {

    private final DaoSession session = ((W2UApplication) RuntimeEnvironment.getApplication()).getDaoSession();

    /** An answer in the service's form: one day of d, and the hours h from hs. */
    private static JSONObject answer(String city, String zone, String tp, int max, String hours) throws JSONException {
        // The day array holds, in order, the date, weather type, maximum, minimum, precipitation
        // probability, wind direction, wind speed, sunrise and sunset, as the first test reads
        // them back. tp becomes the location's data stamp.
        return new JSONObject("{\"id\":1,\"cn\":\"" + city + "\",\"tz\":\"" + zone + "\",\"tp\":\"" + tp + "\","
                + "\"d\":[[\"2025-03-02\",2," + max + ",3,40,5,3.5,\"07:15\",\"18:40\"]],"
                + "\"hs\":\"2025-03-02 22\",\"h\":" + hours + "}");
    }

    @Test
    public void daysAreKeyedByTheirDateAndHoursCountFromHsInUtc() throws Exception {
        // Each hour array holds the weather type, temperature, feels-like, humidity, rainfall,
        // rain chance, wind direction, wind speed and UV index.
        new ForecastDataParser(0L).parseAndStore(session, answer("Paris", "Europe/Paris", "a", 10,
                "[[1,5,4,80,0.2,10,3,2.5,0.1],[2,6,5,81,0.4,30,4,3,0.2],[3,7,6,82,0.6,50,5,3.5,0.3]]"));

        DailyForecast day = ForecastDBHelper.getAllDailyForecasts(session, 0L).get(0);
        // The day's date is stored as midnight UTC, not midnight in the location's zone.
        assertEquals(new DateTime(2025, 3, 2, 0, 0, DateTimeZone.UTC), day.getDay());
        assertEquals(2, day.getWeatherType());
        assertEquals(10, day.getTemperatureMax());
        assertEquals(3, day.getTemperatureMin());
        assertEquals(40, day.getPrecipitationProbability());
        assertEquals(5, day.getWindDirection());
        assertEquals(3.5f, day.getWindSpeed(), 0);
        // Sunrise and sunset are the location's wall clock (Paris is UTC+1 in March).
        assertEquals(new DateTime(2025, 3, 2, 6, 15, DateTimeZone.UTC).getMillis(), day.getSunriseTime().getMillis());
        // In the same way, 18:40 on the Paris clock becomes 17:40 UTC.
        assertEquals(new DateTime(2025, 3, 2, 17, 40, DateTimeZone.UTC).getMillis(), day.getSunsetTime().getMillis());

        List<HourlyForecast> hours = ForecastDBHelper.getAllHourlyForecast(session, 0L);
        // Three hour arrays give three rows.
        assertEquals(3, hours.size());
        HourlyForecast first = null;
        // The rows' order from getAllHourlyForecast is not relied on, so each row is matched by
        // its temperature.
        for (HourlyForecast hour : hours) {
            // Hour i of h is hs + i hours; the temperatures 5, 6, 7 tell the entries apart.
            int i = hour.getTemperature() - 5;
            // For example, the third entry has temperature 7, which gives i = 2 and an hour of 22
            // + 2, midnight UTC of the next day.
            assertEquals(new DateTime(2025, 3, 2, 22, 0, DateTimeZone.UTC).plusHours(i), hour.getHour());
            first = i == 0 ? hour : first;
        }
        // The first entry's fields pin the position of every hour field.
        assertEquals(1, first.getWeatherType());
        assertEquals(4, first.getFeelslike());
        assertEquals(80, first.getHumidity());
        assertEquals(0.2f, first.getRainfallAmount(), 0);
        assertEquals(10, first.getRainChance());
        assertEquals(3, first.getWindDirection());
        assertEquals(2.5f, first.getWindSpeed(), 0);
        assertEquals(0.1f, first.getUvIndex(), 0);
    }

    @Test
    public void aResentAnswerReplacesTheStoredRowsAndKeepsTheOrder() throws Exception {
        // The same parser for location 0 is used for both answers.
        ForecastDataParser parser = new ForecastDataParser(0L);
        parser.parseAndStore(session, answer("Paris", "Europe/Paris", "a", 10, "[[1,5,4,80,0,10,3,2.5,0]]"));
        Location stored = ForecastDBHelper.getLocation(session, 0L);
        // The order is changed between the two answers to show that the replacement keeps it
        // rather than taking a new one.
        stored.setOrder((short) 3);
        session.getLocationDao().update(stored);

        parser.parseAndStore(session, answer("London", "Europe/London", "b", 12, "[[2,6,5,81,0.4,30,4,3,0]]"));

        Location current = ForecastDBHelper.getLocation(session, 0L);
        // There is still only one location row, because the second answer overwrote id 0 instead
        // of adding a row.
        assertEquals(1, session.getLocationDao().count());
        assertEquals("London", current.getName());
        assertEquals("b", current.getDataStamp());
        assertEquals(3, current.getOrder());
        List<DailyForecast> days = ForecastDBHelper.getAllDailyForecasts(session, 0L);
        // Only the second answer's single day and single hour remain, so the old rows are
        // replaced, not merged.
        assertEquals(1, days.size());
        assertEquals(12, days.get(0).getTemperatureMax());
        List<HourlyForecast> hours = ForecastDBHelper.getAllHourlyForecast(session, 0L);
        assertEquals(1, hours.size());
        assertEquals(6, hours.get(0).getTemperature());
    }

    @Test
    public void anAnswerThatFailsPartWayStoresNothing() throws Exception {
        try {
            // "[[1,5]]" gives an hour with two of its nine fields, so reading it throws
            // JSONException after the location and day may already have been read.
            new ForecastDataParser(0L).parseAndStore(session, answer("Paris", "Europe/Paris", "a", 10, "[[1,5]]"));
            fail("a short hour was read");
        } catch (JSONException expected) {
            // the hour lacks its fields
        }
        // Neither the location nor its days survive, so the parse and its writes take effect
        // together or not at all.
        assertEquals(0, session.getLocationDao().queryBuilder().count());
        assertTrue(ForecastDBHelper.getAllDailyForecasts(session, 0L).isEmpty());
    }
}
