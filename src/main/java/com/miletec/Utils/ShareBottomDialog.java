/*
 * Shows a bottom-sheet dialog with four share targets for one video and passes the chosen target
 * to the Umeng share library. The four-argument constructor stores the context, the video, the
 * caller kind (classType) and the flag. onCreateView inflates the layout and keeps the four option
 * rows, and setUiBeforShow then gives each row a click handler. Each handler shows a snackbar,
 * makes a statistics call, registers the platform credentials and builds a video link with a
 * thumbnail. It then casts the context to the activity that classType selects to get that
 * activity's share listener, starts the share and closes the dialog.
 */
package com.miletec.Utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.flyco.animation.FlipEnter.FlipVerticalSwingEnter;
import com.flyco.dialog.widget.base.BottomBaseDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.LabelActivity;
import com.miletec.Activitys.LocalCacheActivity;
import com.miletec.Activitys.SearchActivity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.MainActivity;
import com.miletec.R;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

/**
 * The self-type parameter lets the BottomBaseDialog methods it inherits return this class.
 */
public class ShareBottomDialog extends BottomBaseDialog<ShareBottomDialog> {

    /**
     * These four clickable rows are set in onCreateView and stay null until it runs;
     * setUiBeforShow dereferences all of them, so it depends on onCreateView having run first.
     */
    private LinearLayout mLlWechatFriendCircle;
    private LinearLayout mLlWechatFriend;
    private LinearLayout mLlQq;
    private LinearLayout mLlQzone;
    /**
     * Used for inflating the layout, for snackbars, for thumbnails and for the activity casts;
     * only the four-argument constructor sets it.
     */
    private Context mContext;
    private VideoEntity mVideoEntity;
    /**
     * Selects the activity that mContext is cast to: 0 LocalCacheActivity, 1 MainActivity, 2
     * SearchActivity, 3 LabelActivity. With any other value nothing is shared, but the snackbar,
     * the statistics call and dismiss still run.
     */
    private int classType;
    /**
     * Appended unchanged to the share link as its flag parameter.
     */
    private int flag;

    /**
     * Leaves mContext, mVideoEntity, classType and flag unset; the layout and the click handlers
     * read these fields, and only the four-argument constructor fills them.
     */
    public ShareBottomDialog(Context context, View animateView) {
        super(context, animateView);
    }

    /**
     * The context passed here must be an instance of the activity that classType selects.
     * Otherwise the casts in the click handlers throw ClassCastException.
     */
    public ShareBottomDialog(Context context, VideoEntity videoEntity, int classType, int flag) {
        // Uses the superclass constructor that takes only a context, so this path passes no
        // animateView.
        super(context);
        this.mContext = context;
        this.classType = classType;
        this.mVideoEntity = videoEntity;
        this.flag = flag;
    }

    public ShareBottomDialog(Context context) {
        super(context);
    }

    @Override
    public View onCreateView() {
        // The entry animation is configured here, during view creation, which comes before the
        // dialog is shown.
        showAnim(new FlipVerticalSwingEnter());
        dismissAnim(null);
        // Inflated with mContext and a null root, so the view is returned unattached for the base
        // dialog to place.
        View inflate = View.inflate(mContext, R.layout.dialog_share, null);
        // Each cast assumes its id names a LinearLayout in dialog_share; any other view type under
        // that id throws ClassCastException.
        mLlWechatFriendCircle = (LinearLayout) ViewFindUtils.find(inflate, R.id.ll_wechat_friend_circle);
        mLlWechatFriend = (LinearLayout) ViewFindUtils.find(inflate, R.id.ll_wechat_friend);
        mLlQq = (LinearLayout) ViewFindUtils.find(inflate, R.id.ll_qq);
        mLlQzone = (LinearLayout) ViewFindUtils.find(inflate, R.id.ll_qqkj);

        return inflate;
    }

    @Override
    public void setUiBeforShow() {
        // Handler for SHARE_MEDIA.WEIXIN_CIRCLE. Unlike the other three handlers, it sets only a
        // title, the video title, and no text.
        mLlWechatFriendCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback appears before share() hands off to the external app.
                SnackbarManager.show(Snackbar.with(mContext).text("正在打开朋友圈...").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                // All four handlers make the same call with 5 and the video id, before the share
                // is started and whatever its outcome.
                NetworkUtil.PhoneShowStatistics(mContext, 5, mVideoEntity.getVideoId(), null);

                // Credentials are registered with the share library on every click, before the
                // ShareAction that relies on them is built.
                PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
                // The link is the fixed prefix, then the video id, then "&flag=" and the flag; for
                // example, id 42 with flag 1 gives the prefix followed by "42&flag=1".
                UMVideo video = new UMVideo(DensityUtil.REQUEST_API_SHARELINK + mVideoEntity.getVideoId() + "&flag=" + flag);
                // The thumbnail comes from the video's image path and is attached to the video
                // media before sharing.
                UMImage image = new UMImage(mContext, mVideoEntity.getVideoPathImage());
                video.setThumb(image);
                // The share result goes back to the calling activity through its umShareListener
                // field, which each branch reads after casting mContext to that activity's type.
                if (classType == 1) {
                    new ShareAction((MainActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(((MainActivity) mContext).umShareListener)
                            .withTitle(mVideoEntity.getVideoTitle())
                            .withMedia(video).share();
                } else if (classType == 0) {
                    new ShareAction((LocalCacheActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(((LocalCacheActivity) mContext).umShareListener)
                            .withTitle(mVideoEntity.getVideoTitle())
                            .withMedia(video).share();
                } else if (classType == 2) {
                    new ShareAction((SearchActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(((SearchActivity) mContext).umShareListener)
                            .withTitle(mVideoEntity.getVideoTitle())
                            .withMedia(video).share();
                } else if (classType == 3) {
                    new ShareAction((LabelActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(((LabelActivity) mContext).umShareListener)
                            .withTitle(mVideoEntity.getVideoTitle())
                            .withMedia(video).share();
                }

                // Runs for every classType and closes the dialog right after share() returns,
                // without waiting for the listener to report the result.
                dismiss();
            }
        });

        // Handler for SHARE_MEDIA.WEIXIN: the text carries the video title, and the title is a
        // fixed string shared with the QQ and Qzone handlers.
        mLlWechatFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnackbarManager.show(Snackbar.with(mContext).text("正在打开微信...").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                NetworkUtil.PhoneShowStatistics(mContext, 5, mVideoEntity.getVideoId(), null);

                PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
                UMVideo video = new UMVideo(DensityUtil.REQUEST_API_SHARELINK + mVideoEntity.getVideoId() + "&flag=" + flag);
                UMImage image = new UMImage(mContext, mVideoEntity.getVideoPathImage());
                // The media is assembled exactly as in the friend-circle handler; only the
                // platform and the text and title fields differ.
                video.setThumb(image);
                if (classType == 1) {
                    new ShareAction((MainActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN)
                            .setCallback(((MainActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 0) {
                    new ShareAction((LocalCacheActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN)
                            .setCallback(((LocalCacheActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 2) {
                    new ShareAction((SearchActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN)
                            .setCallback(((SearchActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 3) {
                    new ShareAction((LabelActivity) mContext).setPlatform(SHARE_MEDIA.WEIXIN)
                            .setCallback(((LabelActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                }
                dismiss();
            }
        });

        // Handler for SHARE_MEDIA.QQ. It registers credentials through setQQZone, the same call
        // the Qzone handler makes.
        mLlQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnackbarManager.show(Snackbar.with(mContext).text("正在打开企鹅...").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                NetworkUtil.PhoneShowStatistics(mContext, 5, mVideoEntity.getVideoId(), null);
                PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

                // The share link and thumbnail are built the same way as in the two WEIXIN
                // handlers.
                UMVideo video = new UMVideo(DensityUtil.REQUEST_API_SHARELINK + mVideoEntity.getVideoId() + "&flag=" + flag);
                UMImage image = new UMImage(mContext, mVideoEntity.getVideoPathImage());
                video.setThumb(image);
                if (classType == 1) {
                    new ShareAction((MainActivity) mContext).setPlatform(SHARE_MEDIA.QQ)
                            .setCallback(((MainActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 0) {
                    new ShareAction((LocalCacheActivity) mContext).setPlatform(SHARE_MEDIA.QQ)
                            .setCallback(((LocalCacheActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 2) {
                    new ShareAction((SearchActivity) mContext).setPlatform(SHARE_MEDIA.QQ)
                            .setCallback(((SearchActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 3) {
                    new ShareAction((LabelActivity) mContext).setPlatform(SHARE_MEDIA.QQ)
                            .setCallback(((LabelActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                }

                dismiss();
            }
        });

        // Handler for SHARE_MEDIA.QZONE. It is built like the QQ handler and differs only in the
        // platform and the snackbar text.
        mLlQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnackbarManager.show(Snackbar.with(mContext).text("正在打开QQ空间...").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                NetworkUtil.PhoneShowStatistics(mContext, 5, mVideoEntity.getVideoId(), null);
                PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

                UMVideo video = new UMVideo(DensityUtil.REQUEST_API_SHARELINK + mVideoEntity.getVideoId() + "&flag=" + flag);
                UMImage image = new UMImage(mContext, mVideoEntity.getVideoPathImage());
                video.setThumb(image);
                // The classType branches match the other handlers, so an activity added in one
                // handler also has to be added in the other three.
                if (classType == 1) {
                    new ShareAction((MainActivity) mContext).setPlatform(SHARE_MEDIA.QZONE)
                            .setCallback(((MainActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 0) {
                    new ShareAction((LocalCacheActivity) mContext).setPlatform(SHARE_MEDIA.QZONE)
                            .setCallback(((LocalCacheActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 2) {
                    new ShareAction((SearchActivity) mContext).setPlatform(SHARE_MEDIA.QZONE)
                            .setCallback(((SearchActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                } else if (classType == 3) {
                    new ShareAction((LabelActivity) mContext).setPlatform(SHARE_MEDIA.QZONE)
                            .setCallback(((LabelActivity) mContext).umShareListener)
                            .withText(mVideoEntity.getVideoTitle())
                            .withTitle("蜂秀")
                            .withMedia(video).share();
                }
                // As in every handler, the dialog closes last, after the share has been handed to
                // the library.
                dismiss();
            }
        });
    }
}
