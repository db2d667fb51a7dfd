/*
 * Lets the user switch four scheduled reminders on or off and pick their times. Each on/off flag
 * and each "HH:MM" time is stored in SettingsProperty, and each reminder has its own AlarmManager
 * broadcast that is set or cancelled to match. onCreateView loads the stored flags into the
 * switches and draws each row through refreshItem, which reads the time through
 * getAlermTimeString. Flipping a switch goes through onCheckedChanged, which stores the time and
 * flag and calls setAlerm or cancelAlerm. Tapping a row opens showTimeDialog, whose OK button
 * stores the new time, turns the switch on and sets the alarm again. While the first (intelligent)
 * switch is on, rows 2 and 3 are greyed out, their switches are swapped for the tmp ones and their
 * alarms are cancelled; their earlier states are kept in buffer keys so they can be restored
 * later.
 */
package com.obbelix.narweather.act.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.alerm.AlermIntelligentReceiver;
import com.obbelix.narweather.act.alerm.AlermMorningReceiver;
import com.obbelix.narweather.act.alerm.AlermNightReceiver;
import com.obbelix.narweather.act.alerm.AlermWeatherMutationReceiver;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.utils.MUtils;

import java.util.Calendar;

public class RemindFragment extends BaseFragment implements View
        .OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView mTitle1;
    private TextView mContent1;
    private SwitchCompat mSwitch1;         // 智能提醒

    private TextView mTitle2;
    private TextView mContent2;
    private SwitchCompat mSwitch2;         // 早

    private TextView mTitle3;
    private TextView mContent3;
    private SwitchCompat mSwitch3;          // 晚

    private TextView mTitle4;
    private TextView mContent4;
    private SwitchCompat mSwitch4;          // 暴雨台风寒潮

    private AlarmManager mAlarmManager;

    private SettingsProperty mSettings;

    private AlertDialog mTimeDialog;

    /**
     * Shown in place of mSwitch2 and mSwitch3 while the first switch is on. This class never gives
     * them a listener, so toggling them changes no setting or alarm.
     */
    private SwitchCompat mSwitch2Tmp;
    private SwitchCompat mSwitch3Tmp;

    /**
     * Used by getAlermTimeString when no time is stored yet; the number in each name matches the
     * WHICH_* value 1 to 4.
     */
    private final String DEFAULT_TIME_1 = "20:00";
    private final String DEFAULT_TIME_2 = "06:00";
    private final String DEFAULT_TIME_3 = "20:00";
    private final String DEFAULT_TIME_4 = "20:00";

    /**
     * getAlermIntent puts the WHICH_* value into the intent under this extra key. The same value
     * is also the PendingIntent request code, so each reminder has its own alarm that can be
     * replaced or cancelled without touching the others.
     */
    public static final String WHICH = "which";
    public static final int WHICH_INTELLIGENT = 1;
    public static final int WHICH_MORNING = 2;
    public static final int WHICH_NIGHT = 3;
    public static final int WHICH_MUTATION = 4;

    /**
     * One day in milliseconds (24*60*60*1000 = 86,400,000), used only as the repeat interval on
     * devices older than KitKat.
     */
    public static final long INTERVAL_TIME = 24 * 60 * 60 * 1000;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSettings = SettingsProperty.getInstance(getActivity());
        mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        mRootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.i_remind_layout, null);
        setToolbar(mRootView);

        mTitleTextView.setText(R.string.i_remind_title);

        initView();

        // The defaults differ: night and sudden reminders count as on until the user changes them,
        // while intelligent and morning count as off.
        boolean intelligent = mSettings.getBooleanProperties("settings_remind_intelligent", false);
        boolean morning = mSettings.getBooleanProperties("settings_remind_morning", false);
        boolean night = mSettings.getBooleanProperties("settings_remind_night", true);
        boolean sudden = mSettings.getBooleanProperties("settings_remind_sudden", true);
        // The switches are set before their listeners are attached below, so restoring state here
        // neither writes settings nor touches alarms.
        mSwitch1.setChecked(intelligent);
        mSwitch4.setChecked(sudden);
        // Rows are drawn only after mSwitch1 holds its stored state, because refreshItem chooses
        // the style for rows 2 and 3 from mSwitch1.isChecked().
        refreshItem(WHICH_INTELLIGENT);
        refreshItem(WHICH_MORNING);
        refreshItem(WHICH_NIGHT);
        refreshItem(WHICH_MUTATION);
        // In intelligent mode the stored morning and night flags are not applied. The real
        // switches are hidden and the tmp switches are shown in their place.
        if (intelligent) {
            mSwitch2.setVisibility(View.INVISIBLE);
            mSwitch3.setVisibility(View.INVISIBLE);
            mSwitch2Tmp.setVisibility(View.VISIBLE);
            mSwitch3Tmp.setVisibility(View.VISIBLE);
        } else {
            mSwitch2.setChecked(morning);
            mSwitch3.setChecked(night);
        }

        // Attached last, so every later toggle by the user or by code runs onCheckedChanged.
        mSwitch1.setOnCheckedChangeListener(this);
        mSwitch2.setOnCheckedChangeListener(this);
        mSwitch3.setOnCheckedChangeListener(this);
        mSwitch4.setOnCheckedChangeListener(this);

        return mRootView;
    }

    private void initView() {
        // A tap on a row opens the time dialog through onClick; the switches inside the rows
        // handle their own toggles.
        mRootView.findViewById(R.id.layout1).setOnClickListener(this);
        mRootView.findViewById(R.id.layout2).setOnClickListener(this);
        mRootView.findViewById(R.id.layout3).setOnClickListener(this);
        mRootView.findViewById(R.id.layout4).setOnClickListener(this);

        mSwitch2Tmp = (SwitchCompat) mRootView.findViewById(R.id.item_switch2_tmp);
        mSwitch3Tmp = (SwitchCompat) mRootView.findViewById(R.id.item_switch3_tmp);

        mTitle1 = (TextView) mRootView.findViewById(R.id.title1);
        mContent1 = (TextView) mRootView.findViewById(R.id.content1);
        mSwitch1 = (SwitchCompat) mRootView.findViewById(R.id.item_switch1);

        mTitle2 = (TextView) mRootView.findViewById(R.id.title2);
        mContent2 = (TextView) mRootView.findViewById(R.id.content2);
        mSwitch2 = (SwitchCompat) mRootView.findViewById(R.id.item_switch2);

        mTitle3 = (TextView) mRootView.findViewById(R.id.title3);
        mContent3 = (TextView) mRootView.findViewById(R.id.content3);
        mSwitch3 = (SwitchCompat) mRootView.findViewById(R.id.item_switch3);

        mTitle4 = (TextView) mRootView.findViewById(R.id.title4);
        mContent4 = (TextView) mRootView.findViewById(R.id.content4);
        mSwitch4 = (SwitchCompat) mRootView.findViewById(R.id.item_switch4);


        // At this point the switches still hold their state from the layout, because onCreateView
        // applies the stored values only after this method returns.
        if (mSwitch1.isChecked()) {
            mSwitch2.setChecked(false);
            mSwitch2.setClickable(false);
            mSwitch3.setChecked(false);
            mSwitch3.setClickable(false);
        }
    }

    /**
     * Draws one row as its title plus the content text "before + time + after". Rows 1 and 4
     * always use the enabled style; rows 2 and 3 use it only while mSwitch1 is off. The null check
     * returns early if the views have not been looked up yet.
     */
    private void refreshItem(int which) {
        if (mSwitch1 == null || mTitle1 == null) return;
        boolean enabled = !mSwitch1.isChecked();
        switch (which) {
            case WHICH_INTELLIGENT:
                setTextColor(mTitle1, mContent1, getString(R.string.i_remind_list_title1), getString(R.string.i_remind_list_content11), getAlermTimeString(which), getString(R.string.i_remind_list_content12), true);
                break;
            case WHICH_MORNING:
                setTextColor(mTitle2, mContent2, getString(R.string.i_remind_list_title2), getString(R.string.i_remind_list_content21), getAlermTimeString(which), getString(R.string.i_remind_list_content22), enabled);
                break;
            case WHICH_NIGHT:
                setTextColor(mTitle3, mContent3, getString(R.string.i_remind_list_title3), getString(R.string.i_remind_list_content31), getAlermTimeString(which), getString(R.string.i_remind_list_content32), enabled);
                break;
            case WHICH_MUTATION:
                setTextColor(mTitle4, mContent4, getString(R.string.i_remind_list_title4), getString(R.string.i_remind_list_content41), getAlermTimeString(which), getString(R.string.i_remind_list_content42), true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // which stays -1 and propertis stays null for a button that is not one of the four
        // switches, so the shared block below is skipped.
        int which = -1;
        String propertis = null;

        if (buttonView.equals(mSwitch1)) {
            which = WHICH_INTELLIGENT;
            propertis = "settings_remind_intelligent";
            // 早晚关闭，不能点击
            if (isChecked) {

                // 缓存早晚状态
                mSettings.putBooleanProperties("settings_remind_morning_buffer", mSwitch2.isChecked());
                mSettings.putBooleanProperties("settings_remind_night_buffer", mSwitch3.isChecked());

                // The morning and night switches are forced off and made unclickable. Both alarms
                // are then cancelled explicitly, whatever the listener order.
                mSwitch2.setChecked(false);
                mSwitch2.setClickable(false);
                mSwitch2.setOnCheckedChangeListener(null);

                mSwitch3.setOnCheckedChangeListener(null);
                mSwitch3.setChecked(false);
                mSwitch3.setClickable(false);

                // The tmp switches take the place of the real ones, so rows 2 and 3 still show a
                // switch that cannot change anything while intelligent mode is on.
                mSwitch2Tmp.setVisibility(View.VISIBLE);
                mSwitch3Tmp.setVisibility(View.VISIBLE);
                mSwitch2.setVisibility(View.INVISIBLE);
                mSwitch3.setVisibility(View.INVISIBLE);
                cancelAlerm(WHICH_MORNING);
                cancelAlerm(WHICH_NIGHT);

            } else {

                // Listeners are attached again before the buffered states are restored. If a
                // restored state turns a switch on, this method runs again for that switch and
                // stores its flag, stores its time and sets its alarm.
                mSwitch2.setOnCheckedChangeListener(this);
                mSwitch3.setOnCheckedChangeListener(this);
                mSwitch2.setChecked(mSettings.getBooleanProperties("settings_remind_morning_buffer", false));
                mSwitch3.setChecked(mSettings.getBooleanProperties("settings_remind_night_buffer", false));

                // The time is written back without zero padding, for example "06:05" becomes
                // "6:5"; the alarm is then set from the parsed values.
                if (mSwitch2.isChecked()) {
                    String[] morningTime = getAlermTime(WHICH_MORNING);
                    mSettings.putStringProperties("settings_remind_morning_time", "" + Integer.parseInt(morningTime[0]) + ":" + Integer.parseInt(morningTime[1]));
                    if (morningTime != null) {
                        setAlerm(WHICH_MORNING, Integer.parseInt(morningTime[0]), Integer.parseInt(morningTime[1]));
                    }
                }

                if (mSwitch3.isChecked()) {
                    String[] nightTime = getAlermTime(WHICH_NIGHT);
                    mSettings.putStringProperties("settings_remind_night_time", "" + Integer.parseInt(nightTime[0]) + ":" + Integer.parseInt(nightTime[1]));
                    if (nightTime != null) {
                        setAlerm(WHICH_NIGHT, Integer.parseInt(nightTime[0]), Integer.parseInt(nightTime[1]));
                    }
                }

                // The real switches come back and the tmp ones are removed from the layout (GONE,
                // not INVISIBLE).
                mSwitch2.setVisibility(View.VISIBLE);
                mSwitch3.setVisibility(View.VISIBLE);
                mSwitch2Tmp.setVisibility(View.GONE);
                mSwitch3Tmp.setVisibility(View.GONE);
                mSwitch2.setClickable(true);
                mSwitch3.setClickable(true);
            }
        } else if (buttonView.equals(mSwitch2)) {
            which = WHICH_MORNING;
            propertis = "settings_remind_morning";

        } else if (buttonView.equals(mSwitch3)) {
            which = WHICH_NIGHT;
            propertis = "settings_remind_night";

        } else if (buttonView.equals(mSwitch4)) {
            which = WHICH_MUTATION;
            propertis = "settings_remind_sudden";

        }

        // The shared path for all four switches: turning a switch off cancels only that reminder's
        // alarm, and turning it on sets it from the stored time.
        if(which > 0 && !TextUtils.isEmpty(propertis)) {
            if (!isChecked) {
                cancelAlerm(which);
            } else {
                // Turning a reminder on writes its current time back zero-padded. For example, the
                // default "06:00" splits into ["06","00"] and is stored as "06:00", so the time
                // key exists after the first enable.
                String[] time = getAlermTime(which);
                if (time != null) {
                    // The mutation row keeps its time under the prefix "settings_remind_suddent"
                    // while its flag key is "settings_remind_sudden". That prefix matches the key
                    // read in getAlermTimeString and written by the dialog.
                    mSettings.putStringProperties((which == WHICH_MUTATION ? "settings_remind_suddent" : propertis) + "_time", intToString(Integer.parseInt(time[0])) + ":" + intToString(Integer.parseInt(time[1])));
                    setAlerm(which, Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                }
            }
            // The flag is stored after the alarm is set or cancelled; refreshItem then redraws the
            // row with the current time.
            mSettings.putBooleanProperties(propertis, isChecked);
            refreshItem(which);
        }
    }

    @Override
    public void onClick(View v) {
        // which stays -1 for a tap on row 2 or 3 while intelligent mode is on, so no dialog opens.
        int which = -1;
        switch (v.getId()) {
            case R.id.layout1:
                which = WHICH_INTELLIGENT;
                break;
            case R.id.layout2:
                if(!mSwitch1.isChecked()) {
                    which = WHICH_MORNING;
                }
                break;
            case R.id.layout3:
                if(!mSwitch1.isChecked()) {
                    which = WHICH_NIGHT;
                }
                break;
            case R.id.layout4:
                which = WHICH_MUTATION;
                break;
        }
        if(which > 0) {
            String[] time = getAlermTime(which);
            // With no stored time the dialog starts at 00:00; otherwise it starts at the stored
            // hour and minute.
            if (time == null) {
                showTimeDialog(which, 0, 0);
            } else {
                showTimeDialog(which, Integer.parseInt(time[0]), Integer.parseInt(time[1]));
            }
        }
    }

    /**
     * Splits a stored "HH:MM" into [hour, minute] strings, which callers parse with
     * Integer.parseInt; an empty stored string gives null.
     */
    private String[] getAlermTime(int which) {
        Log.i("info", "which" + which);
        String time = getAlermTimeString(which);
        return TextUtils.isEmpty(time) ? null : time.split(":");
    }

    /**
     * Returns the stored time string, or the matching default if none is stored. A which outside 1
     * to 4 throws.
     */
    private String getAlermTimeString(int which) {
        String time;
        switch (which) {
            case WHICH_INTELLIGENT:
                time = mSettings.getStringProperties("settings_remind_intelligent_time", DEFAULT_TIME_1);
                break;
            case WHICH_MORNING:
                time = mSettings.getStringProperties("settings_remind_morning_time", DEFAULT_TIME_2);
                break;
            case WHICH_NIGHT:
                time = mSettings.getStringProperties("settings_remind_night_time", DEFAULT_TIME_3);
                break;
            case WHICH_MUTATION:
                time = mSettings.getStringProperties("settings_remind_suddent_time", DEFAULT_TIME_4);
                Log.i("info", "获取时间:" + time);
                break;
            default:
                throw new RuntimeException("Time error ...");
        }
        return time;
    }

    /**
     * request code = which and FLAG_UPDATE_CURRENT mean that setting a reminder again replaces
     * only its own earlier alarm. The target is today at hour:minute:00.000; a time already past
     * moves to tomorrow. For example, at 21:30 a time of 20:00 becomes tomorrow at 20:00.
     */
    private void setAlerm(int which, int hour ,int minute) {
        PendingIntent sender =
                PendingIntent.getBroadcast(getActivity(), which, getAlermIntent(which), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if(c.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            // On the last day of the year this goes past the year's length, and the default
            // lenient Calendar carries it into January 1 of the next year.
            c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
        }
        MUtils.logD(getClass(), "Set time : " + hour + ":" + minute);
        MUtils.logD(getClass(), "C : " + c.getTimeInMillis() + ", Now: " + System.currentTimeMillis());

        MUtils.logD(getClass(), "SDK: " + Build.VERSION.SDK_INT);
        // Before KitKat the alarm repeats every INTERVAL_TIME; from KitKat on, setExact fires a
        // single time at the exact moment and does not repeat.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), INTERVAL_TIME, sender);
        } else {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
        }
    }

    /**
     * Builds the same PendingIntent that setAlerm uses: same request code and same receiver class.
     * AlarmManager.cancel matches on that and ignores extras.
     */
    private void cancelAlerm(int which) {
        PendingIntent sender =
                PendingIntent.getBroadcast(getActivity(), which, getAlermIntent(which), PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(sender);
        MUtils.logD(getClass(), "cancelAlerm");
    }

    /**
     * Maps each WHICH_* value to its own broadcast receiver class and adds which as the WHICH
     * extra. Any other value throws.
     */
    private Intent getAlermIntent(int which) {
        Intent intent;
        switch (which) {
            case WHICH_INTELLIGENT:
                intent = new Intent(getActivity(), AlermIntelligentReceiver.class);
                break;
            case WHICH_MORNING:
                intent = new Intent(getActivity(), AlermMorningReceiver.class);
                break;
            case WHICH_NIGHT:
                intent = new Intent(getActivity(), AlermNightReceiver.class);
                break;
            case WHICH_MUTATION:
                intent = new Intent(getActivity(), AlermWeatherMutationReceiver.class);
                break;
            default:
                throw new RuntimeException("Cancel error ...");
        }
        intent.putExtra(WHICH, which);
        return intent;
    }

    /**
     * 设置字体、图片颜色
     * @param enable        <b>true</b>: 可点击样式，<b>false</b>: 禁止样式
     */
    private void setTextColor(TextView title, TextView content, String titleString, String before , String time, String after, boolean enable) {
        Drawable d;
        int titleColor;
        int contentColor;
        int timeColor;

        // The enabled style uses edit icon btn_edit_1 and the select colours. The disabled style
        // uses btn_edit_2 and the close colours, with the time in the content colour.
        if(enable) {
            d = getResources().getDrawable(R.mipmap.btn_edit_1);
            titleColor = getResources().getColor(R.color.i_remind_list_select_title_color);
            contentColor = getResources().getColor(R.color.i_remind_list_select_content_color);
            timeColor = getResources().getColor(R.color.i_remind_little_title_color);
        } else {
            d = getResources().getDrawable(R.mipmap.btn_edit_2);
            titleColor = getResources().getColor(R.color.i_remind_list_close_title_color);
            contentColor = getResources().getColor(R.color.i_remind_list_close_content_color);
            timeColor = getResources().getColor(R.color.i_remind_list_close_content_color);
        }
        title.setTextColor(titleColor);
        title.setText(titleString);

        // The ImageSpan puts the edit icon over the first character of after, and the rest of
        // after takes the content colour, so after needs at least one character. For example, with
        // a 10-char before and "20:00", chars 0-10 get the content colour, 10-15 the time colour
        // and 15-16 the icon.
        int beforeLength = before.length();
        int timeLength = time.length();
        int afterLength = after.length();

        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        SpannableString spanString = new SpannableString(before + time + after);
        spanString.setSpan(new ForegroundColorSpan(contentColor), 0, beforeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(timeColor), beforeLength, beforeLength + timeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), beforeLength + timeLength,  beforeLength + timeLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(contentColor), beforeLength + timeLength + 1, beforeLength + timeLength + afterLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(spanString);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Sets a plain white background each time the fragment becomes visible.
        mBackgroundColor = Color.WHITE;
        mRootView.setBackgroundColor(mBackgroundColor);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // When notified about a URI ending in "setting", all four rows are redrawn so that newly
        // stored times show.
        if(uri.toString().endsWith("setting")) {
            refreshItem(WHICH_INTELLIGENT);
            refreshItem(WHICH_MORNING);
            refreshItem(WHICH_NIGHT);
            refreshItem(WHICH_MUTATION);
        }
    }

    private void showTimeDialog(final int which, int hour, int minute) {
        // Only one time dialog at a time; a tap while it is showing is ignored.
        if(mTimeDialog != null && mTimeDialog.isShowing()) return;
        mTimeDialog = new AlertDialog.Builder(getActivity()).create();
        mTimeDialog.show();
        Window w = mTimeDialog.getWindow();
        // The layout replaces the content of the empty AlertDialog's window, and the views below
        // are looked up from that window.
        w.setContentView(R.layout.i_remind_time_dialog);

        final TextView left = (TextView) w.findViewById(R.id.left_time);
        final TextView right= (TextView) w.findViewById(R.id.right_time);
        MUtils.setTypeface(getActivity(), left, MUtils.TYPE_FACE_2);
        MUtils.setTypeface(getActivity(), right, MUtils.TYPE_FACE_2);
        left.setText(intToString(hour));
        right.setText(intToString(minute));

        setDialogBottomButton(w.findViewById(R.id.cancle), w.findViewById(R.id.ok), left, right, which);
        setLeftAddButton(w.findViewById(R.id.hour_add), left);
        setLeftDelButton(w.findViewById(R.id.hour_del), left);
        setRightAddButton(w.findViewById(R.id.minute_add), right);
        setRightDelButton(w.findViewById(R.id.minute_del), right);


        WindowManager.LayoutParams lp = w.getAttributes();
        // Dialog width is the screen width minus the i_dialog_top_ margin on each side.
        lp.width = MUtils.getDisplaySize(getActivity()).widthPixels - getActivity().getResources().getDimensionPixelOffset(R.dimen.i_dialog_top_) * 2;
        w.setAttributes(lp);
    }

    /**
     * Pads one-digit values to two characters, for example 5 gives "05" and 12 stays "12". The
     * dialog fields and stored times rely on this two-digit form.
     */
    private String intToString(int i) {
        String tmpStr = String.valueOf(i);
        if(i < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    private void setDialogBottomButton(View cancle, View ok, final TextView left, final TextView right, final int which) {

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog and changes nothing.
                if (mTimeDialog != null) mTimeDialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the switch was off, setChecked(true) first goes through onCheckedChanged,
                // which sets the alarm from the old stored time. The new time is then stored and
                // setAlerm runs again with the same request code, which replaces that alarm.
                if (mTimeDialog != null) mTimeDialog.dismiss();
                MUtils.logD(getClass(), "OK: " + left.getText().toString() + ":" + right.getText().toString());

                String properties = null;
                switch (which) {
                    case WHICH_INTELLIGENT:
                        if (!mSwitch1.isChecked()) mSwitch1.setChecked(true);
                        properties = "settings_remind_intelligent_time";
                        break;
                    case WHICH_MORNING:
                        if (!mSwitch2.isChecked()) mSwitch2.setChecked(true);
                        properties = "settings_remind_morning_time";
                        break;
                    case WHICH_NIGHT:
                        if (!mSwitch3.isChecked()) mSwitch3.setChecked(true);
                        properties = "settings_remind_night_time";
                        break;
                    case WHICH_MUTATION:
                        if (!mSwitch4.isChecked()) mSwitch4.setChecked(true);
                        properties = "settings_remind_suddent_time";
                        break;
                }
                Log.i("info", "properties!!!!!!!!!!" + properties);
                if (!TextUtils.isEmpty(properties)) {
                    // The fields only ever hold text from intToString, so they parse back to whole
                    // numbers.
                    int newHour = Integer.parseInt(left.getText().toString());
                    int newMinute = Integer.parseInt(right.getText().toString());
                    mSettings.putStringProperties(properties, intToString(newHour) + ":" + intToString(newMinute));
                    setAlerm(which, newHour, newMinute);
                    Toast.makeText(getActivity(), getString(R.string.i_remind_modify_toast) , Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hour up, wrapping 23 to 00. The long-click listener returns true, so a long press is used up
     * and does nothing.
     */
    private void setLeftAddButton(View v, final TextView left) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newHour = Integer.parseInt(left.getText().toString());
                if (newHour == 23) {
                    newHour = 0;
                } else {
                    newHour += 1;
                }
                left.setText("" + intToString(newHour));
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Hour down, wrapping 00 to 23.
     */
    private void setLeftDelButton(View v, final TextView left) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newHour = Integer.parseInt(left.getText().toString());
                if (newHour == 0) {
                    newHour = 23;
                } else {
                    newHour -= 1;
                }
                left.setText("" + intToString(newHour));
            }
        });
    }

    /**
     * Moves up to the next multiple of 5 and wraps past 59 to 00. For example, 07 gives 10, 10
     * gives 15, and 55 gives 60, which becomes 00.
     */
    private void setRightAddButton(View v, final TextView right) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int step = 5;
                int newMinute = Integer.parseInt(right.getText().toString());
                newMinute = newMinute + step - newMinute % step;
                if (newMinute > 59) {
                    newMinute = 0;
                }
                right.setText("" + intToString(newMinute));
            }
        });
    }

    /**
     * Moves down to the previous multiple of 5 and wraps below zero to 55. For example, 07 gives
     * 05, 10 gives 05, and 00 gives -5, which becomes 55.
     */
    private void setRightDelButton(View v, final TextView right) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int step = 5;
                int newMinute = Integer.parseInt(right.getText().toString());
                int tmp = (newMinute) % step;
                if (tmp != 0) {
                    newMinute -= tmp;
                } else {
                    newMinute -= step;
                }
                if (newMinute < 0) {
                    newMinute = 60 - step;
                }
                right.setText("" + intToString(newMinute));
            }
        });
    }
}
