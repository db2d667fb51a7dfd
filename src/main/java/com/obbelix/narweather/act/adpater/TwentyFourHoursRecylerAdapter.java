/*
 * Binds 24 rows of hourly forecast from a TwentyFourHours result into a RecyclerView. Each row
 * shows an hour label, a temperature and a weather icon. The constructor stores the data and the
 * city bean, then runs judgeNumsOfSunriseset, which fills the today/tomorrow date and
 * sunrise/sunset fields from the first two daily astro entries. onCreateViewHolder inflates each
 * row and wires its views. onBindViewHolder reads the hourly lists at the row position, with row 0
 * preferring values already held on the MyCityBean. The string helpers reduce API time strings to
 * bare hour numbers for comparison and display.
 */
package com.obbelix.narweather.act.adpater;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbelix.narweather.R;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.utils.MUtils;
import com.obbelix.narweather.utils.TwentyFourHours;

public class TwentyFourHoursRecylerAdapter extends RecyclerView.Adapter<TwentyFourHoursRecylerAdapter.ViewHolder> {
    /**
     * Row count returned by getItemCount. Every row indexes the hourly temperature, skycon and
     * precipitation lists by position, so each list must hold at least this many entries.
     */
    private static final int TWENTY_FOUR_HOURS = 24;
    private final TwentyFourHours mData;
    private final MyCityBean mCityBean;

    public TwentyFourHoursRecylerAdapter(Context context, TwentyFourHours data, MyCityBean cityBean) {
        this.context     = context;
        this.mData       = data;
        this.mCityBean   = cityBean;
        // Fills the date and sunrise/sunset fields; the count it returns is not kept here.
        judgeNumsOfSunriseset();
    }

    private static boolean todayRise   = false;
    private static boolean todaySet    = false;
    private static boolean tomorrowRise  = false;
    private static boolean tomorrowSet   = false;
    private static int todayRisePos = -1;
    private static int todaySetPos  = -1;
    private static int tomorrowRisePos = -1;
    private static int tomorrowSetPos  = -1;
    /**
     * Filled once by judgeNumsOfSunriseset. The *2 fields hold the hour-only form from
     * formatSunriseset, so "06:45" becomes "6" and matches formatHourTime output.
     */
    private String todayDate;
    private String todaySunrise;
    private String todaySunrise2;
    private String todaySunset;
    private String todaySunset2;
    private String tomorrowDate;
    private String tomorrowSunrise;
    private String tomorrowSunrise2;
    private String tomorrowSunset;
    private String tomorrowSunset2;

    private final Context context;

    //统计前23个小时中与今明两日日出日落时刻重合的次数
    public int judgeNumsOfSunriseset(){
        // Requires at least two astro entries and 23 hourly temperature entries. Each of the first
        // 23 hours is counted once for every sunrise or sunset hour of today or tomorrow that it
        // matches on both date and hour. The two ifs per day are separate, so an hour holding both
        // sunrise and sunset adds 2.
        int num = 0;
        todayDate = mData.getResult().getDaily().getAstro().get(0).getDate();
        todaySunrise = mData.getResult().getDaily().getAstro().get(0).getSunrise().getTime();
        todaySunset  = mData.getResult().getDaily().getAstro().get(0).getSunset().getTime();
        todaySunrise2 = formatSunriseset(todaySunrise);
        todaySunset2  = formatSunriseset(todaySunset );

        tomorrowSunrise = mData.getResult().getDaily().getAstro().get(1).getSunrise().getTime();
        tomorrowSunset = mData.getResult().getDaily().getAstro().get(1).getSunset().getTime();
        tomorrowDate = mData.getResult().getDaily().getAstro().get(1).getDate();
        tomorrowSunrise2 = formatSunriseset(tomorrowSunrise );
        tomorrowSunset2  = formatSunriseset(tomorrowSunset );
        for (int i = 0; i < 23; i++) {
            String datetime = mData.getResult().getHourly().getTemperature().get(i).getDatetime();
            String hourTime = formatHourTime(datetime);
            Log.i("judge", "judgeNumsOfSunriseset: " + formatMonthDay(datetime) +"today"+ todayDate+ "hour"+ hourTime+"rise" + todaySunrise2); //同一天,相同小时的,做比较,如果相同,那么num++
            // This equality holds only when the astro date is in the same form as the first 10
            // characters of the hourly datetime.
            if(formatMonthDay(datetime).equals(todayDate)) {
                if(hourTime.equals(todaySunrise2)) {
                    num ++;
                }   if(hourTime.equals(todaySunset2)) {
                    num ++;
                }
            }
            if(tomorrowDate.equals(formatMonthDay(datetime))) {
                if(hourTime.equals(tomorrowSunrise2)) {
                    num ++;
                }   if(hourTime.equals(tomorrowSunset2)) {
                    num ++;
                }
            }

        }
        return num;
    }
    //取datetime的前10位,即日期部分
    public String formatMonthDay(String time) {
        // A string shorter than 10 characters makes substring throw
        // StringIndexOutOfBoundsException.
        return time.substring(0, 10);
    }

    public String formatSunriseset(String time) {
        // Colons are removed first, so "06:45" gives "0645" and then "06"; the leading zero is
        // dropped below, returning "6", while "18:30" returns "18". The input needs at least two
        // characters once colons are removed.
        String substring = time.replace(":", "").substring(0,2);//结果是几和几
        if(substring.startsWith("0")) { //处理开头0的
            return substring.substring(1);
        }
        return substring;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout_* attributes on the item's root are not turned into layout
        // params.
        View view      = View.inflate(context, R.layout.twenty_four_hours_recyler_item, null);
        ViewHolder vh = new ViewHolder(view);
        //注意view的id 容易和text搞混,因此这里注意一下

        vh.hour1 = (TextView) view.findViewById(R.id.hour_1);
        vh.num  = (TextView) view.findViewById(R.id.hour_num);
        vh.temp = (TextView) view.findViewById(R.id.temperature_1);
        vh.icon = (ImageView) view.findViewById(R.id.temperature_pic_1);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The typeface is fetched on every bind and applied to the three text views.
        final Typeface typeface = MUtils.getTypeface(context,MUtils.TYPE_FACE_2);
        holder.hour1.setTypeface(typeface);
        holder.num.setTypeface(typeface);
        holder.temp.setTypeface(typeface);
        // These are reset on every bind so a recycled holder never carries an earlier row's
        // amounts. At most one of them is set, since skycon is a single value.
        int snow = 0, rain = 0;

        String todayRisetime  = mData.getResult().getDaily().getAstro().get(0).getSunrise().getTime();
        String todaySettime  = mData.getResult().getDaily().getAstro().get(0).getSunset().getTime();

        // Row 0 takes the MyCityBean's stored temperature text and icon, falling back to hourly
        // entry 0 when mTemperatureNumber is null or smallIcon is 0, and is labelled "现在". Every
        // other row uses the hourly entry at its own position.
        if(position == 0) {
            //skycon 0
            String skycon =  mData.getResult().getHourly().getSkycon().get(0).getValue();
            //temperature是个值
            double temerature = mData.getResult().getHourly().getTemperature().get(0).getValue();
            //skycon 0          //后面的0也是position,尺寸和skycon数据必须一致
            if(skycon.equals("RAIN")) {
                // Precipitation is multiplied by 24 and truncated toward zero, so 0.05 gives 1 and
                // 0.03 gives 0. That number is passed with the skycon to MUtils.getWeatherIconRes.
                rain = (int) (mData.getResult().getHourly().getPrecipitation().get(0).getValue()*24);
            }  if(skycon.equals("SNOW")) {
                snow = (int) (mData.getResult().getHourly().getPrecipitation().get(0).getValue()*24);
            }
            final int weatherIconRes = MUtils.getWeatherIconRes(skycon, rain, snow);

            //描述性字符串
            String mTemperatureDescription = mCityBean.mTemperatureDescription;
            //数字字符串
            if(mCityBean.mTemperatureNumber != null)
                holder.temp.setText(mCityBean.mTemperatureNumber);
            else
                holder.temp.setText((int)temerature + "°");
            //小图标
            if(mCityBean.smallIcon != 0)
                holder.icon.setImageResource(mCityBean.smallIcon);
            else
                holder.icon.setImageResource(weatherIconRes);
            String hourTime = mData.getResult().getHourly().getTemperature().get(position).getDatetime();
            formatHourTime(hourTime);
            holder.hour1.setText( "现在"        );
        } else {
            String datetime = mData.getResult().getHourly().getTemperature().get(position).getDatetime();
            formatHourTime(datetime);

            String skycon =  mData.getResult().getHourly().getSkycon().get(position).getValue();
            //temperature是个值
            double temerature = mData.getResult().getHourly().getTemperature().get(position).getValue();
            //skycon 0          //后面的0也是position,尺寸和skycon数据必须一致
            Log.i("rainNum", "onBindViewHolder: " + skycon);
            Log.i("tostring", "onBindViewHolder: " + mData.getResult().getHourly().toString());
            if(skycon.equals("RAIN")) {
                rain = (int) (mData.getResult().getHourly().getPrecipitation().get(position).getValue()*24);
                Log.i("rainNum", "onBindViewHolder: " + rain);
            }  if(skycon.equals("SNOW")) {
                snow = (int) (mData.getResult().getHourly().getPrecipitation().get(position).getValue()*24);
            }
            Log.i("icon", "onBindViewHolder: " + skycon);
            final int weatherIconRes = MUtils.getWeatherIconRes(skycon, rain, snow);

            //数字字符串
            holder.temp.setText((int)temerature + "°");
            //小图标
            holder.icon.setImageResource(weatherIconRes);
            String time2 = mData.getResult().getHourly().getTemperature().get(position).getDatetime();
                   // For a datetime whose hour is 09, formatHourTime gives "9", so the label reads
                   // "9时".
                   String hour = formatHourTime(time2).trim();
            holder.hour1.setText( (hour + "时")         );
        }

    }

    /**
     * Returns the next hour without a leading zero: "23" wraps to "0" and "09" gives "10". No
     * other value wraps, so "24" gives "25". Non-numeric input makes Integer.parseInt throw
     * NumberFormatException.
     */
    public String timeAdd(String hour){
        String nextHour = "";
        if ("23".equals(hour)){
            nextHour = "0";
        } else {
            int hourNumber = Integer.parseInt(hour);
            hourNumber = hourNumber + 1;
            nextHour = String.valueOf(hourNumber);
        }
        return nextHour;
    }

    /**
     * Turns "06:45" into "6.45" and "18:30" into "18.30"; only one leading zero is stripped.
     */
    private String formatRiseSetTime(String timeRise){
        String substring = "";
        if (timeRise.startsWith("0")){
            substring = timeRise.substring(1).replace(":",".");
        }else {
            substring = timeRise.replace(":",".");
        }
        return substring;
    }

    private String formatHourTime(String hourTime) {
        // Dashes, colons and spaces are stripped, so a datetime shaped yyyy-MM-dd HH:mm becomes
        // yyyyMMddHHmm. The slice at indices 8–9 is the hour only when exactly eight characters
        // precede it after stripping.
        String replace = hourTime.replace('-',' ').replace(':',' ').replace(" ","");
        Log.i("substring", "formatHourTime: " + replace);
        String hour = replace.substring(8, 10);//结果是几和几
        // Dropping the leading zero turns "09" into "9" and "00" into "0", the same form
        // formatSunriseset produces.
        if(hour.startsWith("0")) { //处理开头0的
            hour = hour.substring(1);
        }
        Log.i("substring", "formatHourTime: " + hour);  //这里没有"时",针对于num,最好是不带时
        return hour;
    }

    @Override
    public int getItemCount() {
        return TWENTY_FOUR_HOURS;
    }

    /**
     * Its fields are package-visible and are filled by onCreateViewHolder after construction, so
     * the constructor only passes the view up.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView hour1, hour_word,temp, num;
        ImageView icon;
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
