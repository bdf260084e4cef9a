package com.obdatia.cdfaner.vo;

import java.io.Serializable;

/**
 * Variables.newmessage：各类新消息数。
 */
public class NewMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	private int allcount;
	private int atcount;
	private int postcount;
	private int pmcount;
	private int othercount;

	public int getAllcount() {
		return allcount;
	}

	public void setAllcount(int allcount) {
		this.allcount = allcount;
	}

	public int getAtcount() {
		return atcount;
	}

	public void setAtcount(int atcount) {
		this.atcount = atcount;
	}

	public int getPostcount() {
		return postcount;
	}

	public void setPostcount(int postcount) {
		this.postcount = postcount;
	}

	public int getPmcount() {
		return pmcount;
	}

	public void setPmcount(int pmcount) {
		this.pmcount = pmcount;
	}

	public int getOthercount() {
		return othercount;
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
