package com.obdatia.multipicselect;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps the one result it last delivered: a restarted loader hands it
 * out again without loading, and a replaced, cancelled or reset result is released (a Cursor is
 * closed).
 */
public abstract class AbstractSingleDataInstanceAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

	/**
	 * The last delivered result. It is released when replaced or on reset.
	 */
	private T data;

	public AbstractSingleDataInstanceAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T data) {
		if (isReset()) {
			// A result that arrives after reset is not kept.
			release(data);
			return;
		}
		T oldData = this.data;
		this.data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The old result is released only after the new one has been handed out, so the list
		// never shows a closed cursor.
		if (oldData != null && oldData != data) {
			release(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		// The kept result is delivered again at once. A load runs only if there is none or the
		// content changed.
		if (data != null) {
			deliverResult(data);
		}
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// A cancelled load's result arrives in onCanceled and is released there.
		cancelLoad();
	}

	@Override
	public void onCanceled(T data) {
		super.onCanceled(data);
		release(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Loading stops before the kept result is released.
		onStopLoading();
		if (data != null) {
			release(data);
			data = null;
		}
	}

	private void release(T data) {
		// Only a Cursor is closed, and only if still open. Other result types are just dropped.
		if (data instanceof Cursor && !((Cursor) data).isClosed()) {
			((Cursor) data).close();
		}
	}
}
