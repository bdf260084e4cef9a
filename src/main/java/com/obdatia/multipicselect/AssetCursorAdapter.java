package com.obdatia.multipicselect;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Image grid of one folder (cursor columns _ID and DATA) with multi-select: a ticked cell shows
 * a check mark, and no more than maxSelectNum images can be ticked. Positions are kept in the
 * order they were ticked, and so are the paths handed back.
 */
public class AssetCursorAdapter extends CursorAdapter implements AssetSelectListener {

	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	private int maxSelectNum = 5;
	private int dataColumn;

	public AssetCursorAdapter(Context context, Cursor c) {
		// No auto-requery: the loader owns the cursor.
		super(context, c, 0);
		// c must not be null and must have the DATA column, or this throws.
		dataColumn = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	}

	public void setMaxSelectNum(int maxSelectNum) {
		this.maxSelectNum = maxSelectNum;
	}

	/**
	 * Ticks an unticked image or unticks a ticked one. Past the limit a toast is shown and
	 * nothing changes.
	 */
	public void toggleTick(int position) {
		// Boxed, so contains and remove match the value; remove(int) would remove by index.
		Integer pos = Integer.valueOf(position);
		if (selectedPositions.contains(pos)) {
			selectedPositions.remove(pos);
		} else if (selectedPositions.size() >= maxSelectNum) {
			Toast.makeText(mContext, mContext.getString(R.string.asset_max_select, maxSelectNum),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			selectedPositions.add(pos);
		}
		// Redraws the cells so the tick marks follow.
		notifyDataSetChanged();
	}

	/**
	 * The file paths of the ticked images, in the order they were ticked.
	 */
	public ArrayList<String> getSelectedFilePaths() {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor c = getCursor();
		for (Integer pos : selectedPositions) {
			// Positions beyond the cursor's end are skipped, not reported.
			if (c.moveToPosition(pos)) {
				paths.add(c.getString(dataColumn));
			}
		}
		return paths;
	}

	@Override
	public ArrayList<Integer> getSelectedItemPositions() {
		// The live list, not a copy. Changes made by the caller change the ticks.
		return selectedPositions;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_asset, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.imageView = (ImageView) view.findViewById(R.id.imageViewAsset);
		holder.tick = (ImageView) view.findViewById(R.id.imageViewTick);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String path = cursor.getString(dataColumn);

		// The tag tells the handler which path the view shows now, so a late load for a recycled
		// cell is not drawn.
		holder.imageView.setTag(path);
		// Entries are soft references the VM may clear, so both the entry and its bitmap are
		// checked.
		if (bitmapMap.get(path) == null || bitmapMap.get(path).get() == null) {
			holder.imageView.setImageResource(R.drawable.photo_placeholder);
			new LoadImg(bitmapMap, mHandler).execute(holder.imageView);
		} else {
			holder.imageView.setImageBitmap(bitmapMap.get(path).get());
		}

		// Ticks are matched by cursor position, like toggleTick.
		holder.tick.setVisibility(selectedPositions.contains(cursor.getPosition()) ? View.VISIBLE : View.GONE);
	}

	private static class ViewHolder {
		ImageView imageView;
		ImageView tick;
	}

	/**
	 * Static: shared by all instances of this adapter for the life of the process. Entries can
	 * still be cleared under memory pressure.
	 */
	private static HashMap<String, SoftReference<Bitmap>> bitmapMap = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Shows the cached thumbnail if the view still shows the path it was loaded for.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			ImageView imageView = (ImageView) msg.obj;
			String path = (String) imageView.getTag();
			if (bitmapMap.get(path) != null && bitmapMap.get(path).get() != null) {
				imageView.setImageBitmap(bitmapMap.get(path).get());
			}
		}
	};
}
