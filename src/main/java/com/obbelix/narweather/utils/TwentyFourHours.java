/*
 * Maps the forecast JSON onto nested beans that have getters only. The fields are filled by
 * reflection, so a key missing from the response leaves its object, list or string null and its
 * number 0. The path runs from result to hourly or daily, and any level can be null.
 */
package com.obbelix.narweather.utils;

import java.util.List;

/**
 * Gson bean of the hourly forecast: result.hourly holds the skycon, temperature and precipitation
 * lists, aligned by index, and result.daily.astro the sunrise and sunset of each day. Field names
 * are the JSON keys.
 */
public class TwentyFourHours {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    /**
     * hourly and daily are separate keys; either may be null while the other is filled.
     */
    public static class ResultBean {
        private HourlyBean hourly;
        private DailyBean daily;

        public HourlyBean getHourly() {
            return hourly;
        }

        public DailyBean getDaily() {
            return daily;
        }

        public static class HourlyBean {
            private List<SkyconBean> skycon;
            private List<TemperatureBean> temperature;
            private List<PrecipitationBean> precipitation;

            public List<SkyconBean> getSkycon() {
                return skycon;
            }

            public List<TemperatureBean> getTemperature() {
                return temperature;
            }

            public List<PrecipitationBean> getPrecipitation() {
                return precipitation;
            }

            public static class SkyconBean {
                /** CLEAR_DAY, CLEAR_NIGHT, PARTLY_CLOUDY_DAY, CLOUDY, RAIN, SNOW, ... */
                private String value;

                public String getValue() {
                    return value;
                }
            }

            /**
             * datetime is the only field that names the hour, so skycon and precipitation entries
             * take their hour from the temperature entry at the same index.
             */
            public static class TemperatureBean {
                /** "yyyy-MM-dd HH:mm" */
                private String datetime;
                private double value;

                public String getDatetime() {
                    return datetime;
                }

                public double getValue() {
                    return value;
                }
            }

            /**
             * A missing value reads as 0, the same as no precipitation, so the two cannot be told
             * apart here.
             */
            public static class PrecipitationBean {
                private double value;

                public double getValue() {
                    return value;
                }
            }
        }

        public static class DailyBean {
            private List<AstroBean> astro;

            public List<AstroBean> getAstro() {
                return astro;
            }

            /**
             * sunrise and sunset are objects that hold a time string, not strings themselves, so
             * the JSON nests them one level deeper.
             */
            public static class AstroBean {
                /** "yyyy-MM-dd" */
                private String date;
                private TimeBean sunrise;
                private TimeBean sunset;

                public String getDate() {
                    return date;
                }

                public TimeBean getSunrise() {
                    return sunrise;
                }

                public TimeBean getSunset() {
                    return sunset;
                }
            }

            /**
             * time holds only hour and minute; the day comes from the enclosing AstroBean's date.
             */
            public static class TimeBean {
                /** "HH:mm" */
                private String time;

                public String getTime() {
                    return time;
                }
            }
        }
    }
}
