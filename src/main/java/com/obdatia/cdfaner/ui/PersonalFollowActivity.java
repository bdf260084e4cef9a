/*
 * Lists the users that a given uid follows, or the users that follow it, depending on the
 * is_following extra, in a pull-to-refresh list with a load-more footer. The first page loads in
 * onResume while no response is held. Further pages load when the footer scrolls into view, and a
 * refresh reloads page 1 and replaces the list. Every response goes through RequestCallBack, which
 * appends the users, stores the total count, advances page and sets a state code in the list's tag
 * that the scroll listener reads. Tapping a row opens that user's personal page, and
 * FollowActionImp follows or unfollows a row's user, refreshing the list after an unfollow.
 */
package com.obdatia.cdfaner.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.FollowAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.follow.FollowUser;
import com.obdatia.cdfaner.vo.follow.FollowVariables;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.renvelor.dance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 粉丝(我的关注)
 */
public class PersonalFollowActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton btnRefresh;
	private PullToRefreshListView listview;
	private FollowAdapter adapter;
	/**
	 * Collects every page received so far. The adapter is given this same list after each
	 * response.
	 */
	private ArrayList<FollowUser> userList = new ArrayList<FollowUser>();
	private CDFanerVO<FollowVariables> followInfo;
	/**
	 * Picks the endpoint and which FollowUser field names the listed user: followuid when listing
	 * followings, uid otherwise.
	 */
	private boolean isFollowing;
	private String uid;
	private String title;
	/**
	 * page is the next page to request and rises by one after each successful response. count is
	 * the total reported by the server.
	 */
	private int page = 1, count;
	private View listviewFooter;
	private TextView listviewFootMore;
	private ProgressBar listviewFootProgress;
	private boolean isMe;
	private TextView tvTitle;
	/**
	 * Set just before a refresh request is built and moved into that request's RequestCallBack by
	 * its constructor.
	 */
	private boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_follow);
		title = getIntent().getStringExtra("title");
		uid = getIntent().getStringExtra("uid");
		isFollowing = getIntent().getBooleanExtra("is_following", false);
		isMe = getIntent().getBooleanExtra("isMe", false);
		initView();
	}

	private void initView() {
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(title);
		listview = (PullToRefreshListView) findViewById(R.id.listview);

		listviewFooter = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		listviewFootMore = (TextView) listviewFooter
				.findViewById(R.id.listview_foot_more);
		listviewFootProgress = (ProgressBar) listviewFooter
				.findViewById(R.id.listview_foot_progress);
		listview.getRefreshableView().addFooterView(listviewFooter);
		adapter = new FollowAdapter(this, isFollowing, isMe);
		adapter.setFollowAction(new FollowActionImp());
		listview.getRefreshableView().setAdapter(adapter);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load-more stays off until a response with a non-empty user list has been stored.
				if (followInfo == null || followInfo.getVariables() == null
						|| followInfo.getVariables().getFollowUserList() == null
						|| followInfo.getVariables().getFollowUserList()
								.isEmpty()) {
					return;
				}
				boolean lastItemVisible = false;
				try {
					// The footer counts as reached when its position equals the last visible
					// position minus one. Any exception counts as not reached.
					lastItemVisible = (view
							.getPositionForView(listviewFooter) == (view
							.getLastVisiblePosition() - 1)) ? true : false;
				} catch (Exception e) {
					lastItemVisible = false;
				}
				// 10003 means every user is loaded. Setting 10001 before the request blocks
				// further loads until checkHasMore sets the tag again.
				int lvDataState = StringUtils
						.toInt(listview.getTag());
				// 10002: more data available, 10001: loading
				if (lastItemVisible && lvDataState == 10002) {
					listview.setTag(10001);
					listviewFootMore.setText(R.string.loading_data);
					listviewFootProgress.setVisibility(View.VISIBLE);
					if (isFollowing) {
						// The current page is requested with a null message, so no progress text
						// is given.
						HttpRequest.getMyFollowing(PersonalFollowActivity.this,
								page, null, uid, new RequestCallBack(
										PersonalFollowActivity.this));
					} else {
						HttpRequest.getMyFollower(PersonalFollowActivity.this,
								page, null, uid, new RequestCallBack(
										PersonalFollowActivity.this));
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		});
		listview.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the pull-to-refresh header row, so adapter indexes are
						// shifted by one; the footer row after the last user opens nothing.
						if (position >= 1 && position <= adapter.getCount()) {
							FollowUser user = adapter.getItem(position - 1);
							// is_mine compares the listed user's id, ignoring case, with the
							// signed-in member's uid.
							String uid = isFollowing ? user.getFollowuid()
									: user.getUid();
							Intent intent = new Intent(
									PersonalFollowActivity.this,
									PersonalPageActivity.class);
							CDFanerApplication cdfanerApplication = (CDFanerApplication) getApplicationContext();
							CDFanerVO<LoginVariables> loginInfo = cdfanerApplication
									.getLoginInfo();
							intent.putExtra("is_mine", uid
									.equalsIgnoreCase(loginInfo.getVariables()
											.getMemberUid()));
							intent.putExtra("uid", uid);
							startActivity(intent);
						}
					}
				});

		btnRefresh.setOnClickListener(this);
	}

	private void refresh() {
		// The flag tells this request's successful response to replace the list instead of
		// appending, and to reset page before it is incremented.
		refresh = true;
		if (isFollowing) {
			HttpRequest.getMyFollowing(PersonalFollowActivity.this, 1,
					"正在刷新...", uid,
					new RequestCallBack(PersonalFollowActivity.this));
		} else {
			HttpRequest.getMyFollower(PersonalFollowActivity.this, 1,
					"正在刷新...", uid,
					new RequestCallBack(PersonalFollowActivity.this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// followInfo is set only on success, so returning to the screen after one loaded page does
		// not reload it.
		if (followInfo == null) {
			if (isFollowing) {
				HttpRequest.getMyFollowing(this, 1, "正在加载...", uid,
						new RequestCallBack(this));
			} else {
				HttpRequest.getMyFollower(this, 1, "正在加载...", uid,
						new RequestCallBack(this));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnRefresh) {
			refresh();
		}
	}

	class RequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {
		private final boolean isRefresh;

		public RequestCallBack(Context context) {
			super(context);
			// The refresh flag belongs to this request alone; a page still pending cannot take it.
			isRefresh = refresh;
			refresh = false;
		}

		@Override
		public void onSuccess(CDFanerVO cdfaner) {
			// A refresh response clears the list and resets page to 1, so the increment below
			// leaves page at 2 for the next load-more.
			if(isRefresh){
				userList.clear();
				page = 1;
				refresh = false;
			}
			followInfo = cdfaner;
			// A null user list adds nothing, but count is still updated from the response.
			if (followInfo.getVariables().getFollowUserList() != null) {
				userList.addAll(followInfo.getVariables().getFollowUserList());
			}
			count = followInfo.getVariables().getCount();
			adapter.setUserList(userList);
			adapter.notifyDataSetChanged();
			// Only a page 1 response, from the first load or a refresh, ends the pull-to-refresh
			// animation and stamps the update time.
			if (page == 1) {
				listview.onRefreshComplete(getResources().getString(
						R.string.pull_to_refresh_update,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date())));
			}
			checkHasMore();
			// For example, if page 1 brings 20 of 45 users, the tag becomes 10002 and page becomes
			// 2, so reaching the footer requests page 2.
			page++;
		}

		/**
		 * More users exist while fewer are held than count. An empty list then hides the footer
		 * and shows the empty text, keeping whichever tag was set just before.
		 */
		private void checkHasMore(){
			if(userList.size() < count){
				listviewFooter.setVisibility(View.VISIBLE);
				listview.setTag(10002);
				listviewFootMore.setText(R.string.load_more);
				listviewFootProgress.setVisibility(View.GONE);
			}else{
				listviewFooter.setVisibility(View.GONE);
				listview.setTag(10003);
				listviewFootMore.setText(R.string.load_full);
				listviewFootProgress.setVisibility(View.GONE);
			}
			if(userList == null || userList.isEmpty()){
				listviewFooter.setVisibility(View.GONE);
				listviewFootMore.setText(R.string.load_empty);
				listviewFootProgress.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onFailure(String errorMsg) {
			super.onFailure(errorMsg);
			// Clearing the flag and re-running checkHasMore takes the tag off 10001, so scrolling
			// can retry, and any pull animation is stopped.
			refresh = false;
			checkHasMore();
			listview.onRefreshComplete();
		}
	}

	class FollowActionImp implements FollowAdapter.FollowAction {

		@Override
		public void addFollow(final FollowUser user) {
			// Uses the formhash from the latest list response and picks the id the same way a row
			// click does. On success the row's mutual is set to "1" and redrawn. A null message or
			// an empty messagestr shows a fixed failure string.
			HttpRequest
					.addFollow(
							PersonalFollowActivity.this,
							followInfo.getVariables().getFormhash(),
							isFollowing ? user.getFollowuid() : user.getUid(),
							"正在添加收听...",
							new AbstractHttpRequestCallBack<CDFanerVO<Variables>>(
									PersonalFollowActivity.this) {

								@Override
								public void onSuccess(CDFanerVO cdfaner) {
									if(cdfaner.getMessage() == null){
										Utils.showToast(PersonalFollowActivity.this, R.string.add_follow_failure);
										return;
									}
									if (TextUtils
											.equals(cdfaner.getMessage()
													.getMessageval(),
													"follow_add_succeed")) {
										Utils.showToast(
												PersonalFollowActivity.this,
												cdfaner.getMessage()
														.getMessagestr());
										user.setMutual("1");
										adapter.notifyDataSetChanged();
									} else {
										if(TextUtils.isEmpty(cdfaner.getMessage().getMessagestr())){
											Utils.showToast(PersonalFollowActivity.this, R.string.add_follow_failure);
										}else{
											Utils.showToast(
													PersonalFollowActivity.this,
													cdfaner.getMessage()
															.getMessagestr());
										}
									}
								}
							});
		}

		@Override
		public void delFollow(final FollowUser user) {
			// On success the whole list is reloaded from page 1 instead of changing a single row.
			HttpRequest
					.delFollow(
							PersonalFollowActivity.this,
							isFollowing ? user.getFollowuid() : user.getUid(),
							"正在取消收听...",
							new AbstractHttpRequestCallBack<CDFanerVO<Variables>>(
									PersonalFollowActivity.this) {

								@Override
								public void onSuccess(CDFanerVO cdfaner) {
									if(cdfaner.getMessage() == null){
										Utils.showToast(PersonalFollowActivity.this, R.string.del_follow_failure);
										return;
									}
									if (TextUtils
											.equals(cdfaner.getMessage()
													.getMessageval(),
													"follow_cancel_succeed")) {
										Utils.showToast(
												PersonalFollowActivity.this,
												cdfaner.getMessage()
														.getMessagestr());
										refresh();
									} else {
										if(TextUtils.isEmpty(cdfaner.getMessage().getMessagestr())){
											Utils.showToast(PersonalFollowActivity.this, R.string.del_follow_failure);
										}else{
											Utils.showToast(
													PersonalFollowActivity.this,
													cdfaner.getMessage()
															.getMessagestr());
										}
										
									}
								}
							});
		}
	}
}
