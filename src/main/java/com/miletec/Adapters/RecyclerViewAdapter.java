/*
 * Shows a list of video cards, each with a video player, a cover image scaled to screen width, a
 * title, a time and tappable labels. Taps on any player go through setClick, which stops the
 * previously active holder and then steps the tapped player's state. The "setting" button runs
 * DownLoadTask, which either records a new download in stored data or marks an already saved video
 * as the current setting. The receiver registered in the constructor takes download progress by
 * URL and updates bars through mProgressBarMap, while mDownLoadMap remembers unfinished URLs so a
 * rebound card shows its bar again.
 */
package com.miletec.Adapters;

import android.app.Activity;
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
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.LabelActivity;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Recyclerview,含视频适配器
 *
 */

public class RecyclerViewAdapter extends
        RecyclerView.Adapter<RecyclerViewAdapter.VideoViewHolder> {

    MyItemClickListener myItemClickListener;
    /**
     * List inside the shared popup, created together with it; its item listener is replaced on
     * every show, so it acts on the position last passed to showPopupWindow.
     */
    ListView lv_group;
    /**
     * Created lazily on the first "more" tap and then reused by every card.
     */
    PopupWindow popupWindow;
    /**
     * Built in the constructor over a memory cache and a file cache in "cache/img_cache" on
     * external storage.
     */
    public AsyncImageLoader asyncImageLoader;
    List<VideoEntity> mVideoList;// 视频数据
    Context mContext;
    /**
     * Its widthPixels sets each card's width and the popup's width.
     */
    DisplayMetrics mDisplayMetrics;
    /**
     * Keyed by adapter position, the value is the holder last bound there; entries are overwritten
     * on rebind but not removed, so an old key can still point at a holder now bound elsewhere.
     */
    Map<Integer, VideoViewHolder> mVideoMap;// 缓存Holder
    /**
     * Keyed by video URL, so a download broadcast can find the progress bar of the holder that
     * shows that video; a rebind takes the holder's bar from the video it showed before.
     */
    Map<String, ProgressBar> mProgressBarMap;
    /**
     * The one holder setClick treats as active; tapping another holder stops this one first, so
     * setClick leaves at most one player running.
     */
    public VideoViewHolder lastPlayVideo = null;// 上一次播放的holder
    /**
     * Set only when setClick starts a fresh play; each holder's onPlaying reads it to pick the
     * video id for statistics.
     */
    public int mLastPosition = -1;// 上一次播放视频的位置
    public ReceiveBroadCast receiveBroadCast;
    /**
     * URL to an entity holding the latest byte counts from a broadcast; an entry exists only while
     * a download has reported progress and not finished, and binding shows the bar when it is
     * present.
     */
    Map<String, VideoEntity> mDownLoadMap = new HashMap<>();
    /**
     * Passed to ShareBottomDialog, and the value 2 makes the contacts choice finish the host
     * activity, which needs mContext to be an Activity.
     */
    public int classType;

    /**
     * The list is kept by reference, so item count and binding always read its current contents.
     * Registering the receiver here means progress broadcasts reach this adapter from construction
     * on.
     */
    public RecyclerViewAdapter(Context context, List<VideoEntity> dataSourceList, DisplayMetrics displayMetrics, int cType) {
        this.mContext = context;
        this.mVideoList = dataSourceList;
        this.classType = cType;
        mDisplayMetrics = displayMetrics;
        mVideoMap = new HashMap<>();
        mProgressBarMap = new HashMap<>();
        MemoryCache mcache = new MemoryCache();
        File sdCard = Environment.getExternalStorageDirectory();
        File cacheDir = new File(sdCard, "cache");
        FileCache fcache = new FileCache(mContext, cacheDir, "img_cache");
        DensityUtil.SetFileOfMediaHide(new File(DensityUtil.PS_IMAGELOCALPATH));
        DensityUtil.SetFileOfMediaHide(new File(cacheDir, "img_cache"));
        asyncImageLoader = new AsyncImageLoader(mContext, mcache, fcache);
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miletec.download");
        context.registerReceiver(receiveBroadCast, filter);
    }

    @Override
    public int getItemCount() {
        // Follows the backing list's size directly, so the list must not change without notifying
        // the adapter.
        return mVideoList.size();
    }

    /**
     * 根据播放器当前显示状态,修改Control的图标及显示隐藏
     *
     * @param vh
     */
    public void setClick(VideoViewHolder vh, final int position) {
        if (lastPlayVideo == null) {
            lastPlayVideo = vh;
        } else {
            // Tapping the holder that is already active skips the stop, so the state switch below
            // can pause or resume it.
            if (!vh.equals(lastPlayVideo)) {
                lastPlayVideo.textureVideoView.stop();
                lastPlayVideo.pbWaiting.setVisibility(View.GONE);
                lastPlayVideo.imvPlay.setVisibility(View.VISIBLE);
                lastPlayVideo = vh;
            }
        }

        TextureVideoView videoView = vh.textureVideoView;

        // States map to actions: INIT or RELEASE starts playback, PAUSE resumes, PLAYING pauses,
        // PREPARING stops; any other state leaves the player unchanged.
        if (videoView.getState() == TextureVideoView.MediaState.INIT
                || videoView.getState() == TextureVideoView.MediaState.RELEASE) {// 播放状态为未初始化或释放，则播放视频

            // Set before play so that the onPlaying callback reads this position.
            mLastPosition = position;

            // Plays from the remote video path, not the local download path.
            videoView.play(mVideoList.get(position).getVideoPathVideo());
            vh.pbWaiting.setVisibility(View.VISIBLE);
            vh.imvPlay.setVisibility(View.GONE);
        } else if (videoView.getState() == TextureVideoView.MediaState.PAUSE) {// 当前为暂停状态，则继续播放
            videoView.start();
            vh.pbWaiting.setVisibility(View.GONE);
            vh.imvPlay.setVisibility(View.GONE);
        } else if (videoView.getState() == TextureVideoView.MediaState.PLAYING) {// 播放状态为正在播放则暂停
            videoView.pause();
            vh.pbWaiting.setVisibility(View.GONE);
            vh.imvPlay.setVisibility(View.VISIBLE);
        } else if (videoView.getState() == TextureVideoView.MediaState.PREPARING) {// 播放状态为准备中则停止
            videoView.stop();
            vh.pbWaiting.setVisibility(View.GONE);
            vh.imvPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 播放指定位置的视频
     *
     * @param position
     */
    public void playVideo(int position) {
        if (mVideoMap != null && mVideoMap.size() > 0) {
            // 当指定位置视频不是播放状态时，播放该视频
            if (mVideoMap.get(position).textureVideoView.getState() != TextureVideoView.MediaState.PLAYING) {
                setClick(mVideoMap.get(position), position);
            }
        }
    }

    /**
     * 停止指定的视频
     *
     * @param position
     */
    public void stopVideo(int position) {
        // Only a PLAYING player is passed to setClick, which pauses it rather than releasing it.
        // Any exception, such as no holder recorded for the position, is swallowed and the call
        // does nothing.
        try {
            // 当指定位置视频是播放状态时，停止该视频
            if (mVideoMap.get(position).textureVideoView.getState() == TextureVideoView.MediaState.PLAYING) {
                setClick(mVideoMap.get(position), position);
            }
        } catch (Exception e) {
        }
    }

    public void setMyItemClickListener(
            MyItemClickListener myItemClickListener) {
        this.myItemClickListener = myItemClickListener;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        // Listeners below capture the final position parameter, not this field, so they are set
        // again on every bind.
        holder.position = position;
        mVideoMap.put(position, holder);// Record
        // The bar no longer answers for the video this holder showed before.
        mProgressBarMap.values().remove(holder.pb_download);
        // If two items share a video URL, the later bind owns the entry.
        mProgressBarMap.put(mVideoList.get(position).getVideoPathVideo(), holder.pb_download);
        holder.pb_download.setVisibility(View.GONE);
        // The bar shows only while a broadcast has reported this URL and it has not yet finished.
        if (mDownLoadMap.get(mVideoList.get(position).getVideoPathVideo()) != null) {
            holder.pb_download.setVisibility(View.VISIBLE);
        } else {
            holder.pb_download.setVisibility(View.GONE);
        }
        Bitmap bitmap = asyncImageLoader.loadBitmap(holder.mRelativeLayoutVideo, mVideoList.get(position).getVideoPathImage());
        // A null result from the loader falls back to the placeholder background.
        if (bitmap == null) {
            holder.mRelativeLayoutVideo.setBackgroundResource(R.mipmap.shipinbeijing);
        } else {
            holder.mRelativeLayoutVideo.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
        // 重新定义背景所在布局的大小
        int phoneWidth = mDisplayMetrics.widthPixels;
        ViewGroup.LayoutParams params = holder.mRelativeLayoutVideo
                .getLayoutParams();
        // The card takes the full screen width and keeps the video's aspect ratio: with a 1080 px
        // screen and a 640x360 video, proportion is 1.6875 and height is 607 after truncation.
        float proportion = (float) phoneWidth / (mVideoList.get(position).getVideoWidth());
        params.height = (int) (mVideoList.get(position).getVideoHeight() * proportion);
        params.width = phoneWidth;
        holder.mRelativeLayoutVideo.setLayoutParams(params);

        holder.textViewBiaoti.setText(mVideoList.get(position).getVideoTitle());
        // The operate time is turned into a string by concatenation before getStandardDate formats
        // it.
        holder.textViewShijian.setText(DensityUtil.getStandardDate("" + mVideoList.get(position).getVideoOperateTime()));
        final List<LabelEntity> labelList = mVideoList.get(position).getVideoLabelList();
        // Old label views are cleared on every bind, so a video without labels shows none.
        holder.ll_label.removeAllViews();
        if(labelList != null){
            for(int i = 0; i < labelList.size(); i++){
                // With a null parent the item root's layout params are not applied, so addView
                // gives the chip the LinearLayout's default wrap-content params.
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_label, null, false);
                TextView tv_tagName = (TextView)view.findViewById(R.id.textviewlabelname);
                // Name and id are copied into finals per iteration so each chip's listener opens
                // its own label.
                final String labelStr = labelList.get(i).getLabelName();
                final int labelId = labelList.get(i).getLabelId();
                tv_tagName.setText(labelStr);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, LabelActivity.class);
                        // The id is sent as a string extra, not an int.
                        intent.putExtra("id", "" + labelId);
                        intent.putExtra("name", labelStr);
                        mContext.startActivity(intent);
                    }
                });
                holder.ll_label.addView(view);
            }
        }
        // Every tap on the player goes through setClick, so the single-active-holder rule holds
        // for taps as well.
        holder.textureVideoView.setOnClickListener(new View.OnClickListener() {// 点击播放
            @Override
            public void onClick(View v) {
                setClick(holder, position);
            }
        });

        // 更多
        holder.rippleViewGengduo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupWindow(view, position);
            }
        });

        // 设置
        holder.rippleViewShezhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download bar's visibility is the sign that this video is already
                // downloading, so a second download is not started.
                if (holder.pb_download.getVisibility() == View.VISIBLE) {
                    SnackbarManager.show(Snackbar.with(mContext)
                            .text(mVideoList.get(position).getVideoTitle() + " 正在下载中，给蜂秀一点耐心哦！")
                            .textColor(Color.parseColor("#ffffffff"))
                            .color(Color.parseColor("#fffc913a"))
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                } else {
                    // When CanDownload refuses, only a message is shown and nothing is recorded.
                    if(DensityUtil.CanDownload(mContext)){
                        // Runs with the bind-time position, which the task uses to read the list.
                        new DownLoadTask().execute(position);
                    }else{
                        SnackbarManager.show(Snackbar.with(mContext)
                                .text("穷，还是别用流量了。")
                                .textColor(Color.parseColor("#ffffffff"))
                                .color(Color.parseColor("#fffc913a"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                }
            }
        });

        // 播放器状态监听器
        holder.textureVideoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {

            // Per-holder play session: isPlay is 0 or 1, and the id and start time are captured on
            // the first onPlaying and reported when the surface is destroyed.
            int isPlay = 0;
            int currentVideoId = -1;
            String startTime = null;

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Sends a type 1 statistic once per session; clearing isPlay and the id means a
                // later destroy without a new onPlaying sends nothing.
                if (isPlay == 1) {
                    if (currentVideoId != -1 && startTime != null) {
                        isPlay = 0;
                        NetworkUtil.PhoneShowStatistics(mContext, 1, currentVideoId, startTime);
                        currentVideoId = -1;
                    }
                }
                // Losing the surface stops playback and resets the card to its preview with an
                // empty progress bar.
                holder.textureVideoView.stop();// 停止播放
                holder.pbWaiting.setVisibility(View.GONE);// 隐藏等待
                holder.imvPlay.setVisibility(View.VISIBLE);// 显示播放图标
                // A max of 1 with progress 0 draws the bar empty whatever the previous length was.
                holder.pbProgressBar.setMax(1);// 进度初始0
                holder.pbProgressBar.setProgress(0);// 进度初始0
                holder.imvPreview.setVisibility(View.VISIBLE);// 显示预览图
            }

            @Override
            public void onPlaying() {
                // Only the first onPlaying after a reset records the id, so buffering and resuming
                // do not restart the session; the id comes from the adapter-wide mLastPosition.
                if (isPlay == 0) {
                    isPlay = 1;
                    currentVideoId = mVideoList.get(mLastPosition).getVideoId();
                    startTime = DensityUtil.getTimeStamp();
                }
                holder.pbWaiting.setVisibility(View.GONE);
                holder.imvPlay.setVisibility(View.GONE);
            }

            @Override
            public void onPrepare() {
            }

            @Override
            public void playFinish() {
                // Does not reset isPlay, so a finished video is reported only when its surface is
                // destroyed.
                holder.pbProgressBar.setMax(1);// 进度初始0
                holder.pbProgressBar.setProgress(0);// 进度初始0
                holder.imvPlay.setVisibility(View.VISIBLE);// 显示播放标识
                holder.imvPreview.setVisibility(View.VISIBLE);// 显示预览图
            }

            @Override
            public void onBuffering() {
                holder.pbWaiting.setVisibility(View.VISIBLE);// 显示等待菊花
                holder.imvPlay.setVisibility(View.GONE);// 隐藏播放标识
            }

            @Override
            public void onSeek(int max, int progress) {
                // Progress updates hide the preview, so the preview returns only on stop, finish
                // or surface loss.
                holder.imvPreview.setVisibility(View.GONE);// 隐藏预览图
                holder.pbProgressBar.setMax(max);// 设置长度
                holder.pbProgressBar.setProgress(progress);// 设置当前位置
            }

            @Override
            public void onStop() {
                holder.pbProgressBar.setMax(1);// 进度初始0
                holder.pbProgressBar.setProgress(0);// 进度初始0
                holder.pbWaiting.setVisibility(View.GONE);// 隐藏等待
                holder.imvPlay.setVisibility(View.VISIBLE);// 显示播放标识
                holder.imvPreview.setVisibility(View.VISIBLE);// 显示预览图
            }

            @Override
            public void onPause() {
                holder.pbWaiting.setVisibility(View.GONE);// 隐藏等待
                holder.imvPlay.setVisibility(View.VISIBLE);// 显示播放标识
            }

            @Override
            public void onTextureViewAvaliable() {
            }
        });

    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row RecyclerView layout params;
        // the views are looked up once here and reused on every bind.
        final View rootView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_recyclerview_more, parent, false);
        VideoViewHolder holder = new VideoViewHolder(rootView);
        holder.mRelativeLayoutVideo = (RelativeLayout) rootView
                .findViewById(R.id.video_relativelayout);// 背景图片布局
        holder.textureVideoView = (TextureVideoView) rootView
                .findViewById(R.id.textureview);// 一个视频
        holder.imvPreview = (ImageView) rootView
                .findViewById(R.id.imv_preview);// 一个视频预览图片
        holder.imvPlay = (ImageView) rootView
                .findViewById(R.id.imv_video_play);// 一个视频播放开始标识
        holder.pbWaiting = (ProgressBar) rootView
                .findViewById(R.id.pb_waiting);// 一个视频等待菊花
        holder.pbProgressBar = (ProgressBar) rootView
                .findViewById(R.id.progress_progressbar);// 一个视频进度条
        holder.rippleViewShezhi = (RippleView) rootView
                .findViewById(R.id.rippleviewshezhi);// 设置按钮
        holder.textViewBiaoti = (TextView) rootView
                .findViewById(R.id.textviewtitle);// 一个视频标题
        holder.textViewShijian = (TextView) rootView
                .findViewById(R.id.textviewtimer);// 一个视频时间
        holder.rippleViewGengduo = (RippleView) rootView
                .findViewById(R.id.rippleviewgengduo);// 更多按钮
        holder.pb_download = (ProgressBar) rootView.findViewById(R.id.pb_download);
        holder.ll_label = (LinearLayout)rootView.findViewById(R.id.ll_label);
        return holder;
    }

    /**
     * ViewHolder
     *
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mRelativeLayoutVideo;
        ProgressBar pbProgressBar;
        ProgressBar pbWaiting;
        ProgressBar pb_download;
        RippleView rippleViewShezhi;
        RippleView rippleViewPinglun;
        RippleView rippleViewFenxiang;
        RippleView rippleViewAT;
        RippleView rippleViewGengduo;
        TextView textViewBiaoti;
        TextView textViewShijian;
        ImageView imvPlay;
        ImageView imvPreview;
        TextureVideoView textureVideoView;
        /**
         * Updated on each bind; the click listeners use the captured parameter instead.
         */
        public int position;
        LinearLayout ll_label;

        public VideoViewHolder(View view) {
            super(view);
        }
    }

    public interface MyItemClickListener {
        public void onItemClick(View view, int postion);
    }

    /**
     * The popup is built once with a fixed two-row list, a quarter of the screen wide and two tab
     * heights tall. It is placed with its bottom at the anchor's top: an anchor at y 1500 with a
     * 144 px tab height gives a 288 px popup shown at y 1212.
     */
    private void showPopupWindow(View v, final int position) {
        if (popupWindow == null) {
            final LayoutInflater lay = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = lay.inflate(R.layout.popup, null);
            lv_group = (ListView) view.findViewById(R.id.popuplist);
            lv_group.setVerticalScrollBarEnabled(false);
            // The rows are fixed: index 0 is the contacts entry and index 1 is share; getView
            // inflates a new row each time and ignores the recycled view.
            lv_group.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public Object getItem(int i) {
                    return null;
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    View v = lay.inflate(R.layout.item_popup, null);
                    ImageView pop_image = (ImageView) v.findViewById(R.id.popupimg);
                    TextView pop_text = (TextView) v.findViewById(R.id.popuptext);
                    if (i == 0) {
                        pop_image.setImageResource(R.mipmap.tongxunluat);
                        pop_text.setText(" TA ");
                    } else {
                        pop_image.setImageResource(R.mipmap.icon_fx);
                        pop_text.setText("分享");
                    }
                    return v;
                }
            });
            popupWindow = new PopupWindow(view, mDisplayMetrics.widthPixels / 4, mContext.getResources().getDimensionPixelSize(R.dimen.tab_height) * 2);
        }
        // Focus, outside touch and a background drawable together let a touch outside the popup
        // close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        // 获取自身在屏幕上的位置
        v.getLocationOnScreen(location);
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - popupWindow.getHeight());
        // Set on every show, so the choice applies to the card that opened the popup this time.
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Opens contacts with the video id, flag 2, the cover URL and the same scaled
                // width and height the card uses.
                if (i == 0) {
                    int phoneWidth = mDisplayMetrics.widthPixels;
                    Intent mIntent = new Intent();
                    mIntent.setClass(mContext, ContactsActivity.class);
                    mIntent.putExtra("video_Id", mVideoList.get(position).getVideoId());
                    mIntent.putExtra("form_Flag", 2);
                    mIntent.putExtra("video_Img", mVideoList.get(position).getVideoPathImage());
                    mIntent.putExtra("img_W", phoneWidth);
                    float proportion = (float) phoneWidth / (float)mVideoList.get(position).getVideoWidth();
                    mIntent.putExtra("img_H", (int) (mVideoList.get(position).getVideoHeight() * proportion));
                    mContext.startActivity(mIntent);
                    if(classType == 2){
                        ((Activity)mContext).finish();
                    }
                } else {
                    // Opens the share dialog for this video with a bounce-in animation.
                    ShareBottomDialog dialog = new ShareBottomDialog(mContext, mVideoList.get(position), classType,0);
                    dialog.showAnim(new BounceTopEnter()).show();
                }
                // Either choice closes the popup.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

    }

    /**
     * 返回位置则开始下载；已下载过时返回 -2（已是当前设置）或 -1（设置成功）；读写失败返回 -3
     */
    class DownLoadTask extends AsyncTask {

        /**
         * Kept as a field so onPostExecute can show its title in the success message.
         */
        VideoEntity videoEntity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Results: the index (0 or more) means a new download was recorded and should start.
            // -1 means the video was already saved and is now the setting. -2 means it already was
            // the setting. -3 means reading or saving the stored data failed.
            int index = (int) params[0];
            videoEntity = mVideoList.get(index);
            // The saved videos are stored as one serialized string, and an empty value means
            // nothing has been saved yet.
            String data = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
            List<VideoEntity> videoList;
            try {
                if (data.equals("")) {
                    videoList = new ArrayList<>();
                } else {
                    videoList = (List<VideoEntity>) DensityUtil.StringToSceneObject(data);
                    // Videos are matched by id; a match changes only the stored setting and never
                    // adds a duplicate to the list.
                    for (VideoEntity ve : videoList) {
                        if (ve.getVideoId() == videoEntity.getVideoId()) {
                            String settingEntityStr = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
                            SettingEntity settingEntity = (SettingEntity)DensityUtil.StringToSceneObject(settingEntityStr);
                            // If the setting already names this video, nothing is written.
                            if(settingEntity.getSettingVideoId() == ve.getVideoId()){
                                return -2;
                            }else{
                                settingEntity.setSettingVideoId(ve.getVideoId());
                                settingEntityStr = DensityUtil.SceneObjectToString(settingEntity);
                                DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, settingEntityStr);
                                return -1;
                            }
                        }
                    }
                }
                // The entity is the same object held in mVideoList, so the local .tmp paths set
                // here are what onPostExecute reads for the download targets. getTimeStamp is
                // called once for each path.
                videoEntity.setVideoDownload(-1);
                videoEntity.setVideoLocalPathImage(DensityUtil.getTimeStamp()+ ".tmp");
                videoEntity.setVideoLocalPathVideo(DensityUtil.getTimeStamp() + ".tmp");
                videoList.add(videoEntity);
                data = DensityUtil.SceneObjectToString(videoList);
                DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, data);

            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was recorded, so no download starts.
                return -3;
            }
            return index;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The background result is always an Integer, so this cast does not fail.
            int position = (int) o;
            // A result of -2 or -3 does nothing here and shows no message.
            if(position >= 0) {
                // Sends a type 3 statistic for the new download before the transfers start.
                NetworkUtil.PhoneShowStatistics(mContext, 3, mVideoList.get(position).getVideoId(), null);
                // The bar is found by URL, so it is whichever holder last bound this video, if one
                // still shows it.
                if (mProgressBarMap.get(mVideoList.get(position).getVideoPathVideo()) != null)
                    mProgressBarMap.get(mVideoList.get(position).getVideoPathVideo()).setVisibility(View.VISIBLE);
                // Video and image are fetched as separate downloads, type 1 and type 2, from the
                // remote paths to the local paths set in the background step.
                NetworkUtil.downloadFiles(mContext, mVideoList.get(position).getVideoPathVideo(), mVideoList.get(position).getVideoLocalPathVideo(), 1);
                NetworkUtil.downloadFiles(mContext, mVideoList.get(position).getVideoPathImage(), mVideoList.get(position).getVideoLocalPathImage(), 2);
            }else if(position == -1){
                SnackbarManager.show(Snackbar.with(mContext)
                        .text(videoEntity.getVideoTitle() + " 设置成功")
                        .textColor(Color.parseColor("#ffffffff"))
                        .color(Color.parseColor("#fffc913a"))
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            }
        }
    }

    /**
     * Each broadcast carries one URL's progress; missing counts default to -1.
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
            // Each broadcast replaces the URL's earlier entry, so only the latest counts are kept.
            mDownLoadMap.put(downloadUrl, ve);
            if (mProgressBarMap.get(downloadUrl) != null) {
                // The bar's max is the total size and its progress is the bytes written so far, so
                // the fill matches the ratio; for example 2000 of 8000 bytes fills a quarter.
                mProgressBarMap.get(downloadUrl).setMax((int) totalSize);
                mProgressBarMap.get(downloadUrl).setProgress((int) bytesWritten);
                // The download counts as finished only when the two counts are exactly equal.
                if (totalSize == bytesWritten) {
                    mProgressBarMap.get(downloadUrl).setVisibility(View.GONE);
                }
            }
            // A finished download's URL entry is removed whether or not a bar is bound, so a rebind
            // in any list hides the bar.
            if (totalSize == bytesWritten) {
                mDownLoadMap.remove(downloadUrl);
            }
        }
    }

}
