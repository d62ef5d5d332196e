/*
 * Exercises the screens that manage videos on the device: the offline cache, the list of downloads
 * in progress, the ring-style grid and the contacts book. Before each test, firstRun empties both
 * local media directories, clears the shared download map and starts MainActivity, so each test
 * begins from the app's seeded data. Tests add VideoEntity and ContactEntity records with video,
 * addVideos, setVideo and contacts, open screens with open, and read rows back by view id through
 * row, titles, labels and texts. Downloads run against SERVER, and progress sends the download
 * broadcast by hand so that banners can be checked at chosen byte counts.
 */
package com.miletec;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.miletec.Activitys.*;
import com.miletec.Entitys.*;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** The offline cache, downloads in progress, the ring style, the contacts book. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryJobsTest extends AppHost {
    /**
     * Row lookups match these titles exactly: the seeded video first, then the ids 101 to 104 used
     * below.
     */
    private static final String T3047 = "游戏改编成电影《刺客信条》电影宣传片", T101 = "办公室里的搞笑瞬间",
            T102 = "小猫第一次见到镜子", T103 = "柯基犬追尾巴", T104 = "经典电影片段混剪";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The home controller is kept so that tests can pause and resume it and then check what home
     * shows.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> home;
    private MainActivity main;

    /** A fresh phone and process: the app's first run has seeded its data; no downloads are running. */
    @Before
    public void firstRun() {
        for (String dir : new String[] {DensityUtil.PS_VIDEOLOCALPATH, DensityUtil.PS_IMAGELOCALPATH}) {
            // listFiles returns null when a directory is missing, so the loop checks for null
            // before counting.
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        }
        // downLoadMap is static, so nulling it keeps one test's downloads out of the next.
        NetworkUtil.downLoadMap = null;
        main = (home = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // The guide is tapped without first checking that it is shown.
        main.findViewById(R.id.iv_jiaochen).performClick();
    }

    @Test
    public void offlineCacheMarksTheVideoInUseSetsOneAndDeletesAFreeOne() throws Exception {
        // Videos 101 and 102 are complete with their files. Video 103 is still downloading, has no
        // files, and shows only in the downloads banner.
        addVideos(video(101, T101, 1, true), video(102, T102, 1, true), video(103, T103, -1, false));
        main.findViewById(R.id.rippleViewDownload).performClick();
        Activity cache = open(LocalCacheActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup list = cache.findViewById(R.id.recyclerviewlocalcache);
        assertEquals(asList(T3047, T101, T102), titles(list));
        assertEquals(asList("使用中", "删除"), labels(list, T3047, T101));
        // The row of the video in use hides its set button.
        assertFalse(row(list, T3047).findViewById(R.id.rippleviewshezhi).isShown());
        assertEquals(asList("1", T103), texts(cache, R.id.tv_total, R.id.tv_name));  // the banner of downloads

        // Setting 101 stores its id, shows a message, and moves the in-use label from the seeded
        // video to 101.
        tap(row(list, T101), R.id.rippleviewshezhi);
        frames();
        assertEquals(101, setting().getSettingVideoId());
        assertTrue(texts(cache.getWindow().getDecorView()).contains(T101 + " 设置成功"));
        assertEquals(asList("默认", "使用中"), labels(list, T3047, T101));
        String user = this.<UserEntity>read(UserEntity.PS_USERS).getUserId();
        // The statistics record is checked by polling, because it is sent to the server while the
        // test goes on.
        waitUntil(() -> SERVER.statistics().contains("app:" + user + ",4,1,101,,"));

        tap(row(list, T3047), R.id.rippleviewpinglun);  // the default can't be deleted
        // Deleting 102 removes its row and both its files. The stored list keeps 103, which is
        // still downloading.
        tap(row(list, T102), R.id.rippleviewpinglun);
        frames();
        assertEquals(asList(T3047, T101), titles(list));
        assertFalse(new File(DensityUtil.PS_VIDEOLOCALPATH + "v102.mp4").exists() || new File(DensityUtil.PS_IMAGELOCALPATH + "v102.jpg").exists());
        assertEquals(asList(3047, 101, 103), ids());
        // Back home, the preview shows the new call video.
        home.pause().resume();
        assertEquals(T101, texts(main, R.id.textViewVideoname).get(0));
    }

    @Test
    public void entriesWithFilesGoneAreDroppedWithTheirContactsAnd446IsRestored() throws Exception {
        // Video 105 is marked complete, but its files were never written.
        addVideos(video(101, T101, 1, true), video(105, "街头钢琴即兴演奏", 1, false));
        setVideo(105);
        write(ContactEntity.PS_CONTACTS, contacts("13800138000", 105, "13600136000", 101, "13500135000", 105));
        // Opening the cache drops 105 and the two contacts that pointed at it, leaving only the
        // contact for 101.
        Activity cache = open(LocalCacheActivity.class, new Intent());
        assertEquals(asList(3047, 101), ids());
        List<ContactEntity> contacts = read(ContactEntity.PS_CONTACTS);
        assertEquals(1, contacts.size());
        assertEquals("13600136000", contacts.get(0).getContactPhone());
        ViewGroup list = cache.findViewById(R.id.recyclerviewlocalcache);
        // Video 101 is labelled in use because a contact still uses it.
        assertEquals(asList("使用中", "使用中"), labels(list, T3047, T101));  // the default, a contact's video
        // No download is in progress, so the downloads banner stays hidden.
        assertFalse(cache.findViewById(R.id.relativelayoutcacheing).isShown());
        // The call video was dropped: home and the next start show the seeded one.
        home.pause().resume();
        assertEquals(T3047, texts(main, R.id.textViewVideoname).get(0));
        // A fresh start reads the same stored setting and also shows the seeded video.
        assertEquals(T3047, texts(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.textViewVideoname).get(0));

        VideoEntity v446 = video(446, "内置视频", 1, false);  // the built-in video is restored instead
        v446.setVideoLocalPathVideo("default564897234.mp4");
        v446.setVideoLocalPathImage("default564897243.jpg");
        // The entry for 446 names the default file names, and neither file exists yet.
        addVideos(v446);
        open(LocalCacheActivity.class, new Intent());
        assertEquals(asList(3047, 101, 446), ids());
        // After the cache opens again, both files exist with content.
        assertTrue(new File(DensityUtil.PS_VIDEOLOCALPATH + "default564897234.mp4").length() > 0);
        assertTrue(new File(DensityUtil.PS_IMAGELOCALPATH + "default564897243.jpg").length() > 0);
    }

    @Test
    public void downloadsPauseAndResumeFromThePartialFileAndAreDoneOnlyWhenComplete() throws Exception {
        // The full server bodies are fetched first, to compare with the files written on the
        // device later.
        byte[] media103 = download(SERVER.base() + "/media/103.mp4"), media104 = download(SERVER.base() + "/media/104.mp4");
        addVideos(video(103, T103, -1, false), video(104, T104, -1, false));
        File part = new File(DensityUtil.PS_VIDEOLOCALPATH + "v103.tmp");
        byte[] kept = Arrays.copyOf(media103, 5000);  // a download cut off earlier, its first byte marked
        // XOR with 0x55 changes the first byte from the server's. The resumed file still starts
        // with the altered byte only if it was appended to, not fetched again from byte 0.
        kept[0] ^= 0x55;
        Files.write(part.toPath(), kept);
        main.findViewById(R.id.rippleViewDownload).performClick();
        Activity cache = open(LocalCacheActivity.class, shadowOf(main).getNextStartedActivity());
        // The offline cache's banner follows the first download's broadcasts and opens the downloads.
        assertEquals(asList("2", T103, "已暂停"), texts(cache, R.id.tv_total, R.id.tv_name, R.id.zhengzaihuancun));
        // Only the first download drives the banner, so a broadcast for 104 leaves it unchanged.
        progress(104, 300000, 600000);  // not the first: ignored
        assertEquals("已暂停", texts(cache, R.id.zhengzaihuancun).get(0));
        // 524288 of 1048576 bytes is half, shown as "0.5/1.0M" with progress 50.
        progress(103, 524288, 1048576);
        assertEquals(asList("正在缓存", "0.5/1.0M"), texts(cache, R.id.zhengzaihuancun, R.id.tv_progress));
        assertEquals(50, ((ProgressBar) cache.findViewById(R.id.pb_cache)).getProgress());
        cache.findViewById(R.id.relativelayoutcacheing).performClick();
        Activity downloads = open(CacheingActivity.class, shadowOf(cache).getNextStartedActivity());
        ViewGroup list = downloads.findViewById(R.id.recyclerviewcacheing);
        assertEquals(asList("等待中", "等待中"), asList(state(list, T103), state(list, T104)));
        // In the downloads list, each row follows its own download's broadcasts, so 104's row
        // updates.
        progress(104, 524288, 1048576);
        waitUntil(() -> { frames(); return texts(row(list, T104), R.id.textviewcurrentcache).equals(asList("0.5/1.0")); });
        assertEquals(50, ((ProgressBar) row(list, T104).findViewById(R.id.progresscache)).getProgress());

        // Started and paused again before the server answers: nothing more is written, nothing is done.
        View toggle = row(list, T103).findViewById(R.id.rippleviewimage);
        // Both taps run inside a block synchronized on SERVER, one right after the other.
        synchronized (SERVER) {
            toggle.performClick();
            frames();
            assertEquals("缓存中", state(list, T103));
            toggle.performClick();
        }
        frames();
        assertEquals("等待中", state(list, T103));
        // The cover still arrives and its path ends in ".jpg" while the video stays paused.
        waitUntil(() -> stored(103).getVideoLocalPathImage().endsWith(".jpg"));  // the cover came
        // The partial file stays exactly 5000 bytes after waiting, and the entry is not marked
        // done.
        settle(300);
        assertEquals(5000, part.length());
        assertNotEquals(1, stored(103).getVideoDownload());

        // Resumed: the rest is fetched onto the partial file; done, its row goes, the offline cache
        // lists it and it becomes the call video.
        toggle.performClick();
        waitUntil(() -> stored(103).getVideoDownload() == 1);
        byte[] done = Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH + "v103.mp4").toPath());
        // The first 5000 bytes are the kept ones, with the altered byte, and the rest equals the
        // server body from offset 5000 on.
        assertArrayEquals(kept, Arrays.copyOf(done, 5000));
        assertArrayEquals(Arrays.copyOfRange(media103, 5000, media103.length), Arrays.copyOfRange(done, 5000, done.length));
        waitUntil(() -> { frames(); return titles(list).equals(asList(T104)); });
        assertEquals(asList(T3047, T103), titles(cache.findViewById(R.id.recyclerviewlocalcache)));
        assertEquals(asList("1", T104), texts(cache, R.id.tv_total, R.id.tv_name));
        // The finished download becomes the call video, id 103.
        assertEquals(103, setting().getSettingVideoId());

        // "Pause all" then "start all" starts the one still waiting.
        View all = downloads.findViewById(R.id.linearlayoutallwait);
        // The first tap pauses all downloads, and the label switches to start all.
        all.performClick();
        assertEquals("全部开始", texts(downloads, R.id.textviewonoff).get(0));
        all.performClick();
        assertEquals("全部暂停", texts(downloads, R.id.textviewonoff).get(0));
        waitUntil(() -> stored(104).getVideoDownload() == 1);
        // Video 104 finishes and its file equals the full server body.
        assertArrayEquals(media104, Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH + "v104.mp4").toPath()));
    }

    @Test
    public void ringStyleShowsTheFourStylesAndStoresTheChosenOne() {
        View tile = main.findViewById(R.id.relativeLayoutRing);
        // The tile opens its screen only after a press and a release, so both events are sent.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        GridView grid = open(RingActivity.class, opened).findViewById(R.id.gridViewRing);
        // The grid shows four styles, with style 0 chosen at first.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(asList(0), chosen(grid));
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        frames();
        assertEquals(2, setting().getSettingRingModel());
        assertEquals(asList(2), chosen(grid));
        // When the screen is opened again with the same intent, style 2 is still chosen, so the
        // choice is read back from storage.
        assertEquals(asList(2), chosen(open(RingActivity.class, opened).findViewById(R.id.gridViewRing)));
    }

    @Test
    public void contactsBookNeedsALoginIsSortedByPinyinAndGivesAContactItsOwnVideo() throws Exception {
        main.findViewById(R.id.rippleViewContact).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        Activity book = open(ContactsActivity.class, opened);
        // With no phone on the stored user, the book finishes and starts the login screen.
        assertTrue(book.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());

        UserEntity user = read(UserEntity.PS_USERS);
        user.setUserPhone("13900000001");
        write(UserEntity.PS_USERS, user);
        addVideos(video(101, T101, 1, true), video(102, T102, 1, true));
        // The contact's number, spaces included, maps to video 101.
        write(ContactEntity.PS_CONTACTS, contacts("139 0013 9000", 101));
        book = open(ContactsActivity.class, opened);
        ListView list = list(book);
        // Rows alternate name and video title. Latin names come first, then the Chinese names in
        // pinyin order. A contact without its own video shows the seeded title.
        assertEquals(asList("Alice", T3047, "bob", T3047, "李四", T101, "王五", T3047, "张三", T3047), texts(list));
        assertEquals("A", hint(book).getText().toString());  // the letter of the first row shown
        // The call icon dials, with the call permission only.
        list.getChildAt(2).findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(book).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_CALL, "tel:139 0013 9000"), asList(call.getAction(), call.getDataString()));
        // With CALL_PHONE denied, tapping a call icon starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        list.getChildAt(0).findViewById(R.id.iv_call).performClick();
        assertNull(shadowOf(book).getNextStartedActivity());

        // 王五's row opens the offline cache for that number; "设置" there gives 王五 that video.
        list.getChildAt(3).findViewById(R.id.rl_contact).performClick();
        assertTrue(book.isFinishing());
        Intent forContact = shadowOf(book).getNextStartedActivity();
        assertEquals("+86 137-0013-7000", forContact.getStringExtra("contactPhone"));
        Activity cache = open(LocalCacheActivity.class, forContact);
        tap(row(cache.findViewById(R.id.recyclerviewlocalcache), T102), R.id.rippleviewshezhi);
        assertTrue(cache.isFinishing());
        // Giving a contact a video leaves the global setting at the seeded id.
        assertEquals(3047, setting().getSettingVideoId());
        Intent back = shadowOf(cache).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("isFromTongXunLu", false));
        assertEquals(asList("Alice", T3047, "bob", T3047, "李四", T101, "王五", T102, "张三", T3047),
                texts(list(open(ContactsActivity.class, back))));
        // A call video that is no longer there reads as the default.
        setVideo(9999);
        // Only the first row pair is compared: Alice now shows the default label.
        assertEquals(asList("Alice", "默认来电"), texts(list(open(ContactsActivity.class, back))).subList(0, 2));
    }

    // ---- helpers ----

    private ListView list(Activity book) {
        // The adapter is polled until it is set, then frames lets the rows lay out before they are
        // read.
        ListView list = book.findViewById(R.id.lv_contacts_yikaitong);
        waitUntil(() -> list.getAdapter() != null);
        frames();
        return list;
    }

    /** The letter hint the book lays over its window. */
    private static TextView hint(Activity book) {
        // Returns the first TextView among the views attached to the book's window manager.
        for (View v : Shadow.<ShadowWindowManagerImpl>extract(book.getWindowManager()).getViews()) {
            if (v instanceof TextView) return (TextView) v;
        }
        throw new AssertionError("no letter hint");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass changes the passed intent itself, so a test can reuse the same intent to open
        // the screen again.
        T a = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        frames();
        return a;
    }

    /** What NetworkUtil.downloadFiles broadcasts as a video download goes on. */
    private void progress(int videoId, long written, long total) {
        // The URL is built exactly as video() builds videoPathVideo, which is how a broadcast is
        // tied to its video. Byte counts are sent as long extras.
        app.sendBroadcast(new Intent("com.miletec.download").putExtra("downloadUrl", SERVER.base() + "/media/" + videoId + ".mp4")
                .putExtra("bytesWritten", written).putExtra("totalSize", total));
        frames();
    }

    /**
     * Returns, in order, the indices of laid-out children whose check image is visible.
     */
    private static List<Integer> chosen(GridView grid) {
        List<Integer> chosen = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.choosedView_imageView).getVisibility() == View.VISIBLE) chosen.add(i);
        }
        return chosen;
    }

    /**
     * Returns the first row whose title view holds the title. If none does, it fails and lists the
     * titles it found.
     */
    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), R.id.textviewtitle).contains(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private static List<String> titles(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.addAll(texts(list.getChildAt(i), R.id.textviewtitle));
        return titles;
    }

    /**
     * Returns one label per title, in the order the titles are given.
     */
    private static List<String> labels(ViewGroup list, String... titles) {
        List<String> labels = new ArrayList<>();
        for (String title : titles) labels.addAll(texts(row(list, title), R.id.tv_pinglun));
        return labels;
    }

    private static void tap(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    private static String state(ViewGroup list, String title) {
        return texts(row(list, title), R.id.textviewcw).get(0);
    }

    private static List<String> texts(Activity a, int... ids) {
        return texts(a.getWindow().getDecorView(), ids);
    }

    /**
     * Returns one text per id, in order. Each id must name a TextView inside the parent.
     */
    private static List<String> texts(View parent, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) parent.findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Returns stored ids in list order, seeded entries first.
     */
    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (VideoEntity v : this.<List<VideoEntity>>read(VideoEntity.PS_VIDEOS)) ids.add(v.getVideoId());
        return ids;
    }

    /**
     * Returns null when no stored entry has the id.
     */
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
        v.setVideoLocalPathVideo("v" + id + (download == 1 ? ".mp4" : ".tmp"));
        v.setVideoLocalPathImage("v" + id + (download == 1 ? ".jpg" : ".tmp"));
        if (files) {
            Files.write(new File(DensityUtil.PS_VIDEOLOCALPATH + v.getVideoLocalPathVideo()).toPath(), download(SERVER.base() + "/media/" + id + ".mp4"));
            Files.write(new File(DensityUtil.PS_IMAGELOCALPATH + v.getVideoLocalPathImage()).toPath(), download(SERVER.base() + "/media/" + id + ".jpg"));
        }
        return v;
    }


    /**
     * Appends after the existing entries, so the seeded video stays first.
     */
    private void addVideos(VideoEntity... added) throws Exception {
        List<VideoEntity> videos = read(VideoEntity.PS_VIDEOS);
        videos.addAll(asList(added));
        write(VideoEntity.PS_VIDEOS, videos);
    }

    /**
     * Stores id as the call video in the saved setting.
     */
    private void setVideo(int id) throws Exception {
        SettingEntity setting = setting();
        setting.setSettingVideoId(id);
        write(SettingEntity.PS_SETTING, setting);
    }

    /** Phone, video id, phone, video id... */
    private static ArrayList<ContactEntity> contacts(Object... phoneAndVideo) {
        ArrayList<ContactEntity> contacts = new ArrayList<>();
        for (int i = 0; i < phoneAndVideo.length; i += 2) {
            ContactEntity c = new ContactEntity();
            c.setContactPhone((String) phoneAndVideo[i]);
            c.setContactVideoId((Integer) phoneAndVideo[i + 1]);
            contacts.add(c);
        }
        return contacts;
    }
}
