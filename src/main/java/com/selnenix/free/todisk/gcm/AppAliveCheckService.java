/*
 * Handles a tap on a push notification on a worker thread. It clears notifications, decides
 * whether the app is already running, and launches either the main tab screen or the intro screen
 * with the push message and link URL attached. The decision needs both the shared
 * AppCommon.isLoaded flag and a scan of recent tasks. isAppRunning writes its result back into
 * that flag.
 */
package com.selnenix.free.todisk.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ComponentName;
import android.content.Intent;

import com.selnenix.free.todisk.activity.IntroActivity;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;

import java.util.List;

public class AppAliveCheckService extends IntentService {

    public String pushMessage;
    public PendingIntent pendingIntent;
    public String linkUrl;

    public AppAliveCheckService() {
        // "noti" names the IntentService worker thread, and each intent is handled there in turn.
        super("noti");

    }

    public boolean isAppRunning() {
        ActivityManager activityManager = null;
        List<RecentTaskInfo> procInfos = null;
        boolean isLoaded = false;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Asks for at most 100 recent tasks; the loop stops at the first one whose base intent
        // belongs to this package.
        procInfos = activityManager.getRecentTasks(100,
                268435456);
        if (procInfos != null) {
            for (RecentTaskInfo running : procInfos) {
                ComponentName cname = running.baseIntent.getComponent();
                Logger.logTagged("DEBUG00", "[AppAliveCheckService] getRecentTaskInfo cname : " + cname.getPackageName() + ",getPackageName :" + getPackageName());
                if (cname.getPackageName().equals(getPackageName())) {
                    isLoaded = true;
                    break;
                }

            }
        }

        // The flag is shared through AppCommon, so every check refreshes it as well as returning
        // it.
        AppCommon.isLoaded = isLoaded;
        return isLoaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Intent i = null;
        // The intent must carry a data URI, because the push text is its string form; a missing
        // URI throws here.
        pushMessage = intent.getData().toString();
        linkUrl = intent.getStringExtra("link_url");

        AppCommon.clearNotification();

        // Short-circuit: the task scan only runs when the flag is already true, so a false flag
        // goes straight to the intro screen without refreshing it.
        if (AppCommon.isLoaded && isAppRunning()) {
            Logger.logTagged("DEBUG00", "[AppAliveCheckService] MainTabActivity go");
            i = new Intent(this, MainTabActivity.class);
            i.putExtra("push_msg", pushMessage);
            i.putExtra("link_url", linkUrl);
        } else {
            Logger.logTagged("DEBUG00", "[AppAliveCheckService] IntroActivity go");
            i = new Intent(this, IntroActivity.class);
            i.putExtra("push_msg", pushMessage);
            i.putExtra("link_url", linkUrl);
            // Built as a launcher MAIN intent, so the intro screen is started as the app's entry
            // point.
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity is brought
        // forward and gets the extras through onNewIntent, instead of a new copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent is reused, with
        // its extras replaced by this push's values.
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
