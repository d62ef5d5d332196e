package com.miletec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): launches the launcher activity under Robolectric with the
 * replacement server, lets it run its start-up, taps the views named in -Dphoneshow.tap (ids,
 * comma-separated) as a user would, draws the screen to target/screen.png and prints
 * the texts it shows. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(Long.getLong("phoneshow.settle", 3000));
        for (String id : System.getProperty("phoneshow.tap", "").split(",")) {
            if (!id.isEmpty()) {
                activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()))
                        .performClick();
                settle(Long.getLong("phoneshow.settle", 3000));
            }
        }
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server: " + SERVER.base());
        System.out.println("Screen: target/screen.png");
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
    }
}
