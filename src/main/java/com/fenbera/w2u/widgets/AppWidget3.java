/*
 * Binds the shared widget behavior to WIDGET3 with its own log tag.
 */
package com.fenbera.w2u.widgets;

public class AppWidget3 extends AbstractAppWidget {

    public AppWidget3() {
        super(WidgetType.WIDGET3);
    }

    @Override
    protected String getLog() {
        return "AppWidget3";
    }
}
