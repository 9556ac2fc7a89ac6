/*
 * Signs a user in with a typed id and password or through one of four provider SDKs, whose buttons
 * share one click listener and pass a two-letter provider code along. Each path sends its own
 * request and, in the response callback, treats only a successful transport plus result code
 * "0000" as a login. Both successes end in loginDone, which writes the account to Preferences,
 * sets the notice and CHANGE_LOGIN flags and returns to MainTabActivity. Failures only show a
 * toast. onCreate initializes the Facebook SDK before any view exists, so no button can reach
 * LoginManager first.
 */
package com.selnenix.free.todisk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.kakao.usermgmt.UserManagement;
import com.nhn.android.naverlogin.OAuthLogin;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.network.BaseRequest;
import com.selnenix.free.todisk.network.Request;
import com.selnenix.free.todisk.request.LoginRequest2;
import com.selnenix.free.todisk.request.SnsLoginRequest;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

/**
 * Login screen: own account (LoginRequest2) or a sign-in provider (SnsLoginRequest). LogoutActivity
 * tears down the provider stored under "mbType".
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound in initViews; login reads the id trimmed but the password exactly as typed.
     */
    private EditText idEdit, pwEdit;

    public void initViews() {
        titlebar.setLeftText(getResources().getString(R.string.close));
        titlebar.setRightVisibility(View.INVISIBLE);
        titlebar.setTitle("로그인");
        // onClick closes the screen when the view reporting the click has the id title_left_btn;
        // other ids fall to the default case.
        titlebar.setOnClickListener(this);
        idEdit = (EditText) findViewById(R.id.login_id_edit);
        pwEdit = (EditText) findViewById(R.id.login_pw_edit);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_fb_btn).setOnClickListener(this);
        findViewById(R.id.login_ka_btn).setOnClickListener(this);
        findViewById(R.id.login_na_btn).setOnClickListener(this);
        findViewById(R.id.login_gg_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each provider case hands its code ("fb", "ka", "na", "gg") to snsLogin, which later
        // stores it as mbType.
        switch (view.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            case R.id.login_btn:
                // Only the id is trimmed, so a password with leading or trailing spaces is sent
                // with them.
                login(idEdit.getText().toString().trim(), pwEdit.getText().toString());
                break;
            case R.id.login_fb_btn:
                snsLogin(LoginManager.getInstance().logIn(this), "fb");
                break;
            case R.id.login_ka_btn:
                snsLogin(UserManagement.logIn(this), "ka");
                break;
            case R.id.login_na_btn:
                snsLogin(OAuthLogin.getInstance().logIn(this), "na");
                break;
            case R.id.login_gg_btn:
                snsLogin(Auth.GoogleSignInApi.logIn(this), "gg");
                break;
            default:
                break;
        }
    }

    /** 자체 계정 로그인 */
    private void login(final String id, String pw) {
        // Checked before any request, so an empty field never reaches the server.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(pw)) {
            Toast.makeText(this, "아이디와 비밀번호를 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The device UUID goes with the credentials; the callback below runs once with this same
        // request object as its response.
        new LoginRequest2(id, pw, AppCommon.getDeviceUuid(getApplicationContext())).execute(new BaseRequest.ResponseListener() {
            @Override
            public int onResponse(Request response) {
                LoginRequest2 r = (LoginRequest2) response;
                Logger.logTagged("DEBUG00", "[LoginActivity] 로그인 결과 : " + r.resultCode);
                // Both checks must pass: a transport success with any other code, for example
                // "0001", falls to showFail with the server's msg.
                if (response.isSuccess() && "0000".equals(r.resultCode)) {
                    // The password stored is r.pw from the reply, not the typed one; the null
                    // mbType makes loginDone skip writing mbType.
                    loginDone(id, r.pw, r.noticeCount, null);
                } else {
                    showFail(r.msg);
                }
                return 0;
            }
        });
    }

    /** SNS 로그인: account = {id, 이름, 이미지}, null 이면 취소 */
    private void snsLogin(String[] account, final String mbType) {
        // A null account means the provider login was cancelled, so no request is sent.
        if (account == null) {
            Toast.makeText(this, "로그인이 취소되었습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The account array is read by position: id, name, image.
        new SnsLoginRequest(account[0], account[1], account[2], mbType, AppCommon.getDeviceUuid(getApplicationContext())).execute(new BaseRequest.ResponseListener() {
            @Override
            public int onResponse(Request response) {
                SnsLoginRequest r = (SnsLoginRequest) response;
                Logger.logTagged("DEBUG00", "[LoginActivity] SNS 로그인 결과 (" + mbType + ") : " + r.resultCode);
                if (response.isSuccess() && "0000".equals(r.resultCode)) {
                    // The stored id comes from the server reply rather than from the provider
                    // account.
                    loginDone(r.id, r.pw, r.noticeCount, mbType);
                } else {
                    showFail(r.msg);
                }
                return 0;
            }
        });
    }

    private void loginDone(String id, String pw, int noticeCount, String mbType) {
        Preferences.put("id", id);
        Preferences.put("pw", pw);
        if (mbType != null) {
            Preferences.put("mbType", mbType);
        }
        // For example, noticeCount 2 sets the mark to true and 0 sets it to false.
        Preferences.putBoolean("event_new_mark", noticeCount > 0);
        // WebFragment 가 새 로그인으로 다시 접속하도록
        Preferences.putString("CHANGE_LOGIN", "1");
        Intent intent = new Intent(this, MainTabActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainTabActivity and drops the activities
        // above it instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing keeps Back from returning to the login screen after a success.
        finish();
    }

    private void showFail(String msg) {
        // A null or empty server message falls back to the generic failure text.
        Toast.makeText(this, TextUtils.isEmpty(msg) ? "로그인에 실패했습니다." : msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);
        bindTitlebar(R.id.login_titlebar);
        initViews();
    }
}
