/*
 * Exercises the locations screen as a user reaches it. setUp fills the database from the stub
 * server's forecasts, and openLocations opens W2UMain, picks the drawer item, pauses the main
 * screen and starts the resulting ForecastLocationsActivity. Touch helpers send real motion events
 * to the RecyclerView and idle the main looper between them, while rows and storedOrder compare
 * what the list shows with what the database holds. Removals finish later, so tests poll database
 * counts with waitFor rather than asserting straight after a swipe or removal.
 */
package com.fenbera.w2u.activities.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.W2UMain;
import com.fenbera.w2u.WeatherUpdateService;
import com.fenbera.w2u.activities.location.search.ForecastLocationSearchActivity;
import com.fenbera.w2u.dataService.UpdateForecasts;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ForecastDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the locations list, started from W2UMain's drawer item against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ForecastLocationsActivityTest extends AppTestSupport {

    private Application app;
    private DaoSession dao;
    /**
     * Kept after openLocations so the swipe test can resume W2UMain once the locations screen has
     * finished.
     */
    private ActivityController<W2UMain> main;
    private ForecastLocationsActivity activity;
    /**
     * The list whose laid-out children rows reads and to which gesture sends its touch events.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Sets firstStart false, as the intro leaves it after Done.
        AppSettings.getAppSettings(app).edit().putBoolean("firstStart", false).commit();
        dao = ((W2UApplication) app).getDaoSession();
        // The stub's forecasts for the five seeded cities: ids 1..5, orders 1..5.
        assertEquals("RECEIVED", new UpdateForecasts(app).update().name());
        // Vsyncs come on the looper's clock, so a drag's per-frame work ends when idling does.
        ShadowChoreographer.setPaused(true);
    }

    /** Job 1: the list shows the stored locations in their stored order, with country and code. */
    @Test
    public void listsStoredLocationsInStoredOrder() throws Exception {
        // Paris (id 5, seeded with order 5) gets order 0 while the others keep 1..4, so the
        // expected list is Paris, London, New York, Tokyo, Moscow.
        Location paris = dao.getLocationDao().load(5L);
        paris.setOrder((short) 0);
        paris.update();

        openLocations();

        assertEquals(List.of("Paris|France (fr)", "London|United Kingdom (gb)",
                "New York|New Jersey, USA (us-nj)", "Tokyo|Japan (jp)", "Moscow|Russia Euro (ru-e)"), rows());
    }

    /** Job 2: a row dragged by its handle moves; the order is stored and W2UMain follows it. */
    @Test
    public void dragByHandleStoresOrderAndMainShowsIt() throws Exception {
        openLocations();
        // With the seeded orders, row 2 is Tokyo; the drag starts at the centre of its handle.
        View tokyo = list.getChildAt(2);
        View handle = tokyo.findViewById(R.id.drag_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = tokyo.getTop() + tokyo.getHeight() / 2f;
        // Moving up two row heights carries Tokyo past New York and London to the top.
        gesture(x, y, x, y - 2 * tokyo.getHeight());

        assertEquals("Tokyo|Japan (jp)", rows().get(0));
        // Every order is rewritten to its new index, not just Tokyo's.
        assertEquals(List.of("Tokyo 0", "London 1", "New York 2", "Moscow 3", "Paris 4"), storedOrder());

        // A fresh W2UMain reads the stored order, so the first location it shows is Tokyo.
        W2UMain restarted = Robolectric.buildActivity(W2UMain.class).setup().get();
        assertEquals("Tokyo", ((TextView) restarted.findViewById(R.id.locationName)).getText().toString());
    }

    /** Job 3: a swiped row leaves with its data; Undo restores both; W2UMain then asks for an update. */
    @Test
    public void swipeRemovesAndUndoRestoresThenMainUpdates() throws Exception {
        // Counts are taken before the swipe; New York is location id 2, and its hourly rows are
        // what the swipe should remove.
        long hours = dao.getHourlyForecastDao().count();
        int days = ForecastDBHelper.getAllDailyForecasts(dao, 2L).size();
        int newYorkHours = ForecastDBHelper.getAllHourlyForecast(dao, 2L).size();
        openLocations();
        View newYork = list.getChildAt(1);
        float y = newYork.getTop() + newYork.getHeight() / 2f;
        // A 160 px horizontal drag across row 1, New York, is taken as a swipe that removes it.
        gesture(150, y, 310, y);

        assertFalse(rows().contains("New York|New Jersey, USA (us-nj)"));
        // The delete finishes later, so the counts are polled until the location and its hourly
        // rows are gone.
        waitFor(() -> dao.getLocationDao().count() == 4
                && dao.getHourlyForecastDao().count() == hours - newYorkHours);
        assertEquals(0, ForecastDBHelper.getAllDailyForecasts(dao, 2L).size());
        assertTrue(snackbars(activity).contains(str(R.string.snack_bar_text_item_removed)));
        // The removal also sets the changed flag in AppSettings.
        assertTrue(AppSettings.getAppSettings(app).getBoolean("changed", false));

        // The snackbar's action button is the Undo.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(500);
        assertEquals("New York|New Jersey, USA (us-nj)", rows().get(1));
        waitFor(() -> dao.getHourlyForecastDao().count() == hours);
        assertEquals(days, ForecastDBHelper.getAllDailyForecasts(dao, 2L).size());
        // Undo puts back the seeded orders 1..5 rather than rewriting them to indices.
        assertEquals(List.of("London 1", "New York 2", "Tokyo 3", "Moscow 4", "Paris 5"), storedOrder());

        activity.finish();
        // Empties the started-service queue so that the next intent read comes from resuming
        // W2UMain.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Back on W2UMain after the change, a forced WeatherUpdateService is expected to start.
        main.resume();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(WeatherUpdateService.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("FORCE", false));
    }

    /** Job 4: the add button opens the search, until the user has MAX_USER_LOCATIONS - 1 own ones. */
    @Test
    public void addButtonOpensSearchUntilMaximum() throws Exception {
        // Ids 6..9 add four locations without forecasts, nine in all with the five seeded ones.
        for (long id = 6; id <= 9; id++) {
            addLocation(dao, id);
        }
        openLocations();
        activity.findViewById(R.id.fab).performClick();
        assertEquals(ForecastLocationSearchActivity.class.getName(),
                nextStartedActivity(activity).getComponent().getClassName());

        // A tenth location: the button now starts nothing and shows the maximum snackbar instead.
        addLocation(dao, 10L);
        activity.findViewById(R.id.fab).performClick();
        // Lets the snackbar appear before its text is looked for.
        idle(500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(snackbars(activity).contains(str(R.string.reached_maximum_locations)));
    }

    /** Undo puts the row back where it was, or at the end once the list has shrunk or moved. */
    @Test
    public void undoPosition() throws Exception {
        openLocations();
        AbstractDataProvider provider = activity.getDataProvider();
        // With no removal to undo, the provider returns -1.
        assertEquals(-1, provider.undoLastRemoval());

        provider.removeItem(4);
        waitFor(() -> dao.getLocationDao().count() == 4);
        // Paris came out of index 4 of five, and the remaining list of four takes it back at 4,
        // its old place.
        assertEquals(4, provider.undoLastRemoval());
        assertEquals("Paris", provider.getItem(4).getLocationName());

        waitFor(() -> dao.getLocationDao().count() == 5);
        provider.removeItem(0);
        waitFor(() -> dao.getLocationDao().count() == 4);
        // London is out of index 0 and the list then changes, so undo does not use the old index
        // and appends at the end, index 4.
        provider.moveItem(0, 2);
        assertEquals(4, provider.undoLastRemoval());
        assertEquals("London", provider.getItem(4).getLocationName());

        // An undo before the removal's delete has run keeps the rows: the delete runs first.
        waitFor(() -> dao.getLocationDao().count() == 5);
        long hours = dao.getHourlyForecastDao().count();
        provider.removeItem(1);
        provider.undoLastRemoval();
        // A real-time wait so that the delete and the re-insert have both had time to run; without
        // it, the check below could pass on counts read before the delete.
        Thread.sleep(500);
        waitFor(() -> dao.getLocationDao().count() == 5 && dao.getHourlyForecastDao().count() == hours);
    }

    /** A move down counts the target after taking the row out, and rewrites every order to its index. */
    @Test
    public void moveRewritesOrders() throws Exception {
        openLocations();
        // London leaves index 0, leaving New York, Tokyo, Moscow, Paris; inserting at 3 gives New
        // York, Tokyo, Moscow, London, Paris, stored as orders 0..4.
        activity.getDataProvider().moveItem(0, 3);
        assertEquals(List.of("New York 0", "Tokyo 1", "Moscow 2", "London 3", "Paris 4"), storedOrder());
    }

    private void openLocations() throws Exception {
        main = Robolectric.buildActivity(W2UMain.class).setup();
        // The locations screen is opened through the drawer's setlocation item, as a user would
        // open it.
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.setlocation, 0);
        Intent intent = nextStartedActivity(main.get());
        // Pausing W2UMain as the new activity covers it lets a later resume() run its resume
        // logic.
        main.pause();
        activity = (ForecastLocationsActivity) start(intent);
        // A short idle lets the list lay out its rows before they are read.
        idle(100);
        list = activity.findViewById(R.id.recycler_view);
    }

    /** A finger put down at (x1, y1), moved in steps to (x2, y2) and lifted. */
    private void gesture(float x1, float y1, float x2, float y2) {
        // Every event of the gesture shares one down time, as Android sets it for a single touch
        // stream.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        // Ten equal steps; in the drag test each step moves a fifth of a row height.
        for (int i = 1; i <= 10; i++) {
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        // Two seconds of idling lets the drop or swipe animations and their callbacks finish.
        idle(2000);
    }

    private void touch(long down, int action, float x, float y) {
        // With the choreographer paused, advancing the clock 20 ms between events is what runs the
        // frame work each move triggers.
        idle(20);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so the h800dp qualifier is what lets all five rows
        // appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.location_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.location_country)).getText());
        }
        return rows;
    }

    private List<String> storedOrder() {
        List<String> order = new ArrayList<>();
        // Reads the database sorted by order, independent of what the list shows.
        for (Location location : ForecastDBHelper.getLocationsByOrder(dao)) {
            order.add(location.getName() + " " + location.getOrder());
        }
        return order;
    }

    /** A stored user location without forecasts. */
    public static void addLocation(DaoSession dao, long id) {
        Location location = new Location(id);
        // Sets a data stamp; no forecast rows are stored for the location.
        location.setDataStamp("0");
        location.setName("City " + id);
        location.setCountryName("Country");
        location.setCountryCode("cc");
        dao.getLocationDao().insert(location);
    }

    private String str(int id) {
        return app.getString(id);
    }

    /** The texts of the snackbars on the activity's window. */
    public static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Snackbar texts are found by the design library's snackbar_text id anywhere under the
        // decor view.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due in that span,
        // including the paused choreographer's frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
