/*
 * Shows the stored users (cities) in a list that can be reordered by dragging and removed by
 * swiping, keeps that list in step with the user store, and asks for undo before a removal is
 * saved. onCreateView wires the DynamicListView to MyListAdapter and the listener classes, then
 * loads users through queryUser. onChange reruns queryUser when the user data changes and
 * refreshes the add-button dot when the settings change. A swipe takes the bean out of the adapter
 * at once and opens DismissDialog, which either puts the row back or deletes the user from the
 * store and broadcasts the deletion. A drag writes every bean's new mOrder to the store and sets
 * mHasSwitchItem so that queryUser skips refreshes for a while. Two chained fade animations keep
 * swapping the hint text at the bottom.
 */
package com.obbelix.narweather.act.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.AddUserAct;
import com.obbelix.narweather.act.SeachCityAct;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.utils.MUtils;
import com.rallanix.expand.adapter.ArrayAdapter;
import com.rallanix.expand.listview.DynamicListView;
import com.rallanix.expand.utils.OnDismissCallback;
import com.rallanix.expand.utils.OnItemMovedListener;
import com.rallanix.expand.utils.SwipeDismissTouchListener;
import com.rallanix.expand.views.CircleBackground;

import java.util.Comparator;
import java.util.List;

public class WhereManagerFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Pause in milliseconds before the hint text starts to fade out; used by hideToastView.
	 */
	private final int mDelayed = 3000;
	/**
	 * Fade-out duration of the hint text, in milliseconds.
	 */
	private final int mAnimatorTime_1 = 1500;
	/**
	 * Fade-in duration of the hint text, in milliseconds.
	 */
	private final int mAnimatorTime_2 = 500;
	private DynamicListView mListView;
	private TextView mToastView;
	private UserProperty mUserDB;
	private SettingsProperty mSettingsDB;
	/**
	 * Kept in a field so both the undo click and the delayed auto-close runnable in
	 * showCancelPopUpWindow can dismiss the same popup.
	 */
	private PopupWindow cancelDeletePopUpWindow;
	private MyListAdapter mListAdapter;
	// Blocks re-querying users while a reorder is being written back
	private boolean mHasSwitchItem = false;
	/**
	 * Dot on the add button; visible while "settings_i_manager_right_point" is true, which is its
	 * default until onClick clears it.
	 */
	private View mPointView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.i_manager_layout, null);
		setToolbar(mRootView);
		mTitleTextView.setText(R.string.i_manager_title);
		mRightImage.setImageResource(R.mipmap.btn_top_add_normal);
		mRightButton.setOnClickListener(this);
		mListView = (DynamicListView) mRootView.findViewById(R.id.i_user_list_view);
		MUtils.setListViewItemSelectColor(getActivity(), mListView);
		// The adapter must exist before queryUser runs below, because queryUser reads and fills
		// it.
		mListAdapter = new MyListAdapter(getActivity());

		mListView.setAdapter(mListAdapter);
		mListView.enableDragAndDrop();
		// A swipe ends in MyOnDismissCallback, which removes the row and opens the undo dialog; a
		// swipe that is cancelled goes to MyCancelSwipe.
		mListView.enableSwipeToDismiss(new MyOnDismissCallback(mListAdapter));
		mListView.setOnCancelSwipe(new MyCancelSwipe());
		mListView.setAnimationTime(500);
		mListView.setMinimumAlpha(0.2F);
		// After each drag, MyOnItemMovedListener saves the adapter's new order back to the store.
		mListView.setOnItemMovedListener(new MyOnItemMovedListener(mListAdapter));
		mListView.setOnItemLongClickListener(new MyOnItemLongClickListener(mActivity, mListView));
		mListView.setOnItemClickListener(new MyOnItemClickListener(mListView));

		mToastView = (TextView) mRootView.findViewById(R.id.toast);
		mUserDB = UserProperty.getInstance(getActivity());
		mSettingsDB = SettingsProperty.getInstance(getActivity());
		// Starts the endless hint cycle: wait 3000 ms, fade out over 1500 ms, swap the text, fade
		// in over 500 ms, then repeat.
		hideToastView();
		queryUser();

		mPointView = mRootView.findViewById(R.id.circle_point);
		CircleBackground circle = new CircleBackground();
		circle.setPaintColor(getResources().getColor(R.color.i_am_color));
		mPointView.setBackground(circle);
		if (mSettingsDB.getBooleanProperties("settings_i_manager_right_point", true))
			mPointView.setVisibility(View.VISIBLE);
		else
			mPointView.setVisibility(View.GONE);
		return mRootView;
	}

	/**
	 * Merges the store's current users into the adapter without rebuilding it: it drops rows that
	 * are gone, adds new ones, replaces matching ones in place, and sorts by mOrder.
	 */
	private void queryUser() {
		// Does nothing while a reorder is being saved, so partly written orders are not read back
		// into the list.
		if (!mHasSwitchItem) {
			if (mUserDB == null)
				mUserDB = UserProperty.getInstance(getActivity());
			List<MyUserBean> userlist = mUserDB.queryAllUsers();
			// A user no longer returned by the query leaves the list (the placeholder default
			// city is replaced once the location is known); the others are added or replaced.
			for (int i = mListAdapter.getCount() - 1; i >= 0; i--) {
				// Matching uses MyUserBean.equals, both here and in the insert check below.
				if (!userlist.contains(mListAdapter.getItem(i)))
					mListAdapter.remove(i);
			}
			for (MyUserBean bean : userlist) {
				boolean insert = true;
				for (MyUserBean item : mListAdapter.getItems()) {
					if (bean.equals(item)) {
						insert = false;
						break;
					}
				}
				if (insert) {
					MUtils.logD(getClass(), "Add: " + bean.getLocation());
					mListAdapter.add(bean);
				} else {
					// Removing and re-adding at the old index keeps the row's place but swaps in
					// the freshly queried instance, so its current field values are shown.
					int index = mListAdapter.index(bean);
					mListAdapter.remove(bean);
					mListAdapter.add(index, bean);
					MUtils.logD(getClass(), "Replace: " + bean.getLocation());
				}
				// Sorts ascending by mOrder after each bean; for example, orders 2, 0, 1 become 0,
				// 1, 2.
				mListAdapter.sortItems(new Comparator<MyUserBean>() {
					@Override
					public int compare(MyUserBean lhs, MyUserBean rhs) {
						return lhs.mOrder - rhs.mOrder;
					}
				});
			}
			// Invalidating the data makes the list rebuild every row from the merged items.
			mListAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Schedules the fade-out after mDelayed. When the fade ends, it toggles the text between the
	 * delete hint and the sort hint and calls showToastView, which calls back here, so the two
	 * methods loop for as long as the views live. Any text other than those two strings is left as
	 * it is.
	 */
	private void hideToastView() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator o = ObjectAnimator.ofFloat(mToastView, "alpha", 1.0F, 0.0F).setDuration(mAnimatorTime_1);
				o.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (mToastView.getText().toString().equals(mActivity.getResources().getString(R.string.i_manager_delete_toast))) {
							mToastView.setText(R.string.i_manager_sort_toast);
						} else if (mToastView.getText().toString().equals(mActivity.getResources().getString(R.string.i_manager_sort_toast))) {
							mToastView.setText(R.string.i_manager_delete_toast);
						}
						showToastView();
					}
				});
				o.start();
			}
		}, mDelayed);
	}

	/**
	 * Fades the hint back in over mAnimatorTime_2, then hands control back to hideToastView for
	 * the next cycle.
	 */
	private void showToastView() {
		ObjectAnimator o = ObjectAnimator.ofFloat(mToastView, "alpha", 0.0F, 1.0F).setDuration(mAnimatorTime_2);
		o.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				hideToastView();
			}
		});
		o.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The add button opens the city search and clears both dot flags; the settings change
			// then reaches onChange, which hides the dot.
			case R.id.title_right_layout:
				startActivity(new Intent(getActivity(), SeachCityAct.class));
				mSettingsDB.putBooleanProperties("settings_i_manager_point", false);
				mSettingsDB.putBooleanProperties("settings_i_manager_right_point", false);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the background colour each time the fragment becomes visible, and stores it in
		// the shared mBackgroundColor field.
		mBackgroundColor = mActivity.getResources().getColor(R.color.i_am_main_bg_color1);
		mRootView.setBackgroundColor(mBackgroundColor);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);
		// MainAct passes changes on as soon as the fragment exists; its views come later.
		if (mRootView == null)
			return;
		// The kind of change is chosen by the URI suffix: "user" refreshes the list and "setting"
		// rereads the dot flag.
		if (uri.toString().endsWith("user")) {
			queryUser();
		} else if (uri.toString().endsWith("setting")) {
			if (mSettingsDB.getBooleanProperties("settings_i_manager_right_point", true))
				mPointView.setVisibility(View.VISIBLE);
			else
				mPointView.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter for the user rows. Each row holds its bean as the plain view tag, for clicks, and
	 * its position under i_manager_item_tag, for long-press dragging.
	 */
	private class MyListAdapter extends ArrayAdapter<MyUserBean> implements View.OnClickListener, View.OnLongClickListener {

		private Context context;
		private Vibrator vibrator;

		MyListAdapter(Context c) {
			context = c;
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Hold hold;
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.i_manager_list_item, null);
				hold = new Hold();
				hold.location = (TextView) v.findViewById(R.id.location);
				hold.nickName = (TextView) v.findViewById(R.id.nick_name);
				hold.nickNameLayout = v.findViewById(R.id.nick_name_layout);
				hold.temperature = (TextView) v.findViewById(R.id.temperature);
				hold.mLocationIcon = (ImageView) v.findViewById(R.id.location_icon);
				v.setTag(hold);
			} else {
				hold = (Hold) v.getTag();
			}
			MyUserBean bean = getItem(position);
			hold.nickNameLayout.setTag(bean);
			hold.nickName.setTag(bean);
			hold.location.setTag(bean);
			hold.temperature.setTag(bean);
			// The default row gets view id -1, a fixed label, the location icon and no edit
			// drawable; all other rows show their nickname, or an empty label, with an edit icon.
			if (position == 0 && bean.mDefault == 1) {
				v.setId(-1);
				hold.nickName.setText(R.string.i_manager_default);
				hold.mLocationIcon.setVisibility(View.VISIBLE);
				hold.nickName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				v.setId(position);
				hold.mLocationIcon.setVisibility(View.INVISIBLE);
				hold.nickName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.btn_edit_3, 0);
				if (!TextUtils.isEmpty(bean.mNickName))
					hold.nickName.setText(bean.mNickName);
				else
					hold.nickName.setText("");
			}
			if (!TextUtils.isEmpty(bean.getLocation()))
				hold.location.setText(bean.getLocation());
			if (!TextUtils.isEmpty(bean.mTemperature)) {
				hold.temperature.setText(bean.mTemperature);
				MUtils.setTypeface(context, hold.temperature, MUtils.TYPE_FACE_2);
			}
			// A drawable is set only when mIcon holds a positive resource id.
			if (bean.mIcon > 0)
				hold.temperature.setCompoundDrawablesWithIntrinsicBounds(0, 0, bean.mIcon, 0);
			hold.temperature.setOnClickListener(this);
			hold.temperature.setTag(R.id.i_manager_item_tag, position);
			hold.temperature.setOnLongClickListener(this);

			hold.nickNameLayout.setOnClickListener(this);
			hold.nickName.setOnClickListener(this);
			hold.nickName.setOnLongClickListener(this);
			hold.nickName.setTag(R.id.i_manager_item_tag, position);

			hold.location.setOnClickListener(this);
			hold.location.setOnLongClickListener(this);
			hold.location.setTag(R.id.i_manager_item_tag, position);
			return v;
		}

		@Override
		public void onClick(View v) {
			MyUserBean bean = (MyUserBean) v.getTag();
			if (v.getId() == R.id.nick_name || v.getId() == R.id.nick_name_layout) {
				if (bean != null) {
					if(bean.mDefault == 1){
						Toast.makeText(context, R.string.i_manager_can_not_modify_mark, Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent(context, AddUserAct.class);
					intent.putExtra("user", bean);
					context.startActivity(intent);
				}
			} else if (v.getId() == R.id.location || v.getId() == R.id.temperature) {
				mActivity.showMainFragmentIndex(bean.getLocation());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			try {
				Integer position = (Integer) v.getTag(R.id.i_manager_item_tag);
				mListView.startDragging(position);
				vibrator.vibrate(1000);
			} catch (Exception e) {
			}
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position == 0 ? -1 : getItem(position).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		class Hold {
			TextView nickName;
			View nickNameLayout;
			TextView location;
			TextView temperature;
			ImageView mLocationIcon;
		}
	}

	private class MyOnDismissCallback implements OnDismissCallback {

		private final ArrayAdapter<MyUserBean> mAdapter;

		MyOnDismissCallback(ArrayAdapter<MyUserBean> adapter) {
			mAdapter = adapter;
		}

		@Override
		public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
			if (reverseSortedPositions == null || reverseSortedPositions.length != 1)
				return;
			MyUserBean bean = mAdapter.remove(reverseSortedPositions[0]);
			if (bean != null) {
				new DismissDialog(getActivity(), reverseSortedPositions[0], bean).showDismissDialg();
			}
		}
	}

	private class MyCancelSwipe implements SwipeDismissTouchListener.OnCancelSwipe {
		@Override
		public void onCancelSwipe(View view, int position) {
			if (position == 0)
				Toast.makeText(WhereManagerFragment.this.getActivity(), R.string.i_manager_can_not_remove, Toast.LENGTH_SHORT).show();
		}
	}

	private class MyOnItemMovedListener implements OnItemMovedListener {

		private final ArrayAdapter<MyUserBean> mAdapter;

		MyOnItemMovedListener(ArrayAdapter<MyUserBean> adapter) {
			mAdapter = adapter;
		}

		@Override
		public void onItemMoved(int originalPosition, int newPosition) {
			int size = mAdapter.getCount();
			for (int i = 0; i < size; i++) {
				MyUserBean bean = mAdapter.getItem(i);
				bean.mOrder = i;
				mUserDB.updateUser(bean);
			}
			mActivity.sendBroadcast(new Intent("broadcast_action_sort_user"));
			// While the flag is set, queryUser ignores the change notifications caused by these
			// writes.
			mHasSwitchItem = true;
			long time = 100;
			// The guard lasts 100 ms per item; for example, 5 users keep it on for 500 ms.
			long delayTime = size * time;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHasSwitchItem = false;
				}
			}, delayTime);
		}
	}

	private class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		private final DynamicListView listView;
		private Vibrator vibrator;

		MyOnItemLongClickListener(Context context, DynamicListView list) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			listView = list;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (listView != null) {
				vibrator.vibrate(1000);
				listView.startDragging(position - listView.getHeaderViewsCount());
			}
			return true;
		}
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		private final DynamicListView mListView;

		MyOnItemClickListener(DynamicListView listView) {
			mListView = listView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			for (int i = 0; i < mListAdapter.getItems().size(); i++) {
				MUtils.logD(getClass(), i + ": " + mListAdapter.getItems().get(i).mNickName + ", Order: " + mListAdapter.getItems().get(i).mOrder);
			}
		}
	}

	/**
	 * Bottom bar with Delete and Undo buttons for a swiped row. Whichever way it closes, onDismiss
	 * either deletes the bean from the store or reinserts it at mPosition.
	 */
	class DismissDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

		/**
		 * View ids assigned to the two buttons in onCreate and compared in onClick.
		 */
		private final int DELETE_ID = 0x99;
		private final int CANCEL_ID = 0x98;
		private MyUserBean mBean;
		private int mPosition;
		/**
		 * Defaults to true, so closing the dialog in any way other than the Undo button, such as
		 * the back key or a tap outside, deletes the user.
		 */
		private boolean mDeleteUser = true;

		public DismissDialog(Context context, int position, MyUserBean bean) {
			super(context, R.style.dismiss_dialog_style);
			mPosition = position;
			mBean = bean;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Builds the bar in code: Delete aligned left, Undo aligned to the parent's right
			// edge.
			super.onCreate(savedInstanceState);
			// 定义一个RelativeLayout对象
			RelativeLayout rootView = new RelativeLayout(getContext());
			rootView.setBackgroundColor(Color.WHITE);

			TextView leftView = new TextView(getContext());
			leftView.setId(DELETE_ID);
			setTtextViewAttributes(leftView, R.string.i_manager_delete_city);
			leftView.setTextColor(mActivity.getResources().getColor(R.color.i_manager_dialog_text_normal));
			leftView.setBackgroundDrawable(null);
			RelativeLayout.LayoutParams leftLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rootView.addView(leftView, leftLP);

			TextView rightView = new TextView(getContext());
			rightView.setId(CANCEL_ID);
			setTtextViewAttributes(rightView, R.string.i_manager_delete_undo);
			rightView.setTextColor(mActivity.getResources().getColor(R.color.i_manager_dialog_text_press));
			rightView.setBackgroundResource(R.drawable.i_manager_delete_bt_ripple);
			RelativeLayout.LayoutParams rightLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rightLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rootView.addView(rightView, rightLP);
			setContentView(rootView);

			// Registered here so that every dismissal, not only the button clicks, reaches
			// onDismiss.
			setOnDismissListener(this);
		}

		@Override
		protected void onStart() {
			super.onStart();

			DisplayMetrics display = MUtils.getDisplaySize(getContext());
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Stretches the window to the full display width and keeps its current height.
			getWindow().setLayout(display.widthPixels, lp.height);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == DELETE_ID) {
				mDeleteUser = true;
			} else if (v.getId() == CANCEL_ID) {
				mDeleteUser = false;
			}
			dismiss();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mDeleteUser)
				delete();
			else
				undo();
		}

		/**
		 * Text size is given in pixels from a dimension resource; the horizontal padding uses the
		 * "left" value on both sides and the vertical padding uses the "top" value on both sides.
		 */
		private void setTtextViewAttributes(TextView text, int res) {
			text.setText(res);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.i_manager_dismiss_text_size));
			int left = getResources().getDimensionPixelOffset(R.dimen.i_manager_dismiss_dialog_left);
			int top = getResources().getDimensionPixelOffset(R.dimen.i_manager_dismiss_dialog_top);
			text.setPadding(left, top, left, top);
			text.setOnClickListener(this);
		}

		private void undo() {
			// The contains check stops the bean from being inserted twice if it is already back in
			// the adapter.
			if (!mListAdapter.contains(mBean))
				mListView.insert(mPosition, mBean);
		}

		private void delete() {
			// The broadcast carrying the location is sent only when the store reports that the
			// delete succeeded.
			if (mUserDB.deleteUser(mBean)) {
				Intent intent = new Intent("broadcast_action_delete_user");
				intent.putExtra("location", mBean.getLocation());
				mActivity.sendBroadcast(intent);
			}
		}

		public void showDismissDialg() {
			// Window animation and bottom gravity are set before show() so that the bar appears at
			// the bottom of the screen.
			Window window = getWindow();
			window.setWindowAnimations(R.style.dismiss_dialog_animator);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = Gravity.BOTTOM;
			window.setAttributes(lp);
			show();
		}
	}

	/**
	 * Shows an undo popup at the bottom of parent_layout. Its cancel button reinserts the bean at
	 * the given position unless it is already present, and the popup closes by itself after 3000
	 * ms if it is still showing.
	 */
	private void showCancelPopUpWindow(final int position, final MyUserBean myUserBean) {
		View contentView = LayoutInflater.from(mActivity).inflate(R.layout.act_canceldelete, null);
		cancelDeletePopUpWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cancelDeletePopUpWindow.setAnimationStyle(R.style.dismiss_dialog_animator);
		cancelDeletePopUpWindow.update();
		TextView tv = (TextView) contentView.findViewById(R.id.tv_cancel);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mListAdapter.contains(myUserBean))
					mListView.insert(position, myUserBean);
				cancelDeletePopUpWindow.dismiss();
			}
		});
		cancelDeletePopUpWindow.showAtLocation((View) mRootView.findViewById(R.id.parent_layout), Gravity.BOTTOM, 0, 0);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (cancelDeletePopUpWindow.isShowing())
					cancelDeletePopUpWindow.dismiss();
			}
		}, 3000);
	}
}
