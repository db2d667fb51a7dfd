package com.obbelix.narweather.widget;

/**
 * The E widget (widget_e_layout).
 */
public class AppWidget_E2 extends BaseAppWidget {

    public AppWidget_E2() {
        super("app_widgetE");
    }
}
