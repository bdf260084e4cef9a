/*
 * Lets the user compose a post from a title, a chosen board and an ordered list of text and image
 * items, then hands it to a background service. Items live in itemList. Camera, gallery,
 * text-editor and picture screens return through onActivityResult, which edits a copy on an
 * AsyncTask and posts it back to the UI thread, where showItems picks one of three layouts: a
 * single text box, a single image, or a reorderable grid. saveDrafts writes the title, a summary
 * and the items to draft storage on pause, after each result and on send. Voice dictation adds
 * recognised text to the title or as a new text item.
 */
package com.obdatia.cdfaner.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.CategoryAdapter;
import com.obdatia.cdfaner.adapter.PostItemAdapter;
import com.obdatia.cdfaner.service.NewThreadService;
import com.obdatia.cdfaner.util.ImageUtils2;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.ContentItem;
import com.obdatia.cdfaner.vo.Draft;
import com.obdatia.cdfaner.vo.square.Board;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.askerov.dynamicgid.DynamicGridView;

public class PostActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = "PostActivity";

	private static final boolean DEBUG = true;
	/**
	 * Request codes tell onActivityResult which child screen returned. The ADD codes append items;
	 * the ALTER codes edit or remove the item at the returned "position" extra.
	 */
	private final static int REQUESTCODE_ADDTEXT = 1000;
	private final static int REQUESTCODE_ADDPIC = 1001;
	private final static int REQUESTCODE_ADDGALLERY = 1002;
	private final static int REQUESTCODE_ALTERTEXT = 1003;
	private final static int REQUESTCODE_ALTERPIC = 1004;

	/**
	 * Message codes handled by MyHandler. The background worker uses the resource-id variant
	 * through sendShowToastMessage so that toasts are shown on the UI thread.
	 */
	public static final int MSG_SHOW_TOAST_STR = 2003;
	public static final int MSG_SHOW_TOAST_RESID = 2004;

	// 最大图片数
	private static final int MAX_IMAGE_NUM = 9;
	// 默认宽度
	private static final int DEFAULT_IMAGE_WIDTH = 620;

	/**
	 * The post body in display order. While there is at most one text item, postContent mirrors
	 * index 0. The grid's drop listener rewrites this list from the adapter after a drag, so this
	 * order is the one that gets saved.
	 */
	private ArrayList<ContentItem> itemList = new ArrayList<ContentItem>();

	private DynamicGridView contentGridView;
	private PostItemAdapter postItemAdapter;

	private Button btnCancel;
	private Button btnSend;
	private ImageButton btnCamera;
	private ImageButton btnSpeek;
	private ImageButton btnGallery;
	private ImageButton btnText;
	private Button btnCategory;
	private LinearLayout btnHideCategoryGrid;
	private RelativeLayout postToolbar;

	private EditText postTitle;
	private EditText postContent;
	private ImageView image;
	private GridView categoryGridView;

	/**
	 * Set once any child screen returns RESULT_OK and not reset afterwards, so later onResume
	 * calls stop reloading the stored draft over edits made since.
	 */
	private boolean onResult = false;

	private CustomSpeekDialog dialog = null;

	private Animation animShow, animHide;

	/**
	 * Null for a new post until saveDrafts first creates it. saveDrafts also updates it, or
	 * deletes it when the post becomes empty, and send passes it to the service.
	 */
	private Draft draft;
	private CategoryAdapter categoryAdapter;
	private Board board;

	// 拍照图片的保存目录
	private String imageDir;
	// 当前拍照图片的路径
	private String filePath;

	private SpeechRecognizer iatRecognizer;

	/**
	 * Both animations move the category grid vertically by its own height over 300 ms. animShow
	 * slides up from one full height below (1.0) to its resting place (0.0), and animHide slides
	 * down the reverse way.
	 */
	private void initAnim() {
		// 显示动画
		animShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animShow.setDuration(300);
		// 隐藏动画
		animHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		animHide.setDuration(300);

	}

	/**
	 * Partial dictation results accumulate in mResultText, which showIatInvisble clears before
	 * each session. Only the callback flagged isLast inserts the whole text.
	 */
	RecognizerListener recognizerListener = new RecognizerListener() {
		@Override
		public void onVolumeChanged(int volume) {
			if (DEBUG) {
				Log.d(TAG, "当前正在说话，音量大小：" + volume);
			}
			if (dialog != null) {
				// Drives the level meter of the speech dialog while it is open.
				dialog.setVolume(volume);
			}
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

				// Dictated text is appended to the title when the title has focus. Otherwise it
				// becomes a new text item at the end of the list, and showItems refreshes the
				// layout.
				if (postTitle.hasFocus()) {
					postTitle.append(mResultText.toString());
				} else {
					itemList.add(new ContentItem(ContentItem.TYPE_TEXT, mResultText.toString(), null,
							null));
					showItems();
				}
			}
		}

		@Override
		public void onError(SpeechError err) {
			// On a recognition error the dialog closes and the recognizer's description is shown.
			// Nothing is inserted.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			Utils.showToast(PostActivity.this, err.getPlainDescription(true));
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, String arg3) {

		}

		@Override
		public void onBeginOfSpeech() {

		}

		@Override
		public void onEndOfSpeech() {

		}

	};

	StringBuilder mResultText = new StringBuilder();

	/**
	 * Set by send() just before it saves. saveDrafts reads it to give the draft send state 2 and
	 * clears it after every save.
	 */
	boolean send = false;
	
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished
	 * activity alive. Messages that arrive after the activity has been collected are dropped.
	 */
	private static class MyHandler extends Handler {
        private final WeakReference<PostActivity> mActivity;

        public MyHandler(PostActivity activity) {
            mActivity = new WeakReference<PostActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	PostActivity activity = mActivity.get();
            if (activity != null) {
	            switch (msg.what) {
				case MSG_SHOW_TOAST_STR:
					String tip = (String)msg.obj;
					Utils.showToast(activity, tip);
					break;
				case MSG_SHOW_TOAST_RESID:
					Utils.showToast(activity, msg.arg1);
					break;
				default:
					break;
				}
            }
        }
    }
	
	/**
	 * Created with the activity on the UI thread, so Runnables and messages posted from the
	 * AsyncTask worker run on the main thread.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_post);
		// Present when an existing draft is being reopened, null for a new post.
		draft = (Draft) getIntent().getSerializableExtra("draft");
		initView();
		initAnim();

		// Logs the speech user in before dictation is used. The callbacks only log the outcome.
		SpeechUser.getUser().login(this, null, null,
				"appid=YOUR_APP_ID", new SpeechListener() {
					@Override
					public void onEvent(int code, Bundle params) {
						if (DEBUG) {
							Log.d(TAG, "onEvent():" + code + ";" + params);
						}
					}

					@Override
					public void onData(byte[] data) {
						if (DEBUG) {
							Log.d(TAG, "onData():" + data.length);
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
								Log.d(TAG,
										"失败。。。" + error.getErrorDescription());
							}
						}
					}
				});

		MobclickAgent.onEvent(this, "Post", "进入发帖界面");
	}

	/**
	 * Used by showItems to load a single local image, with memory and disc caching.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory().cacheOnDisc().resetViewBeforeLoading()
			.canDownLoad(true).build();

	private void initView() {
		// The capture directory is <external storage>/com.obdatia.cdfaner/capture_images/. It is
		// created one level at a time because mkdir does not create parents. The trailing
		// separator lets onClick append a file name directly.
		imageDir = Environment.getExternalStorageDirectory() + File.separator
				+ "com.obdatia.cdfaner";
		File dir = new File(imageDir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		imageDir = imageDir + File.separator + "capture_images" + File.separator;
		dir = new File(imageDir);
		if (!dir.exists()) {
			dir.mkdir();
		}

		postTitle = (EditText) findViewById(R.id.post_title);
		categoryGridView = (GridView) findViewById(R.id.category_grid);
		contentGridView = (DynamicGridView) findViewById(R.id.grid);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnCamera = (ImageButton) findViewById(R.id.btn_camera);
		btnSpeek = (ImageButton) findViewById(R.id.btn_speek);
		btnGallery = (ImageButton) findViewById(R.id.btn_gallery);
		btnText = (ImageButton) findViewById(R.id.btn_text);
		btnCategory = (Button) findViewById(R.id.btn_category);
		btnHideCategoryGrid = (LinearLayout) findViewById(R.id.btn_shrink);
		postToolbar = (RelativeLayout) findViewById(R.id.post_toolbar);

		postContent = (EditText) findViewById(R.id.post_content);
		image = (ImageView) findViewById(R.id.image);

		categoryAdapter = new CategoryAdapter(this);
		categoryAdapter.setBoardList(CDFanerApplication.getBoardList());
		categoryGridView.setAdapter(categoryAdapter);

		// Preselects the first board whose def is "1". If none matches, pos stays 0 and the first
		// board is checked. For example, defs ["0","1","1"] check position 1.
		if (CDFanerApplication.getBoardList() != null
				&& !CDFanerApplication.getBoardList().isEmpty()) {
			int pos = 0;
			for (int i = 0; i < CDFanerApplication.getBoardList().size(); i++) {
				String def = CDFanerApplication.getBoardList().get(i).getDef();
				if (StringUtils.equals("1", def)) {
					pos = i;
					break;
				}
			}
			categoryAdapter.setCheckPosition(pos);
		}

		categoryAdapter.notifyDataSetChanged();
		// Runs after the adapter has its boards, because the height is measured from the adapter's
		// item views.
		setGridViewHeightBasedOnChildren(categoryGridView);

		postItemAdapter = new PostItemAdapter(this, 4);
		contentGridView.setAdapter(postItemAdapter);
		postItemAdapter.notifyDataSetChanged();

		btnCancel.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		btnSpeek.setOnClickListener(this);
		btnGallery.setOnClickListener(this);
		btnCategory.setOnClickListener(this);
		btnText.setOnClickListener(this);
		btnHideCategoryGrid.setOnClickListener(this);

		// After a drag the adapter holds the new order. Copying it back keeps itemList, which
		// clicks and saves read, in step with the screen.
		contentGridView.setOnDropListener(new DynamicGridView.OnDropListener() {

			@Override
			public void onActionDrop() {
				contentGridView.stopEditMode();
				itemList.clear();
				itemList.addAll(postItemAdapter.getItems());

			}
		});

		contentGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press switches the grid into drag mode. The drop listener above
						// ends it.
						contentGridView.startEditMode();
						return false;
					}
				});

		contentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Text items open the editor with their content and position so
				// REQUESTCODE_ALTERTEXT can replace or remove that item. Image items open
				// PicActivity under REQUESTCODE_ALTERPIC.
				if (itemList.get(position).getType() == ContentItem.TYPE_TEXT) { // 文字
					Intent intent = new Intent(PostActivity.this,
							InputContentActivity.class);
					intent.putExtra("isAlter", true);
					intent.putExtra("content", itemList.get(position)
							.getContent());
					intent.putExtra("position", position);
					startActivityForResult(intent, REQUESTCODE_ALTERTEXT);
				} else if (itemList.get(position).getType() == ContentItem.TYPE_IMAGE) {// 图片
					Intent intent = new Intent(PostActivity.this,
							PicActivity.class);
					intent.putExtra("item", itemList.get(position));
					intent.putExtra("position", position);
					startActivityForResult(intent, REQUESTCODE_ALTERPIC);
				}

			}
		});

		categoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				MobclickAgent.onEvent(PostActivity.this, "SelectBoard");

				Board category = categoryAdapter.getItem(position);
				if (category != null) {
					categoryAdapter.setCheckPosition(position);
					categoryAdapter.notifyDataSetChanged();

					btnCategory.setText(category.getName());

					// Reuses the hide branch of onClick to close the grid once a board is chosen.
					onClick(btnHideCategoryGrid);
				}

			}
		});

		postTitle.requestFocus();
		postContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps postContent and item 0 in step while editing inline. Clearing the box
				// removes a lone text item. Typing into an empty list creates a text item. Any
				// other non-empty text overwrites item 0's content.
				if (StringUtils.isEmpty(s.toString())) {
					if (itemList.size() == 1
							&& itemList.get(0).getType() == ContentItem.TYPE_TEXT) {
						itemList.remove(0);
					}
				} else {
					if (itemList.size() == 0) {
						itemList.add(new ContentItem(
								ContentItem.TYPE_TEXT, s
										.toString(), null, null));
					}
					ContentItem item = itemList.get(0);
					item.setContent(s.toString());
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only while no result has come back, so returning from a child screen does not
		// replace the item just added with the stored copy.
		if (draft != null && !onResult) {
			ArrayList<ContentItem> list = ContentItem
					.getDraftItemList(this, draft.getId());
			itemList.clear();
			itemList.addAll(list);
			showItems();
			postTitle.setText(draft.getTitle());
			postTitle.setSelection(postTitle.getEditableText().length());
		}
	}

	/**
	 * Counts image items. The camera and gallery branches compare this count with MAX_IMAGE_NUM.
	 */
	private int getImageNum() {
		int imageNum = 0;
		for (ContentItem item : itemList) {
			if (item.getType() == ContentItem.TYPE_IMAGE) {
				imageNum++;
			}
		}
		return imageNum;
	}

	@Override
	public void onClick(View v) {

		// Hides the keyboard for every button except the text button, whose inline branch shows it
		// again.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (v != btnText) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

		if (v == btnCancel) {
			MobclickAgent.onEvent(this, "CancelPost");
			finish();
		} else if (v == btnSend) {
			MobclickAgent.onEvent(this, "Post", "点击确认发帖");
			send();
		} else if (v == btnCamera) {
			MobclickAgent.onEvent(this, "ShowCamera");

			if (!Utils.isStorageExists()) {
				Utils.showToast(this, R.string.sd_card_is_not_exist_need_to_mount);
			} else {
				int currentImageNum = getImageNum();
				// With 9 images already present, the camera does not open and a toast explains the
				// limit.
				if (currentImageNum >= MAX_IMAGE_NUM) {
					Utils.showToast(this, R.string.out_of_max_image_num);
				} else {
					if (DEBUG) {
						Log.i(TAG, "拍照");
					}

					// The file name is made unique with the current time in milliseconds. The
					// camera writes the full image there, and the ADDPIC branch scales it down
					// from that path.
					filePath = imageDir + System.currentTimeMillis() + ".jpg";
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE, null);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(filePath)));
					intent.putExtra("orientation", 0);
					startActivityForResult(intent, REQUESTCODE_ADDPIC);
				}
			}
		} else if (v == btnGallery) {
			MobclickAgent.onEvent(this, "ShowAlbum");

			if (DEBUG) {
				Log.i(TAG, "相册");
			}

			int currentImageNum = getImageNum();
			if (currentImageNum >= MAX_IMAGE_NUM) {
				Utils.showToast(this, R.string.out_of_max_image_num);
			} else {
				Intent intent = new Intent(this, ServiceActivity.class);
				// The picker may select only the remaining slots; for example, with 6 images
				// already present it allows 3. The app's imgCache folder is excluded from its
				// listing.
				intent.putExtra(ServiceActivity.MAX_SELECT_IMAGE,
						(MAX_IMAGE_NUM - currentImageNum));
				intent.putExtra(
						ServiceActivity.NOT_SHOW,
						new String[] { Environment.getExternalStorageDirectory()
								+ File.separator + "com.obdatia.cdfaner"
								+ File.separator + "imgCache" });
				startActivityForResult(intent, REQUESTCODE_ADDGALLERY);
			}
		} else if (v == btnCategory) {
			btnHideCategoryGrid.setVisibility(View.VISIBLE);
			// Removes the toolbar's ALIGN_PARENT_BOTTOM rule while the grid is shown. The hide
			// branch adds the rule back.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) postToolbar.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			postToolbar.setLayoutParams(lp);
			categoryGridView.setVisibility(View.VISIBLE);

			// Stops any slide still running so that a repeated tap restarts the animation from its
			// start.
			categoryGridView.clearAnimation();// 清除动画
			categoryGridView.startAnimation(animShow);

		} else if (v == btnText) {
			// Opens the separate editor when the list holds anything other than a single text
			// item. With no items, or just one text item, editing happens inline in postContent,
			// whose watcher keeps item 0 updated.
			if (itemList.size() != 0
					&& (itemList.size() != 1 || itemList.get(0).getType() != ContentItem.TYPE_TEXT)) {
				Intent intent = new Intent(PostActivity.this,
						InputContentActivity.class);
				startActivityForResult(intent, REQUESTCODE_ADDTEXT);
			} else {
				postContent.setVisibility(View.VISIBLE);
				postContent.requestFocus();
				postContent.setSelection(postContent.getEditableText().length());
				inputManager.showSoftInput(postContent,
						InputMethodManager.SHOW_FORCED);
			}

		} else if (v == btnHideCategoryGrid) {
			btnHideCategoryGrid.setVisibility(View.GONE);
			categoryGridView.setVisibility(View.GONE);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) postToolbar.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			postToolbar.setLayoutParams(lp);

			categoryGridView.clearAnimation();// 清除动画
			categoryGridView.startAnimation(animHide);
		} else if (v == btnSpeek) {
			MobclickAgent.onEvent(this, "Speech");
			iatRecognizer = SpeechRecognizer.createRecognizer(PostActivity.this);
			// Dictation starts only when the recognizer is not already listening. The dialog's
			// complete button stops listening, which lets the final result arrive. Its cancel
			// button calls cancel instead.
			if (!iatRecognizer.isListening()) {
				if (dialog == null) {
					dialog = CustomSpeekDialog.createDialog(this);
				}
				dialog.setOnComplete(new OnClickListener() {
					@Override
					public void onClick(View v) {
						iatRecognizer = SpeechRecognizer
								.createRecognizer(PostActivity.this);
						iatRecognizer.stopListening();
						dialog.dismiss();
						dialog = null;
					}
				});
				dialog.setOnCancel(new OnClickListener() {
					@Override
					public void onClick(View v) {
						iatRecognizer = SpeechRecognizer
								.createRecognizer(PostActivity.this);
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
	 * 开始中文听写。
	 */
	public void showIatInvisble() {
		// Configures Chinese dictation and clears mResultText so text from an earlier session is
		// not repeated. Results then arrive through recognizerListener.
		iatRecognizer = SpeechRecognizer.createRecognizer(PostActivity.this);
		iatRecognizer.setParameter("domain", "iat");
		iatRecognizer.setParameter("language", "zh_cn");
		iatRecognizer.setParameter("accent", "accent");

		mResultText.delete(0, mResultText.length());
		iatRecognizer.startListening(recognizerListener);
	}

	@Override
	protected void onStop() {

		// Cancels any dictation in progress when the screen is no longer visible.
		if (iatRecognizer != null) {
			iatRecognizer.cancel();
		}

		super.onStop();
	}

	private void send() {
		// A title that is blank after trimming, or no checked board, stops the send with a toast.
		board = categoryAdapter.getCheckedBoard();
		String title = postTitle.getEditableText().toString();
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim())) {
			Utils.showToast(this, "请输入标题！");
			return;
		}
		if (board == null) {
			Utils.showToast(this, "请选择分类");
			return;
		}
		send = true;
		// When no draft exists yet, this first save creates one so the board ids can be set on it.
		// The second save then writes them, and the service receives the stored draft.
		if (draft == null) {
			saveDrafts();
		}
		draft.setFid(board.getFid());
		draft.setTypeid(board.getTypeid());
		draft.setSortid(board.getSortid());
		saveDrafts();
		
		Intent intent = new Intent(this, NewThreadService.class);
		intent.putExtra("draft", draft);
		startService(intent);
		
		finish();
	}

	/**
	 * Sizes the grid to show every row without scrolling, assuming three columns. It measures only
	 * the first item of each row with an unspecified size and sums the heights, then adds one
	 * pixel per item. For example, 7 boards in rows of 40 px measure items 0, 3 and 6, giving 120
	 * + 7 = 127.
	 */
	public void setGridViewHeightBasedOnChildren(GridView gridView) {
		// 获取gridview的适配器
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {

			return;
		}

		int totalHeight = 0;

		// 每行3列，只取每行第一个item的高度
		for (int i = 0; i < listAdapter.getCount(); i++) {
			if (i % 3 == 0) {

				// 获取gridview的每一个item
				View listItem = listAdapter.getView(i, null, gridView);
				listItem.measure(0, 0);

				// 获取item的高度和
				totalHeight += listItem.getMeasuredHeight();
			}

		}	
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = totalHeight + listAdapter.getCount();
		gridView.setLayoutParams(params);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results leave the list untouched.
		if (resultCode == Activity.RESULT_OK) {
			onResult = true;
			if (DEBUG) {
				Log.d(TAG, "onActivityResult start ...................");
				Log.d(TAG, itemList.toString());
				Log.d(TAG, "requestCode:" + requestCode);
				Log.d(TAG, "filepath:" + filePath);
				if (data != null) {
					Log.d(TAG, "content:" + data.getStringExtra("content"));
					Log.d(TAG,
							"selectedPaths:"
									+ data.getSerializableExtra("selectedPaths"));
				}
				Log.d(TAG, "onActivityResult end ...................");
			}

			// The progress dialog is posted to the handler. It stays up until the worker's final
			// Runnable dismisses it.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (pd == null) {
						pd = new ProgressDialog(PostActivity.this);
					}
					pd.setMessage("数据处理中...");
					pd.show();
				}
			});

			// The worker changes a copy of the items; the UI thread takes it back when it is done.
			final ArrayList<ContentItem> itemList = new ArrayList<ContentItem>(this.itemList);
			new AsyncTask<Void, Integer, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					int type = ContentItem.TYPE_TEXT;
					String path = null;
					switch (requestCode) {
					case REQUESTCODE_ADDTEXT:
						String content = data.getStringExtra("content");
						if (!TextUtils.isEmpty(content)) {
							itemList.add(new ContentItem(type, content, null,
									null));
							if (DEBUG) {
								Log.d(TAG, "ADDTEXT(" + content + "):"
										+ itemList.toString());
							}
						}
						break;
					case REQUESTCODE_ALTERTEXT:
						String alteredContent = data
								.getStringExtra("content");
						// Position defaults to 0. An empty returned text removes the item, and
						// anything else replaces its content.
						int position = data.getIntExtra("position", 0);
						if (TextUtils.isEmpty(alteredContent)) {
							itemList.remove(position);
						} else {
							ContentItem item = itemList.get(position);
							item.setContent(alteredContent);
						}

						break;
					case REQUESTCODE_ADDPIC:
						try {
							type = ContentItem.TYPE_IMAGE;
							// The captured photo is scaled to a width of 620 and the returned path
							// becomes a new image item. Any exception, or running out of memory,
							// adds nothing and shows a failure toast through the handler.
							path = ImageUtils2.scaleBitmap(PostActivity.this,
									Uri.fromFile(new File(filePath)),
									DEFAULT_IMAGE_WIDTH);
							itemList.add(new ContentItem(type, null, path, null));
						} catch (Exception e) {
							sendShowToastMessage(R.string.take_pic_failure);
						} catch (java.lang.OutOfMemoryError e) {
							sendShowToastMessage(R.string.take_pic_failure);
						}
						break;
					case REQUESTCODE_ALTERPIC:
						// PicActivity returning a position means the image at that index is
						// deleted. A result without one, read as -1, changes nothing.
						int pos = data.getIntExtra("position", -1);
						if (pos != -1) {
							itemList.remove(pos);
						}
						break;
					case REQUESTCODE_ADDGALLERY:
						ArrayList<String> selectedPaths = (ArrayList<String>) data
								.getSerializableExtra("selectedPaths");
						if (selectedPaths != null && !selectedPaths.isEmpty()) {
							// Each selected URI is scaled on its own, so one failing image is
							// skipped with a toast while the rest are still added.
							for (String uri : selectedPaths) {
								try {
									type = ContentItem.TYPE_IMAGE;
									path = ImageUtils2.scaleBitmap(
													PostActivity.this,
													Uri.parse(uri),
													DEFAULT_IMAGE_WIDTH);
									itemList.add(new ContentItem(type, null, path,
											null));
								} catch (Exception e) {
									Log.e(TAG,e.getMessage(), e);
									sendShowToastMessage(R.string.choose_pic_failure);
								} catch (OutOfMemoryError e) {
									Log.e(TAG,e.getMessage(), e);
									sendShowToastMessage(R.string.choose_pic_failure);
									System.gc();
								}
							}
						}
						break;
					default:
						break;
					}
					
					// Runs on the UI thread. It replaces the list's contents with the edited copy,
					// refreshes the layout, dismisses the progress dialog and saves the draft so
					// the change is stored at once.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							PostActivity.this.itemList.clear();
							PostActivity.this.itemList.addAll(itemList);
							showItems();
							
							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
							
							saveDrafts();
						}
					});
					
					return true;
				}

			}.execute();
		}
	}

	/**
	 * Lets the worker thread request a toast by resource id. MyHandler displays it on the UI
	 * thread.
	 */
	private void sendShowToastMessage(int msgId) {
		Message message = mHandler.obtainMessage();
		message.arg1 = msgId;
		message.what = MSG_SHOW_TOAST_RESID;
		mHandler.sendMessage(message);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, including before child screens open and before finish.
		saveDrafts();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private void saveDrafts() {

		// An empty title with no items deletes the stored draft and its items, or does nothing if
		// there is no draft. Otherwise the draft is inserted the first time and updated after
		// that.
		if (itemList != null) {
			String title = postTitle.getEditableText().toString();
			if (StringUtils.isEmpty(title) && itemList.size() == 0) {
				if (draft == null) {
					return;
				}
				Draft.delete(this, draft.getId());
				ContentItem.deleteByDraftsId(this, draft.getId());
				draft = null;
				return;
			}

			boolean newDraft = false;
			if (draft == null) {
				draft = new Draft();
				newDraft = true;
			}

			// A blank title keeps whatever title the draft already had.
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())) {
				draft.setTitle(title);
			}

			int imageNum = 0;
			boolean contentSaved = false;
			// The summary is the last text item, cut to 512 characters, and imageNum counts the
			// other items. For example, [text A, image, text B] gives desc B and imageNum 1.
			// Without any text item, desc becomes empty.
			for (ContentItem item : itemList) {
				if (item.getType() == ContentItem.TYPE_TEXT) {
					String text = item.getContent();
					if (text.length() > 512) {
						text = text.substring(0, 512);
					}
					draft.setDesc(text);
					contentSaved = true;
				} else {
					imageNum++;
				}
			}
			if(!contentSaved){
				draft.setDesc("");
			}
			draft.setImageNum(imageNum);
			if (send) {
				draft.setSendState(2);
			}
			send = false;
			if (newDraft) {
				Draft.insert(this, draft);
			} else {
				Draft.update(this, draft);
			}
			
			// The draft's item records are written from the current list after the draft itself
			// has been inserted or updated.
			ContentItem.updateDraftItems(this, draft, itemList);
		}

	}

	private void showItems() {
		Log.d(TAG, "showItems():" + itemList.toString());
		// Picks a layout by item count. None shows an empty text box, one item shows the box or
		// the image, and more than one shows the grid.
		if (itemList.size() == 0) {
			image.setVisibility(View.GONE);
			contentGridView.setVisibility(View.GONE);
			postContent.setVisibility(View.VISIBLE);
			// Clearing the box fires the watcher. With an empty list it finds no lone text item
			// and changes nothing.
			postContent.getEditableText().clear();
			postContent.requestFocus();
		} else if (itemList.size() == 1) {
			if (itemList.get(0).getType() == ContentItem.TYPE_IMAGE) { // 给ImageView设置资源
				image.setVisibility(View.VISIBLE);
				postContent.setVisibility(View.GONE);
				contentGridView.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage("file://" + itemList.get(0).getUrl(),
						image, options);

				// Tapping the single image opens PicActivity for position 0, just as a grid click
				// would.
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PostActivity.this,
								PicActivity.class);
						intent.putExtra("item", itemList.get(0));
						intent.putExtra("position", 0);
						startActivityForResult(intent, REQUESTCODE_ALTERPIC);
					}
				});
			} else { // 给文本框设置资源
				image.setVisibility(View.GONE);
				postContent.setVisibility(View.VISIBLE);
				contentGridView.setVisibility(View.GONE);
				// setText fires the watcher, which writes the same text back into item 0.
				postContent.setText(itemList.get(0).getContent());
				postContent
						.setSelection(itemList.get(0).getContent().length());
			}

		} else if (itemList.size() > 1) {
			image.setVisibility(View.GONE);
			postContent.setVisibility(View.GONE);
			contentGridView.setVisibility(View.VISIBLE);
		}
		
		// The adapter is refilled in every case, so the grid already matches the list when it
		// becomes visible.
		postItemAdapter.clear();
		postItemAdapter.set(itemList);
		postItemAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
		// Keeps the pending camera path so onRestoreInstanceState can put it back before the
		// result is handled.
		outState.putString("filePath", filePath);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
		filePath = savedInstanceState.getString("filePath");
	}

}
