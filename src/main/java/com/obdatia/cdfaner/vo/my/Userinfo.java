/*
 * Holds a profile's basic information as strings that are set during parsing and read through
 * getters; only self is a boolean.
 */
package com.obdatia.cdfaner.vo.my;

import java.io.Serializable;

/**
 * 个人主页（module=home）的 userinfo。follower/following 为数字字符串。
 */
public class Userinfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uid;
	private String username;
	/** 0保密 1男 2女 */
	private String gender;
	/** 粉丝数 */
	private String follower;
	/** 关注数 */
	private String following;
	/** 个性签名 */
	private String sightml;
	/** 0未关注 1已关注 2互相关注 */
	private String isFollow;
	/** 是否本人 */
	private boolean self;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Parse with Integer.parseInt for arithmetic, so "120" becomes 120; a null or empty value
	 * throws NumberFormatException.
	 */
	public String getFollower() {
		return follower;
	}

	public void setFollower(String follower) {
		this.follower = follower;
	}

	public String getFollowing() {
		return following;
	}

	public void setFollowing(String following) {
		this.following = following;
	}

	public String getSightml() {
		return sightml;
	}

	public void setSightml(String sightml) {
		this.sightml = sightml;
	}

	/**
	 * Compare as strings; both "1" and "2" mean the viewer follows this user.
	 */
	public String getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(String isFollow) {
		this.isFollow = isFollow;
	}

	/**
	 * self has a setter only, so this class gives no way to read it back.
	 */
	public void setSelf(boolean self) {
		this.self = self;
	}

}
