package com.obbelix.narweather.db;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed weather of one city. Text fields stay null until the weather has been parsed, and
 * two beans are the same city when their locations are equal.
 */
public class MyCityBean {
    private String mLocation;

    public boolean mDefault;
    public String mNickName;
    public String mCityId;
    public String mRefreshTemperatureTime;
    public String mTemperatureNumber;
    public String mTemperatureDescription;
    public int mAirQualityNumber;
    public String mAirQualityText;
    public int mAirGradeNumber;
    public String mAirGradeText;
    public int mIcon;
    public int smallIcon;

    public String humidity;
    public String ziwaixian;
    public String yundong;
    public String ganmao;
    public String xiche;
    public String chuanyi;
    /** The weekday number as the API gives it, "0" (Sunday) to "6". */
    public String week;
    public String moon;

    public List<WeekData> mWeekDatas = new ArrayList<WeekData>();

    public MyCityBean(String location) {
        mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MyCityBean)) {
            return false;
        }
        String other = ((MyCityBean) o).mLocation;
        return mLocation == null ? other == null : mLocation.equals(other);
    }

    @Override
    public int hashCode() {
        return mLocation == null ? 0 : mLocation.hashCode();
    }

    /**
     * One day of the week forecast.
     */
    public static class WeekData {
        /** A weekday string resource, or -1. */
        public int mWeekRes;
        public int mHTemperature;
        public int mLTemperature;
        public String mTemperatureDescription;
        /** A drawable resource, used only when above 0. */
        public int mTemperatureIcon;
    }
}
