/*
 * Tests the download queue tab of MainTabActivity end to end against a local StandIn server, which
 * serves both the HTTP purchase API and the socket file server. Each test buys or registers board
 * files through MainTabActivity, presses buttons inside measured list rows, and checks row text,
 * dialogs, notifications, the DownloadDatabase and the bytes on disk. Timing is controlled by
 * swapping the static BaseAsyncTask.executor: hold() collects started tasks so a download can be
 * seen before it runs, and release() runs them. Because AppCommon and ToDiskBaseApplication keep
 * static state across tests, setUp resets it and tearDown restores the executor.
 */
package com.selnenix.free.todisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.base.ToDiskBaseApplication;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.request.DeleteRequest;
import com.selnenix.free.todisk.request.PaymentRequest;
import com.selnenix.free.todisk.request.SocketInfoRequest;
import com.selnenix.free.todisk.service.DownServiceManager;
import com.selnenix.free.todisk.task.BaseAsyncTask;
import com.selnenix.free.todisk.task.DownloadTask;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The DOWNLOAD tab's queue against the stand-in's HTTP API and socket download server. */
@RunWith(TestSupport.Runner.class)
public class DownloadQueueTest {

    /**
     * File names the server gives board 101 in hd and sd quality and board 102 in sd quality, as
     * the tests' openQueue and register calls pair them.
     */
    private static final String HD = "sample_movie_hd.mp4", SD = "sample_movie_sd.mp4", ZIP = "sample_comic_01.zip";
    private StandIn server;
    /**
     * The executor BaseAsyncTask had before any test replaced it; tearDown and release put it
     * back.
     */
    private Executor executor;
    private Context app;
    /**
     * Set by openQueue so a test can drive the activity's lifecycle, as pause() is driven below.
     */
    private ActivityController<MainTabActivity> controller;

    @Before
    public void setUp() {
        // Each test gets a fresh server, which tearDown closes.
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Saved before hold() can swap it, so it always holds the real executor.
        executor = BaseAsyncTask.executor;
        // Statics outlive the Application of earlier tests: bind a fresh service, empty the queue and the folders.
        if (ToDiskBaseApplication.serviceManager != null) ToDiskBaseApplication.serviceManager.run();
        ToDiskBaseApplication.downLoadService = null;
        ToDiskBaseApplication.serviceManager = DownServiceManager.getInstance(app);
        AppCommon.cancelDownloads();
        AppCommon.items.clear();
        AppCommon.enableCache = true;
        AppCommon.offerResume = false;
        AppCommon.isReady = true;
        AppCommon.showNotification = true;
        AppCommon.restartCount = 0;
        AppCommon.downloadCount = 0;
        TestSupport.emptyStorage();
        TestSupport.login("tester", "test1234");
        // False skips the mobile network dialog on pressing download; only the first test turns it
        // on to check that dialog.
        Preferences.put("telecom_check", false);
        // what IntroActivity stores from get_data.php: the socket server's address
        SocketInfoRequest info = new SocketInfoRequest("tester");
        // The result callback is ignored; the wait below polls the request's fields.
        info.execute(r -> 0);
        // Both the socket address and a bound download service are needed before any test can
        // start a download.
        TestSupport.waitFor(() -> info.port != null && ToDiskBaseApplication.serviceManager.getService() != null);
        Preferences.putString("serverIp", info.ip);
        Preferences.putInt("serverPort", info.port);
    }

    @After
    public void tearDown() {
        // A test that called hold() without release() would otherwise leave every later task
        // queued and never run.
        BaseAsyncTask.executor = executor;
        AppCommon.cancelDownloads();
        server.close();
    }

    @Test
    public void registeredFilesDownloadRowAfterRowWithNotifications() throws Exception {
        buy(101);
        // Makes the download button raise the network alert checked below.
        Preferences.put("telecom_check", true);
        MainTabActivity a = openQueue(101, "hd", 1);
        register(a, 101, "sd", 2);
        assertEquals(HD, title(a, 0));
        assertEquals(SD, title(a, 1));
        assertEquals("대기 0K/6.0 KB(0%)", status(a, 0));
        // A copy, because AppCommon.items empties as each download completes and assertSameBytes
        // needs the records afterwards.
        List<DownloadRecord> queued = new ArrayList<>(AppCommon.items);

        // Keeps the HD task from running so the running notification can be read before the file
        // finishes.
        List<Runnable> held = hold();
        press(a, 0, R.id.down_item_down);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();     // mobile network, not Wi-Fi
        assertEquals(app.getString(R.string.network_alert), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the dialog's button posted, which starts the service in the foreground.
        shadowOf(Looper.getMainLooper()).idle();
        Notification running = shadowOf(a.getDownLoadService()).getLastForegroundNotification();
        assertEquals("다운로드중", shadowOf(running).getContentTitle());
        assertEquals(HD, shadowOf(running).getContentText());
        // The executor is restored first, so the SD download that follows HD runs straight away.
        release(held);

        TestSupport.waitFor(() -> AppCommon.items.isEmpty() && AppCommon.getActiveDownload() == null);
        for (DownloadRecord r : queued) assertSameBytes(r);
        assertEquals(2, completed(101));
        // Only the completion notification for SD, the last file, is present when the queue is
        // done.
        assertEquals(Arrays.asList("다운로드 완료:" + SD), notifications());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_noexist).getVisibility());
        assertEquals(2, AppCommon.downloadCount);
    }

    // The queue's fragment left the screen, the service still calls it back (storage tab shown, then in the background).
    @Test
    public void downloadsFinishingOnTheStorageTabGoOnWithTheQueue() throws Exception {
        buy(101);
        MainTabActivity a = openQueue(101, "hd", 1);
        register(a, 101, "sd", 2);
        List<DownloadRecord> queued = new ArrayList<>(AppCommon.items);
        List<Runnable> held = hold();
        press(a, 0, R.id.down_item_down);
        // The storage tab replaces the queue while the HD task is still held.
        a.findViewById(R.id.storage_btn).performClick();
        List<Runnable> first = new ArrayList<>(held);
        // The executor is still held::add, so clearing lets the next task started after HD be
        // caught on its own.
        held.clear();
        // Runs only the HD task, straight on the real executor.
        first.forEach(executor::execute);
        // One new held task means HD finished and the queue started SD without the queue fragment
        // on screen.
        TestSupport.waitFor(() -> held.size() == 1);                   // the first file is in, the next one starts
        assertEquals(1, ((ListView) a.findViewById(R.id.storage_list)).getCount());
        // Sends the activity to the background before SD runs, so its completion arrives with no
        // visible UI.
        controller.pause().saveInstanceState(new Bundle()).stop();
        release(held);
        TestSupport.waitFor(() -> AppCommon.items.isEmpty() && AppCommon.getActiveDownload() == null);
        assertEquals(2, completed(101));
        for (DownloadRecord r : queued) assertSameBytes(r);
    }

    // The queue's tab opens while the download service is still connecting; it lists the queue once connected.
    @Test
    public void queueTabOpenedBeforeTheServiceConnects() {
        buy(101);
        MainTabActivity a = openQueue(101, "hd", 1);
        a.findViewById(R.id.storage_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the bound service and its manager as setUp does, so reopening the queue tab finds
        // no connection yet.
        ToDiskBaseApplication.serviceManager.run();
        ToDiskBaseApplication.downLoadService = null;
        ToDiskBaseApplication.serviceManager = null;
        a.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls because the list fills only after the service connects.
        TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.down_list)).getCount() == 1);
        assertEquals(HD, title(a, 0));
    }

    @Test
    public void pausedDownloadResumesFromItsLength() throws Exception {
        MainTabActivity a = openQueue(102, "sd", 1);
        DownloadRecord r = AppCommon.items.get(0);
        byte[] served = Files.readAllBytes(server.store().fileFor("tester", r.requestFileName).toPath());
        // A 100-byte prefix of the served file stands for an interrupted download.
        Files.write(new File(AppCommon.todiskPath, ZIP).toPath(), Arrays.copyOf(served, 100));
        assertTrue(status(a, 0).startsWith("일시정지 "));

        List<Runnable> held = hold();
        press(a, 0, R.id.down_item_down);
        // Captured now because the task is created on press even though it is held.
        DownloadTask started = AppCommon.downloads.get(ZIP);
        assertTrue(status(a, 0).startsWith("다운로드중 "));
        // The second press pauses the task before it has run a single step.
        press(a, 0, R.id.down_item_down);                               // pause
        release(held);
        TestSupport.waitFor(() -> started.getStatus() == BaseAsyncTask.Status.FINISHED);
        // The paused task ended without writing, so the partial file keeps its 100 bytes.
        assertEquals(100, new File(AppCommon.todiskPath, ZIP).length());
        assertTrue(status(a, 0).startsWith("일시정지 "));

        // The executor is real again, so the resumed task runs at once and must continue from byte
        // 100 to match the served file.
        press(a, 0, R.id.down_item_down);                               // resume
        TestSupport.waitFor(() -> AppCommon.items.isEmpty());
        assertSameBytes(r);
    }

    @Test
    public void longerLocalFileRestartsFromScratch() throws Exception {
        MainTabActivity a = openQueue(102, "sd", 1);
        DownloadRecord r = AppCommon.items.get(0);
        // A local file 10 bytes larger than the record's size cannot be a prefix, so the download
        // must start from byte 0 and produce the served file exactly.
        Files.write(new File(AppCommon.todiskPath, ZIP).toPath(), new byte[(int) r.size + 10]);
        press(a, 0, R.id.down_item_down);
        TestSupport.waitFor(() -> AppCommon.items.isEmpty());
        assertSameBytes(r);
    }

    @Test
    public void playOpensPartialMp4ElseToast() throws Exception {
        buy(101);
        MainTabActivity a = openQueue(101, "hd", 1);
        register(a, 102, "sd", 2);
        // 10-byte partial files for both rows, the mp4 (HD) and the zip.
        for (String name : new String[]{HD, ZIP}) Files.write(new File(AppCommon.todiskPath, name).toPath(), new byte[10]);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.down_item_play).getVisibility());
        press(a, 0, R.id.down_item_play);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(new File(AppCommon.todiskPath, HD).getPath(), view.getData().getPath());
        // The zip row is not playable until complete, so it shows a toast instead of starting an
        // activity.
        press(a, 1, R.id.down_item_play);
        assertEquals("다운 완료후 이용 가능 합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropStoresNewOrderInDb() {
        buy(101);
        MainTabActivity a = openQueue(101, "hd", 1);
        register(a, 101, "sd", 2);
        register(a, 102, "sd", 3);
        // Keeps the download that starts on reorder from finishing and removing its row.
        hold();
        ((DragSortListView) a.findViewById(R.id.down_list)).moveItem(0, 2);
        assertEquals(Arrays.asList(SD, ZIP, HD), names());
        assertEquals(HD, title(a, 2));
        // The task for SD, now first, has state 1 once the drop starts it.
        assertEquals(1, AppCommon.downloads.get(SD).getState());     // the new top row starts
    }

    @Test
    public void editModeDeletesCheckedRowsAndTheirFiles() throws Exception {
        buy(101);
        MainTabActivity a = openQueue(101, "hd", 1);
        register(a, 102, "sd", 2);
        for (String name : new String[]{HD, ZIP}) Files.write(new File(AppCommon.todiskPath, name).toPath(), new byte[10]);
        TextView edit = a.findViewById(R.id.title_left_btn);
        edit.performClick();
        assertEquals("완료", edit.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_layout).getVisibility());
        // Checks only row 0, the HD file.
        press(a, 0, R.id.del_check);
        a.findViewById(R.id.delete).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.del_msg), shadowOf(d).getMessage().toString());
        hold();                                                        // the remaining top row starts; keep it at 10 bytes
        // The neutral button confirms the delete message.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(ZIP), names());
        assertFalse(new File(AppCommon.todiskPath, HD).exists());
        assertTrue(new File(AppCommon.todiskPath, ZIP).exists());
        assertEquals(ZIP, title(a, 0));
        assertEquals("편집", edit.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.edit_layout).getVisibility());
    }

    @Test
    public void pauseLeavesEditModeAndStoresQueueOrder() {
        buy(101);
        MainTabActivity a = openQueue(101, "hd", 1);
        register(a, 102, "sd", 2);
        a.findViewById(R.id.title_left_btn).performClick();
        // Changes the order only in memory, so the DB order checked next must come from pause().
        Collections.swap(AppCommon.items, 0, 1);                      // as a drag leaves the list
        controller.pause();
        assertEquals(Arrays.asList(ZIP, HD), names());
        assertEquals(View.GONE, a.findViewById(R.id.edit_layout).getVisibility());
    }

    // The partial file is measured in ToDisk, so only the rest (+50 MB) must be free.
    @Test
    public void freeSpaceCheckCountsThePartialFile() throws Exception {
        buy(101);
        MainTabActivity a = openQueue(101, "hd", 1);
        DownloadRecord r = AppCommon.items.get(0);
        byte[] served = Files.readAllBytes(server.store().fileFor("tester", r.requestFileName).toPath());
        Files.write(new File(AppCommon.todiskPath, HD).toPath(), Arrays.copyOf(served, 4096));
        // With the 4096-byte default block size, 12800 blocks make 52,428,800 bytes, exactly 50
        // MB; the 1 << 20 is the total block count.
        ShadowStatFs.registerStats(AppCommon.storageRoot, 1 << 20, 12800, 12800);     // exactly 50 MB free
        press(a, 0, R.id.down_item_down);
        // The HD file is 6.0 KB, so about 2 KB remains after the 4096-byte partial file; that rest
        // plus 50 MB exceeds the 50 MB free.
        assertEquals("sd카드 용량이 부족합니다", ShadowToast.getTextOfLatestToast());
        // The refused download leaves the partial file untouched.
        assertEquals(4096, new File(AppCommon.todiskPath, HD).length());

        // 12801 blocks give 50 MB plus 4096 bytes, which covers 50 MB plus the roughly 2 KB still
        // missing.
        ShadowStatFs.registerStats(AppCommon.storageRoot, 1 << 20, 12801, 12801);     // 50 MB + 4 KB: the rest fits
        press(a, 0, R.id.down_item_down);
        TestSupport.waitFor(() -> AppCommon.items.isEmpty());
        assertSameBytes(r);
    }

    @Test
    public void serverRefusingTheFileDeletesTheRecord() {
        MainTabActivity a = openQueue(102, "sd", 1);
        DeleteRequest del = new DeleteRequest("tester", "102", 2);      // the purchase goes away on the server
        del.execute(r -> 0);
        TestSupport.waitFor(() -> del.resultCode != null);
        // The server now refuses the file, and the app removes the row and its file instead of
        // downloading.
        press(a, 0, R.id.down_item_down);
        TestSupport.waitFor(() -> AppCommon.items.isEmpty() && AppCommon.getActiveDownload() == null);
        assertEquals(Collections.emptyList(), names());
        assertFalse(new File(AppCommon.todiskPath, ZIP).exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_noexist).getVisibility());
    }

    /** Keeps the tasks that start from now on until release (the files are a few KB: a real download is over at once). */
    private List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        // Every task started from now on through BaseAsyncTask.executor is only added to the list.
        BaseAsyncTask.executor = held::add;
        return held;
    }

    private void release(List<Runnable> held) {
        // Restored before running the held tasks, so tasks they start run immediately instead of
        // being held again.
        BaseAsyncTask.executor = executor;
        held.forEach(executor::execute);
    }

    /**
     * Counts the rows the DB marks completed for this board and the test user.
     */
    private int completed(int board) {
        DownloadDatabase db = new DownloadDatabase(app).open();
        int n = db.countCompleted(board, "tester");
        db.close();
        return n;
    }

    private void buy(int board) {
        PaymentRequest p = new PaymentRequest("tester", "test1234", board);
        p.execute(r -> 0);
        TestSupport.waitFor(() -> p.resultCode != null);
        // Fails the test at once if the purchase was refused, instead of letting later waits time
        // out.
        assertEquals("0000", p.resultCode);
    }

    /** A board link opens the app: MainTabActivity with board_idx registers the files and shows the queue. */
    private MainTabActivity openQueue(int board, String quality, int rows) {
        Intent i = new Intent(app, MainTabActivity.class).putExtra("board_idx", board).putExtra("quality", quality);
        // setup() drives create, start and resume, so the intent's board_idx is handled and
        // registration begins.
        controller = Robolectric.buildActivity(MainTabActivity.class, i).setup();
        // Registration is asynchronous; waiting on the row count makes the new rows present before
        // the test presses them.
        TestSupport.waitFor(() -> AppCommon.items.size() == rows);
        return controller.get();
    }

    private void register(MainTabActivity a, int board, String quality, int rows) {
        a.requestData(board, "tester", quality);
        TestSupport.waitFor(() -> AppCommon.items.size() == rows);
    }

    private View row(MainTabActivity a, int i) {
        DragSortListView l = a.findViewById(R.id.down_list);
        // Measuring and laying out the list makes it build child views for its visible rows;
        // without this getChildAt would find no row.
        l.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 1600);
        // Child views are indexed from the first visible row, not from the adapter position.
        return l.getChildAt(i - l.getFirstVisiblePosition());
    }

    private void press(MainTabActivity a, int i, int id) {
        row(a, i).findViewById(id).performClick();
    }

    private String title(MainTabActivity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.down_item_title)).getText().toString();
    }

    private String status(MainTabActivity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.down_item_total_size)).getText().toString();
    }

    private void assertSameBytes(DownloadRecord r) throws Exception {
        File served = server.store().fileFor("tester", r.requestFileName);
        // Compares the server's stored file with the downloaded one in ToDisk, using the file name
        // as the failure message.
        assertArrayEquals(r.realName, Files.readAllBytes(served.toPath()),
                Files.readAllBytes(new File(AppCommon.todiskPath, r.realName).toPath()));
    }

    /** The user's queue in the DB, by down_seq. */
    private List<String> names() {
        DownloadDatabase db = new DownloadDatabase(app).open();
        List<String> out = new ArrayList<>();
        // Reads the rows back in the DB's down_seq order, so the list also shows the stored queue
        // order.
        for (DownloadRecord r : db.fetchUserContent(1, "tester")) out.add(r.realName);
        db.close();
        return out;
    }

    private List<String> notifications() {
        List<String> out = new ArrayList<>();
        // Every notification still posted, each as title:text.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            out.add(shadowOf(n).getContentTitle() + ":" + shadowOf(n).getContentText());
        return out;
    }
}
