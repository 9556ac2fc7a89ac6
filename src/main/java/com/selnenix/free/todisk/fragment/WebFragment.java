/*
 * Hosts the app's mobile web site in one WebView kept in static fields, so it outlives any single
 * instance of this fragment. On the first view creation, or after the CHANGE_LOGIN preference is
 * set to "1", that WebView is reset, configured and stripped of cookies. It then gets a POST to
 * the login page when an id and password are stored, otherwise to the index page or to the link
 * handed over by MainTabActivity. Later creations move the same WebView from the previous layout
 * into the new one, and onPause stores the Bundle whose presence selects that path. Pages call
 * back into the app through a JavaScript object named "android", whose methods update stored
 * credentials or start other activities on the main thread. WebClient routes special URL schemes
 * to outside apps, and ChromeClient shows JavaScript dialogs natively.
 */
package com.selnenix.free.todisk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selnenix.free.todisk.R;
import com.selnenix.free.todisk.activity.IntroActivity;
import com.selnenix.free.todisk.activity.MainTabActivity;
import com.selnenix.free.todisk.base.BaseFragment;
import com.selnenix.free.todisk.util.Logger;
import com.selnenix.free.todisk.util.Preferences;

import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class WebFragment extends BaseFragment{

    /**
     * Shared by every instance of this fragment; it is assigned only in the fresh-init branch of
     * onCreateView and must be set before onResume, onPause or any bridge method touches it.
     */
    private static WebView webView;
    /**
     * Link taken from MainTabActivity in onCreateView; it becomes the link_url login parameter
     * when credentials are stored, and the POST target otherwise.
     */
    public String pendingUrl;
    /**
     * Filled in onPause; onCreateView only checks it for null, and non-null selects reuse of the
     * live WebView over a fresh load.
     */
    private static Bundle savedState;
    /**
     * Root layout of the most recent onCreateView, kept so the next call can detach the shared
     * WebView from it before adding it to the new layout.
     */
    private static ViewGroup containerView;

    /**
     * Set from outside; ChromeClient pushes load progress (0 to 100) into it and skips the update
     * while it is null.
     */
    public ProgressBar progressBar;
    /**
     * Bound to the looper of the thread that constructs the fragment; bridge methods post onto it
     * because JavaScript interface calls arrive on a WebView background thread.
     */
    private final Handler handler = new Handler();
    /**
     * Fallback for starting activities when getActivity() returns null inside posted callbacks; it
     * is set only if onAttach receives an Activity.
     */
    private Activity attachedActivity;

    public WebView getWebView() {
        return webView;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logTagged("DEBUG00", "[MobileFragment] onCreateView");
        /** MainTabActivity로부터 전달받은 링크 경로를 가져오고 비운다 */
        pendingUrl = ((MainTabActivity)getActivity()).legacyLinkUrl;
        ((MainTabActivity)getActivity()).legacyLinkUrl = "";

        // attachToRoot is false because the framework adds the returned view to container itself.
        View view = inflater.inflate(R.layout.fragment_web, container,
                false);
        // The layout's own WebView; it becomes the shared instance on a fresh init and is
        // discarded on reuse.
        View webContainer = view.findViewById(R.id.webview);
        // 웹뷰는 static으로 유지되며, 저장된 상태가 없거나 로그인이 바뀐 경우에만 새로 초기화한다
        if(savedState == null || Preferences.getString("CHANGE_LOGIN").equals("1")){
            Logger.logTagged("DEBUG00", "[MobileFragment] webViewBundle is Null");
            // The flag is cleared before loading, so one login change triggers exactly one fresh
            // init.
            Preferences.putString("CHANGE_LOGIN", "0");
            // Replaces any earlier static instance, so the old page, history and script state are
            // dropped together.
            webView = (WebView)webContainer;
            webView.clearHistory();	// 방문기록 초기화
            webView.clearCache(true);	// 캐쉬를 비운다
            webView.clearView();		// 히스토리는 그대로 유지한채 뷰만비운다
            //웹뷰세팅
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);//자바스크립트사용
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setLoadWithOverviewMode(true);	// 페이지 로드 할때 WebView 화면사이즈에 맞춘다
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(true);//화면 확대축소설정
            settings.setBuiltInZoomControls(false);//화면확대축소설정
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // Pages are always fetched from the network, even with app cache and DOM storage
            // turned on below.
            settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
            settings.setAppCacheEnabled( true );
            settings.setDomStorageEnabled( true );
            // The marker is appended with no separating space and is sent on every request from
            // this WebView.
            settings.setUserAgentString( settings.getUserAgentString() + "TODISK_ANDROID_APP_HD" );
            // 쿠키 초기화
            CookieManager cookieManager = CookieManager.getInstance();
            Logger.logTagged("DEBUG00", "[MobileFragment] 현재 쿠키 : "+cookieManager.getCookie( "http://m.fileshare.example"));
            // Both session and persistent cookies are removed, so the following POST starts with
            // no earlier session.
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            Logger.logTagged("DEBUG00", "[MobileFragment] 지운 후 쿠키 : "+cookieManager.getCookie("http://m.fileshare.example"));

            // Collects optional parameters; each one starts with "&" so it can follow the
            // credentials directly.
            String data = "";

            // 블루투스 주소가 없으면 에뮬레이터로 보고 isAvd 파라미터를 붙인다
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter is handled the same as an empty address.
            String deviceAddress = bluetoothAdapter != null ? bluetoothAdapter.getAddress() : null;
            if(TextUtils.isEmpty(deviceAddress)) {
                Logger.logTagged("DEBUG00", "[MobileFragment] 애뮬레이터 접속");
                data += "&isAvd=Y";
            }else{
                Logger.logTagged("DEBUG00", "[MobileFragment] 애뮬레이터 아님 : "+deviceAddress);
            }

            // 전달받은 링크는 로그인 요청에 함께 보낸다
            String linkParam = "";
            if(!TextUtils.isEmpty(pendingUrl))
            {
                Logger.logTagged("DEBUG00", "[MobileFragment] 애뮬레이터 접속");
                // Uri.encode escapes reserved characters, e.g. "a?b=1" becomes "a%3Fb%3D1", so the
                // whole link stays one parameter value.
                linkParam = "&link_url="+Uri.encode(pendingUrl);
            }

            // Both id and pw must be non-empty; otherwise the anonymous path below is taken.
            if(!TextUtils.isEmpty( Preferences.getString("id") ) && !TextUtils.isEmpty( Preferences.getString("pw") ))
            {
                // Example: id "user1", pw "1234", no Bluetooth address and link "x" give the body
                // "app_id=user1&app_pw=1234&isAvd=Y&link_url=x".
                data = "app_id="+Uri.encode(Preferences.getString("id"))+"&app_pw="+Uri.encode(Preferences.getString("pw"))+data+linkParam;
                Logger.logTagged("DEBUG00", "[MobileFragment] webView post data app_id=" + Preferences.getString("id"));
                webView.postUrl("http://m.fileshare.example/mobile/login_app.php", EncodingUtils.getBytes(data, "UTF-8"));
            }
            else {
                Logger.logTagged("DEBUG00", "[MobileFragment] 메인파람 " + data);
                // Without credentials the link is the POST target instead of a parameter, and the
                // body holds only the emulator flag, which may start with "&" or be empty.
                if(TextUtils.isEmpty(pendingUrl))
                    webView.postUrl("http://m.fileshare.example/mobile/index.php", EncodingUtils.getBytes(data, "UTF-8"));
                else
                    webView.postUrl(pendingUrl, EncodingUtils.getBytes(data, "UTF-8"));
            }



        }else{// 저장된 웹뷰를 새 레이아웃으로 옮겨 재사용
            ((ViewGroup)view).removeView(webContainer);
            // A View can have only one parent, so the shared WebView must leave the previous
            // layout before joining this one; the freshly inflated WebView was removed above so
            // that only one shows.
            containerView.removeView(webView);
            ((ViewGroup)view).addView(webView);

        }
        // Clients and the bridge are created anew each time so their callbacks use this instance's
        // handler, progressBar and activity rather than an earlier instance's.
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient( new ChromeClient() );
        //자바스크립트와 인터페이스 링크
        webView.addJavascriptInterface( new JsBridge(), "android");
        //스크롤바가 content바깥쪽에 overlay 되도록.
        webView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
        webView.setScrollbarFadingEnabled(true);

        // Hardware layers from KitKat on, software rendering on older versions.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Remembered for the reuse branch of the next onCreateView.
        containerView = (ViewGroup)view;
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored; otherwise attachedActivity keeps its earlier value,
        // which may be null.
        if (context instanceof Activity){
            attachedActivity =(Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);Logger.logTagged("DEBUG00", "[Mobilefragment] onSaveInstanceState");

    }
    @Override
    public void onResume() {
        super.onResume();
        // Reads the shared WebView, so onCreateView must already have run.
        Logger.logTagged("DEBUG00", "[Mobilefragment] onResume 현재 url : "+ webView.getUrl()+" *푸시 링크 : "+pendingUrl);
        // The BaseFragment title bar stays hidden while the web page is shown.
        getTitlebar().setTitleVisibility(View.GONE);
    }
    @Override
    public void onPause() {
        super.onPause();
        Logger.logTagged("DEBUG00", "[Mobilefragment] onPause: "+ webView.getUrl());
        // 다음 onCreateView에서 웹뷰를 재사용할 수 있도록 상태를 저장한다
        savedState = new Bundle();
        webView.saveState(savedState);

    }
    /**
     * Chrome callbacks: script dialogs become native AlertDialogs, closed windows are detached,
     * and progress goes to progressBar.
     */
    private class ChromeClient extends WebChromeClient implements DownloadListener {
        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }
        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }
        @Override
        public void onCloseWindow(WebView w) {
            super.onCloseWindow(w);
            webView.removeView(w);
        }
        // alert 처리
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext()).
                    setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false).create().show();
            return true;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext()).
                    setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton("네", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).setCancelable(false).create().show();
            return true;
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if( progressBar != null ){
                progressBar.setProgress( newProgress );
            }
            super.onProgressChanged( view, newProgress );
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        }
    }
    // 웹 페이지의 JavaScript에서 호출하는 인터페이스
    private class JsBridge {
        @JavascriptInterface
        public void getHtml(String html){}

        /**
         * Empties the stored id and pw, so the next fresh init and the retry dialog post to the
         * index page instead of the login page.
         */
        @JavascriptInterface
        public void LogoutExe(){
            Logger.logTagged("DEBUG00","[MobileFragment]  LogoutExe");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Preferences.putString("id", "");
                    Preferences.putString("pw", "");
                }
            });
        }

        /**
         * Saves the credentials the next fresh init posts to the login page, plus the IS_CTRL
         * value; the log line masks the password.
         */
        @JavascriptInterface
        public void LoginExe(final String id, final String pw, final String isCtrl){
            Logger.logTagged("DEBUG00","[MobileFragment]  LoginExe : "+id+"/****/"+isCtrl);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 자동로그인 id/pw 갱신
                    Preferences.putString("id", id);
                    Preferences.putString("pw", pw);
                    Preferences.putString("IS_CTRL", isCtrl);
                }
            });
        }
        /**
         * Same as LoginExe but leaves IS_CTRL unchanged.
         */
        @JavascriptInterface
        public void RegisterExe(final String id, final String pw){
            Logger.logTagged("DEBUG00","[MobileFragment]  RegisterExe : "+id+"/****");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Preferences.putString("id", id);
                    Preferences.putString("pw", pw);
                }
            });
        }
        /**
         * Builds a GET URL for the login page with id and pw inserted as given and the target
         * form-encoded as app_url (e.g. "a b" becomes "a+b"), then hands it to whichever app
         * handles ACTION_VIEW.
         */
        @JavascriptInterface
        public void OpenViewer(final String url, final String id, final String pw){
            Logger.logTagged("DEBUG00","[MobileFragment] OpenViewer : "+url);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String viewerUrl = "http://m.fileshare.example/mobile/login_app.php"+"?app_id="+id+"&app_pw="+pw+"&app_url="+ URLEncoder.encode(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewerUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Falls back to the stored activity when the fragment is detached by the time
                    // the runnable runs.
                    if(getActivity()== null)
                        attachedActivity.startActivity(intent);
                    else
                        getActivity().startActivity(intent);
                }
            });
        }
        /**
         * Builds a javascript: URI whose script creates a form holding app_id and app_pw from
         * preferences plus app_url, POSTs it to the login page and removes it; the values go
         * between single quotes as given, and the fragment's own startActivity is used, so it must
         * be attached.
         */
        @JavascriptInterface
        public void OpenBrowser(final String url){
            Logger.logTagged("DEBUG00","[MobileFragment] OpenBrowser"+url);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String to = "http://m.fileshare.example/mobile/login_app.php";
                    String data = "javascript:var to = '" + to + "';"
                            + "var p = {app_id:'" + Preferences.getString("id") + "',app_pw:'" + Preferences.getString("pw") + "',app_url:'"
                            + url
                            + "'};"
                            + "var myForm = document.createElement('form');"
                            + "myForm.method='post' ;" + "myForm.action = to;" + "for (var k in p) {" + "var myInput = document.createElement('input') ;"
                            + "myInput.setAttribute('type', 'text');" + "myInput.setAttribute('name', k) ;" + "myInput.setAttribute('value', p[k]);"
                            + "myForm.appendChild(myInput) ;" + "}" + "document.body.appendChild(myForm) ;" + "myForm.submit() ;" + "document.body.removeChild(myForm) ;";
                    Logger.logTagged("DEBUG00", "[MobileFragment] OpenBrowser " + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }});
        }
        /**
         * Starts IntroActivity with the board index and credentials in the extras "boardidx",
         * "userid" and "userpw"; both branches build the same intent and differ only in which
         * context starts it.
         */
        @JavascriptInterface
        public void DownVideo(final String boardIdx, final String userId, final String userPw){
            Logger.logTagged("DEBUG00","[MobileFragment]  DownVideo : "+boardIdx);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logTagged("DEBUG00","[MobileFragment] DownVideo 인자 :"+boardIdx+"/ "+userId+"/****");
                    if(getActivity() == null)
                    {
                        Logger.logTagged("DEBUG00","[MobileFragment]  DownVideo : getActivity() == null");
                        Intent intent = new Intent(attachedActivity, IntroActivity.class);
                        intent.putExtra("boardidx", boardIdx);
                        intent.putExtra("userid", userId);
                        intent.putExtra("userpw", userPw);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        attachedActivity.startActivity(intent);
                    }
                    else {
                        Logger.logTagged("DEBUG00","[MobileFragment]  DownVideo");
                        Intent intent = new Intent(getActivity(), IntroActivity.class);
                        intent.putExtra("boardidx", boardIdx);
                        intent.putExtra("userid", userId);
                        intent.putExtra("userpw", userPw);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        startActivity(intent);
                    }
                }
            });
        }
        /**
         * Same as DownVideo, with the extra "quality" added for IntroActivity.
         */
        @JavascriptInterface
        public void DownVideoHd(final String boardIdx, final String userId, final String userPw, final String quality){
            Logger.logTagged("DEBUG00","[MobileFragment]  DownVideo : "+boardIdx);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logTagged("DEBUG00","[MobileFragment] DownVideo 인자 :"+boardIdx+"/ "+userId+"/****/"+quality);
                    if(getActivity() == null)
                    {
                        Logger.logTagged("DEBUG00","[MobileFragment]  DownVideo : getActivity() == null");
                        Intent intent = new Intent(attachedActivity, IntroActivity.class);
                        intent.putExtra("boardidx", boardIdx);
                        intent.putExtra("userid", userId);
                        intent.putExtra("userpw", userPw);
                        intent.putExtra("quality", quality);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        attachedActivity.startActivity(intent);
                    }
                    else {
                        Logger.logTagged("DEBUG00","[MobileFragment]  DownVideo");
                        Intent intent = new Intent(getActivity(), IntroActivity.class);
                        intent.putExtra("boardidx", boardIdx);
                        intent.putExtra("userid", userId);
                        intent.putExtra("userpw", userPw);
                        intent.putExtra("quality", quality);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Calls getActivity() with no fallback, so the fragment must still be attached when the
         * runnable runs.
         */
        @JavascriptInterface
        public void CreatePopupWindow(final String url){
            Logger.logTagged("DEBUG00","[MobileFragment] CreatePopupWindow : "+url);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
            });
        }
        /**
         * Loads the page in the shared WebView on the main thread.
         */
        @JavascriptInterface
        public void goUrl(final String url){
            Logger.logTagged("DEBUG00","[MobileFragment]  goUrl : "+url);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
        @JavascriptInterface
        public void OpenVideo(final String url){
            Logger.logTagged("DEBUG00","[MobileFragment] OpenVideo : "+url);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");

                    if (getActivity() == null) {
                        attachedActivity.startActivity(intent);

                    } else {
                        getActivity().startActivity(intent);
                    }
                }
            });
        }
        /**
         * 웹에서 전체 화면 모드 요청 (현재는 로그만 남김)
         * @param isEnable
         */
        @JavascriptInterface
        public void setFullScreen(final boolean isEnable) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    Logger.logTagged("DEBUG00","[Mobilefragment] setFullScreen Mode = "+isEnable);
                }
            });
        }


        /** JavaScript 로부터 앱 재기동 요청 */
        @JavascriptInterface
        public void AppRestart(final String appId, final String appPw){

            Logger.logTagged("DEBUG00","[MobileFragment] AppRestart : "+appId+"/****");
            //UI 변경은 메인 쓰레드에서 처리하게함
            handler.post(new Runnable(){
                @Override
                public void run() {
                    Logger.logTagged("DEBUG00","[MobileFragment] appRestart - "+appId+"/****");
                    if(getActivity() == null) {
                        // 액티비티가 없으면 재기동하지 않는다
                    } else {
                        Intent intent = new Intent( getActivity(), IntroActivity.class );
                        Preferences.putString(  "id", appId);
                        Preferences.putString( "pw", appPw );
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        startActivity(intent);
                    }
                }});
        }

    }
    /**
     * Handles load errors, certificate errors and URL routing for the shared WebView.
     */
    private class WebClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        /**
         * A blank page replaces the WebView's own error page behind the dialog; Retry repeats the
         * initial POST choice using only app_id and app_pw, with no emulator flag or link.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Logger.logTagged("DEBUG00", "[Mobilefragment] onReceivedError : " + errorCode);
            webView.loadUrl("about:blank");
            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage(R.string.webview_cunnect_error);
            alert.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String param = "";
                    if(!TextUtils.isEmpty( Preferences.getString("id") ) && !TextUtils.isEmpty( Preferences.getString("pw") )) {
                        param = "app_id="+Uri.encode(Preferences.getString("id"))+"&app_pw="+Uri.encode(Preferences.getString("pw"));
                        webView.postUrl("http://m.fileshare.example/mobile/login_app.php", EncodingUtils.getBytes(param, "UTF-8"));
                    }else{
                        Logger.logTagged("DEBUG00", "[MobileFragment] webView post data : " + param);
                        webView.postUrl("http://m.fileshare.example/mobile/index.php", EncodingUtils.getBytes(param, "UTF-8"));
                    }
                }
            });
            alert.setNegativeButton("앱종료", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Closes the activity captured in onAttach.
                    attachedActivity.finish();
                }
            });
            alert.create().show();
        }

        @Override
        public void onReceivedSslError( WebView view, final SslErrorHandler handler, SslError error ) {
            Logger.logTagged( "DEBUG00", "[Mobilefragment] onReceivedSslError : " + error );
            AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
            builder.setMessage( R.string.notification_error_ssl_cert_invalid );
            builder.setPositiveButton( "확인", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    handler.cancel();
                }
            } );
            builder.setNegativeButton( "cancel", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    handler.cancel();
                }
            } );
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For intent: URLs, the text between "intent:" and "#Intent;" is opened as a URI; when
            // no app handles it, the text after "#Intent;" up to ";end;" (or the end of the
            // string) is used as a store package id.
            if(url.startsWith("intent:")) {
                int schemeEndIndex = "intent:".length();
                int intentEndIndex = url.indexOf("#Intent;");
                // Without "#Intent;" the URL is returned unhandled, so the WebView tries to load
                // it itself.
                if(intentEndIndex < 0) return false;

                String scheme = url.substring(schemeEndIndex, intentEndIndex);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                    startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                    String packageName = url.substring(intentEndIndex + "#Intent;".length(),
                            url.indexOf(";end;") < 0 ? url.length() : url.indexOf(";end;"));

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

                    startActivity(intent);
                }

                return true;
            }
            else if(url.startsWith("market://")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    startActivity(intent);
                    return true;
                } catch (URISyntaxException URISyntaxException) {
                    // intent is still null here because parseUri threw before the assignment, so
                    // handleIntent returns false and the WebView loads the URL itself.
                    return handleIntent(view, intent);
                }
            }
            else if ( url.startsWith( "sms:" ) ) {
                // SENDTO with an sms: URI opens a messaging app with the recipient filled in.
                Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse( url ) );
                startActivity(intent);
                return true;
            }
            else if ( url.startsWith( "tel:" ) ) {
                // DIAL only opens the dialer with the number; failures to start it are printed and
                // swallowed, and the URL is still reported as handled.
                Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( url ) );
                try {
                    startActivity(intent);
                }catch ( Exception e) {
                    e.printStackTrace();
                }

                return true;
            } else if ( url.equals( "m.facebook.com" ) ) {
                return false;
            } else if ( url.equals( "www.facebook.com" ) ) {
                return false;
            } else {
                // Every other URL is loaded explicitly in the same WebView and reported as
                // handled, so links never open an outside browser here.
                view.loadUrl( url );
                return true;
            }
        }
        /**
         * Tries, in order, a string extra keyed by the index-page URL (loaded in the WebView),
         * then the intent's package (opened as a store page); returns false when the intent is
         * null or has neither.
         */
        public boolean handleIntent(WebView view, Intent intent) {
            if(intent == null) {
                return false;
            }

            String url = intent.getStringExtra("http://m.fileshare.example/mobile/index.php");
            if(url != null) {
                view.loadUrl(url);
                return true;
            }

            String packageName = intent.getPackage();
            if(packageName != null) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
                return true;
            }

            return false;
        }
    }
}
