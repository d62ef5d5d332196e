/*
 * Binds a header row followed by local video rows to a RecyclerView, where adapter position p
 * shows entry p - 1 of the shared video list. Each bind sizes the video frame to the screen width,
 * fills in the title and source, and wires the share, more and video-tap buttons. A video tap goes
 * through setClick, which keeps one video active by stopping the holder recorded in lastPlayVideo.
 * mVideoMap records the holder last bound for each list index, so playVideo and stopVideo can
 * drive playback from outside. The more button opens a popup built on first use, whose single
 * entry deletes the video file, removes it from the list and refreshes the adapter.
 */
package com.miletec.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miletec.Activitys.ContactsActivity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.FileCache;
import com.miletec.Utils.MemoryCache;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.TextureVideoView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderRecyclerViewLocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Built on the first showPopupWindow call and reused after that, together with lv_group.
     */
    PopupWindow popupWindow;
    ListView lv_group;
    /**
     * Holder whose video was last started or resumed through setClick. It is null until the first
     * tap, and again after that video is deleted.
     */
    public VideoViewHolder lastPlayVideo = null;
    /**
     * List index of the video last started from the INIT or RELEASE state, or -1 when there is
     * none. The delete handler compares against it.
     */
    public int mLastPosition = -1;
    Context mContext;
    DisplayMetrics mDisplayMetrics;
    List<VideoEntity> mVideoList;
    /**
     * Keyed by list index (adapter position minus one) and overwritten on every bind, so it holds
     * the holder last bound for each index.
     */
    Map<Integer, VideoViewHolder> mVideoMap;
    Map<String, ProgressBar> mProgressBarMap;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private View mHeaderView;

    /**
     * The list is kept by reference, so a delete through the popup also removes the entry from the
     * caller's list.
     */
    public HeaderRecyclerViewLocalMediaAdapter(Context context, List<VideoEntity> videoList, DisplayMetrics displayMetrics, View headerView) {
        super();
        this.mContext = context;
        this.mVideoList = videoList;
        this.mDisplayMetrics = displayMetrics;
        mVideoMap = new HashMap<>();
        mProgressBarMap = new HashMap<>();

        // A memory cache and a file cache rooted at cache/img_cache on external storage are
        // constructed here. That directory and DensityUtil.PS_IMAGELOCALPATH are both passed to
        // DensityUtil.SetFileOfMediaHide.
        new MemoryCache();
        File sdCardPathFile = Environment.getExternalStorageDirectory();
        File cacheDirectory = new File(sdCardPathFile, "cache");
        new FileCache(mContext, cacheDirectory, "img_cache");
        DensityUtil.SetFileOfMediaHide(new File(DensityUtil.PS_IMAGELOCALPATH));
        DensityUtil.SetFileOfMediaHide(new File(cacheDirectory, "img_cache"));
        // Without a header an empty view takes row 0, so adapter position p still binds video p - 1.
        this.mHeaderView = headerView == null ? new View(context) : headerView;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header row; the constructor gives an empty one when none is
        // passed.
        if (position == 0){
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The constructor never leaves mHeaderView null, so this always counts the video entries
        // plus the header row; for example, 5 videos give 6 rows.
        return mHeaderView == null ? mVideoList.size() :mVideoList.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER){
            // Every header holder wraps the same header view instance.
            return new HeaderViewHolder(mHeaderView);
        }
        final VideoViewHolder videoViewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView.
        View convertView = inflater.inflate(R.layout.item_recyclerviewlocalmedia, parent, false);
        videoViewHolder = new VideoViewHolder(convertView);
        //控件赋值
        videoViewHolder.iv_showimg = (ImageView) convertView.findViewById(R.id.iv_showimg);
        videoViewHolder.tv_showtext = (TextView) convertView.findViewById(R.id.tv_showtext);

        videoViewHolder.mRelativeLayoutVideo = (RelativeLayout) convertView.findViewById(R.id.video_relativelayout);
        videoViewHolder.textureVideoView = (TextureVideoView) convertView.findViewById(R.id.textureview);
        videoViewHolder.imvPreview = (ImageView) convertView.findViewById(R.id.imv_preview);
        videoViewHolder.imvPlay = (ImageView) convertView.findViewById(R.id.imv_video_play);
        videoViewHolder.pbWaiting = (ProgressBar) convertView.findViewById(R.id.pb_waiting);
        videoViewHolder.pbProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_progressbar);
        videoViewHolder.rippleViewShezhi = (RippleView) convertView.findViewById(R.id.rippleviewshezhi);
        videoViewHolder.textViewBiaoti = (TextView) convertView.findViewById(R.id.textviewtitle);
        videoViewHolder.textViewShijian = (TextView) convertView.findViewById(R.id.textviewtimer);
        videoViewHolder.rippleViewAT = (RippleView) convertView.findViewById(R.id.rippleviewat);
        videoViewHolder.rippleViewGengduo = (RippleView) convertView.findViewById(R.id.rippleviewgengduo);

        return videoViewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoViewHolder){
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            // Every video row shows the same icon and share hint text.
            viewHolder.iv_showimg.setImageResource(R.mipmap.tongxunluat);
            viewHolder.tv_showtext.setText("TA  "+"将作品分享给TA");
            // Video rows start at adapter position 1, so position 3 binds list entry 2 and is
            // stored under key 2.
            viewHolder.position = position - 1;
            mVideoMap.put(position - 1, viewHolder);

            int displayWidth = mDisplayMetrics.widthPixels;

            final ViewGroup.LayoutParams layoutParams = viewHolder.mRelativeLayoutVideo.getLayoutParams();
            // The frame spans the full screen width and keeps the video's aspect ratio. For
            // example, a 540x960 video on a 1080-pixel-wide screen gives scale 2.0 and height
            // 1920.
            float scale = displayWidth / (float) mVideoList.get(position - 1).getVideoWidth();
            layoutParams.height = (int) (mVideoList.get(position - 1).getVideoHeight() * scale);
            layoutParams.width = displayWidth;
            viewHolder.mRelativeLayoutVideo.setLayoutParams(layoutParams);
            viewHolder.mRelativeLayoutVideo.setBackgroundDrawable(new BitmapDrawable(mVideoList.get(position - 1).getVideoPathImage()));
            viewHolder.textViewBiaoti.setText(mVideoList.get(position - 1).getVideoTitle());
            viewHolder.textViewShijian.setText("来源：" + DensityUtil.getFrom(mVideoList.get(position - 1).getVideoPathVideo()));


            // The listeners capture this bind's position. After a delete, notifyDataSetChanged
            // rebinds the rows with their new indexes.
            viewHolder.rippleViewAT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens ContactsActivity with the video path, its image and the frame size
                    // computed above; form_Flag is sent as 0.
                    Intent intent = new Intent();
                    intent.setClass(mContext, ContactsActivity.class);
                    intent.putExtra("video_Path", mVideoList.get(position - 1).getVideoPathVideo());
                    intent.putExtra("form_Flag", 0);
                    intent.putExtra("video_Img", mVideoList.get(position-1).getVideoPathImage());
                    intent.putExtra("img_W", layoutParams.width);
                    intent.putExtra("img_H", layoutParams.height);
                    mContext.startActivity(intent);
                }
            });
            viewHolder.rippleViewGengduo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupWindow(view, position-1);

                }
            });

            viewHolder.textureVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setClick(viewHolder, position-1);
                }
            });

            // These callbacks keep the spinner, play icon, preview image and bottom progress bar
            // in step with the player state reported by TextureVideoView.
            viewHolder.textureVideoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onBuffering() {
                    viewHolder.pbWaiting.setVisibility(View.VISIBLE);
                    viewHolder.imvPlay.setVisibility(View.GONE);
                }

                @Override
                public void onTextureViewAvaliable() {

                }

                @Override
                public void onPause() {
                    viewHolder.pbWaiting.setVisibility(View.GONE);
                    viewHolder.imvPlay.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStop() {
                    // Max 1 with progress 0 draws an empty bar, the same reset used after surface
                    // loss and playback end.
                    viewHolder.pbProgressBar.setMax(1);
                    viewHolder.pbProgressBar.setProgress(0);
                    viewHolder.pbWaiting.setVisibility(View.GONE);
                    viewHolder.imvPlay.setVisibility(View.VISIBLE);
                    viewHolder.imvPreview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPlaying() {
                    viewHolder.pbWaiting.setVisibility(View.GONE);
                    viewHolder.imvPlay.setVisibility(View.GONE);
                }


                @Override
                public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    //surface被销毁后停止视频播放
                    viewHolder.textureVideoView.stop();
                    viewHolder.pbWaiting.setVisibility(View.GONE);
                    viewHolder.imvPlay.setVisibility(View.VISIBLE);
                    viewHolder.pbProgressBar.setMax(1);
                    viewHolder.pbProgressBar.setProgress(0);
                    viewHolder.imvPreview.setVisibility(View.VISIBLE);//设置surface destroy后恢复预览图可见
                }

                @Override
                public void playFinish() {
                    viewHolder.pbProgressBar.setMax(1);
                    viewHolder.pbProgressBar.setProgress(0);
                    viewHolder.imvPlay.setVisibility(View.VISIBLE);
                    //播放完成后，显示预览图
                    viewHolder.imvPreview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSeek(int max, int progress) {
                    viewHolder.imvPreview.setVisibility(View.GONE);//设置seek后去掉预览图
                    viewHolder.pbProgressBar.setMax(max);
                    viewHolder.pbProgressBar.setProgress(progress);
                }
            });

        }
    }
    /**
     * Holds the views of one video row; position is the list index the holder was last bound to.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout mRelativeLayoutVideo;
        ImageView iv_showimg;
        TextView tv_showtext;
        TextureVideoView textureVideoView;
        ImageView imvPreview;

        ImageView imvPlay;
        ProgressBar pbWaiting;
        ProgressBar pbProgressBar;//播放时底部进度条
        RippleView rippleViewShezhi;//设置按钮
        TextView textViewBiaoti;//视频标题
        TextView textViewShijian;//视频来源
        RippleView rippleViewAT;//@按钮
        RippleView rippleViewGengduo;//更多按钮
        public int position;

        public VideoViewHolder(View itemView) {
            super(itemView);


        }
    }
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View mHeaderView) {
            super(mHeaderView);

        }
    }
    /**
     * Toggles playback for one holder by the player's current state: INIT or RELEASE start the
     * entry's file and show the spinner, PAUSE resumes, PLAYING pauses and PREPARING stops. Any
     * other state changes nothing. First, tapping a holder other than lastPlayVideo stops the old
     * one and shows its play icon, so only one video is active at a time.
     */
    public void setClick( VideoViewHolder viewHolder, int position) {
        if (lastPlayVideo == null) {//第一次播放赋值，和后面加载出来的视频做比较
            lastPlayVideo = viewHolder;
        } else if (!viewHolder.equals(lastPlayVideo)) {
            lastPlayVideo.textureVideoView.stop();//停止上一个视频
            lastPlayVideo.pbWaiting.setVisibility(View.GONE);
            lastPlayVideo.imvPlay.setVisibility(View.VISIBLE);//显示播放键
            lastPlayVideo = viewHolder;//将当前播放的视频赋值给记录播放视频
        }

        TextureVideoView textureVideoView = viewHolder.textureVideoView;//取到当前播放的TextureVideoView
        if (textureVideoView.getState() == TextureVideoView.MediaState.INIT || textureVideoView.getState() == TextureVideoView.MediaState.RELEASE) {//第一次播放视频或者播放完成后，调用该视频的播放方法即可。
            // Recorded only on a fresh start, so pausing and resuming leave mLastPosition
            // unchanged.
            mLastPosition = position;
            textureVideoView.play(mVideoList.get(position).getVideoPathVideo());

            viewHolder.pbWaiting.setVisibility(View.VISIBLE);
            viewHolder.imvPlay.setVisibility(View.GONE);
        } else if (textureVideoView.getState() == TextureVideoView.MediaState.PAUSE) {//暂停后播放
            // Resumes from the paused point instead of reloading the file.
            textureVideoView.start();

            viewHolder.pbWaiting.setVisibility(View.GONE);
            viewHolder.imvPlay.setVisibility(View.GONE);
        } else if (textureVideoView.getState() == TextureVideoView.MediaState.PLAYING) {//处于播放中，点击后 暂停
            textureVideoView.pause();

            viewHolder.pbWaiting.setVisibility(View.GONE);
            viewHolder.imvPlay.setVisibility(View.VISIBLE);
        } else if (textureVideoView.getState() == TextureVideoView.MediaState.PREPARING) {//prepare的时候点击则停止
            textureVideoView.stop();

            viewHolder.pbWaiting.setVisibility(View.GONE);
            viewHolder.imvPlay.setVisibility(View.VISIBLE);
        }
    }
    //播放指定位置的视频
    public void playVideo(int position){
        // Calls setClick only when the video is not playing, so the same state rules apply. The
        // map must already hold a holder for this position.
        if (mVideoMap != null && mVideoMap.size() > 0){
            if (mVideoMap.get(position).textureVideoView.getState() != TextureVideoView.MediaState.PLAYING) {
                setClick(  mVideoMap.get(position),position);
            }

        }
    }
    //暂停指定位置视频
    public void stopVideo(int position){
        try {
            // Only a playing video is touched, and setClick pauses it rather than stopping it. Any
            // exception, such as a NullPointerException when no holder is bound at position, is
            // ignored.
            if (mVideoMap.get(position).textureVideoView.getState() == TextureVideoView.MediaState.PLAYING){
                setClick(  mVideoMap.get(position),position);
            }
        }catch (Exception e){

        }

    }
    /**
     * Shows a one-entry menu above the tapped view. The popup and its list are built only on the
     * first call, but the item listener is replaced on every call, so it deletes the position of
     * the latest tap.
     */
    private void showPopupWindow(View view, final int position){
        if (popupWindow == null){
            //关联popupwindow布局
            final LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popview = layoutInflater.inflate(R.layout.popup, null);
            //找到关联的布局文件控件
            lv_group = (ListView)popview.findViewById(R.id.popuplist);
            //填充数据
            final BaseAdapter baseAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return 1;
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
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    convertView = layoutInflater.inflate(R.layout.item_popup, null);
                    ImageView popupImv = (ImageView)convertView.findViewById(R.id.popupimg);
                    TextView popupTv = (TextView)convertView.findViewById(R.id.popuptext);
                    popupImv.setImageResource(R.mipmap.shanchuicon);
                    popupTv.setText("删除");
                    return convertView;
                }
            };
            lv_group.setAdapter(baseAdapter);
            //创建PopupWindow
            popupWindow = new PopupWindow(popview,mDisplayMetrics.widthPixels / 4, mContext.getResources().getDimensionPixelSize(R.dimen.tab_height));
        }
        // 使其聚集
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 获取popupwindow显示的位置
        int[] location = new int[2];
        // 获取当前View的位置
        view.getLocationOnScreen(location);
        // The y coordinate puts the popup's bottom edge at the anchor's top: an anchor at y 800
        // with a popup 120 high shows it at y 680.
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - popupWindow.getHeight());
        //设置各个菜单项的点击监听事件
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                File videoFile = new File(mVideoList.get(position).getVideoPathVideo());
                // The video last started is stopped and forgotten when it is the one deleted.
                if (position == mLastPosition && lastPlayVideo != null) {
                    lastPlayVideo.textureVideoView.stop();
                    lastPlayVideo = null;
                    mLastPosition = -1;
                }
                // The file goes first, then the list entry, so later rows shift down one index and
                // are rebound by notifyDataSetChanged before the popup closes.
                videoFile.delete();
                mVideoList.remove(position);
                HeaderRecyclerViewLocalMediaAdapter.this.notifyDataSetChanged();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

}
