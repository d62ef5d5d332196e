/*
 * Binds a list of video items into RecyclerView rows and drives each row's inline player, download
 * button and action popup. Each row is scaled to the screen width, gets its cover image through
 * AsyncImageLoader, a numbered play icon for the first ten positions, and clickable label chips.
 * setClick keeps one active player by stopping the previously tapped holder, and playVideo and
 * stopVideo reach players by position through mVideoMap. A download first saves the item in
 * locally stored data through DownLoadTask and then starts the file transfers. The receiver
 * registered in the constructor pushes progress into mDownLoadMap and into the bars mapped by URL
 * in mProgressBarMap.
 */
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
import android.support.v4.view.ViewPager;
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
import java.util.List;
import java.util.Map;

public class RecyclerViewTopAdapter extends
        RecyclerView.Adapter<RecyclerViewTopAdapter.VideoViewHolder> {

    /**
     * Holder most recently tapped through setClick; when a different holder is tapped, its video
     * is stopped first, so setClick leaves only one row's player running.
     */
    public VideoViewHolder lastPlayVideo = null;// 记录当前正在播放的视频
    /**
     * Position of the video last started from the INIT or RELEASE state in setClick, and -1 before
     * any start; onPlaying reads it to choose the video id for play statistics.
     */
    public int mLastPosition = -1;
    Context mContext;
    List<VideoEntity> mVideoList;
    /**
     * Latest download progress per video URL, filled by ReceiveBroadCast and cleared when an
     * update reports bytes written equal to total size; onBindViewHolder shows the download bar
     * for any URL still present here.
     */
    Map<String, VideoEntity> mDownLoadMap = new HashMap<String, VideoEntity>();
    PopupWindow popupWindow;
    ListView lv_group;
    public AsyncImageLoader asyncImageLoader;// 异步加载图片的操作类
    DisplayMetrics mDisplayMetrics;
    /**
     * Holder most recently bound at each adapter position, so playVideo and stopVideo can reach a
     * row's player by position; entries are overwritten on rebind and never removed here.
     */
    Map<Integer, VideoViewHolder> mVideoMap;
    /**
     * Maps a video URL to the download bar last bound for it, so broadcasts can update progress
     * for items that are on screen; a rebind takes the bar from the video it showed before.
     */
    Map<String, ProgressBar> mProgressBarMap;
    public ReceiveBroadCast receiveBroadCast;
    /**
     * Passed through unchanged to ShareBottomDialog when the share action is chosen.
     */
    public int classType;
    MyItemClickListener myItemClickListener;

    // 1、定义一个回调接口
    public interface MyItemClickListener {
        public void onItemClick(View view, int postion);
    }

    public RecyclerViewTopAdapter(Context context, List<VideoEntity> videos,
                                  DisplayMetrics dm, int classType) {
        mContext = context;
        mVideoList = videos;
        this.classType = classType;
        mDisplayMetrics = dm;
        mVideoMap = new HashMap<Integer, RecyclerViewTopAdapter.VideoViewHolder>();
        mProgressBarMap = new HashMap<String, ProgressBar>();
        // Images are cached in memory and in an "img_cache" directory under "cache" on external
        // storage; both directories go through SetFileOfMediaHide before the loader is built.
        MemoryCache mcache = new MemoryCache();
        File sdCard = Environment.getExternalStorageDirectory();
        File cacheDir = new File(sdCard, "cache");
        FileCache fcache = new FileCache(mContext, cacheDir, "img_cache");
        DensityUtil.SetFileOfMediaHide(new File(DensityUtil.PS_IMAGELOCALPATH));
        DensityUtil.SetFileOfMediaHide(new File(cacheDir, "img_cache"));
        asyncImageLoader = new AsyncImageLoader(mContext, mcache, fcache);
        // The receiver is registered on the given context for "com.miletec.download" broadcasts,
        // so progress updates start arriving as soon as the adapter exists.
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miletec.download");
        context.registerReceiver(receiveBroadCast, filter);
    }

    @Override
    public int getItemCount() {
        return mVideoList.size();
    }

    // 视频播放状态变化
    public void setClick(VideoViewHolder holder, int position) {
        // Tapping a different holder stops the earlier one and restores its play icon before the
        // tapped holder takes its place; tapping the same holder skips this, so the state switch
        // below toggles it. Example: row 2 is playing and row 5 is tapped; row 2 is stopped, then
        // row 5, still in INIT, starts loading with its spinner shown.
        if (lastPlayVideo == null) {
            lastPlayVideo = holder;
        } else {
            if (!holder.equals(lastPlayVideo)) {// 之前有视频播放
                lastPlayVideo.textureVideoView.stop();
                lastPlayVideo.pbWaiting.setVisibility(View.GONE);
                lastPlayVideo.imvPlay.setVisibility(View.VISIBLE);
                lastPlayVideo = holder;// 当前播放的视频改变
            }
        }
        TextureVideoView video = holder.textureVideoView;
        // INIT or RELEASE starts loading the item's video URL and shows the waiting spinner; PAUSE
        // resumes; PLAYING pauses and shows the play icon; PREPARING stops. Any other state
        // changes nothing.
        if (video.getState() == TextureVideoView.MediaState.INIT
                || video.getState() == TextureVideoView.MediaState.RELEASE) {
            // Set only on a fresh start, so the statistics taken in onPlaying use the position
            // whose load began last.
            mLastPosition = position;

            video.play(mVideoList.get(position).getVideoPathVideo());
            holder.pbWaiting.setVisibility(View.VISIBLE);
            holder.imvPlay.setVisibility(View.GONE);
        } else if (video.getState() == TextureVideoView.MediaState.PAUSE) {
            video.start();
            holder.pbWaiting.setVisibility(View.GONE);
            holder.imvPlay.setVisibility(View.GONE);
        } else if (video.getState() == TextureVideoView.MediaState.PLAYING) {
            video.pause();
            holder.pbWaiting.setVisibility(View.GONE);
            holder.imvPlay.setVisibility(View.VISIBLE);
        } else if (video.getState() == TextureVideoView.MediaState.PREPARING) {
            video.stop();
            holder.pbWaiting.setVisibility(View.GONE);
            holder.imvPlay.setVisibility(View.VISIBLE);
        }
    }

    public void playVideo(int position) {
        // Acts only once some holder has been bound and the holder at this position is not
        // PLAYING; because setClick toggles, this starts a fresh or released player, resumes a
        // paused one, or stops one still preparing.
        if (mVideoMap != null && mVideoMap.size() > 0 && mVideoMap.get(position).textureVideoView.getState() != TextureVideoView.MediaState.PLAYING) {
            setClick(mVideoMap.get(position), position);
        }
    }

    public void stopVideo(int position) {
        try {
            // Only a PLAYING player is passed on, which setClick then pauses. Any exception here
            // is caught and ignored, so a position with no recorded holder changes nothing.
            if (mVideoMap.get(position).textureVideoView.getState() == TextureVideoView.MediaState.PLAYING) {
                setClick(mVideoMap.get(position), position);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 2、创建一个回调方法，用于提供给外部调用设置
     *
     * @param myItemClickListener
     */
    public void setMyItemClickListener(MyItemClickListener myItemClickListener) {
        this.myItemClickListener = myItemClickListener;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder viewHolder,
                                 final int position) {
        // The holder remembers its latest position and becomes the entry for that position in
        // mVideoMap.
        viewHolder.position = position;
        mVideoMap.put(position, viewHolder);
        // Removing this bar from the URL it served before remapping it keeps each bar under at
        // most one URL, so broadcasts for a video no longer shown in this row stop reaching it.
        // Collection.remove on values() drops a single matching entry.
        mProgressBarMap.values().remove(viewHolder.pb_download);
        mProgressBarMap.put(mVideoList.get(position).getVideoPathVideo(),
                viewHolder.pb_download);
        // The bar is hidden first and shown again only while mDownLoadMap still holds an
        // unfinished entry for this URL, so a recycled row does not keep another video's bar.
        viewHolder.pb_download.setVisibility(View.GONE);
        if (mDownLoadMap.get(mVideoList.get(position).getVideoPathVideo()) != null) {
            viewHolder.pb_download.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pb_download.setVisibility(View.GONE);
        }
        // When loadBitmap gives back null, the row gets the shipinbeijing placeholder background
        // instead of a cover image.
        Bitmap bitmapTmp = asyncImageLoader.loadBitmap(
                viewHolder.mRelativeLayoutVideo,
                mVideoList.get(position).getVideoPathImage());
        if (bitmapTmp == null) {
            viewHolder.mRelativeLayoutVideo.setBackgroundResource(R.mipmap.shipinbeijing);
        } else {
            viewHolder.mRelativeLayoutVideo.setBackgroundDrawable(new BitmapDrawable(bitmapTmp));
        }
        // Positions 0 to 9 get play icons running from list_play_ten down to list_play_one; any
        // other position sets no icon here.
        switch (position) {
            case 0:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_ten);
                break;
            case 1:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_nine);
                break;
            case 2:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_eight);
                break;
            case 3:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_seven);
                break;
            case 4:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_six);
                break;
            case 5:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_five);
                break;
            case 6:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_four);
                break;
            case 7:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_three);
                break;
            case 8:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_two);
                break;
            case 9:
                viewHolder.imvPlay
                        .setBackgroundResource(R.mipmap.list_play_one);
                break;
        }

        // The row takes the full screen width and a height that keeps the video's aspect ratio.
        // Example: a 1080-pixel-wide screen and a 540×960 video give scale 2.0 and a row
        // 1080×1920.
        final int deviceWidth = mDisplayMetrics.widthPixels;
        ViewGroup.LayoutParams layoutParams = viewHolder.mRelativeLayoutVideo
                .getLayoutParams();
        float scale = (float) deviceWidth / mVideoList.get(position).getVideoWidth();
        layoutParams.height = (int) (mVideoList.get(position).getVideoHeight() * scale);
        layoutParams.width = deviceWidth;
        viewHolder.mRelativeLayoutVideo.setLayoutParams(layoutParams);

        viewHolder.textViewBiaoti.setText(mVideoList.get(position)
                .getVideoTitle());
        // The operate time is turned into a string by concatenation before getStandardDate formats
        // it.
        viewHolder.textViewShijian.setText(DensityUtil
                .getStandardDate(mVideoList.get(position).getVideoOperateTime()
                        + ""));
        List<LabelEntity> labelList = mVideoList.get(position)
                .getVideoLabelList();
        // Labels are cleared on every bind, so an item without labels shows none.
        viewHolder.ll_label.removeAllViews();
        // A null label list leaves the container empty.
        if (labelList != null) {
            for (int i = 0; i < labelList.size(); i++) {
                // Each label is a fresh item_label view; its click opens LabelActivity with the
                // label id as a string under "id" and the label text under "name", taken from the
                // final locals captured for that chip.
                View viewLabel = LayoutInflater.from(mContext).inflate(
                        R.layout.item_label, null, false);
                TextView labelName = (TextView) viewLabel
                        .findViewById(R.id.textviewlabelname);
                final String labelStr = labelList.get(i).getLabelName();
                final int labelId = labelList.get(i).getLabelId();
                labelName.setText(labelStr);
                viewLabel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, LabelActivity.class);
                        intent.putExtra("id", labelId + "");
                        intent.putExtra("name", labelStr);
                        mContext.startActivity(intent);
                    }
                });
                viewHolder.ll_label.addView(viewLabel);
            }
        }

        // Click listeners set here replace those from any earlier bind of the same holder, so they
        // always use this bind's holder and position.
        viewHolder.textureVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClick(viewHolder, position);
            }
        });

        viewHolder.rippleViewGengduo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v, position);
            }
        });

        viewHolder.rippleViewShezhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible download bar is taken to mean a download is under way, so only a
                // snackbar is shown and no second task starts. Otherwise CanDownload decides
                // between starting DownLoadTask for this position and a snackbar.
                if (viewHolder.pb_download.getVisibility() == View.VISIBLE) {
                    SnackbarManager
                            .show(Snackbar
                                    .with(mContext)
                                    .text(mVideoList.get(position)
                                            .getVideoTitle()
                                            + " 正在下载中，给蜂秀一点耐心哦！")
                                    .textColor(Color.parseColor("#ffffffff"))
                                    .color(Color.parseColor("#fffc913a"))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                } else {
                    if (DensityUtil.CanDownload(mContext)) {
                        new DownLoadTask().execute(position);
                    } else {
                        SnackbarManager
                                .show(Snackbar.with(mContext).text("穷，还是别用流量了。")
                                        .textColor(Color.parseColor("#ffffffff"))
                                        .color(Color.parseColor("#fffc913a"))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                }
            }
        });

        // A new listener is made on every bind, and its fields track one play session for
        // statistics: the first onPlaying records the video id and a start time, and destroying
        // the surface reports that session once through PhoneShowStatistics.
        viewHolder.textureVideoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {
            // 播放统计状态，每个视频项单独记录
            int isPlay = 0;
            int currentVideoId = -1;
            String startTime = null;

            @Override
            public void onTextureViewAvaliable() {
            }

            @Override
            public void onPlaying() {
                if(isPlay == 0){
                    isPlay = 1;
                    // The id comes from mLastPosition, the position setClick last started, not
                    // from this bind's position.
                    currentVideoId = mVideoList.get(mLastPosition).getVideoId();
                    startTime = DensityUtil.getTimeStamp();
                }
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.GONE);
            }

            @Override
            public void onPause() {
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Reporting also needs a recorded id and start time; isPlay and currentVideoId are
                // reset after sending, so a second destroy without new playback sends nothing.
                if(isPlay == 1)
                    if(currentVideoId != -1 && startTime != null) {
                        isPlay = 0;
                        NetworkUtil.PhoneShowStatistics(mContext, 1,
                                currentVideoId, startTime);
                        currentVideoId = -1;
                    }
                // Whether or not anything was reported, the player is stopped and the row returns
                // to its idle look: play icon, preview image and an empty progress bar.
                viewHolder.textureVideoView.stop();
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                // Max 1 with progress 0 draws an empty bar; playFinish and onStop use the same
                // reset.
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepare() {
            }

            @Override
            public void playFinish() {
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSeek(int max, int progress) {
                // The preview image is hidden once the player reports position, and the bar
                // mirrors the max and progress it passes.
                viewHolder.imvPreview.setVisibility(View.GONE);
                viewHolder.pbProgressBar.setMax(max);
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
            public void onBuffering() {
                // Buffering shows the waiting spinner in place of the play icon until onPlaying or
                // a pause hides it again.
                viewHolder.pbWaiting.setVisibility(View.VISIBLE);
                viewHolder.imvPlay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating against the parent without attaching lets the item take layout params from the
        // RecyclerView, which adds the view itself later.
        final View itemView = LayoutInflater.from(mContext).inflate(
                R.layout.item_recyclerviewtop, viewGroup, false);
        // Child views are looked up once per holder here; onBindViewHolder only fills them with
        // content.
        VideoViewHolder vh = new VideoViewHolder(itemView);
        vh.mRelativeLayoutVideo = (RelativeLayout) itemView
                .findViewById(R.id.video_relativelayout);
        vh.textureVideoView = (TextureVideoView) itemView
                .findViewById(R.id.textureview);
        vh.imvPreview = (ImageView) itemView
                .findViewById(R.id.imv_preview);
        vh.imvPlay = (ImageView) itemView.findViewById(R.id.imv_video_play);
        vh.pbWaiting = (ProgressBar) itemView.findViewById(R.id.pb_waiting);
        vh.pbProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_progressbar);
        vh.rippleViewShezhi = (RippleView) itemView
                .findViewById(R.id.rippleviewshezhi);
        vh.textViewBiaoti = (TextView) itemView.findViewById(R.id.textviewtitle);
        vh.textViewShijian = (TextView) itemView
                .findViewById(R.id.textviewtimer);
        vh.pb_download = (ProgressBar) itemView.findViewById(R.id.pb_download);
        vh.ll_label = (LinearLayout) itemView.findViewById(R.id.ll_label);
        vh.rippleViewGengduo = (RippleView) itemView
                .findViewById(R.id.rippleviewgengduo);
        return vh;
    }

    /**
     * Holds the row's child views found in onCreateViewHolder, plus the position written on every
     * bind.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mRelativeLayoutVideo;
        ImageView imvPlay;
        ImageView imvPreview;
        TextureVideoView textureVideoView;
        TextView textViewBiaoti;
        TextView textViewShijian;
        LinearLayout linearLayoutTips;
        RippleView rippleViewAT;
        RippleView rippleViewPinglun;
        RippleView rippleViewFenxiang;
        RippleView rippleViewShezhi;
        ViewPager viewPagerTop;
        ProgressBar pbWaiting;
        ProgressBar pbProgressBar;
        ProgressBar pb_download;
        LinearLayout ll_label;
        RippleView rippleViewGengduo;
        public int position;

        public VideoViewHolder(View v) {
            super(v);
        }
    }

    private void showPopupWindow(View v, final int position) {
        // The popup and its two-row list are built on the first call and reused; only the item
        // click listener is set again on each call, so it acts on the current position.
        if (popupWindow == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.popup, null);
            lv_group = (ListView) view.findViewById(R.id.popuplist);
            lv_group.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // Row 0 is the contacts action and row 1 is share, matching the branches in
                    // getView and in the item click listener.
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
                    View view1 = layoutInflater.inflate(R.layout.item_popup, null);
                    ImageView iv = (ImageView) view1.findViewById(R.id.popupimg);
                    TextView tv = (TextView) view1.findViewById(R.id.popuptext);
                    if (i == 0) {
                        iv.setImageResource(R.mipmap.tongxunluat);
                        tv.setText(" TA ");
                    }else {
                        iv.setImageResource(R.mipmap.icon_fx);
                        tv.setText("分享");
                    }
                    return view1;
                }
            });
            // A quarter of the screen wide and two tab heights tall, one tab height per row.
            popupWindow = new PopupWindow(view,
                    mDisplayMetrics.widthPixels/4,
                    mContext.getResources().getDimensionPixelSize(
                            R.dimen.tab_height) * 2);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Focusable with a background drawable and outside touches enabled, so a touch outside the
        // popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // The popup's top sits one popup height above the anchor, so it opens just over the tapped
        // button. Example: anchor at screen y 1500 and a popup 288 pixels tall give a top at y
        // 1212.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]
                - popupWindow.getHeight());

        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 opens ContactsActivity with the video id, flag 2, the cover URL and the
                // display width and height, computed the same way onBindViewHolder sizes the row.
                if(i == 0){
                    int deviceWidth = mDisplayMetrics.widthPixels;
                    Intent intent = new Intent();
                    intent.setClass(mContext,
                            ContactsActivity.class);
                    intent.putExtra("video_Id",
                            mVideoList.get(position).getVideoId());
                    intent.putExtra("form_Flag", 2);
                    intent.putExtra("video_Img",
                            mVideoList.get(position).getVideoPathImage());
                    intent.putExtra("img_W", deviceWidth);
                    float scale = (float) deviceWidth / mVideoList.get(position).getVideoWidth();
                    //根据分辨率等比率获取要显示的视频高度
                    int imgHeight = (int) (mVideoList.get(position).getVideoHeight() * scale);
                    intent.putExtra("img_H", imgHeight);
                    mContext.startActivity(intent);
                }else {
                    // Row 1 shows ShareBottomDialog for this item with classType and 0, bouncing
                    // in from the top.
                    ShareBottomDialog dialog = new ShareBottomDialog(mContext,mVideoList.get(position),classType,0);
                    dialog.showAnim(new BounceTopEnter()).show();
                }
                // Either choice dismisses the popup after starting its action.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

    }

    /**
     * Adds the video to the locally stored list in the background. It returns -2 when the video is
     * already stored and already the current setting. It returns -1 when the video is stored and
     * has now been made the setting. It returns -3 when reading or saving the stored data failed.
     * Otherwise it returns the position, meaning a download should begin.
     */
    class DownLoadTask extends AsyncTask {

        /**
         * This is the same object held in mVideoList, so the local paths set in doInBackground are
         * what onPostExecute reads back through mVideoList.
         */
        VideoEntity entity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The position given to execute arrives boxed as an Integer in the Object array; the
            // cast unboxes it.
            int position = (int) params[0];
            entity = mVideoList.get(position);
            String videosData = DensityUtil.ReadLocalData(mContext,
                    DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
            List<VideoEntity> videoList;
            try {
                // An empty stored string means nothing has been saved yet, so a new list is
                // started; otherwise the stored list is deserialized and searched by video id.
                if (!videosData.equals("")) {
                    videoList = (List<VideoEntity>) DensityUtil
                            .StringToSceneObject(videosData);
                    for(VideoEntity video : videoList){
                        // A matching id never adds a second copy of the video; only the stored
                        // setting is read and possibly rewritten.
                        if(video.getVideoId() == entity.getVideoId()){
                            String settingData = DensityUtil
                                    .ReadLocalData(mContext,
                                            DensityUtil.PS_LOCAL_DATA,
                                            SettingEntity.PS_SETTING, "");
                            SettingEntity setting = (SettingEntity) DensityUtil
                                    .StringToSceneObject(settingData);
                            if(setting.getSettingVideoId() == video.getVideoId())
                                return -2;
                            setting.setSettingVideoId(video.getVideoId());
                            DensityUtil.WriteLocalData(mContext,
                                    DensityUtil.PS_LOCAL_DATA,
                                    SettingEntity.PS_SETTING,
                                    DensityUtil.SceneObjectToString(setting));
                            return -1;
                        }
                    }
                } else {
                    videoList = new ArrayList<VideoEntity>();
                }
                // A new entry gets download value -1 and local image and video names built from
                // getTimeStamp plus ".tmp", and then the whole list is serialized back under
                // PS_VIDEOS.
                entity.setVideoDownload(-1);
                entity.setVideoLocalPathImage(DensityUtil.getTimeStamp()
                        + ".tmp");
                entity.setVideoLocalPathVideo(DensityUtil.getTimeStamp()
                        + ".tmp");
                videoList.add(entity);
                DensityUtil.WriteLocalData(mContext,
                        DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS,
                        DensityUtil.SceneObjectToString(videoList));
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved, so no download starts.
                return -3;
            }
            return position;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            int position = (int) o;
            // A non-negative result reports a statistic with type 3, shows the bar if a row is
            // bound to this URL, and starts two transfers: the video to its local path with type 1
            // and the cover image with type 2. -1 shows a snackbar; -2 and -3 show nothing.
            if (position >= 0) {
                NetworkUtil.PhoneShowStatistics(mContext, 3, mVideoList
                        .get(position).getVideoId(), null);//下载统计
                // The bar shows only while a holder is bound for this URL.
                if (mProgressBarMap.get(mVideoList.get(position).getVideoPathVideo()) != null)
                    mProgressBarMap.get(mVideoList.get(position).getVideoPathVideo()).setVisibility(View.VISIBLE);
                NetworkUtil.downloadFiles(mContext, mVideoList.get(position)
                        .getVideoPathVideo(), mVideoList.get(position)
                        .getVideoLocalPathVideo(), 1);
                NetworkUtil.downloadFiles(mContext, mVideoList.get(position)
                        .getVideoPathImage(), mVideoList.get(position)
                        .getVideoLocalPathImage(), 2);
            } else if (position == -1) {
                SnackbarManager
                        .show(Snackbar.with(mContext).text(entity.getVideoTitle() + " 设置成功")
                                .textColor(Color.parseColor("#ffffffff"))
                                .color(Color.parseColor("#fffc913a"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            }
        }
    }

    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries one URL with its bytes written and total size; missing size
            // extras read as -1.
            String downloadUrl = intent.getStringExtra("downloadUrl");
            // If both size extras are missing, both default to -1 and are equal, so the update is
            // handled as a finished download.
            long byteWritten = intent.getLongExtra("bytesWritten", -1);
            long totalSize = intent.getLongExtra("totalSize", -1);
            VideoEntity ve = new VideoEntity();
            ve.setVideoBytesWritten(byteWritten);
            ve.setVideoTotalSize(totalSize);
            // A fresh VideoEntity holding only the two byte counts replaces any earlier entry for
            // this URL.
            mDownLoadMap.put(downloadUrl, ve);
            if (mProgressBarMap.get(downloadUrl) != null) {
                // Both counts are cast to int for the bar. Example: 2,000,000 total with 500,000
                // written fills a quarter of the bar.
                mProgressBarMap.get(downloadUrl).setMax((int) totalSize);
                mProgressBarMap.get(downloadUrl).setProgress(
                        (int) byteWritten);
                // A download counts as finished when bytes written equal the total size. Its bar
                // is then hidden.
                if (totalSize == byteWritten) {
                    mProgressBarMap.get(downloadUrl).setVisibility(
                            View.GONE);
                }
            }
            // A finished download's entry is removed whether or not a bar is bound for that URL.
            if (totalSize == byteWritten) {
                mDownLoadMap.remove(downloadUrl);
            }
        }

    }

}
