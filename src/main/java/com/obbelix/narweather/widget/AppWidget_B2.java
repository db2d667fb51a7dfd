package com.obbelix.narweather.widget;

/**
 * The B widget (widget_b_layout).
 */
public class AppWidget_B2 extends BaseAppWidget {

    public AppWidget_B2() {
        super("app_widgetB");
    }
}
