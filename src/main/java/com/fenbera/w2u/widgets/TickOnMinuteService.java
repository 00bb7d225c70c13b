/*
 * Keeps the clock digits on AppWidget2 widgets current while this started service is alive.
 * onCreate registers a receiver for the system's once-a-minute ACTION_TIME_TICK broadcast. Each
 * tick fills a clock-layout RemoteViews through setClockView and merges it into every placed
 * widget. onDestroy unregisters that receiver. The static setClockView is also called by
 * UpdateWidgetService, so a full forecast update shows the current time at once.
 */
package com.fenbera.w2u.widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TickOnMinuteService extends Service {

    private static final String TAG = "TickOnMinuteService";
    private BroadcastReceiver timeTickReceiver;

    /**
     * Static so it can fill any RemoteViews that has hours and minutes text views, without a
     * service instance.
     */
    public static void setClockView(RemoteViews views) {
        try {
            String clockTime;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

            // "HH:mm" with Locale.US always gives five ASCII characters, e.g. "09:05", so
            // substring(0, 2) is "09" and substring(3) is "05". Any exception is logged and leaves
            // the views unchanged.
            clockTime = sdf.format(Calendar.getInstance().getTime());
            views.setTextViewText(R.id.hours, clockTime.substring(0, 2));
            views.setTextViewText(R.id.minutes, clockTime.substring(3));
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        AppLog.d(TAG, "onCreate");
        timeTickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(getApplicationContext());
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                            getApplicationContext(), AppWidget2.class));
                    if (allWidgetIds.length != 0) {
                        RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_weather_4x2_with_clock);
                        setClockView(views);
                        // A partial update merges only the two clock texts, so the forecast data
                        // set by UpdateWidgetService stays on screen.
                        appWidgetManager.partiallyUpdateAppWidget(allWidgetIds, views);
                    }
                }
            }
        };
        // ACTION_TIME_TICK reaches only receivers registered at runtime, so this receiver lives
        // for the lifetime of the service. onDestroy must unregister it on the same application
        // context.
        getApplicationContext().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "onDestroy");
        if (null != timeTickReceiver)
            getApplicationContext().unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which restores
        // the minute ticks.
        return Service.START_STICKY;
    }
}
