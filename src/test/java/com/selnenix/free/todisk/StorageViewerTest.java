/*
 * Robolectric tests for the storage tab of MainTabActivity, for FileExplorerActivity and for
 * ViewPagerActivity. They run against real files under AppCommon.todiskPath and AppCommon.zipPath
 * and real rows in DownloadDatabase. setUp and tearDown both empty storage and clear preferences
 * and the WebFragment statics. Each test seeds files, DB rows or Preferences keys through store(),
 * pages() or comicFolder(), builds an activity, clicks views and dialog buttons, then checks
 * texts, started intents, toasts and stored state. Activities the app starts are not created:
 * next() takes the recorded intent, and drainStarted() drops older ones first.
 */
package com.selnenix.free.todisk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenix.free.todisk.activity.FileExplorerActivity;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.activity.ViewPagerActivity;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.viewPager.AutoLoopPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The storage tab, stored files, zip browser, resume, bookmarks, comic viewer. */
@RunWith(TestSupport.Runner.class)
public class StorageViewerTest {
    /**
     * Started per test and closed in tearDown.
     */
    private StandIn server;
    /**
     * todisk is where store() writes download files; zipRoot holds unpacked zips as <zipRoot>/<zip
     * name>/<folder>.
     */
    private File todisk, zipRoot;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        todisk = new File(AppCommon.todiskPath);
        zipRoot = new File(AppCommon.zipPath);
        TestSupport.emptyStorage();
        // Clearing before each test too, so leftovers from other test classes in the same process
        // are gone.
        TestSupport.clearProcessState();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.emptyStorage();
        TestSupport.clearProcessState();
        server.close();
    }

    @Test
    public void storageTabListsCompletedDownloadsByCategory() throws Exception {
        // Two completed downloads in categories 2 and 7 and one incomplete one. The all page
        // (category 0) must list only the two completed.
        store(11, "movie.mp4", 2, true);
        store(12, "comic.zip", 7, true);
        store(13, "partial.mp4", 2, false);
        // Set non-zero to check that opening the tab resets it to 0.
        AppCommon.downloadCount = 3;
        MainTabActivity act = storageTab();
        assertEquals("보관함", text(act, R.id.title_text));
        assertEquals(0, AppCommon.downloadCount);
        ListView all = list(act, 0);
        assertEquals(2, all.getCount());
        // store() passes "01:32:10" to setEncodeHash, and the movie row's play-time view must show
        // it. The zip row shows its size there instead, "12 KB" from idx 12.
        assertEquals("01:32:10", text(row(all, "movie.mp4"), R.id.storage_item_play_time));
        assertEquals("12 KB", text(row(all, "comic.zip"), R.id.storage_item_play_time));
        ((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        ListView movies = list(act, 2);
        assertEquals(1, movies.getCount());
        assertEquals("movie.mp4", ((DownloadRecord) movies.getItemAtPosition(0)).realName);
    }

    /** The main screen resumes after the hidden zip folder was deleted (listing it gave null). */
    @Test
    public void storageTabOpensWithoutTheZipFolder() throws Exception {
        store(11, "movie.mp4", 2, true);
        // Removes zipRoot itself, not just its contents, so the tab must open with the folder
        // missing.
        AppCommon.deleteRecursively(zipRoot);
        assertEquals(1, list(storageTab(), 0).getCount());
    }

    @Test
    public void tappingStoredFileOpensItByType() throws Exception {
        store(21, "comic.zip", 7, true);
        store(22, "movie.mp4", 2, true);
        store(23, "manual.pdf", 10, true);
        MainTabActivity act = storageTab();
        ListView all = list(act, 0);
        // Drops intents left from opening the tab, so next() returns the one the click starts.
        drainStarted();
        row(all, "comic.zip").performClick();
        Intent zip = next();
        assertEquals(FileExplorerActivity.class.getName(), zip.getComponent().getClassName());
        assertEquals(todisk + "/comic.zip", zip.getStringExtra("filePath"));
        assertEquals("storage", zip.getStringExtra("refer"));
        // The row opened last shows its play_icon.
        assertEquals(View.VISIBLE, row(all, "comic.zip").findViewById(R.id.play_icon).getVisibility());
        row(all, "movie.mp4").performClick();
        Intent movie = next();
        assertEquals(Intent.ACTION_VIEW, movie.getAction());
        assertEquals("video/*", movie.getType());
        row(all, "manual.pdf").performClick();
        assertEquals("application/pdf", next().getType());
        all.getChildAt(2).findViewById(R.id.storage_list_row_id).performClick();    // rows move up, one mark stays
        act.findViewById(R.id.title_left_btn).performClick();
        all.getChildAt(0).findViewById(R.id.storage_list_row_id).performClick();
        // In edit mode the checked row 0 is deleted through the dialog's neutral button, leaving
        // two rows.
        page(act, 0).findViewById(R.id.delete).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        // Opening the new row 0 must show its play_icon while row 1 shows none.
        all.getChildAt(0).findViewById(R.id.storage_list_row_id).performClick();
        assertEquals(View.VISIBLE, all.getChildAt(0).findViewById(R.id.play_icon).getVisibility());
        assertEquals(View.GONE, all.getChildAt(1).findViewById(R.id.play_icon).getVisibility());
    }

    @Test
    public void editModeDeletesCheckedRowsAndFiles() throws Exception {
        store(31, "a.mp4", 2, true);
        store(32, "b.mp4", 2, true);
        MainTabActivity act = storageTab();
        View page = page(act, 0), delete = page.findViewById(R.id.delete);
        ListView list = list(act, 0);
        act.findViewById(R.id.title_left_btn).performClick();
        assertEquals("완료", text(act, R.id.title_left_btn));
        // Delete with nothing checked only shows the alert asking for a selection.
        delete.performClick();
        assertEquals("삭제하실 컨텐츠를 선택해주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        row(list, "a.mp4").performClick();
        delete.performClick();
        // The neutral button confirms. The file and the DB row both go, as the next asserts check.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, list.getCount());
        assertFalse(new File(todisk, "a.mp4").exists());
        assertEquals(Arrays.asList("b.mp4"), storedNames());
        // A finished delete leaves edit mode, so the title button must be pressed again before the
        // second delete.
        assertEquals("편집", text(act, R.id.title_left_btn));
        act.findViewById(R.id.title_left_btn).performClick();
        // all_check checks each remaining row. Deleting them empties the list, the files and the
        // DB, and textView_noexist appears.
        page.findViewById(R.id.all_check).performClick();
        delete.performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.textView_noexist).getVisibility());
        assertTrue(storedNames().isEmpty());
    }

    /** A page change leaves a page that was not editing with edit mode off, so "편집" still works. */
    @Test
    public void editButtonWorksAfterPageChange() throws Exception {
        store(41, "a.mp4", 2, true);
        MainTabActivity act = storageTab();
        ViewPager pager = act.findViewById(R.id.pager);
        // Leaves page 0 and comes back, idling each time so the page-change callbacks run before
        // the edit button is pressed.
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(0);
        idle();
        act.findViewById(R.id.title_left_btn).performClick();
        assertEquals(View.VISIBLE, page(act, 0).findViewById(R.id.edit_layout).getVisibility());
        assertEquals("완료", text(act, R.id.title_left_btn));
    }

    @Test
    public void zipIsUnpackedAndBrowsedAndImageOpensViewer() throws Exception {
        FileExplorerActivity act = comicFolder();
        ListView list = act.findViewById(R.id.lvFileControl);
        String folder = zipRoot + "/comic.zip/comic01";
        // Opening the folder stores its image list under the folder path as the key: three
        // entries, one per png.
        assertEquals(3, Preferences.getStringSet(folder, null).size());
        assertEquals(Arrays.asList("../", "001.png", "002.png", "003.png", "clip.mp4", "note.txt"), names(list));    // sorted
        // waitFor idles and sleeps until 002.png's thumbnail has a drawable, before the click.
        TestSupport.waitFor(() -> ((ImageView) list.getChildAt(names(list).indexOf("002.png")).findViewById(R.id.fileType)).getDrawable() != null);
        click(list, "002.png");
        Intent viewer = next();
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        List<String> pics = viewer.getStringArrayListExtra("arrPicList");
        assertEquals(3, pics.size());
        // nowPosition is 1-based: for 002.png it is 2, and arrPicList index 1 is that file.
        assertEquals(folder + "/002.png", pics.get(viewer.getIntExtra("nowPosition", 0) - 1));
        assertEquals(1, viewer.getIntExtra("changePostion", 0));
        // Back from comic01/ returns to the parent listing, which contains comic01/.
        act.onBackPressed();
        assertTrue(names(list).contains("comic01/"));
    }

    /** An .mp4 in the zip opens with "video/*"; a type no app takes gives the toast. */
    @Test
    public void fileInZipOpensWithItsMimeOrToast() throws Exception {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("video/*");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(player, filter);
        ListView list = comicFolder().findViewById(R.id.lvFileControl);
        click(list, "clip.mp4");
        Intent video = next();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        click(list, "note.txt");
        // Nothing is recorded when no app takes the type; the toast names the file.
        assertNull(next());
        assertEquals("note.txt을 확인할 수 있는 앱이 설치되지 않았습니다.", ShadowToast.getTextOfLatestToast());
    }

    /** Resuming split view reopens at the saved page, not at twice it. */
    @Test
    public void lastReadingResumesAtSavedPage() throws Exception {
        List<String> pics = pages();
        // Seeds the last-reading keys the explorer checks when it opens: page set, title, position
        // 2 and view set 0.
        Preferences.putStringSet("lastViewer", new HashSet<>(pics));
        Preferences.putString("lastViewerTitle", "comic01");
        Preferences.putInt("lastViewerPosition", 2);
        Preferences.putInt("lastViewerViewSet", 0);
        explorer(todisk + "/comic.zip", "storage");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("마지막에\ncomic01를 보셨습니다"));
        // Accepting the prompt restores viewSet to the saved 0 and starts the viewer.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Preferences.getInt("viewSet", 2));
        ViewPagerActivity viewer = TestSupport.startedActivity(ViewPagerActivity.class);
        // View set 0 shows the three images as six pages, and item 2 shows as "3/6".
        assertEquals(2, ((AutoLoopPager) viewer.findViewById(R.id.autoPager)).getCurrentItem());
        assertEquals("3/6", text(viewer, R.id.tv_page));
    }

    @Test
    public void bookmarkIsSavedInViewerAndOpenedFromExplorer() throws Exception {
        List<String> pics = pages();
        String folder = new File(pics.get(0)).getParent();
        // With viewSet 2 each image is one page, so three images give "1/3" to "3/3".
        Preferences.putInt("viewSet", 2);
        ViewPagerActivity viewer = viewer(pics, 1);
        viewer.findViewById(R.id.btn_next).performClick();
        assertEquals("2/3", text(viewer, R.id.tv_page));
        bookmark(viewer);
        assertEquals("책갈피에 저장 되었습니다.", ShadowToast.getTextOfLatestToast());
        // The entry is the folder path followed by "#=2#=2", holding page 2 and view set 2.
        assertEquals(Collections.singleton(folder + "#=2#=2"), Preferences.getStringSet("bookMarkList", null));
        // Saving the same page again is refused with a toast.
        bookmark(viewer);
        assertEquals("이미 책갈피에 있습니다!.", ShadowToast.getTextOfLatestToast());
        FileExplorerActivity act = explorer(folder, "viewPager");
        act.findViewById(R.id.title_left_btn).performClick();
        // The bookmark list shows each entry as folder name and page.
        assertEquals("comic01- 2P", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        // viewSet is changed to 0 first, to check that opening the bookmark restores its saved 2.
        Preferences.putInt("viewSet", 0);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent open = next();
        assertEquals(2, open.getIntExtra("nowPosition", 0));
        assertEquals(pics, open.getStringArrayListExtra("arrPicList"));
        assertEquals(2, Preferences.getInt("viewSet", 0));
    }

    /** A bookmark whose folder has no stored images gives a toast, no crash; "삭제" deletes the chosen one. */
    @Test
    public void bookmarkWithoutImagesAndDeletedBookmarks() throws Exception {
        pages();
        // Two bookmarks to folders that do not exist. Item 1 then the negative button deletes the
        // chosen entry, which must be "lost".
        Preferences.putStringSet("bookMarkList", new HashSet<>(Arrays.asList("/nowhere/gone#=3#=2", "/nowhere/lost#=1#=2")));
        FileExplorerActivity act = explorer(todisk + "/comic.zip", "storage");
        act.findViewById(R.id.title_left_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.singleton("/nowhere/gone#=3#=2"), Preferences.getStringSet("bookMarkList", null));
        act.findViewById(R.id.title_left_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);                            // row 0, as the new dialog shows
        // A bookmark whose folder has no images only toasts and starts nothing.
        assertEquals("자료가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(next());
        act.findViewById(R.id.title_left_btn).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        // Deleting the last bookmark removes the key, so getStringSet returns the default null.
        assertNull(Preferences.getStringSet("bookMarkList", null));
        act.findViewById(R.id.title_left_btn).performClick();
        // With no bookmarks the button only shows a toast.
        assertEquals("책갈피 내역이 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerPagesJumpsWrapsToNextVolumeAndSavesPosition() throws Exception {
        List<String> pics = pages();
        File folder = new File(pics.get(0)).getParentFile(), comic02 = new File(folder.getParentFile(), "comic02");
        // Key is the comics' parent folder plus "/", holding the volumes comic01 and comic02 that
        // the continue dialog moves between.
        Preferences.putStringSet(folder.getParent() + "/", new HashSet<>(Arrays.asList(folder.getPath(), comic02.getPath())));
        Preferences.putInt("viewSet", 0);
        ViewPagerActivity viewer = viewer(pics, 1);
        assertEquals("comic01", text(viewer, R.id.tv_title));
        assertEquals("1/6", text(viewer, R.id.tv_page));
        TestSupport.waitFor(() -> ((ImageView) viewer.findViewById(R.id.view_img)).getDrawable() != null);     // the page got its image
        viewer.findViewById(R.id.btn_next).performClick();
        assertEquals("2/6", text(viewer, R.id.tv_page));
        viewer.findViewById(R.id.btn_prev).performClick();
        assertEquals("1/6", text(viewer, R.id.tv_page));
        ((TextView) viewer.findViewById(R.id.et_page)).setText("6");
        // Going to page 6 finishes this viewer and starts a new one, so older intents are dropped
        // first.
        drainStarted();
        viewer.findViewById(R.id.btn_go).performClick();
        assertTrue(viewer.isFinishing());
        // The jump's intent is built into an activity to check it opens on page 6.
        ActivityController<ViewPagerActivity> last = Robolectric.buildActivity(ViewPagerActivity.class, next()).setup();
        assertEquals("6/6", text(last.get(), R.id.tv_page));
        // Pausing saves the reading state for page 6 of 6: lastViewerPosition 5 (0-based), the
        // folder's lastPosition 6 (1-based) and the page set.
        last.pause();
        assertEquals(5, Preferences.getInt("lastViewerPosition", -1));
        assertEquals(6, Preferences.getInt(folder + "lastPosition", -1));
        assertEquals(new HashSet<>(pics), Preferences.getStringSet("lastViewer", null));
        last.resume();
        // Next on the last page opens "연속 보기". Item 0 opens the explorer on comic02 with refer
        // "viewPager".
        last.get().findViewById(R.id.btn_next).performClick();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("연속 보기", shadowOf(more).getTitle());
        shadowOf(more).clickOnItem(0);
        Intent explorer = next();
        assertEquals(FileExplorerActivity.class.getName(), explorer.getComponent().getClassName());
        assertEquals(comic02.getPath(), explorer.getStringExtra("filePath"));
        assertEquals("viewPager", explorer.getStringExtra("refer"));
    }

    @Test
    public void viewerRejectsBadPageNumbersAndMissingVolumes() throws Exception {
        Preferences.putInt("viewSet", 2);
        ViewPagerActivity viewer = viewer(pages(), 1);
        assertEquals("1/3", text(viewer, R.id.tv_page));
        // An empty page field gives not_page_num. Then 4, with only 3 pages, gives over_page_num.
        viewer.findViewById(R.id.btn_go).performClick();
        assertEquals(viewer.getString(R.string.not_page_num), ShadowToast.getTextOfLatestToast());
        ((TextView) viewer.findViewById(R.id.et_page)).setText("4");
        viewer.findViewById(R.id.btn_go).performClick();
        assertEquals(viewer.getString(R.string.over_page_num), ShadowToast.getTextOfLatestToast());
        // Three prev presses from page 1 bring up the volume dialog. With no volume list stored,
        // item 0 (next) and item 1 (previous) only toast, and the viewer stays open.
        for (int i = 0; i < 3; i++) viewer.findViewById(R.id.btn_prev).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("다음화가 없습니다.", ShadowToast.getTextOfLatestToast());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("이전화가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        // Takes one recorded started-activity intent off the queue, or returns null when none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void drainStarted() {
        // Empties the queue, so a later next() sees only intents started after this point.
        while (next() != null) { }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles so work posted by the button's handler finishes before the test reads state.
        idle();
    }

    /** A download (complete or not): its file in ToDisk and its DB row. */
    private void store(int idx, String name, int category, boolean complete) throws Exception {
        // Only the file's existence matters; the row shows size2 as passed, not the byte count.
        Files.write(new File(todisk, name).toPath(), new byte[]{1, 2, 3});
        DownloadDatabase db = new DownloadDatabase(app()).open();
        db.insertContent(new DownloadRecord.DownloadRecordBuilder().setFileIdx(idx).setBoardIdx(100).setRealName(name)
                .setSize2(idx + " KB").setCategory(category).setEncodeHash("01:32:10").setPlayTime("hash").setTitleUrl("")
                .setRequestFileName("r").setUserId("tester").setQuality("sd").build());
        // With complete false the row stays as inserted, and the storage tab must not list it.
        if (complete) db.updateDownComplete(idx, 2);
        db.close();
    }

    private List<String> storedNames() {
        DownloadDatabase db = new DownloadDatabase(app()).open();
        List<String> names = new ArrayList<>();
        // Names come from category 0, the category of the all-downloads page.
        for (DownloadRecord r : db.fetchByCategory(0)) names.add(r.realName);
        db.close();
        return names;
    }

    /** Offline, MainTabActivity opens the storage tab itself (and no web tab, whose static WebView outlives tests). */
    private MainTabActivity storageTab() {
        // A null NetworkInfo for TYPE_MOBILE is how the offline state is set up.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MainTabActivity act = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        return act;
    }

    private View page(MainTabActivity act, int category) {
        Fragment tab = act.getSupportFragmentManager().findFragmentByTag("storage");
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            // Pages are child fragments of the "storage" tab, matched by their "category"
            // argument. A page whose view is not yet created is skipped.
            if (f.getArguments().getInt("category") == category && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page for category " + category);
    }

    private ListView list(MainTabActivity act, int category) {
        return page(act, category).findViewById(R.id.storage_list);
    }

    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.storage_list_row_id);
            // Only rows laid out as children are searched, so the row must be on screen.
            if (title.equals(text(row, R.id.storage_item_title))) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Items are the explorer's display names, with "/" after folders and "../" for the parent.
        for (int i = 0; i < list.getCount(); i++) names.add((String) list.getItemAtPosition(i));
        return names;
    }

    private static void click(ListView list, String name) {
        int i = names(list).indexOf(name);
        assertTrue("no row " + name, i >= 0);
        // Passes the child at the same index as the clicked view, then idles so posted work runs.
        list.performItemClick(list.getChildAt(i), i, 0);
        idle();
    }

    private static FileExplorerActivity explorer(String path, String refer) {
        Intent intent = new Intent(app(), FileExplorerActivity.class).putExtra("filePath", path).putExtra("refer", refer);
        FileExplorerActivity act = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        ListView list = act.findViewById(R.id.lvFileControl);
        // waitFor idles the looper until the listing has entries; then the intents opening it
        // started are dropped.
        TestSupport.waitFor(() -> list.getCount() > 0);
        drainStarted();
        return act;
    }

    /** A stored comic zip opened as from the storage tab (unpacked), browsed down to its image folder. */
    private FileExplorerActivity comicFolder() throws Exception {
        // Every entry holds the same PNG bytes. Only the names of clip.mp4 and note.txt matter.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(todisk, "comic.zip")))) {
            for (String name : new String[]{"001.png", "002.png", "003.png", "clip.mp4", "note.txt"}) {
                zip.putNextEntry(new ZipEntry("comic01/" + name));
                zip.write(png());
                zip.closeEntry();
            }
        }
        FileExplorerActivity act = explorer(todisk + "/comic.zip", "storage");
        ListView list = act.findViewById(R.id.lvFileControl);
        // At first the explorer lists only the zip. Clicking it unpacks it, and entering comic01/
        // shows "../" and five files.
        assertEquals(Arrays.asList("comic.zip/"), names(list));
        click(list, "comic.zip/");
        click(list, "comic01/");
        assertEquals(6, list.getCount());
        return act;
    }

    /** An unpacked comic: <.ToDiskZip>/comic.zip/comic01/001..003.png (sorted paths). */
    private List<String> pages() throws Exception {
        File folder = new File(zipRoot, "comic.zip/comic01");
        folder.mkdirs();
        List<String> pics = new ArrayList<>();
        for (int k = 1; k <= 3; k++) {
            // Names 001 to 003 sort in page order.
            File png = new File(folder, "00" + k + ".png");
            Files.write(png.toPath(), png());
            pics.add(png.getPath());
        }
        return pics;
    }

    /** A real 4x2 PNG, so that the image loads decode it. */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Made through Android's Bitmap API, so the bytes are a PNG the app's image loaders can
        // decode.
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static ViewPagerActivity viewer(List<String> pics, int page) {
        Intent intent = new Intent(app(), ViewPagerActivity.class)
                .putStringArrayListExtra("arrPicList", new ArrayList<>(pics)).putExtra("nowPosition", page);
        return Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
    }

    private static void bookmark(ViewPagerActivity viewer) {
        viewer.findViewById(R.id.btn_set).performClick();
        // Item 1 of the btn_set dialog saves the bookmark.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
    }
}
