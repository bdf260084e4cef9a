/*
 * Places a menu child and a content child in a frame and slides the content sideways by offset
 * times direction, from 0 up to the menu's measured width. Drags, toggle and close change offset,
 * either directly or through a Scroller stepped by a runnable posted every 16 ms. opened records
 * the target state, and layout snaps offset to it when no drag or animation is running. startsDrag
 * decides whether a horizontal move opens or closes the menu.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 侧滑菜单容器：第一个子 View 是菜单（宽度取它自己的 layout_width），第二个子 View 是内容。
 * 打开时内容被推向一侧、露出菜单；可以横向拖动打开/关闭，菜单打开时点内容区即关闭。
 * setEnabled(false) 后不能再打开（拖动和 toggle 都不行），但仍可关闭。
 */
public class SlideHolder extends FrameLayout {

	/** 菜单在左边，内容往右推 */
	public static final int DIRECTION_LEFT = 1;

	private static final int ANIMATION_DURATION = 250;
	private static final int FRAME_DELAY = 16;

	private int direction = DIRECTION_LEFT;
	private boolean slideEnabled = true;
	private boolean opened;
	/** 内容当前被推开的距离，0（关闭）到菜单宽度（打开） */
	private int offset;

	private final Scroller scroller;
	private final int touchSlop;
	private float downX, downY, lastX;
	private boolean dragging;

	/**
	 * Each run advances the scroller and applies its position, then posts itself again until the
	 * scroller reports that it is done.
	 */
	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			setOffset(scroller.getCurrX());
			if (more) {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context, new DecelerateInterpolator());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 1 菜单在左，-1 菜单在右 */
	public void setDirection(int direction) {
		this.direction = direction;
		requestLayout();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		slideEnabled = enabled;
	}

	public boolean isOpened() {
		return opened;
	}

	public void toggle() {
		// When the menu is closed and sliding is disabled, nothing happens.
		if (opened) {
			close();
		} else if (slideEnabled) {
			opened = true;
			smoothTo(getMenuWidth());
		}
	}

	public void close() {
		opened = false;
		smoothTo(0);
	}

	public void closeImmediately() {
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
		opened = false;
		setOffset(0);
	}

	private View getMenu() {
		return getChildAt(0);
	}

	private View getContent() {
		return getChildAt(1);
	}

	private int getMenuWidth() {
		return getMenu() == null ? 0 : getMenu().getMeasuredWidth();
	}

	private void smoothTo(int target) {
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
		// The slide starts from the current offset, so an interrupted slide continues smoothly;
		// offset 100 with target 240 scrolls 140 px over 250 ms.
		scroller.startScroll(offset, 0, target - offset, 0, ANIMATION_DURATION);
		postDelayed(animationStep, FRAME_DELAY);
	}

	private void setOffset(int newOffset) {
		offset = newOffset;
		View content = getContent();
		if (content != null) {
			// Moves the content by the difference so its left edge lands at offset times
			// direction, for example -240 for a 240 px offset with the menu on the right.
			content.offsetLeftAndRight(offset * direction - content.getLeft());
		}
		View menu = getMenu();
		if (menu != null) {
			// 关闭时隐藏菜单，内容透明处也不会露出它
			menu.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		View menu = getMenu();
		View content = getContent();
		if (menu == null || content == null) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}
		int menuWidth = menu.getMeasuredWidth();
		if (direction == DIRECTION_LEFT) {
			menu.layout(0, 0, menuWidth, height);
		} else {
			menu.layout(width - menuWidth, 0, width, height);
		}
		// Outside a drag or animation, a relayout snaps offset to the open or closed position;
		// during one, the current offset is kept.
		if (scroller.isFinished() && !dragging) {
			offset = opened ? menuWidth : 0;
		}
		int x = offset * direction;
		content.layout(x, 0, x + content.getMeasuredWidth(), content.getMeasuredHeight());
		menu.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/** 按下点是否落在被推开的内容上 */
	private boolean isOnContent(float x) {
		View content = getContent();
		return content != null && x >= content.getLeft() && x < content.getRight();
	}

	/** 横向移动是否足以开始拖动菜单 */
	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// A drag starts only on a move past the slop that is more horizontal than vertical. When
		// open it must head toward closing; when closed it must head toward opening with sliding
		// enabled. With direction 1, a closed menu, dx 20, dy 5 and slop 8, opening starts.
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		if (opened) {
			return dx * direction < 0;
		}
		return slideEnabled && dx * direction > 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// 菜单打开时，点在内容上的事件都由这里处理（关闭菜单）
			return opened && isOnContent(downX);
		case MotionEvent.ACTION_MOVE:
			if (startsDrag(ev)) {
				stopAnimation();
				dragging = true;
				lastX = ev.getX();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// The gesture is kept only when there is something to do: closing an open menu or
			// opening an enabled one.
			return opened || slideEnabled;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && startsDrag(ev)) {
				stopAnimation();
				dragging = true;
				lastX = ev.getX();
			}
			if (dragging) {
				// Adds the finger's travel since the last move, signed by direction, and clamps
				// the result to 0..menu width; with direction -1 and offset 100, 30 px to the left
				// gives 130.
				int newOffset = (int) (offset + (ev.getX() - lastX) * direction);
				setOffset(Math.max(0, Math.min(getMenuWidth(), newOffset)));
				lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				// A menu more than half open settles open: 121 of 240 opens and 120 closes. A
				// disabled holder that was not open closes instead.
				if (offset > getMenuWidth() / 2 && (opened || slideEnabled)) {
					opened = true;
					smoothTo(getMenuWidth());
				} else {
					close();
				}
			} else if (opened && isOnContent(ev.getX())) {
				close();
			}
			return true;
		}
		return false;
	}

	private void stopAnimation() {
		removeCallbacks(animationStep);
		scroller.forceFinished(true);
	}
}
