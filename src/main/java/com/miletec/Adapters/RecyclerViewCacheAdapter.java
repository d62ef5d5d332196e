/*
 * Binds a list of videos to rows that show cached megabytes, a progress bar, the title and a
 * waiting or caching state, and lets a tap on a row's button switch its download. The state is
 * read from NetworkUtil.downLoadMap, keyed by the video's remote path; a missing entry or any
 * lookup failure counts as cancelled. A tap on a cancelled or absent download drops the map entry
 * and starts the video and image downloads, and a tap on a running one calls cancle(). Either way
 * the row is rebound through the adapter of the CacheingActivity, which mContext must be.
 */
package com.miletec.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.Activitys.CacheingActivity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.RippleView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewCacheAdapter extends RecyclerView.Adapter<RecyclerViewCacheAdapter.VideoViewHolder> {

    List<VideoEntity> mVideoList;
    DisplayMetrics mDisplayMetrics;
    Context mContext;
    /**
     * Maps each position to the holder last bound there. A rebind overwrites the entry, and
     * nothing here removes one.
     */
    Map<Integer, VideoViewHolder> mVideoMap;
    public  VideoViewHolder lastPlayVideo = null;

    public RecyclerViewCacheAdapter(Context mContext, List<VideoEntity> mVideoList, DisplayMetrics mDisplayMetrics) {
        this.mContext = mContext;
        this.mVideoList = mVideoList;
        this.mDisplayMetrics = mDisplayMetrics;
        mVideoMap = new HashMap<Integer, VideoViewHolder>();
    }

    @Override
    public int getItemCount() {
        return mVideoList.size();
    }

    @Override
    public void onBindViewHolder(VideoViewHolder viewHolder, int position) {
        viewHolder.position = position;
        mVideoMap.put(position, viewHolder);
        // Bytes become megabytes rounded half-up to two places, so 1,572,864 bytes gives 1.5 and
        // 5,242,880 gives 5.0.
        double bytes = new BigDecimal(mVideoList.get(position).getVideoBytesWritten()/(1024*1024.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        double totle = new BigDecimal(mVideoList.get(position).getVideoTotalSize()/(1024*1024.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        viewHolder.mTextviewCurrentCache.setText(bytes + "/" + totle);
        // The percent comes from the rounded values, so 1.5 of 6.0 gives 25. With a zero total,
        // the double division yields NaN, which casts to 0, or Infinity, which casts to
        // Integer.MAX_VALUE.
        viewHolder.mProgressCache.setProgress((int)((bytes*100)/(totle)));
        viewHolder.mTextviewTitle.setText(mVideoList.get(position).getVideoTitle());
        // Defaults to true so that a missing map entry, which throws inside the try, shows the row
        // as waiting.
        boolean iscancle = true;
        try{
            iscancle = NetworkUtil.downLoadMap.get(mVideoList.get(position).getVideoPathVideo()).isCancle();
        }catch (Exception e){
            e.printStackTrace();
        }

        if(iscancle){
            viewHolder.mImageViewCw.setBackgroundResource(R.mipmap.dengdai);
            viewHolder.mTextViewCw.setText("等待中");
        }else{
            viewHolder.mImageViewCw.setBackgroundResource(R.mipmap.huancun);
            viewHolder.mTextViewCw.setText("缓存中");
        }
        // The listener keeps the position from this bind; notifyItemChanged below rebinds the row
        // and installs a new listener.
        viewHolder.mRippleviewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean iscancle = true;
                try{
                    iscancle = NetworkUtil.downLoadMap.get(mVideoList.get(position).getVideoPathVideo()).isCancle();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // To restart, the old entry is removed first. Then the video is requested with
                // kind 1 and its image with kind 2, each to its local path.
                if(iscancle){
                    try {
                        NetworkUtil.downLoadMap.remove(mVideoList.get(position).getVideoPathVideo());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        NetworkUtil.downloadFiles(mContext, mVideoList.get(position).getVideoPathVideo(), mVideoList.get(position).getVideoLocalPathVideo(), 1);
                        NetworkUtil.downloadFiles(mContext, mVideoList.get(position).getVideoPathImage(), mVideoList.get(position).getVideoLocalPathImage(), 2);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    NetworkUtil.downLoadMap.get(mVideoList.get(position).getVideoPathVideo()).cancle();
                }
                ((CacheingActivity)mContext).mRecyclerViewAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View containerView = LayoutInflater.from(mContext).inflate(R.layout.item_cacheingview, viewGroup, false);
        VideoViewHolder videoViewHolder = new VideoViewHolder(containerView);
        videoViewHolder.mLinearLayoutCache = (LinearLayout)containerView.findViewById(R.id.linearlayoutcache);
        videoViewHolder.mProgressCache = (ProgressBar)containerView.findViewById(R.id.progresscache);
        videoViewHolder.mRippleviewImage = (RippleView)containerView.findViewById(R.id.rippleviewimage);
        videoViewHolder.mTextviewTitle = (TextView)containerView.findViewById(R.id.textviewtitle);
        videoViewHolder.mTextviewCurrentCache = (TextView)containerView.findViewById(R.id.textviewcurrentcache);
        videoViewHolder.mTextViewCw = (TextView)containerView.findViewById(R.id.textviewcw);
        videoViewHolder.mImageViewCw = (ImageView)containerView.findViewById(R.id.imageviewcw);
        return videoViewHolder;
    }

    /**
     * Row views are looked up once in onCreateViewHolder; position is written at each bind.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        public int position;
        LinearLayout mLinearLayoutCache;
        ProgressBar mProgressCache;
        TextView mTextViewCw;
        TextView mTextviewCurrentCache;
        TextView mTextviewTitle;
        RippleView mRippleviewImage;
        LinearLayout mLinearLayoutWait;
        ImageView mImageViewCw;

        public VideoViewHolder(View containerView) {
            super(containerView);
        }
    }
}
