/*
 * Serves as the AppWidgetProvider for the report list widget. onUpdate attaches each widget's list
 * to ReporterWidgetService as a remote adapter, and wires item clicks and the write-report icon to
 * broadcasts back to this class. onReceive turns those broadcasts, and ACTION_REFRESH from
 * FetchReportsService, into opening a link, opening ReporterActivity or reloading the list data.
 * onEnabled and onDisabled start and cancel the fetch alarm when the first widget is added and the
 * last one removed.
 */
package com.fenbera.w2u.reporter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppLog;

public class ReporterWidgetManager extends AppWidgetProvider {
	
	public static final String FIX_WIDGET_ALARMS = "com.fenbera.w2u.widget.FIX_WIDGET_ALARMS";
	public static final String ACTION_REFRESH = "com.fenbera.w2u.reporter.widget.ACTION_REFRESH";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppLog.d("ReporterWidgetManager", "Update of app widgets..");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for (int appWidgetId : appWidgetIds) {
			Intent actionIntent = new Intent(context, ReporterWidgetService.class);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_reporter);

			// The list items are supplied by ReporterWidgetService through this collection
			// adapter.
			rv.setRemoteAdapter(R.id.bodyreportlist, actionIntent);

			// Item click pending intent
			Intent clickIntent = new Intent(context, ReporterWidgetManager.class);
			clickIntent.setAction("com.fenbera.w2u.reporter.widget.ACTION_ITEM_CLICK");
			PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
					context, 0, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Items in a collection view use this shared template; each item's fill-in intent is
			// merged into it, and onReceive opens the merged intent's data URI when one is
			// present.
			rv.setPendingIntentTemplate(R.id.bodyreportlist, clickPendingIntent);
			
			// Pending intent for write report
			Intent reportIntent = new Intent(context, ReporterWidgetManager.class);
			reportIntent.setAction("com.fenbera.w2u.reporter.widget.ACTION_WRITE_REPORT_CLICK");
			reportIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Both pending intents use request code 0 but differ by action, so they stay separate
			// PendingIntents.
			PendingIntent writeReportPendingIntent = PendingIntent.getBroadcast(
					context, 0, reportIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.writereporticon, writeReportPendingIntent);
			
			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget actions to onUpdate, onEnabled and
		// onDisabled, so it must stay.
		super.onReceive(context, intent);
		
		String action = intent.getAction();
		
		if (ReporterWidgetManager.ACTION_REFRESH.equals(action)) {
			
			AppLog.i("ReporterWidgetManager", action);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context, ReporterWidgetManager.class);
			// Covers every placed instance of this widget; notifyAppWidgetViewDataChanged makes
			// each list's factory reload its data.
			int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
			// Now update all widgets
			manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.bodyreportlist);
			
		} else if ("com.fenbera.w2u.reporter.widget.ACTION_ITEM_CLICK".equals(action)) {
			
			AppLog.i("ReporterWidgetManager", action);
			
			Uri link = intent.getData();
			if (link != null) {
				Intent viewintent = new Intent(Intent.ACTION_VIEW, link);
				// NEW_TASK is required because a broadcast receiver's context has no activity task
				// to start into.
				viewintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(viewintent);
			}
		} else if ("com.fenbera.w2u.reporter.widget.ACTION_WRITE_REPORT_CLICK".contains(action)) {
			
			AppLog.i("ReporterWidgetManager", action);
			
			Intent reporterIntent = new Intent(context, ReporterActivity.class);
			reporterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(reporterIntent);
			
		} else {
			AppLog.i("ReporterWidgetManager", action);

		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		AppLog.i("ReporterWidgetManager", "Turning on timers.");
		// Runs when the first instance is placed; startScheduling skips this if the alarm already
		// exists.
		new AlarmFetchMeteoReports().startScheduling(context, true);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		AppLog.i("ReporterWidgetManager", "Turning off timers.");
		// Runs when the last instance is removed, cancelling both the alarm and its PendingIntent.
		new AlarmFetchMeteoReports().startScheduling(context, false);
	}
}
