/*
 * Binds the shared widget behavior to WIDGET1 with its own log tag.
 */
package com.fenbera.w2u.widgets;

public class AppWidget1 extends AbstractAppWidget {

    public AppWidget1() {
        super(WidgetType.WIDGET1);
    }

    @Override
    protected String getLog() {
        return "AppWidget1";
    }
}
