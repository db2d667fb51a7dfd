/*
 * Runs a chat-style feedback screen. onCreateView loads the existing replies from the activity's
 * conversation manager into a list. It also registers a receiver for a send action and a receive
 * action; each such broadcast merges new non-empty replies into mList and then into the adapter's
 * own list, and scrolls to the last row. Typing grows the bottom input bar by line count, and
 * sending passes the text to the conversation manager. Showing or hiding the fragment tints or
 * clears the system bars and reopens the keyboard. The receiver registered here is removed again
 * in onDestroyView.
 */
package com.obbelix.narweather.act.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.utils.MUtils;
import com.obbelix.narweather.utils.UMConversationManager;
import com.umeng.fb.model.Reply;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.rallanix.expand.views.TalkBoxBackground;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FeedbackFragment extends BaseFragment implements View.OnLayoutChangeListener {

	private EditText mMessageInput;
	private TextView mSend;
	private RelativeLayout mBottomLayout;
	private SettingsProperty mSettingsDB;
	private UMConversationManager mDefaultConversation;
	private ListView mListView;

	private SystemBarTintManager mTintManager;
	/**
	 * In milliseconds; isFarApart multiplies it by 30.
	 */
	private final int INTERVAL_TIME = 10000;
	private MyAdapter mAdapter;

	/**
	 * Shared by the broadcast receiver and the adapter; notifyDataSetChanged locks on it while
	 * merging.
	 */
	private List<Reply> mList = new ArrayList<Reply>();
	private boolean mDestory = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.i_reedback_layout, null);
		setToolbar(mRootView);

		WhereAmIFragment.handler.sendEmptyMessage(1);
		mTitleTextView.setText(R.string.i_feedback_title);

		mDestory = false;

		mSettingsDB = SettingsProperty.getInstance(getActivity());
		mBottomLayout = (RelativeLayout) mRootView.findViewById(R.id.feedback_layout);
		mSend = (TextView) mRootView.findViewById(R.id.feedback_send);
		mMessageInput = (EditText) mRootView.findViewById(R.id.feedback_input);
		mListView = (ListView) mRootView.findViewById(R.id.feedback_message_list);

		mSettingsDB.putBooleanProperties("settings_i_am_back_point1", false);
		mSend.setOnClickListener(mSendClick);
		mMessageInput.setOnEditorActionListener(mEditorActionListener);
		mMessageInput.addTextChangedListener(mInputTextWatcher);

		// Measuring with a zero spec, which is UNSPECIFIED, gives the natural height before any
		// layout pass. The height is taken as the one-line base for resizing the input bar.
		mMessageInput.measure(0, 0);
		mItemHight = mMessageInput.getMeasuredHeight();
		MUtils.logD(getClass(), "Item input hight: " + mItemHight);

		mBottomLayout.measure(0, 0);
		mHight = mBottomLayout.getMeasuredHeight();
		MUtils.logD(getClass(), "Bottom hight: " + mHight);

		// Pins the bar to its measured height so the text watcher can later grow it from this
		// base.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomLayout.getLayoutParams();
		lp.height = mHight;
		mBottomLayout.setLayoutParams(lp);

		mDefaultConversation = mActivity.getUMConversationManager();
		mList = mDefaultConversation.getConversation().getReplyList();
		// A conversation with no replies yet can return null; an empty list keeps the adapter and
		// size checks working.
		if (mList == null) {
			mList = new ArrayList<Reply>();
		}
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mAdapter.notifyData(mList);

		showSK();
		setSystemBarShow(R.color.i_remind_system_bar_color);

		IntentFilter filter = new IntentFilter("broadcast_action_send_message");
		filter.addAction("broadcast_action_receive_message");
		getActivity().registerReceiver(mMessageReceiver, filter);

		mRootView.addOnLayoutChangeListener(this);

		return mRootView;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// When the root's bottom edge moves by more than 200 px in either direction, the list
		// jumps to its last row. For example, a bottom going from 1800 to 1000 gives a difference
		// of 800, so the list scrolls. A bottom of zero, as in the first layout, is ignored.
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > 200) {
			if (mList.size() > 0) {
				mListView.setSelection(mList.size() - 1);
			}
		} else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > 200) {
			if (mList.size() > 0) {
				mListView.setSelection(mList.size() - 1);
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Unregistering a receiver that is not registered throws, so the call is wrapped to
			// let teardown continue.
			getActivity().unregisterReceiver(mMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("broadcast_action_send_message".equals(action)) {
				MUtils.logD(getClass(), "Send");
			} else if ("broadcast_action_receive_message".equals(action)) {
				MUtils.logD(getClass(), "Receive");
			}
			// Both actions lead to the same refresh; the action only changes the log line.
			notifyDataSetChanged();
		}
	};

	@SuppressWarnings("deprecation")
	private void notifyDataSetChanged() {
		synchronized (mList) {
			List<Reply> list = mDefaultConversation.getConversation().getReplyList();
			for (Reply r : list) {
				if (!mList.contains(r) && !TextUtils.isEmpty(r.content)) {
					MUtils.logD(getClass(), "onReceiveDevReply Feed_id: " + r.feedback_id + ", Reply: " + r.reply_id + ", Status: " + r.status + ", Create: " + r.created_at + ", Content: " + r.content + ", Type: "
							+ r.type + ", ContentType: " + r.content_type);
					mList.add(r);
				}
			}
			mAdapter.notifyData(mList);
			if (mList.size() > 0) {
				mListView.setSelection(mList.size() - 1);
			}
		}
	}

	/**
	 * The list is not updated here; new rows appear when one of the registered broadcasts arrives
	 * and triggers notifyDataSetChanged.
	 */
	private void sendMessage() {
		String message = mMessageInput.getText().toString();
		if (TextUtils.isEmpty(message)) {
			Toast.makeText(getActivity(), getString(R.string.i_feedback_message_null), Toast.LENGTH_SHORT).show();
		} else {
			mDefaultConversation.sendMessage(message);
			mMessageInput.setText("");
		}
	}

	/**
	 * This private mHight hides the inherited screen height, so here it holds the bottom bar's
	 * measured one-line height. mItemHight is the input's own measured height.
	 */
	private int mHight, mItemHight;
	private View.OnClickListener mSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendMessage();
		}
	};

	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the send action is consumed; returning false for other actions leaves their
			// default handling in place.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendMessage();
				handled = true;
			}
			return handled;
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			setSystemBarHide();
		} else {
			setSystemBarShow(R.color.i_remind_system_bar_color);
		}

		if (!hidden) {
			showSK();
		}
	}

	/**
	 * Waits 500 ms before opening the keyboard on the input, then another 500 ms before scrolling
	 * to the last row, so the scroll happens after the keyboard has resized the layout.
	 */
	private void showSK() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MUtils.showSoftKeyboard(mActivity, mMessageInput, true);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mList.size() > 0) {
							mListView.setSelection(mList.size() - 1);
						}
					}
				}, 500);
			}
		}, 500);
	}

	private TextWatcher mInputTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The send button is enabled only while there is text.
			mSend.setEnabled(!TextUtils.isEmpty(s));

			int count = mMessageInput.getLineCount();

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomLayout.getLayoutParams();
			// One line restores the base height. Up to the input's max lines, each extra line adds
			// one line height. For example, a base of 120 px, a line height of 40 px and 3 lines
			// give 120 + 2 × 40 = 200 px. Past the max the height is left as it was.
			if (count == 1) {
				lp.height = mHight;
				Log.i("info", "height" + lp.height);
				mBottomLayout.setLayoutParams(lp);
			} else if (count <= mMessageInput.getMaxLines()) {
				Log.i("info", "mItemHight" + mItemHight);
				lp.height = mHight + (mMessageInput.getLineCount() - 1) * mMessageInput.getLineHeight();
				Log.i("info", "之后height" + lp.height);
				mBottomLayout.setLayoutParams(lp);
			}
		}
	};

	/**
	 * Creates a new tint manager on each call and colours both the status bar and the navigation
	 * bar with the given resource.
	 */
	private void setSystemBarShow(int colorRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(mActivity, true);
		}
		mTintManager = new SystemBarTintManager(mActivity);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setNavigationBarTintEnabled(true);
		mTintManager.setStatusBarTintResource(colorRes);
		mTintManager.setNavigationBarTintResource(colorRes);
	}

	/**
	 * Leaves the bars translucent and sets both tints to transparent, but only if a tint manager
	 * was created before.
	 */
	private void setSystemBarHide() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(mActivity, true);
		}
		if (mTintManager != null) {
			mTintManager.setStatusBarTintResource(R.color.transparent);
			mTintManager.setNavigationBarTintResource(R.color.transparent);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void onResume() {
		super.onResume();

		mBackgroundColor = Color.WHITE;
		mRootView.setBackgroundColor(mBackgroundColor);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestory = true;
	}

	private class MyAdapter extends BaseAdapter {

		private List<Reply> list = new ArrayList<Reply>();

		public MyAdapter() {
		}

		/**
		 * Runs on the handler thread and copies over only the replies the adapter lacks, compared
		 * with equals, so calling it again with the same list adds nothing. It then refreshes the
		 * view and selects the last row.
		 */
		public void notifyData(final List<Reply> list) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Reply r : list) {
						if (!MyAdapter.this.list.contains(r)) {
							MyAdapter.this.list.add(r);
						}
					}
					MyAdapter.this.notifyDataSetChanged();
					mListView.setSelection(MyAdapter.this.getCount() - 1);
				}
			});
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Hold hold;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.i_feedback_list_item, null);
				hold = new Hold();
				hold.user_timeView = (TextView) view.findViewById(R.id.user_time);
				hold.user_contentView = (TextView) view.findViewById(R.id.user_content);

				hold.dev_timeView = (TextView) view.findViewById(R.id.dev_time);
				hold.dev_contentView = (TextView) view.findViewById(R.id.dev_content);

				view.setTag(hold);
			} else {
				hold = (Hold) view.getTag();
			}

			Reply bean = (Reply) getItem(position);
			MUtils.setTypeface(mActivity, hold.user_timeView, MUtils.TYPE_FACE_2);
			MUtils.setTypeface(mActivity, hold.dev_timeView, MUtils.TYPE_FACE_2);

			if (TextUtils.isEmpty(bean.content)) {
				MUtils.logE(getClass(), bean.content_type + "'s content is null");
				hold.user_timeView.setVisibility(View.GONE);
				hold.user_contentView.setVisibility(View.GONE);
				hold.dev_timeView.setVisibility(View.GONE);
				hold.dev_contentView.setVisibility(View.GONE);
			} else if (bean.type.equals("dev_reply")) {
				hold.user_timeView.setVisibility(View.GONE);
				hold.user_contentView.setVisibility(View.GONE);

				if (position == 0) {
					hold.dev_timeView.setVisibility(View.VISIBLE);
					hold.dev_timeView.setText(toTimeString(bean.created_at));
				} else {
					Reply pre = (Reply) getItem(position - 1);
					boolean showTime = isFarApart(pre.created_at, bean.created_at);
					if (showTime) {
						hold.dev_timeView.setVisibility(View.VISIBLE);
						hold.dev_timeView.setText(toTimeString(bean.created_at));
					} else {
						hold.dev_timeView.setVisibility(View.GONE);
						hold.dev_timeView.setText("");
					}
				}

				hold.dev_contentView.setVisibility(View.VISIBLE);
				hold.dev_contentView.setBackgroundDrawable(getTalkBoxBackground(true));
				hold.dev_contentView.setText(bean.content);
			} else if (bean.type.equals("user_reply") || bean.type.equals("new_feedback")) {
				hold.dev_timeView.setVisibility(View.GONE);
				hold.dev_contentView.setVisibility(View.GONE);

				if (position == 0) {
					hold.user_timeView.setVisibility(View.VISIBLE);
					hold.user_timeView.setText(toTimeString(bean.created_at));
				} else {
					Reply pre = (Reply) getItem(position - 1);
					boolean showTime = isFarApart(pre.created_at, bean.created_at);
					if (showTime) {
						hold.user_timeView.setVisibility(View.VISIBLE);
						hold.user_timeView.setText(toTimeString(bean.created_at));
					} else {
						hold.user_timeView.setVisibility(View.GONE);
						hold.user_timeView.setText("");
					}
				}

				hold.user_contentView.setVisibility(View.VISIBLE);
				hold.user_contentView.setBackgroundDrawable(getTalkBoxBackground(false));
				hold.user_contentView.setText(bean.content);
			}

			return view;
		}

		// True when the two timestamps are more than five minutes apart
		private boolean isFarApart(long first, long second) {
			return Math.abs(first - second) > INTERVAL_TIME * 30;
		}

		private class Hold {
			TextView user_timeView;
			TextView user_contentView;

			TextView dev_timeView;
			TextView dev_contentView;
		}

		/**
		 * isLeft picks the padding side and the colour: left padding and the left colour for
		 * developer replies, right padding and the right colour for the user's messages.
		 */
		private TalkBoxBackground getTalkBoxBackground(boolean isLeft) {
			TalkBoxBackground box = new TalkBoxBackground(isLeft);
			box.setMainRadius(getResources().getDimensionPixelOffset(R.dimen.i_feedback_bg_radius));
			box.setMainRadiusHight(getResources().getDimensionPixelOffset(R.dimen.i_feedback_bg_radius_hight));

			if (isLeft) {
				box.setMainLeftPadding(getResources().getDimensionPixelOffset(R.dimen.i_feedback_content_bg_padd));
				box.setMainBackgroundColor(getResources().getColor(R.color.i_feedback_left_color));
			} else {
				box.setMainRightPadding(getResources().getDimensionPixelOffset(R.dimen.i_feedback_content_bg_padd));
				box.setMainBackgroundColor(getResources().getColor(R.color.i_feedback_right_color));
			}

			return box;
		}

		/**
		 * Formats the time as month/day hour:minute in the device's default time zone, with no
		 * year.
		 */
		private String toTimeString(long time) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm");
			return format.format(calendar.getTime());
		}

	}

}
