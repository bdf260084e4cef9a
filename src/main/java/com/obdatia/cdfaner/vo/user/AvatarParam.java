/*
 * Serializable holder for the four string values read from the avatar_param object of a user
 * response. UserVariables fills it key by key, so any key absent from that JSON leaves its field
 * null.
 */
package com.obdatia.cdfaner.vo.user;

import java.io.Serializable;

/**
 * @description: 对应接口文档中的属性:
 */
public class AvatarParam implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String agent;
	private String appid;
	private String input;
	private String ucapi;
	
	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getUcapi() {
		return ucapi;
	}

	public void setUcapi(String ucapi) {
		this.ucapi = ucapi;
	}

	@Override
	public String toString() {
		// Unset fields print as null rather than failing.
		return "AvatarParam [agent=" + agent + ", appid=" + appid + ", input="
				+ input + ", ucapi=" + ucapi + "]";
	}

}
