/*
 * A settings screen with toggle rows saved in Preferences, rows that open the notice, login or
 * logout, password and attendance screens, and read-only storage and version texts. initViews
 * loads each toggle into a field. onResume pushes the fields into the checkboxes, rereads the
 * password state, refreshes the notice new-mark through a network request and fills the storage
 * text. A row click flips its field, saves it and sets the checkbox. The checkbox listener then
 * stores the same value again, so field, preference and checkbox stay in step. A second request
 * hides the event row when the server reports the event unused.
 */
package com.selnenix.free.todisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.network.Request;
import com.selnenix.free.todisk.request.AttendanceUseGetRequest;
import com.selnenix.free.todisk.request.EventNewCountRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;
import com.selnenix.free.todisk.util.Storage;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    //view
    private RelativeLayout noticeLayout, logoutLayout, loginKeepLayout, telecomLayout, passwordLayout, pushLayout, keepScreenLayout, eventLayout;
    private CheckBox loginKeepCheck, telecomCheck, pushCheck, mainpageCheck, screenCheck;
    private ImageView noticeNewMark;
    private TextView storageText, passwordStateText, versionText;

    //flag
    private boolean eventNewMark;

    /**
     * These fields hold the current toggle values; each is written together with its Preferences
     * key and checkbox.
     */
    private boolean autoLogin;
    private boolean telecomEnabled;
    private boolean pushEnabled;
    private boolean mainpageEnabled;
    private boolean screenOn;
    private boolean passwordUse;
    private boolean noticeOpened;

    /**
     * Called for every click before the dispatch in onClick. Only the notice row acts, and the
     * stored new-mark flag is cleared only while eventNewMark is set.
     */
    public void markNoticeRead(int v_id) {
        switch (v_id) {
            case R.id.notice_golayout:
                //공지사항 눌렀을때
                noticeOpened = true;
                if(eventNewMark) {
                    Preferences.put("event_new_mark", false);
                }
                break;
            default:
                break;
        }
    }

    /*
* 각종 뷰 설정
* */
    public void initViews() {
        titlebar.setLeftText(getResources().getString(R.string.close));
        titlebar.setRightVisibility(View.INVISIBLE);
        titlebar.setTitle(getResources().getString(R.string.setting));
        titlebar.setOnClickListener(this);

        //공지사항
        noticeLayout = (RelativeLayout)findViewById(R.id.notice_golayout);
        noticeLayout.setOnClickListener(this);
        //로그아웃
        logoutLayout = (RelativeLayout)findViewById(R.id.logout_golayout);
        logoutLayout.setOnClickListener(this);

        //로그인 유지
        loginKeepLayout = (RelativeLayout)findViewById(R.id.login_keep_layout);
        loginKeepLayout.setOnClickListener(this);
        loginKeepCheck = (CheckBox) findViewById(R.id.login_keep_check);
        //Telecom
        telecomLayout = (RelativeLayout)findViewById(R.id.telecom_layout);
        telecomLayout.setOnClickListener(this);
        telecomCheck = (CheckBox) findViewById(R.id.telecom_check);
        // Listeners are attached before onResume sets the checkboxes, so the setChecked calls
        // there reach onCheckedChanged too.
        telecomCheck.setOnCheckedChangeListener(this);

        loginKeepCheck.setOnCheckedChangeListener(this);

        //비밀번호 설정
        passwordLayout = (RelativeLayout)findViewById(R.id.pw_option_layout);
        passwordLayout.setOnClickListener(this);
        //Push 알림
        pushLayout = (RelativeLayout)findViewById(R.id.push_layout);
        pushLayout.setOnClickListener(this);
        //화면 자동 꺼짐 방지
        keepScreenLayout = (RelativeLayout)findViewById(R.id.keep_screen_layout);
        keepScreenLayout.setOnClickListener(this);
        pushCheck = (CheckBox) findViewById(R.id.push_option_check);
        pushCheck.setOnCheckedChangeListener(this);
        screenCheck = (CheckBox) findViewById(R.id.screen_option_check);
        screenCheck.setOnCheckedChangeListener(this);
        //이벤트
        eventLayout = (RelativeLayout) findViewById(R.id.event_layout);
        eventLayout.setOnClickListener(this);
        //실행시 메인페이지
        findViewById(R.id.mainpage_layout).setOnClickListener(this);
        mainpageCheck = (CheckBox) findViewById(R.id.mainpage_option_check);
        mainpageCheck.setOnCheckedChangeListener(this);
        //사용가능 용량
        storageText = (TextView) findViewById(R.id.storage_option_text);
        //비밀번호 ON / OFF
        passwordStateText = (TextView) findViewById(R.id.pw_option_on_off);
        //공지사항 뉴 마크
        noticeNewMark = (ImageView) findViewById(R.id.notice_newmark);
        //버전
        versionText = (TextView) findViewById(R.id.version_option_text);
        versionText.setText("v" + AppCommon.versionName);

        //notice init
        eventNewMark = Preferences.getBoolean("event_new_mark");
        //로그인 유지
        autoLogin = Preferences.getBooleanOr("autologin", true);
        //OS 연결해제
        telecomEnabled = Preferences.getBooleanOr("telecom_check", true);
        //푸시 설정
        pushEnabled = Preferences.getBooleanOr("puch_check", true);
        //실행시 메인 페이지
        mainpageEnabled = Preferences.getBooleanOr("mainpage_check", false);
        //화면 자동 꺼짐 방지
        screenOn = Preferences.getBooleanOr("screen_check", false);
        //출석부 이벤트 유무 체크
        checkEventVisibility();
    }

    /**
     * Hides the event row only when the request succeeds, resultCode is "0000" and isUse is "N".
     * Any other outcome leaves the row visible.
     */
    public void checkEventVisibility() {
        AttendanceUseGetRequest request = new AttendanceUseGetRequest();
        request.execute(new BaseRequest.ResponseListener() {
            @Override
            public int onResponse(Request request) {
                if (request.isSuccess()) {
                    AttendanceUseGetRequest _req = (AttendanceUseGetRequest)request;
                    // resultCode is checked for null first, so a response without it leaves the
                    // row as it is instead of failing in equals.
                    if(_req.resultCode != null) {
                        if (_req.resultCode.equals("0000")) {
                            if(_req.isUse.equals("N")) {
                                eventLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                return 0;
            }
        });
    }

    /*이벤트 신규 알림
    * */
    public void updateEventMark() {
        if (TextUtils.isEmpty(Preferences.getString("id"))||TextUtils.isEmpty(Preferences.getString("pw"))) {
            Preferences.put("event_new_mark", false);
            // newMarkHandler shows the mark on what 0 and hides it on any other value.
            newMarkHandler.sendEmptyMessage(1);
            return;
        }
        EventNewCountRequest request = new EventNewCountRequest(Preferences.getString("id"));
        request.execute(new BaseRequest.ResponseListener() {

            @Override
            public int onResponse(Request request) {
                if (request.isSuccess()) {
                    EventNewCountRequest _request = (EventNewCountRequest) request;

                    if (((EventNewCountRequest) _request).resultCode.equals("0000")) {
                        if( ((EventNewCountRequest) _request).noticeCount > 0) {
                            Preferences.put("event_new_mark", true);
                            eventNewMark = true;
                            // newMarkHandler belongs to the main looper, so the visibility change
                            // runs on the UI thread whichever thread delivers this response.
                            newMarkHandler.sendEmptyMessage(0);
                        } else {
                            Preferences.put("event_new_mark", false);
                            eventNewMark = false;
                            newMarkHandler.sendEmptyMessage(1);
                        }
                    }
                }

                return 0;
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case stores the new value in its field and preference. The setChecked call passes
        // the state the box already has, and CompoundButton only notifies on a change, so it does
        // not loop.
        switch (buttonView.getId()) {
            case R.id.login_keep_check:
                //자동 로그인 체크여부
                autoLogin = isChecked;
                Preferences.put("autologin", isChecked);
                loginKeepCheck.setChecked(isChecked);
                break;

            case R.id.telecom_check:
                //OS 연결 체크 여부
                telecomEnabled = isChecked;
                Preferences.put("telecom_check", isChecked);
                telecomCheck.setChecked(isChecked);
                break;

            case R.id.push_option_check:
                //Push 알림 여부
                pushEnabled = isChecked;
                Preferences.put("puch_check", isChecked);
                pushCheck.setChecked(isChecked);
                break;

            case R.id.screen_option_check:
                //Screen 자동 꺼짐 방지 설정
                screenOn = isChecked;
                Preferences.put("screen_check", isChecked);
                screenCheck.setChecked(isChecked);
                // This is the only place the keep-screen-on window flag changes. A row click
                // reaches it through setChecked, and onResume reaches it when the stored value
                // differs from the box.
                if(isChecked)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case R.id.mainpage_option_check:
                //mainpage
                mainpageEnabled = isChecked;
                Preferences.put("mainpage_check", isChecked);
                mainpageCheck.setChecked(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Runs before the dispatch, so the stored new-mark flag is cleared before NoticeActivity
        // starts.
        markNoticeRead(v.getId());
        //뷰 클릭
        switch (v.getId()) {
            case R.id.title_left_btn:
                //타이틀 바 종료
                finish();
                break;

            case R.id.notice_golayout:
                //공지사항 클릭
                Intent intent = new Intent(this, NoticeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            case R.id.logout_golayout:
                //로그아웃, 로그인페이지로 이동
                //if 비로그인 상태 로그인 페이지
                if(TextUtils.isEmpty(Preferences.getString("id")) || TextUtils.isEmpty(Preferences.getString("pw"))) {
                    Intent intentLogin = new Intent(this, LoginActivity.class);
                    intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentLogin);
                } else {
                    Intent intentLogout = new Intent(this, LogoutActivity.class);
                    intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentLogout);
                }
                break;

            case R.id.login_keep_layout:
                //로그인 유지
                autoLogin = ! autoLogin;
                Preferences.put("autologin", autoLogin);
                loginKeepCheck.setChecked(autoLogin);
                break;

            case R.id.telecom_layout:
                //OS 연결해제
                telecomEnabled = ! telecomEnabled;
                Preferences.put("telecom_check", telecomEnabled);
                telecomCheck.setChecked(telecomEnabled);
                break;

            case R.id.pw_option_layout:
                //비밀번호 설정
                Intent intentPW = new Intent(this, PassWordActivity.class);
                intentPW.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // passwordUse comes from onResume. When it is true, the password screen opens in
                // disable mode; otherwise it opens in set mode, because main_start is not sent.
                if(passwordUse) {
                    intentPW.putExtra("password_off", true);
                }
                startActivity(intentPW);
                break;

            case R.id.push_layout:
                //Push 알림
                pushEnabled = ! pushEnabled;
                Preferences.put("puch_check", pushEnabled);
                pushCheck.setChecked(pushEnabled);
                break;

            case R.id.keep_screen_layout:
                //화면 자동 꺼짐 방지
                screenOn = ! screenOn;
                Preferences.put("screen_check", screenOn);
                screenCheck.setChecked(screenOn);
                break;

            case R.id.event_layout:
                //이벤트 페이지 이동
                if(TextUtils.isEmpty(Preferences.getString("id"))) {
                    Toast.makeText(getApplicationContext(),"로그인 후 이용해 주세요!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intentEvent = new Intent(this, AttendanceActivity.class);
                    intentEvent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentEvent);
                }
                break;

            case R.id.mainpage_layout:
                //실행시 메인 페이지
                mainpageEnabled = ! mainpageEnabled;
                Preferences.put("mainpage_check", mainpageEnabled);
                mainpageCheck.setChecked(mainpageEnabled);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        bindTitlebar(R.id.titlebar);
        initViews();
    }

    /**
     * The only code that changes the new-mark icon's visibility; both the logged-out path and the
     * request response post here.
     */
    public Handler newMarkHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    noticeNewMark.setVisibility(View.VISIBLE);
                    break;

                default:
                    noticeNewMark.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so login, logout or notice visits are reflected in
        // the mark.
        updateEventMark();

        //자동 로그인 여부
        loginKeepCheck.setChecked(autoLogin);
        //OS 연결 해제
        telecomCheck.setChecked(telecomEnabled);
        //Push 알림
        pushCheck.setChecked(pushEnabled);
        //Screen 자동 꺼짐 설정
        screenCheck.setChecked(screenOn);
        //mainpage
        mainpageCheck.setChecked(mainpageEnabled);
        //Password On / Off 비밀번호 사용 여부
        passwordUse = Preferences.getBoolean("password_use");
        // passwordUse is reread here, so returning from PassWordActivity immediately shows ON or
        // OFF.
        passwordStateText.setText(passwordUse ? getResources().getString(R.string.on) : getResources().getString(R.string.off));

        // onResume already runs on the UI thread, so runOnUiThread runs this immediately rather
        // than queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text is the available byte count for AppCommon.storageRoot, passed through
                // Storage.formatUnits.
                storageText.setText(Storage.formatUnits(Storage.availableBytes(AppCommon.storageRoot)));
            }
        });
    }
}
