/*
 * Receives fused location broadcasts from the pending intent set up by BackgroundLocationService
 * and saves the latest fix's latitude and longitude through CurrentLocation; an intent without a
 * location result, or a result with no last location, is only logged.
 */
package com.fenbera.w2u.locationUpdates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.fenbera.w2u.utils.AppLog;

public class LocationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocationResult.hasResult(intent)) {
            AppLog.w(TAG, "Location update was not received.");
        } else {
            AppLog.i(TAG, "Received location update");

            // A result may batch several locations; getLastLocation gives the most recent.
            Location location = LocationResult.extractResult(intent).getLastLocation();
            if (location == null) {
                AppLog.w(TAG, "Location update was null");
            } else {
                CurrentLocation currentLocation = new CurrentLocation(context);
                currentLocation.saveLocation(location.getLatitude(), location.getLongitude());
                AppLog.i(TAG, "Saving location" + "(latitude,longitude) = (" + location.getLatitude() + "," + location.getLongitude() + ")");
            }
        }
    }


}
