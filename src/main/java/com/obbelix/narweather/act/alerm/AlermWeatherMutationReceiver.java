/*
 * A BaseAlermReceiver subclass: onReceive runs the base handling and then logs a debug line, and
 * getClassName returns this class's fully qualified name.
 */
package com.obbelix.narweather.act.alerm;

import android.content.Context;
import android.content.Intent;

import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.utils.MUtils;

public class AlermWeatherMutationReceiver extends BaseAlermReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        MUtils.logD(getClass(),"AlermWeatherMutationReceiver  Alert ... ");
    }

    /**
     * temperatureCooling is checked first, and badWeather runs only when it returns false.
     */
    @Override
    protected boolean checkNotifyCondition(MyCityBean data) {
        return temperatureCooling(data) || badWeather(data);
    }

    @Override
    protected String getClassName() {
        return AlermWeatherMutationReceiver.class.getName();
    }
}
