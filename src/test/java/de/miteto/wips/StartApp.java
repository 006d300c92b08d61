package de.miteto.wips;

import android.net.NetworkInfo;

import hotspot.HotspotPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in Robolectric as its host: the user enters -Dwips.username and -Dwips.password
 * on the launcher screen, the phone joins "WiPS", and the notifications the app posts are printed.
 * Not a test: mvn -q test -Dtest=StartApp -Dwips.username=... -Dwips.password=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		HotspotPortal portal = new HotspotPortal();
		try {
			SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			Android.enterPreference(activity, "username", System.getProperty("wips.username", ""));
			Android.enterPreference(activity, "password", System.getProperty("wips.password", ""));

			Android.sendWifiState("WiPS", NetworkInfo.State.CONNECTED);
			// The broadcast posts a Wi-Fi state notice at once; waiting for any other text catches
			// the login result that replaces it.
			String notice = Android.notificationText();
			System.out.println(notice);
			System.out.println(Android.awaitNotification(text -> !notice.equals(text)));
		} finally {
			// Frees port 443 even when a step above fails.
			portal.stop();
		}
	}
}
