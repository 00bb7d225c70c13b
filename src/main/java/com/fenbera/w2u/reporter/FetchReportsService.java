/*
 * Runs on each alarm from AlarmFetchMeteoReports, on the IntentService worker thread. It fetches
 * reports through ReporterData only when the last successful fetch is at least FETCH_INTERVAL old,
 * records that time in app settings, and broadcasts ACTION_REFRESH so the widget reloads its list.
 */
package com.fenbera.w2u.reporter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;

public class FetchReportsService extends IntentService {

	public static final long FETCH_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	public FetchReportsService() {
		super("FetchReportsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.i("FetchReportsService", "Fetching meteo report data ...");
		SharedPreferences settings = AppSettings.getAppSettings(this);
		
		// Check when was the moment of last update
		long lastUpdate = settings.getLong("lastReportsUpdate", 0);

		long currentTime = System.currentTimeMillis();
		// Fetch only if the last update is older than the fetch interval
		if (currentTime - lastUpdate >= FETCH_INTERVAL) {
			// Gets reports
			ReporterData reportData = new ReporterData(getApplicationContext(), this);
			reportData.fetchData();
			
			if (reportData.isUpdated()) {
				Editor editor = settings.edit();
				// Stored only after a successful update, so a failed fetch is retried at the next
				// alarm.
				editor.putLong("lastReportsUpdate", currentTime);
				
				editor.commit();
				
				Intent widgetUpdateIntent = new Intent();
				widgetUpdateIntent.setAction(ReporterWidgetManager.ACTION_REFRESH);
				// ReporterWidgetManager.onReceive handles this action by notifying the report list
				// that its data changed.
				sendBroadcast(widgetUpdateIntent);
			}
			
		} else {
			AppLog.i("FetchReportsService", "Already fetched.");
		}

	}

}
