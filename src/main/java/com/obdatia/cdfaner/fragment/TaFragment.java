/*
 * Shows one account's data, selected by uid, in a pull-to-refresh list whose adapter stacks a
 * profile section above a list of MyOperation rows. Each page comes from HttpRequest.getHome and
 * lands in a RequestCallBack, which appends rows, fills the profile on page one, then advances
 * page. The list's tag holds the paging state, and the scroll listener only requests more while it
 * reads 10002. The refresh flag is set just before a callback is constructed, because the
 * constructor takes it over. Resuming while logged out opens the login screen, and an unsuccessful
 * result sends the user away.
 */
package com.obdatia.cdfaner.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.MultipleAdapter;
import com.obdatia.cdfaner.adapter.MyListAdapter;
import com.obdatia.cdfaner.adapter.TaInfoTopAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.CDFanerActivity;
import com.obdatia.cdfaner.ui.LoginActivity;
import com.obdatia.cdfaner.ui.ThreadDetailActivity;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.my.MyOperation;
import com.obdatia.cdfaner.vo.my.MyVariables;
import com.obdatia.cdfaner.vo.my.Userinfo;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.renvelor.dance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TaFragment extends Fragment implements View.OnClickListener {

    	private static final boolean DEBUG = true;

		private static final String TAG = "TaFragment";

		private ImageButton btnBack;
		private ImageButton btnRefresh;

		// 列表变量
		private PullToRefreshListView listview;
		private TextView listviewFootMore;
		private ProgressBar listviewFootProgress;
		private View listviewFooter;
		private MyListAdapter adapter;
		private TaInfoTopAdapter topAdapter;
		private MultipleAdapter multipleAdapter;

		/**
		 * Rows gathered across every page loaded so far; only a successful refresh clears it, and
		 * the row adapter is handed this same list.
		 */
		private ArrayList<MyOperation> mylist = new ArrayList<MyOperation>();

		private String uid;

		// 数据变量
		private int page = 1;
		/**
		 * Last response received; null means nothing has loaded yet, which both onResume and the
		 * scroll listener check.
		 */
		private CDFanerVO<MyVariables> myInfo;

		// 其他变量
		private int count = 0;
		private String joinTime;
		private Userinfo userinfo;
		/**
		 * Set just before a RequestCallBack is built, so that callback treats its response as a
		 * reload from page one.
		 */
		private boolean refresh = false;

		/**
		 * Every getHome request in this fragment passes this uid.
		 */
		public void setUid(String uid) {
			this.uid = uid;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.fragment_ta, container, false);

			initView(view);

			return view;
		}

		/**
		 * 页面布局初始化
		 */
		private void initView(View view) {

			btnBack = (ImageButton) view.findViewById(R.id.btn_go_back);
			btnRefresh = (ImageButton) view.findViewById(R.id.btn_refresh);

			btnBack.setOnClickListener(this);
			btnRefresh.setOnClickListener(this);

			listview = (PullToRefreshListView) view.findViewById(R.id.listview);
			listviewFooter = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
			listviewFootMore = (TextView) listviewFooter.findViewById(R.id.listview_foot_more);
			listviewFootProgress = (ProgressBar) listviewFooter.findViewById(R.id.listview_foot_progress);

			// The footer is added before setAdapter runs further down, which older ListView
			// versions require.
			listview.getRefreshableView().addFooterView(listviewFooter);

			listview.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					if (myInfo != null && myInfo.getVariables() != null && myInfo.getVariables().getMylist() != null
							&& !myInfo.getVariables().getMylist().isEmpty()) {

						boolean scrollEnd = false;
						try {
							// Counts as the end when the footer sits one position before the last
							// visible one; any exception leaves scrollEnd false.
							if (view.getPositionForView(listviewFooter) == view.getLastVisiblePosition() - 1)
								scrollEnd = true;
						} catch (Exception e) {
						}

						// 10002: 可加载更多, 10001: 加载中
						int lvDataState = StringUtils.toInt(listview.getTag());
						if (scrollEnd && lvDataState == 10002) {

							// Tag 10001 stops further scroll events from sending duplicate
							// requests until checkHasMore resets the tag.
							listview.setTag(10001);
							listviewFootMore.setText(R.string.loading_data);
							listviewFootProgress.setVisibility(View.VISIBLE);

							// Asks for the next unread page; refresh is false here, so the
							// callback appends the rows.
							HttpRequest.getHome(getActivity(), page, null, uid, new RequestCallBack(getActivity()));
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {

					// Must be set before the RequestCallBack below is constructed, since the
					// constructor reads the flag and clears it.
					refresh = true;

					HttpRequest.getHome(getActivity(), 1, null, uid,new RequestCallBack(getActivity()));
				}
			});
			listview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// List positions run one ahead of the combined adapter, so position 3 reads
					// adapter item 2; position 0 is ignored.
					if (position != 0) {
						Object obj = multipleAdapter.getItem(position - 1);
						// Only MyOperation items open a detail screen; items from the profile
						// section are skipped.
						if (obj != null && obj instanceof MyOperation) {
							final MyOperation oper = (MyOperation) obj;

							Intent intent = new Intent(getActivity(), ThreadDetailActivity.class);
							intent.putExtra("tid", oper.getTid());
							intent.putExtra("title", oper.getSubject());
							startActivity(intent);
						}
					}
				}
			});
			multipleAdapter = new MultipleAdapter(getActivity());
			topAdapter = new TaInfoTopAdapter(getActivity());
			adapter = new MyListAdapter(getActivity());
			// The profile section is added first, so it renders above the operation rows.
			multipleAdapter.addSection(topAdapter);
			multipleAdapter.addSection(adapter);
			listview.getRefreshableView().setAdapter(multipleAdapter);

			// Lets the profile section redraw the whole combined list when its own content
			// changes.
			topAdapter.setListRedraw(new TaInfoTopAdapter.ListRedraw() {
				@Override
				public void redraw() {
					multipleAdapter.notifyDataSetChanged();
				}
			});


		}

		@Override
		public void onDestroy() {

			super.onDestroy();
		}

		@Override
		public void onPause() {

			super.onPause();
		}

		@Override
		public void onResume() {

			super.onResume();

			// 未登录则跳转登录, 否则如果没有加载用户数据 加载之
			if (!CDFanerApplication.isLogin()) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, 10001);
			} else {
				// Loads only when nothing is held yet, so later resumes keep the rows already
				// shown; page is still 1 on the first load.
				if (myInfo == null) {
					HttpRequest.getHome(getActivity(), page, getActivity().getResources().getString(R.string.loading_data), uid, new RequestCallBack(getActivity()));
				}
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			super.onActivityResult(requestCode, resultCode, data);

			// Any non-OK result, whatever the request code, leaves this screen: the host switches
			// to its index view, or any other host is finished.
			if (resultCode != Activity.RESULT_OK) {
				if (getActivity() instanceof CDFanerActivity) {
					((CDFanerActivity) getActivity()).changeToIndex();
				} else {
					getActivity().finish();
				}
			}
		}

		@Override
		public void onClick(View v) {

			// 返回
			if (v == btnBack) {
				if (getActivity() instanceof CDFanerActivity) {
					((CDFanerActivity) getActivity()).changeToIndex();
				} else {
					getActivity().finish();
				}
			} else if (v == btnRefresh) {
				refresh = true;
				// Reloads from page 1 with a progress message; refresh was set first so the
				// callback replaces the list.
				HttpRequest.getHome(getActivity(), 1, "正在刷新...", uid, new RequestCallBack(getActivity()));
			}
		}

		// HTTP请求回调
		private class RequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {
			/**
			 * Refresh flag captured for this one request at construction time.
			 */
			private final boolean isRefresh;

			public RequestCallBack(Context context) {
				super(context);
				// 刷新标志只属于本次请求, 仍在途中的加载更多不会拿走它
				isRefresh = refresh;
				refresh = false;
			}

			@Override
			public void onFailure(String errorMsg) {
				super.onFailure(errorMsg);

				// After a failure checkHasMore moves the tag out of 10001, so load more can be
				// tried again, and the pull indicator is closed.
				refresh = false;

				// 设置状态
				checkHasMore();

				listview.onRefreshComplete();
			}

			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public void onSuccess(CDFanerVO cdfaner) {

				// On a refresh, old rows and profile data are cleared and page goes back to 1, so
				// the code below handles this response as the first page.
				if (isRefresh) {
					mylist.clear();

					joinTime = null;
					userinfo = null;

					page = 1;
					refresh = false;
				}

				myInfo = cdfaner;

				// A null row list adds nothing, but getVariables itself is used without a null
				// check.
				if (myInfo.getVariables().getMylist() != null)
					mylist.addAll(myInfo.getVariables().getMylist());

				// 第一页 写入顶部数据
				if (page == 1) {
					userinfo = myInfo.getVariables().getUserinfo();
					joinTime = myInfo.getVariables().getRegdate();

					topAdapter.setUserinfo(userinfo);
					topAdapter.setFormhash(myInfo.getVariables().getFormhash());

					if (userinfo != null)
						adapter.setUsername(userinfo.getUsername());
					adapter.setJoinTime(joinTime);
				}

				count = myInfo.getVariables().getCount();

				adapter.setMylist(mylist);
				multipleAdapter.notifyDataSetChanged();

				// 第一页 加载成功后 设置刷新时间
				if (page == 1) {
					// Only a first-page load stamps the pull header with the current time.
					listview.onRefreshComplete(getResources().getString(R.string.pull_to_refresh_update, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
				}

				// 检测是否还加载更多
				checkHasMore();

				// Incremented after checkHasMore: once page 1 loads, page becomes 2, which the
				// next load more requests.
				page++;
			}

			/**
			 * With 20 rows of 25, the tag is 10002 and the footer shows; with 25 of 25 it is 10003
			 * and the footer hides. An empty list overrides the tag with 10004 but keeps the
			 * footer visibility already set, so a count of 0 leaves it hidden.
			 */
			private void checkHasMore() {

				// 检测是否还加载更多 (10002: 更多, 10003: 已全部加载, 10004: 无数据)
				if (mylist.size() < count) {
					listviewFooter.setVisibility(View.VISIBLE);
					listview.setTag(10002);
					listviewFootMore.setText(R.string.load_more);
					listviewFootProgress.setVisibility(View.GONE);
				} else {
					listviewFooter.setVisibility(View.GONE);
					listview.setTag(10003);
					listviewFootMore.setText(R.string.load_full);
					listviewFootProgress.setVisibility(View.GONE);
				}

				// 如果没有数据
				if (mylist == null || mylist.isEmpty()) {
					listview.setTag(10004);
					listviewFootMore.setText(R.string.load_empty);
					listviewFootProgress.setVisibility(View.GONE);
				}
			}
		}
	}
