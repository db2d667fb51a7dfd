/*
 * Each subclass passes its own preferences file name, so every widget kind keeps its own
 * has_widget flag. The flag is set true when a widget is placed or updated and false when the last
 * one is removed.
 */
package com.obbelix.narweather.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.obbelix.narweather.service.WidgetUpdateService2;

/**
 * Records in its preferences file (key "has_widget") whether a widget of this kind is placed,
 * which WidgetSettingAct reads, and lets WidgetUpdateService2 fill the widgets.
 */
public abstract class BaseAppWidget extends AppWidgetProvider {
    private final String mPreferences;

    BaseAppWidget(String preferences) {
        mPreferences = preferences;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        setHasWidget(context, true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each update both sets the flag again and starts WidgetUpdateService2 to redraw.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        setHasWidget(context, true);
        context.startService(new Intent(context, WidgetUpdateService2.class));
    }

    /**
     * Runs when the last widget of this provider is removed.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        setHasWidget(context, false);
    }

    /**
     * commit() writes synchronously, so the flag is stored before the callback returns.
     */
    private void setHasWidget(Context context, boolean has) {
        context.getSharedPreferences(mPreferences, Context.MODE_PRIVATE).edit()
                .putBoolean("has_widget", has).commit();
    }
}
