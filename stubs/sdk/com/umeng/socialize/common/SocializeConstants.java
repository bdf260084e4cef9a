/*
 * Stand-in for the Umeng social SDK: global switches (SHOW_ERROR_CODE: show error codes in
 * messages; nothing here reads it).
 */
package com.umeng.socialize.common;

public class SocializeConstants {

	public static boolean SHOW_ERROR_CODE = false;
}
