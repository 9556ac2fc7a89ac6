/*
 * Holds process-wide static state: the context, the download record list and task map, screen
 * size, app version, and the ToDisk and .ToDiskZip directories. init() builds the single instance
 * once. Its constructor fills these statics and creates both directories, and init() then
 * initializes Preferences. The helpers below read those statics, so init() must run first. Before
 * it, getContext() returns null and items, downloads, notificationManager and the paths are still
 * null. The file helpers tie downloaded files to their extracted zip folders and prune bookmark
 * and last-viewer preferences that refer to a deleted file.
 */
package com.selnenix.free.todisk.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.selnenix.free.todisk.base.RequestQueueManager;
import com.selnenix.free.todisk.task.DownloadTask;
import com.selnenix.free.todisk.model.DownloadRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppCommon {

    /**
     * Set once by init(); its null check is what stops a second construction.
     */
    private static AppCommon instance;

    private static Context appContext;

    /**
     * Returns the context handed to init(), which is used as given rather than converted to the
     * application context.
     */
    public static Context getContext() {

        if (instance == null) {
            return null;
        }

        return instance.appContext;
    }

    public DisplayMetrics displayMetrics;

    public static int screenWidth;
    public static int screenHeight;

    public static String versionName;
    public static int versionCode;

    /**
     * Created as synchronized wrappers in the constructor; both stay null until init() runs.
     */
    public static List<DownloadRecord> items;
    public static Map<String, DownloadTask> downloads;

    public static boolean enableCache = true;
    public static boolean offerResume = true;

    public static int currentIndex = -1;
    public static boolean autoLogin = false;

    public static int downloadCount = 0;
    public static boolean isBusy = false;

    public static boolean showNotification = true;
    public static boolean telecomCheck = true;

    public static boolean isLoaded = false;
    public static int restartCount = 0;


    private static Activity currentActivity;

    public static NotificationManager notificationManager;

    public static String storageRoot;
    public static String todiskDir;
    public static String zipDir;
    public static String todiskPath;
    public static String zipPath;

    public static boolean isReady = true;
    public static String pendingPath = "";


    /**
     * The request queue and the collections are set up before any path work. Paths come from
     * Storage.getStoragePath, so the directories land under whichever volume it picks.
     */
    public AppCommon(Context context) {
        appContext = context;

        RequestQueueManager.initRequestQueue(appContext);

        items = Collections.synchronizedList(new ArrayList<DownloadRecord>());
        downloads = Collections.synchronizedMap(new HashMap<String, DownloadTask>());

        // If the package lookup fails, versionName stays null and versionCode stays 0.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;

            Logger.logTagged("DEBUG00", "[Common] 공통 디바이스버전 : " + versionName + ", " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }


        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        displayMetrics = appContext.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // For a root R this yields R/ToDisk for downloads and R/.ToDiskZip for extracted archives;
        // the *Path fields hold the same strings as the *Dir fields.
        storageRoot = Storage.getStoragePath(appContext);
        todiskDir = storageRoot + "/ToDisk";
        todiskPath = todiskDir;
        zipDir = storageRoot + "/.ToDiskZip";
        zipPath = zipDir;

        // mkdirs also creates missing parents; its result is not checked.
        File file = new File(todiskPath);
        if (!file.exists()) {
            file.mkdirs();
            Logger.logTagged("DEBUG00", "[Common] ToDisk 생성 ");
        }

        File zipFile = new File(zipPath);
        if (!zipFile.exists()) {
            zipFile.mkdirs();
            Logger.logTagged("DEBUG00", "[Common] .ToDiskZip 생성 ");
        }
    }

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Only the first call has effect; contexts passed later are ignored. Preferences is
     * initialized after AppCommon, and the constructor does not touch it.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppCommon(context);

            Preferences.getInstance(context);
        }
    }

    /**
     * Linear scan returning the position of the first record with that fileIdx, or -1 when none
     * matches or the list is empty.
     */
    public static int findItemIndex(int fileIdx) {

        for (int i = 0, len = items.size(); i < len; i++) {

            DownloadRecord item = items.get(i);
            if (item.fileIdx == fileIdx) {
                return i;
            }
        }

        return -1;
    }

    public static int findNextIndex(int fileIdx) {
        for (int i = 0, len = items.size(); i < len; i++) {
            DownloadRecord item = items.get(i);

            if (item.fileIdx == fileIdx) {
                if (len > 1 && len - 1 != i) {
                    return i;
                } else if (len > 1 && len - 1 == i) {
                    return 0;
                }
                else if (len == i) {
                    return 0;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz". With no dot, lastIndexOf
     * gives -1, so the whole name comes back.
     */
    public static String getExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * Only Wi-Fi counts as connected here; mobile data alone returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Uses binary units, e.g. 1536 gives "1.5 KB" and 500 gives "500 B". String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return String.format("%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", (float) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", (float) size / 1024 / 1024);
        } else {
            return String.format("%.1f GB", (float) size / 1024 / 1024 / 1024);
        }
    }

    /**
     * String concatenation with "" turns a null from any source into "null", so hashing never sees
     * null. The Android ID hash becomes the high half of the UUID; the device ID hash (shifted
     * left 32 bits) combined with the SIM serial hash becomes the low half.
     */
    public static String getDeviceUuid(Context context) {
        TelephonyManager tps = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = "" + tps.getDeviceId();
        String simSerialNumber = "" + tps.getSimSerialNumber();
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | simSerialNumber.hashCode());
        return deviceUuid.toString();
    }

    /**
     * Cancels every tracked task, then empties the map so getActiveDownload finds nothing
     * afterwards.
     */
    public static void cancelDownloads() {
        if (downloads.size() > 0) {
            for (DownloadTask task : downloads.values()) {
                task.cancel(true);
            }

            downloads.clear();
        }
    }

    /**
     * Matches by package-name prefix against all launcher activities. It goes through
     * getContext(), so it needs init() to have run.
     */
    public static boolean hasLauncherApp(String packageFilter) {
        PackageManager packageManager = AppCommon.getContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List pkglist = packageManager.queryIntentActivities(mainIntent, 0);
        try {
            if (pkglist != null && pkglist.size() > 0) {
                for (int i = 0; i < pkglist.size(); i++) {
                    ResolveInfo info = (ResolveInfo) pkglist.get(i);
                    if (info.activityInfo.packageName.startsWith(packageFilter))
                        return true;
                }
            }
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Returns the first task whose getState() is 1, or null. HashMap order is unspecified, so with
     * several such tasks which one is returned is not fixed.
     */
    public static DownloadTask getActiveDownload() {
        for (DownloadTask task : downloads.values()) {
            if (task.getState() == 1) {
                return task;
            }
        }

        return null;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    /**
     * Returns null when the package lookup fails, unlike the static versionName, which is filled
     * once at init.
     */
    public static String getAppVersion(Context context) {
        String versionStr = null;
        try {
            PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionStr = i.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionStr = null;
        }

        return versionStr;
    }


    /**
     * Deletes the downloaded file under todiskPath. For a name whose extension is exactly "zip"
     * (case-sensitive), it also removes the same-named entry under zipPath. Only when that entry
     * existed does it clean up bookmarks and last-viewer settings.
     */
    public static void deleteDownloadFile(String downName) {

        // 투디스크에 받은 파일과 압축푼 파일 모두 삭제
        File file = new File(todiskPath + "/" + downName);

        if (file.exists()) {
            file.delete();
            Logger.logTagged("DEBUG00", "[common]  파일 삭제" + file);
        }

        // .ToDiskZip 에 들어있는 파일도 삭제
        String extension = downName.substring(downName.lastIndexOf(".") + 1);

        if (extension.equals("zip")) {

            File zipFolder = new File(zipPath + "/" + downName);

            if (zipFolder.exists()) {
                deleteRecursively(zipFolder);
                Logger.logTagged("DEBUG00", "[common] - zip 파일 삭제" + zipFolder);

                // The stored set is copied into a list, so removals never touch the set instance
                // returned by Preferences.
                Set<String> savedBookMarkList = Preferences.getStringSet("bookMarkList", null);
                List<String> bookMarkList = new ArrayList<>();

                if (savedBookMarkList != null) {
                    bookMarkList = new ArrayList<>(savedBookMarkList);

                    Iterator<String> it = bookMarkList.iterator();
                    while (it.hasNext()) {
                        String s = it.next();
                        // Substring match, so any bookmark whose text includes the file name is
                        // dropped.
                        if (s.contains(downName)) {
                            it.remove();
                        }
                    }
                }
                // LinkedHashSet keeps the surviving bookmarks in list order; the set is written
                // back even when nothing was removed.
                LinkedHashSet<String> hashSet = new LinkedHashSet<>();
                hashSet.addAll(bookMarkList);
                Preferences.putStringSet("bookMarkList", hashSet);

                // 삭제한 파일이 최근 폴더면 최근폴더 초기화
                String lastUrl = Preferences.getStringOr("lastViewerPath", "");
                // Reset only when the remembered viewer path mentions the deleted name.
                if (lastUrl.contains(downName)) {
                    // On the HONEYCOMB-and-later path of putStringSet, a null set removes the key.
                    Preferences.putStringSet("lastViewer", null);
                    Preferences.putString("lastViewerTitle", "");
                    Preferences.putString("lastViewerPath", "");
                    Preferences.putInt("lastViewerPosition", 0);
                    Preferences.putInt("lastViewerViewSet", 0);
                }
            }
        }
    }


    /**
     * Deletes children depth-first before the directory itself. It stops at the first failed
     * deletion, leaving the remaining entries in place and returning false. Otherwise it returns
     * the result of deleting the top entry.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty or this is a file so delete it
        return file.delete();
    }


    /**
     * Cancels notification id 1 and resets the stored count to 0; needs init() for both
     * notificationManager and Preferences.
     */
    public static void clearNotification() {
        notificationManager.cancel(1);

        Preferences.put(Constants.notiCountKey, 0);
    }

}
