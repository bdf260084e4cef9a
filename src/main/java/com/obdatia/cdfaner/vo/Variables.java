/*
 * Holds the common fields of the server's variables block, which subclasses read directly and
 * parsing code fills through setters. Ten of the fifteen fields have only setters. Getters exist
 * for the member id and name, the form hash, the hash and the second message counts;
 * WriteMotionActivity, for one, reads the form hash for its update request.
 */
package com.obdatia.cdfaner.vo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 接口返回的 Variables 公共部分，各接口的 *Variables 都继承此类。
 * 字段为 protected，子类（如 LoginVariables.toString）直接读取。
 */
public class Variables implements Serializable {

	private static final long serialVersionUID = 1L;
	protected String appversion;
	protected String androidversion;
	protected String androidApk;
	protected String cookiepre;
	protected String auth;
	protected String saltkey;
	protected String memberUid;
	protected String memberUsername;
	protected String groupid;
	/**
	 * Sent back with form submissions such as the signature update.
	 */
	protected String formhash;
	protected String ismoderator;
	protected String readaccess;
	protected String hash;
	/**
	 * Set through setNewMessage, whose name differs from the field's.
	 */
	protected NewMessage newmewssage;
	protected NewMessage2 newmewssage2;

	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}

	public void setAndroidversion(String androidversion) {
		this.androidversion = androidversion;
	}

	public void setAndroidApk(String androidApk) {
		this.androidApk = androidApk;
	}

	public void setCookiepre(String cookiepre) {
		this.cookiepre = cookiepre;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public void setSaltkey(String saltkey) {
		this.saltkey = saltkey;
	}

	public String getMemberUid() {
		return memberUid;
	}

	public void setMemberUid(String memberUid) {
		this.memberUid = memberUid;
	}

	public String getMemberUsername() {
		return memberUsername;
	}

	public void setMemberUsername(String memberUsername) {
		this.memberUsername = memberUsername;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getFormhash() {
		return formhash;
	}

	public void setFormhash(String formhash) {
		this.formhash = formhash;
	}

	public void setIsmoderator(String ismoderator) {
		this.ismoderator = ismoderator;
	}

	public void setReadaccess(String readaccess) {
		this.readaccess = readaccess;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setNewMessage(NewMessage newmewssage) {
		this.newmewssage = newmewssage;
	}

	public NewMessage2 getNewmewssage2() {
		return newmewssage2;
	}

	public void setNewmewssage2(NewMessage2 newmewssage2) {
		this.newmewssage2 = newmewssage2;
	}

	/**
	 * 与 CDFanerVO.hasAndNotNull 相同：key 存在且值不是 JSON null。
	 */
	public static boolean hasAndNotNull(JSONObject jsonObject, String key) {
		// Delegates to CDFanerVO, so both give the same answer for any key.
		return CDFanerVO.hasAndNotNull(jsonObject, key);
	}

	@Override
	public String toString() {
		// Leaves out appversion, androidversion and androidApk; the other twelve fields appear.
		return "Variables [auth=" + auth + ", cookiepre=" + cookiepre
				+ ", formhash=" + formhash + ", groupid=" + groupid + ", hash="
				+ hash + ", ismoderator=" + ismoderator + ", memberUid="
				+ memberUid + ", memberUsername=" + memberUsername
				+ ", newmewssage=" + newmewssage + ", newmewssage2="
				+ newmewssage2 + ", readaccess=" + readaccess + ", saltkey="
				+ saltkey + "]";
	}

}
