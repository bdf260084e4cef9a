package com.obdatia.cdfaner.vo.threaddetail;

import java.io.Serializable;

/**
 * 帖子详情中 Variables 里面的 cache_custominfo_postno 属性
 *
 */
public class CacheCustominfoPostno implements Serializable {

	/**
	 * Holds no fields; ThreadDetailVariables stores cache_custominfo_postno as a list of strings
	 * instead of using this type.
	 */
	private static final long serialVersionUID = 1L;
	
}
