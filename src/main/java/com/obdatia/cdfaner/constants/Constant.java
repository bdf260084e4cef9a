/*
 * String constants used as keys or names: a square order pair, an ad with picture URL and start
 * and end dates, and a what's-new pair.
 */
package com.obdatia.cdfaner.constants;

public class Constant {

	public static final String SQUARE_ORDER = "square_order";	
	public static final String SQUARE_ORDER_POSTION = "square_order_position";
	public static final String AD="ad";
	public static final String PIC_URL="pic_url";
	public static final String START_DATE="startdate";
	public static final String END_DATE="enddate";
	
	
	public static final String WHATS_NEW = "whats_new";
	public static final String WHATS_NEW_READED = "whats_new_readed";
}
