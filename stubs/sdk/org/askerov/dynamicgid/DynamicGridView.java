/*
 * Stand-in for the DynamicGrid library (org.askerov.dynamicgid): a GridView whose cells the user
 * can reorder. In edit mode (startEditMode, typically called from the item long-click listener) the
 * long-pressed cell lifts: a copy of it follows the finger, the cell itself is hidden, and when the
 * finger passes over another cell the adapter's items are reordered. Lifting the finger drops the
 * cell and calls OnDropListener.onActionDrop(). stopEditMode ends edit mode.
 */
package org.askerov.dynamicgid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class DynamicGridView extends GridView {

	public interface OnDropListener {
		void onActionDrop();
	}

	private OnDropListener mDropListener;
	private OnItemLongClickListener mUserLongClickListener;
	private boolean mIsEditMode;
	/** Position of the dragged item, or INVALID_POSITION when nothing is dragged. */
	private int mMobilePosition = INVALID_POSITION;
	private Bitmap mHoverBitmap;
	private int mHoverLeft;
	private int mHoverTop;
	private int mOffsetX;
	private int mOffsetY;
	private int mDownX = -1;
	private int mDownY = -1;

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		super.setOnItemLongClickListener(mLocalLongClickListener);
	}

	public void setOnDropListener(OnDropListener listener) {
		mDropListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mUserLongClickListener = listener;
	}

	public void startEditMode() {
		mIsEditMode = true;
	}

	public void stopEditMode() {
		mIsEditMode = false;
		endDrag();
	}

	private final OnItemLongClickListener mLocalLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean handled = false;
			if (mUserLongClickListener != null) {
				handled = mUserLongClickListener.onItemLongClick(parent, view, position, id);
			}
			if (mIsEditMode && view != null) {
				startDrag(view, position);
				return true;
			}
			return handled;
		}
	};

	private void startDrag(View view, int position) {
		int w = Math.max(1, view.getWidth());
		int h = Math.max(1, view.getHeight());
		mHoverBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(mHoverBitmap));
		mHoverLeft = view.getLeft();
		mHoverTop = view.getTop();
		if (mDownX < 0) {
			mDownX = mHoverLeft + w / 2;
			mDownY = mHoverTop + h / 2;
		}
		mOffsetX = mDownX - mHoverLeft;
		mOffsetY = mDownY - mHoverTop;
		mMobilePosition = position;
		view.setVisibility(View.INVISIBLE);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
	}

	private void endDrag() {
		if (mMobilePosition == INVALID_POSITION) {
			return;
		}
		mMobilePosition = INVALID_POSITION;
		mHoverBitmap = null;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMobilePosition != INVALID_POSITION) {
				mHoverLeft = x - mOffsetX;
				mHoverTop = y - mOffsetY;
				int target = pointToPosition(x, y);
				if (target != INVALID_POSITION && target != mMobilePosition
						&& getAdapter() instanceof BaseDynamicGridAdapter) {
					((BaseDynamicGridAdapter<?>) getAdapter()).reorder(mMobilePosition, target);
					mMobilePosition = target;
					((BaseDynamicGridAdapter<?>) getAdapter()).notifyDataSetChanged();
				}
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownX = -1;
			mDownY = -1;
			if (mMobilePosition != INVALID_POSITION) {
				endDrag();
				if (mDropListener != null) {
					mDropListener.onActionDrop();
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// The dragged item's cell stays hidden at whatever position it has moved to.
		if (mMobilePosition != INVALID_POSITION) {
			int first = getFirstVisiblePosition();
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(first + i == mMobilePosition ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHoverBitmap != null) {
			canvas.drawBitmap(mHoverBitmap, mHoverLeft, mHoverTop, null);
		}
	}
}
