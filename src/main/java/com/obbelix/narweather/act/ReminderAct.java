/*
 * Shows a settings screen for four weather reminders: intelligent, morning, night and sudden
 * change. Each reminder has a switch and a time, and the screen keeps the stored settings and the
 * AlarmManager alarms in step with them. onCreate loads the stored flags into the switches.
 * onCheckedChanged then stores each toggle and sets or cancels the matching alarm. Tapping a row
 * opens a time dialog; its OK button stores the new time, turns the switch on and reschedules the
 * alarm. While the intelligent switch is on, the morning and night switches are swapped for
 * placeholder switches, their alarms are cancelled and their earlier states are buffered so they
 * can be restored later.
 */
package com.obbelix.narweather.act;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.alerm.AlermIntelligentReceiver;
import com.obbelix.narweather.act.alerm.AlermMorningReceiver;
import com.obbelix.narweather.act.alerm.AlermNightReceiver;
import com.obbelix.narweather.act.alerm.AlermWeatherMutationReceiver;
import com.obbelix.narweather.db.BaseDatabase;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.utils.MUtils;

import java.util.Calendar;

/**
 * One instance listens to all four switches and all four row layouts, so each handler tells the
 * source apart by comparing the view it receives.
 */
public class ReminderAct extends AppCompatActivity implements OnCheckedChangeListener, OnClickListener {
    private View view;
    private SwitchCompat mSwitch1;
    private SwitchCompat mSwitch2;
    private SwitchCompat mSwitch3;
    /**
     * Placeholder switches shown where mSwitch2 and mSwitch3 sit while the intelligent reminder is
     * on; the real switches are made INVISIBLE, so they keep their layout space.
     */
    private SwitchCompat mSwitch2Tmp;
    private SwitchCompat mSwitch3Tmp;
    private SwitchCompat mSwitch4;
    private TextView mTitle1;
    private TextView mTitle2;
    private TextView mTitle3;
    private TextView mTitle4;
    private TextView mContent1;
    private TextView mContent2;
    private TextView mContent3;
    private TextView mContent4;
    /**
     * Store for the flags, times and buffered states; it is read with a default value when a key
     * is absent.
     */
    private SettingsProperty mSettings;

    private AlarmManager mAlarmManager;
    /**
     * One day, used only by the repeating alarm set below KITKAT.
     */
    public static final long INTERVAL_TIME = AlarmManager.INTERVAL_DAY;
    /**
     * These ids are positive, so the -1 used by the handlers as "no row" never matches one. Each
     * id is also the PendingIntent request code and the extra stored under WHICH, which keeps the
     * four alarms apart.
     */
    public static final int WHICH_INTELLIGENT = 1; // 智能提醒
    public static final int WHICH_MORNING = 2; // 早晨提醒
    public static final int WHICH_NIGHT = 3; // 晚间提醒
    public static final int WHICH_MUTATION = 4; // 天气突变
    public static final String WHICH = "which"; // Broadcast 标记
    /**
     * At most one time dialog is open at a time; onDestroy dismisses it if it exists.
     */
    private AlertDialog mTimeDialog;
    static ReminderAct remindAct;

    /**
     * Fallback times returned by getAlermTimeString when nothing is stored, in the order
     * intelligent, morning, night, mutation.
     */
    private final String DEFAULT_TIME_1 = "20:00";
    private final String DEFAULT_TIME_2 = "06:00";
    private final String DEFAULT_TIME_3 = "20:00";
    private final String DEFAULT_TIME_4 = "20:00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with notifyForDescendants false, so only changes to exactly these two URIs
        // reach mDatabaseListener; onDestroy removes the observer from both.
        getContentResolver().registerContentObserver(BaseDatabase.SEETINGS_URI, false, mDatabaseListener);
        getContentResolver().registerContentObserver(BaseDatabase.USER_URI, false, mDatabaseListener);

        // set window state
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window window = getWindow();
        // FLAG_FULLSCREEN hides the status bar for this screen.
        window.setFlags(flag, flag);

        // The inflated root is kept in view because initView looks every widget up on it.
        view = View.inflate(this, R.layout.act_reminder, null);
        setContentView(view);
        mSettings = SettingsProperty.getInstance(this);
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        findViewById(R.id.tag_id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderAct.this.finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("天气提醒");
        // Must run before the flags are applied, because refreshItem does nothing while mSwitch1
        // or mTitle1 is still null.
        initView();
        // 从数据库在获取值, 设置checkbox
        boolean switch1Select = mSettings.getBooleanProperties(
                "settings_remind_intelligent", false);
        boolean switch2Select = mSettings.getBooleanProperties(
                "settings_remind_morning", false);
        boolean switch3Select = mSettings.getBooleanProperties(
                "settings_remind_night", true);
        boolean switch4Select = mSettings.getBooleanProperties(
                "settings_remind_sudden", true);
        // The switches get their states before any listener is attached below, so restoring them
        // does not enter onCheckedChanged and does not rewrite settings or alarms.
        mSwitch1.setChecked(switch1Select);
        mSwitch4.setChecked(switch4Select);
        // Rows are redrawn after mSwitch1 has its state, since refreshItem draws morning and night
        // as disabled while it is checked.
        refreshItem(WHICH_INTELLIGENT);
        refreshItem(WHICH_MORNING);
        refreshItem(WHICH_NIGHT);
        refreshItem(WHICH_MUTATION);
        // With intelligent on, the stored morning and night flags are not applied, and their
        // switches stay unchecked and hidden behind the placeholders.
        if (switch1Select) {
            mSwitch2.setVisibility(View.INVISIBLE);
            mSwitch3.setVisibility(View.INVISIBLE);
            mSwitch2Tmp.setVisibility(View.VISIBLE);
            mSwitch3Tmp.setVisibility(View.VISIBLE);
        } else {
            mSwitch2.setChecked(switch2Select);
            mSwitch3.setChecked(switch3Select);
        }
        mSwitch1.setOnCheckedChangeListener(this);
        mSwitch2.setOnCheckedChangeListener(this);
        mSwitch3.setOnCheckedChangeListener(this);
        mSwitch4.setOnCheckedChangeListener(this);
    }

    /**
     * Binds the four row click handlers and looks up every title, content and switch view.
     */
    private void initView() {
        // View
        view.findViewById(R.id.layout1).setOnClickListener(this);
        view.findViewById(R.id.layout2).setOnClickListener(this);
        view.findViewById(R.id.layout3).setOnClickListener(this);
        view.findViewById(R.id.layout4).setOnClickListener(this);
        mSwitch2Tmp = (SwitchCompat) view
                .findViewById(R.id.item_switch2_tmp);
        mSwitch3Tmp = (SwitchCompat) view
                .findViewById(R.id.item_switch3_tmp);
        // Title
        mTitle1 = (TextView) view.findViewById(R.id.title1);
        // Content
        mContent1 = (TextView) view.findViewById(R.id.content1);
        // Switch
        mSwitch1 = (SwitchCompat) view.findViewById(R.id.item_switch1);
        // Title
        mTitle2 = (TextView) view.findViewById(R.id.title2);
        // Content
        mContent2 = (TextView) view.findViewById(R.id.content2);
        // Switch
        mSwitch2 = (SwitchCompat) view.findViewById(R.id.item_switch2);
        // Title
        mTitle3 = (TextView) view.findViewById(R.id.title3);
        // Content
        mContent3 = (TextView) view.findViewById(R.id.content3);
        // Switch
        mSwitch3 = (SwitchCompat) view.findViewById(R.id.item_switch3);

        // Title
        mTitle4 = (TextView) view.findViewById(R.id.title4);
        // Content
        mContent4 = (TextView) view.findViewById(R.id.content4);
        // Switch
        mSwitch4 = (SwitchCompat) view.findViewById(R.id.item_switch4);

        // mSwitch1 still has only its layout state here, because onCreate applies the stored value
        // after this method returns.
        if (mSwitch1.isChecked()) {
            mSwitch2.setChecked(false);
            mSwitch2.setClickable(false);
            mSwitch3.setChecked(false);
            mSwitch3.setClickable(false);
        }
    }

    /**
     * Redraws one row's title and its "before + time + after" text through setTextColor.
     * Intelligent and mutation are always drawn enabled; morning and night are drawn enabled only
     * while mSwitch1 is unchecked.
     */
    private void refreshItem(int which) {
        // Guards calls made before initView has run.
        if (mSwitch1 == null || mTitle1 == null)
            return;
        // For example, with mSwitch1 checked, select is false and the night row gets the close
        // colours and the btn_edit_2 icon.
        boolean select = mSwitch1.isChecked() ? false : true;
        switch (which) {
            case WHICH_INTELLIGENT:
                setTextColor(mTitle1, mContent1,
                        getString(R.string.i_remind_list_title1),
                        getString(R.string.i_remind_list_content11),
                        getAlermTimeString(which),
                        getString(R.string.i_remind_list_content12), true);
                break;
            case WHICH_MORNING:
                setTextColor(mTitle2, mContent2,
                        getString(R.string.i_remind_list_title2),
                        getString(R.string.i_remind_list_content21),
                        getAlermTimeString(which),
                        getString(R.string.i_remind_list_content22), select);
                break;
            case WHICH_NIGHT:
                setTextColor(mTitle3, mContent3,
                        getString(R.string.i_remind_list_title3),
                        getString(R.string.i_remind_list_content31),
                        getAlermTimeString(which),
                        getString(R.string.i_remind_list_content32), select);
                break;
            case WHICH_MUTATION:
                setTextColor(mTitle4, mContent4,
                        getString(R.string.i_remind_list_title4),
                        getString(R.string.i_remind_list_content41),
                        getAlermTimeString(which),
                        getString(R.string.i_remind_list_content42), true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDatabaseListener);
        if (mTimeDialog != null) {
            // The open dialog is dismissed with the activity, so its window does not outlive it.
            mTimeDialog.dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checkbox 点击事件
        int which = -1;
        String propertis = null;
        // equals on views compares identity, so exactly one branch matches a given switch.
        if (buttonView.equals(mSwitch1)) {
            // 智能提醒
            which = WHICH_INTELLIGENT;
            propertis = "settings_remind_intelligent";
            if (isChecked) {
                // 选中
                // 两子View 置空
                mSettings.putBooleanProperties(
                        "settings_remind_morning_buffer",
                        mSwitch2.isChecked());
                mSettings.putBooleanProperties(
                        "settings_remind_night_buffer",
                        mSwitch3.isChecked());
                // mSwitch2 is cleared while its listener is still attached, so a nested
                // onCheckedChanged stores settings_remind_morning as false and cancels that alarm.
                // mSwitch3 loses its listener first, so its stored flag is left as it was.
                mSwitch2.setChecked(false);
                mSwitch2.setClickable(false);
                mSwitch2.setOnCheckedChangeListener(null);
                mSwitch3.setOnCheckedChangeListener(null);
                mSwitch3.setChecked(false);
                mSwitch3.setClickable(false);
                mSwitch2Tmp.setVisibility(View.VISIBLE);
                mSwitch3Tmp.setVisibility(View.VISIBLE);
                mSwitch2.setVisibility(View.INVISIBLE);
                mSwitch3.setVisibility(View.INVISIBLE);
                // Both alarms are cancelled explicitly, whatever the nested callbacks did.
                cancelAlerm(WHICH_MORNING);
                cancelAlerm(WHICH_NIGHT);
            } else {
                // 非选中状态
                // 恢复子View;
                mSwitch2.setOnCheckedChangeListener(this);
                mSwitch3.setOnCheckedChangeListener(this);
                mSwitch2.setChecked(mSettings.getBooleanProperties(
                        "settings_remind_morning_buffer", false));
                mSwitch3.setChecked(mSettings.getBooleanProperties(
                        "settings_remind_night_buffer", false));

                // This writes the time again and calls setAlerm a second time. Because the request
                // code and intent are the same, AlarmManager replaces the earlier alarm instead of
                // adding a second one.
                if (mSwitch2.isChecked()) {
                    String[] time = getAlermTime(WHICH_MORNING);
                    // Stored zero-padded; for example, parts "6" and "5" become "06:05".
                    mSettings.putStringProperties(
                            "settings_remind_morning_time",
                            intToString(Integer.parseInt(time[0])) + ":"
                                    + intToString(Integer.parseInt(time[1])));
                    if (time != null) {
                        setAlerm(WHICH_MORNING, Integer.parseInt(time[0]),
                                Integer.parseInt(time[1]));
                    }
                }
                if (mSwitch3.isChecked()) {
                    String[] time = getAlermTime(WHICH_NIGHT);
                    mSettings.putStringProperties(
                            "settings_remind_night_time",
                            intToString(Integer.parseInt(time[0])) + ":"
                                    + intToString(Integer.parseInt(time[1])));
                    if (time != null) {
                        setAlerm(WHICH_NIGHT, Integer.parseInt(time[0]),
                                Integer.parseInt(time[1]));
                    }
                }
                mSwitch2.setVisibility(View.VISIBLE);
                mSwitch3.setVisibility(View.VISIBLE);
                mSwitch2Tmp.setVisibility(View.GONE);
                mSwitch3Tmp.setVisibility(View.GONE);
                mSwitch2.setClickable(true);
                mSwitch3.setClickable(true);
            }
        } else if (buttonView.equals(mSwitch2)) {
            // 早晨提醒
            which = WHICH_MORNING;
            propertis = "settings_remind_morning";
        } else if (buttonView.equals(mSwitch3)) {
            // 晚间提醒
            which = WHICH_NIGHT;
            propertis = "settings_remind_night";
        } else if (buttonView.equals(mSwitch4)) {
            // 天气突变
            which = WHICH_MUTATION;
            propertis = "settings_remind_sudden";
        }
        // which stays -1 and propertis stays null for any other button, so nothing is stored.
        if (which > 0 && !TextUtils.isEmpty(propertis)) {
            if (!isChecked) {
                // 取消闹铃
                cancelAlerm(which);
            } else {
                // 设置闹铃
                String[] time = getAlermTime(which);
                if (time != null) {
                    // Mutation's time key is settings_remind_suddent_time, while its flag key is
                    // settings_remind_sudden. The others append "_time" to the flag key, so
                    // settings_remind_night becomes settings_remind_night_time, matching
                    // getAlermTimeString.
                    mSettings.putStringProperties(
                            (which == WHICH_MUTATION ? "settings_remind_suddent" : propertis) + "_time",
                            intToString(Integer.parseInt(time[0])) + ":"
                                    + intToString(Integer.parseInt(time[1])));
                    setAlerm(which, Integer.parseInt(time[0]),
                            Integer.parseInt(time[1]));
                }
            }

            // The flag is stored after the alarm is set or cancelled, and only this row is
            // redrawn.
            mSettings.putBooleanProperties(propertis, isChecked);
            refreshItem(which);
        }
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped row to a reminder. The morning and night rows stay at -1 while
        // intelligent is on, so no dialog opens for them.
        int which = -1;
        switch (v.getId()) {
            case R.id.layout1:
                which = WHICH_INTELLIGENT;
                break;
            case R.id.layout2:
                which = mSwitch1.isChecked() ? which : WHICH_MORNING;
                break;
            case R.id.layout3:
                which = mSwitch1.isChecked() ? which : WHICH_NIGHT;
                break;
            case R.id.layout4:
                which = WHICH_MUTATION;
                break;
        }

        if (which > 0) {
            // 点击事件 显示时间Dialog
            String[] time = getAlermTime(which);
            // getAlermTime returns null only when the stored string is empty; the dialog then
            // starts at 00:00.
            if (time == null) {
                showTimeDialog(which, 0, 0);
            } else {
                showTimeDialog(which, Integer.parseInt(time[0]),
                        Integer.parseInt(time[1]));
            }
        }
    }

    // 根据which(WHICH_INTELLIGENT/WHICH_MORNING/WHICH_NIGHT)
    // 获取当前设置时间
    // 默认时间: 智能提醒/晚间提醒(20:00); 早晨提醒(6:00)
    private String[] getAlermTime(int which) {
        // Splits the stored time into hour and minute text, so "20:00" gives {"20", "00"}.
        Log.i("info", "which" + which);
        String time = getAlermTimeString(which);
        return TextUtils.isEmpty(time) ? null : time.split(":");
    }

    /**
     * Maps which to its property key and default time. Any other value throws RuntimeException, so
     * callers may pass only the four WHICH constants.
     */
    private String getAlermTimeString(int which) {
        String time = "";
        switch (which) {
            case WHICH_INTELLIGENT:
                time = mSettings.getStringProperties(
                        "settings_remind_intelligent_time",
                        DEFAULT_TIME_1);
                break;
            case WHICH_MORNING:
                time = mSettings.getStringProperties(
                        "settings_remind_morning_time",
                        DEFAULT_TIME_2);
                break;
            case WHICH_NIGHT:
                time = mSettings.getStringProperties(
                        "settings_remind_night_time",
                        DEFAULT_TIME_3);
                break;
            case WHICH_MUTATION:
                time = mSettings.getStringProperties(
                        "settings_remind_suddent_time",
                        DEFAULT_TIME_4);
                Log.i("info", "获取时间:" + time);
                break;
            default:
                throw new RuntimeException("Time error ...");
        }
        return time;
    }

    // 设置闹铃
    private void setAlerm(int which, int hour, int minute) {
        // Same request code and receiver intent as cancelAlerm, so both refer to one PendingIntent
        // per reminder. FLAG_UPDATE_CURRENT reuses that PendingIntent and refreshes its extras.
        PendingIntent sender = PendingIntent.getBroadcast(this, which,
                getAlermIntent(which),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Set time
        Calendar c = Calendar.getInstance();
        // The date part is today in the default time zone; the fields below replace the time of
        // day with hour:minute:00.000.
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // A time that has already passed today moves to tomorrow: at 21:30, a setting of 20:00
        // fires tomorrow at 20:00. Calendar is lenient by default, so going past the last day of
        // the year rolls into January.
        if (c.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
        }
        MUtils.logD(getClass(), "Set time : " + hour + ":" + minute);
        MUtils.logD(getClass(),
                "C : " + c.getTimeInMillis() + ", Now: "
                        + System.currentTimeMillis());
        MUtils.logD(getClass(), "SDK: " + Build.VERSION.SDK_INT);
        // Below KITKAT the alarm repeats every INTERVAL_TIME. From KITKAT on, setExact fires once,
        // and nothing in this class schedules the following day.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                    INTERVAL_TIME, sender);
        } else {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
        }
    }

    // cancel alerm
    private void cancelAlerm(int which) {
        // Builds a matching PendingIntent, with the same request code and target component, so
        // cancel removes the alarm made by setAlerm; intent extras are not part of that match.
        PendingIntent sender = PendingIntent.getBroadcast(this, which,
                getAlermIntent(which),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(sender);
        MUtils.logD(getClass(), "cancelAlerm");
    }

    /**
     * Returns an explicit intent to one receiver class per reminder, carrying which under WHICH;
     * any other value throws RuntimeException.
     */
    private Intent getAlermIntent(int which) {
        Intent intent = null;
        switch (which) {
            case WHICH_INTELLIGENT:
                intent = new Intent(this, AlermIntelligentReceiver.class);
                break;
            case WHICH_MORNING:
                intent = new Intent(this, AlermMorningReceiver.class);
                break;
            case WHICH_NIGHT:
                intent = new Intent(this, AlermNightReceiver.class);
                break;
            case WHICH_MUTATION:
                intent = new Intent(this, AlermWeatherMutationReceiver.class);
                break;
            default:
                throw new RuntimeException("Cancel error ...");
        }
        intent.putExtra(WHICH, which);
        return intent;
    }

    /**
     * 更改textview 內容以及顏色與設置Drawable
     */
    @SuppressWarnings("deprecation")
    private void setTextColor(TextView title, TextView content,
                              String titleString, String before, String time, String after,
                              boolean enable) {
        // Colours the content "before + time + after" in three parts and puts an edit icon over
        // the first character of after. When enable is false, the time takes the same colour as
        // the surrounding text and is not highlighted.
        Drawable dr;
        int titleColor, contentBefore, contentTime, contentAfter;
        if (enable) {
            dr = getResources().getDrawable(R.mipmap.btn_edit_1);
            titleColor = getResources().getColor(
                    R.color.i_remind_list_select_title_color);
            contentBefore = contentAfter = getResources().getColor(
                    R.color.i_remind_list_select_content_color);
            contentTime = getResources().getColor(
                    R.color.i_remind_little_title_color);
        } else {
            dr = getResources().getDrawable(R.mipmap.btn_edit_2);
            titleColor = getResources()
                    .getColor(R.color.i_remind_list_close_title_color);
            contentTime = contentBefore = contentAfter = getResources().getColor(
                    R.color.i_remind_list_close_content_color);
        }
        title.setTextColor(titleColor);
        title.setText(titleString);
        // Example: before has 4 characters and time is "20:00". Then before is coloured 0–4, time
        // 4–9, the icon replaces character 9, and after is coloured from 10 to its end. after must
        // have at least one character, or the icon span runs past the text and setSpan throws.
        int beforeLength = before.length();
        int timeLength = time.length();
        int afterLength = after.length();
        // ImageSpan draws with the drawable's bounds; without them the icon would have no size.
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        SpannableString spanString = new SpannableString(before + time + after);
        // The spans do not grow when text is inserted at their edges.
        spanString.setSpan(new ForegroundColorSpan(contentBefore), 0,
                beforeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(contentTime), beforeLength,
                beforeLength + timeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ImageSpan(dr, ImageSpan.ALIGN_BOTTOM),
                beforeLength + timeLength, beforeLength + timeLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(contentAfter),
                beforeLength + timeLength + 1, beforeLength + timeLength
                        + afterLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(spanString);
    }

    /**
     * new Handler() is bound to the thread that creates the activity, the main thread, so onChange
     * runs where it can update views.
     */
    private ContentObserver mDatabaseListener = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            ReminderAct.this.onChange(selfChange, uri);
        }

    };

    /**
     * Redraws all four rows only for URIs whose text ends with "setting"; other notifications are
     * ignored.
     */
    public void onChange(boolean selfChange, Uri uri) {
        if (uri.toString().endsWith("setting")) {
            refreshItem(WHICH_INTELLIGENT);
            refreshItem(WHICH_MORNING);
            refreshItem(WHICH_NIGHT);
            refreshItem(WHICH_MUTATION);
        }
    }

    @SuppressWarnings("deprecation")
    private void showTimeDialog(final int which, int hour, int minute) {
        // When a dialog is already showing, this call does nothing, so repeated taps do not stack
        // dialogs.
        if (mTimeDialog == null || !mTimeDialog.isShowing()) {
            // Dialog
            mTimeDialog = new AlertDialog.Builder(this).create();
            // The dialog is shown first and its window content is then replaced with the custom
            // layout, so the lookups below search that layout.
            mTimeDialog.show();
            Window w = mTimeDialog.getWindow();
            w.setContentView(R.layout.i_remind_time_dialog);
            // time TextView
            final TextView left = (TextView) w.findViewById(R.id.left_time);
            final TextView right = (TextView) w.findViewById(R.id.right_time);
            MUtils.setTypeface(this, left, MUtils.TYPE_FACE_2);
            MUtils.setTypeface(this, right, MUtils.TYPE_FACE_2);
            // set time Text
            left.setText(intToString(hour));
            right.setText(intToString(minute));
            // set bottom button
            setDialogBottomButton(w.findViewById(R.id.cancle),
                    w.findViewById(R.id.ok), left, right, which);
            setLeftAddButton(w.findViewById(R.id.hour_add), left);
            setLeftDelButton(w.findViewById(R.id.hour_del), left);
            setRightAddButton(w.findViewById(R.id.minute_add), right);
            setRightDelButton(w.findViewById(R.id.minute_del), right);

            android.view.WindowManager.LayoutParams lp = w.getAttributes();
            // Dialog width is the screen width minus twice i_dialog_top_; for example, 1080 px
            // with a 40 px offset gives 1000 px.
            lp.width = MUtils.getDisplaySize(this).widthPixels - 2
                    * getResources().getDimensionPixelOffset(R.dimen.i_dialog_top_);
            w.setAttributes(lp);
        }
    }

    /**
     * Pads to two digits: 5 becomes "05" and 20 stays "20". The dialog buttons and stored times
     * rely on this form.
     */
    private String intToString(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    private void setDialogBottomButton(View cancle, View ok,
                                       final TextView left, final TextView right, final int which) {
        // Cancel only closes the dialog; nothing is stored and no alarm changes.
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimeDialog != null) {
                    mTimeDialog.dismiss();
                }
            }
        });
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimeDialog != null) {
                    mTimeDialog.dismiss();
                }
                MUtils.logD(
                        getClass(),
                        "OK: " + left.getText().toString() + ":"
                                + right.getText().toString());
                String properties = null;
                switch (which) {
                    case WHICH_INTELLIGENT:
                        // Turning the switch on with its listener attached runs onCheckedChanged,
                        // which stores and schedules the old time first. The new time written
                        // below then replaces it through the same PendingIntent.
                        if (!mSwitch1.isChecked()) {
                            mSwitch1.setChecked(true);
                        }
                        properties = "settings_remind_intelligent_time";
                        break;
                    case WHICH_MORNING:
                        if (!mSwitch2.isChecked()) {
                            mSwitch2.setChecked(true);
                        }
                        properties = "settings_remind_morning_time";
                        break;
                    case WHICH_NIGHT:
                        if (!mSwitch3.isChecked()) {
                            mSwitch3.setChecked(true);
                        }
                        properties = "settings_remind_night_time";
                        break;
                    case WHICH_MUTATION:
                        if (!mSwitch4.isChecked()) {
                            mSwitch4.setChecked(true);
                        }
                        properties = "settings_remind_suddent_time";
                        break;
                }
                Log.i("info", "properties!!!!!!!!!!" + properties);
                if (!TextUtils.isEmpty(properties)) {
                    // Both fields hold two-digit numbers written by intToString, so parsing yields
                    // the chosen hour and minute.
                    int newHour = Integer.parseInt(left.getText().toString());
                    int newMinute = Integer.parseInt(right.getText().toString());
                    mSettings.putStringProperties(properties, intToString(newHour) + ":" + intToString(newMinute));
                    setAlerm(which, newHour, newMinute);
                    Toast.makeText(ReminderAct.this, getString(R.string.i_remind_modify_toast), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void setLeftAddButton(View v, final TextView left) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int newHour = Integer.parseInt(left.getText().toString());
                // The hour goes up by one and wraps from 23 to 0.
                newHour = newHour == 23 ? 0 : newHour + 1;
                left.setText("" + intToString(newHour));
            }
        });
        // Returning true consumes the long press, so holding the button does not also count as a
        // click.
        v.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    private void setLeftDelButton(View v, final TextView left) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int newHour = Integer.parseInt(left.getText().toString());
                // The hour goes down by one and wraps from 0 to 23.
                newHour = newHour == 0 ? 23 : newHour - 1;
                left.setText("" + intToString(newHour));
            }
        });
    }

    private void setRightAddButton(View v, final TextView right) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int newMinute = Integer.parseInt(right.getText().toString());
                // Steps up to the next multiple of five: 7 becomes 10 and 10 becomes 15. 55
                // becomes 60, which wraps to 0.
                newMinute = (newMinute + 5) - newMinute % 5;
                newMinute = newMinute > 59 ? 0 : newMinute;
                right.setText("" + intToString(newMinute));
            }
        });
    }

    private void setRightDelButton(View v, final TextView right) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int newMinute = Integer.parseInt(right.getText().toString());
                int tmp = newMinute % 5;
                // Steps down to the previous multiple of five: 7 becomes 5 and 10 becomes 5. 0
                // becomes -5, which wraps to 55.
                newMinute = (tmp != 0) ? newMinute - tmp : newMinute - 5;
                newMinute = newMinute < 0 ? 55 : newMinute;
                right.setText("" + intToString(newMinute));
            }
        });
    }
}
