/*
 * Presents a grid of social platforms and shares a title, text, link and image, taken from intent
 * extras, through the social SDK's UMSocialService. onCreate fills defaults for missing extras,
 * configures QQ support and registers SSO handlers. A grid tap logs an analytics event and goes
 * through share(Platform), which builds that platform's content and calls share(SHARE_MEDIA) to
 * post it. The activity finishes as soon as posting starts, so progress and the result are
 * reported through a short-lived system notification rather than its own views. onActivityResult
 * forwards SSO login results back to the matching handler.
 */
package com.obdatia.cdfaner.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.util.StringUtils;
import com.renvelor.dance.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.common.SocializeConstants;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socom.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity {

	/**
	 * Platform type codes stored in Platform entries and dispatched on in share(Platform).
	 */
	public static final int PLATFORM_SINA_WB = 1;
	public static final int PLATFORM_TENCENT_WB = 2;
	public static final int PLATFORM_WX = 3;
	public static final int PLATFORM_QZONE = 4;
	public static final int PLATFORM_PYQ = 5;
	public static final int PLATFORM_QQ = 6;

	private static final boolean DEBUG = true;
	private static final String TAG = ShareActivity.class.getSimpleName();
	private static final String appID = "YOUR_WX_APP_ID";
	private static Handler mHandler = new Handler();
	/**
	 * Shared by all instances and filled once in the static block. Its order is the grid order:
	 * Sina Weibo, Tencent Weibo, Qzone, QQ.
	 */
	private static List<Platform> platformList;

	private LinearLayout shareLine;
	private Button btnCancel;
	private GridView gridView;
	private GridAdapter adapter;
	private String title = "广场舞";
	private String content = "";
	private String contentUrl = "http://dance.example/"; // 分享内容链接(默认连接到广场舞)
	private String imageUrl = null;
	private UMSocialService mController;

	/* 分享列表 */
	static {
		platformList = new ArrayList<Platform>();
		platformList.add(new Platform(PLATFORM_SINA_WB,
				R.drawable.icon_share_sina_wb, "新浪微博"));
		platformList.add(new Platform(PLATFORM_TENCENT_WB,
				R.drawable.icon_share_tencent_wb, "腾讯微博"));
		platformList.add(new Platform(PLATFORM_QZONE,
				R.drawable.icon_share_qzone, "QQ空间"));
		platformList.add(new Platform(PLATFORM_QQ, R.drawable.icon_share_qq,
				"QQ"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		initView();
		// The DEBUG flag switches on the SDK's logging and its display of error codes.
		Log.LOG = DEBUG;
		SocializeConstants.SHOW_ERROR_CODE = DEBUG;

		// Extras replace the field defaults outright, so a missing extra leaves the field null
		// until the checks below fill it in. The defaults chain: with no title and no content,
		// both become the app name.
		title = getIntent().getStringExtra("title");
		imageUrl = getIntent().getStringExtra("imageUrl");//图片链接
		content = getIntent().getStringExtra("content");//内容
		contentUrl = getIntent().getStringExtra("contentUrl");

		if (StringUtils.isEmpty(title)) {
			title = getResources().getString(R.string.app_name);
		}
		if (StringUtils.isEmpty(content)) {
			content = title;
		}
		if (StringUtils.isEmpty(contentUrl)) {
			contentUrl = "http://dance.example/";
		}

		mController = UMServiceFactory.getUMSocialService(
				"com.umeng.share", RequestType.SOCIAL);
		// QQ support is configured with the link resolved above, which is why the extras are read
		// first.
		mController.getConfig().supportQQPlatform(this, contentUrl);

		// 设置SSO handler
		 mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // Registering the handlers here lets onActivityResult find one by its request code when an
        // SSO login returns.
        mController.getConfig().setSsoHandler(new QZoneSsoHandler(this));
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
	}

	private void initView() {
		shareLine = (LinearLayout) findViewById(R.id.share_line);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		gridView = (GridView) findViewById(R.id.gridview);

		adapter = new GridAdapter(this);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position maps straight into platformList because the adapter serves that
				// list in order.
				Platform platform = adapter.getItem(position);
				// Records an analytics event named Share with the platform's display name as its
				// value.
				MobclickAgent.onEvent(ShareActivity.this, "Share",
						platform.getPlatformName());
				share(platform);
			}
		});
		
		shareLine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 消费点击，避免触发onTouchEvent关闭页面
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareActivity.this.finish();
			}
		});
	}

	protected void share(Platform platform) {
		// Each case builds content for its platform and then posts through share(SHARE_MEDIA); a
		// type with no case does nothing.
		switch (platform.platformType) {
		case PLATFORM_WX:
			shareWx();
			break;
		case PLATFORM_PYQ:
			sharePyq();
			break;
		case PLATFORM_TENCENT_WB:
			shareTencentWB();
			break;
		case PLATFORM_SINA_WB:
			shareCommon(SHARE_MEDIA.SINA);
			break;
		case PLATFORM_QZONE:
			shareCommon(SHARE_MEDIA.QZONE);
			break;
		case PLATFORM_QQ:
			shareCommon(SHARE_MEDIA.QQ);
			break;
		}
	}

	/**
	 * 分享到腾讯微博。
	 */
	private void shareTencentWB() {
		UMImage umImage;
		// Without an image link the launcher icon is shared, so each post carries an image. The
		// same choice is repeated in every builder below.
		if (StringUtils.isEmpty(imageUrl)) {
			umImage = new UMImage(this, R.drawable.ic_launcher);
		} else {
			umImage = new UMImage(this, imageUrl);
		}
		TencentWbShareContent shareContent = new TencentWbShareContent(umImage);
		// Tencent Weibo content carries the link inside the text, joined by a space.
		shareContent.setShareContent(content + " " + contentUrl);
		mController.setShareMedia(shareContent);
		share(SHARE_MEDIA.TENCENT);
	}

	/**
	 * 分享到朋友圈。
	 */
	private void sharePyq() {
		UMImage umImage;
		if (StringUtils.isEmpty(imageUrl)) {
			umImage = new UMImage(this, R.drawable.ic_launcher);
		} else {
			umImage = new UMImage(this, imageUrl);
		}
		CircleShareContent circleMedia = new CircleShareContent(umImage);
		// WeChat Moments content carries only the text; the link is not appended.
		circleMedia.setShareContent(content);
		mController.setShareMedia(circleMedia);
		share(SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	/**
	 * 分享到微信。
	 */
	private void shareWx() {
		UMImage umImage;
		if (StringUtils.isEmpty(imageUrl)) {
			umImage = new UMImage(this, R.drawable.ic_launcher);
		} else {
			umImage = new UMImage(this, imageUrl);
		}
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImage);
		// WeChat content likewise carries only the text, without the link.
		weixinContent.setShareContent(content);
		mController.setShareMedia(weixinContent);
		share(SHARE_MEDIA.WEIXIN);
	}

	/**
	 * 分享到新浪，腾讯QQ空间，QQ
	 */
	private void shareCommon(SHARE_MEDIA platform) {
		UMImage umImage;
		if (StringUtils.isEmpty(imageUrl)) {
			umImage = new UMImage(this, R.drawable.ic_launcher);
		} else {
			umImage = new UMImage(this, imageUrl);
		}
		// Sina Weibo, Qzone and QQ share through the controller's own text and media rather than a
		// platform content object, and the text has the link appended.
		mController.setShareContent(content + " " + contentUrl);
		mController.setShareMedia(umImage);
		share(platform);
	}

	/**
	 * 执行分享
	 */
	private void share(SHARE_MEDIA platform) {
		mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
				// The activity finishes right after the start notice. The later onComplete can
				// therefore only report through notifications, which is why showNotification uses
				// the application context.
				showNotification(1000, "开始分享...");
				finish();
			}

			@Override
			public void onComplete(SHARE_MEDIA media, int eCode,
					SocializeEntity entity) {
				Log.d(TAG, "SHARE_MEDIA:" + media.name() + ";eCode:" + eCode + ";SocializeEntity:" + entity);
				// 200 means success. -101 and 5016 get specific reasons, and any other code shows
				// the failure text with an empty reason.
				if (eCode == 200) {
					showNotification(1000, "操作成功");
				} else {
					String eMsg = "";
					if (eCode == -101) {
						eMsg = "没有授权";
					} else if (eCode == 5016) {
						eMsg = "分享内容重复";
					}
					showNotification(1000, "分享失败，" + eMsg);
				}
			}
		});
	}

	/**
	 * 
	 * @param time
	 *            通知停留时间(单位：ms)
	 * @param text
	 *            提示文字
	 */
	private void showNotification(long time, String text) {
		// Every error is caught and printed, so a failed notification does not interrupt sharing.
		try {
			Context app = getApplicationContext();
			final String ns = Context.NOTIFICATION_SERVICE;
			final NotificationManager nm = (NotificationManager) app
					.getSystemService(ns);
			final int icon = R.drawable.ic_launcher;
			// A fixed id makes each notice replace the previous one: the old one is cancelled
			// first, then the new one is posted.
			final int NOTIFICATION_ID = 165191050;

			nm.cancel(NOTIFICATION_ID);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, text, when);
			PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(),
					0);
			notification.setLatestEventInfo(app,
					getString(R.string.app_name), text, pi);
			// FLAG_AUTO_CANCEL removes the notice when it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(NOTIFICATION_ID, notification);
			// The static handler removes the notice after time ms, 1000 ms for every caller here,
			// and it still runs after the activity has finished.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nm.cancel(NOTIFICATION_ID);
				}
			}, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes close the screen, including taps outside the share
		// panel.
		this.finish();
		return true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Results from SSO logins arrive here. Passing them to the handler registered for that
        // request code lets the SDK complete authorization.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}

	class GridAdapter extends BaseAdapter {

		private Context context;

		public GridAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Counts the static platformList, so every instance shows the same entries.
			return platformList.size();
		}

		@Override
		public Platform getItem(int position) {
			return platformList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used, so every item reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled views reuse the ViewHolder stored in their tag, which avoids repeated
			// findViewById calls. The icon and name are still rebound on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.share_item, null);
				holder = new ViewHolder();
				holder.shareIcon = (ImageView) convertView
						.findViewById(R.id.platform_icon);
				holder.shareName = (TextView) convertView
						.findViewById(R.id.platform_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Platform platform = getItem(position);
			holder.shareIcon.setBackgroundResource(platform.getResId());
			holder.shareName.setText(platform.getPlatformName());
			return convertView;
		}

		class ViewHolder {
			ImageView shareIcon;
			TextView shareName;
		}
	}

	/**
	 * Grid entry that pairs a type code for share(Platform) with the drawable set as the icon
	 * background and the label shown under it.
	 */
	static class Platform {
		private int platformType;
		private int resId;
		private String platformName;

		public Platform(int platformType, int resId, String platformName) {
			this.platformType = platformType;
			this.resId = resId;
			this.platformName = platformName;
		}

		public int getPlatformType() {
			return platformType;
		}

		public void setPlatformType(int platformType) {
			this.platformType = platformType;
		}

		public int getResId() {
			return resId;
		}

		public void setResId(int resId) {
			this.resId = resId;
		}

		public String getPlatformName() {
			return platformName;
		}

		public void setPlatformName(String platformName) {
			this.platformName = platformName;
		}

	}
}
