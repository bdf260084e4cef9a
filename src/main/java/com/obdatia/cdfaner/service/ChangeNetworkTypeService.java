/*
 * Refreshes the image loader's static Wi-Fi flag each time it is started, for example by
 * NetworkChangeBroadcastReceiver. onStartCommand stores Utils.checkWifi's result in
 * DisplayImageOptions.isWifi, logs it while DEBUG is true, and returns the default start mode;
 * binding returns null.
 */
package com.obdatia.cdfaner.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obdatia.cdfaner.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.socom.Log;

public class ChangeNetworkTypeService extends Service {

	private static final String TAG = "ChangeNetworkTypeService";
	private static final boolean DEBUG = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DisplayImageOptions.isWifi = Utils.checkWifi(this);
		if(DEBUG)
		Log.d(TAG, "isWifi:" + DisplayImageOptions.isWifi);
		return super.onStartCommand(intent, flags, startId);
	}

	
	
	@Override
	public void onDestroy() {
	
		super.onDestroy();
	}


}
