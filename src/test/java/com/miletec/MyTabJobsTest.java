/*
 * Tests the "my" tab of MainActivity: its header before and after login, its three sub-pages, the
 * dynamics list fed by a test server, and the works list read from the local works folder. The
 * shared helpers set the stage before launch: login stores a user, sendAt records dynamics on the
 * server, and work places registered videos in the works folder. Others drive the UI: finishLoads
 * drains the AsyncTask serial queue, at and row read RecyclerView rows, and drag makes slow touch
 * drags for paging and pull-to-refresh. Most checks run on the main looper and wait for background
 * loads and broadcasts to post their results.
 */
package com.miletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.miletec.Activitys.*;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Fragments.FlexibleSpaceCircleFragment;
import com.miletec.Fragments.LocalMediaFragment;
import com.miletec.Utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The "my" tab, its dynamics and its works; also helpers of SettingsJobsTest, AccountJobsTest,
 * CatalogueJobsTest and VideoRowJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTabJobsTest extends AppHost {

    /** MainActivity; with a phone, launched again after a first run in which that user logged in. */
    static MainActivity launch(String phone, String name, int sex) throws Exception {
        // The first launch always runs, so first-run seeding happens before a stored user is
        // written.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        if (phone == null) {
            return first.get();
        }
        // The first activity is torn down before the user is written. The second launch then
        // starts with that user already logged in.
        first.pause().stop().destroy();
        login(phone, name, sex);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void login(String phone, String name, int sex) throws Exception {
        UserEntity u = AccountJobsTest.user();
        u.setUserPhone(phone);
        u.setUserName(name);
        u.setUserSex(sex);
        // The signature is the name plus a fixed suffix, or null when name is null; an empty name
        // gives just the suffix.
        u.setUserDescribe(name == null ? null : name + "的签名");
        write(UserEntity.PS_USERS, u);
    }

    static <T extends Fragment> T page(MainActivity a, Class<T> c) {
        // Only the "my" tab's child fragments are searched. A missing page fails with an
        // AssertionError naming the class.
        for (Fragment f : a.myFragment.getChildFragmentManager().getFragments()) { // the "my" tab's own pages
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** Another phone's app sends a catalogue video to someone ("@"): the server records a dynamic. */
    static void sendAt(int videoId, String from, String to, String message) throws Exception {
        // The path joins the video id with base64-encoded from, to, a fixed "x", the message, and
        // a trailing 2, separated by "-".
        call("dynamic/appAt/" + videoId + "-" + b64(from) + "-" + b64(to) + "-" + b64("x") + "-" + b64(message) + "-2");
    }

    /** Lets every AsyncTask queued so far finish and post its result (they run one after another). */
    static void finishLoads(Activity a) {
        layout(a); // a pager's first layout may choose its page, and that page queues a load
        AtomicBoolean after = new AtomicBoolean();
        // SERIAL_EXECUTOR runs one task at a time in queue order. This marker runs only after
        // every load queued before it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> after.set(true));
        waitUntil(after::get);
        // Idling the main looper then runs the onPostExecute results those loads posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View at(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        // Laying out after scrolling creates the holder. Without it
        // findViewHolderForAdapterPosition gives null and itemView throws.
        layout((Activity) list.getContext());
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String row(RecyclerView list, int pos) {
        View v = at(list, pos);
        return text(v, R.id.from) + " " + text(v, R.id.to) + " " + text(v, R.id.textviewtitle);
    }

    static TextureVideoView playsAfterTap(View row) {
        TextureVideoView video = row.findViewById(R.id.textureview);
        video.performClick();
        waitUntil(() -> video.getState() == TextureVideoView.MediaState.PLAYING);
        return video;
    }

    /** A finger drag on v by dy pixels: down, 40 moves, a rest, up (too slow to fling). */
    static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // A downward drag (dy > 0) starts 10 px from the top; an upward one starts 10 px from the
        // bottom.
        float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
        for (int i = 0; i <= 42; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 42 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Steps 1 to 40 move dy/40 each, 20 ms apart. Step 41 stays at the end point at 41*20
            // + 500 = 1320 ms, and the up at step 42 comes at 840 + 1000 = 1840 ms. The 500 ms
            // pauses give zero release velocity.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20 + Math.max(0, i - 40) * 500, action, x, y + dy * Math.min(i, 40) / 40, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myTabHeaderSubPagesAndJumpAfterDubbing() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.findViewById(R.id.rippleviewmy).performClick();
        View my = a.myFragment.getView();
        // Before login the login row shows (VISIBLE is 0), the user row is hidden (GONE is 8), and
        // the pager is on page 2: "0 8 2".
        assertEquals(View.VISIBLE + " " + View.GONE + " 2", my.findViewById(R.id.rv_login).getVisibility() + " "
                + my.findViewById(R.id.rv_user).getVisibility() + " " + a.myFragment.mPager.getCurrentItem());
        my.findViewById(R.id.rv_login).performClick();
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
        login("13300133001", "小红", 0); // done in LoginActivity, then back to the tab
        // Pausing and resuming makes the tab re-read the stored user.
        c.pause().resume();
        assertTrue(shows(a, "小红") && shows(a, "小红的签名"));
        assertEquals(View.GONE, my.findViewById(R.id.rv_login).getVisibility());
        ImageView head = my.findViewById(R.id.imageviewtouxiang);
        // Sex 0 gives the woman head image.
        assertEquals(R.mipmap.woman, shadowOf(head.getDrawable()).getCreatedFromResId());
        my.findViewById(R.id.rv_user).performClick();
        assertEquals(UserSettingActivity.class.getName(), started(a).getComponent().getClassName());
        int[] tabs = {R.id.rv_dongtai, R.id.rv_zuopin, R.id.rv_shezhi};
        for (int i = 0; i < 3; i++) {
            my.findViewById(tabs[i]).performClick();
            assertEquals(i, a.myFragment.mPager.getCurrentItem());
        }
        // a dubbing saved: home's "edit video" screen answers 1021 with makeSuccess
        a.findViewById(R.id.rippleviewfollow).performClick();
        a.findViewById(R.id.rippleViewEditvideo).performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        // The same 1021 result the local screen returns after a saved dub sends main to page 3 and
        // the "my" pager to page 1.
        shadowOf(a).receiveResult(edit, 1021, new Intent().putExtra("makeSuccess", true));
        waitUntil(() -> a.mviewPager.getCurrentItem() == 3 && a.myFragment.mPager.getCurrentItem() == 1);
    }

    @Test
    public void dynamicsNamesPlayAtAndSet() throws Exception {
        String me = "13300133000";
        sendAt(101, "13800138000", me, "张三发来的");
        sendAt(102, me, "13900139000", "发给李四"); // 李四 is "139 0013 9000" in the contacts
        sendAt(103, me, "13100131000", "发给陌生号码");
        // An empty name is stored; each row's sender or receiver shows "我" for this phone, a
        // contact name where one matches, or else the number.
        MainActivity a = launch(me, "", 1);
        a.findViewById(R.id.rippleviewmy).performClick();
        a.myFragment.getView().findViewById(R.id.rv_dongtai).performClick();
        FlexibleSpaceCircleFragment circle = page(a, FlexibleSpaceCircleFragment.class);
        waitUntil(() -> circle.mVideoList.size() == 3);
        RecyclerView list = circle.getView().findViewById(R.id.scroll);
        // Rows start at position 1, newest first: video 103 at row 1, 102 at row 2, 101 at row 3.
        assertEquals("我 13100131000 发给陌生号码", row(list, 1));
        assertEquals("我 李四 发给李四", row(list, 2));
        assertEquals("张三 我 张三发来的", row(list, 3));
        View first = at(list, 1);
        first.findViewById(R.id.rippleviewat).performClick(); // "@": on to the contacts with the video
        Intent at = started(a);
        // Row 1 maps to mVideoList entry 0. "@" here sends form_Flag 1 with the server video id
        // and image, not a local path as the local list does.
        assertEquals(ContactsActivity.class.getName() + " 1 " + circle.mVideoList.get(0).getVideoId() + " "
                + circle.mVideoList.get(0).getVideoPathImage(), at.getComponent().getClassName() + " "
                + at.getIntExtra("form_Flag", -1) + " " + at.getIntExtra("video_Id", -1) + " " + at.getStringExtra("video_Img"));
        TextureVideoView video = playsAfterTap(first);
        a.findViewById(R.id.rippleviewfollow).performClick(); // the tab hidden: the video pauses
        assertEquals(TextureVideoView.MediaState.PAUSE, video.getState());
        // "设置" (on Wi-Fi): stored, fetched (statistics 3, then 4 when done) and made the call video
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Row 2 is mVideoList entry 1, the video sent to 李四.
        at(list, 2).findViewById(R.id.rippleviewshezhi).performClick();
        int id = circle.mVideoList.get(1).getVideoId();
        // Both statistic lines for this video must reach the server, the first carrying 3 and the
        // later one 4.
        waitUntil(() -> SERVER.statistics().stream().anyMatch(st -> st.contains(",3,1," + id + ","))
                && SERVER.statistics().stream().anyMatch(st -> st.contains(",4,1," + id + ",")));
        SettingEntity setting = setting();
        assertEquals(id, setting.getSettingVideoId());
        // The stored id is changed by hand so the next tap finds a different current setting and
        // must set it again.
        setting.setSettingVideoId(3047); // another one picked meanwhile: a tap on the stored video sets it again
        write(SettingEntity.PS_SETTING, setting);
        at(list, 2).findViewById(R.id.rippleviewshezhi).performClick();
        waitUntil(() -> shows(a, "发给李四 设置成功"));
    }

    @Test
    public void dynamicsPagingRefreshAndUploadMessages() throws Exception {
        String me = "13300133002";
        for (int i = 1; i <= 11; i++) {
            sendAt(100 + i, "13600136000", me, "Alice 第" + i + "个");
        }
        MainActivity a = launch(me, "小刚", 1);
        a.findViewById(R.id.rippleviewmy).performClick();
        a.myFragment.getView().findViewById(R.id.rv_dongtai).performClick();
        FlexibleSpaceCircleFragment circle = page(a, FlexibleSpaceCircleFragment.class);
        // Eleven dynamics exist but the first load holds 10, newest first.
        waitUntil(() -> circle.mVideoList.size() == 10);
        assertEquals("Alice 第11个", circle.mVideoList.get(0).getVideoTitle());
        View pull = circle.getView().findViewById(R.id.swipeRefreshLayout);
        View loading = circle.getView().findViewById(R.id.ll_loadingcircle);
        layout(a);
        // Drags repeat, at most 10 times, until the loading view appears at the end of the list;
        // each drag moves 80% of the view's height upward.
        for (int i = 0; i < 10 && loading.getVisibility() != View.VISIBLE; i++) {
            drag(pull, -pull.getHeight() * 0.8f); // up to the end of the list: page 2
        }
        waitUntil(() -> circle.mVideoList.size() == 11 && loading.getVisibility() == View.GONE);
        // Page 2 adds the one remaining, oldest dynamic as entry 10.
        assertEquals("Alice 第1个", circle.mVideoList.get(10).getVideoTitle());
        // Further drags past the last page show the end-of-list message, within at most 5 tries.
        for (int i = 0; i < 5 && !shows(a, "已经到底了！"); i++) {
            drag(pull, -pull.getHeight() * 0.8f);
        }
        assertTrue(shows(a, "已经到底了！"));
        // the tab shown again reloads page 1; the end of the list then brings page 2 again
        a.findViewById(R.id.rippleviewhot).performClick();
        a.findViewById(R.id.rippleviewmy).performClick();
        waitUntil(() -> circle.mVideoList.size() == 10);
        for (int i = 0; i < 10 && loading.getVisibility() != View.VISIBLE; i++) {
            drag(pull, -pull.getHeight() * 0.8f);
        }
        waitUntil(() -> circle.mVideoList.size() == 11 && loading.getVisibility() == View.GONE);
        // pulled down at the top: page 1 again, with what came in meanwhile
        sendAt(111, "13500135000", me, "bob 新发的");
        RecyclerView list = circle.getView().findViewById(R.id.scroll);
        list.scrollToPosition(0);
        layout(a);
        // The pull is 200 dp converted to pixels, so it is long enough at any density. The list is
        // scrolled to the top first so the drag refreshes rather than scrolls.
        drag(pull, 200 * a.getResources().getDisplayMetrics().density);
        waitUntil(() -> circle.mVideoList.size() == 10 && circle.mVideoList.get(0).getVideoTitle().equals("bob 新发的"));
        assertEquals("bob 小刚 bob 新发的", row(list, 1));
        // the upload broadcasts of a send ("@" → contacts → send): progress, then the result
        ProgressBar bar = circle.getView().findViewById(R.id.pb_download);
        a.sendBroadcast(new Intent("com.miletec.upload").putExtra("key", "k").putExtra("percent", 0.4));
        shadowOf(Looper.getMainLooper()).idle();
        // A percent of 0.4 shows the bar at progress 40.
        assertEquals(View.VISIBLE + " 40", bar.getVisibility() + " " + bar.getProgress());
        a.sendBroadcast(new Intent("com.miletec.upload").putExtra("key", "k").putExtra("percent", 1.0));
        shadowOf(Looper.getMainLooper()).idle();
        // At 1.0 the bar is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // An existing video id (105) gives the success message and puts the new title first. An
        // unknown id (99999) gives the failure message.
        NetworkUtil.PutAppVideoUploadInfoToService(a, 105, me, "13800138000", "张三", "给张三", 2);
        waitUntil(() -> shows(a, "@张三的视频已上传成功！") && circle.mVideoList.get(0).getVideoTitle().equals("给张三"));
        NetworkUtil.PutAppVideoUploadInfoToService(a, 99999, me, "13800138000", "张三", "没有的视频", 2);
        waitUntil(() -> shows(a, "@张三的视频上传失败！"));
        // An upload result for someone who is not a member opens the share flow with the image URL
        // as message. A log must appear under the share tag, and a statistic with this result code
        // must reach the server.
        a.sendBroadcast(new Intent("com.miletec.uploadresult").putExtra("key", "bob").putExtra("result", 1000001)
                .putExtra("message", SERVER.base() + "/media/101.jpg").putExtra("shortMessage", "给bob")); // bob not a member
        waitUntil(() -> shows(a, "正在打开微信...") && !ShadowLog.getLogsForTag("UMShare").isEmpty());
        waitUntil(() -> SERVER.statistics().stream().anyMatch(st -> st.contains(",5,1,1000001")));
    }

    /** The works still loading when the user leaves the app: the loads end without a crash. */
    @Test
    public void worksLoadingWhenTheAppIsLeft() {
        CountDownLatch gate = new CountDownLatch(1);
        // The blocker holds the serial executor, so the tab's loads are queued but not run until
        // after the activity is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        try {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            c.get().findViewById(R.id.rippleviewmy).performClick();
            c.pause().stop().destroy();
        } finally {
            // Released in finally, so the shared executor is never left blocked for later tests.
            gate.countDown();
        }
        AtomicBoolean after = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> after.set(true));
        waitUntil(after::get);
        // The queued loads now run and post to the destroyed activity. Any exception there fails
        // the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A work as MakeActivity saves it (phoneshow/opus/<millis>.mp4), known to the host's decoders. */
    static File work(long millis, int raw) throws Exception {
        return work(millis + ".mp4", millis, raw);
    }

    static File work(String name, long millis, int raw) throws Exception {
        // The file is named after millis and its modification time is set to the same value, which
        // gives the works list its order.
        File f = raw(raw, new File(DensityUtil.PS_OPUSLOCALPATH, name));
        f.setLastModified(millis);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "540");
        // Registered as 720 by 540 with a 72 by 54 frame, whatever the raw video's real size.
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, Bitmap.createBitmap(72, 54, Bitmap.Config.ARGB_8888));
        return f;
    }

    @Test
    public void worksNewestFirstPlayShareDelete() throws Exception {
        File older = work(1_700_000_000_000L, R.raw.default564897233);
        File newer = work(1_700_000_900_000L, R.raw.default564897234);
        // Three bytes that are not a video, dated between the other two works.
        Files.write(new File(DensityUtil.PS_OPUSLOCALPATH, "1700000500000.mp4").toPath(), new byte[] {1, 2, 3}); // no video
        MainActivity a = launch(null, null, -1);
        a.findViewById(R.id.rippleviewmy).performClick();
        a.myFragment.getView().findViewById(R.id.rv_zuopin).performClick();
        RecyclerView list = page(a, LocalMediaFragment.class).getView().findViewById(R.id.scroll);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Each resume and page switch queues a load; without draining them, a later load could
        // replace the rows being read.
        finishLoads(a); // each resume and page switch queued a load that refills the shown list
        assertEquals(newer.getName(), text(at(list, 1), R.id.textviewtitle));
        assertEquals(older.getName(), text(at(list, 2), R.id.textviewtitle));
        File thumb = new File(Environment.getExternalStorageDirectory(), "cache/img_cache/" + newer.getPath().replace("/", "") + ".jpg");
        assertTrue(thumb.length() > 0);
        View first = at(list, 1);
        playsAfterTap(first);
        first.findViewById(R.id.rippleviewat).performClick(); // "TA": on to the contacts with the work
        Intent ta = started(a);
        assertEquals(ContactsActivity.class.getName(), ta.getComponent().getClassName());
        assertEquals(newer.getPath() + " 0 " + thumb.getPath(),
                ta.getStringExtra("video_Path") + " " + ta.getIntExtra("form_Flag", -1) + " " + ta.getStringExtra("video_Img"));
        // The height follows the registered 540/720 ratio. For img_W 1080, img_H is 1080 * 540 /
        // 720 = 810.
        assertEquals(ta.getIntExtra("img_W", 0) * 540 / 720, ta.getIntExtra("img_H", 0));
        at(list, 2).findViewById(R.id.rippleviewgengduo).performClick(); // 更多 → 删除 on the older one
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = menu.getContentView().findViewById(R.id.popuplist);
        View delete = items.getAdapter().getView(0, null, items);
        assertEquals("删除", text(delete, R.id.popuptext));
        items.performItemClick(delete, 0, 0);
        // Deleting removes the file itself and closes the menu; the list drops from 3 items to 2.
        assertFalse(older.exists() || menu.isShowing());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(newer.getName(), text(at(list, 1), R.id.textviewtitle));
    }

    @Test
    public void worksInAFolderOfTheWorksAreListedToo() throws Exception {
        File top = work(1_700_000_000_000L, R.raw.default564897233);
        // The work sits in the drafts subfolder of the works folder and is newer, so it comes
        // first.
        File inFolder = work("drafts/1700000900000.mp4", 1_700_000_900_000L, R.raw.default564897234);
        MainActivity a = launch(null, null, -1);
        a.findViewById(R.id.rippleviewmy).performClick();
        a.myFragment.getView().findViewById(R.id.rv_zuopin).performClick();
        RecyclerView list = page(a, LocalMediaFragment.class).getView().findViewById(R.id.scroll);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        finishLoads(a);
        assertEquals(inFolder.getName(), text(at(list, 1), R.id.textviewtitle));
        assertEquals(top.getName(), text(at(list, 2), R.id.textviewtitle));
    }
}
