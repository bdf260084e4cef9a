/*
 * Shows one forum thread as a paged, pull-to-refresh list of posts. Pages of ppp posts are fetched
 * through HttpRequest and kept in pageList, one list per page, which the adapter reads directly.
 * loadData either scrolls to a page that is already full in memory or sends a request. That
 * request's RequestCallBack rebuilds pageList, updates the title, like and share state, sets the
 * footers through checkHasMore and scrolls with gotoFloor. The list's tag records whether more
 * posts can be loaded, and scrolling onto the footer in that state fetches the first incomplete
 * page. Buttons and results from the more and reply screens lead back into loadData or
 * HttpRequest, and tapping an image opens a full-screen zoom viewer.
 */
package com.obdatia.cdfaner.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obdatia.cdfaner.adapter.ThreadDetailAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.UIHelper;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.cdfaner.vo.threaddetail.ThreadDetailVariables;
import com.obdatia.cdfaner.widget.ExtendedTextView;
import com.obdatia.cdfaner.widget.ZoomImageView;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ThreadDetailActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ThreadDetailActivity";
	private static final boolean DEBUG = true;

	/**
	 * Request codes for the reply and more screens. The same values are also stored as the list
	 * view's tag: MORE means further posts can be loaded, REPLY marks a scroll-triggered load in
	 * progress, and SHARE means every post is loaded.
	 */
	public static final int REQUESTCODE_REPLY = 10001;
	public static final int REQUESTCODE_MORE = 10002;
	public static final int REQUESTCODE_SHARE = 10003;

	/**
	 * Values of the "action" extra returned by the more screen. CANCEL is the default when the
	 * extra is missing, and it matches no branch in onActivityResult.
	 */
	public static final int ACTION_REFRESH = 1;
	public static final int ACTION_CHANGE_PAGE = 2;
	public static final int ACTION_ADD_FOLLOW = 3;
	public static final int ACTION_CANCEL = 4;

	private ImageButton btnBack;
	private ImageButton btnMore;

	private TextView tvTitle;

	private ImageView bottomIconLike;
	private ImageView bottomIconShare;

	private RelativeLayout changePageLine;
	private ImageButton btnPrePage;
	private ImageButton btnNextPage;
	private EditText goPage;
	private Button btnComplete;

	private LinearLayout replyBar;
	private PullToRefreshListView listView;
	private View listviewFooter;
	private ThreadDetailAdapter listAdapter;
	private LinearLayout noReplyLine;
	private ZoomImageView largeIv;
	private ImageButton btnSaveImg;
	private ProgressBar imgLoading;
	private ImageView stubImage;

	/**
	 * pid names the post to scroll to after a load. null means the start of the page.
	 */
	private String tid = null;
	private String pid = null;
	private String title = null; // 标题
	private String shareContentUrl = null;
	private String shareImageUrl = null;
	private String shareTitle = null;
	private String shareMsg = null;
	/**
	 * After each successful load this holds the page just shown, and the previous and next buttons
	 * step from it.
	 */
	private int page = 1; // 准备获取第几页数据

	private int ppp = 10; // 每页获取的数据条数

	/**
	 * Index i holds the posts of page i + 1, and an empty list means that page is not loaded yet.
	 * The adapter is given this same list object, so changes here only need notifyDataSetChanged.
	 */
	private List<List<Post>> pageList = new ArrayList<List<Post>>();
	private com.obdatia.cdfaner.vo.threaddetail.Thread thread = null;
	private int replies = 0; // 回复数（不含主楼）

	private TextView listviewFootMore;
	private ProgressBar listviewFootProgress;
	/**
	 * Natural heights measured in initView. checkHasMore switches each footer between this height
	 * and zero to show or collapse it.
	 */
	private int noReplyLineHeight = 0;
	private int listViewFooterHeight = 0;

	/**
	 * Set by pull-to-refresh and by the refresh action. It makes loadData skip the in-memory pages
	 * and makes the callback clear pageList, and it is reset in both onSuccess and onFailure.
	 */
	private boolean refresh = false; // 是否强制刷新

	/**
	 * The last thread detail response. The reply screen and addFollow read its variables,
	 * including the form hash.
	 */
	private CDFanerVO<ThreadDetailVariables> threadDetailInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		tid = getIntent().getStringExtra("tid");
		title = getIntent().getStringExtra("title");
		page = getIntent().getIntExtra("page", 1);
		pid = getIntent().getStringExtra("pid");
		// A pid of "0" is treated as no pid, so the first load scrolls to the start of the page.
		if (StringUtils.equals("0", pid)) {
			pid = null;
		}
		initView();
	}

	@SuppressLint("WrongViewCast")
	private void initView() {

		stubImage = (ImageView) findViewById(R.id.stub_image);
		changePageLine = (RelativeLayout) findViewById(R.id.change_page_line);
		btnPrePage = (ImageButton) findViewById(R.id.btn_pre_page);
		btnNextPage = (ImageButton) findViewById(R.id.btn_next_page);
		goPage = (EditText) findViewById(R.id.go_page);
		btnComplete = (Button) findViewById(R.id.btn_complete);
		largeIv = (ZoomImageView) findViewById(R.id.large_iv);
		// The listener reads btnSaveImg and imgLoading, which are looked up further down. This
		// works because the fields are read only when the viewer is touched, after initView has
		// finished.
		largeIv.setSingleTouchListener(new ZoomImageView.SingleTouchListener() {
			@Override
			public void onSingleTouch() {
				largeIv.setImageBitmap(null);
				largeIv.setImageResource(0);
				largeIv.setVisibility(View.GONE);
				btnSaveImg.setVisibility(View.GONE);
				imgLoading.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(
						ThreadDetailActivity.this, R.anim.zoom_exit);
				animation.setDuration(300);
				largeIv.startAnimation(animation);
			}
		});
		largeIv.setClickable(true);
		largeIv.setFocusable(true);
		largeIv.setFocusableInTouchMode(true);
		imgLoading = (ProgressBar) findViewById(R.id.img_loading);
		btnSaveImg = (ImageButton) findViewById(R.id.btn_save_img);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		// Inflated with no parent and added as a list footer below. Its height is then controlled
		// through AbsListView layout params.
		noReplyLine = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.no_reply_view, null);

		replyBar = (LinearLayout) findViewById(R.id.reply_bar);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		bottomIconLike = (ImageView) findViewById(R.id.bottom_icon_like);
		bottomIconShare = (ImageView) findViewById(R.id.bottom_icon_share);
		tvTitle.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listviewFooter = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listviewFootMore = (TextView) listviewFooter
				.findViewById(R.id.listview_foot_more);
		listviewFootProgress = (ProgressBar) listviewFooter
				.findViewById(R.id.listview_foot_progress);
		listView.getRefreshableView().addFooterView(listviewFooter);
		listView.getRefreshableView().addFooterView(noReplyLine);
		listAdapter = new ThreadDetailAdapter(this);
		// Passes the same pageList instance that the callbacks fill later.
		listAdapter.setPageList(pageList);
		listAdapter.setTid(tid);

		listAdapter.setPostChange(postChange);
		listAdapter.setShowImage(new ThreadDetailAdapter.ShowImage() {
			@Override
			public void show(String url, String smallImgUrl) {
				showImage(url, smallImgUrl);
			}
		});
		listAdapter.setShareImageInfo(new ThreadDetailAdapter.ShareImageInfo() {
			@Override
			public void setShareImageUrl(String imageUrl) {
				ThreadDetailActivity.this.shareImageUrl = imageUrl;
			}
		});
		listView.getRefreshableView().setAdapter(listAdapter);

		// measure(0, 0) uses an unspecified spec, so each view reports its natural height. The
		// heights are captured here, before checkHasMore collapses either footer to zero.
		noReplyLine.measure(0, 0);
		noReplyLineHeight = noReplyLine.getMeasuredHeight();
		listviewFooter.measure(0, 0);
		listViewFooterHeight = listviewFooter.getMeasuredHeight();
		listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MobclickAgent.onEvent(ThreadDetailActivity.this,
						"DisplayRefresh");
				// With refresh set, page 1 is always fetched from the network and replaces every
				// loaded page.
				refresh = true;
				loadData(1, null, "正在刷新...");
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (pageList != null) {
					// 底部加载视图是否已滚动到可见位置
					boolean scrollEnd = false;
					try {
						// The footer counts as reached when its position is one before the last
						// visible one, because the pull-to-refresh list adds its own footer row last.
						// getPositionForView can throw for a detached view, so that case is
						// treated as not reached.
						scrollEnd = view.getPositionForView(listviewFooter) == view
								.getLastVisiblePosition() - 1;
					} catch (Exception e) {
					}
					int lvDataState = StringUtils.toInt(listView.getTag());
					// A load starts only when the footer is reached and the tag says more posts
					// exist. Any other tag value, including the in-progress REPLY, is ignored.
					if (scrollEnd && lvDataState == REQUESTCODE_MORE) {
						// 防止重复请求
						listView.setTag(REQUESTCODE_REPLY);
						listviewFootMore.setText(R.string.loading_data);
						listviewFootProgress.setVisibility(View.VISIBLE);
						// Picks the first page that is missing or holds fewer than ppp posts. With
						// page sizes 10, 10, 4 and ppp 10 this gives page 3. If every page is
						// full, loadPage stays at 1.
						int loadPage = 1;
						if (pageList != null) {
							int len = pageList.size();
							for (int i = 0; i < len; i++) {
								if (pageList.get(i) == null || pageList.get(i).size() < ppp) {
									loadPage = i + 1;
									break;
								}
							}
						}
						loadData(loadPage, null);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		btnMore.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		replyBar.setOnClickListener(this);
		bottomIconShare.setOnClickListener(this);
		bottomIconLike.setOnClickListener(this);
		btnPrePage.setOnClickListener(this);
		btnNextPage.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
		goPage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text that does not parse leaves val at 0 and is kept as typed. A number above
				// the page count is replaced by the count, with the cursor moved to the end. The
				// setText call runs this watcher again, but then val equals the count and nothing
				// changes.
				int val = 0;
				try {
					val = Integer.valueOf(s.toString());
				} catch (Exception e) {
				}
				if (val > pageList.size()) {
					goPage.setText(String.valueOf(pageList.size()));
					Selection.setSelection(goPage.getEditableText(),
							String.valueOf(pageList.size()).length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume loads data. When returning from the reply, more or share screens,
		// pageList is already filled, so no new request is sent.
		if (pageList.size() == 0) {
			loadData(page, pid);
		}
	}

	private void loadData(int loadPage, String pid, String loadingMsg) {
		loadData(loadPage, pid, false, loadingMsg);
	}

	private void loadData(int loadPage, String pid) {
		loadData(loadPage, pid, null);
	}

	private void loadData(int loadPage, String pid, boolean isReply,
			String loadingMsg) {
		// groupPosition is the zero-based index of loadPage in pageList.
		int groupPosition = loadPage - 1;
		// A page is served from memory only when it is exactly full (ppp posts). A partly filled
		// page may still be growing, so it is always fetched again. A forced refresh or a reply
		// also bypasses the cache.
		if (!refresh && !isReply && pageList!=null
				&& pageList.size()>=loadPage 
				&&pageList.get(groupPosition) != null
				&& pageList.get(groupPosition).size() > 0
				&& pageList.get(groupPosition).size() == ppp) {
			gotoFloor(loadPage, pid);
			page = loadPage;
		} else {
			// The callback keeps loadPage and pid so it can store the posts in the right slot and
			// scroll to the requested post.
			HttpRequest.getThreadDetail(this, loadingMsg, loadPage, tid, ppp,
					new RequestCallBack(this, loadPage, pid));
		}
	}

	/**
	 * 定位到指定楼层
	 */
	private void gotoFloor(int loadPage, String pid) {
		// Scrolls the list to a page, or to a post within it, by counting the posts loaded before
		// that point.
		if (pageList == null) {
			listView.getRefreshableView().setSelection(0);
		} else {
			int len = pageList.size();
			int floor = 0;
			// Floor is the number of posts on all pages before loadPage. When a pid is given, the
			// posts before that pid on the target page are added. If the pid is not found, every
			// post on that page is counted.
			for (int i = 0; i < len; i++) {
				if (i < loadPage - 1) {
					floor += pageList.get(i) == null ? 0 : pageList.get(i)
							.size();
				} else if (i == loadPage - 1 && !StringUtils.isEmpty(pid)) {
					for (Post post : pageList.get(i)) {
						if (!post.getPid().equalsIgnoreCase(pid)) {
							floor++;
						} else {
							break;
						}
					}
				}
			}
			// Header rows of the refreshable list take list positions, so they are added to the
			// post index. Example: pages of 10, 10 and 10 posts, loadPage 3, and a pid matching
			// the fourth post on page 3 give floor 20 + 3 = 23, before headers are added.
			listView.getRefreshableView().setSelection(floor + listView.getRefreshableView().getHeaderViewsCount());
		}
	}

	/**
	 * 单击按钮事件
	 */
	public void onClick(View v) {

		if (v == btnBack) {

			finish();

		} else if (v == btnMore) {

			// The more screen needs a loaded thread, and its refresh, follow and page-jump actions
			// depend on one.
			if (thread == null) {
				Utils.showToast(ThreadDetailActivity.this, "请等待帖子内容加载成功");
				return;
			}
			Intent moreIntent = new Intent(ThreadDetailActivity.this,
					ThreadDetailMoreActivity.class);
			// The more screen receives the current page count as totalPage.
			moreIntent.putExtra("totalPage", pageList.size());
			startActivityForResult(moreIntent,
					ThreadDetailActivity.REQUESTCODE_MORE);

		} else if (v == replyBar) {

			// The reply screen gets the thread author and the variables from the last response, so
			// a reply is possible only after one successful load.
			if (threadDetailInfo != null && thread != null) {
				Intent replyIntent = new Intent(ThreadDetailActivity.this,
						ReplyActivity.class);
				replyIntent.putExtra("thread_user", thread.getAuthor());
				replyIntent.putExtra("variables", threadDetailInfo.getVariables());
				startActivityForResult(replyIntent,
						ThreadDetailActivity.REQUESTCODE_REPLY);
			}

		} else if (v == bottomIconLike) {

			if (thread != null) {
				new LikeClickListener(thread).onClick(bottomIconLike);
			}

		} else if (v == bottomIconShare) {

			// shareContentUrl is set only when a response contained a thread, so an empty value
			// means nothing has loaded yet.
			if (StringUtils.isEmpty(shareContentUrl)) {
				Utils.showToast(ThreadDetailActivity.this, "请等待帖子内容加载成功");
			} else {
				Intent shareIntent = new Intent(this, ShareActivity.class);
				shareIntent.putExtra("title", shareTitle);
				shareIntent.putExtra("imageUrl", shareImageUrl);
				shareIntent.putExtra("content", shareMsg);
				shareIntent.putExtra("contentUrl", shareContentUrl);
				startActivity(shareIntent);
			}

		} else if (v == tvTitle) {

			listView.getRefreshableView().setSelection(0);

		} else if (v == btnPrePage) {

			// Page numbers start at 1, so page 1 has no previous page.
			if (1 >= page) {
				Utils.showToast(this, "已经是第一页数据了");
			} else {
				changePageLine.setVisibility(View.GONE);
				loadData(page - 1, null, "正在加载第" + (page - 1) + "页数据");
			}

		} else if (v == btnNextPage) {

			// pageList.size() is the page count computed from the reply total in the last
			// response.
			if (page >= pageList.size()) {
				Utils.showToast(this, "已经是最后一页数据了");
			} else {
				changePageLine.setVisibility(View.GONE);
				loadData(page + 1, null, "正在加载第" + (page + 1) + "页数据");
			}

		} else if (v == btnComplete) {
			// An empty field means the current page. If the text does not parse, val keeps its
			// initial 1. The value is then checked against 1 to the page count.
			int val = 1;
			if (StringUtils.isEmpty(goPage.getEditableText().toString())) {
				val = page;
			} else {
				try {
					val = Integer.valueOf(goPage.getEditableText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (val < 1 || val > pageList.size()) {
				Utils.showToast(this, "输入页码不正确");
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(goPage.getWindowToken(), 0); // 强制隐藏键盘

				changePageLine.setVisibility(View.GONE);
				loadData(val, null, "正在加载第" + val + "页数据");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (DEBUG)
			Log.d(TAG, "onNewIntent:" + intent.getExtras());
		String mTid = intent.getStringExtra("tid");
		String mPid = intent.getStringExtra("pid");
		int mPage = intent.getIntExtra("page", 1);
		// A new intent for the same thread reloads inside this screen, and can scroll within pages
		// already held. A different thread opens a new instance in its own task, carrying the same
		// extras.
		if (TextUtils.equals(mTid, tid)) {
			loadData(mPage, mPid);
		} else {
			Intent intent2 = new Intent(this, ThreadDetailActivity.class);
			intent2.putExtras(intent.getExtras());
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case REQUESTCODE_MORE:

				// Actions are only handled when the more screen returned RESULT_OK with data.
				int action = data.getIntExtra("action", ACTION_CANCEL);
				switch (action) {
				case ACTION_REFRESH:
					MobclickAgent.onEvent(ThreadDetailActivity.this,
							"DisplayRefresh");
					refresh = true;
					loadData(1, null, "正在刷新...");
					break;
				case ACTION_ADD_FOLLOW:
					MobclickAgent.onEvent(ThreadDetailActivity.this,
							"FollowFromDispay");
					addFollow();
					break;
				case ACTION_CHANGE_PAGE:
					MobclickAgent.onEvent(ThreadDetailActivity.this, "JumpPage");
					// With one page or fewer there is nothing to jump to, so the page bar is not
					// shown.
					if (pageList.size() <= 1) {
						Utils.showToast(this, "当前帖子只有一页数据，不需要翻页");
					} else {
						changePageLine.setVisibility(View.VISIBLE);
						goPage.setText("");
						// The hint shows "current/total", for example 2/5.
						goPage.setHint(page + "/" + pageList.size());
						goPage.requestFocus();
						// The keyboard request is posted 500 ms later, after the bar has been made
						// visible and the field has requested focus.
						goPage.postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(goPage,
										InputMethodManager.SHOW_FORCED); // 强制显示键盘
							}
						}, 500L);
					}

					break;
				}
				break;

			case REQUESTCODE_REPLY:
				// The reply screen returns the page ("floor") and pid of the new post. Loading
				// with isReply set skips the in-memory page, so the new post appears and is
				// scrolled to.
				int floor = data.getIntExtra("floor", 1);
				String pid = data.getStringExtra("pid");
				loadData(floor, pid, true, "正在加载回复...");
			default:
				break;
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) { // 重载返回键处理函数
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 如果是返回键的话
			// While the zoom viewer is visible, back closes the viewer with the exit animation and
			// consumes the key instead of leaving the screen.
			if (largeIv.isShown()) {
				largeIv.setImageBitmap(null);
				largeIv.setImageResource(0);
				largeIv.setVisibility(View.GONE);
				btnSaveImg.setVisibility(View.GONE);
				imgLoading.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(
						ThreadDetailActivity.this, R.anim.zoom_exit);
				animation.setDuration(300);
				largeIv.startAnimation(animation);
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handed to the adapter. When a link inside a post points to another post of this thread, it
	 * loads that page and pid through the normal cache rules.
	 */
	private ExtendedTextView.PostChange postChange = new ExtendedTextView.PostChange() {

		public void changePost(int page, String pid) {
			loadData(page, pid);
		}
	};

	/**
	 * Shows the full image in the zoom viewer. While it loads, the small image is decoded from the
	 * image loader's disc cache as a placeholder, and the enter animation plays at once.
	 */
	public void showImage(String imageUrl, final String smallImgUrl) {
		largeIv.setVisibility(View.VISIBLE);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().resetViewBeforeLoading()
				.canDownLoad(true).build();
		ImageLoader.getInstance().displayImage(imageUrl, largeIv, options,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						imgLoading.setVisibility(View.VISIBLE);
						stubImage.setVisibility(View.VISIBLE);
						// The small image may not be cached or may not fit in memory. Either
						// failure simply leaves the placeholder empty.
						try {
							stubImage.setImageBitmap(BitmapFactory
									.decodeFile(ImageLoader.getInstance()
											.getDiscCache().get(smallImgUrl)
											.getAbsolutePath()));
						} catch (Exception | OutOfMemoryError e) {
							stubImage.setImageResource(0);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Utils.showToast(ThreadDetailActivity.this, "图片加载失败");
						System.gc();
						imgLoading.setVisibility(View.GONE);
						stubImage.setVisibility(View.GONE);
						largeIv.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							final Bitmap loadedImage) {
						imgLoading.setVisibility(View.GONE);
						stubImage.setVisibility(View.GONE);
						// The viewer may have been closed while loading. The save button is wired
						// to the loaded bitmap only if the viewer is still showing.
						if (largeIv.isShown()) {
							btnSaveImg.setVisibility(View.VISIBLE);
							btnSaveImg
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											UIHelper.saveImage(
													ThreadDetailActivity.this,
													loadedImage);
										}
									});
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						imgLoading.setVisibility(View.GONE);
						largeIv.setVisibility(View.GONE);
						stubImage.setVisibility(View.GONE);
					}

				});
		Animation animation = AnimationUtils.loadAnimation(
				ThreadDetailActivity.this, R.anim.zoom_enter);
		animation.setDuration(300);
		largeIv.startAnimation(animation);
	}

	/**
	 * Follows the thread's author using the form hash from the last response. It requires
	 * threadDetailInfo and thread to be set; it is reached only from the more screen, which
	 * btnMore refuses to open before a thread has loaded.
	 */
	public void addFollow() {

		HttpRequest.addFollow(this, threadDetailInfo.getVariables().getFormhash(), thread.getAuthorid(),
				"正在添加收听...", new AbstractHttpRequestCallBack<CDFanerVO<Variables>>(this) {

					@Override
					public void onSuccess(CDFanerVO cdfaner) {
						// A missing message counts as failure. "follow_add_succeed" shows the
						// server text. Any other value shows the server text, or the generic
						// failure string if that text is empty.
						if (cdfaner.getMessage() == null) {
							Utils.showToast(ThreadDetailActivity.this, R.string.add_follow_failure);
						} else if (TextUtils.equals(cdfaner.getMessage()
								.getMessageval(), "follow_add_succeed")) {
							Utils.showToast(ThreadDetailActivity.this, cdfaner
									.getMessage().getMessagestr());
						} else if (TextUtils.isEmpty(cdfaner.getMessage()
								.getMessagestr())) {
							Utils.showToast(ThreadDetailActivity.this, R.string.add_follow_failure);
						} else {
							Utils.showToast(ThreadDetailActivity.this, cdfaner
									.getMessage().getMessagestr());
						}
					}
				});
	}

	/**
	 * Handles one thread detail response for the page and pid it was created with.
	 */
	private class RequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {

		private int loadPage = 1;
		private String pid = null;

		public RequestCallBack(Context mContext, int loadPage, String pid) {
			super(mContext);
			this.loadPage = loadPage;
			this.pid = pid;
		}

		@Override
		public void onFailure(String errorMsg) {
			super.onFailure(errorMsg);
			// Clearing refresh here means a failed refresh does not force the next ordinary load
			// past the cache. onRefreshComplete stops the pull indicator.
			refresh = false;
			listView.onRefreshComplete();
		}

		@Override
		public void onSuccess(CDFanerVO threadDetail) {
			// A response without a thread leaves the title and share fields from any earlier load
			// unchanged.
			threadDetailInfo = threadDetail;
			ThreadDetailActivity.this.thread = ((ThreadDetailVariables)threadDetail.getVariables()).getThread();
			if (thread != null) {
				
				listAdapter.setLikeListener(new LikeClickListener(thread));
				title = thread.getSubject();
				tvTitle.setText(title);
				tvTitle.setFocusable(true);
				 shareMsg = thread.getSummary();
				 shareTitle = thread.getSubject();
				shareContentUrl = "http://bbs.example/forum.php?mod=viewthread&tid="
						+ thread.getTid();

			}

			if (thread == null) {
				replies = 0;
			} else {
				// A like value of "1" means the current user already likes the thread, so the
				// selected icon is shown.
				if ("1".equals(thread.getLike())) {
					bottomIconLike.setImageResource(R.drawable.detail_bottom_icon_like_sel);
				} else {
					bottomIconLike.setImageResource(R.drawable.detail_bottom_icon_like);
				}
				// A reply count that does not parse is treated as zero, which gives a single page.
				try {
					replies = Integer.valueOf(thread.getReplies());
				} catch (Exception e) {
					replies = 0;
				}
			}

			// On refresh every page is dropped before the page slots are rebuilt from the new
			// reply count.
			if (refresh) {
				pageList.clear();
				refresh = false;
			}

			// 主楼加上回复数，按每页条数向上取整
			int pageSize = (replies + 1 + ppp - 1) / ppp;
			// Example with ppp 10: 25 replies give (25 + 1 + 9) / 10 = 3 pages, and 0 replies give
			// 1 page. A result of zero is raised to one page. Pages are only ever added here,
			// never removed, except by the refresh clear above.
			pageSize = pageSize == 0 ? 1 : pageSize;
			if (pageList.size() < pageSize) {
				for (int m = pageList.size(); m < pageSize; m++) {
					pageList.add(new ArrayList<Post>());
				}
			}
			// An empty post list leaves the current page contents as they were. A missing thread
			// gets the server's message, and anything else gets the generic load failure text.
			if (((ThreadDetailVariables)threadDetail.getVariables()).getPostList() == null
					|| ((ThreadDetailVariables)threadDetail.getVariables()).getPostList().size() == 0) {

				if (threadDetail.getMessage() != null
						&& TextUtils.equals(
								threadDetail.getMessage().getMessageval(),
								"thread_nonexistence")) {
					Utils.showToast(ThreadDetailActivity.this, threadDetail.getMessage()
							.getMessagestr());
				} else {
					Utils.showToast(ThreadDetailActivity.this, R.string.content_load_failure);
				}
			} else {

				// The page's previous posts are replaced, not appended, so reloading a partly
				// filled page does not duplicate posts.
				pageList.get(loadPage - 1).clear();
				pageList.get(loadPage - 1).addAll(((ThreadDetailVariables)threadDetail.getVariables()).getPostList());
			}

			listAdapter.setVariables(threadDetailInfo.getVariables());
			listAdapter.setThread(thread);
			listAdapter.setPageList(pageList);
			listAdapter.notifyDataSetChanged();
			// page is updated before checkHasMore and gotoFloor, so the next and previous buttons
			// step from the page just loaded.
			page = loadPage;

			checkHasMore();

			// Only page 1 loads come from pull-to-refresh or the refresh action, so only they stop
			// the pull indicator and stamp the update time.
			if (loadPage == 1) {
				listView.onRefreshComplete(getResources().getString(
						R.string.pull_to_refresh_update,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date())));
			}

			gotoFloor(loadPage, pid);
		}

		/**
		 * Sets the footer state from how many posts are held across all pages compared with the
		 * thread's total of replies + 1.
		 */
		private void checkHasMore() {
			int count = 0;

			for (List<Post> posts : pageList) {
				count += posts.size();
			}

			// replies excludes the opening post while count includes it, so the thread holds
			// replies + 1 posts and "more" is shown while fewer than that are loaded.
			if (replies + 1 > count) {
				listView.setTag(REQUESTCODE_MORE);
				listviewFootMore.setText(R.string.load_more);
				listviewFootProgress.setVisibility(View.GONE);

				// More to load: the load-more footer is shown at full height, and the no-reply
				// footer is collapsed and removed. Example: 25 replies with 10 posts loaded gives
				// 26 > 10.
				listviewFooter.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, listViewFooterHeight));
				noReplyLine.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 0));
				listView.getRefreshableView().removeFooterView(noReplyLine);
			} else {
				// Everything is loaded and there are no replies. The load-more footer is removed
				// and the "no reply" footer is shown without dividers.
				if (replies == 0) {
					listView.getRefreshableView().removeFooterView(listviewFooter);
					listviewFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
					noReplyLine.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, noReplyLineHeight));
					listviewFooter.setVisibility(View.GONE);
					listView.getRefreshableView().setDividerHeight(0);
					noReplyLine.setVisibility(View.VISIBLE);
				} else {
					listView.getRefreshableView().removeFooterView(noReplyLine);
					listView.getRefreshableView().setDividerHeight(1);
					noReplyLine.setVisibility(View.GONE);
					listviewFooter.setVisibility(View.VISIBLE);
					// Everything is loaded and replies exist. The tag becomes SHARE, so scrolling
					// to the footer no longer triggers loads, and the footer shows the fully
					// loaded text.
					listView.setTag(REQUESTCODE_SHARE);
					listviewFootMore.setText(R.string.load_full);
					listviewFootProgress.setVisibility(View.GONE);
					listviewFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listViewFooterHeight));
					noReplyLine.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
				}
			}
		}

	}
	
	/**
	 * Sends a like for the given thread and, on success, updates that same Thread object, which
	 * the adapter also displays.
	 */
	@SuppressWarnings("rawtypes")
	private class LikeClickListener implements View.OnClickListener {

		private com.obdatia.cdfaner.vo.threaddetail.Thread forum;

		public LikeClickListener(com.obdatia.cdfaner.vo.threaddetail.Thread forum) {
			this.forum = forum;
		}

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(ThreadDetailActivity.this, "Like");

			HttpRequest.like(ThreadDetailActivity.this, "正在添加喜欢",
					forum.getTid(), new AbstractHttpRequestCallBack<CDFanerVO>(ThreadDetailActivity.this) {

						@Override
						public void onSuccess(CDFanerVO cdfaner) {
							// A response without a message gives no feedback at all.
							if (cdfaner.getMessage() != null) {
								if (TextUtils.equals("recommend_succed",
										cdfaner.getMessage().getMessageval())) {
									forum.setLike("1");
									// An empty count becomes "1". Otherwise the number is
									// increased by one, for example "4" becomes "5".
									if (TextUtils.isEmpty(forum.getRecommendAdd())) {
										forum.setRecommendAdd("1");
									} else {
										forum.setRecommendAdd(String
												.valueOf(Integer.valueOf(forum
														.getRecommendAdd()) + 1));
									}
									listAdapter.notifyDataSetChanged();
									bottomIconLike.setImageResource(R.drawable.detail_bottom_icon_like_sel);
								} else if (TextUtils.equals(
										"recommend_duplicate", cdfaner
												.getMessage().getMessageval())) {
									Utils.showToast(ThreadDetailActivity.this,
											R.string.recommend_duplicate);
								} else {
									Utils.showToast(ThreadDetailActivity.this, cdfaner
											.getMessage().getMessagestr());
								}
							}
						}
					});
		}
	}
}
