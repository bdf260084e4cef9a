/*
 * Runs a web-based connect login inside a WebView, starting from the forum's connect init page
 * with the cache and cookies cleared. shouldOverrideUrlLoading watches each navigation. When a URL
 * shows the web login has finished, the WebView's cookies for the mobile API are put on the shared
 * async HTTP client and login() calls doLogin. RequestCallBack stores the returned login info in
 * the application, registers the member uid as the JPush alias and finishes with RESULT_OK. The
 * back button, and the back key once the WebView has no history left, cancel pending requests,
 * remove the client's cookies and close.
 */
package com.obdatia.cdfaner.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.renvelor.dance.R;

public class QQLogin2Activity extends BaseActivity {

    /**
     * Guards the per-URL and progress logs; the error and login-result logs are written
     * regardless.
     */
    private final static boolean DEBUG = true;
    private final static String TAG = QQLogin2Activity.class.getSimpleName();
    private WebView webView = null;
    private TextView tvProgress = null;
    private ImageButton btnBack = null;
    /**
     * The referer Mobile_iOS in this URL is what shouldOverrideUrlLoading later looks for
     * ("/Mobile_iOS") to tell the flow has come back.
     */
    private String homeUrl = "https://bbs.example/connect.php?mod=login&op=init&referer=Mobile_iOS&statfrom=login&oauth_style=mobile";
    /**
     * Passed to doLogin; this class only ever sets it to false.
     */
    private boolean needQuestion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qqlogin2);
        init();
        // The cache and all cookies are cleared before the first load, so the web login starts
        // without any earlier session.
        webView.clearCache(true);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeExpiredCookie();
        cookieManager.removeSessionCookie();
        webView.loadUrl(homeUrl);
    }

    private void init() {
        tvProgress = (TextView) findViewById(R.id.progress);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        webView = (WebView) findViewById(R.id.webview);
        webView.setScrollContainer(true);// 设置可滚动
        webView.setVerticalScrollbarOverlay(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);// 设置是否显示缩放控件
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);// 启用JavaScript
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);//加载图片
        webSettings.setLightTouchEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True means the WebView does not load the URL itself; only the last branch hands
                // the decision to the default client.
                boolean ret = true;
                if (DEBUG) {
                    Log.i(TAG, "正在加载：" + url);
                }
                if (url.startsWith("https://m.example")
                        || url.startsWith("https://bbs.example/forum.php")
                        || url.startsWith("https://bbs.example/index.php")
                        || url.startsWith("https://bbs.example/portal.php")
                        || url.startsWith("discuz://connect_register_bind_success")
                        || url.startsWith("discuz://location_login_succeed")
                        || url.startsWith("discuz://register_succeed")
                        ) {
                    CookieSyncManager.createInstance(QQLogin2Activity.this);
                    CookieManager cookieManager = CookieManager.getInstance();
                    // The session cookie set by the web login is copied onto the async client, so
                    // the following doLogin request carries the same session.
                    String cookieString = cookieManager.getCookie("https://bbs.example/api/mobile/index.php?module=connect&mobilemessage=1");
                    HttpAPI.getAsyncHttpClient(QQLogin2Activity.this).addHeader("Cookie",cookieString);
                    login();
                }else if (url.contains("/Mobile_iOS") || url.startsWith("discuz://login_succeed")) {
                    // Rather than following the link, the WebView is sent to the mobile API
                    // connect endpoint.
                    webView.loadUrl("https://bbs.example/api/mobile/index.php?module=connect&mobilemessage=1");
                } else if (url.startsWith("discuz://")) {
                    Utils.showToast(QQLogin2Activity.this,"登录出现问题，可能是用户名或Email重复！");
                }
                else {
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Log.e(TAG, "received error(errorcode:" + errorCode + ";description:" + description + ";failingUrl:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the WebView takes focus and the progress text is cleared; below that it
                // shows the percent, e.g. "42%".
                if (progress == 100) {
                    if (webView != null) {
                        webView.requestFocus();
                    }
                    if (tvProgress != null) {
                        tvProgress.setText("");
                    }
                } else {
                    if (tvProgress != null) {
                        if (DEBUG) {
                            Log.d(TAG, "progress :" + progress + "%;" + view.getUrl());
                        }
                        tvProgress.setText(progress + "%");
                    }
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The page's JS alert becomes a native dialog. It can't be cancelled, so the
                // JsResult is always settled by the OK button. Returning true tells the WebView
                // the dialog is handled here.
                AlertDialog.Builder builder = new AlertDialog.Builder(QQLogin2Activity.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(QQLogin2Activity.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                // Cancel settles the JsResult with cancel(), so the page's confirm() returns
                // false.
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }

        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending requests for this activity are cancelled and the client's cookies
                // removed before closing, so no half-finished login carries over.
                HttpAPI.cancelRequest(QQLogin2Activity.this);
                HttpAPI.removeCookie();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key first steps back through the WebView history; only at the first page
            // does it close the screen like the back button. In both cases the key is consumed.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                HttpAPI.cancelRequest(QQLogin2Activity.this);
                HttpAPI.removeCookie();
                finish();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * 登录接口
     */
    private void login() {
        // Called only after the WebView cookie has been put on the shared client; the other text
        // arguments are passed empty.
        HttpRequest.doLogin(this,
                getResources().getString(R.string.loging), "", "",
                needQuestion, "", "",
                new RequestCallBack(this)
        );
    }

    private class RequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {

        public RequestCallBack(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(CDFanerVO cdfaner) {
            CDFanerVO<LoginVariables> loginInfo = (CDFanerVO<LoginVariables>) cdfaner;
            // Success needs a message whose messageval is "login_succeed". The login info is
            // stored in the application, where other screens read it, and the member uid becomes
            // the push alias with no tags.
            if (loginInfo.getMessage() != null
                    && TextUtils.equals("login_succeed", loginInfo.getMessage().getMessageval())) {
                Log.i(TAG, "登录成功");
                ((CDFanerApplication) getApplication()).setLoginInfo(loginInfo);
                JPushInterface.setAliasAndTags(QQLogin2Activity.this, loginInfo.getVariables().getMemberUid(), null);
                needQuestion = false;
                setResult(RESULT_OK);
                finish();
            }  else{
                Log.i(TAG,loginInfo.getMessage() == null ? "登录失败" : loginInfo.getMessage().getMessagestr());
                // On failure the server text is shown, falling back to login_error when it is
                // missing or empty. The activity stays open, so the user can try again in the
                // WebView.
                Utils.showToast(QQLogin2Activity.this, loginInfo.getMessage() != null
                        && !TextUtils.isEmpty(loginInfo.getMessage().getMessagestr())
                        ? loginInfo.getMessage().getMessagestr()
                        : getResources().getString(R.string.login_error));
                needQuestion = false;
            }
        }
    }
}
