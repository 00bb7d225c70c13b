/*
 * Shared provider logic for the app's widget types: each update, and each hourly broadcast, starts
 * UpdateWidgetService with the subclass's WidgetType name. It also keeps one hourly alarm for all
 * widget types. The alarm is armed when a provider is first enabled and re-armed on clock,
 * timezone or package changes and on FIX_WIDGET_ALARMS. It is cancelled only when no widget of any
 * type remains. Hourly broadcasts are dropped while ReloadWidgetService reports that it is
 * running.
 */
package com.fenbera.w2u.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fenbera.w2u.utils.AppLog;

import java.util.Arrays;
import java.util.Calendar;

public abstract class AbstractAppWidget extends AppWidgetProvider {
    public static final String WIDGET_UPDATE_ON_HOUR = "com.fenbera.w2u.widget.WIDGET_UPDATE_ON_HOUR";
    public static final String FIX_WIDGET_ALARMS = "com.fenbera.w2u.widget.FIX_WIDGET_ALARMS";

    protected static final String KEY_WIDGET_TYPE = "WIDGET_TYPE";
    /**
     * Set by each subclass constructor; its name travels to UpdateWidgetService as the
     * KEY_WIDGET_TYPE extra.
     */
    private WidgetType widgetType;

    public AbstractAppWidget(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.d(getLog(), "Update of app widget ids: " + Arrays.toString(appWidgetIds));
        startUpdateService(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches standard widget actions to onUpdate, onEnabled and onDisabled
        // before the custom actions below are checked.
        super.onReceive(context, intent);
        if (intent == null) {
            AppLog.e(getLog(), "Intent is null");
            return;
        }

        String action = intent.getAction();
        AppLog.i(getLog(), "Received action " + action);

        // ReloadWidgetService sends WIDGET_UPDATE_ON_HOUR again from onDestroy after clearing
        // isRunning, so an update skipped here is delivered once the reload ends.
        if (ReloadWidgetService.isRunning && WIDGET_UPDATE_ON_HOUR.equals(action)) {
            AppLog.i(getLog(), "ReloadWidgetService is running. Ignoring " + action);
            return;
        }


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName component = intent.getComponent();
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);

        AppLog.d(getLog(), "onReceive() widget ids: " + Arrays.toString(appWidgetIds));
        if (appWidgetIds.length == 0) {
            return;
        }

        if (FIX_WIDGET_ALARMS.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // Widgets exist at this point, so the superclass part keeps the alarm. enableTimers
            // then registers it again with a matching PendingIntent, which replaces the old one
            // and recomputes the first trigger from the current clock.
            disableTimers(context);
            enableTimers(context);
        }

        if (WIDGET_UPDATE_ON_HOUR.equals(action)) {
            startUpdateService(context);
        }
    }

    private void startUpdateService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, UpdateWidgetService.class);
            serviceIntent.putExtra(KEY_WIDGET_TYPE, widgetType.name());
            context.startService(serviceIntent);
        } catch (Exception e) {
            AppLog.e(getLog(), e.getMessage());
        }
    }

    protected abstract String getLog();

    /**
     * Request code 9001 and the fixed action give the same PendingIntent identity every time, so
     * the alarm set in enableTimers is the one that gets replaced on re-arm and found by cancel.
     */
    private static PendingIntent createHourlyUpdateIntent(Context context) {
        Intent intent = new Intent(WIDGET_UPDATE_ON_HOUR);
        return PendingIntent.getBroadcast(context, 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        enableTimers(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        disableTimers(context);
    }

    protected void disableTimers(Context context) {
        AppLog.d(getLog(), "Widget Provider disabled. Turning off timers..");

        // The hourly alarm is shared by all widget types, so it stays while any of their widgets does.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (WidgetType type : WidgetType.values()) {
            // Returning early keeps the alarm while any widget of any type remains; subclass
            // overrides still run their own code after this returns.
            if (appWidgetManager.getAppWidgetIds(new ComponentName(context, type.getProviderClass())).length != 0) {
                return;
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(createHourlyUpdateIntent(context));
        }
    }

    protected void enableTimers(Context context) {
        AppLog.d(getLog(), "Widget Provider enabled. Turning on timers..");

        // Rounds up to the next full hour: at 14:37:12, adding one hour gives 15:37:12, and
        // clearing minutes, seconds and milliseconds then gives 15:00:00.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis()); //now
        c.add(Calendar.HOUR, 1); //next hour
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, and inexact repeating lets the system batch the hourly
        // trigger.
        am.setInexactRepeating(AlarmManager.RTC, c.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, createHourlyUpdateIntent(context));
    }


    public static void updateWidgets(Context context) {
        Intent broadcastIntent = new Intent(AbstractAppWidget.WIDGET_UPDATE_ON_HOUR);
        context.sendBroadcast(broadcastIntent);
    }


    public static void fixWidgetAlarms(Context context) {
        Intent broadcastIntent = new Intent(AbstractAppWidget.FIX_WIDGET_ALARMS);
        context.sendBroadcast(broadcastIntent);
    }

}
