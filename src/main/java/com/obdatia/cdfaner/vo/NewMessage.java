package com.obdatia.cdfaner.vo;

import java.io.Serializable;

/**
 * Variables.newmessage：各类新消息数。
 */
public class NewMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Each count stays 0 until its setter is called. With no getters, toString is the only place
	 * they are read.
	 */
	private int allcount;
	private int atcount;
	private int postcount;
	private int pmcount;
	private int othercount;

	public void setAllcount(int allcount) {
		this.allcount = allcount;
	}

	public void setAtcount(int atcount) {
		this.atcount = atcount;
	}

	public void setPostcount(int postcount) {
		this.postcount = postcount;
	}

	public void setPmcount(int pmcount) {
		this.pmcount = pmcount;
	}

	public void setOthercount(int othercount) {
		this.othercount = othercount;
	}

	@Override
	public String toString() {
		return "NewMessage [allcount=" + allcount + ", atcount=" + atcount
				+ ", postcount=" + postcount + ", pmcount=" + pmcount
				+ ", othercount=" + othercount + "]";
	}

}
