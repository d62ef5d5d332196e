/*
 * Drives MainActivity under Robolectric to check three parts of its home screen: the preview of
 * the chosen call video, the banner that asks for notification access, and the shortcut tiles and
 * tabs. Each test gets its activity from start, which dismisses the guide overlay when it is on
 * screen and drains the main looper before any assertion runs. Between starts, tests change the
 * stored video list or setting through the read and write helpers, so a later start sees the
 * altered data. The title helper reads the preview's title view, and touch sends raw motion events
 * for tiles that react to press and release rather than to clicks.
 */
package com.miletec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miletec.Activitys.*;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.TextureVideoView;
import com.miletec.Utils.TextureVideoView.MediaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The call video's preview, the notification-access banner, the home shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppHost {
    /**
     * Several assertions compare the preview title against this exact text, so it must equal the
     * stored title of the video the home preview starts with.
     */
    private static final String TITLE_3047 = "游戏改编成电影《刺客信条》电影宣传片";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through create, start and resume. It taps the guide image only when that
     * image is shown, so that later clicks reach the home views beneath it.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View guide = c.get().findViewById(R.id.iv_jiaochen);
        if (guide.isShown()) guide.performClick();
        // Without this idle, work the activity posted to the main thread during setup would still
        // be pending when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void previewShowsTheCallVideoAndTapsPlayPauseAndStopIt() {
        MainActivity main = start().get();
        assertEquals(TITLE_3047, title(main));
        View cover = main.findViewById(R.id.relativeLayoutPlayinfo);
        // A BitmapDrawable background shows that the cover image was loaded into the preview.
        assertTrue(cover.getBackground() instanceof BitmapDrawable);
        assertEquals(540, main.findViewById(R.id.frameLayoutVideo).getLayoutParams().height); // 720x540 at 720 px wide
        TextureVideoView video = main.findViewById(R.id.textureVideoViewHome);
        video.performClick();
        video.performClick();  // a tap while it is still loading stops it
        // A stop during loading takes the view back to INIT and brings the cover back.
        assertEquals(MediaState.INIT, video.getState());
        assertTrue(cover.isShown());
        // The third tap starts loading again and hides the cover at once. PLAYING is reached only
        // after the looper is idled below.
        video.performClick();
        assertFalse(cover.isShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaState.PLAYING, video.getState());
        // A tap while playing pauses the video and shows the cover; the next tap resumes it.
        video.performClick();
        assertEquals(MediaState.PAUSE, video.getState());
        assertTrue(cover.isShown());
        video.performClick();
        assertEquals(MediaState.PLAYING, video.getState());
        // Leaving the home tab pauses it.
        main.findViewById(R.id.rippleviewhot).performClick();
        assertEquals(MediaState.PAUSE, video.getState());
        // getVisibility is checked rather than isShown, because isShown also needs every ancestor
        // to be visible, and the home page may no longer be on screen once another tab is
        // selected.
        assertTrue(cover.getVisibility() == View.VISIBLE);
    }

    @Test
    public void missingFilesAreReportedAndOnlyTheSeededVideoIsCopiedAgain() throws Exception {
        // A first activity is set up and destroyed, so the stored video and cover files are in
        // place before they are removed.
        start().pause().stop().destroy();
        File video = new File(DensityUtil.PS_VIDEOLOCALPATH + "default564897233.mp4");
        File image = new File(DensityUtil.PS_IMAGELOCALPATH + "default564897242.jpg");
        // The cover bytes are kept so that the image can be written back for the second half of
        // the test.
        byte[] cover = Files.readAllBytes(image.toPath());
        // Because && short-circuits, the image is deleted only if deleting the video succeeded.
        assertTrue(video.delete() && image.delete());
        MainActivity main = start().get();
        // The missing cover is reported by a message in the window. The assertions after it show
        // that the video file was written again with content and that the title still shows.
        assertTrue(texts(main.getWindow().getDecorView()).contains(TITLE_3047 + " 封面文件不存在！"));
        assertTrue(video.length() > 0);
        assertEquals(TITLE_3047, title(main));

        // Another video whose file is gone: reported, and its title isn't shown.
        List<VideoEntity> videos = read(VideoEntity.PS_VIDEOS);
        VideoEntity other = this.<List<VideoEntity>>read(VideoEntity.PS_VIDEOS).get(0);
        // The new entry, id 102, names a local video file that does not exist.
        other.setVideoId(102);
        other.setVideoTitle("小猫第一次见到镜子");
        other.setVideoLocalPathVideo("gone.mp4");
        videos.add(other);
        write(VideoEntity.PS_VIDEOS, videos);
        // The cover is restored so that only the new entry's video file is missing.
        Files.write(image.toPath(), cover);
        SettingEntity setting = setting();
        // The setting points home at the entry whose file is gone.
        setting.setSettingVideoId(102);
        write(SettingEntity.PS_SETTING, setting);
        main = start().get();
        assertTrue(texts(main.getWindow().getDecorView()).contains("小猫第一次见到镜子 文件不存在！"));
        // The entry is reported and its title is not shown, so the title view is left empty.
        assertEquals("", title(main));
    }

    @Test
    public void bannerShowsUntilTheAppIsAnEnabledListenerAndOpensTheListenerSettings() {
        // Exactly one service must answer the notification-listener interface, and it must require
        // the bind permission.
        List<ResolveInfo> listeners = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE), 0);
        assertEquals(1, listeners.size());
        ServiceInfo listener = listeners.get(0).serviceInfo;
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listener.permission);
        ActivityController<MainActivity> c = start();
        View banner = c.get().findViewById(R.id.relativeLayoutAuto);
        assertTrue(banner.isShown());
        // A tap on the banner starts the system screen for notification-listener settings,
        // identified by its action string.
        banner.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(c.get()).getNextStartedActivity().getAction());
        // Another app's listener and an entry that doesn't parse don't count.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "not a component:com.other/.Listener");
        // The banner is checked again on resume, so each change to the setting is followed by a
        // pause and a resume.
        c.pause().resume();
        assertTrue(banner.isShown());
        // The app's own listener, flattened as package/class, comes after another app's entry, so
        // the check must look at every colon-separated item, not only the first.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener:" + new ComponentName(listener.packageName, listener.name).flattenToString());
        c.pause().resume();
        assertFalse(banner.isShown());
    }

    @Test
    public void shortcutsOpenTheirScreensAndAFinishedMakeGoesToMyWorks() {
        MainActivity main = start().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // This tile moves the pager to page 2. The follow tab then returns home, which is page 0
        // as the later assertion shows.
        main.findViewById(R.id.imageViewReplace).performClick();
        assertEquals(2, pager.getCurrentItem());
        main.findViewById(R.id.rippleviewfollow).performClick();

        main.findViewById(R.id.rippleViewEditvideo).performClick();
        // The make screen is started for a result. Its intent is kept so that results can be
        // delivered to it later.
        Intent make = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LocalMediaActivity.class.getName(), make.getComponent().getClassName());
        main.findViewById(R.id.rippleViewContact).performClick();
        // The contacts screen is opened with the isFromTongXunLu flag set to true.
        assertTrue(started(main, ContactsActivity.class).getBooleanExtra("isFromTongXunLu", false));
        main.findViewById(R.id.rippleViewDownload).performClick();
        started(main, LocalCacheActivity.class);

        // The two tiles dim while pressed and open on release; a cancelled press opens nothing.
        View ring = main.findViewById(R.id.relativeLayoutRing);
        // The queue is cleared so that the assertNull below sees only activities started by the
        // touches.
        shadowOf(main).clearNextStartedActivities();
        // Pressing dims the tile to 0.85 and hides its label. Cancelling restores alpha 1 and the
        // label, and opens nothing.
        touch(ring, MotionEvent.ACTION_DOWN);
        assertEquals(0.85f, ring.getAlpha(), 0.001);
        assertFalse(main.findViewById(R.id.textViewRing).isShown());
        touch(ring, MotionEvent.ACTION_CANCEL);
        assertEquals(1f, ring.getAlpha(), 0.001);
        assertTrue(main.findViewById(R.id.textViewRing).isShown());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A press followed by a release opens the ring screen.
        touch(ring, MotionEvent.ACTION_DOWN);
        touch(ring, MotionEvent.ACTION_UP);
        started(main, RingActivity.class);
        View help = main.findViewById(R.id.relativeLayoutHelp);
        touch(help, MotionEvent.ACTION_DOWN);
        touch(help, MotionEvent.ACTION_UP);
        // The help tile opens the web view with type 2.
        assertEquals(2, started(main, WebViewActivity.class).getIntExtra("type", -1));

        // The make screen's result: only a success moves to the My tab and tells it to show the works.
        Intent failed = new Intent().putExtra("makeSuccess", false);
        // The result arrives with request code 1021 against the kept intent. A failure leaves the
        // pager on page 0.
        shadowOf(main).receiveResult(make, 1021, failed);
        assertEquals(0, pager.getCurrentItem());
        // The make screen is opened again before the second result is delivered.
        main.findViewById(R.id.rippleViewEditvideo).performClick();
        shadowOf(main).receiveResult(make, 1021, new Intent().putExtra("makeSuccess", true));
        assertEquals(3, pager.getCurrentItem());
        // Only the last broadcast is checked, since earlier broadcasts from other steps may also
        // be in the list.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.miletec.MakeFragJump", sent.get(sent.size() - 1).getAction());
    }

    /** A setting that no stored video matches: home keeps what it shows, on resume and when shown again, and still opens. */
    @Test
    public void aSettingNoStoredVideoMatchesLeavesHomeWhole() {
        ActivityController<MainActivity> c = start();
        SettingEntity setting = setting();
        // No stored video has id 999.
        setting.setSettingVideoId(999);
        write(SettingEntity.PS_SETTING, setting);
        // A resume, then leaving the home tab and returning to it, all keep the title that was
        // already shown.
        c.pause().resume();
        c.get().findViewById(R.id.rippleviewhot).performClick();
        c.get().findViewById(R.id.rippleviewfollow).performClick();
        assertEquals(TITLE_3047, title(c.get()));
        c.pause().stop().destroy();
        // A fresh start after destroy reads the unmatched setting and shows an empty title.
        assertEquals("", title(start().get()));
    }

    private static String title(MainActivity main) {
        // The title of the video the home preview is showing.
        return ((TextView) main.findViewById(R.id.textViewVideoname)).getText().toString();
    }

    private static void touch(View v, int action) {
        // Down time and event time are both now, and the point (10, 10) lies inside the view, with
        // meta state 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }
}
