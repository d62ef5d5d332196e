/*
 * Shows a feed of videos, each row sized to the screen width, with a thumbnail background, sender
 * and recipient names, title, time and inline playback in a TextureVideoView. setClick keeps one
 * row playing at a time by stopping the previously tapped holder, then steps the tapped view
 * through play, pause, resume or stop by its state; playVideo and stopVideo drive the same toggle
 * by position through mVideoMap. The settings button runs DownLoadTask, which adds the video to a
 * locally saved list and starts its video and image downloads, or makes an already saved video the
 * current setting. A per-row state listener updates the overlays and sends a playback statistic
 * when the surface is destroyed.
 */
package com.miletec.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.AsyncImageLoader;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.FileCache;
import com.miletec.Utils.MemoryCache;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.TextureVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewCircleAdapter extends RecyclerView.Adapter<RecyclerViewCircleAdapter.VideoViewHolder> {

    List<VideoEntity> mVideoList;
    DisplayMetrics mDisplayMetrics;
    Context mContext;
    Map<Integer, VideoViewHolder> mVideoMap;
    Map<String, VideoEntity> mDownLoadMap = new HashMap<String, VideoEntity>();
    /**
     * Written by setClick just before a fresh play() and read by onPlaying to pick the video id
     * for statistics. It therefore names the last row started, not necessarily the row whose
     * listener fires.
     */
    public int mLastPosition = -1;//当前正在播放的视频position

    public RecyclerViewCircleAdapter(Context mContext, List<VideoEntity> mVideoList, DisplayMetrics mDisplayMetrics) {
        this.mContext = mContext;
        this.mVideoList = mVideoList;
        this.mDisplayMetrics = mDisplayMetrics;
        mVideoMap = new HashMap<Integer, VideoViewHolder>();
        mProgressBarMap = new HashMap<String, ProgressBar>();
        // Thumbnails load through a memory cache backed by files under <external
        // storage>/cache/img_cache. Both that directory and DensityUtil.PS_IMAGELOCALPATH pass
        // through SetFileOfMediaHide before the loader is built.
        MemoryCache mcache = new MemoryCache();
        File sdCard = Environment.getExternalStorageDirectory();
        File cacheDir = new File(sdCard, "cache");
        FileCache fcache = new FileCache(mContext, cacheDir, "img_cache");
        DensityUtil.SetFileOfMediaHide(new File(DensityUtil.PS_IMAGELOCALPATH));
        DensityUtil.SetFileOfMediaHide(new File(cacheDir, "img_cache"));
        asyncImageLoader = new AsyncImageLoader(mContext, mcache, fcache);
    }

    @Override
    public int getItemCount() {
        return mVideoList.size();
    }

    /**
     * Holds the holder that setClick last switched to. It is compared with equals, which
     * VideoViewHolder does not override.
     */
    public  VideoViewHolder lastPlayVideo = null;

    /**
     * Toggles one row's playback according to the state its TextureVideoView reports. When another
     * row is tapped, the previous holder is halted first so that only one row plays.
     */
    public void setClick(final VideoViewHolder viewHolder, final int position) {
        if (lastPlayVideo == null){
            lastPlayVideo = viewHolder;
        }else if (!viewHolder.equals(lastPlayVideo)){
            lastPlayVideo.textureVideoView.stop();
            lastPlayVideo.pbWaiting.setVisibility(View.GONE);
            lastPlayVideo.imvPlay.setVisibility(View.VISIBLE);
            lastPlayVideo = viewHolder;
        }

        TextureVideoView textureView = viewHolder.textureVideoView;
        // Starts fresh from the remote path and shows the waiting spinner until onPlaying hides
        // it. mLastPosition is set before play() so that onPlaying reads this entry.
        if (textureView.getState() == TextureVideoView.MediaState.INIT || textureView.getState() == TextureVideoView.MediaState.RELEASE) {
            mLastPosition = position;
            textureView.play(mVideoList.get(position).getVideoPathVideo());
            viewHolder.pbWaiting.setVisibility(View.VISIBLE);
            viewHolder.imvPlay.setVisibility(View.GONE);
        } else if (textureView.getState() == TextureVideoView.MediaState.PAUSE) {
            textureView.start();
            viewHolder.pbWaiting.setVisibility(View.GONE);
            viewHolder.imvPlay.setVisibility(View.GONE);
        } else if (textureView.getState() == TextureVideoView.MediaState.PLAYING) {
            textureView.pause();
            viewHolder.pbWaiting.setVisibility(View.GONE);
            viewHolder.imvPlay.setVisibility(View.VISIBLE);
        } else if(textureView.getState() == TextureVideoView.MediaState.PREPARING) {
            textureView.stop();
            viewHolder.pbWaiting.setVisibility(View.GONE);
            viewHolder.imvPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts or resumes the row at position unless it is already playing. That position must have
     * been bound, since its holder comes from mVideoMap.
     */
    public void playVideo(int position) {
        if ((mVideoMap != null) && (mVideoMap.size() > 0)) {
            if (mVideoMap.get(position).textureVideoView.getState() != TextureVideoView.MediaState.PLAYING) {
                setClick(mVideoMap.get(position), position);
            }
        }
    }

    /**
     * Pauses the row at position only when it is PLAYING, through setClick's PLAYING branch. Any
     * exception, such as one from an unbound position, is swallowed.
     */
    public void stopVideo(int position) {
        try {
            if (mVideoMap.get(position).textureVideoView.getState() == TextureVideoView.MediaState.PLAYING) {
                setClick(mVideoMap.get(position), position);
            }
        } catch (Exception e){
        }
    }

    /** 展示图片 **/
    AsyncImageLoader asyncImageLoader;

    @Override
    public void onBindViewHolder(final VideoViewHolder viewHolder, final int position) {
        viewHolder.position = position;
        // Holders are recycled, so one holder can stay listed under an older position as well as
        // this one until that position is bound again.
        mVideoMap.put(position, viewHolder);

        // A null bitmap leaves the default background in place of the thumbnail.
        Bitmap bmp = asyncImageLoader.loadBitmap(viewHolder.mRelativeLayoutVideo, mVideoList.get(position).getVideoPathImage());
        if (bmp == null) {
            viewHolder.mRelativeLayoutVideo.setBackgroundResource(R.mipmap.shipinbeijing);
        } else {
            viewHolder.mRelativeLayoutVideo.setBackgroundDrawable(new BitmapDrawable(bmp));
        }

        int screenWidth = mDisplayMetrics.widthPixels;
        final ViewGroup.LayoutParams videoLayoutParams = viewHolder.mRelativeLayoutVideo.getLayoutParams();
        // Row width is the screen width and height keeps the video's aspect ratio: a 1080-pixel
        // screen and a 540x960 video give scale 2.0 and height 1920.
        float scale = (float) screenWidth / mVideoList.get(position).getVideoWidth();
        videoLayoutParams.height = (int)(mVideoList.get(position).getVideoHeight() * scale);
        videoLayoutParams.width = screenWidth;
        viewHolder.mRelativeLayoutVideo.setLayoutParams(videoLayoutParams);

        UserEntity userEntity = null;
        // The saved user is read as a serialized string and deserialized below.
        String userStr = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
        try {
            // When the stored user is missing or fails to deserialize, userEntity stays null and the
            // row is shown as one the user received.
            userEntity = (UserEntity)DensityUtil.StringToSceneObject(userStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // An empty contact name means no match, so the raw number is shown instead.
        String toContactName = DensityUtil.getContactNameFromPhoneNum(mContext, mVideoList.get(position).getNumberTo());

        if(toContactName.equals("")){
            toContactName = mVideoList.get(position).getNumberTo();
        }
        // When the saved user sent the video, the sender slot shows the user's name, or the fixed
        // self label if that name is empty, and the recipient slot shows the contact. Otherwise
        // the sender is the contact or number and the recipient is the user or that label.
        if(userEntity != null && userEntity.getUserPhone().equals(mVideoList.get(position).getNumberFrom())){
            viewHolder.textViewFrom.setText(userEntity.getUserName().equals("") ? "我" : userEntity.getUserName());
            viewHolder.textViewTo.setText(toContactName);
        }else{
            String fromContactName = DensityUtil.getContactNameFromPhoneNum(mContext, mVideoList.get(position).getNumberFrom());
            if(fromContactName.equals("")){
                fromContactName = mVideoList.get(position).getNumberFrom();
            }
            viewHolder.textViewFrom.setText(fromContactName);
            viewHolder.textViewTo.setText(userEntity == null || userEntity.getUserName().equals("") ? "我" : userEntity.getUserName());
        }

        viewHolder.textViewBiaoti.setText(mVideoList.get(position).getVideoTitle());
        // The operate time is turned into a String by concatenation before formatting.
        viewHolder.textViewShijian.setText(DensityUtil.getStandardDate("" + mVideoList.get(position).getVideoOperateTime()));

        /** 点击图片播放、暂停**/
        viewHolder.textureVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setClick(viewHolder, position);
            }
        });

        /** 设置铃声 **/
        viewHolder.rippleviewshezhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving runs only when DensityUtil.CanDownload allows it; otherwise a short
                // snackbar is shown instead.
                if(DensityUtil.CanDownload(mContext)) {
                    new DownLoadTask().execute(position);
                }else{
                    SnackbarManager.show(Snackbar.with(mContext).text("穷，还是别用流量了。").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                }
            }
        });

        /** 打开联系人页面 **/
        viewHolder.rippleViewAT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // img_W and img_H come from the same layout params object set above, so they carry
                // the row size computed at the latest bind.
                Intent intent = new Intent();
                intent.setClass(mContext, ContactsActivity.class);
                intent.putExtra("video_Id", mVideoList.get(position).getVideoId());
                intent.putExtra("form_Flag", 1);
                intent.putExtra("video_Img", mVideoList.get(position).getVideoPathImage());
                intent.putExtra("img_W", videoLayoutParams.width);
                intent.putExtra("img_H", videoLayoutParams.height);
                mContext.startActivity(intent);
            }
        });

        // Each bind creates a new listener with its own isPlay, currentVideoId and startTime.
        viewHolder.textureVideoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {
            // isPlay is 1 from the first onPlaying of a session until the surface is destroyed,
            // which keeps later onPlaying calls from resetting the start time.
            int isPlay = 0;
            int currentVideoId = -1;
            String startTime = null;

            @Override
            public void onPlaying() {
                if(isPlay == 0){
                    isPlay = 1;
                    currentVideoId = mVideoList.get(mLastPosition).getVideoId();
                    startTime = DensityUtil.getTimeStamp();
                }
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.GONE);
            }

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // A type 1 statistic is sent only for a session that recorded an id and a start
                // time. isPlay and currentVideoId are then cleared so the next onPlaying starts a
                // new session.
                if(isPlay == 1){
                    if(currentVideoId != -1 && startTime != null){
                        isPlay = 0;
                        NetworkUtil.PhoneShowStatistics(mContext, 1, currentVideoId, startTime);
                        currentVideoId = -1;
                    }
                }
                // Whatever the session state, losing the surface stops playback and restores the
                // idle overlays with an empty progress bar.
                viewHolder.textureVideoView.stop();
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                // A max of 1 with progress 0 draws an empty bar.
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);

            }

            @Override
            public void onTextureViewAvaliable() {

            }

            @Override
            public void onSeek(int progressmax, int progress) {
                // Progress updates hide the preview image and show the position against the
                // maximum the view reports.
                viewHolder.imvPreview.setVisibility(View.GONE);
                viewHolder.pbProgressBar.setMax(progressmax);
                viewHolder.pbProgressBar.setProgress(progress);
            }

            @Override
            public void onStop() {
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepare() {

            }

            @Override
            public void onPause() {
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBuffering() {
                viewHolder.pbWaiting.setVisibility(View.VISIBLE);
                viewHolder.imvPlay.setVisibility(View.GONE);
            }

            @Override
            public void playFinish() {
                // Finishing resets the bar and shows the play icon and preview, as onStop does,
                // without touching the waiting spinner.
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false; the RecyclerView adds the row.
        View containerView = LayoutInflater.from(mContext).inflate(R.layout.item_recyclerviewcircle, viewGroup, false);
        VideoViewHolder videoViewHolder = new VideoViewHolder(containerView);

        videoViewHolder.mRelativeLayoutVideo = (RelativeLayout)containerView.findViewById(R.id.video_relativelayout);
        videoViewHolder.textureVideoView = (TextureVideoView)containerView.findViewById(R.id.textureview);
        videoViewHolder.imvPreview = (ImageView)containerView.findViewById(R.id.imv_preview);
        videoViewHolder.imvPlay = (ImageView)containerView.findViewById(R.id.imv_video_play);
        videoViewHolder.pbWaiting = (ProgressBar)containerView.findViewById(R.id.pb_waiting);
        videoViewHolder.pbProgressBar = (ProgressBar)containerView.findViewById(R.id.progress_progressbar);
        videoViewHolder.textViewBiaoti = (TextView)containerView.findViewById(R.id.textviewtitle);
        videoViewHolder.textViewShijian = (TextView)containerView.findViewById(R.id.textviewtimer);
        videoViewHolder.textViewFrom = (TextView)containerView.findViewById(R.id.from);
        videoViewHolder.textViewTo = (TextView)containerView.findViewById(R.id.to) ;
        videoViewHolder.rippleViewAT = (RippleView)containerView.findViewById(R.id.rippleviewat);
        videoViewHolder.iv_at = (ImageView)containerView.findViewById(R.id.iv_at);
        videoViewHolder.rippleviewshezhi = (RippleView)containerView.findViewById(R.id.rippleviewshezhi);
        return videoViewHolder;
    }

    /**
     * Adds the video to the saved local ringtone list. It returns the position to start a
     * download, -1 when a video already saved becomes the setting, -2 when it is already the
     * setting, or -3 when reading or saving the stored data failed.
     */
    class DownLoadTask extends AsyncTask{
        /**
         * Kept for onPostExecute, which uses its title in the snackbar for result -1.
         */
        VideoEntity videoEntity;
        @Override
        protected Object doInBackground(Object... objects) {
            // The raw AsyncTask passes the position boxed as an Integer, and this cast unboxes it.
            int postion = (int)objects[0];
            videoEntity = mVideoList.get(postion);
            List<VideoEntity> videoDownloadList = null;
            // An empty stored string means no video has been saved yet, so a new list is started.
            String videoListString = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
            try {
                if (videoListString.equals("")) {
                    videoDownloadList = new ArrayList<VideoEntity>();
                } else {
                    videoDownloadList = (List<VideoEntity>) DensityUtil.StringToSceneObject(videoListString);
                    // Videos match by id. A saved match never adds a second copy; it is only
                    // compared against the stored SettingEntity.
                    for(VideoEntity video : videoDownloadList){
                        if(video.getVideoId() == videoEntity.getVideoId()){
                            SettingEntity settingEntity = (SettingEntity)DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, ""));
                            if(settingEntity.getSettingVideoId() == video.getVideoId()){
                                return -2;
                            }else{
                                settingEntity.setSettingVideoId(video.getVideoId());
                                DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                                return -1;
                            }
                        }
                    }
                }
                videoEntity.setFlag(1);//1为本地铃声
                // The entity is the same object held in mVideoList. These download flag and
                // timestamp-based .tmp local names are therefore what onPostExecute later reads.
                videoEntity.setVideoDownload(-1);
                videoEntity.setVideoLocalPathImage(DensityUtil.getTimeStamp() + ".tmp");
                videoEntity.setVideoLocalPathVideo(DensityUtil.getTimeStamp() + ".tmp");
                videoDownloadList.add(videoEntity);
                // The whole list, including the new entry, is serialized and written back under
                // VideoEntity.PS_VIDEOS.
                DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, DensityUtil.SceneObjectToString(videoDownloadList));
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was recorded, so no download starts.
                return -3;
            }
            return postion;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The result is always a boxed Integer from doInBackground.
            int postion = (int)o;
            // Only a non-negative result starts the downloads and sends the download record
            // (statistics type 3); -2 and -3 are silent.
            if(postion >= 0) {
                NetworkUtil.PhoneShowStatistics(mContext, 3, mVideoList.get(postion).getVideoId(), null);
                // The video goes with kind 1 and its image with kind 2, both to the .tmp paths set
                // in doInBackground.
                NetworkUtil.downloadFiles(mContext, mVideoList.get(postion).getVideoPathVideo(), mVideoList.get(postion).getVideoLocalPathVideo(), 1);
                NetworkUtil.downloadFiles(mContext, mVideoList.get(postion).getVideoPathImage(), mVideoList.get(postion).getVideoLocalPathImage(), 2);
            }else if(postion == -1){
                // Result -1 confirms the new setting with the video title.
                SnackbarManager.show(Snackbar.with(mContext).text(videoEntity.getVideoTitle() + " 设置成功").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            }
        }
    }

    Map<String, ProgressBar> mProgressBarMap;

    /**
     * Views are looked up once in onCreateViewHolder; position is rewritten at each bind.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        TextureVideoView textureVideoView;
        ImageView imvPreview;
        ImageView imvPlay;
        ImageView iv_at;
        ProgressBar pbWaiting;
        ProgressBar pbProgressBar;
        public int position;
        RelativeLayout mRelativeLayoutVideo;
        ProgressBar pb_download;
        RippleView rippleViewAT;
        RippleView rippleviewshezhi;
        TextView textViewFrom;
        TextView textViewTo;
        TextView textViewBiaoti;
        TextView textViewShijian;

        public VideoViewHolder(View containerView) {
            super(containerView);
        }
    }
}
