/*
 * Holds the key names for the service's private preferences file and opens that file through the
 * application context. Every caller therefore gets the same "Service_prefs" file, which is
 * separate from the default preferences that hold language and theme.
 */
package com.fenbera.w2u.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class ServiceSettings {

    public static final String KEY_LAST_FORECASTS_UPDATE = "lastFUpdate";
    public static final String KEY_LAST_CURRENT_FORECAST_UPDATE = "lastCFUpdate";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LAST_DATA_UPDATE_TIME = "lastDataUpdateTime";
    public static final String KEY_BUG_REPORT = "bugReport";
    public static final String KEY_BUG_USER_INFO = "bugUserInfo";


    public static SharedPreferences getServiceSettings(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("Service_prefs", Context.MODE_PRIVATE);
    }
}
