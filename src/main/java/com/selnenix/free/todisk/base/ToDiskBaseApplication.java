/*
 * Application subclass that sets up process-wide state in onCreate. It reads the debuggable flag,
 * puts the download service manager and service into static fields that BaseActivity reads through
 * its application reference, records the version name and code, initialises AppCommon, publishes
 * the singleton and installs the Kakao SDK config. getInstance works only between that assignment
 * and onTerminate.
 */
package com.selnenix.free.todisk.base;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.kakao.auth.KakaoSDK;
import com.selnenix.free.todisk.adapter.KakaoConfig;
import com.selnenix.free.todisk.service.DownLoadService;
import com.selnenix.free.todisk.service.DownServiceManager;
import com.selnenix.free.todisk.util.AppCommon;

public class ToDiskBaseApplication extends Application {
	/**
	 * Starts as true, but onCreate overwrites it with the debuggable flag of the installed build.
	 */
	public static boolean isDebug = true;	// 개발자용
	public static String versionName;		// 버전명
	public static int versionCode;			// 버전코드
	public static DownServiceManager serviceManager;
	public static DownLoadService downLoadService;
	
	private static volatile ToDiskBaseApplication instance = null;
    private static volatile Activity currentActivity = null;
    
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Throws until onCreate assigns instance, so it fails for code run by AppCommon.init, which
     * comes earlier, and again after onTerminate clears it.
     */
    public static ToDiskBaseApplication getInstance() {
        if (instance == null)
            throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication");

        return instance;
	}
    
    public DownLoadService getDownLoadService() {
    	return downLoadService;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// 현재 빌드 모드 설정
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    	
    	serviceManager = DownServiceManager.getInstance(getApplicationContext());
    	downLoadService = serviceManager.getService();
		
    	// When the package lookup fails, versionName falls back to "0" and versionCode to 0.
    	try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0";
			e.printStackTrace();
		}
    	
    	try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
			e.printStackTrace();
		}
    	
    	AppCommon.init(this);
    	
    	instance = this;
    	
    	// A config is installed only when KakaoSDK.getAdapter() returns null, so one set earlier is kept.
    	if(KakaoSDK.getAdapter() == null) {
    		KakaoSDK.init(new KakaoConfig());
    	}
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }
}
