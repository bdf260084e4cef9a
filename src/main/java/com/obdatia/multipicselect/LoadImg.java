/*
 * Decodes a downsampled, upright thumbnail on a background thread for an ImageView, keyed by the
 * file path held in the view's tag. A shared map of soft references serves as the cache. On a
 * cache hit, or after decoding and caching, a Message carrying the view is sent to the supplied
 * Handler.
 */
package com.obdatia.multipicselect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class LoadImg extends AsyncTask<ImageView, Void, Boolean> {

	private HashMap<String, SoftReference<Bitmap>> bitmapMap = null;

	private Handler mHandler = null;

	public LoadImg(HashMap<String, SoftReference<Bitmap>> bitmapMap,Handler mHandler) {
		this.bitmapMap = bitmapMap;
		this.mHandler = mHandler;

	}

	@Override
	protected Boolean doInBackground(ImageView... params) {
		ImageView iv = params[0];
		String path = (String) iv.getTag();

		//第一层缓存
		if (bitmapMap.get(path) == null
				|| bitmapMap.get(path).get() == null) {
			// measure(0, 0) uses UNSPECIFIED specs; if the view measures to zero on either side,
			// nothing is decoded and no message is sent.
			iv.measure(0, 0);

			int height = iv.getMeasuredHeight();
			int width = iv.getMeasuredWidth();

			if (width > 0 && height > 0) {
				// 计算出合适的缩放比例
				File file = new File(path);
				long fileSize = file.length();
				// The sample size is the square root of the bytes per target pixel, rounded down.
				// A 3,000,000-byte file for a 100x100 view gives 300 bytes per pixel and a sample
				// size of 17. Values below 1 act as 1.
				long bytesPerPixel = fileSize / (width * height);
				int sampleSize = (int) Math.floor(Math.sqrt(bytesPerPixel));

				// 尝试将图片缩放后进行加载
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;

				Bitmap bitmap = null;
				try {
					// Any decode failure, including out-of-memory, leaves bitmap null, so nothing
					// is cached and no message is sent.
					bitmap = BitmapFactory.decodeFile(
							path, options);
				} catch (Exception e) {

				} catch (OutOfMemoryError e) {

				}

				// 如果没有OOM异常则对图片进行处理
				if (bitmap != null) {
					Bitmap uprightBitmap;
					int degree = ImageDispose
							.readPictureDegree(path);
					if (degree > 0) {
						uprightBitmap = ImageDispose.rotateBitmap(degree, bitmap);
						// The rotated copy replaces the decoded bitmap, so the original is
						// recycled at once.
						bitmap.recycle();
					} else {
						uprightBitmap = bitmap;
					}
					if (uprightBitmap != null) {
						Bitmap thumbnail = ThumbnailUtils
								.extractThumbnail(uprightBitmap, width, height);
						
						// extractThumbnail scales and centre-crops to exactly the measured size,
						// and the cache holds only this thumbnail.
						bitmapMap.put(path,new SoftReference<Bitmap>(thumbnail));
						Message msg = new Message();
						msg.obj = iv;
						mHandler.sendMessage(msg);

						uprightBitmap.recycle();
					}
				}
			}
		} else {
			Message msg = new Message();
			msg.obj = iv;
			mHandler.sendMessage(msg);
		}

		return null;
	}
}
