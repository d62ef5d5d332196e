/*
 * Runs the app's main screen: a four-page ViewPager driven by four bottom tabs, plus startup work
 * for the analytics, push, share and feedback SDKs. onCreate runs setup in a fixed order (SDKs,
 * stored data, view lookup, then listeners and adapter) because the listener step uses views found
 * by the lookup step. Tab clicks only move the pager; onPageSelected maps the page back to its tab
 * and selectOrUnBottomTabs recolours the tabs, with lastSelectedId remembering which tab is lit.
 * initialData seeds local storage over the first two launches and then reports device and label
 * data to the server through Base64-encoded GET paths.
 */
package com.miletec;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Entitys.CallVideoEntity;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Fragments.FlexibleSpaceCircleFragment;
import com.miletec.Fragments.FollowFragment;
import com.miletec.Fragments.HomeFragment;
import com.miletec.Fragments.NewMyFragment;
import com.miletec.Fragments.TopFragment;
import com.miletec.Services.PushService;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class MainActivity extends FragmentActivity {
    private TextView mTextViewFollow;
    private TextView mTextViewFlex;
    private TextView mTextViewHot;
    private TextView mTextViewMy;
    private ImageView mImageViewFollow;
    private ImageView mImageViewHot;
    private ImageView mImageViewFlex;
    private ImageView mImageViewMy;
    private RippleView mRippleViewFollow;
    private RippleView mRippleViewHot;
    private RippleView mRippleViewFlex;
    private RippleView mRippleViewMy;
    private RippleView mRippleViewSearch;
    private ImageView mImageViewJiaochen;
    public ViewPager mviewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPagerChangeListener viewPagerChangeListener;
    /**
     * Page fragments are created with the activity and reused by the adapter; other code reaches
     * followFragment and myFragment through these public fields.
     */
    public FollowFragment followFragment = new FollowFragment();
    private TopFragment topFragment = new TopFragment();
    private FlexibleSpaceCircleFragment flexFragment = new FlexibleSpaceCircleFragment();
    public NewMyFragment myFragment = new NewMyFragment();
    private HomeFragment homeFragment = new HomeFragment();

    /**
     * Page indices in bottom-tab order. FRAG_INDEX_COUNT sizes the adapter, and minus one it is
     * the offscreen page limit set in onCreate, so with 4 pages up to 3 neighbours stay attached
     * and none of the four is dropped while switching.
     */
    private static final int FRAG_INDEX_FOL = 0;
    private static final int FRAG_INDEX_HOT = 1;
    private static final int FRAG_INDEX_FLE = 2;
    private static final int FRAG_INDEX_MY = 3;
    private static final int FRAG_INDEX_COUNT = 4;

    /**
     * Static reference to the latest instance, assigned in onCreate before any setup call runs.
     */
    public static MainActivity mMainActivity;

    /**
     * Moves the main pager to par_item, then moves myFragment's inner pager to sub_item whatever
     * par_item is; the inner move is skipped without error while mPager is still null.
     */
    public void setCurrentItem(int par_item,int sub_item){
        mviewPager.setCurrentItem(par_item);
        if(myFragment != null && myFragment.mPager != null){
            myFragment.mPager.setCurrentItem(sub_item);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are also forwarded to UMShareAPI so the share SDK sees the activity results of
        // flows it started.
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data);
    }

    /**
     * umeng分享回调监听
     */
    public UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
        }
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }
        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };
    /**
     * Set true by initialData only when no launch marker is stored yet; read at the end of
     * onCreate.
     */
    boolean isFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Published first, so mMainActivity is already set while initialSDK and initialData
        // execute.
        mMainActivity = this;

        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent status needs API 19; the tint manager below then colours the area behind
            // the status bar with colorTextSel.
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.colorTextSel);

        MobclickAgent.openActivityDurationTrack(false);//禁止默认的页面统计方式
        // Order matters: initialLayoutListener uses the tab views and pager that initialLayoutView
        // looks up, both need the layout set above, and initialData sets isFirst, which is read at
        // the end of this method.
        initialSDK();//初始化各种SDK
        initialData();//初始化数据
        initialLayoutView();//初始化布局
        initialLayoutListener();//初始化各种监听

        //设置当前显示
        selectedViewPageItems(mRippleViewFollow);
        // The pager already shows page 0, so the tab highlight, otherwise driven by
        // onPageSelected, is applied directly; lastSelectedId is still -1, so no previous tab is
        // reset.
        selectOrUnBottomTabs(mRippleViewFollow);

        //如果有需求显示我的下载,跳转到历史下载
        if (getIntent().getIntExtra("request_Code", -1) == 2) {
            // request_Code 2 switches to page 3 (the Follow tab is reset, the My tab lit) and asks
            // for myFragment's inner page 0; the null check skips that inner move if myFragment
            // has not created mPager yet.
            selectedViewPageItems(mRippleViewMy);
            selectOrUnBottomTabs(mRippleViewMy);
            if (myFragment != null && myFragment.mPager != null) {
                myFragment.mPager.setCurrentItem(0);
            }
        }

        //常驻的Fragment
        mviewPager.setOffscreenPageLimit(FRAG_INDEX_COUNT - 1);

        //亲们说
        FeedbackAPI.initAnnoy(getApplication(), "YOUR_FEEDBACK_APP_KEY");//你的AppKey
        Map<String, String> UiMap = new HashMap<String, String>();
        UiMap.put("bgColor", "#fc913a");
        UiMap.put("themeColor", "#fc913a");
        UiMap.put("color", "#ffffff");
        FeedbackAPI.setUICustomInfo(UiMap);//自定义反馈界面样式

        //发送广播
        Intent intent = new Intent("com.doubleguard.doubleguardapplication.MYBROADCAST");
        MainActivity.this.sendBroadcast(intent);

        // On first launch mImageViewJiaochen, showing new_guide, becomes visible and the pager
        // moves to page 2; that page change fires onPageSelected, which lights the Flex tab.
        if(isFirst){
            mImageViewJiaochen.setVisibility(View.VISIBLE);
            mviewPager.setCurrentItem(2);
        }

    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent-status bit, leaving other window flags as they are;
        // the change takes effect once the params are written back by setAttributes.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Each reenter makes followFragment reload its network data.
        followFragment.initialNetworkData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics SDK can time each foreground period.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show the hint.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super.onKeyDown; it goes to exit(), while other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void exit() {
        // Two-press exit with a 2000 ms window. Example: a press at 10000 ms sees a gap of 10000,
        // shows the hint and stores 10000; a press at 11500 sees 1500 and exits; a press at 12500
        // instead sees 2500, shows the hint again and restarts the window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            SnackbarManager.show(Snackbar.with(this)
                    .text("\u518d\u70b9\u4e00\u6b21\u5c31\u8981\u548c\u8702\u79c0say goodbye\u4e86\u54e6!")
                    .textColor(Color.parseColor("#ffffffff"))
                    .color(Color.parseColor("#fffc913a"))
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            exitTime = System.currentTimeMillis();
        } else {
            // finish() closes this activity, then System.exit(0) ends the whole process, so all
            // other app code stops as well.
            finish();
            System.exit(0);
        }
    }

    public MainActivity() {
    }

    /**
     * 初始化布局
     */
    public void initialLayoutView() {
        // Every lookup reads the inflated activity_main layout, so this must follow
        // setContentView; the four ripple views are the clickable tabs and get their page index as
        // tag.
        mviewPager = (ViewPager) findViewById(R.id.viewpager);

        mRippleViewFollow = (RippleView) findViewById(R.id.rippleviewfollow);
        mRippleViewFollow.setTag(FRAG_INDEX_FOL);
        mRippleViewHot = (RippleView) findViewById(R.id.rippleviewhot);
        mRippleViewHot.setTag(FRAG_INDEX_HOT);
        mRippleViewFlex = (RippleView) findViewById(R.id.rippleviewflex);
        mRippleViewFlex.setTag(FRAG_INDEX_FLE);
        mRippleViewMy = (RippleView) findViewById(R.id.rippleviewmy);
        mRippleViewMy.setTag(FRAG_INDEX_MY);
        mImageViewJiaochen = (ImageView) findViewById(R.id.iv_jiaochen);

        //底部标签图标
        mImageViewFollow = (ImageView) findViewById(R.id.imageviewfollow);
        mImageViewHot = (ImageView) findViewById(R.id.imageviewhot);
        mImageViewFlex = (ImageView) findViewById(R.id.imageviewflex);
        mImageViewMy = (ImageView) findViewById(R.id.imageviewmy);

        mTextViewFollow = (TextView) findViewById(R.id.textviewfollow);
        mTextViewFlex = (TextView) findViewById(R.id.textviewflex);
        mTextViewHot = (TextView) findViewById(R.id.textviewhot);
        mTextViewMy = (TextView) findViewById(R.id.textviewmy);


    }

    /**
     * 绑定布局事件
     */
    public void initialLayoutListener() {
        // One listener instance serves all four tabs, which are told apart by view id; the fields
        // used here stay null until initialLayoutView has run.
        RippleViewListenter rippleViewListenter = new RippleViewListenter();
        mRippleViewFollow.setOnClickListener(rippleViewListenter);
        mRippleViewHot.setOnClickListener(rippleViewListenter);
        mRippleViewFlex.setOnClickListener(rippleViewListenter);
        mRippleViewMy.setOnClickListener(rippleViewListenter);
        mImageViewJiaochen.setBackgroundResource(R.mipmap.new_guide);
        mImageViewJiaochen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the image and moving to page 0 changes the page, so onPageSelected
                // relights the Follow tab.
                mImageViewJiaochen.setVisibility(View.GONE);
                mviewPager.setCurrentItem(0);
            }
        });

        // Once the adapter and change listener are attached, every page change, by swipe or by
        // code, passes through onPageSelected to update the tabs.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerChangeListener = new ViewPagerChangeListener();
        mviewPager.setAdapter(viewPagerAdapter);
        mviewPager.setOnPageChangeListener(viewPagerChangeListener);
    }

    /**
     * 初始化数据
     */
    public void initialData() {
        // PS_HISTORICAL_COMEIN works as a launch stage: the "" default means first launch, "0"
        // means defaults are written but the demo video is not added yet, "1" means both are done.
        // A stage advances only after all its writes succeed, so a failed stage is retried on the
        // next launch.
        String isFirstComein = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, DensityUtil.PS_HISTORICAL_COMEIN, "");
        if(isFirstComein.equals("")){
            isFirst = true;
            //初始化系统设置
            SettingEntity settingEntity = new SettingEntity();
            settingEntity.setSettingPsModel(1);
            settingEntity.setSettingVolume(DensityUtil.MaxVolumeOfPhoneMedia(this));//当前媒体声音的最大值
            settingEntity.setSettingDisModel(1);
            settingEntity.setSettingWifi(0);//下载方式
            settingEntity.setSettingPushModel(1);//默认是允许推送的

            UserEntity userEntity = new UserEntity();
            // The generated user id is stored with the user and later sent, Base64-encoded, by
            // both report methods.
            userEntity.setUserId(DensityUtil.CreateUUID());
            userEntity.setUserSex(-1);
            try {
                List<VideoEntity> videos = new ArrayList<>();
                List<CallVideoEntity> callVideos = new ArrayList<>();
                // Empty video and call-video lists are stored so the next stage can read, append
                // to and rewrite them.
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA,CallVideoEntity.PS_CALLVIDEOS,DensityUtil.SceneObjectToString(callVideos));
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA,VideoEntity.PS_VIDEOS,DensityUtil.SceneObjectToString(videos));
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA,UserEntity.PS_USERS,DensityUtil.SceneObjectToString(userEntity));
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA,SettingEntity.PS_SETTING,DensityUtil.SceneObjectToString(settingEntity));
                // The marker is written last, so "0" is stored only after all four objects were
                // saved; isFirstComein is also updated locally so the second stage runs in this
                // same launch.
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA, DensityUtil.PS_HISTORICAL_COMEIN, "0");
                isFirstComein="0";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Second stage: copies the bundled demo video and image to local storage, appends one
        // matching entry with id 3047 to both the video and call-video lists, and makes it the
        // setting's chosen video.
        if(isFirstComein.equals("0")){
            VideoEntity videoEntity = new VideoEntity();
            videoEntity.setVideoId(3047);
            videoEntity.setVideoTitle("游戏改编成电影《刺客信条》电影宣传片");
            videoEntity.setVideoPathVideo("http://media.example/1467869055128.mp4");
            videoEntity.setVideoPathImage("http://media.example/1467869055128.jpg");
            videoEntity.setVideoGotoUrl("2");
            videoEntity.setVideoType("0");
            videoEntity.setVideoGotoImage("");
            videoEntity.setVideoLocalPathImage("default564897242.jpg");
            videoEntity.setVideoLocalPathVideo("default564897233.mp4");
            videoEntity.setVideoDownload(1);
            videoEntity.setVideoWidth(720);
            videoEntity.setVideoHeight(540);
            videoEntity.setVideoOperateTime(System.currentTimeMillis());
            CallVideoEntity callVideoEntity = new CallVideoEntity();
            callVideoEntity.setVideoId(3047);
            callVideoEntity.setVideoTitle("游戏改编成电影《刺客信条》电影宣传片");
            callVideoEntity.setVideoPathVideo("http://media.example/1467869055128.mp4");
            callVideoEntity.setVideoPathImage("http://media.example/1467869055128.jpg");
            callVideoEntity.setVideoGotoUrl("2");
            callVideoEntity.setVideoType("0");
            callVideoEntity.setVideoGotoImage("");
            callVideoEntity.setVideoLocalPathImage("default564897242.jpg");
            callVideoEntity.setVideoLocalPathVideo("default564897233.mp4");
            callVideoEntity.setVideoDownload(1);
            callVideoEntity.setVideoWidth(720);
            callVideoEntity.setVideoHeight(540);
            callVideoEntity.setVideoOperateTime(System.currentTimeMillis());

            String videoListString = DensityUtil.ReadLocalData(this,DensityUtil.PS_LOCAL_DATA,VideoEntity.PS_VIDEOS,"");
            String callVideoListString = DensityUtil.ReadLocalData(this,DensityUtil.PS_LOCAL_DATA,CallVideoEntity.PS_CALLVIDEOS,"");
            String settingString = DensityUtil.ReadLocalData(this,DensityUtil.PS_LOCAL_DATA,SettingEntity.PS_SETTING,"");
            try {
                // Files are copied before anything is read or written, so if a copy throws, no
                // list changes and the marker stays "0" for the next launch.
                DensityUtil.copyRawFileToSdcard(this,"default564897233.mp4",DensityUtil.PS_VIDEOLOCALPATH);
                DensityUtil.copyRawFileToSdcard(this,"default564897242.jpg",DensityUtil.PS_IMAGELOCALPATH);
                // Unchecked casts: the stored strings must turn back into the list and
                // SettingEntity types written in the first stage; any mismatch or failure lands in
                // the catch and leaves the stage unfinished.
                List<VideoEntity> videoList = (List<VideoEntity>)DensityUtil.StringToSceneObject(videoListString);
                List<CallVideoEntity> callVideoList = (List<CallVideoEntity>) DensityUtil.StringToSceneObject(callVideoListString);
                SettingEntity settingEntity = (SettingEntity)DensityUtil.StringToSceneObject(settingString);
                videoList.add(videoEntity);
                callVideoList.add(callVideoEntity);
                // This settingEntity is the stored copy, not the defaults built earlier, so its
                // other settings are kept.
                settingEntity.setSettingVideoId(videoEntity.getVideoId());

                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA,CallVideoEntity.PS_CALLVIDEOS,DensityUtil.SceneObjectToString(callVideoList));
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA,VideoEntity.PS_VIDEOS,DensityUtil.SceneObjectToString(videoList));
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA,SettingEntity.PS_SETTING,DensityUtil.SceneObjectToString(settingEntity));
                // The marker moves to "1" only after lists and settings are saved, so later
                // launches skip both stages.
                DensityUtil.WriteLocalData(this,DensityUtil.PS_LOCAL_DATA, DensityUtil.PS_HISTORICAL_COMEIN, "1");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        //上报设备信息和标签
        sendPhoneDeviceInfo();
        // Both reports run on every launch after the stages above; each catches its own errors, so
        // a failed report never stops onCreate.
        sendUserLabelsInfo();
    }

    void initialSDK() {//SDK初始化
        //亲们说
        FeedbackAPI.initAnnoy(getApplication(), "YOUR_FEEDBACK_APP_KEY");//你的AppKey
        Map<String, String> UiMap = new HashMap<String, String>();
        UiMap.put("bgColor", "#fc913a");
        UiMap.put("themeColor", "#fc913a");
        UiMap.put("color", "#ffffff");
        FeedbackAPI.setUICustomInfo(UiMap);//自定义反馈界面样式

        //友盟推送
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Incoming push messages are routed to PushService, which is registered at the end of this
        // method.
        mPushAgent.enable();
        PushAgent.getInstance(this).onAppStart();
        // The registration id is read here and read again in sendPhoneDeviceInfo just before
        // sending, so the report uses the newer value.
        UM_device_token = UmengRegistrar.getRegistrationId(this);
        Log.d("UM_ZYJ", UM_device_token);
        mPushAgent.setPushIntentServiceClass(PushService.class);

    }


    /**
     * Push registration id; set by initialSDK and refreshed by sendPhoneDeviceInfo.
     */
    String UM_device_token;

    /**
     * 上报设备信息到服务器
     */
    public void sendPhoneDeviceInfo() {
        // The whole request sits in one try, so any failure while reading the stored user or
        // device values drops the report instead of crashing startup.
        try {
            UM_device_token = UmengRegistrar.getRegistrationId(this);
            String userStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
            AsyncHttpClient client = new AsyncHttpClient();
            // Path is REQUEST_API_STARTUPAPP, then eight segments joined by '-' (user id, app
            // version code, IMEI, phone model, software version, resolution, phone number or ""
            // when unset, push token), then REQUEST_API_SUFFIX. Each segment is Base64 with
            // NO_WRAP, so no line breaks enter the URL; for example user id "ab" becomes "YWI=".
            client.get(DensityUtil.REQUEST_API_STARTUPAPP + Base64.encodeToString(userEntity.getUserId().getBytes(), Base64.NO_WRAP) + '-'
                    + Base64.encodeToString((DensityUtil.GetAppVersionCode(this) + "").getBytes(), Base64.NO_WRAP) + '-'
                    + Base64.encodeToString(DensityUtil.GetIMEI(this).getBytes(), Base64.NO_WRAP) + '-'
                    + Base64.encodeToString(DensityUtil.GetPhoneModel().getBytes(), Base64.NO_WRAP) + '-'
                    + Base64.encodeToString(DensityUtil.GetDeviceSoftwareVersion(this).getBytes(), Base64.NO_WRAP) + '-'
                    + Base64.encodeToString(DensityUtil.GetPhoneResolution(this).getBytes(), Base64.NO_WRAP) + '-'
                    + Base64.encodeToString((userEntity.getUserPhone() == null ? "" : userEntity.getUserPhone()).getBytes(), Base64.NO_WRAP) + '-'
                    + Base64.encodeToString(UM_device_token.getBytes(), Base64.NO_WRAP) +
                    DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Only the success body is logged; failures are ignored and nothing is
                    // retried.
                    String result = new String(bytes);
                    Log.d("MYC", result);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the stored label ids for this user with the same encoding: Base64 user id, '-',
     * Base64 of the joined ids, then REQUEST_API_SUFFIX.
     */
    public void sendUserLabelsInfo(){
        try {
            String userStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
            //获得Lable
            String labelStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS, "");
            List<LabelEntity> labelEntities = (List<LabelEntity>) DensityUtil.StringToSceneObject(labelStr);
            String labelStrs = "";
            for (LabelEntity labelEntity:
                 labelEntities) {
                // Each id gets a trailing comma, so ids 3 and 7 give "3,7,".
                labelStrs+=(labelEntity.getLabelId()+",");
            }
            // If the user or the labels cannot be read back, the exception is caught below and no
            // request is made.
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(DensityUtil.REQUEST_API_SYNCLABELSINFO+ Base64.encodeToString(userEntity.getUserId().getBytes(), Base64.NO_WRAP)+"-"+
                    Base64.encodeToString(labelStrs.getBytes(), Base64.NO_WRAP)+DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    Log.d("MYCLABEL",new String(bytes));
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectOrUnBottomTabs(View tab) {
        // Does nothing when the tab is already lit; lastSelectedId is -1 until the first call, so
        // then no previous tab is reset.
        if (tab.getId() != lastSelectedId) {
            if (lastSelectedId != -1) {
                // Resets the previously lit tab to colorTextNor and its plain icon.
                switch (lastSelectedId) {
                    case R.id.rippleviewfollow:
                        mTextViewFollow.setTextColor(getResources().getColor(R.color.colorTextNor));
                        mImageViewFollow.setBackgroundResource(R.mipmap.foot_icon_home);
                        break;
                    case R.id.rippleviewhot:
                        mTextViewHot.setTextColor(getResources().getColor(R.color.colorTextNor));
                        mImageViewHot.setBackgroundResource(R.mipmap.rebang);
                        break;
                    case R.id.rippleviewflex:
                        mTextViewFlex.setTextColor(getResources().getColor(R.color.colorTextNor));
                        mImageViewFlex.setBackgroundResource(R.mipmap.guanzhu);
                        break;
                    case R.id.rippleviewmy:
                        mTextViewMy.setTextColor(getResources().getColor(R.color.colorTextNor));
                        mImageViewMy.setBackgroundResource(R.mipmap.wode);
                        break;
                }
            }
            // Lights the new tab with colorTextSel and its highlighted icon; each case pairs a tab
            // with pager index 0 to 3 in the order of FRAG_INDEX_*.
            switch (tab.getId()) {
                case R.id.rippleviewfollow:
                    mTextViewFollow.setTextColor(getResources().getColor(R.color.colorTextSel));
                    mImageViewFollow.setBackgroundResource(R.mipmap.foot_icon_home_y);
                    // setCurrentItem without animation. The page is already current here, so it
                    // does not call onPageSelected again.
                    mviewPager.setCurrentItem(0, false);
                    break;
                case R.id.rippleviewhot:
                    mTextViewHot.setTextColor(getResources().getColor(R.color.colorTextSel));
                    mImageViewHot.setBackgroundResource(R.mipmap.rebangh);
                    mviewPager.setCurrentItem(1, false);
                    break;
                case R.id.rippleviewflex:
                    mTextViewFlex.setTextColor(getResources().getColor(R.color.colorTextSel));
                    mImageViewFlex.setBackgroundResource(R.mipmap.guanzhuh);
                    mviewPager.setCurrentItem(2, false);
                    break;
                case R.id.rippleviewmy:
                    mTextViewMy.setTextColor(getResources().getColor(R.color.colorTextSel));
                    mImageViewMy.setBackgroundResource(R.mipmap.wodeh);
                    mviewPager.setCurrentItem(3, false);
                    break;
            }
            // The id is recorded last so the next call knows which tab to reset. Example: with
            // Follow lit, a swipe to page 1 calls this with the Hot tab, resets Follow, lights Hot
            // and stores the Hot id.
            lastSelectedId = tab.getId();
        }
    }

    /**
     * View id of the lit tab, -1 while none is lit.
     */
    private int lastSelectedId = -1;

    /**
     * Only moves the pager, without animation; the highlight follows from onPageSelected. If the
     * tab's page is already shown, nothing changes and no callback fires.
     */
    public void selectedViewPageItems(View tab) {
        switch (tab.getId()) {
            case R.id.rippleviewfollow:
                mviewPager.setCurrentItem(0, false);
                break;
            case R.id.rippleviewhot:
                mviewPager.setCurrentItem(1, false);
                break;
            case R.id.rippleviewflex:
                mviewPager.setCurrentItem(2, false);
                break;
            case R.id.rippleviewmy:
                mviewPager.setCurrentItem(3, false);
                break;
        }
    }

    //RipplviewListenter
    public class RippleViewListenter implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks and swipes therefore share one highlight path through onPageSelected.
            selectedViewPageItems(v);
        }
    }

    //ViewPagerAdapter
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            // Returns the fragments created with the activity rather than new ones: 0
            // homeFragment, 1 topFragment, 2 followFragment, 3 myFragment, so the Follow tab shows
            // homeFragment and the Flex tab followFragment; any other position throws.
            Fragment fragment = null;
            switch (pos) {
                case 0:
                    fragment = homeFragment;
                    break;
                case 1:
                    fragment = topFragment;
                    break;
                case 2:
                    fragment = followFragment;
                    break;
                case 3:
                    fragment = myFragment;
                    break;
                default:
                    throw new IllegalStateException("No fragment at position " + pos);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // FRAG_INDEX_COUNT must stay equal to the number of cases in getItem.
            return FRAG_INDEX_COUNT;
        }
    }

    //ViewPagerChangeListener
    public class ViewPagerChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Maps the page back to its tab; positions stay within 0 to 3 because getCount returns
            // FRAG_INDEX_COUNT, so tab is never left null.
            View tab = null;
            switch (position) {
                case 0:
                    tab = mRippleViewFollow;
                    break;
                case 1:
                    tab = mRippleViewHot;
                    break;
                case 2:
                    tab = mRippleViewFlex;
                    break;
                case 3:
                    tab = mRippleViewMy;
                    break;
            }
            selectOrUnBottomTabs(tab);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // No scroll state triggers any action; tab updates depend only on onPageSelected.
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    //正在拖动
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    //当前不是拖动状态
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }
    }

}
