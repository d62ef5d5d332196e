/*
 * Drives the local-videos screen from the home page's edit-video button and checks what its scan
 * lists, against media files written under the emulated external storage. Each file the screen
 * should treat as a video is first registered with the host's shadow decoders, so its duration,
 * size and frame are known; other files (a bare 21 MB file, text in an .mp4, a file in the app's
 * own works folder) are left to be skipped. Rows are brought into view with slow swipes. The row
 * buttons are then checked by the intents they start: play/pause on the video, "@" to MakeActivity
 * for a result, and the "more" popup's first item to ContactsActivity.
 */
package com.miletec;

import static com.miletec.MakeJobsTest.main;
import static com.miletec.MakeJobsTest.next;
import static com.miletec.MakeJobsTest.registerMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.LocalMediaActivity;
import com.miletec.Activitys.MakeActivity;
import com.miletec.Utils.TextureVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

/** The local videos screen (LocalMediaActivity), opened from the home page's "edit video". */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosJobsTest extends AppHost {

    /** A finger moving up by dy pixels over the view, slowly, and lifted after a pause. */
    static void swipeUp(View view, int dy) {
        // The finger goes down 20 px above the bottom edge. Twenty moves follow, 20 ms apart, each
        // dy/20 higher; for dy 400 that is 20 px per step, ending 400 px up at 400 ms. The finger
        // lifts at 1000 ms after a 600 ms rest, so the release velocity is near zero and the list
        // scrolls by the drag alone, without a fling.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() - 20;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - dy * i / 20f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - dy, 0));
        settle(100);
    }

    /**
     * Waits for the loading view to be GONE, so the returned screen has finished its scan and
     * filled (or emptied) its list.
     */
    static LocalMediaActivity open(MainActivity main) throws Exception {
        main.findViewById(R.id.rippleViewEditvideo).performClick();
        LocalMediaActivity local = next(main);
        waitUntil(() -> local.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        return local;
    }

    @Test
    public void scanListsSmallVideosWithSourceAndRowsPlayDubAndAt() throws Exception {
        MainActivity main = main();
        File sd = Environment.getExternalStorageDirectory();
        // Only ks1.mp4 and v2.mp4 are expected in the list. The own-works copy, the 21 MB file and
        // the text file are all absent from the two items asserted below.
        File kuaishou = raw(R.raw.default564897233, new File(sd, "gifshow/ks1.mp4"));
        File weishi = raw(R.raw.default564897234, new File(sd, "dcim/camera/v2.mp4"));
        registerMedia(kuaishou);
        registerMedia(weishi);
        registerMedia(raw(R.raw.default564897233, new File(sd, "phoneshow/opus/own.mp4")));   // the app's own
        File big = new File(sd, "movies/big.mp4");
        big.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // The file is 21 << 20 = 22,020,096 bytes, with no content and no decoder
            // registration.
            f.setLength(21 << 20);                                                  // 21 MB
        }
        File broken = new File(sd, "download/broken.mp4");                         // no video in it
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "not a video".getBytes());

        LocalMediaActivity local = open(main);
        RecyclerView list = local.findViewById(R.id.recyclerviewlocalmedia);
        waitUntil(() -> list.getChildCount() == 1);
        settle(100);
        assertEquals("[]", texts(list).toString());          // the row's video fills the screen: its texts are below
        // The first swipe brings the first row's texts on screen. The second, longer swipe reaches
        // the second row, and both readings are pooled, because only one row is laid out at a
        // time.
        swipeUp(list, 400);
        List<String> texts = texts(list);
        swipeUp(list, 1400);
        texts.addAll(texts(list));
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts.toString(), texts.contains("ks1.mp4") && texts.contains("来源：快手"));
        assertTrue(texts.toString(), texts.contains("v2.mp4") && texts.contains("来源：微视"));
        assertEquals(View.GONE, local.findViewById(R.id.iv_novalue).getVisibility());
        // The thumbnail cache name is the video path with every "/" removed, plus ".jpg". For
        // example, a/b/ks1.mp4 becomes abks1.mp4.jpg under cache/img_cache.
        assertTrue(new File(sd, "cache/img_cache/" + kuaishou.getPath().replaceAll("/", "") + ".jpg").length() > 0);

        View row = list.getChildAt(0);
        // The order of the two rows is not asserted, so the expected path is chosen by the first
        // row's title.
        String path = ((TextView) row.findViewById(R.id.textviewtitle)).getText().equals("ks1.mp4")
                ? kuaishou.getPath() : weishi.getPath();
        TextureVideoView video = row.findViewById(R.id.textureview);
        // The first tap starts playback and hides the play icon. The second tap on the same view
        // pauses it.
        video.performClick();
        waitUntil(() -> video.getState() == TextureVideoView.MediaState.PLAYING);
        assertEquals(View.GONE, row.findViewById(R.id.imv_video_play).getVisibility());
        video.performClick();
        assertEquals(TextureVideoView.MediaState.PAUSE, video.getState());

        assertEquals(View.GONE, row.findViewById(R.id.rippleviewshezhi).getVisibility()); // no "设置" that does nothing
        row.findViewById(R.id.rippleviewat).performClick();
        // "@" starts MakeActivity for a result with the row's path, form_Flag 0 and a thumbnail
        // file.
        Intent make = shadowOf(local).getNextStartedActivityForResult().intent;
        assertEquals(MakeActivity.class.getName(), make.getComponent().getClassName());
        assertEquals(path, make.getStringExtra("video_Path"));
        assertEquals(0, make.getIntExtra("form_Flag", -1));
        int width = local.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, make.getIntExtra("img_W", 0));
        // Integer arithmetic. For a screen width of 480, img_H is 480 * 320 / 180 = 153600 / 180 =
        // 853.
        assertEquals(width * 320 / 180, make.getIntExtra("img_H", 0));
        assertTrue(new File(make.getStringExtra("video_Img")).isFile());

        row.findViewById(R.id.rippleviewgengduo).performClick();
        // The popup is read back from the application shadow, since it is not reachable from the
        // row's views.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = popup.getContentView().findViewById(R.id.popuplist);
        View ta = menu.getAdapter().getView(0, null, menu);
        assertEquals(" TA ", ((TextView) ta.findViewById(R.id.popuptext)).getText().toString());
        // Choosing " TA " starts ContactsActivity without a result. It also finishes the local
        // screen and dismisses the popup.
        menu.performItemClick(ta, 0, 0);
        Intent contacts = shadowOf(local).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(path, contacts.getStringExtra("video_Path"));
        assertEquals(0, contacts.getIntExtra("form_Flag", -1));
        assertTrue(local.isFinishing());
        assertFalse(popup.isShowing());
    }

    @Test
    public void noVideoFoundShowsTheEmptyMark() throws Exception {
        // Four bytes that no registration describes, so the scan finds no playable video.
        File broken = new File(Environment.getExternalStorageDirectory(), "dcim/camera/broken.mp4");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), new byte[] {0, 0, 0, 8});                     // the host can't read it
        LocalMediaActivity local = open(main());
        assertEquals(View.VISIBLE, local.findViewById(R.id.iv_novalue).getVisibility());
        assertEquals(0, ((RecyclerView) local.findViewById(R.id.recyclerviewlocalmedia)).getAdapter().getItemCount());
    }
}
