package com.obdatia.cdfaner.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.renvelor.dance.R;

/**
 * 安全提问登录
 * LoginActivity opens it when the server answers "location_login", passing the "username" and
 * "password" already typed. The user picks the security question (questionid 1..7, in the order
 * of the forum's question list) and types the answer; the login is then sent again with both.
 * On "login_succeed" the login is stored as LoginActivity does and RESULT_OK goes back.
 */
public class SafeQuestionActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SafeQuestionActivity";
	private ImageButton btnBack;
	private Spinner spQuestion;
	private EditText etAnswer;
	private Button btnSubmit;
	private String username;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe_question);
		username = getIntent().getStringExtra("username");
		password = getIntent().getStringExtra("password");
		initView();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		spQuestion = (Spinner) findViewById(R.id.question);
		etAnswer = (EditText) findViewById(R.id.answer);
		btnSubmit = (Button) findViewById(R.id.btn_login);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.safe_questions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spQuestion.setAdapter(adapter);

		btnBack.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		etAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key submits like the button. Returning false leaves the key's default
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnSubmit) {
			login();
		}
	}

	/**
	 * The spinner rows are the forum's questions 1..7 in order, so the question id is the row
	 * position plus one.
	 */
	private void login() {
		// Row 0 sends "1" and row 6 sends "7". With no selection, INVALID_POSITION (-1) would give
		// "0".
		String questionid = String.valueOf(spQuestion.getSelectedItemPosition() + 1);
		// The answer is sent as typed, without trimming.
		String answer = etAnswer.getText().toString();
		HttpRequest.doLogin(this, getResources().getString(R.string.loging), username, password,
				true, questionid, answer, new RequestCallBack(this));
	}

	private class RequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {

		public RequestCallBack(Context context) {
			super(context);
		}

		@Override
		public void onSuccess(CDFanerVO result) {
			// Unchecked assignment from the raw result type.
			CDFanerVO<LoginVariables> loginInfo = result;
			// A missing Message counts as a failed login.
			if (loginInfo.getMessage() != null
					&& TextUtils.equals("login_succeed", loginInfo.getMessage().getMessageval())) {
				Log.i(TAG, "登录成功");
				// Stored the same way as LoginActivity's account login: session first, then the
				// member uid as push alias.
				((CDFanerApplication) getApplication()).setLoginInfo(loginInfo);
				// The member uid becomes the push alias after the session is stored.
				JPushInterface.setAliasAndTags(SafeQuestionActivity.this, loginInfo.getVariables()
						.getMemberUid(), null);
				setResult(RESULT_OK);
				finish();
			} else {
				// Falls back to the generic login error when the server gives no message text.
				Utils.showToast(SafeQuestionActivity.this, loginInfo.getMessage() != null
						&& !TextUtils.isEmpty(loginInfo.getMessage().getMessagestr())
						? loginInfo.getMessage().getMessagestr()
						: getResources().getString(R.string.login_error));
			}
		}
	}
}
