/*
 * Holds the first image of a mylist entry: its address, which getImgFirst returns, and its height
 * and width as strings that have setters only.
 */
package com.obdatia.cdfaner.vo.my;

import java.io.Serializable;

/**
 * 动态（mylist）中的首张图片。
 */
public class Image implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 图片地址 */
	private String imgFirst;
	private String height;
	private String width;

	public String getImgFirst() {
		return imgFirst;
	}

	public void setImgFirst(String imgFirst) {
		this.imgFirst = imgFirst;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setWidth(String width) {
		this.width = width;
	}

}
