/*
 * Turns Wi-Fi state broadcasts into WiPS actions: the network and Wi-Fi info extras are read, and
 * a matching WiPS SSID posts a timestamped state notification and, once CONNECTED, starts a login.
 * A DISCONNECTED state clears the notification.
 */
package de.miteto.wips.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import de.miteto.wips.NotificationManagerWiPS;
import de.miteto.wips.R;
import de.miteto.wips.WiPS;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WlanChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "WlanChangeReceiver";

	public static final String WIPS_SSID = "\"WiPS\""; // Android addes an additonally " char

	final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo nInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		WifiInfo wInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

		// Starts empty so that a failing getSSID call leaves a value that matches neither SSID
		// check instead of null.
		String ssid = "";
		try {
			ssid = wInfo.getSSID();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		if(ssid.equals(WIPS_SSID))
		{
			Date currentTime = new Date();

			String title = context.getString(R.string.app_name);
			String tickerText = ssid + " - " + nInfo.getState().name();
			// Gives text such as 14:03:07 - "WiPS": CONNECTED.
			String contentText = sdf.format(currentTime) + " - " + ssid + ": " + nInfo.getState().name();

			NotificationManagerWiPS.getInstance(context).ShowMessage(title, tickerText, contentText);
		}

		if(nInfo.getState().equals(NetworkInfo.State.CONNECTED))
		{
			if(ssid.equals(WIPS_SSID))
			{
				WiPS.LoginIntoWiPS(context, false);
			}
		}
		else if(nInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
		{
			NotificationManagerWiPS.getInstance(context).RemoveNotification();
		}

		Log.d(TAG, "Wifi:"+ ssid);
	}
}
