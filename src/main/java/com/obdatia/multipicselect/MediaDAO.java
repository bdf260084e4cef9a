/*
 * Wraps image queries on the media store's external content URI, each returning a cursor, mostly
 * with the row ID and file path ordered newest first. Callers own the returned cursors and must
 * close them, as the last-photo helpers do through safelyCloseCursor. getFirstItemUri turns the
 * first row's path into a file URI.
 */
package com.obdatia.multipicselect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MediaDAO {

	public static final String TAG = MediaDAO.class.getSimpleName();
	
	private MediaDAO() {}
	
	public static Cursor getCameraPhotos(Context context) {
		// Create a cursor with all the camera photos
		String[] projection = {
			MediaStore.Images.Media._ID, 
			MediaStore.Images.Media.DATA 
		};
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Keeps rows whose file path contains DCIM anywhere.
		return context.getContentResolver().query(images,
				projection, // Which columns to return
				MediaStore.Images.Media.DATA + " LIKE \"%DCIM%\"", // Which rows to return (paths containing DCIM)
				null, // Selection arguments (none)
				MediaStore.Images.Media.DATE_ADDED + " DESC"); // Ordering
	}
	

	public static Cursor getAllMediaPhotos(Context context) {
		// Create a cursor with all the media photos
		String[] projection = {
			MediaStore.Images.Media._ID, 
			MediaStore.Images.Media.DATA
		};
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		return context.getContentResolver().query(
				images, 
				projection, 
				null, 
				null, 
				MediaStore.Images.Media.DATE_ADDED + " DESC"); 
	}
	
	/**
	 * 获取所有图片的目录名
	 * **/
	public static Cursor getAllImageDir(Context context){
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The projection text embeds distinct(...), so the query yields one row per folder display
		// name, sorted by name in descending order.
		return context.getContentResolver().query(
				images, 
				new String []{"distinct("+MediaStore.Images.Media.BUCKET_DISPLAY_NAME+") as "+MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
				null, 
				null, 
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " DESC"); 
	}
	
	/**
	 * 获取某个目录下的所有图片
	 * **/
	public static Cursor getImagesOfDir(Context context,String dirName){
		String[] projection = {
				MediaStore.Images.Media._ID, 
				MediaStore.Images.Media.DATA
		};
			Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// The folder name is bound as an argument and wrapped in slashes, so it must match a
			// whole path segment, at any depth. For example, Camera gives %/Camera/%, and a null
			// name becomes %/null/%. A % or _ inside the name acts as a wildcard.
			return context.getContentResolver().query(
					images, 
					projection, 
					MediaStore.Images.Media.DATA + " LIKE ?",
					new String[]{"%/" + dirName + "/%"}, 
					MediaStore.Images.Media.DATE_ADDED + " DESC"); 
	}

	public static Uri getLastPhotoFromAllPhotos(Context context) {
		Cursor c = getAllMediaPhotos(context);
		Uri uri = getFirstItemUri(c);
		safelyCloseCursor(c);
		// Returns an empty URI rather than null when there is no photo.
		return uri == null ? Uri.parse("") : uri;
	}
	
	public static Uri getLastPhotoFromCameraPhotos(Context context) {
		Cursor c = getCameraPhotos(context);
		Uri uri = getFirstItemUri(c);
		safelyCloseCursor(c);
		return uri == null ? Uri.parse("") : uri;
	}
	
	public static Uri getFirstItemUri(Cursor c) {
		if(c != null && c.moveToFirst()) {
			// Reads the DATA column, so the cursor's projection must include it.
			String path=c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
			return Uri.fromFile(new File(path));
		}
		
		return null;
	}
	
	public static void safelyCloseCursor(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// Close failures are logged at debug level and swallowed.
				Log.d(TAG, "", e);
			}
		}
	}
}
