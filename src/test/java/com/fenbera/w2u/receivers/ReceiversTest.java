/*
 * Sends system broadcasts to the app's manifest receivers under Robolectric and checks their
 * effects. These are which alarms are set, how often W2UNotifyService or WeatherUpdateService is
 * started, and whether the ad file cache is cleared. send delivers a broadcast and idles the main
 * looper so receivers finish before the assertions. starts drains the queue of started services,
 * so each count covers only what happened since the previous call. The connectivity test resets a
 * static throttle field by reflection to show that an update starts at most once in ten seconds
 * and only on some network types.
 */
package com.fenbera.w2u.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.NetworkConnectivityReceiver;
import com.fenbera.w2u.WeatherUpdateService;
import com.fenbera.w2u.admore.AdMoreFileCache;
import com.fenbera.w2u.alarms.AlarmsTest;
import com.fenbera.w2u.notify.W2UNotifyService;
import com.fenbera.w2u.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many times the given service was started since the last call. */
    private int starts(Class<?> service) {
        int n = 0;
        // Every queued start is consumed, whether it matches or not, so the next call begins from
        // an empty queue.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            n += i.getComponent().getClassName().equals(service.getName()) ? 1 : 0;
        }
        return n;
    }

    private File adFile() throws Exception {
        // Gets the cache file for an ad URL, created if absent, to see which broadcasts clear the
        // cache.
        File file = new AdMoreFileCache(app).getFile("http://ads.example/ad.png");
        assertTrue(file.exists() || file.createNewFile());
        return file;
    }

    @Test
    public void broadcastsSetTheAlarmsWhoseSettingsAreOn() throws Exception {
        // With tracking off, boot is expected to set only the alarms with ids 101 and 102.
        AppSettings.getAppSettings(app).edit().putBoolean("trackLocation", false).commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(new HashSet<>(Arrays.asList(101, 102)), AlarmsTest.alarms(app).keySet());
        // Boot also starts the notify service once.
        assertEquals(1, starts(W2UNotifyService.class));

        // FIX_WIDGET_ALARMS only sets missing alarms; a time change restarts them
        send(new Intent(OnEnvironmentChange.FIX_WIDGET_ALARMS));
        assertEquals(0, starts(W2UNotifyService.class));
        // A time zone change and a time change each restart the alarms, so each gives one notify
        // start.
        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(1, starts(W2UNotifyService.class));
        send(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(1, starts(W2UNotifyService.class));
        // The restarts leave the same two alarms, with no extra ones added.
        assertEquals(new HashSet<>(Arrays.asList(101, 102)), AlarmsTest.alarms(app).keySet());

        File ad = adFile();
        // Replacing the app's own package restarts the alarms, deletes the ad file and sends
        // FIX_WIDGET_ALARMS.
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(1, starts(W2UNotifyService.class));
        assertFalse(ad.exists());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> OnEnvironmentChange.FIX_WIDGET_ALARMS.equals(i.getAction())));

        // Robolectric's manifest receivers match actions only, so Android's part is played here
        ad = adFile();
        OnUpgradeApp.LegacyUpgrade legacy = new OnUpgradeApp.LegacyUpgrade();
        // A replace of another package is ignored, so there is no start and the ad file stays.
        legacy.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertEquals(0, starts(W2UNotifyService.class));
        assertTrue(ad.exists());
        // The same action carrying this app's own package name does the upgrade work.
        legacy.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        // The looper is idled before counting, as send does.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, starts(W2UNotifyService.class));
        assertFalse(ad.exists());
        assertEquals(new HashSet<>(Arrays.asList(101, 102)), AlarmsTest.alarms(app).keySet());
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is replaced, so later reads get this type and state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Sends CONNECTIVITY_ACTION with the extras Android puts in for the active network. */
    private boolean connectivityStartsUpdate() {
        NetworkInfo active = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, active.getType())
                .putExtra(ConnectivityManager.EXTRA_EXTRA_INFO, active.getExtraInfo());
        // Android adds EXTRA_NO_CONNECTIVITY only when the active network is not connected.
        if (!active.isConnected()) {
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        send(intent);
        // This is true only when exactly one update start happened since the last count.
        return starts(WeatherUpdateService.class) == 1;
    }

    @Test
    public void connectionStartsUpdateAtMostOnceInTenSeconds() throws Exception {
        // lastUpdateTime is static and so outlives a single test, which is why it is reset to 0
        // through reflection before timing.
        Field last = NetworkConnectivityReceiver.class.getDeclaredField("lastUpdateTime");
        last.setAccessible(true);
        last.set(null, 0L);
        network(ConnectivityManager.TYPE_WIFI, true);
        // A bare CONNECTIVITY_ACTION without the network extras starts no update.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, starts(WeatherUpdateService.class));
        assertTrue(connectivityStartsUpdate());
        // An immediate repeat falls inside the ten-second window.
        assertFalse(connectivityStartsUpdate());
        last.set(null, System.currentTimeMillis() - 9000);
        // Nine seconds since the last update is still too soon, while ten seconds is enough.
        assertFalse(connectivityStartsUpdate());
        last.set(null, System.currentTimeMillis() - 10000);
        assertTrue(connectivityStartsUpdate());

        // It is reset again so the network-type cases are not held back by the window.
        last.set(null, 0L);
        network(ConnectivityManager.TYPE_BLUETOOTH, true);
        // A connected Bluetooth network does not start an update and neither does a disconnected
        // mobile one, but a connected mobile one does.
        assertFalse(connectivityStartsUpdate());
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(connectivityStartsUpdate());
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(connectivityStartsUpdate());
    }
}
