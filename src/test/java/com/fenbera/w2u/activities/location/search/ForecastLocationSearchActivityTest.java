/*
 * Robolectric tests for the city search screen, which reads the typed text one key at a time
 * through the autocomplete field's filters and lists matching cities from the stub server. The
 * shared fields are set in stages: setUp fills app and dao before each test, then the first test
 * or open fills search and input. The type, dropdown and pickParis helpers all need input to be
 * set first. The tests check four things: the stored and listed city, the character filter, how
 * the new row's id and order are chosen, and the snackbar shown when the server cannot be reached.
 */
package com.fenbera.w2u.activities.location.search;

import static com.fenbera.w2u.activities.location.ForecastLocationsActivityTest.addLocation;
import static com.fenbera.w2u.activities.location.ForecastLocationsActivityTest.idle;
import static com.fenbera.w2u.activities.location.ForecastLocationsActivityTest.snackbars;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.activities.location.ForecastLocationsActivity;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The city search, against the stub server's getCity.php. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ForecastLocationSearchActivityTest extends AppTestSupport {

    private Application app;
    private DaoSession dao;
    private ForecastLocationSearchActivity search;
    private AutoCompleteTextView input;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dao = ((W2UApplication) app).getDaoSession();
    }

    /** Job 5: typed text lists the matching cities; the picked one is stored and then listed. */
    @Test
    public void typeAndPickStoresCityAndListShowsIt() throws Exception {
        // Two stored rows take ids 1 and 2, so the picked city is expected under id 3 and as the
        // third row of the list.
        for (long id = 1; id <= 2; id++) {
            addLocation(dao, id);
        }
        ActivityController<ForecastLocationsActivity> locations =
                Robolectric.buildActivity(ForecastLocationsActivity.class).setup();
        // The fab starts the search screen; the intent is kept so that the result can be delivered
        // back to the list at the end.
        locations.get().findViewById(R.id.fab).performClick();
        Intent intent = nextStartedActivity(locations.get());
        search = (ForecastLocationSearchActivity) start(intent);
        input = search.findViewById(R.id.autocomplete_location);

        // "Be" gives three stub matches; adding "r" narrows them to one, and the row text is
        // checked from that single entry.
        type("Be");
        waitFor(() -> input.isPopupShowing() && input.getAdapter().getCount() == 3);
        type("r");
        waitFor(() -> input.getAdapter().getCount() == 1);
        ListPopupWindow dropdown = dropdown();
        // The row is built straight from the adapter against the popup's list, so no popup layout
        // pass is needed to read its text views.
        View row = input.getAdapter().getView(0, null, dropdown.getListView());
        assertEquals("Berlin", ((TextView) row.findViewById(R.id.search_item_title)).getText().toString());
        assertEquals("de (de)", ((TextView) row.findViewById(R.id.search_item_description)).getText().toString());

        dropdown.performItemClick(0);
        waitFor(search::isFinishing);
        // Id 3 follows from the lowest-free-id rule, since 1 and 2 are taken.
        Location berlin = dao.getLocationDao().load(3L);
        assertEquals("Berlin", berlin.getName());
        assertEquals(650113L, berlin.getGeoId());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Robolectric does not pass a finished activity's result to its caller by itself, so the
        // code and intent are handed over here.
        shadowOf(locations.get()).receiveResult(intent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        idle(500);
        RecyclerView list = locations.get().findViewById(R.id.recycler_view);
        // The child count is 3: the two seeded rows plus Berlin, at index 2.
        assertEquals(3, list.getChildCount());
        assertEquals("Berlin", ((TextView) list.getChildAt(2).findViewById(R.id.location_name)).getText().toString());
        assertTrue(AppSettings.getAppSettings(app).getBoolean("changed", false));
    }

    /** Letters, space and - ) ( . _ ` ' ] [ pass; anything else is refused with a hint. */
    @Test
    public void inputFilterRefusesOtherCharacters() throws Exception {
        open();
        // Every allowed punctuation mark appears once, so one refused character would change the
        // text or show a hint.
        type("St. John's-(x)_[`]");
        idle(100);
        assertEquals("St. John's-(x)_[`]", input.getText().toString());
        assertTrue(snackbars(search).isEmpty());

        // A digit and an accented letter are both refused: the text stays as before, and the
        // allowedKeys hint is shown.
        type("2");
        type("é");
        assertEquals("St. John's-(x)_[`]", input.getText().toString());
        idle(100);
        assertTrue(snackbars(search).contains(app.getString(R.string.allowedKeys)));

        // A space typed right after a trailing space is not added, even though a single space is
        // accepted.
        input.setText("rio ");
        type(" ");
        assertEquals("rio ", input.getText().toString());
    }

    /** The lowest free id of 1..10 and the highest order plus one; a full pool stores nothing. */
    @Test
    public void freeIdAndOrderChoice() throws Exception {
        // Ids 0 to 10 make eleven rows, which fills the pool, so picking Paris must store nothing
        // and keep the screen open.
        for (long id = 0; id <= 10; id++) {
            addLocation(dao, id);
        }
        pickParis();
        waitFor(() -> snackbars(search).contains("Maximum of Location items in db is reached"));
        assertEquals(11, dao.getLocationDao().count());
        assertFalse(search.isFinishing());

        // After these deletions ids 0, 2, 4 and 10 remain, so 1 is the lowest free id in 1..10.
        for (long id : new long[] {1, 3, 5, 6, 7, 8, 9}) {
            dao.getLocationDao().deleteByKey(id);
        }
        // With location 4's order raised to 7, the test expects Paris to get 7 + 1 = 8.
        Location four = dao.getLocationDao().load(4L);
        four.setOrder((short) 7);
        four.update();
        pickParis();
        waitFor(search::isFinishing);
        Location paris = dao.getLocationDao().load(1L);
        assertEquals("Paris", paris.getName());
        assertEquals(8, paris.getOrder());
    }

    /** With the server unreachable, the search asks to check the network. */
    @Test
    public void unreachableServerShowsCheckNetwork() throws Exception {
        open();
        offline("https", () -> {
            type("p");
            waitFor(() -> snackbars(search).contains(app.getString(R.string.checkNetwork)));
        });
    }

    /**
     * Builds the search screen directly, without the locations list in front of it.
     */
    private void open() {
        search = Robolectric.buildActivity(ForecastLocationSearchActivity.class).setup().get();
        input = search.findViewById(R.id.autocomplete_location);
    }

    /**
     * Reuses the open screen on the second call; clearing the field first makes the typed query
     * exactly "paris" each time.
     */
    private void pickParis() throws Exception {
        if (search == null) {
            open();
        }
        input.setText("");
        type("paris");
        waitFor(() -> input.isPopupShowing());
        dropdown().performItemClick(0);
    }

    /** Types the text one key at a time, each through the input's filters. */
    private void type(String text) {
        // Appending one character at a time runs the input filters and the search on each key, as
        // real typing would; a single setText would not.
        for (char c : text.toCharArray()) {
            input.append(String.valueOf(c));
        }
    }

    /**
     * AutoCompleteTextView has no public getter for its popup, so the private mPopup field is read
     * by reflection.
     */
    private ListPopupWindow dropdown() throws Exception {
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        return (ListPopupWindow) popup.get(input);
    }
}
