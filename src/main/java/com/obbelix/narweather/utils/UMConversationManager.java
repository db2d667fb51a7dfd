/*
 * Keeps a feedback conversation in step with the server. create() obtains the default conversation
 * and starts a timer that, every 10 seconds, posts a sync onto the main thread with this object as
 * listener. The listener callbacks turn returned replies into broadcasts and show-point flags.
 * create() must run before sendMessage, since the conversation stays null until then. destory()
 * stops polling, and a later create() restarts it.
 */
package com.obbelix.narweather.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.obbelix.narweather.db.SettingsProperty;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class UMConversationManager implements SyncListener {
	private Context mContext;
	private Conversation mDefaultConversation;
	private SettingsProperty mSettingsDB;
	private Timer mTimer;
	private TimerTask mTask;
	/**
	 * Milliseconds, used as both the initial delay and the period.
	 */
	private final int TIME = 10000;
	private Handler mHandler;

	public UMConversationManager(Context context) {
		mContext = context;
		mSettingsDB = SettingsProperty.getInstance(context);
		mTask = new TimerTask() {

			@Override
			public void run() {
				// The Handler is built lazily on the timer thread but bound to the main looper, so
				// each sync runs on the main thread.
				if (mHandler == null)
					mHandler = new Handler(mContext.getMainLooper());
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (null != mDefaultConversation) {
							mDefaultConversation
									.sync(UMConversationManager.this);
						}
					}
				});
			}
		};
	}

	/**
	 * 
	 * @category 获取友盟聊天对象
	 */
	public Conversation getConversation() {
		return mDefaultConversation;
	}

	/**
	 * 
	 * @category 聊天
	 * @param messgae
	 *            聊天的内容
	 */
	public void sendMessage(String messgae) {
		if (!TextUtils.isEmpty(messgae)) {
			getConversation().addUserReply(messgae);
			mDefaultConversation.sync(this);
		}
	}

	/**
	 * 
	 * @category 创建管理者
	 */
	public void create() {
		// Repeated create() calls reuse the existing conversation and timer.
		if (mDefaultConversation == null) {
			mDefaultConversation = new FeedbackAgent(mContext)
					.getDefaultConversation();
		}
		if (mTimer == null) {
			mTimer = new Timer();
			// The first sync happens after one full TIME delay, then every 10 000 ms. A task is
			// scheduled once only, so each new timer gets its own task around the poll.
			final TimerTask poll = mTask;
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					poll.run();
				}
			}, TIME, TIME);
		}
	}

	/**
	 * 
	 * @category 销毁管理者
	 */
	public void destory() {
		if (mTimer != null)
			mTimer.cancel();
		// Clearing the field lets the next create() build a fresh Timer, since a cancelled one
		// cannot schedule again.
		mTimer = null;
	}

	@Override
	public void onReceiveDevReply(List<Reply> reply_list) {
		if (reply_list.size() > 0) {
			mContext.sendBroadcast(new Intent(
					Constant.BROADCAST_ACTION_RECEIVE_MESSAGE));
			mSettingsDB.putBooleanProperties(
					Constant.SETTINGS_I_AM_BACK_SHOW_POINT_2, true);
			mSettingsDB.putBooleanProperties(
					Constant.SETTINGS_I_MESSAGE_SHOW_POINT, true);
		}
	}

	@Override
	public void onSendUserReply(List<Reply> reply_list) {
		if (reply_list.size() > 0) {
			mContext.sendBroadcast(new Intent(
					Constant.BROADCAST_ACTION_SEND_MESSAGE));
		}
	}

}
