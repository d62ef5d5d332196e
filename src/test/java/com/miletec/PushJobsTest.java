/*
 * Tests that PushService turns JSON push messages into two effects: a notification for the
 * logged-in user, and, for a custom message whose custom field is "sync", a call-video list
 * brought in line with the server. Before each test MainActivity is set up and the network is
 * mobile data, so no video is fetched until a test turns wifi on. Helpers write the user and
 * setting entities before a push. deliver() then waits for the service to stop itself, so each
 * assertion sees the message fully handled. ids() reduces the stored list to "id:download" pairs
 * for the tests to poll.
 */
package com.miletec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miletec.Entitys.CallVideoEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Services.PushService;
import com.miletec.Utils.DensityUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Push messages through the push stand-in, and the call-video list they keep in step with the server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every notification posted, so tests read them
     * back in order.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startTheApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Downloads depend on the network type, so each test starts off wifi and switches it on
        // only when it needs a fetch.
        wifi(false);
    }

    @Test
    public void aNotificationForTheLoggedInUserOpensMainActivityOnTheMyTab() throws Exception {
        // The push title must equal this stored phone for a notification to be posted.
        user(u -> u.setUserPhone("13800138000"));
        push("notification", "13800138000", "李四给你发了一个视频", "");
        // Index 0 is the only notification this test expects.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("蜂秀", shadowOf(n).getContentTitle());
        assertEquals("李四给你发了一个视频", shadowOf(n).getContentText());
        // The pending intent's saved intent is what a tap on the notification would start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Starting MainActivity with that intent leaves its pager on page index 3.
        assertEquals(3, main.mviewPager.getCurrentItem());
    }

    @Test
    public void otherPhonesLoggedOutUsersPushOffAndBadMessagesPostNothing() throws Exception {
        user(u -> u.setUserPhone("13800138000"));
        // The title is a different number, so nothing may be posted.
        push("notification", "13900139000", "给别人的", "");
        // The match is exact: a leading space is enough to post nothing.
        push("notification", " 13800138000", "号码前多了空格", "");
        // Push model 0 turns notifications off, even for the user's own number.
        setting(s -> s.setSettingPushModel(0));
        push("notification", "13800138000", "推送已关", "");
        setting(s -> s.setSettingPushModel(1));
        // An empty stored phone means logged out, and an empty title must not match it.
        user(u -> u.setUserPhone(""));
        push("notification", "", "未登录", "");
        // A message with no "body" object must be dropped without posting.
        deliver("{\"display_type\":\"notification\"}");
        // The single emptiness check covers all five cases above.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aCustomMessageOnWifiSyncsTheCallVideoListAndFetchesNewVideos() throws Exception {
        // Wifi is on, so new videos are fetched as soon as the list is synced.
        wifi(true);
        List<CallVideoEntity> list = read(CallVideoEntity.PS_CALLVIDEOS);
        // Entry 446 is one the server still lists, so it is kept in place.
        list.add(local(446, "default564897234.mp4", ""));
        // Entry 555 is absent from the server's list, so it is removed together with its video and
        // image files.
        list.add(local(555, "555.mp4", "555.jpg"));
        write(CallVideoEntity.PS_CALLVIDEOS, list);
        // Both files hold 3 bytes, only so that the test can check they are deleted.
        File oldVideo = file(DensityUtil.PS_VIDEOLOCALPATH + "555.mp4"), oldImage = file(DensityUtil.PS_IMAGELOCALPATH + "555.jpg");

        push("custom", "", "", "sync");
        // The expected order after syncing is 3047, 446, 104, all with download 1; 555 is gone.
        waitUntil(() -> ids().equals("3047:1,446:1,104:1"));
        assertFalse(oldVideo.exists() || oldImage.exists());
        // Index 2 is 104, the entry the sync added and fetched.
        CallVideoEntity fetched = this.<List<CallVideoEntity>>read(CallVideoEntity.PS_CALLVIDEOS).get(2);
        assertEquals("经典电影片段混剪", fetched.getVideoTitle());
        assertTrue(fetched.getVideoLocalPathVideo().endsWith(".mp4"));
        // The stored video must be byte-for-byte the clip the server serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/media/clip-blue.mp4").toPath()),
                Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH + fetched.getVideoLocalPathVideo()).toPath()));
    }

    @Test
    public void offWifiNewVideosWaitAndTheNextDeliveryOnWifiFetchesThem() throws Exception {
        // A custom message whose custom field is empty is delivered first; only the state after
        // the "sync" one is checked.
        push("custom", "", "", "");
        push("custom", "", "", "sync");
        // Off wifi, the new entry 104 is listed with download -1, which marks it as not fetched
        // yet.
        waitUntil(() -> ids().equals("3047:1,104:-1"));
        CallVideoEntity waiting = this.<List<CallVideoEntity>>read(CallVideoEntity.PS_CALLVIDEOS).get(1);
        // Until it is fetched, the entry's local path ends in ".tmp".
        assertTrue(waiting.getVideoLocalPathVideo().endsWith(".tmp"));
        // After 300 ms no file exists under that path, which shows that no download was started on
        // mobile data.
        settle(300);
        assertFalse(new File(DensityUtil.PS_VIDEOLOCALPATH + waiting.getVideoLocalPathVideo()).exists());

        wifi(true);
        // Even a notification meant for another number is a delivery, and on wifi it fetches the
        // waiting entries.
        push("notification", "13900139000", "别人的通知", "");
        waitUntil(() -> ids().equals("3047:1,104:1"));
        // Once fetched, the ".tmp" name is replaced by ".mp4" and the file is in place.
        assertTrue(new File(DensityUtil.PS_VIDEOLOCALPATH + waiting.getVideoLocalPathVideo().replace(".tmp", ".mp4")).isFile());
    }

    // ---- helpers ----

    /** Delivers a push as the stand-in does: the app's PushService started with the message in "body". */
    private void push(String type, String title, String text, String custom) throws Exception {
        // Builds {"display_type":type,"body":{"title","text","custom"}}; the title holds the
        // target phone number.
        deliver(new JSONObject().put("display_type", type)
                .put("body", new JSONObject().put("title", title).put("text", text).put("custom", custom)).toString());
    }

    /**
     * Takes the raw body string, so a test can also send a message without the usual fields.
     */
    private void deliver(String body) {
        Intent intent = new Intent(app, PushService.class).putExtra("body", body);
        PushService service = Robolectric.buildIntentService(PushService.class, intent).create().get();
        // The wait below is needed because the message is handled off the test thread.
        service.onStartCommand(intent, 0, 1); // as the system starts it: the message is handled on the service's thread
        // Returns only once the service has called stopSelf, i.e. after the message is handled.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of type wifi or mobile, which the app reads to decide
        // whether to download.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String ids() {
        List<CallVideoEntity> list = read(CallVideoEntity.PS_CALLVIDEOS);
        // For example, 3047 fetched and 104 waiting give "3047:1,104:-1".
        return list.stream().map(v -> v.getVideoId() + ":" + v.getVideoDownload()).collect(Collectors.joining(","));
    }

    private static CallVideoEntity local(int id, String video, String gotoImage) {
        CallVideoEntity v = new CallVideoEntity();
        v.setVideoId(id);
        v.setVideoTitle("本地 " + id);
        v.setVideoLocalPathVideo(video);
        // An empty image name leaves both image fields empty; otherwise the remote URL ends with
        // that name.
        v.setVideoGotoImage(gotoImage.isEmpty() ? "" : "http://ads.example/" + gotoImage);
        v.setVideoLocalPathGotoImage(gotoImage);
        // Download 1 marks the entry as already present on the device.
        v.setVideoDownload(1);
        return v;
    }

    private static File file(String path) throws Exception {
        File f = new File(path);
        // The media folders may not exist yet in a fresh test environment.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        return f;
    }

    /**
     * Read, change and write back, so that only the field the consumer sets differs.
     */
    private void user(Consumer<UserEntity> change) {
        UserEntity u = read(UserEntity.PS_USERS);
        change.accept(u);
        write(UserEntity.PS_USERS, u);
    }

    private void setting(Consumer<SettingEntity> change) {
        // Starts from the current settings that AppHost's setting() returns, so the other switches
        // keep their values.
        SettingEntity s = setting();
        change.accept(s);
        write(SettingEntity.PS_SETTING, s);
    }
}
