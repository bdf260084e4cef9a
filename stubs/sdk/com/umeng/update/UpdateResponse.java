/*
 * Stand-in for the Umeng update SDK: what an update check found (the newer version's name).
 */
package com.umeng.update;

public class UpdateResponse {

	public String version;
}
