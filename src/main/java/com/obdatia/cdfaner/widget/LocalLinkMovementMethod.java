/*
 * Handles touches on link spans in a TextView: a down on a link selects it and an up clicks it,
 * and both return true and set linkHit on an ExtendedTextView. A down or up that misses every link
 * clears the selection and returns false, so the event is not consumed.
 */
package com.obdatia.cdfaner.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 只处理落在链接上的点击：命中链接时告诉 ExtendedTextView（linkHit），
 * 没点到链接时不消费事件，让点击传给列表项。
 */
public class LocalLinkMovementMethod extends LinkMovementMethod {

	private static LocalLinkMovementMethod sInstance;

	public static LocalLinkMovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new LocalLinkMovementMethod();
		}
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts the touch point to text-layout coordinates by removing the padding and
			// adding the scroll, which Layout expects.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					link[0].onClick(widget);
				} else {
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
				}
				if (widget instanceof ExtendedTextView) {
					((ExtendedTextView) widget).linkHit = true;
				}
				return true;
			} else {
				Selection.removeSelection(buffer);
				// Touch still sees the event for scrolling, but its result is ignored.
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
		}
		// Moves and other actions go only to Touch.
		return Touch.onTouchEvent(widget, buffer, event);
	}
}
