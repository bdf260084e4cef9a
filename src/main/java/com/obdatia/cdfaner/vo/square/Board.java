/*
 * Holds one board from the board list as strings read and written through plain accessors. The
 * JSON key default is kept in def because default is a reserved word in Java.
 */
package com.obdatia.cdfaner.vo.square;

import java.io.Serializable;

/**
 * 版块（module=getboard）。def 对应 key default，"1" 为发帖默认版块。
 */
public class Board implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * color is kept as the raw string from the response, with no format check.
	 */
	private String color;
	private String fid;
	private String gid;
	private String name;
	private String typeid;
	private String sortid;
	private String icon;
	/** 默认版块 1 */
	private String def;

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getSortid() {
		return sortid;
	}

	public void setSortid(String sortid) {
		this.sortid = sortid;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Compare with "1" as a string; null or any other value means this is not the default board.
	 */
	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

}
