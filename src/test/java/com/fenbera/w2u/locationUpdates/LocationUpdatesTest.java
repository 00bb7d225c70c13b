/*
 * Follows a tracked position from the start of location tracking to the main screen. AlarmTracking
 * starts BackgroundLocationService, which is run by hand on a worker thread. A LocationResult is
 * then broadcast to LocationReceiver, and its last fix is read back through CurrentLocation.
 * WeatherUpdateService fetches that place's forecast into location 0, and the screen reached from
 * SplashActivity shows it with the location marker. Each step relies on the settings and database
 * rows left by the step before it.
 */
package com.fenbera.w2u.locationUpdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.WeatherUpdateService;
import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.alarms.AlarmTracking;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.ServiceSettings;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesTest extends AppTestSupport {

    /**
     * Builds a bare fix that carries only a latitude and a longitude.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void trackedPositionBecomesLocationZeroOnTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AlarmTracking().startScheduling(app, true);
        // Starting the scheduling queues the location service's start intent, which is taken from
        // the shadow here.
        Intent started = shadowOf(app).getNextStartedService();
        IntentServiceController<BackgroundLocationService> controller =
                Robolectric.buildIntentService(BackgroundLocationService.class, started).create();
        // IntentService runs onHandleIntent on its worker thread, while the main thread loops
        Thread worker = new Thread(() -> controller.get().onHandleIntent(started));
        worker.start();
        // Idling the main looper while waiting lets anything the worker posts to the main thread
        // run, which a plain join would block.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The join uses a 20 ms timeout so the loop returns to idling the looper.
            worker.join(20);
        }
        controller.destroy();
        // The client cannot connect here, and the test only requires the service to log that and
        // finish.
        assertTrue(ShadowLog.getLogsForTag("BackgroundLocationService").stream()
                .anyMatch(log -> log.msg.startsWith("Unable to connect to GoogleApiClient")));

        // The fused provider's broadcast to the receiver's PendingIntent
        Intent update = new Intent(app, LocationReceiver.class);
        // The result holds two fixes, one in London and one in Paris, and the assertions below
        // show that the last one is kept.
        SafeParcelableSerializer.serializeToIntentExtra(
                LocationResult.create(Arrays.asList(fix(51.5, -0.1), fix(48.87, 2.33))), update,
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES");
        app.sendBroadcast(update);
        // The receiver runs on the main looper, so the looper is idled before the settings are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        CurrentLocation stored = new CurrentLocation(ServiceSettings.getServiceSettings(app));
        assertEquals(48.87, stored.getLatitude(), 0);
        assertEquals(2.33, stored.getLongitude(), 0);

        // The hourly update, with the saved cities just updated, fetches the current place
        ServiceSettings.getServiceSettings(app).edit()
                .putLong("lastFUpdate", System.currentTimeMillis()).commit();
        // handleIntent runs the service body on the test thread, so location 0 can be checked
        // right after it.
        Robolectric.buildIntentService(WeatherUpdateService.class,
                new Intent(app, WeatherUpdateService.class)).create().handleIntent();
        assertEquals("Paris", ForecastDBHelper.getLocation(
                ((W2UApplication) app).getDaoSession(), 0).getName());

        // With firstStart set to false, the splash is expected to start the main screen, which is
        // taken from the started activities and launched.
        AppSettings.getAppSettings(app).edit().putBoolean("firstStart", false).commit();
        Activity main = start(nextStartedActivity(Robolectric.setupActivity(SplashActivity.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris", ((TextView) main.findViewById(R.id.locationName)).getText().toString());
        ImageView marker = main.findViewById(R.id.locationMarker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // The marker must be visible and built from the location-on drawable.
        assertEquals(R.drawable.ic_location_on_black_24dp,
                shadowOf(marker.getDrawable()).getCreatedFromResId());
    }
}
