/*
 * Requests the report list for the last stored location from a web service and saves each returned
 * report in the local database. fetchData builds the request body, calls WebServiceHelper.getData,
 * and passes any non-null reply to storeReports, whose outcome isUpdated then returns. fetchData
 * must run before isUpdated; until then isUpdated returns false.
 */
package com.fenbera.w2u.reporter;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbera.w2u.R;
import com.fenbera.w2u.locationUpdates.CurrentLocation;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ServiceSettings;
import com.fenbera.w2u.utils.WebServiceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporterData {

	private boolean updated = false;

	private SharedPreferences appSettings;
	private SharedPreferences serviceSettings;
	private final Context context;

	private DAOMeteoReporter dao;

	public ReporterData(Context context, Context ownerService) {
		AppLog.i("ReporterData", "[ReporterData()]");
		
		serviceSettings = ServiceSettings.getServiceSettings(context);
		appSettings = AppSettings.getAppSettings(ownerService);
		
		// The DAO is created here, but it is only opened and closed inside storeReports.
		dao = new DAOMeteoReporter(context);
		
		this.context = context;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void fetchData() {
		AppLog.i("ReporterData", "[fetchData()]");
		
		// Build json object with the last coordinates to send to server
		JSONObject jsonObject = new JSONObject();
		try {
			// Each coordinate is read through its own CurrentLocation, built from the same service
			// settings.
			jsonObject.put("lat",
					new CurrentLocation(serviceSettings).getLatitude());
			jsonObject.put("lon", new CurrentLocation(serviceSettings)
					.getLongitude());
			jsonObject.put("v", context.getString(R.string.app_version));
			
			JSONArray lastUpdatesArray = new JSONArray();
			
			// The updates array holds a single empty object.
			lastUpdatesArray.put(new JSONObject());

			jsonObject.put("updates", lastUpdatesArray);
			
			AppLog.i("ReporterData", jsonObject.toString());
		} catch (JSONException e) {
			// On a JSON error the request is still sent, with whatever keys were added before the
			// failure.
			AppLog.e("ReporterData", e.getMessage());
		}

		// Gets data from web service
		String jsonData = WebServiceHelper
				.getData(
						"http://www.meteo-service.example/met-reports/reportlist.php",
						jsonObject);

		// A null reply leaves updated false, so FetchReportsService neither records the time nor
		// refreshes the widget.
		if (jsonData != null) {
			updated = storeReports(jsonData);
		}
	}


	private boolean storeReports(String jsonData) {

		boolean result = false;

		if (jsonData != null) {

			try {
				JSONArray jsonArray = new JSONArray(jsonData);
				
				AppLog.i("ReporterData", "Number of entries recieved from server: " + jsonArray.length());

				// isNull also returns true for an index past the end, so an empty array, or one
				// whose first entry is null, returns false here before the length check.
				if (jsonArray.isNull(0)) {
					return false;
				}

				int numberReports = jsonArray.length();

				if (numberReports <= 0) {
					return result;
				}
				
				// One timestamp in seconds is shared by every report stored in this batch.
				long now = System.currentTimeMillis()/1000;
				
				dao.open();
				
				// Store reports one by one
				for (int i = 0; i < numberReports; i++) {
					AppLog.i("ReporterData", jsonArray.getJSONObject(i).toString());
					// Converts the JSONObject to a MeteoReport and stores it in the db
					try {
						// Each entry has its own try, so one malformed report is logged and
						// skipped while the rest are still stored.
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						MeteoReport report = new MeteoReport(jsonObject);
						report.setCreatedAt(now);
						
						if (dao.createReport(report)) {
							// if at least one report is saved, result is true;
							result = true;
						}
					} catch (Exception e) {
						AppLog.e("ReporterData", e.getMessage());
					}
				}
				dao.close();
			} catch (Exception e) {
				AppLog.e("ReporterData", e.getMessage());
			}
		}

		return result;
	}

}
