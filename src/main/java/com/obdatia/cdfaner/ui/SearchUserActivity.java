/*
 * Lets the user find a private-message recipient by typing part of a user name. The full user list
 * arrives once, in onCreate, and stays in users. Each text change reruns filter over that whole
 * list, gives the adapter the new result and expands its groups so the matches show. A tap on a
 * user opens SendPmActivity with that user, and Cancel leaves the screen.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obdatia.cdfaner.adapter.SelectUserAdapter;
import com.obdatia.cdfaner.vo.MyEntry;
import com.obdatia.cdfaner.vo.user.Userinfo;
import com.renvelor.dance.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索要发送私信的人
 * Filters the "users" extra (every user SelectUserActivity shows) by user name as it is typed;
 * the matches are shown as one group. A pick opens SendPmActivity, as in SelectUserActivity.
 */
public class SearchUserActivity extends BaseActivity implements View.OnClickListener {
	private EditText etKeyword;
	private Button btnCancel;
	private ExpandableListView listView;
	private SelectUserAdapter adapter;
	private ArrayList<Userinfo> users;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user);
		// A missing extra becomes an empty list, so filter can loop over users with no null check
		// and simply finds no matches.
		users = (ArrayList<Userinfo>) getIntent().getSerializableExtra("users");
		if (users == null) {
			users = new ArrayList<Userinfo>();
		}
		initView();
	}

	private void initView() {
		etKeyword = (EditText) findViewById(R.id.et_keyword);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		listView = (ExpandableListView) findViewById(R.id.listview);
		// With no indicator and group clicks consumed below, the single result group acts as a
		// fixed header.
		listView.setGroupIndicator(null);
		adapter = new SelectUserAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The child comes from the adapter's current list, which filter replaces on every
				// change, so the positions refer to the latest result.
				Userinfo userinfo = adapter.getChild(groupPosition, childPosition);
				if (userinfo != null) {
					Intent intent = new Intent(SearchUserActivity.this, SendPmActivity.class);
					intent.putExtra("userinfo", userinfo);
					startActivity(intent);
				}
				// Returning true marks the click as handled even when no user was found at that
				// position.
				return true;
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming the group click keeps the list from collapsing the group that filter
				// expanded.
				return true;
			}
		});
		etKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming makes a keyword of only spaces count as empty, which clears the result.
				filter(s.toString().trim());
			}
		});
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			finish();
		}
	}

	/**
	 * Users whose name contains the text (ignoring case); an empty text shows nobody.
	 */
	private void filter(String text) {
		// Stays null for empty text and is handed to the adapter as is.
		List<MyEntry<String, List<Userinfo>>> list = null;
		if (!TextUtils.isEmpty(text)) {
			// Both sides are lower-cased, so typing "Ab" matches a user named "xaBy".
			String key = text.toLowerCase();
			List<Userinfo> found = new ArrayList<Userinfo>();
			for (Userinfo user : users) {
				// Users with no name never match.
				if (user.getUsername() != null && user.getUsername().toLowerCase().contains(key)) {
					found.add(user);
				}
			}
			list = new ArrayList<MyEntry<String, List<Userinfo>>>();
			// The group is added even when found is empty, so any non-empty keyword yields exactly
			// one group.
			list.add(new MyEntry<String, List<Userinfo>>(getResources().getString(R.string.search_user_group), found));
		}
		adapter.setList(list);
		adapter.notifyDataSetChanged();
		// Runs after the adapter has the new list, so getGroupCount counts the groups just set.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * Leaves with a fade, the way SelectUserActivity opened this screen.
	 */
	@Override
	public void finish() {
		super.finish();
		// Set after finish so the fade applies to this exit.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
