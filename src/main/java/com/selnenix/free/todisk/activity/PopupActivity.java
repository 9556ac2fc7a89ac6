/*
 * Shows a push message as HTML with tappable links in a window that turns the screen on and
 * appears over the lock screen. The message comes from the "message" intent extra and is also
 * logged. Two buttons handle the result. Both buttons finish the popup.
 */
package com.selnenix.free.todisk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.util.AppCommon;
import com.selnenix.free.todisk.util.Logger;

public class PopupActivity extends Activity implements View.OnClickListener{

    //push popup layout
    public TextView messageView;
    public Button closeButton, goButton;
    public String message;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                // Closing drops AppCommon.pendingPath. The go button leaves it set, starts
                // IntroActivity and closes this popup.
                AppCommon.pendingPath = "";
                finish();
                break;

            case R.id.btnGo:
                startActivity(new Intent(this, IntroActivity.class));
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 타이틀바 없애기
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // 화면 켜주기 옵션
        setContentView(R.layout.activity_popup);

        // The text is passed to Html.fromHtml, so tags in the message become formatted spans and
        // links.
        message = getIntent().getStringExtra("message");

        messageView = (TextView) findViewById(R.id.textView);
        closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        goButton = (Button) findViewById(R.id.btnGo);
        goButton.setOnClickListener(this);

        messageView.setText(Html.fromHtml(message));
        // Without LinkMovementMethod, link spans in the TextView would show but not respond to
        // taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // Logs the full raw message text under the DEBUG00 tag.
        Logger.logTagged("DEBUG00", "[PopupActivity] 푸시 팝업 : " + message);
    }

}
