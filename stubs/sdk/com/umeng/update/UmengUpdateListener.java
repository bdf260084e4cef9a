/*
 * Stand-in for the Umeng update SDK: result of an update check. Status 0 means a newer version
 * (described by the response), 1 means none.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
