/*
 * Lists videos whose downloads are still in progress and lets the user pause or resume all of them
 * at once. initData deserializes the saved video list and splits it into finished and unfinished
 * entries, and the unfinished list backs the RecyclerView adapter. The header toggle cancels or
 * restarts the download tasks held in NetworkUtil.downLoadMap, keyed by video URL. Progress
 * arrives as "com.miletec.download" broadcasts, and each one is handled in an AsyncTask that
 * updates the matching entry, removes it when finished, and notifies the adapter.
 */
package com.miletec.Activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.Adapters.RecyclerViewCacheAdapter;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CacheingActivity extends SystemBarTintActivity {

    private RecyclerView mRecyclerViewCacheing;
    private LinearLayout mLinearLayoutAllWait;
    private ImageView mImageViewOnOff;
    private TextView mTextViewOnOff;

    /**
     * Full list of saved videos; initData splits it into mLocalVideoList (finished) and
     * mCacheingList (still downloading), and only mCacheingList is shown.
     */
    private List<VideoEntity> mVideoList;
    private List<VideoEntity> mLocalVideoList;
    private List<VideoEntity> mCacheingList;

    public RecyclerViewCacheAdapter mRecyclerViewAdapter;
    private LinearLayoutManager layoutManager;

    //下载 广播
    private DownloadingReceiver downloadingReceiver;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cacheing);

        // initData must run before initialLayoutListener, because the adapter is built around
        // mCacheingList.
        initData();

        initialView();

        initialLayoutListener();

        initialTop("正在缓存");

        //注册下载广播
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.miletec.download");
        downloadingReceiver = new DownloadingReceiver();
        registerReceiver(downloadingReceiver, intentFilter);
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
        mRecyclerViewCacheing = (RecyclerView) findViewById(R.id.recyclerviewcacheing);
        mLinearLayoutAllWait = (LinearLayout) findViewById(R.id.linearlayoutallwait);
        mImageViewOnOff = (ImageView) findViewById(R.id.imageviewonoff);
        mTextViewOnOff = (TextView) findViewById(R.id.textviewonoff);

        // The tag holds the toggle state: 0 means downloads are running and a click pauses all of
        // them, 1 means they are paused and a click resumes them.
        mLinearLayoutAllWait.setTag(0);
    }

    private void initialLayoutListener() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mRecyclerViewAdapter = new RecyclerViewCacheAdapter(this, mCacheingList, dm);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewCacheing.setLayoutManager(layoutManager);
        mRecyclerViewCacheing.setAdapter(mRecyclerViewAdapter);
        mRecyclerViewCacheing.setHasFixedSize(true);
        //不获取焦点
        mRecyclerViewCacheing.setFocusable(false);
        //清空上次播放的视频
        mRecyclerViewAdapter.lastPlayVideo = null;

        mLinearLayoutAllWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(mLinearLayoutAllWait.getTag().toString()) == 0) {
                    //全部暂停
                    mLinearLayoutAllWait.setTag(1);
                    mImageViewOnOff.setBackgroundResource(R.mipmap.kaishi);
                    mTextViewOnOff.setText("全部开始");

                    //取消下载
                    for (VideoEntity videoEntity : mCacheingList) {
                        // iscancle defaults to true. If the map holds no task for this URL, the
                        // lookup throws, the exception is caught, and nothing is cancelled for
                        // that entry.
                        boolean iscancle = true;
                        try {
                            iscancle = NetworkUtil.downLoadMap.get(videoEntity.getVideoPathVideo()).isCancle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (!iscancle) {
                            NetworkUtil.downLoadMap.get(videoEntity.getVideoPathVideo()).cancle();
                        }
                    }


                } else {
                    //开始全部
                    mLinearLayoutAllWait.setTag(0);
                    mImageViewOnOff.setBackgroundResource(R.mipmap.zanting);
                    mTextViewOnOff.setText("全部暂停");

                    //开始下载
                    for (VideoEntity videoEntity : mCacheingList) {
                        boolean iscancle = true;
                        try {
                            iscancle = NetworkUtil.downLoadMap.get(videoEntity.getVideoPathVideo()).isCancle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Any entry whose task is cancelled or missing has its stale map entry
                        // removed and two downloads started: the video (type 1) and its cover
                        // image (type 2). Tasks that are still running are left as they are.
                        if (iscancle) {
                            try {
                                NetworkUtil.downLoadMap.remove(videoEntity.getVideoPathVideo());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //视频
                            NetworkUtil.downloadFiles(CacheingActivity.this, videoEntity.getVideoPathVideo(), videoEntity.getVideoLocalPathVideo(), 1);
                            //图片
                            NetworkUtil.downloadFiles(CacheingActivity.this, videoEntity.getVideoPathImage(), videoEntity.getVideoLocalPathImage(), 2);
                        }
                    }

                }
                // Refreshes every row so each one reflects the new paused or running state.
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }


    private void initData() {
        mVideoList = new ArrayList<VideoEntity>();
        mLocalVideoList = new ArrayList<VideoEntity>();
        mCacheingList = new ArrayList<VideoEntity>();
        String videoListString = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
        try {
            // With no saved data, all three lists stay empty and the screen shows nothing.
            if (!videoListString.equals("")) {
                mVideoList = (List<VideoEntity>) DensityUtil.StringToSceneObject(videoListString);
                for (VideoEntity videoEntity : mVideoList) {
                    // videoDownload == 1 marks a finished download; every other value counts as
                    // still caching.
                    if (videoEntity.getVideoDownload() == 1) {
                        mLocalVideoList.add(videoEntity);
                    } else {
                        mCacheingList.add(videoEntity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 友盟统计
     */
    @Override
    public void onResume() {
        super.onResume();
        // Page start and end calls are paired across onResume and onPause under the same page
        // name.
        MobclickAgent.onPageStart("CacheingActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CacheingActivity");
        MobclickAgent.onPause(this);
    }

    class DownloadingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each progress broadcast is processed in its own AsyncTask.
            DownloadingTask downloadingTask = new DownloadingTask();
            downloadingTask.execute(intent);
        }
    }

    private class DownloadingTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            Intent intent = (Intent) params[0];
            // 遍历缓存
            for (int i = 0; i < mCacheingList.size(); i++) {
                if (mCacheingList.get(i).getVideoPathVideo().equals(intent.getStringExtra("downloadUrl"))) {
                    if (intent.getLongExtra("bytesWritten", 0) == intent.getLongExtra("totalSize", 0)) {//下载完毕
                        mCacheingList.remove(i);
                        mRecyclerViewAdapter.notifyItemRemoved(i);
                        return -1;
                    } else {
                        mCacheingList.get(i).setVideoBytesWritten(intent.getLongExtra("bytesWritten", 0));
                        mCacheingList.get(i).setVideoTotalSize(intent.getLongExtra("totalSize", 0));
                    }
                    return i;
                }
            }

            return mCacheingList.size();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // -1 triggers a full refresh because positions shift after a removal; any other value
            // refreshes only that row.
            int i = Integer.parseInt(o.toString());
            if (i == -1) {
                mRecyclerViewAdapter.notifyDataSetChanged();
            } else {
                mRecyclerViewAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so no broadcasts reach this screen
        // after it is destroyed.
        unregisterReceiver(downloadingReceiver);
    }
}
