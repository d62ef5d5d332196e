/*
 * Shows a paged, pull-to-refresh vertical list of videos for one label, whose id comes from the
 * "ID" argument. Pages of PAGE_SIZE are fetched from the label videos endpoint, whose path carries
 * the Base64 label, the page size and the page index. Page 1 replaces mVideoList and later pages
 * append to it; the RecyclerViewAdapter is built on that same list. Stopping a scroll at the
 * bottom after moving down asks for the next page while isMore holds, and a pull refresh restarts
 * at page 1. Visibility and pause call stopVideo, and onDestroy unregisters the adapter's receiver
 * and destroys its image loader.
 */
package com.miletec.Fragments;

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
import android.widget.LinearLayout;

import com.baoyz.widget.PullRefreshLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Adapters.RecyclerViewAdapter;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ItemFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private List<VideoEntity> mVideoList;
    private PullRefreshLayout mReFresh;
    public RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Sent in every request path and compared with rec_count to decide isMore.
     */
    private static int PAGE_SIZE = 10;
    /**
     * 1-based index of the newest page requested. Each request's callbacks keep their own final
     * copy, which onFailure compares with this field.
     */
    private int pageIndex;
    /**
     * Set from rec_count on each parsed reply and false before the first one, so a bottom scroll
     * before then shows the snackbar.
     */
    private boolean isMore;
    private String labelParam;
    LinearLayout mLinearLayoutLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item, container, false);
        // The fragment must be created with arguments holding an "ID" string, because
        // netWorkForVideoList calls getBytes on it.
        labelParam = getArguments().getString("ID");
        initialLayoutView(rootView);
        initialLayoutListener();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initialLayoutView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mReFresh = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mLinearLayoutLoading = (LinearLayout) view.findViewById(R.id.ll_loading);
    }

    private void initialLayoutListener() {
        // The loading overlay swallows all touches while it is shown
        mLinearLayoutLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        mReFresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                netWorkForVideoList(labelParam, pageIndex, true);
            }
        });
        // The list and adapter are built once per fragment instance. If only the view is
        // recreated, the old adapter is reattached and no new first fetch is made.
        if (mRecyclerViewAdapter == null) {
            mVideoList = new ArrayList<VideoEntity>();
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            mRecyclerViewAdapter = new RecyclerViewAdapter(getActivity(), mVideoList, dm, 1);
            pageIndex = 1;
            netWorkForVideoList(labelParam, pageIndex, false);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the last onScrolled step, kept inside this listener.
            boolean isSlidingToLast = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when scrolling stops at the bottom after a downward move. For example,
                // extent 1800 plus offset 3200 reaches range 5000. A list shorter than the screen
                // produces no dy > 0 and so never triggers it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()) >= recyclerView.computeVerticalScrollRange() && isSlidingToLast) {
                    if (isMore) {
                        // pageIndex advances before the request; onFailure rolls it back, so a
                        // failed page is asked for again on the next scroll.
                        pageIndex++;
                        netWorkForVideoList(labelParam, pageIndex, false);
                    } else {
                        // When isMore is false, a short snackbar is shown instead of a request.
                        SnackbarManager.show(
                                Snackbar.with(getActivity())
                                        .text("已经到底了！")
                                        .textColor(Color.parseColor("#ffffffff"))
                                        .color(Color.parseColor("#fffc913a"))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    isSlidingToLast = true;
                } else {
                    isSlidingToLast = false;
                }
            }
        });
        // Cleared on every view creation, including when an existing adapter is reattached.
        mRecyclerViewAdapter.lastPlayVideo = null;
    }

    /**
     * The labelParam parameter shadows the field, and the final pageIndex is the value the
     * callbacks below see.
     */
    public void netWorkForVideoList(String labelParam, final int pageIndex, final boolean isRefresh) {
        mLinearLayoutLoading.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // For label "5" and page 2 the path holds NQ==-10-2. NO_WRAP keeps a line break out of the
        // Base64 text, and getBytes uses the default charset.
        client.get(DensityUtil.REQUEST_API_LABELSVIDEOSLIST + Base64.encodeToString(labelParam.getBytes(), Base64.NO_WRAP) + "-" + PAGE_SIZE + "-" + pageIndex + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                mLinearLayoutLoading.setVisibility(View.GONE);
                Log.d("MYC", "HttpRequest onSuccess : " + new String(bytes));
                // Page 1 replaces the list, for both the first load and a pull refresh. Later
                // pages append. The clear happens before parsing, so a bad page 1 response leaves
                // the list empty (shown so by the catch below).
                if (pageIndex == 1) {
                    mVideoList.clear();
                }
                try {
                    JSONObject jsonObjectData = (JSONObject) new JSONTokener(new String(bytes)).nextValue();
                    String code = jsonObjectData.getString("code");
                    String message = jsonObjectData.getString("message");
                    JSONObject jsonObjectResult = jsonObjectData.getJSONObject("result");
                    JSONArray jsonArrayPageContent = jsonObjectResult.getJSONArray("pageContent");
                    // Only the first pageContent element is read. rec_count 10 gives true and 7
                    // gives false, which ends paging.
                    isMore = jsonArrayPageContent.getJSONObject(0).getInt("rec_count") >= PAGE_SIZE;
                    JSONObject jsonObjectAll = jsonArrayPageContent.getJSONObject(0);
                    JSONArray jsonArrayVideos = jsonObjectAll.getJSONArray("videoList");
                    for (int k = 0; k < jsonArrayVideos.length(); k++) {
                        VideoEntity videoEntity = new VideoEntity();
                        videoEntity.setVideoId(jsonArrayVideos.getJSONObject(k).getInt("videoId"));
                        videoEntity.setVideoTitle(jsonArrayVideos.getJSONObject(k).getString("videoTitle"));
                        videoEntity.setVideoPathVideo(jsonArrayVideos.getJSONObject(k).getString("videoPath"));
                        videoEntity.setVideoPathImage(jsonArrayVideos.getJSONObject(k).getString("picturePath"));
                        videoEntity.setVideoGotoUrl(jsonArrayVideos.getJSONObject(k).getString("gotoUrl"));
                        videoEntity.setVideoType("0");
                        videoEntity.setVideoGotoImage(jsonArrayVideos.getJSONObject(k).getString("gotoPicturePath"));
                        videoEntity.setVideoWidth(jsonArrayVideos.getJSONObject(k).getInt("width"));
                        videoEntity.setVideoHeight(jsonArrayVideos.getJSONObject(k).getInt("height"));
                        videoEntity.setVideoOperateTime(jsonArrayVideos.getJSONObject(k).getLong("operateTime"));
                        JSONArray jsonArrayListLabel = jsonArrayVideos.getJSONObject(k).getJSONArray("listLabel");
                        List<LabelEntity> videoLabelList = new ArrayList<LabelEntity>();
                        for (int j = 0; j < jsonArrayListLabel.length(); j++) {
                            LabelEntity le = new LabelEntity();
                            le.setLabelName(jsonArrayListLabel.getJSONObject(j).getString("labelName"));
                            le.setLabelId(jsonArrayListLabel.getJSONObject(j).getInt("labelId"));
                            videoLabelList.add(le);
                        }
                        videoEntity.setVideoLabelList(videoLabelList);
                        mVideoList.add(videoEntity);
                    }
                    // A full data-set change is signalled, because page 1 may have replaced
                    // everything.
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    // The spinner is stopped here only for refresh calls; the loading overlay is
                    // already hidden.
                    if (isRefresh) {
                        mReFresh.setRefreshing(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that doesn't parse: the list shows what it holds and the spinner stops.
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    mReFresh.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A later page rolls the field back only if no newer request has changed it.
                // Scrolling to page 3 and failing sets it back to 2, but if a refresh has reset it
                // to 1 in the meantime it is left alone.
                if (pageIndex > 1 && ItemFragment.this.pageIndex == pageIndex) {
                    ItemFragment.this.pageIndex--;
                }
                mReFresh.setRefreshing(false);
                mLinearLayoutLoading.setVisibility(View.GONE);
                // getActivity() is null once the fragment is detached, so the snackbar is skipped
                // then.
                if (getActivity() == null) {
                    return;
                }
                SnackbarManager.show(
                        Snackbar.with(getActivity())
                                .text("亲，您的网络不给力！")
                                .textColor(Color.parseColor("#ffffffff"))
                                .color(Color.parseColor("#fffc913a"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This runs when the fragment stops being the visible page, and also before the view
        // exists, when the adapter is still null.
        if (!isVisibleToUser&&null!=mRecyclerViewAdapter) {
            mRecyclerViewAdapter.stopVideo(mRecyclerViewAdapter.mLastPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // -1 in mLastPosition means there is no position to stop.
        if(null!=mRecyclerViewAdapter&&-1!=mRecyclerViewAdapter.mLastPosition){
            mRecyclerViewAdapter.stopVideo(mRecyclerViewAdapter.mLastPosition);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released in onDestroy rather than onDestroyView because the adapter outlives view
        // recreation. The adapter is always built during onCreateView.
        getActivity().unregisterReceiver(mRecyclerViewAdapter.receiveBroadCast);
        mRecyclerViewAdapter.asyncImageLoader.destroy();
    }
}
