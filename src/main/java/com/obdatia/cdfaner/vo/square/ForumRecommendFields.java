/*
 * Holds one record of forum recommendation data as a plain Serializable bean: every field has a
 * getter and setter with no logic, and toString prints every field. Counters and times are kept as
 * long and read 0 when never set, while text values read null. Nothing is computed here, so every
 * value is exactly what a caller last set.
 */
package com.obdatia.cdfaner.vo.square;

import java.io.Serializable;

public class ForumRecommendFields implements Serializable{
	/**
	 * Java serialization compares this value on read, and a stream written with a different value
	 * fails with InvalidClassException, so change it only when older serialized instances should
	 * be rejected.
	 */
	private static final long serialVersionUID = 1L;
	private String author; //用户名
	private long authorid; //用户id
	private String avatar; // 用户头像
	private String avatarBig;
	private String avatarMiddle;
	private long dateline; // 最后发布帖子时间
	private String forumname; //板块名
	private String forumurl; // 板块url
	private String fulltitle; //帖子标题
	private long heats; //帖子热度
	private String icon; //板块icon
	/**
	 * The accessors for lastpost and monthviews sit at the end of the class, after toString, not
	 * beside the accessors of the fields around them.
	 */
	private long lastpost; // 最后回复时间
	private long hourviews; //一小时帖子查看数
	private long monthviews; //月阅读量
	private long posts; //帖子数
	private long remommends; //推荐数
	private long replies; //回复数
	
	private String sortname;
	private String sorturl;
	/**
	 * Unlike the long fields around it, threads is a String, so an unset value reads as null
	 * rather than 0 and callers must parse it themselves.
	 */
	private String threads;
	private long todayposts; // 今日发帖数
	private long todayviews; // 今日阅读量
	private String typeicon; // type的图标
	
	private String typename; // 贴子属性
	private String typeurl; // 帖子链接
	private long views; // 总阅读数
	private long weekviews; // 周阅读数

	/**
	 * Leaves every long field at 0 and every String field at null until setters run.
	 */
	public ForumRecommendFields() {
		super();
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public long getAuthorid() {
		return authorid;
	}

	public void setAuthorid(long authorid) {
		this.authorid = authorid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getForumname() {
		return forumname;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}

	public String getForumurl() {
		return forumurl;
	}

	public void setForumurl(String forumurl) {
		this.forumurl = forumurl;
	}

	public String getFulltitle() {
		return fulltitle;
	}

	public void setFulltitle(String fulltitle) {
		this.fulltitle = fulltitle;
	}

	public long getHeats() {
		return heats;
	}

	public void setHeats(long heats) {
		this.heats = heats;
	}

	public long getHourviews() {
		return hourviews;
	}

	public void setHourviews(long hourviews) {
		this.hourviews = hourviews;
	}

	public long getPosts() {
		return posts;
	}

	public void setPosts(long posts) {
		this.posts = posts;
	}

	public long getRemommends() {
		return remommends;
	}

	public void setRemommends(long remommends) {
		this.remommends = remommends;
	}

	public long getReplies() {
		return replies;
	}

	public void setReplies(long replies) {
		this.replies = replies;
	}

	public String getSortname() {
		return sortname;
	}

	public void setSortname(String sortname) {
		this.sortname = sortname;
	}

	public String getSorturl() {
		return sorturl;
	}

	public void setSorturl(String sorturl) {
		this.sorturl = sorturl;
	}

	public String getThreads() {
		return threads;
	}

	public void setThreads(String threads) {
		this.threads = threads;
	}

	public long getTodayposts() {
		return todayposts;
	}

	public void setTodayposts(long todayposts) {
		this.todayposts = todayposts;
	}

	public long getTodayviews() {
		return todayviews;
	}

	public void setTodayviews(long todayviews) {
		this.todayviews = todayviews;
	}

	public String getTypeicon() {
		return typeicon;
	}

	public void setTypeicon(String typeicon) {
		this.typeicon = typeicon;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getTypeurl() {
		return typeurl;
	}

	public void setTypeurl(String typeurl) {
		this.typeurl = typeurl;
	}

	public long getViews() {
		return views;
	}

	public void setViews(long views) {
		this.views = views;
	}

	public long getWeekviews() {
		return weekviews;
	}

	public void setWeekviews(long weekviews) {
		this.weekviews = weekviews;
	}

	public String getAvatarBig() {
		return avatarBig;
	}

	public void setAvatarBig(String avatarBig) {
		this.avatarBig = avatarBig;
	}

	public String getAvatarMiddle() {
		return avatarMiddle;
	}

	public void setAvatarMiddle(String avatarMiddle) {
		this.avatarMiddle = avatarMiddle;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	/**
	 * Prints every field in a fixed order, including lastpost and monthviews even though their
	 * accessors come later. A null String appears as the text null. A field added to the class
	 * shows up in log output only if it is also added here.
	 */
	@Override
	public String toString() {
		return "ForumRecommendFields [author=" + author + ", authorid="
				+ authorid + ", avatar=" + avatar + ", avatarBig=" + avatarBig
				+ ", avatarMiddle=" + avatarMiddle + ", dateline=" + dateline
				+ ", forumname=" + forumname + ", forumurl=" + forumurl
				+ ", fulltitle=" + fulltitle + ", heats=" + heats + ", icon="
				+ icon + ", lastpost=" + lastpost + ", hourviews=" + hourviews
				+ ", monthviews=" + monthviews + ", posts=" + posts
				+ ", remommends=" + remommends + ", replies=" + replies
				+ ", sortname=" + sortname + ", sorturl=" + sorturl
				+ ", threads=" + threads + ", todayposts=" + todayposts
				+ ", todayviews=" + todayviews + ", typeicon=" + typeicon
				+ ", typename=" + typename + ", typeurl=" + typeurl
				+ ", views=" + views + ", weekviews=" + weekviews + "]";
	}

	public long getLastpost() {
		return lastpost;
	}

	public void setLastpost(long lastpost) {
		this.lastpost = lastpost;
	}

	public long getMonthviews() {
		return monthviews;
	}

	public void setMonthviews(long monthviews) {
		this.monthviews = monthviews;
	}
	
}
