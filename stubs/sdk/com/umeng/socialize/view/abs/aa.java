/*
 * Stand-in for the Umeng social SDK: the user centre, a panel listing Sina Weibo, Tencent Weibo
 * and QZone, each with its icon (in colour when an account is bound, grey otherwise) and an on/off
 * switch that binds or unbinds it (see ad). The app's ae, aj and ak handle the results.
 */
package com.umeng.socialize.view.abs;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.view.controller.UserCenterController;
import com.umeng.socialize.view.wigets.SwitchImageView;

public class aa extends LinearLayout {

	/** One platform row. */
	static class a {
		SwitchImageView a;
		TextView b;
		ImageView c;
	}

	/** Progress shown while a bind runs. */
	View a;
	/** The rows by platform. */
	final Map<SnsPlatform, a> s = new LinkedHashMap<SnsPlatform, a>();
	final UserCenterController c;
	final UserCenterItems.b b;

	public aa(Context context, UMSocialService service) {
		super(context);
		setOrientation(VERTICAL);
		c = new UserCenterController(context, service);
		b = new aj(this, context);
		ad clicks = new ad(this);

		a = new ProgressBar(context);
		a.setVisibility(View.GONE);
		addView(a, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		SnsPlatform[] platforms = {
				new SnsPlatform(SHARE_MEDIA.SINA, "新浪微博", android.R.drawable.presence_online,
						android.R.drawable.presence_invisible),
				new SnsPlatform(SHARE_MEDIA.TENCENT, "腾讯微博", android.R.drawable.presence_online,
						android.R.drawable.presence_invisible),
				new SnsPlatform(SHARE_MEDIA.QZONE, "QQ空间", android.R.drawable.presence_online,
						android.R.drawable.presence_invisible) };
		for (SnsPlatform platform : platforms) {
			LinearLayout line = new LinearLayout(context);
			line.setGravity(Gravity.CENTER_VERTICAL);
			a row = new a();
			row.c = new ImageView(context);
			line.addView(row.c);
			row.b = new TextView(context);
			row.b.setText(platform.mShowWord);
			line.addView(row.b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			row.a = new SwitchImageView(context);
			row.a.setTag(platform);
			row.a.setOnClickListener(clicks);
			line.addView(row.a);
			addView(line);
			s.put(platform, row);
		}
		a();
	}

	/** Shows every row as its platform's sign-in state is now. */
	void a() {
		for (Map.Entry<SnsPlatform, a> entry : s.entrySet()) {
			SnsPlatform platform = entry.getKey();
			a row = entry.getValue();
			if (row.a.a) {
				continue;
			}
			platform.mOauth = OauthHelper.isAuthenticated(getContext(), platform.mPlatform);
			row.c.setImageResource(platform.mOauth ? platform.mIcon : platform.mGrayIcon);
			access$4700(this, row.a, platform.mOauth);
		}
	}

	/** Shows the switch on or off. */
	static void access$4700(aa center, SwitchImageView switchView, boolean on) {
		switchView.setSelected(on);
		switchView.setImageResource(on ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
	}
}
