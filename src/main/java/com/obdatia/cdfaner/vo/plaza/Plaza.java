/*
 * Reuses every ForumRecommend field for plaza items; setDisplayorder forwards the lowercase key
 * spelling to setDisplayOrder.
 */
package com.obdatia.cdfaner.vo.plaza;

import com.obdatia.cdfaner.vo.square.ForumRecommend;

/**
 * 发现页（module=plaza）的推荐项，字段与推荐项相同。
 */
public class Plaza extends ForumRecommend {

	private static final long serialVersionUID = 1L;

	public void setDisplayorder(String displayorder) {
		setDisplayOrder(displayorder);
	}
}
