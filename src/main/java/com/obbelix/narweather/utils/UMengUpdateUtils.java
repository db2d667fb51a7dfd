/*
 * Runs an update check, reacts to its status with dialogs or toasts, and installs a finished
 * download. check() sets the mode and calls UmengUpdateAgent.forceUpdate, and the agent reports to
 * mUpdateListener. That listener posts its UI work through mHandler to the main looper. Choosing
 * to download goes through startDownload, which stores the response that mDownloadListener later
 * needs to find the file. The constructor sets the agent's options and listeners statically, so
 * building a second instance replaces the first one's listeners.
 */
package com.obbelix.narweather.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.db.SettingsProperty;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

/**
 * Wraps UmengUpdateAgent. mShowAll set by check() decides whether results are always shown or
 * only throttled prompts appear.
 */
public final class UMengUpdateUtils {
	private Context mContext;
	private boolean mShowAll;
	private SettingsProperty mSettings;
	private Handler mHandler;
	private AlertDialog mVersionDialog;
	private UpdateResponse mUpdateResponse;
	/**
	 * Set by check() and cleared 1000 ms after a result arrives, so any check() made while one is
	 * pending, or within that second, is ignored.
	 */
	private boolean isCheckUpdate;

	public UMengUpdateUtils(Context context) {
		mContext = context;
		mSettings = SettingsProperty.getInstance(mContext);
		mHandler = new Handler(mContext.getMainLooper());
		UmengUpdateAgent.setRichNotification(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateCheckConfig(false);
		UmengUpdateAgent.setUpdateListener(mUpdateListener);
		UmengUpdateAgent.setDownloadListener(mDownloadListener);
	}

	private UmengUpdateListener mUpdateListener = new UmengUpdateListener() {

		@Override
		public void onUpdateReturned(int updateStatus,
				final UpdateResponse updateInfo) {
			MUtils.logD(getClass(), "Update: " + updateStatus);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isCheckUpdate = false;
				}
			}, 1000);

			switch (updateStatus) {
			// When mShowAll is false, only this case shows anything.
			case 0:
				if (mShowAll) {
					showUpdateDialog(updateInfo);
				} else {
					// 如果不是手动点击并且有更细内容，则每隔3天提示一次
					long last = mSettings.getLongProperties(
							Constant.SETTINGS_CHECK_UPDATE_FLAG, 0);
					// Three days is 259,200,000 ms, which fits in an int. For example, if the
					// prompt was last shown at T, a result at T plus two days is dropped, while
					// one at T plus four days shows the dialog and resets the stamp. A stamp of 0,
					// meaning none was stored, always shows the dialog.
					if (last > 0
							&& 1000 * 60 * 60 * 24 * 3 + last > System
									.currentTimeMillis()) {
						MUtils.logW(getClass(), "Already show the dialog");
						return;
					}
					showUpdateDialog(updateInfo);
					// The always-show branch writes no stamp; only this line and the dialog's next
					// button update it.
					mSettings.putLongProperties(
							Constant.SETTINGS_CHECK_UPDATE_FLAG,
							System.currentTimeMillis());
				}
				break;
			case 3:
				if (mShowAll) {
					toastMessage(mContext
							.getString(R.string.i_am_refresh_net_error));
				}
				break;
			case 1:
				if (mShowAll) {
					toastMessage(mContext
							.getString(R.string.i_about_update_nothing));
				}
				break;
			case 2:
				if (mShowAll) {
					showWaringDialog(updateInfo);
				}
				break;
			default:
				break;
			}
		}
	};

	private UmengDownloadListener mDownloadListener = new UmengDownloadListener() {

		@Override
		public void OnDownloadStart() {
			MUtils.logD(getClass(), "OnDownloadStart");
		}

		@Override
		public void OnDownloadUpdate(int progress) {
			MUtils.logD(getClass(), "OnDownloadUpdate: " + progress);
		}

		@Override
		public void OnDownloadEnd(int result, String file) {
			// Result 1 installs the file the agent downloaded for the stored response, provided
			// that file exists; any other result shows the failure toast.
			if (result == 1) {
				if (mUpdateResponse != null) {
					File f = UmengUpdateAgent.downloadedFile(mContext,
							mUpdateResponse);
					if (f != null && f.exists())
						UmengUpdateAgent.startInstall(mContext, f);
				}
			} else {
				Toast.makeText(mContext,
						mContext.getString(R.string.i_about_update_faile), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void showUpdateDialog(final UpdateResponse updateInfo) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// An open dialog is left as it is, so repeated results do not stack dialogs.
				if (null == mVersionDialog || !mVersionDialog.isShowing()) {
					mVersionDialog = new AlertDialog.Builder(mContext).create();
					mVersionDialog.show();
					Window w = mVersionDialog.getWindow();
					// The custom layout is set after show(), once the dialog has installed its
					// default content.
					w.setContentView(R.layout.dialog_version);

					((TextView) w.findViewById(R.id.version))
							.setText(updateInfo.version);
					MUtils.setTypeface(mContext,
							(TextView) w.findViewById(R.id.version), MUtils.TYPE_FACE_2);
					((TextView) w.findViewById(R.id.content))
							.setText(updateInfo.updateLog);
					((TextView) w.findViewById(R.id.content))
							.setMovementMethod(ScrollingMovementMethod
									.getInstance());
					w.findViewById(R.id.next).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mVersionDialog.dismiss();
									// Choosing later restarts the three-day wait, even in the
									// always-show mode.
									mSettings.putLongProperties(
											Constant.SETTINGS_CHECK_UPDATE_FLAG,
											System.currentTimeMillis());
								}
							});
					w.findViewById(R.id.now).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startDownload(updateInfo);
									mVersionDialog.dismiss();
								}
							});
					WindowManager.LayoutParams lp = w.getAttributes();
					// The width is the screen width minus twice the i_dialog_top inset; for
					// example, a 1080 px screen with a 40 px inset gives 1000 px.
					lp.width = MUtils.getDisplaySize(mContext).widthPixels
							- mContext.getResources().getDimensionPixelOffset(
									R.dimen.i_dialog_top) * 2;
					w.setAttributes(lp);
				}
			}
		});
	}

	private void showWaringDialog(final UpdateResponse updateInfo) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The negative button only closes the dialog; the positive one starts the
				// download.
				new AlertDialog.Builder(mContext)
						.setTitle(
								mContext.getString(R.string.i_about_update_waring))
						.setMessage(
								mContext.getString(R.string.i_about_update_message))
						.setNegativeButton(
								mContext.getString(R.string.i_about_update_cancle),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton(
								mContext.getString(R.string.i_about_update_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startDownload(updateInfo);
									}
								}).create().show();
			}
		});
	}

	private void startDownload(final UpdateResponse updateInfo) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.i_about_update_ing), Toast.LENGTH_SHORT).show();
			}
		});
		// Stored before the download starts, so OnDownloadEnd can find the file for this response.
		mUpdateResponse = updateInfo;
		UmengUpdateAgent.startDownload(mContext, updateInfo);
	}

	private void toastMessage(final String message) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void check(boolean showAll) {
		if (isCheckUpdate)
			return;
		isCheckUpdate = true;
		// Stored before forceUpdate, since the listener reads it when the result returns.
		mShowAll = showAll;
		UmengUpdateAgent.forceUpdate(mContext);
	}
}
