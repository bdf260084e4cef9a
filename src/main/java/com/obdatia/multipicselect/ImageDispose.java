/*
 * Reads a photo's EXIF orientation as a clockwise angle, and rotates a bitmap by such an angle, so
 * a picture taken sideways can be shown upright.
 */
package com.obdatia.multipicselect;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Static helpers that turn a photo upright according to the orientation its camera recorded.
 */
public class ImageDispose {

	public static final String TAG = ImageDispose.class.getSimpleName();

	private ImageDispose() {}

	/**
	 * 读取图片的旋转角度：0、90、180或270。文件读不了时按0处理。
	 */
	public static int readPictureDegree(String path) {
		// Stays 0 for the normal orientation, for a missing tag (the default passed below is
		// ORIENTATION_NORMAL) and for every value the switch does not match.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped. Mirrored or transposed orientations fall
			// through and keep 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			Log.d(TAG, "", e);
		}
		return degree;
	}

	/**
	 * 返回按角度旋转后的新图片；原图由调用者回收。
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// A positive angle turns clockwise. The same value readPictureDegree returned can be
		// passed straight in.
		matrix.postRotate(angle);
		// With filtering on, a 90 or 270 turn swaps the sides, so a 400x300 bitmap comes back
		// 300x400.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
