/*
 * Holds one attachment as strings set during parsing. Readers use aid, attachement, url, width and
 * height; the other fields have setters only.
 */
package com.obdatia.cdfaner.vo.square;

import java.io.Serializable;

/**
 * 帖子附件（图片）。完整地址为 url + attachement；width/height 为整数字符串。
 */
public class ForumVOAttachment implements Serializable {

	private static final long serialVersionUID = 1L;
	private String aid;
	/** 附件路径，key attachment */
	private String attachement;
	private String dateline;
	private String description;
	private String displayOrder;
	private String filename;
	private String filesize;
	private String height;
	private String isimage;
	private String picid;
	private String pid;
	private String price;
	private String readperm;
	private String remote;
	private String thumb;
	private String tid;
	private String uid;
	/** 地址前缀 */
	private String url;
	private String width;

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	/**
	 * Join with getUrl to get the full address: url "p/" and attachement "a.jpg" give "p/a.jpg",
	 * because plain concatenation adds no slash.
	 */
	public String getAttachement() {
		return attachement;
	}

	public void setAttachement(String attachement) {
		this.attachement = attachement;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayOrder(String displayOrder) {
		this.displayOrder = displayOrder;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	/**
	 * Integer string; divide it by width in floating point for the aspect ratio, so 480 over 640
	 * gives 0.75.
	 */
	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setIsimage(String isimage) {
		this.isimage = isimage;
	}

	public void setPicid(String picid) {
		this.picid = picid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setReadperm(String readperm) {
		this.readperm = readperm;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Prefix only; concatenating a null url with attachement gives text that begins with null.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Integer string, like height; a null or empty value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

}
