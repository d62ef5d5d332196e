/*
 * Runs the call-show service under Robolectric and checks what each phone call state makes it do.
 * Each test first starts the app through `startPhoneService`, since the service is only reachable
 * after the app's broadcast. It then stores contacts, videos, call videos or settings and drives
 * call states through the shadowed `TelephonyManager`. Next it reads the single overlay window the
 * service adds to the `WindowManager`, along with audio volume, sensor listeners and started
 * activities. Last, `calls` reads what the service reported to the test server. The `app`, `phone`
 * and `audio` fields are the shared handles that every test and helper works on.
 */
package com.miletec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.miletec.Entitys.CallVideoEntity;
import com.miletec.Entitys.ContactEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Services.PhoneService;
import com.miletec.Utils.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** The call-show service, started by the app's broadcast, driven by the phone's call states. */
@RunWith(RobolectricTestRunner.class)
public class CallShowJobsTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void incomingCallShowsTheCallersVideoNameAndNumberAndIsReported() throws Exception {
        // The service must be running before any call state is set; otherwise no listener sees the
        // ringing.
        startPhoneService();
        addVideo(104, "经典电影片段混剪");
        ContactEntity lisi = new ContactEntity();
        lisi.setContactPhone("139 0013 9000");
        // The contact is stored with spaces and no country code, while the call arrives as "+86…".
        // The asserted name shows that the service still matches the two.
        lisi.setContactVideoId(104);
        List<ContactEntity> contacts = new ArrayList<>();
        contacts.add(lisi);
        write(ContactEntity.PS_CONTACTS, contacts);
        setting(s -> s.setSettingRingModel(1));
        // A known starting volume of 3 lets the test check that ringing raises the music stream to
        // its maximum and that closing the window restores 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        call(TelephonyManager.CALL_STATE_RINGING, "+8613900139000");
        View window = overlay();
        assertEquals(List.of("李四", "+8613900139000", "来电", "点击关闭"), texts(window));
        assertTrue(videoOf(window).endsWith("/104.mp4"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // With ring model 1 there is no drag target. A click on the second panel is what closes
        // the window.
        window.findViewById(R.id.relativeLayoutRingmodel2).performClick();
        assertNull(overlayOrNull());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        call(TelephonyManager.CALL_STATE_IDLE, null);

        // 张三 has no video of his own: the default one; answering closes the window
        call(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        window = overlay();
        assertEquals(List.of("张三", "138 0013 8000", "来电", "点击关闭"), texts(window));
        assertTrue(videoOf(window).endsWith("/default564897233.mp4"));
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertNull(overlayOrNull());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        call(TelephonyManager.CALL_STATE_IDLE, null);
        // Reports reach the server asynchronously, so the test waits for both before reading them.
        // Incoming calls carry 1 in the middle field; the outgoing tests below get 0.
        waitUntil(() -> calls().size() == 2);
        assertEquals("104,1,0", calls().get(0));
        assertEquals("3047,1,0", calls().get(1));
    }

    @Test
    public void theServiceIsStartedAgainEveryMinuteAndWhenDestroyed() {
        PhoneService service = startPhoneService();
        // A minute tick broadcast and the service's own `onDestroy` must each queue a new start of
        // `PhoneService`. The looper is idled after each so that the start is recorded.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachRingStyleClosesTheWindowByItsOwnGestureOnly() {
        startPhoneService();
        // At density 1 this is 240 px. The short drag then moves 120 px and does not close the
        // window, while the long one moves 245 px, just past the full width, and does.
        int px240dp = DensityUtil.dip2px(app, 240);
        String[] numbers = {"13600136000", "13500135000", "13800138000", "13700137000"};
        // Models 0 to 3 each get their own number and their own close gesture. After each window
        // closes, an idle state ends the call before the next ring.
        for (int model = 0; model < 4; model++) {
            int m = model;
            setting(s -> s.setSettingRingModel(m));
            call(TelephonyManager.CALL_STATE_RINGING, numbers[model]);
            View window = overlay();
            View target;
            float[][] shortMove, longMove;
            if (model == 0) {
                target = window.findViewById(R.id.imageViewRingmodelgo1);
                shortMove = new float[][] {{10, 10}, {10 + px240dp / 2f, 10}};
                longMove = new float[][] {{10, 10}, {10 + px240dp + 5, 10}};
            } else if (model == 2 || model == 3) {
                target = window.findViewById(R.id.touchDiv);
                // The vertical pair drags upward by 150 px (kept open) and by 250 px (closed).
                shortMove = new float[][] {{300, 800}, {300, 650}};
                longMove = new float[][] {{300, 800}, {300, 550}};
            } else {
                target = null;
                shortMove = longMove = null;
            }
            // Model 3 shows a title text instead of the three panels. Models 0 to 2 show exactly
            // the panel whose index matches the model and hide the other two.
            if (model == 3) {
                assertEquals("来电秀", ((android.widget.TextView) window.findViewById(R.id.tv_phonecoming)).getText());
            } else {
                int[] panels = {R.id.relativeLayoutRingmodel1, R.id.relativeLayoutRingmodel2, R.id.relativeLayoutRingmodel3};
                for (int i = 0; i < 3; i++) {
                    assertEquals(i == model ? View.VISIBLE : View.GONE, window.findViewById(panels[i]).getVisibility());
                }
            }
            // Model 1 has no draggable target: a tap on the touch area must leave the window open,
            // and only the second panel closes it.
            if (target == null) {
                window.findViewById(R.id.touchDiv).performClick();
                assertSame(window, overlay());
                window.findViewById(R.id.relativeLayoutRingmodel2).performClick();
            } else {
                drag(target, shortMove);
                assertSame(window, overlay());
                drag(target, longMove);
            }
            assertNull("model " + model, overlayOrNull());
            call(TelephonyManager.CALL_STATE_IDLE, null);
        }
        // Four closed rings must produce four reports.
        waitUntil(() -> calls().size() == 4);
    }

    @Test
    public void outgoingCallShowsADownloadedCallVideoClosedByTheProximitySensorOrADrag() {
        startPhoneService();
        // The stored list is extended rather than replaced. A download of 1 marks 446 as
        // available; -1 marks 104 as not downloaded.
        List<CallVideoEntity> list = read(CallVideoEntity.PS_CALLVIDEOS);
        list.add(callVideo(446, 1, "", ""));
        list.add(callVideo(104, -1, "", ""));
        write(CallVideoEntity.PS_CALLVIDEOS, list);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor has to exist on the shadow `SensorManager` for the service to
        // register a listener on it.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);

        dial("13800138000");
        View window = overlay();
        assertEquals(List.of("张三", "138 0013 8000", "来电秀"), texts(window));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Integer arithmetic multiplies before dividing. For example, a 320-pixel-wide screen
        // gives 320*540/720 = 240, plus 21 dp in pixels.
        assertEquals(width * 540 / 720 + DensityUtil.dip2px(app, 21), params.height);
        assertEquals(android.view.Gravity.TOP, params.gravity);
        assertTrue(videoOf(window).endsWith("/default564897233.mp4"));
        call(TelephonyManager.CALL_STATE_RINGING, "13800138000"); // a second call during this one: no window of its own
        assertSame(window, overlay());
        // A proximity value of 5 leaves the window open; a value of 0 closes it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {5}).setTimestamp(1).build());
        assertSame(window, overlay());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {0}).setTimestamp(2).build());
        assertNull(overlayOrNull());
        call(TelephonyManager.CALL_STATE_IDLE, null);

        // a call to another number shows that one; without 3047, only 446 is downloaded: it is shown; the sensor setting off, a drag closes it
        list.remove(0);
        write(CallVideoEntity.PS_CALLVIDEOS, list);
        setting(s -> s.setSettingDisModel(0));
        dial("+8613900139000");
        window = overlay();
        assertEquals(List.of("李四", "+8613900139000", "来电秀"), texts(window));
        // With the distance setting at 0, no sensor listener is registered for this call.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(videoOf(window).endsWith("/446.mp4"));
        // Moving 150 px right and 50 px down is not enough to close the window. The next drag, 280
        // px to the left, closes it.
        drag(window.findViewById(R.id.touchDiv), new float[][] {{300, 300}, {450, 350}});
        assertSame(window, overlay());
        drag(window.findViewById(R.id.touchDiv), new float[][] {{300, 300}, {50, 300}, {20, 300}});
        assertNull(overlayOrNull());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        waitUntil(() -> calls().size() == 2);
        assertEquals(List.of("3047,0,0", "446,0,0"), calls());
    }

    @Test
    public void afterAnAdvertCallItsImageCountsDownAndATapOpensItsLink() throws Exception {
        startPhoneService();
        List<CallVideoEntity> list = new ArrayList<>();
        list.add(callVideo(900, 1, "http://ads.example/a.jpg", "http://ads.example/shop"));
        write(CallVideoEntity.PS_CALLVIDEOS, list);
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        new File(DensityUtil.PS_IMAGELOCALPATH).mkdirs();
        // The file name must match the `"ad" + id + ".png"` local path that `callVideo` gives
        // entry 900.
        try (FileOutputStream out = new FileOutputStream(DensityUtil.PS_IMAGELOCALPATH + "ad900.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Going off hook without a dialed number still opens a call window. The idle state that
        // follows replaces it with a separate advert window.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        View callWindow = overlay();
        call(TelephonyManager.CALL_STATE_IDLE, null);
        View ad = overlay();
        assertNotSame(callWindow, ad);
        assertEquals(List.of("5", "关闭"), texts(ad));
        // The countdown is only checked once the image has been set as the view's background.
        waitUntil(() -> ad.findViewById(R.id.adImageView).getBackground() != null);
        // Each simulated second lowers the counter by one, here from 5 to 4.
        tick(1);
        assertEquals("4", texts(ad).get(0));
        // A tap on the advert starts an `ACTION_VIEW` activity for the goto URL. One more second
        // then closes the advert.
        ad.findViewById(R.id.touchDiv).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ads.example/shop", browser.getDataString());
        tick(1);
        assertNull(overlayOrNull());

        // the close button: no report; a countdown run out: reported without the jump
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        // The close button removes the advert at once. The expected report list below holds no
        // entry for it.
        overlay().findViewById(R.id.relativeLayout2).performClick();
        assertNull(overlayOrNull());
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        // Six seconds outlast the countdown of 5, so the advert closes on its own.
        tick(6);
        assertNull(overlayOrNull());
        waitUntil(() -> calls().size() == 2);
        // The tap is reported with 1 in the last field, while the run-out countdown is reported
        // with 0.
        assertEquals(List.of("900,0,1", "900,0,0"), calls());
    }

    @Test
    public void withCallShowOffNoWindowOpensAndNothingIsReported() {
        startPhoneService();
        setting(s -> s.setSettingPsModel(0));
        // A volume of 2 is checked afterwards to show that ringing with call show off leaves it
        // untouched.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        call(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        assertNull(overlayOrNull());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertNull(overlayOrNull());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        // Nothing is expected to arrive, so the test lets 300 ms pass before checking that no
        // report was sent.
        settle(300);
        assertTrue(calls().isEmpty());
    }

    @Test
    public void aRingClosesTheCountingAdvertAndWithCallShowOffNoAdvertFollows() {
        startPhoneService();
        List<CallVideoEntity> list = new ArrayList<>();
        list.add(callVideo(900, 1, "http://ads.example/a.jpg", "http://ads.example/shop"));
        write(CallVideoEntity.PS_CALLVIDEOS, list);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        View ad = overlay();
        // A ring while the advert counts down closes the advert and opens the ring window.
        call(TelephonyManager.CALL_STATE_RINGING, "13800138000");
        View ring = overlay();
        assertNotSame(ad, ring);
        // After six seconds the advert's countdown has not touched the ring window.
        tick(6);
        assertSame(ring, overlay());
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        setting(s -> s.setSettingPsModel(0));
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(overlayOrNull());
    }

    @Test
    public void aDraggedAwayCallWindowLeavesNoSensorListenerAndWithNoVideoDownloadedNoneOpens() {
        startPhoneService();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        dial("13800138000");
        // Dragging 280 px left closes the window, and the sensor listener must go with it.
        drag(overlay().findViewById(R.id.touchDiv), new float[][] {{300, 300}, {20, 300}});
        assertNull(overlayOrNull());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        call(TelephonyManager.CALL_STATE_IDLE, null);

        List<CallVideoEntity> list = new ArrayList<>();   // a new list, not downloaded yet
        list.add(callVideo(104, -1, "", ""));
        write(CallVideoEntity.PS_CALLVIDEOS, list);
        // The only listed video is marked -1, so no window opens for this dial. The report list
        // keeps only the first call.
        dial("13800138000");
        assertNull(overlayOrNull());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        settle(300);
        assertEquals(List.of("3047,0,0"), calls());
    }

    // ---- helpers ----

    /** Starts the app as the user does; the app's broadcast starts PhoneService, created here as the system does. */
    private PhoneService startPhoneService() {
        // Setting up `MainActivity` sends the app's broadcast, which requests the service start
        // read below.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
        // The service is built from the intent the app actually sent, then created and started
        // with flags 0 and start id 1.
        return Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1).get();
    }

    private void call(int state, String number) {
        shadowOf(phone).setCallState(state, number);
        // Idling the main looper delivers the state change to the service's listener before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dials the number: the system's outgoing-call broadcast, then the call goes off hook. */
    private void dial(String number) {
        // The outgoing-call broadcast carries the number, and the service learns it from that
        // broadcast. The off-hook state is set only after the broadcast has been delivered.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        shadowOf(Looper.getMainLooper()).idle();
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
    }

    private static void tick(int seconds) {
        // Advancing the looper clock runs timers such as the advert's one-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View overlayOrNull() {
        // Idling first applies any pending window additions or removals.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
                .filter(v -> v.getLayoutParams() instanceof WindowManager.LayoutParams
                        && (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST
                        || ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT))
                .collect(Collectors.toList());
        // Only toast or system-alert windows count as overlays. More than one at a time fails the
        // test, so a new window must replace the old one rather than stack on it.
        assertTrue(views.size() <= 1);
        return views.isEmpty() ? null : views.get(0);
    }

    private View overlay() {
        View view = overlayOrNull();
        assertNotNull("no overlay window", view);
        return view;
    }

    private static String videoOf(View window) {
        return shadowOf((VideoView) window.findViewById(R.id.videoView)).getVideoURIString();
    }

    private static void drag(View view, float[][] points) {
        // `ACTION_DOWN` goes at the first point and `ACTION_MOVE` at each later point, 10 ms
        // apart. `ACTION_UP` comes 100 ms after the down event at the last point, and the looper
        // is then idled so a closing window is removed.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, last[0], last[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calls the server recorded for this run's user: videoId,converType,isJumpTo. */
    private List<String> calls() {
        // A record looks like "call:<userId>,a,b,c,d,e". Records for other users are dropped by
        // the prefix. The second and third fields must not decrease, and the result keeps the
        // first, fourth and fifth fields, for example "call:7,104,1,2,1,0" becomes "104,1,0".
        String prefix = "call:" + ((UserEntity) read(UserEntity.PS_USERS)).getUserId() + ",";
        return SERVER.statistics().stream().filter(s -> s.startsWith(prefix)).map(s -> {
            String[] f = s.substring(prefix.length()).split(",");
            assertTrue(Long.parseLong(f[1]) <= Long.parseLong(f[2]));
            return f[0] + "," + f[3] + "," + f[4];
        }).collect(Collectors.toList());
    }

    private void setting(Consumer<SettingEntity> change) {
        // The current settings are read, changed by the caller and written back whole, so any
        // field the caller leaves alone keeps its stored value.
        SettingEntity s = setting();
        change.accept(s);
        write(SettingEntity.PS_SETTING, s);
    }

    private void addVideo(int id, String title) {
        List<VideoEntity> videos = read(VideoEntity.PS_VIDEOS);
        VideoEntity v = new VideoEntity();
        v.setVideoId(id);
        v.setVideoTitle(title);
        // Local paths are the id plus an extension, which is why the window's video URI is checked
        // by its "/104.mp4" ending.
        v.setVideoLocalPathVideo(id + ".mp4");
        v.setVideoLocalPathImage(id + ".jpg");
        // A download value of 1 marks the video as available on the device.
        v.setVideoDownload(1);
        v.setVideoWidth(720);
        v.setVideoHeight(540);
        videos.add(v);
        write(VideoEntity.PS_VIDEOS, videos);
    }

    private static CallVideoEntity callVideo(int id, int download, String gotoImage, String gotoUrl) {
        CallVideoEntity v = new CallVideoEntity();
        v.setVideoId(id);
        v.setVideoTitle("call " + id);
        v.setVideoLocalPathVideo(id + ".mp4");
        v.setVideoGotoImage(gotoImage);
        v.setVideoGotoUrl(gotoUrl);
        // The advert image path `"ad" + id + ".png"` is where the advert test writes its bitmap.
        v.setVideoLocalPathGotoImage("ad" + id + ".png");
        v.setVideoDownload(download);
        v.setVideoWidth(640);
        v.setVideoHeight(360);
        return v;
    }
}
