/*
 * Base class for the app's fragments, holding the host activity, a main-looper handler, the screen
 * size, the toolbar views and the root view. setMainActivity must be called before the fragment
 * builds its views, because subclasses use mActivity in onCreateView and mHandler later.
 * Subclasses inflate into mRootView and call setToolbar, whose left button routes to
 * onBackPressed. onBackPressed hides the keyboard and, unless isBack is overridden to return
 * false, returns to the main fragment after 200 ms. setRootViewBackgroundColor tracks the current
 * colour in mBackgroundColor, which subclasses reset in onResume.
 */
package com.obbelix.narweather.act.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.MainAct;
import com.obbelix.narweather.utils.MUtils;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment {

	protected String mTag;
	/**
	 * Screen width and height in pixels, filled in by setMainActivity.
	 */
	protected int mWidth, mHight;
	protected MainAct mActivity;
	protected int mBackgroundColor = Color.WHITE;

	public static final String FRAGMENT_TAG_REMIND = "fragment_remind";
	public static final String FRAGMENT_TAG_I_AM = "fragment_i_am";
	public static final String FRAGMENT_TAG_MANAGER = "fragment_manager";
	public static final String FRAGMENT_TAG_FEEDBACK = "fragment_feedback";
	public static final String FRAGMENT_TAG_ABOUT = "fragment_about";

	public String getStringTag() {
		return mTag;
	}

	/**
	 * The handler is bound to the activity's main looper, so runnables posted by this class and
	 * its subclasses run on the UI thread.
	 */
	public void setMainActivity(MainAct act) {
		mActivity = act;
		mHandler = new Handler(mActivity.getMainLooper());

		DisplayMetrics displayMetrics = MUtils.getDisplaySize(mActivity);
		mWidth = displayMetrics.widthPixels;
		mHight = displayMetrics.heightPixels;
		MUtils.logD(getClass(), "W: " + mWidth + ", H: " + mHight);
	}

	public void setStringTag(String tag) {
		mTag = tag;
	}

	private View.OnClickListener mBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected View mLeftButton, mRightButton;

	protected ImageView mRightImage;
	protected TextView mTitleTextView;

	protected Handler mHandler;

	/**
	 * The view must contain all four ids. Only the left button gets a listener here; subclasses
	 * set the title text and any right-button behaviour themselves.
	 */
	protected void setToolbar(View view) {
		mLeftButton = view.findViewById(R.id.title_left_layout);
		mRightButton = view.findViewById(R.id.title_right_layout);
		mRightImage = (ImageView) view.findViewById(R.id.title_right_button);
		mTitleTextView = (TextView) view.findViewById(R.id.title_text);
		mLeftButton.setOnClickListener(mBackPress);
	}

	/**
	 * The keyboard is hidden at once, but the switch to the main fragment is posted 200 ms later,
	 * and it is skipped if the activity reference has gone by then.
	 */
	public void onBackPressed() {
		MUtils.showSoftKeyboard(mActivity, mRootView, false);

		if (isBack()) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mActivity != null) {
						mActivity.showMainFragment();
					}
				}
			}, 200);
		}
	}

	/**
	 * Hook for subclasses: returning false keeps the keyboard hiding but stops the return to the
	 * main fragment.
	 */
	protected boolean isBack() {
		return true;
	}

	protected ViewGroup mRootView;
	/**
	 * Duration of the background colour animation, in milliseconds.
	 */
	private final int D_TIME = 500;
	private boolean isColorAnimator;

	/**
	 * Does nothing while an animation is running or when the colour already matches
	 * mBackgroundColor. With isAnimator it interpolates ARGB values over D_TIME and stores the new
	 * colour only when the animation ends. Without it, the colour is applied and stored only if
	 * mRootView exists.
	 */
	public void setRootViewBackgroundColor(final int color, boolean isAnimator) {

		if (!isColorAnimator && color != mBackgroundColor) {
			if (isAnimator) {
				ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), mBackgroundColor, color).setDuration(D_TIME);
				colorAnimation.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						mBackgroundColor = color;
						isColorAnimator = false;
					}

					@Override
					public void onAnimationStart(Animator animation) {
						isColorAnimator = true;
					}
				});
				colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						int color = (Integer) animator.getAnimatedValue();
						if (mRootView != null) {
							mRootView.setBackgroundColor(color);
						}
					}
				});
				colorAnimation.start();
			} else {
				if (mRootView != null) {
					mBackgroundColor = color;
					mRootView.setBackgroundColor(mBackgroundColor);
				}
			}
		}

	}

	/**
	 * Empty hook that subclasses may override to receive intents.
	 */
	public void onNewIntent(Intent intent) {

	}

	/**
	 * Empty hook that subclasses may override to receive change notifications.
	 */
	public void onChange(boolean selfChange, Uri uri) {

	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the framework's private child fragment manager via reflection
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Subclasses must assign mRootView in onCreateView, or the first resume fails with this
		// exception.
		if (mRootView == null) {
			throw new RuntimeException("The root view is not null");
		}
	}

}
