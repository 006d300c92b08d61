/*
 * Runs WebViewActivity with a shadowed WebView and checks four steps. The login URL loads first.
 * The first page finish schedules a script that fills in and submits the form. The dialog shown by
 * then closes on the next page finish. The logout menu item loads the logout URL.
 */
package de.miteto.wips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void loadsPortalFillsEscapedCredentialsOnceLoadedAndLogsOut() {
		Android.setCredentials("o'hara", "a\\b");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView_login);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(WiPS.LOGIN_URL, shadow.getLastLoadedUrl());

		shadow.getWebViewClient().onPageFinished(webView, WiPS.LOGIN_URL);
		// Idling 499 ms and then 1 ms shows that the script loads once 500 ms have passed and not
		// before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(WiPS.LOGIN_URL, shadow.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		String script = shadow.getLastLoadedUrl();
		// The script must escape o'hara to o\'hara and a\b to a\\b, so that neither value ends its
		// quoted string early; it then clicks the second ewc_m_button.
		assertTrue(script, script.startsWith("javascript:")
				&& script.contains("getElementById('uid').value='o\\'hara'")
				&& script.contains("getElementById('pwd').value='a\\\\b'")
				&& script.contains("getElementsByClassName('ewc_m_button')[1].click()"));

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadow.getWebViewClient().onPageFinished(webView, WiPS.LOGIN_URL);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(activity).clickMenuItem(R.id.action_logout);
		assertEquals(WiPS.LOGOUT_URL, shadow.getLastLoadedUrl());
	}
}
