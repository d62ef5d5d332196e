/*
 * Previews a local video, optionally merges a chosen audio track into it, and uploads it addressed
 * to a contact whose name and number come from the launching intent. onCreate reads the intent
 * extras, sizes the preview to the video's aspect ratio and registers a receiver for upload
 * results. Tapping the preview toggles the TextureVideoView, and the done button calls submit,
 * which shows a blocking overlay and hands the upload to NetworkUtil. The outcome comes back later
 * as a broadcast: success closes the screen, -1 offers a retry, and any other value is treated as
 * a video id to share to WeChat through the Umeng share API. video_Path is shared state that a
 * successful merge replaces, so later playback and uploads use the merged file.
 */
package com.miletec.Activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Entitys.UserEntity;
import com.miletec.MainActivity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.miletec.Utils.TextureVideoView;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @功能描述 @好友
 */
public class AtActivity extends SystemBarTintActivity implements View.OnClickListener {

    private RippleView mRippleviewright;
    private TextView mTextViewFrom;
    private TextView mTextViewSize;
    private TextView mTextViewChange;
    private ImageView mImv_preview;
    private TextureVideoView mTextureview;
    private ImageView mImv_video_play;
    private ProgressBar mProgress_progressbar;
    private RelativeLayout mVideo_relativelayout;
    private EditText mEditText;
    /**
     * Full-screen loading overlay shared by the merge and upload phases; mLoadingText is switched
     * to describe whichever phase is running.
     */
    LinearLayout mAtLoading;

    /**
     * Path of the local video being previewed and uploaded; replaced by the merged file after a
     * successful audio merge, so later play and submit calls use the new file.
     */
    String video_Path;
    /**
     * Local image file path, used both as the still background of the preview and as the share
     * thumbnail.
     */
    String video_Img;

    /**
     * Contact display name (shown in the title after "@") and number, both taken from the
     * launching intent and passed along with the upload.
     */
    String atName, atNumber;

    DisplayMetrics mDisplayMetrics;
    /**
     * Collects the output path of each successful merge; it is only appended to in this class.
     */
    private List<String> opusList;
    TextView mLoadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at);

        // Extras must be read before the init methods run, because the title, initialData and the
        // upload all depend on atName, video_Path and video_Img.
        video_Path = getIntent().getStringExtra("video_Path");
        video_Img = getIntent().getStringExtra("video_Img");
        atName = getIntent().getStringExtra("atName");
        atNumber = getIntent().getStringExtra("atNumber");

        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        initialTop("@" + atName);

        initialView();
        initialData();
        initialLayoutListener();

        // Upload completion is reported asynchronously through this broadcast action, not by
        // anything submit returns.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miletec.uploadresult");
        ReceiveBroadCast broadCast = new ReceiveBroadCast();
        registerReceiver(broadCast, intentFilter);
    }


    /**
     * 初始化顶部栏
     *
     * @param showText
     */
    public void initialTop(String showText) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(showText);
        RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initialView() {
        mRippleviewright = (RippleView) findViewById(R.id.rippleviewright);
        mTextViewFrom = (TextView) findViewById(R.id.textViewFrom);
        mTextViewSize = (TextView) findViewById(R.id.textViewSize);
        mImv_preview = (ImageView) findViewById(R.id.imv_preview);
        mTextureview = (TextureVideoView) findViewById(R.id.textureview);
        mImv_video_play = (ImageView) findViewById(R.id.imv_video_play);
        mProgress_progressbar = (ProgressBar) findViewById(R.id.progress_progressbar);
        mVideo_relativelayout = (RelativeLayout) findViewById(R.id.video_relativelayout);
        mEditText = (EditText) findViewById(R.id.editText2);
        mAtLoading = (LinearLayout) findViewById(R.id.ll_atloading);
        mLoadingText = (TextView) findViewById(R.id.tv_atloadingtext);
    }

    private void initialData() {
        opusList = new ArrayList<String>();

        // The source label and the size text both derive from video_Path; the size is formatted by
        // DensityUtil and suffixed with " MB".
        mTextViewFrom.setText("来源：" + DensityUtil.getFrom(video_Path));
        mTextViewSize.setText(DensityUtil.formetFileSize(DensityUtil.getFileSizes(new File(video_Path))) + " MB");

        //设置视频view的大小
        int screenWidth = mDisplayMetrics.widthPixels;
        ViewGroup.LayoutParams videoLayoutParams = mVideo_relativelayout.getLayoutParams();
        // 4:3的比例  高/宽
        //读取视频的宽高
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(video_Path);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // Height is fixed at three quarters of the screen width, and width keeps the video's own
        // aspect ratio; e.g. a 1080-pixel screen and a 1920x1080 video give height 1080/4*3 = 810
        // and width 270*3/1080*1920 = 1440.
        videoLayoutParams.width = (int) (((float) screenWidth / 4d) * 3 / Float.parseFloat(height) * Float.parseFloat(width));
        videoLayoutParams.height = screenWidth / 4 * 3;
        mVideo_relativelayout.setLayoutParams(videoLayoutParams);
        // The drawable built from the image path shows video_Img as a still frame behind the
        // player until playback draws over it.
        mVideo_relativelayout.setBackgroundDrawable(new BitmapDrawable(video_Img));
    }

    private void initialLayoutListener() {
        mVideo_relativelayout.setOnClickListener(this);
        mRippleviewright.setOnClickListener(this);

        // Returning true consumes every touch on the overlay, so the controls beneath cannot be
        // tapped while a merge or upload is running.
        mAtLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Toggles playback based on the view's current MediaState: INIT or RELEASE starts playing
     * video_Path, PAUSE resumes, PLAYING pauses, PREPARING stops. The play icon is hidden while
     * playing and shown otherwise; any other state is ignored.
     */
    public void play() {
        //未播放状态
        if (mTextureview.getState() == TextureVideoView.MediaState.INIT || mTextureview.getState() == TextureVideoView.MediaState.RELEASE) {
            mTextureview.play(video_Path);
            mImv_video_play.setVisibility(View.GONE);
        } else if (mTextureview.getState() == TextureVideoView.MediaState.PAUSE) {
            //暂停状态
            mTextureview.start();
            mImv_video_play.setVisibility(View.GONE);
        } else if (mTextureview.getState() == TextureVideoView.MediaState.PLAYING) {
            //正在播放
            mTextureview.pause();
            mImv_video_play.setVisibility(View.VISIBLE);
        } else if (mTextureview.getState() == TextureVideoView.MediaState.PREPARING) {
            //准备状态
            mTextureview.stop();
            mImv_video_play.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the overlay and hands the upload off, returning before it finishes; the overlay is
     * hidden again only by ReceiveBroadCast or when the stored user cannot be read.
     */
    private void submit() {
        mAtLoading.setVisibility(View.VISIBLE);
        mLoadingText.setText("正在上传……");

        //获取上传凭证并上传视频
        String userStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
        try {
            // The logged-in user is stored as a serialized string; the phone number has all spaces
            // stripped before it is sent with the contact's number and name, the video path and
            // the typed message.
            UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
            NetworkUtil.GetQiniuyunUploadTokenFromService(AtActivity.this, userEntity
                    .getUserPhone().replaceAll(" ", ""), atNumber, atName, video_Path,mEditText.getText().toString());
        } catch (IOException e) {
            // The upload never started, so no result broadcast will arrive; the overlay must be
            // hidden here or the screen stays blocked.
            mAtLoading.setVisibility(View.GONE);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            mAtLoading.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rippleviewright://完成
                submit();
                break;
            case R.id.video_relativelayout://播放
                play();
                break;

            // Opens SoundActivity for a result; the chosen sound comes back through
            // onActivityResult.
            case R.id.textViewChange:
                Intent intent = new Intent();
                intent.setClass(this, SoundActivity.class);
                startActivityForResult(intent, 0);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 11 starts a merge; the returned intent carries the sound file name
        // under "soundurl" and is passed to LoadTask as its single parameter.
        if (resultCode == 11) {//从配音界面返回后合成音视频
            mAtLoading.setVisibility(View.VISIBLE);
            mLoadingText.setText("正在合成……");

            LoadTask task = new LoadTask();
            task.execute(data);

        }

    }

    //合成
    class LoadTask extends AsyncTask {

        /**
         * Runs the audio/video merge off the UI thread. The audio path is
         * DensityUtil.PS_AUDIOLOCALPATH followed by the "soundurl" extra, and the result is the
         * merged file's path or null.
         */
        @Override
        protected Object doInBackground(Object... params) {
            String tmpPath = DensityUtil.VideoCountAudioSynthesis
                    (AtActivity.this, video_Path, DensityUtil.PS_AUDIOLOCALPATH + ((Intent) params[0]).getStringExtra("soundurl"));
            return tmpPath;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            mAtLoading.setVisibility(View.GONE);
            // A null result means the merge failed; video_Path is then left unchanged, so the
            // original video stays in use.
            if (o != null) {
                video_Path = o.toString();
                opusList.add(video_Path);
                SnackbarManager.show(Snackbar.with(AtActivity.this).text("合成成功！").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            } else {
                SnackbarManager.show(Snackbar.with(AtActivity.this).text("合成失败！").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            }

        }


    }

    /**
     * 接受广播，上传结果
     *
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.miletec.uploadresult")) {
                mAtLoading.setVisibility(View.GONE);

                // 0 means success. -1, which is also the default when the extra is absent, means
                // the upload failed and a retry is offered. Any other value is treated as the
                // uploaded video's id and passed to the share dialog.
                int result = intent.getIntExtra("result", -1);
                if (result == 0) {
                    finish();
                    //重新进入个人中心
                    MainActivity.mMainActivity.setCurrentItem(3, 0);
                } else if (result == -1) {
                    MaterialDialogUpload();
                } else {
                    MaterialDialogWeiXin(result, intent);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only playing or paused video is stopped when leaving the screen; a video that is still
        // preparing is left alone here.
        if (mTextureview.getState() == TextureVideoView.MediaState.PLAYING || mTextureview.getState() == TextureVideoView.MediaState.PAUSE) {
            mTextureview.stop();
        }
    }

    /**
     * Retry dialog that outside touches cannot dismiss, so the user must pick a button. The right
     * button calls submit again, which re-shows the overlay and restarts the upload; the left one
     * only closes the dialog.
     */
    private void MaterialDialogUpload() {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.content("视频上传失败，是否再次上传？")
                .btnText("否", "是")
                .showAnim(new BounceTopEnter())
                .dismissAnim(new SlideBottomExit())
                .titleTextColor(R.color.colorTextSel)
                .btnTextColor(R.color.colorTextNor)
                .show();
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                submit();
                dialog.dismiss();

            }
        });
    }


    /*分享*/
    public UMShareListener umShareListener = new UMShareListener() {
        // A successful share closes this screen and switches the main pager to item 3; errors and
        // cancels leave the user on this screen.
        @Override
        public void onResult(SHARE_MEDIA platform) {
            finish();
            //重新进入个人中心
            MainActivity.mMainActivity.setCurrentItem(3, 0);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };

    /**
     * Shown when the result is a video id. Confirming records a share statistic of type 5 for that
     * id, then shares to WeChat a link built from DensityUtil.REQUEST_API_SHARELINK, the id and
     * "&flag=1", with video_Img decoded as the thumbnail.
     */
    private void MaterialDialogWeiXin(final int videoId, final Intent intent) {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.content("对方尚未安装蜂秀，视频将通过微信发送")
                .btnText("取消", "确定")
                .showAnim(new BounceTopEnter())
                .dismissAnim(new SlideBottomExit())
                .titleTextColor(R.color.colorTextSel)
                .btnTextColor(R.color.colorTextNor)
                .show();
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                SnackbarManager.show(Snackbar.with(AtActivity.this).text("正在打开微信...").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));

                //统计分享次数
                NetworkUtil.PhoneShowStatistics(AtActivity.this, 5, videoId, null);
                PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
                UMVideo video = new UMVideo(DensityUtil.REQUEST_API_SHARELINK + videoId + "&flag=1");
                UMImage image = new UMImage(AtActivity.this, BitmapFactory.decodeFile(video_Img));//本地文件
                video.setThumb(image);
                // The share text is the "shortMessage" extra from the upload broadcast, falling
                // back to a default sentence when that extra is empty.
                new ShareAction(AtActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener)
                        .withText(intent.getStringExtra("shortMessage").equals("") ? "刚看了这个视频，还不错呦" : intent.getStringExtra("shortMessage"))
                        .withTitle("蜂秀")
                        .withMedia(video)
                        .share();
                dialog.dismiss();
            }
        });
    }

}
