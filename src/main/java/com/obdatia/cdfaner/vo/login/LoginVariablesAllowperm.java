/*
 * Holds the post and reply permission flags and the upload hash from a login response; every field
 * has a setter only, and Serializable lets them be saved with the login data.
 */
package com.obdatia.cdfaner.vo.login;

import java.io.Serializable;

/**
 * 登录返回的 allowperm，随登录信息一起保存，须可序列化。
 */
public class LoginVariablesAllowperm implements Serializable {

	private static final long serialVersionUID = 1L;
	private int allowpost;
	private int allowreply;
	private String uploadhash;

	public void setAllowpost(int allowpost) {
		this.allowpost = allowpost;
	}

	public void setAllowreply(int allowreply) {
		this.allowreply = allowreply;
	}

	public void setUploadhash(String uploadhash) {
		this.uploadhash = uploadhash;
	}

}
