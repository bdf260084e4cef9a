/*
 * Stand-in for the Umeng social SDK: one platform row of the user centre (its icons, and whether
 * an account of it is bound).
 */
package com.umeng.socialize.bean;

public class SnsPlatform {

	public final SHARE_MEDIA mPlatform;
	public final String mShowWord;
	public int mIcon;
	public int mGrayIcon;
	public boolean mOauth;

	public SnsPlatform(SHARE_MEDIA platform, String showWord, int icon, int grayIcon) {
		mPlatform = platform;
		mShowWord = showWord;
		mIcon = icon;
		mGrayIcon = grayIcon;
	}
}
