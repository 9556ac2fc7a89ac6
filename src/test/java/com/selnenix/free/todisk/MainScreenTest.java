/*
 * Robolectric tests of MainTabActivity's bottom tabs, its checks on resume, the back press and the
 * web tab. The DeviceWebView shadow is installed for the whole class: it records what the app
 * posts and throws when loadUrl runs off the main looper, so web-tab tests can check both the
 * login body and the thread used. setUp resets AppCommon's static lists and resume offer, drops
 * the download database and clears the recorded post. Tests then start the activity, act through
 * clicks, the JavaScript bridge or the WebViewClient, and check tabs, dialogs, started activities
 * and preferences. Files a test creates are tracked in created and removed in tearDown.
 */
package com.selnenix.free.todisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnenix.free.todisk.activity.IntroActivity;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.activity.SettingActivity;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.fragment.DownListFragment;
import com.selnenix.free.todisk.fragment.MainTabFragment.MainTab;
import com.selnenix.free.todisk.fragment.StorageTabFragment;
import com.selnenix.free.todisk.fragment.WebFragment;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandIn;

/** The main screen (bottom tabs, resume checks, back press) and its web tab. */
@RunWith(TestSupport.Runner.class)
@Config(shadows = MainScreenTest.DeviceWebView.class)
public class MainScreenTest {

    /** Keeps what the app POSTs (Robolectric's WebView drops it) and, like a device, refuses calls off the UI thread. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /**
         * Static because each WebView gets its own shadow instance; setUp resets it before each
         * test.
         */
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // Joins URL and body with a question mark so tests compare a single string; the body
            // bytes are decoded with the platform default charset.
            posted = url + "?" + new String(body);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Android requires WebView calls on the UI thread; this turns a call from any other
            // thread into an exception the bridge test can catch.
            if (Looper.myLooper() != Looper.getMainLooper())
                throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
            // Delegates so getLastLoadedUrl still records the URL.
            super.loadUrl(url);
        }
    }

    private StandIn server;
    /**
     * Files and folders to delete in tearDown, so a failing test leaves nothing under the storage
     * paths.
     */
    private final List<File> created = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        TestSupport.clearProcessState();
        DeviceWebView.posted = null;
        // Static state shared by all tests is set back here, since an earlier test may have left
        // it changed.
        AppCommon.offerResume = true;
        AppCommon.items.clear();
        AppCommon.downloads.clear();
        // Each test starts without a download database, so rows from an earlier test cannot
        // appear.
        dropDatabase();
    }

    private void dropDatabase() {
        new File(AppCommon.todiskPath, "todisk").delete();
        new File(AppCommon.todiskPath, "todisk-journal").delete();
    }

    @After
    public void tearDown() {
        server.close();
        for (File f : created) AppCommon.deleteRecursively(f);
        dropDatabase();
    }

    private MainTabActivity start() {
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // waitFor with an always-true condition serves, here and after each action, as a settle
        // step before the assertions.
        TestSupport.waitFor(() -> true);
        return a;
    }

    private void click(MainTabActivity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.waitFor(() -> true);
    }

    private Object shownFragment(MainTabActivity a) {
        // Tab screens are swapped inside main_frame, so the fragment there is the one shown.
        return a.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private WebView webView() {
        // Reads the WebView through a new WebFragment instance; the tests expect null before any
        // web tab has been shown.
        return new WebFragment().getWebView();
    }

    private Object bridge() {
        // The page reaches the app through the object registered under the name android.
        return shadowOf(webView()).getJavascriptInterface("android");
    }

    private void call(Object js, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // Finds a public method with as many String parameters as there are arguments; with none
        // it finds the no-argument form, as for LogoutExe.
        Method m = js.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(js, (Object[]) args);
    }

    private File file(String dir, String name, int bytes) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is zero bytes; only the length matters to the tests.
            out.write(new byte[bytes]);
        }
        created.add(f);
        return f;
    }

    private void insertRow(int fileIdx, String name, int downComplete) {
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        db.insertContent(new DownloadRecord.DownloadRecordBuilder().setFileIdx(fileIdx).setBoardIdx(101)
                .setRealName(name).setSize(3072).setSize2("3 kB").setUserId("tester").setQuality("sd")
                .setTitleUrl("http://img.storage.example/101.jpg").setEncodeHash("01:32:10").setPlayTime("hash1002abcdef")
                .setRequestFileName("hash1002abcdef_3072").build());
        // 0 leaves the row unfinished, as inserted; a non-zero value such as 2 marks it complete,
        // which completedNames then reports.
        if (downComplete != 0) db.updateDownComplete(fileIdx, downComplete);
        db.close();
    }

    private List<String> completedNames() {
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        List<String> names = new ArrayList<>();
        // Collected by realName, so tests check rows by file name.
        for (DownloadRecord r : db.fetchCompleted()) names.add(r.realName);
        db.close();
        return names;
    }

    // Bottom buttons switch the tab screen; tabs that need a login ask for it; setting_btn opens the settings.
    @Test
    public void bottomTabsSwitchScreensAskForLoginAndOpenSettings() {
        MainTabActivity a = start();
        click(a, R.id.storage_btn);
        assertTrue(shownFragment(a) instanceof StorageTabFragment);

        click(a, R.id.download_btn);
        // The download tab needs a login, so the first tap only raises the login dialog and the
        // current tab stays STORAGE.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(login.isShowing());
        assertEquals("로그인 후 이용해 주세요.", shadowOf(login).getMessage().toString());
        assertEquals(MainTab.STORAGE, a.mainTabFragment.getCurrentTab());

        TestSupport.login("tester", "test1234");
        click(a, R.id.download_btn);
        assertEquals(MainTab.DOWNLOAD, a.mainTabFragment.getCurrentTab());
        assertTrue(shownFragment(a) instanceof DownListFragment);

        click(a, R.id.setting_btn);
        // The settings button starts SettingActivity instead of switching tab.
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // On resume a plain file in ToDisk becomes a completed row, a completed row without its file goes,
    // and an unpacked zip folder whose zip is gone is removed.
    @Test
    public void resumeReconcilesStorageFilesWithTheDatabase() throws Exception {
        TestSupport.login("tester", "test1234");
        // A file placed in the todiskPath folder with no database row.
        file(AppCommon.todiskPath, "copied_in.mp3", 100);
        File unpacked = file(AppCommon.zipPath + "/gone_comic.zip", "01.jpg", 10).getParentFile();
        // The folder itself is tracked too, so it is removed even if the app leaves it.
        created.add(unpacked);
        insertRow(9001, "deleted_by_user.mp4", 2);
        // A preference keyed by the file index; the test expects it cleared along with the row.
        Preferences.putInt("9001", 5);

        start();

        List<String> names = completedNames();
        assertTrue(names.contains("copied_in.mp3"));
        assertFalse(names.contains("deleted_by_user.mp4"));
        // -1 is the expected reading once that preference is gone.
        assertEquals(-1, Preferences.getIntOrNegative("9001"));
        assertFalse(unpacked.exists());
    }

    // The new-event mark follows the count from iphone_notice_new_count.php.
    @Test
    public void eventMarkFollowsTheServerCount() {
        TestSupport.login("tester", "test1234");
        start();
        // The test polls the preference instead of checking it once, since the mark follows a
        // server answer.
        TestSupport.waitFor(() -> Preferences.getBoolean("event_new_mark"));
    }

    // Unfinished downloads of the user are offered on resume; "예" opens the DOWNLOAD tab.
    @Test
    public void unfinishedDownloadsAreOfferedAndYesOpensTheQueue() {
        TestSupport.login("tester", "test1234");
        // Down-complete 0 leaves the row unfinished, which is what the resume offer looks for.
        insertRow(1002, "sample_movie_sd.mp4", 0);
        MainTabActivity a = start();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("다운로드 가능한 컨텐츠가 있습니다.\n이어 받으시겠습니까?", shadowOf(offer).getMessage().toString());
        // The positive button is the yes answer; it switches to DOWNLOAD.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(MainTab.DOWNLOAD, a.mainTabFragment.getCurrentTab());
        assertTrue(shownFragment(a) instanceof DownListFragment);
    }

    // The first back press only warns, the second one closes the app.
    @Test
    public void backTwiceExits() {
        MainTabActivity a = start();
        click(a, R.id.storage_btn);
        // Clears kills recorded by earlier tests so wasKilled below reflects this test only.
        ShadowProcess.clearKilledProcesses();

        a.onBackPressed();
        // The first press only shows a toast and keeps the activity.
        assertEquals(a.getString(R.string.activity_main_onbackpress), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The second press finishes the activity and kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // The web tab logs the stored account into the mobile site (its values form-encoded).
    @Test
    public void webTabPostsTheStoredLogin() {
        // The password holds & and =, which must arrive escaped in the posted body.
        TestSupport.login("tester", "te&st=1234");
        MainTabActivity a = start();
        assertEquals(MainTab.MOBILE, a.mainTabFragment.getCurrentTab());
        assertTrue(shownFragment(a) instanceof WebFragment);
        // startsWith, because more fields may follow; the recorded post is the failure message.
        // For example te&st=1234 must appear as te%26st%3D1234.
        assertTrue(DeviceWebView.posted, DeviceWebView.posted.startsWith(
                "http://m.fileshare.example/mobile/login_app.php?app_id=tester&app_pw=te%26st%3D1234"));
    }

    // The page's "android" object stores/clears the login and hands downloads to IntroActivity.
    @Test
    public void javascriptBridgeLogsInOutAndStartsDownloads() throws Exception {
        MainTabActivity a = start();
        Object js = bridge();
        // LoginExe takes the id, the password and the IS_CTRL flag and stores all three in
        // preferences.
        call(js, "LoginExe", "webuser", "webpw", "Y");
        TestSupport.waitFor(() -> true);
        assertEquals("webuser", Preferences.getString("id"));
        assertEquals("webpw", Preferences.getString("pw"));
        assertEquals("Y", Preferences.getString("IS_CTRL"));

        call(js, "LogoutExe");
        TestSupport.waitFor(() -> true);
        // Logging out leaves id and password as empty strings.
        assertEquals("", Preferences.getString("id"));
        assertEquals("", Preferences.getString("pw"));

        // DownVideo does not download itself; it starts IntroActivity with the board index, id and
        // password as string extras.
        call(js, "DownVideo", "101", "tester", "test1234");
        TestSupport.waitFor(() -> true);
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("101", intro.getStringExtra("boardidx"));
        assertEquals("tester", intro.getStringExtra("userid"));
        assertEquals("test1234", intro.getStringExtra("userpw"));
    }

    // tel: dials, sms: composes a message, other links stay in the web view.
    @Test
    public void webLinksOpenDialerMessagesOrStayInside() {
        MainTabActivity a = start();
        WebView web = webView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning true means the WebView does not load the link itself; tel: becomes an
        // ACTION_DIAL intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "sms:01012345678"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());

        // An ordinary link is claimed too, but loaded into the same WebView, and no activity is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://m.fileshare.example/mobile/event.php"));
        assertEquals("http://m.fileshare.example/mobile/event.php", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Confirming the login dialog before any web tab exists (no network: STORAGE first) opens MOBILE, no crash.
    @Test
    public void loginDialogBeforeAnyWebTabDoesNotCrash() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the mobile network disconnected, so the activity opens on STORAGE and creates no
        // web tab.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        MainTabActivity a = start();
        assertEquals(MainTab.STORAGE, a.mainTabFragment.getCurrentTab());
        assertNull(webView());

        click(a, R.id.buy_data_btn);
        // Without a login, the purchased tab raises a login dialog; its neutral button opens
        // MOBILE, which must build the web tab then, since none exists yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(MainTab.MOBILE, a.mainTabFragment.getCurrentTab());
        assertTrue(shownFragment(a) instanceof WebFragment);
    }

    // goUrl, called on the JavaScript bridge's own thread, loads the page on the UI thread.
    @Test
    public void goUrlFromTheBridgeThreadLoadsOnTheUiThread() throws Exception {
        start();
        Object bridge = bridge();
        // A one-element array lets the thread hand back a failure, since a lambda cannot assign a
        // local.
        Throwable[] failure = new Throwable[1];
        Thread jsThread = new Thread(() -> {
            try {
                // Runs off the main looper, so DeviceWebView.loadUrl would throw unless goUrl
                // hands the load to the UI thread.
                call(bridge, "goUrl", "http://m.fileshare.example/mobile/mypage.php");
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        jsThread.start();
        // join makes sure the call has returned before the posted load is run and checked.
        jsThread.join();
        TestSupport.waitFor(() -> true);
        assertNull(failure[0]);
        assertEquals("http://m.fileshare.example/mobile/mypage.php", shadowOf(webView()).getLastLoadedUrl());
    }
}
