/*
 * Fetches and stores the forecast for one point given by latitude and longitude, as one step of
 * the update flow in UpdateForecastAbstraction. prepareRequest sends the coordinates with empty
 * city and update lists. storeForecastData accepts a reply with exactly one entry and saves it
 * through a parser built with location id 0. afterUpdate records when that happened. The
 * coordinates are fixed at construction, so a new position needs a new instance.
 */
package com.fenbera.w2u.dataService;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbera.w2u.R;
import com.fenbera.w2u.forecast.ForecastDataParser;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.DateTimeUtils;
import com.fenbera.w2u.utils.ServiceSettings;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCurrentForecast extends UpdateForecastAbstraction {
    private static final String TAG = UpdateCurrentForecast.class.getSimpleName();
    private double latitude;
    private double longitude;

    public UpdateCurrentForecast(Context context, double latitude, double longitude) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected JSONObject prepareRequest() {
        JSONObject json = new JSONObject();
			try {
				json.put("lat", latitude);
				json.put("lon", longitude);
				json.put("v", appContext.getString(R.string.app_version));
				// put returns the same JSONObject, so the chained call adds "updates" beside
				// "cities" rather than inside it.
				json.put("cities", new JSONArray()).put("updates", new JSONArray());
                AppLog.i(TAG, "Requesting: " + json.toString());
            } catch (JSONException e) {
                AppLog.e(TAG, e.getMessage());
			}
		return json;
	}

    @Override
    protected boolean storeForecastData(JSONArray jsonData) {
        // Any other count, including zero or a reply covering several cities, is treated as a
        // failed store.
        if(jsonData.length() != 1) {
            return false;
        }

        boolean isSuccess = true;
        try {
            //handle the first entry.
            JSONObject responseData = jsonData.getJSONObject(0);
            AppLog.i(TAG, "Processing: " + responseData.toString());

            // Only the first key of the entry is read; a key not starting with "D" is rejected
            // before anything is stored.
            String keyMainResponse = responseData.names().get(0).toString();
            //Validate data.
            if (!keyMainResponse.startsWith("D")) {
                AppLog.e(TAG, "Data format is invalid: " + responseData.toString());
                return false;
            }
            //Parse and store current location
            ForecastDataParser parser = new ForecastDataParser(0L);
            JSONObject keyMainResponseJsonData = responseData.getJSONObject(keyMainResponse);
			parser.parseAndStore(daoSession, keyMainResponseJsonData);
        } catch (Exception e) {
            // Any parse or storage error, including an entry with no keys, where names() is null,
            // ends in false.
            AppLog.e(TAG, e.getMessage());
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    protected void afterUpdate() {
        // Only lastCFUpdate is specific to this class; lastDataUpdateTime is also written by
        // UpdateForecasts, so it holds whichever update finished last, formatted in the device's
        // default time zone.
        SharedPreferences serviceSettings = ServiceSettings.getServiceSettings(appContext);
        DateTime time = new DateTime();
        serviceSettings.edit()
                .putLong("lastCFUpdate", time.getMillis())
                .putString("lastDataUpdateTime", DateTimeUtils.DATE_TIME_FORMATTER
                        .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault())).print(time))
                .apply();
    }
}
