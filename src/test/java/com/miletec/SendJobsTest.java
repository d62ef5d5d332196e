/*
 * Tests the two ways a video reaches a contact. ContactsActivity either hands a local video on to
 * AtActivity, or, for a video with a video_Id, confirms in its panel and posts the dynamic itself.
 * AtActivity uploads the file and posts a dynamic when the server knows the friend's number;
 * otherwise it offers to share the video instead. Outcomes are checked against what SERVER
 * recorded: dynamics, statistics and uploaded bytes. The helpers build the launch intents, pick
 * contacts and wait for dialogs, and each test logs in with ME after main() has set up
 * MainActivity.
 */
package com.miletec;

import static com.miletec.MakeJobsTest.login;
import static com.miletec.MakeJobsTest.main;
import static com.miletec.MakeJobsTest.registerMedia;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.Activitys.AtActivity;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Utils.DensityUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

/** "@" a contact in ContactsActivity, and sending a local video to a friend in AtActivity. */
@RunWith(RobolectricTestRunner.class)
public class SendJobsTest extends AppHost {

    /**
     * The logged-in user's own number; dynamics must record it as phoneNumberA.
     */
    static final String ME = "18600001111";

    /** The friend's own phone starts the app after logging in: the server then knows the number. */
    private static void friendHasTheApp(String phone) throws Exception {
        // Eight base64 fields joined by "-", with the phone in the seventh; saving it is what
        // makes the server report the number as having the app.
        call("userMessage/save/" + b64("friend-" + phone) + "-" + b64("1") + "-" + b64("") + "-" + b64("m") + "-"
                + b64("15") + "-" + b64("720*1280") + "-" + b64(phone) + "-" + b64(""));
    }

    /** ContactsActivity opened by its opener's intent, with the contacts listed. */
    private static ContactsActivity contacts(Intent intent) {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        ListView list = contacts.findViewById(R.id.lv_contacts_yikaitong);
        // The list fills asynchronously; five rows means every contact is shown.
        waitUntil(() -> list.getChildCount() == 5);
        return contacts;
    }

    private static void tapContact(ContactsActivity contacts, String name) {
        ((View) byText(contacts.findViewById(R.id.lv_contacts_yikaitong), name).getParent()).performClick();  // rl_contact
        // Runs the work the click posted to the main thread, such as starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A local video (kuaishou's folder) with its thumbnail, as LocalMediaActivity hands them on. */
    private static Intent localVideo(Class<?> to) throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        // A raw resource is written to this path, and registerMedia makes it visible to the media
        // store.
        File video = raw(R.raw.default564897233, new File(sd, "gifshow/ks1.mp4"));
        registerMedia(video);
        // The thumbnail path is the video path with every "/" removed plus ".jpg", under
        // cache/img_cache.
        File thumb = new File(sd, "cache/img_cache/" + video.getPath().replaceAll("/", "") + ".jpg");
        thumb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            // A blank 180×320 bitmap is enough for a real JPEG the screens can load.
            Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // form_Flag 0 marks the video as local; img_W and img_H give its 720×1280 size.
        return new Intent(RuntimeEnvironment.getApplication(), to).putExtra("video_Path", video.getPath())
                .putExtra("form_Flag", 0).putExtra("video_Img", thumb.getPath()).putExtra("img_W", 720).putExtra("img_H", 1280);
    }

    private static AtActivity send(Intent at, String message) {
        AtActivity activity = Robolectric.buildActivity(AtActivity.class, at).setup().get();
        ((EditText) activity.findViewById(R.id.editText2)).setText(message);
        activity.findViewById(R.id.rippleviewright).performClick();
        // The loading panel must be visible right after the tap, before the upload finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_atloading).getVisibility());
        assertEquals("正在上传……", ((TextView) activity.findViewById(R.id.tv_atloadingtext)).getText().toString());
        return activity;
    }

    private static Dialog dialog(String content) {
        // Waits for a dialog that is both showing and holds the text, since the latest dialog may
        // still be an older one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), content) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static List<Intent> broadcasts(String action) {
        // Only broadcasts with the given action are kept, in the order they were sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    // ---- "@" a contact ----

    @Test
    public void atALocalVideoGoesOnToAtActivityWithTheContact() throws Exception {
        main();
        login(ME);
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // The window count before the activity is opened and destroyed.
        int windows = wm.getViews().size();
        Robolectric.buildActivity(ContactsActivity.class, localVideo(ContactsActivity.class)).create().destroy(); // left at once
        // Gives any delayed work 500 ms to run after the destruction.
        settle(500);
        assertEquals(windows, wm.getViews().size());                               // its letter overlay never added
        // A second, kept instance is needed for the actual check.
        ContactsActivity contacts = contacts(localVideo(ContactsActivity.class));
        // For a local video the confirm panel stays hidden; a tap hands the video on instead.
        assertEquals(View.GONE, contacts.findViewById(R.id.ll_at).getVisibility());
        tapContact(contacts, "李四");
        Intent at = shadowOf(contacts).getNextStartedActivity();
        assertEquals(AtActivity.class.getName(), at.getComponent().getClassName());
        assertEquals("李四", at.getStringExtra("atName"));
        // The number is passed on as the contact list shows it, spaces included.
        assertEquals("139 0013 9000", at.getStringExtra("atNumber"));
        assertTrue(at.getStringExtra("video_Path").endsWith("gifshow/ks1.mp4"));
        // ContactsActivity closes itself once AtActivity is started.
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void atAnAppVideoConfirmsInThePanelAndRecordsTheDynamic() throws Exception {
        MainActivity main = main();
        login(ME);
        // form_Flag 2 with a video_Id marks a video already on the server, whose image is a server
        // URL.
        ContactsActivity contacts = contacts(new Intent(main, ContactsActivity.class).putExtra("video_Id", 101)
                .putExtra("form_Flag", 2).putExtra("video_Img", SERVER.base() + "/media/101.jpg")
                .putExtra("img_W", 720).putExtra("img_H", 1280));
        View panel = contacts.findViewById(R.id.ll_at);
        tapContact(contacts, "王五");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("王五", ((TextView) contacts.findViewById(R.id.tv_name)).getText().toString());
        // The panel's image gets a height of 640 for the given 720×1280 size.
        assertEquals(640, contacts.findViewById(R.id.iv_atvedio).getLayoutParams().height);
        // tv_no closes the panel without posting anything.
        contacts.findViewById(R.id.tv_no).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // The count before, so exactly one new dynamic can be checked.
        int before = SERVER.dynamics().size();
        tapContact(contacts, "张三");
        ((EditText) contacts.findViewById(R.id.et_message)).setText("笑死我了 +1/2");
        contacts.findViewById(R.id.tv_yes).performClick();
        assertTrue(contacts.isFinishing());
        // After confirming, MainActivity is switched to page index 3.
        assertEquals(3, main.mviewPager.getCurrentItem());
        waitUntil(() -> !broadcasts("com.miletec.uploadresult").isEmpty());
        // The first upload-result broadcast carries the contact's name as "key" and 0 as "result".
        Intent result = broadcasts("com.miletec.uploadresult").get(0);
        assertEquals("张三", result.getStringExtra("key"));
        assertEquals(0, result.getIntExtra("result", -1));
        assertEquals(before + 1, SERVER.dynamics().size());
        // Index 0 holds the dynamic just posted.
        JSONObject d = SERVER.dynamics().get(0);
        // The dynamic's source names the server video by its id.
        assertEquals("video:101", d.getString("source"));
        assertEquals(ME, d.getString("phoneNumberA"));
        assertEquals("13800138000", d.getString("phoneNumberB"));
        assertEquals("笑死我了 +1/2", d.getString("message"));
    }

    // ---- sending a local video to a friend ----

    @Test
    public void sendToAFriendWithTheAppUploadsTheVideoAndBothPhonesListTheDynamic() throws Exception {
        MainActivity main = main();
        login(ME);
        friendHasTheApp("13800138000");
        Intent open = localVideo(AtActivity.class).putExtra("atName", "张三").putExtra("atNumber", "13800138000");
        // Padding makes the file exactly 1 << 20 = 1,048,576 bytes.
        byte[] free = new byte[(1 << 20) - (int) new File(open.getStringExtra("video_Path")).length()];
        // A 4-byte big-endian length followed by "free" heads the padding, so the appended data
        // forms an MP4 "free" box.
        ByteBuffer.wrap(free).putInt(free.length).put("free".getBytes(StandardCharsets.ISO_8859_1)); // about 1 MB: sent in blocks
        Files.write(Paths.get(open.getStringExtra("video_Path")), free, StandardOpenOption.APPEND);
        // The upload starts only after the friend's number is saved with the server.
        AtActivity at = send(open, "看看这个");
        // The title shows the friend's name after "@".
        assertEquals("@张三", ((TextView) at.findViewById(R.id.tv_title)).getText().toString());
        waitUntil(at::isFinishing);
        assertEquals(3, main.mviewPager.getCurrentItem());

        JSONObject d = SERVER.dynamics().get(0);
        // An uploaded file's dynamic has source "upload:<key>", and the key finds the stored
        // bytes.
        String key = d.getString("source").substring("upload:".length());
        // The server's copy must match the whole padded file, so the blocks arrived complete and
        // in order.
        assertArrayEquals(Files.readAllBytes(new File(open.getStringExtra("video_Path")).toPath()), SERVER.uploaded(key));
        // Exactly one statistics entry must record this upload's source.
        assertEquals(1, SERVER.statistics().stream().filter(d.getString("source")::equals).count());
        assertEquals("看看这个", d.getString("message"));
        assertEquals(ME, d.getString("phoneNumberA"));
        assertEquals("张三", d.getString("nameB"));
        for (String phone : new String[] {ME, "13800138000"}) {
            // Both sender and friend must see the dynamic's id on the first page of 10 of their
            // lists.
            assertTrue(phone, call("dynamic/getDynamicList/" + b64(phone) + "-10-1").contains("\"id\":" + d.getInt("id")));
        }
    }

    @Test
    public void aFriendWithoutTheAppIsSentTheVideoThroughWeChat() throws Exception {
        MainActivity main = main();
        login(ME);
        // This number was never saved with the server, so after the upload the app offers to share
        // instead.
        AtActivity at = send(localVideo(AtActivity.class).putExtra("atName", "李四").putExtra("atNumber", "139 0013 9000"), "");
        Dialog offer = dialog("对方尚未安装蜂秀，视频将通过微信发送");
        // The dynamic is posted before the user answers the offer, and only once.
        int id = SERVER.dynamics().get(0).getInt("id");
        assertEquals(1, SERVER.statistics().stream().filter(SERVER.dynamics().get(0).getString("source")::equals).count()); // posted once
        // Confirming the offer starts the share and closes AtActivity.
        byText(offer.getWindow().getDecorView(), "确定").performClick();
        assertEquals("正在打开微信...", snackbar());
        waitUntil(at::isFinishing);
        assertEquals(3, main.mviewPager.getCurrentItem());
        // The UMShare log line records the share request: the WEIXIN platform, the share text and
        // the link.
        String shared = ShadowLog.getLogsForTag("UMShare").get(0).msg;
        assertTrue(shared, shared.contains("WEIXIN") && shared.contains("刚看了这个视频，还不错呦")
                && shared.contains(DensityUtil.REQUEST_API_SHARELINK + id + "&flag=1"));
        // A statistics entry starting "app:" with ",5,1,<id>," is recorded after the share; the
        // wait allows for it arriving later.
        waitUntil(() -> SERVER.statistics().stream().anyMatch(s -> s.startsWith("app:") && s.contains(",5,1," + id + ",")));
    }

    @Test
    public void aFailedUploadOffersToTryAgain() throws Exception {
        MainActivity main = main();
        login(ME);
        friendHasTheApp("13800138000");
        Intent open = localVideo(AtActivity.class).putExtra("atName", "张三").putExtra("atNumber", "13800138000");
        // The file is renamed away and back, so the upload fails once and then works.
        File video = new File(open.getStringExtra("video_Path")), away = new File(video.getPath() + ".moved");
        AtActivity at = Robolectric.buildActivity(AtActivity.class, open).setup().get();
        // The activity is already set up, so only the upload itself meets the missing file.
        assertTrue(video.renameTo(away));                                        // the file is moved away meanwhile
        at.findViewById(R.id.rippleviewright).performClick();
        Dialog retry = dialog("视频上传失败，是否再次上传？");
        // The loading panel is hidden again once the failure dialog shows.
        assertEquals(View.GONE, at.findViewById(R.id.ll_atloading).getVisibility());
        assertTrue(away.renameTo(video));
        // Answering yes retries with the file back in place, and the send finishes as usual.
        byText(retry.getWindow().getDecorView(), "是").performClick();
        waitUntil(at::isFinishing);
        assertEquals(3, main.mviewPager.getCurrentItem());
    }
}
