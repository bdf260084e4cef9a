/*
 * Holds the new-message counts from a reply's variables: the total, the notices and the private
 * messages. Each is set on its own, and nothing here checks that allcount equals notice plus
 * pmcount.
 */
package com.obdatia.cdfaner.vo;

import java.io.Serializable;

/**
 * Variables.newmessage2：新消息总数、通知数、私信数。随 update_msg 广播放入 Intent，须可序列化。
 */
public class NewMessage2 implements Serializable {

	private static final long serialVersionUID = 1L;
	private int allcount;
	private int notice;
	private int pmcount;

	public int getAllcount() {
		return allcount;
	}

	public void setAllcount(int allcount) {
		this.allcount = allcount;
	}

	public int getNotice() {
		return notice;
	}

	public void setNotice(int notice) {
		this.notice = notice;
	}

	public int getPmcount() {
		return pmcount;
	}

	public void setPmcount(int pmcount) {
		this.pmcount = pmcount;
	}

	@Override
	public String toString() {
		return "NewMessage2 [allcount=" + allcount + ", notice=" + notice
				+ ", pmcount=" + pmcount + "]";
	}

}
