/*
 * Holds the topic data of a thread detail as strings set during parsing. attachment, price and
 * views have setters only, while like, recommendAdd and the text fields have getters.
 */
package com.obdatia.cdfaner.vo.threaddetail;

import java.io.Serializable;

/**
 * 帖子详情的主题信息（viewthread 的 thread）。replies、recommendAdd 为数字字符串。
 */
public class Thread implements Serializable {

	private static final long serialVersionUID = 1L;
	private String attachment;
	private String author;
	private String summary;
	private String authorid;
	/** "1" 已赞 */
	private String like;
	private String price;
	/** 赞数 */
	private String recommendAdd;
	private String replies;
	private String subject;
	private String tid;
	private String views;

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * summary is returned as given, with no length limit applied here.
	 */
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getAuthorid() {
		return authorid;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	/**
	 * Compare with "1".equals(getLike()), which treats null as not liked.
	 */
	public String getLike() {
		return like;
	}

	public void setLike(String like) {
		this.like = like;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * A number string, unlike the int in ForumVO; parse it before adjusting, so "4" plus one gives
	 * 5, then store String.valueOf(5).
	 */
	public String getRecommendAdd() {
		return recommendAdd;
	}

	public void setRecommendAdd(String recommendAdd) {
		this.recommendAdd = recommendAdd;
	}

	/**
	 * Number string; Integer.parseInt("12") gives 12, and null throws NumberFormatException.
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

	public void setViews(String views) {
		this.views = views;
	}

}
