package com.obdatia.multipicselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of the picked images on the demo screen, one thumbnail per file path.
 */
public class GridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> paths;

	public GridAdapter(Context context, ArrayList<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	/**
	 * Replaces the shown paths and redraws the grid.
	 */
	public void changeData(ArrayList<String> paths) {
		this.paths = paths;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A restored null list shows an empty grid.
		return paths == null ? 0 : paths.size();
	}

	@Override
	public String getItem(int position) {
		// Calls must stay below getCount. With a null list this throws.
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false);
		}
		imageView = (ImageView) convertView.findViewById(R.id.imageViewGrid);

		String path = getItem(position);
		// The tag records which path the view shows now, so a late load for a reused view is not
		// drawn.
		imageView.setTag(path);
		// Entries are soft references the VM may clear, so both the entry and its bitmap are
		// checked.
		if (bitmapMap.get(path) == null || bitmapMap.get(path).get() == null) {
			imageView.setImageResource(R.drawable.photo_placeholder);
			new LoadImg(bitmapMap, mHandler).execute(imageView);
		} else {
			imageView.setImageBitmap(bitmapMap.get(path).get());
		}
		return convertView;
	}

	/**
	 * Static and shared by every GridAdapter, separate from AssetCursorAdapter's cache.
	 */
	private static HashMap<String, SoftReference<Bitmap>> bitmapMap = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Shows the cached thumbnail if the view still shows the path it was loaded for.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main looper, so setting the bitmap here happens on the UI thread.
		public void handleMessage(Message msg) {
			ImageView imageView = (ImageView) msg.obj;
			String path = (String) imageView.getTag();
			if (bitmapMap.get(path) != null && bitmapMap.get(path).get() != null) {
				imageView.setImageBitmap(bitmapMap.get(path).get());
			}
		}
	};
}
