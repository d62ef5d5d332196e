/*
 * Shows a RecyclerView list of local videos, each row sized to the screen width with the video's
 * aspect ratio, with inline playback through TextureVideoView and buttons that open other
 * activities. onCreateViewHolder looks up each row's views once, and onBindViewHolder fills them,
 * records the holder in mVideoMap under its position, and wires click and player-state listeners.
 * setClick is the tap-driven state machine: it stops the holder that was acted on before, then
 * starts, resumes, pauses or cancels the tapped one. playVideo and stopVideo drive it by position
 * from outside. The "more" button opens one shared popup whose single row launches
 * ContactsActivity and finishes the host activity.
 */
package com.miletec.Adapters;

import android.app.Activity;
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
import com.miletec.Activitys.LocalMediaActivity;
import com.miletec.Activitys.MakeActivity;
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

public class RecyclerViewLocalMediaAdapter extends RecyclerView.Adapter<RecyclerViewLocalMediaAdapter.VideoViewHolder> {

    /**
     * Holds one row's views, looked up in onCreateViewHolder; position is rewritten on every bind.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mRelativeLayoutVideo;
        TextureVideoView textureVideoView;//视频播放布局
        ImageView imvPreview;//视频预览图
        ImageView imvPlay;//视频播放按钮图
        ProgressBar pbWaiting;//视频播放等待区
        ProgressBar pbProgressBar;//视频播放进度条；
        RippleView rippleViewShezhi;
        RippleView rippleViewAT;//@TA
        RippleView rippleViewGengduo;//更多
        TextView textViewBiaoti;//标题
        TextView textViewShijian;
        public int position;

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Assigned in the constructor but never read.
     */
    Map<String,ProgressBar> mProgressBarMap;
    /**
     * Maps an adapter position to the holder last bound there. This class only adds or replaces
     * entries, so after recycling one holder can be stored under more than one position. Positions
     * never bound have no entry.
     */
    Map<Integer,VideoViewHolder> mVideoMap;

    /**
     * Holder whose video setClick last acted on; null until the first tap. It is used to stop the
     * previous video when another row is tapped.
     */
    public VideoViewHolder lastPlayVideo = null;

    Context mContext;
    DisplayMetrics mDisplayMetrics;

    /**
     * Position last started from INIT or RELEASE in setClick; -1 until then.
     */
    public int mLastPosition = -1;

    /**
     * Kept by reference, not copied, so changes the caller makes to the list affect getItemCount
     * and later binds.
     */
    List<VideoEntity> mVideoList;

    public RecyclerViewLocalMediaAdapter(Context context,List<VideoEntity> videos,DisplayMetrics displayMetrics) {
        mContext = context;
        mVideoList = videos;
        mDisplayMetrics = displayMetrics;
        mVideoMap = new HashMap<Integer, VideoViewHolder>();
        mProgressBarMap =  new HashMap<String, ProgressBar>();

        new MemoryCache();
        // The image cache folder is <external storage>/cache/img_cache; the MemoryCache and
        // FileCache objects are created here but not kept in fields.
        File cacheDir = Environment.getExternalStorageDirectory();
        cacheDir = new File(cacheDir,"cache");
        new FileCache(mContext,cacheDir,"img_cache");
        DensityUtil.SetFileOfMediaHide(new File(DensityUtil.PS_IMAGELOCALPATH));
        DensityUtil.SetFileOfMediaHide(new File(cacheDir,"img_cache"));
    }

    @Override
    public int getItemCount() {
        return mVideoList.size();
    }

    /**
     * If the tapped holder differs from lastPlayVideo, the earlier holder is stopped and reset to
     * show its play button. The tapped player's state then picks the action: INIT or RELEASE plays
     * the entry's video and shows the spinner, PAUSE resumes, PLAYING pauses and PREPARING stops;
     * any other state leaves the player alone. So on one row, tapping while it plays pauses it,
     * and a further tap resumes it.
     */
    public void setClick(VideoViewHolder holder,int position){
        if (lastPlayVideo == null){
            lastPlayVideo = holder;
        }else if (!holder.equals(lastPlayVideo)){
            lastPlayVideo.textureVideoView.stop();
            lastPlayVideo.pbWaiting.setVisibility(View.GONE);//加载进度条隐藏
            lastPlayVideo.imvPlay.setVisibility(View.VISIBLE);//暂停或者开始按钮显示
            lastPlayVideo = holder;
        }

        TextureVideoView tv = holder.textureVideoView;

        if (tv.getState() == TextureVideoView.MediaState.INIT || tv.getState() == TextureVideoView.MediaState.RELEASE) {//初始状态，或者播放结束
            mLastPosition = position;
            tv.play(mVideoList.get(position).getVideoPathVideo());
            holder.pbWaiting.setVisibility(View.VISIBLE);//加载进度条显示
            holder.imvPlay.setVisibility(View.GONE);//暂停或者开始按钮隐藏
        } else if (tv.getState() == TextureVideoView.MediaState.PAUSE) {//暂停状态
            tv.start();//从暂停中开始播放
            holder.pbWaiting.setVisibility(View.GONE);//加载进度条隐藏
            holder.imvPlay.setVisibility(View.GONE);//暂停或者开始按钮隐藏
        } else if (tv.getState() == TextureVideoView.MediaState.PLAYING) {//播放中点击画面
            tv.pause();//暂停
            holder.pbWaiting.setVisibility(View.GONE);//加载进度条隐藏
            holder.imvPlay.setVisibility(View.VISIBLE);//暂停或者开始按钮显示
        } else if (tv.getState() == TextureVideoView.MediaState.PREPARING) {//视频加载中点击画面
            tv.stop();//停止恢复到初始状态
            holder.pbWaiting.setVisibility(View.GONE );//加载进度条隐藏
            holder.imvPlay.setVisibility(View.VISIBLE );//暂停或者开始按钮显示
        }
    }

    /**
     * Starts or resumes the video at a position unless it is already PLAYING. It goes through
     * setClick so the previous row is stopped too, and it does nothing while no holder has been
     * bound.
     */
    public void playVideo(int position){
        if (mVideoMap != null && mVideoMap.size() > 0){
            if (mVideoMap.get(position).textureVideoView.getState() != TextureVideoView.MediaState.PLAYING){
                setClick(mVideoMap.get(position), position);
            }
        }
    }

    /**
     * Pauses the video at a position only if it is PLAYING, again through setClick. Any exception,
     * such as no holder stored for that position, is caught and the call then does nothing.
     */
    public void stopVideo(int position){
        try {
            if (mVideoMap.get(position).textureVideoView.getState() == TextureVideoView.MediaState.PLAYING){
                setClick(mVideoMap.get(position), position);
            }
        }catch (Exception e){

        }

    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        holder.position = position;
        mVideoMap.put(position, holder);
        // Resize Video View
        int deviceWidth = mDisplayMetrics.widthPixels;
        final ViewGroup.LayoutParams params = holder.mRelativeLayoutVideo.getLayoutParams();
        float proportion = (float) deviceWidth / mVideoList.get(position).getVideoWidth();
        params.height = (int) (mVideoList.get(position).getVideoHeight() * proportion);
        params.width = deviceWidth;
        holder.mRelativeLayoutVideo.setLayoutParams(params);
        holder.mRelativeLayoutVideo.setBackgroundDrawable(new BitmapDrawable(mVideoList.get(position).getVideoPathImage()));

        holder.textViewBiaoti.setText(mVideoList.get(position).getVideoTitle());
        holder.textViewShijian.setText("来源：" + DensityUtil.getFrom(mVideoList.get(position).getVideoPathVideo()));

        holder.rippleViewGengduo.setOnClickListener(new View.OnClickListener() {//更多
            @Override
            public void onClick(View view) {
                showPopupWindow(view, position);
            }
        });
        // Opens MakeActivity for a result with request code 0, which needs mContext to be a
        // LocalMediaActivity. The width and height passed are this row's scaled size, read from
        // params.
        holder.rippleViewAT.setOnClickListener(new View.OnClickListener() {//@TA
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass((LocalMediaActivity)mContext, MakeActivity.class);
                intent.putExtra("video_Path", mVideoList.get(position).getVideoPathVideo());
                intent.putExtra("form_Flag",0);
                intent.putExtra("video_Img",mVideoList.get(position).getVideoPathImage());
                intent.putExtra("img_W",params.width);
                intent.putExtra("img_H",params.height);
                ((LocalMediaActivity)mContext).startActivityForResult(intent,0);
            }
        });

        // A tap anywhere on the video surface runs the setClick state machine for this row.
        holder.textureVideoView.setOnClickListener(new View.OnClickListener() {//textureVideoView单击监听
            @Override
            public void onClick(View v) {
                setClick(holder,position);
            }
        });

        // These callbacks keep the row's spinner, play button, progress bar and preview image in
        // step with the player. A new listener is set on every bind, so each one refers to the
        // holder being bound.
        holder.textureVideoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {//textureVideoView播放状态监听
            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
                holder.textureVideoView.stop();
                holder.pbWaiting.setVisibility(View.GONE);//加载进度条隐藏
                holder.imvPlay.setVisibility(View.VISIBLE);//暂停或者开始按钮显示
                holder.pbProgressBar.setMax(1);
                holder.pbProgressBar.setProgress(0);
                holder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepare() {

            }

            @Override
            public void onPlaying() {
                holder.pbWaiting.setVisibility(View.GONE);//加载进度条隐藏
                holder.imvPlay.setVisibility(View.GONE);//暂停或者开始按钮隐藏
            }

            @Override
            public void onBuffering() {
                holder.pbWaiting.setVisibility(View.VISIBLE);//加载进度条显示
                holder.imvPlay.setVisibility(View.GONE);//暂停或者开始按钮隐藏
            }

            @Override
            public void onSeek(int max, int progress) {
                // Hides the preview image once progress is reported and shows progress out of max
                // on the bar.
                holder.imvPreview.setVisibility(View.GONE);
                holder.pbProgressBar.setMax(max);
                holder.pbProgressBar.setProgress(progress);
            }

            @Override
            public void onTextureViewAvaliable() {

            }

            @Override
            public void playFinish() {
                // Unlike onStop, this leaves the waiting spinner as it is.
                holder.pbProgressBar.setMax(1);
                holder.pbProgressBar.setProgress(0);
                // As in onStop, the play button shows again.
                holder.imvPlay.setVisibility(View.VISIBLE);//暂停或者开始按钮显示
                holder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStop() {
                holder.pbProgressBar.setMax(1);
                holder.pbProgressBar.setProgress(0);
                holder.pbWaiting.setVisibility(View.GONE);//加载进度条隐藏
                holder.imvPlay.setVisibility(View.VISIBLE);//暂停或者开始按钮显示
                holder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPause() {
                holder.pbWaiting.setVisibility(View.GONE);//加载进度条隐藏
                holder.imvPlay.setVisibility(View.VISIBLE);//暂停或者开始按钮显示
            }
        });
    }

    /**
     * Created on first use and reused for every row; lv_group is its list.
     */
    PopupWindow popupWindow;
    ListView lv_group;

    /**
     * 显示PopupWindow
     */
    private void showPopupWindow(final View view, final int position) {
        // 利用layoutInflater获得View
        if (popupWindow == null) {
            // Built only on the first call: a one-row list a quarter of the screen wide (270
            // pixels on a 1080-pixel screen) and one tab_height tall.
            final LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup, null);
            lv_group = (ListView)popupView.findViewById(R.id.popuplist);
            lv_group.setVerticalScrollBarEnabled(false);
            // The list has exactly one row, an icon with the text " TA ". getView inflates a fresh
            // view each time and ignores convertView.
            lv_group.setAdapter(new BaseAdapter(){
                @Override
                public int getCount() {
                    return 1;
                }
                @Override
                public Object getItem(int position) {
                    return null;
                }
                @Override
                public long getItemId(int position) {
                    return position;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View item_popup =  layoutInflater.inflate(R.layout.item_popup, null);
                    ImageView popupimg = (ImageView)item_popup.findViewById(R.id.popupimg);
                    TextView popuptext = (TextView) item_popup.findViewById(R.id.popuptext);
                    popupimg.setImageResource(R.mipmap.tongxunluat);
                    popuptext.setText(" TA ");
                    return item_popup;
                }
            });

            popupWindow = new PopupWindow(popupView,mDisplayMetrics.widthPixels/4,mContext.getResources().getDimensionPixelSize(R.dimen.tab_height));
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Using the anchor's screen x and its y minus the popup height puts the popup just above
        // the tapped button. For example, a button top at y 800 with a popup height of 150 gives y
        // 650.
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1]- popupWindow.getHeight() );

        // The listener is set again on every call, so a tap uses the position of the row whose
        // button opened the popup this time.
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Recomputes the row size the same way onBindViewHolder does and passes it to
                // ContactsActivity. It then finishes the host activity, which requires mContext to
                // be an Activity, before dismissing the popup.
                int deviceWidth = mDisplayMetrics.widthPixels;
                Intent intent = new Intent();
                intent.setClass(mContext, ContactsActivity.class);
                intent.putExtra("video_Path", mVideoList.get(position).getVideoPathVideo());
                intent.putExtra("form_Flag",0);
                intent.putExtra("video_Img",mVideoList.get(position).getVideoPathImage());
                intent.putExtra("img_W",deviceWidth);
                float proportion = (float) deviceWidth / mVideoList.get(position).getVideoWidth();
                intent.putExtra("img_H", (int) (mVideoList.get(position).getVideoHeight() * proportion));
                mContext.startActivity(intent);
                ((Activity)mContext).finish();
                if (popupWindow!=null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // Each view is looked up once per holder here; onBindViewHolder only fills them.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recyclerviewlocalmedia, parent, false);
        VideoViewHolder holder = new VideoViewHolder(view);
        holder.mRelativeLayoutVideo = (RelativeLayout) view.findViewById(R.id.video_relativelayout);
        holder.textureVideoView = (TextureVideoView) view.findViewById(R.id.textureview);
        holder.imvPreview = (ImageView) view.findViewById(R.id.imv_preview);
        holder.imvPlay = (ImageView) view.findViewById(R.id.imv_video_play);
        holder.pbWaiting = (ProgressBar) view.findViewById(R.id.pb_waiting);
        holder.pbProgressBar = (ProgressBar) view.findViewById(R.id.progress_progressbar);
        holder.rippleViewShezhi = (RippleView) view.findViewById(R.id.rippleviewshezhi);
        holder.textViewBiaoti = (TextView) view.findViewById(R.id.textviewtitle);
        holder.textViewShijian = (TextView) view.findViewById(R.id.textviewtimer);
        holder.rippleViewAT = (RippleView) view.findViewById(R.id.rippleviewat);
        holder.rippleViewGengduo = (RippleView) view.findViewById(R.id.rippleviewgengduo);
        return holder;
    }
}
