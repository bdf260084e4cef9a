/*
 * Shows a splash image that fades from half to full opacity over two seconds, then opens either
 * the ad screen or the main screen and finishes. The ad's time window, picture URL and the
 * whats_new_readed value are read from the "ad" preferences when the fade starts, and the choice
 * is made when it ends.
 */
package com.obdatia.cdfaner.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * 显示欢迎界面
 */
public class WelcomeActivity extends BaseActivity {

	private static final String TAG = "WelcomeActivity";
	private static final boolean DEBUG = true;

	public static final int LOGIN_REQUEST_CODE = 101;

	public static final int REGISTER_REQUEST_CODE = 100;

	private static final boolean HAS_WHATS_NEW = false;

	private int whatsNewReaded = 0;

	/**
	 * Captured once when the activity object is created, not when the fade ends.
	 */
	private long currentTime = System.currentTimeMillis();
	private long starttime;
	private long endtime;

	private String picUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// set update config
		MobclickAgent.updateOnlineConfig(this);

		// A missing storage card only shows a toast; startup continues.
		if (!Utils.isStorageExists()) {
			Utils.showToast(getApplicationContext(),
					R.string.sd_card_is_not_exist);
		}

		ImageView iv = (ImageView) findViewById(R.id.welcome_image);

		AlphaAnimation fadeIn = new AlphaAnimation(0.5f, 1.0f);
		fadeIn.setDuration(2000);
		iv.startAnimation(fadeIn);

		// Attached after startAnimation: the animation starts on the next draw, so
		// onAnimationStart still fires with this listener.
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				SharedPreferences sp = getSharedPreferences("ad",
						Context.MODE_PRIVATE);
				endtime = sp.getLong("enddate", 0);
				starttime = sp.getLong("startdate", 0);
				picUrl = sp.getString("pic_url", null);
				whatsNewReaded = sp.getInt("whats_new_readed", 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int newVersionCode = 0;
				try {
					newVersionCode = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if (whatsNewReaded < newVersionCode) {
				}

				// The ad shows only inside its window, with a URL, and when the picture is already
				// in the disc cache, so it needs no download. Missing preferences default both
				// dates to 0, so currentTime <= endtime fails and the main screen opens.
				if (currentTime >= starttime && currentTime <= endtime
						&& !StringUtils.isEmpty(picUrl)
						&& ImageLoader.getInstance().getDiscCache().get(picUrl) != null) {
					Intent intent = new Intent(WelcomeActivity.this,
							AdActivity.class);
					intent.putExtra("picUrl", picUrl);
					startActivity(intent);
				} else {
					Intent intent = new Intent(WelcomeActivity.this,
							CDFanerActivity.class);
					startActivity(intent);
				}
				// Sent here after the session was lost (ReplyActivity): the login goes on top.
				if (getIntent().getBooleanExtra("start_login", false)) {
					startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
				}
				// Finishing leaves the splash out of the back stack.
				WelcomeActivity.this.finish();
			}

		});

	}
}
