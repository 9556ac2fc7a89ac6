/*
 * Signs the user out of the app and of whichever social login provider they used, then returns to
 * the login screen. onCreate binds the title bar, shows the stored id, and prepares the Naver and
 * Google clients that onClick later uses. Logging out clears the stored id and password and
 * cancels downloads. It then calls the logout for the provider named by the stored mbType value,
 * clears mbType, starts LoginActivity and finishes. When AppCommon reports an active download,
 * this work runs only after the user confirms in a dialog.
 */
package com.selnenix.free.todisk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.nhn.android.naverlogin.OAuthLogin;
import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Preferences;

public class LogoutActivity extends BaseActivity implements View.OnClickListener {

    private TextView logoutIdText;
    private Button logoutButton;
    private OAuthLogin naverLogin;
    /**
     * Built in initGoogleSignIn and read only by the "gg" branch of onClick.
     */
    private GoogleApiClient googleApiClient;

    /**
     * enableAutoManage ties the client's connect and disconnect to this activity's lifecycle, and
     * the empty failure listener means a connection error causes no action here.
     */
    private void initGoogleSignIn(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {

            }
        }).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }

    /**
     * Needs titlebar to be set already, so it must run after bindTitlebar; the shown id is the
     * value stored under "id" in Preferences.
     */
    public void initViews() {
        titlebar.setLeftText(getResources().getString(R.string.setting));
        titlebar.setRightVisibility(View.INVISIBLE);
        titlebar.setTitle(getResources().getString(R.string.login_title));
        titlebar.setOnClickListener(this);
        logoutIdText = (TextView) findViewById(R.id.logout_id);
        logoutIdText.setText(Preferences.getString("id"));

        logoutButton = (Button) findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(this);
    }

    /**
     * Only the left title button and the logout button navigate; any other id returns through
     * default, so startActivity is never reached with a null intent.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.title_left_btn:
                intent = new Intent(this, SettingActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing SettingActivity in the back
                // stack and drops the activities above it, rather than stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.logout_btn:
                // Ask for confirmation while a download is still active
                if(AppCommon.getActiveDownload() != null) {
                    // The negative button has no listener, so it only closes the dialog and leaves
                    // the login state as it was.
                    new AlertDialog.Builder(this).setMessage(Html.fromHtml(getResources().getString(R.string.logout_msg))).setNegativeButton("취소", null).setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppCommon.cancelDownloads();
                            Preferences.put("id", "");
                            Preferences.put("pw", "");
                            AppCommon.cancelDownloads();
                            // Besides cancelling downloads, the confirmed path also empties the
                            // shared item list and resets the download counter.
                            AppCommon.items.clear();
                            AppCommon.downloadCount = 0;

                            // mbType is read here, before it is reset below. A value that matches
                            // none of the four codes skips the provider logout but still ends the
                            // local session.
                            if (Preferences.getStringOr("mbType", "").equals("fb")) {
                                LoginManager.getInstance().logOut();
                            } else if (Preferences.getStringOr("mbType", "").equals("ka")) {
                                // The Kakao logout is not awaited: its completion callback does
                                // nothing and the screen moves on at once.
                                UserManagement.requestLogout(new LogoutResponseCallback() {
                                    @Override
                                    public void onCompleteLogout() {

                                    }
                                });
                            } else if (Preferences.getStringOr("mbType", "").equals("na")) {
                                naverLogin.logout(LogoutActivity.this);
                            } else if (Preferences.getStringOr("mbType", "").equals("gg")) {
                                // Firebase signs out only when the Google sign-out result arrives,
                                // whatever status it carries.
                                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        FirebaseAuth.getInstance().signOut();
                                    }
                                });
                            }
                            Preferences.put("mbType", "");
                            Intent intent = new Intent(LogoutActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();

                        }
                    }).show();
                    // show() returns without waiting for the user, so returning here skips the
                    // shared startActivity below. In this branch, navigation happens only in the
                    // positive-button callback.
                    return;
                } else {
                    // This is the same logout without a dialog, but it leaves AppCommon.items and
                    // downloadCount untouched.
                    Preferences.put("id", "");
                    Preferences.put("pw", "");
                    AppCommon.cancelDownloads();

                    if (Preferences.getStringOr("mbType", "").equals("fb")) {
                        LoginManager.getInstance().logOut();
                    } else if (Preferences.getStringOr("mbType", "").equals("ka")) {
                        UserManagement.requestLogout(new LogoutResponseCallback() {
                            @Override
                            public void onCompleteLogout() {

                            }
                        });
                    } else if (Preferences.getStringOr("mbType", "").equals("na")) {
                        naverLogin.logout(this);
                    } else if (Preferences.getStringOr("mbType", "").equals("gg")) {
                        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                FirebaseAuth.getInstance().signOut();
                            }
                        });
                    }
                    Preferences.put("mbType", "");
                    intent = new Intent(this, LoginActivity.class);
                    // Leaves the switch with intent set to LoginActivity, so the shared
                    // startActivity and finish below run.
                    break;
                }
            default:
                return;
        }
        // finish removes this screen, so the back button does not return to it.
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the Facebook SDK before the layout is set and before onClick can reach
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_logout);
        // Must come before initViews, which uses titlebar.
        bindTitlebar(R.id.logout_titlebar);
        initViews();
        // Both clients are created after the views are set up, and they are read only inside
        // onClick.
        naverLogin = OAuthLogin.getInstance();
        initGoogleSignIn();
    }
}
