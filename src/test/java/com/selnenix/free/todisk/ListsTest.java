/*
 * Robolectric tests of the purchased-items and wish-list tabs of MainTabActivity, run against a
 * StandIn server started in setUp. Each test builds the activity with open, which taps a tab and
 * returns the CategoryFragment the pager shows. row, text and count then read that list through
 * its adapter, and answer presses buttons on the alert dialogs the app raises. Results are checked
 * on screen, in the local DownloadDatabase through registered and insertRow, and in the server's
 * own state through reflection in state and points. setUp and tearDown both clear the sample files
 * and the database, so each test starts from the same disk state.
 */
package com.selnenix.free.todisk;

import static com.selnenix.free.todisk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.fragment.CategoryFragment;
import com.selnenix.free.todisk.fragment.MainTabFragment.MainTab;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.pulltorefresh.PullToRefreshListView;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** The purchased and wish lists, re-download, re-purchase, buying with points, deleting rows, registering files. */
@RunWith(TestSupport.Runner.class)
public class ListsTest {
    /**
     * File names the sample boards register on disk; deleteFiles removes each one and its unpacked
     * folder under zipPath before and after every test.
     */
    private static final String[] FILES = {"sample_movie_hd.mp4", "sample_movie_sd.mp4", "sample_comic_01.zip", "sample_drama_01.mp4"};
    /**
     * restartWith replaces this when a test needs edited server data, so tearDown closes whichever
     * server is current.
     */
    private StandIn server;
    /**
     * Set by open, or directly by a test, to the activity under test; the helpers read views and
     * fragments from it.
     */
    private ActivityController<MainTabActivity> controller;

    @Before
    public void setUp() {
        server = StandIn.start();
        TestSupport.login("tester", "test1234");
        // Off by default so no network-type warning interrupts a download; tests that want the
        // warning switch it on before opening the activity.
        Preferences.put("telecom_check", Boolean.FALSE);
        // These AppCommon flags are static and outlive a test, so they are reset here to ready,
        // cached and idle.
        AppCommon.isReady = true;
        AppCommon.enableCache = true;
        AppCommon.isBusy = false;
        // Clearing before as well as after means files left by an aborted earlier run cannot
        // change what this test registers.
        deleteFiles();
    }

    @After
    public void tearDown() {
        // Stops downloads the test started before the server they talk to is closed.
        AppCommon.cancelDownloads();
        server.close();
        // Drops the edited data file restartWith may have pointed at, so the next test starts on
        // the default data.
        System.clearProperty("standin.data");
        deleteFiles();
    }

    @Test
    public void purchasedListShowsRows() {
        CategoryFragment page = open(MainTab.BUY_ITEM);
        // The tester account has one purchase on this list, shown with its title, category and
        // uploader joined by non-breaking spaces, the days left and the re-download label.
        assertEquals(1, count(page));
        View row = row(page, 0);
        assertEquals("샘플 만화 1권", text(row, R.id.buyitem_title));
        assertEquals("이미지\u00A0|\u00A0업로더B", text(row, R.id.buyitem_text1));
        assertEquals("잔여일 : 30일", text(row, R.id.buyitem_text2));
        assertEquals("다시받기", text(row, R.id.buyitem_down));
        controller.get().findViewById(R.id.storage_btn).performClick();     // back on the tab, its list shows again
        // show waits for the rebuilt list's rows again rather than reusing the old fragment.
        assertEquals(1, count(show(MainTab.BUY_ITEM)));
        assertEquals(2, fragments().stream().filter(f -> f instanceof CategoryFragment).count());    // the shown page and the next
    }

    @Test
    public void wishListShowsRatings() {
        CategoryFragment page = open(MainTab.DIS_ON_SOMETHING);
        // The first wish row has ratings and the second has none, which hides its star view.
        View rated = row(page, 0), unrated = row(page, 1);
        assertEquals("테스트 영화 (고화질)", text(rated, R.id.buyitem_title));
        assertEquals("영화\u00A0|\u00A0업로더A", text(rated, R.id.buyitem_text1));
        assertEquals("4개의 평가", text(rated, R.id.buyitem_text2));
        // The star drawable is identified by the resource id it was created from.
        assertEquals(R.drawable.r_star09, shadowOf(rated.findViewById(R.id.r_start).getBackground()).getCreatedFromResId());
        assertEquals("다운로드", text(rated, R.id.buyitem_down));
        assertEquals("평가없음", text(unrated, R.id.buyitem_text2));
        assertEquals(View.GONE, unrated.findViewById(R.id.r_start).getVisibility());
        controller.get().findViewById(R.id.storage_btn).performClick();
        assertEquals(2, count(show(MainTab.DIS_ON_SOMETHING)));
    }

    @Test
    public void redownloadAfterTelecomWarningRegistersFiles() {
        // With the check on, tapping the row's button first raises the Wi-Fi warning; its neutral
        // button continues.
        Preferences.put("telecom_check", Boolean.TRUE);
        CategoryFragment page = open(MainTab.BUY_ITEM);
        row(page, 0).findViewById(R.id.buyitem_down).performClick();
        answer("Wi-Fi에 연결되어 있지 않습니다", AlertDialog.BUTTON_NEUTRAL);
        // The download counts as started once file 1003 of board 102 is in the local database and
        // the app has moved to the DOWNLOAD tab.
        waitFor(() -> registered(1003) && downloadTabShown());
    }

    @Test
    public void exhaustedPurchaseIsBoughtAgain() throws Exception {
        // Edits the tester's purchase of board 102 so its third field equals its fourth, which the
        // test expects the app to read as exhausted, and appends a like purchase for guest.
        restartWith("102\t30\t0\t3", "102\t30\t3\t3", "purchase\t5009\tguest\t102\t30\t3\t3\n");
        CategoryFragment page = open(MainTab.BUY_ITEM);
        row(page, 0).findViewById(R.id.buyitem_down).performClick();
        // Confirming the rebuy prompt buys the item again and then registers its file as a normal
        // re-download does.
        answer("재다운로드 기간/횟수를 초과하였습니다.\n 다시 구매하시겠습니까?", AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> registered(1003) && downloadTabShown());
        // The balance is read from the StandIn store, so it shows the server charged the account,
        // not only that the app showed a price.
        assertEquals(49500, points());
        TestSupport.login("guest", "guest1234");                      // 100 points, the refusal is shown
        // open builds a new activity, so the list is fetched again under the guest login set just
        // above.
        row(open(MainTab.BUY_ITEM), 0).findViewById(R.id.buyitem_down).performClick();
        // answer matches by substring, so only the start of the prompt is given here; its neutral
        // button then leads to the points refusal.
        answer("재다운로드 기간/횟수를 초과하였습니다.", AlertDialog.BUTTON_NEUTRAL);
        answer("포인트가 부족합니다.", AlertDialog.BUTTON_NEUTRAL);
    }

    @Test
    public void wishItemIsBoughtWithPointsInChosenQuality() throws Exception {
        CategoryFragment page = open(MainTab.DIS_ON_SOMETHING);
        row(page, 0).findViewById(R.id.buyitem_down).performClick();
        // The points prompt comes first, then the quality chooser, whose neutral button picks the
        // quality whose file is 1001.
        answer("3000포인트가 차감됩니다.\n구매 후 다운로드 하시겠습니까?", AlertDialog.BUTTON_NEUTRAL);
        answer("다운로드할 화질을 선택해 주세요.", AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> registered(1001) && downloadTabShown());
        // Only the chosen quality's file is registered, not the other file of the same board.
        assertFalse(registered(1002));
        // 47000 is the stored balance after the 3000 points named in the prompt.
        assertEquals(47000, points());
    }

    @Test
    public void editModeDeletesCheckedRows() {
        CategoryFragment page = open(MainTab.DIS_ON_SOMETHING);
        // The title bar's left button toggles edit mode; its label changes while editing and
        // changes back after the deletion.
        Button left = controller.get().titlebar.getLeftButton();
        left.performClick();
        assertEquals("완료", left.getText().toString());
        // In edit mode a tap on the row marks it for the delete button.
        row(page, 0).findViewById(R.id.list_row_id).performClick();
        page.getView().findViewById(R.id.delete).performClick();
        answer("선택한 항목을 삭제하시겠습니까?", AlertDialog.BUTTON_NEUTRAL);
        // Deletion runs asynchronously; the row count dropping from 2 to 1 shows it finished.
        waitFor(() -> count(page) == 1);
        assertEquals("편집", left.getText().toString());
        assertEquals(View.GONE, page.getView().findViewById(R.id.edit_layout).getVisibility());
        // Pausing and resuming reloads the list, and the test waits for the reload's progress
        // indicator to hide, so the single remaining row shows the delete reached the server and
        // not just the adapter.
        controller.pause().resume();
        waitFor(() -> page.getView().findViewById(R.id.category_progress_center).getVisibility() == View.GONE);
        assertEquals(1, count(page));
        // The unchecked wish row is the one left.
        assertEquals("샘플 드라마 1화", text(row(page, 0), R.id.buyitem_title));
    }

    @Test
    public void registeringFilesReplacesSameNamedOldFile() throws Exception {
        Preferences.put("telecom_check", Boolean.TRUE);
        // An old copy of the zip and a page unpacked from it are planted before the app registers
        // a file of the same name.
        File old = new File(AppCommon.todiskPath, "sample_comic_01.zip");
        File page = new File(AppCommon.zipPath, "sample_comic_01.zip/old.png");
        page.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        Files.write(page.toPath(), new byte[]{1, 2, 3});
        // Starting MainTabActivity with a board index and a quality makes it register that board's
        // files directly, with no tap and no dialog answered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("board_idx", 102).putExtra("quality", "sd");
        controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        waitFor(() -> registered(1003) && downloadTabShown());
        // Both the old file and the page unpacked from it must be gone once the new row exists.
        assertFalse(old.exists());
        assertFalse(page.exists());
    }

    @Test
    public void registeringKnownFileMovesItToCurrentUser() throws Exception {
        File kept = new File(AppCommon.todiskPath, "sample_comic_01.zip");
        Files.write(kept.toPath(), new byte[]{1, 2, 3});
        // A row for file 1003 already exists under guest while the file itself is on disk.
        insertRow("guest");
        CategoryFragment page = open(MainTab.BUY_ITEM);
        row(page, 0).findViewById(R.id.buyitem_down).performClick();
        waitFor(this::downloadTabShown);
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        // After tester downloads the same file, the existing row belongs to tester.
        assertEquals("tester", db.getUserIdByFileIdx(1003));
        db.close();
        // The file on disk is left as it was, still 3 bytes.
        assertEquals(3, kept.length());
    }

    @Test
    public void buttonTextFollowsLocalDownloads() {
        CategoryFragment page = open(MainTab.BUY_ITEM);
        // The row is inserted after the list is shown; row builds a fresh view on each call, so
        // the label reflects the database as it is now.
        insertRow("tester");
        assertEquals("다운로드중", text(row(page, 0), R.id.buyitem_down));
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        // Down-complete state 2 is what the app shows as finished, and the button is then
        // disabled.
        db.updateDownComplete(1003, 2);
        db.close();
        View button = row(page, 0).findViewById(R.id.buyitem_down);
        assertEquals("다운완료", ((TextView) button).getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void editButtonEntersEditModeAfterPageChange() {
        CategoryFragment first = open(MainTab.BUY_ITEM);
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // Moving the pager away and back must leave edit mode bound to the page that is shown
        // again.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        // Runs the pager's pending fragment work before the edit button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        Button left = controller.get().titlebar.getLeftButton();
        left.performClick();
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.edit_layout).getVisibility());
        assertEquals("완료", left.getText().toString());
    }

    @Test
    public void reloadsStartAtFirstPage() throws Exception {
        StringBuilder extra = new StringBuilder();
        // Adds boards 201 to 221, each with a purchase by tester, more rows than the 20 a single
        // load shows.
        for (int i = 201; i <= 221; i++)
            extra.append("board\t").append(i).append("\t4\t동영상\t영상 ").append(i).append("\t100\tsd\t업로더C\t0\t0\thttp://img.storage.example/x.jpg\n")
                    .append("purchase\t").append(i + 6000).append("\ttester\t").append(i).append("\t30\t0\t3\n");
        restartWith("", "", extra.toString());
        CategoryFragment page = open(MainTab.BUY_ITEM);
        // 20 rows on the first load, not all of them: the list is paged.
        assertEquals(20, count(page));
        controller.pause().resume();
        waitFor(() -> page.getView().findViewById(R.id.category_progress_center).getVisibility() == View.GONE);
        // After a resume reload the count is still 20, so the reload did not append a second page.
        assertEquals(20, count(page));
        ((List<?>) state("purchases")).remove(0);
        // With the first stored purchase removed from the server, tapping the first row gets a
        // no-purchase answer, after which the list reloads.
        row(page, 0).findViewById(R.id.buyitem_down).performClick();
        answer("구매 내역이 없습니다.", AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> page.getView().findViewById(R.id.category_progress_center).getVisibility() == View.GONE);
        // Again 20 rows headed by board 201: the reload began at the first page instead of
        // continuing from the last one.
        assertEquals(20, count(page));
        assertEquals("영상 201", text(row(page, 0), R.id.buyitem_title));
    }

    // ---- helpers ----

    private CategoryFragment open(MainTab tab) {
        // Each call builds and sets up a new activity; the previous controller is simply replaced.
        controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        return show(tab);
    }

    /** Taps the tab's button and waits for the list of the page its pager shows. */
    private CategoryFragment show(MainTab tab) {
        // The purchased tab has its own bottom button; every other tab value taps the wish-list
        // button.
        controller.get().findViewById(tab == MainTab.BUY_ITEM ? R.id.buy_data_btn : R.id.dis_on_something_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();                      // the tab's new pages, not the old ones
        // Returns only once a visible page with at least one row exists, so it does not fit a tab
        // whose list is empty.
        waitFor(() -> current() != null && list(current()).getAdapter() != null && count(current()) > 0);
        return current();
    }

    /**
     * The visible CategoryFragment whose view sits directly in the pager; the visible-hint check
     * skips the neighbour page the pager keeps ready, and the parent check skips fragments of a
     * replaced tab that the manager still lists. Returns null when none matches.
     */
    private CategoryFragment current() {
        View pager = controller.get().findViewById(R.id.pager);
        for (Fragment f : fragments())
            if (f instanceof CategoryFragment && f.getUserVisibleHint() && f.getView() != null && f.getView().getParent() == pager) return (CategoryFragment) f;
        return null;
    }

    /** The activity's fragments and theirs. */
    private List<Fragment> fragments() {
        // Copied so child fragments can be appended without touching the manager's own list.
        List<Fragment> all = new ArrayList<>(controller.get().getSupportFragmentManager().getFragments());
        // Iterates over a snapshot so appended children are not revisited; only one level of
        // children is collected, and only from fragments still added.
        for (Fragment tab : new ArrayList<>(all)) if (tab.isAdded()) all.addAll(tab.getChildFragmentManager().getFragments());
        return all;
    }

    private static ListView list(CategoryFragment page) {
        // The pull-to-refresh wrapper holds the real ListView.
        return ((PullToRefreshListView) page.getView().findViewById(R.id.refresh_list)).getRefreshableView();
    }

    private static View row(CategoryFragment page, int i) {
        ListView lv = list(page);
        // The list's adapter places header views before the data rows, so data row i sits at i
        // plus the header count; passing no convert view builds a new row view each time.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int count(CategoryFragment page) {
        ListView lv = list(page);
        // Counts data rows only: an adapter count of 22 with one header and one footer gives 20.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private boolean downloadTabShown() {
        // Requires both that DOWNLOAD is the current tab and that the fragment tagged downfree is
        // in the manager.
        return controller.get().mainTabFragment.getCurrentTab() == MainTab.DOWNLOAD
                && controller.get().getSupportFragmentManager().findFragmentByTag("downfree") != null;
    }

    /** Waits for the dialog showing the given message and presses a button. */
    private static void answer(String message, int button) {
        // Waits until the latest dialog is showing and its message contains the text, so a prefix
        // is enough and an older dialog with other text is not pressed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work the button click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A field of the stand-in's state (package-private in standin.Store). */
    private Object state(String name) throws Exception {
        // The store object is read live, so changes a test makes through it, such as removing a
        // purchase, act on the running server's own collections.
        Field field = server.store().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(server.store());
    }

    private int points() throws Exception {
        // The users map is keyed by account id; the points field of tester's entry is read as an
        // int.
        Object user = ((Map<?, ?>) state("users")).get("tester");
        Field points = user.getClass().getDeclaredField("points");
        points.setAccessible(true);
        return points.getInt(user);
    }

    private void restartWith(String from, String to, String extra) throws Exception {
        // The old server is closed first; the new one starts only after the property points at the
        // edited data.
        server.close();
        // The path is relative to the working directory of the test run.
        String data = new String(Files.readAllBytes(Paths.get("stubs/standin/standin-data.txt")), StandardCharsets.UTF_8);
        File file = File.createTempFile("standin", ".txt");
        file.deleteOnExit();
        // String.replace changes every occurrence of from; extra is appended after the default
        // data.
        Files.write(file.toPath(), (data.replace(from, to) + extra).getBytes(StandardCharsets.UTF_8));
        // tearDown clears this property again.
        System.setProperty("standin.data", file.getPath());
        server = StandIn.start();
    }

    private static boolean registered(int fileIdx) {
        // A new connection per call, closed right away, so it can be polled from waitFor.
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        boolean known = db.hasFileIdx(fileIdx);
        db.close();
        return known;
    }

    /** An incomplete download row of file 1003 (board 102) owned by the given user. */
    private static void insertRow(String userId) {
        DownloadDatabase db = new DownloadDatabase(RuntimeEnvironment.getApplication()).open();
        // Size 3 matches the 3-byte files the tests plant; no down-complete update is made, so the
        // row stays unfinished.
        db.insertContent(new DownloadRecord.DownloadRecordBuilder().setBoardIdx(102).setFileIdx(1003)
                .setRealName("sample_comic_01.zip").setSize(3).setSize2("").setPlayTime("h").setEncodeHash("t").setTitleUrl("")
                .setRequestFileName("").setQuality("sd").setUserId(userId).build());
        db.close();
    }

    private static void deleteFiles() {
        // Nothing is deleted while the path is null.
        if (AppCommon.todiskPath == null) return;
        new File(AppCommon.todiskPath, "todisk").delete();      // the download DB lives on external storage
        new File(AppCommon.todiskPath, "todisk-journal").delete();
        for (String name : FILES) {
            new File(AppCommon.todiskPath, name).delete();
            // Each zip may have been unpacked into a folder of its own name under zipPath.
            AppCommon.deleteRecursively(new File(AppCommon.zipPath, name));
        }
    }
}
