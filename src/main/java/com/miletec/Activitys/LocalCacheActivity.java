/*
 * Builds the offline cache screen from the stored, serialized video list. Videos whose download
 * flag is 1 go to a recycler list, and the rest form a caching list whose first entry appears in a
 * summary panel. initData first prunes downloaded entries whose files are missing, updating the
 * stored setting, contacts and video list. It then splits the list and marks each downloaded
 * video's goto-url field from the setting and contacts. initialLayoutListener binds the adapter
 * and panel from those lists. The download receiver's progress updates, and its rebuild when a
 * download finishes, depend on all of that setup having been done first.
 */
package com.miletec.Activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miletec.Adapters.RecyclerViewLocalAdapter;
import com.miletec.Entitys.ContactEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.FullRecyclerView;
import com.miletec.Utils.FullyLinearLayoutManager;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows downloaded videos and the video currently caching, updating download progress from
 * "com.miletec.download" broadcasts.
 */
public class LocalCacheActivity extends SystemBarTintActivity {

    TextView mTextViewTotal;
    TextView mTextViewzhengzaihuancun;
    TextView mTextViewTitle;
    TextView mTextViewProgress;
    ProgressBar mProgressBarCache;
    private FullRecyclerView mRecyclerViewLocalcache;
    private RecyclerViewLocalAdapter mRecyclerViewAdapter;
    /**
     * Holds every stored video after pruning; mLocalVideoList and mCacheingList split it by
     * download flag, and each initData replaces all three with new lists.
     */
    private List<VideoEntity> mVideoList;
    private List<VideoEntity> mLocalVideoList;
    private List<VideoEntity> mCacheingList;
    private RelativeLayout mRelativeLayoutCacheing;
    ReceiveBroadCast receiveBroadCast;
    /**
     * Comes from the launching intent's "contactPhone" extra and is passed unchanged to the
     * adapter; it is null when that extra is absent.
     */
    private String phoneContact=null;
    /**
     * Each share callback is empty, so share results, errors and cancels are ignored.
     */
    public UMShareListener umShareListener=new UMShareListener(){

        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing every activity result to UMShareAPI lets the share library finish the flows it
        // started from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_cache);
        // Must be read before initialLayoutListener, which hands it to the adapter.
        phoneContact=getIntent().getStringExtra("contactPhone");
        initialTop("离线缓存");
        // Order matters: initData fills the lists and initialView finds the views, and
        // initialLayoutListener needs both; any other order would reach null fields.
        initData();
        initialView();
        initialLayoutListener();
        receiveBroadCast=new ReceiveBroadCast();
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.miletec.download");
        // Registered after the lists and views are set, so onReceive finds them ready; onDestroy
        // unregisters it.
        registerReceiver(receiveBroadCast,filter);
    }

    private void initialView() {
        mRecyclerViewLocalcache=(FullRecyclerView)findViewById(R.id.recyclerviewlocalcache);
        mRelativeLayoutCacheing=(RelativeLayout)findViewById(R.id.relativelayoutcacheing);
        mTextViewTotal=(TextView)findViewById(R.id.tv_total);
        mTextViewTitle=(TextView)findViewById(R.id.tv_name);
        mTextViewProgress=(TextView)findViewById(R.id.tv_progress);
        mTextViewzhengzaihuancun=(TextView)findViewById(R.id.zhengzaihuancun);
        mProgressBarCache=(ProgressBar)findViewById(R.id.pb_cache);

    }

    public void initialTop(String showText) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(showText);
        RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initialLayoutListener() {
        mRelativeLayoutCacheing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LocalCacheActivity.this,CacheingActivity.class));
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The adapter gets the mLocalVideoList object that exists now; because initData swaps in a
        // new list, this method must run again to show fresh data.
        mRecyclerViewAdapter=new RecyclerViewLocalAdapter(LocalCacheActivity.this,mLocalVideoList,dm,phoneContact);
        FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(this);
        layoutManager.setOrientation(FullyLinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        mRecyclerViewLocalcache.setLayoutManager(layoutManager);
        mRecyclerViewLocalcache.setAdapter(mRecyclerViewAdapter);
        mRecyclerViewLocalcache.setNestedScrollingEnabled(false);
        mRecyclerViewLocalcache.setHasFixedSize(false);
        mRecyclerViewLocalcache.setFocusable(false);
        mRecyclerViewAdapter.lastPlayVideo=null;
        // With nothing caching, the panel is hidden. Otherwise it shows the count and the first
        // title, labelled as paused until a progress broadcast for that video changes the label.
        if (mCacheingList.size()==0){
            mRelativeLayoutCacheing.setVisibility(View.GONE);
        }else {
            mRelativeLayoutCacheing.setVisibility(View.VISIBLE);
            mTextViewTotal.setText(""+mCacheingList.size());
            mTextViewTitle.setText(mCacheingList.get(0).getVideoTitle());
            mTextViewzhengzaihuancun.setText("已暂停");
        }
    }

    private void initData() {
        mVideoList=new ArrayList<>();
        mLocalVideoList=new ArrayList<>();
        mCacheingList=new ArrayList<>();
        // An empty stored string is treated as no data: all three lists stay empty and the panel
        // will be hidden.
        String videoListString = DensityUtil.ReadLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
        try {
            if(!videoListString.equals("")){
                mVideoList=(List<VideoEntity>)DensityUtil.StringToSceneObject(videoListString);
                // Pruning comes before the split, so entries removed for missing files never reach
                // either list.
                checkFileDeleteOrNo();
                for(VideoEntity videoEntity:mVideoList){
                    // Any flag other than 1 counts as still caching.
                    if(videoEntity.getVideoDownload()==1){
                        mLocalVideoList.add(videoEntity);
                    }else {
                        mCacheingList.add(videoEntity);
                    }
                }
                // Must follow the split, since it only marks entries in mLocalVideoList.
                checkFileUsedOrNo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each downloaded video's goto-url field to "0", or to "1" when the stored setting's
     * video id or any stored contact's video id matches it. Video 3047 instead gets "1" if it is
     * the setting and "2" if not, and its contacts are not checked. Example: setting id 12 with
     * local ids 3047 and 12 gives 3047 "2" and 12 "1".
     */
    public void checkFileUsedOrNo(){
        try{
            String settingStr = DensityUtil.ReadLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
            SettingEntity settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(settingStr);
            // An exception ends the loop, so videos after the failing one keep their earlier field
            // value.
            for (int k=0;k<mLocalVideoList.size();k++){
                mLocalVideoList.get(k).setVideoGotoUrl("0");
                if(mLocalVideoList.get(k).getVideoId()==3047){
                    if(settingEntity.getSettingVideoId()==3047){
                        mLocalVideoList.get(k).setVideoGotoUrl("1");
                    }else {
                        mLocalVideoList.get(k).setVideoGotoUrl("2");
                    }
                }else {
                    if(settingEntity.getSettingVideoId()==mLocalVideoList.get(k).getVideoId()){
                        mLocalVideoList.get(k).setVideoGotoUrl("1");
                    }
                    // The contact list is read and deserialized again for each video other than
                    // 3047.
                    String contactStr = DensityUtil.ReadLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, ContactEntity.PS_CONTACTS,"");
                    if(contactStr.length()!=0){
                        List<ContactEntity> contactEntityList=(List<ContactEntity>) DensityUtil.StringToSceneObject(contactStr);
                        for(int i=0;i<contactEntityList.size();i++){
                            if(contactEntityList.get(i).getContactVideoId()==mLocalVideoList.get(k).getVideoId()){
                                mLocalVideoList.get(k).setVideoGotoUrl("1");
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles each downloaded video whose video or image file is missing. For id 446,
     * copyRawImageToSdcard and copyRawVideoToSdcard are called and the entry is kept. Any other id
     * is removed from mVideoList; if it was the setting's video the setting moves to 3047, and
     * contacts using it are dropped. The pruned list is written back at the end.
     */
    public void checkFileDeleteOrNo(){
        try{
            for (int k=0;k<mVideoList.size();k++){
                if(mVideoList.get(k).getVideoDownload()==1){
                    if(mVideoList.get(k).getVideoId()==446){
                        if(!new File(DensityUtil.PS_VIDEOLOCALPATH+mVideoList.get(k).getVideoLocalPathVideo()).exists()||!new File(DensityUtil.PS_IMAGELOCALPATH+mVideoList.get(k).getVideoLocalPathImage()).exists()){
                            DensityUtil.copyRawImageToSdcard(LocalCacheActivity.this);
                            DensityUtil.copyRawVideoToSdcard(LocalCacheActivity.this);
                        }
                    }else {
                        if(!new File(DensityUtil.PS_VIDEOLOCALPATH+mVideoList.get(k).getVideoLocalPathVideo()).exists()||!new File(DensityUtil.PS_IMAGELOCALPATH+mVideoList.get(k).getVideoLocalPathImage()).exists()){
                            String settingStr = DensityUtil.ReadLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
                            SettingEntity settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(settingStr);
                            if(settingEntity.getSettingVideoId()==mVideoList.get(k).getVideoId()){
                                // A deleted video that was the current setting falls back to video
                                // 3047, the one the first run seeds (as a delete in the list does).
                                settingEntity.setSettingVideoId(3047);
                                DensityUtil.WriteLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                            }
                            String contactStr = DensityUtil.ReadLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, ContactEntity.PS_CONTACTS,"");
                            if(contactStr.length()!=0){
                                List<ContactEntity> contactEntityList=(List<ContactEntity>) DensityUtil.StringToSceneObject(contactStr);
                                for (int i=0;i<contactEntityList.size();i++){
                                    if(contactEntityList.get(i).getContactVideoId()==mVideoList.get(k).getVideoId()){
                                        contactEntityList.remove(i);
                                        // Stepping back after a removal re-checks the slot the
                                        // next contact shifted into. For example, if contacts A
                                        // and B both use this video, removing A moves B to index
                                        // 0, and i-- makes index 0 the next one checked.
                                        i--;
                                    }
                                }
                                DensityUtil.WriteLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, ContactEntity.PS_CONTACTS,DensityUtil.SceneObjectToString(contactEntityList));
                            }
                            mVideoList.remove(k);
                            // Same step-back as for contacts, so the video that shifted into slot
                            // k is not skipped.
                            k--;
                        }
                    }
                }
            }
            // Comes last, so an earlier exception skips it even though the setting or contact
            // writes above may already have been saved.
            DensityUtil.WriteLocalData(LocalCacheActivity.this, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, DensityUtil.SceneObjectToString(mVideoList));
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LocalCacheActivity"); //统计页面
        MobclickAgent.onResume(this);

    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LocalCacheActivity");
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiveBroadCast);
    }

    public class ReceiveBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadUrl=intent.getStringExtra("downloadUrl");
            // Missing extras default to -1.
            long bytesWritten=intent.getLongExtra("bytesWritten", -1);
            long totalSize=intent.getLongExtra("totalSize", -1);
            // Only progress for the first caching video is shown; broadcasts for other URLs are
            // ignored, and the isEmpty check protects get(0).
            if(!mCacheingList.isEmpty() && mCacheingList.get(0).getVideoPathVideo().equals(downloadUrl)){
                mRelativeLayoutCacheing.setVisibility(View.VISIBLE);
                mTextViewTitle.setText(mCacheingList.get(0).getVideoTitle());
                mTextViewzhengzaihuancun.setText("正在缓存");
                mTextViewTotal.setText(""+mCacheingList.size());
                Log.d("ZYJ",(downloadUrl+bytesWritten+totalSize));
                // Example: bytesWritten 5242880 and totalSize 20971520 give 5.0 and 20.0 MB, so
                // progress is 25 and the text is "5.0/20.0M".
                double writtenMb=new BigDecimal(bytesWritten/(1024d*1024d)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double totalMb=new BigDecimal(totalSize/(1024d*1024d)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // If totalSize was missing (-1) or zero, totalMb is not positive and the computed
                // percentage is meaningless.
                mProgressBarCache.setProgress((int)(100.0*writtenMb/totalMb));
                mTextViewProgress.setText(writtenMb+"/"+totalMb+"M");
                // When all bytes are written, the stored list is read again and the adapter
                // rebuilt, so the finished video moves to the downloaded list if its stored flag
                // is now 1.
                if(totalSize==bytesWritten){
                    initData();
                    initialLayoutListener();
                    if (mCacheingList.size()==0){
                        mRelativeLayoutCacheing.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
