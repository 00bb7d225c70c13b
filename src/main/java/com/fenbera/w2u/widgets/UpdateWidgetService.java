/*
 * Refreshes every placed widget of the WidgetType named by the "WIDGET_TYPE" extra with the
 * forecast for the first location that ForecastDBHelper returns. As an IntentService, it handles
 * intents one at a time on a worker thread. If there is no location, or ForecastModel cannot be
 * built, it only rebinds click intents with a partial update and leaves the shown data as it is.
 * Otherwise it fills the layout and replaces the whole widget view. The refresh button's
 * PendingIntent carries the same type name to ReloadWidgetService, so the type passes between
 * services as an enum name string.
 */
package com.fenbera.w2u.widgets;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.activities.splash.SplashActivity;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.forecast.ForecastModel;
import com.fenbera.w2u.forecast.ForecastModelException;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Updates the widgets of the type given in the intent
 */
public class UpdateWidgetService extends IntentService {
    public UpdateWidgetService() {
        super("UpdateWidgetService");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before anything else runs makes getString and getText in
        // onHandleIntent use the locale chosen by LocaleManager.
        super.attachBaseContext(LocaleManager.setLocale(base));
        AppLog.d("UpdateWidgetService", "attachBaseContext");
    }

    /**
     * Do the actual update of selected widget
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Build the widget update for selected widget
        String typeString = intent.getStringExtra("WIDGET_TYPE");
        AppLog.d("UpdateWidgetService", "onHandleIntent: " + typeString);
        // A missing extra, or a name that matches no WidgetType constant, makes valueOf throw,
        // which ends handling of this intent.
        WidgetType type = WidgetType.valueOf(typeString);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(getApplicationContext());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                getApplicationContext(), type.getProviderClass()));
        AppLog.d("UpdateWidgetService", "doUpdate(): widget Ids:" + Arrays.toString(allWidgetIds));
        // With no widgets of this type placed, nothing is built or sent.
        if (allWidgetIds.length != 0) {
            DaoSession daoSession = ((W2UApplication) getApplication()).getDaoSession();
            List<Location> orderByValidForecast =
                    ForecastDBHelper.getLocationsByOrderOfValidForecasts(daoSession);
            if (orderByValidForecast.isEmpty()) {
                // This fresh view carries only click intents, so the partial update rebinds them
                // without clearing the texts or images already shown.
                RemoteViews views = new RemoteViews(getPackageName(), type.getLayoutId());
                setClickIntents(type, views);
                appWidgetManager.partiallyUpdateAppWidget(allWidgetIds, views);
                return;
            }
            // The list is ordered by the helper, so the first entry is the location to show.
            Location location = orderByValidForecast.get(0);
            RemoteViews views = new RemoteViews(getPackageName(), type.getLayoutId());
            try {
                // Build the forecast model for the first location with a valid forecast
                ForecastModel model = new ForecastModel(location, daoSession, getApplicationContext());
                String refreshTime = "";
                try {
                    // The embedded newline puts the date and time on two lines, e.g.
                    // "07/03\n14:20".
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM\nHH:mm", Locale.US);
                    refreshTime = sdf.format(Calendar.getInstance().getTime());
                } catch (Exception e) {
                    AppLog.e("UpdateWidgetService", e.getMessage());
                }
                views.setTextViewText(R.id.refresh_time, refreshTime);
                // These steps hide the progress bar and show the refresh image, so the refresh
                // control appears idle after an update.
                views.setProgressBar(R.id.refresh_progress, 100, 60, true);
                views.setViewVisibility(R.id.refresh_progress, View.GONE);
                views.setViewVisibility(R.id.refresh_image, View.VISIBLE);

                // A model whose location id is 0 shows a marker icon chosen by the "trackLocation"
                // setting (default true, giving the "on" icon). Any other id hides the marker.
                if (model.getLocationId() == 0L) {
                    views.setImageViewResource(R.id.locationMarker, AppSettings.getAppSettings(this)
                            .getBoolean("trackLocation", true)
                            ? R.drawable.ic_location_on_black_24dp
                            : R.drawable.ic_location_off_black_24dp);
                    views.setViewVisibility(R.id.locationMarker, View.VISIBLE);
                } else
                    views.setViewVisibility(R.id.locationMarker, View.GONE);
                // Set weather data to the widget
                views.setTextViewText(R.id.city, model.getLocationName());
                views.setImageViewResource(R.id.weather_image, model.getWeatherTypeIconId());
                views.setTextViewText(R.id.weather_info, getText(model.getWeatherTypeDescriptionId()));
                views.setTextViewText(R.id.temp,
                        getString(R.string.labelTempertureDegree, model.getTemperature()));
                // WIDGET3 gets only city, icon, description and temperature. Every other type also
                // gets feels-like, humidity, wind and clock.
                if (type != WidgetType.WIDGET3) {
                    views.setTextViewText(R.id.feels_like_info,
                            getString(R.string.labelTempertureDegree, model.getFeelsLike()));
                    views.setTextViewText(R.id.humid_info, getString(R.string.labelHumidityPercent,
                            model.getHumidity()));
                    String wind = model.getWindSpeedText();
                    String windDirection = getString(model.getWindDirectionId());
                    // When the wind text is empty, both wind fields get the empty_space string, so
                    // a direction never shows without a speed.
                    if (wind.isEmpty()) {
                        wind = getString(R.string.empty_space);
                        windDirection = getString(R.string.empty_space);
                    }
                    views.setTextViewText(R.id.wind_info, wind);
                    views.setTextViewText(R.id.wind_direction_info, windDirection);
                    // Filling the clock here means the full update below does not leave the clock
                    // blank until the next minute tick.
                    TickOnMinuteService.setClockView(views);
                }
            } catch (ForecastModelException e) {
                AppLog.d("UpdateWidgetService", "doUpdate: " + e.getMessage());
                // As with no stored locations, a partial update keeps what the widget shows.
                setClickIntents(type, views);
                appWidgetManager.partiallyUpdateAppWidget(allWidgetIds, views);
                return;
            }
            setClickIntents(type, views);
            // A full update replaces the widget's whole view set with this fully filled layout.
            appWidgetManager.updateAppWidget(allWidgetIds, views);
        }
    }

    /**
     * Set intents on reload button, main activity view etc. for selected widget
     */
    private void setClickIntents(WidgetType type, RemoteViews views) {
        // Open the company web site
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.app_company_site_http)));
        // Both activity PendingIntents use request code 0 but wrap intents with different actions
        // and targets, so they stay distinct.
        views.setOnClickPendingIntent(R.id.website,
                PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
        //Open main activity
        Intent mainActivityIntent = new Intent(getApplicationContext(), SplashActivity.class);
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, 0);
        views.setOnClickPendingIntent(R.id.weather_image, mainActivityPendingIntent);
        views.setOnClickPendingIntent(R.id.temp, mainActivityPendingIntent);
        views.setOnClickPendingIntent(R.id.weather_info_box, mainActivityPendingIntent);
        views.setOnClickPendingIntent(R.id.location_info, mainActivityPendingIntent);
        // Only the WIDGET2 layout has its clock made clickable.
        if (type == WidgetType.WIDGET2)
            views.setOnClickPendingIntent(R.id.clock, mainActivityPendingIntent);
        // Reload forecast data with a service for selected widget
        Intent reloadIntent = new Intent(getApplicationContext(), ReloadWidgetService.class);
        reloadIntent.putExtra("WIDGET_TYPE", type.name());
        // PendingIntent matching ignores extras. A per-type request code with FLAG_UPDATE_CURRENT
        // gives each widget type its own reload intent, whose "WIDGET_TYPE" extra is kept current.
        views.setOnClickPendingIntent(R.id.refresh_button,
                PendingIntent.getService(getApplicationContext(), type.getRequestCode(),
                        reloadIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
