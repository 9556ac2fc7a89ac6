/*
 * Launch screen that decides which screen opens next and which extras it receives. onCreate always
 * requests the realtime server address and then takes one of three routes: a boardidx extra with
 * credentials, a VIEW link carrying a userid query parameter, or a plain launch. The first two
 * store the given account and call loginAndStart directly. The plain launch runs checkAppVersion,
 * which may stop at an update dialog, and then checkAutoLogin, which either logs in with the
 * stored credentials or schedules launchTask after 1.5 seconds. A successful login and launchTask
 * both end at the password screen or the main tabs, depending on the password_use preference, and
 * carry the push message and links held in fields.
 */
package com.selnenix.free.todisk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.network.Request;
import com.selnenix.free.todisk.request.LoginRequest;
import com.selnenix.free.todisk.request.SocketInfoRequest;
import com.selnenix.free.todisk.request.VersionRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends BaseActivity {
    /**
     * Stays 0 on a plain launch; it is set from the extra or the query parameter, where -1 marks a
     * missing or non-numeric value.
     */
    private int boardIdx;           // board_idx. 보여줄 게시물 인덱스
    private String quality = "sd";  // quality. 비디오 퀄리티
    private String userId;          // 아이디
    private String userPw;          // 패스워드
    /**
     * Read by launchTask to choose between the password screen and the main tabs.
     */
    private boolean passwordUse;    // 패스워드 사용 여부

    private String pushMsg;         // 푸시메시지
    private String pushLink;        // 대기 중인 푸시 링크
    private String linkUrl;         // 인텐트로 받은 링크 주소

    /**
     * 네트워크 가능한지 여부 확인
     */
    private boolean isNetworkAvailable(){

        try {
            // A Wi-Fi connection that is connected or connecting counts as online; otherwise the
            // mobile network's state decides.
            final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State state = wifi != null ? wifi.getState() : NetworkInfo.State.DISCONNECTED;

            if (state != NetworkInfo.State.CONNECTED && state != NetworkInfo.State.CONNECTING) {
                // getNetworkInfo returns null for an unsupported type, and a null manager also
                // throws; both NullPointerExceptions are caught and reported as offline.
                state = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return true;
                } else {
                    return false;
                }
            }

            return true;

        } catch( NullPointerException e ) {
            return false;
        }
    }


    /**
     * id, pw 자동로그인 처리
     */
    public void loginAndStart(final int boardIdx, final String quality) {

        // When either credential is empty the method does nothing, so no screen is opened on that
        // call.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userPw)) {

            new LoginRequest(userId, userPw, AppCommon.getDeviceUuid(getApplicationContext())).execute(new BaseRequest.ResponseListener() {
                @Override
                public int onResponse(Request response) {

                    if (response.isSuccess()) {

                        LoginRequest r = (LoginRequest)response;
                        if (r.resultCode.equals("0000")) {

                            // A positive notice count sets the new-event mark and zero clears it.
                            if(r.noticeCount>0)     // 이벤트 새로운게 있으면
                                Preferences.putBoolean("event_new_mark",true);
                            else
                                Preferences.putBoolean("event_new_mark",false);


                            Intent intent;
                            if(Preferences.getBoolean("password_use")) {       // 패스워드를 사용할때
                                Logger.logTagged("DEBUG00","[IntroActivity] 패스워드 화질 : "+quality);
                                intent = new Intent(IntroActivity.this, PassWordActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The -1 check reads the parameter, while the value put is the
                                // boardIdx field; with -1, as checkAutoLogin passes, no board
                                // index is sent.
                                if (boardIdx!=-1) {
                                    intent.putExtra("board_idx", IntroActivity.this.boardIdx);
                                }

                                if (!TextUtils.isEmpty(pushMsg))
                                    intent.putExtra("push_msg", pushMsg);
                                if (!TextUtils.isEmpty(linkUrl))
                                    intent.putExtra("link_url", linkUrl);

                                if (!TextUtils.isEmpty(quality)) {
                                    intent.putExtra("quality", quality);
                                }
                                if(!TextUtils.isEmpty(pushLink)){
                                    // The pending push path from onResume goes out under the key
                                    // linkUrl, which is separate from link_url, the link taken
                                    // from the launching intent.
                                    intent.putExtra("linkUrl", pushLink);
                                }
                                // Only the password route sets main_start.
                                intent.putExtra("main_start",true);
                            }
                            else{                   // 패스워드를 사용 하지 않을때.
                                Logger.logTagged("DEBUG00","[IntroActivity] 메인으로 화질 : "+quality);
                                intent = new Intent(IntroActivity.this, MainTabActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                if (boardIdx!=-1) {
                                    intent.putExtra("board_idx", IntroActivity.this.boardIdx);
                                }

                                if (!TextUtils.isEmpty(pushMsg))
                                    intent.putExtra("push_msg", pushMsg);
                                if (!TextUtils.isEmpty(linkUrl))
                                    intent.putExtra("link_url", linkUrl);

                                if (!TextUtils.isEmpty(quality)) {
                                    intent.putExtra("quality", quality);
                                }

                                if(!TextUtils.isEmpty(pushLink)){
                                    intent.putExtra("linkUrl",pushLink);
                                }

                            }

                            startActivity(intent);
                            finish();

                        } else {
                            // A rejected login shows the server's message, wipes the stored
                            // credentials and opens the main tabs with no flags or extras.
                            String msg = r.message;
                            Toast.makeText(IntroActivity.this, msg, Toast.LENGTH_SHORT).show();

                            // id와 pw값을 지우고
                            Preferences.putString("id", "");
                            Preferences.putString("pw", "");
                            // 메인 화면을 띄운다
                            Intent intent = new Intent(IntroActivity.this, MainTabActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // 로그인 요청 실패 - 자동로그인 없이 실행할 때처럼 진행
                        passwordUse = Preferences.getBoolean("password_use");
                        launchTask.run();
                    }
                    return 0;
                }
            });
        }
    }


    /**
     * 실시간 서버 정보 가져오기
     */
    public void registerActivity(String mbId){

        new SocketInfoRequest(mbId).execute(new BaseRequest.ResponseListener() {
            @Override
            public int onResponse(Request response) {

                if (response.isSuccess()) {

                    SocketInfoRequest r = (SocketInfoRequest)response;

                    if (r.resultCode.equals("0000")) {

                        // Saved for later connections; other result codes leave the stored values
                        // as they were.
                        Preferences.putString("serverIp", r.ip);
                        Preferences.putInt("serverPort", r.port);

                        Logger.logTagged("DEBUG00","서버정보 가져오기 : "+r.ip+"-"+r.port+"  변수저장: "+Preferences.getString("serverIp")+"-"+Preferences.getIntOrNegative("serverPort"));

                    } else if (r.resultCode.equals("0009")) {

                    }
                }
                return 0;
            }
        });


    }


    /**
     * 앱 버전 체크
     */
    public void checkAppVersion() {
        new VersionRequest().execute(new BaseRequest.ResponseListener() {
            @Override
            public int onResponse(Request response) {
                if (response.isSuccess()) {
                    VersionRequest r = (VersionRequest)response;
                    if (r.resultCode.equals("0000")) {

                        // Only an explicit Y enables the checks; any other value goes straight on
                        // to checkAutoLogin.
                        if (r.isCheck.equals("Y")) {        // 버전체크

                            Logger.logTagged("DEBUG00","[IntroActivity] 버전체크중");

                            String packageName = getPackageName();
                            String nowVersion = AppCommon.getAppVersion(IntroActivity.this);
                            Logger.logTagged("DEBUG00","[IntroActivity] 패키지명 : "+packageName+" 버전 : "+nowVersion);

                            // A different package name opens a dialog that cannot be dismissed and
                            // either opens the store page for that package or closes the app.
                            // Returning here skips checkAutoLogin.
                            if(!r.packageName.equals(packageName)){
                                Logger.logTagged("DEBUG00","[IntroActivity] 패키지명이 다름 새로운 패키지 앱 설치 "+r.packageName);
                                final String newAppPackage = r.packageName;
                                AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
                                builder.setTitle("공지");
                                builder.setMessage(getResources().getString(R.string.new_app));
                                builder.setCancelable(false);
                                builder.setPositiveButton("설치",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+newAppPackage));
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).setNegativeButton("종료",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                builder.show();
                                return 0;
                            }

                            // The versions are compared as strings for exact equality, so any
                            // difference, higher or lower, prompts the update.
                            if (!r.nowVersion.equals(nowVersion)) {
                                Logger.logTagged("DEBUG00","[IntroActivity] 버전이 다름 업데이트 실행 "+r.nowVersion);
                                AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
                                builder.setTitle("업데이트 알림");
                                builder.setMessage(getResources().getString(R.string.new_version));
                                builder.setCancelable(false);
                                builder.setPositiveButton("업데이트",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).setNegativeButton("종료",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                builder.show();
                                return 0;
                            }

                        }

                        else{
                            Logger.logTagged("DEBUG00","[IntroActivity] 버전체크 안함");
                        }
                    }
                }

                // Reached when the check is off, the versions match, the request fails or another
                // code comes back, so the version service never blocks the launch.
                checkAutoLogin();
                return 0;
            }
        });
    }


    /**
     * 자동로그인 여부 체크
     */
    public void checkAutoLogin(){

        passwordUse = Preferences.getBoolean("password_use");   // 패스워드 사용 여부 체크

        // Auto-login defaults to true when the preference was never written.
        AppCommon.autoLogin = Preferences.getBooleanOr("autologin", true);

        userId = Preferences.getString("id");
        userPw = Preferences.getString("pw");

        // Auto-login needs a network, the flag and both stored credentials; the -1 means no board
        // index is forwarded.
        if (isNetworkAvailable() && AppCommon.autoLogin && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userPw)) {
            loginAndStart(-1, quality);
        }

        else{
            // No login response arrives on this path to report notices, so the new-event mark is
            // cleared before the delayed launch.
            Preferences.put("event_new_mark", false);
            // launchTask is a single shared instance, and java.util.Timer rejects a task that is
            // already scheduled or cancelled, so it can be scheduled at most once per activity.
            new Timer().schedule(launchTask, 1500);     // 1.5초 뒤 실행
        }
    }


    /** 1.5초 뒤 실행 태스크 */
    private TimerTask launchTask = new TimerTask() {
        @Override
        public void run() {
            // Cancelling first keeps it from repeating. The body runs on the Timer's thread, or on
            // the login callback's thread when called directly.
            cancel();
            synchronized (this) {
                Intent intent;

                // Carries the same push and link extras as the login path, but no board index or
                // quality.
                if (passwordUse == true) { // 패스워드를 쓰면 패스워드 페이지로 고고
                    intent = new Intent(IntroActivity.this, PassWordActivity.class );
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intent.putExtra("main_start",true);
                    if (!TextUtils.isEmpty(pushMsg)) {
                        intent.putExtra("push_msg", pushMsg);
                    }
                    if (!TextUtils.isEmpty(linkUrl)) {
                        intent.putExtra("link_url", linkUrl);
                    }

                    if(!TextUtils.isEmpty(pushLink)) {
                        intent.putExtra("linkUrl",pushLink);
                    }
                }
                else {                      // 패스워드를 안쓰면 메인으로 고고
                    intent = new Intent(IntroActivity.this, MainTabActivity.class );
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (!TextUtils.isEmpty(pushMsg)) {
                        intent.putExtra("push_msg", pushMsg);
                    }
                    if (!TextUtils.isEmpty(linkUrl)) {
                        intent.putExtra("link_url", linkUrl);
                    }
                    if(!TextUtils.isEmpty(pushLink)) {
                        intent.putExtra("linkUrl",pushLink);
                    }

                }

                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Intent intent = getIntent();
        pushMsg = getIntent().getStringExtra("push_msg");
        linkUrl = getIntent().getStringExtra("link_url");

        // 실시간 서버 정보 요청
        registerActivity(Preferences.getStringOr("id","sampleuser"));

        // Server info was requested above, using a fixed fallback id when none is stored. Launches
        // that carry an account store it and log in directly, while a plain launch goes through
        // the version check instead.
        if (intent.getStringExtra("boardidx") != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, so the
            // boardidx extra must be digits.
            boardIdx = Integer.parseInt(intent.getStringExtra("boardidx"));
            userId = intent.getStringExtra("userid");
            userPw = intent.getStringExtra("userpw");

            if (intent.getStringExtra("quality")!=null){
                quality = intent.getStringExtra("quality");

            }
            AppCommon.autoLogin = Preferences.getBooleanOr("autologin", true);
            Preferences.put("id", userId);
            Preferences.put("pw", userPw);
            Logger.logTagged("DEBUG00", "[IntroActivity] 앱에서실행"+boardIdx+"|"+quality+"|"+userId);
        }

        // 웹에서 실행, 딥링킹의 경우
        // 계정 파라미터가 없는 링크는 그냥 실행과 같이 처리
        else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData().getQueryParameter("userid") != null) {
            Uri uri = intent.getData();

            userId = uri.getQueryParameter("userid");
            userPw = uri.getQueryParameter("userpw");

            // An absent or non-numeric board_idx becomes -1: "12" gives 12 and "12a" gives -1.
            boardIdx = uri.getQueryParameter("board_idx")!=null && uri.getQueryParameter("board_idx").matches("\\d+") ? Integer.valueOf(uri.getQueryParameter("board_idx")) : -1;

            if (uri.getQueryParameter("quality")!=null){
                quality = uri.getQueryParameter("quality");
            }
            AppCommon.autoLogin = Preferences.getBooleanOr("autologin", true);
            Preferences.put("id", userId);
            // Stored so that later reads of id and pw see the link's account.
            Preferences.put("pw", userPw);
            Logger.logTagged("DEBUG00", "[IntroActivity] 웹에서실행"+boardIdx+"|"+userId);
        }

        // 그냥 실행
        else{
            checkAppVersion();
            return;
        }
        // finish() is only requested here; the login request is still sent, and its callback opens
        // the next screen.
        finish();
        loginAndStart(boardIdx,quality);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppCommon.clearNotification();

        // A pending push path is moved into pushLink and the shared value is emptied, so it is
        // used once. It is forwarded only if the next intent is built after this point.
        if(!TextUtils.isEmpty(AppCommon.pendingPath)) {
            pushLink = AppCommon.pendingPath;
            AppCommon.pendingPath = "";
        }
        Logger.logDebug("[IntroActivity] 푸시링크 : "+ pushLink);
    }

}
