/*
 * Schedules and cancels a repeating alarm that starts FetchReportsService every FETCH_INTERVAL.
 * The alarm uses one PendingIntent, identified by ID_REFRESHCODE and the service Intent.
 * startScheduling either creates the alarm, but only when no matching PendingIntent exists yet, or
 * cancels both the alarm and that PendingIntent. restart runs the cancel path first and then the
 * create path.
 */
package com.fenbera.w2u.reporter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenbera.w2u.utils.AppLog;

import java.util.Calendar;

public class AlarmFetchMeteoReports {

	public static final int ID_REFRESHCODE = 105;

	public void startScheduling(Context context, boolean activateAlarm) {
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// create an Intent, which will start the service
		Intent intent = new Intent(context, FetchReportsService.class);

		if (activateAlarm) {
			// FLAG_NO_CREATE returns null instead of creating an intent, so a non-null result
			// means an alarm from an earlier call is still registered and rescheduling is skipped.
			boolean alarmUp = (PendingIntent.getService(context,
					ID_REFRESHCODE, intent, PendingIntent.FLAG_NO_CREATE) != null);

			if (alarmUp == false) {
				AppLog.i("AlarmFetchMeteoReports", "Feth Alarm is set.");

				Calendar currentTime = Calendar.getInstance();

				currentTime.setTimeInMillis(System.currentTimeMillis());

				currentTime.add(Calendar.MILLISECOND,
						(int) FetchReportsService.FETCH_INTERVAL);

				PendingIntent pIntent = PendingIntent.getService(context,
						ID_REFRESHCODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// RTC uses wall-clock time and does not wake the device; the first run is one
				// interval from now, e.g. now plus 900000 ms for fifteen minutes.
				manager.setRepeating(AlarmManager.RTC,
						currentTime.getTimeInMillis(),
						FetchReportsService.FETCH_INTERVAL, pIntent);
			}
		} else {
			PendingIntent pendingIntent = PendingIntent.getService(context,
					ID_REFRESHCODE, intent, 0);
			manager.cancel(pendingIntent);
			// Cancelling the PendingIntent itself, not only the alarm, is what lets the next
			// FLAG_NO_CREATE check return null so that scheduling can happen again.
			pendingIntent.cancel();
		}
	}

	public void restart(Context context) {
		// Cancel must run first; otherwise the still-existing PendingIntent would make the create
		// path skip.
		startScheduling(context, false);
		startScheduling(context, true);
	}

}
