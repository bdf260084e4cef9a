/*
 * Holds one recommended item as strings set during parsing. Only the fields read later have
 * getters, such as id, pic, title, url, startdate and enddate; the rest are set only. Plaza
 * extends this class to reuse the same fields.
 */
package com.obdatia.cdfaner.vo.square;

import java.io.Serializable;

/**
 * 推荐项（广场推荐、启动广告）。id 为帖子 tid，startdate/enddate 为秒。
 */
public class ForumRecommend implements Serializable {

	private static final long serialVersionUID = 1L;
	private String bid;
	private String displayOrder;
	/** 秒 */
	private String enddate;
	private String id;
	private String idtype;
	private String itemid;
	private String itemtype;
	private String makethumb;
	/** 图片地址 */
	private String pic;
	private String picflag;
	private String related;
	private String showstyle;
	/** 秒 */
	private String startdate;
	private String summary;
	private String thumbpath;
	private String title;
	private String url;

	public void setBid(String bid) {
		this.bid = bid;
	}

	/**
	 * Also reached through Plaza.setDisplayorder, which forwards the lowercase key spelling here.
	 */
	public void setDisplayOrder(String displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * Uses the same seconds unit as startdate, and stays null until it is set.
	 */
	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public void setItemtype(String itemtype) {
		this.itemtype = itemtype;
	}

	public void setMakethumb(String makethumb) {
		this.makethumb = makethumb;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setPicflag(String picflag) {
		this.picflag = picflag;
	}

	public void setRelated(String related) {
		this.related = related;
	}

	public void setShowstyle(String showstyle) {
		this.showstyle = showstyle;
	}

	/**
	 * To compare with System.currentTimeMillis(), parse the value and multiply by 1000, so "100"
	 * becomes 100000 ms.
	 */
	public String getStartdate() {
		return startdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setThumbpath(String thumbpath) {
		this.thumbpath = thumbpath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * url and pic are separate strings, and neither is derived from the other here.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
