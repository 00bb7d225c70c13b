/*
 * Keeps the last known coordinates in service settings, storing each double as its raw long bits
 * so the value is read back exactly.
 */
package com.fenbera.w2u.locationUpdates;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbera.w2u.utils.ServiceSettings;

public class CurrentLocation {
    private SharedPreferences prefs;
    CurrentLocation(Context context){
        prefs = ServiceSettings.getServiceSettings(context);
    }

    public CurrentLocation(SharedPreferences serviceSettings){
        prefs = serviceSettings;
    }

    /**
     * apply writes the change in the background without waiting for it.
     */
    final void saveLocation(double latitude, double longitude){
        long longLatitude = Double.doubleToLongBits(latitude);
        long longLongitude = Double.doubleToLongBits(longitude);
        prefs.edit()
                .putLong("latitude", longLatitude)
                .putLong("longitude", longLongitude)
                .apply();
    }

    public double getLatitude(){
        return getStoredDouble("latitude");
    }

    public double getLongitude(){
        return getStoredDouble("longitude");
    }

    private double getStoredDouble(String key) {
        // A key never written reads as 0 bits, which is 0.0.
        return Double.longBitsToDouble(prefs.getLong(key,0));
    }

    private long getStoredLong(String key){
        return prefs.getLong(key, 0);
    }

    /**
     * True when both stored bit patterns are 0, as before any save; exact coordinates 0.0, 0.0
     * also read as empty.
     */
    public boolean isEmpty() {
        return getStoredLong("latitude")==0 && getStoredLong("longitude")==0;
    }
}
