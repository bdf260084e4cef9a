/*
 * Holds either one notification or one message of a private conversation, so which fields are
 * filled depends on the source. MessageVariables.convertMessage sets a field only when its key is
 * present, and every other field stays null. The same class serves both lists, so readers must
 * check only the fields their list uses.
 */
package com.obdatia.cdfaner.vo.message;

import java.io.Serializable;

/**
 * 一条通知（mynotice 的 list 项）或对话中的一条私信（mypm&subop=view 的 list 项）。
 * dateline 为秒。
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 通知类型：post、like、follower */
	private String type;
	/** 通知内容（HTML，含 ptid=、pid=） */
	private String note;
	/** 通知来源用户 uid */
	private String fromId;
	private String authorid;
	/**
	 * Raw seconds string; Long.parseLong("1500000000") * 1000 gives 1500000000000 milliseconds.
	 */
	private String dateline;
	/** 私信发送者 uid */
	private String msgfromid;
	/** 私信内容（HTML） */
	private String message;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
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

	public String getMsgfromid() {
		return msgfromid;
	}

	public void setMsgfromid(String msgfromid) {
		this.msgfromid = msgfromid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Null fields print as the text null, and the HTML in note and message is printed
		// unchanged.
		return "Message [type=" + type + ", note=" + note + ", fromId="
				+ fromId + ", authorid=" + authorid
				+ ", dateline=" + dateline
				+ ", msgfromid=" + msgfromid + ", message=" + message + "]";
	}

}
