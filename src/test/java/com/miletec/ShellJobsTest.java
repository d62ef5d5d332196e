/*
 * Drives MainActivity under Robolectric through a first start and a later start, its four-tab
 * pager and its back-key exit. Each test checks stored data, the stub server's records and what is
 * on screen. Every test builds the activity and then acts through the private helpers tap, swipe
 * and back, each of which pumps the main looper afterwards so that the pager's scroll and any
 * posted work finish before the assertions run. assertHighlighted ties three things together in
 * each check: the pager's current item, the page fragment's position on screen and the tab text
 * colours. TABS and TAB_TEXTS are parallel arrays indexed by tab position 0 to 3.
 */
package com.miletec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.TextView;

import com.miletec.Entitys.*;
import com.miletec.Utils.DensityUtil;
import com.umeng.message.UmengRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.*;

/** Start-up and first run, the tab shell and the double back press. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends AppHost {
    /**
     * Tap targets for the four tabs in pager order, so index i here matches TAB_TEXTS[i] and pager
     * item i.
     */
    private static final int[] TABS = {R.id.rippleviewfollow, R.id.rippleviewhot, R.id.rippleviewflex, R.id.rippleviewmy};
    /**
     * Text views whose colour marks the highlighted tab; assertHighlighted reads them with the
     * same index as TABS.
     */
    private static final int[] TAB_TEXTS = {R.id.textviewfollow, R.id.textviewhot, R.id.textviewflex, R.id.textviewmy};
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunSeedsTheDefaultsAndEveryStartReportsToTheServer() throws Exception {
        // Empties both media folders so that the first start has to write the default files fresh,
        // as on a new phone.
        for (String dir : new String[] {DensityUtil.PS_VIDEOLOCALPATH, DensityUtil.PS_IMAGELOCALPATH}) {
            File[] files = new File(dir).listFiles();  // a fresh phone: none left by earlier runs
            // listFiles returns null when a folder doesn't exist yet, and the files != null test
            // in the loop condition covers that case.
            for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        }
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        // The read uses an empty default, so a key that was never written fails here instead of
        // matching by accident.
        assertEquals("1", DensityUtil.ReadLocalData(app, DensityUtil.PS_LOCAL_DATA, DensityUtil.PS_HISTORICAL_COMEIN, ""));
        SettingEntity setting = setting();
        assertEquals(3047, setting.getSettingVideoId());
        // The seeded volume must equal the phone's maximum media volume, as DensityUtil computes
        // it for this context.
        assertEquals(DensityUtil.MaxVolumeOfPhoneMedia(app), setting.getSettingVolume());
        // Four switches are compared as one joined string so that a failure shows all of them at
        // once, expected 1, 1, 0 and 1 in the order named in the message.
        assertEquals("psModel disModel wifi push", "1 1 0 1", setting.getSettingPsModel() + " "
                + setting.getSettingDisModel() + " " + setting.getSettingWifi() + " " + setting.getSettingPushModel());
        // The seeded user is read back from the PS_USERS store; its id is used below to look the
        // same user up on the stub server.
        UserEntity user = read(UserEntity.PS_USERS);
        assertEquals(-1, user.getUserSex());
        List<VideoEntity> videos = read(VideoEntity.PS_VIDEOS);
        List<CallVideoEntity> callVideos = read(CallVideoEntity.PS_CALLVIDEOS);
        // Exactly one seeded video, id 3047 and marked downloaded (1), matching the setting's
        // video id checked above; the call-video list starts with the same id.
        assertEquals(1, videos.size());
        assertEquals(3047, videos.get(0).getVideoId());
        assertEquals(1, videos.get(0).getVideoDownload());
        assertEquals(3047, callVideos.get(0).getVideoId());
        // Compares the seeded files byte for byte with the raw resources of the same name.
        assertArrayEquals(raw("default564897233"), Files.readAllBytes(new File(DensityUtil.PS_VIDEOLOCALPATH + "default564897233.mp4").toPath()));
        assertArrayEquals(raw("default564897242"), Files.readAllBytes(new File(DensityUtil.PS_IMAGELOCALPATH + "default564897242.jpg").toPath()));
        // The guide covers page 2 on the first run; its tap hides it and goes to the home page.
        View guide = main.findViewById(R.id.iv_jiaochen);
        // isShown is true only when the view and all its ancestors are visible, so this checks
        // that the guide is really on screen.
        assertTrue(guide.isShown());
        // While the guide is up, the pager sits on item 2.
        assertHighlighted(main, 2);
        tap(guide);
        assertFalse(guide.isShown());
        assertHighlighted(main, 0);
        // The device report reaches the server; no labels are followed yet.
        waitUntil(() -> SERVER.user(user.getUserId()) != null && !SERVER.user(user.getUserId()).optString("deviceToken").isEmpty());
        JSONObject onServer = SERVER.user(user.getUserId());
        // The token must be the Umeng registration id for this context, and the model must be the
        // build's model.
        assertEquals(UmengRegistrar.getRegistrationId(app), onServer.getString("deviceToken"));
        assertEquals(android.os.Build.MODEL, onServer.getString("model"));
        assertEquals("861234567890123", onServer.getString("imei"));
        // The labels store is still empty, so the server records an empty array.
        assertEquals(0, onServer.getJSONArray("labels").length());
        // Tears the first activity down before the labels are written and the second start begins.
        first.pause().stop().destroy();

        // A later start seeds nothing again, shows no guide and reports the labels followed now.
        List<LabelEntity> labels = new ArrayList<>(Arrays.asList(new LabelEntity(), new LabelEntity()));
        labels.get(0).setLabelId(3);
        labels.get(1).setLabelId(7);
        write(LabelEntity.PS_LABELS, labels);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.findViewById(R.id.iv_jiaochen).isShown());
        assertHighlighted(main, 0);
        // Still one video, one call video and the same user id, which shows that the second start
        // seeded and replaced nothing.
        assertEquals(1, ((List<?>) read(VideoEntity.PS_VIDEOS)).size());
        assertEquals(1, ((List<?>) read(CallVideoEntity.PS_CALLVIDEOS)).size());
        assertEquals(user.getUserId(), ((UserEntity) read(UserEntity.PS_USERS)).getUserId());
        // The user record exists from the first start, so optJSONArray is only waited on until the
        // array turns non-empty.
        waitUntil(() -> SERVER.user(user.getUserId()).optJSONArray("labels").length() > 0);
        assertEquals("[3,7]", SERVER.user(user.getUserId()).getJSONArray("labels").toString());
    }

    @Test
    public void tabTapsAndSwipesShowTheirPageAndMoveTheHighlight() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the guide dismisses it and moves the pager to page 0 before the tab taps start.
        tap(main.findViewById(R.id.iv_jiaochen));
        // The non-sequential order makes every tap jump instead of stepping to a neighbour; the
        // last tap leaves the pager on item 0.
        int[] order = {1, 3, 2, 0};
        for (int tab : order) {
            tap(main.findViewById(TABS[tab]));
            assertHighlighted(main, tab);
        }
        ViewPager pager = main.findViewById(R.id.viewpager);
        // A right-to-left drag from 90% to 10% of the width moves one page forward, 0 to 1 and
        // then 1 to 2; the reverse drag steps back to 1.
        swipe(pager, 0.9f, 0.1f);
        assertHighlighted(main, 1);
        swipe(pager, 0.9f, 0.1f);
        assertHighlighted(main, 2);
        swipe(pager, 0.1f, 0.9f);
        assertHighlighted(main, 1);
        // Opened from a push notification (request_Code 2): the My tab.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("request_Code", 2)).setup().get();
        frames(main.findViewById(R.id.viewpager));
        assertHighlighted(main, 3);
    }

    @Test
    public void backAsksFirstAndASecondPressWithinTwoSecondsExits() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prompt expected after the first press, searched for among the texts found in the
        // window.
        String prompt = "再点一次就要和蜂秀say goodbye了哦!";
        back(main);
        assertTrue(texts(main.getWindow().getDecorView()).contains(prompt));
        assertFalse(main.isFinishing());
        // Advances 2100 ms, past the two-second window, so the next press counts as a first press
        // again and only asks.
        settle(2100);
        back(main);  // too late: it asks again
        assertFalse(main.isFinishing());
        // Exit is observed through a SecurityManager whose checkExit throws, which turns
        // System.exit into an exception the test can catch; checkPermission allows everything else
        // so that installing the manager breaks nothing. The finally block puts the previous
        // manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // This press comes straight after the previous one, inside two seconds, so it must
            // reach System.exit(0); reaching fail means that no exit was attempted.
            back(main);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // finish must also have been called before the exit attempt.
        assertTrue(main.isFinishing());
    }

    /**
     * Sends a full back press, key down and then key up, and then drains the main looper so that
     * work posted by the key handling runs.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Builds a synthetic horizontal drag along the view's vertical middle, with from and to given
     * as fractions of the width: a down event, ten moves 10 ms apart interpolated linearly, and an
     * up at 110 ms. For example, from 0.9 to 0.1 on a pager 1080 wide gives x = 972, then 885.6,
     * 799.2 and so on down to 108.
     */
    private static void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
        // from and to are floats, so (to - from) * i / 10 is float arithmetic and each step lands
        // on an exact tenth of the distance.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, v.getWidth() * (from + (to - from) * i / 10), y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
        frames(v);
    }

    /**
     * performClick triggers the click handler without dispatching any touch events; frames then
     * lets any page change that the click starts run to completion.
     */
    private static void tap(View v) {
        v.performClick();
        frames(v);
    }

    /** Runs a second of frames, so that the pager's scroll (advanced by each frame's draw) runs its course. */
    private static void frames(View v) {
        // Finds the pager from the root view, so the helper works with whichever view it is given.
        View pager = v.getRootView().findViewById(R.id.viewpager);
        // 60 frames of 17 ms each make about one second; each idleFor advances the clock and runs
        // due messages, and the direct computeScroll call stands in for the draw.
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
            pager.computeScroll();
        }
    }

    /** The tab's page is the one on the screen and only its tab is highlighted. */
    private void assertHighlighted(MainActivity main, int tab) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(tab, pager.getCurrentItem());
        // android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives each page's
        // fragment, so this finds the fragment shown for the tab's position.
        View page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab).getView();
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // A left edge at x 0 means the page has finished scrolling into place, not just been
        // selected.
        assertEquals(0, at[0]);
        for (int i = 0; i < 4; i++) {
            // Every tab is checked: the chosen tab must use colorTextSel and the other three
            // colorTextNor, so a stale highlight also fails.
            int color = app.getResources().getColor(i == tab ? R.color.colorTextSel : R.color.colorTextNor);
            assertEquals("tab " + i, color, ((TextView) main.findViewById(TAB_TEXTS[i])).getCurrentTextColor());
        }
    }

    private byte[] raw(String name) throws Exception {
        // Resolves the resource id from its name at run time; getIdentifier returns 0 for an
        // unknown name, and openRawResource then throws.
        try (InputStream in = app.getResources().openRawResource(app.getResources().getIdentifier(name, "raw", app.getPackageName()))) {
            return in.readAllBytes();
        }
    }
}
