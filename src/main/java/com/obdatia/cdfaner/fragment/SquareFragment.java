/*
 * Shows a paged list of forum threads, topped by an optional promoted banner, with
 * pull-to-refresh, load-on-scroll paging and a popup for choosing the sort order. Every load goes
 * through HttpRequest.getSquareList with a RequestCallBack, which appends the returned threads,
 * picks a banner from the recommendations and sets the footer's load state. The request starters
 * and the callback share the refresh flag, the page counter and the thread list. A refresh only
 * raises the flag, and the next successful response clears the old data before appending. The
 * chosen sort order is saved in shared preferences and read back when the view is created.
 */
package com.obdatia.cdfaner.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.MultipleAdapter;
import com.obdatia.cdfaner.adapter.SquareListAdapter;
import com.obdatia.cdfaner.adapter.SquareOrderAdapter;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.CDFanerActivity;
import com.obdatia.cdfaner.ui.LoginActivity;
import com.obdatia.cdfaner.ui.ThreadDetailActivity;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.square.ForumRecommend;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.obdatia.cdfaner.vo.square.SquareVariables;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SquareFragment extends Fragment implements View.OnClickListener{

	private static final boolean DEBUG = true;

	private static final String TAG = "SquareFragment";

	private TextView tvTitle;

	private ImageButton btnCategory, btnRefresh;

	private Button btnLogin;

	private PullToRefreshListView listview;

	private View listviewFooter;

	private ProgressBar listviewFootProgress;

	private TextView listviewFootMore;

	private CDFanerVO<SquareVariables> squareInfo;

	/**
	 * Threads gathered across all loaded pages; cleared only when a successful response arrives
	 * with the refresh flag set, and handed to squareListAdapter after each append.
	 */
	private List<ForumVO> forumVOList = new ArrayList<ForumVO>();

	/**
	 * Recommendations taken from the page-1 response; later pages reuse this list so a banner can
	 * still be picked while paging.
	 */
	private List<ForumRecommend> forumRecommendList = null;

	private SquareListAdapter squareListAdapter;

	/**
	 * Joins the banner section and the thread section into one list; the item click handler
	 * subtracts one from the list position to index into it.
	 */
	private MultipleAdapter multipleAdapter;

	/**
	 * page is the next page to request: it starts at 1 and grows after each success. count is the
	 * server's total, compared with forumVOList's size to decide whether more pages exist.
	 */
	private int page = 1, count = 0;

	private FrameLayout btnOrder;

	private ListView orderListView;

	private SquareOrderAdapter squareOrderAdapter;

	private PopupWindow popupWindow;

	/**
	 * Sort key sent with every request; the order popup sets it to "dateline", "lastpost" or
	 * "myfollow".
	 */
	private String order = "lastpost";
	
	/**
	 * Set by refresh() so the next successful response discards existing data; cleared again on
	 * success or failure.
	 */
	private boolean refresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG) {
			Log.d(TAG, "onCreateView");
		}

		View view = inflater.inflate(R.layout.fragment_square, container, false);
		initView(view);
		
		// Runs after initView because squareOrderAdapter is created there; the default position 1
		// matches "lastpost" in the popup's switch.
		SharedPreferences sp = getActivity().getSharedPreferences("ad", Context.MODE_PRIVATE);
		order = sp.getString("square_order", "lastpost");
		int position = sp.getInt("square_order_position", 1);
		squareOrderAdapter.setCheckedPosition(position);
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DEBUG) {
			Log.d(TAG, "onCreate");
		}
		
		super.onCreate(savedInstanceState);
	}

	private void initView(View view) {

		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		btnCategory = (ImageButton) view.findViewById(R.id.btn_category);
		btnRefresh = (ImageButton) view.findViewById(R.id.btn_refresh);
		btnLogin = (Button) view.findViewById(R.id.btn_login1);
		listview = (PullToRefreshListView) view.findViewById(R.id.listview);
		btnOrder = (FrameLayout) view.findViewById(R.id.btn_order);
		popupIcon = (ImageView) view.findViewById(R.id.popup_icon);

		btnOrder.setOnClickListener(this);

		// Inflated without a parent and added as a footer, so it trails all adapter rows; its text
		// and spinner show the paging state.
		listviewFooter = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
		listviewFootMore = (TextView) listviewFooter.findViewById(R.id.listview_foot_more);
		listviewFootProgress = (ProgressBar) listviewFooter.findViewById(R.id.listview_foot_progress);
		listview.getRefreshableView().addFooterView(listviewFooter);

		squareListAdapter = new SquareListAdapter(getActivity());
		squareListAdapter.setShowImage(new SquareListAdapter.ShowImage() {

			@Override
			public void onShow(String imgUrl, String smallImgurl) {
				((CDFanerActivity) getActivity()).showImage(imgUrl, smallImgurl);
			}

		});
		multipleAdapter = new MultipleAdapter(getActivity());
		advAdapter = new AdvAdapter(getActivity());
		// Sections are added banner first, so the single banner row sits above the threads.
		multipleAdapter.addSection(advAdapter);
		multipleAdapter.addSection(squareListAdapter);
		listview.getRefreshableView().setAdapter(multipleAdapter);
		
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				MobclickAgent.onEvent(getActivity(), "IndexRefresh");
				// Pull-to-refresh passes no loading message, while the refresh button passes the
				// refreshing text.
				refresh(null);
			}
		});

		listview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Ignores position 0 and the footer, and opens only ForumVO rows, not the banner's
				// item. Example: with a banner shown, list position 2 maps to adapter item 1, the
				// first thread.
				if (view != listviewFooter && position >= 1 && position - 1 < multipleAdapter.getCount() && multipleAdapter.getItem(position - 1) instanceof ForumVO) {
					ForumVO forumVO = (ForumVO) multipleAdapter.getItem(position - 1);
					if (forumVO != null) {
						startDetailActivity(forumVO.getSubject(), forumVO.getTid());
					}
				}
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Paging is tried only once a non-empty thread list has been loaded.
				if (squareInfo != null && squareInfo.getVariables() != null && squareInfo.getVariables().getForumThreadList() != null && !squareInfo.getVariables().getForumThreadList().isEmpty()) {
					boolean scrollEnd = false;
					try {
						// The end counts as reached when the footer's position is one before the
						// last visible position; any exception leaves scrollEnd false.
						if (view.getPositionForView(listviewFooter) == view.getLastVisiblePosition() - 1)
							scrollEnd = true;
					} catch (Exception e) {
					}

					// list state tags: 10001 loading, 10002 more available, 10003 full, 10004 empty
					int lvDataState = StringUtils.toInt(listview.getTag());
					// Only state 10002 starts a fetch. Switching to 10001 first stops later
					// scroll-state events from sending duplicate requests until checkHasMore sets
					// a new state.
					if (scrollEnd && lvDataState == 10002) {
						listview.setTag(10001);
						listviewFootMore.setText(R.string.loading_data);
						listviewFootProgress.setVisibility(View.VISIBLE);

						// Asks for the current page value with no loading message; onSuccess then
						// advances page.
						HttpRequest.getSquareList(getActivity(), page, ((CDFanerActivity) getActivity()).getGid(), ((CDFanerActivity) getActivity()).getFid(), order, null, new RequestCallBack(getActivity()));
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		btnCategory.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnLogin.setOnClickListener(this);

		// The order popup is built once here. Focusable plus outside-touchable lets a tap outside
		// close it, and the dismiss listener hides the popupIcon that onClick shows.
		View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.square_order_popupwindow, null);
		orderListView = (ListView) convertView.findViewById(R.id.order_listview);
		squareOrderAdapter = new SquareOrderAdapter(getActivity());
		orderListView.setAdapter(squareOrderAdapter);
		
		popupWindow = new PopupWindow(getActivity());
		popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		popupWindow.setContentView(convertView);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				popupIcon.setVisibility(View.GONE);
			}
			
		});

		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(getActivity(), "OrderChanged");
				
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

				squareOrderAdapter.setCheckedPosition(position);
				squareOrderAdapter.notifyDataSetChanged();

				// A position above 2 leaves order unchanged but is still saved as the checked
				// position.
				switch (position) {
				case 0:
					order = "dateline";
					break;
				case 1:
					order = "lastpost";
					break;
				case 2:
					order = "myfollow";
					break;
				}

				// commit writes synchronously, under the same keys that onCreateView reads.
				SharedPreferences sp = getActivity().getSharedPreferences("ad", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("square_order", order);
				editor.putInt("square_order_position", position);
				editor.commit();
				
				// The new order takes effect through a full reload from page 1.
				refresh("正在加载...");
			}
		});

	}

	@Override
	public void onDestroy() {
		if (DEBUG) {
			Log.d(TAG, "onDestroy");
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (DEBUG) {
			Log.d(TAG, "onPause");
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		if (DEBUG) {
			Log.d(TAG, "onResume");
		}

		super.onResume();

		// Checked on every resume, so coming back from LoginActivity swaps the login button for
		// the refresh button.
		if (CDFanerApplication.isLogin()) {
			btnRefresh.setVisibility(View.VISIBLE);
			btnLogin.setVisibility(View.GONE);
		} else {
			btnRefresh.setVisibility(View.GONE);
			btnLogin.setVisibility(View.VISIBLE);
		}
		
		// Loads only while nothing has arrived yet; after a success squareInfo stays set, so later
		// resumes do not fetch again.
		if(squareInfo == null){
			HttpRequest.getSquareList(getActivity(), page, ((CDFanerActivity) getActivity()).getGid(), ((CDFanerActivity) getActivity()).getFid(), order, getActivity().getResources().getString(R.string.loading_data), new RequestCallBack(getActivity()));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnCategory) {
			MobclickAgent.onEvent(getActivity(), "Menu");
			((CDFanerActivity) getActivity()).getSlideHoder().toggle();
		} else if (v == btnRefresh) {
			MobclickAgent.onEvent(getActivity(), "IndexRefresh");
			refresh(getActivity().getResources().getString(R.string.refreshing));
		} else if (v == btnLogin) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		} else if (v == btnOrder) {
			// Drops the sort popup directly below the order button.
			popupWindow.showAsDropDown(v, 0, 0);
			popupIcon.setVisibility(View.VISIBLE);
		}

	}

	private void startDetailActivity(String title, String tid) {
		Intent intent = new Intent(getActivity(), ThreadDetailActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("tid", tid);
		startActivity(intent);
	}

	private AdvAdapter advAdapter;

	/**
	 * Always asks for page 1 whatever page holds. The old data is cleared only in onSuccess, so
	 * the list stays visible until the response arrives, and stays as it was if the request fails.
	 */
	public void refresh(String msg){
		refresh = true;
		
		tvTitle.setText(((CDFanerActivity) getActivity()).getBoardTitle());

		HttpRequest.getSquareList(getActivity(), 1, ((CDFanerActivity) getActivity()).getGid(), ((CDFanerActivity) getActivity()).getFid(), order, msg, new RequestCallBack(getActivity()));
	}
	
	/**
	 * A list section of zero or one row showing the current banner; setting adv to null removes
	 * the row.
	 */
	private class AdvAdapter extends BaseAdapter {

		private int screenWidth = 0;

		private ForumRecommend adv;

		private Context mContext;

		public AdvAdapter(Context context) {
			mContext = context;
			// The screen width is read once, when the adapter is built, and sizes every banner
			// row.
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
		}

		public void setAdv(ForumRecommend adv) {
			this.adv = adv;
		}

		@Override
		public int getCount() {
			// A count of zero hides the banner, so getView only runs while adv is set.
			return adv == null ? 0 : 1;
		}

		@Override
		public Object getItem(int position) {
			return adv;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView imageView;
			ImageView ivClose;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.square_top_adv, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.top_adv_iv);
				holder.ivClose = (ImageView) convertView.findViewById(R.id.iv_close);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// banner keeps a 640x100 aspect ratio at full screen width
			int height = (int) Math.ceil(screenWidth / (double) 640 * 100);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(screenWidth, height);
			convertView.setLayoutParams(lp);

			// Requests a thumbnail sized to the computed box, so the image fills the row.
			ImageLoader.getInstance().displayImage(HttpAPI.getThumbUrl(adv.getPic(), screenWidth, height), holder.imageView, CDFanerApplication.getImageOptions());

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(getActivity(), "ADClick");
					if (adv != null) {
						startDetailActivity(adv.getTitle(), adv.getId());
					}
				}
			});

			holder.ivClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the banner only until the next successful response, because onSuccess
					// sets a banner again every time.
					adv = null;
					multipleAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	/**
	 * One callback class serves the first load, refreshes, order changes and paging; the shared
	 * fields tell these cases apart.
	 */
	private class RequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {

		public RequestCallBack(Context context) {
			super(context);
		}

		@Override
		public void onFailure(String errorMsg) {
			super.onFailure(errorMsg);
			// Dropping the flag keeps the existing data, so the next success appends to it instead
			// of resetting.
			refresh = false;
			checkHasMore();
			listview.onRefreshComplete();
		}

		@Override
		public void onSuccess(CDFanerVO result) {
			
			// Resets page to 1 so this response goes through the page-1 steps below, matching the
			// page-1 request refresh() made.
			if(refresh){
				advAdapter.setAdv(null);
				squareInfo = null;
				
				forumVOList.clear();
				forumRecommendList = null;
				
				page = 1;
				refresh = false;
			}
			
			squareInfo = (CDFanerVO<SquareVariables>) result;

			// Appends this page's threads to the running list, then passes the whole list to the
			// thread adapter.
			forumVOList.addAll(squareInfo.getVariables().getForumThreadList());
			squareListAdapter.setForumList(forumVOList);

			// Recommendations are replaced only from a first-page response.
			if (page == 1) {
				forumRecommendList = squareInfo.getVariables().getForumRecommendList();
			}
			// A banner is chosen at random on every success, so it can change while paging.
			// Example: with three recommendations, Math.random() * 3 truncates to 0, 1 or 2.
			advAdapter.setAdv(forumRecommendList == null || forumRecommendList.size() == 0 ? null : forumRecommendList.get((int) (Math.random() * forumRecommendList.size())));

			count = squareInfo.getVariables().getCount();
			multipleAdapter.notifyDataSetChanged();

			// Only first-page loads end the pull-to-refresh state and stamp it with the current
			// time.
			if (page == 1) {
				listview.onRefreshComplete(getResources().getString(R.string.pull_to_refresh_update, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			}

			checkHasMore();

			// Advanced after checkHasMore, so the next scroll fetch asks for the following page.
			page++;
		}

		/**
		 * Example: 20 loaded of a count of 45 gives 10002 (load more); 45 of 45 gives 10003. An
		 * empty list then overrides either result with 10004.
		 */
		private void checkHasMore() {
			if (forumVOList.size() < count) {
				listview.setTag(10002);
				listviewFootMore.setText(R.string.load_more);
				listviewFootProgress.setVisibility(View.GONE);
			} else {
				listview.setTag(10003);
				listviewFootMore.setText(R.string.load_full);
				listviewFootProgress.setVisibility(View.GONE);
			}

			if (forumVOList == null || forumVOList.isEmpty()) {
				listview.setTag(10004);
				listviewFootMore.setText(R.string.load_empty);
				listviewFootProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Arrow or marker shown only while the order popup is open.
	 */
	private ImageView popupIcon;

}
