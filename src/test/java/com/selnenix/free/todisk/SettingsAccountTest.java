/*
 * Drives the settings, notice, PIN lock, login, logout and attendance screens through Robolectric
 * against a StandIn server that is restarted for each test. Preferences persist in statics across
 * the JVM, so the keys these tests write are removed before and after each one. The test also
 * resets the signed-in SNS account and the download map, so each screen starts logged out with
 * nothing downloading. Helpers start an activity from an intent, click and then idle the main
 * looper, and read the next started activity. assertNoRequest points the HTTP proxy at a local
 * socket to prove that a step sends nothing to the network.
 */
package com.selnenix.free.todisk;

import static com.selnenix.free.todisk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.selnenix.free.todisk.activity.AttendanceActivity;
import com.selnenix.free.todisk.activity.LoginActivity;
import com.selnenix.free.todisk.activity.LogoutActivity;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.activity.NoticeActivity;
import com.selnenix.free.todisk.activity.PassWordActivity;
import com.selnenix.free.todisk.activity.SettingActivity;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.task.DownloadTask;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(TestSupport.Runner.class)
public class SettingsAccountTest {

    private StandIn server;

    @Before
    public void setUp() {
        // The data-file property is cleared before start, so the server uses its default data
        // unless a test replaces it.
        System.clearProperty("standin.data");
        server = StandIn.start();
        // A null account makes the SNS login button act as cancelled; tests that need a signed-in
        // account set one themselves.
        LoginManager.signedInAccount = null;
        // An empty download map keeps logout from asking about a running download.
        AppCommon.downloads.clear();
        clearPrefs();
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("standin.data");
        clearPrefs();
    }

    /** Preferences keeps the first test's prefs in statics for the whole JVM: clear the keys these tests set. */
    private static void clearPrefs() {
        for (String key : new String[] {"id", "pw", "mbType", "event_new_mark", "CHANGE_LOGIN", "autologin", "telecom_check",
                "puch_check", "screen_check", "password_use", "password"}) Preferences.remove(key);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass changes the intent it is given, and setup runs the activity through its
        // lifecycle up to resumed.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the looper runs the work the click posted before the caller makes any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String next(Activity a) {
        // Robolectric removes the intent it returns, so each started activity is reported only
        // once; null means nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Runs the main looper for a while of real time, so that requests a step would send reach the server. */
    private static void settle() {
        // The 1500 ms deadline is measured in wall-clock time, so waitFor keeps the looper running
        // for that long.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Points the HTTP proxy at a socket that only counts, runs the step, and asserts that nothing was sent. */
    private static void assertNoRequest(Runnable step) throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Port 0 binds a free local port, and any request sent through the proxy while the step
        // runs connects here.
        try (ServerSocket trap = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(trap.getLocalPort()));
            step.run();
            settle();
            // A connection is only waited for 300 ms after the settle period; a timeout means no
            // connection arrived, which is the expected case.
            trap.setSoTimeout(300);
            try {
                trap.accept().close();
                throw new AssertionError("a request was sent");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            // The original proxy port is restored even when the step or the assertion throws, so
            // later requests reach the server again.
            System.setProperty("http.proxyPort", port);
        }
    }

    private static void typePin(PassWordActivity a, String pin) {
        // Each digit key is found by a tag equal to the digit character.
        for (char c : pin.toCharArray()) a.getWindow().getDecorView().findViewWithTag(String.valueOf(c)).performClick();
        // The 400 ms of looper time lets the screen handle the entered PIN before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRowsTogglePrefsAndOpenLoginOrLogout() {
        SettingActivity s = start(SettingActivity.class, new Intent());
        // Two rows that start on, auto login and telecom, and the push row (stored under the key
        // "puch_check") are clicked, and each click flips them off. The keep-screen and main-page
        // rows flip on.
        assertEquals("v1.0", text(s, R.id.version_option_text));
        click(s, R.id.login_keep_layout);
        click(s, R.id.telecom_layout);
        click(s, R.id.push_layout);
        click(s, R.id.keep_screen_layout);
        click(s, R.id.mainpage_layout);
        assertTrue(Preferences.getBoolean("mainpage_check"));
        assertFalse(Preferences.getBooleanOr("autologin", true));
        assertFalse(Preferences.getBooleanOr("telecom_check", true));
        assertFalse(Preferences.getBooleanOr("puch_check", true));
        assertTrue(Preferences.getBoolean("screen_check"));           // checked keeps the screen on, here and on the next screen
        // The keep-screen flag is applied to this window right away, and also to a screen opened
        // afterwards.
        assertNotEquals(0, s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, start(NoticeActivity.class, new Intent()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click(s, R.id.logout_golayout);
        // With nobody logged in, the account row opens the login screen.
        assertEquals(LoginActivity.class.getName(), next(s));

        TestSupport.login("tester", "test1234");
        click(s, R.id.logout_golayout);
        // After a login, the same row opens the logout screen.
        assertEquals(LogoutActivity.class.getName(), next(s));
    }

    @Test
    public void eventRowHiddenWhenUnusedAndNoticeRowClearsNewMark() throws Exception {
        File data = File.createTempFile("standin", ".txt");
        data.deleteOnExit();
        // A copy of the default data is made with the config row's is_use value switched from Y to
        // N.
        String d = new String(Files.readAllBytes(new File("stubs/standin/standin-data.txt").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), d.replace("config\tis_use\tY", "config\tis_use\tN").getBytes(StandardCharsets.UTF_8));
        // The running server is closed and started again, so it reads the data file named by the
        // property.
        server.close();
        System.setProperty("standin.data", data.getPath());
        server = StandIn.start();

        TestSupport.login("tester", "test1234");
        Preferences.putBoolean("event_new_mark", true);
        SettingActivity s = start(SettingActivity.class, new Intent());
        // The event row is hidden because is_use is N, and the notice new mark shows because the
        // preference was set to true.
        waitFor(() -> s.findViewById(R.id.event_layout).getVisibility() == View.GONE
                && s.findViewById(R.id.notice_newmark).getVisibility() == View.VISIBLE);
        click(s, R.id.notice_golayout);
        // Opening the notice row clears the new-mark preference before the notice screen starts.
        assertFalse(Preferences.getBoolean("event_new_mark"));
        assertEquals(NoticeActivity.class.getName(), next(s));
    }

    @Test
    public void noticePageLoadsListForTheUser() {
        TestSupport.login("tester", "test1234");
        NoticeActivity n = start(NoticeActivity.class, new Intent());
        WebView web = (WebView) n.findViewById(R.id.event_web);
        // The logged-in user's id is passed as the id query parameter of the notice list page.
        assertEquals("https://m.filebox.example/mobile/asp_app/android/notice_list.php?id=tester",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pinIsSetByTypingItTwice() {
        PassWordActivity p = start(PassWordActivity.class, new Intent());
        typePin(p, "1234");
        // The first entry is held and the screen asks for the PIN a second time.
        assertEquals(p.getString(R.string.password_check), text(p, R.id.password_input_txt));
        typePin(p, "1235");
        // A mismatch shows the wrong-PIN text and saves nothing.
        assertEquals(p.getString(R.string.password_wrong), text(p, R.id.password_input_txt));
        assertFalse(Preferences.getBoolean("password_use"));
        // The first entry is still held after the mismatch, so entering 1234 again completes setup
        // and stores it.
        typePin(p, "1234");
        assertTrue(Preferences.getBoolean("password_use"));
        assertEquals("1234", Preferences.getString("password"));
        assertTrue(p.isFinishing());
    }

    @Test
    public void pinUnlocksWithLinkAndTurnsOff() {
        Preferences.putBoolean("password_use", true);
        Preferences.putString("password", "4321");
        // main_start makes a correct PIN open the main screen, and board_idx and link_url are
        // passed on to it.
        PassWordActivity p = start(PassWordActivity.class, new Intent().putExtra("main_start", true)
                .putExtra("board_idx", 101).putExtra("link_url", "http://event.example/1"));
        typePin(p, "4321");
        Intent main = shadowOf(p).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(101, main.getIntExtra("board_idx", -1));
        assertEquals("http://event.example/1", main.getStringExtra("link_url"));

        // With password_off, a correct PIN turns the lock off and clears the stored PIN to an
        // empty string.
        PassWordActivity off = start(PassWordActivity.class, new Intent().putExtra("password_off", true));
        typePin(off, "4321");
        assertFalse(Preferences.getBoolean("password_use"));
        assertEquals("", Preferences.getString("password"));
        assertTrue(off.isFinishing());
    }

    @Test
    public void logoutClearsAccountAndProvider() {
        TestSupport.login("fb_77", "secret");
        Preferences.putString("mbType", "fb");
        // The account array sets the SNS user that logout has to clear.
        LoginManager.signedInAccount = new String[] {"77", "Kim", "http://img.example/77.jpg"};
        LogoutActivity l = start(LogoutActivity.class, new Intent());
        assertEquals("fb_77", text(l, R.id.logout_id));
        click(l, R.id.logout_btn);
        assertEquals("", Preferences.getString("id"));
        assertEquals("", Preferences.getString("pw"));
        assertEquals("", Preferences.getString("mbType"));
        assertNull(LoginManager.signedInAccount);
        assertEquals(LoginActivity.class.getName(), next(l));
    }

    @Test
    public void logoutDuringDownloadAsksAndConfirmLogsOut() {
        TestSupport.login("tester", "test1234");
        DownloadRecord record = new DownloadRecord.DownloadRecordBuilder().setFileIdx(1002).setRealName("sample_movie_sd.mp4").build();
        AppCommon.downloads.put("1002", new DownloadTask(RuntimeEnvironment.getApplication(), null, null, null, record) {
            @Override
            public int getState() {
                return 1;
            }
        });
        LogoutActivity l = start(LogoutActivity.class, new Intent());
        // While a task reports state 1, the first click only asks for confirmation and keeps the
        // login.
        click(l, R.id.logout_btn);
        assertEquals("tester", Preferences.getString("id"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming clears the credentials, empties the download map and opens the login screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Preferences.getString("id"));
        assertEquals("", Preferences.getString("pw"));
        assertTrue(AppCommon.downloads.isEmpty());
        assertEquals(LoginActivity.class.getName(), next(l));
    }

    @Test
    public void loginLogoutAndSnsLoginInOneRun() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.login_id_edit)).setText("tester");
        ((EditText) login.findViewById(R.id.login_pw_edit)).setText("test1234");
        click(login, R.id.login_btn);
        waitFor(login::isFinishing);
        assertEquals("tester", Preferences.getString("id"));
        assertEquals("test1234", Preferences.getString("pw"));
        // A successful login also sets the event new mark and CHANGE_LOGIN to "1".
        assertTrue(Preferences.getBoolean("event_new_mark"));
        assertEquals("1", Preferences.getString("CHANGE_LOGIN"));
        assertEquals(MainTabActivity.class.getName(), next(login));

        click(start(LogoutActivity.class, new Intent()), R.id.logout_btn);
        // Logging out started a new login screen, and this picks up that instance.
        LoginActivity again = TestSupport.startedActivity(LoginActivity.class);
        LoginManager.signedInAccount = new String[] {"77", "Kim", "http://img.example/77.jpg"};
        click(again, R.id.login_fb_btn);
        waitFor(again::isFinishing);
        // The SNS account id 77 is stored as "fb_77" with a non-empty generated password and
        // mbType "fb".
        assertEquals("fb_77", Preferences.getString("id"));
        assertFalse(Preferences.getString("pw").isEmpty());
        assertEquals("fb", Preferences.getString("mbType"));
        assertEquals(MainTabActivity.class.getName(), next(again));
    }

    @Test
    public void loginRefusesEmptyIdWrongPasswordAndCancelledSns() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.login_pw_edit)).setText("test1234");
        // An empty id is refused on the device: a toast asks for both fields and no request is
        // sent.
        assertNoRequest(() -> click(login, R.id.login_btn));
        assertEquals("아이디와 비밀번호를 입력해 주세요.", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.login_id_edit)).setText("tester");
        ((EditText) login.findViewById(R.id.login_pw_edit)).setText("wrong");
        click(login, R.id.login_btn);
        // The wrong password reaches the server, and its refusal comes back as a toast.
        waitFor(() -> "아이디 또는 비밀번호가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));

        click(login, R.id.login_fb_btn);
        // With no signed-in SNS account, the login is reported as cancelled; no id is saved and
        // the screen stays open.
        assertEquals("로그인이 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Preferences.getStringOr("id", ""));
        assertNull(next(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void rouletteSpinStoresAttendance() {
        TestSupport.login("tester", "test1234");
        AttendanceActivity a = start(AttendanceActivity.class, new Intent());
        // A second screen is opened before the spin, so it has loaded the not-yet-attended state
        // when it tries again later.
        AttendanceActivity other = start(AttendanceActivity.class, new Intent());
        Button rotate = (Button) a.findViewById(R.id.rotate_btn);
        // Both screens must finish loading, shown by the date and participant count text on the
        // first and an enabled button on the second.
        waitFor(() -> text(a, R.id.item_name).matches("\\d+월\\d+일 참여자수:[\\d,]+명") && ((Button) other.findViewById(R.id.rotate_btn)).isEnabled());
        assertTrue(rotate.isEnabled());
        assertEquals("출석하기", rotate.getText().toString());
        rotate.performClick();
        // Eleven seconds of looper time lets the spin finish before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("출석완료", rotate.getText().toString());
        String prize = text(a, R.id.item_name);
        assertFalse(prize.contains("참여자수"));
        // Waiting here lets the attendance request reach the server before the second screen
        // tries.
        settle();

        Button again = (Button) other.findViewById(R.id.rotate_btn);    // the server refuses a second attendance
        again.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // After the refusal, the second screen's button goes back to its attend label and is
        // enabled again.
        waitFor(() -> "출석하기".equals(again.getText().toString()) && again.isEnabled());
        assertEquals("출석 등록 실패. 잠시후 이용해 주세요.", ShadowToast.getTextOfLatestToast());

        AttendanceActivity after = start(AttendanceActivity.class, new Intent());
        waitFor(() -> "출석완료".equals(((Button) after.findViewById(R.id.rotate_btn)).getText().toString()));
        // A fresh screen reads the attendance from the server and shows the same prize as
        // completed.
        assertEquals(prize, text(after, R.id.item_name));
    }

    @Test
    public void rouletteNeedsLoginAndSendsNothing() throws Exception {
        // Without a login, the screen finishes as soon as it starts and sends no request.
        assertNoRequest(() -> assertTrue(start(AttendanceActivity.class, new Intent()).isFinishing()));
        assertEquals("로그인 후 이용해 주세요!", ShadowToast.getTextOfLatestToast());
    }
}
