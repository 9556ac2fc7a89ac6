/*
 * Checks the data rules that downloads depend on, and the exit dialog shown while a download runs,
 * under Robolectric. Each test starts a StandIn server and gets an opened DownloadDatabase with
 * empty storage, cleared queue state and no registered tasks; tearDown undoes the same state. The
 * record helper builds queue rows with a declared size of 100 bytes, and the file helper writes
 * files of chosen lengths. Together they let a test decide which rows count as completed. The task
 * helper registers DownloadTask objects in AppCommon.downloads under their real name, so the
 * lookup and cancel rules can be checked without any network work.
 */
package com.selnenix.free.todisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.task.DownloadTask;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.util.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandIn;

/** Rules the jobs rest on: DownloadDatabase, AppCommon, Storage; the exit with a running download. */
@RunWith(TestSupport.Runner.class)
public class RulesTest {
    private StandIn server;
    private DownloadDatabase db;

    @Before
    public void setUp() throws Exception {
        // The server starts first, so anything later in setup that sends a request has somewhere
        // to connect.
        server = StandIn.start();
        TestSupport.clearProcessState();
        // Tasks left registered by an earlier test are cancelled before the queue list is cleared,
        // so no earlier download is still counted as running.
        AppCommon.cancelDownloads();
        AppCommon.items.clear();
        TestSupport.emptyStorage();
        db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        // The database is closed before storage is emptied, so no open handle remains on its files
        // when they are removed.
        db.close();
        AppCommon.cancelDownloads();
        AppCommon.items.clear();
        TestSupport.emptyStorage();
        server.close();
    }

    /**
     * Every row declares size 100, so a file of exactly 100 bytes at todiskPath is what makes a
     * row complete in the first test.
     */
    private static DownloadRecord record(int idx, String name, String user, int board, int category) {
        return new DownloadRecord.DownloadRecordBuilder().setFileIdx(idx).setBoardIdx(board).setRealName(name)
                .setSize(100).setOriginalSize(120).setSize2("100 B").setCategory(category).setUserId(user)
                .setEncodeHash("01:32:10").setPlayTime("hash" + idx).setRequestFileName("hash" + idx + "_100")
                .setTitleUrl("http://img.storage.example/" + idx + ".jpg").setTotalCnt(3).setPurchaseId(5001)
                .setQuality("hd").build();
    }

    private static File file(String path, int bytes) throws Exception {
        // The file holds zero bytes of the requested length, so only its size matters to the code
        // under test.
        File f = new File(path);
        // Parent folders are created first, because the test paths, such as a page inside an
        // unpacked zip folder, may not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    private static List<String> names(List<DownloadRecord> rows) {
        List<String> names = new ArrayList<>();
        // Each row becomes "realName:downSeq", so a single list comparison checks both the order
        // and the sequence numbers.
        for (DownloadRecord r : rows) names.add(r.realName + ":" + r.downSeq);
        return names;
    }

    private List<String> queue(String user) {
        // The tester's rows that are not completed, in down_seq order; completed rows such as
        // whole.mp4 do not appear here.
        return names(db.fetchUserContent(1, user));
    }

    // A file of exactly `size` bytes completes its row; completion resets down_seq; moving a row to
    // another user appends it to that user's queue; counts go by board and user.
    @Test
    public void databaseCompletionMovesAndCounts() throws Exception {
        // Tester rows get down_seq 1 to 4 in insert order across boards 101 and 103, and the guest
        // row starts its own sequence at 1.
        db.insertContent(record(1, "whole.mp4", "tester", 101, 2));
        db.insertContent(record(2, "short.mp4", "tester", 101, 2));
        db.insertContent(record(3, "long.mp4", "tester", 101, 2));
        db.insertContent(record(4, "other.mp4", "tester", 103, 2));
        db.insertContent(record(5, "g.mp4", "guest", 101, 2));
        // whole.mp4 matches the declared 100 bytes and counts as completed, while the 99-byte and
        // 101-byte files leave their rows incomplete.
        file(AppCommon.todiskPath + "/whole.mp4", 100);
        file(AppCommon.todiskPath + "/short.mp4", 99);
        file(AppCommon.todiskPath + "/long.mp4", 101);

        assertEquals(Arrays.asList("short.mp4:2", "long.mp4:3", "other.mp4:4"), queue("tester"));
        assertEquals("whole.mp4", db.fetchCompleted().get(0).realName);
        // Counts are split by board and user: tester has 1 completed and 2 incomplete on board 101
        // and 1 incomplete on board 103, and guest has none completed.
        assertEquals(Arrays.asList(1, 2, 1, 0), Arrays.asList(db.countCompleted(101, "tester"), db.countIncomplete(101, "tester"),
                db.countIncomplete(103, "tester"), db.countCompleted(101, "guest")));

        assertTrue(db.updateDownComplete(4, 2));
        // A file index with no row updates nothing and returns false.
        assertFalse(db.updateDownComplete(99, 2));
        assertEquals(0, db.countIncomplete(103, "tester"));
        db.insertContent(record(6, "next.mp4", "tester", 101, 2));
        // The new row gets 4, one past the highest remaining sequence of 3 (long.mp4). other.mp4's
        // 4 is gone because completion reset it to 0.
        assertEquals(Arrays.asList("short.mp4:2", "long.mp4:3", "next.mp4:4"), queue("tester"));

        assertTrue(db.updateUserId(2, "guest"));
        // The moved row joins the end of guest's queue after g.mp4:1, so its sequence becomes 2.
        assertEquals(Arrays.asList("g.mp4:1", "short.mp4:2"), queue("guest"));
        assertEquals("guest", db.getUserIdByFileIdx(2));
        assertEquals(2, db.countIncomplete(101, "tester"));
    }

    // The IN deletes take the list the fragments build; storage lists completed rows newest first and
    // skips the database's own files.
    @Test
    public void databaseDeletesAndStorageListing() throws Exception {
        // Rows 5 and 6 take the database's own file names; even indices get category 5 and odd
        // ones category 2, so f2 is category 5 and f1 is category 2.
        for (int i = 1; i <= 6; i++) db.insertContent(record(i, i == 5 ? "todisk" : i == 6 ? "todisk-journal" : "f" + i + ".mp4", "tester", 101, i % 2 == 0 ? 5 : 2));
        db.insertContent(record(7, "it's.mp4", "tester", 101, 2));
        db.updateDownComplete(1, 2);
        db.updateDownComplete(5, 2);
        db.updateDownComplete(6, 2);
        // The one-second pause gives f2 a later completion time than f1, so the newest-first order
        // checked below is decided by time.
        Thread.sleep(1000);
        db.updateDownComplete(2, 2);

        // Category 0 returns every completed row, here f2 then f1, and leaves out the completed
        // "todisk" and "todisk-journal" rows.
        assertEquals(Arrays.asList("f2.mp4:0", "f1.mp4:0"), names(db.fetchByCategory(0)));
        assertEquals(Arrays.asList("f2.mp4:0"), names(db.fetchByCategory(5)));

        // The argument is a ready SQL list in parentheses, and the apostrophe in it's.mp4 is
        // written as two quotes; true means at least one row went.
        assertTrue(db.deleteByRealNameIn("('f3.mp4' , 'it''s.mp4')"));
        assertFalse(db.hasRealName("it's.mp4"));
        // f3.mp4 was removed by the previous call, so nothing matches and the call returns false.
        assertFalse(db.deleteByRealNameIn("('f3.mp4')"));
        assertTrue(db.deleteByFileIdIn("(1,2)"));
        // Rows 1 and 2 are gone and row 4 remains, so the id list removed only the rows it named.
        assertFalse(db.hasFileIdx(1) || db.hasFileIdx(2) || !db.hasFileIdx(4));
    }

    // findItemIndex / findNextIndex over the queue; getActiveDownload finds only a task in state 1;
    // cancelDownloads cancels every task and forgets them.
    @Test
    public void appCommonQueueLookupsAndCancel() {
        AppCommon.items.addAll(Arrays.asList(record(10, "a", "t", 1, 2), record(20, "b", "t", 1, 2), record(30, "c", "t", 1, 2)));
        // Positions in AppCommon.items are 0 to 2, and an index not in the list gives -1.
        assertEquals(Arrays.asList(0, 1, 2, -1), Arrays.asList(AppCommon.findItemIndex(10), AppCommon.findItemIndex(20), AppCommon.findItemIndex(30), AppCommon.findItemIndex(40)));
        // The expected result is each item's own position, except that the last item gives 0 and
        // an unknown index gives -1.
        assertEquals(Arrays.asList(0, 1, 0, -1), Arrays.asList(AppCommon.findNextIndex(10), AppCommon.findNextIndex(20), AppCommon.findNextIndex(30), AppCommon.findNextIndex(40)));

        DownloadTask waiting = task(AppCommon.items.get(0), false);
        // A registered task that was never started does not count as the active download.
        assertNull(AppCommon.getActiveDownload());
        DownloadTask running = task(AppCommon.items.get(1), true);
        assertSame(running, AppCommon.getActiveDownload());
        AppCommon.cancelDownloads();
        // Both the waiting and the running task are cancelled, and the map is emptied.
        assertTrue(waiting.isCancelled() && running.isCancelled() && AppCommon.downloads.isEmpty());
    }

    /** Registered as the queue does; started = state 1 (its socket work never runs). */
    private DownloadTask task(DownloadRecord r, boolean started) {
        DownloadTask t = new DownloadTask(RuntimeEnvironment.getApplication(), null, null, null, r);
        // The executor passed in discards the runnable it receives, so the task counts as started
        // while its background work never runs.
        if (started) t.execute(command -> { });
        // Registration is keyed by real name, and getActiveDownload and cancelDownloads only see
        // tasks in this map.
        AppCommon.downloads.put(r.realName, t);
        return t;
    }

    // getExtension, formatSize; deleteDownloadFile removes the ToDisk file, and for a .zip also its
    // unpacked folder, the bookmarks naming it and the last-viewer keys pointing into it.
    @Test
    public void appCommonNamesSizesAndDeletes() throws Exception {
        // Only the text after the last dot is returned, and a name with no dot comes back whole.
        assertEquals(Arrays.asList("gz", "README"), Arrays.asList(AppCommon.getExtension("a.tar.gz"), AppCommon.getExtension("README")));
        // Units step by 1024: 1536 bytes is 1.5 KB, 3<<20 is 3.0 MB and 5<<30 is 5.0 GB.
        assertEquals(Arrays.asList("500 B", "1.5 KB", "3.0 MB", "5.0 GB"),
                Arrays.asList(AppCommon.formatSize(500), AppCommon.formatSize(1536), AppCommon.formatSize(3L << 20), AppCommon.formatSize(5L << 30)));

        File zip = file(AppCommon.todiskPath + "/comic.zip", 10);
        File page = file(AppCommon.zipPath + "/comic.zip/01.jpg", 10);
        File otherZip = file(AppCommon.zipPath + "/other.zip/01.jpg", 10);
        File movie = file(AppCommon.todiskPath + "/movie.mp4", 10);
        String folder = page.getParent();
        // Bookmark entries begin with the unpacked folder path followed by "#=" fields; only the
        // entry for comic.zip's folder should be removed.
        Preferences.putStringSet("bookMarkList", new HashSet<>(Arrays.asList(folder + "#=2#=2", otherZip.getParent() + "#=1#=1")));
        Preferences.putStringSet("lastViewer", Collections.singleton(page.getPath()));
        Preferences.putString("lastViewerPath", folder);
        Preferences.putInt("lastViewerPosition", 4);

        AppCommon.deleteDownloadFile("movie.mp4");
        assertFalse(movie.exists());
        // Deleting a file that is not a zip leaves the last-viewer preferences as they were.
        assertEquals(folder, Preferences.getString("lastViewerPath"));

        AppCommon.deleteDownloadFile("comic.zip");
        // The zip itself and its unpacked folder under zipPath are both removed, while other.zip's
        // folder stays.
        assertFalse(zip.exists() || page.getParentFile().exists());
        assertTrue(otherZip.exists());
        assertEquals(Collections.singleton(otherZip.getParent() + "#=1#=1"), Preferences.getStringSet("bookMarkList", null));
        assertNull(Preferences.getStringSet("lastViewer", null));
        // The last-viewer path is reset to an empty string and the position to 0, rather than
        // removed.
        assertEquals(Arrays.asList("", 0), Arrays.asList(Preferences.getString("lastViewerPath"), Preferences.getInt("lastViewerPosition", -1)));
    }

    // Size units (1 MB + a little is megabytes, not "1.0K"); free space counts available blocks as a long;
    // unmounted storage has no space at all.
    @Test
    public void storageUnitsAndFreeSpace() {
        // (1<<20)+100 is 1,048,676 bytes and shows as "1.0M", and 3<<29 bytes is 1.5 GB and shows
        // as "1.5G".
        assertEquals(Arrays.asList("1.5K", "1.0M", "3.0M", "1.5G"), Arrays.asList(Storage.formatUnits(1536),
                Storage.formatUnits((1 << 20) + 100), Storage.formatUnits(3L << 20), Storage.formatUnits(3L << 29)));
        // 1,500,000 bytes gives "1.50 MB", which means this formatter divides by 1000, unlike
        // formatUnits.
        assertEquals("1.50 MB", Storage.formatFileSize(RuntimeEnvironment.getApplication(), 1_500_000));

        String root = AppCommon.storageRoot;
        // With Robolectric's default 4096-byte blocks, 2^20 available blocks is 2^32 bytes, a
        // value that only fits in a long.
        ShadowStatFs.registerStats(root, 1 << 21, 1 << 20, 1 << 20);   // 4 GB available
        // The limit is inclusive: exactly 4 GB fits, and one byte more does not.
        assertTrue(Storage.hasSpace(root, 4L << 30));
        assertFalse(Storage.hasSpace(root, (4L << 30) + 1));
        ShadowEnvironment.setExternalStorageState("unmounted");
        // Unmounted storage refuses even a request for zero bytes.
        assertFalse(Storage.hasSpace(root, 0));
        // Storage is put back to mounted so that nothing after this point in the test sees it
        // unmounted.
        ShadowEnvironment.setExternalStorageState("mounted");
    }

    private MainTabActivity backTwiceWhileDownloading() {
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Opening the storage tab and running the looper once puts the activity in the state from
        // which the back presses are tested.
        a.findViewById(R.id.storage_btn).performClick();
        TestSupport.waitFor(() -> true);
        // Killed processes recorded earlier are cleared, so wasKilled can only report a kill
        // caused by this exit.
        ShadowProcess.clearKilledProcesses();
        a.onBackPressed();
        // After the second back press, the exit confirmation dialog about a running download
        // should be showing.
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("프로그램 종료", shadowOf(d).getTitle().toString());
        assertEquals("다운로드 중인 컨텐츠가 있습니다. \n프로그램을 종료하시겠습니까?", shadowOf(d).getMessage().toString());
        return a;
    }

    // Exit with a running download: "예" cancels it, stores the queue order and exits.
    @Test
    public void exitWhileDownloadingYesCancelsStoresOrderAndExits() {
        // indices off 1, 2, ...: resume registers the database's own files under those (own-gaps 5.16)
        db.insertContent(record(1001, "a.mp4", "tester", 101, 2));
        db.insertContent(record(1002, "b.mp4", "tester", 101, 2));
        // Both rows are read back from the database so that they carry their stored sequences, a:1
        // and b:2.
        DownloadRecord a = db.fetchUserContent(1, "tester").get(0), b = db.fetchUserContent(1, "tester").get(1);
        // The in-memory queue is put in reverse order, b then a, so it differs from the stored
        // order.
        AppCommon.items.addAll(Arrays.asList(b, a));
        DownloadTask running = task(b, true);

        MainTabActivity act = backTwiceWhileDownloading();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(running.isCancelled() && AppCommon.downloads.isEmpty());
        // The stored sequences now follow the in-memory order: b becomes 1 and a becomes 2.
        assertEquals(Arrays.asList("b.mp4:1", "a.mp4:2"), queue("tester"));
        // Confirming both finishes the activity and kills the app's own process.
        assertTrue(act.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // Exit with a running download: "아니요" keeps it running and only moves the app to the back.
    @Test
    public void exitWhileDownloadingNoMovesTaskToBack() {
        // Any record that has a started task registered makes the app treat a download as running.
        DownloadTask running = task(record(1, "a.mp4", "tester", 101, 2), true);
        MainTabActivity act = backTwiceWhileDownloading();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(shadowOf(act).isTaskMovedToBack());
        // Declining does not finish the activity, cancel the task or kill the process.
        assertFalse(act.isFinishing() || running.isCancelled() || ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertSame(running, AppCommon.getActiveDownload());
    }
}
