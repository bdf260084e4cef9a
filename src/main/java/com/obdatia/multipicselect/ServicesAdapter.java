/*
 * Feeds a list of folders, each row showing the folder's name and a square thumbnail of its first
 * image. Rows are inflated once and reused through a ViewHolder kept in the view's tag. Thumbnails
 * come from a static, path-keyed cache of soft references. On a cache miss the row shows a
 * placeholder, tags its ImageView with the path, and starts a LoadImg task that is given the cache
 * and mHandler. When mHandler receives a message whose obj is an ImageView, it sets the bitmap
 * cached for that view's current tag path, if one is still held.
 */
package com.obdatia.multipicselect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class ServicesAdapter extends BaseAdapter {
	private final Activity context;
	private List<Folder> folders;

	public ServicesAdapter(final Activity context) {
		this.context = context;
	}

	public void setList(List<Folder> folders) {
		this.folders = folders;
	}

	/**
	 * Sizes the thumbnail as a square a quarter of the usable screen span, using height in
	 * two-pane landscape and width otherwise, minus the resource offset. For example, a
	 * 1080-pixel-wide screen with an offset of 40 gives 1040 / 4 = 260 pixels per side.
	 */
	private void configureServiceImageViewDimensions(final Context context,
			final ImageView imageViewThumb,
			final TextView textViewServiceTitle) {

		final int orientation = context.getResources().getConfiguration().orientation;
		final DisplayMetrics metrics = context.getResources()
				.getDisplayMetrics();

		final int imageDimensionsOffset = context.getResources().getInteger(
				R.integer.image_dimensions_services);

		int imageViewDimension;

		if (context.getResources().getBoolean(R.bool.has_two_panes)
				&& orientation == Configuration.ORIENTATION_LANDSCAPE)
			imageViewDimension = metrics.heightPixels - imageDimensionsOffset;
		else
			imageViewDimension = metrics.widthPixels - imageDimensionsOffset;

		final int thumbnailsPerRow = 4;
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				imageViewDimension / thumbnailsPerRow, imageViewDimension
						/ thumbnailsPerRow);
		imageViewThumb.setLayoutParams(params);
	}

	@Override
	public int getCount() {
		// Reports 0 until setList supplies a non-null list, so the owning view asks for no items
		// before then.
		return folders == null ? 0 : folders.size();
	}

	@Override
	public Folder getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_services, null);

			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageViewService);
			viewHolder.textViewServiceTitle = (TextView) convertView
					.findViewById(R.id.textViewServiceTitle);

			// Sizing happens only when a row is first inflated, and reused rows keep that size.
			configureServiceImageViewDimensions(context, viewHolder.imageView,
					viewHolder.textViewServiceTitle);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		final Folder folder = getItem(position);

		viewHolder.imageView.setTag(folder.getFirstImgPath());
		viewHolder.textViewServiceTitle.setText(folder.getDirName());


		// A soft reference can be cleared by the collector, so both a missing entry and a cleared
		// referent count as a miss.
		if(bitmapMap.get(folder.getFirstImgPath())==null||bitmapMap.get(folder.getFirstImgPath()).get()==null){
			viewHolder.imageView
					.setImageResource(R.drawable.photo_placeholder);
			viewHolder.imageView.setTag(folder.getFirstImgPath());
			new LoadImg(bitmapMap, mHandler).execute(viewHolder.imageView);
		}else {
			viewHolder.imageView.setImageBitmap(bitmapMap.get(folder.getFirstImgPath()).get());
		}

		return convertView;
	}

	public static class ViewHolder {
		public ImageView imageView;
		public TextView textViewServiceTitle;
	}

	public static HashMap<String, SoftReference<Bitmap>> bitmapMap = new HashMap<String, SoftReference<Bitmap>>();

	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			ImageView imageView = (ImageView) msg.obj;
			String path = (String) imageView.getTag();
			if (bitmapMap.get(path)!=null&&bitmapMap.get(path).get()!=null) {
				imageView.setImageBitmap(bitmapMap.get(path).get());
			}
		};
	};


}
