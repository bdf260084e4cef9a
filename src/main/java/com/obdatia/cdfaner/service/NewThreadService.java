/*
 * Publishes a locally saved draft as a new forum thread in the background. onStartCommand takes
 * the "draft" extra and calls send, which counts the draft in sending and loads its content items.
 * Images that have no attachment id are first uploaded by UploadImageTask; then sendText builds
 * the message with attachment tags and posts it through HttpRequest.newThread. The draft is
 * deleted on success or given send state 4 on any failure. Every path that finishes a counted
 * draft calls postRunnable, which broadcasts "refresh_action" and stops the service once sending
 * reaches zero, while progress is shown in one notification that cancels itself after cancelTime.
 */
package com.obdatia.cdfaner.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.constants.URLs;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.UploadUtil;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.ContentItem;
import com.obdatia.cdfaner.vo.Draft;
import com.obdatia.cdfaner.vo.Variables;
import com.renvelor.dance.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewThreadService extends Service {

	private static final boolean DEBUG = true;
	private static final String TAG = "NewThreadService";
	/**
	 * Notification id shared by every progress message; send overwrites it with the current
	 * draft's id hash, so a draft started later takes over the id.
	 */
	private int notifyId = 1000;
	// 正在发送的草稿数，全部发完后停止服务
	private int sending = 0;

	@Override
	public IBinder onBind(Intent intent) {
		if(DEBUG)
		Log.d(TAG, "onBind。。。");
		return null;
	}

	@Override
	public void onCreate() {
		if(DEBUG)
		Log.d(TAG, "onCreate。。。");

		super.onCreate();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DEBUG)
		Log.d(TAG, "onStartCommand。。。");
		// Under START_STICKY the system can restart the service with a null intent, so the draft
		// lookup is guarded.
		if (intent != null) {
			Draft draft = (Draft) intent.getSerializableExtra("draft");
			if (draft != null) {
				send(draft);
			}
		}
		// If send did not count anything (no draft, or not logged in), nothing is pending, and the
		// service stops right away instead of staying sticky.
		if (sending == 0) {
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(DEBUG)
		Log.d(TAG, "onDestroy。。。");

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(DEBUG)
		Log.d(TAG, "onConfigurationChanged。。。");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		if(DEBUG)
		Log.d(TAG, "onLowMemory。。。");
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(DEBUG)
		Log.d(TAG, "onUnbind。。。");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		if(DEBUG)
		Log.d(TAG, "onRebind。。。");
		super.onRebind(intent);
	}

	/**
	 * Picks the first draft from Draft.getNeedSendDrafts and follows the same upload-or-send split
	 * as send, but without changing notifyId or sending.
	 */
	private void newThread() {
		if (CDFanerApplication.isLogin()) {
			if (((CDFanerApplication) getApplicationContext()).getLoginInfo() != null) {
				ArrayList<Draft> draftList = Draft
						.getNeedSendDrafts(NewThreadService.this);
				if (draftList != null && draftList.size() > 0) {// 存在未发送草稿
					if(DEBUG)
					Log.d(TAG, "发送帖子...");
					Draft draft = draftList.get(0);
					ArrayList<ContentItem> itemList = ContentItem
							.getDraftItemList(NewThreadService.this,
									draft.getId());
					ArrayList<ContentItem> imageList = new ArrayList<ContentItem>();
					for (ContentItem item : itemList) {
						if (item.getType() == ContentItem.TYPE_IMAGE
								&& TextUtils.isEmpty(item.getAttachmentId())) {
							imageList.add(item);
						}
					}
					if (imageList.size() > 0) {// 存在未上传成功图片
						new UploadImageTask(draft, itemList)
								.execute(imageList
										.toArray(new ContentItem[imageList
												.size()]));
					} else {// 无需上传图片
						String text = constuctText(itemList);
						sendText(draft, text, itemList);
					}
				} else {// 无可发送
					Log.d(TAG, "无帖子可发送...");
				}
			}
		}
	}

	private void send(Draft draft) {
		// The refresh broadcast goes out before the login checks, so it is sent even when nothing
		// is posted.
		Intent intent = new Intent("refresh_action");
		sendBroadcast(intent);
	
		if (CDFanerApplication.isLogin()) {
			if (((CDFanerApplication) getApplicationContext()).getLoginInfo() != null) {
				if(DEBUG)
				Log.d(TAG, "发送帖子...");
				// Later progress notifications for this draft use this id until another draft
				// replaces it.
				notifyId  = draft.getId().hashCode();
				// Each increment must be matched by exactly one postRunnable, from the
				// image-failure branch of onPostExecute or from one of sendText's callbacks.
				sending++;
				ArrayList<ContentItem> itemList = ContentItem
						.getDraftItemList(NewThreadService.this,
								draft.getId());
				// Only images that still lack an attachment id are uploaded. Ids saved by an
				// earlier attempt are reused; for example, a draft with 3 images, 2 already
				// uploaded, uploads 1.
				ArrayList<ContentItem> imageList = new ArrayList<ContentItem>();
				for (ContentItem item : itemList) {
					if (item.getType() == ContentItem.TYPE_IMAGE
							&& TextUtils.isEmpty(item.getAttachmentId())) {
						imageList.add(item);
					}
				}
				if (imageList.size() > 0) {// 存在未上传成功图片
					new UploadImageTask(draft, itemList)
							.execute(imageList
									.toArray(new ContentItem[imageList
											.size()]));
				} else {// 无需上传图片
					String text = constuctText(itemList);
					sendText(draft, text, itemList);
				}
			}
		}
	}

	/**
	 * 2000 ms, how long each notification stays before the delayed cancel removes it.
	 */
	private static final long cancelTime = 2 * 1000;
	/**
	 * Static handler shared by all instances; it posts the refresh broadcast and the delayed
	 * notification cancel, and is passed to UploadUtil.uploadFile2.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Uploads the given images one by one off the main thread and counts failures; onPostExecute
	 * then either fails the whole draft or goes on to sendText with the full item list.
	 */
	private class UploadImageTask extends AsyncTask<ContentItem, Void, Boolean> {

		private int failNum = 0;
		/**
		 * 1-based position for the progress text, advanced after every image, whether it failed or
		 * not.
		 */
		private int currentPage = 1;
		private Draft draft = null;
		private ArrayList<ContentItem> itemList;

		public UploadImageTask(Draft draft, ArrayList<ContentItem> itemList) {
			this.draft = draft;
			this.itemList = itemList;
		}

		@Override
		protected Boolean doInBackground(ContentItem... params) {
			Variables variables = ((CDFanerApplication) getApplication())
					.getLoginInfo().getVariables();
			Map<String, String> map = new HashMap<String, String>();
			map.put("hash", variables.getHash());
			map.put("uid", variables.getMemberUid());

			for (ContentItem contentItem : params) {
				showNotification(cancelTime, "正在发送第" + currentPage + "张图片...");
				String content = UploadUtil.uploadFile2(new File(
						contentItem.getUrl()), map,
						URLs.POST_IMAGE,
						mHandler);
				Log.d(TAG,
						"uploadImage:(" + contentItem.getUrl() + ")" + content);
				if (TextUtils.isEmpty(content)) {
					// A null or empty reply becomes "", which splits into a single part and so
					// counts as a failure.
					content = "";
				}
				// A usable reply has exactly 5 pipe-separated fields, field 1 equal to "0" and
				// field 2 a non-empty id other than "0"; for example, "a|0|123|b|c" gives
				// attachment id 123.
				String[] parts = content.split("\\|");
				if (parts.length == 5) {
					if (TextUtils.equals(parts[1], "0")
							&& !TextUtils.isEmpty(parts[2])
							&& !TextUtils.equals(parts[2], "0")) {
						// The id is saved right away, so a later retry of this draft skips this
						// image even if other images fail.
						contentItem.setAttachmentId(parts[2]);
						ContentItem.updateContentItem(NewThreadService.this,
								contentItem);
					} else {
						failNum++;
						showNotification(cancelTime, "图片发送失败！");
					}
				} else {
					failNum++;
					showNotification(cancelTime, "图片发送失败！");
				}
				currentPage++;
			}

			// The result is ignored; onPostExecute decides by failNum.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A single failed image stops the post: no text is sent, and the draft gets the same
			// state 4 that the text-send failures set.
			if (failNum > 0) {
				showNotification(cancelTime, "共" + failNum
						+ "张图片发布失败，请进入草稿箱重新发布！");
				draft.setSendState(4);
				Draft.update(NewThreadService.this, draft);
				postRunnable();

			} else {
				showNotification(cancelTime, "正在发布...");
				String text = constuctText(itemList);
				sendText(draft, text, itemList);
			}
		}
	}

	/**
	 * Joins the items in order: text items as they are, and each uploaded image as a centered
	 * attachimg tag; images without an id are dropped. For example, "Hi" followed by an image with
	 * id 55 gives "Hi[align=center][attachimg]55[/attachimg][/align]".
	 */
	private String constuctText(ArrayList<ContentItem> contentList) {
		StringBuilder sb = new StringBuilder();
		for (ContentItem item : contentList) {
			if (item.getType() == ContentItem.TYPE_TEXT) {
				sb.append(item.getContent());
			}
			if (item.getType() == ContentItem.TYPE_IMAGE
					&& !TextUtils.isEmpty(item.getAttachmentId())) {
				sb.append("[align=center][attachimg]")
						.append(item.getAttachmentId())
						.append("[/attachimg][/align]");
			}
		}
		return sb.toString();
	}

	private void sendText(final Draft draft, final String text,
			final ArrayList<ContentItem> contentList) {
		Variables variables = ((CDFanerApplication) getApplication())
				.getLoginInfo().getVariables();
		Map<String, String> map = new HashMap<String, String>();
		// sortid is sent only when set; the other fields are always put, even when their values
		// are null.
		if (!TextUtils.isEmpty(draft.getSortid())) {
			map.put("sortid", draft.getSortid());
		}
		map.put("typeid", draft.getTypeid());
		map.put("formhash", variables.getFormhash());
		map.put("fid", draft.getFid());
		map.put("subject", draft.getTitle());
		map.put("message", text);
		// Each attached image gets an empty description entry keyed by its attachment id, matching
		// the tags in the message.
		for (ContentItem item : contentList) {
			if (item.getType() == ContentItem.TYPE_IMAGE
					&& !TextUtils.isEmpty(item.getAttachmentId())) {
				map.put("attachnew[" + item.getAttachmentId() + "][description]", "");
			}
		}
		HttpRequest.newThread(this, null, map,
				new AbstractHttpRequestCallBack<CDFanerVO>(NewThreadService.this) {
					@Override
					public void onSuccess(CDFanerVO cdFaner) {
						String msg = "发布失败，请进入草稿箱重新发布！";
						boolean sendError = false;
						if (cdFaner.getMessage() == null) {
							sendError = true;
						} else if (TextUtils.isEmpty(cdFaner.getMessage()
								.getMessageval())) {
							sendError = true;
						} else if (cdFaner.getMessage().getMessageval()
								.startsWith("replyperm_login_nopermission")) {
							((CDFanerApplication) getApplication())
									.setLoginInfo(null);
							// A reply starting with replyperm_login_nopermission means the session
							// is not accepted, so the stored login info was cleared above and the
							// cookie is dropped too.
							HttpRequest.removeCookie();
							sendError = true;
							msg = cdFaner.getMessage().getMessagestr();
						} else if (TextUtils.equals("post_sort_isnull", cdFaner
								.getMessage().getMessageval())) {
							sendError = true;
							msg = cdFaner.getMessage().getMessagestr();
						} else if (TextUtils.equals(
								"post_newthread_mod_succeed", cdFaner
										.getMessage().getMessageval())) {
							sendError = false;
						} else if (TextUtils.equals(cdFaner.getMessage()
								.getMessageval(), "post_newthread_succeed")) {
							sendError = false;
						} else if (!TextUtils.isEmpty(cdFaner.getMessage()
								.getMessagestr())) {
							sendError = true;
							msg = cdFaner.getMessage().getMessagestr();
						} else {
							sendError = true;
						}

						// 发送结束
						if (sendError) {
							draft.setSendState(4);
							Draft.update(NewThreadService.this, draft);
							showNotification(cancelTime,
									StringUtils.isEmpty(msg) ? "发布失败，请进入草稿箱重新发布！"
											: msg);
						} else {
							ContentItem.deleteByDraftsId(NewThreadService.this,
									draft.getId());
							Draft.delete(NewThreadService.this, draft.getId());
							showNotification(cancelTime, "发布成功！");
						}
						// Runs once per server reply, whatever the branch, to balance the
						// increment made in send.
						postRunnable();

					}

					@Override
					public void onFailure(String errorMsg) {
						// super shows the raw error as a Toast; then the draft is failed as for an
						// error reply.
						super.onFailure(errorMsg);
						draft.setSendState(4);
						Draft.update(NewThreadService.this, draft);
						showNotification(cancelTime, "发布失败，请进入草稿箱重新发布！");
						// 发送结束
						postRunnable();
					}

				});
	}

	/**
	 * Posts the refresh broadcast through mHandler, then releases one sending slot.
	 */
	private void postRunnable() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent("refresh_action");
				sendBroadcast(intent);
			}
		});
		// stopSelf runs only when this was the last draft still being sent.
		if (--sending <= 0) {
			stopSelf();
		}
	}

	/**
	 * Replaces the current notification with new text and schedules its removal after cancelTime.
	 * UploadImageTask calls it from its background thread, and any exception is only printed.
	 */
	private void showNotification(long cancelTime, String text) {
		try {
			Context app = getApplicationContext();
			final NotificationManager nm = (NotificationManager) app
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling first makes the new text replace the old message under the same id.
			nm.cancel(notifyId);
			// 创建一个通知
			final Notification n;
			long when = System.currentTimeMillis();
			n = new Notification(R.drawable.ic_launcher, text, when);
			// 设置通知栏显示内容
			PendingIntent contentIntent = PendingIntent.getActivity(app, 0,
					new Intent(), 0);
			n.setLatestEventInfo(app, getString(R.string.app_name), text,
					contentIntent);
			n.flags = Notification.FLAG_AUTO_CANCEL;
			// 发出该通知
			nm.notify(notifyId, n);

			// 取消
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nm.cancel(notifyId);
				}
			}, cancelTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
