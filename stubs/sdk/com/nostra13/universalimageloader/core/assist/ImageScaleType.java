/*
 * Stand-in for the Universal Image Loader SDK (the app's modified fork): how a loaded image, or a
 * placeholder image, is fitted to its ImageView. EXACTLY fits it inside the view without enlarging
 * it; EXACTLY_STRETCHED fits it to the view and enlarges small images as well.
 */
package com.nostra13.universalimageloader.core.assist;

public enum ImageScaleType {
	EXACTLY, EXACTLY_STRETCHED
}
