/*
 * Names the keys under which app settings live in the default SharedPreferences, and returns that
 * store so every caller reads and writes the same preferences.
 */
package com.fenbera.w2u.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppSettings
{
    public static final String KEY_APP_BUILD = "appBuild";
    public static final String KEY_APP_COMPANY = "appCompany";
    public static final String KEY_APP_COMPANY_WEBSITE = "appCompanyWebsite";
    public static final String KEY_APP_LICENCE = "appLicence";
    public static final String KEY_APP_NAME = "appName";
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_APP_CONSENT = "appConsent";
    public static final String KEY_APP_FIRST_START = "firstStart";
    public static final String KEY_APP_CHECK_UPDATE = "appCheckUpdate";

    public static final String KEY_REPORT_BUG = "reportBug";
    public static final String KEY_CATEGORY_APP_INFO = "appInfoCategory";

    public static final String KEY_UPDATE_SCHEDULE = "updateSchedule";
    public static final String KEY_AUTO_UPDATE = "autoUpdate";
    public static final String KEY_LAST_DATA_UPDATE = "lastDataUpdate";
    public static final String KEY_LAST_REPORTS_UPDATE = "lastReportsUpdate";
    public static final String KEY_THEME = "theme";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_NOTIFY = "notify";
    public static final String KEY_NOTIFY_LOCATION = "notifyLocation";
    public static final String KEY_TRACK_LOCATION = "trackLocation";
    public static final String KEY_NOTIFY_ALERTS = "notifyAlerts";
    public static final String KEY_NOTIFY_ALERTS_SOUND = "notifyAlertsSound";
    public static final String KEY_LAST_CANCELED_NOTIFICATION = "lastCanceledNotification";
    /**
     * Holds a TemperatureUnit constant name, and ForecastHelper.isCelsius treats any other value
     * as Celsius.
     */
    public static final String KEY_TEMPERATURE = "temperature";
    /**
     * Holds a WindSpeed constant name, read by ForecastHelper.getLocalWindSpeed, which throws on
     * any other value.
     */
    public static final String KEY_WIND_SPEED_UNIT = "windSpeedUnits";

    /**
     * The default store is derived from the context's package, so any Context of the app yields
     * the same preferences.
     */
    public static SharedPreferences getAppSettings(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
