package com.miletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.miletec.Activitys.LabelActivity;
import com.miletec.Activitys.SearchActivity;
import com.miletec.Activitys.WebViewActivity;
import com.miletec.Utils.DensityUtil;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.sun.net.httpserver.HttpServer;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The hot-list tab, the follow tab's categories, a label's videos. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest extends AppHost {

    /** The hot-list tab: banners with dots, page change, a tap opens the page; ranked list. */
    @Test
    public void hotTabShowsTheServersBannersAndRanking() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        main.findViewById(R.id.rippleviewhot).performClick();
        RecyclerView list = main.findViewById(R.id.recyclerViewTop);
        ViewPager banners = main.findViewById(R.id.viewPagerTop);
        // Both lists fill from the server asynchronously.
        waitUntil(() -> list.getChildCount() > 0 && banners.getChildCount() > 0);

        JSONArray hot = api("video/videoList").getJSONObject("data").getJSONArray("result");
        assertEquals(10, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals(hot.getJSONObject(0).getString("videoTitle"), text(first, R.id.textviewtitle));
        // Rank icons run in reverse: the first row gets the ten icon, the tenth row the one icon.
        assertEquals(R.mipmap.list_play_ten, resId(first.findViewById(R.id.imv_video_play)));
        JSONArray labels = hot.getJSONObject(0).getJSONArray("listLabel");
        assertEquals(labels.length(), ((ViewGroup) first.findViewById(R.id.ll_label)).getChildCount());
        assertEquals(labels.getJSONObject(0).getString("labelName"), chipTexts(first.findViewById(R.id.ll_label)).get(0));
        View last = MyTabJobsTest.at(list, 9);
        assertEquals(R.mipmap.list_play_one, resId(last.findViewById(R.id.imv_video_play)));
        assertEquals("小猫第一次见到镜子", text(last, R.id.textviewtitle)); // the hottest of the server's data

        // Two banners: two dots, the first lit; after 5 s the carousel moves on and lights the second.
        ViewGroup dots = main.findViewById(R.id.linearLayoutTips);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.mipmap.tip_y, resId(dots.getChildAt(0)));
        assertEquals(R.mipmap.tip_n, resId(dots.getChildAt(1)));
        // Forty pages for two banners lets the carousel wrap. Page n shows banner n % 2, so start
        // page 10 is banner 0 and page 11 is banner 1.
        assertEquals(40, banners.getAdapter().getCount());
        assertEquals(10, banners.getCurrentItem());
        c.pause(); // the app left: the carousel stands still; back, it moves on 5 s later
        // 5100 ms is just past the 5 s carousel period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(10, banners.getCurrentItem());
        c.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(11, banners.getCurrentItem());
        assertEquals(R.mipmap.tip_y, resId(dots.getChildAt(1)));
        assertEquals(R.mipmap.tip_n, resId(dots.getChildAt(0)));
        // Lets the page scroll finish, so the shown page's left equals the pager's scrollX.
        frame(main, 700);

        // A tap on the banner shown opens its page in WebViewActivity.
        View page = null;
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) page = banners.getChildAt(i);
        }
        assertEquals("新功能：@TA", texts(page).get(0));
        ((ViewGroup) page).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The page URL is built from the server base and the banner id.
        assertEquals(4, intent.getIntExtra("type", 0));
        assertEquals("新功能：@TA", intent.getStringExtra("toptitle"));
        assertEquals(SERVER.base() + "/api/banner.html?id=2", intent.getStringExtra("gotourl"));
        Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(texts(web.getWindow().getDecorView()).contains("新功能：@TA"));
    }

    /** The follow tab: categories as tabs, each page its label's videos; refresh, bottom, search. */
    @Test
    public void followTabShowsCategoriesAndTheirVideos() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rippleviewflex).performClick();
        TabPageIndicator indicator = main.findViewById(R.id.indicator);
        ViewPager pager = main.findViewById(R.id.pager);
        // Pages are created lazily, so wait for the adapter and the first page's rows.
        waitUntil(() -> pager.getAdapter() != null && itemList(main, 0) != null && itemList(main, 0).getChildCount() > 0);
        // The page opens on the search bar, the tabs and the first category's videos: no label panel over them.
        assertEquals(View.GONE, main.findViewById(R.id.labellinearlayout).getVisibility());
        assertEquals(List.of("搞笑", "萌宠", "影视", "音乐", "体育"), texts(indicator).subList(0, 5));
        assertEquals(List.of("广场舞大赛冠军", "小猫第一次见到镜子", "办公室里的搞笑瞬间"), titles(itemList(main, 0)));
        // titles() scrolled to the end; back to the top before the next gesture.
        itemList(main, 0).scrollToPosition(0);

        // A tap on the second tab shows 萌宠's videos.
        ((ViewGroup) indicator.getChildAt(0)).getChildAt(1).performClick();
        waitUntil(() -> pager.getCurrentItem() == 1 && itemList(main, 1) != null && itemList(main, 1).getChildCount() > 0);
        assertEquals(List.of("柯基犬追尾巴", "小猫第一次见到镜子"), titles(itemList(main, 1)));
        itemList(main, 1).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        // A pull-down on the page refreshes the shown category: the spinner shows, page 1 comes again, the spinner goes.
        PullRefreshLayout refresh = (PullRefreshLayout) itemList(main, 1).getParent();
        frame(main, 700); // the tab's page scroll ends
        // A 200dp pull down, starting 50 px below the pager's top.
        drag(main.followFragment.getView(), pager.getTop() + 50,
                pager.getTop() + 50 + 200 * main.getResources().getDisplayMetrics().density); // the reply waits on the looper
        assertEquals(View.VISIBLE, spinner(refresh).getVisibility());
        waitUntil(() -> spinner(refresh).getVisibility() == View.GONE);
        // Refresh replaces page 1 rather than appending, so the count stays 2.
        assertEquals(2, itemList(main, 1).getAdapter().getItemCount());

        // Swiping up to the bottom of 搞笑 (three videos, one page): no more pages.
        ((ViewGroup) indicator.getChildAt(0)).getChildAt(0).performClick();
        waitUntil(() -> pager.getCurrentItem() == 0);
        RecyclerView list = itemList(main, 0);
        swipeToBottom(list);
        assertEquals("已经到底了！", snackbar());
        assertEquals(3, list.getAdapter().getItemCount());

        main.findViewById(R.id.rippleviewsearch).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A label chip in a row opens LabelActivity; it pages its label's videos to the end. */
    @Test
    public void labelChipOpensTheLabelsVideosPageByPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rippleviewflex).performClick();
        waitUntil(() -> itemList(main, 0) != null && itemList(main, 0).getChildCount() > 0);
        ViewGroup chips = itemList(main, 0).getChildAt(0).findViewById(R.id.ll_label);
        assertEquals(List.of("舞蹈", "音乐", "搞笑", "精选"), chipTexts(chips));
        // The fourth chip opens label 12, passed as a String extra.
        chips.getChildAt(3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LabelActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("12", intent.getStringExtra("id"));

        LabelActivity label = Robolectric.buildActivity(LabelActivity.class, intent).setup().get();
        RecyclerView list = label.findViewById(R.id.recyclerviewlocalmedia);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals("精选", ((TextView) label.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(10, list.getAdapter().getItemCount());
        String api = DensityUtil.REQUEST_API_LABELSVIDEOSLIST;
        // The endpoint is static and shared, so it is restored right after the failure.
        DensityUtil.REQUEST_API_LABELSVIDEOSLIST = SERVER.base() + "/api102/none/";   // the next page fails...
        swipeToBottom(list);
        waitUntil(() -> "亲，您的网络不给力！".equals(snackbar()));
        DensityUtil.REQUEST_API_LABELSVIDEOSLIST = api;
        drag(list, 10, list.getHeight() - 10);                                       // ...and is asked for again
        swipeToBottom(list);
        // A failed page is asked for again, not treated as the end. The second page holds one
        // video.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        swipeToBottom(list);
        assertEquals("已经到底了！", snackbar());
        assertEquals(11, list.getAdapter().getItemCount());
    }

    /** A label's videos, the error path: a label id the server can't read ends in the network message, the overlay gone. */
    @Test
    public void aLabelTheServerRejectsShowsTheNetworkMessage() {
        // A non-numeric id the server cannot read.
        Intent intent = new Intent().putExtra("id", "x1").putExtra("name", "坏标签");
        LabelActivity label = Robolectric.buildActivity(LabelActivity.class, intent).setup().get();
        waitUntil(() -> "亲，您的网络不给力！".equals(snackbar()));
        // The loading overlay is hidden on failure too, and the list stays empty.
        assertEquals(View.GONE, label.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(0, ((RecyclerView) label.findViewById(R.id.recyclerviewlocalmedia)).getAdapter().getItemCount());
    }

    /** A label page that fails after the user left the app crashes nothing. */
    @Test
    public void aLabelPageThatFailsAfterTheAppIsLeftCrashesNothing() throws Exception {
        // Holds the reply until the activity is destroyed, so the failure arrives afterwards.
        CountDownLatch hold = new CountDownLatch(1);
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            try { hold.await(); } catch (InterruptedException e) { }
            x.sendResponseHeaders(500, 2);
            x.getResponseBody().write("{}".getBytes());
            x.close();
        });
        // A cached pool, so a held handler does not block other requests.
        other.setExecutor(Executors.newCachedThreadPool());
        other.start();
        String api = DensityUtil.REQUEST_API_LABELSVIDEOSLIST;
        DensityUtil.REQUEST_API_LABELSVIDEOSLIST = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
        try {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            c.get().findViewById(R.id.rippleviewflex).performClick();
            waitUntil(() -> itemList(c.get(), 0) != null);
            // The full teardown comes before the reply is released.
            c.pause().stop().destroy();
            hold.countDown();
            // Gives the failure time to reach the callbacks. The test passes if nothing throws.
            settle(1000);
        } finally {
            // Releases the handler if the test failed early. A second countDown is a no-op.
            hold.countDown();
            DensityUtil.REQUEST_API_LABELSVIDEOSLIST = api;
            other.stop(0);
        }
    }

    // ---- helpers, also used by SearchJobsTest and VideoRowJobsTest ----

    static RecyclerView itemList(MainActivity main, int page) {
        // Keyed by page index. Null until that page is created, or once its view is gone.
        com.miletec.Fragments.ItemFragment f = main.followFragment.itemFragmentMap.get(page);
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recyclerview);
    }

    /** The titles of all rows, each scrolled into view in turn. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only visible rows, so each row is scrolled into view first.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.textviewtitle));
        }
        return titles;
    }

    static List<String> chipTexts(ViewGroup chips) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) texts.add(text(chips.getChildAt(i), R.id.textviewlabelname));
        return texts;
    }

    static int resId(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Lets the given time pass, then draws a frame (view animations and scrollers advance on frames). */
    static void frame(Activity a, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        View root = a.getWindow().getDecorView();
        // Needs a laid-out window: createBitmap throws on a zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ProgressBar spinner(ViewGroup refresh) {
        // Found by type; null when the layout has no ProgressBar child.
        for (int i = 0; i < refresh.getChildCount(); i++)
            if (refresh.getChildAt(i) instanceof ProgressBar) return (ProgressBar) refresh.getChildAt(i);
        return null;
    }

    /** A finger drag on the view from fromY to toY, held still before it lifts (no fling). */
    static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Ten moves 20 ms apart cover the distance in 200 ms. The lift at 1000 ms comes after 800
        // ms held still, so there is no fling.
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Swipes up over the list until it can't scroll further down or a new message shows. */
    static void swipeToBottom(RecyclerView list) {
        Snackbar before = SnackbarManager.getCurrentSnackbar();
        // At most 40 swipes. Stops at the bottom, or when a different snackbar shows (compared by
        // identity).
        for (int i = 0; i < 40 && list.canScrollVertically(1) && SnackbarManager.getCurrentSnackbar() == before; i++) {
            drag(list, list.getHeight() - 10, 10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static JSONObject api(String path) throws Exception {
        return new JSONObject(call(path));
    }
}
