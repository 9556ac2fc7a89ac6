/*
 * Robolectric tests that follow the app from process start: IntroActivity's routing by login
 * state, lock, server config and deep links, the push service and popup, the install-referrer
 * receiver, shortcut installation and non-JSON answers. Every test starts a StandIn server in
 * setUp and closes it in tearDown; store() reaches that server's Store fields by reflection, both
 * to change what it answers and to read what it received. Because Preferences and AppCommon are
 * statics, setUp removes the keys and resets the flags these tests read. Requests finish on
 * background threads, so each routing check polls with waitFor until the shadow application
 * records a started activity or a dialog.
 */
package com.selnenix.free.todisk;

import static com.selnenix.free.todisk.TestSupport.startedActivity;
import static com.selnenix.free.todisk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.selnenix.free.todisk.activity.IntroActivity;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.activity.PassWordActivity;
import com.selnenix.free.todisk.activity.PopupActivity;
import com.selnenix.free.todisk.base.ToDiskBaseApplication;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.fragment.MainTabFragment;
import com.selnenix.free.todisk.gcm.AppAliveCheckService;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Constants;
import com.selnenix.free.todisk.util.Preferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import standin.Store;

@RunWith(TestSupport.Runner.class)
public class AppStartTest {
    /**
     * Started in setUp and closed in tearDown, once for every test.
     */
    private StandIn server;
    private Application app;

    @Before
    public void setUp() {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Preferences and AppCommon are statics that outlive one test: clear what these tests read.
        for (String k : new String[]{"id", "pw", "password_use", "autologin", "event_new_mark", "serverIp", "serverPort",
                "shortcut_install", "APPTREE_VALUE", "SUB_INFO_VALUE"}) Preferences.remove(k);
        // isLoaded decides where the push service sends a message; pendingPath is what the intro
        // forwards as linkUrl.
        AppCommon.isLoaded = false;
        AppCommon.pendingPath = "";
        AppCommon.offerResume = false;
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void applicationStartsFromManifestAndLauncherOpensIntro() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ToDiskBaseApplication);
        // Creating the application is expected to create both storage directories before any
        // activity runs.
        assertTrue(new File(AppCommon.todiskPath).isDirectory());
        assertTrue(new File(AppCommon.zipPath).isDirectory());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        // The launcher intent must reach IntroActivity and leave it open, since its timer and
        // requests still have to run.
        assertTrue(!intro.isFinishing());
        // the logger's flag follows the manifest (not debuggable), not the initial true
        assertEquals((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, Constants.debugEnabled);
        // the code requests no permission at run time, which holds only for targets below 23
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M);
    }

    /** Not logged in → socket info stored, MainTabActivity after the 1500 ms timer (with a pending push link), intro finished. */
    @Test
    public void launchWithoutLoginStoresSocketInfoAndOpensMainAfterTimer() {
        // Set before launch; the intro is expected to hand it on as the linkUrl extra.
        AppCommon.pendingPath = "http://m.storage.example/x";
        IntroActivity intro = launchIntro();
        // peekNextStartedActivity leaves the intent in place, and getNextStartedActivity below
        // takes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://m.storage.example/x", next.getStringExtra("linkUrl"));
        assertTrue(intro.isFinishing());
        // The socket host and port stored here are what DownloadTask later connects to; the server
        // answers with the loopback address.
        assertEquals("127.0.0.1", Preferences.getString("serverIp"));
        assertTrue(Preferences.getIntOrNegative("serverPort") > 0);
        // With no login there are no notices, and setUp removed any earlier mark.
        assertFalse(Preferences.getBoolean("event_new_mark"));
    }

    /** A password lock sends the timer to PassWordActivity (main_start). */
    @Test
    public void launchWithPasswordLockOpensPassWord() {
        // With the lock on, the timer goes to the password screen instead of MainTabActivity.
        Preferences.putBoolean("password_use", true);
        launchIntro();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PassWordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("main_start", false));
    }

    /** The server names another version → "업데이트 알림"; "업데이트" opens the market and ends the intro. */
    @Test
    public void otherServerVersionAsksForUpdate() throws Exception {
        // store returns the server's live map, so these puts change the very next config answer;
        // 9.9 differs from the installed version.
        Map<String, String> config = store("config");
        config.put("isCheck", "Y");
        config.put("nowVersion", "9.9");
        IntroActivity intro = launchIntro();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트 알림", shadowOf(d).getTitle().toString());
        assertEquals(app.getString(R.string.new_version), shadowOf(d).getMessage().toString());
        // The positive button is expected to open the store page for this package and finish the
        // intro.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the started activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), market.getData());
        assertTrue(intro.isFinishing());
    }

    /** Stored credentials log in → MainTabActivity; tester's 2 unread notices set event_new_mark. */
    @Test
    public void storedCredentialsLogInAndOpenMain() {
        // The tester account, which the server knows with 2 unread notices.
        TestSupport.login("tester", "test1234");
        launchIntro();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // -1 means the intent carries no board, since this start was a plain launch.
        assertEquals(-1, next.getIntExtra("board_idx", -1));
        // Follows the rule that any notice count above 0 sets the mark.
        assertTrue(Preferences.getBoolean("event_new_mark"));
    }

    /** Error path: a wrong stored password → server's message as toast, id/pw cleared, MainTabActivity. */
    @Test
    public void wrongStoredPasswordShowsToastAndClearsLogin() {
        TestSupport.login("tester", "wrong");
        launchIntro();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The server's failure message is shown unchanged as the toast text.
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
        // Both stored credentials are emptied to "", not removed, so the next launch counts as
        // logged out.
        assertEquals("", Preferences.getString("id"));
        assertEquals("", Preferences.getString("pw"));
    }

    /** A deep link logs in, MainTabActivity registers the board's files in the DB and shows the DOWNLOAD tab. */
    @Test
    public void deepLinkRegistersBoardFilesAndOpensDownloadTab() {
        // The link carries the account and board 102, whose file 1003 the server returns.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("todisk://down?userid=tester&userpw=test1234&board_idx=102"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, link).setup().get();
        // A link finishes the intro at once, before the login reply arrives.
        assertTrue(intro.isFinishing());
        assertEquals("tester", Preferences.getString("id"));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(102, shadowOf(app).peekNextStartedActivity().getIntExtra("board_idx", -1));
        // startedActivity builds the MainTabActivity that the intro asked to start.
        MainTabActivity main = startedActivity(MainTabActivity.class);
        DownloadDatabase db = new DownloadDatabase(main).open();
        try {
            // Registration runs after the board request, so the test polls the database until row
            // 1003 appears.
            waitFor(() -> db.hasFileIdx(1003));
            assertEquals(MainTabFragment.MainTab.DOWNLOAD, main.mainTabFragment.getCurrentTab());
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("downfree"));
        } finally {
            // Removes the registered row and the in-memory items so later tests start without
            // them.
            db.deleteByFileIdx(1003);
            db.close();
            AppCommon.items.clear();
        }
        Preferences.putBoolean("password_use", true);                 // with a PIN the link goes through the lock
        Robolectric.buildActivity(IntroActivity.class, link).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent locked = shadowOf(app).getNextStartedActivity();
        assertEquals(PassWordActivity.class.getName(), locked.getComponent().getClassName());
        // The board index survives the detour through the lock screen.
        assertEquals(102, locked.getIntExtra("board_idx", -1));
        // a board index that is no number opens no board (it threw)
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("todisk://down?userid=tester&userpw=test1234&board_idx=abc"))).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // A non-numeric board_idx reaches MainTabActivity as -1, the same as no board.
        assertEquals(-1, shadowOf(app).getNextStartedActivity().getIntExtra("board_idx", -1));
        // a link without the account starts as a launch does, with the stored login (it stored null and closed)
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("todisk://down?board_idx=102"))).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The lock set earlier in this test is still on, so this launch also lands on
        // PassWordActivity.
        assertEquals(PassWordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A link without userid leaves the stored id as it was.
        assertEquals("tester", Preferences.getString("id"));
    }

    /** The push service opens IntroActivity (app not running) or MainTabActivity, whose dialog opens the link. */
    @Test
    public void pushServiceRoutesMessageToIntroOrMainDialog() {
        // The message travels as the intent data and the link as the link_url extra.
        Intent push = new Intent(app, AppAliveCheckService.class).setData(Uri.parse("새 이벤트"))
                .putExtra("link_url", "http://m.storage.example/event");
        // With isLoaded false from setUp, the service starts IntroActivity and passes the message
        // as push_msg.
        Robolectric.buildService(AppAliveCheckService.class, push).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("새 이벤트", intro.getStringExtra("push_msg"));

        // A recent task whose base intent is the launcher intent, together with isLoaded true,
        // makes the service treat the app as running.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
        AppCommon.isLoaded = true;
        // A second start id, so the service handles the same push as a new command.
        Robolectric.buildService(AppAliveCheckService.class, push).create().startCommand(0, 2);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainTabActivity main = startedActivity(MainTabActivity.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("새 이벤트", shadowOf(d).getMessage().toString());
        assertEquals(main.getString(R.string.app_name), shadowOf(d).getTitle().toString());
        // Clears earlier starts so the next intent read is the one the dialog button opens.
        shadowOf(app).clearNextStartedActivities();
        // The neutral button is expected to open the pushed link.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("http://m.storage.example/event"), shadowOf(app).getNextStartedActivity().getData());
    }

    /** PopupActivity shows the message; "바로가기" opens IntroActivity, "닫기" drops the pending link and closes. */
    @Test
    public void pushPopupButtons() {
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,
                new Intent(app, PopupActivity.class).putExtra("message", "<b>공지</b> 도착")).setup().get();
        // The HTML tags in the message are dropped and only the text is shown.
        assertEquals("공지 도착", ((TextView) popup.findViewById(R.id.textView)).getText().toString());
        popup.findViewById(R.id.btnGo).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
        // Set just before close, so the assertion below proves that the close button clears it.
        AppCommon.pendingPath = "http://m.storage.example/x";
        popup.findViewById(R.id.btnClose).performClick();
        assertEquals("", AppCommon.pendingPath);
        assertTrue(popup.isFinishing());
    }

    /** The install referrer is stored in prefs and sent to the server. */
    @Test
    public void installReferrerIsStoredAndSent() throws Exception {
        // The referrer is percent-encoded twice: one decoding gives
        // apptree=AT77&sub_info=banner%201, and decoding sub_info again gives "banner 1".
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "apptree%3DAT77%26sub_info%3Dbanner%25201"));
        // The server's list of received referrer reports, filled from the server's own thread.
        List<Map<String, String>> sent = store("apptreeInfos");
        waitFor(() -> {
            // Locks the store while reading, since the server thread appends to the list.
            synchronized (server.store()) {
                return !sent.isEmpty();
            }
        });
        assertEquals("AT77", Preferences.getString("APPTREE_VALUE"));
        assertEquals("banner 1", Preferences.getString("SUB_INFO_VALUE"));
        assertEquals("AT77", sent.get(0).get("apptreeValue"));
        assertEquals("banner 1", sent.get(0).get("sub_info"));
    }

    /** The first main screen (FcmSetup runs) asks the launcher for a shortcut once. */
    @Test
    public void firstMainScreenInstallsShortcutOnce() {
        // The first main screen sends one INSTALL_SHORTCUT broadcast and sets
        // Constants.shortcutInstallKey.
        Robolectric.buildActivity(MainTabActivity.class).setup();
        List<Intent> sent = shortcutBroadcasts();
        assertEquals(1, sent.size());
        assertEquals(app.getString(R.string.app_name), sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(Preferences.getBoolean(Constants.shortcutInstallKey));
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // The broadcast list is cumulative, so a count that stays at 1 means the second screen
        // sent nothing.
        assertEquals(1, shortcutBroadcasts().size());
    }

    /** A 200 answer that is not JSON is no success, so the intro goes on to MainTabActivity (it threw before);
     *  so does a failed auto-login (the intro stayed). */
    @Test
    public void answerThatIsNotJsonIsNoSuccess() throws Exception {
        TestSupport.login("tester", "test1234");
        // Port 0 lets the system choose a free loopback port; every path answers 200 with an HTML
        // body.
        HttpServer junk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        junk.createContext("/", ex -> {
            byte[] b = "<html>점검 중</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        junk.start();
        System.setProperty("http.proxyPort", String.valueOf(junk.getAddress().getPort()));
        try {
            launchIntro();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            // The old code crashed here on the unparsed result code of the intro's first answer.
            assertEquals(MainTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // The failed login keeps the stored id, unlike the wrong-password case, which empties
            // it.
            assertEquals("tester", Preferences.getString("id"));
        } finally {
            // Stops at once, with no delay for open exchanges.
            junk.stop(0);
        }
    }

    /**
     * Uses the launcher intent so IntroActivity sees the same start as a real launch.
     */
    private IntroActivity launchIntro() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
    }

    /**
     * getBroadcastIntents holds every broadcast sent in the test, so this filters to the launcher
     * shortcut action.
     */
    private List<Intent> shortcutBroadcasts() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) out.add(i);
        return out;
    }

    @SuppressWarnings("unchecked")
    private <T> T store(String field) throws Exception {
        Field f = Store.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(server.store());
    }
}
