/*
 * Offers null-tolerant string helpers and formats times for display, both as dates and as time
 * elapsed. getInterval falls back to getFormatTime for dates 30 or more days old.
 */
package com.obdatia.cdfaner.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串、时间的常用处理。
 */
public class StringUtils {

	/**
	 * null 或 "" 为空。
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 可比较 null：两个都为 null 也相等。
	 */
	public static boolean equals(String a, String b) {
		// Covers both-null and the same instance; past this check, a null a means b is not null,
		// so the result is false.
		if (a == b) {
			return true;
		}
		return a != null && a.equals(b);
	}

	/**
	 * 转为整数，null 或无法转换时返回 0（用于列表 tag 的状态值）。
	 */
	public static int toInt(Object obj) {
		if (obj == null) {
			return 0;
		}
		if (obj instanceof Number) {
			// Numbers are truncated, so 3.9 gives 3. Other objects are parsed from their trimmed
			// text: " 12 " gives 12, while "1.5" gives 0.
			return ((Number) obj).intValue();
		}
		try {
			return Integer.parseInt(obj.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 按 pattern 格式化时间，如 "yyyy-MM-dd HH:mm:ss"。
	 */
	public static String getFormatTime(Date date, String pattern) {
		// A new formatter on every call, using the default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 距现在的时间：刚刚、x分钟前、x小时前、x天前，超过30天显示日期。
	 */
	public static String getInterval(Date date) {
		// Example: 7500 seconds ago is 125 minutes, then 2 hours, giving "2小时前". A future date
		// gives negative seconds and shows "刚刚".
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (seconds < 60) {
			return "刚刚";
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + "小时前";
		}
		long days = hours / 24;
		if (days < 30) {
			return days + "天前";
		}
		return getFormatTime(date, "yyyy-MM-dd");
	}
}
