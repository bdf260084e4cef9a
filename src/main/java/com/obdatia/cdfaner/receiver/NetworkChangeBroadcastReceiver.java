/*
 * Reacts to every broadcast it receives, whatever its action, by starting
 * ChangeNetworkTypeService, which does the Wi-Fi check.
 */
package com.obdatia.cdfaner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdatia.cdfaner.service.ChangeNetworkTypeService;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

	public NetworkChangeBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {	
		Intent networkIntent = new Intent(context, ChangeNetworkTypeService.class);
		context.startService(networkIntent);
	}
}
