/*
 * An IntentService that, for each intent on its worker thread, connects a Google Play services
 * client and asks the fused location provider for balanced-power updates, delivered as broadcasts
 * to LocationReceiver. It then holds the worker thread so updates can arrive before the service
 * stops. The client and pending intent are fields shared by onHandleIntent and onDestroy, which
 * removes the updates and disconnects. When location permission is missing, it sends a local
 * ASK_PERMISSIONS broadcast instead.
 */
package com.fenbera.w2u.locationUpdates;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.fenbera.w2u.utils.AppLog;

import java.util.concurrent.TimeUnit;

public class BackgroundLocationService extends IntentService {
    private static final String TAG = "BackgroundLocationService";
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;

    public BackgroundLocationService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.i(TAG, "onDestroy");
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.i(TAG, "onHandleIntent");
        // A client left by an earlier intent is released, as in onDestroy, before it is replaced.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();

        // Waits up to 30 seconds; blocking is allowed because onHandleIntent runs off the main
        // thread. On failure only a log entry is written and no updates are requested.
        ConnectionResult connectionResult = googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess()) {
            AppLog.e(TAG, "Unable to connect to GoogleApiClient: " + connectionResult.getErrorMessage());
        } else {
            try {
                AppLog.i(TAG, "Requesting location updates");
                Intent broadcastIntent = new Intent(this, LocationReceiver.class);
                // FLAG_UPDATE_CURRENT reuses an existing pending intent with the same request code
                // and target, updating its extras, so repeated intents do not stack new ones.
                pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 5581, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Updates are asked for every 10000 ms, accepted as often as every 1000 ms.
                locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(10000).setFastestInterval(1000);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
                try {
                    // Sleeping 100000 ms, 100 seconds, keeps onHandleIntent from returning; once
                    // the queue empties the IntentService stops and onDestroy removes the updates,
                    // so they flow for about this long.
                    Thread.sleep(100000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (SecurityException se) {
                // requestLocationUpdates throws SecurityException when location permission is not
                // granted.
                AppLog.e(TAG, "Permissions are not granted: " + se.getMessage());
                Intent message = new Intent("com.fenbera.w2u.intent.action.DATA_UPDATE_EVENT");
                message.putExtra("message", "ASK_PERMISSIONS");
                LocalBroadcastManager.getInstance(this).sendBroadcast(message);
            }

        }
    }
}
