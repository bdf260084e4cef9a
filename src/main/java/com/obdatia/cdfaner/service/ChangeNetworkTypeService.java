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
	public void onCreate() {
		super.onCreate();
		DisplayImageOptions.isWifi = Utils.checkWifi(this);
		if(DEBUG)
		Log.d(TAG, "isWifi:" + DisplayImageOptions.isWifi);
	}

	
	
	@Override
	public void onDestroy() {
	
		super.onDestroy();
	}


}
