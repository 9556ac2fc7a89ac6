/*
 * Hosts the app's main tab screen and keeps the local download database, the download folder and
 * the hidden zip folder consistent with each other and with the server's download list. On each
 * resume that does not come from the download service, checkDataFiles reconciles disk and
 * database, and checkEventMark refreshes the title-bar badge through newMarkHandler. After that,
 * either requestData fetches the list for a board index passed in the intent, or the previously
 * shown tab is restored. Tab changes arrive through onTabSelected, which builds a new fragment for
 * each selection. Intent extras read in onCreate and onNewIntent drive the choices made in
 * onResume.
 */
package com.selnenix.free.todisk.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.adapter.DownloadAdapter;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.base.BaseFragment;
import com.selnenix.free.todisk.database.DownloadDatabase;
import com.selnenix.free.todisk.fragment.BuyDataTabFragment;
import com.selnenix.free.todisk.fragment.DisOnSomethingTab;
import com.selnenix.free.todisk.fragment.DownListFragment;
import com.selnenix.free.todisk.fragment.MainTabFragment;
import com.selnenix.free.todisk.fragment.StorageTabFragment;
import com.selnenix.free.todisk.fragment.WebFragment;
import com.selnenix.free.todisk.gcm.FcmSetup;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.network.Request;
import com.selnenix.free.todisk.model.DownloadRecord;
import com.selnenix.free.todisk.request.DownloadListRequest;
import com.selnenix.free.todisk.request.EventNewCountRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Constants;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives tab selections from the main tab fragment as its listener and swaps the content
 * fragment to match.
 */
public class MainTabActivity extends BaseActivity implements MainTabFragment.TabSelectListener {

    /**
     * Board number taken from the "board_idx" intent extra; -1 means no download list has to be
     * requested, and onResume resets it to -1 after one request.
     */
    private int boardIdx = -1;
    public DownloadDatabase downloadDatabase;
    /**
     * Kept so onBackPressed can reach the WebView of the most recently created mobile tab
     * fragment.
     */
    private WebFragment mobileFragment = null;
    protected FcmSetup gcmManager;
    /**
     * Time of the last recorded back press on the mobile tab, compared against a 2000 ms window;
     * onCreate seeds it with the load time.
     */
    private long lastBackPressTime = 0;
    /**
     * Push text and link from the launching intent; pushMessage is cleared after its dialog is
     * shown once.
     */
    private String pushMessage, linkUrl;
    public String legacyLinkUrl;
    private String quality;
    private ProgressBar progressBar;

    /**
     * True when the current intent carries the "DownLoadService" extra, which makes onResume skip
     * the reconciliation and tab-restore path.
     */
    private boolean fromDownloadService;

    /**
     * Returns the byte length of the file at filePath, or 0 when nothing exists there, so callers
     * never get null.
     */
    public static Long getFileSize(String filePath) {

        File fileObj = new File(filePath);

        Long file_size = 0L;
        if (fileObj.exists()) {
            file_size = fileObj.length();
            Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] getFileSize 파일 사이즈 bytes : " + file_size);
        }

        return file_size;
    }

    /**
     * Formats a byte count with 1024-based units and at most one decimal, using grouping
     * separators; zero or negative sizes give "0".
     */
    public static String sizeFormatter(long size) {

        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // Picks the unit index as floor(log base 1024 of size); for example 1536 gives 1.058, so
        // index 1, and 1536/1024 = 1.5 prints as "1.5 kB", while 1023 gives index 0 and prints
        // "1,023 B"; the five units cover indexes 0 to 4.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0.#");

        Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] readableFileSize 파일 포멧 : " + df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups]);
        return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Looks up a MediaStore mini thumbnail for a file path and returns the thumbnail's path, or
     * the original path when no thumbnail is found or any step throws.
     */
    public static String getThumbnailPath(Context context, String fullFilePath) {

        String thumbFullFilePath = "";

        try {

            String[] proj = {MediaStore.Images.Media._ID};
            String whereClause = MediaStore.Images.Media.DATA + "=?";
            String[] whereArgs = {fullFilePath};

            // Finds the media row whose DATA column equals the full path, so the path must match
            // what MediaStore stored exactly.
            Cursor imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, whereClause,
                    whereArgs, null);

            // Stays -1 when no row matches, and that id is then passed to the thumbnail query.
            long imageId = -1;
            if (imageCursor != null && imageCursor.moveToFirst()) {
                imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            }

            imageCursor.close();

            // Asks for the MINI_KIND thumbnail belonging to the id found above; the first row's
            // DATA column holds the thumbnail file path.
            Cursor thumbCursor = MediaStore.Images.Thumbnails
                    .queryMiniThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

            if (thumbCursor != null && thumbCursor.getCount() > 0) {
                thumbCursor.moveToFirst();

                thumbFullFilePath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            }

            thumbCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the caller's own path whenever no thumbnail path was read, including after
        // an exception.
        if (!TextUtils.isEmpty(thumbFullFilePath)) {
            fullFilePath = thumbFullFilePath;
        }

        Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] getThumnailPath 썸네일 path : " + fullFilePath);

        return fullFilePath;
    }

    // 파일 재생시간
    private String getPlayTime(String filePath) {
        // Builds a Korean hours/minutes/seconds text from the media duration, returning "알수없음"
        // when the duration is missing, not positive or unreadable; for example 3725000 ms gives
        // total 3725 s, hour 1, minute 2, second 5, and the text "1시 2분 5초 " with a trailing
        // space.
        String time = "";
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            String timetemp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] getPlayTime 재생시간 : " + timetemp);

            long duration = 0;
            if (timetemp != null) {
                duration = Long.parseLong(timetemp);
                long total = duration / 1000;
                long hour = total / 3600;
                long minute = (total - 3600 * hour) / 60;
                long second = total - (3600 * hour + 60 * minute);

                // A positive duration under one second gives total 0, so every part is skipped and
                // the result is an empty string rather than "알수없음".
                if (duration > 0) {
                    if (hour > 0)
                        time += hour + "시 ";

                    if (minute > 0)
                        time += minute + "분 ";

                    if (second > 0)
                        time += second + "초 ";
                } else {
                    time = "알수없음";
                }
            } else {
                time = "알수없음";
            }

        } catch (RuntimeException ex) {
            time = "알수없음";
        }

        return time;
    }

    // 파일이 지정된 폴더 안에 있는지 확인
    private static boolean isInsideFolder(String baseDir, File file) {
        // Canonical paths resolve ".." parts and symbolic links, so a name such as "../x" under
        // /sdcard/todisk resolves to /sdcard/x and fails the prefix test. Appending the separator
        // keeps a sibling folder such as /sdcard/todisk2 from matching /sdcard/todisk. Any I/O
        // error counts as outside.
        try {
            String base = new File(baseDir + "/").getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // 네트워크 확인
    private boolean isNetworkAvailable() {
        // Reports Wi-Fi first, then mobile data, as available when either is connected or
        // connecting. getNetworkInfo returns null for a network type the device lacks, and the
        // resulting NullPointerException is treated as no network.
        try {
            ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                return true; // Wi-Fi 에 연결되어 있다면 바로 true 리턴
            }

            NetworkInfo.State mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            return mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING;

        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Asks the server for the download list of a board, shows the progress bar until the response
     * arrives, and merges each returned record into the download database. Afterwards it clears
     * AppCommon.isBusy and rebuilds the current tab.
     */
    public void requestData(final int boardIdx, final String id, final String quality) {

        Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] requestData");
        progressBar.setVisibility(View.VISIBLE);

        new DownloadListRequest(boardIdx, id, quality).execute(new BaseRequest.ResponseListener() {

            @Override
            public int onResponse(Request response) {

                progressBar.setVisibility(View.GONE);

                if (response.isSuccess()) {
                    // Only result code "0000" is handled; any other code or a failed response just
                    // hides the progress bar and leaves the database untouched.
                    if (((DownloadListRequest) response).resultCode.equals("0000")) // 요청 성공
                    {
                        final int size = response.getItems().size();
                        if (downloadDatabase != null) {
                            downloadDatabase.open();

                            DownloadRecord data;

                            for (int i = 0; i < size; i++) {

                                data = (DownloadRecord) response.getItems().get(i);

                                // Skips entries whose encodeHash is 10 characters or shorter, or
                                // whose size is zero or negative.
                                if (data.getEncodeHash().length() > 10 && data.getSize() > 0) {

                                    /**
                                     * 1. download 안에 파일 일때
                                     */
                                    if (downloadDatabase.hasFileIdx(data.fileIdx) == false) {    // 다운로드 리스트에 존재 여부 (파일번호)

                                        // 다운로드 리스트에 없는 파일번호일때 삭제
                                        File file = new File(AppCommon.todiskPath + "/" + data.realName);
                                        // A record whose file number is new replaces any local
                                        // file with the same name, so a stale copy never stands in
                                        // for the new download; the folder check limits deletion
                                        // to the download folder.
                                        if (isInsideFolder(AppCommon.todiskPath, file) && file.exists()) {
                                            file.delete();
                                            Logger.logError("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] " +
                                                    "파일번호 있음 - 파일 삭제" + data.realName);
                                        }

                                        // lastIndexOf returns -1 for a name without a dot, so
                                        // substring(0) takes the whole name; "movie.zip" yields
                                        // "zip", while "movie" yields "movie" and skips the zip
                                        // cleanup.
                                        int position = data.realName.lastIndexOf(".");
                                        String extension = data.realName.substring(position + 1);
                                        if (extension.equals("zip")) {
                                            // 숨겨진 폴더에 저장되는 zip 파일 삭제
                                            File zipFile = new File(AppCommon.zipPath + "/" + data.realName);
                                            if (isInsideFolder(AppCommon.zipPath, zipFile) && zipFile.exists()) {
                                                AppCommon.deleteRecursively(zipFile);
                                                Logger.logError("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] " +
                                                        "requestData - zip 파일 삭제" + zipFile);
                                            }
                                        }

                                        // 파일번호가 없을때 - item 입력
                                        downloadDatabase.insertContent(data);
                                        Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] " +
                                                "requestData " + "파일번호 없음 - item 입력" + data.realName + " 화질 : " + data.quality);
                                    } else {

                                        // 데이터 베이스에 파일 이름 존재 여부
                                        if (downloadDatabase.hasRealName(data.realName)) {

                                            /**
                                             * 파일의 유저ID가 현재 로그인 ID와 다를 때 데이터 최신화
                                             * **/
                                            String dbUserId = downloadDatabase.getUserIdByFileIdx(data.fileIdx);
                                            // The comparison ignores case, so "User" and "user"
                                            // count as the same account and no update is made.
                                            if (!dbUserId.equalsIgnoreCase(Preferences.getString("id"))) {
                                                // 유저 ID 업데이트
                                                downloadDatabase.updateUserId(data.fileIdx, Preferences.getString("id"));
                                            }

                                        } else { // 존재하지 않을때

                                            // 같은이름의 파일이 폴더에 있으면 삭제
                                            File file = new File(AppCommon.todiskPath + "/" + data.realName);
                                            if (isInsideFolder(AppCommon.todiskPath, file) && file.exists()) {
                                                file.delete();
                                                Logger.logError("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] " +
                                                        " requestData 파일이름 있음- 파일 삭제" + data.realName);
                                            }

                                            // 해당 파일이 존재할 때 - zip 파일 삭제
                                            int position = data.realName.lastIndexOf(".");
                                            String extension = data.realName.substring(position + 1);
                                            if (extension.equals("zip")) {
                                                // 숨겨진 폴더에 저장되는 zip 파일 삭제
                                                File zipFile = new File(AppCommon.zipPath + "/" + data.realName);
                                                if (isInsideFolder(AppCommon.zipPath, zipFile) && zipFile.exists()) {
                                                    AppCommon.deleteRecursively(zipFile);
                                                    Logger.logError("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] " +
                                                            " requestData zip 파일 삭제" + zipFile);
                                                }
                                            }

                                            // 같은이름의 파일이 없을때 - item 입력
                                            downloadDatabase.insertContent(data);
                                            Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] " +
                                                    "requestData " + "같은이름 없음 - item 입력" + data.realName + " 화질 : " + data.quality);
                                        }

                                    }

                                }


                            }
                            // The database is closed only inside the non-null branch, matching the
                            // open above, and isBusy is cleared only after every record has been
                            // processed.
                            downloadDatabase.close();
                            AppCommon.isBusy = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Selects the download tab and then goes back to the tab that
                                    // was current before, calling onTabSelected directly so a new
                                    // fragment instance replaces the old one after the database
                                    // has changed; with no current tab, only the download tab is
                                    // selected.
                                    MainTabFragment.MainTab beforeTapMenu = mainTabFragment.getCurrentTab();
                                    mainTabFragment.selectTab(MainTabFragment.MainTab.DOWNLOAD);

                                    if (beforeTapMenu != null) {
                                        onTabSelected(beforeTapMenu);
                                        mainTabFragment.selectTab(beforeTapMenu);

                                    }
                                }
                            });

                        }

                    }
                }

                return 0;
            }

        });

    }

    /**
     * Maps each tab to a new fragment and tag and shows it. A finishing activity is left alone,
     * and a tab with no case leaves targetFragment null, so nothing is shown.
     */
    @Override
    public void onTabSelected(MainTabFragment.MainTab tab) {

        if (isFinishing()) {
            return;
        }

        BaseFragment targetFragment = null;
        String tag = null;

        switch (tab) {
            case STORAGE: {

                targetFragment = new StorageTabFragment();
                tag = "storage";
                break;
            }
            case DOWNLOAD: {

                targetFragment = new DownListFragment();
                tag = "downfree";
                break;
            }
            case BUY_ITEM: {

                targetFragment = new BuyDataTabFragment();
                tag = "buy";
                break;
            }
            case DIS_ON_SOMETHING: { // 그엇이 뭐든~

                targetFragment = new DisOnSomethingTab();
                tag = "dis_on_something";
                break;
            }
            case MOBILE: {

                // Stored in a field as well, because onBackPressed needs this instance's WebView.
                mobileFragment = new WebFragment();
                targetFragment = mobileFragment;
                tag = "mobile";
                break;
            }
        }

        if (targetFragment != null) {
            showFragment(targetFragment, tag, false);
        }
    }


    /**
     * Reconciles the download folder, the hidden zip folder and the download database. Zip entries
     * whose names are not among the folder's files are deleted. Completed records whose file is
     * gone are deleted together with their preference. Any remaining folder file without an
     * incomplete record is either registered as a new completed record or, if it is empty or not a
     * regular file, deleted.
     */
    public void checkDataFiles() {
        if (downloadDatabase != null) {
            downloadDatabase.open();

            // 다운로드 DB에 완료된 리스트를 가져옵니다.
            ArrayList<DownloadRecord> completed_list = downloadDatabase.fetchCompleted();

            File files = new File(AppCommon.todiskPath);
            // A missing or non-directory download path is treated as an empty folder, so the later
            // loops just do nothing.
            String filelist[] = files.isDirectory() ? files.list() : new String[0];

            // 보관함 파일 리스트에 디렉토리 제외하고 담는다
            List<String> updateIsRealList = new ArrayList<>();
            for (int i = 0; i < filelist.length; i++) {
                File isFile = new File(AppCommon.todiskPath + "/" + filelist[i]);

                if (!isFile.isDirectory()) {
                    updateIsRealList.add(filelist[i]);
                }
            }

            Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] dataCheck 보관함 리스트 : " + updateIsRealList);

            /**
             * 현재 보관함에 있는 zip 데이터 가져오기
             */
            File zipfile = new File(AppCommon.zipPath);
            // The zip folder is compared by name with the plain files of the download folder. A
            // zip entry survives only if a file with the identical name, "x.zip" for example,
            // still sits in the download folder.
            String zipfilelist[] = zipfile.isDirectory() ? zipfile.list() : new String[0];

            /**
             * 보관함에 선택된 zip 파일이 존재하는지 체크 - 존재하지 않는 데이터라면 사용자가 지운 데이터이다.
             */
            for (int i = 0; i < zipfilelist.length; i++) {

                if (updateIsRealList.contains(zipfilelist[i])) {
                    Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] dataCheck 보관함에 자료 있음" + zipfilelist[i]);
                } else {

                    Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] dataCheck 보관함에 자료 없음 - 삭제 ㄱㄱ" + zipfilelist[i]);

                    // 해당 파일이 존재할때에 - zip 파일 삭제
                    int position = zipfilelist[i].lastIndexOf(".");
                    String extension = zipfilelist[i].substring(position + 1);
                    if (extension.equals("zip")) {
                        // 숨겨진 폴더에 저장되는 zip 파일 삭제
                        File zipFile = new File(AppCommon.zipPath + "/" + zipfilelist[i]);
                        if (zipFile.exists()) {
                            AppCommon.deleteRecursively(zipFile);
                            Logger.logError("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] dataCheck "
                                    + "- zip 파일 삭제" + zipFile);
                        }
                    }
                }
            }


            // Each completed record removes its name from the folder list, so that after this loop
            // the list holds only files that no completed record accounts for.
            int size = completed_list.size();
            for (int i = 0; i < size; i++) {

                DownloadRecord data = completed_list.get(i);

                // 다운로드시 보관된 파일 존재 여부
                File isFile = new File(AppCommon.todiskPath + "/" + data.realName);

                for (Iterator<String> iterator = updateIsRealList.iterator(); iterator.hasNext(); ) {

                    String isReal = iterator.next();
                    Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "]다운로드 중 목록 비교" + data.realName + " // " + isReal);
                    if (data.realName.equals(isReal)) {
                        Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "]다운로드 중 목록 삭제" + data.realName + " // " + isReal);
                        iterator.remove();

                    } else {
                        Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "]다운로드 중 목록이 일치하지 않음(" + data.realName + ")(" + isReal + ")");
                    }
                }

                // 파일이 존재하지 않으면 DB와 preferences에서 삭제
                Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] 데타 체크 : " + isFile.toString());
                // A completed record whose file is missing is removed from the database, and its
                // preference, keyed by the file number as text, is removed when present.
                if (isFile.exists() == false) {

                    Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] 데타 삭제 : " + isFile.toString());
                    downloadDatabase.deleteByFileIdx(data.fileIdx);

                    // preferences 삭제
                    if (Preferences.getIntOrNegative(String.valueOf(data.fileIdx)) != -1) {
                        Preferences.remove(String.valueOf(data.fileIdx));
                    }

                }
            }

            // DB에 없는 보관함 파일을 등록
            int i = 0;
            for (String realName : updateIsRealList) {

                // Files that still have an incomplete download record are left for that download
                // and neither registered nor deleted.
                if (downloadDatabase.hasIncompleteRealName(realName) == false) {

                    String filePath = AppCommon.todiskPath + "/" + realName;
                    File fileDel = new File(AppCommon.todiskPath + "/" + realName);

                    int position = filePath.lastIndexOf(".");
                    String extension = filePath.substring(position + 1);

                    // Only non-empty regular files are registered; zero-length files are deleted
                    // in the else branch below.
                    if (fileDel.isFile() && fileDel.length() > 0) {
                        String thumbnailUrl;
                        String playTime;
                        // Only names ending in "mp4" get a MediaStore thumbnail lookup and a real
                        // play time; every other type gets the bundled no-thumbnail drawable.
                        if(extension.equals("mp4")){
                            thumbnailUrl = getThumbnailPath(getApplication(), filePath);
                            playTime = getPlayTime(filePath);
                        }else{
                            thumbnailUrl = "android.resource://com.selnenix.free.todisk/" + R.drawable.no_thumbnail;
                            playTime = "알수업음";
                        }

                        // 현재 파일 사이즈 가져온다.
                        Long fileSize = getFileSize(filePath);
                        String format_size = sizeFormatter(fileSize);


                        // 실제 파일명에 hd 가 포함되면 hd, 아니면 sd
                        String identify = "sd";
                        // Quality is guessed from the name alone, so "movie_hd.mp4" becomes "hd",
                        // while names without "hd", including "HD", become "sd".
                        if (realName.contains("hd")) {
                            identify = "hd";
                        }

                        // 로컬에 다운받은 파일 DB에 등록
                        i++;
                        DownloadRecord downloadRecord = new DownloadRecord.DownloadRecordBuilder()
                                .setFileIdx(i)
                                .setRealName(realName)
                                .setSize(fileSize)
                                .setSize2(format_size)
                                .setCategory(0)
                                .setTitleUrl(thumbnailUrl)
                                .setEncodeHash(playTime)
                                .setPlayTime("알수없음")
                                .setRequestFileName("알수없음")
                                .setTotalCnt(1)
                                .setUserId(Preferences.getStringOr("id", "null"))
                                .setQuality(identify)
                                .build();

                        downloadDatabase.insertContent(downloadRecord);
                        Logger.logError("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] dataCheck - item 입력" + downloadRecord.realName + " 화질 : " + downloadRecord.quality);
                        // Marks the record just inserted, found by the same counter value, with
                        // state 2 so it is listed as completed.
                        downloadDatabase.updateDownComplete(i, 2);

                    // realName 값이 파일이 아니거나 비어 있으면 삭제 처리
                    } else {
                        Logger.logTagged("DEBUG00", "파일 삭제 : " + fileDel);
                        fileDel.delete();
                    }
                }

            }


            downloadDatabase.close();
        }
    }

    /**
     * Refreshes the stored "event_new_mark" flag from the server's new-event count for the
     * logged-in user. The badge itself changes later through newMarkHandler, and with no stored id
     * or password the flag is set to false without a request.
     */
    public void checkEventMark() {

        if (TextUtils.isEmpty(Preferences.getString("id")) ||
                TextUtils.isEmpty(Preferences.getString("pw"))) { // 로그인이 안되어 있으면 이벤트 알림도 false
            Preferences.put("event_new_mark", false);
            return;
        }

        new EventNewCountRequest(Preferences.getString("id")).execute(new BaseRequest.ResponseListener() {

            @Override
            public int onResponse(Request response) {

                if (response.isSuccess()) {
                    EventNewCountRequest enr = (EventNewCountRequest) response;
                    if (enr.resultCode.equals("0000")) // 요청 성공
                    {

                        // A count above zero stores true and sends message 0 to show the badge; a
                        // zero or negative count stores false and sends message 1 to hide it.
                        if (enr.noticeCount > 0) {
                            Preferences.put("event_new_mark", true);
                            newMarkHandler.sendEmptyMessage(0);
                        } else {
                            Preferences.put("event_new_mark", false);
                            newMarkHandler.sendEmptyMessage(1);
                        }

                    }
                }

                return 0;
            }

        });

    }

    /**
     * Message 0 shows the title-bar new-event mark and any other value hides it with GONE; it is
     * created on the thread that builds the activity.
     */
    public Handler newMarkHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            if (msg.what == 0) {
                titlebar.setNew_top_mark(View.VISIBLE);
            } else {
                titlebar.setNew_top_mark(View.GONE);
            }

        }

        ;
    };

    /**
     * check whether shortcut has been created.
     *
     * @return true if shortcut has been created
     */
    public boolean hasLauncherShortcut() {

        // Searches the launcher's favorites provider for a row titled with the app name, using the
        // launcher2 authority from API level 8 on. A null cursor, meaning no such provider, counts
        // as no shortcut.
        String AUTHORITY = "com.android.launcher.settings";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            AUTHORITY = "com.android.launcher2.settings";

        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        final ContentResolver cr = getContentResolver();

        Cursor c = cr.query(CONTENT_URI, null, "title=?",
                new String[]{getString(R.string.app_name)}, null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }

        if (c != null) c.close();
        return false;
    }

    /**
     * create shortcut on the application launcher
     */
    public void createLauncherShortcut() {
        // The flag is stored before the broadcast, so onCreate will not try again even if the
        // launcher ignores the request.
        Preferences.put(Constants.shortcutInstallKey, true);

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        Intent myIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                R.drawable.app_icon);

        // the intent to be launched
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // Asks the launcher not to add a second shortcut when one with the same name already
        // exists.
        shortcut.putExtra("duplicate", false); // may it's already there so don't duplicate

        sendBroadcast(shortcut);
    }

    /**
     * On the mobile tab, each press first steps the WebView back when it can. A press more than
     * 2000 ms after the previous recorded one only records the time and is consumed; a second
     * press within 2000 ms falls through to handleBackPress. Other tabs go straight to
     * handleBackPress.
     */
    @Override
    public void onBackPressed() {

        if (mainTabFragment.getCurrentTab() == MainTabFragment.MainTab.MOBILE) {

            if (mobileFragment.getWebView().canGoBack()) {
                mobileFragment.getWebView().goBack();
            }

            if (System.currentTimeMillis() > lastBackPressTime + 2000) { // 2초동안 유효
                lastBackPressTime = System.currentTimeMillis();
                return;
            }

            if (System.currentTimeMillis() > lastBackPressTime + 2000) { // 2초동안 유효

                return;
            }
        }

        this.handleBackPress(this);
    }

    /**
     * setContentView must run before the title bar, tab fragment and progress bar are bound,
     * because they are looked up in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        lastBackPressTime = System.currentTimeMillis(); // 앱 로딩 시간을 추가

        setContentView(R.layout.acitivity_maintab);

        bindTitlebar(R.id.titlebar);

        this.loadMainTabFragment(R.id.main_tab_fragment);

        progressBar = (ProgressBar) findViewById(R.id.maintap_progress_center);

        downloadDatabase = new DownloadDatabase(this);
        // Registers this activity so that tab changes reach onTabSelected.
        this.mainTabFragment.setListener(this);

        // Both "link_url" and "linkUrl" are read, and they are kept in separate fields.
        boardIdx = getIntent().getIntExtra("board_idx", -1);
        pushMessage = getIntent().getStringExtra("push_msg");
        linkUrl = getIntent().getStringExtra("link_url");
        legacyLinkUrl = getIntent().getStringExtra("linkUrl");

        Logger.logTagged("DEBUG00", "메인 게시물번호" + boardIdx);

        gcmManager = new FcmSetup(this);
        gcmManager.initialize();

        AppCommon.telecomCheck = Preferences.getBooleanOr("telecom_check", true);

        // A shortcut is only requested when the launcher shows none and no earlier request has
        // been recorded in preferences.
        if (hasLauncherShortcut() == false && Preferences.getBoolean(Constants.shortcutInstallKey) == false) {
            createLauncherShortcut();
        }

    }

    /**
     * setIntent replaces the intent so that onResume, which runs after this, reads the new quality
     * and "DownLoadService" extras through getIntent.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);

        boardIdx = getIntent().getIntExtra("board_idx", -1);
        pushMessage = getIntent().getStringExtra("push_msg");
        linkUrl = getIntent().getStringExtra("link_url");
        legacyLinkUrl = getIntent().getStringExtra("linkUrl");
        fromDownloadService = getIntent().getBooleanExtra("DownLoadService", false);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Unless the download service started this resume, it reconciles files, refreshes the badge
     * and shows a pending push dialog once. It then either requests the board's download list or
     * restores a tab. When the download service started it, the current tab is kept, or the
     * download tab is opened if none is current.
     */
    @Override
    protected void onResume() {
        super.onResume();

        quality = getIntent().getStringExtra("quality");

        Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] 화질 : " + quality);

        // 다운로드 서비스에서 왔을 때
        fromDownloadService = getIntent().getBooleanExtra("DownLoadService", false);
        if (fromDownloadService == false) {

            checkDataFiles();
            checkEventMark();
            boolean newMark = Preferences.getBoolean("event_new_mark");
            // Shows the previously stored badge state right away, since the request started just
            // above updates it only when its response arrives.
            titlebar.setNew_top_mark((newMark == true) ? View.VISIBLE : View.INVISIBLE);

            // 푸시 처리
            if (!TextUtils.isEmpty(pushMessage)) {

                AlertDialog customDialog = createMessageDialog(pushMessage, getResources().getString(R.string.app_name),
                        linkUrl, false, null);
                customDialog.show();
                // Cleared so that later resumes of the same intent do not show the dialog again.
                pushMessage = null;
            }

            /*
            * 설명 - 게시물번호를 받아서 다운로드리스트 서버 요청
             */
            if (boardIdx != -1) {

                Logger.logTagged("DEBUG00", "[" + MainTabActivity.class.getSimpleName() + "] "
                        + "다운로드하러 가기 화질 : " + quality);

                // The stored id is sent, or an empty string when none is stored; boardIdx is then
                // reset so the list is requested only once per intent.
                requestData(boardIdx, Preferences.getStringOr("id", ""), quality);

                AppCommon.isBusy = false;
                mainTabFragment.selectTab(MainTabFragment.MainTab.DOWNLOAD);
                boardIdx = -1;

            } else {
                // The resume offer is only made when no download is active, at least one item is
                // listed and AppCommon.offerResume is set; answering "아니요" clears the flag, so the
                // offer is not repeated.
                if (AppCommon.getActiveDownload() == null) {

                    DownloadAdapter adapter = new DownloadAdapter(this, R.layout.fragment_download_item);
                    adapter.reload();

                    if (AppCommon.items.size() > 0) {

                        if (AppCommon.offerResume == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("알림");
                            builder.setMessage("다운로드 가능한 컨텐츠가 있습니다.\n이어 받으시겠습니까?");
                            builder.setPositiveButton("예", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    AppCommon.isBusy = false;
                                    mainTabFragment.selectTab(MainTabFragment.MainTab.DOWNLOAD);
                                }
                            });

                            builder.setNegativeButton("아니요", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    AppCommon.offerResume = false;
                                }
                            });
                            builder.show();
                        }
                    }
                }

                // A previous mobile tab is kept. Any other previous tab is kept only for users
                // with a stored id and password, and others are sent to storage. With no previous
                // tab, storage is chosen when offline and the mobile tab otherwise.
                MainTabFragment.MainTab beforeTapMenu = mainTabFragment.getCurrentTab();

                if (beforeTapMenu != null) { // 영상 다운로드 후 서버 호출이 끝나고 탭 화면 이동

                    if (beforeTapMenu.equals(MainTabFragment.MainTab.MOBILE) == true) { // mobile

                        mainTabFragment.selectTab(MainTabFragment.MainTab.MOBILE);

                    } else {
                        if (!TextUtils.isEmpty(Preferences.getString("id")) &&
                                !TextUtils.isEmpty(Preferences.getString("pw"))) {
                            mainTabFragment.selectTab(beforeTapMenu);

                        } else { // 로그인 안된 사용자

                            mainTabFragment.selectTab(MainTabFragment.MainTab.STORAGE);
                        }
                    }


                } else {

                    // 네트워크 연결 상태 값이 false 일때는 바로 보관함으로 이동
                    if (true != isNetworkAvailable()) {
                        mainTabFragment.selectTab(MainTabFragment.MainTab.STORAGE);

                    } else {
                        mainTabFragment.selectTab(MainTabFragment.MainTab.MOBILE);
                    }
                }
            }

        } else {

            if (mainTabFragment.getCurrentTab() != null) {
                return;
            }
            mainTabFragment.selectTab(MainTabFragment.MainTab.DOWNLOAD);
        }
    }


}
