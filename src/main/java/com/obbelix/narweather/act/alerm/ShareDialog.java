/*
 * Shows a full-screen share sheet for a screenshot of an item's location: the screenshot goes into
 * the top image, and a bottom panel lists share targets ordered by how often each has been used.
 * onCreate loads the picture, sizes the image and the panel from the display and fills the six
 * target rows. It dismisses at once if the file is missing or decoding throws. The show listener
 * then animates both parts in. A tap on a row starts a WeChat, Weibo, QQ or Qzone share, or the
 * system chooser, and then raises that target's stored use count so it ranks higher next time.
 * onBackPressed and closeSharePanel run exit animations guarded by isAnimator before dismissing,
 * and the dismiss listener recycles the bitmap and forwards to any listener set through
 * setMOnDismissListener.
 */
package com.obbelix.narweather.act.alerm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.db.MyUserBean;
import com.obbelix.narweather.db.SettingsProperty;
import com.obbelix.narweather.db.UserProperty;
import com.obbelix.narweather.utils.AccessTokenUtils;
import com.obbelix.narweather.utils.MUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.rallanix.expand.views.IamViewItem;
import com.rallanix.expand.views.SlideBottomPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built with the hosting Activity rather than a plain Context: the SDK share calls take mActivity,
 * and the "more" branch starts the chooser with startActivityForResult on it, so the result
 * reaches that activity under REQUEST_CODE.
 */
public class ShareDialog extends Dialog {

    public static final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    //上传的照片背景图的比例
    public static final float SHARE_PIC_PROPORTION = 0.76704544F;

    private Handler mHandler;

    private final String REDIRECT_URL = "http://www.sina.com";
    /**
     * Comma-separated permission scope, passed with the app id and redirect URL into the AuthInfo
     * that shareWeibo sends along with each request.
     */
    public final static String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    /**
     * Request code for the system chooser started in the "more" branch; the hosting activity
     * receives the chooser's result under this code.
     */
    public static final int REQUEST_CODE = 1;

    private Activity mActivity;

    private IWeiboShareAPI mWeiboShareAPI;
    private Tencent mTencent;


    private SettingsProperty mSettingsDB;

    private IWXAPI mWX;

    private View toast_view;

    private Toast mToast;

    private TextView tv_toast;

    /**
     * The item is kept for onCreate, which turns its location into the screenshot path, and for
     * the touch-up listener, which uses it to choose the toast text. No views are built here; that
     * waits for onCreate on the first show.
     */
    public ShareDialog(Activity context, IamViewItem item) {
        super(context, R.style.fullscreen_dialog);
        mActivity = context;
        mSettingsDB = SettingsProperty.getInstance(mActivity);
        mItem = item;
        init();
    }

    private void init() {

        mHandler = new Handler(mActivity.getMainLooper());

        // Both SDK handles are created once per dialog and reused by shareQQ, shareZone and
        // shareWeibo; the WeChat handle is instead created lazily in wechatShare.
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_APP_ID, mActivity);
        }

        if (mWeiboShareAPI == null) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mActivity, WEIBO_APP_ID);
            mWeiboShareAPI.registerApp();
        }
    }

    private ViewGroup mMainView;

    /**
     * Screenshot decoded in onCreate and shown in the top image; the dismiss listener recycles and
     * clears it, and the touch-up listener does nothing while it is null.
     */
    private Bitmap mBitmap;

    private ScrollView mScrollView;

    private SlideBottomPanel mBottomPanel;

    private ImageView mTopShareImage;

    private ViewGroup mBottomLayout;

    private String mPicturePath;

    private DisplayMetrics display;

    WindowManager wm;

    private RelativeLayout.LayoutParams imageLP;

    /**
     * Vertical padding of the top image in pixels; the touch-up listener also uses it as the left
     * edge of the area that counts as a tap on the picture.
     */
    private int imageview_left;

    /**
     * Duration in milliseconds of the fade-in run by the show listener.
     */
    private final int TIME = 420;

    private DialogInterface.OnShowListener mShowListener = new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialog) {

            // The views are still null when onCreate stopped before finding them, and then nothing
            // is animated.
            if (mTopShareImage == null || mBottomLayout == null) {
                return;
            }

            // The panel moves from an offset of the full screen height to an offset of its own
            // height over 400 ms; a view Animation without fillAfter leaves the view at its
            // laid-out place when it ends.
            Animation mShowAction = new TranslateAnimation(0, 0, wm
                    .getDefaultDisplay().getHeight(), mBottomLayout.getHeight());
            mShowAction.setDuration(400);
            mBottomLayout.startAnimation(mShowAction);
            mBottomLayout.setVisibility(View.VISIBLE);

            AnimatorSet set = new AnimatorSet();
            // The image starts pushed down by the panel height plus its own height and decelerates
            // to 0. For example, with a 744 px panel and a 1176 px image it starts 1920 px down.
            ValueAnimator top = ObjectAnimator.ofFloat(mTopShareImage, "translationY"
                    , mBottomLayout.getHeight() + mTopShareImage.getHeight(), 0).setDuration(400);
            top.setInterpolator(new DecelerateInterpolator());
            top.start();
            set.start();

            // The whole content fades from transparent to opaque over TIME while both slides run.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mMainView, "alpha", 0.0f, 1.0f).setDuration(TIME);
            alpha.start();
        }
    };

    /**
     * Outside dismiss callback, called only after the bitmap has been recycled.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Installed as the dialog's own dismiss listener in onCreate. It frees the screenshot bitmap
     * first and then forwards the event to mOnDismissListener.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }

            if (mOnDismissListener != null) {
                mOnDismissListener.onDismiss(dialog);
            }
        }
    };

    /**
     * Runs on the first show. The file check comes before any layout work, and the show and
     * dismiss listeners are installed only after it passes, so an early dismiss leaves
     * mTopShareImage and mBottomLayout null, which the show listener and both close paths check
     * for.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPicturePath = MUtils.getScreenShotPath(mItem.getLocation());
        MUtils.logD(getClass(), mPicturePath);

        // tv_toast is the text view inside this custom toast layout, so later setText calls change
        // what mToast shows.
        toast_view = LayoutInflater.from(getContext()).inflate(R.layout.act_toast_layout, null);
        tv_toast = (TextView) toast_view.findViewById(R.id.toast);

        // Without the screenshot there is nothing to share, so the dialog closes before
        // setContentView and before the listeners below are installed.
        File f = new File(mPicturePath);
        if (!f.exists()) {
            MUtils.logE(getClass(), "The share picture is not found ...");
            dismiss();
            return;
        }

        mMainView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.share_dialog_layout, null);
        mScrollView = (ScrollView) mMainView.findViewById(R.id.scrollview);
        mTopShareImage = (ImageView) mMainView.findViewById(R.id.top_image);
        mBottomLayout = (ViewGroup) mMainView.findViewById(R.id.bottom_layout);
        mBottomPanel = (SlideBottomPanel) mMainView.findViewById(R.id.sbv);

        // 获取屏幕信息
        display = MUtils.getDisplaySize(getContext());
        setOnShowListener(mShowListener);
        setOnDismissListener(mDismissListener);
        wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);

        // 设置全屏
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // 设置window属性
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // MATCH_PARENT on both sides, together with the zero decor padding above, makes the window
        // fill the screen, which the pixel sizes computed below assume.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(lp);

        try {
            // Decoding a full-size screenshot can run out of memory, so OutOfMemoryError is caught
            // apart from other failures and reported with its own toast; both paths close the
            // dialog.
            mBitmap = BitmapFactory.decodeFile(mPicturePath);
            mTopShareImage.setImageDrawable(new BitmapDrawable(getContext().getResources(), mBitmap));
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
            return;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            dismiss();
            Toast.makeText(getContext(),
                    getContext().getString(R.string.i_am_out_of_memory_error), Toast.LENGTH_SHORT)
                    .show();
            return;
        }


        imageLP = (RelativeLayout.LayoutParams) mTopShareImage.getLayoutParams();

        // The image spans the full width and a fixed share of the height, and the rest becomes the
        // panel's height. On a 1920 px tall display the image is about 1176 px high with about 112
        // px of padding above and below, which leaves about 744 px for mBottomHeight and the panel
        // title height.
        imageLP.width = display.widthPixels;
        imageLP.height = (int) (display.heightPixels * 0.6125f);

        //上下留白为图片高度的比例
        imageview_left = (int) (imageLP.height * 0.0952381f);
        MUtils.logD(getClass(), "H: " + imageview_left);
        mTopShareImage.setPadding(0, imageview_left, 0, imageview_left);
        mTopShareImage.setLayoutParams(imageLP);
        mBottomPanel.setDispalyTitleHight(display.heightPixels - imageLP.height);
        mBottomHeight = display.heightPixels - imageLP.height;

        // The panel reports touch-up events to mUpListener, which decides whether the touch was on
        // the picture.
        mBottomPanel.setOnTouchUpListener(mUpListener);
        setContentView(mMainView);

        // Fills the rows and sets the panel's maximum height from their measured sizes.
        addShareList();

        // A click that reaches the root view runs the same animated close as the Back key.
        mMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Each target's text id maps to its stored use count. The distinct negative defaults, -1 to
     * -5, keep unused targets in a fixed order, and "more" gets Integer.MIN_VALUE so it sorts last
     * against these defaults and the counts this dialog writes.
     */
    private void addShareList() {
        SettingsProperty settings = SettingsProperty.getInstance(getContext());
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();

        map.put(R.string.i_share_frient, settings.getIntProperties("settings_share_friends_count", -1));
        map.put(R.string.i_share_weixin, settings.getIntProperties("settings_share_weixin_count", -2));
        map.put(R.string.i_share_weibo, settings.getIntProperties("settings_share_weibo_count", -3));
        map.put(R.string.i_share_qq, settings.getIntProperties("settings_share_qq_count", -4));
        map.put(R.string.i_share_zone, settings.getIntProperties("settings_share_zone_count", -5));
        map.put(R.string.i_share_more, Integer.MIN_VALUE);

        // Entries are copied into a list because a HashMap has no order; the descending sort then
        // fixes it. Example: weibo used 3 times and qq once gives weibo, qq, friends (-1), weixin
        // (-2), zone (-5), more. Two targets with the same positive count keep the HashMap's
        // relative order, since the sort is stable.
        List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(map.entrySet());

        // 按使用次数从多到少排序
        Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                // Integer.compareTo avoids the overflow that subtracting Integer.MIN_VALUE would
                // cause.
                return (o2.getValue().compareTo(o1.getValue()));
            }
        });

        int count = 0;
        TextView tmp = null;
        int max = 0;
        // The list has six entries, and count picks one of six fixed row ids in sorted order, so
        // the best-ranked target lands in share_1.
        for (Map.Entry<Integer, Integer> mapping : list) {
            tmp = null;
            if (count == 0) {
                tmp = (TextView) mMainView.findViewById(R.id.share_1);
            } else if (count == 1) {
                tmp = (TextView) mMainView.findViewById(R.id.share_2);
            } else if (count == 2) {
                tmp = (TextView) mMainView.findViewById(R.id.share_3);
            } else if (count == 3) {
                tmp = (TextView) mMainView.findViewById(R.id.share_4);
            } else if (count == 4) {
                tmp = (TextView) mMainView.findViewById(R.id.share_5);
            } else if (count == 5) {
                tmp = (TextView) mMainView.findViewById(R.id.share_more);
            }

            if (tmp != null) {
                int image = -1;
                // The icon id picked here is also stored as the row's tag, and mItemClick switches
                // on that tag to choose the share action. The "more" case falls into an empty
                // default, so it keeps its icon.
                switch (mapping.getKey()) {
                    case R.string.i_share_frient:
                        image = R.mipmap.ic_share_wechat_friends;
                        break;
                    case R.string.i_share_weixin:
                        image = R.mipmap.ic_share_wechat;
                        break;
                    case R.string.i_share_weibo:
                        image = R.mipmap.ic_weibo;
                        break;
                    case R.string.i_share_qq:
                        image = R.mipmap.ic_share_qq;
                        break;
                    case R.string.i_share_zone:
                        image = R.mipmap.ic_share_zone;
                        break;
                    case R.string.i_share_more:
                        image = R.mipmap.ic_share_more;
                    default:
                }

                // A row without a known icon gets no tag, and mItemClick ignores it after the file
                // check.
                if (image != -1) {
                    tmp.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
                    tmp.setTag(new Integer(image));
                }
                tmp.setOnClickListener(mItemClick);
                tmp.setText(mapping.getKey());

                // measure(0, 0) is an UNSPECIFIED measure that gives each row its natural height.
                // The six rows plus the title add up to the panel's maximum height, which is also
                // kept in mShareHeight.
                tmp.measure(0, 0);
                max = max + tmp.getMeasuredHeight();
            }

            count++;
        }

        View titlte = mMainView.findViewById(R.id.title);

        titlte.measure(0, 0);
        max = max + titlte.getMeasuredHeight();
        MUtils.logD(getClass(), "Max: " + max);
        mBottomPanel.setMaxHight(max);

        mShareHeight = max;

        mSettingsDB.getBooleanProperties("isFirstShare", false);
        // Marks that the share panel has been opened at least once.
        mSettingsDB.putBooleanProperties("isFirstShare", true);
    }

    /**
     * Each known icon runs its share. On success it logs an analytics event and closes with the
     * exit animation; on failure the panel stays open with the share method's toast. Any other
     * tag, here the "more" icon, reaches the default branch.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The screenshot is checked again, since it may have been removed after onCreate found
            // it.
            final File f = new File(mPicturePath);
            if (!f.exists()) {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.i_share_no_file),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                int iconId = (Integer) tag;

                SettingsProperty db = SettingsProperty.getInstance(getContext());

                // dbKey is set before the share call, so the count rises whether or not the share
                // succeeds. It stays empty in the "more" branch, which is never counted.
                String dbKey = "";
                switch (iconId) {
                    case R.mipmap.ic_weibo:
                        dbKey = "settings_share_weibo_count";
                        if (shareWeibo()) {
                            MobclickAgent.onEvent(mActivity, "share_wb");
                            onBackPressed();
                        }

                        break;
                    case R.mipmap.ic_share_qq:
                        dbKey = "settings_share_qq_count";

                        if (shareQQ()) {
                            MobclickAgent.onEvent(mActivity, "share_qq_friend");
                            onBackPressed();
                        }
                        break;

                    case R.mipmap.ic_share_zone:
                        dbKey = "settings_share_zone_count";

                        if (shareZone()) {
                            MobclickAgent.onEvent(mActivity, "share_qqzone");
                            onBackPressed();
                        }

                        break;

                    case R.mipmap.ic_share_wechat:
                        dbKey = "settings_share_weixin_count";

                        if (shareWeixin()) {
                            MobclickAgent.onEvent(mActivity, "wx_pyq");
                            onBackPressed();
                        }

                        break;

                    case R.mipmap.ic_share_wechat_friends:
                        dbKey = "settings_share_friends_count";

                        if (shareFriends()) {
                            MobclickAgent.onEvent(mActivity, "wx_friend");
                            onBackPressed();
                        }

                        break;

                    default:
                        // The panel slides down by its own height over 420 ms before the chooser
                        // opens. The dialog is not dismissed in this branch.
                        ValueAnimator a = ObjectAnimator.ofFloat(mBottomLayout, "translationY"
                                , 0, mBottomLayout.getHeight()).setDuration(420);
                        a.addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                Intent it = new Intent();
                                it.setAction(android.content.Intent.ACTION_SEND);
                                it.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        getContext().getString(R.string.i_share_subject));
                                it.putExtra(android.content.Intent.EXTRA_TEXT,
                                        getContext().getString(R.string.i_share_content));
                                it.setType("image/*");
                                // EXTRA_STREAM carries the screenshot as a file Uri; the subject
                                // and text go along for targets that read them.
                                it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                                mActivity.startActivityForResult(
                                        Intent.createChooser(it, getContext().getResources()
                                                .getString(R.string.i_share_pic)), REQUEST_CODE);
                            }
                        });

                        a.start();

                        break;
                }

                // A stored count of 0 or less, including the -1 read for an absent key, restarts
                // at 1; otherwise it goes up by one, so 4 becomes 5. A used target thus always
                // outranks the negative defaults of unused ones.
                if (!TextUtils.isEmpty(dbKey)) {
                    int useCount = db.getIntProperties(dbKey, -1);
                    if (useCount <= 0) {
                        db.putIntProperties(dbKey, 1);
                    } else {
                        db.putIntProperties(dbKey, (useCount + 1));
                    }
                }
            }
        }
    };


    private IamViewItem mItem;

    /**
     * Treats a touch-up inside the picture as a tap on it and any other touch-up as a request to
     * close. The box runs in x from imageview_left to imageview_left plus the image width minus
     * its horizontal padding, and in y from the share_left_margin dimension to the image height
     * minus that margin. X is tested in raw screen coordinates, Y in the event's own coordinates.
     */
    private SlideBottomPanel.OnTouchUpListener mUpListener = new SlideBottomPanel.OnTouchUpListener() {

        @Override
        public void handleActionUp(MotionEvent event) {

            if (mBitmap == null) {
                return;
            }

            WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            int width = manager.getDefaultDisplay().getWidth();
            int height = manager.getDefaultDisplay().getHeight();

            display = MUtils.getDisplaySize(getContext());
            float left = getContext().getResources()
                    .getDimension(R.dimen.share_left_margin);
            float hight = (float) mTopShareImage.getHeight()
                    - left - left;
            float right = (float) mTopShareImage.getWidth()
                    - mTopShareImage.getPaddingLeft()
                    - mTopShareImage.getPaddingRight();

            float rawleftX = imageview_left;
            float rawfloatX = rawleftX + right;
            float rawfloatY = left + hight;

            if (event.getRawX() < rawleftX) {
                onBackPressed();
                return;
            }
            if (event.getRawX() > rawfloatX) {
                onBackPressed();
                return;
            }
            if (event.getY() < left) {
                onBackPressed();
                return;
            }
            if (event.getY() > rawfloatY) {
                onBackPressed();
                return;
            }

            if (mItem == null) {
                MUtils.logD(getClass(), "Item is null");
                return;
            }

            // The name defaults to a fixed string and is replaced by the nickname stored for this
            // location unless that nickname is empty or "Self".
            String nick_name = getContext().getString(R.string.i_share_click_default);
            if (!TextUtils.isEmpty(mItem.getLocation())) {

                MyUserBean user = UserProperty.getInstance(getContext()).queryUser(mItem.getLocation());
                if (user != null && !TextUtils.isEmpty(user.mNickName)
                        && !user.mNickName.equals("Self")) {
                    nick_name = user.mNickName;
                }
            }

            String mString = "";
            // The default city gets a message without a name; other cities get the nickname
            // formatted into the second message.
            if (mItem.isDefaultCity()) {
                mString = getContext().getString(R.string.i_share_click_toast1);
            } else {
                mString = getContext().getString(R.string.i_share_click_toast2, nick_name);
            }

            // One Toast is built with the custom view on the first tap and reused after that;
            // later taps only change the text in tv_toast before showing it again.
            if (mToast == null) {
                mToast = new Toast(getContext());
                mToast.setView(toast_view);
                mToast.setDuration(Toast.LENGTH_LONG);
                tv_toast.setText(mString);
            } else {
                tv_toast.setText(mString);
            }
            mToast.show();
        }
    };

    private int mTopHeight;

    private int mShareHeight = 0;

    private int mBottomHeight = 0;

    private int scrollViewDownY;

    /**
     * Set to true when a close animation starts and back to false when it ends; while it is set,
     * onBackPressed and closeSharePanel return at once, so a second Back press or tap cannot start
     * another close.
     */
    private boolean isAnimator = false;

    /**
     * shareFriends and shareWeixin differ only in the scene value passed to wechatShare: 1 here, 0
     * in shareWeixin.
     */
    private boolean shareFriends() {
        MUtils.logD(getClass(), "Share friends...");
        return wechatShare(1);
    }

    private boolean shareWeixin() {
        MUtils.logD(getClass(), "Share weixin...");
        return wechatShare(0);
    }

    /**
     * Creates and registers the WeChat handle on first use and keeps it in mWX. Returns true only
     * after the request has been handed to sendReq. A missing app, a read failure or an
     * out-of-memory error shows a toast and returns false, which keeps the panel open.
     */
    private boolean wechatShare(int flag) {
        boolean result = false;

        if (mWX == null) {
            mWX = WXAPIFactory.createWXAPI(mActivity, ShareDialog.WX_APP_ID, true);
            mWX.registerApp(ShareDialog.WX_APP_ID);
        }

        if (!mWX.isWXAppInstalled()) {
            Toast.makeText(getContext(), getContext()
                            .getString(R.string.i_share_no_install_weixin),
                    Toast.LENGTH_SHORT).show();
            return result;
        }

        // The full image travels by file path; only the thumbnail goes as bytes.
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(mPicturePath);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        try {
            // compress recycles this bitmap, so it must not be used after the call.
            Bitmap bmp = BitmapFactory.decodeFile(mPicturePath);
            msg.thumbData = compress(bmp);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;
            mWX.sendReq(req);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, getContext().getString(R.string.i_share_no_file),
                    Toast.LENGTH_SHORT).show();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(mActivity, getContext().getString(R.string.i_am_out_of_memory_error),
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * 通过压缩保证bitmap在32K之内
     */
    private byte[] compress(Bitmap bitmap) {

        // Encodes at JPEG quality 100, then, while the result is larger than 32768 bytes,
        // re-encodes 10 points lower: 90, 80 and so on. Example: 80 KB at quality 100 and 30 KB at
        // 90 returns the 90 encoding after two passes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        int i = 0;

        while (baos.toByteArray().length > (1024 * 32)) {
            MUtils.logD(getClass(), "Size: " + baos.toByteArray().length);
            // reset empties the stream so that each pass holds only the latest encoding, not all
            // of them joined together.
            baos.reset();

            i += 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - i, baos);
        }

        // The input is recycled here, so callers hand ownership of the bitmap to this method.
        bitmap.recycle();

        return baos.toByteArray();
    }

    /**
     * Prefers the first ACTION_SEND handler whose package is com.qzone and sends the image
     * straight to it with an explicit component. Without one, it falls back to the Tencent SDK
     * when the QQ app is installed. It returns false with a toast only when neither is present,
     * and true otherwise.
     */
    private boolean shareZone() {
        boolean result = false;
        MUtils.logD(getClass(), "Share QQ zone...");
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        ResolveInfo qqInfo = null;
        if (list != null && list.size() > 0) {
            for (ResolveInfo rInfo : list) {
                if ("com.qzone".equals(rInfo.activityInfo.packageName)) {
                    qqInfo = rInfo;
                    break;
                }
            }
        }

        if (qqInfo != null) {
            // 1. 直接跳转到QQ空间
            Intent shareIntent = new Intent();
            String packageName = qqInfo.activityInfo.packageName;
            String className = qqInfo.activityInfo.name;
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setComponent(new ComponentName(packageName, className));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getContext().getString(R.string.i_share_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    getContext().getString(R.string.i_share_content));
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mPicturePath)));
            getContext().startActivity(shareIntent);
        } else {
            if (!MUtils.isApkInstalled(getContext(), "com.tencent.mobileqq")) {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.i_share_no_install_qq_zone),
                        Toast.LENGTH_SHORT).show();
                return result;
            }

            //2. QQ空间分享
            Bundle params = new Bundle();
            // Same parameters as in shareQQ except the cflag value; no listener is passed, so no
            // result comes back.
            params.putString("imageLocalUrl", mPicturePath);
            params.putInt("req_type", 5);
            params.putInt("cflag", 1);
            params.putString("appName", getContext().getString(R.string.app_name));
            mTencent.shareToQQ(mActivity, params, null);
        }

        return true;
    }

    /**
     * Shares through the Weibo SDK using the stored access token, or an empty token if none is
     * saved. A token returned on completion replaces the stored one. It returns false, leaving the
     * panel open, when the picture cannot be read (getBaseRequest has shown a toast), else true.
     */
    private boolean shareWeibo() {
        MUtils.logD(getClass(), "Share weibo...");

        BaseRequest request = getBaseRequest();
        if (request == null) {
            return false;
        }
        // AuthInfo bundles the app id, redirect URL and SCOPE for the SDK along with the request
        // and the stored token.
        AuthInfo authInfo = new AuthInfo(getContext(), WEIBO_APP_ID, REDIRECT_URL, SCOPE);
        Oauth2AccessToken accessToken = AccessTokenUtils.readAccessToken(mActivity);
        String token = "";

        if (accessToken != null) {
            token = accessToken.getToken();
        }

        mWeiboShareAPI.sendRequest(mActivity, request, authInfo, token,
                new WeiboAuthListener() {

                    @Override
                    public void onWeiboException(WeiboException e) {
                        // SDK errors are only shown as a toast with the exception's message.
                        Toast.makeText(mActivity,
                                "onAuthorizeComplete token = " + e.getLocalizedMessage(),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(Bundle bundle) {
                        // The token parsed from the completion bundle is saved, so the next
                        // shareWeibo reads it through readAccessToken.
                        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                        AccessTokenUtils.writeAccessToken(mActivity, newToken);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        return true;
    }

    /**
     * Builds a message with the share text and the decoded screenshot. Returns null after a toast
     * when decoding throws or runs out of memory; otherwise returns a send request stamped with
     * the current time as its transaction string.
     */
    private BaseRequest getBaseRequest() {
        BaseRequest request = null;
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = getContext().getString(R.string.i_share_content);
        weiboMessage.textObject = textObject;

        try {
            ImageObject io = new ImageObject();
            io.setImageObject(BitmapFactory.decodeFile(mPicturePath));
            weiboMessage.imageObject = io;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, getContext().getString(R.string.i_share_no_file),
                    Toast.LENGTH_SHORT).show();
            return request;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(mActivity,
                    getContext().getString(R.string.i_am_out_of_memory_error),
                    Toast.LENGTH_SHORT).show();
            return request;
        }

        request = new SendMultiMessageToWeiboRequest();
        ((SendMultiMessageToWeiboRequest) request).transaction = String.valueOf(System.currentTimeMillis());
        ((SendMultiMessageToWeiboRequest) request).multiMessage = weiboMessage;
        return request;
    }

    /**
     * Returns false with a toast when the QQ app is not installed. Otherwise it hands the image
     * path to the Tencent SDK and returns true without waiting, since no listener is passed.
     */
    private boolean shareQQ() {
        boolean result = false;
        MUtils.logD(getClass(), "Share QQ ...");
        if (!MUtils.isApkInstalled(getContext(), "com.tencent.mobileqq")) {
            Toast.makeText(getContext(), getContext().getString(R.string.i_share_no_install_qq),
                    Toast.LENGTH_SHORT).show();
        } else {
            result = true;

            //2. QQ精确分享
            Bundle params = new Bundle();
            params.putString("imageLocalUrl", mPicturePath);
            params.putInt("req_type", 5);
            params.putInt("cflag", 2);
            params.putString("appName", getContext().getString(R.string.app_name));
            mTencent.shareToQQ(mActivity, params, null);
        }

        return result;
    }

    /**
     * Close used by outside code. It fades the content and slides the top image down by panel plus
     * image height over 300 ms, then dismisses. Unlike onBackPressed, the bottom panel is not
     * animated; a zero-length animator started right after the set moves it to an offset of its
     * own height.
     */
    public void closeSharePanel() {
        if (isAnimator) {
            return;
        }

        if (mTopShareImage == null || mBottomLayout == null) {
            return;
        }

        AnimatorSet set = new AnimatorSet();
        ValueAnimator top = ObjectAnimator.ofFloat(mTopShareImage, "translationY"
                , 0, mBottomLayout.getHeight() + mTopShareImage.getHeight()).setDuration(300);
        top.setInterpolator(new AccelerateInterpolator());
        ValueAnimator alpha = ObjectAnimator.ofFloat(mMainView, "alpha", 1.0f, 0.0f).setDuration(300);
        set.playTogether(top, alpha);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // dismiss runs before isAnimator is cleared, and the dismiss listener then
                // recycles the bitmap.
                dismiss();
                isAnimator = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimator = true;
            }
        });
        set.start();
        ObjectAnimator.ofFloat(mBottomLayout, "translationY"
                , mBottomLayout.getHeight(), mBottomLayout.getHeight()).setDuration(0).start();
    }

    /**
     * Registers the outside dismiss callback, which mDismissListener calls after recycling the
     * bitmap. Use this instead of setOnDismissListener, because onCreate puts mDismissListener in
     * that slot.
     */
    public void setMOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Replaces the plain dismiss of Dialog with an animated exit. The same exit also runs after a
     * successful share, on a touch outside the picture and on a click on the root view. The panel
     * slides down by its own height while the content fades, both over 300 ms; the top image
     * starts 150 ms later, so the set ends about 450 ms in and only then dismisses.
     */
    @Override
    public void onBackPressed() {
        if (isAnimator) {
            return;
        }

        // These are null only when onCreate stopped early, and that path has already called
        // dismiss.
        if (mTopShareImage == null || mBottomLayout == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        ValueAnimator top = ObjectAnimator.ofFloat(mTopShareImage, "translationY"
                , 0, mBottomLayout.getHeight() + mTopShareImage.getHeight()).setDuration(300);
        top.setInterpolator(new AccelerateInterpolator());
        top.setStartDelay(150);
        ValueAnimator bottom = ObjectAnimator.ofFloat(mBottomLayout, "translationY"
                , 0, mBottomLayout.getHeight()).setDuration(300);
        bottom.setInterpolator(new AccelerateInterpolator());
        ValueAnimator alpha = ObjectAnimator.ofFloat(mMainView, "alpha", 1.0f, 0.0f).setDuration(300);
        set.playTogether(bottom, top, alpha);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismiss();
                isAnimator = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimator = true;
            }
        });
        set.start();
    }
}
