/*
 * Refreshes weather data for user-defined locations and for the device's current location, then
 * reports each result to in-app listeners through a local broadcast. When the FORCE extra is true,
 * onHandleIntent refreshes both at once; otherwise it checks the autoUpdate setting and refreshes
 * each kind only when its last-update timestamp in the service settings is older than the
 * configured schedule. fetchAllDataSync runs the same two fetches directly on the caller's thread
 * and reports whether at least one of them returned RECEIVED.
 */
package com.fenbera.w2u;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.fenbera.w2u.alarms.AlarmTracking;
import com.fenbera.w2u.dataService.UpdateCurrentForecast;
import com.fenbera.w2u.dataService.UpdateForecasts;
import com.fenbera.w2u.dataService.UpdateStatus;
import com.fenbera.w2u.locationUpdates.BackgroundLocationService;
import com.fenbera.w2u.locationUpdates.CurrentLocation;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ServiceSettings;

import java.util.Calendar;

/**
 * Service class that manages schedule for data refresh for the application.
 */
public class WeatherUpdateService extends IntentService {

    private static final String TAG = WeatherUpdateService.class.getSimpleName();

    private SharedPreferences appSettings;
    private SharedPreferences serviceSettings;

    public WeatherUpdateService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both settings objects are loaded here because onHandleIntent reads them and always runs
        // after onCreate.
        serviceSettings = ServiceSettings.getServiceSettings(this);
        appSettings = AppSettings.getAppSettings(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.i(TAG, "Started...");

        // A forced run skips both the autoUpdate check and the schedule, and it fetches the
        // forecasts before the current location.
        if (intent.getBooleanExtra("FORCE", false)) {
            refreshForecasts();
            refreshCurrentForecast();
            return;
        }

        // get parameters
        boolean autoUpdate = appSettings.getBoolean("autoUpdate", true);

        // If autoupdate is disabled exit
        if (!autoUpdate) {
            AppLog.e(TAG, "Auto update disabled..");
            return;
        }

        // get the update schedule in hours from the app settings
        String updateScheduleStr = appSettings.getString("updateSchedule",
                getString(R.string.default_value_update_schedule));
        // parseInt throws NumberFormatException if the stored schedule is not a whole number.
        int updateSchedule = Integer.parseInt(updateScheduleStr);
        // Converts hours to milliseconds, and the long cast keeps a large schedule from
        // overflowing int. For example, 3 hours gives 3 * 3600 * 1000 = 10,800,000 ms.
        long updateScheduleInMillis = ((long) updateSchedule) * 3600 * 1000;

        // get the current time
        long currentTime = Calendar.getInstance().getTimeInMillis();

        // refresh User Defined Locations forecast only if schedule elapsed since last update
        long lastFUpdate = serviceSettings.getLong("lastFUpdate", 0);

        // A missing timestamp defaults to 0, so a first run always fetches. The comparison is
        // strict, so a gap exactly equal to the schedule does not trigger a refresh.
        if (((currentTime - lastFUpdate) > updateScheduleInMillis)) {
            AppLog.d(TAG, "fetching User Defined Locations Data");
            refreshForecasts();
        }

        // refresh Current location forecast only if schedule elapsed since last update
        long lastCFUpdate = serviceSettings.getLong("lastCFUpdate", 0);

        // This check is independent of the one above, so a single run may refresh both kinds, one
        // of them, or neither.
        if (((currentTime - lastCFUpdate) > updateScheduleInMillis)) {
            AppLog.d(TAG, "fetching Current Locations Data");
            refreshCurrentForecast();
        }

    }

    private static UpdateStatus fetchForecasts(Context context) {
        final UpdateForecasts updateForecasts = new UpdateForecasts(context);
        return updateForecasts.update();
    }

    /**
     * Sends the location service request, waits, and then reads the stored location. It returns
     * DISABLED when tracking is off and FAILED when the CurrentLocation built from the service
     * settings is empty.
     */
    private static UpdateStatus fetchCurrentForecast(Context context) {
        // Are we allowed to track the user location?
        final SharedPreferences appSettings = AppSettings.getAppSettings(context);
        boolean locationTracking = appSettings.getBoolean("trackLocation",
                true);

        if (!locationTracking) {
            AppLog.w(TAG, "Location tracking is disabled.");
            return UpdateStatus.DISABLED;
        }

        Intent i = new Intent(context, BackgroundLocationService.class);
        // Request code ID_TRACKING_CODE with FLAG_UPDATE_CURRENT reuses the same PendingIntent on
        // every call.
        PendingIntent pi = PendingIntent.getService(context.getApplicationContext(), AlarmTracking.ID_TRACKING_CODE, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // The sleep blocks the calling thread for five seconds. If either exception occurs, it
            // is only printed, and the method still goes on to read whatever location is stored.
            pi.send();
            // Give the triggered service time to get a location fix
            Thread.sleep(5000);
        } catch (PendingIntent.CanceledException | InterruptedException e) {
            e.printStackTrace();
        }

        final SharedPreferences settings = ServiceSettings.getServiceSettings(context);
        CurrentLocation currLocation = new CurrentLocation(settings);
        if (currLocation.isEmpty())
            return UpdateStatus.FAILED;

        // request weather info for the current location
        final UpdateCurrentForecast updateCurrentForecast = new UpdateCurrentForecast(context,
                currLocation.getLatitude(), currLocation.getLongitude());
        return updateCurrentForecast.update();
    }

    private void refreshForecasts() {
        final UpdateStatus updateStatus = fetchForecasts(getApplicationContext());
        // The boolean extra tells receivers which kind of data the status refers to: false means
        // user-defined locations and true means the current location.
        broadcastUpdate(updateStatus.name(), false);
    }

    private void refreshCurrentForecast() {
        final UpdateStatus updateStatus = fetchCurrentForecast(getApplicationContext());
        broadcastUpdate(updateStatus.name(), true);
    }

    /**
     * Unlike the service path, this ignores autoUpdate and the schedule and sends no broadcast.
     * While location tracking is on it blocks for at least the five-second wait, so a call from
     * the main thread would hold the UI that long.
     */
    public static boolean fetchAllDataSync(Context context) {
        final UpdateStatus forecastsStatus = fetchForecasts(context);
        final UpdateStatus currentForecastStatus = fetchCurrentForecast(context);

        // For example, forecasts FAILED and current RECEIVED gives true, while DISABLED and FAILED
        // gives false.
        return
                forecastsStatus == UpdateStatus.RECEIVED ||
                        currentForecastStatus == UpdateStatus.RECEIVED;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for this
     * action get the status name under "message" and the flag under "isCurrent".
     */
    private void broadcastUpdate(final String statusMessage, boolean isCurrentLocation) {
        final Intent intent = new Intent("com.fenbera.w2u.intent.action.DATA_UPDATE_EVENT");
        intent.putExtra("message", statusMessage);
        intent.putExtra("isCurrent", isCurrentLocation);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
