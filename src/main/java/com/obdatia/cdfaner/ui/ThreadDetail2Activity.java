/*
 * Pages through the posts of one thread in an expandable list where group i holds page i+1.
 * pageList is shared by reference with the adapter, so callbacks fill its inner lists and then
 * call notifyDataSetChanged. loadData either reuses a page already held in full or requests it;
 * RequestCallBack sizes pageList from the reply count, stores the posts, scrolls to the group and
 * sets the footer state that the scroll listener reads from the list's tag. currentPage is the
 * next page the scroll-to-bottom loader fetches, and pull-to-refresh starts over from page 1.
 */
package com.obdatia.cdfaner.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.obdatia.cdfaner.adapter.ThreadDetail2Adapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.cdfaner.vo.threaddetail.ThreadDetailVariables;
import com.obdatia.cdfaner.widget.ExtendedTextView;
import com.renvelor.dance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ThreadDetail2Activity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ThreadDetailActivity";

	private static final boolean DEBUG = true;


	private PullToRefreshExpandableListView listView;
	private ThreadDetail2Adapter listAdapter;
	private View listviewFooter;
	private TextView listviewFootMore;
	private ProgressBar listviewFootProgress;

	private ImageButton btnBack;
	private ImageButton btnMore;
	private LinearLayout replyBar;

	private String tid;
	private String pid;
	
	private String title;
	private int page = 1;
	/**
	 * ppp is the page size sent with each request and the length a page must reach to count as
	 * complete, both for cache reuse in loadData and for advancing currentPage.
	 */
	private int ppp = 10;
	
	/**
	 * One inner list per page at index page - 1; onSuccess pads it with empty lists up to the page
	 * count, so an entry can exist before its posts are loaded.
	 */
	private List<List<Post>> pageList = new ArrayList<List<Post>>();
	private com.obdatia.cdfaner.vo.threaddetail.Thread thread = null;
	private int replies = 0;
	private CDFanerVO<ThreadDetailVariables> threadDetailInfo;
	
	private LinearLayout noReplyLine;
	
	private int currentPage = 1;
	private boolean refresh = false;
	
	public static final int REQUESTCODE_REPLY = 10001;
	
	/**
	 * Lets the adapter's text views jump to a post on another page; it goes through loadData, so a
	 * page already held in full is shown without a request.
	 */
	private ExtendedTextView.PostChange postChange = new ExtendedTextView.PostChange(){
		public void changePost(int page, String pid) {
			loadData(page, pid);
		}			
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		tid = getIntent().getStringExtra("tid");
		title = getIntent().getStringExtra("title");
		page = getIntent().getIntExtra("page", 1);
		pid = getIntent().getStringExtra("pid");

		initView();
	}

	private void initView() {
		noReplyLine = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.no_reply_view, null);
		replyBar = (LinearLayout) findViewById(R.id.reply_bar);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		listView = (PullToRefreshExpandableListView) findViewById(R.id.listview);

		// listview FooterView set
		listviewFooter = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listviewFootMore = (TextView) listviewFooter
				.findViewById(R.id.listview_foot_more);
		listviewFootProgress = (ProgressBar) listviewFooter
				.findViewById(R.id.listview_foot_progress);
		
		// Order matters: listviewFooter is added before noReplyLine, so at the bottom it sits one
		// position above the last visible item, which the scroll check relies on.
		listView.getRefreshableView().addFooterView(listviewFooter);
		listView.getRefreshableView().addFooterView(noReplyLine);

		listAdapter = new ThreadDetail2Adapter(this);
		listAdapter.setPageList(pageList);
		listAdapter.setTid(tid);
		listAdapter.setPostChange(postChange);
		
		listView.getRefreshableView().setAdapter(listAdapter);
		
		// ListView隐藏折叠菜单
		listView.getRefreshableView().setGroupIndicator(null);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				// The flag makes loadData skip the cache and tells onSuccess to drop all held
				// pages before storing page 1.
				refresh = true;
				loadData(1, "");
			}
		});
		
		listView.getRefreshableView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (!listView.getRefreshableView().isGroupExpanded(groupPosition)) {
					// Only an expanding group triggers a load, and only when its page holds fewer
					// than ppp posts, e.g. group 2 with 7 posts calls loadData(3, ""). Returning
					// false lets the list still expand the group itself.
					if (pageList.get(groupPosition) == null || pageList.get(groupPosition).size() < ppp) {
						loadData(groupPosition + 1, "");
					} 
				}
				return false;
			}
		});
		
		// 设置滚动监听事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Once currentPage is past the number of known pages there is nothing further to
				// page in.
				if (null == pageList || currentPage > pageList.size()) {
					return;
				}

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(listviewFooter) == view
							.getLastVisiblePosition() - 1)
						scrollEnd = true;
				} catch (Exception e) {
				}

				// 10002: 可加载更多, 10001: 加载中
				int lvDataState = StringUtils.toInt(listView.getTag());
				if (scrollEnd && lvDataState == 10002) {
					// Switching the tag to 10001 before the request keeps further scroll events
					// from starting a second load; checkHasMore sets it again after a success.
					listView.setTag(10001);
					listviewFootMore.setText(R.string.loading_data);
					listviewFootProgress.setVisibility(View.VISIBLE);
					
					// A null pid makes gotoFloor select the first post of the loaded group.
					loadData(currentPage, null);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		btnMore.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		replyBar.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (pageList.size() == 0) {
			loadData(page, pid);
		}
	}
	
	// 加载浏览主题
	private void loadData(int loadPage, String pid){
		loadData(loadPage, pid, false);
	}
	
	// 加载浏览主题
	private void loadData(int loadPage, String pid, boolean isReply) {
		int groupPosition = loadPage - 1;
		// A request is made unless the page is already held in full: with ppp 10, page 3 holding
		// 10 posts just scrolls to it, while 0 or 7 posts are fetched again. Refresh and reply
		// loads always fetch.
		if (refresh || isReply || pageList == null || pageList.size() < loadPage || pageList.get(groupPosition) == null || pageList.get(groupPosition).size() < 1 || pageList.get(groupPosition).size() != ppp) {
			String message = refresh ? "" : getResources().getString(R.string.loading_data);
			HttpRequest.getThreadDetail(this, isReply ? "正在刷新列表..." : message,
					loadPage, tid, ppp, new RequestCallBack(this, loadPage, pid));
		} else {
			gotoFloor(pid, groupPosition);
		}
	}
	
	private void gotoFloor(String pid, int groupPosition) {
		if (!TextUtils.isEmpty(pid)) {
			// Expands the group so the chosen child exists in the list before it is selected; a
			// pid not found in the page falls back to child 0.
			listView.getRefreshableView().expandGroup(groupPosition);
			int childPosition = getChildPosition(groupPosition, pid);
			listView.getRefreshableView().setSelectedChild(groupPosition, childPosition, true);
		} else {
			listView.getRefreshableView().setSelectedChild(groupPosition, 0, true);
		}
	}
	
	private int getChildPosition(int groupPosition, String pid) {
		if (pageList == null || pageList.get(groupPosition) == null || pageList.get(groupPosition).size() == 0) {
			return 0;
		}
		
		List<Post> postList = pageList.get(groupPosition);
		for (int i = 0; i < postList.size(); i++) {
			if (TextUtils.equals(pid, postList.get(i).getPid())) {
				return i;
			}
		}
		return 0;
	}

	private class RequestCallBack extends
			AbstractHttpRequestCallBack<CDFanerVO> {

		private int loadPage;
		private String pid;

		public RequestCallBack(Context context, int loadPage, String pid) {
			super(context);
			this.loadPage = loadPage;
			this.pid = pid;
		}

		@Override
		public void onFailure(String failureMsg) {
			super.onFailure(failureMsg);
			// Clearing refresh here means a failed pull-to-refresh leaves the held pages
			// untouched, and the next load uses the cache again.
			refresh = false;
			listView.onRefreshComplete();
		}

		@Override
		public void onSuccess(CDFanerVO threadDetail) {
			threadDetailInfo = threadDetail;
			
			thread = threadDetailInfo
					.getVariables().getThread();

			
			if (thread != null) {
				title = thread.getSubject();
			}
			
			if (thread == null) {
				replies = 0;
			} else {
				try {
					// A missing or non-numeric reply count is treated as no replies.
					replies = Integer.valueOf(thread.getReplies());
				}catch(Exception e){
					replies = 0;
				}
			}
			
			//下拉刷新处理
			//refresh表示请求下拉刷新的数据
			if(refresh){
				// Pages are cleared before the page count is computed below, so the padding loop
				// rebuilds every group from empty.
				pageList.clear();
				currentPage = 1;
				
				//listview停止刷新
				refresh = false;
				listView.onRefreshComplete(getResources().getString(R.string.pull_to_refresh_update,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			}
			
			// Ceiling of (replies + 1) / ppp, the +1 counting the opening post: 25 replies with
			// ppp 10 gives 35 / 10 = 3 pages, 0 replies gives 1. The zero guard keeps at least one
			// group if the count is negative.
			int pageSize = (replies + 1 + ppp - 1) / ppp;
			if (pageSize == 0) {
				pageSize = 1;
			}
			if (pageList.size() < pageSize) {
				for (int m = pageList.size(); m < pageSize; m++) {
					pageList.add(new ArrayList<Post>());
				}
			}
			if (threadDetailInfo.getVariables()
					.getPostList() == null
					|| threadDetailInfo.getVariables()
							.getPostList().size() == 0) {
				if (threadDetail.getMessage() != null && TextUtils.equals(threadDetail.getMessage().getMessageval(), "thread_nonexistence")) {
					Utils.showToast(ThreadDetail2Activity.this, threadDetail.getMessage().getMessagestr());
				} else {
					Utils.showToast(ThreadDetail2Activity.this,
						R.string.content_load_failure);
				}
			} else {
				// Replaces the page's posts instead of appending, so reloading a partial page does
				// not duplicate posts.
				pageList.get(loadPage - 1).clear();
				pageList.get(loadPage - 1).addAll(threadDetailInfo.getVariables().getPostList());
			}
			if (replies == 0) {
				listView.getRefreshableView().setDividerHeight(0);
				noReplyLine.setVisibility(View.VISIBLE);
			} else {
				listView.getRefreshableView().setDividerHeight(1);
				noReplyLine.setVisibility(View.GONE);
			}
			
			listAdapter.setVariables(threadDetailInfo
					.getVariables());
			
			listAdapter.setThread(thread);
			
			listAdapter.notifyDataSetChanged();
			// Expanding here covers gotoFloor's no-pid branch, which selects the first child
			// without expanding.
			listView.getRefreshableView().expandGroup(loadPage - 1);
			// Uses the pid passed to the request, not the outer pid field from the intent.
			gotoFloor(pid, loadPage - 1);
			
			checkHasMore();
			// Advances the paging cursor only when the page just loaded is the current one and it
			// is full (ppp posts).
			if (loadPage == currentPage && pageList.get(loadPage - 1).size() == ppp) {
				// E.g. page 1 loading 10 posts while currentPage is 1 moves it to 2, so the next
				// scroll to the bottom loads page 2; a short last page leaves it in place.
				currentPage++;
			}
		}
		
		// 判断是否有下一页数据
		private void checkHasMore() {
			// Counts every held post; fewer than replies plus the opening post means more pages to
			// load.
			int count = 0;
			for (List<Post> postList : pageList) {
				count += postList.size();
			}
			
			// E.g. 25 replies with pages 1 and 2 held gives 20 < 26, so more can be loaded; with
			// all 26 held it falls through to the later branches.
			if (replies + 1 > count) {
				// 可加载更多
				listView.setTag(10002);
				listviewFootMore.setText(R.string.load_more);
				listviewFootProgress.setVisibility(View.GONE);
			}
			else if(replies == 0){
				//没有评论
				listviewFooter.setVisibility(View.GONE);
				listView.getRefreshableView().setDividerHeight(0);
				noReplyLine.setVisibility(View.VISIBLE);
			}
			else {
				listView.getRefreshableView().setDividerHeight(1);
				noReplyLine.setVisibility(View.GONE);

				// 数据已经全部加载
				listviewFooter.setVisibility(View.VISIBLE);
				// Any tag other than 10002 stops the scroll listener from starting a load.
				listView.setTag(10003);
				listviewFootMore.setText(R.string.load_full);
				listviewFootProgress.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnMore) {

		} else if (v == replyBar) {
			// 回复列表
			if (threadDetailInfo != null && thread != null) {
				Intent intent = new Intent(this, ReplyActivity.class);
				intent.putExtra("variables", threadDetailInfo.getVariables());
				startActivity(intent);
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
		Log.d(TAG, "onNewIntent:" + intent.getExtras());
		String mTid = intent.getStringExtra("tid");
		String mPid = intent.getStringExtra("pid");
		int mPage = intent.getIntExtra("page", 1);
		// The same thread is kept and only the page and post change; another thread opens a fresh
		// instance of this activity in a new task with the same extras.
		if(TextUtils.equals(mTid, tid)){
			loadData(mPage, mPid);
		}else{
			Intent intent2 = new Intent(this, ThreadDetail2Activity.class);
			intent2.putExtras(intent.getExtras());
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent2);
		}
	}
}
