/*
 * Runs WiPS login and logout in Robolectric against HotspotPortal, a local HTTPS server that each
 * test starts before and stops after. Each test checks both the notification text the app posts
 * and the user the portal holds as logged in.
 */
package de.miteto.wips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import hotspot.HotspotPortal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Login and logout through the app's own code against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WiPSTest {

	private HotspotPortal portal;

	@Before
	public void startPortal() throws Exception {
		portal = new HotspotPortal();
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	@Test
	public void joiningWiPSLogsInThenAlreadyLoggedInPostsNothing() throws Exception {
		Android.setCredentials("alice", "wonderland");
		Android.sendWifiState("WiPS", NetworkInfo.State.CONNECTED);
		// A second connect event while the first login thread still waits replaces that thread.
		Android.sendWifiState("WiPS", NetworkInfo.State.CONNECTED);
		Android.assertNotification("WiPS: You are logged in as alice.");
		assertEquals("alice", portal.getLoggedInUser());

		// While alice's session is still open, the portal answers with a status page instead of
		// the login form, so a second login only reports the existing session.
		WiPS.LoginIntoWiPS(Android.context(), true);
		Android.assertNotification("WiPS: alice is logged in.");
	}

	@Test
	public void wrongPasswordShowsRefusal() throws Exception {
		Android.setCredentials("alice", "wrong");
		WiPS.LoginIntoWiPS(Android.context(), true);
		Android.assertNotification("WiPS: Login failed: wrong username or password.");
		assertNull(portal.getLoggedInUser());
	}

	@Test
	public void unreachablePortalShowsErrorAndLoginRetries() throws Exception {
		// Stopping the portal first makes both calls below fail with a refused connection, whose
		// message the app shows unchanged.
		portal.stop();
		String error = "Connection to https://hotspot.internet-for-guests.com refused";
		WiPS.LogoutWiPS(Android.context());
		Android.assertNotification(error);
		// Without this, the leftover error would satisfy the next assertion at once, before the
		// login had posted anything.
		Android.notificationManager().cancelAll();

		Android.setCredentials("alice", "wonderland");
		WiPS.LoginIntoWiPS(Android.context(), true);
		Android.assertNotification(error);
		// The login still succeeds against a portal started only after the failure, so the app
		// retries instead of giving up.
		portal = new HotspotPortal();
		Android.assertNotification("WiPS: You are logged in as alice.");
	}

	@Test
	public void launcherScreenStoresCredentialsAndLogsInAndOut() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Android.enterPreference(activity, "username", "alice");
		Android.enterPreference(activity, "password", "wonderland");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("alice", preferences.getString("username", null));
		assertEquals("wonderland", preferences.getString("password", null));

		shadowOf(activity).clickMenuItem(R.id.action_login);
		Android.assertNotification("WiPS: You are logged in as alice.");
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		Android.assertNotification("WiPS: alice is logged out.");
		assertNull(portal.getLoggedInUser());
		// For a logout with nobody logged in, the portal returns an empty message, which the app
		// reports as already logged out.
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		Android.assertNotification("WiPS: Already logged out");
	}
}
