package com.obbelix.narweather.widget;

/**
 * The G widget (widget_g_layout).
 */
public class AppWidget_G2 extends BaseAppWidget {

    public AppWidget_G2() {
        super("app_widgetG");
    }
}
