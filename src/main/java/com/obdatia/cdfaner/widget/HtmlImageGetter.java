/*
 * Supplies images for Html.fromHtml text. getDrawable returns a wrapper at once, showing the
 * placeholder if one is given, and asks the universal image loader for the source. When the bitmap
 * arrives it is scaled to the TextView's text width and swapped into the wrapper, and the text is
 * set again so the layout picks up the new size. A failed or cancelled load leaves the placeholder
 * in place.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * 帖子 html 中的图片：先显示占位图，通过 ImageLoader 异步加载，
 * 加载完成后换上真图（宽度不超过 TextView）并重新排版 TextView。
 */
public class HtmlImageGetter implements Html.ImageGetter {

	private final Context context;
	private final TextView textView;
	private final Drawable placeholder;

	public HtmlImageGetter(Context context, TextView textView, Drawable placeholder) {
		this.context = context;
		this.textView = textView;
		this.placeholder = placeholder;
	}

	@Override
	public Drawable getDrawable(String source) {
		final UrlDrawable urlDrawable = new UrlDrawable();
		if (placeholder != null) {
			// One placeholder serves every image and is sized to its intrinsic size; the wrapper
			// takes the same bounds, so the span reserves that space.
			placeholder.setBounds(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());
			urlDrawable.drawable = placeholder;
			urlDrawable.setBounds(placeholder.getBounds());
		}
		ImageLoader.getInstance().loadImage(source, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage == null) {
					return;
				}
				Drawable drawable = new BitmapDrawable(context.getResources(), loadedImage);
				int width = drawable.getIntrinsicWidth();
				int height = drawable.getIntrinsicHeight();
				// This is the text width inside the padding; when the view is not laid out yet (0
				// or less), the screen width is used instead.
				int maxWidth = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
				if (maxWidth <= 0) {
					maxWidth = context.getResources().getDisplayMetrics().widthPixels;
				}
				if (width > maxWidth) {
					// Wide images are scaled down and keep their aspect ratio, so 1600x1200 with
					// 800 px available gives 800x600; narrower images keep their size.
					height = height * maxWidth / width;
					width = maxWidth;
				}
				drawable.setBounds(0, 0, width, height);
				urlDrawable.drawable = drawable;
				urlDrawable.setBounds(0, 0, width, height);
				// 图片尺寸变了，重新设置文字让 ImageSpan 按新尺寸排版
				textView.setText(textView.getText());
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		return urlDrawable;
	}

	/** 画的是当前持有的图：先是占位图，加载完后是真图 */
	private static class UrlDrawable extends BitmapDrawable {
		Drawable drawable;

		@SuppressWarnings("deprecation")
		UrlDrawable() {
			super();
		}

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}
}
