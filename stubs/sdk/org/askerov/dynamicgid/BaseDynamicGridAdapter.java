/*
 * Stand-in for the DynamicGrid library (org.askerov.dynamicgid): the adapter of a DynamicGridView.
 * It holds the items in a list the grid reorders while the user drags a cell; subclasses only
 * write getView.
 */
package org.askerov.dynamicgid;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class BaseDynamicGridAdapter<T> extends BaseAdapter {

	private final List<T> mItems = new ArrayList<T>();

	protected BaseDynamicGridAdapter(Context context, int columnCount) {
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The items in their current (possibly reordered) order. */
	public List<T> getItems() {
		return mItems;
	}

	public void set(List<T> items) {
		mItems.clear();
		mItems.addAll(items);
	}

	public void clear() {
		mItems.clear();
	}

	/** Moves the item at originalPosition to newPosition; the items between shift by one. */
	public void reorder(int originalPosition, int newPosition) {
		if (originalPosition < mItems.size() && newPosition < mItems.size()) {
			mItems.add(newPosition, mItems.remove(originalPosition));
		}
	}
}
