/*
 * Shows a notice list web page inside a WebView beneath the activity's title bar. onCreate sets
 * the layout and binds the title bar, then initWebView sets the title texts, configures the
 * WebView and loads the page. When a stored id exists, it is added to the page address as a
 * URL-encoded query parameter. A click on the title_left_btn view finishes the activity.
 */
package com.selnenix.free.todisk.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.base.BaseActivity;
import com.selnenix.free.todisk.util.Preferences;

public class NoticeActivity extends BaseActivity implements View.OnClickListener{

    //webview
    private WebView webView;
    private WebSettings webSettings;

    public void initWebView() {
        titlebar.setLeftText(getResources().getString(R.string.setting));
        titlebar.setRightVisibility(View.INVISIBLE);
        titlebar.setTitle(getResources().getString(R.string.notice));
        titlebar.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.event_web);
        webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);//확대 축소 기능
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true); //여기서 Javascript를 활성화 해야 한다.
        // Setting a plain WebViewClient makes links tapped on the page load inside this WebView
        // instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());

        // TextUtils.isEmpty is true for both null and "", so either case loads the page without a
        // query; otherwise Uri.encode escapes characters such as spaces or '&' so the id cannot
        // break the query string.
        if(TextUtils.isEmpty(Preferences.getString("id"))) {
            webView.loadUrl("https://m.filebox.example/mobile/asp_app/android/notice_list.php");
        } else {
            webView.loadUrl("https://m.filebox.example/mobile/asp_app/android/notice_list.php?id="+Uri.encode(Preferences.getString("id")));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        bindTitlebar(R.id.event_titlebar);

        // This runs last because initWebView looks up R.id.event_web with findViewById, which
        // returns null before setContentView has set the layout.
        initWebView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
