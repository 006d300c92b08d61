/*
 * Shows the hotspot login page in a WebView and fills in the stored username and password by
 * running JavaScript in the page. onCreate starts loading the login page and shows a blocking
 * progress dialog. When a page finishes loading and loggedIn is false, a short delayed message
 * makes loginHandler inject the form-filling script and set loggedIn. The next finished page then
 * closes the dialog. The menu can run the injection again or load the logout page, and the
 * analytics tracker follows the activity's start and stop.
 */
package de.miteto.wips;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;

@Deprecated
public class WebViewActivity extends Activity {

	WebView webView;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		// The page load starts before pd is assigned; the page-finished callback reads pd, so pd
		// must be set within this same onCreate call.
		doLoginStuff();



		pd = new ProgressDialog(this);
		pd.setTitle("WiPS Login");
		pd.setMessage("Please wait..");
		// Because the dialog cannot be cancelled, it stays until a finished page sees loggedIn as
		// true.
		pd.setCancelable(false);
		pd.setIndeterminate(true);

		pd.show();
		
	}

	private void doLoginStuff() {
		webView = findViewById(R.id.webView_login);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The first finished page triggers the form fill; any later page, such as the
				// result of the injected click, closes the dialog instead.
				if(!loggedIn)
					HandleLogin();
				else
					pd.dismiss();
			}
		});
		// The javascript: URL loaded by loginHandler only runs with JavaScript enabled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(WiPS.LOGIN_URL);
	}

	/**
	 * Set as soon as the script is injected, not when the server accepts the login.
	 */
	boolean loggedIn = false;


	private void HandleLogin() {		
		// Waits 500 ms before injecting; handleMessage ignores the message code 1.
		loginHandler.sendEmptyMessageDelayed(1, 500);
	}

	// Escapes a value so it can be placed inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// Backslashes are doubled first so the escapes added afterwards are not doubled again; for
		// example O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}


	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
			String username = mPrefs.getString("username", "");
			String password = mPrefs.getString("password", "");

			// If any step throws, the page reloads; loggedIn is already true by then, so that
			// reload closes the dialog.
			webView.loadUrl("javascript:try{" + 
					"    document.getElementById('uid').value='"+ escapeJs(username) +
					"';   document.getElementById('pwd').value='"+ escapeJs(password) +
					"';   document.getElementsByClassName('ewc_m_button')[1].click();" +
					"}catch(Exception) { window.location.reload(); }");

			loggedIn = true;
		}
	};


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;

		switch (item.getItemId()) {
		// Resets the flag and injects into the page already shown without reloading it; the page
		// that follows the click closes the dialog.
		case R.id.action_login:
			pd.show();
			loggedIn = false;
			HandleLogin();
			value = true;
			break;

		case R.id.action_logout:
			pd.show();
			webView.loadUrl(WiPS.LOGOUT_URL);
			value = true;
			break;

		default:
			value = super.onOptionsItemSelected(item);
		}

		return value;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
