package com.miletec.Adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.CommentActivity;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.LabelActivity;
import com.miletec.Activitys.LoginActivity;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.AsyncImageLoader;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.FileCache;
import com.miletec.Utils.MemoryCache;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.ShareBottomDialog;
import com.miletec.Utils.TextureVideoView;
import com.wenchao.cardstack.CardStack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Card数据适配器类.
 */
public class CardsDataAdapter extends ArrayAdapter<String> implements CardStack.CardEventListener {

    /**
     * Indexed by adapter position. Slots for positions not yet bound hold null until getView fills
     * them.
     */
    public List<VideoViewHolder> mHolderList = new ArrayList<>();

    /**
     * Position of the card whose video view last got a touch down; topCardTapped uses it to pick
     * which holder to play or pause.
     */
    public int mPosition;

    List<VideoEntity> mList;
    Context mContext;

    //以下是下载部分需要的全局变量
    Map<String, VideoEntity> mDownLoadMap = new HashMap<>();
    /**
     * Maps a remote video URL to the download bar of the card showing it. getView fills it before
     * any download starts, so both onPostExecute and progress broadcasts can find the bar.
     */
    Map<String, ProgressBar> mProgressBarMap;

    //获取手机屏幕参数
    DisplayMetrics dm;

    //图片异步载入的对象
    AsyncImageLoader asyncImageLoader;

    //广播的接收者，由持有本适配器的页面在销毁时注销
    public ReceiveBroadCast receiveBroadCast;

    //上一个播放的view ID
    int lastPostion = -1;

    /**
     * Only the layout id reaches ArrayAdapter, so the superclass list stays empty and the item
     * count comes from mList through getCount.
     */
    public CardsDataAdapter(Context context, List<VideoEntity> mList, DisplayMetrics dm) {
        super(context, R.layout.card_content);
        this.mContext = context;
        this.dm = dm;
        this.mList = mList;

        //启动异步读取图片数据的MAP
        MemoryCache mcache = new MemoryCache();
        //find the dir to save cached images
        File sdCard = Environment.getExternalStorageDirectory();
        // Cached preview images go in a "cache" folder on external storage, handed to FileCache
        // with the name "img_cache" and paired with an in-memory cache inside AsyncImageLoader.
        File cacheDir = new File(sdCard, "cache");
        FileCache fcache = new FileCache(mContext, cacheDir, "img_cache");
        asyncImageLoader = new AsyncImageLoader(mContext, mcache, fcache);

        //初始化下载map
        mProgressBarMap = new HashMap<>();

        //注册下载进度广播接收
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miletec.download");
        // Registered on the context passed in, so "com.miletec.download" progress broadcasts reach
        // this adapter for as long as that context keeps it registered.
        context.registerReceiver(receiveBroadCast, filter);

    }

    /**
     * An empty list gives zero cards.
     */
    @Override
    public int getCount() {
        //不循环，只加载一次
        return mList.size();
    }

    @Override
    public boolean swipeEnd(int section, float distance) {
        // Each of the three swipe callbacks returns true, so every swipe is allowed to start,
        // continue and finish; discarded takes no action.
        return true;
    }

    @Override
    public boolean swipeStart(int section, float distance) {
        return true;
    }

    @Override
    public boolean swipeContinue(int section, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void discarded(int mIndex, int direction) {
    }

    @Override
    public void topCardTapped() {
        // Uses the position recorded by the most recent touch down on a video, not a position
        // passed in by the stack.
        setClick(mPosition);
    }

    /**
     * Chooses the player action from its current state. INIT or RELEASE starts playback from the
     * remote video URL, shows the spinner and remembers lastPostion. PAUSE resumes, PLAYING pauses
     * and shows the play icon, and PREPARING stops, so a second tap during loading cancels it. Any
     * other state does nothing. The position must already be in mHolderList, or get throws
     * IndexOutOfBoundsException.
     */
    public void setClick(int position) {
        VideoViewHolder vvh = mHolderList.get(position);
        if (vvh.videoView.getState() == TextureVideoView.MediaState.INIT ||
                vvh.videoView.getState() == TextureVideoView.MediaState.RELEASE) {
            lastPostion = position;
            vvh.videoView.play(mList.get(position).getVideoPathVideo());
            vvh.pbWaiting.setVisibility(View.VISIBLE);
            vvh.imvPlay.setVisibility(View.GONE);
        } else if (vvh.videoView.getState() == TextureVideoView.MediaState.PAUSE) {
            vvh.videoView.start();
            vvh.pbWaiting.setVisibility(View.GONE);
            vvh.imvPlay.setVisibility(View.GONE);
        } else if (vvh.videoView.getState() == TextureVideoView.MediaState.PLAYING) {
            vvh.videoView.pause();
            vvh.pbWaiting.setVisibility(View.GONE);
            vvh.imvPlay.setVisibility(View.VISIBLE);
        } else if (vvh.videoView.getState() == TextureVideoView.MediaState.PREPARING) {
            vvh.videoView.stop();
            vvh.pbWaiting.setVisibility(View.GONE);
            vvh.imvPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        // A fresh holder is built on every call from views already inside contentView, and
        // contentView itself is returned, so the card layout must already contain every id looked
        // up here.
        final VideoViewHolder vvh = new VideoViewHolder();

        vvh.mRelativeLayoutVideo = (RelativeLayout) contentView.findViewById(R.id.video_relativelayout);
        vvh.videoView = (TextureVideoView) contentView.findViewById(R.id.textureview);

        vvh.imvPreview = (ImageView) contentView.findViewById(R.id.imv_preview);
        vvh.imvPlay = (ImageView) contentView.findViewById(R.id.imv_video_play);
        vvh.pbWaiting = (ProgressBar) contentView.findViewById(R.id.pb_waiting);

        vvh.pbProgressBar = (ProgressBar) contentView.findViewById(R.id.progress_progressbar);
        vvh.txt_videoname = (TextView) contentView.findViewById(R.id.txt_videoname);
        vvh.rippleViewShezhi = (RippleView)contentView.findViewById(R.id.rippleviewshezhi);
        vvh.rippleViewPinglun = (RippleView)contentView.findViewById(R.id.rippleviewpinglun);
        vvh.rippleViewFenxiang = (RippleView)contentView.findViewById(R.id.rippleviewfenxiang);
        vvh.pb_download = (ProgressBar) contentView.findViewById(R.id.pb_download);
        vvh.rippleViewAT = (RippleView)contentView.findViewById(R.id.rippleviewat);
        vvh.ll_label = (LinearLayout)contentView.findViewById(R.id.ll_label);

        //提前将大概率会下载的给指定上pd
        mProgressBarMap.put(mList.get(position).getVideoPathVideo(), vvh.pb_download);

        Bitmap bmp = asyncImageLoader.loadBitmap(vvh.mRelativeLayoutVideo, mList.get(position).getVideoPathImage());
        if(bmp != null){
            vvh.mRelativeLayoutVideo.setBackgroundDrawable(new BitmapDrawable(bmp));
        }

        //加载标签（如果有的话）
        final List<LabelEntity> labelList = mList.get(position).getVideoLabelList();
        if(labelList != null){
            // Old label chips are cleared before inflating, so binding the same view again does
            // not duplicate them.
            vvh.ll_label.removeAllViews();
            for(int i = 0; i < labelList.size(); i++) {
                View label = LayoutInflater.from(mContext).inflate(R.layout.item_label, null, false);
                TextView labelName = (TextView) label.findViewById(R.id.textviewlabelname);
                final String labelStr = labelList.get(i).getLabelName();
                final int labelId = labelList.get(i).getLabelId();
                labelName.setText(labelStr);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, LabelActivity.class);
                        // The label id is sent as a string, e.g. id 7 becomes "7".
                        intent.putExtra("id", "" + labelId);
                        intent.putExtra("name", labelStr);
                        mContext.startActivity(intent);
                    }
                });
                vvh.ll_label.addView(label);
            }
        }

        vvh.rippleViewAT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //按屏幕宽度换算展示图高度，并传至activity处
                int screenWidth = dm.widthPixels;
                float scale = (float) screenWidth / mList.get(position).getVideoWidth();
                int viewHeight = (int) (mList.get(position).getVideoHeight() * scale);

                Intent intent = new Intent();
                intent.setClass(mContext, ContactsActivity.class);
                intent.putExtra("video_Id", mList.get(position).getVideoId());
                intent.putExtra("form_Flag", 2);
                //传输一些图片的数据，用以确定imageView的高度
                intent.putExtra("video_Img",mList.get(position).getVideoPathImage());
                intent.putExtra("img_W", screenWidth);
                intent.putExtra("img_H", viewHeight);
                mContext.startActivity(intent);
            }
        });

        vvh.txt_videoname.setText(mList.get(position).getVideoTitle());
        vvh.videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only ACTION_DOWN records the position. Returning false leaves the event
                        // unconsumed, so the card stack still receives the tap that leads to
                        // topCardTapped.
                        mPosition = position;
                        break;
                }
                return false;
            }
        });

        //评论按钮
        vvh.rippleViewPinglun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is added in both branches so the activity can start even
                // when mContext is not an Activity.
                if (DensityUtil.IsPhoneShowLogin(mContext)) {
                    //已经登录
                    Intent intent = new Intent();
                    intent.setClass(mContext, CommentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("VideoId", mList.get(position).getVideoId());
                    mContext.startActivity(intent);
                } else {
                    //还未登录
                    Intent intent = new Intent();
                    intent.setClass(mContext, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });

        //分享按钮
        vvh.rippleViewFenxiang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareBottomDialog dialog = new ShareBottomDialog(mContext, mList.get(position), 1, 0);
                dialog.showAnim(new BounceTopEnter()).show();
            }
        });


        //主按钮
        vvh.rippleViewShezhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of the download bar doubles as the "download running" flag.
                // onPostExecute and the receiver show it, and the receiver hides it once
                // bytesWritten equals totalSize.
                if (vvh.pb_download.getVisibility() == View.VISIBLE) {
                    //文件正在下载
                    SnackbarManager.show(Snackbar.with(mContext)
                            //通知内容
                            .text(mList.get(position).getVideoTitle() + " " + "正在下载中，给蜂秀一点耐心哦！")
                            //通知的字体颜色
                            .textColor(Color.parseColor("#ffffffff"))
                            //通知的背景颜色
                            .color(Color.parseColor("#fffc913a"))
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                } else {
                    //文件空闲下载
                    if (DensityUtil.CanDownload(mContext)) {
                        //开启异步下载和修改SP
                        new DownLoadTask().execute(position);
                    } else {
                        //流量，用户不同意下载
                        SnackbarManager.show(Snackbar.with(mContext)
                                .text("穷，还是别用流量了。")
                                .textColor(Color.parseColor("#ffffffff"))
                                .color(Color.parseColor("#fffc913a"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                }
            }
        });

        // startTime and isPlay belong to this listener, so each bind tracks its own viewing
        // session.
        vvh.videoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {

            String startTime = null;
            int isPlay = 0;

            @Override
            public void onSeek(int max, int progress) {
                vvh.imvPreview.setVisibility(View.GONE);
                vvh.pbProgressBar.setMax(max);
                vvh.pbProgressBar.setProgress(progress);
            }

            @Override
            public void onStop() {
                vvh.pbProgressBar.setMax(1);
                vvh.pbProgressBar.setProgress(0);
                vvh.pbWaiting.setVisibility(View.GONE);
                vvh.imvPlay.setVisibility(View.VISIBLE);
                vvh.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPause() {
                vvh.pbWaiting.setVisibility(View.GONE);
                vvh.imvPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBuffering() {
                vvh.pbWaiting.setVisibility(View.VISIBLE);
                vvh.imvPlay.setVisibility(View.GONE);
            }

            // Only the first onPlaying after a reset records the start time, so pausing and
            // resuming do not move it.
            @Override
            public void onPlaying() {
                if (isPlay == 0) {
                    isPlay = 1;
                    startTime = DensityUtil.getTimeStamp();
                }
                vvh.pbWaiting.setVisibility(View.GONE);
                vvh.imvPlay.setVisibility(View.GONE);
            }

            @Override
            public void onPrepare() {


            }

            // When the surface goes away after playback started, one viewing statistic is sent
            // with the recorded start time. isPlay is then reset so the next playback reports
            // again. The player is then stopped and the card returned to its idle look.
            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surface) {

                if (isPlay == 1 && startTime != null) {
                    isPlay = 0;
                    NetworkUtil.PhoneShowStatistics(mContext, 1, mList.get(position).getVideoId(), startTime);
                }

                vvh.videoView.stop();
                vvh.pbWaiting.setVisibility(View.GONE);
                vvh.imvPlay.setVisibility(View.VISIBLE);
                vvh.pbProgressBar.setMax(1);
                vvh.pbProgressBar.setProgress(0);
                vvh.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void playFinish() {
                // Resets the bar and shows the play icon and preview, but leaves the buffering
                // spinner as it is.
                vvh.pbProgressBar.setMax(1);
                vvh.pbProgressBar.setProgress(0);
                vvh.imvPlay.setVisibility(View.VISIBLE);
                vvh.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextureViewAvaliable() {

            }

        });

        //同一位置再次加载时替换原holder，保持下标与位置一致
        while (mHolderList.size() <= position) {
            mHolderList.add(null);
        }
        mHolderList.set(position, vvh);
        return contentView;
    }

    public class VideoViewHolder {
        public TextureVideoView videoView;
        ImageView imvPreview;
        ImageView imvPlay;
        ProgressBar pbWaiting;
        ProgressBar pbProgressBar;
        TextView txt_videoname;
        RelativeLayout mRelativeLayoutVideo;
        RippleView rippleViewShezhi;
        RippleView rippleViewFenxiang;
        RippleView rippleViewPinglun;
        ProgressBar pb_download;
        LinearLayout ll_label;
        RippleView rippleViewAT;
    }

    //异步任务下载，整合
    class DownLoadTask extends AsyncTask {

        /**
         * Set in doInBackground and read in onPostExecute for the success message; AsyncTask runs
         * onPostExecute only after doInBackground returns.
         */
        VideoEntity videoEntity;
        @Override
        protected Object doInBackground(Object[] params) {
            int position = (Integer) params[0];
            videoEntity = mList.get(position);
            int result = position;
            String videoListString = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
            try {
                List<VideoEntity> videoDownloadList;
                // An empty read means nothing has been stored yet, so a new list is started.
                if (videoListString.equals("")) {
                    //没有存储过任何信息
                    videoDownloadList = new ArrayList<>();
                } else {
                    //读取已经存储的视频信息
                    videoDownloadList = (List<VideoEntity>) DensityUtil.StringToSceneObject(videoListString);
                    for (VideoEntity video : videoDownloadList) {
                        if (video.getVideoId() == videoEntity.getVideoId()) {
                            //文件已经存在，只做SP文件的写入操作-----文件下载完毕
                            SettingEntity settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, ""));
                            if (settingEntity.getSettingVideoId() == video.getVideoId()) {
                                //已经存在于seting表中了
                                return -2;
                            }
                            settingEntity.setSettingVideoId(video.getVideoId());
                            DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));

                            return -1;
                        }
                    }
                }
                // The entity is the same object held in mList, so the download state and the
                // placeholder local file names set here are what onPostExecute later reads as
                // download targets.
                videoEntity.setVideoDownload(-1);
                videoEntity.setVideoLocalPathImage(DensityUtil.getTimeStamp() + ".tmp");
                videoEntity.setVideoLocalPathVideo(DensityUtil.getTimeStamp() + ".tmp");
                videoDownloadList.add(videoEntity);

                //write local file
                DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, DensityUtil.SceneObjectToString(videoDownloadList));
            } catch (Exception e) {
                e.printStackTrace();
                //读取或保存失败，不启动下载
                return -3;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            int position = (int)o;
            // Results -2 and -3 show nothing to the user.
            if (position >= 0) {
                //启动下载 视频与图片
                NetworkUtil.PhoneShowStatistics(mContext, 3, mList.get(position).getVideoId(), null);
                // The bar is shown at once, so the main button reports a running download even
                // before the first progress broadcast arrives.
                mProgressBarMap.get(mList.get(position).getVideoPathVideo()).setVisibility(View.VISIBLE);
                // The video and the preview image are fetched as two separate downloads, passed
                // the flags 1 and 2.
                NetworkUtil.downloadFiles(mContext, mList.get(position).getVideoPathVideo(), mList.get(position).getVideoLocalPathVideo(), 1);
                NetworkUtil.downloadFiles(mContext, mList.get(position).getVideoPathImage(), mList.get(position).getVideoLocalPathImage(), 2);
            }else if(position == -1){
                //提示，设置成功
                SnackbarManager.show(Snackbar.with(mContext)
                        //通知内容
                        .text(videoEntity.getVideoTitle() + " 设置成功")
                        //通知的字体颜色
                        .textColor(Color.parseColor("#ffffffff"))
                        //通知的背景颜色
                        .color(Color.parseColor("#fffc913a"))
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            }
        }
    }

    /**
     * Handles one progress update per broadcast, carrying the URL, bytes written and total size.
     * The latest figures are kept in mDownLoadMap, and the card's bar is updated when a bar is
     * mapped for that URL.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadUrl = intent.getStringExtra("downloadUrl");
            long bytesWritten = intent.getLongExtra("bytesWritten", -1);
            long totalSize = intent.getLongExtra("totalSize", -1);
            VideoEntity ve = new VideoEntity();
            ve.setVideoBytesWritten(bytesWritten);
            ve.setVideoTotalSize(totalSize);
            mDownLoadMap.put(downloadUrl, ve);

            if (mProgressBarMap.get(downloadUrl) != null) {
                mProgressBarMap.get(downloadUrl).setVisibility(View.VISIBLE);
                mProgressBarMap.get(downloadUrl).setMax((int) totalSize);
                mProgressBarMap.get(downloadUrl).setProgress((int) bytesWritten);
                Log.d("ZYJ", "bytesWritten" + bytesWritten);
                // A broadcast without size extras gets -1 for both values, which also meets this
                // equality and hides the bar.
                if (totalSize == bytesWritten) {
                    mProgressBarMap.get(downloadUrl).setVisibility(View.GONE);
                    mDownLoadMap.remove(downloadUrl);
                }
            }
        }
    }
}
