/*
 * Runs the forecast updates of the data service against the stub server under Robolectric, then
 * reads back what they stored through ForecastDBHelper and ForecastModel. Every test begins with
 * an update expected to return RECEIVED, and an update repeated right after it is expected to
 * return UP_TO_DATE. The saved-city update is checked for five seeded cities and for a sixth city
 * inserted the way the city search stores it. UpdateCurrentForecast is checked with a latitude and
 * longitude, and its result is stored as location id 0.
 */
package com.fenbera.w2u.dataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.db.DailyForecast;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.forecast.ForecastDataParser;
import com.fenbera.w2u.forecast.ForecastModel;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.WebServiceHelper;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The forecast updates as WeatherUpdateService runs them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateForecastsTest extends AppTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The assertions read the stored locations and forecasts through this session.
     */
    private final DaoSession session = ((W2UApplication) app).getDaoSession();

    @Test
    public void freshUpdateStoresTheFiveSeededCitiesWithDaysAndHours() throws Exception {
        assertEquals(UpdateStatus.RECEIVED, new UpdateForecasts(app).update());

        List<String> names = new ArrayList<>();
        // getLocationsByOrder returns the locations by their order field, and the name list built
        // here is compared in that order below.
        for (Location location : ForecastDBHelper.getLocationsByOrder(session)) {
            names.add(location.getName());
            String zone = location.getTimeZone();
            List<DailyForecast> days = ForecastDBHelper.getDailyForecastFromNow(session, location.getId(), zone);
            // Each city must have ten daily rows from today on, with today taken in the location's
            // own zone.
            assertEquals(10, days.size());
            for (DailyForecast day : days) {
                // As W2UMain asks for the hours of a day; 23 or 25 on a daylight-saving change.
                int hours = ForecastDBHelper.getHourlyForecastOfDay(session, location.getId(), zone,
                        day.getDay()).size();
                assertTrue(location.getName() + " " + day.getDay() + ": " + hours, hours >= 23);
            }
            // Needs the current UTC hour and the location's today stored.
            assertEquals(location.getName(), new ForecastModel(location, session, app).getLocationName());
        }
        // The seeded order puts London first and Paris last, so any other ordering fails here.
        assertEquals(Arrays.asList("London", "New York", "Tokyo", "Moscow", "Paris"), names);
        // All five cities must also count as having a valid forecast.
        assertEquals(5, ForecastDBHelper.getLocationsByOrderOfValidForecasts(session).size());
    }

    @Test
    public void secondUpdateRightAfterIsUpToDate() {
        assertEquals(UpdateStatus.RECEIVED, new UpdateForecasts(app).update());
        // When run back to back, the second update must treat the data it just stored as current.
        assertEquals(UpdateStatus.UP_TO_DATE, new UpdateForecasts(app).update());
    }

    @Test
    public void aCityAddedFromTheCitySearchGetsItsForecastOnTheNextUpdate() throws Exception {
        assertEquals(UpdateStatus.RECEIVED, new UpdateForecasts(app).update());
        // As ForecastLocationSearchActivity's SaveLocationTask stores a chosen city (tp "0").
        String answer = WebServiceHelper.getData("https://services.forecast-app.example/android/getCity.php",
                new JSONObject().put("cid", 650113).put("v", app.getString(R.string.app_version)));
        // The parser built with -1 turns the city answer into a Location. The id and order are
        // then set by hand to 6, one past the five seeded cities.
        Location berlin = new ForecastDataParser(-1L).parseLocation(new JSONObject(answer));
        berlin.setId(6L);
        berlin.setOrder((short) 6);
        // The city is inserted with no forecast rows, so the next update has something new to
        // fetch.
        session.getLocationDao().insert(berlin);

        // RECEIVED shows the new city was fetched, and the later UP_TO_DATE shows it now counts as
        // current too.
        assertEquals(UpdateStatus.RECEIVED, new UpdateForecasts(app).update());
        assertEquals("Berlin", new ForecastModel(berlin, session, app).getLocationName());
        assertEquals(UpdateStatus.UP_TO_DATE, new UpdateForecasts(app).update());
    }

    @Test
    public void currentForecastNearParisStoresLocationZeroAsParis() throws Exception {
        // 48.85, 2.29 is a position in Paris, and the stub answers with that city.
        assertEquals(UpdateStatus.RECEIVED, new UpdateCurrentForecast(app, 48.85, 2.29).update());

        // The place for the given position is stored under id 0, apart from the saved cities.
        Location current = ForecastDBHelper.getLocation(session, 0L);
        assertEquals("Paris", current.getName());
        assertEquals(768039L, current.getGeoId());
        assertEquals("Europe/Paris", current.getTimeZone());
        // The test passes only if building the model from what was stored for location 0 does not
        // throw.
        new ForecastModel(current, session, app);
    }
}
