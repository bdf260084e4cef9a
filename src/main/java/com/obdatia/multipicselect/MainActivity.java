/*
 * Hosts a grid of chosen image paths and a button that launches ServiceActivity for a result. The
 * returned paths arrive under the extra selectedPaths and replace the grid's data. The last
 * returned list is saved and restored across re-creation under a bundle key.
 */
package com.obdatia.multipicselect;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {
	/**
	 * Request code for the picker launch.
	 */
	public static final int REQUEST_CODE = 0xBD;
	
	private static final String KEY_SELECTED_ITEMS = "keySelectedItems";
	private final String TAG = MainActivity.class.getSimpleName();
	
	private GridView grid;
	private GridAdapter adapter;
	private ArrayList<String> mediaList;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.btnPhotoPicker).setOnClickListener(new OnPhotoPickerClickListener());
		grid = (GridView) findViewById(R.id.grid);
		
		if(savedInstanceState != null){
			// mediaList stays null until a result arrives, so the restored list is null if none
			// came before saving.
			mediaList = savedInstanceState.getStringArrayList(KEY_SELECTED_ITEMS);
			adapter = new GridAdapter(this, mediaList);
		}else
			adapter = new GridAdapter(this, new ArrayList<String>());
		grid.setAdapter(adapter);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			grid.setNumColumns(getResources().getInteger(R.integer.grid_columns_landscape));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; the request code is not checked, and a cancelled pick leaves
		// the grid unchanged.
		if(resultCode == Activity.RESULT_OK){
			mediaList = (ArrayList<String>) data.getSerializableExtra("selectedPaths");
			System.out.println(mediaList);
			adapter.changeData(mediaList);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the last returned list rather than reading the adapter.
		outState.putStringArrayList(KEY_SELECTED_ITEMS, mediaList);
		super.onSaveInstanceState(outState);
	}
	
	private class OnPhotoPickerClickListener implements OnClickListener{

		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this.getApplicationContext(), ServiceActivity.class); 
			startActivityForResult(intent, REQUEST_CODE);
		}
		
	}

}
