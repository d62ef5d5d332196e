/*
 * Exercises a video row's actions on the hot list, in a follow category and in search results,
 * along with the share sheet and NetworkUtil.downloadFiles called directly. Row actions are driven
 * by performClick, and the results are read from three places: the stored video list and setting,
 * the snackbar text, and the stub server's statistics. The static helpers are also used by other
 * test classes: wifi switches the shadow connectivity to Wi-Fi, pending seeds a stored entry the
 * way a set does before its download, and stored and video look videos up locally and in the
 * server catalogue. An entry is mid-download while its download value is -1 and its local names
 * end in .tmp, and finished at 1 with .mp4 and .jpg names.
 */
package com.miletec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.SearchActivity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.TextureVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A video row's actions, the share sheet, the download engine. */
@RunWith(RobolectricTestRunner.class)
public class VideoRowJobsTest extends AppHost {

    /** "设置" on a hot-list row downloads both files with progress, then makes it the call video. */
    @Test
    public void setDownloadsTheVideoAndMakesItTheCallVideo() throws Exception {
        // On mobile data a set only warns (see mobileDataPlayingAndAtTa), so the shadow network is
        // switched to Wi-Fi first.
        wifi();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = hotList(main);
        View row = list.getChildAt(0);
        String title = text(row, R.id.textviewtitle);
        int id = video(title).getVideoId();
        View bar = row.findViewById(R.id.pb_download);

        row.findViewById(R.id.rippleviewshezhi).performClick();
        // stepUntil runs one message at a time, so the bar is caught while it is visible, before
        // the download can finish and hide it.
        stepUntil(() -> bar.getVisibility() == View.VISIBLE);
        // While downloading, the entry is already stored, with download -1 and a .tmp local video
        // name.
        VideoEntity stored = stored(id);
        assertEquals(-1, stored.getVideoDownload());
        assertTrue(stored.getVideoLocalPathVideo().endsWith(".tmp"));
        // A second tap while the bar shows only asks for patience.
        row.findViewById(R.id.rippleviewshezhi).performClick();
        assertEquals(title + " 正在下载中，给蜂秀一点耐心哦！", snackbar());

        // Completion is seen when the entry is marked 1 and the bar is hidden, and both conditions
        // are waited on together.
        waitUntil(() -> stored(id).getVideoDownload() == 1 && bar.getVisibility() == View.GONE);
        stored = stored(id);
        // The local .mp4 must equal, byte for byte, what the server serves at the video's path.
        assertArrayEquals(download(stored.getVideoPathVideo()), Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH, stored.getVideoLocalPathVideo()).toPath()));
        assertTrue(new File(DensityUtil.PS_IMAGELOCALPATH, stored.getVideoLocalPathImage()).isFile());
        assertTrue(stored.getVideoLocalPathImage().endsWith(".jpg"));
        assertEquals(id, setting().getSettingVideoId());
        // The server heard of the download (3) and of its success (4).
        waitUntil(() -> SERVER.statistics().containsAll(List.of("app:" + user() + ",3,1," + id + ",,", "app:" + user() + ",4,1," + id + ",,")));

        // Stored and already the call video: nothing. Stored but no longer the call video: just set it.
        row.findViewById(R.id.rippleviewshezhi).performClick();
        // Gives posted work time to run, so that an unwanted change to the setting would show.
        settle(300);
        assertEquals(id, setting().getSettingVideoId());
        // Setting the second row switches the call video to it; tapping the first row again then
        // only sets it back, with the success snackbar.
        View next = MyTabJobsTest.at(list, 1);
        next.findViewById(R.id.rippleviewshezhi).performClick();
        int nextId = video(text(next, R.id.textviewtitle)).getVideoId();
        waitUntil(() -> setting().getSettingVideoId() == nextId);
        MyTabJobsTest.at(list, 0).findViewById(R.id.rippleviewshezhi).performClick();
        waitUntil(() -> (title + " 设置成功").equals(snackbar()));
        assertEquals(id, setting().getSettingVideoId());
        // Three entries are stored: the seeded default and the two downloaded videos.
        assertEquals(3, stored().size());
    }

    /** A download finished from the hot list leaves no bar on the same video in a follow category; its "设置" sets it. */
    @Test
    public void aDownloadFinishedInOneListShowsNoBarInAnother() throws Exception {
        wifi();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 9 of the hot list is the video that the wait below shows to have id 102.
        View row = MyTabJobsTest.at(hotList(main), 9);
        assertEquals("小猫第一次见到镜子", text(row, R.id.textviewtitle));
        row.findViewById(R.id.rippleviewshezhi).performClick();
        waitUntil(() -> setting().getSettingVideoId() == 102);
        // Resets the call video to the default 3047, so the later set in the follow list has to
        // change it back to 102 to pass.
        SettingEntity setting = setting();
        setting.setSettingVideoId(3047);
        write(SettingEntity.PS_SETTING, setting);

        main.findViewById(R.id.rippleviewflex).performClick();
        // Waits until the first follow category's list is built and has rows; the null check
        // covers a list that doesn't exist yet.
        waitUntil(() -> CatalogueJobsTest.itemList(main, 0) != null && CatalogueJobsTest.itemList(main, 0).getChildCount() > 0);
        View same = MyTabJobsTest.at(CatalogueJobsTest.itemList(main, 0), 1);
        assertEquals("小猫第一次见到镜子", text(same, R.id.textviewtitle));
        // The same video shows no download bar there, because its download already finished from
        // the hot list.
        assertEquals(View.GONE, same.findViewById(R.id.pb_download).getVisibility());
        same.findViewById(R.id.rippleviewshezhi).performClick();
        waitUntil(() -> "小猫第一次见到镜子 设置成功".equals(snackbar()));
        assertEquals(102, setting().getSettingVideoId());
    }

    /** In a search result: on mobile data "设置" only warns, on Wi-Fi it downloads; rows play one at a time; "@TA" opens the contacts. */
    @Test
    public void mobileDataPlayingAndAtTa() throws Exception {
        SearchActivity search = SearchJobsTest.open();
        SearchJobsTest.type(search, "萌宠");
        RecyclerView list = search.findViewById(R.id.recyclerviewsearch);
        waitUntil(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0), second = list.getChildAt(1);

        // No Wi-Fi has been set in this test yet, so the set only warns, and after settling the
        // stored list still holds just the seeded video.
        first.findViewById(R.id.rippleviewshezhi).performClick();
        assertEquals("穷，还是别用流量了。", snackbar());
        settle(300);
        assertEquals(1, stored().size());
        wifi();
        // After switching to Wi-Fi the same tap downloads the video and makes it the call video;
        // the wait covers all three results.
        first.findViewById(R.id.rippleviewshezhi).performClick();
        int id = video(text(first, R.id.textviewtitle)).getVideoId();
        waitUntil(() -> stored().size() == 2 && stored(id).getVideoDownload() == 1 && setting().getSettingVideoId() == id);
        assertEquals(View.GONE, first.findViewById(R.id.pb_download).getVisibility());

        TextureVideoView one = first.findViewById(R.id.textureview), two = second.findViewById(R.id.textureview);
        one.performClick();
        waitUntil(() -> one.getState() == TextureVideoView.MediaState.PLAYING);
        // Starting the second row's player resets the first to INIT, so only one row plays at a
        // time; another tap on the playing row pauses it and shows its play icon.
        two.performClick();
        assertEquals(TextureVideoView.MediaState.INIT, one.getState());
        waitUntil(() -> two.getState() == TextureVideoView.MediaState.PLAYING);
        two.performClick();
        assertEquals(TextureVideoView.MediaState.PAUSE, two.getState());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imv_video_play).getVisibility());

        second.findViewById(R.id.rippleviewgengduo).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popuplist);
        // Item 0 of the more menu opens the contacts screen with the video's id, form_Flag 2, its
        // image path and the image size scaled to the screen width, and the search screen
        // finishes.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
        VideoEntity video = video(text(second, R.id.textviewtitle));
        assertEquals(video.getVideoId(), intent.getIntExtra("video_Id", 0));
        assertEquals(2, intent.getIntExtra("form_Flag", 0));
        assertEquals(video.getVideoPathImage(), intent.getStringExtra("video_Img"));
        int w = search.getResources().getDisplayMetrics().widthPixels;
        assertEquals(w, intent.getIntExtra("img_W", 0));
        // Keeps the aspect ratio with integer arithmetic: a 720×540 video on a screen 1080 wide
        // gives 540*1080/720 = 810.
        assertEquals(video.getVideoHeight() * w / video.getVideoWidth(), intent.getIntExtra("img_H", 0));
        assertTrue(search.isFinishing());
    }

    /** "更多" → "分享" opens the sheet; each of its four targets shares through Umeng and is counted. */
    @Test
    public void shareSheetSharesToEachTarget() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = hotList(main);
        View row = list.getChildAt(0);
        VideoEntity video = video(text(row, R.id.textviewtitle));
        // Parallel arrays: sheet target i, the platform name logged for it, and the snackbar
        // message expected after tapping it.
        int[] targets = {R.id.ll_wechat_friend_circle, R.id.ll_wechat_friend, R.id.ll_qq, R.id.ll_qqkj};
        String[] platforms = {"WEIXIN_CIRCLE", "WEIXIN", "QQ", "QZONE"};
        String[] messages = {"正在打开朋友圈...", "正在打开微信...", "正在打开企鹅...", "正在打开QQ空间..."};
        String share = "app:" + user() + ",5,1," + video.getVideoId() + ",,";
        // Counts the existing share reports first, so the final wait checks for exactly four new
        // ones whatever entries came before.
        long before = SERVER.statistics().stream().filter(share::equals).count();
        for (int i = 0; i < 4; i++) {
            row.findViewById(R.id.rippleviewgengduo).performClick();
            ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popuplist);
            // Menu item 1 opens the share sheet dialog.
            menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            sheet.findViewById(targets[i]).performClick();
            assertEquals(messages[i], snackbar());
            assertFalse(sheet.isShowing());
            // The i-th UMShare log line belongs to the i-th share; only the first target's title
            // is the video title, and the other three use the fixed title.
            String log = ShadowLog.getLogsForTag("UMShare").get(i).msg;
            assertTrue(log, log.startsWith("share to " + platforms[i] + ": title=" + (i == 0 ? video.getVideoTitle() : "蜂秀")));
            // Each share link is REQUEST_API_SHARELINK followed by the video id and flag=0.
            assertTrue(log, log.contains(DensityUtil.REQUEST_API_SHARELINK + video.getVideoId() + "&flag=0"));
        }
        waitUntil(() -> SERVER.statistics().stream().filter(share::equals).count() == before + 4);
    }

    /** The download engine: each file is renamed and the list saved as it arrives; only the second makes the call video. */
    @Test
    public void engineSavesEachFileAsItArrives() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starting MainActivity seeds the stored defaults before pending adds its entry to the
        // list.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both local names start as the same .tmp name, so the video's and the image's renames can
        // be seen separately.
        VideoEntity video = pending(104, "1700000000001.tmp");
        List<Intent> progress = new ArrayList<>();
        // Collects every broadcast sent with the com.miletec.download action.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, new IntentFilter("com.miletec.download"));

        // Type 1 fetches the video: when it is done, the local name is .mp4 and the .tmp is gone,
        // but the entry stays at -1 and the call video stays 3047 until the image arrives.
        NetworkUtil.downloadFiles(app, video.getVideoPathVideo(), video.getVideoLocalPathVideo(), 1);
        waitUntil(() -> stored(104).getVideoLocalPathVideo().endsWith(".mp4"));
        byte[] mp4 = download(video.getVideoPathVideo());
        assertArrayEquals(mp4, Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH, "1700000000001.mp4").toPath()));
        assertFalse(new File(DensityUtil.PS_VIDEOLOCALPATH, "1700000000001.tmp").exists());
        assertEquals("1700000000001.tmp", stored(104).getVideoLocalPathImage());
        assertEquals(-1, stored(104).getVideoDownload());
        assertEquals(3047, setting().getSettingVideoId());
        // The last broadcast reports the whole file, with bytesWritten equal to totalSize.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(video.getVideoPathVideo(), last.getStringExtra("downloadUrl"));
        assertEquals(mp4.length, last.getLongExtra("bytesWritten", 0));
        assertEquals(mp4.length, last.getLongExtra("totalSize", 0));

        // Type 2 fetches the image: it is renamed to .jpg, the entry is marked 1, 104 becomes the
        // call video and a type 4 report follows.
        NetworkUtil.downloadFiles(app, video.getVideoPathImage(), video.getVideoLocalPathImage(), 2);
        waitUntil(() -> stored(104).getVideoDownload() == 1);
        assertEquals("1700000000001.jpg", stored(104).getVideoLocalPathImage());
        assertEquals(104, setting().getSettingVideoId());
        waitUntil(() -> SERVER.statistics().contains("app:" + user() + ",4,1,104,,"));
        // Exactly one broadcast in all, so the image download sent none and the video's progress
        // came as a single update.
        assertEquals(1, progress.size());
    }

    /** The download engine: a .tmp left by an interrupted download is resumed with a Range request; a missing file is never renamed. */
    @Test
    public void engineResumesPartialFilesAndKeepsFailedOnesPending() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        VideoEntity video = pending(105, "1700000000002.tmp");
        // Writes the first 5000 bytes of the served file as a partial .tmp; the finished .mp4 can
        // equal the whole file only if the download resumes at byte 5000 instead of appending a
        // full copy.
        byte[] mp4 = download(video.getVideoPathVideo());
        new File(DensityUtil.PS_VIDEOLOCALPATH).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(DensityUtil.PS_VIDEOLOCALPATH, "1700000000002.tmp"))) {
            out.write(Arrays.copyOf(mp4, 5000));
        }
        NetworkUtil.downloadFiles(app, video.getVideoPathVideo(), video.getVideoLocalPathVideo(), 1);
        waitUntil(() -> stored(105).getVideoLocalPathVideo().endsWith(".mp4"));
        assertArrayEquals(mp4, Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH, "1700000000002.mp4").toPath()));

        // The stub server has no such file; the failure shows up as a log line under the MYC tag,
        // and the image keeps its .tmp name with download -1.
        String missing = SERVER.base() + "/media/999.jpg";
        NetworkUtil.downloadFiles(app, missing, video.getVideoLocalPathImage(), 2);
        waitUntil(() -> ShadowLog.getLogsForTag("MYC").stream().anyMatch(l -> l.msg.startsWith("File write onFailure")));
        assertEquals("1700000000002.tmp", stored(105).getVideoLocalPathImage());
        assertEquals(-1, stored(105).getVideoDownload());
    }

    // ---- helpers ----

    static void wifi() {
        // Makes the shadow ConnectivityManager report a connected Wi-Fi network as the active one.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the hot-list tab and waits for its rows. */
    static RecyclerView hotList(MainActivity main) {
        // The list fills asynchronously, so the helper waits for at least one row before returning
        // it.
        main.findViewById(R.id.rippleviewhot).performClick();
        RecyclerView list = main.findViewById(R.id.recyclerViewTop);
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Adds a catalogue video to the stored list as "设置" does before its download starts. */
    static VideoEntity pending(int id, String tmp) throws Exception {
        // Download -1 and the same .tmp name for both files mark the entry as in progress; the
        // paths point at the stub server's /media/<id> files.
        VideoEntity v = new VideoEntity();
        v.setVideoId(id);
        v.setVideoPathVideo(SERVER.base() + "/media/" + id + ".mp4");
        v.setVideoPathImage(SERVER.base() + "/media/" + id + ".jpg");
        v.setVideoDownload(-1);
        v.setVideoLocalPathVideo(tmp);
        v.setVideoLocalPathImage(tmp);
        List<VideoEntity> list = stored();
        list.add(v);
        write(VideoEntity.PS_VIDEOS, list);
        return v;
    }

    static List<VideoEntity> stored() {
        return read(VideoEntity.PS_VIDEOS);
    }

    static VideoEntity stored(int id) {
        // Returns the first stored entry with a matching id, or null when that video is not
        // stored.
        for (VideoEntity v : stored()) if (v.getVideoId() == id) return v;
        return null;
    }

    static String user() {
        return AccountJobsTest.user().getUserId();
    }

    /** The catalogue video with this title, as the server lists it. */
    static VideoEntity video(String title) throws Exception {
        // Searches the catalogue for an exact title and returns null when none matches; only the
        // id, title, paths and size are copied, for use in comparisons.
        org.json.JSONArray all = CatalogueJobsTest.api("video/videoList").getJSONObject("data").getJSONArray("result");
        for (int i = 0; i < all.length(); i++) {
            org.json.JSONObject v = all.getJSONObject(i);
            if (v.getString("videoTitle").equals(title)) {
                VideoEntity e = new VideoEntity();
                e.setVideoId(v.getInt("videoId"));
                e.setVideoTitle(title);
                e.setVideoPathVideo(v.getString("videoPath"));
                e.setVideoPathImage(v.getString("picturePath"));
                e.setVideoWidth(v.getInt("width"));
                e.setVideoHeight(v.getInt("height"));
                return e;
            }
        }
        return null;
    }

    /** Runs the main looper one message at a time until the condition holds (so a state that lasts one message is seen). */
    static void stepUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Sleeps 5 ms only while the looper is idle, giving background work time to post
        // something, and fails once 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(shadowOf(android.os.Looper.getMainLooper()).isIdle() ? 5 : 0)) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            if (!shadowOf(android.os.Looper.getMainLooper()).isIdle()) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
    }

}
