/*
 * Tests the settings page of MainActivity's "my" tab and WebViewActivity's pages. Each switch is
 * checked through the stored SettingEntity, and the ringtone through the system settings and the
 * media rows the app inserts. The volume bar, the about, feedback and logout rows, and the update
 * check are also covered; the update check is run against three server versions, and the @After
 * method resets the version for later tests. fetch() reads a URL directly, so the pages the web
 * view loads can be checked for their status and body.
 */
package com.miletec;

import static com.miletec.MyTabJobsTest.launch;
import static com.miletec.MyTabJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.miletec.Activitys.WebViewActivity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Fragments.FlexibleSpaceSetFragment;
import com.miletec.Utils.DensityUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Settings (sub-page 2 of the "my" tab) and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppHost {

    @After
    public void serverVersionBack() throws Exception {
        // updateCheckUpToDateOfferedAndForced raises the server's version, so it is reset so that
        // later tests see the app as up to date.
        SERVER.setVersion(0, 0);
    }

    static View settingsPage(MainActivity a) {
        // The settings row lives in the my tab's fragment, so that tab is opened first.
        a.findViewById(R.id.rippleviewmy).performClick();
        a.myFragment.getView().findViewById(R.id.rv_shezhi).performClick();
        // A layout pass lets the pager attach the settings fragment before page() looks it up.
        layout(a);
        return page(a, FlexibleSpaceSetFragment.class).getView();
    }

    @Test
    public void switchesVolumeRingtoneAboutFeedbackLogout() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        // A known system ringtone, to see which toggle changes it.
        Settings.System.putString(cr, Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        MainActivity a = launch("13300133003", "小李", 1);
        View set = settingsPage(a);
        // PS model starts on for this user.
        assertEquals(1, setting().getSettingPsModel());
        set.findViewById(R.id.imageviewpsmodel).performClick();
        assertEquals(0, setting().getSettingPsModel());
        // Switching it off leaves the system ringtone as it was.
        assertEquals("content://media/internal/audio/media/7", Settings.System.getString(cr, Settings.System.RINGTONE));
        set.findViewById(R.id.imageviewpsmodel).performClick(); // on again: the system ringtone becomes the empty sound
        assertEquals(1, setting().getSettingPsModel());
        File empty = new File(DensityUtil.PS_VIDEOLOCALPATH, "empty.wav");
        // Switching it on writes a non-empty empty.wav into the video folder.
        assertTrue(empty.length() > 0);
        // The first media row holds the file's path and is marked as a ringtone.
        assertEquals(empty.getAbsolutePath() + " true", media.rows.get(0).getAsString("_data") + " " + media.rows.get(0).get("is_ringtone"));
        // The system ringtone becomes that row's URI: the content URI for the path plus "/1", the
        // first row's id.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(empty.getPath()) + "/1", Settings.System.getString(cr, Settings.System.RINGTONE));
        // the switch's label says what "on" (settingWifi 1, downloads on mobile data too) does
        assertEquals("允许用流量缓存", ((TextView) ((ViewGroup) set.findViewById(R.id.imageviewwifi).getParent()).getChildAt(0)).getText().toString());
        set.findViewById(R.id.imageviewwifi).performClick();
        set.findViewById(R.id.imageviewdistance).performClick();
        set.findViewById(R.id.imageviewpush).performClick();
        SettingEntity s = setting();
        // After one tap each, wifi is 1 and distance and push are 0.
        assertEquals("wifi dis push", "1 0 0", s.getSettingWifi() + " " + s.getSettingDisModel() + " " + s.getSettingPushModel());
        // the volume bar (max: the music stream's), a tap at about a third
        SeekBar volume = set.findViewById(R.id.seekbarvolum);
        int max = volume.getMax();
        assertEquals(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC), max);
        long t = SystemClock.uptimeMillis();
        // A tap at one third of the track: x is the left padding plus a third of the width between
        // the paddings, y is the middle.
        float y = volume.getHeight() / 2f, x = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) / 3f;
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The progress must lie strictly inside 0..max, so the tap did move the bar.
        assertTrue(volume.getProgress() > 0 && volume.getProgress() < max);
        // The stored volume follows the bar's progress.
        assertEquals(volume.getProgress(), setting().getSettingVolume());
        set.findViewById(R.id.rippleviewabout).performClick();
        Intent about = started(a);
        // Class name and type are joined, so one check covers both: WebViewActivity with type 0.
        assertEquals(WebViewActivity.class.getName() + 0, about.getComponent().getClassName() + about.getIntExtra("type", -1));
        set.findViewById(R.id.rippleviewfeedback).performClick();
        // The feedback row is checked through the FeedbackAPI log line it writes.
        assertTrue(ShadowLog.getLogsForTag("FeedbackAPI").stream().anyMatch(l -> l.msg.startsWith("openFeedbackActivity")));
        assertEquals(View.VISIBLE, set.findViewById(R.id.rippleviewlogout).getVisibility());
        set.findViewById(R.id.rippleviewlogout).performClick();
        UserEntity u = AccountJobsTest.user();
        // Logout empties phone, name and description and sets sex to -1, which gives "|-1|".
        assertEquals("|-1|", u.getUserPhone() + "|" + u.getUserSex() + "|" + u.getUserName() + u.getUserDescribe());
        assertEquals(View.GONE, set.findViewById(R.id.rippleviewlogout).getVisibility());
        // The my tab offers login again, and the user's name is no longer shown.
        assertEquals(View.VISIBLE, a.myFragment.getView().findViewById(R.id.rv_login).getVisibility());
        assertFalse(shows(a, "小李"));
    }

    @Test
    public void updateCheckUpToDateOfferedAndForced() throws Exception {
        // Launched with no user; the update check does not need one.
        MainActivity a = launch(null, null, -1);
        View set = settingsPage(a);
        set.findViewById(R.id.rippleviewupdate).performClick();
        // With the default version the app reports it is up to date and shows no dialog.
        waitUntil(() -> shows(a, "您使用的已经是最新版本了！"));
        assertNull(ShadowDialog.getLatestDialog());
        // a newer version: asked first; 取消 leaves it, 更新 downloads the APK and opens the installer
        SERVER.setVersion(5, 0);
        set.findViewById(R.id.rippleviewupdate).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The checking toast is shown before the dialog.
        assertEquals("正在检测请稍候", ShadowToast.getTextOfLatestToast());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).containsAll(List.of("更新提示", "修复已知问题，提升稳定性。")));
        byText(ask.getWindow().getDecorView(), "取消").performClick();
        waitUntil(() -> !ask.isShowing());
        File apk = new File(Environment.getExternalStorageDirectory(), "phoneshow.apk");
        // After 300 ms with no file and no started activity, cancelling is shown to start nothing.
        settle(300);
        assertFalse(apk.exists());
        assertNull(shadowOf(a).getNextStartedActivity());
        set.findViewById(R.id.rippleviewupdate).performClick();
        // A new dialog, different from the cancelled one, must appear.
        waitUntil(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
        byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更新").performClick();
        Intent install = started(a);
        // The installer is a VIEW intent with the APK MIME type.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        long served = Files.size(Paths.get("stubs/server-data/media/phoneshow.apk"));
        // The APK on disk has the served size, and no ".tmp" file remains.
        assertEquals(served, apk.length());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "phoneshow.tmp").exists());
        // The progress bar's max is the file's full size in bytes.
        assertEquals(served, ((ProgressBar) set.findViewById(R.id.pb_download)).getMax());
        // a forced one downloads at once
        apk.delete();
        // Version 6 with the second argument 1 is forced: it downloads without asking.
        SERVER.setVersion(6, 1);
        Dialog last = ShadowDialog.getLatestDialog();
        set.findViewById(R.id.rippleviewupdate).performClick();
        assertEquals(Uri.fromFile(apk), started(a).getData());
        assertEquals(served, apk.length());
        // No new dialog was shown for the forced update.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /** The page a URL serves: {status, body}. */
    static String[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Codes below 400 are read from the input stream and others from the error stream, so a
        // failing page still returns its body.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] {String.valueOf(c.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    public void webPagesOfTheFiveTypesAreServed() throws Exception {
        // type 4 is opened from a carousel entry, with its gotoUrl and name
        JSONObject banner = new JSONObject(fetch(SERVER.base() + "/api102/video/carouselList.json")[1])
                .getJSONObject("data").getJSONArray("result").getJSONObject(1);
        // Each row holds type, expected title bar, URL path after the server base, and the served
        // page's heading.
        String[][] pages = { // type, title bar, URL path, title of the served page
                {"0", "关于蜂秀", "/api/about.html", "关于我们"},
                {"1", "注册协议", "/api/RegistrationAgreement.html", "用户注册协议"},
                {"2", "教程", "/api101/video/course.html?phoneModel=" + Build.BRAND, "使用教程"},
                {"3", "活动", "/api/activity.html", "活动"},
                {"4", banner.getString("name"), banner.getString("gotoUrl").substring(SERVER.base().length()), "新功能：@TA"}};
        for (String[] p : pages) {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("type", Integer.parseInt(p[0]));
            // Type 4 needs its URL and title passed in; the other types build theirs.
            if (p[0].equals("4")) {
                open.putExtra("gotourl", banner.getString("gotoUrl")).putExtra("toptitle", banner.getString("name"));
            }
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
            assertEquals(p[1], ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
            WebView view = web.findViewById(R.id.wv_huodong);
            // Each page is loaded with JavaScript enabled.
            assertTrue(view.getSettings().getJavaScriptEnabled());
            String url = shadowOf(view).getLastLoadedUrl();
            assertEquals(SERVER.base() + p[2], url);
            String[] served = fetch(url);
            // The type is the failure message, so a failing row names itself; each page must
            // return 200 with the expected heading.
            assertEquals(p[0], "200", served[0]);
            assertTrue(p[0], served[1].contains("<h1>" + p[3] + "</h1>"));
        }
    }
}
