/*
 * Carries the message part of a server reply. Callers compare the code with fixed values such as
 * editsuccess and show the text to the user when the code is not the one expected.
 */
package com.obdatia.cdfaner.vo;

import java.io.Serializable;

/**
 * 接口返回的 Message：messageval 为结果代码（如 login_succeed），messagestr 为给用户看的提示。
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;
	private String messageval;
	private String messagestr;

	public String getMessageval() {
		return messageval;
	}

	public void setMessageval(String messageval) {
		this.messageval = messageval;
	}

	public String getMessagestr() {
		return messagestr;
	}

	public void setMessagestr(String messagestr) {
		this.messagestr = messagestr;
	}

	@Override
	public String toString() {
		return "Message [messageval=" + messageval + ", messagestr="
				+ messagestr + "]";
	}

}
