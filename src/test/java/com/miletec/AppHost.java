package com.miletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletec.Entitys.SettingEntity;
import com.miletec.Utils.DensityUtil;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubphone.ContactsProvider;
import stubphone.OldMediaStore;
import stubserver.ReplacementServer;

/**
 * The host's part of a run: the replacement server (started before the app's classes load, as
 * DensityUtil builds its URLs once), the manifest's permissions granted as an install of this
 * target SDK does, the phone's IMEI, the stand-in contacts and media store and a media-info provider for MediaPlayer;
 * then the helpers the test classes share: stored values, server calls, the screen and the looper.
 */
public abstract class AppHost {

    /**
     * Static, so it starts when AppHost is first initialized, before a test's code reaches
     * DensityUtil.
     */
    static final ReplacementServer SERVER = ReplacementServer.start();

    /** The phone's media store, as registered for this test. */
    OldMediaStore media;

    @Before
    public void setUpHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted before each test.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        media = Robolectric.setupContentProvider(OldMediaStore.class, MediaStore.AUTHORITY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        // Every source reports a 3000 ms duration and no preparation delay, so MediaPlayer
        // prepares any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** What the app keeps under the key in its PS_LOCAL_DATA preferences. */
    @SuppressWarnings("unchecked")
    static <T> T read(String key) {
        try {
            return (T) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(
                    RuntimeEnvironment.getApplication(), DensityUtil.PS_LOCAL_DATA, key, ""));
        } catch (Exception e) {
            // Any failure, including a value that does not deserialize, becomes an AssertionError.
            // Callers then declare no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The stored settings. */
    static SettingEntity setting() {
        return read(SettingEntity.PS_SETTING);
    }

    /** Stores a value under the key as the app does. */
    static void write(String key, Object value) {
        try {
            DensityUtil.WriteLocalData(RuntimeEnvironment.getApplication(), DensityUtil.PS_LOCAL_DATA, key,
                    DensityUtil.SceneObjectToString(value));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A path field as the app sends it: Base64 with ^ and _ for / and +. */
    static String b64(String text) {
        // Example: "???" encodes to "Pz8/" and is sent as "Pz8^".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).replace("/", "^").replace("+", "_");
    }

    /** What the URL answers. */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The replacement server's answer to the api path (after /api102/, before ".json"), as another phone's app asks. */
    static String call(String path) throws Exception {
        // Example: call("x") fetches SERVER.base() + "/api102/x.json".
        return new String(download(SERVER.base() + "/api102/" + path + ".json"), StandardCharsets.UTF_8);
    }

    /** Copies a raw resource of the app to the file. */
    static File raw(int id, File dest) throws Exception {
        // The mkdirs result is ignored. If the folder cannot be made, Files.copy throws.
        dest.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. idle() only runs what is due, so
        // replies from other threads get real time to arrive between checks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Without this pause the loop would spin on the CPU while a server thread works.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Lets the main looper run for the given time, so that replies from the server arrive. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Lays the activity's window out at the screen's size, as a frame would; returns its root. */
    static View layout(Activity a) {
        View root = a.getWindow().getDecorView();
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        // texts() depends on getGlobalVisibleRect, which needs a measured and laid-out tree. The
        // screen size is forced EXACTLY to match a device frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, m.widthPixels, m.heightPixels);
        return root;
    }

    static boolean shows(Activity a, String text) {
        return texts(layout(a)).contains(text);
    }

    /** The first shown view under root whose text is text. */
    static View byText(View root, String text) {
        // Depth-first, parent before children, so the first match in layout order wins. A hidden
        // branch yields nothing, since isShown also checks ancestors.
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = byText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar that shows, or null. */
    static String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        Snackbar s = SnackbarManager.getCurrentSnackbar();
        // A snackbar that is absent and one that is dismissed both give null.
        return s == null || !s.isShowing() ? null : s.getText().toString();
    }

    /** The activity the intent names, built with it and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What a starts: the latest start not yet taken (waited for). */
    static Intent started(Activity a) {
        Intent[] got = new Intent[1];
        // The one-element array carries the result out of the lambda. getNextStartedActivity
        // removes the intent, so each call takes a different one.
        waitUntil(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
        return got[0];
    }

    /** What from started next, checked to be of the given class. */
    static Intent started(Activity from, Class<?> to) {
        // This does not wait. The start must already have happened, or intent is null and the next
        // line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets 100 ms of the main looper's time pass. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The texts of the TextViews under a view that show on the screen, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is hidden or clipped off screen is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
