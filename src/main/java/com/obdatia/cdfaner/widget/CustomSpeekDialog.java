/*
 * Centered dialog with a complete button, a cancel button and an image whose background shows a
 * volume level. createDialog builds the dialog and keeps it, its two buttons and its image in
 * static fields. setOnComplete, setOnCancel and setVolume act on those statics. They therefore
 * need createDialog to have run first, and they affect the most recently created dialog, not
 * necessarily the instance they are called on.
 */
package com.obdatia.cdfaner.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renvelor.dance.R;

/**
 * 自定义 Dialog
 * 
 */
public class CustomSpeekDialog extends Dialog {
	/**
	 * Shared by all instances; each createDialog call replaces it.
	 */
	private static CustomSpeekDialog customSpeekDialog = null;

	private static Button btnComplete = null;
	private static Button btnCancel = null;
	private static ImageView image = null;
	/**
	 * Set only by the one-argument constructor; createDialog uses the themed constructor, so it
	 * stays null there.
	 */
	private Context context = null;

	public CustomSpeekDialog(Context context) {
		super(context);
		this.context = context;
	}

	public CustomSpeekDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomSpeekDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public static CustomSpeekDialog createDialog(Context context) {
		customSpeekDialog = new CustomSpeekDialog(context,
				R.style.CustomSpeekDialog);
		customSpeekDialog.setContentView(R.layout.custom_speek_dialog);
		customSpeekDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		btnComplete = (Button)customSpeekDialog.findViewById(R.id.btn_complete);
		btnCancel = (Button)customSpeekDialog.findViewById(R.id.btn_cancel);
		image = (ImageView)customSpeekDialog.findViewById(R.id.image);
		return customSpeekDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (customSpeekDialog == null) {
			return;
		}
	}

	public CustomSpeekDialog setTitle(String strTitle) {
		return customSpeekDialog;
	}

	public void setOnComplete(View.OnClickListener onClickListener) {
		// Before any createDialog call the static button is still null, so this throws
		// NullPointerException.
		btnComplete.setOnClickListener(onClickListener);
	}
	
	public void setOnCancel(View.OnClickListener onClickListener) {
		btnCancel.setOnClickListener(onClickListener);
	}

	public void setVolume(int volume) {
		// Only the last decimal digit picks the icon: 23 shows level 3 and 30 shows the base gray
		// icon. A negative volume gives a negative remainder and takes the default, for example -3
		// % 10 is -3.
		switch (volume % 10) {
		case 0:
			image.setBackgroundResource(R.drawable.speeking_icon_gray);
			break;
		case 1:
			image.setBackgroundResource(R.drawable.speeking_icon_gray1);
			break;
		case 2:
			image.setBackgroundResource(R.drawable.speeking_icon_gray2);
			break;
		case 3:
			image.setBackgroundResource(R.drawable.speeking_icon_gray3);
			break;
		case 4:
			image.setBackgroundResource(R.drawable.speeking_icon_gray4);
			break;
		case 5:
			image.setBackgroundResource(R.drawable.speeking_icon_gray5);
			break;
		case 6:
			image.setBackgroundResource(R.drawable.speeking_icon_gray6);
			break;
		case 7:
			image.setBackgroundResource(R.drawable.speeking_icon_gray7);
			break;
		case 8:
			image.setBackgroundResource(R.drawable.speeking_icon_gray8);
			break;
		case 9:
			image.setBackgroundResource(R.drawable.speeking_icon_gray9);
			break;
		case 10:
			image.setBackgroundResource(R.drawable.speeking_icon_gray10);
			break;
		default:
			image.setBackgroundResource(R.drawable.speeking_icon_gray);
			break;
		}
	}
}
