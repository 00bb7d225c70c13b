/*
 * Refreshes all weather data in the background and shows progress on every placed widget.
 * onStartCommand stores each type's widget ids in WidgetIdCache and launches RefreshTask. Its
 * onPreExecute swaps the refresh icon for a spinner, and its doInBackground calls
 * WeatherUpdateService.fetchAllDataSync. When the task finishes the service stops itself, and
 * onDestroy restores the icon and broadcasts an hourly update so the widgets redraw with the new
 * data.
 */
package com.fenbera.w2u.widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.fenbera.w2u.R;
import com.fenbera.w2u.WeatherUpdateService;
import com.fenbera.w2u.utils.AppLog;

import java.util.Arrays;

public class ReloadWidgetService extends Service {
    /**
     * Read by AbstractAppWidget to ignore hourly update broadcasts while this service is alive;
     * cleared in onDestroy just before the redraw broadcast.
     */
    public static boolean isRunning;
    /**
     * True only while doInBackground runs, so a start command arriving then is refused rather than
     * launching a second RefreshTask.
     */
    private static boolean refreshing;
    private AppWidgetManager appWidgetManager;
    private WidgetIdCache idCache;

    @Override
    public void onCreate() {

        AppLog.d("ReloadWidgetService", "onCreate");
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        idCache = new WidgetIdCache();



        AppLog.i("ReloadWidgetService", "Found following app widget manager: " + appWidgetManager.toString());
        refreshing = false;
        isRunning = true;
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        AppLog.d("ReloadWidgetService", "onDestroy");
        for (WidgetType widgetType : WidgetType.values()) {
            RemoteViews views = new RemoteViews(getPackageName(), widgetType.getLayoutId());
            views.setViewVisibility(R.id.refresh_image, View.VISIBLE);
            views.setViewVisibility(R.id.refresh_progress, View.GONE);
            appWidgetManager.partiallyUpdateAppWidget(idCache.idsFor(widgetType), views);
        }

        isRunning = false;
        AbstractAppWidget.updateWidgets(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as on a sticky restart, or a start during an active fetch falls through
        // to the default return.
        if (intent != null && !refreshing) {
            // Sends the FIX_WIDGET_ALARMS broadcast so the widget providers re-arm their hourly
            // alarm.
            AbstractAppWidget.fixWidgetAlarms(getApplicationContext());
            try {
                for (WidgetType widgetType : WidgetType.values()) {
                    Class<?> widgetClass = widgetType.getProviderClass();
                    ComponentName componentName = new ComponentName(getApplicationContext(), widgetClass);
                    // Ids must be stored before RefreshTask runs, since onPreExecute and onDestroy
                    // reach widgets only through this cache.
                    idCache.idsByType[widgetType.ordinal()] = appWidgetManager.getAppWidgetIds(componentName);
                    AppLog.i("ReloadWidgetService", "WidgetManager: " + widgetClass.getName() + " found following app widget IDs: " + Arrays.toString(idCache.idsFor(widgetType)));
                }

                RefreshTask rt = new RefreshTask();
                rt.execute();
            } catch (Exception e) {
                AppLog.e("ReloadWidgetService", e.getMessage());
                this.stopSelf();
            }

            return START_STICKY;
        } else {
            AppLog.e("ReloadWidgetService", "Cannot process. Exiting..");
            return super.onStartCommand(intent, flags, startId);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds widget ids indexed by WidgetType ordinal. Every slot starts as an empty array, so
     * onDestroy before any start command updates no widgets.
     */
    private final class WidgetIdCache {

        int[][] idsByType;

        WidgetIdCache() {
            int widgetTypesLen = WidgetType.values().length;
            idsByType = new int[WidgetType.values().length][];
            for (int i = 0; i < widgetTypesLen; i++) {
                idsByType[i] = new int[0];
            }
        }

        final int[] idsFor(WidgetType type) {
            int idx = type.ordinal();
            return idsByType[idx];
        }
    }

    private final class RefreshTask extends AsyncTask {
        private RefreshTask() {
        }

        @Override
        protected final void onPostExecute(Object output) {
            super.onPostExecute(output);
            // Stops the service whether the fetch succeeded or not, which leads to onDestroy and
            // the widget redraw.
            ReloadWidgetService.this.stopSelf();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AppLog.d("ReloadWidgetService", "RefreshTask doInBackground");
            ReloadWidgetService.refreshing = true;
            boolean ok = WeatherUpdateService.fetchAllDataSync(ReloadWidgetService.this.getApplicationContext());
            ReloadWidgetService.refreshing = false;
            return ok;
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
        }

        @Override
        protected final void onPreExecute() {
            for (WidgetType widgetType : WidgetType.values()) {
                RemoteViews rv = new RemoteViews(ReloadWidgetService.this.getPackageName(), widgetType.getLayoutId());
                rv.setViewVisibility(R.id.refresh_image, View.GONE);
                // The bar is indeterminate, so the 100 and 60 values do not show.
                rv.setProgressBar(R.id.refresh_progress, 100, 60, true);
                rv.setViewVisibility(R.id.refresh_progress, View.VISIBLE);
                appWidgetManager.partiallyUpdateAppWidget(idCache.idsFor(widgetType), rv);
            }

            super.onPreExecute();
        }
    }
}
