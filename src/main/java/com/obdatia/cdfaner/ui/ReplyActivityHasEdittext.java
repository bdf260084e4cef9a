/*
 * Lets the user compose a reply to a forum thread, optionally quoting one post, as an ordered list
 * of text and image items held in itemList. That list is shown in one of three ways: an edit box
 * for a single text item, an image view for a single image, or a draggable grid for several items.
 * Camera and gallery results are scaled on a worker thread, and speech results arrive through a
 * recognizer listener; both append to the list. Sending first uploads any image that has no
 * attachment id, while a popup shows progress. The text is then built with attachment tags and
 * posted. Worker threads reach the views only through mHandler, which also keeps the upload
 * counters shown in the popup.
 */
package com.obdatia.cdfaner.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.PostItemAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.ImageUtils2;
import com.obdatia.cdfaner.util.UIHelper;
import com.obdatia.cdfaner.util.UploadUtil;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.ContentItem;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.threaddetail.FastReplyVariables;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.cdfaner.vo.threaddetail.ThreadDetailVariables;
import com.obdatia.cdfaner.widget.CustomSpeekDialog;
import com.obdatia.multipicselect.ServiceActivity;
import com.renvelor.dance.R;
import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechRecognizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.mscdemo.util.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.askerov.dynamicgid.DynamicGridView;

public class ReplyActivityHasEdittext extends BaseActivity implements OnClickListener {
	private static final String TAG = "ReplyActivity";
	private static final boolean DEBUG = true;

	/**
	 * Target width handed to ImageUtils2.scaleBitmap for every camera and gallery image before it
	 * becomes an item.
	 */
	private static final int DEFAULT_IMAGE_WIDTH = 620;

	/**
	 * Message codes handled by mHandler. This handler is also passed to UploadUtil.uploadFile2, so
	 * progress and failure updates from the upload worker land on the UI thread.
	 */
	public static final int MSG_UPDATE_PROGRESS = 2000;

	public static final int MSG_UPDATE_FAIL_PROGRESS = 2001;
	public static final int MSG_UPDATE_UPLOAD_PROGRESS = 2002;
	public static final int MSG_SHOW_TOAST_STR = 2003;
	public static final int MSG_SHOW_TOAST_RESID = 2004;

	/**
	 * The five request codes tell onActivityResult which activity returned: add text, camera,
	 * gallery, edit text, or edit picture.
	 */
	private static final int REQUESTCODE_ADDTEXT = 1000;

	private static final int REQUESTCODE_ADDPIC = 1001;

	private static final int REQUESTCODE_ADDGALLERY = 1002;

	private static final int REQUESTCODE_ALTERTEXT = 1003;

	private static final int REQUESTCODE_ALTERPIC = 1004;

	/**
	 * The camera and gallery buttons refuse once getImageNum reaches this count. The gallery
	 * picker is asked for at most the remaining slots; for example, 4 images already present allow
	 * 5 more.
	 */
	private static final int MAX_IMAGE_NUM = 9;

	private TextView tvTitle;
	private EditText postContent;
	private ImageButton btnCamera, btnGallery, btnText, btnSpeek;
	private ImageView image;
	//回复按钮
	private Button btnSend;
	//取消按钮
	private Button btnCancel;
	private TextView quoteBar;
	private DynamicGridView contentGridView;
	/**
	 * Used for the title only when no replyPost was passed in.
	 */
	private String threadUser;
	/**
	 * Output path of the current camera shot. It is saved in instance state so onActivityResult
	 * can still find the photo if the activity was recreated while the camera ran.
	 */
	private String filePath;
	/**
	 * Capture directory, built in initView with a trailing separator so a file name can be
	 * appended directly.
	 */
	private String imageDir;

	/**
	 * Ordered reply content; constuctText posts the items in this order. Grid positions index into
	 * it, so it must match the adapter's order.
	 */
	private ArrayList<ContentItem> itemList = new ArrayList<ContentItem>();

	private PostItemAdapter postItemAdapter;
	private SpeechRecognizer iatRecognizer;

	private Post replyPost;
	private ThreadDetailVariables variables;
	/**
	 * Created as a field on the UI thread, so its messages run there. MSG_UPDATE_UPLOAD_PROGRESS
	 * pre-increments currentNum: with fileLen 3, the first upload shows 1/3. Each upload-start or
	 * failure message also resets the per-file bar to 0.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				fileUploadProgress.setProgress(msg.arg1);
				break;
			case MSG_UPDATE_UPLOAD_PROGRESS:
				imageNumProgress.setText("当前上传图片：" + ++currentNum + "/" + fileLen);
				fileUploadProgress.setProgress(0);
				break;
			case MSG_UPDATE_FAIL_PROGRESS:
				// failNum is counted here on the UI thread; onPostExecute later reads it to decide
				// whether to show the retry button.
				failNum++;
				fileFailNumProgress.setVisibility(View.VISIBLE);
				fileFailNumProgress.setText("共" + failNum + "张图片上传失败");
				fileUploadProgress.setProgress(0);
				break;
			case MSG_SHOW_TOAST_STR:
				String tip = (String) msg.obj;
				Utils.showToast(ReplyActivityHasEdittext.this, tip);
				break;
			case MSG_SHOW_TOAST_RESID:
				Utils.showToast(ReplyActivityHasEdittext.this, msg.arg1);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		// variables supplies the formhash, fid and tid used by sendText. replyPost is optional;
		// when present, the reply quotes it.
		variables = (ThreadDetailVariables) getIntent().getSerializableExtra("variables");
		replyPost = (Post) getIntent().getSerializableExtra("replyPost");
		threadUser = getIntent().getStringExtra("thread_user");
		initView();
		initPopupWindow();
		// Logs in to the speech service before any recognition; its callbacks only log the
		// outcome.
		SpeechUser.getUser().login(this, null, null, "appid=YOUR_IFLYTEK_APP_ID", new SpeechListener() {

			@Override
			public void onEvent(int eventType, Bundle params) {
				if (DEBUG) {
					Log.d(TAG, "onEvent():" + eventType + ";" + params);
				}
			}

			@Override
			public void onData(byte[] buffer) {
				if (DEBUG) {
					Log.d(TAG, "onData():" + buffer.length);
				}
			}

			@Override
			public void onCompleted(SpeechError error) {
				if (error == null) {
					if (DEBUG) {
						Log.d(TAG, "onCompleted()");
					}

				} else {
					if (DEBUG) {
						Log.d(TAG, "失败。。。" + error.getErrorDescription());
					}

				}

			}
		});
	}

	private void initView() {
		// mkdir creates a single level, so the app directory is made first and the capture_images
		// subdirectory after it.
		imageDir = Environment.getExternalStorageDirectory() + File.separator + "com.obdatia.cdfaner";
		File file = new File(imageDir);
		if (!file.exists()) {
			file.mkdir();
		}
		imageDir = imageDir + File.separator + "capture_images" + File.separator;
		File file2 = new File(imageDir);
		if (!file2.exists()) {
			file2.mkdir();
		}

		tvTitle = (TextView) findViewById(R.id.tv_title);
		contentGridView = (DynamicGridView) findViewById(R.id.grid);
		btnCamera = (ImageButton) findViewById(R.id.btn_camera);
		btnSpeek = (ImageButton) findViewById(R.id.btn_speek);
		btnGallery = (ImageButton) findViewById(R.id.btn_gallery);
		btnText = (ImageButton) findViewById(R.id.btn_text);
		postContent = (EditText) findViewById(R.id.post_content);
		image = (ImageView) findViewById(R.id.image);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSend = (Button) findViewById(R.id.btn_send);
		quoteBar = (TextView) findViewById(R.id.quote);
		postItemAdapter = new PostItemAdapter(this, 4);
		contentGridView.setAdapter(postItemAdapter);
		postItemAdapter.notifyDataSetChanged();
		btnCancel.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		btnGallery.setOnClickListener(this);
		btnText.setOnClickListener(this);
		btnSpeek.setOnClickListener(this);
		// After a drag, the adapter holds the new order; copying it back keeps itemList, grid
		// clicks and the posted text in the same order.
		contentGridView.setOnDropListener(new DynamicGridView.OnDropListener() {

			@Override
			public void onActionDrop() {
				contentGridView.stopEditMode();
				itemList.clear();
				itemList.addAll(postItemAdapter.getItems());
			}
		});
		contentGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A long click switches the grid into drag mode; returning false leaves the event
				// unconsumed.
				contentGridView.startEditMode();
				return false;
			}
		});
		contentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The clicked position is used directly as an itemList index. Text items open the
				// editor with their content, and image items open PicActivity. Both pass the
				// position so the result can find the item.
				if (itemList.get(position).getType() == ContentItem.TYPE_TEXT) {
					Intent intent = new Intent(ReplyActivityHasEdittext.this, InputContentActivity.class);
					intent.putExtra("isAlter", true);
					intent.putExtra("content", itemList.get(position).getContent());
					intent.putExtra("position", position);
					startActivityForResult(intent, REQUESTCODE_ALTERTEXT);
				}
				else if (itemList.get(position).getType() == ContentItem.TYPE_IMAGE) {
					Intent intent = new Intent(ReplyActivityHasEdittext.this, PicActivity.class);
					intent.putExtra("item", itemList.get(position));
					intent.putExtra("position", position);
					startActivityForResult(intent, REQUESTCODE_ALTERPIC);
				}
			}
		});
		// When quoting, the title names the post's author and the quote bar shows the post's
		// cleaned text, cut to 50 characters by formatMessage.
		if (replyPost != null) {
			tvTitle.setText("回复：" + replyPost.getAuthor());
			String message = formatMessage(replyPost.getMessage());
			quoteBar.setText(Html.fromHtml(message));
		}
		else {
			tvTitle.setText("回复：" + threadUser);
		}

	}

	/**
	 * Counts every image item, uploaded or not, for the MAX_IMAGE_NUM checks.
	 */
	private int getImageNum() {
		int num = 0;
		for (ContentItem item : itemList) {
			if (item.getType() == ContentItem.TYPE_IMAGE) {
				num += 1;
			}
		}
		return num;
	}

	/**
	 * Builds the reply form fields and posts them with the thread's formhash, fid and tid. The
	 * quote fields are added only when replying to a post and the quote bar is not empty. Every
	 * image item adds an attachnew[id][description] field with an empty description.
	 */
	private void sendText(String text) {
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("message", text);
		extraParams.put("allownoticeauthor", "1");
		extraParams.put("mobiletype", "1");
		if (replyPost != null && !TextUtils.isEmpty(quoteBar.getText())) {
			extraParams.put("reppid", replyPost.getPid());
			// dbdateline is in seconds, so it is multiplied by 1000 for Date's milliseconds; for
			// example, 1500 becomes 1500000 ms.
			extraParams.put("noticetrimstr", "[quote]" + replyPost.getAuthor() + " 发表于 "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.valueOf(replyPost.getDbdateline()) * 1000))
					+ "\n " + quoteBar.getText() + "[/quote]");
		}

		for (ContentItem item : itemList) {
			if (item.getType() == ContentItem.TYPE_IMAGE) {
				extraParams.put("attachnew[" + item.getAttachmentId() + "][description]", "");
			}
		}
		Log.d(TAG, "reply text:" + text);
		HttpRequest.reply(ReplyActivityHasEdittext.this, getResources().getString(R.string.replying), variables.getFormhash(), variables
				.getFid(), variables.getThread().getTid(), extraParams,
				new AbstractHttpRequestCallBack<CDFanerVO>(ReplyActivityHasEdittext.this) {
					// Branches on the server's messageval. A no-permission login value clears the
					// login info and the cookie, logs out and opens WelcomeActivity with
					// start_login. post_reply_succeed returns the new floor and pid to the caller
					// with RESULT_OK. Any other result shows the server's messagestr, or a generic
					// failure when that is empty.
					@Override
					public void onSuccess(CDFanerVO cdFaner) {
						if (cdFaner.getMessage() == null) {
							Utils.showToast(ReplyActivityHasEdittext.this, R.string.fastreply_failure);
						}
						else if (TextUtils.isEmpty(cdFaner.getMessage().getMessageval())) {
							Utils.showToast(ReplyActivityHasEdittext.this, R.string.fastreply_failure);
						}
						else if (cdFaner.getMessage().getMessageval().startsWith("replyperm_login_nopermission")) {//未登录
							Utils.showToast(ReplyActivityHasEdittext.this, cdFaner.getMessage().getMessagestr());
							((CDFanerApplication) getApplication()).setLoginInfo(null);
							HttpRequest.removeCookie();
							((CDFanerApplication) getApplication()).logout();
							Intent intent = new Intent(ReplyActivityHasEdittext.this, WelcomeActivity.class);
							intent.putExtra("start_login", true);
							startActivity(intent);
							finish();
						}
						else if (TextUtils.equals(cdFaner.getMessage().getMessageval(), "post_reply_succeed")) {//成功
							Utils.showToast(ReplyActivityHasEdittext.this, R.string.fastreply_success);
							Intent intent = new Intent();
							intent.putExtra("floor", ((FastReplyVariables) cdFaner.getVariables()).getFloor());
							intent.putExtra("pid", ((FastReplyVariables) cdFaner.getVariables()).getPid());
							setResult(RESULT_OK, intent);
							finish();
						}
						else if (!TextUtils.isEmpty(cdFaner.getMessage().getMessagestr())) {
							Utils.showToast(ReplyActivityHasEdittext.this, cdFaner.getMessage().getMessagestr());
						}
						else {
							Utils.showToast(ReplyActivityHasEdittext.this, R.string.fastreply_failure);
						}
					}

					@Override
					public void onFailure(String errorMsg) {
						super.onFailure(errorMsg);
					}
				});

	}

	//清理内容后截取前50个字符
	private String formatMessage(String message) {
		// Example: a cleaned text of 80 characters becomes its first 50 plus "...", 53 in all; a
		// text of 50 or fewer comes back unchanged.
		String content = clearContent(message);
		if (content.length() > 50) {
			content = content.substring(0, 50) + "...";
		}
		return content;
	}

	/**
	 * Turns post HTML into plain quote text. It strips scripts, images, blockquotes, font tags,
	 * links, quote divs, other div tags, line-break tags, &nbsp; and [attach]n[/attach] codes,
	 * then passes the rest through Html.fromHtml. That drops remaining tags and decodes entities.
	 * Null or empty input returns "".
	 */
	private String clearContent(String message) {
		if (TextUtils.isEmpty(message))
			return "";
		String msg = message;
		// Line breaks are removed first because "." does not match them without DOTALL. Otherwise
		// the lazy .*? patterns below would miss tags spanning several lines.
		msg = msg.replaceAll("\\r|\\n", "");
		msg = msg.replaceAll("(?i)<script.*?/>|(?i)<script.*?>.*?</script>", "");
		msg = msg.replaceAll("(?i)<img.*?>", "");
		msg = msg.replaceAll("(?i)<blockquote>.*?</blockquote>", "");
		msg = msg.replaceAll("(?i)<font.*?>", "");
		msg = msg.replaceAll("(?i)</font>", "");
		msg = msg.replaceAll("(?i)<a.*?>.*?<\\/a>", "");
		// Trimming happens here, before the later removals, so whitespace left behind by them is
		// not trimmed.
		msg = msg.replaceAll("^\\s+", "").replaceAll("\\s+$", "");
		msg = msg.replaceAll("<br \\/>", "");
		// The quote div with its content must go before the generic div patterns. Once its opening
		// tag is removed, this pattern can no longer match, and the quoted text would stay.
		msg = msg.replaceAll("<div class=\"quote\">.*?<\\/div>", "");
		msg = msg.replaceAll("<div.*?>", "");
		msg = msg.replaceAll("<\\/div>", "");
		msg = msg.replaceAll("&nbsp;", "");
		msg = msg.replaceAll("(?i)\\[attach\\]\\d+\\[\\/attach\\]", "");
		return Html.fromHtml(msg).toString();
	}

	/**
	 * Measured in initPopupWindow; the upload popup is three quarters of it wide, for example 810
	 * for a width of 1080.
	 */
	int screenWidth = 0;
	private PopupWindow uploadDialog = null;

	private ProgressBar fileUploadProgress = null;

	private TextView imageNumProgress = null;

	private TextView fileFailNumProgress = null;
	private Button cancelBtn = null;
	private Button finishBtn = null;
	private Button retryBtn = null;

	/**
	 * Upload counters shown by the popup: fileLen is the number of images in this run, currentNum
	 * the number started, failNum the number failed. reply() resets all three before each run.
	 */
	private int fileLen = 0;
	private int currentNum = 0;
	private int failNum = 0;

	/**
	 * Builds the upload popup once. Finish dismisses it and posts whatever was uploaded. Retry
	 * calls reply() again, which gathers only the images still lacking an attachment id. Cancel
	 * just closes the popup and leaves the items as they are.
	 */
	private void initPopupWindow() {
		Display display = this.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		View v = LayoutInflater.from(this).inflate(R.layout.post_image_window, null);
		uploadDialog = new PopupWindow(v, screenWidth * 3 / 4, LayoutParams.WRAP_CONTENT);
		uploadDialog.setFocusable(true);
		fileUploadProgress = (ProgressBar) v.findViewById(R.id.file_upload_progress);
		imageNumProgress = (TextView) v.findViewById(R.id.image_num_progress);
		fileFailNumProgress = (TextView) v.findViewById(R.id.image_fail_num);
		finishBtn = (Button) v.findViewById(R.id.finish_btn);
		retryBtn = (Button) v.findViewById(R.id.retry_btn);
		cancelBtn = (Button) v.findViewById(R.id.cancel_btn);

		finishBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadDialog.dismiss();
				String text = constuctText();
				sendText(text);
			}
		});
		retryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reply();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadDialog.dismiss();
			}
		});
	}

	/**
	 * Finish and retry are hidden at each start; onPostExecute shows them when the task ends.
	 */
	private void showUploadDialog() {
		finishBtn.setVisibility(View.GONE);
		retryBtn.setVisibility(View.GONE);
		uploadDialog.showAtLocation((View) findViewById(R.id.activity_reply), Gravity.CENTER, 0, 0);
	}

	/**
	 * Moves edit-box text into itemList, then collects image items without an attachment id. If
	 * there are any, they are uploaded and posting waits for the finish button; otherwise the text
	 * is posted at once. Example: [text, image id 12, image with no id] uploads one image.
	 */
	private void reply() {
		// The edit box holds the reply's text when the list is empty or is the one text item shown in it.
		if ((itemList.size() == 0 || itemList.size() == 1 && itemList.get(0).getType() == ContentItem.TYPE_TEXT)
				&& !TextUtils.isEmpty(postContent.getEditableText().toString())
				&& !TextUtils.isEmpty(postContent.getEditableText().toString().trim())) {
			itemList.clear();
			itemList.add(new ContentItem(ContentItem.TYPE_TEXT, postContent.getEditableText().toString(), null, null));
			postContent.setText("");
		}
		// uploadItems holds the same ContentItem objects as itemList. The ids set by
		// UploadImageTask therefore appear in itemList, where constuctText reads them.
		ArrayList<ContentItem> uploadItems = new ArrayList<ContentItem>();
		for (ContentItem item : itemList) {
			if (item.getType() == ContentItem.TYPE_IMAGE && TextUtils.isEmpty(item.getAttachmentId())) {
				uploadItems.add(item);
			}
		}
		//上传图片
		if (uploadItems.size() > 0) {
			fileLen = uploadItems.size();
			currentNum = 0;
			failNum = 0;
			showUploadDialog();
			new UploadImageTask().execute(uploadItems.toArray(new ContentItem[uploadItems.size()]));
		}
		else {
			String text = constuctText();
			sendText(text);
		}
	}

	/**
	 * Joins the items in list order, with text items as they are and uploaded images as centered
	 * attachimg tags. Images without an id are left out. Example: [text "hi", image id 7] gives
	 * hi[align=center][attachimg]7[/attachimg][/align].
	 */
	private String constuctText() {
		StringBuilder sb = new StringBuilder();
		for (ContentItem item : itemList) {
			if (item.getType() == ContentItem.TYPE_TEXT) {
				sb.append(item.getContent());
			}
			if (item.getType() == ContentItem.TYPE_IMAGE && !TextUtils.isEmpty(item.getAttachmentId())) {
				sb.append("[align=center][attachimg]").append(item.getAttachmentId()).append("[/attachimg][/align]");
			}
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			finish();
		}
		else if (v == btnSend) {
			reply();
		}
		else if (v == btnCamera) {
			// The camera needs external storage for the capture file and stays within the image
			// limit.
			if (!Utils.isStorageExists()) {
				Utils.showToast(ReplyActivityHasEdittext.this, R.string.sd_card_is_not_exist_need_to_mount);
			}
			else if (getImageNum() >= MAX_IMAGE_NUM) {
				Utils.showToast(ReplyActivityHasEdittext.this, R.string.out_of_max_image_num);
			}
			else {
				Log.i(TAG, "拍照");
				// The current time in milliseconds names each capture, so a new shot does not
				// overwrite an earlier one.
				filePath = imageDir + System.currentTimeMillis() + ".jpg";
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
				intent.putExtra("orientation", 0);
				startActivityForResult(intent, REQUESTCODE_ADDPIC);
			}
		}
		else if (v == btnGallery) {
			Log.i(TAG, "相册");
			int num = getImageNum();
			if (num >= MAX_IMAGE_NUM) {
				Utils.showToast(ReplyActivityHasEdittext.this, R.string.out_of_max_image_num);
			}
			else {
				Intent intent = new Intent(this, ServiceActivity.class);
				intent.putExtra(ServiceActivity.MAX_SELECT_IMAGE, MAX_IMAGE_NUM - num);
				// Passes the app's imgCache directory to the picker under its NOT_SHOW key.
				intent.putExtra(ServiceActivity.NOT_SHOW, new String[] { Environment.getExternalStorageDirectory()
						+ File.separator
						+ "com.obdatia.cdfaner"
						+ File.separator + "imgCache" });
				startActivityForResult(intent, REQUESTCODE_ADDGALLERY);
			}
		}
		else if (v == btnText) {
			// With no items, or only one text item, text is edited inline in the edit box and the
			// grid is hidden. Otherwise InputContentActivity adds a new text item.
			if (itemList.isEmpty() || itemList.size() == 1 && itemList.get(0).getType() == ContentItem.TYPE_TEXT) {
				postContent.setVisibility(View.VISIBLE);
				contentGridView.setVisibility(View.GONE);
				UIHelper.textRequestFocus(this, postContent);
				postContent.setSelection(postContent.length());
			}
			else {
				Intent intent = new Intent(this, InputContentActivity.class);
				startActivityForResult(intent, REQUESTCODE_ADDTEXT);
			}
		}
		else if (v == btnSpeek) {
			// Shows the speech dialog and starts listening through showIatInvisble. Its complete
			// action stops listening so a final result can still arrive; its cancel action calls
			// cancel. Both dismiss the dialog and clear the field, so the next press builds a
			// fresh dialog.
			iatRecognizer = SpeechRecognizer.createRecognizer(this);

			if (!iatRecognizer.isListening()) {
				if (dialog == null) {
					dialog = CustomSpeekDialog.createDialog(this);
				}
				dialog.setOnComplete(new OnClickListener() {

					@Override
					public void onClick(View v) {
						iatRecognizer = SpeechRecognizer.createRecognizer(ReplyActivityHasEdittext.this);
						iatRecognizer.stopListening();
						dialog.dismiss();
						dialog = null;
					}
				});
				dialog.setOnCancel(new OnClickListener() {

					@Override
					public void onClick(View v) {
						iatRecognizer = SpeechRecognizer.createRecognizer(ReplyActivityHasEdittext.this);
						iatRecognizer.cancel();
						dialog.dismiss();
						dialog = null;
					}
				});
				dialog.show();
				showIatInvisble();
			}
		}
	}

	/**
	 * Uploads the given images one after another in the background, using the logged-in user's
	 * hash and uid. The reply is split on "|". A valid reply has exactly 5 fields, the second is
	 * "0", and the third is non-empty and not "0"; that third field becomes the item's attachment
	 * id. Example: "a|0|123|b|c" sets id 123. Any other reply counts as a failure.
	 */
	private class UploadImageTask extends AsyncTask<ContentItem, Void, Boolean> {

		@Override
		protected Boolean doInBackground(ContentItem... contentItems) {
			Variables variables = ((CDFanerApplication) getApplication()).getLoginInfo().getVariables();
			Map<String, String> params = new HashMap<String, String>();
			params.put("hash", variables.getHash());
			params.put("uid", variables.getMemberUid());
			for (ContentItem contentItem : contentItems) {
				// Sent before each upload so the popup shows which image is in progress.
				mHandler.sendEmptyMessage(MSG_UPDATE_UPLOAD_PROGRESS);
				String result = UploadUtil.uploadFile2(new File(contentItem.getUrl()), params,
						"https://dance.example/api/mobile/?version=3&module=forumupload&type=image&simple=1", mHandler);
				if (DEBUG) {
					Log.d(TAG, "uploadImage:(" + contentItem.getUrl() + ")" + result);
				}
				// A null or empty result becomes "", which splits into one field and so counts as
				// a failure.
				if (TextUtils.isEmpty(result)) {
					result = "";
				}
				String[] parts = result.split("\\|");
				if (parts.length == 5) {
					if (TextUtils.equals(parts[1], "0")) {
						if (!TextUtils.isEmpty(parts[2]) && !TextUtils.equals(parts[2], "0")) {
							contentItem.setAttachmentId(parts[2]);
						}
						else {
							mHandler.sendEmptyMessage(MSG_UPDATE_FAIL_PROGRESS);
						}
					}
					else {
						mHandler.sendEmptyMessage(MSG_UPDATE_FAIL_PROGRESS);
					}
				}
				else {
					mHandler.sendEmptyMessage(MSG_UPDATE_FAIL_PROGRESS);
				}
			}
			// Returns true in every case, so finish always appears afterwards; retry appears only
			// when failNum is above 0.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result)
				finishBtn.setVisibility(View.VISIBLE);
			if (failNum > 0)
				retryBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets up a new recognizer for dictation in zh_cn. It empties mResultText before listening so
	 * each session starts from no text.
	 */
	public void showIatInvisble() {
		iatRecognizer = SpeechRecognizer.createRecognizer(this);
		iatRecognizer.setParameter("domain", "iat");
		iatRecognizer.setParameter("language", "zh_cn");
		iatRecognizer.setParameter("accent", "accent");
		mResultText.delete(0, mResultText.length());
		iatRecognizer.startListening(recognizerListener);

	}

	private CustomSpeekDialog dialog = null;

	/**
	 * Partial results are appended to mResultText. On the last result, the dialog closes and the
	 * whole text becomes a new text item at the end of the list. An error closes the dialog and
	 * shows the error's description.
	 */
	RecognizerListener recognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {

		}

		@Override
		public void onError(SpeechError error) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			Utils.showToast(ReplyActivityHasEdittext.this, error.getPlainDescription(true));
		}

		@Override
		public void onEndOfSpeech() {

		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, String data) {

		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			String text = JsonParser.parseIatResult(results.getResultString());
			mResultText.append(text);
			if (isLast) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				itemList.add(new ContentItem(ContentItem.TYPE_TEXT, mResultText.toString(), null, null));
				showItems();
			}
		}

		@Override
		public void onVolumeChanged(int volume) {
			if (dialog != null) {
				dialog.setVolume(volume);
			}
		}

	};
	/**
	 * Holds the recognized fragments of the current speech session until the last result arrives.
	 */
	StringBuilder mResultText = new StringBuilder();
	private ProgressDialog pd = null;

	@Override
	protected void onStop() {
		// Cancels any recognition in progress when the screen stops.
		if (iatRecognizer != null) {
			iatRecognizer.cancel();
		}
		super.onStop();
	}

	/**
	 * Results other than RESULT_OK are ignored. Otherwise a progress dialog is shown and the
	 * result is applied on a worker thread to the copy below. Text is added, edited or removed,
	 * and images are scaled and appended, before the copy replaces itemList on the UI thread.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (DEBUG) {
			Log.d(TAG, itemList.toString());
			Log.d(TAG, postContent.isShown() + ";" + postContent.getEditableText().toString());
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (pd == null)
					pd = new ProgressDialog(ReplyActivityHasEdittext.this);
				pd.setMessage("数据处理中...");
				pd.show();
			}
		});
		// The worker changes a copy of the items; the UI thread takes it back when it is done.
		final ArrayList<ContentItem> itemList = new ArrayList<ContentItem>(this.itemList);
		new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... voids) {
				switch (requestCode) {
				case REQUESTCODE_ADDTEXT:
					String content = data.getStringExtra("content");
					if (!TextUtils.isEmpty(content)) {
						itemList.add(new ContentItem(ContentItem.TYPE_TEXT, content, null, null));
					}
					break;
				case REQUESTCODE_ADDPIC:
					// A blank edit box changes nothing. If it holds text and the list is empty,
					// that text becomes the first item, so it comes before the photo. Example:
					// typed "hello" and an empty list give [text hello, image].
					if (TextUtils.isEmpty(postContent.getEditableText().toString())
							|| TextUtils.isEmpty(postContent.getEditableText().toString().trim())) {
					}
					else if (itemList.isEmpty()) {
						String text = postContent.getEditableText().toString();
						if (!TextUtils.isEmpty(text)) {
							itemList.clear();
							itemList.add(new ContentItem(ContentItem.TYPE_TEXT, text, null, null));
						}
					}
					try {
						// The scaled file's path becomes the image item. Failures, including
						// running out of memory, are reported through sendShowToastMessage,
						// because this code runs off the UI thread.
						String scaledPath = ImageUtils2.scaleBitmap(ReplyActivityHasEdittext.this, Uri.fromFile(new File(filePath)),
								DEFAULT_IMAGE_WIDTH);
						itemList.add(new ContentItem(ContentItem.TYPE_IMAGE, null, scaledPath, null));
					} catch (Exception e) {
						sendShowToastMessage(R.string.take_pic_failure);
					} catch (OutOfMemoryError e) {
						sendShowToastMessage(R.string.take_pic_failure);
					}
					break;
				case REQUESTCODE_ADDGALLERY:
					if (TextUtils.isEmpty(postContent.getEditableText().toString())
							|| TextUtils.isEmpty(postContent.getEditableText().toString().trim())) {
					}
					else if (itemList.isEmpty()) {
						String text = postContent.getEditableText().toString();
						if (!TextUtils.isEmpty(text)) {
							itemList.clear();
							itemList.add(new ContentItem(ContentItem.TYPE_TEXT, text, null, null));
						}
					}
					try {
						@SuppressWarnings("unchecked")
						ArrayList<String> listUris = (ArrayList<String>) data.getSerializableExtra("selectedPaths");
						if (listUris != null && !listUris.isEmpty()) {
							for (String uri : listUris) {
								String scaledPath = ImageUtils2.scaleBitmap(ReplyActivityHasEdittext.this, Uri.parse(uri), DEFAULT_IMAGE_WIDTH);
								itemList.add(new ContentItem(ContentItem.TYPE_IMAGE, null, scaledPath, null));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendShowToastMessage(R.string.choose_pic_failure);
					} catch (OutOfMemoryError e) {
						sendShowToastMessage(R.string.choose_pic_failure);
					}
					break;
				case REQUESTCODE_ALTERTEXT:
					String alteredContent = data.getStringExtra("content");
					// An empty edited text deletes the item at the returned position; otherwise
					// the new text replaces the old.
					int position = data.getIntExtra("position", 0);
					if (TextUtils.isEmpty(alteredContent)) {
						itemList.remove(position);
					}
					else {
						itemList.get(position).setContent(alteredContent);
					}
					break;
				case REQUESTCODE_ALTERPIC:
					// -1 is the default, so the list changes only when PicActivity returns a
					// position to remove.
					int pos = data.getIntExtra("position", -1);
					if (pos != -1) {
						itemList.remove(pos);
					}
					break;

				}
				// Runs on the UI thread: it puts the worked copy back into the field, clears the
				// edit box and redraws. For a single text item, showItems puts that text back into
				// the box.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ReplyActivityHasEdittext.this.itemList.clear();
						ReplyActivityHasEdittext.this.itemList.addAll(itemList);
						postContent.getEditableText().clear();
						showItems();
						if (pd != null) {
							pd.dismiss();
							pd = null;
						}
					}
				});
				return true;
			}
		}.execute();
	}

	/**
	 * Picks the view from the item count: one image shows in the image view, one text shows in the
	 * edit box with the cursor at its end, and several show in the grid. With no items, visibility
	 * is left as it was. The adapter is reloaded in every case.
	 */
	private void showItems() {
		if (DEBUG) {
			Log.d(TAG, "showItems():" + itemList.toString());
		}
		if (itemList.size() == 1) {
			if (itemList.get(0).getType() == ContentItem.TYPE_IMAGE) {
				image.setVisibility(View.VISIBLE);
				postContent.setVisibility(View.GONE);
				contentGridView.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage("file://" + itemList.get(0).getUrl(), image,
						CDFanerApplication.getImageOptions());
			}
			else {
				image.setVisibility(View.GONE);
				postContent.setVisibility(View.VISIBLE);
				contentGridView.setVisibility(View.GONE);
				postContent.setText(itemList.get(0).getContent());
				postContent.setSelection(itemList.get(0).getContent().length());
			}
		}
		else if (itemList.size() > 1) {
			image.setVisibility(View.GONE);
			postContent.setVisibility(View.GONE);
			contentGridView.setVisibility(View.VISIBLE);
		}
		postItemAdapter.clear();
		postItemAdapter.set(itemList);
		postItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Lets worker-thread code show a toast from a string resource by passing its id in arg1 to
	 * mHandler.
	 */
	private void sendShowToastMessage(int msgId) {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = msgId;
		msg.what = MSG_SHOW_TOAST_RESID;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (DEBUG)
			Log.d(TAG, "onSaveInstanceState");
		// The camera path and the items are kept across recreation. onRestoreInstanceState appends
		// the saved items to itemList and redraws.
		outState.putString("filePath", filePath);
		outState.putSerializable("itemList", itemList);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (DEBUG)
			Log.d(TAG, "onRestoreInstanceState");
		filePath = savedInstanceState.getString("filePath");
		itemList.addAll((ArrayList<ContentItem>) savedInstanceState.getSerializable("itemList"));
		showItems();
	}
}
