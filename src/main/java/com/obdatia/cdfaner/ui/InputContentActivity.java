/*
 * A text entry screen for adding new content or editing existing content. It returns the text in
 * the "content" extra and, when editing, echoes back the item's "position". Confirm and back both
 * return the text; cancel finishes without setting a result. The speech button creates a
 * recognizer on first use, shows a dialog and starts listening. Recognized text is appended to the
 * field, and the dialog closes on the last result, on an error, or when the user completes or
 * cancels. onStop cancels any recognition in progress.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.widget.CustomSpeekDialog;
import com.renvelor.dance.R;
import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechRecognizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.mscdemo.util.JsonParser;
import com.umeng.analytics.MobclickAgent;

public class InputContentActivity extends BaseActivity implements View.OnClickListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "InputContentActivity";
	private Button sureBtn;
	private Button cancelBtn;
	private EditText content; // 文本
	/**
	 * Set from the intent. When true, the "content" and "position" extras prefill the field and
	 * position is sent back.
	 */
	private boolean isAlter; // 是否修改文本
	private ImageButton btnSpeek;
	private ImageButton btnText;
	private String originalText;
	private int position;

	private SpeechRecognizer iatRecognizer;
	private CustomSpeekDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_content);
		init();
	}

	private void init() {
		isAlter = getIntent().getBooleanExtra("isAlter", false);
		content = (EditText) findViewById(R.id.content);
		content.requestFocus();
		if (isAlter) {
			originalText = getIntent().getStringExtra("content");
			position = getIntent().getIntExtra("position", 0);
			content.setText(originalText);
			// Puts the cursor at the end. In edit mode the "content" extra must not be null.
			content.setSelection(originalText.length());
		}
		sureBtn = (Button) findViewById(R.id.btn_sure);
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResultContent();
			}
		});
		cancelBtn = (Button) findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSpeek = (ImageButton) findViewById(R.id.btn_speek);
		btnText = (ImageButton) findViewById(R.id.btn_text);
		btnSpeek.setOnClickListener(this);
		btnText.setOnClickListener(this);

		// Logs in to the speech service when the screen opens. The listener only writes log lines
		// and does not affect the screen.
		SpeechUser.getUser().login(InputContentActivity.this, null, null, "appid=YOUR_IFLYTEK_APPID",
				new SpeechListener() {
					@Override
					public void onEvent(int eventType, Bundle arguments) {
						if (DEBUG)
							Log.d(TAG, "onEvent():" + eventType + ";" + arguments);

					}

					@Override
					public void onData(byte[] data) {
						if (DEBUG)
							Log.d(TAG, "onData():" + data.length);

					}

					@Override
					public void onCompleted(SpeechError error) {
						if (error == null) {
							if (DEBUG)
								Log.d(TAG, "onCompleted()");
						} else {
							if (DEBUG)
								Log.d(TAG, "失败。。。" + error.getErrorDescription());
						}

					}
				});
	}

	@Override
	public void onBackPressed() {
		// Back returns the text just like confirm, so leaving this way keeps the edits.
		setResultContent();
	}

	/** 设置回传结果,并关闭界面 */
	private void setResultContent() {
		Intent intent = new Intent();
		if (isAlter) {
			// Returned only in edit mode so the caller can tell which item to replace.
			intent.putExtra("position", position); // 判断是否为修改文本
		}
		intent.putExtra("content", content.getEditableText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == btnSpeek) {
			MobclickAgent.onEvent(this, "Speech");
			// The recognizer is built and configured once, then reused for later sessions.
			if (iatRecognizer == null) {
				iatRecognizer = SpeechRecognizer.createRecognizer(InputContentActivity.this);
				iatRecognizer.setParameter("domain", "iat");
				iatRecognizer.setParameter("language", "zh_cn");
				iatRecognizer.setParameter("accent", "accent");
			}

			// Skips starting if a session is already listening, so a second tap does not open
			// another session.
			if (!iatRecognizer.isListening()) {
				if (dialog == null) {
					dialog = CustomSpeekDialog.createDialog(this);
				}
				// Both buttons close the dialog and null it, so the next session creates a fresh
				// one. Complete calls stopListening while cancel calls cancel on the recognizer.
				dialog.setOnComplete(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iatRecognizer.stopListening();
						dialog.dismiss();
						dialog = null;
					}
				});
				dialog.setOnCancel(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iatRecognizer.cancel();
						dialog.dismiss();
						dialog = null;
					}
				});
				dialog.show();
				showIatInvisble();
			}
		} else if (v == btnText) {
			content.requestFocus();
		}
	}

	/**
	 * Shared by every session. Each callback checks the dialog for null because complete, cancel
	 * or an earlier callback may already have closed it.
	 */
	RecognizerListener recognizerListener = new RecognizerListener() {
		public void onVolumeChanged(int volume) {
			if (dialog != null) {
				dialog.setVolume(volume);
			}
		};

		public void onResult(RecognizerResult results, boolean isLast) {
			// Each result is appended rather than replacing the field. For example, results "ab"
			// then "cd" add "abcd" after any typed text, and the cursor then moves to the end.
			String text = JsonParser.parseIatResult(results.getResultString());
			content.append(text);
			content.setSelection(content.getText().toString().length());
			// Only the final result closes the dialog; earlier results leave it open.
			if (isLast) {
				// 听写结束
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};

		public void onError(SpeechError err) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// The error's text is shown to the user as a toast.
			Utils.showToast(InputContentActivity.this, err.getPlainDescription(true));
		};

		public void onEndOfSpeech() {
		};

		public void onBeginOfSpeech() {
		};

		public void onEvent(int eventType, int arg1, int arg2, String msg) {
		};
	};

	/**
	 * Starts a session that reports to recognizerListener. It is called only after the dialog is
	 * shown and the recognizer exists.
	 */
	public void showIatInvisble() {
		iatRecognizer.startListening(recognizerListener);
	}

	@Override
	protected void onStop() {
		// Cancels any session so recognition does not continue after the screen is hidden.
		if (iatRecognizer != null) {
			iatRecognizer.cancel();
		}
		super.onStop();
	}
}
