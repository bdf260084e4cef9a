/*
 * Holds a recipient's uid and username as two strings, set and read through plain accessors with
 * no checks.
 */
package com.obdatia.cdfaner.vo.user;

import java.io.Serializable;

/**
 * 私信收件人（关注的人）：uid、用户名。与 vo.my.Userinfo 不同。
 */
public class Userinfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uid;
	private String username;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
