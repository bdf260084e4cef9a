/*
 * Edits the user's signature and returns the new text to the caller only after the server confirms
 * it. The starting text from the Intent stays in sightml so save can tell whether anything
 * changed. save takes the form hash from the login info held by the application object and sends
 * it with the new text through HttpRequest.updateUserinfo. The callback then either closes the
 * page with the result or shows the server's message.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.renvelor.dance.R;

/**
 * 修改个性签名
 * Edits the signature passed in "sightml" and submits it with updateUserinfo (gender left
 * unchanged). On "editsuccess" it returns RESULT_OK with the new "sightml".
 */
public class WriteMotionActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;
	private Button btnSave;
	private EditText etMotion;
	private String sightml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_motion);
		sightml = getIntent().getStringExtra("sightml");
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnSave = (Button) findViewById(R.id.btn_save);
		etMotion = (EditText) findViewById(R.id.et_motion);
		etMotion.setText(sightml);
		// The cursor moves to the end only when there is starting text; a null extra leaves the
		// field empty.
		if (sightml != null) {
			etMotion.setSelection(etMotion.length());
		}
		btnBack.setOnClickListener(this);
		btnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnSave) {
			save();
		}
	}

	private void save() {
		// Not trimmed, so a signature that only gains a trailing space still counts as changed and
		// is sent.
		final String newSightml = etMotion.getEditableText().toString();
		// As in MyinfoActivity, an unchanged signature is not sent.
		if (TextUtils.equals(newSightml, sightml == null ? "" : sightml)) {
			Utils.showToast(this, "您尚未修改任何信息");
			return;
		}
		// Assumes the application already holds login info with variables; the form hash goes with
		// the update request.
		String formhash = ((CDFanerApplication) getApplication()).getLoginInfo().getVariables().getFormhash();
		HttpRequest.updateUserinfo(this, "正在提交个性签名...", formhash, null, newSightml,
				new AbstractHttpRequestCallBack<CDFanerVO>(this) {

					@Override
					public void onSuccess(CDFanerVO cdfaner) {
						// Only the message value editsuccess counts as saved; any other value, or
						// no message at all, keeps the page open.
						if (cdfaner.getMessage() != null
								&& "editsuccess".equals(cdfaner.getMessage().getMessageval())) {
							Utils.showToast(WriteMotionActivity.this, "保存成功");
							Intent data = new Intent();
							// The submitted text is returned, so the caller can show it without
							// loading it again.
							data.putExtra("sightml", newSightml);
							setResult(RESULT_OK, data);
							finish();
						} else {
							// With no message a fixed failure text is shown, otherwise the
							// server's text meant for the user.
							Utils.showToast(WriteMotionActivity.this, cdfaner.getMessage() == null ? "保存失败"
									: cdfaner.getMessage().getMessagestr());
						}
					}
				});
	}
}
