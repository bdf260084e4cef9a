/*
 * Stand-in for the Umeng social SDK: share content for Tencent Weibo.
 */
package com.umeng.socialize.media;

public class TencentWbShareContent extends BaseShareContent {

	public TencentWbShareContent(UMImage image) {
		super(image);
	}
}
