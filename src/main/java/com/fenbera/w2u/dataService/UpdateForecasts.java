/*
 * Refreshes forecasts for all saved locations in one request. prepareRequest loads the locations,
 * seeding five defaults when the table is empty, and sends their geo ids with matching data
 * stamps. It also fills geoIdToLocationId, which storeForecastData then uses to map each reply
 * entry back to a database row. These two must run in that order on the same instance, as update
 * does. afterUpdate stamps the time of the last successful run.
 */
package com.fenbera.w2u.dataService;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LongSparseArray;

import com.fenbera.w2u.R;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.db.LocationDao;
import com.fenbera.w2u.forecast.ForecastDataParser;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.DateTimeUtils;
import com.fenbera.w2u.utils.ServiceSettings;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateForecasts extends UpdateForecastAbstraction {
    private static final String TAG = UpdateForecasts.class.getSimpleName();
    /**
     * Maps server geo ids to local location ids; it is rebuilt on every prepareRequest and is null
     * until the first one.
     */
    private LongSparseArray<Long> geoIdToLocationId;

    public UpdateForecasts(Context context) {
        super(context);
    }

    @Override
    protected JSONObject prepareRequest() {
        LocationDao locationDao = daoSession.getLocationDao();
        List<Location> locationList = locationDao.loadAll();
        //If sync for first time (generate dummy locations)
        if (locationList.size() == 0) {
            try {
                JSONArray locations = new JSONArray("[{\"id\":802063,\"lo\":-0.116667,\"al\":14,\"cn\":\"London\",\"c\":\"United Kingdom\",\"cl\":\"en-GB\",\"dg\":0,\"tz\":\"Europe/London\",\"la\":51.5,\"po\":7421228,\"cc\":\"gb\"},{\"id\":2461933,\"lo\":-74.0064,\"al\":53,\"cn\":\"New York\",\"c\":\"New Jersey, USA\",\"cl\":\"en-US\",\"dg\":1,\"tz\":\"America/New_York\",\"la\":40.7142,\"po\":8107916,\"cc\":\"us-nj\"},{\"id\":1202554,\"lo\":139.751,\"al\":28,\"cn\":\"Tokyo\",\"c\":\"Japan\",\"cl\":\"ja-JP\",\"dg\":0,\"tz\":\"Asia/Tokyo\",\"la\":35.685,\"po\":31480498,\"cc\":\"jp\"},{\"id\":2014667,\"lo\":37.6156,\"al\":144,\"cn\":\"Moscow\",\"c\":\"Russia Euro\",\"cl\":\"ru-RU\",\"dg\":0,\"tz\":\"Europe/Moscow\",\"la\":55.7522,\"po\":10381288,\"cc\":\"ru-e\"},{\"id\":768039,\"lo\":2.33333,\"al\":47,\"cn\":\"Paris\",\"c\":\"France\",\"cl\":\"fr-FR\",\"dg\":0,\"tz\":\"Europe/Paris\",\"la\":48.8667,\"po\":2110694,\"cc\":\"fr\"}]");
                for (int i = 0; i < locations.length(); i++) {
                    ForecastDataParser dataParser = new ForecastDataParser(i+1);
                    Location location = dataParser.parseLocation((JSONObject)locations.get(i));
                    location.setOrder((short) (i+1));
                    locationDao.insert(location);
                }
            } catch (JSONException e) {
                // A parse error is only printed; the list is reloaded anyway and may still be
                // empty, which gives a request with empty arrays.
                e.printStackTrace();
            }

            //After locations stored, load list of locations
            locationList = locationDao.loadAll();
        }

        JSONArray geoIds = new JSONArray();
        JSONArray dataStamps = new JSONArray();
        geoIdToLocationId = new LongSparseArray<>();

        for (Location location : locationList) {
            // Locations with geoId 0 are left out of both the request and the map. geoIds and
            // dataStamps grow together, so index i of each describes the same location. A
            // duplicate geoId keeps the last location's id in the map.
            if (location.getGeoId() != 0) {
                geoIds.put(location.getGeoId());
                dataStamps.put(location.getDataStamp());
                geoIdToLocationId.append(location.getGeoId(), location.getId());
            }
        }
        JSONObject reqData = new JSONObject();
        try {
            reqData.put("v", appContext.getString(R.string.app_version));
            reqData.put("lat", 0);
            reqData.put("lon", 0);
            reqData.put("cities", geoIds).put("updates", dataStamps);
            AppLog.i(TAG, reqData.toString());
        } catch (JSONException e) {
            AppLog.e(TAG, e.getMessage());
        }
        return reqData;
    }

    @Override
    protected boolean storeForecastData(JSONArray jsonData) {
        boolean isSuccess = false;
        // Each entry is handled on its own, so a bad one is logged and skipped without losing the
        // others; the result is true when at least one entry was stored.
        for (int index = 0; index < jsonData.length(); index++) {
            try {

                JSONObject responseData = jsonData.getJSONObject(index);
                AppLog.i(TAG, "Processing: " + responseData.toString());

                String keyMainResponse = responseData.names().get(0).toString();
                JSONObject keyMainResponseJsonData = responseData.getJSONObject(keyMainResponse);

                // The entry's first key is the geo id as digits: "802063" gives 802063, which the
                // map turns into a local id. A non-numeric key throws here. A geo id missing from
                // the map makes get return null, and unboxing it throws. In both cases the entry
                // is skipped.
                long geoId = Long.parseLong(keyMainResponse);
                AppLog.i(TAG, "geoId: " + geoId);
                //Get the id associated with the geoId received.
                long locationId = geoIdToLocationId.get(geoId);
                AppLog.i(TAG, "locationId: " + locationId);
                AppLog.i(TAG, "geoId2LocationId: " + geoIdToLocationId.toString());

                ForecastDataParser parser = new ForecastDataParser(locationId);
                parser.parseAndStore(daoSession, keyMainResponseJsonData);
                isSuccess = true;
            } catch (Exception e) {
                AppLog.e(TAG, e.getMessage());
            }
        }

        return isSuccess;
    }

    @Override
    protected void afterUpdate() {
        // Writes lastFUpdate for this class and the shared lastDataUpdateTime in the device's
        // default time zone.
        SharedPreferences serviceSettings = ServiceSettings.getServiceSettings(appContext);
        DateTime time = new DateTime();
        serviceSettings.edit()
                .putLong("lastFUpdate", time.getMillis())
                .putString("lastDataUpdateTime", DateTimeUtils.DATE_TIME_FORMATTER
                        .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault())).print(time))
                .apply();
    }
}
