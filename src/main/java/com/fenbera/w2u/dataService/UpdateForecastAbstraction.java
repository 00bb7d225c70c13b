package com.fenbera.w2u.dataService;

import android.content.Context;

import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.alarms.AlarmNotify;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.WebServiceHelper;
import com.fenbera.w2u.widgets.AbstractAppWidget;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * update() handles the request, the widgets and the notify alarm. Subclasses build the request,
 * store the response and record the time.
 */
public abstract class UpdateForecastAbstraction implements UpdateForecast {
    private static final String TAG = UpdateForecastAbstraction.class.getSimpleName();
    protected Context appContext;
    protected DaoSession daoSession;

    protected UpdateForecastAbstraction(Context context) {
        // The application context is kept so this object holds no Activity. The cast requires the
        // application to be W2UApplication.
        appContext = context.getApplicationContext();
        daoSession = ((W2UApplication)appContext).getDaoSession();
    }

    /**
     * Execute forecasts / Location update
     */
    @Override
    public UpdateStatus update() {
        //Send request to server
        String serviceUrl = "https://services.forecast-data.example/android/getData.php";
        String response = WebServiceHelper.getData(serviceUrl, prepareRequest());

        //check if data was received.
        if (response == null) {
            AppLog.e(TAG, "Failed to receive data");
            // A null response means the request itself failed, so nothing else is touched.
            return UpdateStatus.FAILED;
        }

        boolean isChanged = handleResponse(response);

        // Widgets and the notify alarm are refreshed even when nothing was stored, so this also
        // happens on UP_TO_DATE.
        AbstractAppWidget.updateWidgets(appContext);

        if (AppSettings.getAppSettings(appContext).getBoolean("notify", true)) {
            new AlarmNotify().restart(appContext);
        }

        // A false result covers parse and storage errors as well as unchanged data, and all of
        // them return UP_TO_DATE.
        if (!isChanged) {
            AppLog.e(TAG, "Up to date");
            return UpdateStatus.UP_TO_DATE;
        }
        // Runs only after data was stored, so the recorded times reflect the last real change.
        afterUpdate();
        return UpdateStatus.RECEIVED;
    }


    /**
     * Prepare the request JSON to sent to server
     * @return The request JSON
     */
    protected abstract JSONObject prepareRequest();

    /**
     * Handle the forecast data received from server.
     * @param jsonData The response from server
     * @return The result of serving the data. (true - success / false - otherwise)
     */
    protected abstract boolean storeForecastData(JSONArray jsonData);

    /**
     * Hook to implementations to do something after successful update.
     */
    protected abstract void afterUpdate();

    /**
     * Verify if response is valid and handle the response data.
     * @param response Response from server
     */
    private boolean handleResponse(String response) {
        JSONArray jsonData;
        try {
            jsonData = new JSONArray(response);
            AppLog.i(TAG, "Number of entries recieved from server: " + jsonData.length());
        }  catch (Exception e) {
            AppLog.e(TAG, e.getMessage());
            return false;
        }

        // isNull(0) is also true for an empty array, so "[]" counts as no change.
        if(jsonData.isNull(0) || (!storeForecastData(jsonData))) {
            return false;
        }
        return true;
    }
}
