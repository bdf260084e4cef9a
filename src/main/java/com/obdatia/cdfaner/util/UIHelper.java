/*
 * Collects small screen actions: closing all open activities through BaseActivity, saving a shown
 * bitmap to external storage with a media scan and a result toast, and focusing an input with the
 * soft keyboard.
 */
package com.obdatia.cdfaner.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obdatia.cdfaner.ui.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UIHelper {

	/**
	 * 退出程序：关闭所有打开的界面
	 */
	public static void Exit(Activity activity) {
		// finishAll runs first, then the given activity is finished directly as well.
		BaseActivity.finishAll();
		activity.finish();
	}

	/**
	 * 把查看中的大图存到 SD 卡，通知媒体库扫描，并提示结果
	 */
	public static void saveImage(Context context, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "com.obdatia.cdfaner"
				+ File.separator + "save_images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named by the current milliseconds, so each save gets its own file unless two saves
		// happen in the same millisecond.
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
				throw new IOException("compress failed");
			}
			// Closed before the scan broadcast so the file is complete when scanned; os is set to
			// null so finally does not close it again.
			os.close();
			os = null;
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			Utils.showToast(context, "图片已保存至" + file.getAbsolutePath());
		} catch (Exception e) {
			// Any failure deletes the partial file before the failure toast.
			file.delete();
			Utils.showToast(context, "图片保存失败");
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 输入框获取焦点并弹出软键盘
	 */
	public static void textRequestFocus(Context context, EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// requestFocus comes first because the keyboard is shown for the focused view;
		// SHOW_IMPLICIT makes it a soft request.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
