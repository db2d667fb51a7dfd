/*
 * Extends BaseAlermReceiver: onReceive delegates to the base class and then logs a debug line, and
 * getClassName returns this class's fully qualified name.
 */
package com.obbelix.narweather.act.alerm;

import android.content.Context;
import android.content.Intent;

import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.utils.MUtils;

public class AlermMorningReceiver extends BaseAlermReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
       super.onReceive(context, intent);
       MUtils.logD(getClass(),"AlermMorningReceiver  Alert ... ");
   }

    /**
     * temperatureCooling runs only when locationCityCondition returns false.
     */
    @Override
    protected boolean checkNotifyCondition(MyCityBean data) {
        return locationCityCondition(data) || temperatureCooling(data);
    }

    @Override
    protected String getClassName() {
        return AlermMorningReceiver.class.getName();
    }
}
