package com.obdatia.cdfaner.util;

import android.content.Context;

/**
 * dp 与 px 换算
 */
public class DesityUtils {

	/** dp 转为 px，四舍五入 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds. For example, 3dp at density 1.5 is 4.5, which
		// becomes 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
