/*
 * Stand-in for the Umeng social SDK's network layer (an obfuscated class): the outcome of a
 * request, reported to UserCenterController.ASYNCListener.
 */
package com.umeng.socom.net;

public class o {

	public enum a {
		SUCCESS, FAIL
	}
}
