/*
 * Checks three cases. A Wi-Fi broadcast for the SSID WiPS posts an hh:mm:ss-stamped notification
 * with the quoted SSID and the state. DISCONNECTED removes that notification. Another SSID posts
 * nothing.
 */
package de.miteto.wips;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WlanChangeReceiverTest {

	@Test
	public void stateChangeOnWiPSIsShownAndDisconnectClearsIt() {
		Android.sendWifiState("WiPS", NetworkInfo.State.CONNECTING);
		String text = Android.notificationText();
		assertTrue(text, text.matches("\\d\\d:\\d\\d:\\d\\d - \"WiPS\": CONNECTING"));

		Android.sendWifiState("WiPS", NetworkInfo.State.DISCONNECTED);
		assertNull(Android.notificationText());
	}

	@Test
	public void otherNetworkShowsNothing() {
		Android.sendWifiState("Other", NetworkInfo.State.CONNECTED);
		assertNull(Android.notificationText());
	}
}
