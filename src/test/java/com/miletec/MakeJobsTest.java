/*
 * Tests dubbing in MakeActivity, where SoundActivity's chosen music replaces a video's sound, and
 * the music picker's play, expand and select behaviour. It also holds static helpers that the
 * other job tests import. registerMedia and registerMusic must run before the app opens a file,
 * because the shadow MediaPlayer and MediaMetadataRetriever know only the paths registered with
 * them. Activities are chained with next, and results are handed over by hand through
 * receiveResult. Output is checked with mp4parser: video samples kept, and sound samples counted
 * against the music looped or cut to the video's length.
 */
package com.miletec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.view.View;
import android.widget.TextView;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.miletec.Activitys.LocalMediaActivity;
import com.miletec.Activitys.MakeActivity;
import com.miletec.Activitys.SoundActivity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Utils.TextureVideoView;
import com.miletec.Utils.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Dubbing in MakeActivity and the music picker; also the helpers of the make/send tests. */
@RunWith(RobolectricTestRunner.class)
public class MakeJobsTest extends AppHost {

    // ---- dubbing ----

    /** Taps "配音" in the make screen, picks the group's music in SoundActivity and hands its result back. */
    static void dub(Activity make, int group) throws Exception {
        // The order matters. Open the picker, wait until its group rows exist, select one, then
        // deliver the picker's result to make by hand. After that the loading view shows its
        // merging text until the merge ends.
        make.findViewById(R.id.textViewChange).performClick();
        SoundActivity sound = next(make);
        ExpandableListView list = sound.findViewById(R.id.expandableListViewSound);
        // Waiting for more than group children ensures the row at index group has been laid out.
        // With no group expanded, child index equals group index.
        waitUntil(() -> list.getChildCount() > group);
        list.getChildAt(group).findViewById(R.id.imageViewSelect).performClick();
        assertTrue(sound.isFinishing());
        shadowOf(make).receiveResult(sound.getIntent(), shadowOf(sound).getResultCode(), shadowOf(sound).getResultIntent());
        assertEquals("正在合成……", ((TextView) make.findViewById(R.id.tv_atloadingtext)).getText().toString());
        waitUntil(() -> make.findViewById(R.id.ll_atloading).getVisibility() == View.GONE);
    }

    /**
     * Returns the first track whose handler matches ("vide" or "soun"), or null if the file has no
     * such track.
     */
    static Track track(File mp4, String handler) throws Exception {
        for (Track t : MovieCreator.build(mp4.getPath()).getTracks()) {
            if (t.getHandler().equals(handler)) return t;
        }
        return null;
    }

    static String title(int group) {
        // Uses the group-th key in AUDIOMAP's iteration order. This is the same order the picker
        // lists its groups in, as the picker test asserts.
        return new ArrayList<>(DensityUtil.AUDIOMAP.keySet()).get(group);
    }

    static File music(int group) {
        // The map's value is the music file's name, joined directly to the audio folder path.
        return new File(DensityUtil.PS_AUDIOLOCALPATH + DensityUtil.AUDIOMAP.get(title(group)));
    }

    static Set<String> names(String dir) {
        String[] names = new File(dir).list();
        // File.list gives null for a missing folder, which becomes an empty set so callers can
        // diff before and after.
        return names == null ? new HashSet<>() : new HashSet<>(List.of(names));
    }

    /** out keeps source's video; its sound is the music's samples, looped or cut to the video's whole seconds. */
    static void assertDubbed(File out, File source, File music, int seconds) throws Exception {
        AACTrackImpl aac = new AACTrackImpl(new FileDataSourceImpl(music));
        // musicSeconds is truncated to whole seconds and must be at least 1, or the divisions
        // below throw or give infinity.
        int musicSeconds = (int) (aac.getDuration() / aac.getTrackMetaData().getTimescale());
        int n = aac.getSamples().size();
        assertEquals(track(source, "vide").getSamples().size(), track(out, "vide").getSamples().size());
        Track sound = track(out, "soun");
        // Expected count is whole loops of the music times its sample count, plus the share of
        // samples for the leftover seconds, truncated. For 9 s of video, 4 s of music and n = 200,
        // that is 9/4 * 200 + (int)(200.0 / 4 * 1) = 400 + 50 = 450. For 3 s of video and 30 s of
        // music with n = 1300, it is 0 + (int)(1300.0 / 30 * 3) = 130.
        assertEquals(seconds / musicSeconds * n + (int) (1.0 * n / musicSeconds * (seconds % musicSeconds)),
                sound.getSamples().size());
        // Sample 5 must be byte-identical, showing the sound is the music's own encoded frames and
        // not re-encoded. The music needs at least six samples.
        assertEquals(aac.getSamples().get(5).asByteBuffer(), sound.getSamples().get(5).asByteBuffer());
    }

    @Test
    public void dubTwiceThenSubmitSavesTheWorkAndTheHomePageShowsMyWorks() throws Exception {
        MainActivity main = main();
        registerMusic();
        File dir = new File(Environment.getExternalStorageDirectory(), "gifshow");
        File source = raw(R.raw.default564897233, new File(dir, "ks1.mp4"));
        registerMedia(source);
        LocalMediaActivity local = LocalVideosJobsTest.open(main);
        RecyclerView rows = local.findViewById(R.id.recyclerviewlocalmedia);
        waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.rippleviewat).performClick();
        MakeActivity make = next(local);
        // The make screen shows its title, the source label taken from the gifshow folder, and the
        // file size.
        assertTrue(texts(make.getWindow().getDecorView()).containsAll(List.of("视频剪辑", "来源：快手", "0.01 MB")));
        TextureVideoView video = make.findViewById(R.id.textureview);
        make.findViewById(R.id.video_relativelayout).performClick();
        // Started here so that dub can be seen to pause it.
        waitUntil(() -> video.getState() == TextureVideoView.MediaState.PLAYING);

        dub(make, 0);                                                   // pauses the video first
        assertEquals(TextureVideoView.MediaState.PAUSE, video.getState());
        assertEquals("合成成功！", snackbar());
        // The dubbed output is written next to the source, so it is the one file in the folder
        // besides ks1.mp4.
        File[] first = dir.listFiles((d, n) -> !n.equals("ks1.mp4"));
        assertEquals(1, first.length);
        assertDubbed(first[0], source, music(0), 3);
        // The output must be registered before the second dub, which works on this latest output
        // rather than on ks1.mp4.
        registerMedia(first[0]);
        dub(make, 1);                                                   // on the last output
        assertEquals("合成成功！", snackbar());
        File[] both = dir.listFiles((d, n) -> !n.equals("ks1.mp4"));
        assertEquals(2, both.length);
        // listFiles gives no fixed order, so the new file is whichever entry differs from the
        // first output.
        File second = both[0].equals(first[0]) ? both[1] : both[0];
        assertDubbed(second, source, music(1), 3);
        byte[] work = Files.readAllBytes(second.toPath());

        // The works folder is listed before submitting so the single newly saved name can be found
        // by difference.
        Set<String> before = names(DensityUtil.PS_OPUSLOCALPATH);
        make.findViewById(R.id.rippleviewright).performClick();
        assertTrue(make.isFinishing());
        assertEquals(List.of("ks1.mp4"), List.of(dir.list()));                    // the intermediates are gone
        Set<String> saved = names(DensityUtil.PS_OPUSLOCALPATH);
        saved.removeAll(before);
        assertEquals(1, saved.size());
        // The saved work must be a byte copy of the last dub, not of the first.
        assertArrayEquals(work, Files.readAllBytes(new File(DensityUtil.PS_OPUSLOCALPATH, saved.iterator().next()).toPath()));

        // MakeActivity's result makes the local screen finish with 1021. Passing that on to main
        // switches to page 3 and to the second page of the "my" tab.
        shadowOf(local).receiveResult(make.getIntent(), shadowOf(make).getResultCode(), shadowOf(make).getResultIntent());
        assertTrue(local.isFinishing());
        assertEquals(1021, shadowOf(local).getResultCode());
        shadowOf(main).receiveResult(local.getIntent(), 1021, shadowOf(local).getResultIntent());
        waitUntil(() -> main.mviewPager.getCurrentItem() == 3 && main.myFragment.mPager.getCurrentItem() == 1);
    }

    @Test
    public void unchangedSubmitIsRefusedAFailedSaveKeepsTheDubAndBackRemovesIt() throws Exception {
        registerMusic();
        File source = raw(R.raw.default564897234, new File(Environment.getExternalStorageDirectory(), "tencent/micromsg/wx.mp4"));
        registerMedia(source);
        // Opened directly, not through the local list; the tencent/micromsg folder gives the
        // source label checked next.
        MakeActivity make = makeFor(source);
        assertTrue(texts(make.getWindow().getDecorView()).contains("来源：微信"));
        make.findViewById(R.id.rippleviewright).performClick();
        // Submitting before any dub is refused and the screen stays open.
        assertEquals("当前视频未修改无需保存", snackbar());
        assertFalse(make.isFinishing());

        dub(make, 2);
        File[] dubbed = source.getParentFile().listFiles((d, n) -> !n.equals("wx.mp4"));
        assertEquals(1, dubbed.length);
        File works = new File(DensityUtil.PS_OPUSLOCALPATH), aside = new File(works + ".aside");
        // renameTo is false when the works folder does not exist, and then there is nothing to
        // restore afterwards.
        boolean had = works.renameTo(aside);
        try {
            Files.write(works.toPath(), new byte[0]);                              // a file where the works folder goes
            make.findViewById(R.id.rippleviewright).performClick();
            assertEquals("文件保存失败", snackbar());
        } finally {
            works.delete();
            if (had) aside.renameTo(works);
        }
        assertFalse(make.isFinishing());
        // A failed save keeps the dubbed file. Only back removes it, and back always leaves the
        // source.
        assertTrue(dubbed[0].exists());
        make.findViewById(R.id.rippleviewback).performClick();
        assertTrue(make.isFinishing());
        assertFalse(dubbed[0].exists());
        assertTrue(source.exists());
    }

    @Test
    public void musicLoopsOverALongerVideoAndMusicThatIsNoAacFails() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "dcim/camera");
        Track v = track(raw(R.raw.default564897233, new File(dir, "a.mp4")), "vide");
        Movie movie = new Movie();
        // Appending the same video track three times gives a video three times as long, with no
        // sound track. assertDubbed then expects 9 whole seconds.
        movie.addTrack(new AppendTrack(v, v, v));
        File nine = new File(dir, "nine.mp4");
        try (FileOutputStream out = new FileOutputStream(nine)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        registerMedia(nine);
        // The ".acc" name sends registerMedia down its AAC branch.
        File music = raw(R.raw.ps5, new File(c.getCacheDir(), "ps5.acc"));
        registerMedia(music);
        String made = DensityUtil.VideoCountAudioSynthesis(c, nine.getPath(), music.getPath());
        assertDubbed(new File(made), nine, music, 9);                               // twice and a quarter
        File noise = new File(c.getCacheDir(), "ps6.acc");
        Files.write(noise.toPath(), "no music".getBytes());
        assertNull(DensityUtil.VideoCountAudioSynthesis(c, nine.getPath(), noise.getPath()));
        // The folder holds a.mp4 and nine.mp4 plus one more entry, so the failing call leaves no
        // extra file there.
        assertEquals(3, dir.list().length);
    }

    // ---- the music picker ----

    @Test
    public void musicListPlaysTheExpandedPieceTogglesItAndReturnsTheSelectedOne() throws Exception {
        registerMusic();
        File copy = music(2);
        copy.getParentFile().mkdirs();
        // An empty file where a music copy belongs; the picker must overwrite it with the full
        // resource, as the byte comparison below shows.
        Files.write(copy.toPath(), new byte[0]);                                   // left empty by a broken copy
        SoundActivity sound = Robolectric.buildActivity(SoundActivity.class).setup().get();
        ExpandableListView list = sound.findViewById(R.id.expandableListViewSound);
        // Ten collapsed groups, one row each, titled in AUDIOMAP key order.
        waitUntil(() -> list.getChildCount() == 10);
        assertEquals(new ArrayList<>(DensityUtil.AUDIOMAP.keySet()), texts(list));

        // Expanding group 2 adds its child row at child index 3, making 11.
        list.performItemClick(list.getChildAt(2), 2, 0);
        waitUntil(() -> list.getChildCount() == 11);
        Context c = RuntimeEnvironment.getApplication();
        // The raw resource is found by the copy's name up to the first dot, then written to a temp
        // file to compare bytes.
        File ps = raw(c.getResources().getIdentifier(copy.getName().split("\\.")[0], "raw", c.getPackageName()),
                File.createTempFile("raw", ".aac"));
        assertArrayEquals(Files.readAllBytes(ps.toPath()), Files.readAllBytes(copy.toPath()));
        View row = list.getChildAt(3);
        SeekBar bar = row.findViewById(R.id.seekBarSound);
        ImageView play = row.findViewById(R.id.imageViewPlay);
        AACTrackImpl aac = new AACTrackImpl(new FileDataSourceImpl(ps));
        // The seek bar's max is the music's length in milliseconds: duration * 1000 / timescale.
        assertEquals(aac.getDuration() * 1000 / aac.getTrackMetaData().getTimescale(), bar.getMax());
        // One second of main-looper time must advance progress by at least 900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(bar.getProgress() >= 900);
        // Rebinding the rows must not restart or stop the piece. Progress stays at 900 or more on
        // the rebound row.
        list.invalidateViews();                                                     // rows bound again: the piece plays on
        layout(sound);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SeekBar) list.getChildAt(3).findViewById(R.id.seekBarSound)).getProgress() >= 900);
        // A playing piece shows sbofang. One tap shows szanting; the next shows sbofang again and
        // resets progress to 0.
        assertEquals(R.mipmap.sbofang, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.mipmap.szanting, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.mipmap.sbofang, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(0, bar.getProgress());

        // Group 4's music is made to throw IOException on setDataSource by Uri, so expanding it
        // cannot play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(c, Uri.fromFile(music(4))), new IOException("unreadable"));
        // With group 2 expanded the flat order is groups 0, 1, 2, child, 3, 4, so position 5 is
        // group 4.
        list.performItemClick(list.getChildAt(5), 5, 0);                            // another piece, that can't be played
        waitUntil(() -> list.isGroupExpanded(4) && !list.isGroupExpanded(2));
        // With group 2 collapsed and group 4 expanded, group 4's row is back at child index 4.
        // Selecting works even though playing failed.
        list.getChildAt(4).findViewById(R.id.imageViewSelect).performClick();
        assertTrue(sound.isFinishing());
        assertEquals(11, shadowOf(sound).getResultCode());
        // Result code 11 carries the music's file name, not its full path, under "soundurl".
        assertEquals(DensityUtil.AUDIOMAP.get(title(4)), shadowOf(sound).getResultIntent().getStringExtra("soundurl"));
    }

    @Test
    public void aVideoUnderXiaokaxiusFolderShowsItsSource() throws Exception {
        File source = raw(R.raw.default564897234, new File(Environment.getExternalStorageDirectory(), "dcim/camera/xiaokaxiu/x.mp4"));
        registerMedia(source);
        MakeActivity make = makeFor(source);
        assertTrue(texts(make.getWindow().getDecorView()).contains("来源：小咖秀"));
    }

    /** The dubbing screen opened on source with the extras the local videos list sends, its thumbnail missing. */
    private static MakeActivity makeFor(File source) {
        // Same extras as the local list's "@" sends, but the thumbnail path points to no file and
        // the size is fixed at 720 by 1280.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MakeActivity.class).putExtra("video_Path", source.getPath())
                .putExtra("form_Flag", 0).putExtra("video_Img", "/sdcard/none.jpg").putExtra("img_W", 720).putExtra("img_H", 1280);
        return Robolectric.buildActivity(MakeActivity.class, open).setup().get();
    }

    // ---- helpers shared by LocalVideosJobsTest, MakeJobsTest and SendJobsTest ----

    /** Tells the host's decoders what f holds, for f's own path. */
    static void registerMedia(File f) throws Exception {
        // Registers the file under its own path.
        registerMedia(f, f);
    }

    /**
     * Tells the host's decoders what f holds (read with mp4parser), for the path as: its length for
     * MediaPlayer (by path and by Uri); for an mp4 also width, height and a frame for MediaMetadataRetriever.
     */
    static void registerMedia(File f, File as) throws Exception {
        // ms becomes the longest track's length. For a track of duration 90000 at timescale 30000
        // it is 90000 * 1000 / 30000 = 3000.
        long ms = 0;
        // Only names ending in .mp4 are parsed as MP4; anything else must be raw AAC or
        // AACTrackImpl fails.
        if (f.getName().endsWith(".mp4")) {
            for (Track t : MovieCreator.build(f.getPath()).getTracks()) {
                ms = Math.max(ms, t.getDuration() * 1000 / t.getTrackMetaData().getTimescale());
                if (t.getHandler().equals("vide")) {
                    String p = as.getPath();
                    ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                            String.valueOf((int) t.getTrackMetaData().getWidth()));
                    ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                            String.valueOf((int) t.getTrackMetaData().getHeight()));
                    Bitmap frame = Bitmap.createBitmap((int) t.getTrackMetaData().getWidth(),
                            (int) t.getTrackMetaData().getHeight(), Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.rgb(40, 120, 200));
                    // A solid frame at time 1, sized like the video, so thumbnails made from it
                    // are non-empty.
                    ShadowMediaMetadataRetriever.addFrame(p, 1, frame);
                }
            }
        } else {
            AACTrackImpl aac = new AACTrackImpl(new FileDataSourceImpl(f));
            ms = aac.getDuration() * 1000 / aac.getTrackMetaData().getTimescale();
        }
        // The second argument is the preparation delay, here none.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) ms, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(as.getPath()), info);
        // The same info is keyed both by path and by file Uri, because the app may open a file
        // either way.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(as)), info);
    }

    /** The music-file copies SoundActivity makes (phoneshow/audio/psN.acc), registered as their raw AAC. */
    static void registerMusic() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Each AUDIOMAP value is a file name. Its raw resource is copied to a temp file to be
        // parsed, but registered under the path of the copy SoundActivity will make.
        for (String name : DensityUtil.AUDIOMAP.values()) {
            File tmp = raw(c.getResources().getIdentifier(name.split("\\.")[0], "raw", c.getPackageName()),
                    File.createTempFile("music", ".aac"));
            registerMedia(tmp, new File(DensityUtil.PS_AUDIOLOCALPATH + name));
        }
    }

    /** Builds and shows the activity that from started (the latest not yet taken), with its intent. */
    static <T extends Activity> T next(Activity from) throws Exception {
        // Takes the next started intent off the queue, so each call moves on by one; a second call
        // on the same activity gets a later start or fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        return open(intent);
    }

    /** The app as the user starts it: MainActivity, after its first-run seeding. */
    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first-run work finish before the test goes on.
        settle(500);
        return main;
    }

    /** The state a finished SMS login leaves: the stored user has the phone. */
    static void login(String phone) throws Exception {
        // Reads the stored user, replaces only the phone and writes it back; the other fields keep
        // their stored values.
        UserEntity user = read(UserEntity.PS_USERS);
        user.setUserPhone(phone);
        write(UserEntity.PS_USERS, user);
    }
}
