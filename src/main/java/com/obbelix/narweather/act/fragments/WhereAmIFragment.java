/*
 * Shows one swipeable page per saved user city and drives a pull-down circular progress indicator
 * that refreshes the current page. queryUser builds the pages from the user database, sortUserCity
 * and deleteUser keep them in database order, and a background thread started by location
 * broadcasts rewrites the default user; all three hold mListViews as their lock. Touches reach
 * MyPagerTouchListener and its GestureDetector: a downward drag lowers the circle, release either
 * starts loading or lets the circle climb back, and an upward fling opens the 24-hour view. The
 * circle moves by runnables that mHandler reposts step by step. setDrawerLayout must be called
 * before onCreateView; the receiver registered in onCreate is unregistered in onDestroy.
 */
package com.obbelix.narweather.act.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.obbelix.narweather.R;
import com.obbelix.narweather.act.AlermAct;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.utils.MUtils;
import com.rallanix.expand.views.CircleBackground;
import com.rallanix.expand.views.CircleProgressBar;
import com.rallanix.expand.views.IamViewItem;
import com.rallanix.expand.views.MaterialMenuDrawable;
import com.rallanix.expand.views.MaterialMenuView;

import java.util.ArrayList;
import java.util.List;

public class WhereAmIFragment extends BaseFragment{
	
	/**
	 * Divides finger movement in drawCircleProgress, so a scroll with distanceY = -20 lowers the
	 * circle by 10 px.
	 */
	private final float DAMP_PARAMETER=2;						// 加速度
	/**
	 * The static touch slop; mResetCircleDistance takes it as the per-step distance the circle
	 * travels.
	 */
	private final float mSlop = ViewConfiguration.getTouchSlop();
	private final int mCircleAnimatorTime = 800;				// 进度条动画时长
	private DrawerLayout mDrawerLayout;							// 沉浸式布局
	private MyPagerAdapter mPagerAdapter;						// Pagerview适配器
	/**
	 * Page model: entry i backs pager page i. The list object is also the lock shared by the
	 * location thread and the broadcast handlers.
	 */
	private ArrayList<IamViewItem> mListViews = new ArrayList<IamViewItem>();	// 每一页的View列表
	private LocationClient mLocationClient;						// 百度定位
	private UserProperty mUserDB;								// 存储用户数据
	private boolean mHasLoction=false;							// 是否已经定位成功
	private ViewPager mViewPager;								// 用户的切换布局
	private MaterialMenuView mMaterialMenuIcon;					// title前的图标
	private FloatingActionButton mFloatingButton;				// 显示和截屏的按纽
	private TextView toast_text;
	/**
	 * While true, onDrawerSlide maps the offset to 2 - slideOffset, so the icon animation keeps
	 * going forward as the drawer closes.
	 */
	private boolean isDirectionLeft = false;					// 用户的图标是否已经转变过了
	private boolean isRequestShow;
	/**
	 * Page that was current at the last onPageSelected call.
	 */
	private IamViewItem item;
	
	private RelativeLayout mMainLayout;							// 整个程序的根布局
	private CircleProgressBar mCircleProgressBar;				// 圆形waitting进度条 //
	private SettingsProperty mSettingsDB;
	private RelativeLayout mTitleLayout;
	 /**
	  * Replaced on every onCreate. Any message it handles hides mCirclePoint, which only exists
	  * once onCreateView has found it.
	  */
	 public static Handler handler;

	/**
	 * Selects the page whose location equals city, recolors it and, if that page is still
	 * requesting, broadcasts show_progress with its index so the receiver grows the circle a
	 * second later. An unmatched city falls back to page 0 when pages exist; a null or empty city
	 * changes nothing.
	 */
	public void showViewIndex(String city) {
		Log.i("showview", "showViewIndex: zhixing");
		if(TextUtils.isEmpty(city)) return;
		int viewCount = mListViews.size();
		for(int i=0;i<viewCount;i++)  {
			String location = mListViews.get(i).getLocation();
			if(city.equals(location)) {
				mViewPager.setCurrentItem(i);
				IamViewItem item = mListViews.get(mViewPager.getCurrentItem());
				item.setBacColor();
				if(item.isRequest()) {
					Intent broaIntent = new Intent("broadcast_action_show_progress");
					broaIntent.putExtra("pager", i);
					getActivity().sendBroadcast(broaIntent);
				}
				return;
			}
		}
		if(viewCount>0) {
			mViewPager.setCurrentItem(0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here, before any view exists, so a message may arrive only after onCreateView has
		// set mCirclePoint.
		handler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mCirclePoint.setVisibility(View.GONE);
			}
		};
		// A single receiver handles all eight actions. On API 33 and later RECEIVER_NOT_EXPORTED
		// restricts it to broadcasts sent from within the app.
		IntentFilter filter = new IntentFilter("broadcast_action_location");
		filter.addAction("broadcast_action_new_user");
		filter.addAction("broadcast_action_delete_user");
		filter.addAction("broadcast_action_sort_user");
		filter.addAction("broadcast_action_hide_progress");
		filter.addAction("broadcast_action_show_progress");
		filter.addAction("broadcast_action_show_network_error");
		filter.addAction("broadcast_action_show_analytic_error");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mReceiver, filter);
		}
	}
	private  View mCirclePoint;
	@Override
	public void onStart(){
		super.onStart();
		boolean show=false;
		if(mSettingsDB.getBooleanProperties("settings_i_manager_right_point", true)
			||mSettingsDB.getBooleanProperties("settings_i_am_back_point1", false))
			show=true;
		Log.i("info", "show"+show+"show_point"+mSettingsDB.getBooleanProperties("settings_i_manager_right_point", true)+1+
				mSettingsDB.getBooleanProperties("settings_i_am_back_point1", false));
		if(!show){
			mCirclePoint.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Set to mHight / 9, so a 1800 px height gives 200. A release at or below this top margin
	 * starts loading.
	 */
	private int mRequestDistance; // ---- 下拉了多远 就开始请求数据了
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.i_am_layout, null);
		
		mMainLayout = (RelativeLayout) mRootView.findViewById(R.id.main_layout);
		mCircleProgressBar = (CircleProgressBar) mRootView.findViewById(R.id.progress_loadding);
		mMaterialMenuIcon = (MaterialMenuView) mRootView.findViewById(R.id.i_am_left_button);
		mTitleLayout=(RelativeLayout) mRootView.findViewById(R.id.title);
		// mDrawerLayout comes from setDrawerLayout, so that must run before the view is created.
		mDrawerLayout.setDrawerListener(new DrawerLayoutStateListener());
		mViewPager =  (ViewPager) mRootView.findViewById(R.id.my_view_pager);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
		mViewPager.setOnTouchListener(new MyPagerTouchListener());
		toast_text=(TextView) mRootView.findViewById(R.id.toast_text);
		mFloatingButton = (FloatingActionButton) mRootView.findViewById(R.id.fab);
		mMaterialMenuIcon.setOnClickListener(mClickListener);
		mFloatingButton.setOnClickListener(mClickListener);
		// Sets the icon to BURGER 10 ms after creation; valueOf(BURGER.name()) yields BURGER
		// itself.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mMaterialMenuIcon.getDrawable().setIconState(MaterialMenuDrawable.IconState.valueOf(
						MaterialMenuDrawable.IconState.BURGER.name()));
			}
		}, 10);
		mRequestDistance = mHight / 9;
		MUtils.logD(getClass(), "Request distance: "+mRequestDistance+", Circle top: "+mCircleTop);
		mCircleProgressBar.setColorSchemeColors(MUtils.getBackgroundColorFromTime(getActivity()));
		// Puts the circle at rest: top margin mCircleTop, scale 0, invisible, mCircleRequest
		// false.
		initCircleProgressBar();
		// One second later the circle grows for page 0 if it is current. isFirst is true, so the
		// spinner starts but no data request is added.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handShowProgressByAnimator(0, true);
			}
		}, 1000);
		// Both databases must be ready before queryUser, and mSettingsDB before the reads further
		// down and in onStart.
		mUserDB = UserProperty.getInstance(getActivity());
		mSettingsDB = SettingsProperty.getInstance(getActivity());
		// queryUser adds pages only for users without one, so clearing first gives every stored
		// user a fresh page built on this root view.
		mListViews.clear();
		queryUser();
		// Location runs only when a client was injected and no fix is recorded; the result comes
		// back as broadcast_action_location.
		if(mLocationClient!=null&&!mHasLoction) {
			MUtils.logD(getClass(), "Start Location 。。。");
			Log.i("baidu", "onCreateView: location");
			mLocationClient.start();
		}
		mCirclePoint = mRootView.findViewById(R.id.circle_point);
		// A CircleBackground painted with i_am_color becomes the dot's background.
		CircleBackground c=new CircleBackground();
		c.setPaintColor(getResources().getColor(R.color.i_am_color));
		mCirclePoint.setBackgroundDrawable(c);
		mBottomToastLayout = (LinearLayout) mRootView.findViewById(R.id.bottom_toast_layout);
		// The bottom hint shows until it is clicked once; mBottomClick then stores the flag as
		// false.
		boolean firstShow=mSettingsDB.getBooleanProperties("settings_i_am_bottom_layout", true);
		if(!firstShow){
			mBottomToastLayout.setVisibility(View.GONE);
		}else{//show
			mRootView.findViewById(R.id.toast_text).setOnClickListener(mBottomClick);
		}
		return mRootView;
	}
	/**
	 * True from the moment a screenshot starts until mScreenShot reports back. While it is set,
	 * the FAB only shows the toast.
	 */
	private boolean mShareDialogSlip=false;
	@SuppressWarnings("deprecation")
	private void startScreenShot() {
		mSettingsDB.getBooleanProperties("isFirstShare", false);
		if (!mCircleProgressBar.isRequesting()) {
			final IamViewItem item = mListViews.get(mViewPager.getCurrentItem());
			if (item != null && item.mCityBean.mTemperatureDescription != null) {
				final Toast toast=Toast.makeText(mActivity, "截图处理中...", Toast.LENGTH_SHORT);
				toast.show();
				if(!mShareDialogSlip){
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toast.cancel();
							mShareDialogSlip=true;
							item.screenShot(mScreenShot);
						}
					}, 40);
				}
			} else {
				MUtils.logD(getClass(), "Start screen shot item is nnll");
				toast(getString(R.string.i_share_no_data));
			}
		}
	}
	
	/**
	 * Clears mShareDialogSlip when a capture ends: through mHandler when a path came back, and
	 * directly when the path is empty.
	 */
	private IamViewItem.OnScreenShotListener mScreenShot = new IamViewItem.OnScreenShotListener() {
		@Override
		public void finishScreenShot(IamViewItem item, final String path) {
			if (!TextUtils.isEmpty(path)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mShareDialogSlip=false;
						
					}
				});
			} else {
				mShareDialogSlip=false;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is forwarded, and only to the page that is current now.
		if (requestCode == 1) {
			final IamViewItem item = mListViews.get(mViewPager.getCurrentItem());
			if (item != null) {
				item.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setRootViewBackgroundColor(MUtils.getBackgroundColorFromTime(mActivity), false);
	}
	
	/**
	 * Pre-Lollipop devices get a fixed size first. A zero-length animator sets the scale to 0,
	 * which the grow animators start from, and INVISIBLE marks the circle as free to grow again.
	 */
	private void initCircleProgressBar() { // 初始化 进度条 的样式
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams();
			lp.width = mActivity.getResources().getDimensionPixelOffset(R.dimen.loadding_progress_bar_w_h_2);
			lp.height = mActivity.getResources().getDimensionPixelOffset(R.dimen.loadding_progress_bar_w_h_2);
			mCircleProgressBar.setLayoutParams(lp);
		}
		mCircleProgressBar.setAlpha(0.0f);
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams();
		lp.topMargin = mCircleTop;
		mCircleProgressBar.setLayoutParams(lp);
		PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1f);
		PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1f);
		ObjectAnimator.ofPropertyValuesHolder(mCircleProgressBar, pvhScaleX, pvhScaleY).setDuration(0).start();
		mCircleProgressBar.setVisibility(View.INVISIBLE);
		mCircleRequest = false;
	}
	

	/**
	 * Drops the city's settings entry and clears the SharedPreferences file named after it, then
	 * removes the first page with that location and reorders the rest from the database. With no
	 * matching page the stored data is still cleared. Callers hold the mListViews lock.
	 */
	private void deleteUser(String location) {
		mSettingsDB.removeProperties(location);
		mActivity.getSharedPreferences(location, Context.MODE_PRIVATE).edit().clear().commit();
		
		int target = -1;
		for (int i = 0; i < mListViews.size(); i++) {
			if (location.equals(mListViews.get(i).getLocation())) {
				target = i;
				break;
			}
		}
		if (target >= 0) {
			Log.i("info", "location"+location+"size");
			mListViews.remove(target);
			Log.i("info", "location"+location+"size"+mListViews.size()+"target"+target);
			sortUserCity();
		}
	}
	
	/**
	 * Merges database users into pages. A user whose location already has a page only updates that
	 * page's nickname; a new one is appended with index = current size and default flag mDefault
	 * == 1. Pages whose user is gone stay; deleteUser removes those.
	 */
	private void queryUser() {
		// The location thread swaps the default user and its page under the same lock, so the
		// users read here always match the pages.
		synchronized (mListViews) {
			final List<MyUserBean> userlist = mUserDB.queryAllUsers();
			// An empty database gets a default "Self" user with order 1. It is inserted and also
			// added to the in-memory list, so its page is created in this same pass.
			if (userlist.size() < 1) {
				final MyUserBean user = new MyUserBean("Self");
				user.mNickName = getString(R.string.i_am_title);
				user.mTemperature = "0";
				user.mIcon = -1;

				user.mDefault = 1;
				user.mOrder = 1;
				userlist.add(user);
				MUtils.logD(getClass(), "Insert default city: " + mUserDB.insertUser				//添加默认的
						(user));
			}
			//处理BottomToast占据FloatingButton不该占的地方
			mFloatingButton.measure(0, 0);
			int Height = mFloatingButton.getMeasuredHeight();				
			int bottomM =getResources().getDimensionPixelOffset(R.dimen.fab_margin_); 
	
			for (MyUserBean user : userlist) {
				boolean newUser = true;
				for (IamViewItem item : mListViews) {
					if (user.getLocation().equals(item.getLocation())) {
						if (!item.getNickName().equals(user.mNickName)) {
							item.setNickName(user.mNickName);
						}
						newUser = false;
					}
				}
				if (newUser) {
		
					final IamViewItem item = new IamViewItem(mActivity, user.getLocation(),
							mListViews.size(), user.mDefault == 1, true, false);
					item.setViewpager(mViewPager);
					item.setRootView(mRootView);
					// Only a positive dimension is applied as the page's bottom margin.
					if(bottomM>0){
						item.setBottomMargin(bottomM);
					}
					item.setParentFragment(this);
					item.setNickName(user.mNickName);
					if (!mListViews.contains(item)) {
						mListViews.add(item);
					}
				}
			}
			// Together with POSITION_NONE this makes the pager rebuild every page.
			mPagerAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Rebuilds the page order from the database order and gives each page the index of its user in
	 * that query. Pages without a user are dropped. For example, database order [B, A] with pages
	 * [A, B] yields [B at 0, A at 1].
	 */
	private void sortUserCity() {
		List<MyUserBean> userlist = mUserDB.queryAllUsers();
		ArrayList<IamViewItem> sortList = new ArrayList<IamViewItem>();
		for (int i = 0; i < userlist.size(); i++) {
			for (IamViewItem item : mListViews) {
				if (userlist.get(i).getLocation().equals(item.getLocation())) {
					item.setPagerIndex(i);
					sortList.add(item);
					break;
				}
			}
		}
		// The first notify lets the pager drop every page view while the list is empty; the second
		// builds them again in the new order.
		mListViews.clear();
		mPagerAdapter.notifyDataSetChanged();
		mListViews.addAll(sortList);
		mPagerAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Runs off the main thread. An error extra other than -1 toasts and clears the default page's
	 * city. Otherwise the client is stopped. A non-empty city is saved as settings_default_city,
	 * each default user is moved to it and the default page is retargeted; an empty city toasts
	 * and closes the circle.
	 */
	private void recriveGPSLocation(final Intent intent) {//先停止定位

		new Thread() {
			@Override
			public void run() {
				try {
			int errorCode = intent.getIntExtra("error", -1);
			if (errorCode != -1	) {
				MUtils.logE(getClass(), "GPS Location error: " + errorCode);
				// toast posts to mHandler, so it can be called from this thread.
				toast("Error: " + errorCode);
				synchronized (mListViews) {
					for (IamViewItem item : mListViews) {
						if (item.isDefaultCity()) {
							item.setDefaultCity("");
							break;
						}
					}
				}
			} else {
				if (mLocationClient != null) {
					mLocationClient.stop();
				}
				String city = intent.getStringExtra("city");
				if (!TextUtils.isEmpty(city)) {
					synchronized (mListViews) {
						// The database rewrite and the page change share the lock that queryUser
						// and the delete and sort handlers take.
						mSettingsDB.putStringProperties("settings_default_city", city);
						List<MyUserBean> userlist = mUserDB.queryAllUsers();
						for (MyUserBean user : userlist) {
							MUtils.logD(getClass(), "MyUserBean: " + user.getLocation());
							// The default user is deleted under its old location and inserted
							// again under the new one.
							if (user.mDefault == 1) {
								MUtils.logD(getClass(), "Delete the default city: " + mUserDB.deleteUser(user));
								user.setLocation(city);
								MUtils.logD(getClass(), "Insert the default city: " + mUserDB.insertUser(user));
							}
						}
						// This second query only logs the stored result.
						userlist = mUserDB.queryAllUsers();
						for (MyUserBean user : userlist) {
							MUtils.logD(getClass(), "MyUserBean: " + user.getLocation()+", Default: "+(user.mDefault == 1));
						}
						IamViewItem item = null;
						for (IamViewItem i : mListViews) {
							if (i.isDefaultCity()) {
								item = i;
								break;
							}
						}
						if (item != null) {
							item.setDefaultCity(city);
						}
					}
				} else {
					toast(mActivity.getString(R.string.i_am_location_no));
					// Animators run only on the main thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							finishLoadding();
						}
					});
				}
			
			}
				// Adapter changes must run on the main thread. This post follows every path that
				// throws no exception.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mPagerAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}.start();
}
	/**
	 * Same grow animation as showProgressBarByAnimator but with no end action, so the spinner
	 * never starts. It returns null when the circle is already visible.
	 */
	private ObjectAnimator firstShowProgressByAnimator() {
		ObjectAnimator scale = null;
		if (mCircleProgressBar.getVisibility() != View.VISIBLE) {
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams();
			lp.topMargin = mRequestDistance;
			mCircleProgressBar.setLayoutParams(lp);
			mCircleProgressBar.showArrow(false);
			PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1f);
			PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1f);
			scale = ObjectAnimator.ofPropertyValuesHolder(mCircleProgressBar, pvhScaleX, pvhScaleY).setDuration(mCircleAnimatorTime);
			scale.setInterpolator(new OvershootInterpolator());
			scale.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					mCircleProgressBar.setVisibility(View.VISIBLE);
					mCircleProgressBar.setAlpha(1.0f);
					mCircleRequest = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {}
			});
		}
		return scale;
	}

	/**
	 * Returns null when the circle is already visible, so a second show cannot restart it.
	 * Otherwise the circle is placed at mRequestDistance with the arrow hidden and scaled from 0
	 * to 1 over 800 ms with overshoot. The start listener makes it visible and opaque and sets
	 * mCircleRequest.
	 */
	private ObjectAnimator showProgressBarByAnimator(final boolean isFirst) {
		ObjectAnimator scale = null;
		if (mCircleProgressBar.getVisibility() != View.VISIBLE) {
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams();
			lp.topMargin = mRequestDistance;
			mCircleProgressBar.setLayoutParams(lp);
			mCircleProgressBar.showArrow(false);
			PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.0f, 1f);
			PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.0f, 1f);
			scale = ObjectAnimator.ofPropertyValuesHolder(mCircleProgressBar, pvhScaleX, pvhScaleY).setDuration(mCircleAnimatorTime);
			scale.setInterpolator(new OvershootInterpolator());
			scale.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// When the grow animation ends, the spinner starts, unless the circle was
					// dismissed meanwhile. A data request is added only when isFirst is false.
					if (mCircleProgressBar.getVisibility() == View.VISIBLE) {
						resetCircleLayout(true, isFirst);
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					mCircleProgressBar.setVisibility(View.VISIBLE);
					mCircleProgressBar.setAlpha(1.0f);
					mCircleRequest = true;
				}
			});
		}
		return scale;
	}
	
	/**
	 * Shrinks the circle in 200 ms. At the end it stops the spinner, posts the climb back and
	 * re-initialises the circle. Because initCircleProgressBar sets the top margin to mCircleTop
	 * at once, the posted climb only hides the circle. Clearing mPagerScroll lets the next
	 * vertical drag pull again.
	 */
	private ObjectAnimator dismissProgressBarByAnimator() {
		PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.0f);
		PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.0f);
		ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(mCircleProgressBar, pvhScaleX, pvhScaleY).setDuration(200);
		scale.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
			
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (mCircleProgressBar.isRequesting()) {
					mCircleProgressBar.finishRequest();
				}
				resetCircleLayout(false, false);
				initCircleProgressBar();
				mPagerScroll = false;
			}
		});
		return scale;
	}
	
	/**
	 * isLoadding starts the spinner and pulls the circle toward mRequestDistance; otherwise the
	 * circle climbs to mCircleTop and hides.
	 */
	private void resetCircleLayout(boolean isLoadding, boolean isFirst) {
		if (isLoadding) {
			if (!mCircleProgressBar.isRequesting()) {
				mCircleProgressBar.startRequest();
			}
			// With isFirst the spinner only shows. Otherwise the current page starts its data and
			// 24-hour requests unless one is already running, so repeated releases add no
			// duplicate request.
			if (!isFirst) {
				// 获得现在是第几页
				IamViewItem item = mListViews.get(mViewPager.getCurrentItem());
				if (item != null && !TextUtils.isEmpty(item.getLocation()) && !item.isRequest()) {
					item.startRequestData(item.getLocation());
					item.startRequest24HoursData(item.getLocation());
				}
			}
		}
		mHandler.post(isLoadding ? mHandCircleLoaddingLayout : mHandCircleNormalLayout);
	}
	

	/**
	 * Each run raises the circle by mResetCircleDistance and reposts until the top margin is no
	 * longer above mCircleTop, then hides it. With margin 120, mCircleTop 80 and step 8, five runs
	 * reach 80 and the sixth hides it.
	 */
	private Runnable mHandCircleNormalLayout = new Runnable() {
		@Override
		public void run() {
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams();
			if (lp.topMargin > mCircleTop) {
				lp.topMargin -= mResetCircleDistance;
				mCircleProgressBar.setLayoutParams(lp);
				mHandler.post(mHandCircleNormalLayout);
			} else {
				mCircleProgressBar.setAlpha(0.0f);
				mCircleProgressBar.setVisibility(View.INVISIBLE);
				mHandler.removeCallbacks(this);
			}
		}
	};
	

	/**
	 * Moves the circle four steps at a time toward mRequestDistance until it lies within one
	 * stride of it. With mRequestDistance 200 and step 8 (stride 32), a margin of 300 goes to 268,
	 * 236 and 204, then stops.
	 */
	private Runnable mHandCircleLoaddingLayout = new Runnable() {
		@Override
		public void run() {
			mCircleProgressBar.showArrow(false);
			final int steep = mResetCircleDistance * 4;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams();
			if (lp.topMargin > mRequestDistance + steep) {
				lp.topMargin -= steep;
				setCircleLayoutParams(lp);
			} else if (lp.topMargin < mRequestDistance - steep) {
				lp.topMargin += steep;
				setCircleLayoutParams(lp);
			} else {
				// Nothing is reposted here; removeCallbacks also drops any other pending copy.
				mHandler.removeCallbacks(this);
			}
		}
		// Each step also fades the circle in proportion to its distance from the top.
		private void setCircleLayoutParams(final RelativeLayout.LayoutParams lp) {
			mCircleProgressBar.setLayoutParams(lp);
			mHandler.post(mHandCircleLoaddingLayout);
			setCircleProgressBarAlpha();
		}
	};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.fab) {
				startScreenShot();
			} else if (v.getId() == R.id.i_am_left_button) {
				actionDrawerLayout();
			}
		}
	};
	
	private int getCircleMarginTop() {
		return ((RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams()).topMargin;
	}
	
	/**
	 * Share of the pull toward the request point, measured at the circle's centre and clamped to
	 * 0..1. With mCircleTop 80, mRequestDistance 200 and height 40, a margin of 150 gives (70 +
	 * 20) / 140, about 0.64.
	 */
	private float getCircleDistancePercent() {
		float percent = (float) (getCircleMarginTop() - mCircleTop + mCircleProgressBar.getHeight() / 2) / (mRequestDistance - mCircleTop + mCircleProgressBar.getHeight() / 2);
		if (percent > 1) {
			percent = 1;
		}
		if (percent < 0) {
			percent = 0;
		}
		return percent;
	}
	
	private void setCircleProgressBarAlpha() {
		mCircleProgressBar.setAlpha(getCircleDistancePercent());
	}

	/**
	 * Ignores empty text and posts to mHandler, so it can be called from any thread.
	 */
	private void toast(final String message) {
		if (!TextUtils.isEmpty(message)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					MUtils.logD(getClass(), "message: " + message);
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getAction() is called on every branch, so each broadcast must carry an action; those
			// registered in onCreate do.
			if (intent.getAction().equals("broadcast_action_location")) {        //发送定位消息给i am
				recriveGPSLocation(intent);
			} else if (intent.getAction().equals("broadcast_action_new_user")) {
				queryUser();
			} else if (intent.getAction().equals("broadcast_action_delete_user")) {
				final String location = intent.getStringExtra("location");
				// The page list changes under the lock the location thread reads it with.
				if (!TextUtils.isEmpty(location)) {
					synchronized (mListViews) {
						deleteUser(location);
					}
				}
			} else if (intent.getAction().equals("broadcast_action_sort_user")) {
				synchronized (mListViews) {
					sortUserCity();
				}
			} else if (intent.getAction().equals("broadcast_action_hide_progress")) {
				// The close waits one second and only happens when the reporting page is the
				// current one.
				if (mViewPager.getCurrentItem() == intent.getIntExtra("pager", -1)) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finishLoadding();
						}
					}, 1000);
				}
			} else if (intent.getAction().equals("broadcast_action_show_progress")) {
				// After one second the circle grows only if that page is still current. isFirst is
				// true, so no further request is added.
				final int pager = intent.getIntExtra("pager", -1);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handShowProgressByAnimator(pager, true); //扩大显示菊花
						isRequestShow = true;
			            	
					}
				}, 1000);
			} else if (intent.getAction().equals("broadcast_action_show_network_error")) {
				if (mViewPager.getCurrentItem() == intent.getIntExtra("pager", -1)) {//某一页
					// mToastShow suppresses further error toasts until a 2-second timer clears it.
					if(!mToastShow) toast(context.getString(R.string.i_am_refresh_net_error));
					mToastShow = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mToastShow = false;
						}
					}, 2000);
				}
			} else if (intent.getAction().equals("broadcast_action_show_analytic_error")) {
				if (mViewPager.getCurrentItem() == intent.getIntExtra("pager", -1)) {
					if(!mToastShow) toast(context.getString(R.string.i_am_refresh_analytic_error));
					mToastShow = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mToastShow = false;
						}
					}, 2000);
				}
			}
		}
	};
	private boolean mToastShow = false;
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver is not registered; the catch only prints it.
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must be called before onCreateView, which installs the drawer listener on it.
	 */
	public void setDrawerLayout(DrawerLayout drawerLayout) {
		this.mDrawerLayout = drawerLayout;
	}
	
	/**
	 * Optional; without a client, onCreateView starts no location and no location broadcast is
	 * expected from here.
	 */
	public void setLocationClient(LocationClient client) {
		this.mLocationClient = client;
	}
	
	public void actionDrawerLayout() {
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawers();
		} else {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	/**
	 * Acts only when pager is the current page. The animator is started through mHandler; a null
	 * animator means the circle was already visible.
	 */
	private void handShowProgressByAnimator(final int pager, final boolean isFirst) {
		if (mViewPager.getCurrentItem() == pager) {
			final ObjectAnimator scale = showProgressBarByAnimator(isFirst);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (scale != null) {
						scale.start();
					}
				}
			});
		}
	}
	
	/**
	 * Resting top margin of the circle in pixels. The pull-to-refresh geometry measures from it.
	 */
	private int mCircleTop = 80;			// 圆形进度条 最顶上的高度
	/**
	 * Field initialisers run in order, so mSlop is already set here.
	 */
	private int mResetCircleDistance = (int) mSlop; // 进度条 每步拉回去的距离
	
	/**
	 * 关闭 loadding progressbar 
	 */
	private void finishLoadding() {
		MUtils.logD(getClass(), "finishLoadding");
		final ObjectAnimator dismiss = dismissProgressBarByAnimator();
		if (dismiss != null) {
			dismiss.start();
		}
	}
	
	/**
	 * Repaints the root background for the current time of day and asks every page to redraw.
	 */
	private void resetIamViewClickCount() {
		 setRootViewBackgroundColor(MUtils.getBackgroundColorFromTime(getActivity()),
		 true);
		 for (IamViewItem i : mListViews) {
		 i.invalidateFromParent();
		 }
		 
	}
	
	/**
	 * slideOffset runs from 0 to 1. While opening, the icon goes BURGER to ARROW over 0..1; once
	 * opened, closing maps to 2 - slideOffset, so an offset of 0.25 while closing gives 1.75.
	 */
	@SuppressWarnings("deprecation")
	private class DrawerLayoutStateListener extends DrawerLayout.SimpleDrawerListener {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mMaterialMenuIcon.setTransformationOffset
			(MaterialMenuDrawable.AnimationState.BURGER_ARROW,isDirectionLeft ? 2 -slideOffset : slideOffset);
			}
		@Override
		public void onDrawerOpened(View drawerView) {
			isDirectionLeft = true;
		}
		@Override
		public void onDrawerClosed(View drawerView) {
			isDirectionLeft = false;
		}
	}
	/**
	 * True while the circle is pulled, growing or spinning; initCircleProgressBar clears it.
	 */
	private boolean mCircleRequest = false;//圆圈的请求
	private class ViewGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.i("hihihi", "onScroll: "+ distanceY);
				if (mCircleRequest ||mPagerScroll) {//因为上下滑动 会引起左右的滑动
					if(mCircleRequest)drawCircleProgress(distanceY);
					else {
						if(!mPagerScroll)
						return super.onScroll(e1, e2, distanceX, distanceY);
					}
				}else{
				if(Math.abs(distanceX)==0 && distanceY<0) 
					{
						drawCircleProgress(distanceY);
					}
				}
			return false;
		}
		
		/**
		 * Lowers the circle by half the finger movement while its margin is under mHight / 3.2
		 * (500 px for a 1600 px height); an upward scroll raises it. Before the spinner runs, the
		 * arrow's alpha tracks the pull and its sweep is capped at 0.8.
		 */
		private void drawCircleProgress(float distanceY) {
			mCircleRequest = true;
			if (mCircleProgressBar.getVisibility() != View.VISIBLE) {		// 首次显示
				mCircleProgressBar.setVisibility(View.VISIBLE);
			}
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCircleProgressBar.getLayoutParams();
			if (lp.topMargin < mHight / 3.2) {
				lp.topMargin += (int) (-distanceY / DAMP_PARAMETER);
				mCircleProgressBar.setLayoutParams(lp);
			}
			if (!mCircleProgressBar.isRequesting()) {
				mCircleProgressBar.showArrow(true);
				final float percent = getCircleDistancePercent();
				mCircleProgressBar.setAlpha(percent);
				final float alphpercent = percent >= 0.8?(float)0.8 : percent;
				mCircleProgressBar.setCircleProgress(0, alphpercent, alphpercent);
			}
		
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			WindowManager wm = (WindowManager) getActivity()
	                .getSystemService(Context.WINDOW_SERVICE);

			 float height = wm.getDefaultDisplay().getHeight();
			
			Log.i("gety", "onFlingy: "+(e2.getY()-e1.getY()) + " e2 "+e2.getY()+" e1 "+e1.getY()+"vx"+velocityX + "vy"+velocityY);
			Log.i("gety", "onFlingx: "+(e2.getX()-e1.getX()) + " e2x "+e2.getX()+" e1x "+e1.getX());
			if(e2.getY()-e1.getY()<-200&&e2.getY()-e1.getY()>-800)										//判断滑动的距离没有超过xxx
				 if(Math.abs(e2.getY()-e1.getY())>Math.abs(e2.getX()-e1.getX())) 						//判断横轴和竖轴哪个大一点，往大的方向走
					 if(Math.abs(velocityY)>Math.abs(velocityX)){	 										//判断向上滑动还是下滑
						 IamViewItem currentView = mListViews.get(mViewPager.getCurrentItem());
						 currentView.show24Hours();
						 currentView.hideFloatAndRemind(mFloatingButton,toast_text);
					 }
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	 }
	
	/**
	 * Every event recolors all pages. On release the circle's margin decides between loading and
	 * climbing back, then the detector still sees the event.
	 */
	private class MyPagerTouchListener implements View.OnTouchListener {
		private GestureDetector mGestureDetector;
		public MyPagerTouchListener() {
			mGestureDetector = new GestureDetector(getActivity(), new ViewGestureDetector());
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//重新设置颜色
			for (int i=0;i<mListViews.size();i++) {
				mListViews.get(i).setBacColor();
			}
			if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP) {//抬起的时候
				// A circle that is already spinning is pulled back toward mRequestDistance before
				// the margin checks below run.
				if(mCircleProgressBar.isRequesting())
					resetCircleLayout(true,false);//反弹回form响应函数中赋值的值
			// With mCircleTop 80 and mRequestDistance 200, release at 230 starts loading, release
			// at 150 lets the circle climb back and hide, and a margin of 80 or less resets it at
			// once.
			if (getCircleMarginTop() > mCircleTop) {
					Log.i("info", "getCircleMarginTop()"+ getCircleMarginTop() + "mCircleTop"+
				mCircleTop+"mRequestDistance"+mRequestDistance);
					if (getCircleMarginTop()>= mRequestDistance) {
						resetCircleLayout(true, false);
					} else {
						resetCircleLayout(false, false);
					}
					
				} else {
					initCircleProgressBar();
				}
			}
			return mGestureDetector.onTouchEvent(event);
		}
	}

   private LinearLayout mBottomToastLayout;

   /**
    * Opens AlermAct for the current page's city only once that page has finished loading. The
    * stored flag then keeps the bottom layout hidden on later views.
    */
   private View.OnClickListener mBottomClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.toast_text:
				IamViewItem item = mListViews.get(mViewPager.getCurrentItem());
				if(item==null||!item.hsaFinishLoad()){
					toast(mActivity.getResources().getString(R.string.i_am_no_data));
					return;
				}
				Intent i = new Intent(mActivity, AlermAct.class);
				i.putExtra("isClick", true);
				Log.i("oldCity", "onClick: "+item.getLocation());
				i.putExtra("city", item.getLocation());
				i.putExtra("which", 1);//i am resource
				// Starts the screen in a separate task, which also allows starting from a
				// non-activity context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				mActivity.startActivity(i);
				mSettingsDB.putBooleanProperties("settings_i_am_bottom_layout", false);
				mBottomToastLayout.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};
    /**
     * Each page view belongs to its IamViewItem, and that view itself is the key the pager keeps.
     */
    private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			MUtils.logD(getClass(), "destroy item ...");
			// After a removal the position can lie past the list end; the view passed in is then
			// removed directly.
			if (position < mListViews.size()) {
				container.removeView(mListViews.get(position).getMainView());
			} else if (object != null && object instanceof View) {
				container.removeView((View) object);
			} else {
				MUtils.logD(getClass(), "remove：null");
			}
		}
		@Override
		public int getCount() {
			return mListViews.size();
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		@Override
		public int getItemPosition(Object object) {
			// Every page counts as changed, so each notify destroys and re-creates all pages,
			// which makes reorders and removals show up.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final View view = mListViews.get(position).getMainView();
			if (view != null) {
				TextView title = (TextView) view.findViewById(R.id.title_text);
				if (title != null) {
					title.setAlpha(1.0f);
				}
			}
			container.addView(view, 0);
			return view;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	private boolean mPagerScroll=false;
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int centerWidth = 0;
		int unite = 0;
		public MyOnPageChangeListener() {
			// Half the screen width and a quarter of it: 1080 px gives 540 and 270.
			centerWidth = MUtils.getDisplaySize(getActivity()).widthPixels >> 1;
			unite = centerWidth >> 1;
		}
		@Override
		public void onPageScrolled(int pos, float posOffset, int posOffsetPixel) {
			mPagerScroll = true;
			if (!isHidden()) {
				int childCount = mViewPager.getChildCount();
				for (int i = 0; i < childCount; i++) {//view是整个底下的主view
					View view = mViewPager.getChildAt(i);
					TextView title = (TextView) view.findViewById(R.id.title_text);
					if (title != null) {
						int[] location = new int[2];
						view.getLocationInWindow(location);
						// For a 1080 px page at left 0, x = 540 and the title stays opaque. At
						// left -540, x = 270, |540 - 270| / 270 = 1, and the title fades out
						// completely.
						int x = (location[0] + view.getWidth()) / 2;
						float alphi = (float) Math.abs(centerWidth - x) / unite;
						if (alphi < 0.0f) {
							alphi = 0.0f;
						}
						if (alphi > 1.0f) {
							alphi = 1.0f;
						}
						title.setAlpha(1 - alphi);
					}
				}
			}
		}
		
		@Override
		public void onPageSelected(int position) {//该页面显示出来 ，以前页面隐藏了
			finishLoadding();
			resetIamViewClickCount();
			int old = mViewPager.getCurrentItem();//当前选中的是那一个
			item = mListViews.get(mViewPager.getCurrentItem());
			Log.i("selected", "onPageScrolled: diaoyong");
			//隐藏后面的24
			if (position == 0) {
				if (mListViews.size() > 1) {
					mListViews.get(1).hide24Hours();
				}
			}
			else if (position> 0&&position<mListViews.size()-1) {//中间
				mListViews.get(position-1).hide24Hours();
				mListViews.get(position+1).hide24Hours();
			}
			else if(position==mListViews.size()-1) {
				mListViews.get(position-1).hide24Hours();
			}
			mListViews.get(mViewPager.getCurrentItem()).seteMainViewNotClickable();
            if(old!=0&&item!=null)
			item.firstShowRefresh();
		
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any state other than dragging clears the flag.
			if(state==ViewPager.SCROLL_STATE_DRAGGING)
			mPagerScroll=true;
			else mPagerScroll=false;
		}
	}
	

	/**
	 * Reads the current page, so at least one page must exist.
	 */
	public boolean twenty4Show(){
		return mListViews.get(mViewPager.getCurrentItem()).isTwenty4Visible();
	}
	public void hideTwenty4Show(){
		 mListViews.get(mViewPager.getCurrentItem()).hide24Hours();
		 mListViews.get(mViewPager.getCurrentItem()).seteMainViewNotClickable();
	}
	
    /**
     * Recolors the last page; the list must not be empty.
     */
    public void setColor(){
    	mListViews.get(mListViews.size()-1).setBacColor();
    }
    
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		if (uri.toString().endsWith("user")) {
			
		} else if (uri.toString().endsWith("setting")) {
			
		}
	}
}
