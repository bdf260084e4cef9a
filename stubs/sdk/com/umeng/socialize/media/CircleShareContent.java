/*
 * Stand-in for the Umeng social SDK: share content for WeChat Moments.
 */
package com.umeng.socialize.media;

public class CircleShareContent extends BaseShareContent {

	public CircleShareContent(UMImage image) {
		super(image);
	}
}
