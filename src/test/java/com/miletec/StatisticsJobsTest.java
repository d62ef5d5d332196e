/*
 * Checks the statistics lines that the stub server records from the app, both for a play and a set
 * made in the offline cache screen and for direct calls to NetworkUtil's two statistics senders.
 * The server keeps each entry as a string prefixed "app:<user>," or "call:<user>,". recorded
 * strips that prefix, so the assertions compare only the comma-separated fields. Reports arrive
 * asynchronously and in no fixed order, so each test first waits for a count and then sorts the
 * lines before comparing them.
 */
package com.miletec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.miletec.Activitys.LocalCacheActivity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.TextureVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

/** What the app reports to the server, in the protocol's form (api.md §15, §16). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A play and a set in the offline cache reach the server as types 1 and 4. */
    @Test
    public void aPlayAndASetInTheOfflineCacheAreRecordedByTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<VideoEntity> videos = read(VideoEntity.PS_VIDEOS);
        // Adds video 104 to the stored list, with local files copied from the stub media, so the
        // offline cache gets a row besides the seeded one.
        VideoEntity v = new VideoEntity();
        v.setVideoId(104);
        v.setVideoTitle("经典电影片段混剪");
        v.setVideoLocalPathVideo("104.mp4");
        v.setVideoLocalPathImage("104.jpg");
        v.setVideoGotoUrl("");
        v.setVideoDownload(1);
        v.setVideoWidth(720);
        v.setVideoHeight(540);
        videos.add(v);
        write(VideoEntity.PS_VIDEOS, videos);
        // The copied file names must match the local paths set on the entity above;
        // REPLACE_EXISTING lets a rerun overwrite copies left from an earlier run.
        Files.copy(new File("stubs/server-data/media/clip-blue.mp4").toPath(), new File(DensityUtil.PS_VIDEOLOCALPATH + "104.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("stubs/server-data/media/clip-blue.jpg").toPath(), new File(DensityUtil.PS_IMAGELOCALPATH + "104.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);

        main.findViewById(R.id.rippleViewDownload).performClick();
        // Robolectric records the started intent but does not launch it, so the test builds
        // LocalCacheActivity itself from that intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalCacheActivity.class.getName(), open.getComponent().getClassName());
        LocalCacheActivity cache = Robolectric.buildActivity(LocalCacheActivity.class, open).setup().get();
        RecyclerView list = cache.findViewById(R.id.recyclerviewlocalcache);
        // Rows are bound asynchronously, so the test waits until a row with video 104's title is
        // attached.
        waitUntil(() -> row(list, "经典电影片段混剪") != null);
        View row = row(list, "经典电影片段混剪");
        String user = ((UserEntity) read(UserEntity.PS_USERS)).getUserId();

        TextureVideoView player = row.findViewById(R.id.textureview);
        player.performClick();
        waitUntil(() -> player.getState() == TextureVideoView.MediaState.PLAYING);
        row.findViewById(R.id.rippleviewshezhi).performClick();
        // The set takes effect at once, with no download to wait for, because the files are
        // already stored locally.
        assertEquals(104, setting().getSettingVideoId());
        // Lower bound for the play's end time; the check below allows 1000 ms of slack under it.
        long before = System.currentTimeMillis();
        // the row's surface goes away (on a phone the renderer reports it when the row leaves)
        player.onSurfaceTextureDestroyed(null);
        // Exactly two reports are expected: type 4 for the set and type 1 for the play.
        waitUntil(() -> reports(user).size() == 2);
        // Sorted as strings, "1,..." comes before "4,...", so index 0 is the play and index 1 the
        // set.
        List<String> r = reports(user).stream().sorted().collect(Collectors.toList());
        // A set report leaves its two time fields empty, which gives the trailing ",,".
        assertEquals("4,1,104,,", r.get(1));
        String[] play = r.get(0).split(",");
        assertEquals("1,1,104", play[0] + "," + play[1] + "," + play[2]);
        // The play's fourth and fifth fields are millisecond timestamps: the start is no later
        // than the end, and the end is no earlier than a second before the surface was destroyed.
        assertTrue(Long.parseLong(play[3]) <= Long.parseLong(play[4]) && Long.parseLong(play[4]) >= before - 1000);
    }

    /** Each report type's fields, the unused type 2, the call form, and a report with no stored user. */
    @Test
    public void eachReportTypeHasTheProtocolsFieldsAndNoUserGivesAnEmptyFirstField() throws Exception {
        // Sent before any user is stored, so the user field is empty and the recorded line begins
        // "app:,"; the 1 after the type appears without being passed in.
        NetworkUtil.PhoneShowStatistics(app, 3, 9301, null);
        waitUntil(() -> SERVER.statistics().contains("app:,3,1,9301,,"));

        UserEntity user = new UserEntity();
        // A per-run unique user id keeps this test's reports apart from other entries on the
        // shared server.
        user.setUserId("u-" + System.nanoTime());
        write(UserEntity.PS_USERS, user);
        String u = user.getUserId();
        // Sends types 1 to 5 for one video id, with a start time given only to type 1.
        NetworkUtil.PhoneShowStatistics(app, 1, 9302, "1700000000000");
        NetworkUtil.PhoneShowStatistics(app, 2, 9302, null);
        NetworkUtil.PhoneShowStatistics(app, 3, 9302, null);
        NetworkUtil.PhoneShowStatistics(app, 4, 9302, null);
        NetworkUtil.PhoneShowStatistics(app, 5, 9302, null);
        NetworkUtil.ConversationStatistics(app, 9302, "1700000000000", "1700000009000", 1, 0);
        NetworkUtil.ConversationStatistics(app, 9303, "1700000000000", "1700000005000", 0, 1);
        // Five app reports and two call reports are waited for together, because they arrive out
        // of order.
        waitUntil(() -> reports(u).size() == 5 && calls(u).size() == 2);
        List<String> r = reports(u).stream().sorted().collect(Collectors.toList());
        // Type 1 carries the given start time and a 13-digit end time filled in by the sender;
        // type 2 has one timestamp field, so its line is shorter than the others.
        assertTrue(r.get(0).matches("1,1,9302,1700000000000,\\d{13}"));
        assertTrue(r.get(1).matches("2,1,9302,\\d{13}"));
        // Types 3, 4 and 5 leave both time fields empty.
        assertEquals(List.of("3,1,9302,,", "4,1,9302,,", "5,1,9302,,"), r.subList(2, 5));
        // Call reports keep the arguments in order: video id, start, end and the two flags.
        assertEquals(List.of("9302,1700000000000,1700000009000,1,0", "9303,1700000000000,1700000005000,0,1"),
                calls(u).stream().sorted().collect(Collectors.toList()));
    }

    // ---- helpers ----

    private static View row(RecyclerView list, String title) {
        // Scans only the attached children, so a row scrolled out of view is not found and the
        // method returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.textviewtitle)).getText().toString())) return row;
        }
        return null;
    }

    /** The app statistics the server recorded for a user, without the user field. */
    private static List<String> reports(String user) {
        // The trailing comma in the prefix stops one user id from matching another id that starts
        // with it.
        return recorded("app:" + user + ",");
    }

    private static List<String> calls(String user) {
        return recorded("call:" + user + ",");
    }

    private static List<String> recorded(String prefix) {
        // Keeps the records that start with the prefix and cuts the prefix off; an empty list
        // means nothing has been recorded yet.
        return SERVER.statistics().stream().filter(s -> s.startsWith(prefix)).map(s -> s.substring(prefix.length()))
                .collect(Collectors.toList());
    }
}
