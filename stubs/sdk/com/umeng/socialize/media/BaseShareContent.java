/*
 * Stand-in for the Umeng social SDK: a platform's own share content, an image with its own text.
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {

	private final UMImage image;
	private String content;

	protected BaseShareContent(UMImage image) {
		this.image = image;
	}

	public void setShareContent(String content) {
		this.content = content;
	}

	public String getShareContent() {
		return content;
	}

	public UMImage getShareImage() {
		return image;
	}
}
