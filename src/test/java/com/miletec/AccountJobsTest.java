/*
 * Two Robolectric tests drive the SMS login screen and the profile screen with clicks. Between
 * steps they run the main looper through AppHost's waitUntil until the expected text shows or the
 * screen finishes. Each test ends by checking the stored UserEntity and the user's record on the
 * replacement server. launch and login come from MyTabJobsTest.
 */
package com.miletec;

import static com.miletec.MyTabJobsTest.launch;
import static com.miletec.MyTabJobsTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.miletec.Activitys.LoginActivity;
import com.miletec.Activitys.UserSettingActivity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Utils.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** SMS login and the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppHost {

    /**
     * The entity is read from storage on each call, so a value saved between calls is seen.
     */
    static UserEntity user() {
        return read(UserEntity.PS_USERS);
    }

    /** The activity that from started last, built with the intent it was started with. */
    static <T extends Activity> T open(Activity from, Class<T> c) {
        // started waits until from has started an activity; the class check fails early if another
        // screen opened.
        Intent intent = started(from);
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The last code the SMS stand-in "sent" to the number. */
    static String smsCode(String phone) {
        // The logs are searched from newest to oldest, so after a resend the newer code wins; null
        // means no code was logged for the number. The code is taken as the message's last four
        // characters, so "...: 1234" gives "1234".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("verification code for +86 " + phone + ": ")) {
                return logs.get(i).msg.substring(logs.get(i).msg.length() - 4);
            }
        }
        return null;
    }

    @Test
    public void smsLoginStoresPhoneReportsAndOpensProfile() throws Exception {
        cn.smssdk.SMSSDK.unregisterAllEventHandler(); // a new process: no handler left by another test's login screen
        MainActivity a = launch(null, null, -1);
        a.findViewById(R.id.rippleviewmy).performClick();
        a.myFragment.getView().findViewById(R.id.rv_login).performClick();
        LoginActivity login = open(a, LoginActivity.class);
        EditText field = login.findViewById(R.id.editText);
        Button next = login.findViewById(R.id.btnSignIn);
        field.setText("1330013300"); // 10 digits: not yet
        assertFalse(next.isEnabled());
        // Eleven digits enable the button.
        String phone = "13300133005";
        field.setText(phone);
        assertTrue(next.isEnabled());
        next.performClick();
        waitUntil(() -> shows(login, "下发成功，请等待验证码"));
        assertEquals("完成", next.getText().toString());
        assertEquals("验证码", field.getHint().toString());
        TextView resend = login.findViewById(R.id.tv_send);
        assertEquals(View.VISIBLE, resend.getVisibility());
        String first = smsCode(phone);
        resend.performClick(); // a new code replaces the first
        // The test waits for both a changed code and the resend view enabled again before using
        // the new code.
        waitUntil(() -> !first.equals(smsCode(phone)) && resend.isEnabled());
        String code = smsCode(phone);
        // Three of the code's four characters leave the button disabled.
        field.setText(code.substring(0, 3));
        assertFalse(next.isEnabled());
        field.setText(code);
        next.performClick();
        // With the agreement unchecked, the screen refuses before checking the code.
        waitUntil(() -> shows(login, "请勾选用户协议"));
        login.findViewById(R.id.checkBox).performClick();
        field.setText(first); // the old code
        next.performClick();
        waitUntil(() -> shows(login, "失败,请稍后重试"));
        // This check sits between the rejected code and the right one, so it sees the state the
        // failure left.
        assertFalse(DensityUtil.IsPhoneShowLogin(login));
        field.setText(code);
        next.performClick();
        // A finishing login screen marks success; the phone must then be both stored locally and
        // on the server, and the profile screen must be what login started.
        waitUntil(login::isFinishing);
        assertEquals(phone, user().getUserPhone());
        assertEquals(phone, SERVER.user(user().getUserId()).getString("phone"));
        assertEquals(UserSettingActivity.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void profileChecksNameAndSexThenSavesLocallyAndOnServer() throws Exception {
        MainActivity a = launch(null, null, -1);
        login("13300133006", null, -1); // logged in, profile not made yet
        UserSettingActivity profile = Robolectric.buildActivity(UserSettingActivity.class,
                new Intent(a, UserSettingActivity.class)).setup().get();
        View back = profile.findViewById(R.id.rippleviewback);
        // The nickname is checked before the sex, so an empty form prompts for the name first.
        back.performClick();
        waitUntil(() -> shows(profile, "请输入昵称"));
        ((EditText) profile.findViewById(R.id.edittextnickname)).setText("阿明");
        back.performClick();
        waitUntil(() -> shows(profile, "请选择性别"));
        assertFalse(profile.isFinishing());
        profile.findViewById(R.id.imageviewman).performClick();
        back.performClick();
        // The description was never set, so the expected string ends with a space after the sex 1
        // that the man icon gave.
        assertTrue(profile.isFinishing());
        String id = user().getUserId();
        assertEquals("阿明 1 ", user().getUserName() + " " + user().getUserSex() + " " + user().getUserDescribe());
        // The server update arrives asynchronously, and the record may not exist yet, hence the
        // null check while polling.
        waitUntil(() -> SERVER.user(id) != null && "阿明".equals(SERVER.user(id).optString("userName")));
        assertEquals(1, SERVER.user(id).getInt("userSex"));
        // again from the "my" tab: the stored profile shown; the woman icon tapped twice (un-choose, choose)
        a.findViewById(R.id.rippleviewmy).performClick();
        a.myFragment.getView().findViewById(R.id.rv_user).performClick();
        UserSettingActivity again = open(a, UserSettingActivity.class);
        assertEquals("阿明", ((EditText) again.findViewById(R.id.edittextnickname)).getText().toString());
        again.findViewById(R.id.imageviewwoman).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the icons slide apart
        View woman = again.findViewById(R.id.imageviewwoman);
        woman.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        woman.performClick(); // chosen and un-chosen in quick turn: the icons end apart
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The margin is compared in pixels, as 85 dp converted for this screen.
        assertEquals(DensityUtil.dip2px(again, 85), ((ViewGroup.MarginLayoutParams) woman.getLayoutParams()).leftMargin);
        // The key path is used here instead of the back view; with the sex un-chosen again, the
        // prompt returns.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> shows(again, "请选择性别"));
        again.findViewById(R.id.imageviewwoman).performClick();
        ((EditText) again.findViewById(R.id.edittextautograph)).setText("不开心???"); // Base64 with / and +
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        // The woman icon gives sex 0, and the description comes back exactly as typed after the
        // round trip.
        assertEquals("阿明 0 不开心???", user().getUserName() + " " + user().getUserSex() + " " + user().getUserDescribe());
        // Polling continues until the server's sex changes from the earlier 1 to 0.
        waitUntil(() -> SERVER.user(id).optInt("userSex") == 0);
        assertEquals("不开心???", SERVER.user(id).getString("userDescribe"));
    }
}
