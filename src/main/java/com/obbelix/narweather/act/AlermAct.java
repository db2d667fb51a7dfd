/*
 * A full-screen alert shown when a reminder fires. It needs a non-empty "city" extra and builds a
 * weather item view for that city, sized from the screen width. Below that view sits a two-page
 * pager: the first page offers dismiss, remind-later and share, and the second offers 15, 30, 60
 * or 120 minute snoozes. Unless "which" equals ReminderAct.WHICH_MORNING, the alert vibrates once
 * and plays the default notification sound, and a pager button press stops the sound while it is
 * playing. A snooze sets a wake-up alarm to the receiver chosen by "which" and closes the alert,
 * which also closes itself on Home, on a tap outside the content, or when stopped while the app
 * process is not in the foreground.
 */
package com.obbelix.narweather.act;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.alerm.AlermIntelligentReceiver;
import com.obbelix.narweather.act.alerm.AlermMorningReceiver;
import com.obbelix.narweather.act.alerm.AlermNightReceiver;
import com.obbelix.narweather.act.alerm.AlermWeatherMutationReceiver;
import com.obbelix.narweather.act.alerm.ShareDialog;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.utils.MUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.rallanix.expand.views.IamViewItem;

import java.util.ArrayList;
import java.util.List;

public class AlermAct extends Activity {
    public static final String CITY = "city";
    /**
     * Width-to-height ratio of the content area: height = widthPixels / 0.8530806, so a
     * 720-pixel-wide screen gives about 844 pixels, truncated by the int cast.
     */
    public static final float MAIN_VIEW_PROPORTION = 0.8530806F;
    /**
     * Read from the "isClick" extra; when true the window goes fullscreen, and its negation is
     * passed as the last two IamViewItem constructor arguments.
     */
    private boolean isClick;
    private RelativeLayout rl_parent_layout;
    /**
     * The "which" extra, -1 when absent; it picks the snooze receiver and its request code, and
     * the morning value suppresses vibration and sound.
     */
    private int mWhich;
    private SettingsProperty mSettings;
    private ViewPager mChoice;
    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    private IamViewItem mItem;
    private ViewGroup mIamContent;
    /**
     * Guards against overlapping share screenshots: it is set before screenShot is called and
     * cleared in its callback.
     */
    private boolean mScreenShot = false; // 截屏

    /**
     * Passed to vibrate with repeat -1, so it runs once: a 100 ms wait, then 400 ms of vibration.
     */
    long[] pattern = {100, 400};// 停止 开启

    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alerm_main_layout);
        // Records the starting screen state; the receiver below updates it afterwards.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        isScreeOn = pm.isScreenOn();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        // Registered before the city check so that onDestroy's unconditional unregister has a
        // matching registration even when the activity finishes at once.
        registerReceiver(mHomeKeyEventReceiver, filter);

        // Also fetched before the early finish, because onDestroy calls vibrator.cancel() in every
        // case.
        vibrator = (Vibrator) getSystemService(getApplicationContext().VIBRATOR_SERVICE);

        isClick = getIntent().getBooleanExtra("isClick", false);


        if (isClick) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        rl_parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
        // A tap on the outer layout, outside the content, closes the alert.
        rl_parent_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlermAct.this.finish();
            }
        });


        String city = getIntent().getStringExtra(CITY);
        Log.i("oldCity", "onCreate: " + city);
        getIntent().getBooleanExtra("FROM_WIDGET", false);
        mWhich = getIntent().getIntExtra("which", -1);
        // A missing or empty city ends the activity here, so the handler, item, pager and player
        // are never created and those fields stay null.
        if (TextUtils.isEmpty(city)) {
            finish();
        } else {
            mHandler = new Handler();

            getWindow().getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // A system-alert window type lets the alert draw above application windows.
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            lp.windowAnimations = R.style.alerm_act_animation;
            getWindow().setAttributes(lp);


            mSettings = SettingsProperty.getInstance(AlermAct.this);
            // The default-city flag is true only when the stored "settings_default_city" equals
            // this city; an unset setting reads as "" and never matches a non-empty city.
            mItem = new IamViewItem(AlermAct.this, city, 0,
                    mSettings.getStringProperties("settings_default_city", "").equals(city),
                    !isClick, !isClick);
            mItem.setTitleVisible(false);
            mIamContent = (ViewGroup) findViewById(R.id.i_am_content);
            mChoice = (ViewPager) findViewById(R.id.choice);
            // The adapter is built after mItem because its constructor reads mItem for the share
            // label.
            mChoice.setAdapter(new MyPagerAdapter(this));
            RelativeLayout.LayoutParams iamLayout = (RelativeLayout.LayoutParams) mIamContent.getLayoutParams();
            DisplayMetrics display = MUtils.getDisplaySize(AlermAct.this);
            iamLayout.width = display.widthPixels;
            iamLayout.height = (int) (display.widthPixels / MAIN_VIEW_PROPORTION);
            mIamContent.setLayoutParams(iamLayout);
            // The same time-based colour fills both the content area and the pager, so they read
            // as one surface.
            int color = MUtils.getBackgroundColorFromTime(AlermAct.this);
            mIamContent.setBackgroundColor(color);
            mChoice.setBackgroundColor(color);
            RelativeLayout.LayoutParams itemLP = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            itemLP.addRule(RelativeLayout.ABOVE, R.id.choice);
            itemLP.setMargins(0, 0, 0, 0);
            mIamContent.addView(mItem.getMainView(), itemLP);
            // The empty listener makes the content clickable, so taps inside it are consumed there
            // and do not reach the parent layout's closing click listener.
            mIamContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            PushAgent.getInstance(this).onAppStart();

            // 早安提醒不振动、不响铃
            if (mWhich != ReminderAct.WHICH_MORNING) {

                // Vibration and sound happen only for non-morning reminders, and both start once
                // per creation.
                vibrator.vibrate(pattern, -1); // -1 表示不重复
                playRingtone();
            }

        }
    }

    boolean isSuoPing;
    boolean isScreeOn;

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the app, with no foreground process for the package, dismisses the alert; the
        // keyguard branches below only log.
        if (!isAppOnForeground()) {
            finish();
        }

        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        if (mKeyguardManager.inKeyguardRestrictedInputMode()) {

            Log.i("info", "\u9501\u5c4f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
            Log.i("info", "\u9501\u5c4f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");

        } else {

            Log.i("info", "\u5f00\u5c4f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
            Log.i("info", "\u5f00\u5c4f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");

        }
    }

    /**
     * 返回桌面的广播
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        // Extra key and reason values carried by ACTION_CLOSE_SYSTEM_DIALOGS.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // Only the Home reason closes the alert; the recent-apps reason is ignored.
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {     //HOME键
                    finish();
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                }
            } else if ("android.intent.action.SCREEN_ON".equals(action)) {
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                // The screen state turns false on SCREEN_OFF and true again only on USER_PRESENT,
                // after unlock, not on SCREEN_ON.
                isScreeOn = false;
            } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                isScreeOn = true;
            }
        }
    };

    //检查当前应用是否处于栈顶
    public boolean isAppOnForeground() {
        boolean isForeground = false;
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isForeground = true;
                break;
            }
        }

        return isForeground;
    }

    /**
     * Plays the default notification sound once on the notification stream, preparing
     * synchronously; any exception is printed and swallowed, so the alert still shows without
     * sound.
     */
    private void playRingtone() {
        MUtils.logD(getClass(), "playRingtone ...........................");
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(AlermAct.this, alert);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a wake-up broadcast t milliseconds from now and closes the alert. For example, t =
     * 900000 fires 15 minutes later. The request code is mWhich with FLAG_UPDATE_CURRENT, so a
     * later snooze of the same kind replaces the pending one. From KitKat on, setExact keeps the
     * time exact, where set may be batched.
     */
    private void remindLater(long t) {
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(this, mWhich,
                getAlermIntent(mWhich), PendingIntent.FLAG_UPDATE_CURRENT);
        MUtils.logD(getClass(), "Add time: " + t);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + t, sender);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + t, sender);
        }

        finish();
    }

    /**
     * Fills the i_remind_later string with the given amount text, such as "15" plus the minute
     * word.
     */
    private void toast(String addTime) {
        Toast.makeText(AlermAct.this, getString(R.string.i_remind_later, addTime), Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps 1 to the intelligent, 2 to morning, 3 to night and 4 to weather-change receiver; any
     * other value, including the -1 default, throws. The value is put back as "which" so the fired
     * broadcast knows its kind.
     */
    private Intent getAlermIntent(int which) {
        Intent intent = null;
        switch (which) {
            case 1:			// 智能提醒
                intent = new Intent(AlermAct.this, AlermIntelligentReceiver.class);
                break;

            case 2:				// 早安提醒
                intent = new Intent(AlermAct.this, AlermMorningReceiver.class);
                break;

            case 3:				// 晚安提醒
                intent = new Intent(AlermAct.this, AlermNightReceiver.class);
                break;

            case 4:	// 天气突变
                intent = new Intent(AlermAct.this, AlermWeatherMutationReceiver.class);
                break;


            default :
                throw new RuntimeException("Cancel error ...");
        }

        intent.putExtra("which", which);
        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the analytics session for this screen; onPause closes it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // On the snooze page, Back returns to the first page instead of closing the alert.
        if (mChoice.getCurrentItem() == 1) {
            mChoice.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only ShareDialog's request code is passed on to the item.
        if (requestCode == ShareDialog.REQUEST_CODE && mItem != null) {
            mItem.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vibrator.cancel();
        unregisterReceiver(mHomeKeyEventReceiver);
        // A sound that ended by itself, or an alert closed without a button, still holds its player.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Holds exactly two page views, inflated once in the constructor; the pager adds and removes
     * these same instances rather than creating new ones.
     */
    private class MyPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private List<View> list = new ArrayList<View>();

        public MyPagerAdapter(Context context) {
            View view1 = LayoutInflater.from(context).inflate(R.layout.alerm_view_pager1, null);
            view1.findViewById(R.id.i_know).setOnClickListener(this);
            view1.findViewById(R.id.remind_later).setOnClickListener(this);
            TextView shareView = (TextView) view1.findViewById(R.id.share);
            // The default city gets the plain share text; any other city's text includes its
            // nickname, left blank when the nickname is empty or the literal string "null".
            if (mItem.isDefaultCity()) {
                shareView.setText(getString(R.string.i_share_));
            } else {
                String nick = "";
                MUtils.logD(getClass(), "Nick: " + mItem.getNickName());
                if (mItem != null && !TextUtils.isEmpty(mItem.getNickName()) && !"null".equals(mItem.getNickName())) {
                    nick = mItem.getNickName();
                }
                shareView.setText(getString(R.string.i_remind_notify_share, nick));
            }
            shareView.setOnClickListener(this);
            list.add(view1);

            View view2 = LayoutInflater.from(context).inflate(R.layout.alerm_view_pager2, null);
            TextView remind15 = (TextView) view2.findViewById(R.id.remind_15);
            TextView remind30 = (TextView) view2.findViewById(R.id.remind_30);
            TextView remind60 = (TextView) view2.findViewById(R.id.remind_60);
            TextView remind120 = (TextView) view2.findViewById(R.id.remind_120);
            MUtils.setTypeface(context, remind15, MUtils.TYPE_FACE_2);
            MUtils.setTypeface(context, remind30, MUtils.TYPE_FACE_2);
            MUtils.setTypeface(context, remind60, MUtils.TYPE_FACE_2);
            MUtils.setTypeface(context, remind120, MUtils.TYPE_FACE_2);
            remind15.setOnClickListener(this);
            remind30.setOnClickListener(this);
            remind60.setOnClickListener(this);
            remind120.setOnClickListener(this);
            list.add(view2);
        }

        @Override
        public void onClick(View v) {
            // Any button press silences a sound that is still playing before its own action runs.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            switch (v.getId()) {
                case R.id.i_know:
                    MobclickAgent.onEvent(AlermAct.this, "i_know");
                    finish();
                    break;

                case R.id.remind_later:
                    MobclickAgent.onEvent(AlermAct.this, "remind_later");
                    mChoice.setCurrentItem(1);
                    break;

                case R.id.share:
                    MobclickAgent.onEvent(AlermAct.this, "share");
                    // A share press is ignored while a screenshot is pending. When the item has
                    // not finished loading or has no data view, a toast explains why and the flag
                    // stays false. A non-empty file path clears the flag through the handler on
                    // the main thread, and an empty path clears it directly.
                    if (!mScreenShot) {
                        if (!mItem.hsaFinishLoad() || !mItem.hasDataView()) {
                            Toast.makeText(AlermAct.this, getString(R.string.i_share_no_data), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mScreenShot = true;
                        mItem.screenShot(new IamViewItem.OnScreenShotListener() {
                            @Override
                            public void finishScreenShot(IamViewItem item, String filePath) {
                                if (!TextUtils.isEmpty(filePath)) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mScreenShot = false;
                                        }
                                    });
                                } else {
                                    mScreenShot = false;
                                }
                            }
                        });
                    }
                    break;

                case R.id.remind_15:
                    // 15 * 60 * 1000 = 900000 ms; the long suffix keeps the arithmetic in long.
                    remindLater(15 * 60 * 1000L);
                    toast("15" + getString(R.string.i_remind_later_minute));
                    break;

                case R.id.remind_30:
                    remindLater(30 * 60 * 1000L);
                    toast("30" + getString(R.string.i_remind_later_minute));
                    break;

                case R.id.remind_60:
                    remindLater(60 * 60 * 1000L);
                    // 60 minutes is shown to the user as "1" with the hour word.
                    toast("1" + getString(R.string.i_remind_later_hour));
                    break;

                case R.id.remind_120:
                    remindLater(120 * 60 * 1000L);
                    // 120 minutes is shown as "2" with the hour word.
                    toast("2" + getString(R.string.i_remind_later_hour));
                    break;
            }
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(list.get(position));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(list.get(position), 0);
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page key is its own view, so identity is a plain equals check.
            return view.equals(object);
        }

    }

}
