package com.miletec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.Activitys.CacheingActivity;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.LocalCacheActivity;
import com.miletec.Activitys.LoginActivity;
import com.miletec.Activitys.RingActivity;
import com.miletec.Entitys.ContactEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J13 offline cache, J14 downloads in progress, J15 ring style, J16 the contacts book. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryJobsTest extends AppHost {
    private static final String T3047 = "游戏改编成电影《刺客信条》电影宣传片", T101 = "办公室里的搞笑瞬间",
            T102 = "小猫第一次见到镜子", T103 = "柯基犬追尾巴";
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** A fresh phone and process: the app's first run has seeded its data; no downloads are running. */
    @Before
    public void firstRun() {
        for (String dir : new String[] {DensityUtil.PS_VIDEOLOCALPATH, DensityUtil.PS_IMAGELOCALPATH}) {
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        }
        NetworkUtil.downLoadMap = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_jiaochen).performClick();
    }

    @Test
    public void offlineCacheMarksTheVideoInUseSetsOneAndDeletesAFreeOne() throws Exception {
        addVideos(video(101, T101, 1, true), video(102, T102, 1, true), video(103, T103, -1, false));
        main.findViewById(R.id.rippleViewDownload).performClick();
        Activity cache = open(LocalCacheActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = cache.findViewById(R.id.recyclerviewlocalcache);
        assertEquals(Arrays.asList(T3047, T101, T102), titles(list));
        assertEquals("使用中", label(row(list, T3047)));
        assertFalse(row(list, T3047).findViewById(R.id.rippleviewshezhi).isShown());
        assertEquals("删除", label(row(list, T101)));
        // The banner of downloads in progress, paused until a progress broadcast comes.
        assertEquals(Arrays.asList("1", T103, "已暂停"), Arrays.asList(text(cache, R.id.tv_total), text(cache, R.id.tv_name),
                text(cache, R.id.zhengzaihuancun)));

        row(list, T101).findViewById(R.id.rippleviewshezhi).performClick();
        frame();
        assertEquals(101, ((SettingEntity) read(SettingEntity.PS_SETTING)).getSettingVideoId());
        assertTrue(texts(cache.getWindow().getDecorView()).contains(T101 + " 设置成功"));
        assertEquals("使用中", label(row(list, T101)));
        assertEquals("默认", label(row(list, T3047)));
        String user = ((UserEntity) read(UserEntity.PS_USERS)).getUserId();
        waitUntil(() -> SERVER.statistics().contains("app:" + user + ",4,1,101,,"));

        row(list, T3047).findViewById(R.id.rippleviewpinglun).performClick();  // the default can't be deleted
        row(list, T102).findViewById(R.id.rippleviewpinglun).performClick();
        frame();
        assertEquals(Arrays.asList(T3047, T101), titles(list));
        assertFalse(new File(DensityUtil.PS_VIDEOLOCALPATH + "v102.mp4").exists());
        assertFalse(new File(DensityUtil.PS_IMAGELOCALPATH + "v102.jpg").exists());
        List<VideoEntity> stored = read(VideoEntity.PS_VIDEOS);
        assertEquals(Arrays.asList(3047, 101, 103), ids(stored));
    }

    @Test
    public void entriesWithFilesGoneAreDroppedWithTheirContactsAnd446IsRestored() throws Exception {
        VideoEntity v446 = video(446, "内置视频", 1, false);
        v446.setVideoLocalPathVideo("default564897234.mp4");
        v446.setVideoLocalPathImage("default564897243.jpg");
        addVideos(v446, video(101, T101, 1, true), video(105, "街头钢琴即兴演奏", 1, false));
        setVideo(105);
        write(ContactEntity.PS_CONTACTS, new ArrayList<>(Arrays.asList(contact("13800138000", 105), contact("13600136000", 101),
                contact("13500135000", 105))));
        Activity cache = open(LocalCacheActivity.class, new Intent());
        assertEquals(Arrays.asList(3047, 446, 101), ids(read(VideoEntity.PS_VIDEOS)));
        assertEquals(446, ((SettingEntity) read(SettingEntity.PS_SETTING)).getSettingVideoId());
        List<ContactEntity> contacts = read(ContactEntity.PS_CONTACTS);
        assertEquals(1, contacts.size());
        assertEquals("13600136000", contacts.get(0).getContactPhone());
        assertTrue(new File(DensityUtil.PS_VIDEOLOCALPATH + "default564897234.mp4").length() > 0);
        assertTrue(new File(DensityUtil.PS_IMAGELOCALPATH + "default564897243.jpg").length() > 0);
        RecyclerView list = cache.findViewById(R.id.recyclerviewlocalcache);
        assertEquals("默认", label(row(list, T3047)));
        assertEquals("使用中", label(row(list, "内置视频")));
        assertEquals("使用中", label(row(list, T101)));  // a contact's video
        assertFalse(cache.findViewById(R.id.relativelayoutcacheing).isShown());
    }

    @Test
    public void cacheBannerFollowsTheFirstDownloadsProgressAndOpensTheDownloads() throws Exception {
        addVideos(video(103, T103, -1, false), video(104, "经典电影片段混剪", -1, false));
        Activity cache = open(LocalCacheActivity.class, new Intent());
        progress(SERVER.base() + "/media/104.mp4", 300000, 600000);  // not the first: ignored
        assertEquals("已暂停", text(cache, R.id.zhengzaihuancun));
        progress(SERVER.base() + "/media/103.mp4", 524288, 1048576);
        assertEquals(Arrays.asList("2", T103, "正在缓存", "0.5/1.0M"), Arrays.asList(text(cache, R.id.tv_total),
                text(cache, R.id.tv_name), text(cache, R.id.zhengzaihuancun), text(cache, R.id.tv_progress)));
        assertEquals(50, ((ProgressBar) cache.findViewById(R.id.pb_cache)).getProgress());
        cache.findViewById(R.id.relativelayoutcacheing).performClick();
        assertEquals(CacheingActivity.class.getName(), shadowOf(cache).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadsPauseAndResumeFromThePartialFileAndAreDoneOnlyWhenComplete() throws Exception {
        byte[] media103 = fetch("/media/103.mp4"), media104 = fetch("/media/104.mp4");
        addVideos(video(103, T103, -1, false), video(104, "经典电影片段混剪", -1, false));
        File part = new File(DensityUtil.PS_VIDEOLOCALPATH + "v103.tmp");
        byte[] kept = Arrays.copyOf(media103, 5000);  // a download cut off earlier, its first byte marked
        kept[0] ^= 0x55;
        Files.write(part.toPath(), kept);
        main.findViewById(R.id.rippleViewDownload).performClick();
        Activity cache = open(LocalCacheActivity.class, shadowOf(main).getNextStartedActivity());
        cache.findViewById(R.id.relativelayoutcacheing).performClick();
        Activity downloads = open(CacheingActivity.class, shadowOf(cache).getNextStartedActivity());
        RecyclerView list = downloads.findViewById(R.id.recyclerviewcacheing);
        assertEquals("等待中", state(list, T103));
        assertEquals("等待中", state(list, "经典电影片段混剪"));
        progress(SERVER.base() + "/media/104.mp4", 524288, 1048576);
        waitUntil(() -> { frame(); return "0.5/1.0".equals(((TextView) row(list, "经典电影片段混剪").findViewById(R.id.textviewcurrentcache)).getText().toString()); });
        assertEquals(50, ((ProgressBar) row(list, "经典电影片段混剪").findViewById(R.id.progresscache)).getProgress());

        // Started and paused again before the server answers: nothing more is written, nothing is done.
        View toggle = row(list, T103).findViewById(R.id.rippleviewimage);
        synchronized (SERVER) {
            toggle.performClick();
            frame();
            assertEquals("缓存中", state(list, T103));
            toggle.performClick();
        }
        frame();
        assertEquals("等待中", state(list, T103));
        waitUntil(() -> stored(103).getVideoLocalPathImage().endsWith(".jpg"));  // the cover came
        settle(300);
        assertEquals(5000, part.length());
        assertNotEquals(1, stored(103).getVideoDownload());

        // Resumed: the rest is fetched onto the partial file; done, the row goes and it becomes the call video.
        toggle.performClick();
        waitUntil(() -> stored(103).getVideoDownload() == 1);
        byte[] done = Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH + "v103.mp4").toPath());
        assertArrayEquals(kept, Arrays.copyOf(done, 5000));
        assertArrayEquals(Arrays.copyOfRange(media103, 5000, media103.length), Arrays.copyOfRange(done, 5000, done.length));
        waitUntil(() -> { frame(); return titles(list).equals(Arrays.asList("经典电影片段混剪")); });
        assertEquals(103, ((SettingEntity) read(SettingEntity.PS_SETTING)).getSettingVideoId());

        // "Pause all" then "start all" starts the one still waiting.
        TextView all = downloads.findViewById(R.id.textviewonoff);
        assertEquals("全部暂停", all.getText().toString());
        downloads.findViewById(R.id.linearlayoutallwait).performClick();
        assertEquals("全部开始", all.getText().toString());
        downloads.findViewById(R.id.linearlayoutallwait).performClick();
        assertEquals("全部暂停", all.getText().toString());
        waitUntil(() -> stored(104).getVideoDownload() == 1);
        assertArrayEquals(media104, Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH + "v104.mp4").toPath()));
    }

    @Test
    public void ringStyleShowsTheFourStylesAndStoresTheChosenOne() throws Exception {
        View tile = main.findViewById(R.id.relativeLayoutRing);
        touch(tile, MotionEvent.ACTION_DOWN);
        touch(tile, MotionEvent.ACTION_UP);
        Intent opened = shadowOf(main).getNextStartedActivity();
        GridView grid = open(RingActivity.class, opened).findViewById(R.id.gridViewRing);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(Arrays.asList(0), chosen(grid));
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        frame();
        assertEquals(2, ((SettingEntity) read(SettingEntity.PS_SETTING)).getSettingRingModel());
        assertEquals(Arrays.asList(2), chosen(grid));
        grid = open(RingActivity.class, opened).findViewById(R.id.gridViewRing);
        assertEquals(Arrays.asList(2), chosen(grid));
    }

    @Test
    public void contactsBookNeedsALogin() {
        main.findViewById(R.id.rippleViewContact).performClick();
        Activity book = open(ContactsActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(book.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactsBookIsSortedByPinyinShowsEachCallVideoAndGivesAContactItsOwn() throws Exception {
        login();
        addVideos(video(101, T101, 1, true), video(102, T102, 1, true));
        write(ContactEntity.PS_CONTACTS, new ArrayList<>(Arrays.asList(contact("139 0013 9000", 101))));
        main.findViewById(R.id.rippleViewContact).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        Activity book = open(ContactsActivity.class, opened);
        ListView list = book.findViewById(R.id.lv_contacts_yikaitong);
        waitUntil(() -> list.getAdapter() != null);
        frame();
        assertEquals(Arrays.asList("Alice", T3047, "bob", T3047, "李四", T101, "王五", T3047, "张三", T3047), texts(list));
        // The letter hint of the first row shown.
        assertEquals("A", hint(book).getText().toString());
        // The call icon dials, with the call permission only.
        list.getChildAt(2).findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:139 0013 9000", call.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        list.getChildAt(0).findViewById(R.id.iv_call).performClick();
        assertNull(shadowOf(book).getNextStartedActivity());

        // 李四's row opens the offline cache for that number; "设置" gives 李四 that video.
        list.getChildAt(2).findViewById(R.id.rl_contact).performClick();
        assertTrue(book.isFinishing());
        Intent forContact = shadowOf(book).getNextStartedActivity();
        assertEquals("139 0013 9000", forContact.getStringExtra("contactPhone"));
        Activity cache = open(LocalCacheActivity.class, forContact);
        row(cache.findViewById(R.id.recyclerviewlocalcache), T102).findViewById(R.id.rippleviewshezhi).performClick();
        assertTrue(cache.isFinishing());
        List<ContactEntity> contacts = read(ContactEntity.PS_CONTACTS);
        assertEquals(1, contacts.size());
        assertEquals(102, contacts.get(0).getContactVideoId());
        assertEquals(3047, ((SettingEntity) read(SettingEntity.PS_SETTING)).getSettingVideoId());
        Intent back = shadowOf(cache).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("isFromTongXunLu", false));
        book = open(ContactsActivity.class, back);
        ListView again = book.findViewById(R.id.lv_contacts_yikaitong);
        waitUntil(() -> again.getAdapter() != null);
        frame();
        assertEquals(T102, ((TextView) again.getChildAt(2).findViewById(R.id.content)).getText().toString());
        // A call video that is no longer there reads as the default.
        setVideo(9999);
        book = open(ContactsActivity.class, back);
        ListView third = book.findViewById(R.id.lv_contacts_yikaitong);
        waitUntil(() -> third.getAdapter() != null);
        frame();
        assertEquals("默认来电", ((TextView) third.getChildAt(0).findViewById(R.id.content)).getText().toString());
    }

    // ---- helpers ----

    /** The letter hint the book lays over its window. */
    private static TextView hint(Activity book) {
        for (View v : org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowWindowManagerImpl>extract(book.getWindowManager()).getViews()) {
            if (v instanceof TextView) return (TextView) v;
        }
        throw new AssertionError("no letter hint");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        frame();
        return a;
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    private void progress(String url, long written, long total) {
        app.sendBroadcast(new Intent("com.miletec.download").putExtra("downloadUrl", url).putExtra("bytesWritten", written)
                .putExtra("totalSize", total));
        frame();
    }

    private static List<Integer> chosen(GridView grid) {
        List<Integer> chosen = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.choosedView_imageView).getVisibility() == View.VISIBLE) chosen.add(i);
        }
        return chosen;
    }

    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.textviewtitle)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private static List<String> titles(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textviewtitle)).getText().toString());
        return titles;
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.tv_pinglun)).getText().toString();
    }

    private static String state(ViewGroup list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.textviewcw)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<Integer> ids(List<VideoEntity> videos) {
        List<Integer> ids = new ArrayList<>();
        for (VideoEntity v : videos) ids.add(v.getVideoId());
        return ids;
    }

    private VideoEntity stored(int id) {
        for (VideoEntity v : this.<List<VideoEntity>>read(VideoEntity.PS_VIDEOS)) if (v.getVideoId() == id) return v;
        return null;
    }

    /** A video as a download leaves it: done (with its files, when present) or still caching (".tmp" names). */
    private VideoEntity video(int id, String title, int download, boolean files) throws Exception {
        VideoEntity v = new VideoEntity();
        v.setVideoId(id);
        v.setVideoTitle(title);
        v.setVideoWidth(720);
        v.setVideoHeight(1280);
        v.setVideoGotoUrl("");
        v.setVideoPathVideo(SERVER.base() + "/media/" + id + ".mp4");
        v.setVideoPathImage(SERVER.base() + "/media/" + id + ".jpg");
        v.setVideoDownload(download);
        v.setVideoOperateTime(System.currentTimeMillis());
        String ext = download == 1 ? "" : ".tmp";
        v.setVideoLocalPathVideo("v" + id + (download == 1 ? ".mp4" : ext));
        v.setVideoLocalPathImage("v" + id + (download == 1 ? ".jpg" : ext));
        if (files) {
            Files.write(new File(DensityUtil.PS_VIDEOLOCALPATH + v.getVideoLocalPathVideo()).toPath(), fetch("/media/" + id + ".mp4"));
            Files.write(new File(DensityUtil.PS_IMAGELOCALPATH + v.getVideoLocalPathImage()).toPath(), fetch("/media/" + id + ".jpg"));
        }
        return v;
    }

    private static byte[] fetch(String path) throws Exception {
        try (InputStream in = new URL(SERVER.base() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private void addVideos(VideoEntity... added) throws Exception {
        List<VideoEntity> videos = read(VideoEntity.PS_VIDEOS);
        videos.addAll(Arrays.asList(added));
        write(VideoEntity.PS_VIDEOS, videos);
    }

    private void setVideo(int id) throws Exception {
        SettingEntity setting = read(SettingEntity.PS_SETTING);
        setting.setSettingVideoId(id);
        write(SettingEntity.PS_SETTING, setting);
    }

    private void login() throws Exception {
        UserEntity user = read(UserEntity.PS_USERS);
        user.setUserPhone("13900000001");
        write(UserEntity.PS_USERS, user);
    }

    private static ContactEntity contact(String phone, int videoId) {
        ContactEntity c = new ContactEntity();
        c.setContactPhone(phone);
        c.setContactVideoId(videoId);
        return c;
    }

    @SuppressWarnings("unchecked")
    private <T> T read(String key) {
        try {
            return (T) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(app, DensityUtil.PS_LOCAL_DATA, key, ""));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void write(String key, Object value) throws Exception {
        DensityUtil.WriteLocalData(app, DensityUtil.PS_LOCAL_DATA, key, DensityUtil.SceneObjectToString(value));
    }
}
