/*
 * Uploads one file as a multipart/form-data POST over HttpURLConnection and reports progress to a
 * Handler. The body is built ahead of time from a UTF-8 head (the text fields plus the file part's
 * headers), the raw file bytes and a closing tail. Its exact length is therefore known, so the
 * request streams with a fixed length. The reply is read back as UTF-8 text, from the error stream
 * for status 400 and above, otherwise from the normal stream.
 */
package com.obdatia.cdfaner.util;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class UploadUtil {

	private static final String TAG = "UploadUtil";

	/** 与 ReplyActivity.MSG_UPDATE_PROGRESS 相同：arg1 为上传百分比 */
	private static final int MSG_UPDATE_PROGRESS = 2000;

	private static final String LINE_END = "\r\n";

	/**
	 * 以 multipart/form-data 把一个文件（字段 Filedata）和 params 中的文本字段 POST 到 url，
	 * 上传过程中向 handler 发送进度（what=2000, arg1=0~100），返回服务器的回复文本；失败返回 null。
	 * 同步执行，须在工作线程中调用。
	 */
	public static String uploadFile2(File file, Map<String, String> params, String url, Handler handler) {
		// A random UUID without dashes gives 32 hex characters as the part separator.
		String boundary = UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Fields with a null value are left out, not sent empty.
					if (entry.getValue() == null) {
						continue;
					}
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue()).append(LINE_END);
				}
			}
			sb.append("--").append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"").append(file.getName()).append("\"")
					.append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			sb.append(LINE_END);
			byte[] head = sb.toString().getBytes("UTF-8");
			// The tail first ends the file content line, then closes the body with the boundary
			// followed by two dashes.
			byte[] tail = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8");
			long fileLength = file.length();

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Must equal the bytes actually written. Example: a 300-byte head, a 10,000-byte file
			// and a 40-byte tail give 10,340.
			conn.setFixedLengthStreamingMode((int) (head.length + fileLength + tail.length));

			OutputStream os = conn.getOutputStream();
			os.write(head);
			InputStream fis = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				long written = 0;
				int lastPercent = -1;
				int len;
				while ((len = fis.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					written += len;
					// The percent counts file bytes only, and a message is sent only when the
					// whole-number percent changes, so there are at most 101 messages; 4096 of
					// 10,000 bytes gives 40.
					int percent = (int) (written * 100 / fileLength);
					if (percent != lastPercent) {
						lastPercent = percent;
						sendProgress(handler, percent);
					}
				}
			} finally {
				fis.close();
			}
			os.write(tail);
			os.flush();
			os.close();

			// Waits for the status line after the body has been written.
			int code = conn.getResponseCode();
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// A missing body stream is reported as null.
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "upload " + file + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void sendProgress(Handler handler, int percent) {
		if (handler != null) {
			// The percent goes in arg1 and 0 in arg2.
			handler.sendMessage(handler.obtainMessage(MSG_UPDATE_PROGRESS, percent, 0));
		}
	}
}
