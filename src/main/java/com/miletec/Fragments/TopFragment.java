/*
 * Builds a screen with an auto-advancing banner carousel on top and a vertical video list below.
 * Both are filled from two HTTP JSON requests started in onCreateView. The carousel pager gets its
 * adapter only after the banner response arrives. That same response creates one dot per banner
 * and links page changes to the dots. A page count of twenty times the banner count, read through
 * modulo indexing, lets the carousel wrap. A Handler posts a tick every five seconds that advances
 * the pager unless a finger is on it; onResume and onPause start and cancel that loop, and video
 * playback in the list adapter stops on pause or when the fragment is hidden.
 */
package com.miletec.Fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.miletec.Activitys.WebViewActivity;
import com.miletec.Adapters.RecyclerViewTopAdapter;
import com.miletec.Entitys.FlexEntity;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.AsyncImageLoader;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.FileCache;
import com.miletec.Utils.FixedSpeedScroller;
import com.miletec.Utils.MemoryCache;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TopFragment extends Fragment{
    /**
     * One dot per banner, in the same index order as mFlexList, so a banner index can be used
     * directly as a dot index.
     */
    private List<ImageView> tips;
    private LinearLayout linearLayoutTips;
    private ViewPager viewPagerTop;
    /**
     * Shares a memory cache and a file cache under external storage cache/img_cache, built in
     * initialLayoutListener.
     */
    public AsyncImageLoader asyncImageLoader;
    /**
     * The same list instance is handed to the recycler adapter, so filling it and calling
     * notifyDataSetChanged updates the list without a new adapter.
     */
    private List<VideoEntity> mVideoList;
    /**
     * Banner data read by the pager adapter, the dot builder and the click handler; the pager
     * adapter is only set once this list has been filled.
     */
    private List<FlexEntity> mFlexList;
    private RecyclerView recyclerViewTop;
    private RecyclerViewTopAdapter recyclerViewTopAdapter;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the fragment, so ticks run on that thread.
     */
    private MyHandler handler = new MyHandler();
    /**
     * Identifies the scroll tick; removeMessages uses it to cancel any pending tick.
     */
    private final int SCROLL_WHAT = 10285;
    /**
     * Milliseconds between automatic page advances.
     */
    private final int interval = 5000;
    /**
     * Written by the pager's touch listener and read by each tick; while true, ticks skip
     * advancing but still reschedule.
     */
    private boolean isTouching;

    /**
     * The first advance comes a full interval later, not at once; calling again restarts the
     * countdown.
     */
    public void startAutoScroll() {
            sendScrollMessage(interval);
    }

    private void sendScrollMessage(long delayTimeInMills) {
        // Dropping any queued tick first keeps at most one pending, so the two start paths
        // (onResume and banner arrival) never stack into faster scrolling.
        handler.removeMessages(SCROLL_WHAT);
        handler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

                switch (msg.what) {
                    case SCROLL_WHAT:
                        // With 4 banners the count is 80: from item 5 the next is 6, and from item
                        // 79 it wraps to 0, which is banner 0 right after banner 3.
                        if(!isTouching) {
                            // 下页的位置

                            int i = viewPagerTop.getCurrentItem() < viewPagerTop.getAdapter().getCount()-1 ? viewPagerTop.getCurrentItem()+1 : 0;
                            viewPagerTop.setCurrentItem(i, true);
                        }
                        // Rescheduled even while touched, so the loop runs until onPause removes
                        // the tick.
                        sendScrollMessage(interval);
                        break;
                }

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top, container, false);
        // Order matters: views must be found before initialLayoutListener uses them, and the lists
        // and adapter it creates must exist before the network calls clear and fill them.
        initialLayoutView(view);
        initialLayoutListener();
        initialNetworkData();
        initialNetworkDataImage();
        return view;
    }

    public void initialLayoutView(View view){
        viewPagerTop = (ViewPager) view.findViewById(R.id.viewPagerTop);
        linearLayoutTips = (LinearLayout) view.findViewById(R.id.linearLayoutTips);
        recyclerViewTop = (RecyclerView) view.findViewById(R.id.recyclerViewTop);
    }

    public void initialLayoutListener(){
        MemoryCache mcache = new MemoryCache();
        File sdCard = Environment
                .getExternalStorageDirectory();
        File cacheDir = new File(sdCard, "cache");
        FileCache fcache = new FileCache(getActivity(), cacheDir, "img_cache");
        DensityUtil.SetFileOfMediaHide(new File(DensityUtil.PS_IMAGELOCALPATH));
        DensityUtil.SetFileOfMediaHide(new File(cacheDir,"img_cache"));

        // Image loader used by the pager pages to fetch banner pictures through both caches.
        asyncImageLoader = new AsyncImageLoader(getActivity(), mcache, fcache);

        mVideoList = new ArrayList<VideoEntity>();
        mFlexList = new ArrayList<>();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Adapter shares mVideoList and gets the screen metrics for sizing rows.
        recyclerViewTopAdapter = new RecyclerViewTopAdapter(getActivity(), mVideoList, dm,1);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewTop.setLayoutManager(layoutManager);
        recyclerViewTop.setAdapter(recyclerViewTopAdapter);
        recyclerViewTopAdapter.lastPlayVideo = null;

        try {
            // Reflection swaps ViewPager's private mScroller for a FixedSpeedScroller so page
            // changes animate over 600 ms; if the field lookup or set throws, the exception is
            // dropped and the default scroller stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(
                    viewPagerTop.getContext(),
                    new AccelerateInterpolator());

            field.set(viewPagerTop, scroller);
            // The duration is set on the same object already installed, so it still takes effect.
            scroller.setmDuration(600);
        } catch (Exception e) {
        }
        // The listener only records whether a finger is down; returning false leaves the touch to
        // the pager, so swiping still works.
        viewPagerTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getAction compares the full action value, so multi-touch pointer actions match
                // none of these branches and leave the flag as it was.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouching = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    isTouching = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    isTouching = true;
                } else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    isTouching = false;
                }
                return false;
            }
        });
    }

    public void initialNetworkData(){

        // Cleared before the request so the response refills the list from empty.
        mVideoList.clear();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(DensityUtil.REQUEST_API_HOT + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.d("ZYJ", "HttpRequest onSuccess : " + new String(bytes));
                try {
                    // The payload must be a JSON object with a "data" object holding a "result"
                    // array; any missing field or wrong type throws and leaves the list empty or
                    // partly filled (the rows read so far), with no error message.
                    JSONObject jsonObjectData = ((JSONObject) new JSONTokener(new String(bytes)).nextValue()).getJSONObject("data");
                    // code and message are read only so that a missing field throws; their values
                    // are ignored, so parsing goes on whatever code the server sends.
                    jsonObjectData.getString("code");
                    jsonObjectData.getString("message");
                    JSONArray jsonArrayResult = jsonObjectData.getJSONArray("result");
                    for (int k = 0; k < jsonArrayResult.length(); k++) {
                        VideoEntity videoEntity = new VideoEntity();
                        videoEntity.setVideoId(jsonArrayResult.getJSONObject(k).getInt("videoId"));
                        videoEntity.setVideoTitle(jsonArrayResult.getJSONObject(k).getString("videoTitle"));
                        videoEntity.setVideoPathVideo(jsonArrayResult.getJSONObject(k).getString("videoPath"));
                        videoEntity.setVideoPathImage(jsonArrayResult.getJSONObject(k).getString("picturePath"));
                        videoEntity.setVideoGotoUrl(jsonArrayResult.getJSONObject(k).getString("gotoUrl"));
                        // Every item from this request gets type "0".
                        videoEntity.setVideoType("0");
                        videoEntity.setVideoGotoImage(jsonArrayResult.getJSONObject(k).getString("gotoPicturePath"));
                        videoEntity.setVideoWidth(jsonArrayResult.getJSONObject(k).getInt("width"));
                        videoEntity.setVideoHeight(jsonArrayResult.getJSONObject(k).getInt("height"));
                        videoEntity.setVideoOperateTime(jsonArrayResult.getJSONObject(k).getLong("operateTime"));
                        // Each item must carry a listLabel array; an empty array gives an empty
                        // label list.
                        JSONArray jsonArrayListLabel = jsonArrayResult.getJSONObject(k).getJSONArray("listLabel");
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
                    // An empty result skips the notify, leaving the adapter as it was.
                    if (mVideoList.size() > 0) {
                        recyclerViewTopAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rows added before the bad item are shown, so the list and the view agree.
                    recyclerViewTopAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Failure is only logged; the list stays empty after the earlier clear.
                Log.d("ZYJ", "HttpRequest onFailure");
            }
        });
    }

    public void initialNetworkDataImage(){
        // Cleared before the request so the banner list holds only the rows of this response.
        mFlexList.clear();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(DensityUtil.REQUEST_API_CAROUSELLIST + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.d("myc", "HttpRequest onSuccess : " + new String(bytes));
                try {
                    JSONTokener jsonTokener = new JSONTokener(new String(bytes));
                    JSONObject jsonObjectData = ((JSONObject) jsonTokener.nextValue()).getJSONObject("data");
                    jsonObjectData.getString("code");
                    jsonObjectData.getString("message");
                    JSONArray jsonArrayResult = jsonObjectData.getJSONArray("result");
                    for(int k=0;k<jsonArrayResult.length();k++){
                        FlexEntity flexEntity = new FlexEntity();
                        flexEntity.setFlexId(jsonArrayResult.getJSONObject(k).getInt("id"));
                        flexEntity.setFlexName(jsonArrayResult.getJSONObject(k).getString("name"));
                        flexEntity.setFlexPicturePath(jsonArrayResult.getJSONObject(k).getString("picturePath"));
                        flexEntity.setFlexGoToUrl(jsonArrayResult.getJSONObject(k).getString("gotoUrl"));
                        mFlexList.add(flexEntity);
                    }
                    // Dots are built before the adapter and listener so they exist when the jump
                    // to page 10 fires onPageSelected.
                    setTips();

                    viewPagerTop.setAdapter(new ViewPagerAdapterTop());
                    // The listener is set before setCurrentItem(10), so the jump fires
                    // onPageSelected and highlights dot 10 % size in place of the dot 0 that
                    // setTips marked.
                    viewPagerTop.setOnPageChangeListener(new ViewPagerChangeListenerTop());

                    // Starting at page 10 leaves pages to the left for swiping back; with 10 or
                    // fewer banners the count is at least 20, so 10 is in range. Position 10 with
                    // 4 banners selects banner 2, not banner 0.
                    viewPagerTop.setCurrentItem(10);
                    // While paused the carousel waits; onResume starts it.
                    if (isResumed())
                        startAutoScroll();
                }catch (Exception e) {
                    // A parse error before setAdapter leaves the pager with no adapter, so
                    // onResume never starts the loop.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.d("myc", "HttpRequest onFailure");
            }
        });
    }

    /**
     * Adds square dots of margin_short size to linearLayoutTips, each with
     * sliding_overlay_blur_size margins left and right; the first is tip_y and the rest tip_n.
     * Existing children of the layout are kept, and tips is replaced with the new dots.
     */
    public void setTips() {
        // 设置小圆点
        // 把小圆点图片加入到集合
        tips = new ArrayList<ImageView>();
        // 创建小圆点并添加到线性布局中
        for (int i = 0; i < mFlexList.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(getResources()
                    .getDimensionPixelSize(R.dimen.margin_short), getResources().getDimensionPixelSize(R.dimen.margin_short)));
            tips.add(imageView);
            if (i == 0) {
                tips.get(i).setBackgroundResource(R.mipmap.tip_y);
            } else {
                tips.get(i).setBackgroundResource(R.mipmap.tip_n);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(getResources()
                            .getDimensionPixelSize(R.dimen.margin_short),getResources().getDimensionPixelSize(R.dimen.margin_short)));
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.sliding_overlay_blur_size);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.sliding_overlay_blur_size);
            linearLayoutTips.addView(imageView, layoutParams);
        }
    }

    private void setTipsImage(int selectedIndex){
        // Exactly one dot gets tip_y when selectedIndex is in range; an index outside 0..size-1
        // leaves every dot tip_n.
        for (int i = 0; i < tips.size(); i++) {
            if (i == selectedIndex) {
                tips.get(i).setBackgroundResource(R.mipmap.tip_y);
            } else {
                tips.get(i).setBackgroundResource(R.mipmap.tip_n);
            }
        }
    }

    public void onResume() {
        super.onResume();
        // The carousel starts again once its banners are in.
        if (viewPagerTop.getAdapter() != null)
            startAutoScroll();
    }

    public void onPause() {
        super.onPause();
        // No tick stays queued for a paused or destroyed view.
        handler.removeMessages(SCROLL_WHAT);
        if(recyclerViewTopAdapter != null){
            // Stops whatever the adapter recorded as its last playing position.
            recyclerViewTopAdapter.stopVideo(recyclerViewTopAdapter.mLastPosition);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can be called before onCreateView, when the adapter does not exist
        // yet; hence the null check.
        if (recyclerViewTopAdapter != null && !isVisibleToUser) {
            recyclerViewTopAdapter.stopVideo(recyclerViewTopAdapter.mLastPosition);
        }
    }

    /*广告图切换页卡监听器*/
    public class ViewPagerChangeListenerTop implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Maps the page to a banner: with 4 banners, page 13 lights dot 1.
            setTipsImage(position % tips.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /*广告图切换适配器*/
    public class ViewPagerAdapterTop extends PagerAdapter {
        @Override
        public int getCount() {
            // Twenty copies of the banners make the carousel look endless; 4 banners give 80
            // pages.
            return mFlexList.size() * 20;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the RelativeLayout returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // i is the banner index for this page, so every copy of a banner shows the same data.
            int i = position % mFlexList.size();


            ImageView imageViewB = new ImageView(getActivity());
            // Bottom strip 83 dp tall, aligned to the parent's bottom; it is added last, so it
            // draws above the picture and the text.
            imageViewB.setBackgroundResource(R.mipmap.banner_background);
            ViewGroup.MarginLayoutParams layoutS = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(),83));
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(layoutS);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageViewB.setLayoutParams(lps);

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.ic_launcher);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.MarginLayoutParams layoutD = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutD);
            // The click reads the pager's current item when tapped, not i, and maps it to a banner
            // with the same modulo.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), WebViewActivity.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("gotourl", mFlexList.get(viewPagerTop.getCurrentItem() % mFlexList.size()).getFlexGoToUrl());
                    intent.putExtra("toptitle",mFlexList.get(viewPagerTop.getCurrentItem() % mFlexList.size()).getFlexName());
                    startActivity(intent);
                }
            });
            // When the loader returns no bitmap, the shipinbeijing placeholder is shown; the
            // loader is also handed the view.
            Bitmap bmp = asyncImageLoader.loadBitmap(imageView, mFlexList.get(i).getFlexPicturePath());
            if (bmp == null) {
                imageView.setImageResource(R.mipmap.shipinbeijing);
            } else {
                imageView.setImageBitmap(bmp);
            }

            RelativeLayout rl = new RelativeLayout(getActivity());
            ViewGroup.MarginLayoutParams mp =  new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // The title sits 12 dp from the left and 8 dp from the bottom, converted to pixels by
            // dip2px.
            mp.setMargins(DensityUtil.dip2px(getActivity(),12), 0, 0,DensityUtil.dip2px(getActivity(),8));
            TextView textView = new TextView(getActivity());
            textView.setText(mFlexList.get(i).getFlexName());
            // setTextSize with no unit uses scaled pixels, so 12 follows the user's font scale.
            textView.setTextSize(12);
            textView.setTextColor(getResources().getColorStateList(R.color.colorWhite));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mp);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textView.setLayoutParams(lp);
            rl.addView(imageView);

            rl.addView(textView);
            rl.addView(imageViewB);

            ((ViewPager) container).addView(rl);
            return rl;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
}
