/*
 * Runs app screens that the test starts directly in Robolectric, each with the extras its code
 * reads. Every test starts from a created MainActivity, whose first run stores the settings and
 * user that the screens read. Small helpers feed and check that stored state: login and follow
 * write it, and followed and downloaded read it back. Other helpers read the views: tag clicks the
 * guide's "换一批" until a wanted tag appears, rows and comments read lists, and drag sends a full
 * touch gesture. Fragments are placed in a bare FragmentActivity, or in MainActivity when they
 * need its listeners.
 */
package com.miletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.Activitys.AppSettingActivity;
import com.miletec.Activitys.CommentActivity;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.GuideActivity;
import com.miletec.Activitys.LabelActivity;
import com.miletec.Activitys.LabelManageActivity;
import com.miletec.Activitys.LocalCacheActivity;
import com.miletec.Activitys.LocalMediaActivity;
import com.miletec.Activitys.LoginActivity;
import com.miletec.Activitys.UserSettingActivity;
import com.miletec.Activitys.WebViewActivity;
import com.miletec.Entitys.CommentEntity;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.Fragments.HotFragment;
import com.miletec.Fragments.MyFragment;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.KeywordsFlow;
import com.miletec.Utils.TextureVideoView;
import com.wenchao.cardstack.CardStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The screens the app holds but no screen opens, each started as its own code expects. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest extends AppHost {

    /**
     * Application context from Robolectric, used to build every Intent the tests send.
     */
    Context app;
    /**
     * Kept so a test can take MainActivity further through its lifecycle, as the share test does
     * before hosting HotFragment in it.
     */
    ActivityController<MainActivity> main;

    @Before
    public void firstRun() {
        // Read before the launcher is built, so each test's intents use the application context,
        // not an activity.
        app = RuntimeEnvironment.getApplication();
        // The launcher's first run (in its onCreate) writes the settings and the user every screen reads.
        main = Robolectric.buildActivity(MainActivity.class).create();
    }

    /** Shows a fragment of the app in a FragmentActivity, as its pager once did. */
    static <T extends Fragment> T host(T fragment, FragmentActivity activity) {
        // android.R.id.content is the activity's root content frame, so the fragment fills the
        // whole screen.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit now rather than on a later loop pass, so getView() is non-null when the
        // caller asks for it.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Drains work the fragment posted while attaching, such as list loads or layout callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** What the login (phone) and the profile screen (name, sex, signature) leave in PS_USERS. */
    UserEntity login(String name) throws Exception {
        // Starts from the stored user so fields the test does not touch, such as the id used for
        // server calls, keep their values.
        UserEntity user = read(UserEntity.PS_USERS);
        user.setUserPhone("13800138000");
        user.setUserName(name);
        // Sex 2 is the value the profile check later pairs with the R.mipmap.woman avatar.
        user.setUserSex(2);
        user.setUserDescribe("爱看视频");
        // Written back under the same key, so screens that read PS_USERS see a logged-in user.
        write(UserEntity.PS_USERS, user);
        return user;
    }

    @SuppressWarnings("unchecked")
    List<String> followed() throws Exception {
        List<String> names = new ArrayList<>();
        // Keeps the stored order, so tests can compare against an exact list.
        for (LabelEntity label : (List<LabelEntity>) read(LabelEntity.PS_LABELS)) {
            names.add(label.getLabelName());
        }
        return names;
    }

    void follow(int... ids) throws Exception {
        // Index 0 is blank so a label id indexes its name directly: follow(1, 2, 3) stores 搞笑, 萌宠,
        // 影视 with ids 1, 2, 3.
        String[] names = {"", "搞笑", "萌宠", "影视", "音乐"};
        List<LabelEntity> labels = new ArrayList<>();
        for (int id : ids) {
            LabelEntity label = new LabelEntity();
            label.setLabelId(id);
            label.setLabelName(names[id]);
            labels.add(label);
        }
        // Replaces the whole followed list rather than appending to it.
        write(LabelEntity.PS_LABELS, labels);
    }

    /** The tags the guide's keyword cloud shows. */
    static List<TextView> tags(Activity guide) {
        // Each child of the keyword cloud is one tag TextView, cast without a check.
        KeywordsFlow flow = guide.findViewById(R.id.keywordsflow);
        List<TextView> tags = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            tags.add((TextView) flow.getChildAt(i));
        }
        return tags;
    }

    /** The shown tag of that name; "换一批" until the cloud holds one. */
    static TextView tag(GuideActivity guide, String name) {
        // Tries at most 50 batches, and a miss clicks refresh for the next one. A tag absent from
        // all of them fails the test with an AssertionError.
        for (int tries = 0; tries < 50; tries++) {
            for (TextView tag : tags(guide)) {
                if (tag.getText().toString().equals(name)) {
                    return tag;
                }
            }
            guide.findViewById(R.id.world_city_refresh).performClick();
        }
        throw new AssertionError("no tag " + name);
    }

    static List<String> chosen(GuideActivity guide) {
        List<String> names = new ArrayList<>();
        // viewList holds the guide's picked tags in the order they were picked, so the result
        // compares to an ordered list.
        for (TextView tag : guide.viewList) {
            names.add(tag.getText().toString());
        }
        return names;
    }

    @Test
    public void guideType0AsksForALabelHoldsBackAndWritesThePicks() throws Exception {
        GuideActivity guide = open(new Intent(app, GuideActivity.class));
        // One batch holds 11 tags once the cloud has laid them out.
        waitUntil(() -> tags(guide).size() == 11);
        // Opened with no extras, the guide hides the bar held in R.id.include.
        assertEquals(View.GONE, guide.findViewById(R.id.include).getVisibility());
        guide.findViewById(R.id.finish).performClick();
        // Finishing with nothing picked is refused with a toast.
        waitUntil(() -> shows(guide, "请至少选择一个标签"));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key, both down and up, does not close the guide at this stage.
        assertFalse(guide.isFinishing());

        tag(guide, "萌宠").performClick();
        // A second click on the same tag unpicks it, so no picks remain.
        tag(guide, "萌宠").performClick();
        assertEquals(List.of(), chosen(guide));
        tag(guide, "萌宠").performClick();
        tag(guide, "音乐").performClick();
        // A new batch keeps the picks, shown chosen where their tags come again.
        guide.findViewById(R.id.world_city_refresh).performClick();
        assertEquals(11, tags(guide).size());
        assertEquals(List.of("萌宠", "音乐"), chosen(guide));
        guide.findViewById(R.id.finish).performClick();
        assertTrue(guide.isFinishing());
        // Result code 0 is Activity.RESULT_CANCELED: the guide finishes without setting a result.
        assertEquals(0, shadowOf(guide).getResultCode());
        // The picks are stored in pick order as the followed labels.
        assertEquals(List.of("萌宠", "音乐"), followed());
    }

    @Test
    public void myPageShowsTheLoginOrTheUserAndOpensEachEntry() throws Exception {
        ActivityController<FragmentActivity> home = Robolectric.buildActivity(FragmentActivity.class).setup();
        View page = host(new MyFragment(), home.get()).getView();
        // Logged out, the login row is shown and the user row is not.
        assertTrue(page.findViewById(R.id.rv_login).isShown());
        assertFalse(page.findViewById(R.id.rv_user).isShown());
        // Each row pairs a clickable view with the activity it must start. The index of a row is
        // its intent's index in intents, used below.
        Object[][] entries = {
                {R.id.rv_login, LoginActivity.class}, {R.id.rippleviewtongxunlu, LoginActivity.class},
                {R.id.rippleviewlixianhuancun, LocalCacheActivity.class},
                {R.id.rippleviewbendishiping, LocalMediaActivity.class},
                {R.id.rippleviewwodeguanzhu, LabelManageActivity.class},
                {R.id.rippleviewwodeshezhi, AppSettingActivity.class},
                {R.id.rippleviewjiaocheng, WebViewActivity.class}, {R.id.rippleviewwodehuodong, WebViewActivity.class}};
        List<Intent> intents = new ArrayList<>();
        for (Object[] entry : entries) {
            page.findViewById((int) entry[0]).performClick();
            intents.add(started(home.get(), (Class<?>) entry[1]));
        }
        // Logged out, the contacts entry goes to the login in a new task.
        assertTrue((intents.get(1).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Indices 6 and 7 are the course entry and the events entry, both handled by
        // WebViewActivity.
        WebViewActivity course = open(intents.get(6));
        WebViewActivity events = open(intents.get(7));
        assertTrue(shows(course, "教程"));
        // The course URL carries a phoneModel query parameter, while the events URL ends with the
        // fixed activity page.
        assertTrue(shadowOf((WebView) course.findViewById(R.id.wv_huodong)).getLastLoadedUrl().contains("/api101/video/course.html?phoneModel="));
        assertTrue(shows(events, "活动"));
        assertTrue(shadowOf((WebView) events.findViewById(R.id.wv_huodong)).getLastLoadedUrl().endsWith("/api/activity.html"));

        login("小明");
        // Pausing and resuming the host shows the page again after the user has been written.
        home.pause().resume();
        frames();
        assertFalse(page.findViewById(R.id.rv_login).isShown());
        assertTrue(texts(page.findViewById(R.id.rv_user)).containsAll(List.of("小明", "爱看视频")));
        // Sex 2 from login selects the woman avatar, checked by the resource the drawable was made
        // from.
        assertEquals(R.mipmap.woman, shadowOf(((ImageView) page.findViewById(R.id.imageviewtouxiang)).getDrawable()).getCreatedFromResId());
        page.findViewById(R.id.rv_user).performClick();
        started(home.get(), UserSettingActivity.class);
        page.findViewById(R.id.rippleviewtongxunlu).performClick();
        // Once logged in, the contacts entry opens ContactsActivity itself and flags it as opened
        // from this entry.
        assertTrue(started(home.get(), ContactsActivity.class).getBooleanExtra("isFromTongXunLu", false));
    }

    @Test
    public void labelManageKeepsTheLastLabelOpensOneAndAddsFromTheGuide() throws Exception {
        follow(1, 2, 3);
        // Opened as MyFragment's "我的关注" opens it: no extras.
        ActivityController<LabelManageActivity> manage = Robolectric.buildActivity(LabelManageActivity.class,
                new Intent(app, LabelManageActivity.class)).setup();
        ListView list = manage.get().findViewById(R.id.lv_labellist);
        // follow(1, 2, 3) fills the list in stored order.
        assertEquals(List.of("搞笑", "萌宠", "影视"), rows(list));
        // Deletes 搞笑, the first row.
        list.getChildAt(0).findViewById(R.id.rippleview_del).performClick();
        assertEquals(List.of("萌宠", "影视"), rows(list));
        // Deletes 影视, the second of the two remaining rows.
        list.getChildAt(1).findViewById(R.id.rippleview_del).performClick();
        // Called for its frames, so the single remaining row is laid out before it is clicked.
        rows(list);
        // Deleting the last label is refused with a toast, and both the list and the stored labels
        // keep 萌宠.
        list.getChildAt(0).findViewById(R.id.rippleview_del).performClick();
        waitUntil(() -> shows(manage.get(), "少侠住手!再删就没标签了！"));
        assertEquals(List.of("萌宠"), rows(list));
        assertEquals(List.of("萌宠"), followed());

        list.getChildAt(0).performClick();
        Intent label = started(manage.get(), LabelActivity.class);
        // The id goes out as a String: 萌宠 has id 2 from follow.
        assertEquals("2", label.getStringExtra("id"));
        assertEquals("萌宠", label.getStringExtra("name"));

        manage.get().findViewById(R.id.rippleviewright).performClick();
        GuideActivity guide = open(started(manage.get(), GuideActivity.class));
        // Opened from label management, the guide shows its extra bar and labels its finish button
        // "添加".
        assertTrue(guide.findViewById(R.id.include).isShown());
        assertEquals("添加", ((TextView) guide.findViewById(R.id.finish)).getText().toString());
        waitUntil(() -> tags(guide).size() == 11);
        tag(guide, "萌宠").performClick();
        tag(guide, "动漫").performClick();
        guide.findViewById(R.id.finish).performClick();
        assertTrue(guide.isFinishing());
        // The guide's picks replace the stored labels, so 影视 and 搞笑 stay gone.
        assertEquals(List.of("萌宠", "动漫"), followed());
        // The resume is what shows the new labels in the list.
        manage.pause().resume();
        assertEquals(List.of("萌宠", "动漫"), rows(list));
    }

    /** The label names of the list's rows, read after a few frames have laid out what changed. */
    static List<String> rows(ListView list) {
        // Lets layout catch up, so the child views match the adapter's latest data.
        frames();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the rows the ListView has built as child views, not every adapter item.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_label)).getText().toString());
        }
        return rows;
    }

    @Test
    public void appSettingSwitchesChecksForUpdatesAndLogsOut() throws Exception {
        // With no user logged in, the logout entry is hidden.
        assertFalse(open(new Intent(app, AppSettingActivity.class)).findViewById(R.id.rippleviewlogout).isShown());
        login("小明");
        AppSettingActivity setting = open(new Intent(app, AppSettingActivity.class));
        // The distance switch is clicked twice, so it is checked after two changes. The other
        // switches get one click each.
        for (int id : new int[] {R.id.imageviewpsmodel, R.id.imageviewdistance, R.id.imageviewdistance,
                R.id.imageviewwifi, R.id.imageviewpush}) {
            setting.findViewById(id).performClick();
        }
        // A 1000-pixel drag to the left passes the bar's left end, so the volume is expected to be
        // 0.
        drag(setting.findViewById(R.id.seekbarvolum), -1000, 0);
        SettingEntity saved = setting();
        // The order is power-saving mode, distance mode, Wi-Fi, push mode and volume.
        assertEquals(List.of(0, 1, 1, 0, 0), List.of(saved.getSettingPsModel(), saved.getSettingDisModel(),
                saved.getSettingWifi(), saved.getSettingPushModel(), saved.getSettingVolume()));
        setting.findViewById(R.id.rippleviewfeedback).performClick();
        // The feedback entry is checked only through a log line under the tag "FeedbackAPI".
        assertFalse(ShadowLog.getLogsForTag("FeedbackAPI").isEmpty());
        setting.findViewById(R.id.rippleviewabout).performClick();
        // The about entry opens WebViewActivity with type 0.
        assertEquals(0, started(setting, WebViewActivity.class).getIntExtra("type", -1));
        setting.findViewById(R.id.rippleviewupdate).performClick();
        waitUntil(() -> shows(setting, "您使用的已经是最新版本了！"));

        setting.findViewById(R.id.rippleviewlogout).performClick();
        // Logout closes the screen and clears the stored phone, and it sets sex to -1.
        assertTrue(setting.isFinishing());
        UserEntity user = read(UserEntity.PS_USERS);
        assertEquals("", user.getUserPhone());
        assertEquals(-1, user.getUserSex());
        assertFalse(DensityUtil.IsPhoneShowLogin(app));
    }

    static List<String> comments(ListView list) {
        List<String> rows = new ArrayList<>();
        // Goes over every adapter item, including rows not laid out, unlike rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CommentEntity comment = (CommentEntity) list.getAdapter().getItem(i);
            rows.add(comment.getCommentName() + ":" + comment.getCommentContent());
        }
        return rows;
    }

    @Test
    public void commentsComePageByPageAndAPostGoesOnTopWithTheName() throws Exception {
        // A random user id, so the server has no name for it and its comments show as "游客".
        String other = UUID.randomUUID().toString();
        for (int i = 1; i <= 12; i++) {
            // Posts 12 comments to video 106, numbered 1 to 12. Each path segment is
            // base64-encoded and joined with "-".
            call("comment/save/" + b64(other) + "-106-" + b64("第" + i + "条"));
        }
        UserEntity me = login("小明");
        // Gives the logged-in user's server record the same name, so the app's own post is listed
        // as "小明".
        call("userMessage/update/" + b64(me.getUserId()) + "-" + b64("小明") + "-2-" + b64("爱看视频"));

        CommentActivity comment = open(new Intent(app, CommentActivity.class).putExtra("VideoId", 106));
        ListView list = comment.findViewById(R.id.listviewcomment);
        // The first page holds 10 comments, newest first, so comment 12 heads it.
        waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("游客:第12条", comments(list).get(0));
        // A drag to the end of the list that comes to rest there loads the next page.
        drag(list, 0, -2000);
        waitUntil(() -> list.getAdapter().getCount() == 12);
        // The second page adds the last 2, ending with the oldest comment.
        assertEquals("游客:第1条", comments(list).get(11));

        comment.findViewById(R.id.buttoncomment).performClick();
        // Sending an empty comment is refused with a toast and posts nothing.
        waitUntil(() -> shows(comment, "多少写几句呗"));
        ((TextView) comment.findViewById(R.id.edittextcomment)).setText("真好看+1/2");
        comment.findViewById(R.id.buttoncomment).performClick();
        // The post is added to the front of the list, bringing the count to 13.
        waitUntil(() -> list.getAdapter().getCount() == 13);
        assertEquals("小明:真好看+1/2", comments(list).get(0));
        assertEquals("真好看+1/2", SERVER.comments(106).get(0).getString("content"));

        // A fresh screen loads from the server, and the post heads the first page there too.
        CommentActivity again = open(new Intent(app, CommentActivity.class).putExtra("VideoId", 106));
        ListView relisted = again.findViewById(R.id.listviewcomment);
        waitUntil(() -> relisted.getAdapter().getCount() == 10);
        assertEquals("小明:真好看+1/2", comments(relisted).get(0));
    }

    /** A finger drag by (dx, dy) that stops before it lifts, dispatched from the window's root. */
    static void drag(View view, float dx, float dy) {
        // Coordinates are in window space because the events go to the root view, not to the view
        // itself.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The gesture starts at the view's center.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, each covering a tenth of the distance: a dx of 400 steps through
        // +40, +80, and so on up to +400.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // One last move at the end point 200 ms after the previous one holds the finger still, so
        // a listener tracking speed sees the finger at rest before the lift.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 420, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Runs what the gesture posted, such as animations or fling callbacks, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> cardLabels(View card) {
        // The text of every view under the card's label row.
        return texts(card.findViewById(R.id.ll_label));
    }

    @Test
    public void hotCardsLikeOnARightSwipePassOnALeftOnePlayOnATap() throws Exception {
        // The only followed label before any swipe is 搞笑 (id 1).
        follow(1);
        ActivityController<FragmentActivity> page = Robolectric.buildActivity(FragmentActivity.class).setup();
        HotFragment hot = host(new HotFragment(), page.get());
        CardStack stack = hot.getView().findViewById(R.id.container);
        waitUntil(() -> stack.isShown() && stack.getChildCount() == 4);
        // The last child is the top card, drawn over the others.
        View first = stack.getChildAt(3);
        List<String> liked = cardLabels(first);
        // A 150-pixel drag does not move the stack on: the index stays 0.
        drag(stack, 150, 0);
        assertEquals(0, stack.getCurrIndex());
        // A 400-pixel drag right likes the card and moves to index 1.
        drag(stack, 400, 60);
        waitUntil(() -> stack.getCurrIndex() == 1);
        // Liking appends the card's labels to the followed list, skipping any already there and
        // keeping 搞笑 first.
        List<String> expected = new ArrayList<>(List.of("搞笑"));
        for (String label : liked) {
            if (!expected.contains(label)) {
                expected.add(label);
            }
        }
        assertEquals(expected, followed());
        // A left swipe passes on the card and leaves the followed labels unchanged.
        drag(stack, -400, 60);
        waitUntil(() -> stack.getCurrIndex() == 2);
        assertEquals(expected, followed());

        // A drag of zero length acts as a tap and plays the top card's video.
        drag(stack, 0, 0);
        TextureVideoView video = stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.textureview);
        waitUntil(() -> video.getState() == TextureVideoView.MediaState.PLAYING);
        // Swiping a playing card away plays the next one; leaving the page pauses it.
        drag(stack, -400, 60);
        waitUntil(() -> stack.getCurrIndex() == 3);
        TextureVideoView next = stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.textureview);
        waitUntil(() -> next.getState() == TextureVideoView.MediaState.PLAYING);
        page.pause();
        assertEquals(TextureVideoView.MediaState.PAUSE, next.getState());
    }

    @Test
    public void hotCardButtonsAtShareCommentAndSet() throws Exception {
        // In MainActivity, whose share listener the card's share sheet (class type 1) uses.
        HotFragment hot = host(new HotFragment(), main.start().postCreate(null).resume().visible().get());
        CardStack stack = hot.getView().findViewById(R.id.container);
        waitUntil(() -> stack.isShown() && stack.getChildCount() == 4);
        View card = stack.getChildAt(3);
        String title = ((TextView) card.findViewById(R.id.txt_videoname)).getText().toString();
        // The @ button opens contacts with the card's video id, form flag 2 and the screen width
        // as the image width.
        card.findViewById(R.id.rippleviewat).performClick();
        Intent at = started(main.get(), ContactsActivity.class);
        int videoId = at.getIntExtra("video_Id", -1);
        assertEquals(2, at.getIntExtra("form_Flag", -1));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, at.getIntExtra("img_W", -1));

        card.findViewById(R.id.rippleviewpinglun).performClick();
        // Logged out, the comment button opens the login in a new task.
        assertTrue((started(main.get(), LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        login("小明");
        card.findViewById(R.id.rippleviewpinglun).performClick();
        // Logged in, it opens the comments for the same video the @ intent carried.
        assertEquals(videoId, started(main.get(), CommentActivity.class).getIntExtra("VideoId", -1));

        card.findViewById(R.id.rippleviewfenxiang).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.ll_wechat_friend).performClick();
        waitUntil(() -> !ShadowLog.getLogsForTag("UMShare").isEmpty());
        // The share is checked through the UMShare log, which must include the card's title.
        assertTrue(ShadowLog.getLogsForTag("UMShare").get(0).msg.contains(title));

        // On mobile data with Wi-Fi-only downloads off, the app declines; on Wi-Fi it downloads.
        card.findViewById(R.id.rippleviewshezhi).performClick();
        // The emulated default network is treated as mobile data, so the first tap only shows the
        // refusal toast.
        waitUntil(() -> shows(main.get(), "穷，还是别用流量了。"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switches the active network to a connected Wi-Fi network, so the second tap starts the
        // download.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        card.findViewById(R.id.rippleviewshezhi).performClick();
        // Polls the stored video list until this video is marked as downloaded.
        waitUntil(() -> downloaded(videoId) != null);
        // The stored local path is relative to DensityUtil.PS_VIDEOLOCALPATH, and the file there
        // must be non-empty.
        assertTrue(new File(DensityUtil.PS_VIDEOLOCALPATH, downloaded(videoId).getVideoLocalPathVideo()).length() > 0);
        // The finished download is the video set for calls.
        assertEquals(View.GONE, card.findViewById(R.id.pb_download).getVisibility());
        assertEquals(videoId, setting().getSettingVideoId());
    }

    @SuppressWarnings("unchecked")
    VideoEntity downloaded(int videoId) {
        try {
            // Scans the stored videos for this id with the download flag at 1. Returns null when
            // there is none, so waitUntil can keep polling.
            for (VideoEntity video : (List<VideoEntity>) read(VideoEntity.PS_VIDEOS)) {
                if (video.getVideoId() == videoId && video.getVideoDownload() == 1) {
                    return video;
                }
            }
            return null;
        } catch (Exception e) {
            // Wraps a failed read in an AssertionError, so the method declares no checked
            // exception and the failure still stops the test.
            throw new AssertionError(e);
        }
    }
}
