/*
 * Supplies the rows of a collection widget from locally stored meteo reports. Each time a factory
 * is requested, a background thread asks ReporterData to fetch data and then broadcasts a refresh
 * action. The returned factory reads every report from DAOMeteoReporter on creation and on each
 * data-set change. Its reports list is the state its callbacks share: fetchReports replaces it,
 * getCount sizes the collection from it, and getViewAt turns one entry into a row.
 */
package com.fenbera.w2u.reporter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppLog;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReporterWidgetService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		// A new thread starts on every factory request, and the refresh broadcast goes out only
		// after fetchData returns on that thread.
		new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					ReporterData data = new ReporterData(getApplicationContext(), ReporterWidgetService.this);
					data.fetchData();
					Intent intent = new Intent("com.fenbera.w2u.reporter.widget.ACTION_REFRESH");
					sendBroadcast(intent);
				}
			}
		).start();

		return new ReporterWidgetFactory();
	}

	private final class ReporterWidgetFactory implements RemoteViewsService.RemoteViewsFactory
	{
		private ArrayList<MeteoReport> reports = new ArrayList<>();

		@Override
		public void onCreate()
		{
			AppLog.i("ReporterWidgetFactory", "[onCreate]");
			fetchReports();
		}

		@Override
		public void onDataSetChanged()
		{
			AppLog.i("ReporterWidgetFactory", "[onDataSetChanged]");
			fetchReports();
		}

		@Override
		public void onDestroy()
		{
			AppLog.i("ReporterWidgetFactory", "[onDestroy]");
			if (reports != null && reports.size() > 0)
			{
				reports.clear();
			}
		}

		@Override
		public RemoteViews getViewAt(int position)
		{
			AppLog.i("ReporterWidgetFactory", "[getViewAt]: "+position);

			// An empty list or a position past the end yields null instead of a row.
			if (reports == null || reports.size() <= 0 || position >= reports.size())
			{
				return null;
			}

			RemoteViews row = null;
			try
			{
				MeteoReport report = reports.get(position);
				if (report != null)
				{
					row = new RemoteViews(getPackageName(), R.layout.widget_reporter_row);

					row.setTextViewText(R.id.locationName, report.getLocationName());
					row.setTextViewText(R.id.postedBy, report.getReporter());
					row.setTextViewText(R.id.postedTime, report.getReportedTime());
					// The hour gets an h suffix, so 14 becomes "14h".
					row.setTextViewText(R.id.reportedHour, String.valueOf(report.getForHour())+"h");
					row.setImageViewResource(R.id.reportedWeatherIcon, R.drawable.bright_dan_7);

					// Each row sets only one of these two fields: non-empty text wins, otherwise
					// the temperature is shown with a C suffix, so 12 gives "12C".
					if (!TextUtils.isEmpty(report.getText()))
					{
						row.setTextViewText(R.id.reportedText, report.getText());
					}
					else
					{
						row.setTextViewText(R.id.reportedTemperature, report.getTemp()+"C");
					}

					// Only a data URI built from the report id is attached, and only to the hour
					// view. Android merges it into the pending-intent template of the widget's
					// collection view when that view is tapped.
					Intent intent = new Intent();
					intent.setData(Uri.parse("http://www.google.com/search?q="+report.getId()));
					row.setOnClickFillInIntent(R.id.reportedHour, intent);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return row;
		}

		@Override
		public RemoteViews getLoadingView()
		{
			AppLog.i("ReporterWidgetFactory", "[getLoadingView]");

			RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_reporter_row_loading);
			return view;
		}

		@Override
		public int getViewTypeCount()
		{
			AppLog.i("ReporterWidgetFactory", "[getViewTypeCount]");

			return 2;
		}

		@Override
		public long getItemId(int position)
		{
			AppLog.i("ReporterWidgetFactory", "[getItemId]: "+position);

			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			AppLog.i("ReporterWidgetFactory", "[hasStableIds]");

			return true;
		}

		@Override
		public int getCount()
		{
			AppLog.i("ReporterWidgetFactory", "[getCount]");

			return reports.size();
		}

		private void fetchReports()
		{
			AppLog.i("ReporterWidgetFactory", "[fetchReports()]");

			// The list is cleared and then replaced by the DAO result, which is read between open
			// and close.
			if (reports != null && reports.size() > 0)
			{
				reports.clear();
			}

			DAOMeteoReporter dao = new DAOMeteoReporter(getApplicationContext());
			dao.open();
			reports = dao.getAllReports();
			dao.close();
		}
	}
}
