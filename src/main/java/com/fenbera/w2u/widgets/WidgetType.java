package com.fenbera.w2u.widgets;

import com.fenbera.w2u.R;

/**
 * The app widget kinds, each with its layout, provider and the request code of its refresh
 * PendingIntent. Request codes must stay distinct, because PendingIntents that differ only in
 * extras are the same one.
 */
public enum WidgetType {
    WIDGET1(R.layout.appwidget_weather_4x1, AppWidget1.class, 201),
    WIDGET2(R.layout.appwidget_weather_4x2_with_clock, AppWidget2.class, 202),
    WIDGET3(R.layout.appwidget_weather_2x1, AppWidget3.class, 203);

    private final int layoutId;
    private final Class<? extends AbstractAppWidget> providerClass;
    private final int requestCode;

    WidgetType(int layoutId, Class<? extends AbstractAppWidget> providerClass, int requestCode) {
        this.layoutId = layoutId;
        this.providerClass = providerClass;
        this.requestCode = requestCode;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public Class<? extends AbstractAppWidget> getProviderClass() {
        return providerClass;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
