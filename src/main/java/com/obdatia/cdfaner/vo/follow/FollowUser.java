/*
 * Holds one entry of a follow or follower list as plain strings, set during parsing and read
 * through getters; it holds no logic, and any field that is not set stays null. Serializable with
 * a fixed serialVersionUID, so lists of these can be passed or stored in serialized form.
 */
package com.obdatia.cdfaner.vo.follow;

import java.io.Serializable;

/**
 * 关注/粉丝列表的一项。关注列表显示 followuid/fusername，粉丝列表显示 uid/username。
 */
public class FollowUser implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * dateline has a setter only, so this class offers no way to read it back.
	 */
	private String dateline;
	/** 被关注者 uid */
	private String followuid;
	/** 被关注者用户名 */
	private String fusername;
	/** 是否互相关注 0/1 */
	private String mutual;
	private String recentnote;
	/** 0 可关注 */
	private String status;
	private String uid;
	private String username;

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getFollowuid() {
		return followuid;
	}

	public void setFollowuid(String followuid) {
		this.followuid = followuid;
	}

	public String getFusername() {
		return fusername;
	}

	public void setFusername(String fusername) {
		this.fusername = fusername;
	}

	/**
	 * mutual is a string flag, so compare it with "1" rather than treat it as a boolean.
	 */
	public String getMutual() {
		return mutual;
	}

	public void setMutual(String mutual) {
		this.mutual = mutual;
	}

	public String getRecentnote() {
		return recentnote;
	}

	public void setRecentnote(String recentnote) {
		this.recentnote = recentnote;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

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

}
