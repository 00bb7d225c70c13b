/*
 * Builds the app's weather notifications from stored forecasts. Each run posts one ongoing
 * notification under NOTIFY_ID_ONGOING, either with the current forecast for the chosen location
 * or, when no forecast is usable, a no-data variant that links to system settings. When alerts are
 * enabled and not paused, it then posts or cancels a separate alert under NOTIFY_ID_ALERT for the
 * next bad forecast. The alert's tap, delete and action intents go to NotifyCanceledByUserService,
 * which clears the alert and records the dismissal time that this service checks on its next run.
 */
package com.fenbera.w2u.notify;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.forecast.ForecastModel;
import com.fenbera.w2u.forecast.ForecastModelException;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.ForecastHelper;
import com.fenbera.w2u.utils.LocaleManager;
import com.fenbera.w2u.wind.WindSpeed;

import java.util.List;

public class W2UNotifyService extends IntentService {
    /**
     * Both ids are fixed, so each post replaces the previous notification of the same kind instead
     * of adding another one.
     */
    public static final int NOTIFY_ID_ONGOING = 1001;
    public static final int NOTIFY_ID_ALERT = 1002;

    private static final String TAG = W2UNotifyService.class.getSimpleName();

    /**
     * Loaded in onCreate, which runs before onHandleIntent, so it is set whenever an intent is
     * handled.
     */
    private SharedPreferences preferences;

    public W2UNotifyService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = AppSettings.getAppSettings(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleManager.setLocale is attached in place of base, so the
        // getString and getText lookups below resolve through it.
        super.attachBaseContext(LocaleManager.setLocale(base));
        AppLog.d(TAG, "attachBaseContext");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DaoSession daoSession = ((W2UApplication) getApplication()).getDaoSession();

        // Check for any forecasts
        List<Location> locations = ForecastDBHelper.getLocationsByOrderOfValidForecasts(daoSession);

        if (locations.isEmpty()) {
            // No valid forecasts found. Post default notification
            showNoDataNotification(null);
            return;
        }

        // Get the location to use for the notification
        Location location = ForecastDBHelper.getLocation(daoSession, Long.valueOf(preferences.getString("notifyLocation", "0")));
        // notifyLocation is stored as a string and parsed with Long.valueOf; when it is unset, the
        // default "0" asks for the location with id 0, which showNoDataNotification treats as the
        // auto tracking location. The first entry of the list is used when that lookup returns
        // null.
        if (location == null) {
            // The preferred location was not found in the database. Use the first instead.
            location = locations.get(0);
        }

        ForecastModel forecastModel;
        // Get the forecast model for the calculated location
        try {
            // If building the model fails, the ongoing notification switches to the no-data
            // variant naming this location, and the alert step is skipped, so any earlier alert
            // stays in place.
            forecastModel = new ForecastModel(location, daoSession, getApplicationContext());
        } catch (ForecastModelException e) {
            AppLog.d(TAG, "onHandleIntent: " + e.getMessage());
            showNoDataNotification(location);
            return;
        }

        // Build the notification texts
        HourlyForecast forecast;
        boolean ongoingEnabled = true;
        // The model's wind speed is converted with WindSpeed.BEAUFORT_SCALE and truncated to an
        // int, and that int picks the wind description string.
        String text = getString(R.string.labelNotifyWeatherDescription,
                getString(forecastModel.getWeatherTypeDescriptionId()),
                getString(ForecastHelper.getWindSpeedDescriptionOnBeaufortScale((int)WindSpeed.BEAUFORT_SCALE.getSpeed(forecastModel.getWindSpeed()))));
        String title = getString(R.string.labelNotifyTitle, forecastModel.getTemperature(), forecastModel.getLocationName());

        // Determine the icons to use in the notifications
        int weatherTypeIconId = forecastModel.getSmallWeatherTypeIconId();
        // Decoded to a Bitmap because setLargeIcon takes a bitmap, while the small icon below is
        // passed as a resource id.
        Bitmap weatherTypeIcon = BitmapFactory.decodeResource(this.getResources(), weatherTypeIconId);
        int smallTemperatureIconId = forecastModel.getStatusBarTemperatureIconId();

        // Fill the 'ongoing' notification
        NotificationCompat.Builder ongoingBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(smallTemperatureIconId)
                .setLargeIcon(weatherTypeIcon)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createSplashPendingIntent())
                .setOngoing(ongoingEnabled)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(ContextCompat.getColor(this, R.color.colorAccent));


        ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID_ONGOING, ongoingBuilder.build());

        // Alerts count as on when the preference is unset; when they are off, only the ongoing
        // notification is updated and an existing alert is not cancelled. In the next check, a
        // cancel recorded at time T by NotifyCanceledByUserService makes this step return early
        // until T + 18,000,000 ms, and a stored 0 means no cancel, so that check passes.
        if (!preferences.getBoolean("notifyAlerts", true)) {
            return;
        }

        // Check if we have just been dismissed
        if ((preferences.getLong("lastCanceledNotification", 0) + 18000000L) > System.currentTimeMillis()) {
            // Skip the alerts for five hours after a dismissal
            return;
        }

        // Check if an alert has to be given in the next 6 hours
        forecast = forecastModel.getNextBadForecast(6);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // When no bad forecast lies in the window, the alert posted on an earlier run is cancelled
        // so a stale warning does not linger.
        if (forecast == null) {
            notificationManager.cancel(NOTIFY_ID_ALERT);
            return;
        }
        // Points the model at the bad forecast; the ongoing notification was already posted, and
        // the getters below are read after this switch.
        forecastModel.setHourlyForecast(forecast);
        // Build the warning
        int alertWeatherTypeIconId = forecastModel.getSmallWeatherTypeIconId();
        Bitmap alertWeatherTypeIcon = BitmapFactory.decodeResource(this.getResources(), alertWeatherTypeIconId);
        float alertWindSpeed = forecastModel.getWindSpeed();
        String alertWindSpeedDescription = "";
        // Wind text is added only when the value is above 8.0; otherwise an empty string fills
        // that slot of labelNotifyWarningDescription, so a value of 5.0 gives a warning with no
        // wind wording.
        if (alertWindSpeed > 8.0f) {
            alertWindSpeedDescription = getString(ForecastHelper.getWindSpeedDescriptionOnBeaufortScale((int) WindSpeed.BEAUFORT_SCALE.getSpeed(alertWindSpeed)));
        }
        String weatherTypeDescription = getString(forecastModel.getWeatherTypeDescriptionId());
        // The alert forecast's hour of day is the first format argument, followed by the weather
        // and wind texts.
        String weatherForecastDescription = getString(R.string.labelNotifyWarningDescription,
                forecastModel.getForecastTime().getHourOfDay(), weatherTypeDescription, alertWindSpeedDescription);
        String alertTitle = getString(R.string.labelNotifyTitle, forecastModel.getTemperature(), forecastModel.getLocationName());

        // Distinct request codes 999 and 888 keep two separate PendingIntents: with the same
        // target and the same request code Android treats them as one, and FLAG_UPDATE_CURRENT
        // would overwrite the first showInfo extra with the second.
        PendingIntent pendingIntentShowInfo = createCancelPendingIntent(999, true);
        PendingIntent pendingIntentCancelled = createCancelPendingIntent(888, false);

        // Tapping the body or the Check action opens the splash screen through
        // NotifyCanceledByUserService, while a swipe or the Dismiss action only records the
        // cancel; both paths start the five-hour pause.
        NotificationCompat.Builder warningBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_warning_yellow_24dp)
                .setLargeIcon(alertWeatherTypeIcon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntentShowInfo)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(pendingIntentCancelled)
                .setContentTitle(alertTitle)
                .setContentText(weatherForecastDescription)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(weatherForecastDescription))
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setTimeoutAfter(28800000L) // Auto cancel this notification after 8 hours
                .setAutoCancel(true)
                .addAction(R.drawable.ic_close_black_24dp, "Dismiss", pendingIntentCancelled)
                .addAction(R.drawable.ic_check_black_24dp, "Check", pendingIntentShowInfo);
        // Sound is opt-in: the preference defaults to false, so an unset value gives a silent
        // alert.
        if (preferences.getBoolean("notifyAlertsSound", false)) {
            warningBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }
        notificationManager.notify(NOTIFY_ID_ALERT, warningBuilder.build());
    }

    /**
     * The id placed in the intent is always NOTIFY_ID_ALERT, so only the alert is cancelled
     * through these intents, and showInfo decides whether the splash screen opens afterwards.
     */
    private PendingIntent createCancelPendingIntent(int requestCode, boolean showInfo) {
        Intent cancelIntent = new Intent(this.getApplicationContext(), NotifyCanceledByUserService.class);
        cancelIntent.putExtra(NotifyCanceledByUserService.KEY_INTENT_EXTRA_SHOW_INFO, showInfo);
        cancelIntent.putExtra(NotifyCanceledByUserService.KEY_INTENT_EXTRA_NOTIFICATION_ID, NOTIFY_ID_ALERT);
        return PendingIntent.getService(this.getApplicationContext(), requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts under NOTIFY_ID_ONGOING, so it replaces the weather notification. With null it shows
     * the generic no-data texts and a Check action to wireless settings; with a location it shows
     * the location's name, and for id 0 the action opens location source settings instead.
     */
    private void showNoDataNotification(Location location) {
        CharSequence title = getText(R.string.labelNotifyNoDataTitle);
        CharSequence description = getText(R.string.labelNotifyNoDataDescription);
        PendingIntent settingsPendingIntent;
        Intent radioSettingsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        settingsPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                radioSettingsIntent, 0);
        if (location != null) {
            title = location.getName();
            description = getText(R.string.labelNotifyNoDataForLocationDescription);
            if (location.getId() == 0) {
                // Special treatment for the auto tracking location
                Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                settingsPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                        locationSettingsIntent, 0);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_priority_high_white_24dp);
        // Draw the app circle drawable into a bitmap for the large icon
        Drawable drawable = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.notification_circle_app);
        // The drawable is rendered at its intrinsic size into an ARGB_8888 bitmap because
        // setLargeIcon needs a Bitmap rather than a drawable resource.
        Bitmap largeIcon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(largeIcon);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        notificationBuilder.setLargeIcon(largeIcon);

        // It is marked ongoing, like the weather notification, so the user cannot swipe it away;
        // tapping the body opens the splash screen and the action opens settings.
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createSplashPendingIntent())
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .addAction(R.drawable.ic_check_black_24dp, "Check", settingsPendingIntent);


        ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID_ONGOING, notificationBuilder.build());
    }

    /**
     * Request code 0 and no flags, so each call yields an equivalent PendingIntent to the splash
     * screen, shared by the weather and the no-data notifications.
     */
    private PendingIntent createSplashPendingIntent() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        return PendingIntent.getActivity(this.getApplicationContext(), 0, splashIntent, 0);
    }
}
