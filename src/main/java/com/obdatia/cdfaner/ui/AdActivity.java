/*
 * Shows a cached ad picture scaled to fit the screen without distorting it, then opens the main
 * screen after 2000 ms. The picture's size is read from the image loader's disk cache without
 * decoding its pixels, and that size is used to compute the view's width and height. Only then is
 * the picture loaded into the view. A delayed runnable on a shared handler does the hand-off, and
 * onDestroy removes it.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdatia.cdfaner.CDFanerApplication;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AdActivity extends BaseActivity {
	private ImageView image;
	private static Handler mHandler = new Handler();
	private String picUrl;
	private Runnable toMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		image = (ImageView) findViewById(R.id.image);
		picUrl = getIntent().getStringExtra("picUrl");
		int maxWidth = getWindowManager().getDefaultDisplay().getWidth();
		int maxHeight = getWindowManager().getDefaultDisplay().getHeight();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
		// no bitmap.
		opt.inJustDecodeBounds = true;
		// Reads the file that the loader's disk cache holds for picUrl.
		String pathName = ImageLoader.getInstance().getDiscCache().get(picUrl).getAbsolutePath();
		BitmapFactory.decodeFile(pathName, opt);
		int width = opt.outWidth;
		int height = opt.outHeight;
		// The longer side is fitted first, then either side still over the screen is clamped. On a
		// 1080x1920 screen an 800x600 picture gives h = 600*1080/800 = 810 and w = 1080. A
		// 1000x990 picture on a 1080x900 screen first gives h = 1069, so the second clamp makes w
		// = 1080*900/1069 = 909 and h = 900.
		int w = maxWidth;
		int h = maxHeight;
		if (width >= height) { // 如果宽度大于高度
			h = (int) (height * maxWidth / (width * 1.0)); // 高度减少
		} else {
			w = (int) (width * maxHeight / (height * 1.0));// 宽度减少
		}

		if (w > maxWidth) { // 如果宽度还大于设置的最大宽度，再次压缩高度
			h = (int) (h * maxWidth / (w * 1.0));
			w = maxWidth;
		}
		if (h > maxHeight) { // 如果高度大于设置的最大高度，再次压缩宽度
			w = (int) (w * maxHeight / (h * 1.0));
			h = maxHeight;
		}

		// The cast assumes the view's parent is a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
		if (lp == null) {
			lp = new LinearLayout.LayoutParams(w, h);
		} else {
			lp.width = w;
			lp.height = h;
		}
		image.setLayoutParams(lp);

		ImageLoader.getInstance().displayImage(picUrl, image, CDFanerApplication.getImageOptions());

		// The handler is static and the runnable holds this activity; onDestroy removes it, so a
		// user who has left within 2000 ms is not taken to the main screen.
		toMain = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(AdActivity.this, CDFanerActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		};
		mHandler.postDelayed(toMain, 2000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(toMain);
	}

}
