/*
 * Keeps horizontal swipes inside this pager when it sits in a scrolling parent and hands clearly
 * vertical drags back to the parent. A tap without movement is reported as a single touch on the
 * current page, and every event still goes on to ViewPager's own handling.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 放在可滚动的父布局里的 ViewPager：横向滑动不被父布局抢走，竖向拖动交还给父布局；
 * 轻点一下回调 OnSingleTouchListener，参数是当前页。
 */
public class ChildViewPager extends ViewPager {

	public interface OnSingleTouchListener {
		void onSingleTouch(int position);
	}

	private OnSingleTouchListener onSingleTouchListener;

	private final int touchSlop;
	private float downX, downY;
	private boolean moved;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener listener) {
		this.onSingleTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			// Each new gesture starts by stopping the parent chain from intercepting, so the
			// parent cannot take a sideways swipe.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// Movement past the slop on either axis, such as 10 px with a slop of 8, rules the
			// gesture out as a tap.
			if (dx > touchSlop || dy > touchSlop) {
				moved = true;
			}
			// 竖向拖动交给外层（ScrollView、下拉刷新）处理
			if (dy > touchSlop && dy > dx) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && onSingleTouchListener != null && getAdapter() != null && getAdapter().getCount() > 0) {
				onSingleTouchListener.onSingleTouch(getCurrentItem());
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
