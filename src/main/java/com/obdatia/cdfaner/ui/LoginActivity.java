/*
 * Runs the sign-in screen: username/password login against the app server, Sina Weibo sign-in
 * through the Umeng social SDK, and a separate QQ login screen. Password login goes through
 * HttpRequest.doLogin and RequestCallBack. Weibo login chains an OAuth verify, an optional profile
 * lookup and a server login, and each step posts a message to MyHandler so the next step runs on
 * the main thread. Each server-login success handler here stores the returned CDFanerVO in the
 * application object, registers the member uid as the JPush alias, and finishes with RESULT_OK.
 * Child screens that return RESULT_OK close this screen the same way.
 */
package com.obdatia.cdfaner.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.renvelor.dance.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.SocializeConstants;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socom.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes for child screens; onActivityResult turns a RESULT_OK from the register,
	 * security-question or QQ-login screen into this screen's own RESULT_OK.
	 */
	public static final int REQUESTCODE_SAFE_QUESTION = 10001;
	public static final int REQUESTCODE_REGISTER = 10002;
	public static final int REQUESTCODE_QQ_LOGIN = 10003;
	public static final int REQUESTCODE_LOGIN = 40001;
	/**
	 * Message codes for MyHandler. The third-party login callbacks post them so each step
	 * continues on the handler's thread rather than inside the SDK callback.
	 */
	public static final int GET_SCREEN_NAME_FROM_QQ = 1001;
	public static final int QQ_FINAL_LOGIN = 1002;
	public static final int QQ_AUTH_ERROR = 1003;
	public static final int QQ_AUTH_CANCEL = 1004;
	public static final int GET_WB_USERINFO = 1005;
	public static final int WB_FINAL_LOGIN = 1006;
	public static final int WB_AUTH_ERROR = 1007;
	public static final int WB_AUTH_CANCEL = 1008;
	public static final int WB_AUTH_START = 1009;
	private static final String TAG = "LoginActivity";
	/**
	 * Drives both the Umeng log switch and SHOW_ERROR_CODE in onCreate.
	 */
	private static final boolean DEBUG = true;
	private Button btnSubmit;
	private EditText etUsername;
	private EditText etPassword;
	private TextView btnRegister;
	/**
	 * When false, login() reads username and password from the two input fields. Both the success
	 * and the plain-failure branches of RequestCallBack reset it to false.
	 */
	private boolean needQuestion = false;
	private ImageButton btnWbLogin;
	private ImageButton btnQQLogin;
	/**
	 * Umeng social controller; it holds the Sina and QZone SSO handlers that onActivityResult
	 * looks up by request code.
	 */
	private UMSocialService mController;
	private String username;
	private String password;
	private String questionid;
	private String answer;
	/**
	 * Shared progress dialog; null whenever none is showing, because hidePd clears it.
	 */
	private ProgressDialog pd = null;
	/**
	 * Created in the field initializer, so it is bound to the thread that builds the activity,
	 * which on Android is the main thread.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		Log.LOG = DEBUG;
		// 设置debug模式，Error和API的严格测试
		SocializeConstants.SHOW_ERROR_CODE = DEBUG;
		// 添加登录平台到统一登录
		mController = UMServiceFactory.getUMSocialService("com.umeng.login",
				RequestType.SOCIAL);
		// 添加QQ分享的回调
		mController.getConfig().supportQQPlatform(this,
				"http://app.example/");

		// 添加需要进行授权的登录平台到mSsoHandler
		// 1.sina平台 2.qqzone平台
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		// Registering the SSO handlers here is what lets getSsoHandler in onActivityResult find
		// them when the authorization screen returns.
		mController.getConfig().setSsoHandler(new QZoneSsoHandler(this));
	}

	private void initView() {
		btnWbLogin = (ImageButton) findViewById(R.id.btn_wb_login);
		btnQQLogin = (ImageButton) findViewById(R.id.btn_qq_login);
		etUsername = (EditText) findViewById(R.id.username);
		etPassword = (EditText) findViewById(R.id.password);
		btnRegister = (TextView) findViewById(R.id.btn_register);
		// Underlines the register text so the TextView reads as a link.
		btnRegister.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		btnSubmit = (Button) findViewById(R.id.btn_login);
		btnSubmit.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnWbLogin.setOnClickListener(this);
		btnQQLogin.setOnClickListener(this);
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
				}
				// Returning false leaves the editor action unconsumed, so the keyboard's default
				// handling still runs after login() starts.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The login, Weibo and QQ buttons each log the same "Login" analytics event before
		// starting their flow; register does not.
		if (v == btnSubmit) {
			MobclickAgent.onEvent(this, "Login");
			login();
		} else if (v == btnRegister) {
			Intent intent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			this.startActivityForResult(intent, REQUESTCODE_REGISTER);
		} else if (v == btnWbLogin) {
			MobclickAgent.onEvent(this, "Login");
			wbLogin();
		} else if (v == btnQQLogin) {
			MobclickAgent.onEvent(this, "Login");
            // QQ sign-in is handed to QQLogin2Activity; its RESULT_OK is caught in
            // onActivityResult under REQUESTCODE_QQ_LOGIN.
            Intent intent = new Intent(this, QQLogin2Activity.class);
            startActivityForResult(intent, REQUESTCODE_QQ_LOGIN);
		}
	}

	/**
	 * Collects the credentials and starts the server login; the result comes back in
	 * RequestCallBack on this activity.
	 */
	private void login() {
		if (!needQuestion) {
			username = etUsername.getText().toString();
			password = etPassword.getText().toString();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("password", password);
		if (needQuestion) {
			answer = etPassword.getText().toString();
			questionid = "3";
			answer = "ANSWER_PLACEHOLDER";
			map.put("questionid", questionid);
			map.put("answer", answer);
		}
		// The loading text comes from R.string.loging; questionid and answer are passed along with
		// the needQuestion flag.
		HttpRequest.doLogin(this,
				getResources().getString(R.string.loging), username, password,
				needQuestion, questionid, answer, new RequestCallBack(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据requestCode获取对应的SsoHandler
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		// Returning SSO authorizations arrive here, so the handler registered for that request
		// code must get the result before anything else; other request codes find no handler and
		// skip this.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// A RESULT_OK from any of the three child screens means the user is now signed in or
		// registered, so this screen closes with RESULT_OK for its own caller.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == REQUESTCODE_REGISTER
						|| requestCode == REQUESTCODE_SAFE_QUESTION
						|| requestCode == REQUESTCODE_QQ_LOGIN)) {
			setResult(RESULT_OK);
			this.finish();
		}
	}

	/**
	 * Starts Weibo sign-in. Progress moves on through GET_WB_USERINFO, then getWBUserinfo, then
	 * WB_FINAL_LOGIN, then wbHttpLogin, with errors and cancels going to WB_AUTH_ERROR or
	 * WB_AUTH_CANCEL.
	 */
	private void wbLogin() {
		showPd("\u6b63\u5728\u767b\u5f55...");
		// Any stored Sina authorization is removed first, so doOauthVerify always asks for a fresh
		// one.
		if (OauthHelper.isAuthenticated(this, SHARE_MEDIA.SINA)) {
			OauthHelper.remove(this, SHARE_MEDIA.SINA);
		}
		mController.doOauthVerify(this, SHARE_MEDIA.SINA,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
						mHandler.sendEmptyMessage(WB_AUTH_START);
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						mHandler.sendEmptyMessage(WB_AUTH_ERROR);
					}

					// The bundle's uid, userName and token are packed into a map under the keys
					// that getWBUserinfo and the WB_FINAL_LOGIN case read.
					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// 获取uid
						String uid = value.getString("uid");
						String username= value.getString("userName");
						String accessToken =value.getString("access_secret");
						// The token is read from "access_secret" first and falls back to
						// "access_token" when that is empty.
						if(StringUtils.isEmpty(accessToken)){
							accessToken=value.getString("access_token");
						}
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("openId", uid);
						map.put("username", username);
						map.put("accessToken", accessToken);
						Message message = Message.obtain();
						message.obj = map;
						message.what = GET_WB_USERINFO;
						mHandler.sendMessage(message);
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						mHandler.sendEmptyMessage(WB_AUTH_CANCEL);
					}
				});
	}

	/**
	 * Reuses the existing dialog if there is one, only changing its message.
	 */
	private void showPd(String message) {
		if (pd == null) {
			pd = new ProgressDialog(LoginActivity.this);
		}
		pd.setMessage(message);
		pd.show();
	}

	private void hidePd() {
		if (pd != null) {
			pd.dismiss();
			// Clearing the field means the next showPd builds a new dialog instead of reshowing a
			// dismissed one.
			pd = null;
		}
	}

	/**
	 * QQ OAuth flow: on success it posts GET_SCREEN_NAME_FROM_QQ, and the handler then fetches the
	 * profile and posts QQ_FINAL_LOGIN. Error and cancel post QQ_AUTH_ERROR and QQ_AUTH_CANCEL.
	 */
	private void qqLogin() {
		showPd("\u6b63\u5728\u767b\u5f55...");
		if (OauthHelper.isAuthenticated(this, SHARE_MEDIA.QQ)) {
			OauthHelper.remove(this, SHARE_MEDIA.QQ);
		}
		mController.doOauthVerify(this, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				mHandler.sendEmptyMessage(QQ_AUTH_ERROR);
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A completed authorization without an access token is treated as an error, not a
				// success.
				String accessToken = value.getString("access_token");
				if (StringUtils.isEmpty(accessToken)) {
					mHandler.sendEmptyMessage(QQ_AUTH_ERROR);
				} else {
					mHandler.sendEmptyMessage(GET_SCREEN_NAME_FROM_QQ);
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				mHandler.sendEmptyMessage(QQ_AUTH_CANCEL);
			}

			@Override
			public void onStart(SHARE_MEDIA platform) {
			}
		});
	}

	/**
	 * Server login with QQ credentials. The caller passes the token before the openId, while
	 * HttpRequest.qqLogin takes the openId first.
	 */
	private void qqLogin(final Activity activity, String access_token,
			String openId, String nickName) {
		HttpRequest.qqLogin(activity, "\u6b63\u5728\u767b\u5f55...", openId, access_token, nickName,
				new AbstractHttpRequestCallBack<CDFanerVO>(activity) {
					@Override
					public void onSuccess(CDFanerVO cdfaner) {
						// Success requires a non-null response, non-null variables and an error
						// code of 0; anything else only shows a toast and leaves the screen open.
						if (cdfaner == null
								|| cdfaner.getVariables() == null
								|| ((LoginVariables) cdfaner.getVariables())
										.getError() != 0) {
							Utils.showToast(activity.getApplicationContext(),
									"\u767b\u5f55\u5931\u8d25\uff01");
						} else {
							android.util.Log.i(TAG, "\u767b\u5f55\u6210\u529f");
							((CDFanerApplication) activity.getApplication())
									.setLoginInfo(cdfaner);
							// The member uid becomes the JPush alias; the null tags argument
							// leaves tags unset.
							JPushInterface.setAliasAndTags(activity, cdfaner
									.getVariables().getMemberUid(), null);
							activity.setResult(RESULT_OK);
							activity.finish();
						}
					}

					@Override
					public void onFailure(String s) {
						super.onFailure(s);
					}
				});
	}

	/**
	 * Decides whether Weibo login can go straight to the server or first needs the profile. A
	 * missing openId or token ends in WB_AUTH_ERROR. A missing username triggers getPlatformInfo.
	 */
	private void getWBUserinfo(final Activity activity,
			final HashMap<String, String> map) {
		String openId = map.get("openId");
		String username = map.get("username");
		String accessToken = map.get("accessToken");
		// One Message is obtained up front and filled in on whichever branch runs, including
		// inside the asynchronous profile callback.
		final Message message = Message.obtain();
		if (StringUtils.isEmpty(openId) || StringUtils.isEmpty(accessToken)) {
			message.what = WB_AUTH_ERROR;
			mHandler.sendMessage(message);
		} else {
			// Example: if the OAuth bundle gave uid and token but no userName, the screen name is
			// fetched from Sina and written back into the same map.
			if (StringUtils.isEmpty(username)) {
				mController.getPlatformInfo(this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
							@Override
							public void onStart() {
							}

							@Override
							public void onComplete(int status,
									Map<String, Object> info) {
								hidePd();
								if (info == null) {
									mHandler.sendEmptyMessage(WB_AUTH_ERROR);
									return;
								}
								// openid accesstoken
								String openId = String.valueOf((Integer) info
										.get("uid"));
								String username = (String) info
										.get("screen_name");
								String accessToken = (String) info
										.get("access_token");
								// The profile values overwrite the map's entries before it is
								// posted as WB_FINAL_LOGIN.
								message.what = WB_FINAL_LOGIN;
								map.put("openId", openId);
								map.put("username", username);
								map.put("accessToken", accessToken);
								message.obj = map;
								mHandler.sendMessage(message);
							}
						});
			} else {
				// The username is already known, so the map goes straight to the final-login step.
				message.what = WB_FINAL_LOGIN;
				message.obj = map;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Server login with Weibo credentials, using the same success test as the QQ server login.
	 */
	private void wbHttpLogin(final Activity activity, String openId,
			String username, String accessToken) {
		HttpRequest.wbLogin(activity, "\u6b63\u5728\u767b\u5f55...", openId, accessToken, username,
				new AbstractHttpRequestCallBack<CDFanerVO>(activity) {
					@Override
					public void onSuccess(CDFanerVO cdfaner) {
						CDFanerVO<LoginVariables> loginInfo = cdfaner;
						// A response counts as a login only when it has variables and their error
						// code is 0.
						if (loginInfo == null
								|| loginInfo.getVariables() == null
								|| loginInfo.getVariables().getError() != 0) {
							Utils.showToast(activity.getApplicationContext(),
									"\u767b\u5f55\u5931\u8d25\uff01");
						} else {
							Utils.showToast(activity.getApplicationContext(),
									"\u767b\u5f55\u6210\u529f\uff01");
							((CDFanerApplication) activity.getApplication())
									.setLoginInfo(loginInfo);
							// Registers the member uid as the JPush alias; tags are passed as
							// null.
							JPushInterface.setAliasAndTags(activity, loginInfo
									.getVariables().getMemberUid(), null);
							setResult(RESULT_OK);
							finish();
						}
					}

					@Override
					public void onFailure(String msg) {
						// After the base class handles the failure, a login-failed toast is also
						// shown.
						super.onFailure(msg);
						Utils.showToast(activity.getApplicationContext(),
								"\u767b\u5f55\u5931\u8d25\uff01");
					}
				});

	}

	/**
	 * Handles the password-login response by branching on the server's messageval code.
	 */
	private class RequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {

		public RequestCallBack(Context context) {
			super(context);
		}

		@Override
		public void onSuccess(CDFanerVO result) {
			CDFanerVO<LoginVariables> loginInfo = result;
			// "login_succeed" stores the login and closes the screen with RESULT_OK.
			if (loginInfo.getMessage() != null
					&& TextUtils.equals("login_succeed", loginInfo.getMessage()
							.getMessageval())) {
				android.util.Log.i(TAG, "\u767b\u5f55\u6210\u529f");
				((CDFanerApplication) LoginActivity.this.getApplication())
						.setLoginInfo(loginInfo);
				JPushInterface.setAliasAndTags(LoginActivity.this, loginInfo
						.getVariables().getMemberUid(), null);
				needQuestion = false;
				setResult(RESULT_OK);
				finish();
			} else if (loginInfo.getMessage() != null
					&& TextUtils.equals("location_login", loginInfo
							.getMessage().getMessageval())) {
				// "location_login" means the server wants a security-question answer. The stored
				// username and password go to SafeQuestionActivity, and its RESULT_OK closes this
				// screen through onActivityResult.
				android.util.Log.i(TAG, "\u9700\u8981\u8f93\u5165\u63d0\u793a\u95ee\u9898\u7b54\u6848");
				Intent intent = new Intent(LoginActivity.this,
						SafeQuestionActivity.class);
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				startActivityForResult(intent, REQUESTCODE_SAFE_QUESTION);
			} else {
				android.util.Log.i(TAG, loginInfo.getMessage() == null ? "\u767b\u5f55\u5931\u8d25" : loginInfo
						.getMessage().getMessagestr());
				// Shows the server's messagestr when it is present and non-empty; otherwise falls
				// back to R.string.login_error.
				Utils.showToast(
						LoginActivity.this,
						loginInfo.getMessage() != null
								&& !TextUtils.isEmpty(loginInfo.getMessage()
										.getMessagestr()) ? loginInfo
								.getMessage().getMessagestr() : getResources()
								.getString(R.string.login_error));
				needQuestion = false;
			}
		}

	}

	/**
	 * Static, and holds the activity only weakly, so queued login messages do not keep a finished
	 * activity alive.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<LoginActivity> mActivity;

		public MyHandler(LoginActivity activity) {
			this.mActivity = new WeakReference<LoginActivity>(activity);
		}

		

		@Override
		public void handleMessage(Message msg) {
			// Once the activity has been collected, any late message is dropped.
			final LoginActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// After QQ OAuth succeeds, fetches the QQ profile and posts openId, token and nickname
			// as QQ_FINAL_LOGIN, or QQ_AUTH_ERROR when no info comes back.
			case GET_SCREEN_NAME_FROM_QQ:
				activity.mController.getPlatformInfo(activity,
						SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onComplete(int status,
									Map<String, Object> info) {
								if (info == null) {
									activity.mHandler
											.sendEmptyMessage(QQ_AUTH_ERROR);
									return;
								}
								// access_token openid nickname
								String openId = (String) info.get("uid");
								String nickname = (String) info
										.get("screen_name");
								String access_token = (String) info
										.get("access_token");
								Map<String, String> map = new HashMap<String, String>();
								map.put("openId", openId);
								map.put("accessToken", access_token);
								map.put("username", nickname);
								Message message = Message.obtain();
								message.obj = map;
								message.what = QQ_FINAL_LOGIN;
								activity.mHandler.sendMessage(message);
							}
						});
				break;
			// Dismisses the progress dialog before either the failure dialog or the server login's
			// own loading text appears.
			case QQ_FINAL_LOGIN:
				// dialog dismiss
				activity.hidePd();
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				String accessToken = map.get("accessToken");
				String openId = map.get("openId");
				String username = map.get("username");
				// All three values must be non-empty; if even one is missing, an
				// authorization-failed dialog is shown and no request is sent.
				if (StringUtils.isEmpty(accessToken)
						|| StringUtils.isEmpty(openId)
						|| StringUtils.isEmpty(username)) {
					Utils.showDialog(activity,
							"QQ\u6388\u6743\u5931\u8d25\uff01");
				} else {
					activity.qqLogin(activity, accessToken, openId, username);
				}
				break;
			// The error and cancel cases only dismiss the dialog and show a toast; the user can
			// retry from the buttons.
			case QQ_AUTH_ERROR:
				// dialog dismiss
				activity.hidePd();
				Utils.showToast(activity.getApplicationContext(),
						"QQ\u767b\u5f55\u53d1\u751f\u672a\u77e5\u5f02\u5e38");
				break;
			case QQ_AUTH_CANCEL:
				// dialog dismiss
				activity.hidePd();
				Utils.showToast(activity.getApplicationContext(), "\u5df2\u53d6\u6d88QQ\u767b\u5f55");
				break;
			// The map holds openId, token and a possibly empty username; getWBUserinfo decides
			// whether a profile lookup is needed.
			case GET_WB_USERINFO:
				// map openId ;user_name(nullable) ;accesstoken
				HashMap<String, String> infomap = (HashMap<String, String>) msg.obj;
				activity.getWBUserinfo(activity, infomap);
				break;
			case WB_FINAL_LOGIN:
				activity.hidePd();
				HashMap<String, String> wbmap = (HashMap<String, String>) msg.obj;
				String wbaccessToken = wbmap.get("accessToken");
				String wbopenId = wbmap.get("openId");
				String wbusername = wbmap.get("username");
				// Same check as the QQ case: a missing token, openId or username stops the login
				// with a dialog.
				if (StringUtils.isEmpty(wbaccessToken)
						|| StringUtils.isEmpty(wbopenId)
						|| StringUtils.isEmpty(wbusername)) {
					Utils.showDialog(activity,
							"\u65b0\u6d6a\u5fae\u535a\u6388\u6743\u5931\u8d25\uff01");
				} else {
					activity.wbHttpLogin(activity, wbopenId, wbusername, wbaccessToken);
				}
				break;
			case WB_AUTH_CANCEL:
				// dialog dismiss
				activity.hidePd();
				Utils.showToast(activity.getApplicationContext(),
						"\u5df2\u53d6\u6d88\u65b0\u6d6a\u5fae\u535a\u767b\u5f55");
				break;
			// Reached from an OAuth error, from missing openId or token, or from a profile lookup
			// that returned no info.
			case WB_AUTH_ERROR:
				activity.hidePd();
				Utils.showToast(activity.getApplicationContext(),
						"\u65b0\u6d6a\u5fae\u535a\u767b\u5f55\u53d1\u751f\u672a\u77e5\u5f02\u5e38");
				break;
			}
		}
	}
}
