/*
 * Holds one item of a personal activity list. Most fields are strings set during parsing, but the
 * like count is an int and the first picture is an optional Image. Only some fields have getters,
 * such as subject, tid, replies and views, so callers can read back only those; the others are set
 * only.
 */
package com.obdatia.cdfaner.vo.my;

import java.io.Serializable;

/**
 * 个人主页动态列表（mylist）的一项。
 */
public class MyOperation implements Serializable {

	private static final long serialVersionUID = 1L;
	private String author;
	private String authorid;
	private String dateline;
	/** 秒 */
	private String dbdateline;
	private String fid;
	private String forumname;
	private String lastpost;
	/** 赞数 */
	private int like;
	private String message;
	private String mobile;
	private String recommendtime;
	private String replies;
	private String subject;
	private String tid;
	private String type;
	private String views;
	/**
	 * Stays null unless setImage is called, so check it before calling getImgFirst.
	 */
	private Image image;

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	/**
	 * dateline is kept as given; the seconds value is in dbdateline, which has no getter.
	 */
	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public void setDbdateline(String dbdateline) {
		this.dbdateline = dbdateline;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getForumname() {
		return forumname;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}

	public void setLastpost(String lastpost) {
		this.lastpost = lastpost;
	}

	/**
	 * An int, so a count that was never set reads as 0 rather than null.
	 */
	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setRecommendtime(String recommendtime) {
		this.recommendtime = recommendtime;
	}

	/**
	 * replies and views are strings; parse them with Integer.parseInt before doing arithmetic, so
	 * "12" becomes 12.
	 */
	public String getReplies() {
		return replies;
	}

	public void setReplies(String replies) {
		this.replies = replies;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getViews() {
		return views;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

}
