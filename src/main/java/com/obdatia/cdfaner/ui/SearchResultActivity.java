/*
 * Reads the keywords extra, shows them as the title, and sends one search request while the screen
 * is created. On success the adapter gets the result list and is redrawn, and the empty text is
 * shown only when the adapter then reports no rows. Tapping a row opens ThreadDetailActivity with
 * the thread's tid and its subject as plain text. There is no paging or refresh; the list is
 * loaded once per screen.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obdatia.cdfaner.adapter.SearchResultListAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.search_result.SearchResultVariables;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.renvelor.dance.R;

/**
 * 搜索结果
 * Searches threads for the "keywords" extra and lists them; a row opens the thread.
 */
public class SearchResultActivity extends BaseActivity {
	private ImageButton btnBack;
	private TextView tvTitle;
	private ListView listView;
	private TextView tvEmpty;
	private SearchResultListAdapter adapter;
	private String keywords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		keywords = getIntent().getStringExtra("keywords");
		initView();
		loadData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.listview);
		tvEmpty = (TextView) findViewById(R.id.empty);

		tvTitle.setText(keywords);
		adapter = new SearchResultListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ForumVO forumVO = adapter.getItem(position);
				// The null check skips a tap on any row for which the adapter returns no ForumVO.
				if (forumVO != null) {
					Intent intent = new Intent(SearchResultActivity.this, ThreadDetailActivity.class);
					// Search subjects may carry the keyword highlight markup; the title is plain.
					intent.putExtra("title", forumVO.getSubject() == null ? null
							: Html.fromHtml(forumVO.getSubject()).toString());
					// The thread screen loads by tid; the title extra is only for display.
					intent.putExtra("tid", forumVO.getTid());
					startActivity(intent);
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadData() {
		// Called once, after initView, because onSuccess uses the adapter and tvEmpty that
		// initView sets up.
		HttpRequest.searchResult(this, getResources().getString(R.string.loading_data), keywords,
				new AbstractHttpRequestCallBack<CDFanerVO>(this) {

					@Override
					public void onSuccess(CDFanerVO cdfaner) {
						// A null variables object passes a null list to the adapter rather than
						// failing here.
						SearchResultVariables variables = (SearchResultVariables) cdfaner.getVariables();
						adapter.setForumList(variables == null ? null : variables.getPostList());
						adapter.notifyDataSetChanged();
						// Set after notifyDataSetChanged so the count reflects the new list; a
						// search with no results shows the empty text.
						tvEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					}
				});
	}
}
