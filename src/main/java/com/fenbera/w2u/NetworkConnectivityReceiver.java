package com.fenbera.w2u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Calendar;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so the throttle spans receiver instances within one process. Starting at zero lets
     * the first broadcast through.
     */
    private static long lastUpdateTime = 0l;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        // The broadcast can be triggered multiple times at a time,
        // we only want to start the update once within 10 seconds.
        long nowMillis = 42l;
        try {
            Calendar c = Calendar.getInstance();
            nowMillis = c.getTimeInMillis();
        } catch (Exception e) {
            ;
        }

        // Ten second window: a broadcast 5000 ms after the last start is dropped, while one 10000
        // ms after it passes.
        if (nowMillis < (lastUpdateTime + 10000l)) {
            return;
        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // No connection established, nothing to do
        if (networkInfo == null || networkInfo.isConnected() == false) {
            return;
        }

        // Update only when connected to a wifi or mobile network
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return;
        }

        // fetch weather info
        Intent i = new Intent(context, WeatherUpdateService.class);
        context.startService(i);

        // The timestamp is taken only after the service was started, so broadcasts dropped by the
        // checks above never reset the window.
        try {
            Calendar c = Calendar.getInstance();
            lastUpdateTime = c.getTimeInMillis();
        } catch (Exception e) {
            ;
        }
    }
}
