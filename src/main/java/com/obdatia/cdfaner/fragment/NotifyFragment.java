/*
 * Shows a two-tab screen of notifications and private messages, each a pull-to-refresh list that
 * loads more pages as the user scrolls to its footer. onResume sends a logged-out user to
 * LoginActivity; otherwise it opens the notification tab when no notifications are counted yet.
 * Each tab switch fetches through HttpRequest when nothing has loaded. Each reply reaches an inner
 * callback, which appends the page, stores the server's total count and sets the list's tag, and
 * that tag decides whether the next scroll may request another page. The refresh flags are read
 * and cleared by each callback's constructor, so they must be set before the callback is built.
 */
package com.obdatia.cdfaner.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.NotifyAdapter;
import com.obdatia.cdfaner.adapter.PrivateAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.CDFanerActivity;
import com.obdatia.cdfaner.ui.LoginActivity;
import com.obdatia.cdfaner.ui.PersonalPageActivity;
import com.obdatia.cdfaner.ui.PmlistActivity;
import com.obdatia.cdfaner.ui.SelectUserActivity;
import com.obdatia.cdfaner.ui.ThreadDetailActivity;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.NewMessage2;
import com.obdatia.cdfaner.vo.message.Message;
import com.obdatia.cdfaner.vo.message.MessageVariables;
import com.obdatia.cdfaner.vo.message.PrivateMessage;
import com.obdatia.cdfaner.vo.message.PrivateMessageVariables;
import com.obdatia.cdfaner.vo.postpage.PostPageVariables;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.renvelor.dance.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the click listener for both tab buttons and the send button; onClick tells them apart by
 * object identity.
 */
public class NotifyFragment extends Fragment implements View.OnClickListener {

	/**
	 * Footer for the notification list: its text and progress bar show loading, more, full or
	 * empty; the fields ending in 2 play the same part for the private list.
	 */
	private View listviewFooter;
	private TextView listviewFootMore;
	private ProgressBar listviewFootProgress;

	private View listviewFooter2;
	private TextView listviewFootMore2;
	private ProgressBar listviewFootProgress2;

	private RelativeLayout btnTabNotify;
	private RelativeLayout btnTabPrivate;
	private Button btnSendPrivate;

	private FrameLayout frameNotify;
	private FrameLayout framePrivate;
	private NotifyAdapter notifyAdapter;
	private PrivateAdapter privateAdapter;
	private PullToRefreshListView notifyListView;
	private PullToRefreshListView privateListView;

	/**
	 * Last successful notification reply; null means nothing has loaded, which makes
	 * changeToNotify fetch and the scroll listener ignore scrolls.
	 */
	private CDFanerVO<MessageVariables> messageInfo;
	/**
	 * Accumulates every loaded page; the adapter is handed this same list, so appending to it and
	 * notifying the adapter updates the rows.
	 */
	private ArrayList<Message> msgList = new ArrayList<Message>();
	/**
	 * Total reported by the server, compared with msgList.size() to decide whether more pages
	 * exist.
	 */
	private int notifyCount;
	/**
	 * Marks the next request as a refresh; the next NotifyRequestCallback constructor copies it
	 * and resets it to false.
	 */
	private boolean notifyRefresh = false;
	/**
	 * Next page to request; it starts at 1 and grows by one after each successful reply.
	 */
	private int notifyPage = 1;

	/**
	 * Private-message counterparts of the notification state above, used the same way by
	 * PrivateRequestCallback and changeToPrivate.
	 */
	private CDFanerVO<PrivateMessageVariables> privateMessageInfo;
	private ArrayList<PrivateMessage> privateMsgList = new ArrayList<PrivateMessage>();
	private int privateCount;
	private boolean privateRefresh = false;
	private int privatePage = 1;
	private LinearLayout noNotifyTip;
	private LinearLayout noPrivateTip;

	private TextView notifyNum = null;
	private TextView privateNum = null;
	private TextView title = null;

	/**
	 * Badge counts supplied by setMessageNum; read only in onResume.
	 */
	private NewMessage2 msg = null;

	/**
	 * Drops both tabs' data so that the next onResume, seeing notifyCount 0 and messageInfo null,
	 * reloads from page 1; the catch absorbs the NullPointerException thrown when the adapters do
	 * not exist yet because initView has not run.
	 */
	public void newLogin() {
		try {
			this.messageInfo = null;
			this.privateMessageInfo = null;
			this.notifyCount = 0;
			this.privateCount = 0;
			this.msgList.clear();
			this.privateMsgList.clear();
			this.notifyPage = 1;
			this.privatePage = 1;

			this.notifyAdapter.setList(null);
			this.notifyAdapter.notifyDataSetChanged();
			this.privateAdapter.setList(null);
			this.privateAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_notify, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		title = (TextView) view.findViewById(R.id.title);
		btnSendPrivate = (Button) view.findViewById(R.id.btn_send_private);

		this.btnTabNotify = (RelativeLayout) view.findViewById(R.id.tab_notify);
		this.btnTabPrivate = (RelativeLayout) view.findViewById(R.id.tab_private);
		this.frameNotify = (FrameLayout) view.findViewById(R.id.frame_notify);
		this.framePrivate = (FrameLayout) view.findViewById(R.id.frame_private);

		this.noNotifyTip = (LinearLayout) view.findViewById(R.id.no_notify_tip);
		this.noPrivateTip = (LinearLayout) view.findViewById(R.id.no_private_tip);

		this.notifyListView = (PullToRefreshListView) view.findViewById(R.id.notify_listview);
		this.privateListView = (PullToRefreshListView) view.findViewById(R.id.private_listview);
		this.privateNum = (TextView) view.findViewById(R.id.private_num);
		this.notifyNum = (TextView) view.findViewById(R.id.notify_num);


		// 加载listview底部
		this.listviewFooter = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
		// Each list needs its own footer instance, since one View can have only one parent; both
		// footers are added before setAdapter, which older Android versions require.
		this.listviewFootMore = (TextView) listviewFooter.findViewById(R.id.listview_foot_more);
		this.listviewFootProgress = (ProgressBar) listviewFooter.findViewById(R.id.listview_foot_progress);
		this.notifyListView.getRefreshableView().addFooterView(this.listviewFooter);

		this.listviewFooter2 = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
		this.listviewFootMore2 = (TextView) listviewFooter2.findViewById(R.id.listview_foot_more);
		this.listviewFootProgress2 = (ProgressBar) listviewFooter2.findViewById(R.id.listview_foot_progress);
		this.privateListView.getRefreshableView().addFooterView(this.listviewFooter2);

		// Both adapters start empty and are filled only by the request callbacks.
		this.notifyAdapter = new NotifyAdapter(getActivity());
		this.privateAdapter = new PrivateAdapter(getActivity());
		this.notifyListView.getRefreshableView().setAdapter(this.notifyAdapter);
		this.privateListView.getRefreshableView().setAdapter(this.privateAdapter);


		// Requests the next notification page when scrolling stops with the footer at the end of
		// the visible rows.
		this.notifyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Before the first reply or with an empty page there is nothing to extend.
				if (messageInfo == null || messageInfo.getVariables() == null || messageInfo.getVariables().getList() == null || messageInfo.getVariables().getList().isEmpty()) {
					return;// 如果没有数据
				}
				boolean scrollEnd = false;
				try {
					// The footer counts as reached when its position equals the last visible
					// position minus one; if the lookup throws, scrollEnd stays false and no page
					// is requested.
					if (view.getPositionForView(listviewFooter) == view.getLastVisiblePosition() - 1) {
						scrollEnd = true;
					}
				} catch (Exception e) {
				}
				// Only tag 10002, which checkHasMore sets while msgList is shorter than
				// notifyCount, allows a load; switching to 10001 at once stops further scrolls
				// from sending duplicate requests until the callback sets the tag again.
				int lvDataState = StringUtils.toInt(notifyListView.getTag());
				if (scrollEnd && lvDataState == 10002) {
					notifyListView.setTag(10001);
					listviewFootMore.setText(R.string.loading_data);
					listviewFootProgress.setVisibility(View.VISIBLE);

					// notifyPage was already advanced by the previous success, so this asks for
					// the page after the last one shown.
					HttpRequest.getMyNotice(NotifyFragment.this.getActivity(), notifyPage, null, new NotifyRequestCallback(getActivity()));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		this.notifyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Must be set before the callback is constructed, because the constructor captures
				// and clears it; the reply then replaces the list instead of appending.
				notifyRefresh = true;
				HttpRequest.getMyNotice(NotifyFragment.this.getActivity(), 1, null, new NotifyRequestCallback(getActivity()));
			}
		});

		this.notifyListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is not a data row, so the adapter index is position minus one; the
				// footer row past the last message opens nothing.
				if (position != 0 && position <= notifyAdapter.getCount()) {
					Message msg = notifyAdapter.getItem(position - 1);
					if ("post".equalsIgnoreCase(msg.getType())) {
						String note = msg.getNote();
						// Keeps the digits after the first "ptid=", with (?s) letting the dot
						// cross line breaks; a note containing ptid=12 and pid=34 yields "12", and
						// a note without the pattern is returned whole.
						final String ptid = note.replaceFirst("(?s)^.*?ptid=(\\d+).*?$", "$1");
						// The lazy prefix stops at the first "pid="; in the same example "ptid="
						// does not contain "pid=", so this yields "34".
						final String pid = note.replaceFirst("^(?s).*?pid=(\\d+).*?$", "$1");
						// The post page is fetched first only to learn which page of the thread
						// holds the post, so ThreadDetailActivity can open at that page.
						HttpRequest.getPostPage(NotifyFragment.this.getActivity(), "正在获取帖子数据，请稍候...", ptid, pid, new AbstractHttpRequestCallBack<CDFanerVO>(NotifyFragment.this.getActivity()) {
							@SuppressWarnings("rawtypes")
							@Override
							public void onSuccess(CDFanerVO cdfaner) {
								CDFanerVO<PostPageVariables> cd = cdfaner;
								Intent intent = new Intent(NotifyFragment.this.getActivity(), ThreadDetailActivity.class);
								intent.putExtra("tid", ptid);
								intent.putExtra("pid", pid);
								intent.putExtra("page", cd.getVariables().getPage());
								NotifyFragment.this.startActivity(intent);
							}
						});
					} else if ("like".equalsIgnoreCase(msg.getType())) {
						// A like notification carries only the thread, so the thread opens at its
						// default position.
						String note = msg.getNote();
						String ptid = note.replaceFirst("^(?s).*?ptid=(\\d+).*?$", "$1");
						Intent intent = new Intent(NotifyFragment.this.getActivity(), ThreadDetailActivity.class);
						intent.putExtra("tid", ptid);
						NotifyFragment.this.startActivity(intent);
					} else if ("follower".equalsIgnoreCase(msg.getType())) {
						String uid = msg.getFromId();
						Intent intent = new Intent(NotifyFragment.this.getActivity(), PersonalPageActivity.class);
						intent.putExtra("uid", uid);
						intent.putExtra("is_mine", false);
						NotifyFragment.this.startActivity(intent);
					}
				}
			}
		});



		// Same load-more logic as the notification list, using the second footer, the private tag
		// and privatePage.
		this.privateListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (privateMessageInfo == null || privateMessageInfo.getVariables() == null || privateMessageInfo.getVariables().getList() == null || privateMessageInfo.getVariables().getList().isEmpty()) {
					return;// 如果没有数据
				}
				boolean scrollEnd = false;
				try {
					if (view.getPositionForView(listviewFooter2) == view.getLastVisiblePosition() - 1) {
						scrollEnd = true;
					}
				} catch (Exception e) {
				}
				int lvDataState = StringUtils.toInt(privateListView.getTag());
				if (scrollEnd && lvDataState == 10002) {
					privateListView.setTag(10001);
					listviewFootMore2.setText(R.string.loading_data);
					listviewFootProgress2.setVisibility(View.VISIBLE);

					HttpRequest.getMyPm(NotifyFragment.this.getActivity(), privatePage, null, new PrivateRequestCallback(getActivity()));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		this.privateListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Set before constructing the callback, which captures and clears it.
				privateRefresh = true;
				HttpRequest.getMyPm(NotifyFragment.this.getActivity(), 1, null, new PrivateRequestCallback(getActivity()));
			}
		});

		this.privateListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is not a data row; adapter rows start at position 1, and the footer
				// row follows the last one.
				if (position>=1 && position <= privateAdapter.getCount()) {

					// The adapter supplies the other user's name and uid for the tapped row, and
					// both are passed to PmlistActivity.
					String username = privateAdapter.getToUserName(position-1);
					String toUid = privateAdapter.getToUid(position-1);
					Intent mIntent = new Intent(NotifyFragment.this.getActivity(), PmlistActivity.class);
					mIntent.putExtra("uid",toUid);
					mIntent.putExtra("username",username);
					NotifyFragment.this.startActivity(mIntent);

				}
			}

		});



		this.btnTabNotify.setOnClickListener(this);
		this.btnTabPrivate.setOnClickListener(this);
		this.btnSendPrivate.setOnClickListener(this);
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
		// A logged-out user is sent to login; the outcome arrives in onActivityResult.
		if (!CDFanerApplication.isLogin()) {
			Intent mIntent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(mIntent, CDFanerActivity.REQUESTCODE_NOTIFY);
		} else {
			// notifyCount is 0 on first display, after newLogin, or when the server reported no
			// notifications; in that last case every resume switches back to this tab.
			if (notifyCount == 0) {
				changeToNotify();
			}
			// Both badges are hidden first, so they stay hidden when no counts have been supplied
			// through setMessageNum.
			notifyNum.setVisibility(View.GONE);
			privateNum.setVisibility(View.GONE);

			if(msg != null){
				if(msg.getNotice()>0){
					notifyNum.setVisibility(View.VISIBLE);
				}else{
					notifyNum.setVisibility(View.GONE);
				}

				if(msg.getPmcount()>0){
					privateNum.setVisibility(View.VISIBLE);
				}else{
					privateNum.setVisibility(View.GONE);
				}
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, such as a cancelled login, sends the host back to its index
		// tab; requestCode is not checked, and the cast requires this fragment to live in
		// CDFanerActivity.
		if (resultCode != Activity.RESULT_OK) {
			((CDFanerActivity) this.getActivity()).changeToIndex();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnTabNotify) {
			// Analytics event recording which tab was chosen.
			MobclickAgent.onEvent(getActivity(), "ChangeMessageType", "消息");
			changeToNotify();
		} else if (v == btnTabPrivate) {
			MobclickAgent.onEvent(getActivity(), "ChangeMessageType", "私信");
			changeToPrivate();
		} else if (v == btnSendPrivate) {
			MobclickAgent.onEvent(getActivity(), "SendPMFromMessage");
			Intent intent = new Intent(getActivity(), SelectUserActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Assumes the tab's first child is its TextView label.
	 */
	private void selectTab(RelativeLayout btn, FrameLayout frame) {
		btn.setBackgroundResource(R.drawable.notify_tab_bg_sel);
		((TextView) btn.getChildAt(0)).setTextColor(getResources().getColor(R.color.notify_tab_sel));
		frame.setVisibility(View.VISIBLE);
	}

	private void unSelectTab(RelativeLayout btn, FrameLayout frame) {
		btn.setBackgroundResource(R.drawable.notify_tab_bg);
		((TextView) btn.getChildAt(0)).setTextColor(Color.parseColor("#666666"));
		frame.setVisibility(View.GONE);
	}

	/**
	 * Shows the notification tab, then either fetches it for the first time or redisplays what is
	 * held.
	 */
	private void changeToNotify() {
		title.setText("消息");
		selectTab(btnTabNotify, frameNotify);
		unSelectTab(btnTabPrivate, framePrivate);
		btnSendPrivate.setVisibility(View.GONE);

		this.noPrivateTip.setVisibility(View.GONE);
		this.noNotifyTip.setVisibility(View.GONE);

		this.privateListView.setVisibility(View.GONE);
		this.notifyListView.setVisibility(View.VISIBLE);
		// 加载通知数据
		if (messageInfo == null) {
			notifyRefresh = true;
			HttpRequest.getMyNotice(NotifyFragment.this.getActivity(), notifyPage, NotifyFragment.this.getActivity().getResources().getString(R.string.loading_data), new NotifyRequestCallback(getActivity()));
		} else if (msgList != null && !msgList.isEmpty()) {
			notifyListView.setVisibility(View.VISIBLE);
			this.noNotifyTip.setVisibility(View.GONE);
		} else {
			notifyListView.setVisibility(View.GONE);
			this.noNotifyTip.setVisibility(View.VISIBLE);

			// Tag 10004 is never 10002, so the scroll listener will not request more for an empty
			// tab.
			notifyListView.setTag(10004);
			listviewFootMore.setText(R.string.load_empty);
			listviewFootProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of changeToNotify for private messages, which also reveals the send button.
	 */
	private void changeToPrivate() {
		title.setText("私信");
		selectTab(btnTabPrivate, framePrivate);
		unSelectTab(btnTabNotify, frameNotify);

		this.btnSendPrivate.setVisibility(View.VISIBLE);
		this.noNotifyTip.setVisibility(View.GONE);
		this.noPrivateTip.setVisibility(View.GONE);

		this.notifyListView.setVisibility(View.GONE);
		this.privateListView.setVisibility(View.VISIBLE);
		// 加载私信数据
		if (privateMessageInfo == null) {
			privateRefresh = true;
			HttpRequest.getMyPm(NotifyFragment.this.getActivity(), privatePage, NotifyFragment.this.getActivity().getResources().getString(R.string.loading_data), new PrivateRequestCallback(getActivity()));
		} else if (privateMsgList != null && !privateMsgList.isEmpty()) {
			privateListView.setVisibility(View.VISIBLE);
			this.noPrivateTip.setVisibility(View.GONE);
		} else {
			privateListView.setVisibility(View.GONE);
			this.noPrivateTip.setVisibility(View.VISIBLE);

			privateListView.setTag(10004);
			listviewFootMore2.setText(R.string.load_empty);
			listviewFootProgress2.setVisibility(View.GONE);
		}
	}


	/**
	 * Callback for one notification request; each request gets a new instance carrying its own
	 * refresh flag.
	 */
	class NotifyRequestCallback extends AbstractHttpRequestCallBack<CDFanerVO> {

		private final boolean isRefresh;

		public NotifyRequestCallback(Context context) {
			super(context);
			// The flag belongs to this request alone, so a page still pending cannot take it.
			isRefresh = notifyRefresh;
			notifyRefresh = false;
		}

		@Override
		public void onFailure(String errorMsg) {
			super.onFailure(errorMsg);
			notifyRefresh = false;
			checkHasMore();

			notifyListView.onRefreshComplete();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onSuccess(CDFanerVO cdfaner) {
			// A refresh discards the old rows and resets the page to 1 before the first-page
			// check, so the refresh header is completed with a timestamp.
			if (isRefresh) {
				msgList.clear();
				notifyPage = 1;
				notifyRefresh = false;
			}
			// The reply is assumed to carry non-null variables; a null page list adds no rows but
			// its count is still taken.
			messageInfo = (CDFanerVO<MessageVariables>) cdfaner;
			if (messageInfo.getVariables().getList() != null) {
				msgList.addAll(messageInfo.getVariables().getList());
			}
			notifyCount = messageInfo.getVariables().getCount();
			notifyAdapter.setList(msgList);
			notifyAdapter.notifyDataSetChanged();
			// 当前为第一页-刷新列表
			if (notifyPage == 1) {
				// Completes the pull-to-refresh header with the current time formatted into the
				// pull_to_refresh_update string.
				notifyListView.onRefreshComplete(getResources().getString(R.string.pull_to_refresh_update, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			}
			checkHasMore();
			// Advancing after checkHasMore leaves notifyPage naming the next page; for example,
			// the first reply sets it to 2, which the next scroll requests.
			notifyPage++;
		}

		// 检查加载更多
		private void checkHasMore() {
			if (msgList.size() < notifyCount) {
				listviewFooter.setVisibility(View.VISIBLE);
				notifyListView.setTag(10002);
				listviewFootMore.setText(R.string.load_more);
				listviewFootProgress.setVisibility(View.GONE);
			} else {
				listviewFooter.setVisibility(View.GONE);
				notifyListView.setTag(10003);
				listviewFootMore.setText(R.string.load_full);
				listviewFootProgress.setVisibility(View.GONE);
			}
			if (msgList == null || msgList.isEmpty()) {
				notifyListView.setVisibility(View.GONE);
				noNotifyTip.setVisibility(View.VISIBLE);

				notifyListView.setTag(10004);
				listviewFootMore.setText(R.string.load_empty);
				listviewFootProgress.setVisibility(View.GONE);
			} else {
				notifyListView.setVisibility(View.VISIBLE);
				noNotifyTip.setVisibility(View.GONE);
			}
		}
	}




	/**
	 * Same flow as NotifyRequestCallback, applied to the private list, its page counter, footer
	 * and empty tip.
	 */
	class PrivateRequestCallback extends AbstractHttpRequestCallBack<CDFanerVO> {

		private final boolean isRefresh;

		public PrivateRequestCallback(Context context) {
			super(context);
			// The flag belongs to this request alone, so a page still pending cannot take it.
			isRefresh = privateRefresh;
			privateRefresh = false;
		}

		@Override
		public void onFailure(String errorMsg) {
			super.onFailure(errorMsg);
			// As in the notification callback, recomputing the footer after a failure re-enables
			// loading the same page.
			privateRefresh = false;
			checkHasMore();

			privateListView.onRefreshComplete();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onSuccess(CDFanerVO cdfaner) {
			// Clearing and resetting to page 1 lets the refresh header finish with a timestamp
			// below.
			if (isRefresh) {
				privateMsgList.clear();
				privatePage = 1;
				privateRefresh = false;
			}
			privateMessageInfo = (CDFanerVO<PrivateMessageVariables>) cdfaner;
			if (privateMessageInfo.getVariables().getList() != null) {
				privateMsgList.addAll(privateMessageInfo.getVariables().getList());
			}
			privateCount = privateMessageInfo.getVariables().getCount();
			privateAdapter.setList(privateMsgList);
			privateAdapter.notifyDataSetChanged();
			// 当前为第一页-刷新列表
			if (privatePage == 1) {
				privateListView.onRefreshComplete(getResources().getString(R.string.pull_to_refresh_update, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			}
			checkHasMore();
			privatePage++;
		}

		// 检查加载更多
		private void checkHasMore() {
			// Compares rows held with privateCount the same way as the notification check: fewer
			// rows gives tag 10002, otherwise 10003, and an empty list gives 10004.
			if (privateMsgList.size() < privateCount) {
				listviewFooter2.setVisibility(View.VISIBLE);
				privateListView.setTag(10002);
				listviewFootMore2.setText(R.string.load_more);
				listviewFootProgress2.setVisibility(View.GONE);
			} else {
				listviewFooter2.setVisibility(View.GONE);
				privateListView.setTag(10003);
				listviewFootMore2.setText(R.string.load_full);
				listviewFootProgress2.setVisibility(View.GONE);
			}
			if (privateMsgList == null || privateMsgList.isEmpty()) {
				privateListView.setVisibility(View.GONE);
				noPrivateTip.setVisibility(View.VISIBLE);

				privateListView.setTag(10004);
				listviewFootMore2.setText(R.string.load_empty);
				listviewFootProgress2.setVisibility(View.GONE);
			} else {
				privateListView.setVisibility(View.VISIBLE);
				noPrivateTip.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only stores the counts; the badges change on the next onResume.
	 */
	public void setMessageNum(NewMessage2 msg) {
		this.msg = msg;
	}
}
