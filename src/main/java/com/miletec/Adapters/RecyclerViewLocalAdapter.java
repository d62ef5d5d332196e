/*
 * Shows locally stored videos as cards in a RecyclerView, where each card plays its video inline,
 * can delete it, or can set it as the chosen video. setClick keeps one active player, tracked in
 * lastPlayVideo and mLastPosition. playVideo and stopVideo let other code drive that same toggle
 * by adapter position through mVideoMap, which onBindViewHolder fills. Deleting and setting read
 * and rewrite three serialized records through DensityUtil: the setting, the contact list and the
 * stored video list. checkFileUsedOrNo rebuilds each video's usage flag from those records.
 * onBindViewHolder then reads the flag to pick each card's label, so labels match the stored data
 * only as of the last time checkFileUsedOrNo ran.
 */
package com.miletec.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Entitys.ContactEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.TextureVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewLocalAdapter extends RecyclerView.Adapter<RecyclerViewLocalAdapter.VideoViewHolder>{

    /**
     * The caller's list is held by reference, so a deletion here also shrinks the caller's list.
     */
    List<VideoEntity> mVideoList;
    Context mContext;
    /**
     * The holder whose player setClick last took over. It is null before the first click and after
     * its video is deleted.
     */
    public VideoViewHolder lastPlayVideo = null;
    /**
     * Position of the video last started by setClick, or -1 when none has been. onPlaying reads it
     * to find the video id for statistics.
     */
    public int mLastPosition = -1;
    MyItemClickListener myItemClickListener;
    /**
     * Maps each adapter position to the holder last bound there. Entries are only added or
     * overwritten, never removed in this class.
     */
    Map<Integer,VideoViewHolder> mVideoMap;
    DisplayMetrics mDisplayMetrics;
    /**
     * When null, the set button writes the video into the setting. When not null, it assigns the
     * video to the contact with this phone number.
     */
    private String phoneContact;
    public RecyclerViewLocalAdapter(Context context, List<VideoEntity> videos, DisplayMetrics dm, String phonecontact){
        mContext = context;
        mVideoList = videos;
        mDisplayMetrics = dm;
        mVideoMap = new HashMap<>();
        phoneContact = phonecontact;
    }

    @Override
    public int getItemCount(){
        return mVideoList.size();
    }

    //点击视频：切换播放/暂停，并停止上一个正在播放的视频
    public void setClick(final VideoViewHolder viewHolder, final int position){
        // On the first call this holder becomes the tracked one, so the comparison below is false
        // and nothing else is stopped.
        if (lastPlayVideo == null) {
            lastPlayVideo = viewHolder;
        }
        //当新的viewHolder和旧的viewHolder不相等时，停止前一个viewHolder的播放
        if (!viewHolder.equals(lastPlayVideo)) {
            // Stopping the other card's player and restoring its play icon keeps at most one card
            // playing.
            lastPlayVideo.textureVideoView.stop();
            lastPlayVideo.pbWaiting.setVisibility(View.GONE);
            lastPlayVideo.imvPlay.setVisibility(View.VISIBLE);
            lastPlayVideo = viewHolder;
        }
        // The state checks below form a toggle. PAUSE resumes, PLAYING pauses and PREPARING stops,
        // while any other non-idle state changes nothing.
        TextureVideoView tvv = viewHolder.textureVideoView;
        //获取当前视频播放状态，状态非空闲时
        if (tvv.getState() != TextureVideoView.MediaState.INIT && tvv.getState() != TextureVideoView.MediaState.RELEASE) {
            if (tvv.getState() == TextureVideoView.MediaState.PAUSE) {
                tvv.start();
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.GONE);
            } else if (tvv.getState() == TextureVideoView.MediaState.PLAYING) {
                tvv.pause();
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
            } else if (tvv.getState() == TextureVideoView.MediaState.PREPARING) {
                tvv.stop();
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
            }
        } else {
            // INIT or RELEASE starts a new playback from the local video path. The waiting spinner
            // stays visible until onPlaying or onPause hides it.
            mLastPosition = position;
            tvv.play(DensityUtil.PS_VIDEOLOCALPATH + mVideoList.get(position).getVideoLocalPathVideo());
            viewHolder.pbWaiting.setVisibility(View.VISIBLE);
            viewHolder.imvPlay.setVisibility(View.GONE);
        }
    }
    //播放视频
    public void playVideo(int position){
        // Only an empty map is guarded against. The holder itself is looked up by position.
        if(mVideoMap != null && mVideoMap.size()>0) {
            //当前视频未在播放时
            if (mVideoMap.get(position).textureVideoView.getState() != TextureVideoView.MediaState.PLAYING) {
                // Through setClick, a paused video resumes, an idle one starts and a preparing one
                // is stopped.
                setClick(mVideoMap.get(position),position);
            }
        }
    }

    //停止视频
    public void stopVideo(int position){
        // A playing video goes through setClick's PLAYING branch, so it is paused rather than
        // stopped.
        if (mVideoMap.get(position).textureVideoView.getState() == TextureVideoView.MediaState.PLAYING) {
            setClick(mVideoMap.get(position),position);
        }
    }
    //设置item点击监听
    public void setMyItemClickListener(MyItemClickListener itemClickListener){
        this.myItemClickListener = itemClickListener;
    }

    //绑定视频数据
    @Override
    public void onBindViewHolder(VideoViewHolder viewHolder, int position) {
        // Recording the position and the map entry lets playVideo and stopVideo reach this holder
        // later.
        viewHolder.position = position;
        mVideoMap.put(position,viewHolder);

        //加载视频预览图
        new LoadImageTask().execute(viewHolder.mRelativeLayoutVideo,mVideoList.get(position).getVideoLocalPathImage());

        //按屏幕宽度缩放视频区域
        int width = mDisplayMetrics.widthPixels;
        ViewGroup.LayoutParams linearParams = viewHolder.mRelativeLayoutVideo.getLayoutParams(); //取视频区域当前的布局参数
        // Scales the video to screen width while keeping its aspect ratio. For example, a screen
        // width of 1080 and a 1920x1080 video give a scale of 0.5625, and the height is truncated
        // to (int)(0.5625 * 1080) = 607.
        float scale = (float) width / mVideoList.get(position).getVideoWidth();
        linearParams.height = (int) (scale * mVideoList.get(position).getVideoHeight());// 控件的高强制设置
        linearParams.width = width;// 控件的宽强制设置
        viewHolder.mRelativeLayoutVideo.setLayoutParams(linearParams); //使设置好的布局参数应用到控件中
        viewHolder.textViewBiaoti.setText(mVideoList.get(position).getVideoTitle());
        // The operate time is turned into a string by concatenation before getStandardDate formats
        // it.
        viewHolder.textViewShijian.setText(DensityUtil.getStandardDate("" + mVideoList.get(position).getVideoOperateTime()));
        // A tap on the video surface runs the play/pause toggle with the position this holder was
        // bound to.
        viewHolder.textureVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClick(viewHolder,position);
            }
        });
        // Reset to visible on every bind because holders are recycled. A holder hidden for an
        // in-use video would otherwise stay hidden for the next video.
        viewHolder.rippleViewShezhi.setVisibility(View.VISIBLE);
        // The video's goto-url field is reused here as a usage flag set by checkFileUsedOrNo: "0"
        // shows the delete action, "1" means in use and hides the set button, and "2" is only ever
        // given to the video with id 3047 when the setting does not select it.
        if (mVideoList.get(position).getVideoGotoUrl().equals("0")){
            viewHolder.img_pinglun.setImageResource(R.mipmap.shanchuicon);
            viewHolder.tv_pinglun.setText("删除");
        } else if (mVideoList.get(position).getVideoGotoUrl().equals("1")){
            viewHolder.img_pinglun.setImageResource(R.mipmap.moren);
            viewHolder.tv_pinglun.setText("使用中");
            viewHolder.rippleViewShezhi.setVisibility(View.GONE);
        } else if(mVideoList.get(position).getVideoGotoUrl().equals("2")){
            viewHolder.img_pinglun.setImageResource(R.mipmap.moren);
            viewHolder.tv_pinglun.setText("默认");
        }
        // Deletion first clears every reference to the video in the setting and contacts, then
        // deletes its files and its stored entry.
        viewHolder.rippleViewPinglun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label set during binding decides whether deletion runs, so "默认" and "使用中"
                // cards ignore the tap.
                if (viewHolder.tv_pinglun.getText().toString().equals("默认") || viewHolder.tv_pinglun.getText().toString().equals("使用中")){
                    return;
                } else {
                    //删除
                    //查看是否用于设置界面
                    try {
                        String settingStr = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
                        SettingEntity settingEntity = (SettingEntity)DensityUtil.StringToSceneObject(settingStr);

                        // A setting that points at the deleted video is moved to id 3047 and
                        // written back.
                        if (settingEntity.getSettingVideoId() == mVideoList.get(position).getVideoId()){
                            settingEntity.setSettingVideoId(3047);
                            DensityUtil.WriteLocalData(mContext,DensityUtil.PS_LOCAL_DATA,SettingEntity.PS_SETTING,DensityUtil.SceneObjectToString(settingEntity));
                        }

                        //查看是否有某一联系人所用
                        String contactStr = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, ContactEntity.PS_CONTACTS, "");
                        // An empty stored string means no contacts were ever saved, so there is
                        // nothing to clean.
                        if (contactStr.length() != 0){
                            List<ContactEntity> contactEntityList = (List<ContactEntity>)DensityUtil.StringToSceneObject(contactStr);

                            for (int i = 0 ; i < contactEntityList.size() ; i++){
                                if (contactEntityList.get(i).getContactVideoId() == mVideoList.get(position).getVideoId()){
                                    contactEntityList.remove(i);
                                    // Stepping back after a removal keeps the index on the element
                                    // that shifted into slot i. For ids [5, 5, 7] and a deleted id
                                    // of 5, both 5s are removed and 7 stays.
                                    i--;
                                }
                            }
                            DensityUtil.WriteLocalData(mContext,DensityUtil.PS_LOCAL_DATA,ContactEntity.PS_CONTACTS,DensityUtil.SceneObjectToString(contactEntityList));
                        }

                        // The video last started is stopped and forgotten when it is the one deleted.
                        if (position == mLastPosition && lastPlayVideo != null) {
                            lastPlayVideo.textureVideoView.stop();
                            lastPlayVideo = null;
                            mLastPosition = -1;
                        }
                        //删除本地视频文件
                        File fileVideo = new File(DensityUtil.PS_VIDEOLOCALPATH + mVideoList.get(position).getVideoLocalPathVideo());
                        // The video and preview files sit under separate roots, the same paths
                        // used for playback and by LoadImageTask.
                        if (fileVideo.exists()){
                            fileVideo.delete();
                        }
                        File fileImage = new File(DensityUtil.PS_IMAGELOCALPATH + mVideoList.get(position).getVideoLocalPathImage());
                        if (fileImage.exists()){
                            fileImage.delete();
                        }

                        //删除本地数据
                        String videoListString = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
                        // The stored list is a separately deserialized list, so it is trimmed by
                        // id here. mVideoList is trimmed by index just after.
                        List<VideoEntity> storedVideoList = (List<VideoEntity>)DensityUtil.StringToSceneObject(videoListString);
                        for (int i = 0 ; i<storedVideoList.size() ; i++){
                            if (storedVideoList.get(i).getVideoId() == mVideoList.get(position).getVideoId()){
                                storedVideoList.remove(i);
                                // Only the first entry with a matching id is removed.
                                break;
                            }
                        }
                        // position is an int, so this removes by index rather than by object.
                        mVideoList.remove(position);
                        DensityUtil.WriteLocalData(mContext,DensityUtil.PS_LOCAL_DATA,VideoEntity.PS_VIDEOS,DensityUtil.SceneObjectToString(storedVideoList));

                        //刷新界面
                        RecyclerViewLocalAdapter.this.notifyDataSetChanged();
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });
        // Setting assigns this video either globally or to one contact, then refreshes the labels
        // and confirms with a snackbar.
        viewHolder.rippleViewShezhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //设置
                try {
                    // With no phone number the video becomes the one selected in the setting.
                    if (phoneContact == null){
                        //设置用到设置界面
                        String settingStr = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
                        SettingEntity setting = (SettingEntity)DensityUtil.StringToSceneObject(settingStr);
                        setting.setSettingVideoId(mVideoList.get(position).getVideoId());
                        DensityUtil.WriteLocalData(mContext,DensityUtil.PS_LOCAL_DATA,SettingEntity.PS_SETTING,DensityUtil.SceneObjectToString(setting));
                    } else {
                        //设置用到联系人
                        String contactStrs = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, ContactEntity.PS_CONTACTS, "");
                        List<ContactEntity> contactEntityList ;
                        // An empty stored string means no contacts exist yet, so a new list is
                        // built with only this number.
                        if (!contactStrs.equals("")){
                            contactEntityList = (List<ContactEntity>)DensityUtil.StringToSceneObject(contactStrs);
                            // k stays -1 when no stored contact's phone equals phoneContact
                            // exactly.
                            int k = -1;
                            for (int i = 0 ; i<contactEntityList.size() ; i++){
                                if (contactEntityList.get(i).getContactPhone().equals(phoneContact)){
                                    k = i;
                                    break;
                                }
                            }
                            if (k == -1){
                                //本地没有这个号码的联系人
                                ContactEntity contactEntity = new ContactEntity();
                                // The new entry stores the number with surrounding whitespace
                                // trimmed.
                                contactEntity.setContactPhone(phoneContact.trim());
                                contactEntity.setContactVideoId(mVideoList.get(position).getVideoId());
                                contactEntityList.add(contactEntity);
                            } else {
                                // An existing contact is reassigned in place, so the list keeps
                                // one entry for that number.
                                contactEntityList.get(k).setContactVideoId(mVideoList.get(position).getVideoId());
                            }

                        } else {
                            //如果为空，创建一个集合
                            contactEntityList = new ArrayList<ContactEntity>();
                            //创建一个联系人
                            ContactEntity contactEntity = new ContactEntity();
                            contactEntity.setContactPhone(phoneContact);
                            contactEntity.setContactVideoId(mVideoList.get(position).getVideoId());
                            contactEntityList.add(contactEntity);
                        }
                        //然后保存到本地
                        DensityUtil.WriteLocalData(mContext,DensityUtil.PS_LOCAL_DATA,ContactEntity.PS_CONTACTS,DensityUtil.SceneObjectToString(contactEntityList));

                        //进入联系人界面
                        Intent intent = new Intent();
                        // Opens ContactsActivity flagged with isFromTongXunLu and finishes the
                        // host. The cast requires mContext to be an Activity, and a failed cast
                        // lands in the catch below.
                        intent.setClass(mContext, ContactsActivity.class);
                        intent.putExtra("isFromTongXunLu", true);
                        mContext.startActivity(intent);
                        ((Activity)mContext).finish();

                    }

                    // The statistics call reports code 4, the code also sent when a finished
                    // download becomes the set video. The labels are then recomputed so the
                    // refresh shows the new in-use state.
                    NetworkUtil.PhoneShowStatistics(mContext,4,mVideoList.get(position).getVideoId(),null);
                    checkFileUsedOrNo();
                    RecyclerViewLocalAdapter.this.notifyDataSetChanged();
                    // The confirmation shows the video title followed by the success text.
                    SnackbarManager.show(
                            Snackbar.with(mContext)
                                    .text( mVideoList.get(position).getVideoTitle() + " 设置成功")
                                    .textColor(Color.parseColor("#ffffffff"))
                                    .color(Color.parseColor("#fffc913a"))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                } catch (Exception e){
                    // Any exception skips the remaining steps, so a failed read or write here
                    // means no refresh and no snackbar.
                    e.printStackTrace();

                }
            }
        });
        // A new listener is attached on each bind and carries its own session fields. isPlay marks
        // an open session, which is timed from startTime and tied to currentVideoId.
        viewHolder.textureVideoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {
            int isPlay = 0;
            int currentVideoId = -1;
            String startTime = null;
            @Override
            public void onPlaying() {
                // Only the first onPlaying of a session records the video id and start time, so
                // later onPlaying calls, such as after a resume, keep the original start. The id
                // comes from mLastPosition, which setClick sets just before play.
                if (isPlay == 0){
                    isPlay = 1;
                    currentVideoId = mVideoList.get(mLastPosition).getVideoId();
                    startTime = DensityUtil.getTimeStamp();
                }
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.GONE);
            }

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A recorded session is reported with code 1 and then closed. startTime is not
                // cleared, but the next onPlaying overwrites it because isPlay is back to 0.
                if (isPlay == 1 && currentVideoId != -1 && startTime != null){
                    isPlay = 0;
                    NetworkUtil.PhoneShowStatistics(mContext,1,currentVideoId,startTime);
                    currentVideoId = -1;
                }
                // Losing the surface stops the player and puts the card back to its idle look:
                // play icon, empty bar and preview image.
                viewHolder.textureVideoView.stop();
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                // A maximum of 1 with progress 0 draws an empty bar.
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBuffering() {
                viewHolder.pbWaiting.setVisibility(View.VISIBLE);
                viewHolder.imvPlay.setVisibility(View.GONE);
            }

            @Override
            public void onSeek(int max, int progress) {
                // The preview image is hidden once progress starts arriving, so the video frames
                // show through.
                viewHolder.imvPreview.setVisibility(View.GONE);
                viewHolder.pbProgressBar.setMax(max);
                viewHolder.pbProgressBar.setProgress(progress);
            }

            @Override
            public void onTextureViewAvaliable() {

            }

            @Override
            public void onPrepare() {

            }

            @Override
            public void onStop() {
                // Stop resets the card to the same idle look as a destroyed surface, but sends no
                // statistics.
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPause() {
                viewHolder.pbWaiting.setVisibility(View.GONE);
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void playFinish() {
                // Finishing clears the bar and restores the preview. The waiting spinner is left
                // as it is.
                viewHolder.pbProgressBar.setMax(1);
                viewHolder.pbProgressBar.setProgress(0);
                // The play icon shows again after the video finishes, as after stop or pause.
                viewHolder.imvPlay.setVisibility(View.VISIBLE);
                viewHolder.imvPreview.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        VideoViewHolder videoViewHolder;
        // attachToRoot is false because the RecyclerView attaches item views itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_recyclerview, viewGroup, false);
        videoViewHolder = new VideoViewHolder(v);
        videoViewHolder.mRelativeLayoutVideo = (RelativeLayout) v.findViewById(R.id.video_relativelayout);
        videoViewHolder.textureVideoView = (TextureVideoView) v.findViewById(R.id.textureview);
        videoViewHolder.imvPreview = (ImageView) v.findViewById(R.id.imv_preview);
        videoViewHolder.imvPlay = (ImageView) v.findViewById(R.id.imv_video_play);
        videoViewHolder.pbWaiting=(ProgressBar)v.findViewById(R.id.pb_waiting);
        videoViewHolder.pbProgressBar = (ProgressBar)v.findViewById(R.id.progress_progressbar);
        videoViewHolder.rippleViewShezhi = (RippleView)v.findViewById(R.id.rippleviewshezhi);
        videoViewHolder.textViewBiaoti = (TextView) v.findViewById(R.id.textviewtitle);
        videoViewHolder.textViewShijian = (TextView) v.findViewById(R.id.textviewtimer);
        videoViewHolder.rippleViewPinglun = (RippleView)v.findViewById(R.id.rippleviewpinglun);
        videoViewHolder.img_pinglun = (ImageView)v.findViewById(R.id.img_pinglun);
        videoViewHolder.tv_pinglun = (TextView)v.findViewById(R.id.tv_pinglun);
        videoViewHolder.mll_label = (LinearLayout) v.findViewById(R.id.ll_label);
        // The label row is hidden on every card this adapter creates.
        videoViewHolder.mll_label.setVisibility(View.GONE);
        return videoViewHolder;
    }

    /**
     * Holds one card's views, looked up once in onCreateViewHolder. position is rewritten on each
     * bind.
     */
    public  class VideoViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout mRelativeLayoutVideo;
        ImageView imvPreview;
        ImageView imvPlay;
        ImageView img_pinglun;
        ProgressBar pbWaiting,pbProgressBar;
        TextureVideoView textureVideoView;
        RippleView rippleViewShezhi,rippleViewPinglun,rippleViewAT,rippleViewFenxiang;
        TextView textViewBiaoti,tv_pinglun;
        TextView textViewShijian;
        LinearLayout mll_label;
        public int position;

        public VideoViewHolder(View itemView){
            super(itemView);
        }
    }

    /**
     * Decodes a preview image off the UI thread and sets it as a layout's background. params[0] is
     * the target layout and params[1] is the image file name under PS_IMAGELOCALPATH.
     */
    class LoadImageTask extends AsyncTask {
        RelativeLayout imageLayout;
        @Override
        protected Object doInBackground(Object[] params) {
            // The layout is kept in a field so that onPostExecute, which runs on the UI thread,
            // can reach it. A new task is created for each bind, so the field is never shared.
            imageLayout = (RelativeLayout)params[0];
            return new BitmapDrawable(BitmapFactory.decodeFile(DensityUtil.PS_IMAGELOCALPATH + (String)params[1]));
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            imageLayout.setBackgroundDrawable((Drawable)o);
        }
    }

    /**
     * Recomputes every video's usage flag. Each video starts at "0". Id 3047 gets "1" when the
     * setting selects it and "2" otherwise. Any other id gets "1" if the setting or any contact
     * uses it. For example, with the setting on id 12 and a contact on id 40, videos 12 and 40 get
     * "1", 3047 gets "2" and the rest stay "0".
     */
    public void checkFileUsedOrNo(){
        try {
            String settingStr = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
            SettingEntity settingEntity = (SettingEntity)DensityUtil.StringToSceneObject(settingStr);

            for (int k = 0 ; k < mVideoList.size() ; k++){
                // Resetting first clears a "1" left from an earlier run once the video is no
                // longer used.
                mVideoList.get(k).setVideoGotoUrl("0");

                //判断是否设置为默认
                if (mVideoList.get(k).getVideoId() == 3047){
                    if (settingEntity.getSettingVideoId() == 3047){
                        mVideoList.get(k).setVideoGotoUrl("1");
                    } else {
                        mVideoList.get(k).setVideoGotoUrl("2");
                    }
                } else {
                    if (settingEntity.getSettingVideoId() == mVideoList.get(k).getVideoId()){
                        mVideoList.get(k).setVideoGotoUrl("1");
                    }

                    //查看通讯录中是否用于某位联系人
                    String contactStr = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, ContactEntity.PS_CONTACTS, "");
                    if (contactStr.length() != 0){
                        List<ContactEntity> contactEntityList = (List<ContactEntity>)DensityUtil.StringToSceneObject(contactStr);

                        for (int i = 0 ; i < contactEntityList.size() ; i++){
                            if (contactEntityList.get(i).getContactVideoId() == mVideoList.get(k).getVideoId()){
                                mVideoList.get(k).setVideoGotoUrl("1");
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // An exception leaves the flags partly updated. Videos before the failure have new
            // flags and later ones keep their old values.
            e.printStackTrace();
        }
    }
    //Item点击监听接口
    public interface MyItemClickListener {
        public void onItemClick(View view, int position);
    }
}
