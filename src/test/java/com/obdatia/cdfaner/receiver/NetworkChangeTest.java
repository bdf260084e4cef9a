/*
 * Checks that a connectivity broadcast starts ChangeNetworkTypeService, and that each start sets
 * DisplayImageOptions.isWifi from the device's current network. network() arranges the shadowed
 * ConnectivityManager and WifiManager first. connectivityChange() then sends the broadcast, idles
 * the main looper so the receiver runs, and returns the start intent it recorded. The test hands
 * that intent to the service itself, as the system would.
 */
package com.obdatia.cdfaner.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.service.ChangeNetworkTypeService;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class NetworkChangeTest extends ForumTestCase {

	@Test
	public void eachConnectivityChangeSetsIsWifiFromTheDevice() throws Exception {
		network(true);
		// create runs once. startCommand(flags 0, startId 1) delivers the first start.
		ServiceController<ChangeNetworkTypeService> service = Robolectric.buildService(ChangeNetworkTypeService.class,
				connectivityChange()).create().startCommand(0, 1);
		assertTrue(DisplayImageOptions.isWifi);

		// The service keeps running, so the next change reaches it as a new start only.
		network(false);
		// Start ids count up 2, 3 as successive starts would. The same service instance handles
		// each.
		service.withIntent(connectivityChange()).startCommand(0, 2);
		assertFalse(DisplayImageOptions.isWifi);
		network(true);
		service.withIntent(connectivityChange()).startCommand(0, 3);
		assertTrue(DisplayImageOptions.isWifi);
	}

	/** Sends the system's connectivity broadcast; returns the service start it caused. */
	private static Intent connectivityChange() {
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered through the main looper. Without idling, no service start
		// would have been recorded yet.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the start off the queue, so the next change's start is the one read next time.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(ChangeNetworkTypeService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The device is on Wi-Fi with an address, or on mobile data with Wi-Fi off. */
	private static void network(boolean wifi) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi or mobile becomes the active network type, connected in both cases.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (wifi) {
			// Only the Wi-Fi case gets an address. On mobile data the WifiInfo stays without one
			// and Wi-Fi is disabled.
			shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 0, 0, 7 }));
		}
		shadowOf(wm).setConnectionInfo(info);
	}
}
