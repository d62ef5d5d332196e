package com.miletec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): launches the launcher activity under Robolectric with the
 * replacement server, lets it run its start-up, taps the views named in -Dphoneshow.tap (ids,
 * comma-separated) as a user would, draws the screen to target/screen.png and prints
 * the texts it shows. While it waits, the main looper's clock moves on with the time that passed
 * and the window gets the status bar's inset and is laid out and drawn each frame, as a phone's
 * window manager and display would. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each settle defaults to 3000 ms, both after start-up and after each tap.
        long settle = Long.getLong("phoneshow.settle", 3000);
        Bitmap screen = run(activity, settle);
        for (String id : System.getProperty("phoneshow.tap", "").split(",")) {
            // An unset property splits into one empty string, which is skipped here.
            if (!id.isEmpty()) {
                activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()))
                        .performClick();
                screen = run(activity, settle);
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server: " + SERVER.base());
        System.out.println("Screen: target/screen.png");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /** Lets the milliseconds pass as on a phone, a frame at a time; returns the last frame drawn. */
    private static Bitmap run(Activity activity, long millis) throws InterruptedException {
        Resources res = activity.getResources();
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0,
                res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android")), 0, 0)).build();
        Bitmap frame = Bitmap.createBitmap(res.getDisplayMetrics().widthPixels,
                res.getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        long last = System.currentTimeMillis();
        // The 16 ms sleep gives roughly 60 frames a second. The looper clock advances by the real
        // time that passed, so timers fire as on a phone.
        for (long end = last + millis; ; Thread.sleep(16)) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The insets are applied again each frame, because views created since the last frame
            // have not received them yet.
            activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
            layout(activity).draw(new Canvas(frame));
            // The check comes after drawing, so at least one frame is always drawn, even when
            // millis is 0.
            if (now >= end) {
                return frame;
            }
        }
    }
}
