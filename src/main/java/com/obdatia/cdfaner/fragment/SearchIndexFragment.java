/*
 * Builds a search landing page from one plaza index response: a swipeable ad pager with position
 * dots, up to four keyword labels, and a column of picture keyword rows. onResume requests the
 * data while plazaInfo is still null, and pulling down the header requests it again. Both requests
 * end in HttpRequestCallBack.onSuccess, which stores the response, rebuilds the views, completes
 * the refresh header and scrolls back to the top. Taps on the pager, labels, rows and search bar
 * record an analytics event and open another activity; keyword taps go through startSearchResult.
 */
package com.obdatia.cdfaner.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.SearchIndexTopPagerAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.SearchActivity;
import com.obdatia.cdfaner.ui.SearchResultActivity;
import com.obdatia.cdfaner.ui.ThreadDetailActivity;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.plaza.Plaza;
import com.obdatia.cdfaner.vo.plaza.PlazaVariables;
import com.obdatia.cdfaner.widget.ChildViewPager;
import com.obdatia.cdfaner.widget.PullToRefreshLinearLayout;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SearchIndexFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = SearchIndexFragment.class.getSimpleName();
	private static final boolean DEBUG = true;

	private PullToRefreshLinearLayout pullToRefreshLinearLayout;
	/**
	 * Last response received; it stays null until onSuccess runs, and a null response leaves it
	 * null, so the next onResume requests again.
	 */
	private CDFanerVO<PlazaVariables> plazaInfo;
	private ScrollView scrollView;
	private ChildViewPager hdGallery;
	private SearchIndexTopPagerAdapter imageAdapter;
	private LinearLayout hdPositionBar;
	private LinearLayout bottom;
	private LinearLayout searchBar;

	/**
	 * One dot per ad page, allocated in onSuccess and read by the pager's page-change listener.
	 */
	private ImageView[] points;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_index, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		bottom = (LinearLayout) view.findViewById(R.id.bottom);
		pullToRefreshLinearLayout = (PullToRefreshLinearLayout) view.findViewById(R.id.main_pull_refresh_view);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

		searchBar = (LinearLayout) view.findViewById(R.id.search_bar);

		/* 头部TextView */
		hdGallery = (ChildViewPager) view.findViewById(R.id.hd_gallery);
		hdPositionBar = (LinearLayout) view.findViewById(R.id.hd_position_bar);

		tv1 = (TextView) view.findViewById(R.id.tv1);
		tv2 = (TextView) view.findViewById(R.id.tv2);
		tv3 = (TextView) view.findViewById(R.id.tv3);
		tv4 = (TextView) view.findViewById(R.id.tv4);

		hdGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				// Marks only the dot at the selected index; for example, index 2 of four dots sets
				// dot 2 to selected and dots 0, 1 and 3 to unselected.
				int len = points.length;
				for (int i = 0; i < len; i++) {
					if (index == i) {
						points[i].setImageResource(R.drawable.hd_position_sel);
					} else {
						points[i].setImageResource(R.drawable.hd_position_unsel);
					}
				}
			}
		});
		hdGallery.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
			@Override
			public void onSingleTouch(int position) {
				// 友盟统计
				MobclickAgent.onEvent(getActivity(), "Plaza", "点击幻灯");

				// position indexes the same list that onSuccess handed to the adapter.
				Plaza plaza = imageAdapter.getPlazaAd().get(position);
				Intent intent = new Intent(getActivity(), ThreadDetailActivity.class);

				intent.putExtra("title", plaza.getTitle());
				// Keeps only the digits after "tid=", so "viewthread&tid=123&page=1" yields "123";
				// a URL without "tid=" and digits does not match and is passed on unchanged.
				String tid = plaza.getUrl().replaceFirst("^.*?tid=(\\d+).*?$", "$1");
				intent.putExtra("tid", tid);

				startActivity(intent);
			}
		});
		// The adapter starts with no ads and is filled in onSuccess.
		imageAdapter = new SearchIndexTopPagerAdapter(getActivity());
		hdGallery.setAdapter(imageAdapter);
		/* 头部TextView */

		/* 事件绑定 */
		searchBar.setOnClickListener(this);
		pullToRefreshLinearLayout.setOnHeaderRefreshListener(new PullToRefreshLinearLayout.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshLinearLayout view) {
				// Passes no loading text, unlike the first load in onResume.
				HttpRequest.plazaIndex(getActivity(), null, new HttpRequestCallBack(getActivity()));
			}
		});
		/* 事件绑定 */
	}

	@Override
	public void onResume() {
		super.onResume();
		// 第一次进来才刷新
		if (plazaInfo == null) {
			// Only runs before a response is stored, so coming back to this fragment does not
			// fetch again.
			HttpRequest.plazaIndex(getActivity(), "正在加载数据...", new HttpRequestCallBack(getActivity()));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == searchBar) {
			//友盟统计
			MobclickAgent.onEvent(getActivity(), "Plaza", "点击搜索功能");
			
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Inner class, so onSuccess writes directly into the fragment's fields and views.
	 */
	private class HttpRequestCallBack extends AbstractHttpRequestCallBack<CDFanerVO> {

		public HttpRequestCallBack(Context context) {
			super(context);
		}

		@Override
		public void onSuccess(CDFanerVO cdfaner) {
			plazaInfo = cdfaner;

			// 如果返回正常且数据不为空
			if (plazaInfo != null && plazaInfo.getVariables() != null) {
				// 关键词
				final ArrayList<Plaza> keywords = plazaInfo.getVariables().getPlazaKeywords();
				// Each label is set only when the list reaches its position and that entry is
				// non-null; with three keywords, tv4 keeps whatever text and listener it already
				// had.
				if (keywords != null) {
					// 关键词1
					if (keywords.size() > 0 && keywords.get(0) != null) {
						tv1.setText("# " + keywords.get(0).getTitle() + " #");
						tv1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 友盟统计
								MobclickAgent.onEvent(getActivity(), "Plaza", "点击关键词1");

								// Reads the final local list captured in this call, not plazaInfo,
								// so a later refresh does not change what an existing listener
								// searches for.
								startSearchResult(keywords.get(0).getTitle());
							}
						});
					}
					// 关键词2
					if (keywords.size() > 1 && keywords.get(1) != null) {
						tv2.setText("# " + keywords.get(1).getTitle() + " #");
						tv2.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 友盟统计
								MobclickAgent.onEvent(getActivity(), "Plaza", "点击关键词2");

								startSearchResult(keywords.get(1).getTitle());
							}
						});
					}
					// 关键词3
					if (keywords.size() > 2 && keywords.get(2) != null) {
						tv3.setText("# " + keywords.get(2).getTitle() + " #");
						tv3.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 友盟统计
								MobclickAgent.onEvent(getActivity(), "Plaza", "点击关键词3");

								startSearchResult(keywords.get(2).getTitle());
							}
						});
					}
					// 关键词4
					if (keywords.size() > 3 && keywords.get(3) != null) {
						tv4.setText("# " + keywords.get(3).getTitle() + " #");
						tv4.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// 友盟统计
								MobclickAgent.onEvent(getActivity(), "Plaza", "点击关键词4");

								startSearchResult(keywords.get(3).getTitle());
							}
						});
					}
				}
				// 头部ViewPager
				ArrayList<Plaza> plazaAd = plazaInfo.getVariables().getPlazaAd();
				if (plazaAd != null) {
					// The adapter must get the new list before notifyDataSetChanged so the pager
					// rebuilds its pages from it.
					imageAdapter.setPlazaAd(plazaAd);
					imageAdapter.notifyDataSetChanged();

					// 头部ViewPager底部的小圆点
					// 创建小圆点
					int len = plazaAd.size();
					// Old dots are removed and the array is replaced, so repeated refreshes do not
					// stack dots; an empty ad list leaves no dots.
					hdPositionBar.removeAllViews();
					points = new ImageView[len];

					for (int i = 0; i < len; i++) {
						points[i] = new ImageView(getActivity());
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
						// setMargins takes pixels: three on the left and right, none above or
						// below.
						lp.setMargins(3, 0, 3, 0);
						points[i].setLayoutParams(lp);
						points[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						// Starts with the first dot selected; later changes come only from
						// onPageSelected.
						if (i == 0) {
							points[i].setImageResource(R.drawable.hd_position_sel);
						} else {
							points[i].setImageResource(R.drawable.hd_position_unsel);
						}
						hdPositionBar.addView(points[i]);
					}
				}
				// 底部关键词
				ArrayList<Plaza> plazaKeywordsPic = plazaInfo.getVariables().getPlazaKeywordsPic();
				// Cleared even when the new list is null, so a response without picture keywords
				// leaves this area empty.
				bottom.removeAllViews();
				if (plazaKeywordsPic != null) {
				for (final Plaza plaza : plazaKeywordsPic) {
					// 分割线
					if (plaza != plazaKeywordsPic.get(0)) {
					// -1 is MATCH_PARENT width; the line is one pixel high.
					LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(-1, 1);
					TextView tv = new TextView(getActivity());
					tv.setLayoutParams(lp);
					tv.setBackgroundColor(Color.parseColor("#cccccc"));
					bottom.addView(tv);
					}
					
					// Inflating with a null parent means the layout_* attributes on the item's
					// root are not applied when it is added to bottom.
					View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_search_index, null);

					ImageView img = (ImageView) convertView.findViewById(R.id.image);
					TextView title = (TextView) convertView.findViewById(R.id.title);
					
					ImageLoader.getInstance().displayImage(plaza.getPic(), img, CDFanerApplication.getImageOptions());
					title.setText(plaza.getTitle());
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 友盟统计
							MobclickAgent.onEvent(getActivity(), "Plaza", "点击底部关键词");

							startSearchResult(plaza.getTitle());
						}
					});
					bottom.addView(convertView);
				}
				}
			}
			// Runs whether or not the response carried data, so the pull header always stops and
			// shows the current time formatted as yyyy-MM-dd HH:mm:ss.
			pullToRefreshLinearLayout.onHeaderRefreshComplete(getResources().getString(R.string.pull_to_refresh_update,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			// Returns to the top so the rebuilt content is seen from its start.
			scrollView.smoothScrollTo(0, 0);

		}
	};

	/**
	 * Sets a ListView's height to fit all its rows by measuring each row view from the adapter at
	 * unspecified size and summing the heights; a null or empty adapter leaves the height
	 * unchanged.
	 */
	private void setListViewHeight(ListView listview) {
		ListAdapter listAdapter = listview.getAdapter();
		if (listAdapter == null || listAdapter.getCount() == 0) {
			return;
		}
		int len = listAdapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < len; i++) {
			View view = listAdapter.getView(i, null, listview);
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			totalHeight += view.getMeasuredHeight();
		}

		android.view.ViewGroup.LayoutParams params = listview.getLayoutParams();
		// Adds one pixel per row; three rows of 40 px give 40 × 3 + 3 = 123.
		params.height = totalHeight + (listAdapter.getCount());

		listview.setLayoutParams(params);
	}

	// 开始搜索
	private void startSearchResult(String keywords) {
		// The search text travels in the "keywords" extra.
		Intent intent = new Intent(getActivity(), SearchResultActivity.class);
		intent.putExtra("keywords", keywords);
		startActivity(intent);
	}

}
