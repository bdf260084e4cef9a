/*
 * Lists the logged-in user's drafts. A tap opens a draft in PostActivity for editing, and a long
 * press asks before deleting it; drafts in send state 2 or 3 ignore both. On each resume it checks
 * whether NewThreadService is running. If it is not, it moves every draft in state 2 to state 4,
 * then reloads the list from storage. A broadcast receiver on REFRESH_ACTION reloads the list the
 * same way. The receiver is registered on the first onResume and unregistered in onDestroy.
 */
package com.obdatia.cdfaner.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.DraftAdapter;
import com.obdatia.cdfaner.vo.Draft;
import com.renvelor.dance.R;
import com.umeng.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 草稿列表
 * 
 */
public class DraftsActivity extends BaseActivity {
	private static final String TAG = "DraftsActivity";
	private ArrayList<Draft> draftList;
	private DraftAdapter adapter;
	private ImageButton btnBack;
	private ListView listview;
	private static Handler mHandler = new Handler();
	/**
	 * Keeps the receiver registered only once across repeated onResume calls, and unregistered
	 * only if it was registered.
	 */
	private boolean isRegister = false;
	/**
	 * A broadcast with this action makes an open drafts screen reload its list.
	 */
	public static final String REFRESH_ACTION = "refresh_action";
	private RefreshReceiver refreshReceiver = new RefreshReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drafts);
		initView();

	}

	private void initView() {
		listview = (ListView) findViewById(R.id.listview);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter has no list until the runnable posted by onResume or the receiver sets one.
		adapter = new DraftAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Draft draft = adapter.getItem(position);
				// State 2 counts as in-progress in onResume, so drafts in states 2 and 3 cannot be
				// opened for editing.
				if (draft != null && (draft.getSendState() != 2 && draft.getSendState() != 3)) {
					Intent intent = new Intent(DraftsActivity.this, PostActivity.class);
					intent.putExtra("draft", draft);
					startActivity(intent);
				}

			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Draft draft = adapter.getItem(position);
				if (draft != null && (draft.getSendState() != 2 && draft.getSendState() != 3)) {
					AlertDialog.Builder adb = new AlertDialog.Builder(DraftsActivity.this);
					adb.setMessage("确定删除草稿？");
					adb.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the draft from the in-memory list and deletes the stored
							// copy by id, then redraws the list.
							draftList.remove(draft);
							Draft.delete(DraftsActivity.this, draft.getId());
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
					adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					adb.show();
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isRegister) {
			register();
			isRegister = true;
		}

		// Posted rather than run inline, so the service check and the database reads run after
		// onResume returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				// Looks at no more than 100 running services and matches the sending service by
				// its fully qualified class name.
				List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(100);
				boolean serviceIsRunning = false;
				if (serviceList != null && !serviceList.isEmpty()) {
					for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
						if ("com.obdatia.cdfaner.service.NewThreadService"
								.equals(serviceInfo.service.getClassName())) {
							serviceIsRunning = true;
							break;
						}
					}
				}

				// 当前服务不在运行时，需要修改所有发送中的草稿为发送失败状态
				if (!serviceIsRunning
						&& CDFanerApplication.isLogin()
						&& ((CDFanerApplication) getApplicationContext()).getLoginInfo() != null) {
					// For example, a draft left in state 2 after the service stopped becomes state
					// 4 here. The list reload below then shows it as tappable again.
					draftList = Draft.getDrafts(DraftsActivity.this);
					for (Draft draft : draftList) {
						if (draft.getSendState() == 2) {
							draft.setSendState(4);
							Draft.update(DraftsActivity.this, draft);
						}
					}
				}

				// Reloads after the state updates so the list shows them. When no one is logged
				// in, the adapter keeps whatever list it had.
				if (CDFanerApplication.isLogin()
						&& ((CDFanerApplication) getApplicationContext()).getLoginInfo() != null) {
					draftList = Draft.getDrafts(DraftsActivity.this);
					Log.d(TAG, "draftList:" + draftList.toString());
					adapter.setDraftList(draftList);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegister) {
			// Unregistering a receiver that was never registered throws, hence the flag check.
			unregisterReceiver(refreshReceiver);
			isRegister = false;
		}
	}

	/**
	 * Sets every draft returned by getNeedSendDrafts to state 4 and saves each one.
	 */
	private void init() {

		ArrayList<Draft> draftList = Draft.getNeedSendDrafts(this);
		if (draftList != null && !draftList.isEmpty()) {
			for (Draft draft : draftList) {
				draft.setSendState(4);
				Draft.update(this, draft);
			}
		}

	}

	private void register() {
		registerReceiver(refreshReceiver, new IntentFilter(REFRESH_ACTION));
	}

	/**
	 * An inner class so it can reach the activity's list and adapter. It applies the same login
	 * check as onResume.
	 */
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (CDFanerApplication.isLogin()
					&& ((CDFanerApplication) getApplicationContext()).getLoginInfo() != null) {
				draftList = Draft.getDrafts(DraftsActivity.this);
				adapter.setDraftList(draftList);
				adapter.notifyDataSetChanged();
			}
		}
	}

}
