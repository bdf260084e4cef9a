/*
 * Holds one floor of a thread detail as strings set during parsing, plus a list of image addresses
 * and the floor's attachments. Readers use the fields that have getters, such as author, authorid,
 * dateline, dbdateline, first, message, pid and tid; the rest, imageList included, have setters
 * only.
 */
package com.obdatia.cdfaner.vo.threaddetail;

import com.obdatia.cdfaner.vo.square.ForumVOAttachment;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子详情中的一个楼层。dbdateline 为秒。
 */
public class Post implements Serializable {

	private static final long serialVersionUID = 1L;
	private String adminid;
	private String anonymous;
	private String attachment;
	private String author;
	private String authorid;
	private String dateline;
	/**
	 * Seconds string; Long.parseLong("1500000000") * 1000 gives 1500000000000 milliseconds.
	 */
	private String dbdateline;
	private String email;
	private String first;
	private String groupid;
	private String memberstatus;
	/** HTML */
	private String message;
	private String number;
	private String pid;
	private String status;
	private String tid;
	/** key useip */
	private String userip;
	private String username;
	/**
	 * Declared as ArrayList rather than List, so the setter accepts only an ArrayList.
	 */
	private ArrayList<String> imageList;
	/**
	 * Stays null until setAttachements is called; the getter returns this same list, not a copy.
	 */
	private List<ForumVOAttachment> attachements;

	public void setAdminid(String adminid) {
		this.adminid = adminid;
	}

	public void setAnonymous(String anonymous) {
		this.anonymous = anonymous;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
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

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	/**
	 * Returns the seconds value; dateline keeps the string exactly as the server sent it.
	 */
	public String getDbdateline() {
		return dbdateline;
	}

	public void setDbdateline(String dbdateline) {
		this.dbdateline = dbdateline;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Returned as a raw string, with no conversion to a boolean.
	 */
	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public void setMemberstatus(String memberstatus) {
		this.memberstatus = memberstatus;
	}

	/**
	 * The HTML is returned unchanged, so any rendering or tag stripping falls to the caller.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setUserip(String userip) {
		this.userip = userip;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setImageList(ArrayList<String> imageList) {
		this.imageList = imageList;
	}

	public List<ForumVOAttachment> getAttachements() {
		return attachements;
	}

	public void setAttachements(List<ForumVOAttachment> attachements) {
		this.attachements = attachements;
	}

}
