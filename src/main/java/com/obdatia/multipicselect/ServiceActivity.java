/*
 * Lists the image folders found in the media store as a grid, each with a cover image and an image
 * count. Tapping a folder opens AssetActivity, passing on the selection limit and the folder name.
 * When that activity returns RESULT_OK, its result intent is passed up unchanged and this screen
 * closes. Folder data is built on the main thread by a posted Runnable in onResume, and only while
 * the list is still empty.
 */
package com.obdatia.multipicselect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceActivity extends Activity {

	public static final String NOT_SHOW = "not_show";
	public static final String MAX_SELECT_IMAGE = "max_multi_select";

	private GridView gridView;
	private ServicesAdapter adapter = null;
	private Button btnCancel;
	private int maxSelectImage = 5;
	private List<Folder> list;
	private String[] notShow = null;
	/**
	 * Request code for AssetActivity; results carrying any other code are ignored.
	 */
	private int REQUESTCODE = 1992;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_services);

		gridView = (GridView) findViewById(R.id.gridViewServicesVertical);
		adapter = new ServicesAdapter(this);
		gridView.setAdapter(adapter);

		maxSelectImage = getIntent()
				.getIntExtra(MAX_SELECT_IMAGE, 5);
		// Null when the extra is absent; in that case no folder is hidden.
		notShow = getIntent().getStringArrayExtra(NOT_SHOW);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Folder folder = adapter.getItem(position);
				Intent intent = new Intent(ServiceActivity.this,
						AssetActivity.class);
				intent.putExtra(MAX_SELECT_IMAGE, maxSelectImage);
				intent.putExtra("dir_name",
						folder.getDirName());
				startActivityForResult(intent, REQUESTCODE);
			}
		});

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds only while no folders are loaded, so returning from a child screen keeps the
		// existing list.
		if (list == null || list.size() <= 0) {
			// Posting runs the queries after onResume returns, on this thread's message queue.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					Cursor c = MediaDAO.getAllImageDir(ServiceActivity.this);
					if (c != null) {
						if (c.moveToFirst()) {
							list = new ArrayList<Folder>();
							do {
								Folder folder = new Folder();
								// Column 0 holds the distinct bucket display name.
								folder.setDirName(c.getString(0));
								list.add(folder);
							} while (c.moveToNext());
							MediaDAO.safelyCloseCursor(c);
							
							// Removals are collected and applied after the loop, because removing
							// from list while iterating over it would throw
							// ConcurrentModificationException.
							List<Folder> deleteFolderList = new ArrayList<Folder>();
							for (Folder folder : list) {
								c = MediaDAO.getImagesOfDir(
										ServiceActivity.this, folder.getDirName());
								// Uses the newest image in each folder as its cover, and the row
								// count as the image total; a folder whose query finds no image (a
								// null folder name, say) is not listed.
								Uri first = MediaDAO.getFirstItemUri(c);
								if (first == null) {
									MediaDAO.safelyCloseCursor(c);
									deleteFolderList.add(folder);
									continue;
								}
								String img = first.getPath();
								int num = c.getCount();
								MediaDAO.safelyCloseCursor(c);
								folder.setFirstImgPath(img);
								folder.setImgNum(num);

								if (notShow != null) {
									for (String str : notShow) {
										// A folder whose cover path contains any notShow fragment
										// is hidden. If several fragments match, the folder is
										// added more than once, which removeAll handles.
										if (img.contains(str)) {
											deleteFolderList.add(folder);
										}
									}
								}
							}
							list.removeAll(deleteFolderList);
							// The order comes from Folder's natural ordering, which
							// Collections.sort requires.
							Collections.sort(list);
							adapter.setList(list);
							adapter.notifyDataSetChanged();
						} else {
							MediaDAO.safelyCloseCursor(c);
						}
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK) {
			// Forwards the child's intent unchanged, so the caller receives its extras as they
			// are.
			this.setResult(Activity.RESULT_OK,data);
			finish();
		}
	}
}
