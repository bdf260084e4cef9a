/*
 * Holds one thread of a thread list as strings set during parsing, plus an int like count and a
 * list of image attachments. Readers use the fields that have getters, such as tid, subject,
 * author, replies and attachements; several other fields have setters only and cannot be read
 * back.
 */
package com.obdatia.cdfaner.vo.square;

import java.io.Serializable;
import java.util.List;

/**
 * 帖子列表（广场、搜索结果）中的一个帖子。
 */
public class ForumVO implements Serializable {

	private static final long serialVersionUID = 1L;
	private String boardname;
	private String forumname;
	private String boardcolor;
	private String author;
	private String authorid;
	private String dateline;
	private String dbdateline;
	private String fid;
	private String lastpost;
	private String lastposter;
	/** "1" 已赞 */
	private String like;
	private String message;
	private String readperm;
	/** 赞数 */
	private int recommendAdd;
	private String replies;
	private String subject;
	private String threadName;
	private String tid;
	private String views;
	/**
	 * Stays null until setAttachements is called; each entry's full address is its url followed by
	 * attachement.
	 */
	private List<ForumVOAttachment> attachements;

	/**
	 * boardname and forumname are separate strings, and either may be null when it is not set.
	 */
	public String getBoardname() {
		return boardname;
	}

	public void setBoardname(String boardname) {
		this.boardname = boardname;
	}

	public String getForumname() {
		return forumname;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}

	public void setBoardcolor(String boardcolor) {
		this.boardcolor = boardcolor;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorid() {
		return authorid;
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

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setLastpost(String lastpost) {
		this.lastpost = lastpost;
	}

	public void setLastposter(String lastposter) {
		this.lastposter = lastposter;
	}

	/**
	 * Compare with "1".equals(getLike()), which also treats null as not liked.
	 */
	public String getLike() {
		return like;
	}

	public void setLike(String like) {
		this.like = like;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setReadperm(String readperm) {
		this.readperm = readperm;
	}

	/**
	 * Adjust it with setRecommendAdd(getRecommendAdd() + 1), so 4 becomes 5; a count that was
	 * never set reads as 0.
	 */
	public int getRecommendAdd() {
		return recommendAdd;
	}

	public void setRecommendAdd(int recommendAdd) {
		this.recommendAdd = recommendAdd;
	}

	/**
	 * replies is a number string; parse it before doing arithmetic, so "7" becomes 7.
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

	public void setThreadName(String threadName) {
		this.threadName = threadName;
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

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller affect this
	 * object.
	 */
	public List<ForumVOAttachment> getAttachements() {
		return attachements;
	}

	public void setAttachements(List<ForumVOAttachment> attachements) {
		this.attachements = attachements;
	}

}
