/*
 * Tests the reporter widget with WidgetHost standing in for the launcher. Adding the widget
 * schedules FetchReportsService, a fetch sends ReporterWidgetManager.ACTION_REFRESH, and
 * ReporterWidgetService's factory turns the stored reports into list rows. setUp calls
 * takeOverBroadcasts, and the tests check the sent broadcasts before deliverSent passes them on.
 * The second test writes a report straight through DAOMeteoReporter and checks that the rows show
 * it.
 */
package com.fenbera.w2u.reporter;

import static com.fenbera.w2u.widgets.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.widgets.WidgetHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class ReporterWidgetTest extends AppTestSupport {

    @Before
    public void setUp() {
        takeOverBroadcasts();
    }

    /** The rows the launcher gets from the collection, reloaded when its own fetch ends. */
    private static List<View> rows() throws Exception {
        // onGetViewFactory builds the factory the launcher would bind to.
        RemoteViewsFactory factory = Robolectric.buildService(ReporterWidgetService.class).create().get()
                .onGetViewFactory(new Intent(app(), ReporterWidgetService.class));
        // onCreate starts a fetch off the test thread, and the loop waits up to 1000 times 10 ms,
        // ten seconds in all, for its refresh broadcast.
        factory.onCreate();
        for (int i = 0; i < 1000 && shadowOf(app()).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(ReporterWidgetManager.ACTION_REFRESH, shadowOf(app()).getBroadcastIntents().get(0).getAction());
        deliverSent();
        // onDataSetChanged, as called after the refresh, loads the rows the factory then serves.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // The launcher's adapter marks each row as a collection child (a hidden flag).
            RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2);
            // The row is applied with a null parent, which gives the inflated row view.
            rows.add(row.apply(app(), null));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void runFetch(Intent intent) {
        Robolectric.buildIntentService(FetchReportsService.class, intent).create().handleIntent().destroy();
    }

    @Test
    public void widgetFetchesReportsAndOpensLinksAndReporterScreen() throws Exception {
        // Adding the widget schedules a repeating alarm whose PendingIntent holds the fetch
        // intent.
        int id = add(ReporterWidgetManager.class, 21);
        ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(FetchReportsService.FETCH_INTERVAL, alarm.interval);
        Intent fetch = shadowOf(alarm.operation).getSavedIntent();
        // Running the fetch by hand sends ACTION_REFRESH.
        runFetch(fetch);
        assertEquals(ReporterWidgetManager.ACTION_REFRESH, shadowOf(app()).getBroadcastIntents().get(0).getAction());
        deliverSent();
        runFetch(fetch); // within 15 minutes: not fetched again
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());

        List<View> rows = rows();
        // The stub's reports give seven rows, and row 0 is checked field by field.
        assertEquals(7, rows.size());
        View row = rows.get(0);
        assertEquals("London", text(row, R.id.locationName));
        assertEquals("mike", text(row, R.id.postedBy));
        assertEquals("08:15", text(row, R.id.postedTime));
        assertEquals("8h", text(row, R.id.reportedHour));
        assertEquals("Grey and drizzly along the river.", text(row, R.id.reportedText));

        // The launcher's list shows the rows; a tap on one sends the template with its link.
        ListView list = view(id).findViewById(R.id.bodyreportlist);
        // Each adapter position returns the prepared row as it is, so the list shows exactly the
        // factory's views.
        list.setAdapter(new ArrayAdapter<View>(app(), 0, rows) {
            public View getView(int p, View convert, ViewGroup parent) { return getItem(p); }
        });
        // The list is measured and laid out at 480 by 800 so it creates its child views and the
        // first one can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.reportedHour).performClick();
        // The click's effect reaches the started activities only after the sent broadcasts are
        // delivered.
        deliverSent();
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.google.com/search?q=101", link.getDataString());

        view(id).findViewById(R.id.writereporticon).performClick();
        deliverSent();
        Activity reporter = start(shadowOf(app()).getNextStartedActivity());
        WebView web = reporter.findViewById(R.id.webview_reports);
        // The reporter screen first loads the report list page, and its write icon then loads the
        // post page in the same WebView.
        assertEquals("http://www.meteo-service.example/met-reports/getreport.php", shadowOf(web).getLastLoadedUrl());
        reporter.findViewById(R.id.writeReportIcon).performClick();
        assertEquals("http://www.meteo-service.example/met-reports/postreport.php", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true); // the WebView's own history
        // With history available, back goes back once in the WebView and leaves the activity open.
        reporter.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(reporter.isFinishing());
    }

    @Test
    public void aReportIsInsertedOnceThenUpdatedAndShowsTextOrTemperature() throws Exception {
        // The report is built from a JSON-like text whose keys are unquoted.
        MeteoReport report = new MeteoReport("{id:7, modified_at:'2025-03-02 08:15:00', location_id:802063,"
                + " location_name:London, for_hour:8, reported_time:'08:15', reporter:mike, weather_icon:4,"
                + " temp:7, text:'Grey skies.'}");
        DAOMeteoReporter dao = new DAOMeteoReporter(app());
        dao.open();
        // createReport is called twice for the same id: both calls return true, and getCount stays
        // at 1, so the second call updates the row.
        assertTrue(dao.createReport(report));
        // With the text emptied, the row shows the temperature with a C suffix instead.
        report.setText("");
        assertTrue(dao.createReport(report));
        assertEquals(1, dao.getCount());
        dao.close();

        View row = rows().get(0);
        assertEquals("7C", text(row, R.id.reportedTemperature));
        assertEquals("", text(row, R.id.reportedText));
    }
}
