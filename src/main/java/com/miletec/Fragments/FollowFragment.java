/*
 * Shows a label-driven video feed. On creation it fetches the label list, builds a row of label
 * buttons and a tabbed ViewPager of ItemFragment pages from that list, then loads paged videos for
 * whichever label the user taps. Control runs from onCreateView through view lookup and listener
 * wiring to netWorkForLabelList. A label tap goes through textLabelOnClick, initialVideo and
 * netWorkForVideoList, and scrolling to the bottom asks for the next page. The fields lastIndex,
 * labelParam, pageIndex and isMore carry the current label and paging state between these
 * callbacks, and mVideoList is shared with the RecyclerView adapter, which is refreshed after each
 * parsed reply.
 */
package com.miletec.Fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.SearchActivity;
import com.miletec.Adapters.RecyclerViewAdapter;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.XCFlowLayout;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FollowFragment extends Fragment implements View.OnClickListener{

    /**
     * Page size sent in every video request and also the threshold that decides isMore.
     */
    private static int PAGE_SIZE = 10;
    /**
     * Full-screen loading overlay, shown when a request starts and hidden again in the success and
     * failure callbacks.
     */
    LinearLayout mLinearLayoutLoading;
    private RecyclerView mRecyclerView;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private LinearLayout mLabellinearlayout;
    private LinearLayout mHorizontalLinearLayout;
    private RippleView mRippleviewShouQi;
    private RippleView mRippleViewSearch;
    private PullRefreshLayout mReFresh;
    private XCFlowLayout mFlowLayout;
    /**
     * Backing list handed to the adapter; replies fill it in place, so the adapter only shows
     * changes after notifyDataSetChanged.
     */
    private List<VideoEntity> mVideoList;
    private int lastIndex = -1;//标签的索引,方便做选中和非选中效果
    private List<LabelEntity> mLabelList;//标签的实体
    /**
     * Label id as text, kept so later load-more requests reuse the label that was chosen last.
     */
    private String labelParam;
    private String flag;
    /**
     * Page number of the latest video request, counted from 1; it stays 0 until a label is first
     * chosen.
     */
    private int pageIndex;
    /**
     * Set from each video reply; decides whether reaching the bottom asks for another page or
     * shows the end-of-list snackbar.
     */
    private boolean isMore;

    ViewPager pager;
    TabPageIndicator indicator;
    FragmentPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be found before listeners are attached, and both before the label request,
        // whose reply touches mVideoList, pager and indicator.
        View view = inflateAndSetupView(inflater, container, savedInstanceState, R.layout.fragment_follow);
        initialLayoutView(view);
        initialLayoutListener();
        initialNetworkData();
        return view;
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {
        View layout = inflater.inflate(layoutResourceId, container, false);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FollowFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FollowFragment");
        if(mRecyclerViewAdapter != null){
            // Stops the item the adapter last played, so video does not keep running while the
            // fragment is paused.
            mRecyclerViewAdapter.stopVideo(mRecyclerViewAdapter.mLastPosition);
        }
    }

    private void initialLayoutView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mRippleviewShouQi = (RippleView) view.findViewById(R.id.rippleviewshouqi);
        mRippleViewSearch = (RippleView) view.findViewById(R.id.rippleviewsearch);
        mHorizontalLinearLayout = (LinearLayout) view.findViewById(R.id.horizontallinearlayout);
        mLabellinearlayout = (LinearLayout) view.findViewById(R.id.labellinearlayout);
        mReFresh = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mLinearLayoutLoading = (LinearLayout) view.findViewById(R.id.ll_loading);

        pager = (ViewPager) view.findViewById(R.id.pager);
        indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
    }

    private void initialLayoutListener() {

        mRippleViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        // Returning true consumes every touch on the overlay, so the list and labels underneath
        // can't be used while a request is in flight.
        mLinearLayoutLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        mReFresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads the selected label; with none selected yet (lastIndex
                // -1) there is nothing to reload.
                if (lastIndex == -1) {
                    mReFresh.setRefreshing(false);
                    return;
                }
                initialVideo(lastIndex, true);
            }
        });

        // A touch-down that reaches the label panel collapses it; returning false leaves the event
        // unconsumed for normal handling.
        mLabellinearlayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    shouQi();
                }
                return false;
            }
        });

        mRippleviewShouQi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouQi();
            }
        });

        //RecyclerView列表相关的
        mVideoList = new ArrayList<>();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The adapter renders the shared mVideoList and is given the screen metrics read just
        // above.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getActivity(), mVideoList, dm, 1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // Load-more fires when scrolling goes idle at the bottom after a downward move. For
        // example, with range 3000, extent 1200 and offset 1800, the sum 3000 reaches the range,
        // so the bottom counts as reached.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the most recent scroll step, set in onScrolled; only a downward last
            // step (dy > 0) lets the idle check request more.
            boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                //滑动到底部
                if (newState == RecyclerView.SCROLL_STATE_IDLE && ((recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()) >= recyclerView.computeVerticalScrollRange())
                        && isSlidingToLast) {
                    //加载更多的逻辑
                    if (isMore) {
                        // The page is advanced before the request; onFailure rolls it back, so a
                        // failed page is asked for again on the next attempt.
                        pageIndex++;
                        netWorkForVideoList(labelParam, pageIndex, false);
                    } else {
                        // With isMore false, reaching the bottom shows an end-of-list snackbar
                        // instead of sending a request.
                        SnackbarManager.show(Snackbar.with(getActivity())
                                .text("已经到底了！")
                                .textColor(Color.parseColor("#FFFFFF"))
                                .color(Color.parseColor("#FC913A"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //dy>0 表示向下滑动
                if (dy > 0) {
                    isSlidingToLast = true;
                } else {
                    isSlidingToLast = false;
                }
            }
        });


        mRecyclerViewAdapter.lastPlayVideo = null;
    }

    //收起
    public void shouQi() {
        // Does nothing if the panel is already GONE, so repeated taps or touches don't restart the
        // animation.
        if (mLabellinearlayout.getVisibility() != View.GONE) {
            // Slides the panel up by 245 dp over 300 ms. Because fillAfter is false the view jumps
            // back when the animation stops, which is why onAnimationEnd hides it at that moment.
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, -DensityUtil.dip2px(getContext(), 245));
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(300);
            animation.setFillAfter(false);
            //动画结束后隐藏标签布局
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLabellinearlayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mLabellinearlayout.startAnimation(animation);
        }
    }

    public void initialNetworkData() {
        // A fresh list is needed because the label reply only appends to mLabelList.
        mLabelList = new ArrayList<>();
        netWorkForLabelList();
    }

    /**
     * Builds one TextView per label in list order. Tag i ties each view back to its mLabelList
     * index, and onClick reads that tag.
     */
    private void initialHorizontalScrollView(List list) {
        mHorizontalLinearLayout.removeAllViews();
        int textLayoutParamsHeight = DensityUtil.dip2px(getActivity(), 31);
        int textLayoutParamsMargins = DensityUtil.dip2px(getActivity(), 3);
        int textPadding = DensityUtil.dip2px(getActivity(), 10);
        for (int i = 0; i < list.size(); i++) {
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, textLayoutParamsHeight));
            textView.setBackground(getActivity().getResources().getDrawable(R.mipmap.biaoqianj));
            textView.setPaddingRelative(textPadding, 0, textPadding, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setTag(i);
            textView.setText(((LabelEntity) list.get(i)).getLabelName());
            textView.setOnClickListener(this);
            // The WRAP_CONTENT by 31 dp params are copied into LinearLayout params so margins can
            // be set: twice the 3 dp value left and right, and 3 dp top and bottom.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textView.getLayoutParams().width, textView.getLayoutParams().height);
            lp.setMargins(textLayoutParamsMargins * 2, textLayoutParamsMargins, textLayoutParamsMargins * 2, textLayoutParamsMargins);
            textView.setLayoutParams(lp);
            mHorizontalLinearLayout.addView(textView);
        }
    }

    private void initLabelLayoutChildViews(List list) {
        mFlowLayout.removeViews(0, mFlowLayout.getChildCount());
        int textLayoutParamsHeight = DensityUtil.dip2px(getActivity(), 31);
        int textLayoutParamsMargins = DensityUtil.dip2px(getActivity(), 3);
        int textPadding = DensityUtil.dip2px(getActivity(), 10);
        for (int i = 0; i < list.size(); i++) {
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, textLayoutParamsHeight));
            textView.setBackground(getActivity().getResources().getDrawable(R.mipmap.biaoqianj));
            textView.setPaddingRelative(textPadding, 0, textPadding, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setTag(i);
            textView.setText(((LabelEntity) list.get(i)).getLabelName());
            textView.setOnClickListener(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textView.getLayoutParams().width, textView.getLayoutParams().height);
            lp.setMargins(textLayoutParamsMargins, textLayoutParamsMargins, textLayoutParamsMargins, textLayoutParamsMargins);
            textView.setLayoutParams(lp);
            mFlowLayout.addView(textView);
        }
    }

    /**
     * The tag index doubles as the child index in mHorizontalLinearLayout. For example, a first
     * tap on 2 only highlights view 2; a later tap on 5 resets view 2's background, highlights
     * view 5 and sets lastIndex to 5.
     */
    private void textLabelOnClick(int viewTag) {
        if (lastIndex == -1) {
            mHorizontalLinearLayout.getChildAt(viewTag).setBackground(getActivity().getResources().getDrawable(R.mipmap.biaoqian));
            lastIndex = viewTag;
        } else if (lastIndex == viewTag) {
            // Tapping the label already selected returns early: no reload and no collapse.
            return;
        } else {
            mHorizontalLinearLayout.getChildAt(lastIndex).setBackground(getActivity().getResources().getDrawable(R.mipmap.biaoqianj));
            mHorizontalLinearLayout.getChildAt(viewTag).setBackground(getActivity().getResources().getDrawable(R.mipmap.biaoqian));
            lastIndex = viewTag;
        }
        //加载数据
        initialVideo(viewTag, false);
        //执行收起动画
        shouQi();
    }

    public void initialVideo(int viewTag, boolean isRefresh) {
        // The label id is stored as text for later load-more calls; every selection or refresh
        // restarts at page 1.
        labelParam = "" + mLabelList.get(viewTag).getLabelId();
        pageIndex = 1;
        netWorkForVideoList(labelParam, pageIndex, isRefresh);
    }

    public void netWorkForLabelList() {
        mLinearLayoutLoading.setVisibility(View.VISIBLE);
        //请求网络
        AsyncHttpClient client = new AsyncHttpClient();
        // The reply is expected as data.code plus a data.result array of objects with labelId and
        // labelName.
        client.get(DensityUtil.REQUEST_API_GETCATEGORY + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                mLinearLayoutLoading.setVisibility(View.GONE);
                Log.d("MYC", "HttpRequest onSuccess : " + new String(bytes));
                // This reads the field pageIndex, which is 0 until a label is chosen, so the first
                // label load does not clear the video list.
                if (pageIndex == 1) {
                    mVideoList.clear();
                }
                try {
                    JSONTokener jsonTokener = new JSONTokener(new String(bytes));
                    JSONObject jsonObjectData = (JSONObject) jsonTokener.nextValue();
                    jsonObjectData = jsonObjectData.getJSONObject("data");
                    // Only code "N000000" counts as success; any other code hides the overlay and
                    // shows the network snackbar instead.
                    if (jsonObjectData.getString("code").equals("N000000")) {
                        JSONArray jsonArray = jsonObjectData.getJSONArray("result");
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            JSONObject jsonLabel = jsonArray.getJSONObject(i1);
                            LabelEntity labelEntity = new LabelEntity();
                            labelEntity.setLabelId(jsonLabel.getInt("labelId"));
                            labelEntity.setLabelName(jsonLabel.getString("labelName"));
                            mLabelList.add(labelEntity);
                        }
                        //初始化标签、刷新适配器
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initialHorizontalScrollView(mLabelList);
                                adapter = new TabPageIndicatorAdapter(getFragmentManager());
                                pager.setAdapter(adapter);
                                indicator.setViewPager(pager);

                                indicator.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        mLinearLayoutLoading.setVisibility(View.GONE);
                        SnackbarManager.show(Snackbar.with(getActivity())
                                .text("亲，您的网络不给力！")
                                .textColor(Color.parseColor("#FFFFFF"))
                                .color(Color.parseColor("#FC913A"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                } catch (Exception e) {
                    // A reply that fails to parse is only logged; the overlay was already hidden
                    // at the top of onSuccess.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                mLinearLayoutLoading.setVisibility(View.GONE);
                showNetworkError();
            }
        });
    }

    public void netWorkForVideoList(String labelParam, int pageIndex, boolean isRefresh) {
        mLinearLayoutLoading.setVisibility(View.VISIBLE);
        //请求网络
        AsyncHttpClient client = new AsyncHttpClient();
        // The path is the base URL, the Base64 label id without line breaks, "-", the page size,
        // "-", the page number, then the suffix. For label page 2 that gives "<base64 id>-10-2"
        // between base and suffix.
        client.get(DensityUtil.REQUEST_API_LABELSVIDEOSLIST
                + Base64.encodeToString(labelParam.getBytes(), Base64.NO_WRAP) + "-"//加入标签的ID
                + PAGE_SIZE + "-"//加入分页的大小
                + pageIndex//加入请求的页码
                + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {//加入后缀
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                mLinearLayoutLoading.setVisibility(View.GONE);
                Log.d("MYC", "HttpRequest onSuccess : " + new String(bytes));
                // Here pageIndex is the parameter, not the field: page 1 replaces the list, and
                // later pages append to it.
                if (pageIndex == 1) {
                    mVideoList.clear();
                }
                try {
                    JSONTokener jsonTokener = new JSONTokener(new String(bytes));
                    JSONObject jsonObjectData = (JSONObject) jsonTokener.nextValue();
                    // getString throws when a key is missing, so a reply without code or message
                    // goes straight to the catch block.
                    jsonObjectData.getString("code");
                    jsonObjectData.getString("message");
                    // rec_count and videoList are read from the first pageContent element. A
                    // rec_count of 10 sets isMore to true, while 7 sets it to false.
                    JSONArray jsonArrayPageContent = jsonObjectData.getJSONObject("result").getJSONArray("pageContent");

                    //记录数大于等于分页大小时，认为还有更多数据
                    isMore = jsonArrayPageContent.getJSONObject(0).getInt("rec_count") >= PAGE_SIZE;

                    JSONArray jsonArray = jsonArrayPageContent.getJSONObject(0).getJSONArray("videoList");
                    // Every key read below is required; one missing key throws out of the loop,
                    // leaving the items added before it in the list.
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        VideoEntity videoEntity = new VideoEntity();
                        videoEntity.setVideoId(jsonArray.getJSONObject(i1).getInt("videoId"));
                        videoEntity.setVideoTitle(jsonArray.getJSONObject(i1).getString("videoTitle"));
                        videoEntity.setVideoPathVideo(jsonArray.getJSONObject(i1).getString("videoPath"));
                        videoEntity.setVideoPathImage(jsonArray.getJSONObject(i1).getString("picturePath"));
                        videoEntity.setVideoGotoUrl(jsonArray.getJSONObject(i1).getString("gotoUrl"));
                        // Every video from this feed gets type "0".
                        videoEntity.setVideoType("0");
                        videoEntity.setVideoGotoImage(jsonArray.getJSONObject(i1).getString("gotoPicturePath"));
                        videoEntity.setVideoWidth(jsonArray.getJSONObject(i1).getInt("width"));
                        videoEntity.setVideoHeight(jsonArray.getJSONObject(i1).getInt("height"));
                        videoEntity.setVideoOperateTime(jsonArray.getJSONObject(i1).getLong("operateTime"));
                        mVideoList.add(videoEntity);
                    }
                    mRecyclerViewAdapter.notifyDataSetChanged();//通知数据改变
                    // Only a pull-to-refresh started the spinner, so only that path stops it here.
                    if (isRefresh) {
                        mReFresh.setRefreshing(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that doesn't parse may have cleared or half filled the list: show
                    // what it holds, stop the spinner and say so.
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    mReFresh.setRefreshing(false);
                    showNetworkError();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed page is rolled back only when no newer request has moved the field. For
                // example, a failed page 3 with the field still 3 sets it to 2, so the next bottom
                // scroll asks for 3 again; if a new label reset the field to 1, it is left alone.
                if (pageIndex > 1 && FollowFragment.this.pageIndex == pageIndex) {
                    FollowFragment.this.pageIndex--;
                }
                // The spinner is stopped on every failure, whether or not a refresh started it.
                mReFresh.setRefreshing(false);
                mLinearLayoutLoading.setVisibility(View.GONE);
                showNetworkError();
            }
        });
    }

    /** 提示网络不给力；页面已离开时不提示 */
    private void showNetworkError() {
        if (getActivity() == null) {
            return;
        }
        SnackbarManager.show(Snackbar.with(getActivity())
                .text("亲，您的网络不给力！")
                .textColor(Color.parseColor("#FFFFFF"))
                .color(Color.parseColor("#FC913A"))
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
    }

    @Override
    public void onClick(View v) {
        // The tag holds the label index set in initialHorizontalScrollView; it is parsed back to
        // pick the label.
        textLabelOnClick(Integer.parseInt(v.getTag().toString()));
    }

    /**
     * Pages created in TabPageIndicatorAdapter.getItem, keyed by position; each entry holds the
     * latest instance made for that position.
     */
    public Map<Integer, ItemFragment> itemFragmentMap = new HashMap<>();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //切换到其他Fragment，停掉当前页的视频
        if (!isVisibleToUser && mRecyclerViewAdapter != null) {
            ItemFragment itemFragment = itemFragmentMap.get(pager.getCurrentItem());
            if(itemFragment != null){
                if(itemFragment.mRecyclerViewAdapter != null){
                    itemFragment.mRecyclerViewAdapter.stopVideo(itemFragment.mRecyclerViewAdapter.mLastPosition);
                }
            }
        }
    }

    /**
     * Pager adapter over mLabelList: one page per label, titled with the label name, with the page
     * count following the list size.
     */
    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives the label id as its "ID" argument and is recorded in
            // itemFragmentMap, so setUserVisibleHint can reach its adapter.
            ItemFragment fragment = new ItemFragment();
            Bundle args = new Bundle();
            args.putString("ID", "" + mLabelList.get(position).getLabelId());
            fragment.setArguments(args);
            itemFragmentMap.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mLabelList.get(position).getLabelName();
        }

        @Override
        public int getCount() {
            return mLabelList.size();
        }
    }

}
