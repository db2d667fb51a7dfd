/*
 * Builds and drives one weather page of a pager for a single location. It inflates the layout,
 * fills it from a MyCityBean, and switches between a data view and a tap-driven no-data view. City
 * data comes from two places: a worker thread reloads preloaded or stored beans at creation, and
 * BaseNetworkRequest reports fresh results through the OnRefreshListener callbacks. Hourly data
 * comes from a geocode, then an HTTP request, and is kept in a static map keyed by location.
 * handInvalidate, toast and similar helpers post to mHandler on the main looper, so they can be
 * called from timer and worker threads. The page also saves the area between the title and the
 * trend chart as a watermarked PNG and offers it through a share dialog.
 */
package com.rallanix.expand.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.adpater.TwentyFourHoursRecylerAdapter;
import com.obbelix.narweather.act.alerm.ShareDialog;
import com.obbelix.narweather.act.fragments.BaseFragment;
import com.obbelix.narweather.db.MyCityBean;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.net.BaseNetworkRequest;
import com.obbelix.narweather.net.WeatherApi;
import com.obbelix.narweather.service.WidgetUpdateService2;
import com.obbelix.narweather.utils.MUtils;
import com.obbelix.narweather.utils.TwentyFourHours;
import com.obbelix.narweather.view.MyRecylerview;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class IamViewItem implements BaseNetworkRequest.OnRefreshListener {

    /**
     * Location value meaning no real city. startRequestData returns for it without broadcasting or
     * requesting, and invalidateSelf hides the location label for it.
     */
    public static final String NO_USER = "Self";

    /**
     * Duration in milliseconds of the no-data fades and background colour blends.
     * addNoDataFirstView waits this long before clearing the eggshell lines, so the clear lands
     * after the fade.
     */
    private final int D_TIME = 500;

    private View mMainView;
    private TextView mTitle;
    private TextView mLocation;
    private TextView mReleaseTime;
    private ImageView mTemperatureIcon;
    private TextView mTemperatureNumber;
    private TextView mTemperatureDescription;
    private TextView mAirQualityNumber;
    private TextView mAirQualityText;
    private TextView mAirGradeNumber;
    private TextView mAirGradeText;
    private TrendChartView mTrendChartView;
    private LinearLayout ll_parent_layout;
    private FrameLayout frameLayout;

    /**
     * Seven day columns bound by initArray. Slot i-1 shows entry i of the nine-entry week list in
     * invalidateWeek.
     */
    private TextView[] mWeeks = new TextView[7];
    private ImageView[] mTemperaturesIcon = new ImageView[7];
    private TextView[] mTemperatures = new TextView[7];

    private View mPlaceholder;

    private ScrollView mNoDataScrollView;
    private View mNoDataFirst;
    private ViewGroup mNoDataSecond;

    /**
     * Bound to the context's main looper in init, so posted runnables touch views on the UI thread
     * whichever thread posts them.
     */
    private Handler mHandler;
    private boolean mIsDefaultCity;
    /**
     * Sent as the "pager" extra of each progress and error broadcast, so receivers can tell which
     * page the event belongs to. setPagerIndex updates it.
     */
    private int mPagerIndex;
    private UserProperty mUserDB;
    private SettingsProperty mSettingsDB;

    /**
     * Replaced as a whole by preloaded, stored, buffered or freshly parsed beans. Nickname and
     * location edits write into whichever instance is current at the time.
     */
    public MyCityBean mCityBean;

    /**
     * True while the release-time fade of showRefreshView is pending, so repeated calls don't
     * stack animations.
     */
    private boolean mRefreshTimeAnimator;
    /**
     * Counts taps on the no-data view. 0 shows the first message, 1 to 14 cycle background theme
     * colours, and above 14 adds eggshell lines. resetNoDataView puts it back to 0.
     */
    private int mClickCount = 0;

    /**
     * Set while a no-data fade or colour blend runs. refreshByCount only logs and leaves the count
     * unchanged during that time, so taps made mid-animation are dropped.
     */
    private boolean isNoDataAnimator;
    /**
     * Colour the last background blend ended on, used as the start of the next one. It is
     * initialised from the time of day in init.
     */
    private int mBackTheme;

    private RelativeLayout mTodayDetail;
    private View mHasDataView;
    private View mWeeksView;

    private Context mContext;

    private BaseFragment mBaseFragment;

    private BaseNetworkRequest mRequest;

    /**
     * Guards against overlapping city requests. It is set in startRequestData and the startRequest
     * callback, and cleared in finishAnalyticData, on startRequestData's early returns, and when
     * setDefaultCity switches city.
     */
    private boolean isRequest = false;

    /**
     * Lets firstShowRefresh run the release-time fade on its first call only.
     */
    private boolean mFirstRefresh = true;

    /**
     * Screenshot target path, computed from the location on the first capture and reused by later
     * captures of this page.
     */
    private String mScreenshotName;
    /**
     * Set while a capture runs, so a second request posted meanwhile returns at once. It is
     * cleared on each exit path of the capture.
     */
    private boolean isShot = false;
    private ShareDialog mShareDialog;

    private ViewPager viewpager;
    private GridView gridView;
    private LinearLayout replace24Hours;
    private View popup_shadow;
    private TextView toast_text;
    private FloatingActionButton mFloatingButton;
    private LinearLayout recyler_layout;
    private boolean isOnclick;
    private int isClick;
    private View popupView;
    private PopupWindow popup;
    /**
     * Time in ms of the last 24-hour geocode. startRequest24HoursData compares it with the current
     * time against its three-hour reuse window.
     */
    long oldTime;
    private LinearLayout twenty_grid_layout;
    private Drawable backgroundColor;
    /**
     * Acts only once every eggshell line is shown. It then restarts the no-data sequence and
     * consumes the press; earlier presses return false and fall through.
     */
    private View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String[] eggshells = mContext.getResources().getStringArray(R.array.no_data_eggshells);
            if (mNoDataSecond.getChildCount() >= eggshells.length) {
                resetNoDataView();
                return true;
            }
            return false;
        }
    };
    /**
     * Does nothing itself. Registering it makes the no-data views clickable, so they consume
     * ACTION_DOWN and mScrollTouch keeps receiving the MOVE and UP events of the same gesture.
     */
    private View.OnClickListener mNoDataViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Used only to read the current hour, the first two characters of "HH:mm", in
     * startRequest24HoursData.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
    /**
     * True until the first posted 24-hour geocode has run. While it is true, buffered 24-hour data
     * is not reused.
     */
    boolean isFirst24 = true;
    private View.OnTouchListener mTestTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Turns a tap on the no-data views into refreshByCount but lets scrolls through. Returning
     * false keeps the views' own click and long-click handling alive.
     */
    private View.OnTouchListener mScrollTouch = new View.OnTouchListener() {

        float startY = 0;
        boolean scroll = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startY = event.getRawY();
                    scroll = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Uses raw screen coordinates, so movement of the scroll view under the finger
                    // doesn't distort the distance. Example: down at y 400, a move to 455 travels
                    // 55 px and marks a scroll, while a move to 430 does not.
                    if (Math.abs(event.getRawY() - startY) > 50) {
                        scroll = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!scroll) {
                        IamViewItem.this.refreshByCount();
                    }
                    break;
            }
            return false;
        }
    };
    private LinearLayout twentyForLayout;

    /**
     * isAlerm selects alarm mode. In that mode the stored-data load is skipped and
     * startRequestData takes the bean buffered by the request. startRequest schedules the first
     * fetch 100 ms after construction.
     */
    public IamViewItem(final Context context, final String location,
                       final int pager, final boolean isDefault, final boolean startRequest,
                       boolean isAlerm) {

        init(context, location, pager, isDefault, startRequest, isAlerm);
    }

    /**
     * Order matters here. isAlerm and mCityBean must be set, and mRequest must exist, before
     * init(boolean) starts the loader thread and the timer that read them.
     */
    private void init(final Context context, final String location, final int pager,
                      final boolean isDefault, final boolean startRequest, final boolean isAlerm) {

        mContext = context;
        this.isAlerm = isAlerm;

        mCityBean = new MyCityBean(location);

        if (mUserDB == null) {
            mUserDB = UserProperty.getInstance(context);
        }

        // Takes a stored nickname for this location if the user store has one.
        MyUserBean user = mUserDB.queryUser(location);
        if (user != null) {
            mCityBean.mNickName = user.mNickName;
        }
        mCityBean.mDefault = isDefault;
        mIsDefaultCity = isDefault;
        mPagerIndex = pager;

        mHandler = new Handler(context.getMainLooper());

        mSettingsDB = SettingsProperty.getInstance(context);

        // Registers this item as the refresh listener for the location, which is how startRequest
        // and finishAnalyticData get called.
        mRequest = new BaseNetworkRequest(mContext, location, this);

        init(startRequest);
    }

    /**
     * 截图
     */
    public void screenShot(final OnScreenShotListener listener) {
        // Runs on the main thread because it reads view positions and the drawing cache. The
        // isShot check drops a capture requested while another is running.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isShot) {
                    return;
                }

                isShot = true;

                // Hides the release time at once so it stays out of the capture. showRefreshView
                // sets its alpha again on a later refresh.
                ObjectAnimator.ofFloat(mReleaseTime, "alpha",
                        new float[]{mReleaseTime.getAlpha(), 0}).setDuration(0).
                        start();

                // The path is resolved on first use. An empty result means there is no path to
                // write to, which is reported with the storage toast.
                if (TextUtils.isEmpty(mScreenshotName)) {
                    mScreenshotName = MUtils.getScreenShotPath(mCityBean.getLocation());
                }

                if (TextUtils.isEmpty(mScreenshotName)) {
                    toast(mContext.getString(R.string.i_am_sd_path));
                    isShot = false;
                    return;
                }

                String path = "";
                File file = new File(mScreenshotName);
                boolean result = false;
                Bitmap bitmap = null;

                try {
                    // An existing file is deleted, and the FileOutputStream below creates it
                    // again, so each capture starts from an empty file.
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            toast(mContext.getString(R.string.i_am_sd_path));
                            result = false;
                            isShot = false;
                            return;
                        }
                    } else {
                        file.delete();
                    }

                    //开始截图
                    View v = mMainView.getRootView();
                    // The drawing cache is copied with createBitmap before it is disabled, because
                    // disabling it releases the cached bitmap.
                    v.setDrawingCacheEnabled(true);

                    //建立截图
                    bitmap = Bitmap.createBitmap(v.getDrawingCache());

                    v.setDrawingCacheEnabled(false);

                    if (bitmap != null) {
                        //取出title区域
                        int[] title_coor = new int[2];
                        int[] chart_coor = new int[2];

                        // Window coordinates of the title and the trend chart bound the crop. Both
                        // are measured in the same window as the root capture, so they index
                        // straight into it.
                        mTitle.getLocationInWindow(title_coor);
                        mTrendChartView.getLocationInWindow(chart_coor);

                        float scale = mContext.getResources().getDisplayMetrics().density;

                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(mContext.getResources().getColor(R.color.trend_chart_view_area_color));
                        // The watermark text is 10 dp, so at density 3.0 it is 30 px.
                        paint.setTextSize((int) (10 * scale));
                        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

                        Rect bounds = new Rect();
                        // Measures the first eight characters of share_title to size the extra
                        // strip and place the watermark. The string needs at least eight
                        // characters, or getTextBounds throws and the catch reports a failed
                        // capture.
                        paint.getTextBounds(mContext.getString(R.string.share_title), 0, 8, bounds);

                        // The crop starts under the title and runs to the chart's bottom plus one
                        // text height, across mMainView's width from x 0. Example: title at y 100
                        // with height 60, chart at y 700 with height 300, text height 30. The top
                        // is 160 and the height is 700 + 300 - 100 - 60 + 30 = 870.
                        bitmap = MUtils.getRoundedCornerBitmap(Bitmap.createBitmap(bitmap, 0,
                                title_coor[1] + mTitle.getHeight(), mMainView.getWidth(),
                                chart_coor[1] + mTrendChartView.getHeight() - title_coor[1] -
                                        mTitle.getHeight()
                                        + (int) (bounds.height() * 1.0)));

                        //水印
                        Bitmap.Config bitmapConfig = bitmap.getConfig();
                        if (bitmapConfig == null) {
                            bitmapConfig = Bitmap.Config.ARGB_8888;
                        }
                        // A Canvas can only draw into a mutable bitmap, so the cropped one is
                        // copied with isMutable true. A null config falls back to ARGB_8888.
                        bitmap = bitmap.copy(bitmapConfig, true);
                        Canvas canvas = new Canvas(bitmap);

                        // The watermark baseline sits one text height above the bottom edge. x is
                        // the text width divided by 4.2, so text 210 px wide starts at x 50.
                        int x = (int) (bounds.width() / 4.2);
                        int y = bitmap.getHeight() - bounds.height();

                        canvas.drawText(mContext.getString(R.string.share_title), x, y,
                                paint);


                        // PNG is lossless, so the quality argument 100 has no effect. The stream
                        // is closed even if compress or flush throws.
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            //开始压缩成png图片
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                        result = true;
                    } else {
                        toast(mContext.getString(R.string.i_am_screenshot_faile));
                        result = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toast(mContext.getString(R.string.i_am_screenshot_faile));
                    result = false;
                    if (file != null) {
                        file.delete();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    toast(mContext.getString(R.string.i_am_out_of_memory_error));
                    result = false;
                    if (file != null) {
                        file.delete();
                    }
                } finally {
                    // Recycles the last bitmap only after compress has written it out.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    //通知截图结束了
                    if (listener != null) {
                        // The listener receives an empty path when the capture failed. The share
                        // dialog opens only after a successful capture, and only when a listener
                        // was given.
                        if (result) {
                            path = file.getAbsolutePath();
                        }

                        listener.finishScreenShot(IamViewItem.this, path);

                        //显示分享对话框
                        if (!TextUtils.isEmpty(path)) {
                            showSharDialog();
                        }
                    }

                    isShot = false;
                }
            }
        });
    }

    private void init(boolean startRequest) {
        mMainView = LayoutInflater.from(mContext)
                .inflate(R.layout.i_am_view_pager_item_layout, null);
        mMainView.setClickable(false);
        frameLayout = (FrameLayout) mMainView.findViewById(R.id.i_am_fram);

        twenty_grid_layout = (LinearLayout) mMainView.findViewById(R.id.twenty_four_grid_layout);

        twentyForLayout = (LinearLayout) mMainView.findViewById(R.id.twenty_four_layout);
        //视图
        recyclerView = (MyRecylerview) mMainView.findViewById(R.id.twenty_four_recylerview);
        popup_shadow = (View) mMainView.findViewById(R.id.popup_shadow);

        // Returning false leaves all touch handling to the recycler itself.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }


        });
        // Horizontal list of hourly entries. Both 24-hour paths fill it with a new
        // TwentyFourHoursRecylerAdapter.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // One geocoder per page. Its result listener starts the 24-hour weather request for the
        // coordinates it returns.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(listener);

        initGridLayout();

        replace24Hours = (LinearLayout) mMainView.findViewById(R.id.fling_page);

        mTitle = (TextView) mMainView.findViewById(R.id.title_text);

        mNoDataScrollView = (ScrollView) mMainView.findViewById(R.id.scroll_view);
        mNoDataFirst = mMainView.findViewById(R.id.no_data_view_first);
        ll_parent_layout = (LinearLayout) mMainView.findViewById(R.id.parent_layout);

        mNoDataSecond = (ViewGroup) mMainView.findViewById(R.id.no_data_view_second);
        // Both no-data views count taps through mScrollTouch. Only the eggshell list answers long
        // presses.
        mNoDataFirst.setOnTouchListener(mScrollTouch);
        mNoDataFirst.setOnClickListener(mNoDataViewClick);
        mNoDataSecond.setOnTouchListener(mScrollTouch);
        mNoDataSecond.setOnClickListener(mNoDataViewClick);
        mNoDataSecond.setOnLongClickListener(mLongClick);

        mHasDataView = mMainView.findViewById(R.id.has_data_view);

        mLocation = (TextView) mMainView.findViewById(R.id.location);

        mReleaseTime = (TextView) mMainView.findViewById(R.id.release_time);

        mTodayDetail = (RelativeLayout) mMainView.findViewById(R.id.today_detail);

        mTemperatureIcon = (ImageView) mMainView.findViewById(R.id.temperature);
        mTemperatureNumber = (TextView) mMainView.findViewById(R.id.temperature_number);
        mTemperatureNumber.getPaint().setFakeBoldText(true);
        MUtils.setTypeface(mContext, mTemperatureNumber, MUtils.TYPE_FACE_2);

        mTemperatureDescription = (TextView) mMainView.findViewById(R.id.temperature_description);
        mAirQualityNumber = (TextView) mMainView.findViewById(R.id.air_quality_number);
        MUtils.setTypeface(mContext, mAirQualityNumber, MUtils.TYPE_FACE_2);

        mAirQualityText = (TextView) mMainView.findViewById(R.id.air_quality_text);
        mAirGradeNumber = (TextView) mMainView.findViewById(R.id.air_grade_number);
        MUtils.setTypeface(mContext, mAirGradeNumber, MUtils.TYPE_FACE_2);

        mAirGradeText = (TextView) mMainView.findViewById(R.id.air_grade_text);
        mWeeksView = mMainView.findViewById(R.id.week_detail);
        mTrendChartView = (TrendChartView) mMainView.findViewById(R.id.trend_view);
        mPlaceholder = mMainView.findViewById(R.id.placeholder);

        mTrendChartView.setPointTextSize(mContext.getResources()
                .getDimensionPixelSize(R.dimen.i_am_point_text_size));

        mTrendChartView.setAreaColor(mContext.getResources()
                .getColor(R.color.trend_chart_view_area_color));

        mTrendChartView.setBottomDotTextColor(mContext.getResources()
                .getColor(R.color.main_text_color_alpha));

        // Leaves room above and below the curves for point labels, twice the label size on each
        // side. An 18 px label gives 36 px margins.
        mTrendChartView.setChartTopMargin(((int) mTrendChartView.getPointTextSize()) * 2);
        mTrendChartView.setChartBottomMargin((int) (mTrendChartView.getPointTextSize() * 2));

        mTrendChartView.setBottomDotColor(MUtils.getDotColor(mContext));

        mTrendChartView.setDotRadiu(mContext.getResources()
                .getDimensionPixelOffset(R.dimen.i_am_trend_chart_radiu));

        // Only the default city's title carries the place marker icon.
        if (mIsDefaultCity) {
            mTitle.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_place_white, 0, 0, 0);
        } else {
            mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Starting colour for the first background blend.
        mBackTheme = MUtils.getBackgroundColorFromTime(mContext);

        initArray();

        // In alarm mode nothing is loaded here, because startRequestData fills the bean from the
        // request's buffer instead. Otherwise a worker thread tries the request's preloaded map
        // first, then the string stored under the location in settings.
        if (!isAlerm) {
            new Thread() {
                @Override
                public void run() {
                    MyCityBean beanTmp = null;
                    if (!TextUtils.isEmpty(mCityBean.getLocation())) {
                        //Analytic datas
                        MyCityBean tmp = mRequest.getPreLoadingData().get(mCityBean.getLocation());
                        if (tmp != null) {
                            beanTmp = tmp;
                        } else {
                            String json = mSettingsDB.getStringProperties(
                                    mCityBean.getLocation(), "");
                            if (!TextUtils.isEmpty(json)) {
                                // The stored string is what finishAnalyticData saved under the
                                // location. A null parse result leaves beanTmp null, and the
                                // no-data view is shown.
                                MyCityBean bean = BaseNetworkRequest.analytic(mCityBean.getLocation(), json);
                                if (bean != null) {
                                    beanTmp = bean;
                                }
                            }
                        }
                        if (beanTmp != null) {
                            mCityBean = beanTmp;
                        }

                        //Invalidate datas
                        handInvalidate(beanTmp != null);
                    }
                }
            }.start();
        }
        // Stamps oldTime at creation. startRequest24HoursData stamps it again on its first call,
        // so this value is only a starting point.
        if (isFirst24 == true) {
            oldTime = new Date(System.currentTimeMillis()).getTime();
        }
        long nowTime = new Date(System.currentTimeMillis()).getTime();


        // Requests start 100 ms later on a Timer thread, which ends after that one task. The
        // 24-hour request is only made for a non-null location.
        if (startRequest) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    startRequestData(mCityBean.getLocation());
                    if (mCityBean.getLocation() != null) {
                        startRequest24HoursData(mCityBean.getLocation());
                    }
                }
            }, 100);
        }
    }
    /**
     * Last 24-hour data parsed for this page. show24Hours fetches again while it is null.
     */
    public TwentyFourHours twentyFourDatas = null;//24小时数据缓冲

    /**
     * Sets the eight index tile icons. show24GridLayout fills their texts later, looking the same
     * views up again.
     */
    private void initGridLayout() {
        ImageView clothImg = (ImageView) mMainView.findViewById(R.id.cloth_img);
        ImageView lightImg = (ImageView) mMainView.findViewById(R.id.light_img);
        ImageView pineImg = (ImageView) mMainView.findViewById(R.id.pine_img);
        ImageView humiImg = (ImageView) mMainView.findViewById(R.id.humi_img);
        ImageView sportImg = (ImageView) mMainView.findViewById(R.id.sport_img);
        ImageView airImg = (ImageView) mMainView.findViewById(R.id.air_img);
        ImageView carImg = (ImageView) mMainView.findViewById(R.id.car_img);
        ImageView moonImg = (ImageView) mMainView.findViewById(R.id.moon_img);

        clothImg.setImageResource(R.mipmap.cloth);
        lightImg.setImageResource(R.mipmap.ultravioletrays);
        pineImg.setImageResource(R.mipmap.influenza);
        humiImg.setImageResource(R.mipmap.humidity);
        sportImg.setImageResource(R.mipmap.running);
        airImg.setImageResource(R.mipmap.airing);
        carImg.setImageResource(R.mipmap.washcars);
        moonImg.setImageResource(R.mipmap.calendar);

        TextView clothFeel = (TextView) mMainView.findViewById(R.id.cloth_feel);
        TextView lightFeel = (TextView) mMainView.findViewById(R.id.light_feel);
        TextView pineFeel = (TextView) mMainView.findViewById(R.id.pine_feel);
        TextView humiFeel = (TextView) mMainView.findViewById(R.id.humi_feel);
        TextView sportFeel = (TextView) mMainView.findViewById(R.id.sport_feel);
        TextView airFeel = (TextView) mMainView.findViewById(R.id.air_feel);
        TextView carFeel = (TextView) mMainView.findViewById(R.id.car_feel);
        TextView moonFeel = (TextView) mMainView.findViewById(R.id.moon_feel);


    }


    /**
     * Needs an Activity context; with any other context no dialog is shown. The dismiss listener
     * clears the field, so onActivityResult only forwards to an open dialog.
     */
    private void showSharDialog() {
        if (mContext instanceof Activity) {

            mShareDialog = new ShareDialog((Activity) mContext, this);
            mShareDialog.setMOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShareDialog = null;
                }
            });
            mShareDialog.show();
        }
    }

    /**
     * Posted, so screenshot, storage and no-data hints can be shown from any thread.
     */
    private void toast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Broadcasts show-progress, then asks mRequest to fetch the city 100 ms later on the main
     * thread. The answer comes back through finishAnalyticData, which hides the progress and
     * clears isRequest.
     */
    public void startRequestData(final String city) {

        if (isRequest) {
            MUtils.logE(getClass(), "Requesting ...");
            return;
        }

        isRequest = true;

        // An empty or null city has nothing to fetch, so the progress is hidden for this page and
        // the guard released. NO_USER below returns without any broadcast.
        if (TextUtils.isEmpty(city)) {
            Intent intent = new Intent("broadcast_action_hide_progress");
            intent.putExtra("pager", mPagerIndex);
            mContext.sendBroadcast(intent);

            isRequest = false;
            return;
        }

        if (city.equals(NO_USER)) {
            isRequest = false;
            return;
        }

        Intent intent = new Intent("broadcast_action_show_progress");
        intent.putExtra("pager", mPagerIndex);
        mContext.sendBroadcast(intent);

        // In alarm mode the bean comes from the request's buffer under "BEAN" when it holds one.
        // It is shown at once only when it is the default city.
        if (isAlerm) {
            MyCityBean buffered = mRequest.getmBufferedBean2().get("BEAN");
            if (buffered != null) {
                mCityBean = buffered;
            }

            if (mCityBean != null && mCityBean.mDefault) {
                handInvalidate(true);
            }

        }

        // The request starts only after the show-progress broadcast has gone out.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRequest.startRequest(city);
            }
        }, 100);

    }

    /**
     * Binds week_N, temperature_pic_N and temperature_N to index N-1, for N from 1 to 7.
     */
    private void initArray() {
        mWeeks[0] = (TextView) mMainView.findViewById(R.id.week_1);
        mTemperaturesIcon[0] = (ImageView) mMainView.findViewById(R.id.temperature_pic_1);
        mTemperatures[0] = (TextView) mMainView.findViewById(R.id.temperature_1);

        mWeeks[1] = (TextView) mMainView.findViewById(R.id.week_2);
        mTemperaturesIcon[1] = (ImageView) mMainView.findViewById(R.id.temperature_pic_2);
        mTemperatures[1] = (TextView) mMainView.findViewById(R.id.temperature_2);

        mWeeks[2] = (TextView) mMainView.findViewById(R.id.week_3);
        mTemperaturesIcon[2] = (ImageView) mMainView.findViewById(R.id.temperature_pic_3);
        mTemperatures[2] = (TextView) mMainView.findViewById(R.id.temperature_3);

        mWeeks[3] = (TextView) mMainView.findViewById(R.id.week_4);
        mTemperaturesIcon[3] = (ImageView) mMainView.findViewById(R.id.temperature_pic_4);
        mTemperatures[3] = (TextView) mMainView.findViewById(R.id.temperature_4);

        mWeeks[4] = (TextView) mMainView.findViewById(R.id.week_5);
        mTemperaturesIcon[4] = (ImageView) mMainView.findViewById(R.id.temperature_pic_5);
        mTemperatures[4] = (TextView) mMainView.findViewById(R.id.temperature_5);

        mWeeks[5] = (TextView) mMainView.findViewById(R.id.week_6);
        mTemperaturesIcon[5] = (ImageView) mMainView.findViewById(R.id.temperature_pic_6);
        mTemperatures[5] = (TextView) mMainView.findViewById(R.id.temperature_6);

        mWeeks[6] = (TextView) mMainView.findViewById(R.id.week_7);
        mTemperaturesIcon[6] = (ImageView) mMainView.findViewById(R.id.temperature_pic_7);
        mTemperatures[6] = (TextView) mMainView.findViewById(R.id.temperature_7);
    }

    @Override
    public boolean equals(final Object o) {
        // Two pages are equal when their current beans are equal by MyCityBean.equals. Because
        // mCityBean is replaced on refresh, the result can change over time.
        return o instanceof IamViewItem ? mCityBean.equals(((IamViewItem) o).mCityBean) : false;
    }

    /**
     * Inflates only if mMainView is still null, which also schedules a request. The constructor
     * normally inflates it already.
     */
    public View getMainView() {
        if (mMainView == null) {
            init(true);
        }

        return mMainView;
    }

    public void setTitleVisible(final boolean isVisible) {
        if (mTitle != null) {
            mTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public String getLocation() {
        return mCityBean.getLocation();
    }

    public String getNickName() {
        return mCityBean.mNickName;
    }

    /**
     * Stores the name at once and updates the title on the main thread. A name equal to the
     * i_am_title string is shown as that title. Any other non-empty name goes through the
     * i_am_other format, and an empty name shows the unknown text.
     */
    public void setNickName(final String nickName) {
        mCityBean.mNickName = nickName;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mCityBean.mNickName)) {
                    if (mContext.getString(R.string.i_am_title).equals(mCityBean.mNickName)) {
                        mTitle.setText(mContext.getString(R.string.i_am_title));
                    } else {
                        mTitle.setText(
                                mContext.getString(R.string.i_am_other, mCityBean.mNickName));
                    }
                } else {
                    mTitle.setText(R.string.i_am_unknow);
                }

                mTitle.requestLayout();
            }
        });
    }

    public void setPagerIndex(int index) {
        mPagerIndex = index;
    }

    /**
     * Switches between the data view and the no-data sequence on the main thread. Failure goes
     * through resetNoDataView, which restarts the tap count and shows the first no-data message
     * unless an animation is running.
     */
    private void handInvalidate(final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    ll_parent_layout.setVisibility(View.VISIBLE);
                    mHasDataView.setVisibility(View.VISIBLE);

                    mNoDataScrollView.setVisibility(View.GONE);
                    mNoDataFirst.setVisibility(View.GONE);

                    invalidateSelf();
                } else {
                    mHasDataView.setVisibility(View.GONE);
                    resetNoDataView();
                }
            }
        });
    }

    /**
     * Copies the current bean into the labels, then redraws the week area. It must run on the main
     * thread, which handInvalidate ensures.
     */
    private void invalidateSelf() {
        if (mCityBean == null) {
            throw new RuntimeException("The City Bean is null ...");
        }

        // The default city shows the fixed title. Other cities show their nickname through
        // setNickName, which posts again.
        if (mCityBean.mDefault) {
            mTitle.setText(R.string.i_am_title);
        } else {
            setNickName(mCityBean.mNickName);
        }

        if (!TextUtils.isEmpty(mCityBean.getLocation())) {
            if (NO_USER.equals(mCityBean.getLocation())) {
                mLocation.setVisibility(View.INVISIBLE);
            } else {
                mLocation.setVisibility(View.VISIBLE);
                // clearLocation drops one trailing suffix character before display.
                String location = clearLocation(mCityBean.getLocation());
                mLocation.setText(location);
            }
        } else {
            mLocation.setVisibility(View.VISIBLE);
            mLocation.setText(R.string.i_am_unknow);
        }

        // A known release time is shown and starts the fade in showRefreshView.
        if (!TextUtils.isEmpty(mCityBean.mRefreshTemperatureTime)) {
            mReleaseTime.setVisibility(View.VISIBLE);
            mReleaseTime.setText(mCityBean.mRefreshTemperatureTime);

            showRefreshView();
        } else {
            mReleaseTime.setVisibility(View.INVISIBLE);
            mReleaseTime.setText(R.string.i_am_unknow);
        }

        // The today block is hidden only when all four of these fields are empty. If any one is
        // present, the block is shown with placeholders for the rest.
        if (TextUtils.isEmpty(mCityBean.mTemperatureNumber)
                && TextUtils.isEmpty(mCityBean.mTemperatureDescription)
                && TextUtils.isEmpty(mCityBean.mAirQualityText)
                && TextUtils.isEmpty(mCityBean.mAirGradeText)) {

            mTodayDetail.setVisibility(View.INVISIBLE);
        } else {
            mTodayDetail.setVisibility(View.VISIBLE);

            if (mCityBean.mIcon > 0) {
                mTemperatureIcon.setImageResource(mCityBean.mIcon);
            }

            if (!TextUtils.isEmpty(mCityBean.mTemperatureNumber)) {
                mTemperatureNumber.setText(mCityBean.mTemperatureNumber);
            } else {
                mTemperatureNumber.setText(R.string.i_am_unknow);
            }

            if (!TextUtils.isEmpty(mCityBean.mTemperatureDescription)) {
                mTemperatureDescription.setText(mCityBean.mTemperatureDescription);
            } else {
                mTemperatureDescription.setText(R.string.i_am_unknow);
            }

            // An air quality of 0 or below counts as missing, so the icon for value 20 and the
            // no-data text are shown.
            if (mCityBean.mAirQualityNumber > 0) {
                mAirQualityNumber.setCompoundDrawablesWithIntrinsicBounds(MUtils
                        .getAirQualityIcon(mCityBean.mAirQualityNumber), 0, 0, 0);
                mAirQualityNumber.setText(mCityBean.mAirQualityNumber + "");

                mAirQualityText.setText(" · " + mCityBean.mAirQualityText);
            } else {
                mAirQualityNumber
                        .setCompoundDrawablesWithIntrinsicBounds(MUtils.getAirQualityIcon(20),
                                0, 0, 0);
                mAirQualityNumber.setText(R.string.i_am_no_data);
                mAirQualityText.setText("");
            }

            mAirGradeNumber.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_wind_power,
                    0, 0, 0);
            // Wind grade: negative means missing, 0 shows the no-wind text, and a positive value
            // shows the number with its text after a tab. Example: grade 3 with text T shows "3"
            // and a tab then T.
            if (mCityBean.mAirGradeNumber >= 0) {
                if (mCityBean.mAirGradeNumber == 0) {
                    mAirGradeNumber.setText(R.string.i_am_no_wind);
                    mAirGradeText.setText("");
                } else {
                    mAirGradeNumber.setText(mCityBean.mAirGradeNumber + "");

                    mAirGradeText.setText("\t" + mCityBean.mAirGradeText);
                }
            } else {
                mAirGradeNumber.setText(R.string.i_am_no_data);
                mAirGradeText.setText("");
            }
        }

        invalidateWeek();
    }

    /**
     * Shows the release time at alpha 0.6, then after 3000 ms fades it to 0 over 2000 ms. The flag
     * clears only when the fade ends, so calls during those 5 seconds are ignored.
     */
    private void showRefreshView() {
        if (!mRefreshTimeAnimator) {
            mRefreshTimeAnimator = true;

            ObjectAnimator.ofFloat(mReleaseTime, "alpha", new float[]{0, 0.6f})
                    .setDuration(0).start();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator o = ObjectAnimator.ofFloat(mReleaseTime, "alpha",
                            new float[]{0.6f, 0}).setDuration(2000);
                    o.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mRefreshTimeAnimator = false;
                        }
                    });
                    o.start();
                }
            }, 3000);
        }
    }

    /**
     * Removes exactly one trailing character when the location ends with any of the five suffix
     * strings, whatever the matched suffix's length. Example: a five-character location ending in
     * the city_city string comes back as its first four characters. Empty or null input is
     * returned unchanged.
     */
    public String clearLocation(final String location) {
        String locationTmp = location;

        if (!TextUtils.isEmpty(locationTmp)) {
            String provinceKey = mContext.getString(R.string.city_province);
            String cityKey = mContext.getString(R.string.city_city);
            String districtKey1 = mContext.getString(R.string.city_district1);
            String districtKey2 = mContext.getString(R.string.city_district2);
            String districtKey3 = mContext.getString(R.string.city_district3);

            if (locationTmp.endsWith(provinceKey)
                    || locationTmp.endsWith(cityKey)
                    || locationTmp.endsWith(districtKey1)
                    || locationTmp.endsWith(districtKey2)
                    || locationTmp.endsWith(districtKey3)) {

                locationTmp = locationTmp.substring(0, locationTmp.length() - 1);
            }
        }

        return locationTmp;
    }

    private void invalidateWeek() {
        // With no week entries, the chart and the day row are hidden. A list of any size other
        // than 9 is logged and left undrawn, so the views keep their earlier visibility and
        // values.
        if (mCityBean.mWeekDatas.size() < 1) {
            mTrendChartView.setVisibility(View.INVISIBLE);
            mWeeksView.setVisibility(View.INVISIBLE);
        } else {
            List<MyCityBean.WeekData> list = mCityBean.mWeekDatas;

            if (list.size() != 9) {
                MUtils.logW(getClass(), "Week datas is error ..." + list.size());
                return;
            }

            mTrendChartView.setVisibility(View.VISIBLE);
            mWeeksView.setVisibility(View.VISIBLE);

            // Entries 0 and 8 feed only the chart's end points. Entries 1 to 7 feed both the chart
            // and day columns 0 to 6, so entry 4 fills mWeeks[3].
            int[] h_temperatures = new int[9];
            int[] l_temperatures = new int[9];

            h_temperatures[0] = list.get(0).mHTemperature;
            h_temperatures[8] = list.get(8).mHTemperature;
            l_temperatures[0] = list.get(0).mLTemperature;
            l_temperatures[8] = list.get(8).mLTemperature;

            for (int i = 1; i < 8; ++i) {
                MyCityBean.WeekData week = list.get(i);

                h_temperatures[i] = week.mHTemperature;
                l_temperatures[i] = week.mLTemperature;

                // A day whose week resource equals today's shows the today label instead. A
                // missing resource is logged, and the label keeps its old text.
                int today = MUtils.getTodayWeek();
                if (week.mWeekRes > 0) {
                    if (today == week.mWeekRes) {
                        mWeeks[i - 1].setText(R.string.week_today);
                    } else {
                        mWeeks[i - 1].setText(week.mWeekRes);
                    }
                } else {
                    MUtils.logW(getClass(), "Error week res");
                }

                if (week.mTemperatureIcon > 0) {
                    mTemperaturesIcon[i - 1].setImageResource(week.mTemperatureIcon);
                }

                mTemperatures[i - 1].setText(week.mTemperatureDescription);
            }

            mTrendChartView.setSourceData(h_temperatures, l_temperatures);
        }
    }

    public boolean isRequest() {
        return isRequest;
    }

    /**
     * Runs the release-time fade on the first call only. Later calls just keep mFirstRefresh
     * false.
     */
    public void firstShowRefresh() {
        if (mFirstRefresh) {
            showRefreshView();
        }

        mFirstRefresh = false;
    }

    /**
     * Callback from BaseNetworkRequest when a fetch begins. It marks this page busy so
     * startRequestData skips duplicates.
     */
    @Override
    public void startRequest(final String city) {
        isRequest = true;
    }

    /**
     * Callback with the parse result, acted on only while mCityBean is non-null. A non-null bean
     * replaces mCityBean when the current location is non-empty, triggers a widget update and
     * stores url under the location. A null bean broadcasts an analytic error if url holds text
     * other than "null", or else a network error. In both cases the grid is refreshed, the
     * progress hidden and the guard cleared.
     */
    @Override
    public void finishAnalyticData(final String url, final MyCityBean bean) {
        if (mCityBean != null) {
            if (bean != null) {
                if (!TextUtils.isEmpty(mCityBean.getLocation())) {
                    mCityBean = bean;

                    //Update Widget
                    mContext.startService(new Intent(mContext, WidgetUpdateService2.class));

                    //缓存网络数据
                    mSettingsDB.putStringProperties(mCityBean.getLocation(), url);

                    show24GridLayout();
                }
            } else {
                show24GridLayout();

                Intent intent;
                // The check is case-insensitive, so "NULL" or "Null" also count as no response.
                if (!TextUtils.isEmpty(url) && !"null".equals(url.toLowerCase())) {
                    intent = new Intent("broadcast_action_show_analytic_error");
                } else {
                    intent = new Intent("broadcast_action_show_network_error");
                }
                intent.putExtra("pager", mPagerIndex);
                mContext.sendBroadcast(intent);
            }

            // If the bean now held is incomplete, the view follows this result, so a failure shows
            // the no-data view. If it is complete, only a success redraws, so a failed refresh
            // keeps the old data on screen.
            if (mCityBean == null || !hsaFinishLoad()) {
                handInvalidate(bean != null);
            } else if (bean != null) {
                handInvalidate(true);
            }

            Intent intent = new Intent("broadcast_action_hide_progress");
            intent.putExtra("pager", mPagerIndex);
            mContext.sendBroadcast(intent);

            isRequest = false;
        }
    }

    /**
     * Complete means a non-empty location, a non-empty temperature description and at least one
     * week entry.
     */
    public boolean hsaFinishLoad() {
        return (!TextUtils.isEmpty(mCityBean.getLocation()))
                && (!TextUtils.isEmpty(mCityBean.mTemperatureDescription))
                && (mCityBean.mWeekDatas.size() > 0);
    }

    /**
     * The fragment receives each frame of the background colour blend. While it is null, the blend
     * changes no fragment.
     */
    public void setParentFragment(BaseFragment fragment) {
        mBaseFragment = fragment;
    }

    /**
     * Posted to the main thread. The placeholder's parent must be a LinearLayout for the cast to
     * hold.
     */
    public void setBottomMargin(final int bottom) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) mPlaceholder.getLayoutParams();
                lp.height = bottom;

                mPlaceholder.setLayoutParams(lp);
            }
        });
    }

    /**
     * Any returning activity result closes the share panel of an open dialog. The arguments are
     * not read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mShareDialog != null) {
            mShareDialog.closeSharePanel();
        }
    }

    /**
     * Visibility of the data view serves as the page's has-data state, read by the no-data helpers
     * and animatorSetVisible.
     */
    public boolean hasDataView() {
        return mHasDataView.getVisibility() == View.VISIBLE;
    }

    /**
     * Reflects the constructor flag. setDefaultCity changes the location but not this flag.
     */
    public boolean isDefaultCity() {
        return mIsDefaultCity;
    }

    /**
     * Moves this page to another city. The refresh listener moves from the old location to the new
     * one, and the first request for the new city starts 1000 ms later. The same city does
     * nothing, and city must be non-null.
     */
    public void setDefaultCity(final String city) {
        if (!city.equals(mCityBean.getLocation())) {
            MUtils.logD(getClass(), "Change city ");

            mRequest.removeOnRefreshListener(mCityBean.getLocation());
            // The old city's answer no longer reaches this page, so its request guard is cleared.
            isRequest = false;

            mCityBean.setLocation(city);
            mRequest.setOnRefreshListener(city, this);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRequestData(city);
                }
            }, 1000);
        }
    }

    /**
     * Fades alpha over D_TIME. A fade-in makes the view visible when it starts, and a fade-out
     * applies the target visibility when it ends. isNoDataAnimator covers the run, so taps are
     * dropped until it ends.
     */
    private void animatorSetVisible(final View view,
                                    final int visible) {

        ObjectAnimator o;
        if (visible == View.VISIBLE) {
            o = ObjectAnimator.ofFloat(view, "alpha", new float[]{0, 1}).setDuration(
                    D_TIME);
        } else {
            o = ObjectAnimator.ofFloat(view, "alpha", new float[]{1, 0}).setDuration(
                    D_TIME);
        }
        o.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (visible == View.VISIBLE) {
                    view.setVisibility(visible);
                }

                isNoDataAnimator = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A fade-in that ends after handInvalidate(true) showed the data leaves it hidden.
                view.setVisibility(visible == View.VISIBLE && hasDataView() ? View.GONE : visible);

                isNoDataAnimator = false;
            }
        });

        o.start();
    }

    /**
     * Blends from mBackTheme to colorTo with ArgbEvaluator over D_TIME, passing each frame's
     * colour to the parent fragment if one is set. mBackTheme takes colorTo at the end, so the
     * next blend starts there.
     */
    private void animatorBackgroundColor(final int colorTo) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                mBackTheme, colorTo).setDuration(D_TIME);
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isNoDataAnimator = false;
                mBackTheme = colorTo;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                isNoDataAnimator = true;
            }
        });

        colorAnimation
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int color = (Integer) animator.getAnimatedValue();

                        if (mBaseFragment != null) {
                            mBaseFragment.setRootViewBackgroundColor(color,
                                    false);
                        }
                    }
                });

        colorAnimation.start();
    }

    /**
     * Posted to the main thread, and does nothing while data is shown. It restores the time-of-day
     * colour and fades in the first message. D_TIME later it empties the eggshell list, and the
     * scroll view that holds the list fades out.
     */
    private void addNoDataFirstView() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hasDataView()) {
                    return;
                }
                animatorBackgroundColor(MUtils.getBackgroundColorFromTime(mContext));

                if (mNoDataFirst.getVisibility() != View.VISIBLE) {
                    animatorSetVisible(mNoDataFirst, View.VISIBLE);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mNoDataSecond.removeAllViews();
                        }
                    }, D_TIME);
                }

                if (mNoDataScrollView.getVisibility() != View.GONE) {
                    animatorSetVisible(mNoDataScrollView, View.GONE);
                }
            }
        });
    }

    /**
     * Appends the next eggshell line, chosen by the current child count, so lines appear in array
     * order. Example: with 3 lines shown, the fourth string is added. Once all are shown, only a
     * hint toast appears, pointing to the long press that resets.
     */
    private void addNoDataSecondView() {
        String[] eggshells = mContext.getResources().getStringArray(R.array.no_data_eggshells);
        if (mNoDataSecond.getChildCount() < eggshells.length) {
            final TextView text = new TextView(mContext);

            text.setGravity(Gravity.CENTER_HORIZONTAL);
            text.setTextColor(mContext.getResources().getColor(android.R.color.white));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mContext.getResources().getDimensionPixelSize(R.dimen.i_am_no_data_view_text));
            text.setText(eggshells[mNoDataSecond.getChildCount()]);
            text.setPadding(0,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.i_am_no_data_item_padd),
                    0,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.i_am_no_data_item_padd));

            // Scrolls to the bottom once the new line is laid out, then removes itself so it fires
            // only once.
            text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    text.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    mNoDataScrollView.smoothScrollTo(0, mNoDataScrollView.getHeight());
                }
            });

            // The view changes are posted. The first message fades out, the scroll view fades in
            // if hidden, and the new line fades in after being added.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mNoDataFirst.getVisibility() != View.GONE) {
                        animatorSetVisible(mNoDataFirst, View.GONE);
                    }
                    if (mNoDataScrollView.getVisibility() != View.VISIBLE) {
                        animatorSetVisible(mNoDataScrollView, View.VISIBLE);
                    }

                    mNoDataSecond.addView(text,
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                    animatorSetVisible(text, View.VISIBLE);

                    mMainView.requestLayout();
                }
            });
        } else {
            toast(mContext.getString(R.string.i_am_no_data_long_click));
        }
    }

    /**
     * Restarts the no-data sequence from the first message. Pages showing data are left alone.
     */
    public void invalidateFromParent() {
        if (!hasDataView()) {
            mClickCount = 0;
            addNoDataFirstView();
        }
    }

    /**
     * Zeroing the count first makes refreshByCount take the first-message branch.
     */
    private void resetNoDataView() {
        mClickCount = 0;
        refreshByCount();
    }

    /**
     * Called once for each capture that passes the isShot check, with an empty path on failure.
     */
    public interface OnScreenShotListener {
        public void finishScreenShot(IamViewItem iamViewItem, String path);
    }

    //点击刷新

    private int themeColor;
    /**
     * True while the 24-hour panel is open. setOnClickListener and hideFloatAndRemind branch on
     * it.
     */
    boolean twenty4Hours = false;


    /**
     * Does nothing but log while an animation runs. Otherwise the count picks the action before it
     * is incremented: 0 shows the first message, 1 to 14 shift the time-of-day theme index by the
     * count, and above 14 adds eggshell lines.
     */
    private void refreshByCount() {
        if (isNoDataAnimator) {
            MUtils.logD(getClass(), "Animator ...");
        } else {
            MUtils.logD(getClass(), "Click count: " + mClickCount);

            if (mClickCount > 14) {
                addNoDataSecondView();
            } else if (mClickCount == 0) {
                addNoDataFirstView();
            } else {
                int theme = MUtils.getBackgroundColorThemeIndexFromTime();

                theme += mClickCount;

                // Indices above 12 wrap by modulo 12. Index 10 with count 5 gives 15, which
                // becomes 3, while 12 itself stays 12.
                if (theme > 12) {
                    theme %= 12;
                }

                this.themeColor = MUtils.getThemeColor(mContext, theme);
                animatorBackgroundColor(MUtils.getThemeColor(mContext, theme));
            }

            mClickCount++;
            return;
        }
    }

    private MyRecylerview recyclerView;


    private GeoCoder geoCoder;


    /**
     * Opens the 24-hour panel: it slides up from its own height over 200 ms, takes the root
     * background's colours, and arms the close-on-tap listener. A fetch starts in the background
     * when no data is held or the bean has no temperature. setRootView must have been called with
     * a root whose background is a ColorDrawable.
     */
    public void show24Hours() {
        Log.i("clickable", "show: " + mMainView.isClickable());
        if (twentyFourDatas == null || mCityBean.mTemperatureNumber == null) {
            // Geocoding starts the fetch chain. The listener below gets coordinates and calls
            // WeatherApi.get24Weather, whose answer reaches twentyFourHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    geoCoder.geocode(new GeoCodeOption().address(mCityBean.getLocation()).city(mCityBean.getLocation()));
                    Log.i("hahaha", "show24Hours:执行" + mCityBean.getLocation());
                }
            }).start();
        }
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        window_height = wm.getDefaultDisplay().getHeight();

        twentyForLayout.setVisibility(View.VISIBLE);

        twenty4Hours = true;


        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) twentyForLayout.getLayoutParams();
        // Two thirds of the display height: 1920 px gives 1278 px, since 1920 x 0.666 = 1278.7
        // truncated.
        layoutParams.height = (int) (window_height * 0.666);
        twentyForLayout.setLayoutParams(layoutParams);
        TranslateAnimation animation = new TranslateAnimation(0, 0, (float) (window_height * 0.666), 0);
        animation.setDuration(200);

        twentyForLayout.startAnimation(animation);

        ColorDrawable colorDrawable = (ColorDrawable) mRootView.getBackground();
        twentyForLayout.setBackgroundColor(colorDrawable.getColor());
        frameLayout.setBackgroundColor(colorDrawable.getColor());
        ColorDrawable colorDrawableShadow = (ColorDrawable) mRootView.getBackground();
        Drawable shadow = mContext.getResources().getDrawable(R.drawable.twenty4h_shadow);
        // The shadow drawable is layered over the root colour. The recycler gets the
        // half-transparent colour over the same base.
        Drawable drawable[] = {colorDrawableShadow, shadow};
        LayerDrawable layerDrawables = new LayerDrawable(drawable);

        popup_shadow.setBackgroundDrawable(layerDrawables);


        ColorDrawable colorDrawableHalf = new ColorDrawable(mContext.getResources().getColor(R.color.half_transprant));
        Drawable drawable2[] = {colorDrawable, colorDrawableHalf};

        LayerDrawable layerDrawable = new LayerDrawable(drawable2);

        recyclerView.setBackgroundDrawable(layerDrawable);
        isOnclick = false;
        isClick = 1;
        //重新设置点击监听
        setOnClickListener();

    }

    /**
     * Recomputes the tap-driven theme colour from the current count, with the same wrap as
     * refreshByCount, and stores it in themeColor.
     */
    public int getThemeColor() {
        int theme = MUtils.getBackgroundColorThemeIndexFromTime();

        theme += mClickCount;

        if (theme > 12) {
            theme %= 12;
        }
        int themeColor = MUtils.getThemeColor(mContext, theme);
        Log.i("color", "refreshByCount: " + themeColor);
        this.themeColor = themeColor;

        return themeColor;
    }

    /**
     * Posted to the main thread. Each index field without a value shows the placeholder text. The
     * air entry reads the city's suggestion from BaseNetworkRequest's shared map, not from
     * mCityBean.
     */
    private void show24GridLayout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Looks the views up on each call. A missing value shows the placeholder text, and
                // humidity gets a percent sign.
                TextView clothFeel = (TextView) mMainView.findViewById(R.id.cloth_feel);
                TextView lightFeel = (TextView) mMainView.findViewById(R.id.light_feel);
                TextView pineFeel = (TextView) mMainView.findViewById(R.id.pine_feel);
                TextView humiFeel = (TextView) mMainView.findViewById(R.id.humi_feel);
                TextView sportFeel = (TextView) mMainView.findViewById(R.id.sport_feel);
                TextView airFeel = (TextView) mMainView.findViewById(R.id.air_feel);
                TextView carFeel = (TextView) mMainView.findViewById(R.id.car_feel);
                TextView moonFeel = (TextView) mMainView.findViewById(R.id.moon_feel);
                if (mCityBean.moon != null) {
                    moonFeel.setText(mCityBean.moon);
                } else {
                    moonFeel.setText("暂无数据");
                }
                Log.i("xiche", "run: " + mCityBean.xiche);
                if (mCityBean.xiche != null) {
                    carFeel.setText(mCityBean.xiche);
                } else {
                    carFeel.setText("暂无数据");

                }
                if (mCityBean.yundong != null) {
                    sportFeel.setText(mCityBean.yundong);
                } else {
                    sportFeel.setText("暂无数据");

                }

                if (mCityBean.humidity != null) {
                    humiFeel.setText(mCityBean.humidity + "%");
                } else {
                    humiFeel.setText("暂无数据");
                }

                if (mCityBean.ganmao != null) {
                    pineFeel.setText(mCityBean.ganmao);
                } else {
                    pineFeel.setText("暂无数据");
                }

                if (mCityBean.ziwaixian != null) {
                    lightFeel.setText(mCityBean.ziwaixian);
                } else {
                    lightFeel.setText("暂无数据");
                }

                if (mCityBean.chuanyi != null) {
                    clothFeel.setText(mCityBean.chuanyi);
                } else {
                    clothFeel.setText("暂无数据");
                }

                if (BaseNetworkRequest.getmBaidu().get(mCityBean.getLocation()) != null) {
                    airFeel.setText(BaseNetworkRequest.getmBaidu().get(mCityBean.getLocation()));
                } else {
                    airFeel.setText("暂无数据");
                }
            }
        });

    }

    /**
     * Parses the 24-hour response, stores it in the shared buffer and sets a new adapter. Failures,
     * and an empty or unreadable answer, leave the previous list in place.
     */
    AsyncHttpResponseHandler twentyFourHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String json = new String(responseBody);
            Gson gson = new Gson();
            final TwentyFourHours mDatas;
            try {
                mDatas = gson.fromJson(json, TwentyFourHours.class);
                mDatas.getResult().getHourly().getSkycon().size();
            } catch (RuntimeException e) {
                // An empty body gives null, a malformed one throws: the list stays as it is.
                return;
            }
            // Stored under the location so startRequest24HoursData can reuse it within its
            // three-hour window. twentyFourDatas lets show24Hours skip a new fetch.
            mBuffer24Datas.put(mCityBean.getLocation(), mDatas);
            twentyFourDatas = mDatas;
            if (mCityBean != null && mDatas != null) {
                TwentyFourHoursRecylerAdapter mRecylerAdapter = new TwentyFourHoursRecylerAdapter(mContext, mDatas, mCityBean);
                recyclerView.setAdapter(mRecylerAdapter);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
    };
    /**
     * Only forward geocoding is used. The coordinates of a successful result go to
     * WeatherApi.get24Weather, longitude first. Errors end the chain silently and leave the list
     * unchanged.
     */
    OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {

            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                //获取地理编码失败
                return;
            }
            String address = result.getAddress();
            double latitude = result.getLocation().latitude;
            double longitude = result.getLocation().longitude;

            WeatherApi.get24Weather(mContext, longitude, latitude, twentyFourHandler);
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                return;
            }
        }
    };
    private int window_height;


    public void setViewpager(ViewPager viewpager) {
        this.viewpager = viewpager;
    }

    /**
     * After 200 ms, hides the panel with a 100 ms slide down if it is still visible. The floating
     * button, hint text and fling page reappear at once when they are set.
     */
    public void hide24Hours() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (twentyForLayout.getVisibility() == View.VISIBLE) {
                    twentyForLayout.setVisibility(View.GONE);
                    TranslateAnimation animation = new TranslateAnimation(0, 0, window_height * 0, window_height);
                    animation.setDuration(100);
                    twentyForLayout.startAnimation(animation);
                }
            }
        }, 200);

        if (mFloatingButton != null) {
            mFloatingButton.setVisibility(View.VISIBLE);
        }
        if (toast_text != null) {
            toast_text.setVisibility(View.VISIBLE);
        }
        if (replace24Hours != null) {
            replace24Hours.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While the panel is open, a tap on the main view closes it. The handler hides the panel,
     * slides it down over 300 ms, scrolls the list to its first item 200 ms later and restores the
     * button and hint. It then re-runs this method, whose else branch marks the view not
     * clickable. hideFloatAndRemind must have been called earlier so mFloatingButton and
     * toast_text are set.
     */
    public void setOnClickListener() {
        if (twenty4Hours) {
            mMainView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    twentyForLayout.setVisibility(View.GONE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(0);
                        }
                    }, 200);

                    TranslateAnimation animation = new TranslateAnimation(0, 0, window_height * 0, window_height);
                    animation.setDuration(300);
                    twentyForLayout.startAnimation(animation);
                    twenty4Hours = false;
                    hideFloatAndRemind(mFloatingButton, toast_text);
                    setOnClickListener();
                }
            });

        } else {
            mMainView.setClickable(false);
        }
    }

    /**
     * Stores the button and hint for hide24Hours and the close handler. It hides them while the
     * panel is open and shows them otherwise; both arguments must be non-null.
     */
    public void hideFloatAndRemind(FloatingActionButton mFloatingButton, TextView toast_text) {
        this.mFloatingButton = mFloatingButton;
        this.toast_text = toast_text;
        if (twenty4Hours) {
            mFloatingButton.setVisibility(View.GONE);
            toast_text.setVisibility(View.GONE);
        } else {

            mFloatingButton.setVisibility(View.VISIBLE);
            toast_text.setVisibility(View.VISIBLE);
        }

    }

    public void seteMainViewNotClickable() {
        mMainView.setClickable(false);
    }

    public boolean isTwenty4Visible() {
        return twentyForLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Set first in init. When true, the stored-data load is skipped and startRequestData uses the
     * request's buffered bean.
     */
    private boolean isAlerm;//是否闹钟启动


    /**
     * The static buffer keeps each page's entry under its location.
     * Buffered data is reused only when this is not the first load, it is at most 3 hours old
     * (10,800,000 ms) and an entry exists. Otherwise a geocode runs after 200 ms and restamps
     * oldTime.
     */
    public void startRequest24HoursData(final String location) {
        final TwentyFourHours m24HourBean = mBuffer24Datas.get(location);
        if (isFirst24 == true) {
            oldTime = new Date(System.currentTimeMillis()).getTime();
        }
        // nowTime minus oldTime is compared with 3 hours in ms.
        final long nowTime = new Date(System.currentTimeMillis()).getTime();
        if (isFirst24 != true && nowTime - oldTime <= 1000 * 60 * 60 * 3 && m24HourBean != null) {
            if (m24HourBean != null) {
                //判断是不是当前的小时时刻开始
                Date date = new Date(System.currentTimeMillis());
                // Current hour from "HH:mm": at 09:30 the string is "09", which parses as 9.
                String time = simpleDateFormat.format(date).substring(0, 2);
                //切除当前小时之前的数据
                int pos = -1;
                for (int i = 0; i < m24HourBean.getResult().getHourly().getTemperature().size(); i++) {
                    String s = formatHourTime(m24HourBean
                            .getResult().getHourly().getTemperature().get(i).getDatetime());
                    // Compares each entry's parsed hour with the current hour; the first match
                    // sets pos.
                    if (Integer.parseInt(s) == Integer.parseInt(time)) {
                        pos = i;
                        break;
                    }
                }
                // Drops the hours before the current one from the temperature, skycon and
                // precipitation lists, so the three stay aligned. With no matching hour pos stays
                // -1 and nothing is removed. The buffered entry is modified in place.
                if (pos != 0) {
                    for (int i = 0; i < pos; i++) {
                        m24HourBean.getResult().getHourly().getTemperature().remove(0);
                        m24HourBean.getResult().getHourly().getSkycon().remove(0);
                        m24HourBean.getResult().getHourly().getPrecipitation().remove(0);
                    }
                }
                if (mCityBean != null && m24HourBean != null) {
                    TwentyFourHoursRecylerAdapter mRecylerAdapter = new TwentyFourHoursRecylerAdapter(mContext, m24HourBean, mCityBean);
                    recyclerView.setAdapter(mRecylerAdapter);
                }
            }

        } else {
            //首次请求、缓存的数据超过3个小时或没有缓存，重新请求
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // oldTime and isFirst24 change only when this posted geocode runs, 200 ms
                    // later.
                    geoCoder.geocode(new GeoCodeOption().address(location).city(location));
                    oldTime = nowTime;
                    isFirst24 = false;
                }
            }, 200);

        }

    }

    /**
     * Extracts the hour from a datetime laid out as year, month, day, hour, minute with '-', ':'
     * and space separators. Once those are removed the digits read yyyyMMddHHmm, and characters 8
     * and 9 are the hour. Example: hour 08 returns "8". It needs at least ten characters after
     * stripping, or substring throws.
     */
    private String formatHourTime(String datetime) {
        String replace = datetime.replace('-', ' ');
        replace = replace.replace(':', ' ');
        replace = replace.replace(" ", "");
        String hour = replace.substring(8, 10);
        if (hour.startsWith("0")) {
            hour = hour.substring(1);
        }

        return hour;

    }

    //缓存24小时数据
    private static Map<String, TwentyFourHours> mBuffer24Datas = new HashMap<>();

    /**
     * Pager root whose ColorDrawable background show24Hours and setBacColor copy. It must be set
     * through setRootView before either runs.
     */
    private ViewGroup mRootView;

    public void setRootView(ViewGroup mRootView) {
        this.mRootView = mRootView;
    }

    /**
     * Gives this page's frame the root's current background colour. The root must hold a
     * ColorDrawable.
     */
    public void setBacColor() {
        frameLayout.setBackgroundColor(((ColorDrawable) mRootView.getBackground()).getColor());
    }
}
