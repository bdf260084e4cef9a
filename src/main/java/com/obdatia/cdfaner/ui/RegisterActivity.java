package com.obdatia.cdfaner.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.HxPullToRefreshWebView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.constants.URLs;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.obdatia.cdfaner.widget.HxWebView;
import com.renvelor.dance.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * 注册
 * Shows the forum's register page (URLs.REGISTER_URL) in an HxWebView. The page hands its form
 * to the JavaScript object "hx" (hx.post(action, urlencodedBody)), which passes it to
 * HxWebView.postUrl, and HxWebView forwards every POST to this screen. The POST is then sent with
 * the app's shared HTTP client, so the new session cookies land where every other request finds
 * them. Its answer is the usual JSON envelope: Message.messageval "register_succeed" with the
 * login Variables means the new user is registered and logged in; it is stored as LoginActivity
 * stores a login and RESULT_OK goes back. Any other answer shows Message.messagestr.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "RegisterActivity";
	private ImageButton btnBack;
	private TextView btnServices;
	private HxPullToRefreshWebView pullWebView;
	private HxWebView webView;
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
		// Loaded after initView, so "hx" and the post listener are in place before the page runs.
		webView.loadUrl(URLs.REGISTER_URL);
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnServices = (TextView) findViewById(R.id.btn_services);
		btnServices.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		pullWebView = (HxPullToRefreshWebView) findViewById(R.id.pull_webview);
		webView = pullWebView.getRefreshableView();
		WebSettings webSettings = webView.getSettings();
		// Needed for the page's script to reach the "hx" object.
		webSettings.setJavaScriptEnabled(true);
		// Links of the page open inside this view. No WebChromeClient is set here: the pull view's
		// own one ends the pull when loading is done.
		webView.setWebViewClient(new WebViewClient());
		// The name must match the object the register page calls.
		webView.addJavascriptInterface(new RegisterJs(), "hx");
		// POSTs from the web view come here and are sent by the app's HTTP client.
		webView.setPostListener(new HxWebView.HxWebViewPostListener() {

			@Override
			public void onPostUrl(String url, byte[] postData) {
				register(url, postData);
			}
		});

		btnBack.setOnClickListener(this);
		btnServices.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnServices) {
			Intent intent = new Intent(this, CDFanerServicesActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history, and closes the screen only on the first page.
		if (KeyEvent.KEYCODE_BACK == keyCode && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the register form as posted by the page: postData is the urlencoded form body.
	 */
	private void register(String url, byte[] postData) {
		if (DEBUG) {
			Log.i(TAG, "register post:" + url);
		}
		// The dialog stays until one of the callbacks below hides it.
		showPd(getResources().getString(R.string.registering));
		// The body goes out byte for byte as the page encoded it. Its content type matches the
		// urlencoded form built by RegisterJs.
		HttpAPI.getAsyncHttpClient(this).post(this, url, new ByteArrayEntity(postData),
				"application/x-www-form-urlencoded", new JsonHttpResponseHandler("UTF-8") {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (DEBUG)
							Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody);
						// Hidden before the toast on every failure, so the dialog never stays up.
						hidePd();
						Utils.showToast(RegisterActivity.this, R.string.register_error);
					}

					// A body that fails JSON parsing ends here.
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						hidePd();
						Utils.showToast(RegisterActivity.this, R.string.register_error);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						hidePd();
						// A successful register answers with login variables, so the login
						// converter reads it.
						CDFanerVO<Variables> cdfaner = LoginVariables.convertLoginReturnToLoginInfo(
								RegisterActivity.this, response, new CDFanerVO<Variables>());
						// The raw cast lets the result be read as CDFanerVO<LoginVariables>. Its
						// variables must then hold LoginVariables for getMemberUid to work.
						onRegisterReturn((CDFanerVO) cdfaner);
					}
				});
	}

	private void onRegisterReturn(CDFanerVO<LoginVariables> loginInfo) {
		// A missing Message counts as a failed register.
		if (loginInfo.getMessage() != null
				&& TextUtils.equals("register_succeed", loginInfo.getMessage().getMessageval())) {
			Log.i(TAG, "注册成功");
			Utils.showToast(this, R.string.register_succeed);
			// The new user is logged in: stored as LoginActivity stores a login.
			((CDFanerApplication) getApplication()).setLoginInfo(loginInfo);
			// The order follows the login: session first, then the member uid as push alias, then
			// the result.
			JPushInterface.setAliasAndTags(this, loginInfo.getVariables().getMemberUid(), null);
			setResult(RESULT_OK);
			finish();
		} else {
			// Falls back to the generic error when the server gives no message text.
			Utils.showToast(this, loginInfo.getMessage() != null
					&& !TextUtils.isEmpty(loginInfo.getMessage().getMessagestr())
					? loginInfo.getMessage().getMessagestr()
					: getResources().getString(R.string.register_error));
		}
	}

	private void showPd(String message) {
		// Made on demand. hidePd sets it to null, so the next showPd makes a new dialog.
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		pd.setMessage(message);
		pd.show();
	}

	private void hidePd() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Object "hx" of the register page: hx.post(form.action, urlencoded fields) hands the form to
	 * HxWebView.postUrl on the UI thread.
	 */
	private class RegisterJs {
		/**
		 * Only annotated methods can be called from the page on API 17 and above.
		 */
		@JavascriptInterface
		public void post(final String url, final String data) {
			// Bridge calls arrive off the UI thread, and WebView methods must run on the UI
			// thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// UTF-8 is supported on every Java platform, so the catch is not reached.
						webView.postUrl(url, data.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
