package com.fenbera.w2u.widgets;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What Android and a launcher do for the widget tests: binding widgets, delivering broadcasts to
 * manifest receivers with their component set, and applying partial updates to the shown views.
 * Use with @Config(shadows = WidgetHost.class) after takeOverBroadcasts().
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
        for (int id : ids) {
            if (view(id) != null) {
                views.reapply(app(), view(id));
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static View view(int widgetId) {
        return ((WidgetHost) shadowOf(AppWidgetManager.getInstance(app()))).getViewFor(widgetId);
    }

    /** From here on broadcasts reach manifest receivers only through deliverSent. */
    public static void takeOverBroadcasts() {
        shadowOf(app()).clearRegisteredReceivers();
        shadowOf(app()).clearBroadcastIntents();
    }

    /** Binds a widget showing its provider's initial layout; Android sends ENABLED and UPDATE. */
    public static int add(Class<? extends BroadcastReceiver> provider, int id) throws Exception {
        ComponentName component = new ComponentName(app(), provider);
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        boolean first = manager.getAppWidgetIds(component).length == 0;
        ((WidgetHost) shadowOf(manager)).bindAppWidgetId(id, component);
        XmlResourceParser xml = app().getResources().getXml(app().getPackageManager().getReceiverInfo(
                component, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        manager.updateAppWidget(id, new RemoteViews(app().getPackageName(), layout));
        if (first) {
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** Deletes a widget; Android sends DELETED, and DISABLED once its provider has none left. */
    public static void remove(Class<? extends BroadcastReceiver> provider, int id) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(manager), "widgetInfos")).remove(id);
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (manager.getAppWidgetIds(new ComponentName(app(), provider)).length == 0) {
            deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
    }

    public static void deliver(Class<? extends BroadcastReceiver> receiver, Intent intent) throws Exception {
        receiver.newInstance().onReceive(app(), new Intent(intent).setClass(app(), receiver));
    }

    /** Delivers every broadcast the app sent to the manifest receivers that match it. */
    @SuppressWarnings("unchecked")
    public static void deliverSent() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = new ArrayList<>(shadowOf(app()).getBroadcastIntents());
        shadowOf(app()).clearBroadcastIntents();
        for (Intent intent : sent) {
            for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
                deliver((Class<? extends BroadcastReceiver>) Class.forName(info.activityInfo.name), intent);
            }
        }
    }

    /** The next start of the service the app asked for, passing over other services. */
    public static Intent started(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
            assertNotNull(service.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs every UpdateWidgetService start the app asked for, passing over other services. */
    public static void runUpdates() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UpdateWidgetService.class.getName())) {
                Robolectric.buildIntentService(UpdateWidgetService.class, i).create().handleIntent().destroy();
            }
        }
    }
}
