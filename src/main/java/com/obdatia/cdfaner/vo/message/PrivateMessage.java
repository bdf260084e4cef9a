/*
 * Holds the last message of one conversation together with the sender's and receiver's ids and
 * names. Every field is a string that PrivateMessageVariables.convertPrivateMessage sets when its
 * key is present and otherwise leaves null.
 */
package com.obdatia.cdfaner.vo.message;

import java.io.Serializable;

/**
 * 私信会话列表（module=mypm）的一项：最后一条私信及其双方。dateline 为秒。
 */
public class PrivateMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 发送者 uid */
	private String msgfromid;
	/** 发送者用户名 */
	private String msgfrom;
	/** 接收者 uid */
	private String touid;
	/** 接收者用户名 */
	private String tousername;
	/**
	 * Raw seconds string; multiply the parsed value by 1000 for a millisecond timestamp, so
	 * 1500000000 becomes 1500000000000.
	 */
	private String dateline;
	/** 内容（HTML） */
	private String message;

	public String getMsgfromid() {
		return msgfromid;
	}

	public void setMsgfromid(String msgfromid) {
		this.msgfromid = msgfromid;
	}

	public String getMsgfrom() {
		return msgfrom;
	}

	public void setMsgfrom(String msgfrom) {
		this.msgfrom = msgfrom;
	}

	public String getTouid() {
		return touid;
	}

	public void setTouid(String touid) {
		this.touid = touid;
	}

	public String getTousername() {
		return tousername;
	}

	public void setTousername(String tousername) {
		this.tousername = tousername;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Null fields print as the text null, and the HTML message is printed unchanged.
		return "PrivateMessage [msgfromid=" + msgfromid + ", msgfrom="
				+ msgfrom + ", touid=" + touid + ", tousername=" + tousername
				+ ", dateline=" + dateline + ", message=" + message + "]";
	}

}
