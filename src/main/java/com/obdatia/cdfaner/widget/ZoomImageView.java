/*
 * Shows the drawable through its own Matrix. fitImage resets the matrix to fit and centre the
 * image whenever the drawable or the size changes. Pinches scale between fitScale and four times
 * fitScale, and finger moves pan. After each scale or pan, fixTranslation keeps a smaller axis
 * centred and a larger one free of gaps, and a tap fires the single-touch listener.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 看大图用的 ImageView：图片先按比例完整居中显示，双指缩放（最多放大到 4 倍），单指拖动，
 * 轻点一下回调 SingleTouchListener（用来关闭大图）。
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	public interface SingleTouchListener {
		void onSingleTouch();
	}

	private SingleTouchListener singleTouchListener;

	private final Matrix matrix = new Matrix();
	/** 完整显示时的缩放比例，也是最小比例 */
	private float fitScale = 1f;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private float lastX, lastY;
	private int lastPointerCount;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The matrix scale type is needed for setImageMatrix to take effect.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float current = getCurrentScale();
				float factor = detector.getScaleFactor();
				// The factor is clamped so the result lands on the limit: with fitScale 0.5, a
				// scale of 1.8 and a factor of 1.2 would give 2.16, so the factor becomes 2.0 /
				// 1.8 and the scale becomes 2.0.
				if (current * factor > fitScale * MAX_ZOOM) {
					factor = fitScale * MAX_ZOOM / current;
				} else if (current * factor < fitScale) {
					factor = fitScale / current;
				}
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				setImageMatrix(matrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (singleTouchListener != null) {
					singleTouchListener.onSingleTouch();
				}
				return true;
			}
		});
	}

	public void setSingleTouchListener(SingleTouchListener listener) {
		this.singleTouchListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** 按比例完整居中显示 */
	private void fitImage() {
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Waits until a drawable and a positive size are both known, since the scale divides by
		// them.
		if (d == null || viewWidth <= 0 || viewHeight <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		// The smaller ratio makes both sides fit: a 1080x1920 view and a 2000x1000 image give
		// 0.54, a 1080x540 image moved down by 690.
		fitScale = Math.min((float) viewWidth / dw, (float) viewHeight / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((viewWidth - dw * fitScale) / 2f, (viewHeight - dh * fitScale) / 2f);
		setImageMatrix(matrix);
	}

	private float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Every scale applied here is uniform, so the X scale stands for both axes.
		return values[Matrix.MSCALE_X];
	}

	/** 图比视图小时居中，比视图大时不让边缘拖进视图里面 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = 0, dy = 0;
		if (rect.width() <= viewWidth) {
			// Centres the axis; a 540 px wide image in a 1080 px view gets its left edge at 270.
			dx = (viewWidth - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			// A wider image whose left edge has moved inside the view is shifted back so that edge
			// sits at 0; the right edge and the vertical axis follow the same rule.
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		if (getDrawable() == null) {
			return true;
		}

		// 拖动以所有手指的中点为准，手指数变化时重新取起点，避免跳动
		int count = event.getPointerCount();
		float x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// Lifting one of two fingers at x 100 and 300 moves the average from 200 to 100; resetting
		// the start point here stops that from panning the image by 100.
		if (count != lastPointerCount) {
			lastX = x;
			lastY = y;
			lastPointerCount = count;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Panning pauses while a pinch is in progress, but the last point still follows the
			// fingers.
			if (!scaleDetector.isInProgress()) {
				matrix.postTranslate(x - lastX, y - lastY);
				fixTranslation();
				setImageMatrix(matrix);
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Forces a fresh start point on the first event of the next gesture.
			lastPointerCount = 0;
			break;
		}
		return true;
	}
}
