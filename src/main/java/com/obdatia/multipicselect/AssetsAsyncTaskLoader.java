/*
 * Loads a cursor of image rows from the media store off the main thread, covering either every
 * image or only those in one named folder.
 */
package com.obdatia.multipicselect;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

public class AssetsAsyncTaskLoader extends AbstractSingleDataInstanceAsyncTaskLoader<Cursor> {
	
	public static final String TAG = AssetsAsyncTaskLoader.class.getSimpleName();
	private String dirName = null;

	public AssetsAsyncTaskLoader(Context context,String name) {
		super(context);
		this.dirName = name;
	}

	@Override
	public Cursor loadInBackground() {
		// A null or empty folder name gives all photos; any other name gives only paths that
		// contain it as a folder segment.
		return TextUtils.isEmpty(dirName) ? MediaDAO.getAllMediaPhotos(getContext()) : MediaDAO.getImagesOfDir(getContext(), dirName);
	}
	
	@Override
	public void deliverResult(Cursor data) {
		super.deliverResult(data);
	}
}
