/*
 * Hosts the drawer-based main screen: it swaps five lazily created fragments in one content frame,
 * turns location fixes into a matched place name, and relays data changes to the fragments.
 * onCreate must run first; it builds the drawer and menu, registers the location listener,
 * receivers and content observer, then shows the main fragment, and onDestroy unregisters those
 * same hooks. A location fix is delayed on the main thread, matched against the city list on a
 * worker thread, then broadcast and saved, and on first use it seeds two users. Menu taps close
 * the drawer and then call showFragment, which hides every known fragment before showing or adding
 * the chosen one.
 */
package com.obbelix.narweather.act;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obbelix.narweather.MyApplication;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.alerm.MyPushIntentService;
import com.obbelix.narweather.act.fragments.AboutUsFragment;
import com.obbelix.narweather.act.fragments.BaseFragment;
import com.obbelix.narweather.act.fragments.FeedbackFragment;
import com.obbelix.narweather.act.fragments.SettingFragment;
import com.obbelix.narweather.act.fragments.WhereAmIFragment;
import com.obbelix.narweather.act.fragments.WhereManagerFragment;
import com.obbelix.narweather.db.BaseDatabase;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.service.WidgetRemoteService;
import com.obbelix.narweather.utils.CityBean;
import com.obbelix.narweather.utils.MUtils;
import com.obbelix.narweather.utils.UMConversationManager;
import com.obbelix.narweather.utils.UMengUpdateUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.PushAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;
import com.rallanix.expand.views.CircleBackground;

import java.util.List;

import org.json.JSONObject;

public class MainAct extends AppCompatActivity {

    private UMConversationManager mConversationManager;
    private DrawerLayout mDrawerLayout;
    private Handler mHandler;
    /**
     * Points at whichever fragment showFragment last displayed; back handling, activity results
     * and the settings-change forwarding all go through it.
     */
    private BaseFragment mCurrentFragment;
    private WhereAmIFragment mIamFragment;
    private WhereManagerFragment mManagerFragment;
    private SettingFragment mSettingFragment;
    private FeedbackFragment mFeedbackFragment;
    private AboutUsFragment mAboutFragment;
    private TextView mDebugView;
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyListener();
    private UserProperty mUserDB;
    private List<MyUserBean> userlist;
    /**
     * Mirrors the stored "isFirstUse" flag; it is cleared in memory and in storage once the
     * starter users are written.
     */
    private boolean isFirst;
    /**
     * Last matched place name, written by the location worker thread and read through
     * getBroadcastAddress; it stays null until a fix succeeds or when nothing matched.
     */
    public String broadcastAddress;
    private SettingsProperty mSettingsDB;
    private int mCount;
    private MenuAdapter mAadapter;
    /**
     * The drawer panel; it is resized in initView and checked by onKeyDown to decide whether a
     * back press only closes the drawer.
     */
    View left_view;

    /**
     * Registered for both the settings and the user URIs, so a change to either reaches every
     * fragment created so far and redraws the menu, whose dots depend on settings flags.
     */
    private ContentObserver mDatabaseListener = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            MUtils.logD(getClass(), "ContentObserver: " + uri.toString());
            if (mIamFragment != null) {
                mIamFragment.onChange(selfChange, uri);
            }
            if (mManagerFragment != null) {
                mManagerFragment.onChange(selfChange, uri);
            }
            if (mFeedbackFragment != null) {
                mFeedbackFragment.onChange(selfChange, uri);
            }
            if (mAboutFragment != null) {
                mAboutFragment.onChange(selfChange, uri);
            }
            // The settings fragment is reached only as the current one; the others got it above.
            if (mCurrentFragment != null && mCurrentFragment == mSettingFragment) {
                mCurrentFragment.onChange(selfChange, uri);
            }
            // Invalidating makes the list ask MenuAdapter for fresh rows, so the dot flags are
            // read again.
            if (mAadapter != null) {
                mAadapter.notifyDataSetInvalidated();
            }
        }
    };

    /**
     * Listens for the two message actions from onCreate; the send action is only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("info", "执行");
            if ("broadcast_action_send_message".equals(action)) {
                MUtils.logD(getClass(), "Send");

            } else if ("broadcast_action_receive_message".equals(action)) {
                Log.i("info", "receiver!!!!!!!!!!!!!");

                // Setting this flag makes MenuAdapter draw a dot on the feedback row; tapping that
                // row clears it again.
                mSettingsDB.putBooleanProperties("settings_i_am_back_point1", true);
            }
        }
    };

    UmengOnlineConfigureListener mConfigureListener = new UmengOnlineConfigureListener() {
        @Override
        public void onDataReceived(JSONObject data) {
            // When fresh config arrives, only the "Test" parameter is read, and it is only logged.
            String value = OnlineConfigAgent.getInstance().getConfigParams(MainAct.this, "Test");
            MUtils.logD(getClass(), "Online config: " + value);
        }
    };

    public String getBroadcastAddress() {
        return broadcastAddress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // initView must come before showFragment, which sets the lock mode on mDrawerLayout and
        // passes it to the main fragment.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main_layout);

        startService(new Intent(this, WidgetRemoteService.class));

        initView();

        //注册消息广播接收器
        IntentFilter mFilter = new IntentFilter("broadcast_action_send_message");
        mFilter.addAction("broadcast_action_receive_message");
        registerReceiver(mMessageReceiver, mFilter);

        // The user list is read only once here; the first-run seeding check in sendGPSBroadcast
        // relies on this snapshot, not on the live table.
        mUserDB = UserProperty.getInstance(this);
        userlist = mUserDB.queryAllUsers();
        mCount = mUserDB.queryAllUsers().size();
        // The handler is made on the main thread before any location fix or menu tap can post to
        // it.
        mHandler = new Handler();
        // The client must be in place before showFragment, because the main fragment receives it
        // when it is created.
        mLocationClient = MyApplication.mLocationClient;
        mLocationClient.registerLocationListener(myListener);
        initLocation();
        // Shows the main fragment before mSettingsDB is assigned; showFragment does not read the
        // settings, so this order works.
        showFragment("fragment_i_am", null);

        mSettingsDB = SettingsProperty.getInstance(this);
        // Defaults to true, so an install with no stored flag counts as first use.
        isFirst = mSettingsDB.getBooleanProperties("isFirstUse", true);

        UserProperty.getInstance(this);
        FeedbackPush.getInstance(this).init(FeedbackFragment.class, true);

        // The same observer is registered for two URIs; the one unregister call in onDestroy
        // removes it from both.
        getContentResolver().registerContentObserver(BaseDatabase.SEETINGS_URI,
                false, mDatabaseListener);

        getContentResolver().registerContentObserver(BaseDatabase.USER_URI, false,
                mDatabaseListener);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);
        // 注册推送服务
        mPushAgent.enable();

        mPushAgent.onAppStart();
        mPushAgent.setDebugMode(true);

        OnlineConfigAgent mAgent = OnlineConfigAgent.getInstance();
        mAgent.updateOnlineConfig(this);
        mAgent.setDebugMode(true);
        mAgent.setOnlineConfigListener(mConfigureListener);

        mConversationManager = new UMConversationManager(this);
        mConversationManager.create();

        UMengUpdateUtils updateCheck = new UMengUpdateUtils(this);
        updateCheck.check(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //super is intentionally not called
    }

    private void initLocation() {
        // The options are applied to the client taken from MyApplication, so they govern every fix
        // that MyListener receives.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置定位模式为高精度
        option.setCoorType("bd09ll");
        //设置返回经纬度坐标类型为百度经纬度坐标
        option.setIsNeedAddress(true);
        //需要具体地址的详细定位结果
        option.setOpenGps(true);
        //开启Gps定位
        option.setLocationNotify(true);
        //当GPS有效时输出GPS结果
        option.SetIgnoreCacheException(false);  //收集CRASH信息
        option.setEnableSimulateGps(false);
        //过滤GPS仿真结果
        mLocationClient.setLocOption(option);
    }

    private void initView() {

        // Sets the drawer width to three quarters of the screen width, but never narrower than the
        // menu header image; for example, a 1080-pixel screen gives 1080 / 4 * 3 = 810, and a
        // 900-pixel image raises that to 900.
        left_view = findViewById(R.id.left_drawer);
        ViewGroup.LayoutParams lp = left_view.getLayoutParams();
        int w = MUtils.getDisplaySize(this).widthPixels / 4 * 3;
        BitmapFactory.Options option = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode fills in only the image size and allocates no
        // bitmap pixels.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),R.mipmap.menu_top, option);
        int bw = option.outWidth;
        lp.width = Math.max(w, bw);
        left_view.setLayoutParams(lp);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.m_drawerlayout);
        ListView menu = (ListView) findViewById(R.id.menu_list_view);

        mAadapter = new MenuAdapter();
        MUtils.setListViewItemSelectColor(this, menu);
        menu.setAdapter(mAadapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The fragment switch is posted 200 ms after closeDrawers, so the transaction
                // starts once the drawer has begun closing.
                mDrawerLayout.closeDrawers();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (position) {
                            case 0:
                                showFragment("fragment_manager", null);
                                break;
                            case 1:
                                showFragment("fragment_remind", null);
                                break;
                            case 2:
                                // Opening feedback clears both back-point flags, which removes the
                                // dot from the feedback row on the next redraw.
                                mSettingsDB.putBooleanProperties("settings_i_am_back_point2", false);
                                mSettingsDB.putBooleanProperties("settings_i_am_back_point1", false);
                                showFragment("fragment_feedback", null);
                                break;
                            case 3:
                                showFragment("fragment_about", null);
                                break;
                            default:
                                break;
                        }
                    }
                }, 200);
            }
        });
    }

    //收到百度定位结果后延迟发送定位广播
    class MyListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(final BDLocation bdLocation) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("bd", "run: "+bdLocation.getDistrict());
                    sendGPSBroadcast(bdLocation);
                }
            },1000);
        }
    }

    /**
     * Runs on a new thread because it can block while the city list loads, and its result leaves
     * only through broadcasts, shared preferences and the broadcastAddress field.
     */
    private void sendGPSBroadcast(final BDLocation bdLocation) {
        new Thread() {
            public void run() {
                List<CityBean.CBean> city = null;
                // Polls every 50 ms until the city list is available; the loop has no limit, so
                // the thread waits as long as getAllCity returns null.
                while (city == null) {
                    city = CityBean.getInstance(getApplicationContext()).getAllCity();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent("broadcast_action_location");
                // Only network, GPS, cache and offline fixes are accepted. Any other type shows a
                // toast on the main thread and sends the broadcast with the "error" extra.
                if (bdLocation.getLocType() != BDLocation.TypeNetWorkLocation && bdLocation.getLocType() != BDLocation.TypeGpsLocation && bdLocation.getLocType() != BDLocation.TypeCacheLocation && bdLocation.getLocType() != BDLocation.TypeOffLineLocation) {
                    // Toasts must be shown from a thread with a looper, so the error message is
                    // posted to the main-thread handler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainAct.this, "GPS Location faile, Error code: " + bdLocation.getLocType(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                    // Receivers can tell a failure by the "error" extra, which holds the location
                    // type code and comes with no "city" extra.
                    intent.putExtra("error", bdLocation.getLocType());
                    sendBroadcast(intent);
                    return;
                } else {
                    String privince = bdLocation.getProvince();
                    String address = null;
                    String c = bdLocation.getCity();
                    String d = bdLocation.getDistrict();
                    MUtils.logD(getClass(), "1GPS Location : " + privince + " " + c + " " + d);
                    // Each part loses at most one trailing suffix character before matching, so it
                    // can equal the bare names stored in the city list.
                    privince = clearLocation(privince);
                    c = clearLocation(c);
                    d = clearLocation(d);
                    MUtils.logD(getClass(), "2GPS Location : " + privince + " " + c + " " + d);
                    Log.i("info", "city" + c);
                    // Matching runs in three passes, most specific first: province+city+district,
                    // then province+city, then province alone. If nothing matches, address stays
                    // null, and null is both broadcast and stored.
                    for (CityBean.CBean iterable_element : city) {
                        //省、市、区都匹配
                        if (!TextUtils.isEmpty(privince) && !TextUtils.isEmpty(c) && !TextUtils.isEmpty(d)
                                && privince.equals(iterable_element.province)
                                && c.equals(iterable_element.city)
                                && d.equals(iterable_element.district)) {
                            // Each pass stores the field that just matched, so address always
                            // equals one of the cleaned values; a full match gives d, a
                            // province-and-city match gives c, and a province-only match gives
                            // privince.
                            address = iterable_element.district;
                            break;
                        }
                    }

                    if (TextUtils.isEmpty(address)) {
                        for (CityBean.CBean iterable_element : city) {
                            //省、市匹配
                            if (!TextUtils.isEmpty(privince) && !TextUtils.isEmpty(c)
                                    && privince.equals(iterable_element.province)
                                    && c.equals(iterable_element.city)) {
                                address = iterable_element.city;
                                break;
                            }
                        }
                    }

                    if (TextUtils.isEmpty(address)) {
                        for (CityBean.CBean iterable_element : city) {
                            if (!TextUtils.isEmpty(privince) && privince.equals(iterable_element.province)) {
                                address = iterable_element.province;
                                break;
                            }
                        }
                    }

                    MUtils.logD(getClass(), "3GPS Location : " + address);
                    intent.putExtra("city", address);
                    SharedPreferences sp = getSharedPreferences("city_pref",
                            Context.MODE_PRIVATE);
                    // commit writes at once on this worker thread, so the saved name is on disk
                    // before the broadcast is sent.
                    sp.edit().putString("broadcastadress", address).commit();
                    broadcastAddress = address;
                    sendBroadcast(intent);

                    //第一次进来 创建user表信息，并区分
                    if (isFirst && userlist.size() == 0) {
                        // Seeding runs once: a later fix of this start finds the flag cleared.
                        isFirst = false;
                        // The cleaned city name decides the seed: if it matches one of the two
                        // listed cities, that city is left out and the other two entries are
                        // saved; otherwise the two default entries are saved.
                        if (c != null && c.equals("北京")) {
                            saveUser("上海", "魔都那儿");
                            saveUser("广州", "羊城那儿");
                        } else if (c != null && c.equals("上海")) {
                            saveUser("北京", "帝都");
                            saveUser("广州", "羊城");
                        } else {
                            saveUser("北京", "帝都");
                            saveUser("上海", "魔都");
                        }
                        // Persisting the flag keeps later launches from seeding again even when
                        // the user table is empty then.
                        mSettingsDB.putBooleanProperties("isFirstUse", false);
                    }
                }
            }
        }.start();
    }

    /**
     * Inserts one user with the given address and nickname, with mDefault 0 and mOrder 2;
     * receivers learn of it only when the insert succeeds.
     */
    private void saveUser(String mAddress, String mark) {
        MyUserBean mUserBean = new MyUserBean(mAddress);
        mUserBean.mNickName = mark;
        mUserBean.mDefault = 0;
        mUserBean.mOrder = 2;
        if (mUserBean != null) {
            boolean ret = mUserDB.insertUser(mUserBean);
            if (ret) {
                sendBroadcast(new Intent("broadcast_action_new_user"));
            } else {
                MUtils.logD(getClass(), "Insert user error");
            }
        }
    }


    //去掉末尾的省、市、区县等后缀
    public String clearLocation(String string) {
        // Null or empty input is returned unchanged. Otherwise, if the text ends with any of the
        // five suffix strings, exactly one last character is cut, whatever that suffix's length,
        // and at most one suffix is removed per call.
        if (!TextUtils.isEmpty(string)) {
            String p = getString(R.string.city_province);
            String c = getString(R.string.city_city);
            String d1 = getString(R.string.city_district1);
            String d2 = getString(R.string.city_district2);
            String d3 = getString(R.string.city_district3);
            if (string.endsWith(p) || string.endsWith(c)
                    || string.endsWith(d1) || string.endsWith(d2)
                    || string.endsWith(d3)) {
                string = string.substring(0, string.length() - 1);
            }
        }
        return string;
    }

    /**
     * Accepts only the five known tags and throws for any other. index is used only when the main
     * fragment already exists; on its first creation the value is ignored.
     */
    private void showFragment(String tag, String index) {

        // Feedback is the only screen shown without the fullscreen flag; every other tag sets it
        // again, so leaving feedback restores fullscreen.
        if (tag.equals("fragment_feedback")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The main fragment enters with its own animation, and the other screens exit with theirs;
        // the remaining slot of each pair keeps the shared bottom animation.
        int in = R.animator.fragment_bottom_enter;
        int out = R.animator.fragment_bottom_exit;
        if ("fragment_i_am".equals(tag)) {
            // The drawer can be swiped open only over the main fragment.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            in = R.animator.i_fragment_bottom_enter;
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            out = R.animator.i_fragment_bottom_exit;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction()
                .setCustomAnimations(in, out);
        hideFragments(ft);
        if ("fragment_i_am".equals(tag)) {
            // Each fragment is built and added only once; later visits just show the existing
            // instance, so its state stays across switches.
            if (mIamFragment == null) {
                mIamFragment = new WhereAmIFragment();
                mIamFragment.setMainActivity(this);
                mIamFragment.setStringTag("fragment_i_am");
                mIamFragment.setDrawerLayout(mDrawerLayout);
                mIamFragment.setLocationClient(mLocationClient);
                ft.add(R.id.content_frame, mIamFragment).commit();
            } else {
                if (!TextUtils.isEmpty(index)) {
                    mIamFragment.showViewIndex(index);
                }

                ft.show(mIamFragment).commit();
            }
            mCurrentFragment = mIamFragment;
        } else if ("fragment_manager".equals(tag)) {
            if (mManagerFragment == null) {
                mManagerFragment = new WhereManagerFragment();
                mManagerFragment.setMainActivity(this);
                mManagerFragment.setStringTag("fragment_manager");
                ft.add(R.id.content_frame, mManagerFragment).commit();
            } else {
                ft.show(mManagerFragment).commit();
            }
            mCurrentFragment = mManagerFragment;
        } else if ("fragment_remind".equals(tag)) {
            if (mSettingFragment == null) {
                mSettingFragment = new SettingFragment();
                mSettingFragment.setMainActivity(this);
                mSettingFragment.setStringTag("fragment_remind");
                ft.add(R.id.content_frame, mSettingFragment).commit();
            } else {
                ft.show(mSettingFragment).commit();
            }
            mCurrentFragment = mSettingFragment;
        } else if ("fragment_feedback".equals(tag)) {
            if (mFeedbackFragment == null) {
                mFeedbackFragment = new FeedbackFragment();
                mFeedbackFragment.setMainActivity(this);
                mFeedbackFragment.setStringTag("fragment_feedback");
                ft.add(R.id.content_frame, mFeedbackFragment).commit();
            } else {
                ft.show(mFeedbackFragment).commit();
            }
            mCurrentFragment = mFeedbackFragment;
        } else if ("fragment_about".equals(tag)) {
            if (mAboutFragment == null) {
                mAboutFragment = new AboutUsFragment();
                mAboutFragment.setMainActivity(this);
                mAboutFragment.setStringTag("fragment_about");
                ft.add(R.id.content_frame, mAboutFragment).commit();
            } else {
                ft.show(mAboutFragment).commit();
            }
            mCurrentFragment = mAboutFragment;
        } else {
            throw new RuntimeException("Fragment tag wrong ...");
        }
    }

    /**
     * Every fragment created so far is hidden in the same transaction, so only the one shown
     * afterwards stays visible.
     */
    private void hideFragments(FragmentTransaction ft) {
        if (mIamFragment != null) {
            ft.hide(mIamFragment);
        }
        if (mManagerFragment != null) {
            ft.hide(mManagerFragment);
        }
        if (mSettingFragment != null) {
            ft.hide(mSettingFragment);
        }
        if (mFeedbackFragment != null) {
            ft.hide(mFeedbackFragment);
        }
        if (mAboutFragment != null) {
            ft.hide(mAboutFragment);
        }
        if (mCurrentFragment != null) {
            ft.hide(mCurrentFragment);
        }
    }

    /**
     * Results go only to the current fragment; hidden fragments do not receive them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCurrentFragment != null) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public UMConversationManager getUMConversationManager() {
        return mConversationManager;
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    /**
     * From the main fragment, back ends the activity; any other fragment handles back itself. If
     * no fragment has been shown yet, nothing happens.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentFragment != null) {
            if (mCurrentFragment.equals(mIamFragment)) {
                finish();
            } else {
                mCurrentFragment.onBackPressed();
            }
        }
    }

    /**
     * Public entry points let fragments switch screens through the activity, and they all go
     * through showFragment.
     */
    public void showMainFragment() {
        MUtils.logD(getClass(), "showMainFragment");
        showMainFragmentIndex(null);
    }

    public void showMainFragmentIndex(String index) {
        showFragment("fragment_i_am", index);
    }

    public void showFragmentTag(String tag) {
        showFragment(tag, null);
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate: the conversation manager, receiver, observer,
        // location listener and config listener.
        super.onDestroy();
        mConversationManager.destory();
        unregisterReceiver(mMessageReceiver);
        getContentResolver().unregisterContentObserver(mDatabaseListener);
        mLocationClient.unRegisterLocationListener(myListener);
        OnlineConfigAgent mAgent = OnlineConfigAgent.getInstance();
        mAgent.removeOnlineConfigListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled here; repeats from a held key go straight to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back steps down in layers: the main fragment's open panel closes first, then an open
            // drawer, and only then does the default handling run, which reaches onBackPressed.
            if (mIamFragment.twenty4Show()) {
                mIamFragment.hideTwenty4Show();
                return true;
            }
            if (mDrawerLayout.isDrawerOpen(left_view)) {
                mDrawerLayout.closeDrawers();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Feeds the four drawer rows, whose positions match the cases in the click handler in
     * initView.
     */
    class MenuAdapter extends BaseAdapter {
        String[] mMenu = new String[4];

        public MenuAdapter() {
            mMenu[0] = getString(R.string.i_manager_title);
            mMenu[1] = getString(R.string.i_setting_title);
            mMenu[2] = getString(R.string.i_feedback_title);
            mMenu[3] = getString(R.string.about_title);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return mMenu[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh on every call, so the dot flags are read again on each
            // redraw.
            View view = LayoutInflater.from(MainAct.this)
                    .inflate(R.layout.act_menu_item, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            View image = view.findViewById(R.id.icon);
            text.setText(getItem(position).toString());
            switch (position) {
                case 0:
                    // Defaults to true, so the management row shows a dot until that flag is
                    // stored as false.
                    if (mSettingsDB.getBooleanProperties("settings_i_manager_point", true)) {
                        CircleBackground circle = new CircleBackground();
                        circle.setPaintColor(getResources().getColor(R.color.i_am_color));
                        image.setBackgroundDrawable(circle);
                    }
                    text.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_menu_management,
                            0, 0, 0);
                    break;
                case 1:
                    text.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_menu_remind_set,
                            0, 0, 0);
                    break;
                case 2:
                    // Defaults to false, so the feedback row shows a dot only after the receive
                    // broadcast sets the flag.
                    if (mSettingsDB.getBooleanProperties("settings_i_am_back_point1", false)) {
                        CircleBackground circle = new CircleBackground();
                        circle.setPaintColor(getResources().getColor(R.color.i_am_color));
                        image.setBackgroundDrawable(circle);
                    }
                    text.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_menu_feedback,
                            0, 0, 0);
                    break;
                case 3:
                    text.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_menu_about,
                            0, 0, 0);
                    break;
            }

            return view;
        }
    }
}
