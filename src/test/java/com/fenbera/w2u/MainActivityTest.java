/*
 * Robolectric tests of the weather map screen. Each test opens MainActivity with a chosen stored
 * time zone and a chosen location permission, then checks the day buttons, the hour seek bar, the
 * clock labels and the JavaScript the screen evaluates in its WebView. The ScriptLog shadow
 * records every evaluated script, so a test can search all of them or read only the last one.
 * Helpers write preferences, grant permissions and call the private position handler by
 * reflection. They also format expected texts with SimpleDateFormat in a given zone.
 */
package com.fenbera.w2u;

import static android.content.Context.MODE_PRIVATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.*;

import kotlin.Pair;

/** The jobs of the weather map screen, with the scripts it hands its WebView as the map's result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScriptLog.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Both location permissions, in the order the tests pass them to the screen's permission
     * result callback.
     */
    private static final String[] LOCATION =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Length of a day in milliseconds, 86,400,000. It is added to or subtracted from a start
     * instant to get the expected weekday labels of yesterday and the next two days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Keeps every script evaluated in a WebView (Robolectric keeps only the last one). */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static so the helpers can read it without a shadow instance. It grows during a test and
         * is emptied by clearScripts.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so the super call still does Robolectric's
            // own tracking and passes the callback on.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Runs before each test, because the static list would otherwise keep scripts from earlier
     * tests and evaluated() could match stale calls.
     */
    @Before
    public void clearScripts() {
        ScriptLog.scripts.clear();
    }

    @Test
    public void openingWithoutPermissionShowsLondonHourAndDaysWhateverTheStoredZone() {
        // Taken before opening, so the expected labels use an instant no later than the one the
        // screen reads.
        long before = System.currentTimeMillis();
        // Tokyo is stored as the zone and permission is refused. The assertions below show that
        // the labels then follow Europe/London, not the stored zone.
        MainActivity map = open("Asia/Tokyo", false);
        // Delivers a denial of both permissions with request code 1000, the code these tests hand
        // to the screen's callback.
        map.onRequestPermissionsResult(1000, LOCATION, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});

        // Yesterday's label is the London short weekday of the instant one day before the start.
        assertEquals(format("EEE", "Europe/London", before - DAY), text(map, R.id.buttonYesterday));
        assertEquals("today", text(map, R.id.buttonToday));
        assertEquals(format("EEE", "Europe/London", before + DAY), text(map, R.id.buttonTomorrow));
        assertEquals(format("EEE", "Europe/London", before + 2 * DAY), text(map, R.id.buttonDayAfterTomorrow));
        // The seek bar starts at the current hour in London, in the range 0 to 23.
        int hour = ZonedDateTime.now(ZoneId.of("Europe/London")).getHour();
        assertEquals(hour, seekBar(map).getProgress());
        // Without permission the hour label has this wording and these surrounding spaces, with
        // the London hour filled in.
        assertEquals(" UTC hour: " + hour + "h ", text(map, R.id.tvCurrentHour));
        // assertClock also accepts the next minute, in case the minute turns between the start
        // instant and the check.
        assertClock(" UTC Time:  ", "Europe/London", before, text(map, R.id.tvUtcTime));
        // Without permission the map is centred on these coordinates at zoom 6.
        assertTrue(evaluated("setMapView(51.5074, -0.1278, 6)"));
        map.findViewById(R.id.buttonToday).performClick();
        // The Today button's script uses the UTC date and hour, not London's, so these are
        // computed separately; near midnight the two dates can differ.
        ZonedDateTime utc = ZonedDateTime.now(ZoneId.of("UTC"));
        // Script arguments: image type, date as yyyyMMdd, hour without a leading zero, and layer
        // code. Here the layer is pcp, since no other layer was chosen.
        assertEquals("javascript:changeWeatherLayer('png', '" + day(utc.toLocalDate()) + "', '"
                + utc.getHour() + "', 'pcp')", lastScript());
    }

    @Test
    public void openingWithoutPermissionInAnotherDeviceZoneTakesTheLondonHourAndDate() {
        // Saved so the finally block can put back the JVM default zone.
        TimeZone device = TimeZone.getDefault();
        // With a device zone far from London, the test shows that without permission the labels
        // follow Europe/London and not the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // null leaves the stored zone unwritten.
            MainActivity map = open(null, false);
            ZonedDateTime london = ZonedDateTime.now(ZoneId.of("Europe/London"));
            assertEquals(" UTC hour: " + london.getHour() + "h ", text(map, R.id.tvCurrentHour));
            assertEquals(london.getHour(), seekBar(map).getProgress());
            // The cld layer reload is checked against the London date and hour, while the Today
            // button in the first test used UTC.
            map.findViewById(R.id.btnCld).performClick();
            assertEquals("javascript:changeWeatherLayer('png', '" + day(london.toLocalDate()) + "', '"
                    + london.getHour() + "', 'cld')", lastScript());
        } finally {
            // TimeZone.setDefault is JVM-wide, and later tests read LocalDate.now and format with
            // SimpleDateFormat, so it must be restored even if an assertion fails.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void grantingPermissionWithoutAFixSetsUpTheDaysFromTheStoredZone() {
        long before = System.currentTimeMillis();
        MainActivity map = open("Asia/Tokyo", false);
        // Permission is granted after opening, both in the shadow application and through the
        // callback, so the screen takes the granted path with no position fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        map.onRequestPermissionsResult(1000, LOCATION, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Idles the main looper, so work posted while handling the grant finishes before the
        // labels are read.
        shadowOf(Looper.getMainLooper()).idle();

        // With permission, the weekday labels follow the stored Tokyo zone.
        assertEquals(format("EEE", "Asia/Tokyo", before - DAY), text(map, R.id.buttonYesterday));
        assertEquals("today", text(map, R.id.buttonToday));
        assertEquals(format("EEE", "Asia/Tokyo", before + DAY), text(map, R.id.buttonTomorrow));
        assertEquals(format("EEE", "Asia/Tokyo", before + 2 * DAY), text(map, R.id.buttonDayAfterTomorrow));
        map.findViewById(R.id.buttonToday).performClick();
        ZonedDateTime utc = ZonedDateTime.now(ZoneId.of("UTC"));
        assertEquals("javascript:changeWeatherLayer('png', '" + day(utc.toLocalDate()) + "', '"
                + utc.getHour() + "', 'pcp')", lastScript());
    }

    @Test
    public void openingWithPermissionShowsStoredZoneAndFallsBackToStoredPosition() throws Exception {
        // Stores an earlier position as floats under the keys the screen falls back to. commit
        // writes synchronously, so the screen sees the values when it opens.
        prefs("userLocation").edit().putFloat("userLocationLat", 35.685f)
                .putFloat("userLocationLon", 139.751f).commit();
        long before = System.currentTimeMillis();
        MainActivity map = open("Asia/Tokyo", true);
        // The fallback position is applied asynchronously, so waitFor idles the looper until the
        // script appears. The stored floats print back as 35.685 and 139.751.
        waitFor(() -> evaluated("setMapView(35.685, 139.751, 6)"));

        int hour = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).getHour();
        assertEquals(hour, seekBar(map).getProgress());
        // With permission, the label reads Local hour and the hour comes from the stored zone.
        assertEquals(" Local hour: " + hour + "h ", text(map, R.id.tvCurrentHour));
        assertClock(" Local Time: ", "Asia/Tokyo", before, text(map, R.id.tvUtcTime));
        // getCreatedFromResId gives the drawable resource the background was made from. At start
        // only Today has the active drawable.
        assertEquals(R.drawable.rounded_button_active, background(map, R.id.buttonToday));
        assertEquals(R.drawable.rounded_button, background(map, R.id.buttonYesterday));
    }

    @Test
    public void layerButtonsSelectTheirLayerAndLoadItForTheUtcHour() {
        MainActivity map = open("Asia/Tokyo", true);
        // The current Tokyo instant seen in UTC. Layer scripts take the UTC date and hour even
        // though the screen shows local time.
        ZonedDateTime utc = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).withZoneSameInstant(ZoneId.of("UTC"));
        String when = "'" + day(utc.toLocalDate()) + "', '" + utc.getHour() + "'";
        // LinkedHashMap keeps the click order fixed, so each pass checks the buttons against the
        // state left by the previous click.
        Map<Integer, String> layers = new LinkedHashMap<>();
        layers.put(R.id.btnCld, "cld");
        layers.put(R.id.btnTmp2m, "tmp2m");
        layers.put(R.id.btnTmp850mb, "tmp850mb");
        layers.put(R.id.btnPcp, "pcp");
        layers.put(R.id.btnRain, "rain");
        layers.put(R.id.btnSnow, "snow");
        layers.put(R.id.btnWind, "wind10m");
        layers.put(R.id.btnWind100, "wind100m");

        for (Map.Entry<Integer, String> layer : layers.entrySet()) {
            map.findViewById(layer.getKey()).performClick();
            // After each click exactly one layer button has the active background.
            for (int other : layers.keySet()) {
                assertEquals(other == layer.getKey() ? R.drawable.rounded_button_active
                        : R.drawable.rounded_button, background(map, other));
            }
            String type = layer.getValue();
            // Layer codes starting with wind go through loadWindData with no png argument; every
            // other code goes through changeWeatherLayer.
            assertEquals(type.startsWith("wind") ? "javascript:loadWindData(" + when + ", '" + type + "')"
                    : "javascript:changeWeatherLayer('png', " + when + ", '" + type + "')", lastScript());
        }
    }

    @Test
    public void seekBarAndArrowsMoveTheHourWithinTheDayAndReloadTheLayer() {
        // With UTC as the zone, local and UTC hours are equal, so script hours match the seek bar
        // directly.
        MainActivity map = open("UTC", true);
        String today = day(LocalDate.now(ZoneId.of("UTC")));
        // Whatever the start hour (0 to 23), 24 left clicks reach 0. The assertion below shows the
        // arrow stops at the first hour instead of wrapping.
        for (int i = 0; i < 24; i++) {
            map.findViewById(R.id.btnLeft).performClick();
        }
        assertEquals(0, seekBar(map).getProgress());
        assertEquals("javascript:changeWeatherLayer('png', '" + today + "', '0', 'pcp')", lastScript());

        // A D-pad press acts on the seek bar as a user would: it moves from 0 to 1, and the reload
        // for hour 1 is the last script right away.
        slide(map, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(" Local hour: 1h ", text(map, R.id.tvCurrentHour));
        assertEquals("javascript:changeWeatherLayer('png', '" + today + "', '1', 'pcp')", lastScript());

        // From hour 1, 24 right clicks reach 23 and stay there.
        for (int i = 0; i < 24; i++) {
            map.findViewById(R.id.btnRight).performClick();
        }
        assertEquals(23, seekBar(map).getProgress());
        // After switching to wind, reloads use loadWindData.
        map.findViewById(R.id.btnWind).performClick();
        slide(map, KeyEvent.KEYCODE_DPAD_LEFT);
        // Straight after the key press, the last script is still the wind load for hour 23 that
        // the layer click made.
        assertEquals("javascript:loadWindData('" + today + "', '23', 'wind10m')", lastScript());
        // The reload for hour 22 appears only after 300 ms of posted work runs on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("javascript:loadWindData('" + today + "', '22', 'wind10m')", lastScript());
    }

    @Test
    public void dayButtonsSelectTheDayAndStepTheHourAcrossMidnight() {
        MainActivity map = open("UTC", true);
        LocalDate today = LocalDate.now(ZoneId.of("UTC"));
        // Moves the hour to 23 first, so the effect of the day change on the hour can be seen.
        for (int i = 0; i < 24; i++) {
            map.findViewById(R.id.btnRight).performClick();
        }
        // Choosing tomorrow sets the hour to 0, makes only that button active and loads tomorrow's
        // date.
        map.findViewById(R.id.buttonTomorrow).performClick();
        assertEquals(R.drawable.rounded_button_active, background(map, R.id.buttonTomorrow));
        assertEquals(R.drawable.rounded_button, background(map, R.id.buttonToday));
        assertEquals(0, seekBar(map).getProgress());
        assertEquals("javascript:changeWeatherLayer('png', '" + day(today.plusDays(1)) + "', '0', 'pcp')",
                lastScript());

        map.findViewById(R.id.buttonToday).performClick();
        // Going back to today brings the hour back to 23.
        assertEquals(23, seekBar(map).getProgress());
        map.findViewById(R.id.btnLeft).performClick();
        // Yesterday keeps the hour 22 set by the left arrow, and the script uses yesterday's date.
        map.findViewById(R.id.buttonYesterday).performClick();
        assertEquals(" Local hour: 22h ", text(map, R.id.tvCurrentHour));
        assertEquals("javascript:changeWeatherLayer('png', '" + day(today.minusDays(1)) + "', '22', 'pcp')",
                lastScript());
    }

    @Test
    public void aFoundPositionIsStoredRoundedAndItsZoneLookedUpThroughTheStub() throws Exception {
        // Europe/London is stored first, so the test can see whether the zone lookup replaces it.
        MainActivity map = open("Europe/London", true);
        // The first fix runs while https goes to a closed proxy port, so the zone lookup fails.
        // joinNewThreads waits for any new thread that started, and the stored zone stays
        // Europe/London.
        offline("https", () -> joinNewThreads(() -> found(map, 55.7522, 37.6156)));
        assertEquals("Europe/London", prefs("Timezone").getString("timeZone", "none"));

        // The second fix runs with the network back. The extra decimals test the rounding.
        found(map, 35.6849876, 139.7512345);
        // Stored rounded to four decimals: 35.6849876 becomes 35.6850 (read back as 35.685) and
        // 139.7512345 becomes 139.7512. The floats are compared with zero tolerance.
        assertEquals(35.685f, prefs("userLocation").getFloat("userLocationLat", 0), 0f);
        assertEquals(139.7512f, prefs("userLocation").getFloat("userLocationLon", 0), 0f);
        assertTrue(evaluated("setMapView(35.685, 139.7512, 6)"));
        long before = System.currentTimeMillis();
        int hour = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).getHour();
        // The zone reply arrives asynchronously and the hour label changes only when it is
        // applied, so waiting for the label also waits for the stored zone checked next.
        waitFor(() -> text(map, R.id.tvCurrentHour).equals(" Local hour: " + hour + "h "));
        // The zone that was looked up replaces the stored Europe/London.
        assertEquals("Asia/Tokyo", prefs("Timezone").getString("timeZone", null));
        assertEquals(hour, seekBar(map).getProgress());
        assertClock(" Local Time: ", "Asia/Tokyo", before, text(map, R.id.tvUtcTime));
        assertEquals(format("EEE", "Asia/Tokyo", before - DAY), text(map, R.id.buttonYesterday));
    }

    @Test
    public void infoButtonAndLogoOpenTheInfoDialogThatCloses() {
        MainActivity map = open(null, false);
        // Both the info button and the logo open the dialog. Each pass reads the newest dialog
        // from getLatestDialog.
        for (int opener : new int[] {R.id.btnInfo, R.id.logoImageView}) {
            map.findViewById(opener).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            WebView page = info.findViewById(R.id.dialogWebView);
            // The dialog's WebView loads a page bundled in the app's assets.
            assertEquals("file:///android_asset/info_page.html", shadowOf(page).getLastLoadedUrl());
            info.findViewById(R.id.closeDialogButton).performClick();
            assertFalse(info.isShowing());
        }
    }

    @Test
    public void settingsButtonOpensSettingsWhoseButtonsOpenTheAppPageAndClose() throws Exception {
        MainActivity map = open(null, false);
        map.findViewById(R.id.btnSettings).performClick();
        // Robolectric only records the started intent, so start builds the settings activity from
        // its component as the system would.
        SettingsActivity settings = (SettingsActivity) start(shadowOf(map).getNextStartedActivity());

        settings.findViewById(R.id.change_location_permission_button).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        // The permission button opens the system details page for this app's package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:com.fenbera.w2u", page.getDataString());
        settings.findViewById(R.id.close_settings_button).performClick();
        // The close button finishes the settings activity.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        MainActivity map = open(null, false);
        map.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is in the inner intent that the chooser carries under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out our app: https://play.google.com/store/apps/details?id=com.fenbera.w2u",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adsRunThroughTheStandInWithoutShowingAnything() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Runs the whole lifecycle with permission granted. idleFor(91 s) runs timed work posted
        // to the main looper, once before and once after a pause and resume.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        screen.pause().stop().destroy();
        // Nothing was started and no dialog was shown during the whole run.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void localTimeConvertsToUtcAcrossMidnightAndAnUnknownZoneCountsAsGmt() {
        MainActivity map = open(null, false);
        // Helsinki is UTC+2 in December, so midnight on the 16th is 22:00 on the 15th.
        assertEquals(new Pair<>("20261215", "22"), map.convertLocalTimeToUtc("20261216", "0", "Europe/Helsinki"));
        // New York is UTC−5 in December, so 23:00 on the 16th becomes 04:00 on the 17th. The hour
        // comes back without a leading zero.
        assertEquals(new Pair<>("20261217", "4"), map.convertLocalTimeToUtc("20261216", "23", "America/New_York"));
        // An unknown zone id counts as GMT, so the date and hour come back unchanged.
        assertEquals(new Pair<>("20261216", "7"), map.convertLocalTimeToUtc("20261216", "7", "Nowhere/Else"));
    }

    /** Stores the zone as the lookup does, and opens the screen with or without location permission. */
    private static MainActivity open(String zone, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // null skips the write and keeps whatever an earlier step stored.
        if (zone != null) {
            prefs("Timezone").edit().putString("timeZone", zone).commit();
        }
        // Granted before setupActivity, so the screen sees the permission while it starts.
        if (granted) {
            shadowOf(app).grantPermissions(LOCATION);
        }
        // setupActivity takes the activity through create, start and resume and makes it visible.
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Hands the screen a position, as the fused location client does with a fix. */
    private static void found(MainActivity map, double latitude, double longitude) throws Exception {
        // The handler is private, so reflection finds it by its name and its two double
        // parameters. Renaming it breaks this only at run time.
        Method found = MainActivity.class.getDeclaredMethod("saveLocationAndSetMap", double.class, double.class);
        found.setAccessible(true);
        found.invoke(map, latitude, longitude);
    }

    /** Runs the action and waits for the threads it started to end. */
    private static void joinNewThreads(Action action) throws Exception {
        // Snapshot of the threads alive before the action.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins only new threads that have the default Thread- name prefix; threads with other
            // names are skipped. join has no timeout.
            if (!running.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join();
            }
        }
    }

    /** A key press on the hour seek bar, as the user moves it. */
    private static void slide(MainActivity map, int key) {
        // Sends only ACTION_DOWN to the seek bar's onKeyDown, which changes the progress by one
        // key step as a user change.
        seekBar(map).onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, MODE_PRIVATE);
    }

    private static boolean evaluated(String call) {
        // Matches by substring, so a call counts if it appears anywhere in any recorded script.
        return ScriptLog.scripts.stream().anyMatch(script -> script.contains(call));
    }

    private static String lastScript() {
        // Throws if no script has been recorded.
        return ScriptLog.scripts.get(ScriptLog.scripts.size() - 1);
    }

    private static SeekBar seekBar(MainActivity map) {
        return map.findViewById(R.id.hourSeekBar);
    }

    private static String text(MainActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity map, int id) {
        View view = map.findViewById(id);
        // The drawable resource the background was created from tells active buttons from plain
        // ones.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String day(LocalDate date) {
        // Turns 2026-12-16 into 20261216, the date form the map scripts use.
        return date.toString().replace("-", "");
    }

    private static String format(String pattern, String zone, long millis) {
        // Uses the JVM default locale and the given zone, so EEE gives the short weekday at that
        // instant in that zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(millis));
    }

    /** The clock shows the minute of the check, or the next one if the minute turned meanwhile. */
    private static void assertClock(String label, String zone, long before, String shown) {
        String pattern = "EEE, dd/MM/yyyy HH:mm ";
        // If the text doesn't match the minute of the start instant, it must match the minute now;
        // any other text fails.
        if (!shown.equals(label + format(pattern, zone, before))) {
            assertEquals(label + format(pattern, zone, System.currentTimeMillis()), shown);
        }
    }
}
