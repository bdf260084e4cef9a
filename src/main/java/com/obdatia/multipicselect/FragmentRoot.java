/*
 * Shows a grid of media-store images, lets the user tick images and hands the ticked file paths to
 * the host activity. The host must implement CursorFilesListener, and its intent supplies the
 * selection limit and an optional folder name. onCreateView starts loader 1 through
 * updateFragment. When the cursor arrives, the callback builds the adapter, re-applies the saved
 * positions as ticks, wires item clicks and shows a count toast. OK passes the adapter's selected
 * paths to the host, and Cancel finishes the activity.
 */
package com.obdatia.multipicselect;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentRoot extends Fragment {
	private static final String ARG_SELECTED_ITEM_POSITIONS = "argSelectedItemPositions";
	
	private CursorFilesListener cursorListener;
	private AssetCursorAdapter cursorAssetAdapter;
	private GridView gridView;
	private View emptyView;
	private ArrayList<Integer> selectedItemsPositions;
	/**
	 * The default of 5 applies until onAttach reads the intent extra, which itself falls back to
	 * 5.
	 */
	private int maxSelectImage = 5;
	/**
	 * Null or empty means all photos are loaded, as AssetsAsyncTaskLoader decides.
	 */
	private String dirName = null;
	
	/**
	 * Positions travel in the arguments bundle and are ticked once the cursor has loaded.
	 */
	public static FragmentRoot newInstance(ArrayList<Integer> selectedItemPositions){
		FragmentRoot frag = new FragmentRoot();
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList(ARG_SELECTED_ITEM_POSITIONS, selectedItemPositions);
		frag.setArguments(bundle);
		return frag;
	}
	
	public FragmentRoot(){}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement CursorFilesListener.
		cursorListener = (CursorFilesListener) activity;
		maxSelectImage = activity.getIntent().getIntExtra(ServiceActivity.MAX_SELECT_IMAGE, 5);
		dirName = activity.getIntent().getStringExtra("dir_name");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps fields such as the adapter and the positions across
		// configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_assets, container,false);
		gridView = (GridView) view.findViewById(R.id.gridViewAssets);
		emptyView = view.findViewById(R.id.empty_view_layout);
		gridView.setEmptyView(emptyView);
		
		Button ok = (Button) view.findViewById(R.id.buttonOk);
		Button cancel = (Button) view.findViewById(R.id.buttonCancel);
		ok.setOnClickListener(new OkClickListener());
		cancel.setOnClickListener(new CancelClickListener());
		// Starts the load only on a first creation with arguments; while state is being restored,
		// no load is started from here.
		if(getArguments() != null && savedInstanceState == null)
			updateFragment(getArguments().getIntegerArrayList(ARG_SELECTED_ITEM_POSITIONS));
		
		// Landscape takes its column count from a resource; portrait keeps the layout's own
		// setting.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			gridView.setNumColumns(getResources().getInteger(R.integer.grid_columns_landscape));
		}
		
		return view;
	}
	
	public void updateFragment(ArrayList<Integer> selectedItemsPositions){
		this.selectedItemsPositions = selectedItemsPositions;
		// initLoader with id 1 reuses an existing loader of that id and its last cursor instead of
		// querying again, so a repeat call gets the cursor redelivered to the new callback.
		getActivity().getSupportLoaderManager().initLoader(1, null, new AssetsLoaderCallback());
	}
	
	private final class OkClickListener implements android.view.View.OnClickListener
	{
		/**
		 * cursorAssetAdapter is null until a load delivers a cursor; OK does nothing until then.
		 */
		public void onClick(View v) {
			if(cursorAssetAdapter != null && !cursorAssetAdapter.getSelectedFilePaths().isEmpty()){
				cursorListener.onDeliverCursorAssets(cursorAssetAdapter.getSelectedFilePaths());
			}
		}
		
	}
	
	private final class CancelClickListener implements android.view.View.OnClickListener
	{
		public void onClick(View v) {
			getActivity().finish();
		}
		
	}
	
	private final class OnMultiSelectGridItemClickListener implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Toggling rather than setting lets a second tap on a tile clear it.
			cursorAssetAdapter.toggleTick(position);
		}
	}
	
	private final class AssetsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor>{

		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			// The loader receives the application context, so it holds no reference to the
			// activity.
			return new AssetsAsyncTaskLoader(getActivity().getApplicationContext(), dirName);
		}

		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {	
			if(cursor != null){
				// Each delivery builds a new adapter, so earlier ticks are dropped and only
				// selectedItemsPositions are re-applied.
				cursorAssetAdapter = new AssetCursorAdapter(getActivity(), cursor);
				cursorAssetAdapter.setMaxSelectNum(maxSelectImage);
				gridView.setAdapter(cursorAssetAdapter);
				
				if(cursorAssetAdapter.getCount() == 0){
					emptyView.setVisibility(View.VISIBLE);
				}
				
				// Each saved position is toggled once, so a position listed twice ends up
				// unticked.
				if (selectedItemsPositions != null) {
					for (int position : selectedItemsPositions) {
						cursorAssetAdapter.toggleTick(position);
					}
				}
				
				gridView.setOnItemClickListener(new OnMultiSelectGridItemClickListener());
				
				//第一进入要提示用户图片已经刷新
				View layout = LayoutInflater.from(getActivity()).inflate(R.layout.toast_loaded_photos, null);
				TextView text = (TextView) layout.findViewById(R.id.textViewToastLoadedPhotos);
				
				// For example, 12 rows produce the text 12张照片.
				CharSequence message = String.valueOf(cursorAssetAdapter.getCount()) + "张照片";
				text.setText(message);
				Toast toast = new Toast(getActivity());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		}

		public void onLoaderReset(Loader<Cursor> loader) {	
		}
		
		
	}
	
}
