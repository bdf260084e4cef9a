/*
 * Stand-in for the Umeng social SDK: share content for WeChat.
 */
package com.umeng.socialize.media;

public class WeiXinShareContent extends BaseShareContent {

	public WeiXinShareContent(UMImage image) {
		super(image);
	}
}
