/*
 * Shows the signed-in user's videos as a paged, pull-to-refresh list below a tall header that
 * tracks a parent fragment's top image. The phone number read from local storage drives
 * netWorkForVideoList, which fills mVideoList page by page and refreshes the shared adapter. Page
 * 1 comes from view creation, pull-down, publicRefreshFunc or a successful upload broadcast, and
 * scrolling to the bottom asks for the next page while isMore is set. The receiver registered in
 * onCreateView and removed in onDestroy also shows upload progress and results and shares a
 * finished video to WEIXIN. Each scroll position goes through updateFlexibleSpace to the parent
 * NewMyFragment.
 */
package com.miletec.Fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.baoyz.widget.PullRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nineoldandroids.view.ViewHelper;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Adapters.HeaderRecyclerCircleAdapter;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.MainActivity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

// 蜂秀圈主界面
public class FlexibleSpaceCircleFragment extends FlexibleSpaceWithImageBaseFragment<ObservableRecyclerView> {

    /**
     * Pull-down container; its spinner is stopped after every request, whether it succeeds or
     * fails.
     */
    private PullRefreshLayout mReFresh;
    ObservableRecyclerView mRecyclerViewCircle;
    ImageView iv_novalue;
    LinearLayout mLinearLayoutLoading;
    ProgressBar pb_download;
    /**
     * Inflated root kept so initialData and updateFlexibleSpace can look up child views by id.
     */
    View view;

    /**
     * Rows per request; also the limit that recCount must reach for isMore to become true.
     */
    int PAGE_SIZE = 10;
    int pageIndex = 1;         // 页码，从1开始
    /**
     * Set from the last response; the bottom-of-list handler requests the next page only while
     * this is true.
     */
    boolean isMore = false;    // 有数据等待获取

    String userNumber;         // 当前用户的号码

    /**
     * Holds the same list object as mVideoList, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    public HeaderRecyclerCircleAdapter mRecyclerViewAdapter;            // 视频列表适配器
    public List<VideoEntity> mVideoList = new ArrayList<VideoEntity>(); // 视频列表

    ReceiveBroadCast receiveBroadCast; //通知广播接收器

    /**
     * Kept from setUserVisibleHint; the receiver starts a share only while this is true.
     */
    boolean mIsVisibleToUser;       // 当前Fragment是否可见

    Fragment parentFragment; // 父Fragment，用于接收滑动消息，并处理顶部大图隐藏等事件

    public FlexibleSpaceCircleFragment() {
    }

    /**
     * A non-default constructor is normally flagged for fragments, since a fragment the system
     * recreates gets the no-arg one and so parentFragment stays null.
     */
    @SuppressLint("ValidFragment")
    public FlexibleSpaceCircleFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built before initialData runs, because initialData reads the list and root
        // views through findViewById.
        view = inflateAndSetupView(inflater, container, savedInstanceState, R.layout.fragment_flexiblespacecircle);

        initialView(view);
        initialData();

        // 每个实例只注册一次（视图可能重建），在onDestroy中注销
        if (receiveBroadCast == null) {
            receiveBroadCast = new ReceiveBroadCast();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.miletec.upload");
            intentFilter.addAction("com.miletec.uploadresult");
            getActivity().registerReceiver(receiveBroadCast, intentFilter);
        }

        // Loads page 1 only when a phone number was read; otherwise the list stays empty.
        if ((userNumber != null) &&(userNumber.length() != 0)) {
            pageIndex = 1;
            if (mLinearLayoutLoading != null)
                mLinearLayoutLoading.setVisibility(View.VISIBLE);
            netWorkForVideoList(userNumber, pageIndex);
        }

        return view;
    }

    /**
     * Inflates with attachToRoot false, because the fragment manager attaches the returned view
     * itself.
     */
    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {
        View layout = inflater.inflate(layoutResourceId, container, false);
        return layout;
    }

    // 初始化可见数据
    void initialView(View view) {
        // Must run before initialData, which wires the adapter and listeners onto these views.
        mRecyclerViewCircle = (ObservableRecyclerView) view.findViewById(R.id.scroll);
        mReFresh = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        mLinearLayoutLoading = (LinearLayout) view.findViewById(R.id.ll_loadingcircle);
        pb_download = (ProgressBar) view.findViewById(R.id.pb_download);
        iv_novalue = (ImageView) view.findViewById(R.id.iv_novalue);

        // 加载中，禁止点击底层view
        mLinearLayoutLoading.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch, so the list and controls under the visible
            // loading overlay get no input.
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 实现下拉刷新
        mReFresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a phone number there is nothing to request, so the spinner is stopped at
                // once instead of waiting on a callback.
                if ((userNumber != null) &&(!userNumber.equals(""))) {
                    pageIndex = 1;
                    mLinearLayoutLoading.setVisibility(View.VISIBLE);
                    netWorkForVideoList(userNumber, pageIndex);
                }else
                    mReFresh.setRefreshing(false);
            }
        });
    }

    // 初始化表格数据
    void initialData() {
        // Resets paging for a newly built view; the phone number below may change if another user
        // has signed in.
        pageIndex = 1;

        // 读取当前用户的号码
        String regInfo = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA,
                UserEntity.PS_USERS, "");
        try {
            // If reading or deserializing fails, the exception is only printed and userNumber
            // keeps its previous value, possibly null.
            UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(regInfo);
            if (userEntity != null)
                userNumber = userEntity.getUserPhone();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Screen metrics are handed to the adapter, which uses them when laying out rows.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // LayoutManager为LinearLayoutManager(垂直/水平），GridLayoutManager，StaggeredGridLayoutManager，后续根据需要更改
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewCircle.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewCircle.setHasFixedSize(false);

        // The header is given exactly the flexible image height, so the list's first row reserves
        // the space under the parent's top image.
        final View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.recycler_header, null);
        final int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, flexibleSpaceImageHeight));
        mRecyclerViewAdapter = new HeaderRecyclerCircleAdapter(getActivity(), mVideoList, dm, headerView);

        // Registers fragment_root as the view group that may take over touch events from the list.
        mRecyclerViewCircle.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.fragment_root));

        // 解析ARG_SCROLL_Y属性
        Bundle args = getArguments();
        // When a scroll position is passed in, it is restored after the first layout, because the
        // layout manager cannot position rows before then.
        if (args != null && args.containsKey("ARG_SCROLL_Y")) {
            final int scrollY = args.getInt("ARG_SCROLL_Y", 0);
            ScrollUtils.addOnGlobalLayoutListener(mRecyclerViewCircle, new Runnable() {
                @Override
                public void run() {
                    // Only the part within the header is kept: with a header height of 240 and
                    // scrollY 300, offset is 60 and row 0 is placed 60 pixels above the top.
                    int offset = scrollY % flexibleSpaceImageHeight;
                    RecyclerView.LayoutManager layoutManager = mRecyclerViewCircle.getLayoutManager();
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager)
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, -offset);
                }
            });
            // The background and parent are updated right away for the restored position, while
            // the list itself moves after layout.
            updateFlexibleSpace(scrollY, view);
        } else {
            updateFlexibleSpace(0, view);
        }

        // This fragment receives the list's scroll callbacks.
        mRecyclerViewCircle.setScrollViewCallbacks(this);
        mRecyclerViewCircle.setAdapter(mRecyclerViewAdapter);

        // RecyclerView滑动监听，用于加载更多功能的实现
        mRecyclerViewCircle.setOnScrollListener(new RecyclerView.OnScrollListener() {

            // 标记是否正在向下滑动
            boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager linearManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // 停止滚动且已滚动到底部
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange()) && isSlidingToLast) {
                    //加载更多功能的代码
                    if (isMore == true) {
                        // The field is raised before the request; onFailure lowers it again if
                        // that page fails.
                        pageIndex++;
                        mLinearLayoutLoading.setVisibility(View.VISIBLE);
                        netWorkForVideoList(userNumber, pageIndex);
                    } else {
                        // 已经到底了，提示用户
                        Snackbar sbt = Snackbar.with(getActivity())
                                .text("已经到底了！")
                                .textColor(Color.parseColor("#ffffffff"))
                                .color(Color.parseColor("#fffc913a"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                        // With isMore false, reaching the bottom only shows a notice and sends no
                        // request.
                        SnackbarManager.show(sbt);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // Records the direction of the latest scroll step; dy of 0 or less counts as
                    // not sliding down.
                    isSlidingToLast = true;

                } else {
                    isSlidingToLast = false;
                }
            }
        });

        // 清除上次播放的视频信息
        mRecyclerViewAdapter.lastPlayVideo = null;
    }

    // 从服务器获取视频列表
    public void netWorkForVideoList(String userNumber, final int pageIndex) {

        AsyncHttpClient client = new AsyncHttpClient();
        // The URL is REQUEST_API_CIRCLE, the Base64 phone number without line breaks, then "-10-"
        // and the page, then REQUEST_API_SUFFIX; page 2 gives a "-10-2" segment.
        client.get(DensityUtil.REQUEST_API_CIRCLE + Base64.encodeToString(userNumber.getBytes(), Base64.NO_WRAP)
                + "-" + PAGE_SIZE + "-" + pageIndex + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // Logs the raw response body under the MYC tag.
                Log.d("MYC", "HttpRequest onSuccess : " + new String(bytes));

                //处理结果
                if (pageIndex == 1) {
                    // Page 1 replaces the list and later pages append to it; this runs before
                    // parsing, so a page 1 that fails to parse leaves the list empty.
                    mVideoList.clear();
                }

                try {
                    JSONTokener jsonTokener = new JSONTokener(new String(bytes));
                    JSONObject jsonObjectData = ((JSONObject) jsonTokener.nextValue()).getJSONObject("data");
                    String messageCode = jsonObjectData.getString("code");
                    String messageMessage = jsonObjectData.getString("message");

                    JSONObject jsonObjectResult = jsonObjectData.getJSONObject("result");
                    // With PAGE_SIZE 10, a recCount of 10 or more keeps load-more on, while 7
                    // turns it off so the next bottom scroll only shows the notice.
                    isMore = (jsonObjectResult.getInt("recCount") >= PAGE_SIZE);
                    JSONArray jsonArrayPageContent = jsonObjectResult.getJSONArray("pageContent");

                    for (int index = 0; index < jsonArrayPageContent.length(); index++) {

                        JSONObject jsonobjectVideo = jsonArrayPageContent.getJSONObject(index);

                        VideoEntity videoEntity = new VideoEntity();
                        videoEntity.setVideoId(jsonobjectVideo.getInt("id"));
                        videoEntity.setVideoTitle(jsonobjectVideo.getString("message"));
                        videoEntity.setVideoPathVideo(jsonobjectVideo.getString("videoPath"));
                        videoEntity.setVideoPathImage(jsonobjectVideo.getString("picturePath"));
                        videoEntity.setNumberFrom(jsonobjectVideo.getString("phoneNumberA"));
                        videoEntity.setNumberTo(jsonobjectVideo.getString("phoneNumberB"));
                        // Every row from this endpoint gets type "0".
                        videoEntity.setVideoType("0");
                        videoEntity.setVideoWidth(jsonobjectVideo.getInt("width"));
                        videoEntity.setVideoHeight(jsonobjectVideo.getInt("height"));
                        videoEntity.setVideoOperateTime(jsonobjectVideo.getLong("createTime"));

                        mVideoList.add(videoEntity);
                    }

                    // Runs only after every row parsed; any exception before this goes to
                    // onFailure, which does the same UI reset.
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    mLinearLayoutLoading.setVisibility(View.GONE);
                    mReFresh.setRefreshing(false);

                    // The empty image is shown only when the whole list is empty, not when a later
                    // page adds no rows.
                    if (mVideoList.size() == 0) {
                        iv_novalue.setVisibility(View.VISIBLE);
                    } else {
                        iv_novalue.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that cannot be parsed is handled like a network error, so paging
                    // rolls back and the same notice appears.
                    onFailure(i, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // 加载更多失败时回退页码，下次重新请求该页
                if (pageIndex > 1)
                    FlexibleSpaceCircleFragment.this.pageIndex = pageIndex - 1;
                // Loading indicators are reset before the activity check, so they clear even after
                // the fragment is detached.
                mRecyclerViewAdapter.notifyDataSetChanged();
                mReFresh.setRefreshing(false);
                mLinearLayoutLoading.setVisibility(View.GONE);
                // A detached fragment has no activity to attach a Snackbar to, so the notice is
                // skipped.
                if (getActivity() == null)
                    return;
                Snackbar sb = Snackbar.with(getActivity())
                        .text("亲，您的网络不给力！")
                        .textColor(Color.parseColor("#ffffffff"))
                        .color(Color.parseColor("#fffc913a"))
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                SnackbarManager.show(sb);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in onCreateView; the receiver lives for the whole
        // fragment, not just its view.
        getActivity().unregisterReceiver(receiveBroadCast);
    }

    // 主动刷新列表
    public void publicRefreshFunc(){
        if ((userNumber != null) &&(userNumber.length() != 0)) {
            pageIndex = 1;
            netWorkForVideoList(userNumber, pageIndex);
        }
    }

    // 不可见时暂停视频，可见时重新读取当前用户
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can be called before onCreateView, so the adapter and views may still be null here.
        super.setUserVisibleHint(isVisibleToUser);

        mIsVisibleToUser = isVisibleToUser;

        if (isVisibleToUser == false) {
            // Playback stops at the adapter's last played position when the page is hidden.
            if (mRecyclerViewAdapter != null)
                mRecyclerViewAdapter.stopVideo(mRecyclerViewAdapter.mLastPosition);
        }

        if (isVisibleToUser == true) {
            // 读取当前用户的号码
            String regInfo = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA,
                    UserEntity.PS_USERS, "");
            try {
                UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(regInfo);
                if (userEntity != null)
                    userNumber = userEntity.getUserPhone();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // With no signed-in user, old rows are cleared and the empty image is shown; the
            // iv_novalue check skips this before the view exists.
            if ((iv_novalue != null) && ((userNumber == null) || (userNumber.length() == 0))) {
                try {
                    iv_novalue.setVisibility(View.VISIBLE);
                    mVideoList.clear();
                    mRecyclerViewAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }
    }

    // 由NewMyFragment调用，使本页的滚动位置与同级标签页保持一致
    @Override
    public void setScrollY(int scrollY, int threshold) {
        // The recycler view is looked up from getView because the sync can arrive from the parent
        // at any time, even with no view.
        View view = getView();
        if (view != null) {
            ObservableRecyclerView recyclerView = (ObservableRecyclerView) view.findViewById(R.id.scroll);

            if (recyclerView != null) {
                View firstVisibleChild = recyclerView.getChildAt(0);
                if (firstVisibleChild != null) {
                    int itemHeight = 0;
                    int position = 0;
                    int offset = scrollY;
                    // Up to threshold the whole scrollY is used as an offset from row 0; past it
                    // the first child's height splits it, so height 200 and scrollY 450 give row
                    // 2, offset 50.
                    if (threshold < scrollY) {
                        itemHeight = firstVisibleChild.getHeight();
                        position = scrollY / itemHeight;
                        offset = scrollY % itemHeight;
                    }

                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, -offset);
                    }
                }
            }
        }
    }

    @Override
    protected void updateFlexibleSpace(int scrollY, View view) {
        // Uses the same header height as initialData, so the background lines up with the header
        // row.
        final int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);

        // 背景随滚动平移，与顶部大图保持一致
        View recyclerViewBackground = view.findViewById(R.id.list_background);
        // The background moves up with the list until it reaches the top: with height 240, scrollY
        // 100 gives 140, and scrollY 300 is clamped to 0.
        ViewHelper.setTranslationY(recyclerViewBackground, Math.max(0, -scrollY + flexibleSpaceImageHeight));

        // 将滚动事件通知父Fragment
        NewMyFragment myFragment = (NewMyFragment) parentFragment;
        if (myFragment != null) {
            myFragment.onScrollChanged(scrollY, (ObservableRecyclerView) view.findViewById(R.id.scroll));
        }
    }

    /**
     * Handles the two upload broadcasts: result codes of a finished upload and progress updates
     * while one runs.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // result 0 means success, -1 (also the default when the extra is missing) means
            // failure, and any positive value is used as the id of the video to share.
            if (intent.getAction().equals("com.miletec.uploadresult")) {

                String videoname = intent.getStringExtra("key");
                int result = intent.getIntExtra("result", -1);
                if (result == 0) {
                    Snackbar sb = Snackbar.with(getActivity())
                            .text("@" + videoname + "的视频已上传成功！")
                            .textColor(Color.parseColor("#ffffffff"))
                            .color(Color.parseColor("#fffc913a"))
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                    SnackbarManager.show(sb);

                    // A successful upload reloads page 1 with the overlay shown, so the new video
                    // appears.
                    pageIndex = 1;
                    mLinearLayoutLoading.setVisibility(View.VISIBLE);
                    netWorkForVideoList(userNumber, pageIndex);

                } else if (result == -1) {
                    Snackbar sb = Snackbar.with(getActivity())
                            .text("@" + videoname + "的视频上传失败！")
                            .textColor(Color.parseColor("#ffffffff"))
                            .color(Color.parseColor("#fffc913a"))
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                    SnackbarManager.show(sb);

                } else if (result > 0) {
                    // Sharing starts only while this page is visible, so hidden tabs ignore the
                    // share request.
                    if (mIsVisibleToUser == true) {
                        Snackbar sb = Snackbar.with(getActivity())
                                .text("正在打开微信...")
                                .textColor(Color.parseColor("#ffffffff"))
                                .color(Color.parseColor("#fffc913a"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                        SnackbarManager.show(sb);

                        // Records a statistic for the shared id before the share opens.
                        NetworkUtil.PhoneShowStatistics(getActivity(), 5, result, null);

                        // Sets the WEIXIN credentials in the share library before each share.
                        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");

                        // 视频分享
                        UMVideo video = new UMVideo(DensityUtil.REQUEST_API_SHARELINK+result+"&flag=1");

                        // 缩略图
                        UMImage image = new UMImage(getActivity(), intent.getStringExtra("message"));
                        video.setThumb(image);

                        // The callback is read from the host activity, so this fragment must be
                        // hosted by MainActivity.
                        new ShareAction(getActivity())
                                .setPlatform(SHARE_MEDIA.WEIXIN)
                                .setCallback(((MainActivity)getActivity()).umShareListener)
                                .withText(intent.getStringExtra("shortMessage"))
                                .withTitle("蜂秀")
                                .withMedia(video)
                                .share();
                    }
                }
            }else if(intent.getAction().equals("com.miletec.upload")){

                String videoname = intent.getStringExtra("key");
                double  percent = intent.getDoubleExtra("percent", 0);
                // The fraction is scaled to a percentage and truncated by the cast, so 0.42 shows
                // 42 and 0.999 shows 99.
                double percent_result=percent*100;
                pb_download.setProgress((int) percent_result);
                pb_download.setVisibility(View.VISIBLE);
                // Only an exact 100 hides the bar and resets it to 0, ready for the next upload.
                if(percent_result==100){
                    pb_download.setProgress(0);
                    pb_download.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
