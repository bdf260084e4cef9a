/*
 * Stand-in for the Umeng feedback SDK: startFeedbackActivity opens a small feedback form (an
 * AlertDialog with a text box). There is no feedback server; sending keeps the text, readable with
 * getLastFeedback(), and shows a thank-you Toast.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackAgent {

	private static String lastFeedback;

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		final EditText input = new EditText(context);
		input.setHint("请输入您的意见或建议");
		new AlertDialog.Builder(context)
				.setTitle("意见反馈")
				.setView(input)
				.setNegativeButton("取消", null)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						lastFeedback = input.getText().toString();
						Toast.makeText(context, "感谢您的反馈", Toast.LENGTH_SHORT).show();
					}
				})
				.show();
	}

	/** Read hook: the text sent last (null if none). */
	public static String getLastFeedback() {
		return lastFeedback;
	}
}
