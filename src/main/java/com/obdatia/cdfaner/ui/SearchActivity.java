/*
 * Takes a keyword and opens the result screen. The search button and the keyboard's search action
 * both go through search(), so the empty check applies to either.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdatia.cdfaner.util.Utils;
import com.renvelor.dance.R;

/**
 * 搜索
 * Keyword entry; a search opens SearchResultActivity with the "keywords" extra.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;
	private EditText etKeyword;
	private Button btnSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		etKeyword = (EditText) findViewById(R.id.et_keyword);
		btnSearch = (Button) findViewById(R.id.btn_search);

		btnBack.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the search action; any other action returns false so the
				// keyboard's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnSearch) {
			search();
		}
	}

	private void search() {
		// Trimming makes whitespace-only input count as empty: "  " becomes "" and shows the hint
		// toast instead of starting a search.
		String keywords = etKeyword.getText().toString().trim();
		if (TextUtils.isEmpty(keywords)) {
			Utils.showToast(this, R.string.search_hint);
			return;
		}
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra("keywords", keywords);
		// This screen is not finished, so back from the results returns to the typed keyword.
		startActivity(intent);
	}
}
