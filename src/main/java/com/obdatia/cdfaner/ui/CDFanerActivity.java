/*
 * Main tabbed screen of the app: it holds five fragments behind bottom tabs, a sliding board menu,
 * a full-screen zoomable image viewer and a login gate for the notify, post and my tabs. onCreate
 * finds or creates the fragments, shows the notify or square tab depending on the intent, may open
 * a thread detail screen from extras or a "cdfer" URI, then starts the Umeng update check and the
 * ad download. onResume drops the login-only fragments when logged out, loads the board menu once
 * and registers a broadcast receiver that drives the unread badge. Picking a board stores fid, gid
 * and title, which are exposed through getters, and then refreshes the square fragment. Drafts are
 * sent in two steps: images are uploaded in an AsyncTask to get attachment ids, then the text with
 * attachment tags is posted, and any failure marks the draft with send state 4.
 */
package com.obdatia.cdfaner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.BoardAdapter;
import com.obdatia.cdfaner.constants.URLs;
import com.obdatia.cdfaner.fragment.MyFragment;
import com.obdatia.cdfaner.fragment.NotifyFragment;
import com.obdatia.cdfaner.fragment.PostFragment;
import com.obdatia.cdfaner.fragment.SearchIndexFragment;
import com.obdatia.cdfaner.fragment.SquareFragment;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.listener.HttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.UIHelper;
import com.obdatia.cdfaner.util.UploadUtil;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.ContentItem;
import com.obdatia.cdfaner.vo.Draft;
import com.obdatia.cdfaner.vo.NewMessage2;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.indexad.AdVariables;
import com.obdatia.cdfaner.vo.square.Board;
import com.obdatia.cdfaner.vo.square.ForumRecommend;
import com.obdatia.cdfaner.vo.square.SquareVariables;
import com.obdatia.cdfaner.widget.SlideHolder;
import com.obdatia.cdfaner.widget.ZoomImageView;
import com.renvelor.dance.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the tab bar and fragment switching; it also handles its own tab clicks and
 * the "all boards" menu button through onClick.
 */
public class CDFanerActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	private static final String TAG = "CDFanerActivity";
	
	private static final boolean DEBUG = true;

	/**
	 * Tags used when changeFragment adds a fragment and when onCreate looks it up again; each must
	 * stay distinct, or findFragmentByTag would return the wrong tab.
	 */
	private static final String TAG_SQUARE = "tag_square";
	private static final String TAG_NOTIFY = "tag_notify";
	private static final String TAG_POST = "tag_post";
	private static final String TAG_MY = "tag_my";
	private static final String TAG_SEARCH = "tag_setting";

	private LinearLayout tabSquare, tabNotify, tabPost, tabMy, tabSearch;

	private SlideHolder slideHolder;
	private ImageView stubImage;
	private ZoomImageView largeIv;
	private ProgressBar imgLoading;
	private ImageButton btnSaveImg;

	private ListView categoryListView;
	private TextView btnAllCategory;

	/**
	 * Full board list from the server, null until getBoard succeeds; unlike the adapter's list it
	 * still contains the board named "默认".
	 */
	private ArrayList<Board> boardList;

	private BoardAdapter boardAdapter;

	/**
	 * Tab that is highlighted now; changeView reads it to put the normal icon back before
	 * highlighting the next tab.
	 */
	private LinearLayout lastSelectTab;

	/**
	 * "0" for both ids together with the title "聚精彩" is the all-boards state; a menu item click
	 * replaces all three, and btnAllCategory restores these values.
	 */
	private String fid = "0";
	private String gid = "0";

	private String title = "聚精彩";
	
	private FragmentManager fragmentManager;
	
	private SquareFragment squareFragment;
	private NotifyFragment notifyFragment;
	private PostFragment postFragment;
	private MyFragment myFragment;
	private SearchIndexFragment searchIndexFragment;
	
	/**
	 * Handed to UploadUtil.uploadFile2 for every image upload in UploadImageTask.
	 */
	private static Handler mHandler = new Handler();
	
	/**
	 * Each code is used both as the startActivityForResult code and as the target chosen in
	 * goFragment; REQUESTCODE_POST_ACTIVITY is left out in onActivityResult, so returning from
	 * PostActivity does not route to a tab again.
	 */
	public final static int REQUESTCODE_MY = 10001;
	public final static int REQUESTCODE_NOTIFY = 10002;
	public final static int REQUESTCODE_POST = 10003;
	public final static int REQUESTCODE_POST_ACTIVITY = 10004;
	
	private TextView msgNum;
	
	/**
	 * Guards registerReceiver so the receiver is registered on the first onResume only, and lets
	 * onDestroy unregister it only when it was registered.
	 */
	private boolean isRegister = false;
	
	/**
	 * Last fragment passed to changeFragment; onResume and onKeyDown compare it by identity with
	 * the tab fields.
	 */
	private Fragment currentFragment = null;
	
	/**
	 * Volatile because the Timer thread in onKeyDown resets it while the main thread increments
	 * it.
	 */
	private volatile int keyBackClickCount = 0;
	
	public static final String UPDATE_MY_MESSAGE = "update_msg";
	private MsgReceiver msgReceiver = new MsgReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cdfaner);
		fragmentManager = getSupportFragmentManager();
		// After a recreation the fragment manager has restored the tabs added before; they are taken
		// back under their tags, so changeFragment does not add a second copy over them.
		squareFragment = (SquareFragment) fragmentManager.findFragmentByTag(TAG_SQUARE);
		notifyFragment = (NotifyFragment) fragmentManager.findFragmentByTag(TAG_NOTIFY);
		postFragment = (PostFragment) fragmentManager.findFragmentByTag(TAG_POST);
		myFragment = (MyFragment) fragmentManager.findFragmentByTag(TAG_MY);
		searchIndexFragment = (SearchIndexFragment) fragmentManager.findFragmentByTag(TAG_SEARCH);
		if (squareFragment == null) squareFragment = new SquareFragment();
		if (notifyFragment == null) notifyFragment = new NotifyFragment();
		if (postFragment == null) postFragment = new PostFragment();
		if (myFragment == null) myFragment = new MyFragment();
		if (searchIndexFragment == null) searchIndexFragment = new SearchIndexFragment();
		// initView must run before the first changeFragment/changeView pair, because changeView
		// reads the tab views it finds.
		initView();
		// A "msgCenter" extra opens the app on the notify tab; otherwise the square tab is shown.
		if(getIntent().getBooleanExtra("msgCenter", false)){
			changeFragment(notifyFragment, this.TAG_NOTIFY);
			changeView(tabNotify);
		}else{
			changeFragment(squareFragment, this.TAG_SQUARE);
			changeView(tabSquare);
		}
		
		// Thread detail is opened when the "toThreadDetail" extra is set, or when the intent
		// carries a data URI whose scheme is "cdfer"; && binds tighter than ||.
		if (getIntent().getBooleanExtra("toThreadDetail", false) || getIntent().getData() != null && getIntent().getData().getScheme().equals("cdfer")) {
			loadThreadData(getIntent());
		}
		
		// Allows the Umeng update check on any network, not only Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		
		loadAd();
	}

	private void initView() {
		msgNum = (TextView)findViewById(R.id.msg_num);
		// The badge stays hidden until MsgReceiver reports a count above zero.
		msgNum.setVisibility(View.GONE);
		largeIv = (ZoomImageView) findViewById(R.id.large_iv);
		// A single tap closes the viewer with the same steps as the back key in onKeyDown: the
		// bitmap and resource are cleared before hiding, so the large image is no longer held by
		// the view.
		largeIv.setSingleTouchListener(new ZoomImageView.SingleTouchListener() {
			@Override
			public void onSingleTouch() {
				largeIv.setImageBitmap(null);
				largeIv.setImageResource(0);
				largeIv.setVisibility(View.GONE);
				btnSaveImg.setVisibility(View.GONE);
				imgLoading.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(CDFanerActivity.this, R.anim.zoom_exit);
				animation.setDuration(300);
				largeIv.startAnimation(animation);
			}
		});
		stubImage = (ImageView) findViewById(R.id.stub_image);
		// Clickable and focusable, so the viewer takes the touches instead of the views under it.
		largeIv.setClickable(true);
		largeIv.setFocusable(true);
		largeIv.setFocusableInTouchMode(true);
		imgLoading = (ProgressBar) findViewById(R.id.img_loading);

		btnSaveImg = (ImageButton) findViewById(R.id.btn_save_img);

		slideHolder = (SlideHolder) this.findViewById(R.id.slide_holder);
		slideHolder.setDirection(SlideHolder.DIRECTION_LEFT);

		tabSquare = (LinearLayout) this.findViewById(R.id.tab_square);
		tabNotify = (LinearLayout) this.findViewById(R.id.tab_notify);
		tabPost = (LinearLayout) this.findViewById(R.id.tab_post);
		tabMy = (LinearLayout) this.findViewById(R.id.tab_my);
		tabSearch = (LinearLayout) this.findViewById(R.id.tab_search);

		btnAllCategory = (TextView) this.findViewById(R.id.btn_all_category);
		btnAllCategory.setOnClickListener(this);
		categoryListView = (ListView) this.findViewById(R.id.category_list);
		boardAdapter = new BoardAdapter(this);
		// -1 highlights no board, matching the all-boards state that fid, gid and title start in.
		boardAdapter.setSelectedPosition(-1);
		categoryListView.setAdapter(boardAdapter);
		// Positions refer to the adapter's filtered list without the "默认" board, so
		// getItem(position) returns the board the user tapped rather than an entry of boardList.
		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(CDFanerActivity.this, "BoardChanged"); 
				boardAdapter.setSelectedPosition(position);
				boardAdapter.notifyDataSetChanged();
				
				slideHolder.closeImmediately();
				
				Board board = boardAdapter.getItem(position);
				fid = board.getFid();
				gid = board.getGid();
				
				title = board.getName();

				// fid, gid and title are set before this call, so they are already updated when
				// the square fragment refreshes.
				squareFragment.refresh(getResources().getString(R.string.loading_data));
			}
		});

		tabSquare.setOnClickListener(this);
		tabNotify.setOnClickListener(this);
		tabPost.setOnClickListener(this);
		tabMy.setOnClickListener(this);
		tabSearch.setOnClickListener(this);
		
		// Highlights the square tab at start; lastSelectTab is null here, so no tab is reset.
		changeView(tabSquare);
	}
	
	/**
	 * Hides all five fragments in a separate transaction committed before changeFragment's show
	 * transaction.
	 */
	private void hideAllFragment(){
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.hide(squareFragment);
		ft.hide(notifyFragment);
		ft.hide(postFragment);
		ft.hide(myFragment);
		ft.hide(searchIndexFragment);
		// commitAllowingStateLoss lets a tab switch happen after onSaveInstanceState without an
		// exception, at the cost that this change may not be restored.
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * The first time a fragment is shown it is added into R.id.main_fragment under its tag; after
	 * that it is only shown. Errors from add or commit are caught, and currentFragment is set to f
	 * in every case.
	 */
	private void changeFragment(Fragment f, String tag) {
		hideAllFragment();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (f.isAdded()) {
			ft.show(f);
		}else {
			try {
				ft.add(R.id.main_fragment, f, tag);
				ft.show(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try{
			ft.commitAllowingStateLoss();
		}catch(Exception e){
		}
		currentFragment = f;
	}
	
	/**
	 * remove the fragment who need login
	 */
	public void removeNeedLoginFragment(){
		// Only the my, notify and post fragments are removed; square and search stay. After
		// removal isAdded is false, so the next changeFragment adds them again.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if(myFragment.isAdded()){
			ft.remove(myFragment);
		}
		if(notifyFragment.isAdded()){
			ft.remove(notifyFragment);
		}
		if(postFragment.isAdded()){
			ft.remove(postFragment);
		}
		try{
			ft.commitAllowingStateLoss();
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!CDFanerApplication.isLogin()){
			//如果未登录，移除需要登录时才出现的Fragment
			removeNeedLoginFragment();
			// When logged out, the screen falls back to the square tab unless the current fragment
			// is square or search; a null current fragment also falls back.
			if(currentFragment == null || currentFragment != squareFragment && currentFragment != searchIndexFragment){
				//如果当前Fragment需要登录才能访问，改为显示热门fragment
				changeToIndex();
			}
		}
		// Resets the back counter so the exit hint starts over after returning to this screen.
		keyBackClickCount = 0;
		
		// The first resume fetches the boards; later resumes rebuild the menu from the cached
		// list, again leaving out the board named "默认".
		if (boardList == null) {
			getBoard();
		} else {
			ArrayList<Board> menuBoardList = new ArrayList<Board>();
			for (Board board : boardList) {
				if (!StringUtils.equals("默认", board.getName())) {
					menuBoardList.add(board);
				}
			}
			boardAdapter.setBoardList(menuBoardList);
			boardAdapter.notifyDataSetChanged();
		}
		// Registered once and kept until onDestroy, so the badge is also updated while the
		// activity is paused.
		if(!isRegister){
			register();
			isRegister = true;
		}
	}
	
	private void register(){
		final IntentFilter intentFilter = new IntentFilter(UPDATE_MY_MESSAGE);
		registerReceiver(msgReceiver, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is handled in this order: close the image viewer, then close the slide menu, then
		// double-press exit on the square tab, else return to the square tab; returning true marks
		// the key as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (largeIv.isShown()) {
				largeIv.setImageBitmap(null);
				largeIv.setImageResource(0);
				largeIv.setVisibility(View.GONE);
				btnSaveImg.setVisibility(View.GONE);
				imgLoading.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(CDFanerActivity.this, R.anim.zoom_exit);
				animation.setDuration(300);
				largeIv.startAnimation(animation);
				return result;
			} 
			if (slideHolder.isOpened()) {
				slideHolder.close();
				return result;
			} 
			if(currentFragment == squareFragment){
				// The first back press on the square tab shows a hint and starts a 3 second timer
				// that resets the count; a second press inside that window exits. The reset runs
				// on the Timer thread, not the main thread, and then ends that thread.
				switch(keyBackClickCount++){
				case 0:
					Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();
					final Timer timer = new Timer(); 
			        timer.schedule(new TimerTask(){
			             @Override
			             public void run() {
			                 keyBackClickCount = 0;
			                 timer.cancel();
			             }
			        }, 3000);
					break;
				case 1:
					UIHelper.Exit(this);
					break;
				}
			}else{
				// On any other tab, back goes to the square tab instead of leaving the app.
				changeToIndex();
			}
		} else {
			// Keys other than back are passed to the superclass, whose result is returned.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Shows the square tab and enables the slide menu again; the search, notify and my tabs
	 * disable it.
	 */
	public void changeToIndex(){
		changeFragment(squareFragment, this.TAG_SQUARE);
		changeView(tabSquare);
		slideHolder.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when onResume registered the receiver, and clears the flag.
		if(isRegister){
			unregisterReceiver(msgReceiver);
			isRegister = false;
		}
	}

	@Override
	public void onClick(View v) {
		// The notify, post and my tabs go through the login check; square and search switch
		// directly.
		if (v == tabSquare) {
			changeToIndex();
		} else if (v == tabNotify) {//通知界面要检查用户身份
			isLoginAndGoLogin(REQUESTCODE_NOTIFY);
		} else if (v == tabPost) {//发帖界面要检查用户身份
			isLoginAndGoLogin(REQUESTCODE_POST);
		} else if (v == tabMy) {//我的界面要检查用户身份
			isLoginAndGoLogin(REQUESTCODE_MY);
		} else if (v == tabSearch) {
			changeFragment(searchIndexFragment, this.TAG_SEARCH);
			changeView(tabSearch);
			slideHolder.setEnabled(false);
		} else if(v == btnAllCategory){
			// Resets to the all-boards state with the same values the fields start with, clears
			// the menu highlight and refreshes the square fragment.
			MobclickAgent.onEvent(this, "BoardChanged"); 
			fid = "0";
			gid = "0";
			title = "聚精彩";
			boardAdapter.setSelectedPosition(-1);
			boardAdapter.notifyDataSetChanged();
			slideHolder.closeImmediately();
			squareFragment.refresh(getResources().getString(R.string.loading_data));
		}
	}
	
	/**
	 * Each tab LinearLayout must have an ImageView at child 0 and a TextView at child 1. Example:
	 * going from tabSquare to tabMy puts icon_tab_square on the square tab and icon_tab_my_sel on
	 * the my tab and moves the selected text state. A null view only clears the old tab.
	 */
	private void changeView(LinearLayout view){
		if (lastSelectTab != null) {
			ImageView imageView = (ImageView) lastSelectTab.getChildAt(0);
			TextView textView = (TextView) lastSelectTab.getChildAt(1);
			int icon = 0;
			if (lastSelectTab == tabSquare) {
				icon = R.drawable.icon_tab_square;
			} else if (lastSelectTab == tabNotify) {
				icon = R.drawable.icon_tab_notify;
			} else if (lastSelectTab == tabPost) {
				icon = R.drawable.icon_tab_post;
			} else if (lastSelectTab == tabMy) {
				icon = R.drawable.icon_tab_my;
			} else if (lastSelectTab == tabSearch) {
				icon = R.drawable.icon_tab_search;
			}
			if (icon != 0) {
				imageView.setBackgroundResource(icon);
			}
			textView.setSelected(false);
		}

		if (view != null) {
			ImageView imageView = (ImageView) view.getChildAt(0);
			TextView textView = (TextView) view.getChildAt(1);
			int icon = 0;
			if (view == tabSquare) {
				icon = R.drawable.icon_tab_square_sel;
			} else if (view == tabNotify) {
				icon = R.drawable.icon_tab_notify_sel;
			} else if (view == tabPost) {
				icon = R.drawable.icon_tab_post_sel;
			} else if (view == tabMy) {
				icon = R.drawable.icon_tab_my_sel;
			} else if (view == tabSearch) {
				icon = R.drawable.icon_tab_search_sel;
			}
			if (icon != 0) {
				imageView.setBackgroundResource(icon);
			}
			textView.setSelected(true);
		}
		lastSelectTab = view;
	}

	public SlideHolder getSlideHoder() {
		return slideHolder;
	}

	/**
	 * On success the list is stored both here and in the application, and the menu gets the list
	 * without "默认".
	 */
	private void getBoard() {
		HttpRequest.getBoard(this, null, new HttpRequestCallBack<CDFanerVO>() {
			@Override
			public void onSuccess(CDFanerVO cdfaner) {
				// The response variables are cast to SquareVariables, the board response type.
				SquareVariables variables = (SquareVariables) cdfaner.getVariables();
				boardList = (ArrayList<Board>) variables.getBoardList();
				CDFanerApplication.setBoardList(boardList);
				
				ArrayList<Board> menuBoardList = new ArrayList<Board>();
				for (Board board : boardList) {
					if (!StringUtils.equals("默认", board.getName())) {
						menuBoardList.add(board);
					}
				}
				
				boardAdapter.setBoardList(menuBoardList);
				boardAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				// boardList stays null, so the next onResume asks for the boards again.
			}

		});
	}
	
	public String getBoardTitle(){
		return this.title;
	}
	
	public void setBoardTitle(String title) {
		this.title = title;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	/**
	 * The viewer is shown and animated at once, while the large image loads with memory and disc
	 * caching; the small image from the disc cache stands in until the load ends.
	 */
	public void showImage(String imageUrl, final String smallImgUrl) {
		largeIv.setVisibility(View.VISIBLE);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().resetViewBeforeLoading().canDownLoad(true).build();
		ImageLoader.getInstance().displayImage(imageUrl,
				largeIv, options,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						imgLoading.setVisibility(View.VISIBLE);
						stubImage.setVisibility(View.VISIBLE);
						
						// If the small image is not in the disc cache or cannot be decoded,
						// including out of memory, the stub is cleared instead.
						try {
							stubImage.setImageBitmap(BitmapFactory.decodeFile(ImageLoader.getInstance().getDiscCache().get(smallImgUrl).getAbsolutePath()));
						} catch (Exception | OutOfMemoryError e) {
							stubImage.setImageResource(0);
						} 
					}
					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						// On failure a toast is shown and the viewer, stub and progress bar are
						// hidden.
						Utils.showToast(CDFanerActivity.this, "图片加载失败");
						System.gc();
						imgLoading.setVisibility(View.GONE);
						largeIv.setVisibility(View.GONE);
						stubImage.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
						imgLoading.setVisibility(View.GONE);
						stubImage.setVisibility(View.GONE);
						// The save button is shown only if the viewer is still visible, since a
						// tap or back may have closed it during the load; the listener saves the
						// bitmap that was loaded.
						if (largeIv.isShown()) {
							btnSaveImg.setVisibility(View.VISIBLE);
							btnSaveImg.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIHelper.saveImage(CDFanerActivity.this, loadedImage);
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
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
		animation.setDuration(300);
		largeIv.startAnimation(animation);
	}
	
	/**
	 * 判断用户是否已登录
	 * 通知界面 （需登录用户才可以访问)
	 *    |
	 * 发帖界面（需登录用户才可以访问
	 *  　｜
	 * 我的界面（需登录用户才可以访问）
	 */
	private void isLoginAndGoLogin(int requestCode){
		// When logged out, LoginActivity is started with the same request code, so
		// onActivityResult can go on to the requested tab after login.
		if(CDFanerApplication.isLogin()){
			goFragment(requestCode);
		}else{
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * requestCode:用户进行操作时的requestCode
	 * 1.通知界面的请求值是REQUESTCODE_NOTIFY
	 * 2.发帖界面的请求值是REQUESTCODE_POST
	 * 3.我的界面的请求值是REQUESTCODE_MY
	 */
	private void goFragment(int requestCode){
		switch(requestCode){
		case REQUESTCODE_MY:
			changeFragment(myFragment, this.TAG_MY);
			changeView(tabMy);
			slideHolder.setEnabled(false);
			break;
			
		case REQUESTCODE_NOTIFY:
			changeFragment(notifyFragment, this.TAG_NOTIFY);
			changeView(tabNotify);
			slideHolder.setEnabled(false);
			// Opening the notify tab hides the unread badge.
			msgNum.setVisibility(View.GONE);
			break;
			
		// The post tab does not switch fragments or highlight; it opens PostActivity with its own
		// request code.
		case REQUESTCODE_POST:
			Intent intent = new Intent(this, PostActivity.class);
			startActivityForResult(intent, REQUESTCODE_POST_ACTIVITY);
			break;
		}
	}
	
	/**
	 * 调用startActivityForResult发起的回调函数
	 * 1.成功登录后的回调，通知两个Fragment登录成功了
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other RESULT_OK comes back from LoginActivity: both login-dependent fragments are
		// told, and goFragment opens the tab the user asked for. Codes unknown to goFragment do
		// nothing there.
		if(resultCode == RESULT_OK && REQUESTCODE_POST_ACTIVITY != requestCode) {
			notifyFragment.newLogin();
			myFragment.newLogin();
			goFragment(requestCode);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Same routing as onCreate, for an intent delivered to the running instance.
		if(intent.getBooleanExtra("msgCenter", false)){
			changeFragment(notifyFragment, this.TAG_NOTIFY);
			changeView(tabNotify);
		}else{
			changeFragment(squareFragment, this.TAG_SQUARE);
			changeView(tabSquare);
		}
		if (intent.getBooleanExtra("toThreadDetail", false) || (intent.getData() != null && intent.getData().getScheme().equals("cdfer"))) {
			loadThreadData(intent);
		}
	}
	
	private void loadThreadData(Intent i) {
		// From a URI the tid is the last path segment and pid stays "0"; for example a path ending
		// in "/123" gives tid "123". Without a URI both come from extras, and pid may be null.
		String tid = null, pid = "0";
		//web参数
		Uri data = i.getData();
		if (data != null) {
			List<String> list = data.getPathSegments();
			if (list != null && list.size() > 0) {
				tid = list.get(list.size() - 1);
			}
		} else {
			tid = i.getStringExtra("tid");
			pid = i.getStringExtra("pid");
		}
		Log.d(TAG, "tid:" + tid + ";pid:" + pid);
		
		Log.d(TAG, "extras:" + i.getExtras());
		Log.d(TAG, "data:" + i.getData());
		
		final String finalTid = tid;
		final String finalPid = pid;
		// Without a post id the detail screen opens on page 1 directly; with one, the server is
		// asked which floor the post is on.
		if (TextUtils.isEmpty(pid) || pid.equals("0")) {
			Intent detailIntent = new Intent(this, ThreadDetailActivity.class);
			detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			detailIntent.putExtra("tid", finalTid);
			detailIntent.putExtra("pid", finalPid);
			detailIntent.putExtra("page", 1);
			startActivity(detailIntent);
		} else {
			HttpRequest.getTidPage(this, "正在获取帖子数据，请稍候...", tid, pid, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(org.json.JSONObject response) {
					super.onSuccess(response);
					CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
					CDFanerVO.convertJsonToCDFanerVO(CDFanerActivity.this, response, cdfaner, new JsonToVariables<Variables>() {
						@Override
						public Variables getVariableInstance() {
							return new Variables();
						}
						@Override
						public Variables convert(Variables obj, JSONObject variablesJson) {
							// The detail screen is opened only when the response has "floor"; a
							// floor of 0 becomes page 1, and a JSONException keeps page 1.
							if (variablesJson.has("floor")) {
								int page = 1;
								try {
									page = Integer.valueOf(variablesJson.getString("floor"));
									if (page == 0) page = 1;
								} catch (JSONException e){
								}
								Intent detailIntent = new Intent(CDFanerActivity.this, ThreadDetailActivity.class);
								detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								detailIntent.putExtra("tid", finalTid);
								detailIntent.putExtra("pid", finalPid);
								detailIntent.putExtra("page", page);
								startActivity(detailIntent);						
							}
							return obj;
						}
					});
				}
			});
		}
	}

	/**
	 * 新消息广播接收器
	 */
	class MsgReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the NewMessage2 from the "newmessage2" extra and passes it to the notify
			// fragment; the badge shows allcount when it is above zero, for example 3 shows "3".
			NewMessage2 msg = (NewMessage2)intent.getSerializableExtra("newmessage2");
			if(notifyFragment != null){
				notifyFragment.setMessageNum(msg);
			}
			if(msg.getAllcount()>0){
				msgNum.setVisibility(View.VISIBLE);
				msgNum.setText(String.valueOf(msg.getAllcount()));
			}else{
				msgNum.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends every draft returned by Draft.getNeedSendDrafts, but only while logged in with login
	 * info present.
	 */
	private void newThread() {
		if(CDFanerApplication.isLogin() && ((CDFanerApplication) getApplicationContext()).getLoginInfo() != null){
			ArrayList<Draft> draftList = Draft.getNeedSendDrafts(this);
			if(draftList != null && draftList.size() > 0){
				for(Draft draft:draftList){
					send(draft);
				}
			}else{
				Log.d(TAG, "无帖子可发送...");
			}
		}
	}

	/**
	 * Only images without an attachment id are uploaded, so ids saved by an earlier partial upload
	 * are not sent again.
	 */
	private void send(Draft draft) {
		if (!CDFanerApplication.isLogin() || ((CDFanerApplication) getApplicationContext()).getLoginInfo() == null) {
			return;
		}
		Log.d(TAG, "发送帖子...");
		ArrayList<ContentItem> itemList = ContentItem.getDraftItemList(this, draft.getId());
		ArrayList<ContentItem> imageList = new ArrayList<ContentItem>();
		for (ContentItem item : itemList) {
			if (item.getType() == ContentItem.TYPE_IMAGE && TextUtils.isEmpty(item.getAttachmentId())) {
				imageList.add(item);
			}
		}
		if (imageList.size() > 0) {
			//需要上传图片
			new UploadImageTask(draft, itemList).execute(imageList.toArray(new ContentItem[imageList.size()]));
		} else {
			//图片已全部上传，发送文字，获取发送结果
			String text = constuctText(itemList);
			sendText(draft, text, itemList);
		}
	}
	
	/**
	 * Builds the message in list order from text items and uploaded images; an image with id 42
	 * becomes "[align=center][attachimg]42[/attachimg][/align]", and images without an id are
	 * skipped.
	 */
	private String constuctText(ArrayList<ContentItem> contentList) {
		StringBuilder sb = new StringBuilder();
		for (ContentItem item : contentList) {
			if (item.getType() == ContentItem.TYPE_TEXT) {
				sb.append(item.getContent());
			}
			if (item.getType() == ContentItem.TYPE_IMAGE && !TextUtils.isEmpty(item.getAttachmentId())) {
				sb.append("[align=center][attachimg]").append(item.getAttachmentId()).append("[/attachimg][/align]");
			}
		}
		return sb.toString();
	}
	
	private void sendText(final Draft draft, String text, final ArrayList<ContentItem> contentList) {
		Variables variables = ((CDFanerApplication) getApplication()).getLoginInfo().getVariables();
		Map<String, String> map = new HashMap<String, String>();
		// sortid is sent only when set; the other fields are always sent, with formhash taken from
		// the login info.
		if (!TextUtils.isEmpty(draft.getSortid())) {
			map.put("sortid", draft.getSortid());
		}
		map.put("formhash", variables.getFormhash());
		map.put("typeid", draft.getTypeid());
		map.put("fid", draft.getFid());
		map.put("subject", draft.getTitle());
		map.put("message", text);
		// Adds an empty description field per uploaded image, keyed like
		// attachnew[42][description].
		for (ContentItem item : contentList) {
			if (item.getType() == ContentItem.TYPE_IMAGE && !TextUtils.isEmpty(item.getAttachmentId())) {
				map.put("attachnew[" + item.getAttachmentId() + "][description]", "");
			}
		}
		
		HttpRequest.newThread(this, null, map, new AbstractHttpRequestCallBack<CDFanerVO>(this) {
			
			@Override
			public void onSuccess(CDFanerVO cdFaner) {
				// Only "post_newthread_mod_succeed" and "post_newthread_succeed" count as success;
				// a missing or empty message value and every other value count as an error.
				boolean sendError = false;
				if (cdFaner.getMessage() == null) {
					sendError = true;
				} else if (TextUtils.isEmpty(cdFaner.getMessage().getMessageval())) {
					sendError = true;
				} else if (cdFaner.getMessage().getMessageval().startsWith("replyperm_login_nopermission")) {
					((CDFanerApplication) getApplication()).setLoginInfo(null);
					HttpRequest.removeCookie();
					sendError = true;
				} else if (TextUtils.equals("post_sort_isnull", cdFaner.getMessage().getMessageval())) {
					sendError = true;
				} else if (TextUtils.equals("post_newthread_mod_succeed", cdFaner.getMessage().getMessageval())) {
				} else if (TextUtils.equals(cdFaner.getMessage().getMessageval(), "post_newthread_succeed")) {
				} else if (!TextUtils.isEmpty(cdFaner.getMessage().getMessagestr())) {
					sendError = true;
				} else {
					sendError = true;
				}
				// An error marks the draft with send state 4 and saves it; success deletes its
				// content items first, then the draft.
				if (sendError) {
					draft.setSendState(4);
					Draft.update(CDFanerActivity.this, draft);
				} else {
					ContentItem.deleteByDraftsId(CDFanerActivity.this, draft.getId());
					Draft.delete(CDFanerActivity.this, draft.getId());
				}
			}
			
			@Override
			public void onFailure(String errorMsg) {
				// On a request failure the draft is left as it was.
				super.onFailure(errorMsg);
			}
		});
	}
	
	/**
	 * Uploads the draft's pending images one by one in the background and counts failures;
	 * onPostExecute then either marks the draft or posts its text.
	 */
	private class UploadImageTask extends AsyncTask<ContentItem, Void, Boolean> {
		
		private int failNum = 0;
		
		private Draft draft = null;
		
		private ArrayList<ContentItem> itemList;
		
		public UploadImageTask(Draft draft, ArrayList<ContentItem> itemList) {
			this.draft = draft;
			this.itemList = itemList;
		}
		
		@Override
		protected Boolean doInBackground(ContentItem... params) {
			Variables variables = ((CDFanerApplication) getApplication()).getLoginInfo().getVariables();
			Map<String, String> map = new HashMap<String, String>();
			map.put("hash", variables.getHash());
			map.put("uid", variables.getMemberUid());
			for(ContentItem contentItem:params) {
				String content = UploadUtil.uploadFile2(new File(contentItem.getUrl()), map,
						URLs.POST_IMAGE, mHandler);
				Log.d(TAG, "uploadImage:(" + contentItem.getUrl() + ")" + content);
				
				if (TextUtils.isEmpty(content)) {
					content = "";
				}
				// 返回格式以 "|" 分隔，第 2 段为状态码，第 3 段为附件 id
				String[] fields = content.split("\\|");
				// A success needs exactly five fields, status "0" and an id that is neither empty
				// nor "0"; for example "a|0|42|b|c" gives id 42. Each id is saved to the database
				// at once, so it is kept even if a later image fails.
				if (fields.length == 5) {
					if (TextUtils.equals(fields[1], "0") && !TextUtils.isEmpty(fields[2]) && !TextUtils.equals(fields[2], "0")) {
						contentItem.setAttachmentId(fields[2]);
						ContentItem.updateContentItem(CDFanerActivity.this, contentItem);
					} else {
						failNum ++;
					}
				} else {
					failNum ++;
				}
			}
			// Always returns true; the outcome is decided by failNum in onPostExecute.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// One failed image marks the whole draft with send state 4. Otherwise the text is
			// built from itemList, whose image items are the same objects that received their
			// attachment ids during the upload.
			if (failNum > 0) {
				draft.setSendState(4);
				Draft.update(CDFanerActivity.this, draft);
			} else {
				sendText(draft, constuctText(itemList), itemList);
			}
		}
	}
	
	private void loadAd() {
		HttpRequest.getIndexAd(this, new AbstractHttpRequestCallBack<CDFanerVO>(this) {
			
			@Override
			public void onSuccess(CDFanerVO cdfaner) {
				@SuppressWarnings("unchecked")
				CDFanerVO<AdVariables> adInfo = cdfaner;
				// Only the first recommendation is used; with an empty or missing list nothing is
				// written and the stored values stay as they were.
				if (adInfo != null && adInfo.getVariables() != null
						&& adInfo.getVariables().getForumRecommendList() != null
						&& adInfo.getVariables().getForumRecommendList().size() > 0) {
					ForumRecommend ad = adInfo.getVariables().getForumRecommendList().get(0);
					SharedPreferences sp = getSharedPreferences("ad", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("pic_url", ad.getPic());
					// Both dates are converted with Long.valueOf and multiplied by 1000 before
					// storing, so 1500 is stored as 1500000.
					editor.putLong("enddate", Long.valueOf(ad.getEnddate()) * 1000);
					editor.putLong("startdate", Long.valueOf(ad.getStartdate()) * 1000);
					editor.commit();
					// Loads the ad picture into the image loader's cache with no listener, so it
					// is ready when it is shown later.
					ImageLoader.getInstance().loadImage(ad.getPic(), null);
				}
			}
		});
	}

}
