package de.miteto.wips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What Android does around the app in the tests: Wi-Fi broadcasts and the notification shade. */
class Android {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sends the broadcast Android sends when the Wi-Fi with this SSID changes its state. */
	static void sendWifiState(String ssid, NetworkInfo.State state) {
		NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo)
				.putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo));
		// Receivers run on the main looper, so idling it delivers the broadcast before this method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The text of the app's one notification, or null when none is shown. */
	static String notificationText() {
		List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
		// Reads only the first entry, which is enough while the app posts under one ID; a
		// notification without text would throw here.
		return shown.isEmpty() ? null : shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Types the value into the preference with this key on the launcher screen, as a user would. */
	static void enterPreference(SettingsActivity activity, String key, String value) {
		EditTextPreference preference = (EditTextPreference) activity.findPreference(key);
		// Clicking the list item at the preference's order opens its edit dialog, as a tap would.
		activity.getListView().performItemClick(null, preference.getOrder(), 0);
		preference.getEditText().setText(value);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main looper handle what the OK click posted before the caller reads the value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 15 s until the text the app shows passes the check, and returns the text shown by then. */
	static String awaitNotification(Predicate<String> done) throws InterruptedException {
		// 150 checks 100 ms apart make the 15 s limit.
		for (int i = 0; i < 150 && !done.test(notificationText()); i++)
			Thread.sleep(100);
		return notificationText();
	}

	/** Waits up to 15 s for the app to show this text, and fails when it shows another. */
	static void assertNotification(String expected) throws InterruptedException {
		assertEquals(expected, awaitNotification(expected::equals));
	}

	static void setCredentials(String username, String password) {
		// commit() writes before returning, so code started right after reads the new values.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString("username", username).putString("password", password).commit();
	}
}
