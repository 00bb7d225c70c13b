/*
 * Provider for WIDGET2 that, besides the shared hourly alarm, runs TickOnMinuteService for as long
 * as its timers are on.
 */
package com.fenbera.w2u.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.fenbera.w2u.utils.AppLog;

public class AppWidget2 extends AbstractAppWidget {

    public AppWidget2() {
        super(WidgetType.WIDGET2);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);


        AppLog.d(getLog(), "Update clock view.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    protected void disableTimers(Context context) {
        // The service is stopped even when the superclass keeps the hourly alarm for other
        // widgets. After time or timezone changes, onReceive calls this and then enableTimers,
        // which restarts it.
        super.disableTimers(context);

        AppLog.d(getLog(), "Turning off minute timer.");
        context.stopService(new Intent(context, TickOnMinuteService.class));
    }

    @Override
    protected void enableTimers(Context context) {
        super.enableTimers(context);
        AppLog.d(getLog(), "Turning on minute timer.");
        context.startService(new Intent(context, TickOnMinuteService.class));
    }

    @Override
    protected String getLog() {
        return "AppWidget2";
    }
}
