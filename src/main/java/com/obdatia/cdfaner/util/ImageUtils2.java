/*
 * Prepares a picked or captured photo by decoding it at reduced size, turning it upright and
 * saving it as a JPEG in an app folder on external storage. scaleBitmap calls decode twice: first
 * for the bounds only, to choose a power-of-two sample size, then for the pixels. readDegree
 * supplies the EXIF rotation, which it reads only for plain paths and file URIs, so content URIs
 * are never rotated.
 */
package com.obdatia.cdfaner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils2 {

	/**
	 * 把拍照或相册选取的图片缩放到 width 像素宽（按比例，只缩小不放大），
	 * 按 EXIF 方向转正后存为 JPEG，返回文件的绝对路径（不带 file://）。
	 * uri 可以是 file://、content:// 或不带 scheme 的本地路径。
	 */
	public static String scaleBitmap(Context context, Uri uri, int width) throws Exception {
		// 先只读尺寸，算出采样率，避免整张大图读进内存
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// In bounds-only mode the decode returns no bitmap and only fills outWidth and outHeight.
		opts.inJustDecodeBounds = true;
		decode(context, uri, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			throw new IOException("无法解析图片：" + uri);
		}

		int degree = readDegree(uri);
		// 旋转 90/270 度时，转正后的宽是原图的高
		int srcWidth = degree % 180 == 0 ? opts.outWidth : opts.outHeight;
		// Doubles the sample while the halved width still reaches the target. With width 480 and
		// an upright source 2000 wide: 1000 ≥ 480 gives 2, 500 ≥ 480 gives 4, and 250 stops the
		// loop, so the image is decoded 500 wide.
		int sample = 1;
		while (srcWidth / (sample * 2) >= width) {
			sample *= 2;
		}
		// New options, so inJustDecodeBounds is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = decode(context, uri, opts);
		if (bitmap == null) {
			throw new IOException("无法解析图片：" + uri);
		}

		Matrix matrix = new Matrix();
		if (degree != 0) {
			matrix.postRotate(degree);
		}
		// The width after rotation: at 90 or 270 degrees the decoded height becomes the width, so
		// the scale is worked out on the upright image.
		int w = degree % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
		if (w > width) {
			float scale = (float) width / w;
			// postScale after postRotate scales the rotated image by the same factor on both axes;
			// in the example, 480/500 gives 0.96.
			matrix.postScale(scale, scale);
		}
		Bitmap scaled = bitmap;
		// When neither rotation nor scaling is needed, the decoded bitmap is written as is.
		if (!matrix.isIdentity()) {
			scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// createBitmap may return the source itself, so the source is recycled only when a new
			// bitmap was made.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
		}

		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "com.obdatia.cdfaner"
				+ File.separator + "imgCache");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 同一张图会按不同宽度各存一份（头像 48/120/200），文件名必须各不相同
		File out = File.createTempFile("img_" + width + "_", ".jpg", dir);
		OutputStream os = new FileOutputStream(out);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, os);
		} finally {
			os.close();
			// The bitmap is recycled even if compressing throws; the caller only gets the path.
			scaled.recycle();
		}
		return out.getAbsolutePath();
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream is;
		// A URI without a scheme is taken as a file path; any other URI goes through the content
		// resolver.
		if (uri.getScheme() == null) {
			is = new FileInputStream(uri.toString());
		} else {
			is = context.getContentResolver().openInputStream(uri);
		}
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			is.close();
		}
	}

	/** 本地文件的 EXIF 旋转角度，读不到时为 0 */
	private static int readDegree(Uri uri) {
		String path = null;
		if (uri.getScheme() == null) {
			path = uri.toString();
		} else if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		}
		// Content URIs have no local path here, so they report no rotation.
		if (path == null) {
			return 0;
		}
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
		}
		// Reached when EXIF can't be read or holds any other orientation value.
		return 0;
	}
}
