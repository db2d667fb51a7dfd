/*
 * A BaseAlermReceiver subclass whose onReceive runs the base handling first and then logs a debug
 * line. getClassName reports this class's fully qualified name.
 */
package com.obbelix.narweather.act.alerm;

import android.content.Context;
import android.content.Intent;

import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.utils.MUtils;

public class AlermIntelligentReceiver extends BaseAlermReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        MUtils.logD(getClass(), "AlermIntelligentReceiver  Alert ... ");
    }

    /**
     * True when locationCityCondition holds; otherwise temperatureCooling decides, since ||
     * short-circuits.
     */
    @Override
    protected boolean checkNotifyCondition(MyCityBean data) {
        return locationCityCondition(data) || temperatureCooling(data);
    }

    @Override
    protected String getClassName() {
        return AlermIntelligentReceiver.class.getName();
    }
}
